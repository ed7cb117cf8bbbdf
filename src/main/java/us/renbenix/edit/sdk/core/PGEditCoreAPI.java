/*
 * Wraps an image-effects SDK for an Android app, covering still-image make, preview and on-screen
 * render, live camera frames, face beautification, mosaic brushing and GPU capability checks.
 * Static methods read keys from manifest metadata, load effect packages through EffectRepository's
 * caches, and start install/uninstall tasks. Instances keep an ordered set of Effect objects, an
 * optional AdjustInfo and a background colour, and turn them into bundles handed to RenderRequest,
 * PGImageSDK, PGGLSurfaceView or LiveApi. init must run before construction because the
 * constructor reads preferences through SdkContextHolder's context. The PGImageSDK instance is
 * created in the constructor and onResume and destroyed in onPause; onCreate and initMosaic supply
 * the GL view, LiveApi and mosaic renderer.
 */
package us.renbenix.edit.sdk.core;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import us.renbenix.androidsdk.PGGLSurfaceView;
import us.renbenix.androidsdk.PGImageSDK;
import us.renbenix.androidsdk.PGMosaicRenderer;
import us.renbenix.androidsdk.PGMosaicRenderer.MosaicType;
import us.renbenix.androidsdk.PGRect;
import us.renbenix.androidsdk.PGShaderHolder;
import us.renbenix.edit.sdk.base.check.PrefCheckCallback;
import us.renbenix.edit.sdk.base.callback.EffectsCallback;
import us.renbenix.edit.sdk.core.exception.EffectException;
import us.renbenix.edit.sdk.core.param.ParamBundle;
import us.renbenix.edit.sdk.core.live.LiveApi;
import us.renbenix.edit.sdk.core.live.LiveCallback;
import us.renbenix.edit.sdk.core.repository.EffectRepository;
import us.renbenix.edit.sdk.core.repository.db.dao.EffectDao;
import us.renbenix.edit.sdk.core.request.FaceBeautyRequest;
import us.renbenix.edit.sdk.core.request.RenderRequest;
import us.renbenix.edit.sdk.core.request.render.BeautyOutputStep;
import us.renbenix.edit.sdk.core.request.render.BeautyRenderStep;
import us.renbenix.edit.sdk.core.request.make.BeautyDetailStep;
import us.renbenix.edit.sdk.core.request.make.BeautyMakeStep;
import us.renbenix.edit.sdk.core.request.callback.BeautyCallbackStep;
import us.renbenix.edit.sdk.core.effect.AdjustInfo;
import us.renbenix.edit.sdk.core.effect.DefaultEffect;
import us.renbenix.edit.sdk.core.effect.Effect;
import us.renbenix.edit.sdk.core.effect.beauty.FaceBeautyParams;
import us.renbenix.edit.sdk.core.model.EffectEntry;
import us.renbenix.edit.sdk.core.model.EffectItem;
import us.renbenix.edit.sdk.core.model.HighPerformanceFlag;
import us.renbenix.edit.sdk.core.model.PkgType;
import us.renbenix.edit.sdk.core.util.Logger;

/**
 * Also acts as the LiveCallback that LiveApi reports to during live rendering, so it can clear
 * resetEGLBind and relay the result to the recording listener.
 */
public class PGEditCoreAPI implements LiveCallback {
    /**
     * Only ever reset to false here, in onDestroy.
     */
    public static boolean isInit = false;
    /**
     * Lazily filled from the manifest "EFFECT_KEY" metadata by getDftEffectKey and kept for the
     * whole process, including a null result, which is looked up again on the next call.
     */
    private static String mDefaultKey;
    /**
     * Manifest "EDIT_SDK_KEY" value; set by init and lazily by the static key readers, then parsed
     * by EffectKeyInfo on every call.
     */
    private static String mKey;
    /**
     * These four strings are the vendor names that the two high-performance checks compare
     * against; the checks repeat them as literals.
     */
    private static final String GPU_VENDOR_ARM = "ARM";
    private static final String GPU_VENDOR_HISILICON = "Hisilicon Technologies";
    private static final String GPU_VENDOR_IT = "Imagination Technologies";
    private static final String GPU_VENDOR_QUALCOMM = "Qualcomm";
    private Context mContext;
    private LiveApi mLiveAPI;
    private PGGLSurfaceView mPGGLSurfaceView;
    private PGImageSDK mPGImageSDK;
    private PGMosaicRenderer mPGMosaicRenderer;
    /**
     * Snapshot of mEffectQueue in sorted order, rebuilt by addEffect and removeEffect; null means
     * no effect was ever added since construction or clearEffect, which makes the effect-list
     * builders fall back to DefaultEffect.
     */
    private Object[] mSortedEffectArray;
    /**
     * True after onCreate until the first onLiveFinish, and sent with each live frame as
     * "reset_egl_bind".
     */
    private boolean resetEGLBind;
    /**
     * Integer.MAX_VALUE marks "no background colour", so that exact value can never be sent as a
     * colour; every request builder skips "image_background" when it sees it.
     */
    private int mBackgroundColor = Integer.MAX_VALUE;
    /**
     * Default precision stamped onto each Effect before it is turned into an SDK effect; the
     * constructor replaces it with the stored preference, which also defaults to 2.
     */
    int mPrecision = 2;
    /**
     * Recording flag set by startRecord and cleared by stopRecord; while true, live frames get a
     * preview buffer and the "need_read_pixel" option.
     */
    private boolean readPixel;
    BitmapCallback mPenddingCallback;
    /**
     * Listener that onLiveFinish forwards to; only present between startRecord and stopRecord.
     */
    private LiveCallback liveCallback;
    /**
     * Value sent as "need_read_pixel" while recording, chosen by the caller of startRecord.
     */
    private boolean useReadPixel;
    /**
     * Optional crop rectangle and mirror flags applied to every make, preview, render and live
     * request until removeAdjust.
     */
    private AdjustInfo mAdjust;
    /**
     * Holds the current effects with priority ordering from EffectPriorityComparator; 11 is the
     * initial capacity, not a limit.
     */
    private PriorityBlockingQueue mEffectQueue = new PriorityBlockingQueue(11, new EffectPriorityComparator());

    /**
     * Reads the default effect key and shader bytes, then creates the PGImageSDK used by make,
     * preview, faceBeauty and the skin helpers. The precision read goes through SdkContextHolder,
     * so init must have stored an application context first.
     */
    public PGEditCoreAPI(Context context) {
        mContext = context;
        String effectKey = PGEditCoreAPI.getDftEffectKey(context);
        byte[] shader = PGShaderHolder.getShaderFile(context);
        // Same preference file and key that getGPURenderer and getGPUVendor read from, under
        // "pg_edit_sdk_pref" in private mode (0).
        this.mPrecision = SdkContextHolder.getInstance().context.getSharedPreferences("pg_edit_sdk_pref", 0).getInt("pref_key_precision_key", 2);
        this.mPGImageSDK = new PGImageSDK(context, effectKey, shader);
    }

    /**
     * Ignores cropMode and returns the unit rectangle (0, 0, 1, 1) for every mode.
     */
    private PGRect changeLiveCropRect2MakeCropRect(int cropMode) {
        return new PGRect(0, 0, 1, 1);
    }

    /**
     * Queues an HslCheckAction on the image SDK only when the SDK exists, is not destroyed, and
     * the "pg_sdk" preferences have no true "isChecked" flag; onResume calls it with the
     * application context.
     */
    private void checkHSL(Context context) {
        if (this.mPGImageSDK != null && !this.mPGImageSDK.isDestroy()) {
            // A missing flag reads as false, so a fresh install always queues the check once the
            // SDK is alive.
            boolean isChecked = context.getSharedPreferences("pg_sdk", 0).getBoolean("isChecked", false);
            if (!isChecked) {
                this.mPGImageSDK.renderAction(new HslCheckAction(context));
            }
        }
    }

