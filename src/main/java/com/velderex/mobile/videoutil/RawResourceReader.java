package com.velderex.mobile.videoutil;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class RawResourceReader {

    /**
     * The text of a raw resource, each line ended by a newline; null when it cannot be read.
     */
    public static String readTextFileFromRawResource(Context context, int resourceId) {
        StringBuilder body = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.getResources().openRawResource(resourceId), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    body.append(line).append('\n');
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            return null;
        }
        return body.toString();
    }
}
