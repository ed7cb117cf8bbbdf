/*
 * Runs a GPUImage filter pass whose fragment shader is supplied by the caller, adding up to five
 * extra bitmap textures loaded from resource ids and up to three float uniforms. Callers register
 * resource ids with addInputTextures and floats with addParamValue, and only ids present when
 * onInit calls initInputTexture are loaded. onInit looks up the uniform locations and queues the
 * bitmap uploads through runOnDraw, so they run on the GL thread before a later draw. Before each
 * draw, onDrawArraysPre binds every loaded texture and uploads the floats, and onDestroy deletes
 * the textures and resets their handles to -1.
 */
package com.velderex.mobile.videoutil.customfilters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;

public class BaseFilter extends GPUImageFilter {

    /**
     * The vertex shader passes position and the texture coordinate through unchanged, so the
     * fragment shader decides the whole effect; the context is kept to decode bitmap resources
     * later.
     */
    public BaseFilter(Context mContext, String sharder){
        super("attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                " \n" +
                "varying vec2 textureCoordinate;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}", sharder);
        this.mContext = mContext;
    }

    /**
     * Sampler locations for inputImageTexture2..6, which are -1 when the shader does not use that
     * name.
     */
    private int filterInputTextureUniform2;
    private int filterInputTextureUniform3;
    private int filterInputTextureUniform4;
    private int filterInputTextureUniform5;
    private int filterInputTextureUniform6;
    /**
     * Locations of uParamValue1..3; uParamValueN reads entry N-1 of filterValues.
     */
    private int filterParamUniform1, filterParamUniform2, filterParamUniform3;

    /**
     * Resource ids in insertion order, where entry i feeds texture unit i+2; null until the first
     * addInputTextures call.
     */
    private List<Integer> mResIds;
    private List<Float> filterValues;

    private Context mContext;


    @Override
    public void onInit() {
        // The parent builds and links the program here, so getProgram is only valid after this
        // call.
        super.onInit();
        // Stops initialisation with an exception if GL already reports an error.
        checkGlError("init");
        filterInputTextureUniform2 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture2");
        filterInputTextureUniform3 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture3");
        filterInputTextureUniform4 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture4");
        filterInputTextureUniform5 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture5");
        filterInputTextureUniform6 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture6");
        filterParamUniform1 = GLES20.glGetUniformLocation(getProgram(), "uParamValue1");
        filterParamUniform2 = GLES20.glGetUniformLocation(getProgram(), "uParamValue2");
        filterParamUniform3 = GLES20.glGetUniformLocation(getProgram(), "uParamValue3");
        initInputTexture();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // -1 marks a handle that was never loaded or was already deleted, so each texture is
        // deleted at most once.
        if (filterSourceTexture2 != -1) {
            GLES20.glDeleteTextures(1, new int[]{
                    filterSourceTexture2
            }, 0);
            filterSourceTexture2 = -1;
        }

        if (filterSourceTexture3 != -1) {
            GLES20.glDeleteTextures(1, new int[]{
                    filterSourceTexture3
            }, 0);
            filterSourceTexture3 = -1;
        }
        if (filterSourceTexture4 != -1) {
            GLES20.glDeleteTextures(1, new int[]{
                    filterSourceTexture4
            }, 0);
            filterSourceTexture4 = -1;
        }
        if (filterSourceTexture5 != -1) {
            GLES20.glDeleteTextures(1, new int[]{
                    filterSourceTexture5
            }, 0);
            filterSourceTexture5 = -1;
        }
        if (filterSourceTexture6 != -1) {
            GLES20.glDeleteTextures(1, new int[]{
                    filterSourceTexture6
            }, 0);
            filterSourceTexture6 = -1;
        }
    }

    /**
     * GL texture names created by initInputTexture's queued uploads.
     */
    public int filterSourceTexture2 = -1;
    public int filterSourceTexture3 = -1;
    public int filterSourceTexture4 = -1;
    public int filterSourceTexture5 = -1;
    public int filterSourceTexture6 = -1;


