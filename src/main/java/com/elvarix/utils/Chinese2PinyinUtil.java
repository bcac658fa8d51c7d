package com.elvarix.utils;

import android.icu.text.Transliterator;

/**
 * Chinese text to pinyin without tones ("二甲双胍" gives "er jia shuang gua"), through the
 * platform's ICU transliterator; other text passes through.
 */
public class Chinese2PinyinUtil {

	private static Chinese2PinyinUtil instance;

	private final Transliterator transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");

	public static synchronized Chinese2PinyinUtil getInstance() {
		if (instance == null) {
			instance = new Chinese2PinyinUtil();
		}
		return instance;
	}

	public synchronized String convertAll(String text) {
		if (text == null) {
			return "";
		}
		return transliterator.transliterate(text).trim();
	}
}
