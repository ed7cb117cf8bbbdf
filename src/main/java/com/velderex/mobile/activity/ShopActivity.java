/*
 * Runs the shop as a single fragment container. firstPage picks the starting page from intent
 * extras, and each ShopCallback click swaps in a preview or detail page through showPage. Before
 * leaving a list page, showPage stores its search query and results in savedQuery and
 * savedResults, which later pages read back through the getters. When ads are on, a rewarded video
 * ad is created, loaded and tied to the activity's resume, pause and destroy. A reward or
 * completed video unlocks download on the preview page being shown, and closing an ad loads the
 * next one.
 */
package com.velderex.mobile.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.velderex.mobile.R;
import com.velderex.mobile.VeldeRexApp;
import com.velderex.mobile.callback.ShopCallback;
import com.velderex.mobile.fragment.ShopDetailFrameFragment;
import com.velderex.mobile.fragment.ShopFragment;
import com.velderex.mobile.fragment.ShopFramePreviewFragment;
import com.velderex.mobile.fragment.ShopPackagePreviewFragment;
import com.velderex.mobile.fragment.ShopPagerFragment;
import com.velderex.mobile.fragment.ShopStickerPreviewFragment;
import com.velderex.mobile.utils.AnalyticsUtils;
import com.velderex.mobile.utils.CurrentFragmentHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The shop. It opens on the shop home, or on the list or item that "targetMenu" (or "targetPage"
 * "sticker") and "categoryId" name; items open on top with a back stack. A search shown in a list
 * is kept while an item is open, and the list shows it again on return.
 */
public class ShopActivity extends DefaultActivity implements ShopCallback, RewardedVideoAdListener {

    /**
     * Kind codes handed to the list and preview fragments; FLAG_FRAME and FLAG_STICKER are also
     * the targetMenu values firstPage checks.
     */
    public static final int FLAG_FRAME = 1;
    public static final int FLAG_STICKER = 6;
    private static final int FLAG_PATTERN = 2;

    private MixpanelAPI mixpanelAPI;
    private RewardedVideoAd mRewardedVideoAd;
    /**
     * Kept across page changes and written only when a ShopPagerFragment is being left.
     */
    private String savedQuery;
    private JSONArray savedResults;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        mixpanelAPI = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");

        // Skipped on recreation, where the fragment manager restores the page that was showing.
        if (savedInstanceState == null)
            CurrentFragmentHelper.transactAddFragment(this, R.id.fragment_container, firstPage(),
                    "ShopFirstPage", false, true);