    @Override
    public void onDrawArraysPre() {
        super.onDrawArraysPre();
        // Bind the extra input textures to units 2..6
        if (filterSourceTexture2 != -1) {
            // The unit activated and the value passed to glUniform1i must agree, or the sampler
            // reads a different texture.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, filterSourceTexture2);
            GLES20.glUniform1i(filterInputTextureUniform2, 2);
        }
        if (filterSourceTexture3 != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, filterSourceTexture3);
            GLES20.glUniform1i(filterInputTextureUniform3, 3);
        }
        if (filterSourceTexture4 != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, filterSourceTexture4);
            GLES20.glUniform1i(filterInputTextureUniform4, 4);
        }
        if (filterSourceTexture5 != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, filterSourceTexture5);
            GLES20.glUniform1i(filterInputTextureUniform5, 5);
        }
        if (filterSourceTexture6 != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, filterSourceTexture6);
            GLES20.glUniform1i(filterInputTextureUniform6, 6);
        }
        // Upload the float parameters the shader declares
        if (filterParamUniform1 != -1){
            GLES20.glUniform1f(filterParamUniform1,filterValues.get(0));
        }
        if (filterParamUniform2 != -1){
            GLES20.glUniform1f(filterParamUniform2,filterValues.get(1));
        }
        if (filterParamUniform3 != -1){
            GLES20.glUniform1f(filterParamUniform3,filterValues.get(2));
        }
    }

    /**
     * Ids beyond the fifth are stored but no texture unit is ever loaded for them.
     */
    public void addInputTextures(int... resourceIds) {
        if (mResIds == null) {
            mResIds = new ArrayList<>();
        }
        for (int i = 0; i < resourceIds.length; i++) {
            mResIds.add(resourceIds[i]);
        }
    }

    /**
     * The order of calls decides the target: the first value feeds uParamValue1, the second
     * uParamValue2, and so on.
     */
    public void addParamValue(float value) {
        if (filterValues == null) {
            filterValues = new ArrayList<>();
        }
        filterValues.add(value);
    }

    /**
     * Drops the first value and appends the new one; with one value this replaces it, but [a, b,
     * c] with x becomes [b, c, x].
     */
    public void replaceParamValue(float value) {
        filterValues.remove(0);
        addParamValue(value);
    }

    /**
     * Each branch queues one upload; with three ids, units 2, 3 and 4 are filled before the next
     * draw and units 5 and 6 stay -1.
     */
    public void initInputTexture() {
        if (mResIds == null) {
            return;
        }
        if (mResIds.size() > 0) {
            runOnDraw(new Runnable() {
                @Override
                public void run() {
                    // Decoding runs inside the queued task, so it happens on the GL thread when
                    // the next frame is drawn, not when the task is queued.
                    Bitmap mBitmap2 = BitmapFactory.decodeResource(mContext.getResources(),
                            mResIds.get(0));
                    // -1 asks for a new texture name, and true lets the bitmap be recycled after
                    // upload.
                    filterSourceTexture2 = OpenGlUtils.loadTexture(mBitmap2, -1, true);
                }
            });
        }

        if (mResIds.size() > 1) {
            runOnDraw(new Runnable() {
                @Override
                public void run() {
                    Bitmap mBitmap3 = BitmapFactory.decodeResource(mContext.getResources(),
                            mResIds.get(1));
                    filterSourceTexture3 = OpenGlUtils.loadTexture(mBitmap3, -1, true);
                }
            });
        }

        if (mResIds.size() > 2) {
            runOnDraw(new Runnable() {
                @Override
                public void run() {
                    Bitmap mBitmap4 = BitmapFactory.decodeResource(mContext.getResources(),
                            mResIds.get(2));
                    filterSourceTexture4 = OpenGlUtils.loadTexture(mBitmap4, -1, true);
                }
            });
        }
        if (mResIds.size() > 3) {
            runOnDraw(new Runnable() {
                @Override
                public void run() {
                    Bitmap mBitmap5 = BitmapFactory.decodeResource(mContext.getResources(),
                            mResIds.get(3));
                    filterSourceTexture5 = OpenGlUtils.loadTexture(mBitmap5, -1, true);
                }
            });
        }
        if (mResIds.size() > 4) {
            runOnDraw(new Runnable() {
                @Override
                public void run() {
                    Bitmap mBitmap6 = BitmapFactory.decodeResource(mContext.getResources(),
                            mResIds.get(4));
                    filterSourceTexture6 = OpenGlUtils.loadTexture(mBitmap6, -1, true);
                }
            });
        }
    }

    private void checkGlError(String op) {
        int error;
        // The throw inside the loop means only the first pending error is logged and reported.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e("BaseFilter", op + ": glError " + error);
            throw new RuntimeException(op + ": glError " + error);
        }
    }
}
