/*
 * Supplies the three tutorial pages to a pager, each a TutorialFragment built from the image and
 * text at that position. The string array must hold at least three entries. Both arrays are
 * static, so each new adapter replaces them for every instance.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.velderex.mobile.fragment.TutorialFragment;

public class TutorialFragmentAdapter extends FragmentPagerAdapter {

    private static String[] tutorialText;
    private static int[] tutorialImages;

    public TutorialFragmentAdapter(Context context, FragmentManager fm) {
        super(fm);
        tutorialText = context.getResources().getStringArray(2130903049);
        tutorialImages = new int[]{2131231599, 2131231600, 2131231601};
    }

    @Override
    public Fragment getItem(int position) {
        return TutorialFragment.newInstance(tutorialImages[position], tutorialText[position]);
    }

    @Override
    public int getCount() {
        return 3;
    }
}
