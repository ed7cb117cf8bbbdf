/*
 * Camera screen events: cancelling a result, showing a captured JPEG with its rotation, image
 * parameters and GPUImage filter type, saving the final Bitmap, and reporting filter changes by
 * name.
 */
package com.velderex.mobile.callback;

import android.graphics.Bitmap;
import android.view.View;

import com.velderex.mobile.utils.ImageParameters;

import jp.co.cyberagent.android.gpuimage.tools.GPUImageFilterTools;

/**
 * Interface for Velderex Camera Listening
 */
public interface VelderexCameraListener {
    void onCancelResult(View selectedFilter);
    void onShowResultPicture(final byte[] jpeg, int rotation, ImageParameters mImageParameters, GPUImageFilterTools.FilterType filterType);
    void onSavePicture(Bitmap bitmap);
    void onFilterChanged(String filterName);
}
