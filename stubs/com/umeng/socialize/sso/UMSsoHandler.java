// Stand-in for Umeng social SDK's com.umeng.socialize.sso.UMSsoHandler: single sign-on through a platform's app.
// No platform app is involved here, so there is no result to take.
package com.umeng.socialize.sso;

import android.content.Intent;

public class UMSsoHandler {
	public void addToSocialSDK() {
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
