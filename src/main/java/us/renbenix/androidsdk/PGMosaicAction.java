/*
 * Describes one mosaic-editing request as a command object that the render thread executes on its
 * GL thread. Each constructor resets the common defaults, then stores the renderer handle, a
 * ParamType and the inputs that type needs. run() switches on the type and forwards those inputs
 * to the matching PGNativeMethod call. The outcome lands in one of three result fields (a boolean,
 * an int or a byte array), read through the getters after the render thread has run the command
 * and notified its monitor. Fields not used by a type keep their defaults.
 */
package us.renbenix.androidsdk;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import java.util.List;

class PGMosaicAction extends PGMosaicActionBase {

    /**
     * Selects the branch taken in run(). The stored index numbers the constants 0 through 22 in
     * declaration order, but run() switches on the constant itself.
     */
    public enum ParamType {
        UNDEFINE(0),
        SET_IMAGE_PATH(1),
        SET_IMAGE_BITMAP(2),
        SET_MOSAIC_TYPE(3),
        SET_BRUSH_THICKNESS(4),
        DRAW_MOSAIC_START(5),
        DRAW_MOSAIC_AT_POINT(6),
        DRAW_MOSAIC_STOP(7),
        UPDATE_PREVIEW_IMAGE(8),
        GET_MOSAIC_RESULT(9),
        GET_DETAILS_RECT(10),
        CLEAN_MOSAIC_IMAGE(11),
        GET_MOSAIC_IMAGEWIDTH(12),
        GET_MOSAIC_IMAGEHEIGHT(13),
        SAVE_MOSAIC_IMAGETOSTEPLIST(14),
        FORWARD_MOSAIC_STEP(15),
        BACKWARD_MOSAIC_STEP(16),
        GET_CURRENT_STEPNUM(17),
        SET_MAX_STEP(18),
        SAVE_MOSAIC_RESULT(19),
        STOP_RENDER_THREAD(20),
        SAVE_MOSAIC_RESULT_PNG(21),
        SET_IMAGE_PATH_PNG(22);

        private ParamType(int index) {
            this.index = index;
        }

        public final int getIndex() {
            return this.index;
        }

        private int index;

    }

    /**
     * Native renderer handle obtained by the render thread; it is 0 in the no-argument
     * constructor.
     */
    private long mRendererPointer = 0;
    private ParamType mType;
    private String mImagePath;
    private Bitmap mBitmap;
    private int[] mPointsBuffer;
    private int mBrushThickness;
    /**
     * Number of points, not buffer entries; the buffer holds twice as many ints.
     */
    private int mPointsCount;
    private int mLeft;
    private int mTop;
    private int mRight;
    private int mBottom;
    private boolean mBoolResult;
    private byte[] mMosaicResult;
    private int mIntResult;
    private PGMosaicRenderer.MosaicType mMosaicType;
    private String[] mTexturePaths;
    private AssetManager mAssetManager;
    /**
     * Passed to both the JPEG and the PNG save calls. Constructors that take no quality argument
     * leave it 0.
     */
    private int mJpegQuality;

    /**
     * Ends with STOP_RENDER_THREAD and a 0 handle. run() makes no native call for that type, so
     * queuing one only lets a blocked take() return and the loop recheck its flag.
     */
    PGMosaicAction() {
        mBitmap = null;
        mImagePath = null;
        mType = ParamType.UNDEFINE;
        mBoolResult = false;
        mMosaicResult = null;
        mIntResult = 0;
        mType = ParamType.STOP_RENDER_THREAD;
    }

    PGMosaicAction(long rendererPointer, ParamType type) {
        mBitmap = null;
        mImagePath = null;
        mType = ParamType.UNDEFINE;
        mBoolResult = false;
        mMosaicResult = null;
        mIntResult = 0;
        mRendererPointer = rendererPointer;
        mType = type;
    }

    /**
     * Shorthand fixed to SET_IMAGE_PATH. The three-argument String constructor lets the caller
     * choose the type instead, such as SET_IMAGE_PATH_PNG.
     */
    PGMosaicAction(long rendererPointer, String texturePath) {
        mBitmap = null;
        mImagePath = null;
        mType = ParamType.UNDEFINE;
        mBoolResult = false;
        mMosaicResult = null;
        mIntResult = 0;
        mRendererPointer = rendererPointer;
        mImagePath = texturePath;
        mType = ParamType.SET_IMAGE_PATH;
    }

    /**
     * Used for bitmap-based types: run() reads mBitmap for SET_IMAGE_BITMAP and
     * UPDATE_PREVIEW_IMAGE.
     */
    PGMosaicAction(long rendererPointer, Bitmap bitmap, ParamType type) {
        mBitmap = null;
        mImagePath = null;
        mType = ParamType.UNDEFINE;
        mBoolResult = false;
        mMosaicResult = null;
        mIntResult = 0;
        mRendererPointer = rendererPointer;
        mBitmap = bitmap;
        mType = type;
    }

