/*
 * Pulls the current user's diet records from the server and stores each as a FoodContent row,
 * writing any attached pictures to image files. onStart reads the optional from_time and to_time
 * extras and then calls reqDietData. That method sends the request through Net.requestDietData
 * with an inline callback. The callback decodes the content array, saves each record's pictures,
 * creates or updates the record in the FoodContent table, and finally sends one change
 * notification. OnReceivedData only logs, because the data arrives through the Net callback.
 */
package com.elvarix.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.elvarix.config.Config;
import com.elvarix.model.db.FoodContent;
import com.elvarix.net.Net;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.FileUtil;
import com.elvarix.utils.ImgUtil;
import com.elvarix.utils.Lg;
import com.elvarix.utils.OnReceivedDataFromHttpUtil;

import java.io.File;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 从服务器拉取 饮食记录
 *
 * 使用 请发送intent，包含
 * intent.putExtra("from_time",...);
 * intent.putExtra("to_time",...);
 *
 */
public class DownloadDietReportService extends Service implements OnReceivedDataFromHttpUtil {

    /**
     * Time range in milliseconds, filled in by onStart from the intent extras.
     */
    private long from_time;
    private long to_time;
    private String pid;
    
	public DownloadDietReportService() {
 	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("food", "DownloadDietReportService.onCreate()");
	}

	@Override
	public void onStart(Intent intent, int startId) {
	   // Android can pass a null intent when it restarts a service, and in that case nothing is
	   // requested.
	   if(intent!=null)
       {
    	   from_time = intent.getLongExtra("from_time", Config.getSelectedDate().getTimeInMillis());
    	   // Without extras, the range is the selected date through one day later. For example,
    	   // 24*3600*1000 = 86,400,000 ms is added to from_time.
    	   to_time = intent.getLongExtra("to_time", from_time + 24*3600*1000);
    	  
    	   Log.d("food", "download ExamineDietService.size() from = "+ from_time + " " + to_time);
    	
    	   Calendar cal = Calendar.getInstance();
    	   cal.setTimeInMillis(to_time);
    		        
           final String to_tag = String.format("%4d-%02d-%02d 00:00:00", cal.get(Calendar.YEAR), 1+cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		  
           cal.setTimeInMillis(from_time);
           final String from_tag = String.format("%4d-%02d-%02d 00:00:00", cal.get(Calendar.YEAR), 1+cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
           
         //调用网络获取数据
           reqDietData();
       } 
	}

	private void reqDietData()
	{
		 // The request carries the version, the device id from DuidUtil.getDuid, the token, and a
		 // parameter map holding only patient_uid.
		 int cmd = 70;
		 String pid = DuidUtil.getDuid();
		 String token = Config.getToken();
		 String version = Config.getVersion();
		 
		 Map<String, String> param = new HashMap<String, String>();
		 param.put("patient_uid", Config.getUid()); 	
		
		 Net.requestDietData(this, cmd, version, pid, token, param, new Net.JsonCallback(){

			@Override
			public void onSuccess(JsonObject json)
			{
				JsonArray ja = json.get("content").getAsJsonArray();
				if(ja!=null)
				{
					Gson gson = new Gson();
					// A TypeToken is needed because List<FoodContent> loses its element type at
					// runtime. Without it, Gson could not build FoodContent objects for the
					// elements.
					List<FoodContent> fcList = gson.fromJson(ja.toString(), new TypeToken<List<FoodContent>>(){}.getType());
					if(fcList!=null && fcList.size()>0){
						Log.d("food", "食物 个数："+fcList.size());
						for(FoodContent fc : fcList)
						{
							//bitmap 保存为文件
							if(fc.picture!=null && fc.picture.size()>0)
							{
								// Each picture's image string is decoded to a Bitmap and saved as
								// a low-quality file. The file paths are joined with "#", so two
								// pictures give "pathA#pathB", appended to any value already
								// present.
								for(int i=0; i<fc.picture.size(); i++){
									//bitmap 保存为文件
									Bitmap pic = ImgUtil.stringToBitmap(fc.picture.get(i).image);
										
									//保存图片
									File ff = FileUtil.saveLowQualtyImageFile(pic);
									
									//保存路径＋文件名
									if(fc.thumbPicFiles == null)
									{
										fc.thumbPicFiles = ff.toString();
									}
									else
									{
										fc.thumbPicFiles = fc.thumbPicFiles + "#" + ff.toString();
									}
								}
							}
							
							Log.d("food", "食物 ："+fc.getEat_time()+" "+fc.getName()+" 图片个数= " + fc.images.size()+" : "+fc.picture.size()+" 文件地址 " + fc.thumbPicFiles);
							
							//确保时间
							fc.setEat_time(fc.getEat_time());
							
							try {
								//若已经保存过，就不用更改 eatime
								if(!Config.getDatabaseHelper(DownloadDietReportService.this).getFoodContentDao().idExists(fc.uid))
								{
									fc.setEat_time(fc.getEat_time()); 	
								}
								// createOrUpdate inserts a new row or overwrites the row with the
								// same id. A SQLException is logged only for that record, and the
								// loop continues with the next one.
								Config.getDatabaseHelper(DownloadDietReportService.this).getFoodContentDao().createOrUpdate(fc);
							} catch (SQLException e) {
								e.printStackTrace();
							} 
						}
						 
						// Sent once after the whole list is processed, and only when the list is
						// non-empty.
						Config.notifyEventsChanged();
					}
					else Lg.i("there is no diet data responsed...");
				}
				else Lg.i("there is no diet content responsed..."); 
			} 
		 });
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The default implementation forwards each start to onStart, which starts the request.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void OnReceivedData(String input) {
		Log.d("food",  "DownloadDietReportService.OnReceivedData" + input); 
	}
}
