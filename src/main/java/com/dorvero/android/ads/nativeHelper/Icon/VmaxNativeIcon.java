/*
 * Shows a native ad as a small clickable image that opens a full-screen popup with title,
 * description, call-to-action, icon, ad-choice badge and either a partner media view, a video view
 * or a content image. setNativeAd, or setUnityNativeAd and setCocos2dNativeAd for those hosts,
 * pick image URLs from the MakeCallbackB ad and inflate one portrait and one landscape layout.
 * bindPopupViews then fills both layouts, queues downloads and reports to the NativeViewListener
 * once ImageLoader finishes. The show methods open the popup, and the orientation callbacks
 * dismiss it and reshow the other layout. The URL arrays, layouts, view fields and flags are state
 * shared by all these calls.
 */
package com.dorvero.android.ads.nativeHelper.Icon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvero.android.ads.api.ImageLoader;
import com.dorvero.android.ads.api.NativeImageDownload;
import com.dorvero.android.ads.api.NativeImageDownloadListener;
import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.api.MakeCallbackB;
import com.dorvero.android.ads.nativeads.NativeViewListener;
import com.dorvero.android.ads.nativeads.VmaxNativeMediaView;
import com.dorvero.android.ads.nativeads.VmaxNativeMediaView.VmaxNativeVideoViewListener;
import com.dorvero.android.ads.util.Utility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Keeps one PopupWindow for its whole lifetime, built in the constructor, and swaps its content
 * view between the two inflated layouts instead of creating a window per orientation.
 */
public class VmaxNativeIcon
{
    /**
     * Filled from the ad during URL selection before bindPopupViews copies them into both layouts;
     * the ad getters may replace the empty defaults with null, which the portrait CTA check
     * handles by hiding the button.
     */
    private String title = "";
    private String ctaText = "";
    private String description = "";
    private Context context;
    private MakeCallbackB nativeAd;

    private NativeViewListener viewListener;

    /**
     * Set by the reflective probe in the constructor; non-null only when the MediaView class
     * loaded and mediaViewInstance was created, and used later to invoke setAutoplay by
     * reflection.
     */
    private Class mediaViewClass = null;
    private Object mediaViewInstance = null;
    /**
     * Hold whatever nativeAd.getMediaView() returned while mediaViewAvailable was true; each is
     * cast to View and RelativeLayout when placed in the popup, and either being null lets the
     * content image fall back to the medium or banner URL.
     */
    private Object portraitFbMediaView = null;
    private Object landscapeFbMediaView = null;

    /**
     * Style whose background the popup uses; setIconStyleName overwrites both this and styleName,
     * and setupAdForType reads styleName to choose between a transparent background and the named
     * style.
     */
    private String defaultStyleName = "vmax_iconPopup";
    private String styleName = null;
    private VmaxAdView adView;
    private RelativeLayout portraitMediaView;
    private RelativeLayout landscapeMediaView;
    private ViewGroup containerGroup;
    /**
     * Both come from nativeAd.getMediaView() when the partner is "Vmax"; they are moved into the
     * media container of whichever layout is shown, resumed when placed and paused when the popup
     * closes.
     */
    private VmaxNativeMediaView portraitVideoView = null;
    private VmaxNativeMediaView landscapeVideoView = null;
    private ImageView portraitIconView, portraitImageView, landscapeIconView, landscapeImageView, iconImageView, portraitAdChoiceView, landscapeAdChoiceView, portraitCloseImage;
    private Button portraitCtaButton, landscapeCtaButton;
    private TextView landscapeTitleView, portraitDescView, landscapeDescView;
    /**
     * Created lazily by queueImageDownload and handed whole to ImageLoader; a null or empty set at
     * load time is reported as insufficient elements instead of running the loader.
     */
    private HashSet<NativeImageDownload> imageDownloads;
    /**
     * Names which ad image becomes the clickable image: "imageIcon", "imageMain", "imageMedium",
     * "imageBanner" or "imageTile"; any other value makes URL selection fail through
     * onAttachFailed.
     */
    private String imageElementType = "imageIcon";
    private String nativeAdPartner;
    /**
     * Set by setNativeAd to the dp size chosen for imageElementType; used both as the icon image's
     * own layout params and when adding it to the container.
     */
    private ViewGroup.LayoutParams imageLayoutParams;

    /**
     * Display metrics read once in the constructor; the config pair starts equal to them and is
     * what the landscape layout choice tests.
     */
    private int screenHeight, screenWidth;
    private int configHeight, configWidth;

    private PopupWindow popupWindow;
    private RelativeLayout portraitLayout;
    private RelativeLayout landscapeLayout;
    private RelativeLayout portraitRootLayout;
    private RelativeLayout landscapeRootLayout;
    /**
     * Record which layout variant was inflated, so the partner-specific resizing in bindPopupViews
     * picks the matching dp widths and margins.
     */
    private boolean isLargePortrait;
    private boolean isLargeLandscape;
    private boolean mediaViewAvailable;
    /**
     * Becomes true only after the delayed showAtLocation succeeds; cleared by the close buttons
     * and the back key, and settable from outside through setIsPopupVisibleOnScreen.
     */
    private boolean popupVisible = false;
    /**
     * Set at the start of every orientation callback and cleared only by the dismiss listener, so
     * it stays true when no popup was showing to be dismissed.
     */
    private boolean configChanging;
    /**
     * Each URL array holds {url, width, height}; index 0 stays null when no URL was found, and the
     * width and height are boxed Integers cast back to int when a download is queued.
     */
    private Object[] mainImageUrlParams = new Object[3];
    private Object[] contentImageUrlParams = new Object[3];
    private Object[] adChoiceUrlParams = new Object[3];
    private Object[] iconUrlParams = new Object[3];
    /**
     * Guards registerClickableViews so the views are registered with the ad only on the first
     * popup show of this instance, whichever show path triggers it.
     */
    private boolean clickShown;

