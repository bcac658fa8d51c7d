/*
 * Pulls the plans that the server lists as in progress, matches them against the local plan table,
 * and handles replies to the execute-type change requests it sends. Both kinds of reply arrive in
 * OnReceivedData and are told apart by request id: a reply carrying pullGoingPid is the pull, and
 * any other is treated as a change reply. A change reply is accepted only when its id matches the
 * one stored in acceptPlanPids for that plan uid. Plans that are started get saved locally,
 * scheduled through AlarmUtil.startPlanWhole, and, for type 2, announced with
 * Config.notifyPlansChanged.
 */
package com.elvarix.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.Gson;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.db.Plan_Whole;
import com.elvarix.utils.AlarmUtil;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.OnReceivedDataFromHttpUtil;
import com.elvarix.utils.Utils;

import java.sql.SQLException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadPlanService extends Service implements OnReceivedDataFromHttpUtil{

	/**
	 * Request id of the latest pull. A later onStart replaces it, so a reply to an earlier pull
	 * falls into the change-reply branch.
	 */
	private String pullGoingPid;
	/**
	 * Maps plan uid to the id of the last change request sent for it; a new put for the same uid
	 * replaces the old id, so only the latest reply is accepted.
	 */
	private JSONObject acceptPlanPids = new JSONObject();//我接受的改变状态计划的PID, 防止别的请求在这反悔回来。
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("plan", "DownloadPlanService.onCreate()");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		pullGoingPid = DuidUtil.getPid();
		DataExchangeUtil.pullGoingPlan(this, Config.getVersion(), pullGoingPid, Config.getToken(), Config.getUid());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void OnReceivedData(String result) {
		if(DataExchangeUtil.isResultSuccess(result)){
			//应该是从服务器上拉取了计划,再改变请求的状态是返回。需要 1 判断 pid 对应的是什么请求，两加个pid标识
			if(DataExchangeUtil.getPid(result).equalsIgnoreCase(pullGoingPid)){
				//从服务器上拉取正在执行计划，要对执行中的计划进行处理
				List<Plan_Whole> plans = DataExchangeUtil.getPlanFromPull(result);
				for(Plan_Whole plan : plans){
					// A type 2 plan starts now: it becomes type 0, is saved, and a change request
					// tells the server the new type.
					if(2 == plan.execute_type.intValue()){
						//当前时间开始
						plan.setStart_time_long(System.currentTimeMillis());
						plan.execute_type = 0;						
						AlarmUtil.savePlanToDB(plan, this);
						String pid = DuidUtil.getPid();
						try {
							// The id is stored before the request is sent, so the reply can be
							// matched below.
							acceptPlanPids.put(plan.uid, pid);
						} catch (JSONException e2) {
							e2.printStackTrace();
						}
						DataExchangeUtil.changePlanExecuteType(this, Config.getVersion(), pid, Config.getToken(), Config.getUid(), plan.uid, plan.execute_type);
						AlarmUtil.startPlanWhole(plan,this);
						Config.notifyPlansChanged();
					}else if(plan.execute_type.intValue() == 0){
						//计划在服务器上是正在执行状态
						try {
							// The local copy is looked up by plan uid.
							Plan_Whole planLocal = Config.getDatabaseHelper(this).getPlanWholeDao().queryForId(plan.uid);
							Log.d("plan", "DownloadPlanService, 该计划在服务器上正在执行 服务器上 "+new Gson().toJson(plan));
							Log.d("plan", "DownloadPlanService, 该计划在服务器上正在执行 本地           "+new Gson().toJson(planLocal));
							
							//在服务器上为正在执行，在本地没有该计划，计划开始，并开始闹钟
							if(planLocal == null){
								Log.d("plan", "DownloadPlanService, 该计划在服务器上正在执行，本地没有该计划");
								// A missing start time defaults to midnight today before it is
								// converted to milliseconds.
								if(plan.start_time == null){
									plan.start_time = Utils.getTodayString() + " 00:00:00";
								}
								plan.setStart_time_long(Utils.stringToLong(plan.start_time));
								
								AlarmUtil.savePlanToDB(plan, this);
								AlarmUtil.startPlanWhole(plan, this);
								Log.d("plan","开始该计划");
							}else if(planLocal.execute_type != plan.execute_type){
								//在服务器上为正在执行，在本地有该计划，但计划状态不是正在执行。
								Log.d("plan", "DownloadPlanService, 该计划在服务器上正在执行，本地有该计划，但计划状态不是正在执行");
								// When the server gives no start or execute time, the current time
								// is used instead.
								if(plan.getStart_time() != null){
									planLocal.setStart_time_long(Utils.stringToLong(plan.getStart_time()));
								}else{
									planLocal.setStart_time_long(System.currentTimeMillis());
								}
								
								if(plan.getExecute_time() != null){
									planLocal.setExecute_time_long(Utils.stringToLong(plan.getExecute_time()));
								}else{
									planLocal.setExecute_time_long(System.currentTimeMillis());
								}

								planLocal.execute_type = plan.execute_type;
								Config.getDatabaseHelper(this).getPlanWholeDao().update(planLocal);
								AlarmUtil.startPlanWhole(planLocal, this);								
							}
							Log.d("plan", "DownloadPlanService, 该计划在服务器上正在执行，本地有该计划，但计划状态正在执行 = ");
						} catch (SQLException e) {
							// On a database error the server copy is still scheduled, without
							// being saved locally.
							AlarmUtil.startPlanWhole(plan, this);
							e.printStackTrace();
						}						
					}
				}
			}else{
				//改变计划状态成功  !!!要判断  不是别的请求 , 用plan的uid作标识 
				String pid = null;
				try {
					// getString throws when the uid has no stored id; pid then stays null and the
					// reply is only logged.
					pid = acceptPlanPids.getString(DataExchangeUtil.getPlanUidFromChangePlanExecuteType(result));
				} catch (JSONException e1) {//为空。
					e1.printStackTrace();
				}	
				if(pid != null && DataExchangeUtil.getPid(result).equalsIgnoreCase(pid)){
					try {
						Plan_Whole p = Config.getDatabaseHelper(this).getPlanWholeDao().queryForId(DataExchangeUtil.getPlanUidFromChangePlanExecuteType(result));
						// The local row takes the execute type sent back in the reply.
						p.execute_type = DataExchangeUtil.getExecuteTypeFromChangePlanExecuteType(result);
						Config.getDatabaseHelper(this).getPlanWholeDao().update(p);
					} catch (SQLException e) {
						e.printStackTrace();
					}				
				}else{
					Log.d("plan", "改变计划状态未成功");
				}		
			}
		}else{
			// Every failed reply, whether for a pull or a change, shows the server's error
			// description.
			UiHelper.toast(this, DataExchangeUtil.getError(result).description);
		}	
	}

}
