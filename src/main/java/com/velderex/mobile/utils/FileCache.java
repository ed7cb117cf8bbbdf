package com.velderex.mobile.utils;

import android.content.Context;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Files cached under the app's cache folder: downloads named by the MD5 of their url, and videos
 * named by their media id.
 */
public class FileCache {

    private final File cacheDir;

    public FileCache(Context context) {
        cacheDir = context.getCacheDir();
        if (!cacheDir.exists()) cacheDir.mkdirs();
    }

    public String getCacheDir() {
        return cacheDir.getAbsolutePath();
    }

    public File getFile(String url) {
        return new File(cacheDir, md5(url));
    }

    /**
     * The video cache folder. It is not created here.
     */
    public static File getDirCacheVideo(Context context) {
        return new File(context.getCacheDir(), "video");
    }

    public static File getFileCacheVideo(File dir, String id) {
        return new File(dir, id + ".mp4");
    }

    /**
     * Lower-case hex MD5 of the UTF-8 text.
     */
    public static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            return "";
        }
    }
}
