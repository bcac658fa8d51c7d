package com.elvarix.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvarix.config.Config;

/**
 * Ints in the app's preferences (Config.SP_tag).
 */
public class SharedPreferenceUtil {

	/** The value given when the key was never set. */
	public static final int UNSET = -1;

	public static int getInt(Context context, String key) {
		return getSP(context).getInt(key, UNSET);
	}

	public static void putInt(Context context, String key, int value) {
		getSP(context).edit().putInt(key, value).commit();
	}

	private static SharedPreferences getSP(Context context) {
		return context.getSharedPreferences(Config.SP_tag, Context.MODE_PRIVATE);
	}
}