    /**
     * The int lands in mBrushThickness whatever the type, which is how SET_MAX_STEP receives its
     * step limit.
     */
    PGMosaicAction(long rendererPointer, int brushThickness, ParamType type) {
        mBitmap = null;
        mImagePath = null;
        mType = ParamType.UNDEFINE;
        mBoolResult = false;
        mMosaicResult = null;
        mIntResult = 0;
        mRendererPointer = rendererPointer;
        mBrushThickness = brushThickness;
        mType = type;
    }

    PGMosaicAction(long rendererPointer, String imagePath, ParamType type) {
        mBitmap = null;
        mImagePath = null;
        mType = ParamType.UNDEFINE;
        mBoolResult = false;
        mMosaicResult = null;
        mIntResult = 0;
        mRendererPointer = rendererPointer;
        mImagePath = imagePath;
        mType = type;
    }
    
    PGMosaicAction(long rendererPointer, String imagePath, int jpegQuality, ParamType type) {
        mBitmap = null;
        mImagePath = null;
        mType = ParamType.UNDEFINE;
        mBoolResult = false;
        mMosaicResult = null;
        mIntResult = 0;
        mRendererPointer = rendererPointer;
        mImagePath = imagePath;
        mJpegQuality = jpegQuality;
        mType = type;
    }
    
    /**
     * Same as the four-argument form with the type fixed to SAVE_MOSAIC_RESULT.
     */
    PGMosaicAction(long rendererPointer, String imagePath, int jpegQuality) {
        mBitmap = null;
        mImagePath = null;
        mType = ParamType.UNDEFINE;
        mBoolResult = false;
        mMosaicResult = null;
        mIntResult = 0;
        mRendererPointer = rendererPointer;
        mImagePath = imagePath;
        mJpegQuality = jpegQuality;
        mType = ParamType.SAVE_MOSAIC_RESULT;
    }

    PGMosaicAction(long rendererPointer, PGMosaicRenderer.MosaicType mosaicType,
            List<String> texturePaths, AssetManager assetManager) {
        mBitmap = null;
        mImagePath = null;
        mType = ParamType.UNDEFINE;
        mBoolResult = false;
        mMosaicResult = null;
        mIntResult = 0;
        mRendererPointer = rendererPointer;
        mMosaicType = mosaicType;
        mAssetManager = assetManager;
        // Copies the list into an array when the command is built, so later changes to the
        // caller's list do not reach the native call. An empty list gives a zero-length array.
        int size = texturePaths.size();
        mTexturePaths = new String[size];
        for (int i = 0; i < size; i++) {
            mTexturePaths[i] = texturePaths.get(i);
        }
        mType = ParamType.SET_MOSAIC_TYPE;
    }

    PGMosaicAction(long rendererPointer, List<PGMosaicRenderer.PGMosaicPoint> points) {
        mBitmap = null;
        mImagePath = null;
        mType = ParamType.UNDEFINE;
        mBoolResult = false;
        mMosaicResult = null;
        mIntResult = 0;
        mRendererPointer = rendererPointer;
        mType = ParamType.DRAW_MOSAIC_AT_POINT;
        mPointsCount = points.size();
        // interleaved x, y pairs
        mPointsBuffer = new int[mPointsCount << 1];
        // Walks the list once, writing x then y. For points (10,20) and (30,40) the buffer becomes
        // [10, 20, 30, 40] with mPointsCount 2.
        int index = 0;
        for (int i = 0; i < mPointsCount; ++i) {
            mPointsBuffer[index++] = points.get(i).x;
            mPointsBuffer[index++] = points.get(i).y;
        }
    }

    /**
     * Fixed to GET_DETAILS_RECT. The four edges and the bitmap are passed unchanged to the native
     * call in run().
     */
    PGMosaicAction(long rendererPointer, int left, int top, int right, int bottom, Bitmap bitmap) {
        mBitmap = null;
        mImagePath = null;
        mType = ParamType.UNDEFINE;
        mBoolResult = false;
        mMosaicResult = null;
        mIntResult = 0;
        mRendererPointer = rendererPointer;
        mType = ParamType.GET_DETAILS_RECT;
        mBitmap = bitmap;
        mLeft = left;
        mTop = top;
        mRight = right;
        mBottom = bottom;
    }

    /**
     * Meaningful only after run() has executed on the render thread; until then it is the default
     * false.
     */
    boolean GetBooleanResult() {
        return this.mBoolResult;
    }
    
