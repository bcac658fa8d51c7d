/*
 * Callback interface that delivers one duid string to its implementer.
 */
package com.elvarix.utils;

public interface OnReceivedDataFromHttpUtil {
    public void OnReceivedData(String duid);
}
