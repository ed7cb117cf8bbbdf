/*
 * Declares four no-argument callbacks, one each for location, audio recording, camera and storage
 * permissions.
 */
package com.velderex.mobile.callback;

public interface PermissionDialogCallback {
    void allowLocation();
    void allowRecordAudio();
    void allowCamera();
    void allowStorage();
}
