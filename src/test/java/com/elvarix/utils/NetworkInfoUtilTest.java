/*
 * Drives NetworkInfoUtil through Robolectric's shadow ConnectivityManager: each step installs an
 * active NetworkInfo and then checks the util's answers. Wi-Fi counts as connected and fast.
 * Mobile EDGE still allows transfer but is not fast. A disconnected or absent active network stops
 * transfer.
 */
package com.elvarix.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The upload queue runs only while NetworkInfoUtil says the device is connected. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NetworkInfoUtilTest {

    /**
     * The same application context is used both to install the network and to query the util, so
     * both see the same shadowed service.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Replaces what getActiveNetworkInfo returns. Each later call in the same test sees the most
     * recent value until it is set again.
     */
    private void setActive(NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    @Test
    public void connectedNetworksAllowTransfer() {
        // The arguments are the detailed state, the network type, subtype 0, available true, and
        // the state.
        setActive(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkInfoUtil.isConnected(context));
        assertTrue(NetworkInfoUtil.isOkToTransfer(context));
        assertTrue(NetworkInfoUtil.isWiFiActive(context));
        assertTrue(NetworkInfoUtil.isConnectedFast(context));

        // EDGE is a slow mobile subtype: transfer is still allowed, but the network is neither
        // Wi-Fi nor fast.
        setActive(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkInfoUtil.isOkToTransfer(context));
        assertFalse(NetworkInfoUtil.isWiFiActive(context));
        assertFalse(NetworkInfoUtil.isConnectedFast(context));
    }

    @Test
    public void noConnectionHoldsTransfer() {
        // The network is marked available but disconnected, and that alone must stop all three
        // checks.
        setActive(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(NetworkInfoUtil.isConnected(context));
        assertFalse(NetworkInfoUtil.isOkToTransfer(context));
        assertFalse(NetworkInfoUtil.isWiFiActive(context));

        // With no active network at all, isOkToTransfer must give false rather than fail on the
        // missing info.
        setActive(null);
        assertFalse(NetworkInfoUtil.isOkToTransfer(context));
    }
}
