/*
 * Passes a banner click's arguments to the host as a Bundle.
 */
package com.velderex.mobile.callback;

import android.os.Bundle;

public interface ContestFramesCallback {
    void onBannerClicked(Bundle args);
}
