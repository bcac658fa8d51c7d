package com.elvarix.config;

import android.text.TextUtils;

/**
 * Alipay's answer string: resultStatus={..};memo={..};result={..}. resultStatus "9000" is paid,
 * "8000" is pending; anything else is not paid.
 */
public class PayResult {
	private String resultStatus;
	private String result;
	private String memo;

	public PayResult(String rawResult) {
		if (TextUtils.isEmpty(rawResult)) {
			return;
		}
		// The parts are split only before a known key, so a ';' inside a value stays in it.
		for (String part : rawResult.split(";(?=(resultStatus|memo|result)=\\{)")) {
			if (part.startsWith("resultStatus=")) {
				resultStatus = valueOf(part, "resultStatus");
			} else if (part.startsWith("result=")) {
				result = valueOf(part, "result");
			} else if (part.startsWith("memo=")) {
				memo = valueOf(part, "memo");
			}
		}
	}

	private static String valueOf(String part, String key) {
		String prefix = key + "={";
		int end = part.lastIndexOf('}');
		if (!part.startsWith(prefix) || end < prefix.length()) {
			return part.substring(key.length() + 1);
		}
		return part.substring(prefix.length(), end);
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}

	public String getMemo() {
		return memo;
	}
}
