// Stand-in for iFlytek MSC's com.iflytek.cloud.UnderstanderResult: one semantic-understanding result, as JSON.
package com.iflytek.cloud;

public class UnderstanderResult {
	private final String mJson;

	UnderstanderResult(String json) {
		mJson = json;
	}

	public String getResultString() {
		return mJson;
	}
}
