/*
 * Callback interface carrying a single argument-free change notification.
 */
package com.elvarix.utils;

public interface OnReportReceived {
    public void onReportReceived();
}
