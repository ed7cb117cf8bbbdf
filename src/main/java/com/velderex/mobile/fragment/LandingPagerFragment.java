/*
 * Hosts the five-page first-run tour in a ViewPager with five dot indicators and back/next
 * buttons. onClick moves the pager one page at a time, and onPageSelected restyles the dots and
 * buttons for the new page. Next on the last page marks the first open as done and asks
 * SplashActivity to open the auth screen.
 */
package com.velderex.mobile.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.activity.SplashActivity;
import com.velderex.mobile.adapter.LandingPageAdapter;
import com.velderex.mobile.utils.LandingPageTransformer;

public class LandingPagerFragment extends DefaultFragment implements ViewPager.OnPageChangeListener,
        View.OnClickListener {

    private ViewPager viewPager;
    private View indicator1;
    private View indicator2;
    private View indicator3;
    private View indicator4;
    private View indicator5;

    private Button back, next;
    /**
     * Captured from the layout so pages that change the next label can restore it.
     */
    private CharSequence nextDefaultText;
    /**
     * Both have zero width and rely on weight: weight 2 lets next fill the row on the first page,
     * where back is hidden, and weight 1 makes it share the row once back is shown.
     */
    private LinearLayout.LayoutParams halfLayoutParam, oneLayoutParam;

    public static LandingPagerFragment newInstance() {
        return new LandingPagerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_landing_pager, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        viewPager = (ViewPager) view.findViewById(R.id.pager_landing);
        indicator1 = view.findViewById(R.id.indicator_landing_0);
        indicator2 = view.findViewById(R.id.indicator_landing_1);
        indicator3 = view.findViewById(R.id.indicator_landing_2);
        indicator4 = view.findViewById(R.id.indicator_landing_3);
        indicator5 = view.findViewById(R.id.indicator_landing_4);

        back = (Button) view.findViewById(R.id.btn_back);
        next = (Button) view.findViewById(R.id.btn_next);
        nextDefaultText = next.getText();
        back.setOnClickListener(this);
        next.setOnClickListener(this);

        // Child fragment manager, because the pages are fragments nested inside this one.
        viewPager.setAdapter(new LandingPageAdapter(getChildFragmentManager()));
        viewPager.addOnPageChangeListener(this);
        viewPager.setPageTransformer(false, new LandingPageTransformer());

        halfLayoutParam = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        oneLayoutParam = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2.0f);
    }

    @Override
    public void onClick(View v) {
        int currentItem = viewPager.getCurrentItem();
        // Back does nothing on the first page.
        if (v == back && currentItem > 0) {
            viewPager.setCurrentItem(currentItem - 1, true);
        } else if (v == next) {
            // Index 4 is the last of the five pages; beyond it, next leaves the tour.
            if (currentItem < 4) viewPager.setCurrentItem(currentItem + 1, true);
            else {
                if (getActivity() instanceof SplashActivity) {
                    // First open is marked as done only when the host is SplashActivity, just
                    // before the auth screen opens.
                    VeldeRexApp.getInstance().setNotFirstOpenApp();
                    ((SplashActivity) getActivity()).openAuthActivity();
                }
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Every dot and the next label are reset first, so each case only sets what differs for
        // its page.
        indicator1.setBackgroundResource(R.drawable.circle_empty);
        indicator2.setBackgroundResource(R.drawable.circle_empty);
        indicator3.setBackgroundResource(R.drawable.circle_empty);
        indicator4.setBackgroundResource(R.drawable.circle_empty);
        indicator5.setBackgroundResource(R.drawable.circle_empty);
        next.setText(nextDefaultText);

        // Only pages 0 and 1 change back's visibility and next's weight. Pages 2 to 4 keep
        // whatever those cases set last.
        switch (position) {
            case 0:
                indicator1.setBackgroundResource(R.drawable.circle_orange);
                back.setVisibility(View.GONE);
                next.setLayoutParams(oneLayoutParam);
                break;
            case 1:
                indicator2.setBackgroundResource(R.drawable.circle_orange);
                back.setVisibility(View.VISIBLE);
                next.setLayoutParams(halfLayoutParam);
                break;
            case 2:
                indicator3.setBackgroundResource(R.drawable.circle_orange);
                break;
            case 3:
                indicator4.setBackgroundResource(R.drawable.circle_orange);
                // Page 3 and page 4 each replace the default next label with their own text.
                next.setText(getString(R.string.discover_friends_));
                break;
            case 4:
                indicator5.setBackgroundResource(R.drawable.circle_orange);
                next.setText(getString(R.string.reg_next));
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
