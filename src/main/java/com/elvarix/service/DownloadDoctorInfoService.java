/*
 * Fetches the doctor linked to the current user and caches it both in Config and in the local
 * DoctorInfo table. onStart sends the request, and OnReceivedData handles error codes in the same
 * way as the other download services. It then parses content.doctor twice: once as a Doctor for
 * Config, and once as a DoctorInfo that is updated or inserted per doctor and user. Listeners are
 * notified only after that store succeeds.
 */
package com.elvarix.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.Gson;
import com.j256.ormlite.stmt.QueryBuilder;
import com.elvarix.act.LoginActivity;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.db.Doctor;
import com.elvarix.model.db.DoctorInfo;
import com.elvarix.model.interface_model.ErrorMessage;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.OnReceivedDataFromHttpUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadDoctorInfoService extends Service implements OnReceivedDataFromHttpUtil {

    private String pullDoctorInfo_pid; 
	public DownloadDoctorInfoService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("doctor",  "DownloadDoctorService.onCreate()");
	}
 
	@Override
	public void onStart(Intent intent, int startId) {
		pullDoctorInfo_pid = DuidUtil.getPid();  
		// The service passes itself so that the reply arrives in OnReceivedData.
		DataExchangeUtil.pullDoctorInfo(this,70, Config.getVersion(), pullDoctorInfo_pid, Config.getToken(), Config.getUid(),DoctorInfo.getPullDoctorInfo());
		  
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void OnReceivedData(String input) {
		Log.d("doctor",  "DownloadDoctorService.OnReceivedData():"+input);
		ErrorMessage error = DataExchangeUtil.getError(input);
		// A 404 shows the server's message. Code 10 logs out and opens login with
		// FLAG_ACTIVITY_NEW_TASK, which a Service needs to start an activity.
		if(error!=null&&error.code==404){
			 UiHelper.toast(this,error.description);
			 return;
		}else if(error!=null&&error.code==10){//异地登陆
			 UiHelper.toast(this, "您的帐户在其他地方登录，请确保帐户安全，并重新登录");
			 Config.setLogoutStatus(DownloadDoctorInfoService.this);
			 Intent loginIntent=new Intent(DownloadDoctorInfoService.this,LoginActivity.class);
			 loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			 startActivity(loginIntent);
			 return;
		 }
		try {
			JSONObject jobj = new JSONObject(input);
			JSONObject  fullArray = jobj.getJSONObject("content");
			Config.setDoctorInfo(new Gson().fromJson(fullArray.getString("doctor"), Doctor.class));
			DoctorInfo doctorInfo = new Gson().fromJson(fullArray.getString("doctor"), DoctorInfo.class);
			
			// doctor_id and uid come from outside the doctor object, so the lookup below can match
			// on them.
			doctorInfo.doctor_id = fullArray.getString("doctor_uid");
			doctorInfo.uid = Config.getUid();
			

			QueryBuilder<DoctorInfo,Integer> qb = Config.getDatabaseHelper(this).getDoctorInfoDao().queryBuilder();
			// Finds an existing row for this doctor and user. When one is found, its genId is
			// copied in, so that update overwrites that row instead of adding a duplicate. Only
			// the first match's genId is used.
			qb.where().eq("doctor_id", doctorInfo.doctor_id).and().eq("uid", Config.getUid());
			List<DoctorInfo> dlist = qb.query();
			if(dlist.size()>0)
			{
				//找到genId
				doctorInfo.genId = dlist.get(0).genId;
				Config.getDatabaseHelper(this).getDoctorInfoDao().update(doctorInfo);
			}else
			{
				Config.getDatabaseHelper(this).getDoctorInfoDao().createIfNotExists(doctorInfo);
			}
   
   int count = Config.getDatabaseHelper(this).getDoctorInfoDao().queryForAll().size();
   Log.d("tg", "医生总体信息个数="+count);
			
		// Any exception above skips this notification, so listeners are told only after the doctor
		// has been stored.
		Config.notifyDoctorInfoChanged(this);
	} catch (JSONException e) {
		e.printStackTrace();
	} catch (Exception e) {
		e.printStackTrace();
	}	
	}

}
