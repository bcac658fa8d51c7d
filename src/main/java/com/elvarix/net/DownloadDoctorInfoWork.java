/*
 * Fetches the doctor's information and keeps it in Config. go() sends the request with a fresh
 * pid, and OnReceivedData runs handleResult in a background AsyncTask. handleResult treats error
 * codes 404 and 10 as DownloadDefaultValueWork does. Otherwise it maps the "content" value onto a
 * Doctor, stores it and notifies listeners.
 */
package com.elvarix.net;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.elvarix.act.LoginActivity;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.db.Doctor;
import com.elvarix.model.interface_model.ErrorMessage;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.OnReceivedDataFromHttpUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadDoctorInfoWork implements OnReceivedDataFromHttpUtil {
	private Context mContext = null;
	private String pullDoctorInfo_pid;

	public DownloadDoctorInfoWork(Context context) {
		this.mContext = context;
	}
	
	public void go() {
		pullDoctorInfo_pid = DuidUtil.getPid();
		DataExchangeUtil.pullDoctorInfo(this, Config.getVersion(), pullDoctorInfo_pid, Config.getToken());
	}

	@Override
	public void OnReceivedData(final String result) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				handleResult(result);
				return null;
			}
		}.execute();
	}

	public void handleResult(String result) {

		// A null error, or any code other than 404 and 10, proceeds to parsing.
		ErrorMessage error = DataExchangeUtil.getError(result);
		if (error != null) {
			if (error.code == 404) {
				UiHelper.toast(mContext, error.description);
				return;
			} else if (error.code == 10) {
				UiHelper.toast(
						mContext,
						"您的帐户在其他地方登录，请确保帐户安全，并重新登录");
				Config.setLogoutStatus(mContext);
				Intent intent = new Intent(mContext, LoginActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
				return;
			}
		}

		try {
			JSONObject json = new JSONObject(result);
			Gson gson = new Gson();

			// On Android, getString returns the content object as JSON text, which Gson maps onto
			// Doctor. Any parse failure is caught below, before setDoctorInfo is reached.
			Doctor doc = gson.fromJson(json.getString("content"), Doctor.class);
			Config.setDoctorInfo(doc);
			Config.notifyDoctorInfoChanged(mContext);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
}
