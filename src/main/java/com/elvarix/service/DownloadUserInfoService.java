/*
 * Service that fetches the signed-in user's info. onStartCommand sends a request tagged with a
 * fresh pid and passes itself as the reply listener. OnReceivedData checks for errors and accepts
 * only a reply whose pid matches. It then opens PersonalInfoActivity when the info is incomplete,
 * or else saves it as JSON and notifies listeners.
 */
package com.elvarix.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.Gson;
import com.elvarix.act.LoginActivity;
import com.elvarix.act.PersonalInfoActivity;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.interface_model.ErrorMessage;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.OnReceivedDataFromHttpUtil;
import com.elvarix.utils.Utils;

public class DownloadUserInfoService extends Service implements
		OnReceivedDataFromHttpUtil {

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	public void onCreate() {
		super.onCreate();
		Log.d("userinfo", "DownloadUserInfoService.onCreate()");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		// Stored before the request goes out so OnReceivedData can match the reply against it.
		downloadUserInfo_pid = DuidUtil.getDuid();
		DataExchangeUtil
				.downloadUserInfor(this, 64, Config.getVersion(),
						downloadUserInfo_pid, Config.getToken(),
						Utils.formDownloadUserinfoRequestJsonString(Config
								.getUid()));
		// If the process is killed, the system restarts the service and redelivers this intent,
		// which sends the request again.
		return START_REDELIVER_INTENT;
	}

	private String downloadUserInfo_pid;

	@Override
	public void OnReceivedData(String result) {
		Log.d("userinfo",
				"DownloadUserInfoService.OnReceivedData():" + result);
		ErrorMessage error = DataExchangeUtil.getError(result);
		if (error != null) {
			// Codes 404 and 10 get their own handling. Any other error code stops here without
			// touching the stored info.
			if (error.code == 404) {
				// A 404 shows the server's own description as a toast.
				UiHelper.toast(this, error.description);
				return;
			} else if (error.code == 10) {
				// Code 10 logs the user out and opens LoginActivity; NEW_TASK is needed because a
				// Service has no activity task to start into.
				UiHelper.toast(this, "您的帐户在其他地方登录，请确保帐户安全，并重新登录");
				Config.setLogoutStatus(this);
				Intent intent = new Intent(this, LoginActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				return;
			} else {
				return;
			}
		}

		// A reply whose pid differs from the last request's, or one that arrives before any
		// request, is ignored.
		if (downloadUserInfo_pid != null
				&& downloadUserInfo_pid.equalsIgnoreCase(DataExchangeUtil
						.getPid(result))) {
			Log.d("login", "获取用户信息之后=" + System.currentTimeMillis());

			Config.setUserInfo(DataExchangeUtil
					.getUserInforFromDownloadUserInfor(result));
			// Config receives the downloaded info before this check in both branches, but only
			// complete info is written to SharedPreferences.
			if (!Utils.isUserInfoCompleted(Config.getUserInfo()))
				goPersonalInfo();
			else {
				// 把从服务器得到的UserInfo存起来
				Config.SP.edit()
						.putString("userInfo_used_currently",
								new Gson().toJson(Config.getUserInfo()))
						.commit();

				// commit() writes synchronously, so the JSON is already stored when this
				// notification goes out.
				Config.notifyUserInfoChanged();
			}
		}

	}

	private void goPersonalInfo() {
		Log.d("login", "去个人信息=" + System.currentTimeMillis());
		Intent intent = new Intent(this, PersonalInfoActivity.class);
		// 如果这里用Service去启动PersonalInfoActivity，必须设置Flag
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
}
