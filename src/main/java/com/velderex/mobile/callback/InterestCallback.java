/*
 * Reports each interest id as it is checked or unchecked.
 */
package com.velderex.mobile.callback;

public interface InterestCallback {
    void checked(String id);
    void unChecked(String id);
}
