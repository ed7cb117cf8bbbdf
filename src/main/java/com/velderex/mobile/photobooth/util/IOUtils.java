/*
 * Reads a whole file or stream into a byte array, returning null instead of throwing when opening
 * or reading fails and logging the error through RLog. The file overload opens the file, delegates
 * to the stream overload and closes the file afterwards. The stream overload copies 1 KB chunks
 * into a growing buffer and leaves the given stream open.
 */
package com.velderex.mobile.photobooth.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class IOUtils {
    public static byte[] readBytes(File file) {
        FileInputStream in = null;

        try {
            in = new FileInputStream(file);
            // The finally block still runs after this return, so the file is closed on success
            // too; a read failure inside the stream overload also comes back as null.
            return readBytes(in);
        } catch (FileNotFoundException e) {
            RLog.e(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }

        return null;
    }

    public static byte[] readBytes(InputStream inputStream) {
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream result = null;
        int length;

        try {
            result = new ByteArrayOutputStream(buffer.length);

            // read returns -1 at end of stream, which ends the loop.
            while ((length = inputStream.read(buffer)) >= 0) {
                result.write(buffer, 0, length);
            }

            return result.toByteArray();
        } catch (IOException e) {
            RLog.e(e);
        } finally {
            if (result != null) {
                try {
                    result.close();
                } catch (IOException e) {
                }
            }
        }

        return null;
    }
}
