// Stand-in for iFlytek MSC's com.iflytek.cloud.RecognizerResult: one dictation result, as JSON.
package com.iflytek.cloud;

public class RecognizerResult {
	private final String mJson;

	RecognizerResult(String json) {
		mJson = json;
	}

	public String getResultString() {
		return mJson;
	}
}
