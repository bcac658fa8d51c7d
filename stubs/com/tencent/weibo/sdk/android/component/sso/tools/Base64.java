// Stand-in for the Tencent Weibo SDK's Base64 helper (com.tencent.weibo.sdk.android.component.sso.tools.Base64):
// hands the encoding on to java.util.Base64's standard encoder.
package com.tencent.weibo.sdk.android.component.sso.tools;

public class Base64 {
	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
