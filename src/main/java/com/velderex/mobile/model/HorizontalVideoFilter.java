package com.velderex.mobile.model;

/**
 * One entry of the horizontal video filter list: its preview image resource and its title.
 */
public class HorizontalVideoFilter {
    private int mImg;
    private String mTitle;

    public HorizontalVideoFilter(int mImg, String mTitle) {
        this.mImg = mImg;
        this.mTitle = mTitle;
    }

    public int getmImg() {
        return mImg;
    }

    public String getmTitle() {
        return mTitle;
    }
}
