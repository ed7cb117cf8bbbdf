package com.velderex.mobile.utils;

/**
 * Result extras of CameraActivity: the saved picture's Uri, or the error that stopped the save.
 */
public class VelderexCamera {

    public static final String EXTRA_OUTPUT_URI = "com.velderex.mobile.camera.EXTRA_OUTPUT_URI";
    public static final String EXTRA_ERROR = "com.velderex.mobile.camera.EXTRA_ERROR";
}
