// Stand-in for Umeng social SDK's com.umeng.socialize.bean.SHARE_MEDIA: the sign-in platforms the app offers.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	QQ, SINA, WEIXIN
}
