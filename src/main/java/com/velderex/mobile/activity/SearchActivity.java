/*
 * Search screen with a SearchView in the toolbar and three tabs; sendKeyword treats page 0 as
 * groups, page 1 as users and page 2 as hashtags. The starting keyword comes from a hashtag deep
 * link or from the "hashtag" extra, and its first character picks the opening tab. Submitting a
 * query or switching tabs sends the text through sendKeyword, which updates the pager adapter and
 * then the fragment on the chosen page. Screen views go to AnalyticsUtils and to a Mixpanel
 * instance that is flushed when the activity is destroyed.
 */
package com.velderex.mobile.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.R;
import com.velderex.mobile.adapter.SearchFragmentPagerAdapter;
import com.velderex.mobile.fragment.SearchFragmentGroup;
import com.velderex.mobile.fragment.SearchFragmentHashtag;
import com.velderex.mobile.fragment.SearchFragmentUser;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends DefaultActivity {

    private final String TAG = this.getClass().getSimpleName();

    private Toolbar mToolbar;
    private SearchView mSearchView;
    private ViewPager mViewPager;
    private TabLayout tabLayout;
    private MixpanelAPI mixpanelAPI;

    private final String LOG_TAG = "SearchActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity);

        mixpanelAPI = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");

        // A hashtag deep link becomes a keyword with a leading #, so the screen opens on the
        // hashtag tab; isFromExternalLink stays true on this path.
        if (Utils.deeplinkTargetPage(getIntent(),"hashtag")){
            Uri uri = getIntent().getData();
            keyword = "#" + Utils.getPathTargetDeeplink(uri);
        }else{
            // Any other launch keeps the normal back behaviour, and a missing "hashtag" extra
            // leaves the keyword empty.
            isFromExternalLink = false;
            Bundle bundle = getIntent().getExtras();
            if (bundle != null){
                keyword = bundle.getString("hashtag","");
            }

        }

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mSearchView = (SearchView)findViewById(R.id.search_view);

        mSearchView.setIconified(true);

        TextView textView = (TextView)mSearchView.findViewById(R.id.search_src_text);
        textView.setTextSize(14f);
        mSearchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Expands the search field right away instead of showing only the search icon.
        mSearchView.onActionViewExpanded();
        mSearchView.setSubmitButtonEnabled(true);
        mSearchView.setOnQueryTextListener(this.queryListener);
        mSearchView.setQueryHint(getString(R.string.find_pic_mixer));

        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mViewPager = (ViewPager) findViewById(R.id.pager);

        // The adapter gets the starting keyword so that its pages are built with it.
        final SearchFragmentPagerAdapter pagerAdapter =
                new SearchFragmentPagerAdapter(getSupportFragmentManager(), this, keyword);

        mViewPager.setAdapter(pagerAdapter);
        mViewPager.setOffscreenPageLimit(2);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setupWithViewPager(mViewPager);


        // The keyword's first character picks the tab: "#cats" opens page 2, "@user1" page 1 and
        // "cats" page 0. The keyboard is then hidden and focus cleared so the results show at
        // once.
        if(keyword!=null && !keyword.isEmpty()){
            mSearchView.setQuery(keyword,false);
            if(keyword.charAt(0)=='#'){
                mViewPager.setCurrentItem(2);
            }else if(keyword.charAt(0)=='@'){
                mViewPager.setCurrentItem(1);
            }else{
                mViewPager.setCurrentItem(0);
            }
            mSearchView.setSubmitButtonEnabled(false);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            mSearchView.clearFocus();
        }

        AnalyticsUtils.trackPage("search user");

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page 0 is logged as "search user" and any other page as "search hashtag".
                AnalyticsUtils.trackPage(position == 0 ? "search user" : "search hashtag");
                tabLayout.getTabAt(position).select();
                String query = mSearchView.getQuery().toString().trim();
                // One leading # or @ is dropped, so a "#cats" query that is showing while the user
                // swipes to page 1 reaches sendKeyword as "cats" and goes to the fragment on the
                // current page.
                if (query.startsWith("#") || query.startsWith("@")){
                    query = query.substring(1);
                }
                if (!query.isEmpty()){
                    sendKeyword(query);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onDestroy() {
        // Sends queued Mixpanel events before the activity goes away.
        mixpanelAPI.flush();
        super.onDestroy();
    }

    /**
     * Sends an event through this activity's own Mixpanel instance.
     */
    public void trackEvent(String event, JSONObject properties, JSONObject superProperties){
        AnalyticsUtils.trackEvent(mixpanelAPI, event, properties, superProperties, this);
    }
    @Override
    public void onResume() {
        super.onResume();
        AnalyticsUtils.tagScreen(this,"Search Page");
        // Hides the keyboard and clears focus each time the screen returns to the foreground.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        mSearchView.clearFocus();

        try {
            JSONObject properties = new JSONObject();
            // Reports a "Screen" event carrying the screen name and the app's screen counter.
            properties.put("Screen Name","Search Page");
            properties.put("Number of Screen", VeldeRexApp.getInstance().getNumberScreen());
            trackEvent("Screen", properties, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Routes a query to the right page: a leading # or @ switches to the hashtag or user page and
     * passes on the rest, while plain text goes to whichever page is showing. An empty string
     * makes charAt throw, and that or any other failure is caught and logged to Crashlytics.
     */
    public void sendKeyword(String newQuery){
            try {
                // The adapter gets the full query first, so any page it builds afterwards uses it.
                if (mViewPager.getAdapter() instanceof SearchFragmentPagerAdapter)
                    ((SearchFragmentPagerAdapter)mViewPager.getAdapter()).updateKeyword(newQuery);

                if (newQuery.charAt(0)=='#'){


                    mViewPager.setCurrentItem(2);

                    String queryHashtag = newQuery.substring(1);

                    // instantiateItem returns the fragment already held for page 2. If that
                    // fragment is not a hashtag fragment, the adapter is told to rebuild its pages
                    // before the cast.
                    if (!(mViewPager.getAdapter().instantiateItem(mViewPager, 2) instanceof SearchFragmentHashtag))
                        mViewPager.getAdapter().notifyDataSetChanged();

                    ((SearchFragmentHashtag)mViewPager.getAdapter().instantiateItem(mViewPager, 2)).updateKeyword(queryHashtag);

                }else if (newQuery.charAt(0)=='@'){
                    mViewPager.setCurrentItem(1);

                    String queryUser = newQuery.substring(1);

                    ((SearchFragmentUser)mViewPager.getAdapter().instantiateItem(mViewPager, 1)).updateKeyword(queryUser);

                } else {
                    if (mViewPager.getCurrentItem() == 0){

                        ((SearchFragmentGroup)mViewPager.getAdapter().instantiateItem(mViewPager, 0)).updateKeyword(newQuery);

                    }else if (mViewPager.getCurrentItem() == 1){

                        ((SearchFragmentUser)mViewPager.getAdapter().instantiateItem(mViewPager, 1)).updateKeyword(newQuery);

                    }else if (mViewPager.getCurrentItem() == 2){

                        // Page 2 is rebuilt first, and the keyword is passed on only if that page
                        // turns out to be a hashtag fragment.
                        mViewPager.getAdapter().notifyDataSetChanged();
                        Object hashtagPage = mViewPager.getAdapter().instantiateItem(mViewPager, 2);

                        if (hashtagPage instanceof SearchFragmentHashtag)
                        ((SearchFragmentHashtag)hashtagPage).updateKeyword(newQuery);

                    }
                }
            }catch (Exception e){
                Crashlytics.logException(e);
                e.printStackTrace();
            }
    }

    /**
     * Although declared here, it is set at construction before onCreate runs, so it starts true
     * and only onCreate clears it.
     */
    private boolean isFromExternalLink = true;

    @Override
    public void onBackPressed() {

        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        } else{
            // When there are no fragments to pop and the screen was launched through the hashtag
            // deep link, back goes to MainActivity with CLEAR_TOP instead of to the launching
            // screen.
            if(isFromExternalLink){
                startActivity(new Intent(this,MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            }else{
                super.onBackPressed();
            }
        }
    }

    /**
     * Starts empty, so a launch with no keyword leaves the search field and the tabs at their
     * defaults.
     */
    private String keyword = "";
    private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s) {
            s = s.trim();
            sendKeyword(s);
            // Returning false lets the SearchView also run its default submit action after the
            // keyword is sent.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            return false;
        }
    };
}
