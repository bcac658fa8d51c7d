// Stand-in for Umeng social SDK's com.umeng.socialize.controller.UMSocialService: sign-in through QQ, Sina Weibo
// or WeChat. No platform is reached here: authorisation always succeeds with an identity made from the platform
// and this device (the same on every sign-in) and a fresh access token; the profile is a name made from that
// identity and no picture. Callbacks come on the main thread, as from the real SDK.
package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class UMSocialService {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final SocializeConfig mConfig = new SocializeConfig();
	private final SocializeEntity mEntity = new SocializeEntity();

	UMSocialService() {
	}

	public SocializeConfig getConfig() {
		return mConfig;
	}

	public void doOauthVerify(Context context, final SHARE_MEDIA platform,
			final SocializeListeners.UMAuthListener listener) {
		final Bundle value = new Bundle();
		String token = UUID.randomUUID().toString().replace("-", "");
		value.putString("uid", identity(context, platform));
		value.putString("access_token", token);
		value.putString("access_secret", token);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onStart(platform);
			}
		});
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(value, platform);
			}
		});
	}

	public void getPlatformInfo(Context context, SHARE_MEDIA platform,
			final SocializeListeners.UMDataListener listener) {
		String uid = identity(context, platform);
		final Map<String, Object> info = new HashMap<>();
		switch (platform) {
			case WEIXIN:
				info.put("unionid", uid);
				info.put("openid", uid);
				info.put("nickname", "微信用户" + uid.substring(0, 6));
				info.put("headimgurl", "");
				break;
			case QQ:
				info.put("uid", uid);
				info.put("screen_name", "QQ用户" + uid.substring(0, 6));
				info.put("profile_image_url", "");
				break;
			case SINA:
				info.put("uid", uid);
				info.put("screen_name", "微博用户" + uid.substring(0, 6));
				info.put("profile_image_url", "");
				break;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onStart();
			}
		});
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(200, info);
			}
		});
	}

	public void deleteOauth(Context context, SHARE_MEDIA platform,
			final SocializeListeners.SocializeClientListener listener) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onStart();
			}
		});
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(200, mEntity);
			}
		});
	}

	/** 32 hex digits from the platform's name, the device's id and the app's package. */
	private static String identity(Context context, SHARE_MEDIA platform) {
		String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String seed = platform.name() + ":" + device + ":" + context.getPackageName();
		return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
	}
}
