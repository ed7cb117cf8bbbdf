package com.velderex.mobile.utils;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Landing pages fade as they slide: fully shown in the centre, gone one page away.
 */
public class LandingPageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        page.setAlpha(Math.max(0f, 1f - Math.abs(position)));
    }
}
