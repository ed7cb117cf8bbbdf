/*
 * Text fields, files and file content types are kept in insertion-ordered maps, so a key put twice
 * keeps its first place but its last value. toString turns only the text fields into a query
 * string. writeMultipart writes the text fields first, then every file, then the closing boundary.
 */
package com.velderex.mobile.utils;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request parameters: text values, plus files sent as multipart parts.
 */
public class RequestParams {

    protected final Map<String, String> params = new LinkedHashMap<>();
    protected final Map<String, File> files = new LinkedHashMap<>();
    /**
     * Shares its keys with files, one content type for each file part.
     */
    protected final Map<String, String> fileTypes = new LinkedHashMap<>();

    /**
     * Null keys and null values are dropped.
     */
    public void put(String key, String value) {
        // Dropping null values keeps writeMultipart and toString from reaching a null value.
        if (key != null && value != null) {
            params.put(key, value);
        }
    }

    public void put(String key, int value) {
        put(key, String.valueOf(value));
    }

    public void put(String key, long value) {
        put(key, String.valueOf(value));
    }

    public void put(String key, float value) {
        put(key, String.valueOf(value));
    }

    public void put(String key, File file, String contentType) throws FileNotFoundException {
        if (file == null || !file.exists()) {
            // A missing file fails here, when it is put, and not while the body is being written.
            throw new FileNotFoundException(file == null ? null : file.getPath());
        }
        files.put(key, file);
        fileTypes.put(key, contentType);
    }

    /**
     * The text values as a URL-encoded query string, such as "a=1&b=x%20y".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // The separator goes before every entry but the first, so no fields give an empty
            // string.
            if (sb.length() > 0) sb.append('&');
            sb.append(Uri.encode(entry.getKey())).append('=').append(Uri.encode(entry.getValue()));
        }
        return sb.toString();
    }

    boolean hasFiles() {
        return !files.isEmpty();
    }

    /**
     * Writes the text values and the files as a multipart/form-data body.
     */
    void writeMultipart(OutputStream out, String boundary) throws IOException {
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Each part is a boundary line, its headers, a blank line, the content, then a CRLF
            // before the next boundary.
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                    + "\"\r\n\r\n").getBytes("UTF-8"));
            out.write(entry.getValue().getBytes("UTF-8"));
            out.write("\r\n".getBytes("UTF-8"));
        }
        for (Map.Entry<String, File> entry : files.entrySet()) {
            File file = entry.getValue();
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                    + "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: " + fileTypes.get(entry.getKey())
                    + "\r\n\r\n").getBytes("UTF-8"));
            // The file is copied in 8 KB chunks, so it is never held whole in memory. The finally
            // block closes it even if a write fails.
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                in.close();
            }
            out.write("\r\n".getBytes("UTF-8"));
        }
        // The trailing dashes mark the final boundary and end the body.
        out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
    }
}
