/*
 * Downloads events for a time window and merges them into the local database. onStartCommand
 * builds the window from intent extras, falling back to the day of Config's selected date. It then
 * calls DataExchangeUtil.downloadEvent with this service as the callback. OnReceivedData passes
 * the reply to an AsyncTask, so handleResult parses it and writes to the database off the main
 * thread. handleResult stores continuous glucose items directly; other events are inserted, merged
 * with a similar local event, or updated, and listeners are notified once at the end.
 */
package com.elvarix.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elvarix.act.LoginActivity;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.db.ContinuousGlucose;
import com.elvarix.model.db.DataUploadRecord;
import com.elvarix.model.db.EventZion;
import com.elvarix.model.interface_model.EventPullDown;
import com.elvarix.utils.AlarmUtil;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.OnReceivedDataFromHttpUtil;
import com.elvarix.utils.TimeUtil;
import com.elvarix.utils.Utils;

import java.sql.SQLException;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadEventService extends Service implements OnReceivedDataFromHttpUtil{
	/**
	 * Keys for the window bounds, either as milliseconds or as ready-made strings; a non-empty
	 * FROMSTRING overrides the long bounds.
	 */
	public static final String FROMLONG="from_long";
	public static final String FROMSTRING="from_String_in_yyyy-MM-dd hh:mm:ss";
	public static final String TOLONG="to_long";
	public static final String TOSTRING="to_String_in_yyyy-MM-dd hh:mm:ss";
	private long from_time;
	private long to_time;
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("tg", "DownloadEventService.onCreate()");
	}
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Log.d("login", " "+intent+" selectedDate = "+Config.getSelectedDate());
		if (intent != null){
			// With no extras, from is the start of the selected day and to is 86,400,000 ms,
			// exactly one day, later.
			from_time=intent.getLongExtra(FROMLONG, TimeUtil.getStartOfADay(Config.getSelectedDate()));
			to_time=intent.getLongExtra(TOLONG,from_time+86400000L);
			Log.d("event", "download event.size() from = "+from_time+" "+to_time);
			Calendar cal=Calendar.getInstance();
			cal.setTimeInMillis(to_time);
			// Calendar months start at 0, hence the +1 (MONTH 2 prints as 03); HOUR_OF_DAY gives a
			// 24-hour clock, matching the HH pattern used when parsing below.
			String dateTo=String.format("%4d-%02d-%02d %02d:%02d:%02d", cal.get(Calendar.YEAR),cal.get(Calendar.MONTH)+1,cal.get(Calendar.DAY_OF_MONTH),cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE),cal.get(Calendar.SECOND));
			cal.setTimeInMillis(from_time);
			String dateFrom=String.format("%4d-%02d-%02d %02d:%02d:%02d", cal.get(Calendar.YEAR),cal.get(Calendar.MONTH)+1,cal.get(Calendar.DAY_OF_MONTH),cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE),cal.get(Calendar.SECOND));
			// Only FROMSTRING is tested; when it is non-empty, both bounds are taken from the
			// caller's strings.
			if(intent.getStringExtra(FROMSTRING)!=null && intent.getStringExtra(FROMSTRING).length()>0){
				dateFrom= intent.getStringExtra(FROMSTRING);
				dateTo= intent.getStringExtra(TOSTRING);
			}
			Log.d("tg", "DownloadEventService.start at = "+System.currentTimeMillis()/1000);
			DataExchangeUtil.downloadEvent(this, Config.getVersion(),
					Config.getToken(),
					dateFrom,
					dateTo,
					true);
		}
		// After the process is killed, the intent is redelivered and the download runs again.
		return START_REDELIVER_INTENT;
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	@Override
	public void OnReceivedData(final String result) {
		Log.d("tag", "DownloadEventService.OnReceivedData"+result);
		// Moves JSON parsing and database writes to a background thread.
		new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				handleResult(result);
				return null;
			}
		}.execute();
		
	}
	public void handleResult(String result){
		EventPullDown eventPu = new Gson().fromJson(result,
				new TypeToken<EventPullDown>() {
				}.getType());
		// On a token error the user is logged out and sent to login, but parsing of this result
		// continues below.
		if (DataExchangeUtil.isTokenError(result)) {//token过期
			UiHelper.toast(this, "您的帐户在其他地方登录，请确保帐户安全，并重新登录");
			Config.setLogoutStatus(this);
			Intent intent = new Intent(this,LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		JSONArray eventArray = new JSONArray();
		try {
			JSONObject json = new JSONObject(result);
			// getJSONArray throws when "dataDownload" is missing; the catch below then skips
			// storing and notifying.
			eventArray = json.getJSONArray("dataDownload");
			if (eventArray != null && eventArray.length() > 0) {
				for (int i = 0; i < eventArray.length(); i++) {
					JSONObject elem=eventArray.getJSONObject(i);
					// Items with type 211 are parsed from their content as ContinuousGlucose,
					// tagged with the current uid and the item's duid, and upserted by
					// createOrUpdate.
					if(elem.getInt("type")==211){
						JSONObject content = elem.getJSONObject("content");
						ContinuousGlucose cgl=new Gson().fromJson(content.toString(), ContinuousGlucose.class);
						cgl.uid=Config.getUid();
						cgl.setDoneTimeStr(cgl.getDoneTimeStr());
						cgl.duid=elem.getString("duid");
						Config.getDatabaseHelper(this).getContinuousGlucoseDao().createOrUpdate(cgl);
					}
					else{
						EventZion event=new Gson().fromJson(elem.toString(), EventZion.class);
						event.uid=Config.getUid();
						// Due and done strings are converted to milliseconds with the "yyyy-MM-dd
						// HH:mm:ss" pattern; a null time is left unconverted.
						if(event.content.getDueTime()!=null)
							event.content.setDueTimeLong(Utils.stringToLong("yyyy-MM-dd HH:mm:ss", event.content.getDueTime()));
						if(event.content.getDoneTime()!=null)
							event.content.setDoneTimeLong(Utils.stringToLong("yyyy-MM-dd HH:mm:ss", event.content.getDoneTime()));
						Log.d("eventservice", new Gson().toJson(event));
						// For an unknown duid, a similar local event is looked for. With no match,
						// the download is saved as is. With a match, the local plan info is copied
						// in, the local event is replaced, and the new duid is queued for upload.
						// A known duid is simply updated.
						if(!Config.getDatabaseHelper(this).getEventZionDao().idExists(event.duid)){
							EventZion e=DataExchangeUtil.getSimilarEvent(this,event);
							if(e==null){
								AlarmUtil.saveEventToDB(event, this);
							}
							else{
								Log.d("eventservice", "合并同一个类似事件");
								mergePlanInfo(e,event);
								AlarmUtil.delEventFromDB(e,Config.getDatabaseHelper(this));
								AlarmUtil.saveEventToDB(event, this);
								DataUploadRecord up=new DataUploadRecord();
								up.duid=event.duid;
								up.uid=event.uid;
								up.type=event.type;
								Config.getDatabaseHelper(this).getDataUploadRecordDao().createOrUpdate(up);
								DataExchangeUtil.startUploadDataCenterService();
							}
						}
						else{
							Log.d("eventservice", "更新event "+new Gson().toJson(event));
							AlarmUtil.updateEventToDB(event, this);
						}
					}
				}
				// Runs once per non-empty array; an exception midway skips it, though items
				// already written stay stored.
				Config.notifyEventsChanged();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}				
	}
	//合并下载事件与系统建议事件
	public static void mergePlanInfo(EventZion from,EventZion to){
		to.uid=from.uid;
		to.planId=from.planId;
		to.type=from.type;
		to.content.measure_time=from.content.measure_time;
		to.content.setDueTimeStr(from.content.getDueTime());
	}
}
