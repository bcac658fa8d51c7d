/*
 * Pulls meals for a given update time and saves them locally. go() sends the query with this
 * object as the callback, and OnReceivedData runs handleResult on an AsyncTask. Each meal has its
 * images started downloading to new local files and its foods looked up by duid. It then replaces
 * any stored meal with the same duid. Afterwards the meal update time is recorded and event
 * listeners are notified.
 */
package com.elvarix.net;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.ion.Ion;
import com.elvarix.act.LoginActivity;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.db.DataUpdateRecord;
import com.elvarix.model.db.Food;
import com.elvarix.model.db.Meal;
import com.elvarix.model.db.MealItem;
import com.elvarix.model.interface_model.ErrorMessage;
import com.elvarix.model.interface_model.PicReportImage;
import com.elvarix.utils.AlarmUtil;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.FileUtil;
import com.elvarix.utils.OnReceivedDataFromHttpUtil;
import com.elvarix.utils.TimeUtil;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadMealWork implements OnReceivedDataFromHttpUtil {

	
	private Context mContext = null;
	
	private String pid; 
	/**
	 * Passed unchanged to queryMeal.
	 */
	private String update_time;
	
	
	public DownloadMealWork(Context context,String update_time){
		mContext = context;
		this.update_time = update_time;
	}
	
	
	public void go(){ 
		pid = DuidUtil.getPid();
		DataExchangeUtil.queryMeal(this, Config.getVersion(), pid, Config.getToken(), update_time); 
	}  

	@Override
	public void OnReceivedData(final String result) {
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				handleResult(result);
				return null;
			}
		}.execute();
	}
	
	public void handleResult(String result){
		
		ErrorMessage error = DataExchangeUtil.getError(result);
		// Error 404 shows the server's description and stops, and 10 forces a logout. Any other
		// error, or none, falls through to parsing.
		if(error!=null){
			if(error.code == 404){
				UiHelper.toast(mContext, error.description);
				return;
			}else if(error.code == 10){
				UiHelper.toast(mContext, "您的帐户在其他地方登录，请确保帐户安全，并重新登录");
				//退出登录的操作在这里执行
				Config.setLogoutStatus(mContext);
				Intent _intent = new Intent(mContext,LoginActivity.class);
				_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(_intent);
				return;
			}
		}
		
		try {
			JSONObject object = new JSONObject(result);
			List<Meal> meals = new Gson().fromJson(object.getString("content"), new TypeToken<List<Meal>>(){}.getType());
			if(meals==null){
				// A null content list becomes empty, so the loop is skipped but the update record
				// and the notification still happen.
				meals = new LinkedList<Meal>();
			}
			
			for(Meal meal:meals){
				meal.isDeleted = false;
				meal.setEat_time(meal.eat_time);
				meal.uid = Config.getUid();
				
				List<String> fileNames = new LinkedList<String>();
				if(meal.images!=null){
					meal.thumbPicFiles = null;
					// picFileUrls keeps the remote images as JSON, while thumbPicFiles keeps the
					// local file paths as a JSON array.
					meal.picFileUrls = new Gson().toJson(meal.images);
					
					for(PicReportImage image:meal.images){
						try {
							File file = FileUtil.generatePicFile();
							// Ion starts the download asynchronously, and the path is recorded
							// without waiting for it. An exception for one image drops only that
							// image's path.
							Ion.with(mContext)
									  .load(image.image) 
									  .write(file);
							fileNames.add(file.toString());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					
				}
				// With no images this stores an empty JSON array, "[]".
				meal.thumbPicFiles = new Gson().toJson(fileNames);
				//准备，拉取food数据
				for(MealItem mi:meal.getFood()){
					// The return value is unused; the call is made for each food duid of the meal.
					Food.getFoodFromDuid(mi.food_duid);
				} 
				
				
				Meal mealLocal = Config.getDatabaseHelper(Config.getApplicationContext()).getMealDao().queryForId(meal.duid);
				if(mealLocal==null){
					AlarmUtil.saveOrUpdateMeal(meal);
				}else{
					// An existing local meal is deleted and then saved again, not updated in
					// place.
					AlarmUtil.deleteMealInDB(mealLocal);
					AlarmUtil.saveOrUpdateMeal(meal);
				}  
			}
			
			
			// Recorded only when the whole list is processed without an exception.
			DataUpdateRecord.setDataTypeUpdate(Meal.class, TimeUtil.getYYYYMMDDHHmmss(System.currentTimeMillis()));
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs even after a parse failure or an early stop, so listeners are told in every case
		// except the 404 and logout returns.
		Config.notifyEventsChanged();
		
		
	}
	

}
