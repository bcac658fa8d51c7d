package com.elvarix.act.help;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads iFlytek dictation results.
 */
public class JsonParser {

	/**
	 * The text of a dictation result {"ws":[{"cw":[{"w":"..."}, ...]}, ...]}: the first candidate
	 * word of each segment, joined. "" when the JSON can't be read.
	 */
	public static String parseIatResult(String json) {
		StringBuilder text = new StringBuilder();
		try {
			JSONArray words = new JSONObject(json).getJSONArray("ws");
			for (int i = 0; i < words.length(); i++) {
				JSONArray candidates = words.getJSONObject(i).getJSONArray("cw");
				if (candidates.length() > 0) {
					text.append(candidates.getJSONObject(0).optString("w"));
				}
			}
		} catch (Exception e) {
			Log.w("JsonParser", "parseIatResult: " + e);
		}
		return text.toString();
	}
}
