// Stand-in for iFlytek MSC's com.iflytek.cloud.SpeechError: an error code and its description.
package com.iflytek.cloud;

public class SpeechError extends Exception {
	private final int mCode;
	private final String mDescription;

	SpeechError(int code, String description) {
		super(description + "(错误码:" + code + ")");
		mCode = code;
		mDescription = description;
	}

	public int getErrorCode() {
		return mCode;
	}

	public String getPlainDescription(boolean withCode) {
		return withCode ? getMessage() : mDescription;
	}
}
