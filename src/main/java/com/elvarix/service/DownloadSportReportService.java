/*
 * Downloads sport records for a date range and stores each one as an EventZion event. onStart
 * builds midnight date strings from the intent's range and sends the request with this service as
 * the callback. OnReceivedData maps each content entry to SportContent with Gson, converts it to
 * an event, and inserts or updates it by duid. A failed reply with error code 10 logs the user out
 * and opens LoginActivity.
 */
package com.elvarix.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.Gson;
import com.elvarix.act.LoginActivity;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.db.EventZion;
import com.elvarix.model.interface_model.SportContent;
import com.elvarix.utils.AlarmUtil;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.OnReceivedDataFromHttpUtil;
import com.elvarix.utils.Utils;

import java.sql.SQLException;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadSportReportService extends Service implements OnReceivedDataFromHttpUtil{

	/**
	 * Range bounds in epoch milliseconds, and the request id of the latest pull; each onStart
	 * overwrites them.
	 */
	private long from_time;
	private long to_time;
	private String pid;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("sport", "DownloadSportReportService.onCreate()");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		if(intent != null){
			from_time = intent.getLongExtra("from_time", Config.getSelectedDate().getTimeInMillis());
			// Without a to_time extra the range spans one day, 86,400,000 ms after from_time.
			to_time = intent.getLongExtra("to_time", from_time + 24*3600*1000);
			Log.d("sport", "DownloadSportReportService from = "+from_time + " " + to_time);
			String dateTo ,dateFrom;
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(to_time);		
			// Calendar.MONTH is zero-based, hence the +1; the time of day is dropped, so both
			// bounds fall on midnight.
			dateTo = String.format("%4d-%02d-%02d 00:00:00", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1,cal.get(Calendar.DAY_OF_MONTH));
			cal.setTimeInMillis(from_time);
			dateFrom = String.format("%4d-%02d-%02d 00:00:00", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH));
			pid = DuidUtil.getPid();
			DataExchangeUtil.pullSportReport(this, Config.getVersion(), pid, Config.getToken(), Config.getUid(), dateFrom, dateTo);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void OnReceivedData(String result) {
		Log.d("sport", "DownloadSportReportService.OnReceivedData = "+result);
		if(DataExchangeUtil.isResultSuccess(result)){
			// The try wraps the whole loop, so a JSONException stops all remaining entries.
			try {
				JSONObject json = new JSONObject(result);
				JSONArray sports = json.getJSONArray("content");
				for(int i = 0; i < sports.length(); i++){
					JSONObject e = sports.getJSONObject(i);
					// Gson fills SportContent by matching JSON keys to field names; keys with no
					// matching field are dropped.
					SportContent sr = new Gson().fromJson(e.toString(), SportContent.class);
					//保存在event表中，修改
					EventZion event = Utils.FormEvenzionFromSportContent(sr);
					Log.d("sport", new Gson().toJson(event));
					try {
						// Checking duid first makes a repeated download refresh the existing event
						// instead of duplicating it.
						if(!Config.getDatabaseHelper(this).getEventZionDao().idExists(event.duid)){
							AlarmUtil.saveEventToDB(event, this);
						}else{
							AlarmUtil.updateEventToDB(event, this);
						}								
					} catch (SQLException e1) {
						e1.printStackTrace();
					}
				}
			} catch (JSONException e2) {
				e2.printStackTrace();
			}	
			
		}else{
			// Any other failure code is ignored without a message.
			if(DataExchangeUtil.getError(result).code == 10){
				UiHelper.toast(this, "您的帐户在其他地方登录，请确保帐户安全，并重新登录");
				Config.setLogoutStatus(this);
				Intent intent = new Intent(this, LoginActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		}
	}

}
