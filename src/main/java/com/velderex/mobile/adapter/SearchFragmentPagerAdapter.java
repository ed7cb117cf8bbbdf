/*
 * Supplies a three-tab search pager with tabs for groups, users, and a third tab that depends on
 * the keyword. A blank or null keyword shows trending content in the third tab; otherwise it shows
 * a hashtag search. updateKeyword changes the keyword, and getItemPosition then reports only the
 * third-tab fragment whose type no longer fits, so the pager recreates it through getItem. Group
 * and user fragments are reported unchanged and kept.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.velderex.mobile.R;
import com.velderex.mobile.fragment.FeedTrendingFragment;
import com.velderex.mobile.fragment.SearchFragmentGroup;
import com.velderex.mobile.fragment.SearchFragmentHashtag;
import com.velderex.mobile.fragment.SearchFragmentUser;

public class SearchFragmentPagerAdapter extends FragmentStatePagerAdapter {

    private String keyword;
    private Context mContext;

    public SearchFragmentPagerAdapter(FragmentManager fm, Context context, String keyword) {
        super(fm);
        this.mContext = context;
        this.keyword = keyword;
    }


    /**
     * Only stores the new keyword; the caller must call notifyDataSetChanged before the pager
     * consults getItemPosition and rebuilds anything.
     */
    public void updateKeyword(String keyword) {
        this.keyword = keyword;

    }

    @Override
    public int getItemPosition(Object object) {
        // Example: trending is shown and the keyword becomes "cat", so POSITION_NONE forces a
        // hashtag fragment to replace it. Whitespace-only keywords count as blank.
        if (object instanceof FeedTrendingFragment && keyword != null && !keyword.trim().isEmpty()) return POSITION_NONE;
        if (object instanceof SearchFragmentHashtag && (keyword == null || keyword.trim().isEmpty())) return POSITION_NONE;
        return POSITION_UNCHANGED;
    }

    @Override
    public Fragment getItem(int position) {

        if(position == 0) {
            return SearchFragmentGroup.newInstance(keyword);
        }else if(position ==1) {
            return SearchFragmentUser.newInstance(keyword);
        }else if(position ==2) {
            if (keyword == null || keyword.trim().isEmpty()){
                return FeedTrendingFragment.newInstance();
            }else{
                return SearchFragmentHashtag.newInstance(keyword);
            }
        }else{
            // Unreachable while getCount returns 3; it returns a user search as a fallback.
            return SearchFragmentUser.newInstance(keyword);
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if(position == 0) {
            return mContext.getText(R.string.search_fragment_page_title_group);
        }else if(position ==1) {
            return mContext.getText(R.string.search_fragment_page_title_user);
        }else if(position ==2) {
            return mContext.getText(R.string.search_fragment_page_title_hashtag);
        }else{
            // Fallback title for positions beyond the three tabs.
            return mContext.getText(R.string.search_fragment_page_title_group);
        }
    }

    @Override
    public int getCount() {
        return 3;
    }
}
