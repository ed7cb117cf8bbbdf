/*
 * Finds fragments by back-stack position or by container, and adds or replaces fragments in a
 * container of a DefaultActivity. Position lookups treat each back-stack entry's name as a
 * fragment tag, so they match only entries pushed with the same tag the fragment was added under,
 * as the transact methods do. Each add or replace goes through commitPremadeTransaction, which
 * chooses between a state-loss-tolerant commit and a normal one.
 */
package com.velderex.mobile.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.velderex.mobile.R;
import com.velderex.mobile.activity.DefaultActivity;

public class CurrentFragmentHelper {

    /**
     * Gets the fragment the given number of steps back in the backstack
     */
    private static Fragment getFragmentXStepsBack(DefaultActivity activity, int stepsBack) {
        FragmentManager fm = activity.getSupportFragmentManager();

        // The index is count minus (stepsBack + 1): with three entries, 0 steps reads entry 2 and
        // 1 step reads entry 1; too few entries give null.
        if(fm.getBackStackEntryCount() == 0
                || fm.getBackStackEntryCount() - (stepsBack + 1) < 0) {
            return null;
        } else {
            return fm.findFragmentByTag(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - (stepsBack + 1)).getName());
        }
    }

    /**
     * Get the currently active Fragment.
     */
    public static Fragment getActiveFragment(DefaultActivity activity) {
        return getFragmentXStepsBack(activity, 0);
    }

    /**
     * This form ignores the back stack and returns whatever fragment currently sits in
     * containerid.
     */
    public static Fragment getActiveFragment(DefaultActivity activity, int containerid) {
        FragmentManager fm = activity.getSupportFragmentManager();
        return fm.findFragmentById(containerid);
    }

    /**
     * Gets the fragment that will be shown after popping the backstack on back press.
     * Null if there is none.
     */
    public static Fragment getBackPressDestination(DefaultActivity activity) {
        return getFragmentXStepsBack(activity, 1);
    }

    public static void transactAddFragment(DefaultActivity activity, int containerid, Fragment fragment, String tag, boolean addtobackstack, boolean lazyload) {
        // Adding a fragment that is already added would throw, so the call returns without doing
        // anything.
        if(fragment.isAdded()) return;
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        if(tag != null) {
            ft.add(containerid, fragment, tag);
        } else {
            ft.add(containerid, fragment);
        }

        if(addtobackstack) {
            // The back-stack entry is named with the tag, which getFragmentXStepsBack later looks
            // up.
            ft.addToBackStack(tag);
        }

        commitPremadeTransaction(activity, ft, lazyload);
    }

    public static void transactReplaceFragment(DefaultActivity activity, int containerid, Fragment fragment, String tag, boolean addtobackstack, boolean lazyload) {
        transactReplaceFragment(activity, containerid, fragment, tag, addtobackstack, lazyload, false);
    }
    
    public static void transactReplaceFragment(DefaultActivity activity, int containerid, Fragment fragment, String tag, boolean addtobackstack, boolean lazyload, boolean animate) {
        if (fragment.isAdded()) return;


        FragmentManager fm = activity.getSupportFragmentManager();

        FragmentTransaction ft  = fm.beginTransaction();

        if (animate) {
            // Sets enter, exit, pop-enter and pop-exit slides, so back navigation plays the
            // reverse direction.
            ft = ft.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out, R.anim.slide_right_in, R.anim.slide_right_out);
        }
        if (tag != null) {
            ft.replace(containerid, fragment, tag);
        } else {
            ft.replace(containerid , fragment);

        }  
        if (addtobackstack) {
            ft.addToBackStack(tag);
        }
        commitPremadeTransaction(activity, ft, lazyload);
    }

    /**
     * lazyload commits even after state is saved, accepting that the change may be lost on
     * restore; otherwise the commit happens only while the activity isn't stopped, and a stopped
     * activity leaves the transaction uncommitted.
     */
    private static void commitPremadeTransaction(DefaultActivity activity, FragmentTransaction fragmentTransaction, boolean lazyload) {
        if(lazyload) {
            fragmentTransaction.commitAllowingStateLoss();
        } else if(!activity.isActivityStopped()) {
            fragmentTransaction.commit();}
    }

    public static void transactReplaceFragmentWithAnimation(DefaultActivity activity, int containerid, Fragment fragment, String tag, boolean addtobackstack, int enter, int exit) {
        if(fragment.isAdded()) return;
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft  = fm.beginTransaction();
        // Only enter and exit animations are set, so popping this entry plays no custom animation.
        ft.setCustomAnimations(enter, exit);

        if(tag != null) {
            ft.replace(containerid, fragment, tag);
        } else {
            ft.replace(containerid, fragment);
        }

        if(addtobackstack) {
            ft.addToBackStack(tag);
        }

        // Always takes the normal commit path, so a stopped activity leaves this transaction
        // uncommitted.
        commitPremadeTransaction(activity, ft, false);
    }

}
