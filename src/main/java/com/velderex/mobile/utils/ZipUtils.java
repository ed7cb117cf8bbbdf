/*
 * Extracts a zip archive that sits inside a folder into that same folder. It reads entry by entry
 * through one ZipInputStream with a shared 8 KB buffer.
 */
package com.velderex.mobile.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {

    /**
     * Unpacks folder/zipName into folder. Files already there are replaced only when overwrite is
     * true. Entries that would land outside folder are skipped. Returns false on a read or write
     * error.
     */
    public static boolean unpackZip(String folder, String zipName, boolean overwrite) {
        try {
            // Canonical paths resolve ".." and symbolic links, so the prefix test below compares
            // real locations.
            File root = new File(folder).getCanonicalFile();
            ZipInputStream zis = new ZipInputStream(new FileInputStream(new File(root, zipName)));
            try {
                byte[] buffer = new byte[8192];
                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    File out = new File(root, entry.getName()).getCanonicalFile();
                    // Example: root /data/x and entry "../y/a.txt" resolve to /data/y/a.txt, which
                    // lacks the prefix "/data/x/" and is skipped; the added separator also rejects
                    // a sibling such as /data/xy.
                    if (!out.getPath().startsWith(root.getPath() + File.separator)) continue;
                    if (entry.isDirectory()) {
                        out.mkdirs();
                        continue;
                    }
                    if (out.exists() && !overwrite) continue;
                    // Parent folders are made here because an archive need not list directory
                    // entries before the files in them.
                    out.getParentFile().mkdirs();
                    OutputStream os = new FileOutputStream(out);
                    try {
                        int read;
                        // zis.read returns -1 at the end of the current entry, not the whole
                        // archive, so each file gets only its own bytes.
                        while ((read = zis.read(buffer)) != -1) {
                            os.write(buffer, 0, read);
                        }
                    } finally {
                        os.close();
                    }
                }
            } finally {
                zis.close();
            }
            return true;
        } catch (IOException e) {
            Log.e("ZipUtils", "IOException:" + e.getMessage());
            return false;
        }
    }
}
