/*
 * Downloads the medicine list once and stores it for the current user. go() sends the query only
 * while Config says the full list has not been pulled yet. The response is handled on a new
 * thread, where each medicine gets defaults and is created or updated, and then KnowledgeUtil
 * rebuilds its medicine maps. The pulled flag is set after any successful response, even if
 * handling stopped partway.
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
import com.elvarix.model.db.Medicine;
import com.elvarix.utils.AlarmUtil;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.KnowledgeUtil;
import com.elvarix.utils.OnReceivedDataFromHttpUtil;

import java.util.List;

import org.json.JSONObject;

public class DownloadMedicinesWork implements OnReceivedDataFromHttpUtil {

	
	private Context mContext = null;
	
	private String pid; 
	
	
	public DownloadMedicinesWork(Context context){
		mContext = context;
		

	}
	
	
	public void go(){
		
		if(!Config.getIsAllMedicineBriefPulled()){
			pid = DuidUtil.getPid();
			DataExchangeUtil.queryMedicines(this, Config.getVersion(), pid, Config.getToken(), 0, 10000, "","");
		}
		
		
	} 

	@Override
	public void OnReceivedData(final String result) {
		// Handling runs on a plain new thread rather than an AsyncTask.
		new Thread(new Runnable() {
			public void run() {
				handleResult(result);
			}
		}).start();
	}
	
	public void handleResult(String result){
		if(DataExchangeUtil.isResultSuccess(result)){
			try {
				JSONObject object = new JSONObject(result); 
				List<Medicine> medicines = new Gson().fromJson(object.getString("content"), new TypeToken<List<Medicine>>(){}.getType());
				Log.d("fuckmedi", medicines.size()+" 个药品");
				for(Medicine medicine:medicines){
					if(medicine.name.toLowerCase().indexOf("wangyue")>0){
						Log.d("fuckmedi",new Gson().toJson(medicine));
					}
					medicine.userUid = Config.getUid();
					if (medicine.generic_name == null)
					    medicine.generic_name = medicine.name;
					if(medicine.drug_use_unit==null){
						medicine.drug_use_unit = "U";
						medicine.drug_use_unit_code = 0;
					}

					if(medicine.name.toLowerCase().indexOf("wangyue")>0){
						Log.d("fuckmedi",new Gson().toJson(medicine));
					}
					
					// Each medicine is stored for the current user's uid set above.
					AlarmUtil.createOrUpdateMedicine(mContext, medicine);
					
				}	
				
				// The maps are rebuilt once after every medicine has been stored, so they see the
				// full list.
				KnowledgeUtil.initNameMedicineMap(mContext);
				KnowledgeUtil.addMedicineDuidToAllMedicineDose(mContext);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			// This is also set when an exception stopped the loop, so later calls to go() send no
			// request.
			Config.setIsAllMedicineBriefPulled(true);
		} 
		else { 
			// Only error code 10 is acted on, forcing a logout and opening LoginActivity.
			if(DataExchangeUtil.getError(result)!=null){
				if(DataExchangeUtil.getError(result).code == 10){
					UiHelper.toast(mContext, "您的帐户在其他地方登录，请确保帐户安全，并重新登录");
					//退出登录的操作在这里执行
					Config.setLogoutStatus(mContext);
					Intent _intent = new Intent(mContext,LoginActivity.class);
					_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(_intent);
				}
			}
		}
	}

}
