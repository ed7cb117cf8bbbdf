/*
 * Supplies the fragments and tab titles of a FragmentStatePagerAdapter whose pages depend on
 * isAndroidGo, isStory and isExplore. With isAndroidGo false there are four slots: popular or
 * explore, following, story or trending, and groups; with it true the following slot is left out
 * and the rest move up one. update and setExploreType change the inputs and call
 * notifyDataSetChanged, after which getItemPosition tells the pager which existing fragments to
 * drop so getItem builds their replacements. getPageTitle follows the same position mapping as
 * getItem.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.facebook.login.R;
import com.velderex.mobile.fragment.FeedExploreFragment;
import com.velderex.mobile.fragment.FeedFollowingFragment;
import com.velderex.mobile.fragment.FeedPopularFragment;
import com.velderex.mobile.fragment.FeedStoryFragment;
import com.velderex.mobile.fragment.FeedTrendingFragment;
import com.velderex.mobile.fragment.GroupHomeFragment;

public class FeedFragmentPagerAdapter extends FragmentStatePagerAdapter {

    private boolean isAndroidGo;
    private Context context;
    /**
     * Passed only to FeedFollowingFragment when it is created.
     */
    private String photoidUploaded;
    /**
     * The value 1 selects the story page over trending; it must be non-null before getItem or
     * getPageTitle reach that slot, because equals is called on it.
     */
    private String isStory;
    private boolean isExplore;
    private FragmentManager fm;

    public FeedFragmentPagerAdapter(FragmentManager fm, Context context, String photoidUploaded, String isStory, boolean isExplore) {
        super(fm);
        // Compares two fixed string literals, so the flag is set once here and no method changes
        // it afterwards.
        isAndroidGo = "andgo".equals("prod");
        this.fm = fm;
        this.context = context;
        this.photoidUploaded = photoidUploaded;
        this.isStory= isStory;
        this.isExplore = isExplore;
    }

    /**
     * The story or trending slot is rebuilt because getItemPosition returns POSITION_NONE for
     * those fragments.
     */
    public void update(String isStory) {
        this.isStory = isStory;
        notifyDataSetChanged();
    }

    public void setExploreType(boolean isExplore) {
        try {
            // Notifies only on an actual change, so repeated calls with the same value rebuild
            // nothing; any exception from the refresh is printed, reported to Crashlytics and
            // swallowed.
            if (this.isExplore != isExplore) {
                this.isExplore = isExplore;
                notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // following and group fragments keep their position, the others depend on the explore and story state
        if (!isAndroidGo) {
            // POSITION_UNCHANGED keeps a fragment through notifyDataSetChanged, while
            // POSITION_NONE makes the pager destroy it and call getItem again for that slot.
            if (object instanceof FeedFollowingFragment || object instanceof GroupHomeFragment) {
                return POSITION_UNCHANGED;
            } else if (object instanceof FeedPopularFragment) {
                // Popular is dropped once explore mode is on and explore once it is off; for
                // example switching isExplore to true removes the popular fragment, so getItem at
                // position 0 returns a new FeedExploreFragment.
                return isExplore? POSITION_NONE : POSITION_UNCHANGED;
            } else if (object instanceof FeedExploreFragment) {
                return isExplore? POSITION_UNCHANGED : POSITION_NONE;
            } else if (object instanceof FeedTrendingFragment) {
                // A trending fragment returns POSITION_NONE whatever isStory holds, so it is
                // rebuilt on every refresh.
                return "1".equals(isStory) ? POSITION_NONE : POSITION_NONE;
            } else {
                // Story fragments and any other type end up here and are recreated.
                return POSITION_NONE;
            }
        } else {
            // This branch has no following or group case, so group fragments reach the final else
            // and are recreated too.
            if (object instanceof FeedPopularFragment) {
                return isExplore? POSITION_NONE : POSITION_UNCHANGED;
            } else if (object instanceof FeedExploreFragment) {
                return isExplore? POSITION_UNCHANGED : POSITION_NONE;
            } else if (object instanceof FeedTrendingFragment) {
                return "1".equals(isStory) ? POSITION_NONE : POSITION_NONE;
            } else {
                return POSITION_NONE;
            }
        }
    }

    @Override
    public Fragment getItem(int position) {
        if (!isAndroidGo) {
            if (position == 1) {
                return FeedFollowingFragment.newInstance(photoidUploaded);
            } else if (position == 2) {
                if("andgo".equals("prod")) {
                    return FeedTrendingFragment.newInstance();
                }
                // In story mode a fragment already registered under this slot's tag is reused; for
                // position 2 the tag is android:switcher: followed by the view pager id and :2.
                if (isStory.equals("1")) {
                    String name = makeFragmentName(R.id.viewpager, position);
                    Fragment fragment = fm.findFragmentByTag(name);
                    return fragment == null ? FeedStoryFragment.newInstance() : fragment;
                } else {
                    return FeedTrendingFragment.newInstance();
                }
            } else if (position == 3) {
                return GroupHomeFragment.newInstance();
            } else {
                // Position 0, and any position not matched above, gives the explore or the popular
                // feed.
                if (isExplore) {
                    return FeedExploreFragment.newInstance();
                }
                return FeedPopularFragment.newInstance();
            }
        } else {
            if (position == 1) {
                if("andgo".equals("prod")) {
                    return FeedTrendingFragment.newInstance();
                }
                if (isStory.equals("1")) {
                    String name = makeFragmentName(R.id.viewpager, position);
                    Fragment fragment = fm.findFragmentByTag(name);
                    return fragment == null ? FeedStoryFragment.newInstance() : fragment;
                } else {
                    return FeedTrendingFragment.newInstance();
                }
            } else if (position == 2) {
                return GroupHomeFragment.newInstance();
            } else {
                if (isExplore) {
                    return FeedExploreFragment.newInstance();
                }
                return FeedPopularFragment.newInstance();
            }
        }
    }

    @Override
    public int getCount() {
        // Must agree with the positions getItem and getPageTitle handle.
        return !isAndroidGo ? 4 : 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (!isAndroidGo) {
            if (position == 1) {
                return context.getText(2131755581);
            } else if (position == 2) {
                // Uses the same isStory test as getItem, so the tab text matches the page shown in
                // that slot.
                if(isStory.equals("1") && !"andgo".equals("prod")) {
                    return context.getText(2131756085);
                } else {
                    return context.getText(2131756139);
                }
            } else if (position == 3) {
                return context.getText(2131755609);
            } else {
                return context.getText(2131755520);
            }
        } else {
            if (position == 1) {
                if (isStory.equals("1") && !"andgo".equals("prod")) {
                    return context.getText(2131756085);
                } else {
                    return context.getText(2131756139);
                }
            } else if (position == 2) {
                return context.getText(2131755609);
            } else {
                return context.getText(2131755520);
            }
        }
    }

    /** Completes pending fragment transactions before the primary item is set. */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        finishUpdate(null);
        super.setPrimaryItem(container, position, object);
    }

    /**
     * Builds a tag of the form android:switcher:viewId:index, which getItem looks up when reusing
     * a story fragment.
     */
    private static String makeFragmentName(int viewId, int index) {
        return "android:switcher:" + viewId + ":" + index;
    }

}
