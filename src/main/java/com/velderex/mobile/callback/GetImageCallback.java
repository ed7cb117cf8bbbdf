/*
 * Result callback: a path string on success, an error string otherwise.
 */
package com.velderex.mobile.callback;

public interface GetImageCallback {
    void onSuccess(String path);
    void onError(String err);
}
