// Stand-in for Umeng social SDK's com.umeng.socialize.bean.SocializeConfig: hands out the SSO handler that takes
// activity results; sign-in here opens no other app, so that handler has nothing to do.
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {
	private final UMSsoHandler mSsoHandler = new UMSsoHandler();

	public UMSsoHandler getSsoHandler(int requestCode) {
		return mSsoHandler;
	}
}
