// Stand-in for Umeng social SDK's com.umeng.socialize.weixin.controller.UMWXHandler: WeChat sign-on; see
// UMSocialService for how sign-in completes here.
package com.umeng.socialize.weixin.controller;

import android.content.Context;

import com.umeng.socialize.sso.UMSsoHandler;

public class UMWXHandler extends UMSsoHandler {
	public UMWXHandler(Context context, String appId, String appSecret) {
	}
}
