/*
 * Pulls the user's ongoing plans and reconciles them with the local plan table, and also handles
 * replies to plan status-change requests. go() records a request pid and sends the pull, and the
 * reply is processed on an AsyncTask. If a plan was added or started, listeners are notified
 * afterwards on the UI thread. A reply whose pid matches the pull is read as a plan list; any
 * other reply is matched against acceptPlanPids to apply a status change.
 */
package com.elvarix.net;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.db.Plan_Whole;
import com.elvarix.service.UpdateRandomPlanService;
import com.elvarix.utils.AlarmUtil;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.OnReceivedDataFromHttpUtil;
import com.elvarix.utils.Utils;

import java.sql.SQLException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadPlanWork implements OnReceivedDataFromHttpUtil {

	
	private Context mContext = null;
	
	/**
	 * The pid of the latest pull, compared with the reply's pid to tell a plan list apart from a
	 * status-change reply.
	 */
	private String pullGoingPid;
	/**
	 * Maps a plan uid to the pid of its status-change request; a reply is applied only when its
	 * pid matches the stored one.
	 */
	private JSONObject acceptPlanPids = new JSONObject();
	
	public DownloadPlanWork(Context context){
		mContext = context;
	}
	
	
	public void go(){
		
		pullGoingPid = DuidUtil.getPid();  
		DataExchangeUtil.pullGoingPlan(this, Config.getVersion(), pullGoingPid, Config.getToken(), Config.getUid());
	} 

	@Override
	public void OnReceivedData(final String result) {
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				handleResult(result);
				return null;
			}
			// The listeners redraw their screens, so they are told on the UI thread, once the plans are saved.
			protected void onPostExecute(Void nothing) {
				if (Config.getDoesHaveNewPlan()) Config.notifyPlansChanged();
			}
		}.execute();
	}
	
	public void handleResult(String result){
		if(DataExchangeUtil.isResultSuccess(result)){ 
			
					// The pid comparison ignores case.
					if(DataExchangeUtil.getPid(result).equalsIgnoreCase(pullGoingPid)){
						List<Plan_Whole> plans = DataExchangeUtil.getPlanFromPull(result); 
						 
						for(final Plan_Whole plan:plans){
							
							// For execute_type 2, the start time is set to now. The plan is saved
							// only if its uid is new, and an existing local plan is left
							// unchanged.
							if(2==plan.execute_type.intValue()){
								plan.setStart_time_long(System.currentTimeMillis());
								try {
									if(!Config.getDatabaseHelper(mContext).getPlanWholeDao().idExists(plan.uid)){
										AlarmUtil.savePlanToDB(plan, mContext);
										
										// A plan of type 3 with no template details starts
										// UpdateRandomPlanService with planId, and with fixed_uid
										// when one is present.
										if(plan.plan_template.plan_type.intValue()==3&&plan.plan_template.details.size()==0){
											Log.d("httputil", "downloadPlanWork 下拉随机模板");
											Intent intent = new Intent(mContext,UpdateRandomPlanService.class); 
											intent.putExtra("planId", plan.uid);
											if(plan.fixed_uid!=null)intent.putExtra("fixed_uid", plan.getFixedID());
											mContext.startService(intent);
										}
										Config.setDoesHaveNewPlan(true);
									}
								} catch (SQLException e) {
									e.printStackTrace();
								} 
							}else if(plan.execute_type.intValue()==0){
								
								// For execute_type 0, a plan missing locally is saved and started.
								// A local plan whose execute_type differs is moved to 0 and
								// restarted.
								Plan_Whole planLocal = null;
								try {
									planLocal = Config.getDatabaseHelper(mContext).getPlanWholeDao().queryForId(plan.uid);
									Log.d("plan","DownloadPlanService, 该计划在服务器上正在执行 服务器上 "+new Gson().toJson(plan));
									Log.d("plan","DownloadPlanService, 该计划在服务器上正在执行 本地           "+ new Gson().toJson(planLocal));
									if(planLocal==null){
										Log.d("plan","DownloadPlanService, 该计划在服务器上正在执行，本地没有该计划");
										if(plan.start_time == null){
											// A missing start defaults to today's midnight,
											// "<today> 00:00:00", which is then parsed with the
											// yyyy-MM-dd HH:mm:ss pattern.
											plan.start_time = Utils.getTodayString()+ " 00:00:00";
										}
										plan.setStart_time_long(Utils.stringToLong("yyyy-MM-dd HH:mm:ss", plan.start_time));
										AlarmUtil.savePlanToDB(plan, mContext);
										AlarmUtil.startPlanWhole(plan, mContext);
										Log.d("plan","开始该计划");
										Config.setDoesHaveNewPlan(true);
									}else{
										// Start and execute times come from the server strings
										// when present, or from now when absent. The row is then
										// updated and the plan started.
										if(planLocal.execute_type!=plan.execute_type){
											Log.d("plan","DownloadPlanService, 该计划在服务器上正在执行，本地有该计划，但计划状态不是正在执行");
											if(plan.getStart_time() != null){
												planLocal.setStart_time_long(Utils.stringToLong("yyyy-MM-dd HH:mm:ss", plan.getStart_time()));
											}else{
												planLocal.setStart_time_long(System.currentTimeMillis());
											}
											
											if(plan.getExecute_time() != null){
												planLocal.setExecute_time_long(Utils.stringToLong("yyyy-MM-dd HH:mm:ss", plan.getExecute_time()));
											}else{
												planLocal.setExecute_time_long(System.currentTimeMillis());
											}
											planLocal.execute_type = 0; 
											Config.getDatabaseHelper(mContext).getPlanWholeDao().update(planLocal);
											AlarmUtil.startPlanWhole(planLocal, mContext);
											Config.setDoesHaveNewPlan(true);
										}
									}
									Log.d("plan","DownloadPlanService, 该计划在服务器上正在执行，本地有该计划，但计划状态正在执行 = ");
								} catch (SQLException e) {
									// On a database error, the server's plan is still started even
									// though it was not saved.
									AlarmUtil.startPlanWhole(plan, mContext);
									e.printStackTrace();
								}
							} 
						}
					}else{
						// 处理改变计划状态请求的返回结果
						String pid = null;
						try {
							// An unknown plan uid throws JSONException, which leaves pid null, so
							// the reply is logged as an unsuccessful change.
							pid = acceptPlanPids.getString(DataExchangeUtil.getPlanUidFromChangePlanExecuteType(result));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if(pid!=null&&DataExchangeUtil.getPid(result).equalsIgnoreCase(pid)){
							try {
								Plan_Whole p = Config.getDatabaseHelper(mContext).getPlanWholeDao().queryForId(DataExchangeUtil.getPlanUidFromChangePlanExecuteType(result));
								// Copies the execute_type from the reply onto the stored plan and
								// saves it.
								p.execute_type = DataExchangeUtil.getExecuteTypeFromChangePlanExecuteType(result);
								Config.getDatabaseHelper(mContext).getPlanWholeDao().update(p);
							} catch (SQLException e) {
								e.printStackTrace();
							}
						}else{
							Log.d("plan","改变计划状态未成功");
						}
					}
							
		} 
		else { 
			// Any failed response shows the server's error description as a toast.
			UiHelper.toast(mContext, DataExchangeUtil.getError(result).description);
		}
	}
	

}