    /**
     * Needs a view whose context is an Activity or a MutableContextWrapper around one, because
     * that context is cast to Activity to read the display metrics.
     */
    public VmaxNativeIcon(VmaxAdView view, MakeCallbackB mCallNativeB)
    {
        this.nativeAd = mCallNativeB;
        // Read once here; it decides every partner-specific branch, and the comparisons are
        // case-sensitive, so "facebook", "admob" and "Vmax" must match exactly.
        nativeAdPartner = this.nativeAd.getNativeAdPartner();
        new StringBuilder("nativeAdPartner: ").append(nativeAdPartner);
        this.adView = view;
        this.context = adView.getContext();

        try
        {
            // Probes for the optional media view class by name and builds one instance with the ad
            // view's context; any failure, including the class being absent, leaves the media view
            // path disabled.
            mediaViewClass = Class.forName("com.facebook.ads.MediaView");
            mediaViewInstance = mediaViewClass.getConstructor(Context.class).newInstance(adView.getContext());
            mediaViewAvailable = true;
        }
        catch (Exception e)
        {
            new StringBuilder("VmaxNativeInfeed check mediaview class exception: ").append(e.getMessage());
            mediaViewAvailable = false;
            mediaViewClass = null;
            mediaViewInstance = null;
        }

        // The popup starts with the ad view as content, fills the screen and is focusable so it
        // can receive the back key; showPopupWindow replaces the content with a layout before each
        // show.
        popupWindow = new PopupWindow(adView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);

        // Applies the default popup style until setIconStyleName or setupAdForType change the
        // background.
        popupWindow.setBackgroundDrawable(getStyleBackground("vmax_iconPopup"));
        popupWindow.setOnDismissListener(new OnDismissListener()
        {
            // Runs on every dismissal, including those done before reshowing on rotation and those
            // triggered by maximising the video.
            @Override
            public void onDismiss()
            {
                // A video that went fullscreen keeps playing
                if (nativeAdPartner != null && nativeAdPartner.equals("Vmax"))
                {
                    // A fullscreen video of the current orientation returns early, so it is
                    // neither paused nor is configChanging cleared; in landscape both views'
                    // fullscreen flags are checked, in portrait only the portrait one.
                    if (portraitVideoView != null && portraitMediaView != null && landscapeMediaView != null && landscapeVideoView != null)
                    {
                        if (adView.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                        {
                            if (landscapeVideoView.isFullscreen)
                            {
                                return;
                            }
                        }
                        if (portraitVideoView.isFullscreen)
                        {
                            return;
                        }
                    }
                }
                // The only place configChanging is cleared, on a dismissal that was not skipped
                // for a fullscreen video.
                if (configChanging)
                {
                    configChanging = false;
                }

                // Otherwise the video of the current orientation is paused, so closing the popup
                // stops playback until media placement or the maximise callback resumes it.
                if (nativeAdPartner != null && nativeAdPartner.equals("Vmax"))
                {
                    if (portraitVideoView != null && portraitMediaView != null && landscapeMediaView != null && landscapeVideoView != null)
                    {
                        if (adView.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                        {
                            landscapeVideoView.handlePauseVideo();
                        }
                        else
                        {
                            portraitVideoView.handlePauseVideo();
                        }
                    }
                }

            }
        });

        DisplayMetrics displayMetrics = new DisplayMetrics();
        Activity activity = null;
        // Unwraps a MutableContextWrapper to its base context, which must be an Activity, then
        // reads the display metrics from that Activity's window manager.
        if (adView.getContext() instanceof MutableContextWrapper)
            activity = (Activity) ((MutableContextWrapper) adView.getContext()).getBaseContext();
        else
            activity = (Activity) adView.getContext();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        screenWidth = displayMetrics.widthPixels;
        new StringBuilder("Icon device width: ").append(screenWidth);
        screenHeight = displayMetrics.heightPixels;
        new StringBuilder("Icon device height: ").append(screenHeight);
        // Example: on a 1080×1920 portrait device both pairs hold width 1080 and height 1920, and
        // the landscape layout choice later tests those same numbers.
        configHeight = screenHeight;
        configWidth = screenWidth;

    }

    /**
     * Chooses the picture for the small icon inside the popup, trying icon, main, medium, banner
     * and tile in that order and taking the first non-empty URL. The icon gets 48×48 and every
     * fallback 320×200, so an ad with no icon but a main image yields {mainUrl, 320, 200}. If none
     * has a URL, iconUrlParams keeps its earlier contents and the icon views get no download.
     */
    private void selectIconImageUrl()
    {
        if (nativeAd.getImageIcon() != null && nativeAd.getImageIcon().getUrl() != null && !TextUtils.isEmpty(nativeAd.getImageIcon().getUrl()))
        {
            iconUrlParams[0] = nativeAd.getImageIcon().getUrl();
            iconUrlParams[1] = 48;
            iconUrlParams[2] = 48;
        }
        else if (nativeAd.getImageMain() != null && nativeAd.getImageMain().getUrl() != null && !TextUtils.isEmpty(nativeAd.getImageMain().getUrl()))
        {
            iconUrlParams[0] = nativeAd.getImageMain().getUrl();
            iconUrlParams[1] = 320;
            iconUrlParams[2] = 200;
        }
        else if (nativeAd.getImageMedium() != null && nativeAd.getImageMedium().getUrl() != null && !TextUtils.isEmpty(nativeAd.getImageMedium().getUrl()))
        {
            iconUrlParams[0] = nativeAd.getImageMedium().getUrl();
            iconUrlParams[1] = 320;
            iconUrlParams[2] = 200;
        }
        else if (nativeAd.getImageBanner() != null && nativeAd.getImageBanner().getUrl() != null && !TextUtils.isEmpty(nativeAd.getImageBanner().getUrl()))
        {
            iconUrlParams[0] = nativeAd.getImageBanner().getUrl();
            iconUrlParams[1] = 320;
            iconUrlParams[2] = 200;
        }
        else if (nativeAd.getImageTile() != null && nativeAd.getImageTile().getUrl() != null && !TextUtils.isEmpty(nativeAd.getImageTile().getUrl()))
        {
            iconUrlParams[0] = nativeAd.getImageTile().getUrl();
            iconUrlParams[1] = 320;
            iconUrlParams[2] = 200;
        }
    }

    /**
     * Used by setNativeAd for the in-app host: records the container, fills the URL arrays and
     * texts from the ad, inflates both layouts and hands them to bindPopupViews. Any exception
     * unregisters the ad from the view and reports the message through onAttachFailed.
     */
    private void attachToContainer(ViewGroup container)
    {

        try
        {
            containerGroup = container;

            // Only the element named by imageElementType is tried for the clickable image, with no
            // fallback to another kind: with "imageBanner" and an ad that has only an icon, the
            // else branch fails the attach.
            if (imageElementType.equals("imageIcon") && nativeAd.getImageIcon() != null && nativeAd.getImageIcon().getUrl() != null && !TextUtils.isEmpty(nativeAd.getImageIcon().getUrl()))
            {
                mainImageUrlParams[0] = nativeAd.getImageIcon().getUrl();
                mainImageUrlParams[1] = 48;
                mainImageUrlParams[2] = 48;
                // After the clickable image is chosen, the popup icon is picked separately through
                // the fallback chain.
                selectIconImageUrl();
            }
            else if (imageElementType.equals("imageMain") && nativeAd.getImageMain() != null && nativeAd.getImageMain().getUrl() != null && !TextUtils.isEmpty(nativeAd.getImageMain().getUrl()))
            {
                mainImageUrlParams[0] = nativeAd.getImageMain().getUrl();
                mainImageUrlParams[1] = 320;
                mainImageUrlParams[2] = 200;
                selectIconImageUrl();
            }
            else if (imageElementType.equals("imageMedium") && nativeAd.getImageMedium() != null && nativeAd.getImageMedium().getUrl() != null && !TextUtils.isEmpty(nativeAd.getImageMedium().getUrl()))
            {
                mainImageUrlParams[0] = nativeAd.getImageMedium().getUrl();
                mainImageUrlParams[1] = 320;
                mainImageUrlParams[2] = 200;
                selectIconImageUrl();
            }
            else if (imageElementType.equals("imageBanner") && nativeAd.getImageBanner() != null && nativeAd.getImageBanner().getUrl() != null && !TextUtils.isEmpty(nativeAd.getImageBanner().getUrl()))
            {
                mainImageUrlParams[0] = nativeAd.getImageBanner().getUrl();
                mainImageUrlParams[1] = 320;
                mainImageUrlParams[2] = 200;
                selectIconImageUrl();
            }
            else if (imageElementType.equals("imageTile") && nativeAd.getImageTile() != null && nativeAd.getImageTile().getUrl() != null && !TextUtils.isEmpty(nativeAd.getImageTile().getUrl()))
            {
                mainImageUrlParams[0] = nativeAd.getImageTile().getUrl();
                mainImageUrlParams[1] = 320;
                mainImageUrlParams[2] = 200;
                selectIconImageUrl();
            }
            else
            {
                // Failing here unregisters the view and returns before any layout is inflated, so
                // bindPopupViews is never reached from here with mainImageUrlParams[0] null.
                if (nativeAd != null)
                    nativeAd.unregisterView(adView);
                if (viewListener != null)
                    viewListener.onAttachFailed("Cannot display " + imageElementType + " ,Insufficient native elements.");
                return;
            }

            // The content image prefers the main image; the media view and medium or banner
            // fallbacks below decide what the popup finally shows.
            if (nativeAd.getImageMain() != null && nativeAd.getImageMain().getUrl() != null && !TextUtils.isEmpty(nativeAd.getImageMain().getUrl()))
            {

                contentImageUrlParams[0] = nativeAd.getImageMain().getUrl();
                contentImageUrlParams[1] = 320;
                contentImageUrlParams[2] = 200;
            }

            // Both slots take getMediaView() results only when the reflective probe succeeded; a
            // throwing getter clears both.
            if (mediaViewAvailable)
            {
                try
                {
                    portraitFbMediaView = nativeAd.getMediaView();
                    landscapeFbMediaView = nativeAd.getMediaView();
                }
                catch (Exception e)
                {
                    portraitFbMediaView = null;
                    landscapeFbMediaView = null;
                }
            }
            else
            {
                portraitFbMediaView = null;
                landscapeFbMediaView = null;
            }

            // For the "Vmax" partner the media view must be a VmaxNativeMediaView; otherwise the
            // cast throws and the outer catch fails the attach.
            if (nativeAdPartner != null && nativeAdPartner.equals("Vmax") && nativeAd.getMediaView() != null)
            {
                portraitVideoView = (VmaxNativeMediaView) nativeAd.getMediaView();
                landscapeVideoView = (VmaxNativeMediaView) nativeAd.getMediaView();

                // Minimizing the video opens the popup through the path for the current host;
                // maximising closes the popup and resumes this view so playback continues outside
                // it.
                portraitVideoView.setVmaxNativeVideoViewListener(new VmaxNativeVideoViewListener()
                {
                    @Override
                    public void onVideoMinimized()
                    {
                        if (VmaxAdView.isUnityPresent)
                            showUnityNativeIconAd();
                        else if (VmaxAdView.isCocos2dPresent)
                            showCocos2dNativeIconAd();
                        else
                            showIconPopup();
                    }

                    @Override
                    public void onVideoMaximised()
                    {
                        dismissExpandView();
                        portraitVideoView.handleResumeVideo();
                    }

                    @Override
                    public void didVideoInteracted()
                    {
                    }
                });

                landscapeVideoView.setVmaxNativeVideoViewListener(new VmaxNativeVideoViewListener()
                {
                    @Override
                    public void onVideoMinimized()
                    {
                        if (VmaxAdView.isUnityPresent)
                            showUnityNativeIconAd();
                        else if (VmaxAdView.isCocos2dPresent)
                            showCocos2dNativeIconAd();
                        else
                            showIconPopup();
                    }

                    @Override
                    public void onVideoMaximised()
                    {
                        dismissExpandView();
                        landscapeVideoView.handleResumeVideo();
                    }

                    @Override
                    public void didVideoInteracted()
                    {
                    }
                });
            }

            // When either media slot is empty, a missing content URL falls back to medium, then
            // banner; each branch runs only while index 0 is still null, and since the array is a
            // field a value from an earlier call is kept.
            if (portraitFbMediaView == null || landscapeFbMediaView == null)
            {
                if (contentImageUrlParams[0] == null && nativeAd.getImageMedium() != null && nativeAd.getImageMedium().getUrl() != null && !TextUtils.isEmpty(nativeAd.getImageMedium().getUrl()))
                {
                    contentImageUrlParams[0] = nativeAd.getImageMedium().getUrl();
                    contentImageUrlParams[1] = 320;
                    contentImageUrlParams[2] = 200;
                }
                else if (contentImageUrlParams[0] == null && nativeAd.getImageBanner() != null && nativeAd.getImageBanner().getUrl() != null && !TextUtils.isEmpty(nativeAd.getImageBanner().getUrl()))
                {
                    contentImageUrlParams[0] = nativeAd.getImageBanner().getUrl();
                    contentImageUrlParams[1] = 320;
                    contentImageUrlParams[2] = 200;
                }
            }

            title = nativeAd.getTitle();
            ctaText = nativeAd.getCtaText();

            // The ad-choice badge is downloaded at 15×15 and shown only for the "facebook" partner
            // in bindPopupViews.
            if (nativeAd.getAdChoiceIcon() != null && nativeAd.getAdChoiceIcon().getUrl() != null && !TextUtils.isEmpty(nativeAd.getAdChoiceIcon().getUrl()))
            {
                adChoiceUrlParams[0] = nativeAd.getAdChoiceIcon().getUrl();
                adChoiceUrlParams[1] = 15;
                adChoiceUrlParams[2] = 15;
            }

            description = nativeAd.getDescription();

            LayoutInflater inflater = (LayoutInflater) adView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Portrait uses the small "vmax_icon" layout only when both width and height are at
            // most 480 px; a 480×800 device takes "vmax_icon_480" because its height exceeds 480.
            if (screenWidth <= 480 && screenHeight <= 480)
            {
                isLargePortrait = false;
                portraitLayout = (RelativeLayout) inflater.inflate(
                        adView.getContext().getResources().getIdentifier("vmax_icon", "layout", adView.getContext().getPackageName()), null);
            }
            else
            {
                isLargePortrait = true;
                portraitLayout = (RelativeLayout) inflater.inflate(
                        adView.getContext().getResources().getIdentifier("vmax_icon_480", "layout", adView.getContext().getPackageName()), null);
            }

            // Landscape picks the large variant when height is under 480 or width over 800:
            // 1080×1920 qualifies through width 1080, while 480×800 meets neither test and gets
            // "vmax_icon_landscape".
            if (configHeight < 480 || configWidth > 800)
            {
                isLargeLandscape = true;
                landscapeLayout = (RelativeLayout) inflater.inflate(
                        adView.getContext().getResources().getIdentifier("vmax_icon_480_landscape", "layout", adView.getContext().getPackageName()), null);
            }
            else
            {
                isLargeLandscape = false;
                landscapeLayout = (RelativeLayout) inflater.inflate(
                        adView.getContext().getResources().getIdentifier("vmax_icon_landscape", "layout", adView.getContext().getPackageName()), null);
            }

            bindPopupViews(portraitLayout, landscapeLayout);

        }
        catch (Exception ex)
        {
            if (nativeAd != null)
                nativeAd.unregisterView(adView);
            if (viewListener != null)
                viewListener.onAttachFailed(ex.getMessage());

        }

    }

    /**
     * Fills both inflated layouts, wires their buttons, queues every image download and runs
     * ImageLoader, whose result becomes onAttachSuccess or onAttachFailed. It relies on the URL
     * arrays and texts already filled by attachToContainer or setupAdForType, and on each layout
     * containing the ids it dereferences; a missing one throws into the catch, which unregisters
     * the ad and reports the failure.
     */
    private void bindPopupViews(RelativeLayout portraitRoot, RelativeLayout landscapeRoot)
    {
        try
        {
            portraitRootLayout = portraitRoot;
            landscapeRootLayout = landscapeRoot;

            // For the "admob" partner both root layouts are tagged "Icon" before any registration
            // happens.
            if (nativeAdPartner != null && nativeAdPartner.equals("admob"))
            {
                portraitRootLayout.setTag("Icon");
                landscapeRootLayout.setTag("Icon");
            }

            TextView portraitTitleView = (TextView) portraitRoot.findViewById(
                    adView.getContext().getResources().getIdentifier("vmax_title", "id", adView.getContext().getPackageName()));
            portraitIconView = (ImageView) portraitRoot.findViewById(
                    adView.getContext().getResources().getIdentifier("vmax_icon", "id", adView.getContext().getPackageName()));
            portraitCtaButton = (Button) portraitRoot.findViewById(
                    adView.getContext().getResources().getIdentifier("vmax_cta", "id", adView.getContext().getPackageName()));
            portraitImageView = (ImageView) portraitRoot.findViewById(
                    adView.getContext().getResources().getIdentifier("vmax_image", "id", adView.getContext().getPackageName()));
            portraitAdChoiceView = (ImageView) portraitRoot.findViewById(
                    context.getResources().getIdentifier("vmax_adchoice", "id", context.getPackageName()));
            // Opens the ad's ad-choice link with an ACTION_VIEW intent started from the stored
            // context.
            portraitAdChoiceView.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Uri uri = Uri.parse(nativeAd.getAdChoiceLink());
                    Intent in = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(in);
                }
            });


            portraitCloseImage = (ImageView) portraitRoot.findViewById(
                    adView.getContext().getResources().getIdentifier("vmax_close_iconAd", "id", adView.getContext().getPackageName()));

            // Closing clears popupVisible first, then dismisses, which runs the dismiss listener
            // set in the constructor.
            portraitCloseImage.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    popupVisible = false;
                    dismissExpandView();
                }
            });

            // The "fb_media_view" container receives the media view or video view and must be a
            // RelativeLayout in both layouts.
            portraitMediaView = (RelativeLayout) portraitRoot.findViewById(
                    adView.getContext().getResources().getIdentifier("fb_media_view", "id", adView.getContext().getPackageName()));
            portraitDescView = (TextView) portraitRoot.findViewById(
                    adView.getContext().getResources().getIdentifier("vmax_desc", "id", adView.getContext().getPackageName()));

            landscapeTitleView = (TextView) landscapeRoot.findViewById(
                    adView.getContext().getResources().getIdentifier("vmax_title", "id", adView.getContext().getPackageName()));
            landscapeIconView = (ImageView) landscapeRoot.findViewById(
                    adView.getContext().getResources().getIdentifier("vmax_icon", "id", adView.getContext().getPackageName()));
            landscapeCtaButton = (Button) landscapeRoot.findViewById(
                    adView.getContext().getResources().getIdentifier("vmax_cta", "id", adView.getContext().getPackageName()));
            landscapeImageView = (ImageView) landscapeRoot.findViewById(
                    adView.getContext().getResources().getIdentifier("vmax_image", "id", adView.getContext().getPackageName()));

            ImageView landscapeCloseImage = (ImageView) landscapeRoot.findViewById(
                    adView.getContext().getResources().getIdentifier("vmax_close_iconAd", "id", adView.getContext().getPackageName()));

            landscapeCloseImage.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    popupVisible = false;
                    dismissExpandView();
                }
            });

            landscapeAdChoiceView = (ImageView) landscapeRoot.findViewById(
                    context.getResources().getIdentifier("vmax_adchoice", "id", context.getPackageName()));
            landscapeAdChoiceView.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Uri uri = Uri.parse(nativeAd.getAdChoiceLink());
                    Intent in = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(in);
                }
            });

            landscapeMediaView = (RelativeLayout) landscapeRoot.findViewById(
                    adView.getContext().getResources().getIdentifier("fb_media_view", "id", adView.getContext().getPackageName()));
            landscapeDescView = (TextView) landscapeRoot.findViewById(
                    adView.getContext().getResources().getIdentifier("vmax_desc", "id", adView.getContext().getPackageName()));

            portraitTitleView.setText(title);
            // The portrait call-to-action is hidden when the ad has no CTA text; the landscape
            // button below takes the text as it is.
            if (ctaText != null && !TextUtils.isEmpty(ctaText))
                portraitCtaButton.setText(ctaText);
            else
                portraitCtaButton.setVisibility(View.GONE);

            portraitDescView.setText(description);

            landscapeTitleView.setText(title);
            landscapeCtaButton.setText(ctaText);
            landscapeDescView.setText(description);

            // Both callers return early without a main URL, so in practice this block holds all
            // the remaining work.
            if (mainImageUrlParams[0] != null)
            {
                // Only the in-app host gets the clickable ImageView; it is queued with the main
                // image and clicking it opens the popup, while in the Unity and Cocos2d paths
                // iconImageView stays unset.
                if (!VmaxAdView.isUnityPresent && !VmaxAdView.isCocos2dPresent)
                {
                    iconImageView = new ImageView(context);
                    queueImageDownload((String) mainImageUrlParams[0], iconImageView, (int) mainImageUrlParams[1], (int) mainImageUrlParams[2]);
                    iconImageView.setLayoutParams(imageLayoutParams);

                    iconImageView.setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            showIconPopup();
                        }
                    });
                }

                // Each icon view is queued separately, so one URL can be queued twice, once per
                // layout.
                if (portraitIconView != null && iconUrlParams[0] != null)
                    queueImageDownload((String) iconUrlParams[0], portraitIconView, (int) iconUrlParams[1], (int) iconUrlParams[2]);

                if (landscapeIconView != null && iconUrlParams[0] != null)
                    queueImageDownload((String) iconUrlParams[0], landscapeIconView, (int) iconUrlParams[1], (int) iconUrlParams[2]);

                // The "facebook" partner gets the downloaded ad-choice badge made visible;
                // partners other than "facebook" and "admob" get their close button resized
                // instead, and a null partner gets neither.
                if (nativeAdPartner != null && nativeAdPartner.equals("facebook"))
                {
                    if (portraitAdChoiceView != null && adChoiceUrlParams[0] != null)
                    {
                        queueImageDownload((String) adChoiceUrlParams[0], portraitAdChoiceView, (int) adChoiceUrlParams[1], (int) adChoiceUrlParams[2]);
                        portraitAdChoiceView.setVisibility(View.VISIBLE);
                    }
                }
                else if (nativeAdPartner != null && !nativeAdPartner.equals("admob"))
                {
                    // non fb non admob partners
                    if (!isLargePortrait)
                    {
                        // The resize is posted to the view's queue so it runs after this method
                        // returns; it gives the close button a 30 dp square with a right margin of
                        // 194 dp in the small layout and 275 dp in the large one. It uses
                        // LinearLayout params, so the close button's parent in these layouts is
                        // expected to be a LinearLayout.
                        portraitCloseImage.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Utility.convertDpToPixel(30.0F),
                                        Utility.convertDpToPixel(30.0F));
                                layoutParams.rightMargin = Utility.convertDpToPixel(194.0F);
                                portraitCloseImage.setLayoutParams(layoutParams);
                            }
                        });
                    }
                    else
                    {
                        portraitCloseImage.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Utility.convertDpToPixel(30.0F),
                                        Utility.convertDpToPixel(30.0F));
                                layoutParams.rightMargin = Utility.convertDpToPixel(275.0F);
                                portraitCloseImage.setLayoutParams(layoutParams);
                            }
                        });
                    }
                }

                if (nativeAdPartner != null && nativeAdPartner.equals("facebook"))
                {
                    if (landscapeAdChoiceView != null && adChoiceUrlParams[0] != null)
                    {
                        queueImageDownload((String) adChoiceUrlParams[0], landscapeAdChoiceView, (int) adChoiceUrlParams[1],
                                (int) adChoiceUrlParams[2]);
                        landscapeAdChoiceView.setVisibility(View.VISIBLE);
                    }
                }
                else if (nativeAdPartner != null && !nativeAdPartner.equals("admob"))
                {
                    // non fb non admob partners
                    if (!isLargeLandscape)
                    {
                        // The landscape title likewise gets a 30 dp tall box, 275 dp wide in the
                        // small layout and 435 dp in the large one.
                        landscapeTitleView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Utility.convertDpToPixel(275.0F),
                                        Utility.convertDpToPixel(30.0F));
                                landscapeTitleView.setLayoutParams(layoutParams);
                            }
                        });

                    }
                    else
                    {
                        landscapeTitleView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Utility.convertDpToPixel(435.0F),
                                        Utility.convertDpToPixel(30.0F));
                                landscapeTitleView.setLayoutParams(layoutParams);
                            }
                        });
                    }
                }

                // The content image is queued for both layouts here; the media placement methods
                // later decide whether these image views become visible.
                if (portraitImageView != null && contentImageUrlParams[0] != null)
                {
                    queueImageDownload((String) contentImageUrlParams[0], portraitImageView, (int) contentImageUrlParams[1],
                            (int) contentImageUrlParams[2]);
                }
                if (landscapeImageView != null && contentImageUrlParams[0] != null)
                    queueImageDownload((String) contentImageUrlParams[0], landscapeImageView, (int) contentImageUrlParams[1],
                            (int) contentImageUrlParams[2]);

                // With a container and the in-app host, the clickable image is placed in the
                // container, which is passed to onAttachSuccess; otherwise success passes null.
                if (containerGroup != null && !VmaxAdView.isUnityPresent && !VmaxAdView.isCocos2dPresent)
                {
                    containerGroup.addView(iconImageView, imageLayoutParams);

                    // No queued downloads means nothing to render, reported as a failure without
                    // running the loader.
                    if (imageDownloads == null || imageDownloads.size() == 0)
                    {
                        if (viewListener != null)
                            viewListener.onAttachFailed("Insufficient elements for Native Ad");
                    }
                    else
                    {
                        ImageLoader imageLoader = new ImageLoader(imageDownloads);
                        // Success is signalled only when a listener is set: the ad view is flagged
                        // as an icon ad, the ad is told the attach succeeded, then the listener
                        // receives the container.
                        imageLoader.setNativeImageDownloadListener(new NativeImageDownloadListener()
                        {

                            @Override
                            public void onTaskError()
                            {
                                if (viewListener != null)
                                    viewListener.onAttachFailed("Native ad rendition error");
                            }

                            @Override
                            public void onTaskDone()
                            {
                                if (viewListener != null)
                                {
                                    if (adView != null)
                                        adView.isVMAXICON = true;

                                    if (nativeAd != null)
                                        nativeAd.notifyAttachSuccess();

                                    viewListener.onAttachSuccess(containerGroup);
                                }
                            }
                        });

                        imageLoader.execute();
                    }
                }
                else
                {
                    // Same download flow for the Unity and Cocos2d hosts or when no container was
                    // set, ending in onAttachSuccess(null).
                    if (imageDownloads == null || imageDownloads.size() == 0)
                    {
                        if (viewListener != null)
                            viewListener.onAttachFailed("Insufficient elements for Native Ad");
                    }
                    else
                    {
                        ImageLoader imageLoader = new ImageLoader(imageDownloads);
                        imageLoader.setNativeImageDownloadListener(new NativeImageDownloadListener()
                        {
                            @Override
                            public void onTaskError()
                            {
                                if (viewListener != null)
                                    viewListener.onAttachFailed("Native ad rendition error");
                            }

                            @Override
                            public void onTaskDone()
                            {
                                if (viewListener != null)
                                {
                                    if (adView != null)
                                        adView.isVMAXICON = true;

                                    if (nativeAd != null)
                                        nativeAd.notifyAttachSuccess();

                                    viewListener.onAttachSuccess(null);
                                }
                            }
                        });

                        imageLoader.execute();
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            if (nativeAd != null)
                nativeAd.unregisterView(adView);
            if (viewListener != null)
                viewListener.onAttachFailed(ex.getMessage());

        }
    }

    /**
     * Adds one download job pairing a URL with its target view and requested size; the set is
     * created on first use, and nothing is fetched here, only when ImageLoader runs over the set.
     */
    private void queueImageDownload(String downloadString, ImageView imgView, int width, int height)
    {
        if (imageDownloads == null)
        {
            imageDownloads = new HashSet<NativeImageDownload>();
        }
        NativeImageDownload imgDownLoad = new NativeImageDownload(downloadString, imgView, width, height);
        imageDownloads.add(imgDownLoad);

    }

    /**
     * Must follow setContentView, because the key listener goes on the current content view; that
     * view is made focusable in touch mode so it can receive the back key while the popup holds
     * focus.
     */
    private void attachKeyDismissListener()
    {
        if (popupWindow != null)
        {
            popupWindow.setFocusable(true);
            popupWindow.getContentView().setFocusableInTouchMode(true);
            popupWindow.getContentView().setOnKeyListener(new View.OnKeyListener()
            {
                // Pressing the back key dismisses the popup and consumes the event
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    boolean returnValue = false;
                    // Only ACTION_DOWN of the back key acts; its matching ACTION_UP and every
                    // other key return false and are passed on.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
                    {
                        popupVisible = false;
                        dismissExpandView();
                        returnValue = true;
                    }
                    return returnValue;
                }
            });
        }
    }

    /**
     * Opens the popup only for the in-app host; the first call also registers the clickable views,
     * and later calls only reshow.
     */
    private void showIconPopup()
    {
        if (nativeAd != null && !VmaxAdView.isUnityPresent && !VmaxAdView.isCocos2dPresent)
        {
            showPopupWindow();

            if (!clickShown)
            {
                clickShown = true;
                registerClickableViews();
            }
        }
    }

    /**
     * Unity and Cocos2d counterpart of setNativeAd plus attachToContainer: it rejects unsupported
     * ad types, sets the popup background from styleName, then runs the same URL selection and
     * inflation without creating a container.
     */
    private void setupAdForType()
    {
        // Express ads and the "Inmobi Carousel" type are refused 1000 ms later on a Handler bound
        // to the calling thread's looper, by unregistering the view and calling onAttachFailed.
        if (nativeAd.getNativeAdType() != null && nativeAd.getNativeAdType().equalsIgnoreCase("EXPRESS_AD"))
        {
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        if (nativeAd != null)
                            nativeAd.unregisterView(adView);
                        if (viewListener != null)
                            viewListener.onAttachFailed("Cannot Render Admob Native Express Ads in Vmax Icon format");
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }, 1000);
        }
        else if (nativeAd.getNativeAdType() != null && nativeAd.getNativeAdType().equalsIgnoreCase("Inmobi Carousel"))
        {
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        if (nativeAd != null)
                            nativeAd.unregisterView(adView);
                        if (viewListener != null)
                            viewListener.onAttachFailed("Cannot Render Inmobi carousel Ads in Vmax Icon format");
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }, 1000);
        }
        else
        {
            if (popupWindow != null)
            {
                // A null styleName, which holds until setIconStyleName is called, gives a
                // transparent ColorDrawable; a non-empty name uses that style's background; an
                // empty name leaves the current background.
                if (styleName == null)
                    popupWindow.setBackgroundDrawable(new ColorDrawable());
                else if (styleName != null && !styleName.equals(""))
                {
                    popupWindow.setBackgroundDrawable(getStyleBackground(styleName));
                }
            }

            try
            {
                // Same selection as attachToContainer: only imageElementType's image is tried, and
                // a missing URL ends setup with onAttachFailed.
                if (imageElementType.equals("imageIcon") && nativeAd.getImageIcon() != null && nativeAd.getImageIcon().getUrl() != null && !TextUtils.isEmpty(nativeAd.getImageIcon().getUrl()))
                {
                    mainImageUrlParams[0] = nativeAd.getImageIcon().getUrl();
                    mainImageUrlParams[1] = 48;
                    mainImageUrlParams[2] = 48;
                    selectIconImageUrl();
                }
                else if (imageElementType.equals("imageMain") && nativeAd.getImageMain() != null && nativeAd.getImageMain().getUrl() != null && !TextUtils.isEmpty(nativeAd.getImageMain().getUrl()))
                {
                    mainImageUrlParams[0] = nativeAd.getImageMain().getUrl();
                    mainImageUrlParams[1] = 320;
                    mainImageUrlParams[2] = 200;
                    selectIconImageUrl();
                }
                else if (imageElementType.equals("imageMedium") && nativeAd.getImageMedium() != null && nativeAd.getImageMedium().getUrl() != null && !TextUtils.isEmpty(nativeAd.getImageMedium().getUrl()))
                {
                    mainImageUrlParams[0] = nativeAd.getImageMedium().getUrl();
                    mainImageUrlParams[1] = 320;
                    mainImageUrlParams[2] = 200;
                    selectIconImageUrl();
                }
                else if (imageElementType.equals("imageBanner") && nativeAd.getImageBanner() != null && nativeAd.getImageBanner().getUrl() != null && !TextUtils.isEmpty(nativeAd.getImageBanner().getUrl()))
                {
                    mainImageUrlParams[0] = nativeAd.getImageBanner().getUrl();
                    mainImageUrlParams[1] = 320;
                    mainImageUrlParams[2] = 200;
                    selectIconImageUrl();
                }
                else if (imageElementType.equals("imageTile") && nativeAd.getImageTile() != null && nativeAd.getImageTile().getUrl() != null && !TextUtils.isEmpty(nativeAd.getImageTile().getUrl()))
                {
                    mainImageUrlParams[0] = nativeAd.getImageTile().getUrl();
                    mainImageUrlParams[1] = 320;
                    mainImageUrlParams[2] = 200;
                    selectIconImageUrl();
                }
                else
                {
                    if (nativeAd != null)
                        nativeAd.unregisterView(adView);
                    if (viewListener != null)
                        viewListener.onAttachFailed("Cannot display " + imageElementType + " ,Insufficient native elements.");
                    return;
                }

                if (nativeAd.getImageMain() != null && nativeAd.getImageMain().getUrl() != null && !TextUtils.isEmpty(nativeAd.getImageMain().getUrl()))
                {
                    contentImageUrlParams[0] = nativeAd.getImageMain().getUrl();
                    contentImageUrlParams[1] = 320;
                    contentImageUrlParams[2] = 200;
                }

                if (mediaViewAvailable)
                {
                    try
                    {
                        portraitFbMediaView = nativeAd.getMediaView();
                        landscapeFbMediaView = nativeAd.getMediaView();
                    }
                    catch (Exception e)
                    {
                        portraitFbMediaView = null;
                        landscapeFbMediaView = null;
                    }
                }
                else
                {
                    portraitFbMediaView = null;
                    landscapeFbMediaView = null;
                }

                if (nativeAdPartner != null && nativeAdPartner.equals("Vmax") && nativeAd.getMediaView() != null)
                {
                    portraitVideoView = (VmaxNativeMediaView) nativeAd.getMediaView();
                    landscapeVideoView = (VmaxNativeMediaView) nativeAd.getMediaView();

                    portraitVideoView.setVmaxNativeVideoViewListener(new VmaxNativeVideoViewListener()
                    {
                        @Override
                        public void onVideoMinimized()
                        {
                            if (VmaxAdView.isUnityPresent)
                                showUnityNativeIconAd();
                            else if (VmaxAdView.isCocos2dPresent)
                                showCocos2dNativeIconAd();
                            else
                                showIconPopup();
                        }

                        @Override
                        public void onVideoMaximised()
                        {
                            dismissExpandView();
                            portraitVideoView.handleResumeVideo();
                        }

                        @Override
                        public void didVideoInteracted()
                        {
                        }
                    });

                    landscapeVideoView.setVmaxNativeVideoViewListener(new VmaxNativeVideoViewListener()
                    {
                        @Override
                        public void onVideoMinimized()
                        {
                            if (VmaxAdView.isUnityPresent)
                                showUnityNativeIconAd();
                            else if (VmaxAdView.isCocos2dPresent)
                                showCocos2dNativeIconAd();
                            else
                                showIconPopup();
                        }

                        @Override
                        public void onVideoMaximised()
                        {
                            dismissExpandView();
                            landscapeVideoView.handleResumeVideo();
                        }

                        @Override
                        public void didVideoInteracted()
                        {
                        }
                    });
                }

                if (portraitFbMediaView == null || landscapeFbMediaView == null)
                {
                    if (contentImageUrlParams[0] == null && nativeAd.getImageMedium() != null && nativeAd.getImageMedium().getUrl() != null && !TextUtils.isEmpty(nativeAd.getImageMedium().getUrl()))
                    {
                        contentImageUrlParams[0] = nativeAd.getImageMedium().getUrl();
                        contentImageUrlParams[1] = 320;
                        contentImageUrlParams[2] = 200;
                    }
                    else if (contentImageUrlParams[0] == null && nativeAd.getImageBanner() != null && nativeAd.getImageBanner().getUrl() != null && !TextUtils.isEmpty(nativeAd.getImageBanner().getUrl()))
                    {
                        contentImageUrlParams[0] = nativeAd.getImageBanner().getUrl();
                        contentImageUrlParams[1] = 320;
                        contentImageUrlParams[2] = 200;
                    }
                }

                title = nativeAd.getTitle();
                ctaText = nativeAd.getCtaText();

                if (nativeAd.getAdChoiceIcon() != null && nativeAd.getAdChoiceIcon().getUrl() != null && !TextUtils.isEmpty(nativeAd.getAdChoiceIcon().getUrl()))
                {
                    adChoiceUrlParams[0] = nativeAd.getAdChoiceIcon().getUrl();
                    adChoiceUrlParams[1] = 15;
                    adChoiceUrlParams[2] = 15;
                }

                description = nativeAd.getDescription();

                LayoutInflater inflater = (LayoutInflater) adView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Same size thresholds as attachToContainer, so both paths inflate the same layout
                // variants for a given screen.
                if (screenWidth <= 480 && screenHeight <= 480)
                {
                    isLargePortrait = false;
                    portraitLayout = (RelativeLayout) inflater.inflate(
                            adView.getContext().getResources().getIdentifier("vmax_icon", "layout", adView.getContext().getPackageName()), null);
                }
                else
                {
                    isLargePortrait = true;
                    portraitLayout = (RelativeLayout) inflater.inflate(
                            adView.getContext().getResources().getIdentifier("vmax_icon_480", "layout", adView.getContext().getPackageName()), null);
                }

                if (configHeight < 480 || configWidth > 800)
                {
                    isLargeLandscape = true;
                    landscapeLayout = (RelativeLayout) inflater.inflate(
                            adView.getContext().getResources().getIdentifier("vmax_icon_480_landscape", "layout", adView.getContext().getPackageName()), null);
                }
                else
                {
                    isLargeLandscape = false;
                    landscapeLayout = (RelativeLayout) inflater.inflate(
                            adView.getContext().getResources().getIdentifier("vmax_icon_landscape", "layout", adView.getContext().getPackageName()), null);
                }

                // Callers reach this only with the Unity or Cocos2d flag set, so bindPopupViews
                // takes its no-container branch and reports success with null.
                bindPopupViews(portraitLayout, landscapeLayout);

            }
            catch (Exception ex)
            {
                if (nativeAd != null)
                    nativeAd.unregisterView(adView);
                if (viewListener != null)
                    viewListener.onAttachFailed(ex.getMessage());
            }
        }
    }

    /**
     * Prepares and shows the popup for the current orientation: media placement is refreshed, the
     * matching layout becomes the content view, the show is scheduled and the back-key listener is
     * attached to that new content. An orientation that is neither landscape nor portrait still
     * schedules the show with the previous content.
     */
    private void showPopupWindow()
    {
        try
        {
            if (popupWindow != null)
            {
                if (adView.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                {
                    if (!popupWindow.isShowing())
                    {
                        // Skipped while the popup is already showing, so a repeated call does not
                        // move the media view again.
                        showPortraitMediaForOrientation();
                    }
                    popupWindow.setContentView(landscapeLayout);
                }
                else if (adView.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                {
                    if (!popupWindow.isShowing())
                    {
                        showPortraitMediaForOrientation();
                    }
                    popupWindow.setContentView(portraitLayout);
                }

                showPopupDelayed();
                attachKeyDismissListener();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the popup 100 ms later, centred over the ad view, but only when the host Activity is
     * not finishing and, on API 17 and later, not destroyed.
     */
    private void showPopupDelayed()
    {
        try
        {
            final Activity activity;

            if (adView.getContext() instanceof MutableContextWrapper)
                activity = (Activity) ((MutableContextWrapper) adView.getContext()).getBaseContext();
            else
                activity = (Activity) adView.getContext();

            boolean isActivityDestroyed = false;
            WeakReference<Activity> mActivity = new WeakReference<Activity>(activity);

            // isDestroyed exists only from JELLY_BEAN_MR1 (API 17), so older versions check
            // isFinishing alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                isActivityDestroyed = mActivity.get().isDestroyed();
            }

            if (mActivity.get() != null && !mActivity.get().isFinishing() && !isActivityDestroyed)
            {
                // new Handler() binds to the calling thread's looper, so this must run on a thread
                // that has one, normally the UI thread; popupVisible becomes true only if
                // showAtLocation does not throw.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            popupWindow.showAtLocation(adView, Gravity.CENTER, 0, 0);
                            popupVisible = true;
                        }
                        catch (Exception ex)
                        {
                            new StringBuilder("WeakReference icon Popup showAtLocation .").append(ex.getMessage());
                            ex.printStackTrace();
                        }
                    }
                }, 100);
            }
        }
        catch (Exception ex)
        {
            new StringBuilder("WeakReference icon: ").append(ex.getMessage());
        }
    }

    /**
     * Sets what the content area shows for the current configuration orientation. CONTENT_AD types
     * show the description and hide media and images in both layouts; other types hide the
     * description and place the partner media view or the video view, or else reveal the content
     * images. Used before a show and on configuration change.
     */
    private void showPortraitMediaForOrientation()
    {
        try
        {
            if (nativeAd.getNativeAdType() != null && nativeAd.getNativeAdType().equals("CONTENT_AD"))
            {
                portraitDescView.setVisibility(View.VISIBLE);
                landscapeDescView.setVisibility(View.VISIBLE);

                portraitMediaView.setVisibility(View.GONE);
                landscapeMediaView.setVisibility(View.GONE);

                portraitImageView.setVisibility(View.GONE);
                landscapeImageView.setVisibility(View.GONE);
            }
            else
            {
                portraitDescView.setVisibility(View.GONE);
                landscapeDescView.setVisibility(View.GONE);

                if (nativeAdPartner != null && nativeAdPartner.equals("facebook") && portraitFbMediaView != null && portraitMediaView != null && landscapeMediaView != null
                        && landscapeFbMediaView != null)
                {
                    try
                    {
                        if (adView.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                        {
                            // A view can have only one parent, so the media view is detached from
                            // wherever it was, and the target container is emptied, before it is
                            // added here.
                            View child = (View) portraitFbMediaView;
                            if (child.getParent() != null)
                                ((ViewGroup) child.getParent()).removeView(child);

                            portraitMediaView.removeAllViews();
                            portraitMediaView.addView((RelativeLayout) portraitFbMediaView);
                            // setAutoplay(true) is looked up on mediaViewClass and invoked on
                            // mediaViewInstance, the object created in the constructor.
                            mediaViewClass.getDeclaredMethod("setAutoplay", new Class[]{boolean.class}).invoke(mediaViewInstance, true);
                            portraitMediaView.setVisibility(View.VISIBLE);
                        }
                        else if (adView.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                        {
                            View child = (View) landscapeFbMediaView;
                            if (child.getParent() != null)
                                ((ViewGroup) child.getParent()).removeView(child);

                            landscapeMediaView.removeAllViews();
                            landscapeMediaView.addView((RelativeLayout) landscapeFbMediaView);
                            mediaViewClass.getDeclaredMethod("setAutoplay", new Class[]{boolean.class}).invoke(mediaViewInstance, true);
                            landscapeMediaView.setVisibility(View.VISIBLE);
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
                else if (nativeAdPartner != null && nativeAdPartner.equals("Vmax") && portraitVideoView != null && portraitMediaView != null && landscapeMediaView != null && landscapeVideoView != null)
                {
                    try
                    {
                        if (adView.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                        {
                            View child = (View) portraitVideoView;
                            if (child.getParent() != null)
                                ((ViewGroup) child.getParent()).removeView(child);

                            // The video resumes before it is moved, and requestFocus gives the
                            // placed video view focus.
                            portraitVideoView.handleResumeVideo();
                            portraitMediaView.removeAllViews();
                            portraitMediaView.addView(portraitVideoView);
                            portraitVideoView.requestFocus();
                            portraitMediaView.setVisibility(View.VISIBLE);
                        }
                        else if (adView.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                        {
                            View child = (View) landscapeVideoView;
                            if (child.getParent() != null)
                                ((ViewGroup) child.getParent()).removeView(child);

                            landscapeVideoView.handleResumeVideo();
                            landscapeMediaView.removeAllViews();
                            landscapeMediaView.addView(landscapeVideoView);
                            landscapeVideoView.requestFocus();
                            landscapeMediaView.setVisibility(View.VISIBLE);
                        }
                    }
                    catch (Exception ex)
                    {
                        new StringBuilder("Exception in popup: ").append(ex.getMessage());
                        ex.printStackTrace();
                    }
                }
                else
                {

                    // Without a media or video view, the content image views are revealed when a
                    // content URL was chosen; their downloads were queued in bindPopupViews.
                    if (portraitImageView != null && contentImageUrlParams[0] != null)
                    {
                        portraitImageView.setVisibility(View.VISIBLE);
                    }

                    if (landscapeImageView != null && contentImageUrlParams[0] != null)
                    {
                        landscapeImageView.setVisibility(View.VISIBLE);
                    }
                }
            }

        }
        catch (Exception ex)
        {
            new StringBuilder("Exception in popup: ").append(ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Landscape-only variant used by onOrientationChangedToLandscape: it fills the landscape media
     * container regardless of the configuration, and its image fallback queues the content image
     * again for both views before revealing them.
     */
    private void showLandscapeMedia()
    {
        try
        {
            if (nativeAd.getNativeAdType() != null && nativeAd.getNativeAdType().equals("CONTENT_AD"))
            {
                portraitDescView.setVisibility(View.VISIBLE);
                landscapeDescView.setVisibility(View.VISIBLE);

                portraitMediaView.setVisibility(View.GONE);
                landscapeMediaView.setVisibility(View.GONE);

                portraitImageView.setVisibility(View.GONE);
                landscapeImageView.setVisibility(View.GONE);
            }
            else
            {
                portraitDescView.setVisibility(View.GONE);
                landscapeDescView.setVisibility(View.GONE);

                if (nativeAdPartner != null && nativeAdPartner.equals("facebook") && portraitFbMediaView != null && portraitMediaView != null && landscapeMediaView != null
                        && landscapeFbMediaView != null)
                {
                    try
                    {
                        View child = (View) landscapeFbMediaView;
                        if (child.getParent() != null)
                            ((ViewGroup) child.getParent()).removeView(child);

                        landscapeMediaView.removeAllViews();
                        landscapeMediaView.addView((RelativeLayout) landscapeFbMediaView);
                        mediaViewClass.getDeclaredMethod("setAutoplay", new Class[]{boolean.class}).invoke(mediaViewInstance, true);
                        landscapeMediaView.setVisibility(View.VISIBLE);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
                else if (nativeAdPartner != null && nativeAdPartner.equals("Vmax") && landscapeMediaView != null && landscapeVideoView != null)
                {
                    try
                    {
                        View child = (View) landscapeVideoView;
                        if (child.getParent() != null)
                            ((ViewGroup) child.getParent()).removeView(child);

                        landscapeVideoView.handleResumeVideo();
                        landscapeMediaView.removeAllViews();
                        landscapeMediaView.addView(landscapeVideoView);
                        landscapeVideoView.requestFocus();
                        landscapeMediaView.setVisibility(View.VISIBLE);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
                else
                {
                    if (portraitImageView != null && contentImageUrlParams[0] != null)
                    {
                        queueImageDownload((String) contentImageUrlParams[0], portraitImageView, (int) contentImageUrlParams[1],
                                (int) contentImageUrlParams[2]);
                        portraitImageView.setVisibility(View.VISIBLE);
                    }

                    if (landscapeImageView != null && contentImageUrlParams[0] != null)
                    {
                        queueImageDownload((String) contentImageUrlParams[0], landscapeImageView, (int) contentImageUrlParams[1],
                                (int) contentImageUrlParams[2]);
                        landscapeImageView.setVisibility(View.VISIBLE);
                    }
                }
            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Portrait counterpart used by onOrientationChangedToPortrait: it places the media in the
     * portrait container, and its "Vmax" branch needs only the portrait views.
     */
    private void showPortraitMedia()
    {
        try
        {
            if (nativeAd.getNativeAdType() != null && nativeAd.getNativeAdType().equals("CONTENT_AD"))
            {
                portraitDescView.setVisibility(View.VISIBLE);
                landscapeDescView.setVisibility(View.VISIBLE);

                portraitMediaView.setVisibility(View.GONE);
                landscapeMediaView.setVisibility(View.GONE);

                portraitImageView.setVisibility(View.GONE);
                landscapeImageView.setVisibility(View.GONE);
            }
            else
            {
                portraitDescView.setVisibility(View.GONE);
                landscapeDescView.setVisibility(View.GONE);

                if (nativeAdPartner != null && nativeAdPartner.equals("facebook") && portraitFbMediaView != null && portraitMediaView != null && landscapeMediaView != null
                        && landscapeFbMediaView != null)
                {
                    try
                    {
                        View child = (View) portraitFbMediaView;
                        if (child.getParent() != null)
                            ((ViewGroup) child.getParent()).removeView(child);

                        portraitMediaView.removeAllViews();
                        portraitMediaView.addView((RelativeLayout) portraitFbMediaView);
                        mediaViewClass.getDeclaredMethod("setAutoplay", new Class[]{boolean.class}).invoke(mediaViewInstance, true);
                        portraitMediaView.setVisibility(View.VISIBLE);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
                else if (nativeAdPartner != null && nativeAdPartner.equals("Vmax") && portraitVideoView != null && portraitMediaView != null)
                {
                    try
                    {
                        View child = (View) portraitVideoView;
                        if (child.getParent() != null)
                            ((ViewGroup) child.getParent()).removeView(child);
                        portraitVideoView.handleResumeVideo();
                        portraitMediaView.removeAllViews();
                        portraitMediaView.addView(portraitVideoView);
                        portraitVideoView.requestFocus();
                        portraitMediaView.setVisibility(View.VISIBLE);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
                else
                {
                    if (portraitImageView != null && contentImageUrlParams[0] != null)
                    {
                        queueImageDownload((String) contentImageUrlParams[0], portraitImageView, (int) contentImageUrlParams[1],
                                (int) contentImageUrlParams[2]);
                        portraitImageView.setVisibility(View.VISIBLE);
                    }

                    if (landscapeImageView != null && contentImageUrlParams[0] != null)
                    {
                        queueImageDownload((String) contentImageUrlParams[0], landscapeImageView, (int) contentImageUrlParams[1],
                                (int) contentImageUrlParams[2]);
                        landscapeImageView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Registers the root of the current orientation's layout with the ad, together with both CTA
     * buttons when the portrait one was found. For "admob" the landscape root is registered as
     * well, with only its CTA. Runs once per instance through clickShown, so later rotations keep
     * the first registration.
     */
    private void registerClickableViews()
    {
        try
        {
            // The "facebook" partner registers only the root of the current orientation.
            if (nativeAdPartner != null && nativeAdPartner.equals("facebook"))
            {
                if (adView.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                {
                    List<View> clickableViews = new ArrayList<View>();
                    if (portraitCtaButton != null)
                    {
                        clickableViews.add(portraitCtaButton);
                        clickableViews.add(landscapeCtaButton);
                    }
                    if (nativeAd != null)
                        nativeAd.registerViewForInteraction(adView, portraitRootLayout, portraitRootLayout, clickableViews);
                }
                else if (adView.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                {
                    List<View> clickableViews = new ArrayList<View>();
                    if (portraitCtaButton != null)
                    {
                        clickableViews.add(portraitCtaButton);
                        clickableViews.add(landscapeCtaButton);
                    }
                    if (nativeAd != null)
                        nativeAd.registerViewForInteraction(adView, landscapeRootLayout, landscapeRootLayout, clickableViews);
                }
            }
            else
            {
                List<View> clickableViews = new ArrayList<View>();
                if (portraitCtaButton != null)
                {
                    clickableViews.add(portraitCtaButton);
                    clickableViews.add(landscapeCtaButton);
                }
                // A configuration orientation other than portrait or landscape registers nothing
                // here, apart from the extra admob call below.
                if (adView.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                {
                    if (nativeAd != null)
                        nativeAd.registerViewForInteraction(adView, portraitRootLayout, portraitRootLayout, clickableViews);
                }
                else if (adView.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                    nativeAd.registerViewForInteraction(adView, landscapeRootLayout, landscapeRootLayout, clickableViews);

                if (nativeAdPartner != null && nativeAdPartner.equals("admob"))
                {
                    List<View> clickableViews1 = new ArrayList<View>();
                    if (landscapeCtaButton != null)
                    {
                        clickableViews1.add(landscapeCtaButton);
                    }
                    if (nativeAd != null)
                        nativeAd.registerViewForInteraction(adView, landscapeRootLayout, landscapeRootLayout, clickableViews1);
                }


            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * dismisses the expanded popup
     */
    public void dismissExpandView()
    {
        // Dismissing runs the listener set in the constructor, which may pause the video;
        // popupVisible is not changed here, so callers that need it cleared do so themselves.
        if (popupWindow != null)
        {
            popupWindow.dismiss();
        }
    }

    /**
     * Check if popup is visible.
     *
     * @return true, if native adview popup is shown.
     */
    public boolean isPopupVisibleOnScreen()
    {
        // Reflects the flag, not PopupWindow.isShowing(): it is set after the delayed show and
        // cleared by the close and back actions, not by every dismissal.
        return popupVisible;
    }

    /**
     * Reshows an open popup with the layout for the new orientation after a configuration change;
     * when the popup is closed it only sets configChanging.
     */
    public void onConfigurationChanged()
    {
        new StringBuilder("onConfigurationChanged icon res config orien: ").append(adView.getContext().getResources().getConfiguration().orientation);

        configChanging = true;
        if (adView != null && nativeAd != null)
        {
            if (popupWindow != null && popupWindow.isShowing())
            {
                // Dismissing first runs the dismiss listener, which clears configChanging and
                // pauses the video unless it is fullscreen; the media is then placed again for the
                // new orientation.
                popupWindow.dismiss();
                if (adView.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                {
                    showPortraitMediaForOrientation();
                    // force add Ad choice in landscape
                    String adChoice = nativeAd.getAdChoice();
                    // When the ad has ad-choice text, the "vmax_adchoice_action" image is shown
                    // and the "vmax_adChoiceLayout" container hidden; the image must exist in the
                    // layout, while a missing container is tolerated.
                    if (adChoice != null && !TextUtils.isEmpty(adChoice))
                    {
                        ImageView image = (ImageView) landscapeLayout.findViewById(
                                context.getResources().getIdentifier("vmax_adchoice_action", "id", context.getPackageName()));
                        image.setVisibility(View.VISIBLE);

                        LinearLayout layout = (LinearLayout) landscapeLayout.findViewById(
                                context.getResources().getIdentifier("vmax_adChoiceLayout", "id", context.getPackageName()));
                        if (layout != null)
                            layout.setVisibility(View.GONE);
                    }
                    // Swaps content, schedules the 100 ms delayed show and reattaches the back-key
                    // listener to the new content view, in the same order as showPopupWindow.
                    popupWindow.setContentView(landscapeLayout);
                    showPopupDelayed();
                    attachKeyDismissListener();
                }
                else if (adView.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                {
                    showPortraitMediaForOrientation();
                    // force add Ad choice in portrait
                    String adChoice = nativeAd.getAdChoice();
                    if (adChoice != null && !TextUtils.isEmpty(adChoice))
                    {
                        ImageView image = (ImageView) portraitLayout.findViewById(
                                context.getResources().getIdentifier("vmax_adchoice_action", "id", context.getPackageName()));
                        image.setVisibility(View.VISIBLE);

                        LinearLayout layout = (LinearLayout) portraitLayout.findViewById(
                                context.getResources().getIdentifier("vmax_adChoiceLayout", "id", context.getPackageName()));
                        if (layout != null)
                            layout.setVisibility(View.GONE);
                    }
                    popupWindow.setContentView(portraitLayout);
                    showPopupDelayed();
                    attachKeyDismissListener();
                }
            }
        }
    }

    /**
     * Listener for orientation change of device
     */
    public void onOrientationChangedToLandscape()
    {
        configChanging = true;
        if (adView != null && nativeAd != null)
        {
            // Acts only while the popup is showing: it dismisses, fills the landscape container
            // through showLandscapeMedia, swaps to the landscape layout and shows again after the
            // delay.
            if (popupWindow != null && popupWindow.isShowing())
            {
                popupWindow.dismiss();
                showLandscapeMedia();
                popupWindow.setContentView(landscapeLayout);
                showPopupDelayed();
                attachKeyDismissListener();
            }
        }
    }

    /**
     * Listener for orientation change of device
     */
    public void onOrientationChangedToPortrait()
    {
        configChanging = true;
        if (adView != null && nativeAd != null)
        {
            // Mirrors the landscape callback with showPortraitMedia and the portrait layout, again
            // only while the popup is showing.
            if (popupWindow != null && popupWindow.isShowing())
            {
                popupWindow.dismiss();
                showPortraitMedia();
                popupWindow.setContentView(portraitLayout);
                showPopupDelayed();
                attachKeyDismissListener();
            }
        }
    }

    /**
     * Entry for the Cocos2d host; does nothing unless VmaxAdView.isCocos2dPresent is set.
     */
    public void setCocos2dNativeAd()
    {
        if (VmaxAdView.isCocos2dPresent)
            setupAdForType();
    }

    /**
     * Stores the name for the immediate background and for setupAdForType; a null or empty name
     * falls back to the "vmax_iconPopup" style now, but setupAdForType later treats null as
     * transparent and empty as unchanged.
     */
    public void setIconStyleName(String styleName)
    {
        this.defaultStyleName = styleName;
        this.styleName = styleName;

        if (popupWindow != null)
        {
            if (defaultStyleName != null && !defaultStyleName.equals(""))
            {
                popupWindow.setBackgroundDrawable(getStyleBackground(defaultStyleName));
            }
            else
            {
                //below: for default theme
                popupWindow.setBackgroundDrawable(getStyleBackground("vmax_iconPopup"));
            }
        }
    }

    /**
     * Looks up a style resource by name in the app package and returns its windowBackground
     * drawable; an unknown name (identifier 0) or a style without that attribute yields a
     * transparent ColorDrawable.
     */
    private Drawable getStyleBackground(String name)
    {
        int styleId = adView.getContext().getResources().getIdentifier(name, "style", adView.getContext().getPackageName());
        if (styleId == 0)
            return new ColorDrawable();
        TypedArray typedArray = adView.getContext().obtainStyledAttributes(styleId, new int[]{android.R.attr.windowBackground});
        Drawable background = typedArray.getDrawable(0);
        // Obtained TypedArrays must be recycled once read, so this happens before returning the
        // drawable.
        typedArray.recycle();
        return background != null ? background : new ColorDrawable();
    }

    /**
     * Must be called before setNativeAd or the host setup methods to take effect, since the value
     * is read during sizing and URL selection.
     */
    public void setImageElement(String imageType)
    {
        this.imageElementType = imageType;
    }

    /**
     * Lets the host override the flag reported by isPopupVisibleOnScreen without showing or
     * dismissing anything.
     */
    public void setIsPopupVisibleOnScreen(boolean value)
    {
        popupVisible = value;
    }

    /**
     * Call this to show NativeAd on screen.
     */
    public void setNativeAd()
    {

        try
        {
            // Only the in-app host is handled; with the Unity or Cocos2d flag set the call does
            // nothing, and those hosts use their own setup methods.
            if (!VmaxAdView.isUnityPresent && !VmaxAdView.isCocos2dPresent)
            {

                if (nativeAd.getNativeAdType() != null && nativeAd.getNativeAdType().equalsIgnoreCase("EXPRESS_AD"))
                {
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                if (nativeAd != null)
                                    nativeAd.unregisterView(adView);
                                if (viewListener != null)
                                    viewListener.onAttachFailed("Cannot Render Admob Native Express Ads in Vmax Icon format");
                            }
                            catch (Exception ex)
                            {
                            }
                        }
                    }, 1000);
                }
                else if (nativeAd.getNativeAdType() != null && nativeAd.getNativeAdType().equalsIgnoreCase("Inmobi Carousel"))
                {
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                if (nativeAd != null)
                                    nativeAd.unregisterView(adView);
                                if (viewListener != null)
                                    viewListener.onAttachFailed("Cannot Render Inmobi carousel Ads in Vmax Icon format");
                            }
                            catch (Exception ex)
                            {
                            }
                        }
                    }, 1000);
                }
                else
                {
                    int width;
                    int height;
                    // Container and icon size in dp by element type: main 1200×628, medium
                    // 300×250, icon 80×80, and anything else, banner and tile included, also
                    // 80×80.
                    if (imageElementType.equals("imageMain"))
                    {
                        width = 1200;
                        height = 628;
                    }
                    else if (imageElementType.equals("imageMedium"))
                    {
                        width = 300;
                        height = 250;
                    }
                    else if (imageElementType.equals("imageIcon"))
                    {
                        width = 80;
                        height = 80;
                    }
                    else
                    {
                        width = 80;
                        height = 80;
                    }

                    // Two separate params objects of the same size, one for the container and one
                    // kept in imageLayoutParams for the icon image.
                    ViewGroup.LayoutParams layoutparams = new ViewGroup.LayoutParams(Utility.convertDpToPixel(width), Utility.convertDpToPixel(height));
                    imageLayoutParams = new ViewGroup.LayoutParams(Utility.convertDpToPixel(width), Utility.convertDpToPixel(height));
                    RelativeLayout containerLayout = new RelativeLayout(context);
                    containerLayout.setLayoutParams(layoutparams);

                    // attachToContainer adds the icon image to this new container and hands it to
                    // onAttachSuccess once the images load.
                    attachToContainer(containerLayout);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            if (nativeAd != null)
                nativeAd.unregisterView(adView);
            if (viewListener != null)
                viewListener.onAttachFailed(e.getMessage());
        }
    }

    /**
     * Should be set before setNativeAd or the host setup methods; without a listener, failures go
     * unreported and onTaskDone skips notifyAttachSuccess.
     */
    public void setNativeViewListener(NativeViewListener nativeViewListener)
    {
        this.viewListener = nativeViewListener;
    }

    /**
     * Entry for the Unity host; runs setupAdForType only when VmaxAdView.isUnityPresent is set.
     */
    public void setUnityNativeAd()
    {
        if (VmaxAdView.isUnityPresent)
        {
            setupAdForType();
        }
    }

    /**
     * Shows the popup for the Cocos2d host after telling the ad the icon ad was shown; clickable
     * views are registered only on the first show, tracked through clickShown, which every show
     * path shares.
     */
    public void showCocos2dNativeIconAd()
    {
        if (nativeAd != null && VmaxAdView.isCocos2dPresent)
        {
            if (nativeAd != null)
                nativeAd.notifyIconAdShown();

            showPopupWindow();

            if (!clickShown)
            {
                clickShown = true;
                registerClickableViews();
            }
        }
    }

    /**
     * Unity counterpart: notifies the ad, shows the popup and registers the clickable views on the
     * first show only.
     */
    public void showUnityNativeIconAd()
    {
        if (nativeAd != null && VmaxAdView.isUnityPresent)
        {
            if (nativeAd != null)
                nativeAd.notifyIconAdShown();

            showPopupWindow();

            if (!clickShown)
            {
                clickShown = true;
                registerClickableViews();
            }
        }
    }

}
