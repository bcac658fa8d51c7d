/*
 * Background service that, each time it is started, downloads examination goal ranges for the
 * current user and stores them locally. onStart sends the request, and the reply comes back
 * through OnReceivedData. That method first handles the error codes 404 and 10. For every entry in
 * the content array it saves the entry's all_default goals and then its user_set goals as
 * ExamineGoal records through AlarmUtil.saveOrUpdateExamineGoal. RemindHelper.initRange is then
 * called once, after everything has been stored. The service does not support binding.
 */
package com.elvarix.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.Gson;
import com.elvarix.act.LoginActivity;
import com.elvarix.config.Config;
import com.elvarix.helper.RemindHelper;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.interface_model.ErrorMessage;
import com.elvarix.model.db.ExamineGoal;
import com.elvarix.utils.AlarmUtil;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.OnReceivedDataFromHttpUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadDefaultValueService extends Service implements OnReceivedDataFromHttpUtil {

    public static final String HV_tag = "highest_value";
    public static final String LV_tag = "lowest_value";
    public static final String TAG_tag = "tag";

    /**
     * A fresh pid is generated on every start and sent with that start's request.
     */
    private String pullDefaultValue_pid; 
	public DownloadDefaultValueService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("goal",  "DownloadDefaultValueService.onCreate()");
	}
 
	@Override
	public void onStart(Intent intent, int startId) {
		Log.d("goal",  "DownloadDefaultValueService.OnStart(..)");
		pullDefaultValue_pid = DuidUtil.getPid(); 
		// The service itself is passed as the OnReceivedDataFromHttpUtil argument, which is how
		// the server's reply reaches OnReceivedData below.
		DataExchangeUtil.downloadDefaultValue(DownloadDefaultValueService.this, Config.getVersion(), pullDefaultValue_pid, Config.getToken(), Config.getUid());
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Android's default onStartCommand forwards each start request to onStart, which is where
		// the download is actually started.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override	
	public void OnReceivedData(String input) {
		Log.d("goal",  "DownloadDefaultValueService.OnReceivedData():"+input);
		ErrorMessage error = DataExchangeUtil.getError(input);
		// A 404 only shows the server's description and stops. Code 10 logs the user out and opens
		// the login screen. Any other error code falls through to the success check below, which
		// then stores nothing.
		if(error!=null&&error.code==404){
			 UiHelper.toast(this,error.description);
			 return;
		}else if(error!=null&&error.code==10){//异地登陆
			 UiHelper.toast(this, "您的帐户在其他地方登录，请确保帐户安全，并重新登录");
			 Config.setLogoutStatus(DownloadDefaultValueService.this);
			 Intent loginIntent=new Intent(DownloadDefaultValueService.this,LoginActivity.class);
			 // FLAG_ACTIVITY_NEW_TASK is required because a Service has no activity task of its
			 // own to launch into.
			 loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			 startActivity(loginIntent);
			 return;
		 }
		
		final String [] all_tags = {"BloodGlucose", "BloodPressure", "GlycatedHemoglobins", "HeartRate", "Triglycerides", "HDL", "LDL", "UCr"};
		
		if(DataExchangeUtil.isResultSuccess(input))
		{
			try {
				JSONObject obj = new JSONObject(input);
				
				JSONArray  fullArray = obj.getJSONArray("content");
				
				Log.d("goal", "管理目标个数之前="+Config.getDatabaseHelper(this).getExamineGoalDao().queryForAll().size());
			 
				// Each element carries a "tag" naming the measurement type, plus optional
				// all_default and user_set arrays. A missing tag throws and ends the whole loop.
				for(int i = 0;i<fullArray.length();i++)
				{
					final JSONObject param = fullArray.getJSONObject(i);
					final String type_tag = param.getString(TAG_tag);
						
					// Each array gets its own try block, so a missing all_default, which makes
					// getJSONArray throw, still lets user_set be processed for the same tag. A
					// failure partway through an array skips the rest of that array, but goals
					// already saved stay saved.
					try {
						//加入默认值
						JSONArray all_default = param.getJSONArray("all_default");
						for(int j = 0;j<all_default.length();j++)
						{
							final JSONObject e01 = all_default.getJSONObject(j);
							ExamineGoal t = new Gson().fromJson(e01.toString(), ExamineGoal.class);		
							
							// tag and uid are overwritten after Gson parsing, so every stored goal
							// belongs to the current user and to this entry's type, whatever the
							// JSON contained.
							t.tag = type_tag;
							t.uid = Config.getUid();
					
							try {
								// remark1 becomes the subtitle unless it is the literal text
								// "null" in any letter case, in which case the subtitle is left as
								// Gson produced it. A missing remark1 throws and clears the
								// subtitle.
								String remark = e01.getString("remark1");
								if(remark!=null&&!remark.equalsIgnoreCase("null"))
									t.subtitle = remark;
							} catch (Exception e) {
								t.subtitle = null;
							} 
							
							AlarmUtil.saveOrUpdateExamineGoal(this, t);
						}
					} catch (Exception e) {
						Log.d("goal",type_tag + "没有默认值");
					}
					
					//加入个人值
					try {
						// User-set goals for a tag are saved after that tag's defaults, through
						// the same save-or-update call.
						JSONArray user_set = param.getJSONArray("user_set");
						for(int j = 0;j<user_set.length();j++)
						{
							final JSONObject e01 = user_set.getJSONObject(j);
							ExamineGoal t = new Gson().fromJson(e01.toString(), ExamineGoal.class);		
							
							t.tag = type_tag;
							t.uid = Config.getUid();
							
							try {
								String remark = e01.getString("remark1");
								if(remark!=null&&!remark.equalsIgnoreCase("null"))
									t.subtitle = remark;
							} catch (Exception e) {
								t.subtitle = null;
							}
							AlarmUtil.saveOrUpdateExamineGoal(this, t);
						}
					} catch (Exception e) {
						Log.d("goal",type_tag + "没有用户值");
					}
				} 
				
				Log.d("goal", "管理目标个数之后="+Config.getDatabaseHelper(this).getExamineGoalDao().queryForAll().size());
				// Runs once per successful response, only after every entry has been stored.
				RemindHelper.initRange(this);
				
			} catch (JSONException e) {
				// A JSON failure such as a missing content array stops processing at that point.
				// Goals saved before it remain, and initRange is skipped.
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}		  
		}
	}
}
