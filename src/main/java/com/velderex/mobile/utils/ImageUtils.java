package com.velderex.mobile.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decoding helpers for picked and captured pictures. Orientations are EXIF orientation values
 * (ExifInterface.ORIENTATION_NORMAL is 1).
 */
public class ImageUtils {

    private final Context context;

    public ImageUtils(Context context) {
        this.context = context;
    }

    /**
     * An unreadable file counts as normal orientation.
     */
    public int getExifOrientation(String path) {
        try {
            return new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    public int getExifOrientation(Uri uri) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            return new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } finally {
            in.close();
        }
    }

    /**
     * The sample size that brings the picture, as it looks once rotated, down to about
     * reqWidth x reqHeight.
     */
    public int calculateBitmapSampleSize(String path, int reqWidth, int reqHeight, int orientation) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return sampleSize(options, reqWidth, reqHeight, orientation);
    }

    public int calculateBitmapSampleSize(Uri uri, int reqWidth, int reqHeight, int orientation) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        return sampleSize(options, reqWidth, reqHeight, orientation);
    }

    /**
     * Decodes the picture at the given sample size and turns it upright. The result keeps its own
     * aspect ratio; callers scale it to width x height where they need an exact size.
     */
    public Bitmap prepareImage(Uri uri, int sampleSize, int orientation, int width, int height) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        InputStream in = context.getContentResolver().openInputStream(uri);
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        if (bitmap == null) return null;
        return updateBitmapOrientation(bitmap, orientation);
    }

    /**
     * Applies the rotation and mirroring of the EXIF orientation. The source is returned as is for
     * normal orientation.
     */
    public Bitmap updateBitmapOrientation(Bitmap bitmap, int orientation) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            default:
                return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The file path of a picked item: the path of a file Uri, or the MediaStore DATA column of a
     * content Uri (null when the provider has none).
     */
    public String getFilePath(Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return uri.getPath();
        String path = null;
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) path = cursor.getString(0);
            cursor.close();
        }
        return path;
    }

    private static int sampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight, int orientation) {
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270
                || orientation == ExifInterface.ORIENTATION_TRANSPOSE || orientation == ExifInterface.ORIENTATION_TRANSVERSE) {
            int w = options.outWidth;
            options.outWidth = options.outHeight;
            options.outHeight = w;
        }
        return BitmapUtils.calculateInSampleSize(options, reqWidth, reqHeight);
    }
}
