/*
 * Provides two preview tabs for one package, both built for the same packageId. Position 0 holds a
 * preview fragment of type "frame" and any other position one of type "stamp". Titles follow the
 * same 0-versus-other split, and getCount limits the pager to those two pages.
 */
package com.velderex.mobile.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.velderex.mobile.fragment.ShopPackagePreviewItemFragment;

public class ShopPackagePreviewPagerPagerAdapter extends FragmentPagerAdapter {

    /**
     * Type strings handed to each fragment's newInstance along with the package id.
     */
    private String FRAME = "frame";
    private String STICKER = "stamp";
    private Context context;
    private String packageId;

    public ShopPackagePreviewPagerPagerAdapter(FragmentManager fm, Context context,int flag, String packageId) {
        super(fm);
        this.context = context;
        this.packageId = packageId;
    }

    @Override
    public Fragment getItem(int position) {
        // Each call builds a fresh fragment through an instance created only to call newInstance.
        if(position == 0){
            ShopPackagePreviewItemFragment shopPackagePreviewFragment = new ShopPackagePreviewItemFragment();
            return shopPackagePreviewFragment.newInstance(packageId, FRAME);
        } else {
            ShopPackagePreviewItemFragment shopPackagePreviewFragment = new ShopPackagePreviewItemFragment();
            return shopPackagePreviewFragment.newInstance(packageId, STICKER);
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if(position == 0){
            return context.getText(2131755593);
        }
        return context.getText(2131756082);
    }

    @Override
    public int getCount() {
        return 2;
    }
}
