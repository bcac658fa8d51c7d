// Part of the iFlytek stand-in (see SpeechUtility): what a session hears, and the dictation JSON for it.
package com.iflytek.cloud;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Heard {
	/** The stand-in's one setting: the text the "microphone" hears. */
	static final String SETTING = "iflytek.standin.heard";
	/** iFlytek's code for a session in which no speech was heard. */
	static final int ERROR_NO_SPEECH = 10118;

	private Heard() {
	}

	/** The heard text; with punctuation false (asr_ptt "0") punctuation is left out. Empty when nothing. */
	static String text(boolean punctuation) {
		String s = System.getProperty(SETTING);
		if (s == null) {
			return "";
		}
		s = s.trim();
		return punctuation ? s : s.replaceAll("[\\p{P}&&[^.:/]]|(?<!\\d)[.:/]|[.:/](?!\\d)", " ").trim();
	}

	static SpeechError nothingHeard() {
		return new SpeechError(ERROR_NO_SPEECH, "没有听到说话");
	}

	static Handler mainHandler() {
		return new Handler(Looper.getMainLooper());
	}

	/**
	 * Dictation JSON: {"sn":1,"ls":true,"bg":0,"ed":0,"ws":[{"bg":i,"cw":[{"sc":0,"w":word}]},...]}, one ws per
	 * run of characters of one kind (Chinese, digits and Latin letters, spaces, or one punctuation mark).
	 */
	static String dictation(String text) {
		try {
			JSONArray ws = new JSONArray();
			int i = 0;
			while (i < text.length()) {
				int kind = kind(text, i);
				int end = i + 1;
				if (kind != 3) {
					while (end < text.length() && kind(text, end) == kind) {
						end++;
					}
				}
				JSONObject cw = new JSONObject();
				cw.put("sc", 0);
				cw.put("w", text.substring(i, end));
				JSONObject w = new JSONObject();
				w.put("bg", i);
				w.put("cw", new JSONArray().put(cw));
				ws.put(w);
				i = end;
			}
			JSONObject result = new JSONObject();
			result.put("sn", 1);
			result.put("ls", true);
			result.put("bg", 0);
			result.put("ed", 0);
			result.put("ws", ws);
			return result.toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** 0 space, 1 Chinese, 2 digit or Latin (a '.' or ':' between digits too), 3 other. */
	private static int kind(String s, int i) {
		char c = s.charAt(i);
		if (Character.isWhitespace(c)) {
			return 0;
		}
		if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
			return 1;
		}
		if (Character.isLetterOrDigit(c)) {
			return 2;
		}
		if ((c == '.' || c == ':') && i > 0 && i + 1 < s.length()
				&& Character.isDigit(s.charAt(i - 1)) && Character.isDigit(s.charAt(i + 1))) {
			return 2;
		}
		return 3;
	}
}
