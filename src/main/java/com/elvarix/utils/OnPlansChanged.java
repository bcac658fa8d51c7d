/*
 * Callback interface carrying a single argument-free change notification.
 */
package com.elvarix.utils;

public interface OnPlansChanged {
    public void onPlansChanged();
}
