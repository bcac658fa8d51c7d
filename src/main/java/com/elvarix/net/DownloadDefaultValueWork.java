/*
 * Downloads examination goals (ExamineGoal) and saves them locally. go() sends the request with a
 * fresh pid, and OnReceivedData runs handleResult in a background AsyncTask. handleResult handles
 * error codes 404 and 10 first. On success it walks each tag in "content" and saves every entry of
 * that tag's "all_default" and then "user_set" list. It then rebuilds reminder ranges through
 * RemindHelper and notifies listeners.
 */
package com.elvarix.net;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.elvarix.act.LoginActivity;
import com.elvarix.config.Config;
import com.elvarix.helper.RemindHelper;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.db.ExamineGoal;
import com.elvarix.model.interface_model.ErrorMessage;
import com.elvarix.utils.AlarmUtil;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.OnReceivedDataFromHttpUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadDefaultValueWork implements OnReceivedDataFromHttpUtil {
	// 缺省值特征字
	public static final String LV_tag = "lowest_value";
	public static final String HV_tag = "highest_value";
	public static final String TAG_tag = "tag";

	private Context mContext = null;
	private String pullDefaultValue_pid;

	public DownloadDefaultValueWork(Context context) {
		this.mContext = context;
	}

	public void go() {
		pullDefaultValue_pid = DuidUtil.getPid();
		DataExchangeUtil.downloadDefaultValue(this, Config.getVersion(), pullDefaultValue_pid, Config.getToken(), Config.getUid());
	}

	@Override
	public void OnReceivedData(final String result) {
		Log.d("download", "DownloadDefaultValueWork.handleResult()");
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				handleResult(result);
				return null;
			}
		}.execute();
	}

	public void handleResult(String result) {
		ErrorMessage error = DataExchangeUtil.getError(result);
		if (error != null) {
			// Code 404 shows the server's description and stops. Code 10 logs the user out and
			// opens LoginActivity. Any other code falls through to the success check.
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
		final String[] valueNames_EN = new String[] { 
				"BloodGlucose", 
				"BloodPressure",
				"GlycatedHemoglobins",
				"HeartRate",
				"Triglycerides",
				"HDL",
				"LDL",
				"UCr"}; 

		
		if (DataExchangeUtil.isResultSuccess(result)) {
			try {
				JSONObject json = new JSONObject(result);
				ExamineGoal t = null;
				JSONArray subs;
				JSONObject s1;
				String tag;
				JSONArray contentJ = json.getJSONArray("content");
				// The goal count is logged before and after the loop, so the number of rows added
				// can be read from the log.
				Log.d("goal", "管理目标个数之前=" + Config.getDatabaseHelper(mContext).getExamineGoalDao().queryForAll().size());
				for (int i = 0; i < contentJ.length(); i++) {
					JSONObject s = contentJ.getJSONObject(i);
					tag = s.getString("tag");
					try {
						// If "all_default" is absent, or any element fails, the exception is
						// caught for this tag only. Goals already saved stay saved, and processing
						// moves on to "user_set".
						subs = s.getJSONArray("all_default");
						for (int j = 0; j < subs.length(); j++) {
							s1 = subs.getJSONObject(j);
							// Gson fills the goal from the element; tag and uid are then
							// overwritten with the enclosing tag and the current user.
							t = new Gson().fromJson(s1.toString(), ExamineGoal.class);
							t.tag = tag;
							t.uid = Config.getUid();
							try {
								// On Android, getString returns a JSON null as the text "null",
								// hence the case-insensitive check. A missing remark1 throws and
								// leaves subtitle null.
								String subtitle = s1.getString("remark1");
								if (subtitle != null && !subtitle.equalsIgnoreCase("null")) {
									t.subtitle = subtitle;
								}
							} catch (Exception e) {
								t.subtitle = null;
							}
							AlarmUtil.saveOrUpdateExamineGoal(mContext, t); // 保存所有
						}
					} catch (Exception e) {
						Log.d("goal", tag + "没有默认值");
					}
					try {
						subs = s.getJSONArray("user_set");
						for (int j = 0; j < subs.length(); j++) {
							s1 = subs.getJSONObject(j);
							t = new Gson().fromJson(s1.toString(), ExamineGoal.class);
							t.tag = tag;
							t.uid = Config.getUid();
							try {
								String subtitle = s1.getString("remark1");
								if (subtitle != null && !subtitle.equalsIgnoreCase("null")) {
									t.subtitle = subtitle;
								}
							} catch (Exception e) {
								t.subtitle = null;
							}
							AlarmUtil.saveOrUpdateExamineGoal(mContext, t); // 保存所有
						}
					} catch (Exception e) {
						Log.d("goal", tag + "没有用户值");
					}
				}
				Log.d("goal", "管理目标个数之后=" +  Config.getDatabaseHelper(mContext).getExamineGoalDao().queryForAll().size());
				
				// Reminder ranges are rebuilt only after every goal is saved, so they see the full
				// set before listeners are notified.
				RemindHelper.initRange(mContext);
				Config.notifyEventsChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
