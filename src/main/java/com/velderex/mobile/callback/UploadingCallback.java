/*
 * Upload events: integer progress updates, one success hook each for picture, video and cover with
 * the same signature, and a no-argument failure hook.
 */
package com.velderex.mobile.callback;

import org.json.JSONObject;

public interface UploadingCallback {
    void onProgress(int progress);
    void uploadedPicture(JSONObject result, String publicId, String absolutePath, String isPrivate, int size);
    void uploadedVideo(JSONObject result, String publicId, String absolutePath, String isPrivate, int size);
    void uploadedCover(JSONObject result, String publicId, String absolutePath, String isPrivate, int size);
    void uploadFailed();
}
