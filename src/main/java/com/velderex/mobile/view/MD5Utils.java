/*
 * Computes a file's MD5 by streaming it through a MessageDigest in 8 KB chunks, then formats the
 * 16-byte digest as 32 hex characters.
 */
package com.velderex.mobile.view;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {

    /**
     * Lower-case hex MD5 of the file's bytes, or "" when the file cannot be read.
     */
    public static String getMD5FromDownloadedFile(String path) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(path);
            try {
                byte[] buffer = new byte[8192];
                int read;
                // Only the bytes actually read are fed on each pass, so a short last chunk is
                // hashed correctly.
                while ((read = in.read(buffer)) != -1) {
                    digest.update(buffer, 0, read);
                }
            } finally {
                in.close();
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // The 0xff mask stops negative bytes from sign-extending, so byte -1 becomes 255
                // and prints as ff, always two digits.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return "";
        }
    }
}
