/*
 * Downloads the current user's diet records (FoodContent) and stores them, saving their pictures
 * as local files. go() resolves a time window, then calls reqDietData, which sends the request
 * through Net.requestDietData with the user's uid as patient_uid. On success the "content" array
 * is passed as text to handleResult in an AsyncTask. handleResult saves each picture as a file,
 * joins the file paths into thumbPicFiles with "#", createOrUpdates each record and notifies
 * listeners once.
 */
package com.elvarix.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.elvarix.config.Config;
import com.elvarix.model.db.FoodContent;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.FileUtil;
import com.elvarix.utils.ImgUtil;
import com.elvarix.utils.Lg;

import java.io.File;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadDietReportWork {
	private Context mContext = null;
	private String pid;
	private long from_time;
	private long to_time;
	
	public DownloadDietReportWork(Context context) {
		this.mContext = context;
	}

	public void go(long timeFrom, long timeTo) {

		// A negative argument selects the default. For example, go(-1, -1) gives from = the
		// selected date's millis and to = from + 86400000 (24 hours later).
		from_time = timeFrom >= 0 ? timeFrom : Config.getSelectedDate().getTimeInMillis();
		to_time = timeTo >= 0 ? timeTo : from_time + 86400000L;
		Log.d("food", "download ExamineDietService.size() from = " + from_time + " " +  to_time);

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(to_time);
		// Only the date is kept, with the time fixed at 00:00:00, so the window has day precision.
		final String dateTo = String.format("%4d-%02d-%02d 00:00:00", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
		cal.setTimeInMillis(from_time);
		final String dateFrom = String.format("%4d-%02d-%02d 00:00:00", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));

		reqDietData();
	}
	
	private void reqDietData() {
		final int type = 70;
		// This local pid shadows the field and takes its value from DuidUtil.getDuid().
		final String pid = DuidUtil.getDuid();
		final String token = Config.getToken();
		final String version = Config.getVersion();
		final Map<String, String> data = new HashMap<String, String>();
		data.put("patient_uid", Config.getUid());
		Net.requestDietData(mContext, type, version, pid, token, data, new Net.JsonCallback() {
			
			@Override
			public void onSuccess(JsonObject json) {
				final JsonArray ja = json.get("content").getAsJsonArray();
				if(ja != null) {
		    		// handleResult decodes images and writes to the database, so it runs in the
		    		// background.
		    		new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							handleResult(ja.toString());
							return null;
						}
		    		}.execute();
				} else {
					Lg.i("there is no diet content responsed...");
				}
			}
		});
	}

	public void handleResult(String result) {
		Gson gson = new Gson();
		// result is the JSON text of the "content" array, so it is read as a list; an empty list
		// goes to the else branch and nothing is notified.
		List<FoodContent> fcList = gson.fromJson(result, new TypeToken<List<FoodContent>>(){}.getType());
		if(fcList != null && fcList.size() > 0) {
			Log.d("food", "食物 :" + result);
			for (FoodContent fc : fcList) {
				if(fc.picture != null && fc.picture.size() > 0) {
					for (int i = 0; i < fc.picture.size(); i++) {
						try {
							// A failure on one picture is swallowed; that picture gets no file,
							// and the remaining pictures are still processed.
							Bitmap temp = ImgUtil.stringToBitmap(fc.picture.get(i).image);
							File file = FileUtil.saveLowQualtyImageFile(temp);	// 得先保存才能“拿到这张照片所在的地址
							// The bitmap is recycled only after the file is written from it,
							// releasing its pixel memory.
							temp.recycle();
							// Paths join with "#"; two pictures saved as a and b give "a#b", added
							// after any value the record already holds.
							if(fc.thumbPicFiles == null) {
								fc.thumbPicFiles = file.toString();
							} else {
								fc.thumbPicFiles += "#" + file.toString();
							}
						} catch (Exception e) {
						}
					}
				}
				Log.d("food", "食物 ：" + fc.getEat_time() + " " + fc.getName() + " 图片个数= " + fc.images.size() + " : " + fc.picture.size() + " 文件地址 " + fc.thumbPicFiles);
				
				fc.setEat_time(fc.getEat_time());
				try {
					if(!Config.getDatabaseHelper(mContext).getFoodContentDao().idExists(fc.uid)) {
						fc.setEat_time(fc.getEat_time());
					}
					// A SQLException for one record is printed, and the loop continues with the
					// next.
					Config.getDatabaseHelper(mContext).getFoodContentDao().createOrUpdate(fc); // 保存新增饮食
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			Config.notifyEventsChanged();
		} else {
			Lg.i("there is no diet data responsed...");
		}
	}
}
