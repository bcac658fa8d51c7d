/*
 * Downloads examination reports for a date range and stores each one locally. onStart reads the
 * range from the intent, turns both ends into midnight date strings and requests eight report
 * tags, passing this service as the callback, so the reply arrives in OnReceivedData. Glycated
 * hemoglobin and weight results become EventZion rows, inserted or updated by duid. Every other
 * tag becomes a CheckPicReport row, written only when no row with the same unique_identifier
 * exists yet. A failed reply with error code 10 logs the user out and opens LoginActivity.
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
import com.elvarix.model.db.CheckPicReport;
import com.elvarix.model.db.EventZion;
import com.elvarix.model.interface_model.ExamineReportContent;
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

public class DownloadExamineReportService extends Service implements OnReceivedDataFromHttpUtil{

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
		Log.d("examine", "DownloadExamineReportService.onCreate()");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		if(intent != null){
			// Without a from_time extra the range starts at the date selected in Config.
			from_time = intent.getLongExtra("from_time", Config.getSelectedDate().getTimeInMillis());
			// Without a to_time extra the range spans one day: 24*3600*1000 = 86,400,000 ms after
			// from_time.
			to_time = intent.getLongExtra("to_time", from_time + 24*3600*1000);
			Log.d("examine", "download ExamineReportService.size() from = "+from_time + " " + to_time);
			String dateTo ,dateFrom;
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(to_time);		
			// Calendar.MONTH is zero-based, hence the +1: a month value of 2 prints as 03. The
			// time of day is dropped, so both bounds fall on midnight.
			dateTo = String.format("%4d-%02d-%02d 00:00:00", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1,cal.get(Calendar.DAY_OF_MONTH));
			cal.setTimeInMillis(from_time);
			dateFrom = String.format("%4d-%02d-%02d 00:00:00", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH));
			pid = DuidUtil.getPid();
			// Only these eight tags are requested; the reply is split on the first two of them
			// below.
			String tags[] = new String[]{
				"GlycatedHemoglobins",
				"Weight",
				"BloodRoutine",
				"UrineRoutine",
				"LiverFunction",
				"Electrocardiogram",
				"Fundoscopy",
				"Foot"
			};
			DataExchangeUtil.pullExaminReport(this, Config.getVersion(), pid, Config.getToken(), Config.getUid(), dateFrom, dateTo,tags);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void OnReceivedData(String result) {
		Log.d("examine", "DownloadExamineReportService.OnReceivedData"+result);
		// The try wraps the whole loop, so a JSONException on one entry, such as a missing tag or
		// examine_time, also skips every entry after it.
		if(DataExchangeUtil.isResultSuccess(result)){
		try {
			JSONObject json = new JSONObject(result);
			JSONArray examines = json.getJSONArray("content");
			for(int i = 0; i < examines.length(); i++){
				JSONObject e = examines.getJSONObject(i);	
				Log.d("examine", "ExamineReport = "+e.toString());
				ExamineReportContent examineContent = new ExamineReportContent();
				examineContent.unique_identifier = e.getString("unique_identifier");
				examineContent.uid = Config.getUid();
				examineContent.tag = e.getString("tag");
				// When float_result is absent, data is left unset.
				if(e.has("float_result"))
					examineContent.data = e.getString("float_result");
				// Image URLs are joined with a trailing '#' after each one: two images a and b
				// give "a#b#"; no images give "".
				String picUrl = "";
				if(e.has("images")){
					JSONArray images = e.getJSONArray("images");
					for(int j = 0; j < images.length(); j++){
						String url = images.getJSONObject(j).getString("image_url");
						picUrl = picUrl + url + "#";
					}					
				}
				
				examineContent.examine_time = e.getString("examine_time");
				
				// Tags are compared ignoring case.
				if(examineContent.tag.equalsIgnoreCase("GlycatedHemoglobins")
						|| examineContent.tag.equalsIgnoreCase("Weight")){
					//保存在event表中，修改
					EventZion event = Utils.FormEvenzionFromDataReportContent(examineContent);
					Log.d("examine", new Gson().toJson(event));
					try {
						// Checking duid first makes a repeated download refresh the existing event
						// instead of adding a second one.
						if(!Config.getDatabaseHelper(this).getEventZionDao().idExists(event.duid)){
							AlarmUtil.saveEventToDB(event, this);
						}else{
							AlarmUtil.updateEventToDB(event, this);
						}						
					} catch (SQLException e1) {
						e1.printStackTrace();
					}
				}else{
					//保存在CheckPicReport中
					try {
						Log.d("examine", examineContent.tag+" "+"是否在数据库中"+Config.getDatabaseHelper(this).getCheckPicReportDao().queryForEq("unique_identifier", examineContent.unique_identifier));
						// A report already stored under this unique_identifier is left as it is,
						// so later changes on the server are not copied over it.
						if(Config.getDatabaseHelper(this).getCheckPicReportDao().queryForEq("unique_identifier", examineContent.unique_identifier).size() <= 0){//不存在	
						CheckPicReport picReport = new CheckPicReport();
						picReport.uid = Config.getUid();
						picReport.unique_identifier = examineContent.unique_identifier;
						picReport.checkDate = examineContent.examine_time;
						picReport.checkName = ExamineReportContent.getZhNameByTag(examineContent.tag);
						picReport.checkTag = examineContent.tag;
						picReport.picUrl = picUrl;
						Log.d("examine", "图片格式的报告 = "+new Gson().toJson(picReport));
							Config.getDatabaseHelper(this).getCheckPicReportDao().createOrUpdate(picReport);
						}
					} catch (SQLException e10) {
						e10.printStackTrace();
					}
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
