/*
 * Exposes the host's floating action button so scrolling content can reach it.
 */
package com.velderex.mobile.callback;

import com.melnykov.fab.FloatingActionButton;

public interface ScrollableFloatingActionButton {
    FloatingActionButton getFloatingActionButton();
}