    /**
     * Fits an image of width by height inside a screen of scWidth by scHeight, keeping the image's
     * aspect ratio and centring the result. Example for a landscape screen: image 400x300 gives
     * ratio 1.333; screen 1080x720 gives 1.5, which is larger, so the box is 960x720 (720 * 1.333)
     * and is shifted right by (1080 - 960) >> 1 = 60, giving Rect(60, 0, 1020, 720).
     */
    private Rect computeOutputScreenRect(int width, int height, int scWidth, int scHeight) {
        int ox = 0;
        int oy = 0;
        // Float division keeps the fraction; with int division 400/300 would be 1 and the box
        // would come out square.
        float ratioOutImage = ((float) width) / ((float) height);
        // Landscape screens compare width/height ratios; square and portrait screens take the else
        // branch, which compares the screen's height/width against the same image ratio.
        if (scWidth > scHeight) {
            float ratioSC = ((float) scWidth) / ((float) scHeight);
            if (ratioSC > ratioOutImage) {
                ox = (int) (((float) scHeight) * ratioOutImage);
                oy = scHeight;
            } else {
                oy = (int) (((float) scWidth) / ratioOutImage);
                ox = scWidth;
            }
        } else {
            // In this branch oy scales from scWidth and ox from scHeight, using the image's
            // width/height ratio unchanged.
            float ratioSC2 = ((float) scHeight) / ((float) scWidth);
            if (ratioSC2 > ratioOutImage) {
                oy = (int) (((float) scWidth) * ratioOutImage);
                ox = scWidth;
            } else {
                ox = (int) (((float) scHeight) / ratioOutImage);
                oy = scHeight;
            }
        }
        // Subtraction binds tighter than the shift, so this is (scWidth - ox) / 2 rounded toward
        // negative infinity, the left margin that centres the box.
        int pox = scWidth - ox >> 1;
        int poy = scHeight - oy >> 1;
        Rect pr = new Rect();
        pr.left = pox;
        pr.top = poy;
        pr.right = pox + ox;
        pr.bottom = poy + oy;
        return pr;
    }

    /**
     * Caches the default key after the first lookup; as long as the lookup returns null it is
     * retried on every call.
     */
    public static String getDftEffectKey(Context context) {
        if (mDefaultKey == null) {
            mDefaultKey = getDftKey(context);
        }
        return mDefaultKey;
    }

    /**
     * Reads the "EFFECT_KEY" manifest metadata entry; the constructor, onCreate, onResume,
     * initMosaic and startPrefCheck all use this key.
     */
    private static String getDftKey(Context context) {
        return getKeyInner(context, "EFFECT_KEY");
    }

    /**
     * Parses the "EDIT_SDK_KEY" manifest value with EffectKeyInfo and returns its effect key, or
     * an empty string when parsing fails, so callers never receive null from here.
     */
    public static String getEffectKey(Context context) {
        if (mKey == null) {
            mKey = getKey(context);
        }
        EffectKeyInfo effectKeyInfo = new EffectKeyInfo();
        // A new EffectKeyInfo is loaded on each call, so the key string is parsed again every
        // time.
        return !effectKeyInfo.load(mKey, context) ? "" : effectKeyInfo.effectKey;
    }

    /**
     * Same parsing path as getEffectKey, but returns null rather than an empty list when the key
     * cannot be loaded.
     */
    public static List getFunctionList(Context context) {
        if (mKey == null) {
            mKey = getKey(context);
        }
        EffectKeyInfo effectKeyInfo = new EffectKeyInfo();
        return !effectKeyInfo.load(mKey, context) ? null : effectKeyInfo.functionList;
    }

    /**
     * Reads a value stored earlier under "pref_key_gpu_renderer_key"; returns an empty string
     * until something has written it. Requires init, since it goes through SdkContextHolder.
     */
    public static String getGPURenderer() {
        return SdkContextHolder.getInstance().context.getSharedPreferences("pg_edit_sdk_pref", 0).getString("pref_key_gpu_renderer_key", "");
    }

    public static String getGPUVendor() {
        return SdkContextHolder.getInstance().context.getSharedPreferences("pg_edit_sdk_pref", 0).getString("pref_key_gpu_vendor_key", "");
    }

    /**
     * Pulls the first run of exactly length digits out of the renderer string and returns it as an
     * int, or 0 when there is none. Examples: "X-T860" with length 3 gives 860; "Name 1234" with
     * length 3 gives 123, because the pattern matches the first three digits of a longer number.
     */
    private static int getGPUVersion(String renderStr, int length) {
        int renderVersion = 0;
        Logger.info("", "get gpu check result render:" + renderStr);
        // The quantifier is built from length, so length 2 becomes \d{2} and length 3 becomes
        // \d{3}.
        Matcher matcherVersion = Pattern.compile("\\d{" + length + "}").matcher(renderStr);
        if (!matcherVersion.find()) {
            return 0;
        }
        String versionStr = matcherVersion.group();
        Logger.info("", "get gpu check result version:" + versionStr);
        try {
            return Integer.valueOf(versionStr).intValue();
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return renderVersion;
        }
    }

    /**
     * Reads the "EDIT_SDK_KEY" manifest metadata, which EffectKeyInfo parses for the effect key,
     * function list and pixel value.
     */
    private static String getKey(Context context) {
        return getKeyInner(context, "EDIT_SDK_KEY");
    }