        // mRewardedVideoAd stays null when ads are off, which is why every later use checks for
        // null first.
        if (VeldeRexApp.getInstance().shouldShowAds()) {
            mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
            mRewardedVideoAd.setRewardedVideoAdListener(this);
            loadAd();
        }
    }

    /**
     * With a category id: the frame category, the sticker set or the package; without: the list
     * of that kind, or the shop home.
     */
    private Fragment firstPage() {
        // targetPage "sticker" overrides targetMenu. For example, targetMenu 1 with categoryId
        // "12" opens that frame category, targetMenu 1 alone opens the frame list, and no extras
        // give the shop home.
        int menu = "sticker".equals(getIntent().getStringExtra("targetPage")) ? FLAG_STICKER
                : getIntent().getIntExtra("targetMenu", 0);
        String categoryId = getIntent().getStringExtra("categoryId");
        if (categoryId != null) {
            if (menu == FLAG_FRAME) return ShopDetailFrameFragment.newInstance(categoryId);
            if (menu == FLAG_STICKER) return ShopStickerPreviewFragment.newInstance(categoryId);
            // Any other menu value with a category id, 0 included, is opened as a package.
            return ShopPackagePreviewFragment.newInstance(categoryId);
        }
        return menu == 0 ? new ShopFragment() : ShopPagerFragment.newInstance(menu);
    }

    private void loadAd() {
        mRewardedVideoAd.loadAd("/6499/example/rewarded-video", new PublisherAdRequest.Builder().build());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The ad object follows the activity's lifecycle, but only when ads were enabled at
        // creation.
        if (mRewardedVideoAd != null) mRewardedVideoAd.resume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mRewardedVideoAd != null) mRewardedVideoAd.pause(this);
    }

    @Override
    public void onDestroy() {
        mixpanelAPI.flush();
        if (mRewardedVideoAd != null) mRewardedVideoAd.destroy(this);
        super.onDestroy();
    }

    public void trackEvent(String event, JSONObject properties, JSONObject superProperties) {
        AnalyticsUtils.trackEvent(mixpanelAPI, event, properties, superProperties, this);
    }

    /**
     * Does nothing until an ad has loaded.
     */
    public void showRewardVideo() {
        // Also a no-op when ads are off, since the ad object is then null.
        if (mRewardedVideoAd != null && mRewardedVideoAd.isLoaded())
            mRewardedVideoAd.show();
    }

    /**
     * The search results of the list an item was opened from, or null when it showed none.
     */
    public JSONArray getSavedResults() {
        return savedResults;
    }

    public String getSavedQuery() {
        return savedQuery;
    }

    private Fragment currentPage() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void showPage(Fragment fragment, String tag) {
        Fragment current = currentPage();
        if (current instanceof ShopPagerFragment) {
            // The query comes from the list being left. An empty query resets savedResults to null
            // instead of keeping older results. Leaving a non-list page keeps both fields as they
            // were.
            savedQuery = ((ShopPagerFragment) current).getQueryForTransitionSave();
            savedResults = savedQuery.isEmpty() ? null : ((ShopPagerFragment) current).getCurrentSearchedResults();
        }
        CurrentFragmentHelper.transactReplaceFragment(this, R.id.fragment_container, fragment, tag, true, false);
    }

    @Override
    public void onFrameClicked(String frameId, String categoryId) {
        showPage(ShopFramePreviewFragment.newInstance(frameId, categoryId, FLAG_FRAME), "ShopFramePreview");
    }

    @Override
    public void onPatternClicked(String patternId) {
        // Patterns have no category, so an empty category id is passed.
        showPage(ShopFramePreviewFragment.newInstance(patternId, "", FLAG_PATTERN), "ShopPatternPreview");
    }

    @Override
    public void onStickerClicked(String stickerId) {
        // A sticker click opens the same preview as a sticker category detail click.
        onStickerDetailClicked(stickerId);
    }

    @Override
    public void onPackageClicked(String packageId) {
        showPage(ShopPackagePreviewFragment.newInstance(packageId), "ShopPackagePreview");
    }

    @Override
    public void onFrameDetailClicked(String categoryId) {
        showPage(ShopDetailFrameFragment.newInstance(categoryId), "ShopDetailFrame");
    }

    @Override
    public void onStickerDetailClicked(String stickerCategoryId) {
        showPage(ShopStickerPreviewFragment.newInstance(stickerCategoryId), "ShopStickerPreview");
    }

    /**
     * The lists handle their own up button (it first closes a search).
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The check looks at whichever page is in the container at the moment of the click.
        if (item.getItemId() == android.R.id.home && !(currentPage() instanceof ShopPagerFragment)) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void enableDownload() {
        // Only the two preview kinds can unlock download; a reward that arrives while any other
        // page shows has no effect.
        Fragment current = currentPage();
        if (current instanceof ShopFramePreviewFragment)
            ((ShopFramePreviewFragment) current).enableDownload();
        else if (current instanceof ShopStickerPreviewFragment)
            ((ShopStickerPreviewFragment) current).enableDownload();
    }

    @Override
    public void onRewarded(RewardItem reward) {
        // Download is unlocked on both the reward and the completed-video callbacks, so one
        // viewing may enable it twice.
        enableDownload();
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // Rechecks the ad setting before preloading, so that the next showRewardVideo has an ad
        // ready only while ads are still on.
        if (VeldeRexApp.getInstance().shouldShowAds()) loadAd();
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
    }

    @Override
    public void onRewardedVideoAdLoaded() {
    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    @Override
    public void onRewardedVideoStarted() {
    }

    @Override
    public void onRewardedVideoCompleted() {
        enableDownload();
    }
}
