/*
 * Downloads continuous glucose readings for a time window and stores them in the local database.
 * go() turns the window into two "yyyy-MM-dd HH:mm:ss" strings and asks DataExchangeUtil to pull
 * that range, with this object as the callback. It also records the window's end under a fresh pid
 * in mPidToUpdateTime. OnReceivedData passes the response to handleResult on a new thread.
 * handleResult reads pid as the most recent go call left it, saves the readings, stores that end
 * time as the ContinuousGlucose update time and notifies listeners only when a row was newly
 * created.
 */
package com.elvarix.net;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elvarix.act.LoginActivity;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.db.ContinuousGlucose;
import com.elvarix.model.db.DataUpdateRecord;
import com.elvarix.model.interface_model.EventPullDown;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.OnReceivedDataFromHttpUtil;
import com.elvarix.utils.TimeUtil;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadContinunosGlucoseWork implements OnReceivedDataFromHttpUtil {
	private Context mContext = null;
	private String pid;
	/**
	 * Maps a request pid to the dateTo string sent with it; go puts the entry and handleResult
	 * removes it when it stores the update time.
	 */
	private Map<String, String> mPidToUpdateTime = new HashMap<String, String>();
	private String update_time;
	
	public DownloadContinunosGlucoseWork(Context context) {
		this.mContext = context;
	}
	
	public DownloadContinunosGlucoseWork(Context context, String update_time) {
		this.mContext = context;
		this.update_time = update_time;
	}

	public void go() {
		// update_time is set only by the two-argument constructor, so this overload relies on that
		// constructor.
		long from_time = TimeUtil.getLongFromYYYYMMDDHHmmss(update_time);
		long to_time = System.currentTimeMillis();
		// 3 * 60 * 1000 = 180000 ms; for example, an update_time two minutes old gives a
		// difference of about 120000, so no request is made.
		if ((to_time - from_time) > 3 * 60 * 1000) {	// 小于3分钟的数据,不取新的
			go(from_time, to_time);
		}
	}
	
	public void go(long from_time, long to_time) {
		pid = DuidUtil.getPid();

		Log.d("DCGW", "DownloadContinunosGlucoseWork() from = d" + from_time + " " +  to_time);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(to_time);
		// Calendar.MONTH counts from 0, hence the +1; a January timestamp gives month index 0 and
		// prints "01".
		final String dateTo = String.format("%4d-%02d-%02d %02d:%02d:%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
		cal.setTimeInMillis(from_time);
		final String dateFrom = String.format("%4d-%02d-%02d %02d:%02d:%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
		Log.d("DCGW", "DownloadContinunosGlucoseWork() from = " + dateFrom + " " +  dateTo);

		DataExchangeUtil.pullContinunosGlucose(this, Config.getVersion(), Config.getToken(), dateFrom, dateTo, true);
		// The window's end is kept so that, once the response is handled, the next pull can start
		// from it.
		mPidToUpdateTime.put(pid, dateTo);
	}

	@Override
	public void OnReceivedData(final String result) {
		// handleResult writes to the database, so it runs on its own thread rather than on the
		// thread that delivers the callback.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				handleResult(result);
			}
		}).start();
	}

	public void handleResult(String result) {
		Log.i("DCGW", "DCGW:" + result);
		Gson gson = new Gson();

		EventPullDown ed = gson.fromJson(result, new TypeToken<EventPullDown>() {
		}.getType());
		// On a token error the session is cleared and LoginActivity is opened;
		// FLAG_ACTIVITY_NEW_TASK is needed because mContext need not be an Activity. Execution
		// still falls through to the success check.
		if (DataExchangeUtil.isTokenError(result)) {
			UiHelper.toast(
					mContext,
					"您的帐户在其他地方登录，请确保帐户安全，并重新登录");
			Config.setLogoutStatus(mContext);
			Intent intent = new Intent(mContext, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}

		if (DataExchangeUtil.isResultSuccess(result)) {
			JSONArray eventArray = new JSONArray();
			boolean added = false;

			try {
				
				JSONObject obj = new JSONObject(result);
				// A missing "dataDownload" key throws JSONException, which skips the update-time
				// step below.
				eventArray = obj.getJSONArray("dataDownload");
				if (eventArray != null && eventArray.length() > 0) {
					for (int i = 0; i < eventArray.length(); i++) {
						JSONObject elem = eventArray.getJSONObject(i);
						JSONObject j_cgl = elem.getJSONObject("content");
						ContinuousGlucose cgl = gson.fromJson(j_cgl.toString(), ContinuousGlucose.class);
						cgl.uid = Config.getUid();
						cgl.setDoneTimeStr(cgl.getDoneTimeStr());
						cgl.duid = elem.getString("duid");
						// Only readings whose referglu is 0 are stored; any other reading is
						// dropped.
						if (cgl.referglu == 0) {
							// isCreated is true only for a new row, so added stays false when
							// every reading merely updates an existing one.
							added |= Config.getDatabaseHelper(mContext).getContinuousGlucoseDao().createOrUpdate(cgl).isCreated(); // 保存新增持续血糖测量
						}
					}
				} 
				// Inside the try, so the update time advances only when every reading was parsed
				// and saved; otherwise the next pull asks for the same window again.
				DataUpdateRecord.setDataTypeUpdate(ContinuousGlucose.class,
						mPidToUpdateTime.remove(pid));
			} catch (JSONException e1) {
				e1.printStackTrace();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			if (added) {
				Config.notifyEventsChanged();
			}
		}
	} 
}