    /**
     * Looks up one string in the app's manifest metadata, returning null when the package cannot
     * be found or the application has no metadata bundle.
     */
    private static String getKeyInner(Context context, String key) {
        try {
            PackageManager packageManager = context.getPackageManager();
            // 128 is PackageManager.GET_META_DATA; without that flag metaData comes back null.
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 128);
            String key2 = applicationInfo.metaData.getString(key);
            return key2;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (NullPointerException e2) {
            e2.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the pixel value from the parsed key, or 0 when the key cannot be loaded. A decimal
     * value is truncated before parsing, e.g. "1200.5" becomes "1200" and returns 1200; a
     * non-numeric value makes parseInt throw NumberFormatException to the caller.
     */
    public static int getPixel(Context context) {
        int pixel = 0;
        if (mKey == null) {
            mKey = getKey(context);
        }
        EffectKeyInfo effectKeyInfo = new EffectKeyInfo();
        if (effectKeyInfo.load(mKey, context)) {
            // The substring result is written back into the EffectKeyInfo field, but that object
            // is local to this call.
            if (effectKeyInfo.pixel.contains(".")) {
                effectKeyInfo.pixel = effectKeyInfo.pixel.substring(0, effectKeyInfo.pixel.indexOf("."));
            }
            pixel = Integer.parseInt(effectKeyInfo.pixel);
        }
        return pixel;
    }

    /**
     * Must be given the Application context; it stores the edit key and hands the same context to
     * EffectRepository and SdkContextHolder, which the constructor, preference getters and DAO
     * lookups later read. Any other Context type throws IllegalArgumentException before anything
     * is stored.
     */
    public static void init(Context context) {
        if (!(context instanceof Application)) {
            throw new IllegalArgumentException("Require application context!");
        }
        // The key is read again on each init, replacing any value cached by the lazy getters.
        mKey = getKey(context);
        EffectRepository repository = EffectRepository.getInstance();
        if (!(context instanceof Application)) {
            throw new IllegalArgumentException("Require application context!");
        }
        // EffectDao instances in loadAdvances and loadEffects are built from this context.
        repository.context = context;
        SdkContextHolder contextHolder = SdkContextHolder.getInstance();
        if (!(context instanceof Application)) {
            throw new IllegalArgumentException("Require application context!");
        }
        contextHolder.context = context;
    }

    /**
     * Same as the two-argument form with a null effect key.
     */
    public static void installEffects(EffectsCallback callback) {
        installEffects(callback, null);
    }

    /**
     * Passes the key as the task's single String argument; completion is reported through the
     * supplied EffectsCallback.
     */
    public static void installEffects(EffectsCallback callback, String effectKey) {
        new InstallEffectsTask(callback).execute(new String[]{effectKey});
    }

    /**
     * Delegates to the repository with a null argument and returns its success flag.
     */
    public static boolean installFaceTexture() {
        return EffectRepository.getInstance().installFaceTexture(null);
    }

    /**
     * Lists packages of type Advance as stored by the repository.
     */
    public static List loadAdvancePkgs() {
        return EffectRepository.getInstance().loadPkgs(PkgType.Advance);
    }

    /**
     * Returns the non-null advance objects of every item in one effect entry. The entry comes from
     * effectCache when present; otherwise it is read from the database by its "eft_key" and put
     * into the cache, so later calls for the same key skip the query.
     */
    public static List loadAdvances(String pkg) {
        EffectRepository repository = EffectRepository.getInstance();
        List advances;
        // The cache is keyed by effect key; loadEffects fills it for every entry of a package, so
        // calling loadEffects first makes this branch the common one.
        if (repository.effectCache.containsKey(pkg)) {
            advances = new ArrayList<>();
            for (Map.Entry entry : (Set<Map.Entry>) ((EffectEntry) repository.effectCache.get(pkg)).items.entrySet()) {
                EffectItem item = (EffectItem) entry.getValue();
                if (item.advance != null) {
                    advances.add(item.advance);
                }
            }
        } else {
            // A new DAO is created for each cache miss, built from the context that init stored in
            // the repository.
            EffectDao dao = new EffectDao(repository.context);
            ContentValues values = new ContentValues();
            values.put("eft_key", pkg);
            EffectEntry effectEntry = dao.queryEffect(values);
            // The queried entry is cached before it is read, including whatever the DAO returned
            // for an unknown key.
            repository.effectCache.put(pkg, effectEntry);
            advances = new ArrayList<>();
            for (Map.Entry entry : (Set<Map.Entry>) effectEntry.items.entrySet()) {
                EffectItem item = (EffectItem) entry.getValue();
                if (item.advance != null) {
                    advances.add(item.advance);
                }
            }
        }
        return advances;
    }

    /**
     * Returns the Effect objects of every entry in a package, in the order the cached list or
     * database query gives them. On a cache miss it queries by "eft_pkg_key" and fills both
     * caches: each entry by its own key in effectCache and the whole list by package in
     * pkgEffectCache.
     */
    public static List loadEffects(String pkg) {
        EffectRepository repository = EffectRepository.getInstance();
        List effects = new ArrayList<>();
        // A hit here reads the cached list only and does not touch effectCache.
        if (repository.pkgEffectCache.containsKey(pkg)) {
            for (EffectEntry effectEntry : (List<EffectEntry>) repository.pkgEffectCache.get(pkg)) {
                effects.add(effectEntry.effect);
            }
        } else {
            EffectDao dao = new EffectDao(repository.context);
            ContentValues values = new ContentValues();
            values.put("eft_pkg_key", pkg);
            List entries = dao.queryEffects(values);
            for (EffectEntry effectEntry : (List<EffectEntry>) entries) {
                // Caching each entry by its key means loadAdvances can later answer for these keys
                // without another query.
                repository.effectCache.put(effectEntry.key, effectEntry);
            }
            repository.pkgEffectCache.put(pkg, entries);
            for (EffectEntry effectEntry : (List<EffectEntry>) entries) {
                effects.add(effectEntry.effect);
            }
        }
        return effects;
    }

    /**
     * Combines Filter packages with FilterFace packages, with the FilterFace ones appended after
     * the plain filters in one list.
     */
    public static List loadFilterPkgs() {
        List pkgs = EffectRepository.getInstance().loadPkgs(PkgType.Filter);
        List pkgsFace = EffectRepository.getInstance().loadPkgs(PkgType.FilterFace);
        // addAll writes into the list object that loadPkgs returned for Filter.
        pkgs.addAll(pkgsFace);
        return pkgs;
    }

    public static List loadFramePkgs() {
        return EffectRepository.getInstance().loadPkgs(PkgType.Frame);
    }

    public static List loadLightingPkgs() {
        return EffectRepository.getInstance().loadPkgs(PkgType.Lighting);
    }

    /**
     * Returns 1 or 0 from the GPU vendor and renderer string: 1 for GPU_VENDOR_ARM below version
     * 400, GPU_VENDOR_IT below 544, GPU_VENDOR_QUALCOMM below 300, GPU_VENDOR_HISILICON at 16 or
     * lower, and for any other vendor; 0 otherwise. A renderer string without the required digits
     * reads as version 0, so each named vendor then returns 1.
     */
    final int needEnableHighPerformance(String sGpuVendor, String sGLRenderer) {
        int version = 0;
        int needEnableHighPerformance = 0;
        // Three-digit version, e.g. renderer "X-T860" gives 860, which is not below 400, so the
        // result is 0.
        if ("ARM".equals(sGpuVendor)) {
            if (getGPUVersion(sGLRenderer, 3) < 400) {
                version = 0 + 1;
            }
            return version;
        } else if ("Imagination Technologies".equals(sGpuVendor)) {
            int iGpuVersion = getGPUVersion(sGLRenderer, 3);
            if (iGpuVersion < 544) {
                needEnableHighPerformance = 0;
            } else {
                needEnableHighPerformance = 1;
            }
            if (needEnableHighPerformance == 0) {
                return 0 + 1;
            }
            return 0;
        } else if ("Qualcomm".equals(sGpuVendor)) {
            // Example: a renderer containing 250 is below 300 and yields 1.
            if (getGPUVersion(sGLRenderer, 3) < 300) {
                needEnableHighPerformance = 0 + 1;
            }
            return needEnableHighPerformance;
        } else if ("Hisilicon Technologies".equals(sGpuVendor)) {
            if (getGPUVersion(sGLRenderer, 2) > 16) {
                return 0;
            }
            return 0 + 1;
        } else {
            // Vendors outside the four constants, and a null vendor string, always return 1.
            return 1;
        }
    }

    /**
     * Starts an UninstallEffectsTask with no arguments; the result reaches the supplied callback.
     */
    public static void uninstallEffects(EffectsCallback callback) {
        new UninstallEffectsTask(callback).execute(new Void[0]);
    }

    /**
     * Stores the adjust settings by reference; later changes to the AdjustInfo object show up in
     * the next request that reads it.
     */
    public void addAdjust(AdjustInfo adjustRect) {
        this.mAdjust = adjustRect;
    }

    /**
     * Adds an effect, first removing any queued element equal to it so that re-adding an updated
     * effect replaces the old entry instead of queuing it twice. The sorted snapshot is then
     * rebuilt.
     */
    public void addEffect(Effect effect) {
        // contains and remove both rely on Effect's equals; without this step an equal effect
        // would be present twice and applied twice.
        if (this.mEffectQueue.contains(effect)) {
            this.mEffectQueue.remove(effect);
        }
        this.mEffectQueue.offer(effect);
        // toArray returns the queue's elements in no particular order, so the copy is sorted
        // separately; Arrays.sort on Object[] uses the elements' own compareTo, not the queue's
        // comparator.
        this.mSortedEffectArray = this.mEffectQueue.toArray();
        Arrays.sort(this.mSortedEffectArray);
    }

    /**
     * Every mosaic method follows this pattern: when initMosaic has not created the renderer, or
     * onDestroy cleared it, it logs a warning and returns a neutral value (false, 0 or null);
     * otherwise it returns the renderer's own result.
     */
    public boolean backwardMosaicStep() {
        if (this.mPGMosaicRenderer == null) {
            Logger.warn("", "Sdk is null!");
            return false;
        } else {
            boolean isBackward = this.mPGMosaicRenderer.backwardMosaicStep();
            return isBackward;
        }
    }

    /**
     * Writes the process-wide HighPerformanceFlag.enabled from the GPU vendor and renderer string:
     * true for GPU_VENDOR_ARM at 400 or more, GPU_VENDOR_IT at 544 or more, GPU_VENDOR_QUALCOMM at
     * 220 or more, and GPU_VENDOR_HISILICON above 16 (two-digit version); false for lower
     * versions, missing digits and all other vendors.
     */
    public void checkEnableHighPerformance(String sGpuVendor, String sGLRenderer) {
        if ("ARM".equals(sGpuVendor)) {
            if (getGPUVersion(sGLRenderer, 3) >= 400) {
                HighPerformanceFlag.enabled = true;
            } else {
                HighPerformanceFlag.enabled = false;
            }
        } else if ("Imagination Technologies".equals(sGpuVendor)) {
            if (getGPUVersion(sGLRenderer, 3) >= 544) {
                HighPerformanceFlag.enabled = true;
            } else {
                HighPerformanceFlag.enabled = false;
            }
        } else if (!"Qualcomm".equals(sGpuVendor)) {
            if ("Hisilicon Technologies".equals(sGpuVendor)) {
                if (getGPUVersion(sGLRenderer, 2) > 16) {
                    HighPerformanceFlag.enabled = true;
                } else {
                    HighPerformanceFlag.enabled = false;
                }
            } else {
                HighPerformanceFlag.enabled = false;
            }
        } else if (getGPUVersion(sGLRenderer, 3) >= 220) {
            HighPerformanceFlag.enabled = true;
        } else {
            HighPerformanceFlag.enabled = false;
        }
    }

    /**
     * Clears the current mosaic image when the renderer exists; otherwise only logs.
     */
    public void cleanMosaicImage() {
        if (this.mPGMosaicRenderer == null) {
            Logger.warn("", "Sdk is null!");
        } else {
            this.mPGMosaicRenderer.cleanMosaicImage();
        }
    }

    /**
     * Setting the snapshot to null, not to an empty array, makes the next make, preview or render
     * fall back to DefaultEffect.
     */
    public void clearEffect() {
        this.mEffectQueue.clear();
        this.mSortedEffectArray = null;
    }

    /**
     * Turns the sorted effects into SDK make effects, or a single DefaultEffect make effect when
     * none have been added. After removeEffect has emptied the queue the snapshot is an empty
     * array rather than null, so the result is then an empty list with no default.
     */
    public List createSdkMakeEftList() {
        List sdkEffects = new ArrayList<>();
        if (this.mSortedEffectArray == null) {
            Object defaultEffect = new DefaultEffect().createMakeEffect();
            sdkEffects.add(defaultEffect);
            Logger.info("PGEditCoreApi", "No effect added use normal effect!");
        } else {
            for (Object obj : this.mSortedEffectArray) {
                Effect ef = (Effect) obj;
                // Precision is written into each shared Effect object before conversion, so the
                // Effect instances held in the queue keep this value afterwards.
                ef.precision = this.mPrecision;
                Object effect = ef.createMakeEffect();
                sdkEffects.add(effect);
                Logger.info("PGEditCoreApi", "Add effect:" + ef.describe());
            }
        }
        return sdkEffects;
    }

    /**
     * Render-side counterpart of createSdkMakeEftList with the same null and empty rules, calling
     * createRenderEffect instead; used by both render overloads.
     */
    public List createSdkRenderEftList() {
        List sdkEffects = new ArrayList<>();
        if (this.mSortedEffectArray == null) {
            Object defaultEffect = new DefaultEffect().createRenderEffect();
            sdkEffects.add(defaultEffect);
            Logger.info("PGEditCoreApi", "No effect added use normal effect!");
        } else {
            for (Object obj : this.mSortedEffectArray) {
                Effect ef = (Effect) obj;
                ef.precision = this.mPrecision;
                Object effect = ef.createRenderEffect();
                sdkEffects.add(effect);
                Logger.info("PGEditCoreApi", "Add effect:" + ef.describe());
            }
        }
        return sdkEffects;
    }

    /**
     * Destroys only the CPU skin-soften engine; the SDK itself stays alive.
     */
    public void destroySkinSoftenEngine() {
        if (this.mPGImageSDK != null) {
            this.mPGImageSDK.destroyCpuSkinSoftenEngine();
        }
    }

    /**
     * Restores the Integer.MAX_VALUE marker so no background colour is sent.
     */
    public void disableBackgroundColor() {
        this.mBackgroundColor = Integer.MAX_VALUE;
    }

    /**
     * Returns false when no renderer exists; otherwise returns what the renderer reports for
     * drawing at the given points.
     */
    public boolean drawMosaicAtPoints(List points) {
        if (this.mPGMosaicRenderer == null) {
            Logger.warn("", "Sdk is null!");
            return false;
        } else {
            boolean isDraw = this.mPGMosaicRenderer.drawMosaicAtPoints(points);
            return isDraw;
        }
    }

    public boolean drawMosaicStart() {
        if (this.mPGMosaicRenderer == null) {
            Logger.warn("", "Sdk is null!");
            return false;
        } else {
            boolean isDrawMoSaicStart = this.mPGMosaicRenderer.drawMosaicStart();
            return isDrawMoSaicStart;
        }
    }

    public boolean drawMosaicStop() {
        if (this.mPGMosaicRenderer == null) {
            Logger.warn("", "Sdk is null!");
            return false;
        } else {
            boolean isDrawMoSaicStop = this.mPGMosaicRenderer.drawMosaicStop();
            return isDrawMoSaicStop;
        }
    }

    /**
     * Any int except Integer.MAX_VALUE is then sent as "image_background" by make, preview and
     * render.
     */
    public void enableBackgroundColor(int bgColor) {
        this.mBackgroundColor = bgColor;
    }

    /**
     * Beautifies an in-memory bitmap by handing the image SDK a FaceBeautyRequest made of a render
     * step, a make step and a callback step. When the SDK is null, for example after onPause,
     * nothing is queued and the callback is never invoked.
     */
    public void faceBeauty(Bitmap bitmap, FaceBeautyParams faceBeautyParams, BitmapCallback callback) {
        BeautyRenderStep beautyRenderStep = new BeautyRenderStep();
        BeautyCallbackStep beautyCacheSetp = new BeautyCallbackStep();
        BeautyMakeStep beautyMakeStep = new BeautyMakeStep();
        FaceBeautyRequest faceBeautyRequest = new FaceBeautyRequest();
        ParamBundle inputParamBundle = new ParamBundle();
        // The same bitmap is both the input and the output data.
        inputParamBundle.data = bitmap;
        faceBeautyRequest.input = inputParamBundle;
        faceBeautyRequest.params = faceBeautyParams;
        ParamBundle outputParamBundle = new ParamBundle();
        outputParamBundle.data = bitmap;
        // Bundle values are strings, so the boolean is stored as "true" or "false".
        outputParamBundle.put("isDestroy", String.valueOf(faceBeautyParams.isDestroy));
        faceBeautyRequest.options = outputParamBundle;
        faceBeautyRequest.renderStep = beautyRenderStep;
        faceBeautyRequest.callbackStep = beautyCacheSetp;
        faceBeautyRequest.makeStep = beautyMakeStep;
        faceBeautyRequest.callback = callback;
        if (this.mPGImageSDK != null) {
            this.mPGImageSDK.renderAction(faceBeautyRequest);
        }
    }

    /**
     * File-based variant: reads from inputPath and writes to outPutPath, using the output and
     * detail steps instead of the render and make steps. Quality is passed as a string under
     * "out_put_quality", alongside the destroy flag; with a null SDK the request is dropped
     * without calling back.
     */
    public void faceBeauty(String inputPath, String outPutPath, int mQuality, FaceBeautyParams faceBeautyParams, BitmapCallback callback) {
        BeautyOutputStep beautyRenderStep = new BeautyOutputStep();
        BeautyCallbackStep beautyCacheSetp = new BeautyCallbackStep();
        BeautyDetailStep beautyMakeStep = new BeautyDetailStep();
        FaceBeautyRequest faceBeautyRequest = new FaceBeautyRequest();
        ParamBundle inputParamBundle = new ParamBundle();
        inputParamBundle.data = inputPath;
        faceBeautyRequest.input = inputParamBundle;
        faceBeautyRequest.params = faceBeautyParams;
        ParamBundle outputParamBundle = new ParamBundle();
        outputParamBundle.data = outPutPath;
        outputParamBundle.put("out_put_quality", String.valueOf(mQuality));
        outputParamBundle.put("isDestroy", String.valueOf(faceBeautyParams.isDestroy));
        faceBeautyRequest.options = outputParamBundle;
        faceBeautyRequest.renderStep = beautyRenderStep;
        faceBeautyRequest.callbackStep = beautyCacheSetp;
        faceBeautyRequest.makeStep = beautyMakeStep;
        faceBeautyRequest.callback = callback;
        if (this.mPGImageSDK != null) {
            this.mPGImageSDK.renderAction(faceBeautyRequest);
        }
    }

    /**
     * Same contract as backwardMosaicStep, moving the other way through the stored mosaic steps.
     */
    public boolean forwardMosaicStep() {
        if (this.mPGMosaicRenderer == null) {
            Logger.warn("", "Sdk is null!");
            return false;
        } else {
            boolean isForward = this.mPGMosaicRenderer.forwardMosaicStep();
            return isForward;
        }
    }

    /**
     * Returns null when the SDK is absent; otherwise passes the oval region around (centerX,
     * centerY) to the SDK.
     */
    public double[] getBenchmarkSkinColor(byte[] data, int centerX, int centerY, int radiusX, int radiusY, int rotationDegrees, int maxSize, int stride, boolean mirror) {
        double[] result;
        if (this.mPGImageSDK == null) {
            result = null;
        } else {
            // The mirror flag is inverted into an int: true becomes 0 and false becomes 1.
            result = this.mPGImageSDK.getBenchmarkSkinColor(data, centerX, centerY, radiusX, radiusY, rotationDegrees, maxSize, stride, mirror ? 0 : 1);
        }
        return result;
    }

    /**
     * Exposes the live queue; changes made through it are not reflected in mSortedEffectArray
     * until the next addEffect or removeEffect.
     */
    public Queue getCurEffectQueue() {
        return this.mEffectQueue;
    }

    /**
     * Returns 0 both when there is no renderer and when the renderer reports no steps.
     */
    public int getCurrentStepNum() {
        if (this.mPGMosaicRenderer == null) {
            Logger.warn("", "Sdk is null!");
            return 0;
        } else {
            int curNum = this.mPGMosaicRenderer.getCurrentStepNum();
            return curNum;
        }
    }

    /**
     * Passes the arguments straight through to the renderer's getDetailsRect and returns its
     * result.
     */
    public boolean getDetailsRect(int m, int left, int rectWidth, int rectHeight, Bitmap data) {
        if (this.mPGMosaicRenderer == null) {
            Logger.warn("", "Sdk is null!");
            return false;
        } else {
            boolean isDetailslegal = this.mPGMosaicRenderer.getDetailsRect(m, left, rectWidth, rectHeight, data);
            return isDetailslegal;
        }
    }

    /**
     * Asks the live request's SDK for a JPEG of the processed frame and decodes it into a Bitmap.
     * mLiveAPI is only created in onCreate with a non-null view and is cleared by onDestroy, so
     * this must run between those calls.
     */
    public Bitmap getLiveFrame(int width, int height, int orientation, int mirror, int jpgQuality, int width2, int height2) {
        RenderRequest request = this.mLiveAPI.request;
        Logger.info("", "Start get maked image preview jpeg!");
        // width2 and height2 are forwarded to the SDK alongside the first size pair.
        byte[] data = request.sdk.getMakedImagePreviewJpeg(width, height, orientation, mirror, jpgQuality, width2, height2);
        Logger.info("", "Start decode byte array!");
        // decodeByteArray returns null when the bytes are not a decodable image.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        Logger.info("", "End decode byte array!");
        return bitmap;
    }

    /**
     * Returns 0 without a renderer.
     */
    public int getMosaicImageHeight() {
        if (this.mPGMosaicRenderer == null) {
            Logger.warn("", "Sdk is null!");
            return 0;
        } else {
            int mlegalImageHeight = this.mPGMosaicRenderer.getMosaicImageHeight();
            return mlegalImageHeight;
        }
    }

    public int getMosaicImageWidth() {
        if (this.mPGMosaicRenderer == null) {
            Logger.warn("", "Sdk is null!");
            return 0;
        } else {
            int lmegalImageWidth = this.mPGMosaicRenderer.getMosaicImageWidth();
            return lmegalImageWidth;
        }
    }

    /**
     * Null without a renderer; otherwise the renderer's result bytes.
     */
    public byte[] getMosaicResult() {
        if (this.mPGMosaicRenderer == null) {
            Logger.warn("", "Sdk is null!");
            return null;
        } else {
            byte[] mosaicData = this.mPGMosaicRenderer.getMosaicResult();
            return mosaicData;
        }
    }

    public int getPrecision() {
        return this.mPrecision;
    }

    /**
     * Queues a RenderBitmapAction on the GL view set by onCreate or onResume; width and height
     * size the captured bitmap.
     */
    public void getRenderBitmap(int width, int height, BitmapCallback callback) {
        this.mPGGLSurfaceView.renderAction(new RenderBitmapAction(callback, width, height));
    }

    /**
     * Needs a live image SDK, as there is no null check here; mirror uses the same inverted
     * mapping as getBenchmarkSkinColor (true gives 0).
     */
    public float getSkinAverageBrightness(byte[] data, int centerX, int centerY, int radiusX, int radiusY, int rotationDegrees, int maxSize, int stride, boolean mirror) {
        return this.mPGImageSDK.getSkinAverageBrightness(data, centerX, centerY, radiusX, radiusY, rotationDegrees, maxSize, stride, mirror ? 0 : 1);
    }

    /**
     * Creates the mosaic renderer once; returns false only when the manifest has no "EFFECT_KEY"
     * and no renderer exists yet. After onDestroy this must be called again before any mosaic
     * call.
     */
    public boolean initMosaic(Context context) {
        if (this.mPGMosaicRenderer == null) {
            String effectKey = getDftEffectKey(context);
            // Without a key no renderer is created, so every mosaic method keeps returning its
            // neutral value.
            if (effectKey == null) {
                return false;
            }
            this.mPGMosaicRenderer = new PGMosaicRenderer(effectKey, context);
        }
        return true;
    }

    /**
     * Reports true when no SDK exists, for example between onPause and onResume.
     */
    public boolean isSupportHighPrecision() {
        return this.mPGImageSDK == null ? true : this.mPGImageSDK.isSupportHighPrecision();
    }

    /**
     * Runs one live frame from a camera SurfaceTexture: converts the sorted effects through
     * LiveApi, describes the texture input and output area in Bundles, and executes on the LiveApi
     * surface view. Needs onCreate to have set up mLiveAPI. Effect conversion or request errors
     * are printed and the frame is skipped.
     */
    public void live(SurfaceTexture texture, int textureId, int width, int height, int outWidth, int outHeight, int orientation, int mirror, boolean mirrorX) {
        try {
            // Registers this object so onLiveFinish can clear resetEGLBind and relay the result to
            // the recording listener.
            this.mLiveAPI.callback = this;
            LiveApi liveApi = this.mLiveAPI;
            Object[] objects = this.mSortedEffectArray;
            AdjustInfo adjust = this.mAdjust;
            boolean isRecord = this.readPixel;
            boolean needReadPixel = this.useReadPixel;
            boolean resetEGLBind = this.resetEGLBind;
            Logger.info("PGEditCoreApi", "Prepare effect for live");
            // Fields are copied into locals once so the whole frame uses one consistent set of
            // effects, adjust rect and flags.
            List effect = liveApi.createEffectList(objects);
            // While recording, a YUV420 buffer of width*height*3/2 bytes is allocated once and
            // reused across frames, e.g. 1280x720 gives 1,382,400 bytes; outside recording it is
            // dropped.
            if (isRecord) {
                if (liveApi.previewBuffer == null) {
                    liveApi.previewBuffer = new byte[((width * height) * 3) / 2];
                }
            } else {
                liveApi.previewBuffer = null;
            }
            Bundle forgroundBundle = new Bundle();
            forgroundBundle.putInt("preview_width", width);
            forgroundBundle.putInt("preview_height", height);
            forgroundBundle.putInt("texture_id", textureId);
            // Passes LiveApi's current filter-texture clearing flag along with the frame.
            forgroundBundle.putBoolean("need_clear_filter_texture", liveApi.needClearFilterTexture);
            if (adjust != null) {
                forgroundBundle.putSerializable("input_adjust_rect", adjust.rect);
            }
            forgroundBundle.putInt("orientation", orientation);
            forgroundBundle.putBoolean("input_mirror_x", mirrorX);
            liveApi.request.setInput(texture, forgroundBundle);
            liveApi.request.callback = liveApi;
            Bundle liveBundle = new Bundle();
            Rect rect = new Rect(0, 0, outWidth, outHeight);
            liveBundle.putInt("mirror", mirror);
            // "need_read_pixel" is only present while recording; otherwise the key is left out of
            // the bundle.
            if (isRecord) {
                liveBundle.putBoolean("need_read_pixel", needReadPixel);
            }
            liveBundle.putByteArray("preview_buffer", liveApi.previewBuffer);
            liveBundle.putInt("preview_width", width);
            liveBundle.putInt("preview_height", height);
            // True only until the first onLiveFinish after onCreate, so only the first frame
            // requests the EGL rebind.
            liveBundle.putBoolean("reset_egl_bind", resetEGLBind);
            liveApi.request.setOutput(rect, liveBundle);
            liveApi.request.execute(liveApi.surfaceView, effect);
        } catch (EffectException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as the texture variant but for a raw NV21-style byte frame, marked
     * "input_format_bytes_yuv420sp". It does not register this object as LiveApi's callback and
     * sends no preview buffer.
     */
    public void live(byte[] data, int width, int height, int outWidth, int outHeight, int orientation, int mirror, boolean mirrorX) {
        try {
            LiveApi liveApi = this.mLiveAPI;
            Object[] objects = this.mSortedEffectArray;
            AdjustInfo adjust = this.mAdjust;
            boolean isRecord = this.readPixel;
            boolean needReadPixel = this.useReadPixel;
            boolean resetEGLBind = this.resetEGLBind;
            Logger.info("PGEditCoreApi", "Prepare effect for live");
            List effect = liveApi.createEffectList(objects);
            Bundle forgroundBundle = new Bundle();
            forgroundBundle.putInt("preview_width", width);
            forgroundBundle.putInt("preview_height", height);
            // Tells the request the input bytes are YUV420 semi-planar rather than a texture or
            // file.
            forgroundBundle.putString("image_format", "input_format_bytes_yuv420sp");
            if (adjust != null) {
                forgroundBundle.putSerializable("input_adjust_rect", adjust.rect);
            }
            forgroundBundle.putInt("orientation", orientation);
            forgroundBundle.putBoolean("input_mirror_x", mirrorX);
            forgroundBundle.putBoolean("need_clear_filter_texture", liveApi.needClearFilterTexture);
            liveApi.request.setInput(data, forgroundBundle);
            liveApi.request.callback = liveApi;
            Bundle liveBundle = new Bundle();
            Rect rect = new Rect(0, 0, outWidth, outHeight);
            liveBundle.putInt("mirror", mirror);
            if (isRecord) {
                liveBundle.putBoolean("need_read_pixel", needReadPixel);
            }
            liveBundle.putInt("preview_width", width);
            liveBundle.putInt("preview_height", height);
            liveBundle.putBoolean("reset_egl_bind", resetEGLBind);
            liveApi.request.setOutput(rect, liveBundle);
            liveApi.request.execute(liveApi.surfaceView, effect);
        } catch (EffectException e) {
            e.printStackTrace();
        }
    }

    /**
     * Produces the final image: builds a RenderRequest from the sorted make effects plus adjust,
     * mirror and background options, writes the result as a JPEG under the app's files directory,
     * and reports through MakeCallbackA. Does nothing when the image SDK is null.
     */
    public void make(Object imageData, String imageType, int degree, int jpgQuality, BitmapCallback mBitmapIn) {
        if (this.mPGImageSDK != null) {
            // The file name is the current time in milliseconds plus ".jpg".
            String path = this.mContext.getFilesDir().getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
            RenderRequest request = new RenderRequest();
            request.callback = new MakeCallbackA(imageData, imageType, mBitmapIn, path);
            Logger.info("PGEditCoreApi", "Prepare effect for make");
            List effects = createSdkMakeEftList();
            Bundle inputBundle = new Bundle();
            inputBundle.putString("image_format", "input_format_file_path");
            // jpgQuality is sent under "max_length" in both the input and output bundles.
            inputBundle.putInt("max_length", jpgQuality);
            inputBundle.putInt("orientation", degree);
            // The marker value means no background was enabled, so the key is left out.
            if (Integer.MAX_VALUE != this.mBackgroundColor) {
                inputBundle.putInt("image_background", this.mBackgroundColor);
            }
            if (this.mAdjust != null) {
                if (this.mAdjust.rect != null) {
                    inputBundle.putSerializable("input_adjust_rect", this.mAdjust.rect);
                }
                // Mirror flags are sent only when the adjust says mirroring is on; otherwise
                // neither key is present.
                if (this.mAdjust.mirrored) {
                    inputBundle.putSerializable("input_mirror_x", Boolean.valueOf(this.mAdjust.mirrorX));
                    inputBundle.putSerializable("input_mirror_y", Boolean.valueOf(this.mAdjust.mirrorY));
                }
            }
            // When setInput throws, the output is never set and nothing executes; both failures
            // are only printed.
            try {
                request.setInput(imageData, inputBundle);
                Bundle outputBundle = new Bundle();
                outputBundle.putInt("orientation", degree);
                outputBundle.putInt("max_length", jpgQuality);
                try {
                    request.setOutput(path, outputBundle);
                    request.execute(this.mPGImageSDK, effects);
                } catch (EffectException e) {
                    e.printStackTrace();
                }
            } catch (EffectException e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Same as the five-argument make but without "max_length", reporting through MakeCallbackB.
     */
    public void make(Object imageData, String imageType, int degree, BitmapCallback mBitmapIn) {
        if (this.mPGImageSDK != null) {
            String path = this.mContext.getFilesDir().getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
            RenderRequest request = new RenderRequest();
            request.callback = new MakeCallbackB(imageData, imageType, mBitmapIn, path);
            Logger.info("PGEditCoreApi", "Prepare effect for make");
            List effects = createSdkMakeEftList();
            Bundle inputBundle = new Bundle();
            inputBundle.putString("image_format", "input_format_file_path");
            inputBundle.putInt("orientation", degree);
            if (Integer.MAX_VALUE != this.mBackgroundColor) {
                inputBundle.putInt("image_background", this.mBackgroundColor);
            }
            if (this.mAdjust != null) {
                if (this.mAdjust.rect != null) {
                    inputBundle.putSerializable("input_adjust_rect", this.mAdjust.rect);
                }
                if (this.mAdjust.mirrored) {
                    inputBundle.putSerializable("input_mirror_x", Boolean.valueOf(this.mAdjust.mirrorX));
                    inputBundle.putSerializable("input_mirror_y", Boolean.valueOf(this.mAdjust.mirrorY));
                }
            }
            try {
                request.setInput(imageData, inputBundle);
                Bundle outputBundle = new Bundle();
                outputBundle.putInt("orientation", degree);
                try {
                    request.setOutput(path, outputBundle);
                    request.execute(this.mPGImageSDK, effects);
                } catch (EffectException e) {
                    e.printStackTrace();
                }
            } catch (EffectException e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Stores the GL view and, when it is non-null, creates LiveApi on first use bound to it and
     * sets its key. The EGL rebind flag is raised even with a null view.
     */
    public void onCreate(PGGLSurfaceView v) {
        this.mPGGLSurfaceView = v;
        if (this.mPGGLSurfaceView != null) {
            // LiveApi is kept across repeated onCreate calls, so it stays bound to the first view
            // it was given.
            if (this.mLiveAPI == null) {
                this.mLiveAPI = new LiveApi();
                this.mLiveAPI.surfaceView = this.mPGGLSurfaceView;
            }
            this.mPGGLSurfaceView.setKey(getDftEffectKey(this.mContext));
        }
        // Makes the next live frame send "reset_egl_bind" = true until LiveApi reports a finish.
        this.resetEGLBind = true;
    }

    /**
     * Releases the context, live API and mosaic renderer; the image SDK is left for onPause to
     * destroy.
     */
    public void onDestroy() {
        this.mContext = null;
        this.mLiveAPI = null;
        this.mPGMosaicRenderer = null;
        isInit = false;
    }

    /**
     * Called by LiveApi when a frame finishes; lowers the EGL rebind flag and forwards to the
     * recording listener if one is registered.
     */
    @Override // us.renbenix.edit.sdk.core.live.LiveCallback
    public void onLiveFinish(int stage, Object obj) {
        this.resetEGLBind = false;
        if (this.liveCallback != null) {
            this.liveCallback.onLiveFinish(stage, obj);
        }
    }

    /**
     * Destroys and drops the image SDK, then clears LiveApi's texture; make, faceBeauty and the
     * skin helpers need onResume before they work again.
     */
    public void onPause() {
        if (this.mPGImageSDK != null) {
            this.mPGImageSDK.destroySDK();
        }
        this.mPGImageSDK = null;
        resetTexture();
    }

    /**
     * Recreates the image SDK with the default key and shaders, queues the HSL check if not yet
     * done, and stores the GL view, setting its key when non-null.
     */
    public void onResume(Context c, PGGLSurfaceView v) {
        String effectKey = getDftEffectKey(c);
        byte[] shader = PGShaderHolder.getShaderFile(c);
        this.mPGImageSDK = new PGImageSDK(c, effectKey, shader);
        // The application context is used so the "pg_sdk" preferences lookup does not depend on
        // the caller's context.
        checkHSL(c.getApplicationContext());
        this.mPGGLSurfaceView = v;
        if (this.mPGGLSurfaceView != null) {
            this.mPGGLSurfaceView.setKey(effectKey);
        }
    }

    /**
     * Calls the SDK directly, so it requires a live SDK between onResume (or construction) and
     * onPause.
     */
    public void portraitEditorClean() {
        this.mPGImageSDK.PortraitEditorClean();
    }

    /**
     * Previews a bitmap with the make effects, adjust and background options, reporting through
     * PreviewCallbackB. The request runs against mPGImageSDK as it stands, with no null check
     * here.
     */
    public void preview(Bitmap bmp, int mDegree, BitmapCallback mBitmapIn) {
        Logger.info("PGEditCoreApi", "Prepare effect for preview");
        List effectList = createSdkMakeEftList();
        RenderRequest request = new RenderRequest();
        request.callback = new PreviewCallbackB(this, mBitmapIn);
        Bundle inputBundle = new Bundle();
        inputBundle.putString("image_format", "input_format_file_path");
        inputBundle.putInt("orientation", mDegree);
        if (Integer.MAX_VALUE != this.mBackgroundColor) {
            inputBundle.putInt("image_background", this.mBackgroundColor);
        }
        if (this.mAdjust != null) {
            if (this.mAdjust.rect != null) {
                inputBundle.putSerializable("input_adjust_rect", this.mAdjust.rect);
            }
            if (this.mAdjust.mirrored) {
                inputBundle.putSerializable("input_mirror_x", Boolean.valueOf(this.mAdjust.mirrorX));
                inputBundle.putSerializable("input_mirror_y", Boolean.valueOf(this.mAdjust.mirrorY));
            }
        }
        try {
            request.setInput(bmp, inputBundle);
            Bundle outputBundle = new Bundle();
            outputBundle.putInt("orientation", mDegree);
            try {
                // A new 1x1 ARGB_8888 bitmap is given as the output target.
                request.setOutput(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), outputBundle);
                request.execute(this.mPGImageSDK, effectList);
            } catch (EffectException e) {
                e.printStackTrace();
            }
        } catch (EffectException e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Object-input variant of preview, reporting through PreviewCallbackA; options and error
     * handling match the bitmap variant.
     */
    public void preview(Object mPath, int mDegree, BitmapCallback mBitmapIn) {
        Logger.info("PGEditCoreApi", "Prepare effect for preview");
        List effectList = createSdkMakeEftList();
        RenderRequest request = new RenderRequest();
        request.callback = new PreviewCallbackA(this, mBitmapIn);
        Bundle inputBundle = new Bundle();
        inputBundle.putString("image_format", "input_format_file_path");
        inputBundle.putInt("orientation", mDegree);
        if (Integer.MAX_VALUE != this.mBackgroundColor) {
            inputBundle.putInt("image_background", this.mBackgroundColor);
        }
        if (this.mAdjust != null) {
            if (this.mAdjust.rect != null) {
                inputBundle.putSerializable("input_adjust_rect", this.mAdjust.rect);
            }
            if (this.mAdjust.mirrored) {
                inputBundle.putSerializable("input_mirror_x", Boolean.valueOf(this.mAdjust.mirrorX));
                inputBundle.putSerializable("input_mirror_y", Boolean.valueOf(this.mAdjust.mirrorY));
            }
        }
        try {
            request.setInput(mPath, inputBundle);
            Bundle outputBundle = new Bundle();
            outputBundle.putInt("orientation", mDegree);
            try {
                request.setOutput(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), outputBundle);
                request.execute(this.mPGImageSDK, effectList);
            } catch (EffectException e) {
                e.printStackTrace();
            }
        } catch (EffectException e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Logs each queued effect's class name in the queue's internal array order, which is not the
     * sorted order used for rendering.
     */
    public void printCurEffectQueue() {
        Object[] effects = this.mEffectQueue.toArray();
        for (int i = 0; i < effects.length; i++) {
            StringBuilder sb = new StringBuilder();
            sb.append("Index:");
            sb.append(i);
            sb.append(", Effect:");
            Object obj = effects[i];
            sb.append(Effect.class.cast(obj).getClass().getSimpleName());
            Logger.info("", sb.toString());
        }
    }

    /**
     * Later requests carry no adjust rect or mirror flags.
     */
    public void removeAdjust() {
        this.mAdjust = null;
    }

    /**
     * Removes an equal effect and rebuilds the sorted snapshot; an effect not in the queue leaves
     * everything untouched.
     */
    public void removeEffect(Effect effect) {
        if (this.mEffectQueue.contains(effect)) {
            this.mEffectQueue.remove(effect);
            // Removing the last effect leaves an empty array rather than null, so no DefaultEffect
            // is added afterwards.
            this.mSortedEffectArray = this.mEffectQueue.toArray();
            Arrays.sort(this.mSortedEffectArray);
        }
    }

    /**
     * Renders a bitmap onto the GL view through RenderCallbackB using the render-side effects,
     * placing a width by height box at the given top and centring it horizontally. Example:
     * viewWidth 1080, width 800 gives left 140 and right 940. Only the adjust rect is sent here;
     * mirror flags are not.
     */
    public void render(Bitmap bitmap, int top, int width, int height, int viewWidth, int viewHeight, BitmapCallback callback) {
        Logger.info("PGEditCoreApi", "Prepare effect for render");
        List effectList = createSdkRenderEftList();
        RenderRequest request = new RenderRequest();
        request.callback = new RenderCallbackB(this, callback);
        Bundle inputBundle = new Bundle();
        inputBundle.putInt("preview_width", width);
        inputBundle.putInt("preview_height", height);
        if (Integer.MAX_VALUE != this.mBackgroundColor) {
            inputBundle.putInt("image_background", this.mBackgroundColor);
        }
        if (this.mAdjust != null) {
            inputBundle.putSerializable("input_adjust_rect", this.mAdjust.rect);
        }
        try {
            request.setInput(bitmap, inputBundle);
            Bundle outputBundle = new Bundle();
            outputBundle.putInt("mirror", 0);
            // Center the output horizontally in the view
            Rect rect = new Rect();
            // Integer division rounds the margin down, so an odd difference leaves the extra pixel
            // on the right.
            rect.left = (viewWidth - width) / 2;
            rect.top = top;
            rect.right = rect.left + width;
            rect.bottom = rect.top + height;
            try {
                request.setOutput(rect, outputBundle);
                request.execute(this.mPGGLSurfaceView, effectList);
            } catch (EffectException e) {
                e.printStackTrace();
            }
        } catch (EffectException e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Renders a bitmap into the caller's rectangle on the GL view through RenderCallback, sending
     * adjust rect, mirror flags and background like make does.
     */
    public void render(Bitmap bitmap, Rect rect, BitmapCallback callback) {
        Logger.info("PGEditCoreApi", "Prepare effect for render");
        List effectList = createSdkRenderEftList();
        RenderRequest request = new RenderRequest();
        request.callback = new RenderCallback(this, callback);
        Bundle inputBundle = new Bundle();
        if (Integer.MAX_VALUE != this.mBackgroundColor) {
            inputBundle.putInt("image_background", this.mBackgroundColor);
        }
        if (this.mAdjust != null) {
            if (this.mAdjust.rect != null) {
                inputBundle.putSerializable("input_adjust_rect", this.mAdjust.rect);
            }
            if (this.mAdjust.mirrored) {
                inputBundle.putSerializable("input_mirror_x", Boolean.valueOf(this.mAdjust.mirrorX));
                inputBundle.putSerializable("input_mirror_y", Boolean.valueOf(this.mAdjust.mirrorY));
            }
        }
        try {
            request.setInput(bitmap, inputBundle);
            Bundle outputBundle = new Bundle();
            outputBundle.putInt("mirror", 0);
            Object[] outputs = {rect, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)};
            try {
                request.setOutput(rect, outputBundle);
                request.execute(this.mPGGLSurfaceView, effectList);
            } catch (EffectException e) {
                e.printStackTrace();
            }
        } catch (EffectException e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Drops the texture reference held by LiveApi; onPause calls this after destroying the SDK.
     */
    public void resetTexture() {
        if (this.mLiveAPI != null) {
            this.mLiveAPI.texture = null;
        }
    }

    /**
     * Pushes the current mosaic image as a new step for backward and forward stepping; false
     * without a renderer.
     */
    public boolean saveMosaicImageToStepList() {
        if (this.mPGMosaicRenderer == null) {
            Logger.warn("", "Sdk is null!");
            return false;
        } else {
            boolean isSave = this.mPGMosaicRenderer.saveMosaicImageToStepList();
            return isSave;
        }
    }

    /**
     * Passes both arguments to the renderer unchanged; despite its name, newFile is an int.
     */
    public boolean saveMosaicResult(String oldFile, int newFile) {
        if (this.mPGMosaicRenderer == null) {
            Logger.warn("", "Sdk is null!");
            return false;
        } else {
            boolean isSave = this.mPGMosaicRenderer.saveMosaicResult(oldFile, newFile);
            return isSave;
        }
    }

    public boolean saveMosaicResultAsPNG(String oldFile, int newFile) {
        if (this.mPGMosaicRenderer == null) {
            Logger.warn("", "Sdk is null!");
            return false;
        } else {
            boolean isSave = this.mPGMosaicRenderer.saveMosaicResultAsPNG(oldFile, newFile);
            return isSave;
        }
    }

    /**
     * Returns the renderer's acceptance of the thickness, or false without a renderer.
     */
    public boolean setBrushThickness(int thickness) {
        if (this.mPGMosaicRenderer == null) {
            Logger.warn("", "Sdk is null!");
            return false;
        } else {
            boolean isSetBrush = this.mPGMosaicRenderer.setBrushThickness(thickness);
            return isSetBrush;
        }
    }

    /**
     * Sets how many mosaic steps the renderer keeps; false without a renderer.
     */
    public boolean setMaxMosaicStep(int steps) {
        if (this.mPGMosaicRenderer == null) {
            Logger.warn("", "Sdk is null!");
            return false;
        } else {
            boolean isSetMax = this.mPGMosaicRenderer.setMaxMosaicStep(steps);
            return isSetMax;
        }
    }

    public boolean setMosaicImageByPNG(String oldFile) {
        if (this.mPGMosaicRenderer == null) {
            Logger.warn("", "Sdk is null!");
            return false;
        } else {
            boolean isSetByPNG = this.mPGMosaicRenderer.setMosaicImageByPNG(oldFile);
            return isSetByPNG;
        }
    }

    /**
     * Forwards the type, list and AssetManager to the renderer unchanged.
     */
    public boolean setMosaicType(MosaicType mMosaicType, List arrayList, AssetManager mAssetManager) {
        if (this.mPGMosaicRenderer == null) {
            Logger.warn("", "Sdk is null!");
            return false;
        } else {
            boolean isSetType = this.mPGMosaicRenderer.setMosaicType(mMosaicType, arrayList, mAssetManager);
            return isSetType;
        }
    }

    public boolean setMosicImage(String oldFile) {
        if (this.mPGMosaicRenderer == null) {
            Logger.warn("", "Sdk is null!");
            return false;
        } else {
            boolean isSetImage = this.mPGMosaicRenderer.setMosicImage(oldFile);
            return isSetImage;
        }
    }

    /**
     * Starts a GPU preference check by adding a 1x1 PGGLSurfaceView with the default key to
     * parent. PrefCheckListener receives this object, the activity, the parent and the view; the
     * callback argument is not passed to it.
     */
    public void startPrefCheck(Activity activity, final ViewGroup parent, final PrefCheckCallback callback) {
        PGGLSurfaceView v = new PGGLSurfaceView(activity);
        v.setKey(getDftEffectKey(this.mContext));
        v.setListener(new PrefCheckListener(this, activity, parent, v));
        // The 1x1 layout keeps the check view on screen at a size of one pixel.
        v.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
        parent.addView(v);
    }

    /**
     * Turns on recording mode: later live frames get the preview buffer and the read-pixel option,
     * and finished frames go to callback.
     */
    public void startRecord(LiveCallback callback, boolean needReadPixelBuffer) {
        this.liveCallback = callback;
        this.useReadPixel = needReadPixelBuffer;
        this.readPixel = true;
    }

    /**
     * Stops forwarding finish events; the next texture live frame drops the preview buffer.
     */
    public void stopRecord() {
        this.liveCallback = null;
        this.readPixel = false;
    }

    /**
     * Updates the mosaic preview from the given bitmap; false without a renderer.
     */
    public boolean updatePreviewImageWithSize(Bitmap previewBmp) {
        if (this.mPGMosaicRenderer == null) {
            Logger.warn("", "Sdk is null!");
            return false;
        } else {
            boolean isUpdate = this.mPGMosaicRenderer.updatePreviewImageWithSize(previewBmp);
            return isUpdate;
        }
    }
}