    /**
     * Filled only by GET_MOSAIC_IMAGEWIDTH, GET_MOSAIC_IMAGEHEIGHT and GET_CURRENT_STEPNUM;
     * otherwise it is 0.
     */
    int GetIntResult(){
    	return this.mIntResult;
    }

    /**
     * Set only by GET_MOSAIC_RESULT; it is null for every other type.
     */
    byte[] GetMosaicResult() {
        return mMosaicResult;
    }

    /**
     * Runs on the render thread with its GL context current. Each branch writes at most one result
     * field, so a caller must read the getter that matches the type it queued.
     */
    public void run() {
        switch (this.mType) {
            case SET_IMAGE_PATH:
                mBoolResult = true;
                mBoolResult = PGNativeMethod.setMosaicImage(mRendererPointer, mImagePath);
                break;
            case SET_IMAGE_BITMAP:
                mBoolResult = PGNativeMethod.setMosaicImageByBitmap(mRendererPointer,mBitmap);
                break;
            case SET_IMAGE_PATH_PNG:
            	{
                	mBoolResult = PGNativeMethod.setMosaicImageByPNG(mRendererPointer, mImagePath);
            		break;
            	}
            case SET_MOSAIC_TYPE:
                mBoolResult =
                        PGNativeMethod
                                .setMosaicType(mRendererPointer, mMosaicType.getIndex(),
                                        mTexturePaths, mAssetManager);
                break;
            case SET_BRUSH_THICKNESS:
                mBoolResult =
                        PGNativeMethod.setBrushThickness(mRendererPointer, this.mBrushThickness);
                break;
            case DRAW_MOSAIC_START:
                mBoolResult = PGNativeMethod.drawMosaicStart(mRendererPointer);
                break;
            case DRAW_MOSAIC_AT_POINT:
                // The length passed is the int count, mPointsCount << 1; with 2 points that is 4.
                mBoolResult = PGNativeMethod.drawMosaicAtPoints(mRendererPointer, mPointsBuffer,
                        mPointsCount << 1);
                break;
            case DRAW_MOSAIC_STOP:
                mBoolResult = PGNativeMethod.drawMosaicStop(mRendererPointer);
                break;
            case UPDATE_PREVIEW_IMAGE:
                mBoolResult = PGNativeMethod.updatePreviewImageWithSize(mRendererPointer, mBitmap);
                break;
            case GET_MOSAIC_RESULT:
                mMosaicResult = PGNativeMethod.getMosaicResult(mRendererPointer);
                break;
            case CLEAN_MOSAIC_IMAGE:
                // The native call returns nothing here, so every result field keeps its default.
                PGNativeMethod.cleanMosaicImage(mRendererPointer);
                break;
            case GET_DETAILS_RECT:
                mBoolResult =
                        PGNativeMethod.getDetailsRect(mRendererPointer, mLeft, mTop, mRight,
                                mBottom, mBitmap);
                break;
            case GET_MOSAIC_IMAGEWIDTH:
                mIntResult = PGNativeMethod.getMosaicImageWidth(mRendererPointer);
            break;
            case GET_MOSAIC_IMAGEHEIGHT:
                mIntResult = PGNativeMethod.getMosaicImageHeight(mRendererPointer);
            break;
            case SAVE_MOSAIC_IMAGETOSTEPLIST:
                mBoolResult = PGNativeMethod.saveMosaicImageToStepList(mRendererPointer);
            break;
            case FORWARD_MOSAIC_STEP:
                mBoolResult = PGNativeMethod.forwardMosaicStep(mRendererPointer);
            break;
            case BACKWARD_MOSAIC_STEP:
                mBoolResult = PGNativeMethod.backwardMosaicStep(mRendererPointer);
            break;
            case GET_CURRENT_STEPNUM:
                mIntResult = PGNativeMethod.getCurrentStepNum(mRendererPointer);
            break;
            case SET_MAX_STEP:
                // The step limit arrives in mBrushThickness, set by the int constructor.
                mBoolResult = PGNativeMethod.setMaxMosaicStep(mRendererPointer, mBrushThickness);
            break;
            case SAVE_MOSAIC_RESULT:
                mBoolResult = PGNativeMethod.saveMosaicResult(mRendererPointer, mImagePath, mJpegQuality);
            break;
            case SAVE_MOSAIC_RESULT_PNG:
            {
                // The quality value goes to the PNG save as well, as whatever the constructor
                // stored.
                mBoolResult = PGNativeMethod.saveMosaicResultAsPNG(mRendererPointer, mImagePath,  mJpegQuality);
            	break;
            }
            // UNDEFINE and STOP_RENDER_THREAD land here and leave all results at their defaults.
            default:
                break;
        }
    }
}
