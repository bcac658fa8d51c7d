// Stand-in for Umeng's auto-update (com.umeng.update.UmengUpdateAgent): no update service here, so there is never
// a newer version; it only logs.
package com.umeng.update;

import android.content.Context;
import android.util.Log;

public class UmengUpdateAgent {
	private static final String TAG = "UmengUpdateAgent";

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		Log.d(TAG, "setUpdateOnlyWifi " + onlyWifi);
	}

	public static void update(Context context) {
		Log.d(TAG, "update: no update service, nothing to do");
	}
}
