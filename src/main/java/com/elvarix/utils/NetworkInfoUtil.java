/*
 * Answers connectivity questions by reading the active NetworkInfo from ConnectivityManager on
 * each call, with no cached state. Every public check treats a missing manager or no active
 * network as not connected. isConnectedFast adds a speed test based on the network type and the
 * mobile subtype.
 */
package com.elvarix.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * The state of the active network.
 */
public class NetworkInfoUtil {

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isConnected(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	/** Connected through Wi-Fi, Ethernet, or a mobile network of 3G speed or better. */
	public static boolean isConnectedFast(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected() && isFast(info.getType(), info.getSubtype());
	}

	public static boolean isWiFiActive(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** Uploads go out whenever there is a connection. */
	public static boolean isOkToTransfer(Context context) {
		return isConnected(context);
	}

	private static boolean isFast(int type, int subType) {
		// Wi-Fi and Ethernet count as fast without looking at the subtype.
		if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET) {
			return true;
		}
		if (type != ConnectivityManager.TYPE_MOBILE) {
			return false;
		}
		// Only the listed older subtypes and UNKNOWN count as slow. Any subtype not listed here,
		// such as LTE, falls to the default and counts as fast.
		switch (subType) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
			case TelephonyManager.NETWORK_TYPE_UNKNOWN:
				return false;
			default:
				return true;
		}
	}
}
