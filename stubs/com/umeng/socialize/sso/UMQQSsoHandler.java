// Stand-in for Umeng social SDK's com.umeng.socialize.sso.UMQQSsoHandler: QQ sign-on; see UMSocialService for how
// sign-in completes here.
package com.umeng.socialize.sso;

import android.app.Activity;

public class UMQQSsoHandler extends UMSsoHandler {
	public UMQQSsoHandler(Activity activity, String appId, String appKey) {
	}
}
