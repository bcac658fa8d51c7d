// Stand-in for iFlytek MSC's com.iflytek.cloud.SpeechUtility, and with the other classes of this package for the
// whole iFlytek speech SDK (microphone, cloud dictation and semantic understanding).
// There is no microphone here. What the stand-in "hears" is the text in the system property
// iflytek.standin.heard (e.g. -Diflytek.standin.heard=早餐前血糖5.6, or System.setProperty in a run): every
// listening session started while it is set hears that text; unset or blank, the session hears nothing and ends
// with error 10118. Dictation answers the text in iFlytek's dictation JSON; understanding answers the semantic
// JSON that HealthSemantics builds from it.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
	private SpeechUtility() {
	}

	public static SpeechUtility createUtility(Context context, String params) {
		return new SpeechUtility();
	}
}
