/*
 * Receives the downloaded File after a download, for follow-up work.
 */
package com.velderex.mobile.callback;

import java.io.File;

public interface ToDoAfterUtilDownloadCallback {
    void toDoAfterDownload(File downloadedFile);
}
