// Stand-in for JPush's (Jiguang push) cn.jpush.android.api.JPushInterface: there is no push service here.
// It keeps whether push is stopped (per process), answers setAlias with success and has no registration id.
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class JPushInterface {
	/** Intent extra names of the real SDK's broadcasts. */
	public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	private static boolean sStopped = false;

	public static void init(Context context) {
	}

	/** No device is registered with a push server here, so the id is empty. */
	public static String getRegistrationID(Context context) {
		return "";
	}

	public static synchronized boolean isPushStopped(Context context) {
		return sStopped;
	}

	public static synchronized void stopPush(Context context) {
		sStopped = true;
	}

	public static synchronized void resumePush(Context context) {
		sStopped = false;
	}

	/** Answers on the main thread with code 0 (success), as the real SDK does once the alias is set. */
	public static void setAlias(Context context, final String alias, final TagAliasCallback callback) {
		if (callback == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.gotResult(0, alias, null);
			}
		});
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
