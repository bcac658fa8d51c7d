/*
 * Background worker that drains the current user's queue of pending DataUploadRecord rows and
 * turns each one into a server request through DataExchangeUtil. onHandleIntent loads the records
 * that are not yet in progress, oldest first, and flags each one as processing. It then branches
 * on the record's type code and, for most types, stores the request's pid in the shared pids map.
 * OnReceivedData receives a response string and uses its pid to find that record again. It then
 * deletes the record or re-queues it, and applies type-specific results such as units, foods, lab
 * reports or user settings to the local database and caches. Responses without a pid are read as
 * batch results for event uploads.
 */
package com.elvarix.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.stmt.QueryBuilder;
import com.koushikdutta.ion.Ion;
import com.tencent.weibo.sdk.android.component.sso.tools.Base64;
import com.elvarix.act.LoginActivity;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.db.CheckPicReport;
import com.elvarix.model.db.CommunicationChat;
import com.elvarix.model.db.DataUpdateRecord;
import com.elvarix.model.db.DataUploadRecord;
import com.elvarix.model.db.EquipmentType;
import com.elvarix.model.db.EventZion;
import com.elvarix.model.db.Food;
import com.elvarix.model.db.FoodContent;
import com.elvarix.model.db.LabCheckGroup;
import com.elvarix.model.db.LabCheckItem;
import com.elvarix.model.db.LabReport;
import com.elvarix.model.db.LabReportItem;
import com.elvarix.model.db.Meal;
import com.elvarix.model.db.Medicine;
import com.elvarix.model.db.Plan_Template;
import com.elvarix.model.db.Plan_Whole;
import com.elvarix.model.db.TFood;
import com.elvarix.model.db.TimePoint;
import com.elvarix.model.db.XFUnderstandResultItem;
import com.elvarix.model.db.ZionUnit;
import com.elvarix.model.interface_model.ErrorMessage;
import com.elvarix.model.interface_model.EventDownContent;
import com.elvarix.model.interface_model.ExamineReport;
import com.elvarix.model.interface_model.FoodReport;
import com.elvarix.model.interface_model.PicReportImage;
import com.elvarix.model.interface_model.SportReport;
import com.elvarix.utils.AlarmUtil;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.FileUtil;
import com.elvarix.utils.KnowledgeUtil;
import com.elvarix.utils.NetworkInfoUtil;
import com.elvarix.utils.OnReceivedDataFromHttpUtil;
import com.elvarix.utils.TimeUtil;
import com.elvarix.utils.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传缓存文件到数据中心
 */
public class UploadDataCenterIntentService extends IntentService  implements OnReceivedDataFromHttpUtil{

	
	
	/**
	 * IntentService handles each intent on one worker thread; the name passed here names that
	 * thread.
	 */
	public UploadDataCenterIntentService() {
		super("UploadDataCenterIntentService");
	}

	/**
	 * Holds the records fetched by the current run only; it is cleared, then replaced by the query
	 * result, at the start of each intent.
	 */
	private List<DataUploadRecord> uploadList = new LinkedList<>();
	/**
	 * Links the pid sent with each request to the record that produced it, so a response can be
	 * traced back to its row. An entry is removed when a response carrying that pid arrives. Event
	 * types 21, 22, 31 and 32 never add an entry here.
	 */
	private Map<String,DataUploadRecord> pids = new HashMap<String,DataUploadRecord>();

	/**
	 * Runs on the worker thread, one intent at a time. Each run sends one request per pending
	 * record and does not wait for answers; responses are handled later by OnReceivedData.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Logs the start time as HH:mm:ss, e.g. hour 9, minute 5, second 3 prints 09:05:03.
		Calendar cal = Calendar.getInstance();
        Log.d("httputil", "UploadDataCenterService.onStart() at " + 
				 String.format("%02d:%02d:%02d",cal.get(Calendar.HOUR_OF_DAY),
							cal.get(Calendar.MINUTE),
							cal.get(Calendar.SECOND)));
		//1检查网络是否可用
        if(!NetworkInfoUtil.isOkToTransfer(this))
		{
        	// Returning here, before the query, leaves every record untouched, so nothing is
        	// flagged processing while there is no connection.
        	Log.d("upload", "no connection");
        	return;
		}		
        
        //2从数据库中取未在处理中的上传记录
        uploadList.clear();
		// Selects only this uid's rows whose isProcessing is false, in ascending time order. On
		// SQLException, uploadList remains the list cleared above, so the loop does nothing.
		try {
			QueryBuilder<DataUploadRecord, String> qb = Config.getDatabaseHelper(this).getDataUploadRecordDao().queryBuilder();
			qb.where().eq("uid", Config.getUid()).and().eq("isProcessing", false);
			qb.orderBy("time", true);
			uploadList = qb.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Recreates the map if it is null, so the put calls below always have a map to write into.
		if(pids == null) 
			pids = new HashMap<String, DataUploadRecord>();
        //3循环处理上传任务
		Log.d("httputil", "uploadList = " + uploadList.size() + ";  " + new Gson().toJson(uploadList));
		// An empty queue ends the run without any request.
		if(uploadList.size() > 0)
		{
			for(DataUploadRecord up : uploadList)
			{
				// The record is flagged and saved before its request goes out, so a later run
				// skips it while its answer is pending. Only a failed response, or an
				// OutOfMemoryError in the 60–65 and 700 branches, clears the flag again.
				up.isProcessing = true;
				try {
					Config.getDatabaseHelper(this).getDataUploadRecordDao().createOrUpdate(up);
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				// Any type code not listed reaches default, sends nothing and keeps the record
				// flagged processing.
				switch (up.type) {
				case 21:
				case 22:
				case 31:
				case 32:
				{
					List<EventZion> events;
					try {
						// Loads every event whose duid matches; the list can hold several. doType
						// 0 uploads, 1 updates and 2 deletes; any other doType sends nothing. No
						// pid is kept for these types, so their answers go down the no-pid path in
						// OnReceivedData.
						events = Config.getDatabaseHelper(this).getEventZionDao().queryForEq("duid", up.duid);
						if(up.doType == 0)
							DataExchangeUtil.uploadEvent(this, Config.getVersion(), Config.getToken(), events);
						else if(up.doType == 1) 
							DataExchangeUtil.updateEvent(this, Config.getVersion(), Config.getToken(), events);
						else if(up.doType == 2)
							DataExchangeUtil.deleteEvent(this, Config.getVersion(), Config.getToken(), events);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					break;
				}
				case 23:
				case 25:
				{
					try {
						// The event row is loaded by its id, which is the record's duid.
						EventZion t = Config.getDatabaseHelper(this).getEventZionDao().queryForId(up.duid);
						ExamineReport report = Utils.FormDataReportFromEvenzion(t);
						// When no report can be built from the event, nothing is sent and the
						// record stays flagged processing.
						if(report != null){
							// The record's doType is passed on unchanged, so the utility chooses
							// the operation.
							DataExchangeUtil.uploadExamineReportByType(this,report,up.doType);
							pids.put(report.pid, up);
						}
					} catch (SQLException e) {
						e.printStackTrace();
					}
					break;
				}
				case 40:
				{
					try {
						EventZion t = Config.getDatabaseHelper(this).getEventZionDao().queryForId(up.duid);
						// Builds a sport report from the event and sends it with the record's
						// doType; the report's own pid becomes the map key.
						SportReport sportReport = Utils.FormSportReportFromEvenzion(t);
						DataExchangeUtil.uploadSportReport(this,sportReport,up.doType);
						pids.put(sportReport.pid, up);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					break;
				}
				case 60:
				case 61:
				case 62:
				case 63:
				case 64:
				case 65:
				{
					//上传例史检查
					try {
						// For doType 2, up.content identifies the old report to delete, sent with
						// a fresh pid. The break inside this try leaves the whole switch, so the
						// lookup below is skipped. If the delete call throws, execution falls
						// through to the upload path.
						if(up.doType == 2){
							try {
								String pid = DuidUtil.getPid();
								DataExchangeUtil.deleteOldExampleCheckReport(this,up.content,pid);
								pids.put(pid, up);
								break;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						List<CheckPicReport> checks = Config.getDatabaseHelper(this)
								.getCheckPicReportDao().queryForEq("unique_identifier", up.duid);
						if(checks.size() > 0)
						{
							CheckPicReport checkPicReport = checks.get(0);
							ExamineReport examineReport = Utils.formExamineReportFromCheckPicReport(checkPicReport);
							DataExchangeUtil.uploadExamineReport(this, examineReport);
							pids.put(examineReport.pid, up);
						}
					} catch (SQLException e) {
						e.printStackTrace();
					} catch (OutOfMemoryError e) {
						// On OutOfMemoryError the processing flag is cleared and saved, so the
						// record is picked up again on a later run.
						up.isProcessing = false;
						try {
							Config.getDatabaseHelper(this).getDataUploadRecordDao().createOrUpdate(up);
						} catch (SQLException e2) {
							e2.printStackTrace();
						}
					}
					break;
				}
				case 70:
				{
					//上传饮食
					try {
						FoodReport foodReport = new FoodReport();
						// The FoodContent is loaded by the record's duid. A new pid is generated
						// for this request, and the type field is the fixed value 199.
						foodReport.content = Config.getDatabaseHelper(this).getFoodContentDao().queryForId(up.duid);
						foodReport.pid = DuidUtil.getPid();
						foodReport.token = Config.getToken();
						foodReport.type = 199;
						foodReport.version = Config.getVersion();
						if(foodReport.content.thumbPicFiles != null){
							// thumbPicFiles holds local paths joined by '#'. For example,
							// "a.jpg#b.jpg" yields two entries, and each one is handled
							// separately.
							String[] uriStrs = foodReport.content.thumbPicFiles.split("#");
							ArrayList<PicReportImage> images = new ArrayList<PicReportImage>();
							if(uriStrs != null && uriStrs.length > 0)
								for(int i = 0; i < uriStrs.length ; i++)
								{
									PicReportImage image = new PicReportImage();
									image.type = "jpg";
									// Paths whose file no longer exists are skipped without an
									// entry.
									if(new File(uriStrs[i]).exists()){
										try {
											BufferedInputStream in = new BufferedInputStream(new FileInputStream(uriStrs[i]));
									        ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
									        byte[] temp = new byte[1024];
									        int size = 0;
									        try {
									        	// Reads the whole file in 1 KB chunks into memory,
									        	// then Base64-encodes all of it into image.image.
									        	while ((size = in.read(temp)) != -1) {
									        		out.write(temp, 0, size);
									        	}
									        } finally {
									        	// The finally block closes the input stream even
									        	// when a read throws.
									        	in.close();
									        }

									        byte[] content = out.toByteArray();
									        image.image = Base64.encode(content);
										} catch (FileNotFoundException e) {
											e.printStackTrace();
										} catch (IOException e) {
											e.printStackTrace();
										}
										// After a FileNotFoundException or IOException,
										// image.image is still null, so the image is left out.
										if(image.image != null)
											images.add(image);
									}
									
								}
							// This replaces images even when no file could be read, leaving an
							// empty list.
							foodReport.content.images = images;
						}
						DataExchangeUtil.uploadFoodReport(this, foodReport,up.doType);
						pids.put(foodReport.pid,up);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					break;
				}
				case 80:
				{
					//发送聊天信息
					try {
						CommunicationChat chat = Config.getDatabaseHelper(this).getCommunicationChatDao().queryForId(up.duid);
						
						String sendChat_pid = DuidUtil.getPid();
						// The chat row is loaded by duid and sent with the fixed value 820 and a
						// fresh pid. The pid is registered so the answer can mark the chat as
						// sent.
						DataExchangeUtil.sendChat(this,820,Config.getVersion(),sendChat_pid,Config.getToken(),chat);
						pids.put(sendChat_pid, up);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					break;
				}
				case 91:
				{
					try {
						String pid = DuidUtil.getPid();
						
						// Loads the plan template by duid and sends it with a fresh pid.
						Plan_Template pt = Config.getDatabaseHelper(this).getPlanTemplateDao().queryForId(up.duid);
						DataExchangeUtil.uploadPersonalPlanTeplate(this,Config.getVersion(),pid,Config.getToken(),pt);
						pids.put(pid, up);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					break;
				}
				case 92:
				{
					try {
						String pid = DuidUtil.getPid();
						// Loads the whole plan by duid and sends a start request for it.
						Plan_Whole plan = Config.getDatabaseHelper(this).getPlanWholeDao().queryForId(up.duid);
						DataExchangeUtil.startPersonalPlan(this,Config.getVersion(),pid,Config.getToken(),plan);
						pids.put(pid, up);
					
					} catch (SQLException e) {
						e.printStackTrace();
					}
					
					break;
				}
				case 921:
				{
					String pid = DuidUtil.getPid();
					// Types 921, 931 and 93 all call changePlanExecuteType with the record's uid
					// and duid. They differ only in the last argument: 0, 2 and 3.
					DataExchangeUtil.changePlanExecuteType(this, Config.getVersion(), pid, Config.getToken(), up.uid, up.duid, 0);
					pids.put(pid, up);
					
					break;
				}
				case 931:
				{
					String pid = DuidUtil.getPid();
					DataExchangeUtil.changePlanExecuteType(this, Config.getVersion(), pid, Config.getToken(), up.uid, up.duid, 2);
					pids.put(pid, up);
					
					break;
				}
				case 93:
				{
					String pid = DuidUtil.getPid();
					// On success, OnReceivedData case 93 may also delete this plan's detail rows.
					DataExchangeUtil.changePlanExecuteType(this, Config.getVersion(), pid, Config.getToken(), up.uid, up.duid, 3);
					pids.put(pid, up);
					
					break;
				}
				case 94:
				{
					try {
						String pid = DuidUtil.getPid();
						XFUnderstandResultItem xfUnderstandResultItem = Config.getDatabaseHelper(this).getXfUnderstandResultItemDao().queryForId(up.duid);
						DataExchangeUtil.uploadXFUnderstandResult(this,Config.getVersion(),pid,Config.getToken(),xfUnderstandResultItem);
						pids.put(pid, up);
						
					
					} catch (SQLException e) {
						e.printStackTrace();
					}
					break;
				}
				case 95:
				{
					//上传药物
					try {
						// The pid is registered before the lookup. If no Medicine has this duid,
						// no request is sent, but the pid still stays in the map.
						String pid = DuidUtil.getPid();
						pids.put(pid,up);
						List<Medicine> medicines = Config.getDatabaseHelper(this).getMedicineDao().queryForEq("duid", up.duid);
						if(medicines.size() != 0){
							Medicine medicine = medicines.get(0);
							// This is passed twice: once as the context and once as a second
							// argument of the utility.
							DataExchangeUtil.uploadMedicineByType(this,this, Config.getVersion() , pid ,Config.getToken() , medicine , up.doType);
						}
					} catch (SQLException e) {
						e.printStackTrace();
					}
					break;
				}
				case 96:
				{
					//下载日程安排表
					String pid = DuidUtil.getPid();
					// The answer is parsed in OnReceivedData case 96, which applies each returned
					// schedule entry.
					pids.put(pid, up);
					DataExchangeUtil.downloadDailySchedule(this,Config.getVersion(),pid,Config.getToken());
					break;
				}
				case 97:
				{
					//上传日程安排表
					String pid = DuidUtil.getPid();
					pids.put(pid, up);
					JSONObject json;
					try {
						// up.content must be JSON with an int "timing" and a string "do_time",
						// e.g. {"timing":1,"do_time":"08:00"}. A parse error is caught, so nothing
						// is sent, while the pid stays registered.
						json = new JSONObject(up.content);
						DataExchangeUtil.updateDailySchedule(this,Config.getVersion(),pid,Config.getToken(),json.getInt("timing"),json.getString("do_time"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				
					break;
				}
				case 98:
				{
					//上传个人食物
					Food food;
					try {
						String pid = DuidUtil.getPid();
						pids.put(pid, up);
						
						// up.content holds a Food serialised by Gson.
						food = new Gson().fromJson(up.content, Food.class);
						DataExchangeUtil.createOrUpdatePersonalFood(this,Config.getVersion(),pid,Config.getToken(),food);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					break;
				}
				case 99:
				{
					//拉取食物详情
					try {
						String pid = DuidUtil.getPid();
						pids.put(pid, up);
						
						List<String> ss = new LinkedList<String>();
						// up.content holds a single food id, sent as a one-element list. The reply
						// is merged into the Food table in OnReceivedData case 99.
						ss.add(up.content);
						DataExchangeUtil.pullFoodDetail(this,Config.getVersion(),pid,Config.getToken(),ss);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
				case 100:
				{
					//拉取单位字典列表
					String pid = DuidUtil.getPid();
					pids.put(pid, up);
					// The reply is stored by dealWithUnit.
					DataExchangeUtil.pullUnitDictionary(this,Config.getVersion(),pid,Config.getToken());
					break;
				}
				case 101:
				{
					//拉取用户信息
					String pid = DuidUtil.getPid();
					pids.put(pid, up);
					// Passes the fixed value 64 along with up.content.
					DataExchangeUtil.downloadUserInfor(this, 64,Config.getVersion(), pid, Config.getToken(),up.content);
					break;
				}
				case 102:
				{
					//请求我的设备列表
					String pid = DuidUtil.getPid();
					pids.put(pid, up);
					// The reply sets is_SMTC_binded in OnReceivedData case 102.
					DataExchangeUtil.pullMyEquipmentList(this, Config.getVersion(), pid, Config.getToken());
					break;
				}
				case 103:	
				{
					//检验检查
					String pid = DuidUtil.getPid();
					pids.put(pid, up);
					// The reply fills the lab-check group cache and may start the one-time
					// CheckPicReport conversion in case 103.
					DataExchangeUtil.pullLabCheckInfo(this,Config.getVersion(),pid,Config.getToken());
					break;
				}
				case 104:
				{
					//化验报告：查询、增改、删除
					String pid = DuidUtil.getPid();
					pids.put(pid, up);
					// doType 3 asks for reports changed since LabReport's stored update marker. 0
					// and 1 load the report whose id is in up.content, expand its groups and
					// pictures, then create or update it. 2 deletes by the id in up.content. Any
					// other doType sends nothing.
					if(up.doType == 3){
						DataExchangeUtil.queryLabReport(this, Config.getVersion(), pid, Config.getToken(), DataUpdateRecord.getDataTypeUpdate(LabReport.class));
					}else if(up.doType == 0 || up.doType == 1){
						LabReport labReport = null;
						try {
							labReport = Config.getDatabaseHelper(this).getLabReportDao().queryForId(up.content);
							if(labReport != null){
								labReport.loadGroupStr2Groups();
								labReport.loadPicture(this);
							}
						} catch (SQLException e) {
							e.printStackTrace();
						}
						if(labReport != null)
							DataExchangeUtil.createOrUpdateLabReport(this, Config.getVersion(), pid, Config.getToken(), labReport);
					}
					else if(up.doType == 2){
						DataExchangeUtil.deleteLabReport(this, Config.getVersion(), pid, Config.getToken(), up.content);
					}
				
					break;
				}
				case 105:
				{
					//拉取药物详情
					String pid = DuidUtil.getPid();
					pids.put(pid, up);
					// up.content must be a JSON array of strings, e.g. ["a","b"], which becomes a
					// List<String> of ids.
					DataExchangeUtil.pullMedicines(this,Config.getVersion(),pid,Config.getToken(),new Gson().fromJson(up.content, new TypeToken<List<String>>(){}.getType()));
					break;
				}
				case 700:
					//饮食记录：2为删除，其余为增改
					try {
						String pid = DuidUtil.getPid();
						pids.put(pid, up);
						
						// doType 2 deletes the meal whose id is in up.content. This break leaves
						// the switch, so the lookup below is skipped.
						if(up.doType == 2){
							DataExchangeUtil.deleteMeal(this,Config.getVersion(),pid,Config.getToken(),up.content);
							break;
						}
						
						// For the other doTypes, up.content also holds the Meal id; if that meal
						// is missing, no request is sent.
						String duid = up.content;
						Meal meal = Config.getDatabaseHelper(this).getMealDao().queryForId(duid);
						if(meal!=null)
						{
							meal.loadImages();
							DataExchangeUtil.createOrUpdateMeal(this,Config.getVersion(),pid,Config.getToken(),meal);
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					} catch (OutOfMemoryError e) {
						// As in the 60–65 branch, the flag is cleared so the record is retried
						// later.
						up.isProcessing = false;
						try {
							Config.getDatabaseHelper(this).getDataUploadRecordDao().createOrUpdate(up);
						} catch (SQLException e1) {
							e1.printStackTrace();
						}
					}
					break;
				default:
					break;
				}
			}
		}
	}
	
	
	

	/**
	 * 启动上传服务
	 */
	public static void startUploadDataCenterIntentService(Context context){
		// Each call queues one more intent; IntentService handles them one after another, not in
		// parallel.
		Intent intent = new Intent(context,UploadDataCenterIntentService.class);
		context.startService(intent);
	}

	/**
	 * Handles one server response. Error codes are checked first. Then a response with a pid
	 * finishes or re-queues the matching record, and a response without one is read as an event
	 * batch result.
	 */
	@Override
	public void OnReceivedData(String result) {
		// Codes 404 and 10 return early. The matching record then stays flagged processing and its
		// pid stays in pids. Any other error code falls through to the pid handling below.
		ErrorMessage error = DataExchangeUtil.getError(result);
		if(error != null){
			if(error.code == 404)
			{
				UiHelper.toast(this,error.description);
				return;
			}
			else if(error.code == 10)
			{
				UiHelper.toast(this,"您的帐户在其他地方登录，请确保帐户安全，并重新登录");
				// Code 10 clears the login state, then opens the login screen.
				Config.setLogoutStatus(this);
				Intent intent = new Intent(this, LoginActivity.class);
				// FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a Service
				// context.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				return;
			}
		}
		
		// A non-null pid ties this response to a request made in onHandleIntent.
		String pid = DataExchangeUtil.getPid(result);
		if(pid != null){
			if(DataExchangeUtil.isResultSuccess(result))
			{
				//删除上传列表中对应的记录
				try {
					// On success the record leaves the map, and its row is deleted by duid. Then
					// the type-specific reply handling below runs.
					DataUploadRecord upRecord = pids.remove(pid);
					Config.getDatabaseHelper(this).getDataUploadRecordDao().deleteById(upRecord.duid);
					switch (upRecord.type) {
					case 93:
						//非默认计划模版时删除其计划明细
						Plan_Whole plan = Config.getDatabaseHelper(this).getPlanWholeDao().queryForId(upRecord.duid);
						if(!plan.plan_template.uid.equalsIgnoreCase(DuidUtil.getUUIDFromSeed("default_4perWeek_"+Config.getUid())) && 
								!plan.plan_template.uid.equalsIgnoreCase(DuidUtil.getUUIDFromSeed("default_3pairsPerWeek_"+Config.getUid())) && 
								!plan.plan_template.uid.equalsIgnoreCase(DuidUtil.getUUIDFromSeed("default_3perDay_"+Config.getUid())) && 
								!plan.plan_template.uid.equalsIgnoreCase(DuidUtil.getUUIDFromSeed("default_7perDay_"+Config.getUid()))
								)
							Config.getDatabaseHelper(this).getPlanDetailDao().delete(plan.plan_template.details);
						break;
					case 96:
						try {
							// content is an array of objects, each with "timing" and "do_time",
							// applied one by one. Any parse error is swallowed and stops the loop
							// silently.
							JSONObject json = new JSONObject(result);
							JSONArray jsonArray = json.getJSONArray("content");
							for(int i =0; i < jsonArray.length(); i ++){
								JSONObject t = jsonArray.getJSONObject(i);
								TimePoint.setDailySchedule(t.getInt("timing"), t.getString("do_time"));
							}
						} catch (Exception e) {
						}					
						break;
					case 99:
						try {
							JSONObject json = new JSONObject(result);
							// Each TFood that has a duid is copied into the existing Food with
							// that id, or into a new one, then saved and cached. Entries without a
							// duid are skipped, and a failure on one food does not stop the rest.
							List<TFood> foods = new Gson().fromJson(json.getString("content"), new TypeToken<List<TFood>>(){}.getType());
							for(TFood tfood : foods){
								if(tfood.duid != null){
									Food food = Config.getDatabaseHelper(Config.getApplicationContext()).getFoodDao().queryForId(tfood.duid);
									if(food == null)
										food = new Food();
									try {
										TFood.copyFromTFoodToFood(tfood,food);
										AlarmUtil.saveOrUpdateFood(food);
										Food.addFoodToCache(food);
																	
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}	
						break;
					case 100:
						dealWithUnit(result);
						break;
					case 101:
						try {
							// Only keys that are present overwrite user info; energy_EER arrives
							// as a string and is parsed to float. The object is then saved back.
							JSONObject json = new JSONObject(result);
							json = json.getJSONObject("content");
							if(json.has("energy_EER"))
								Config.getUserInfo().energy_EER =  Float.parseFloat(json.getString("energy_EER"));
							if(json.has("energy_unit"))
								Config.getUserInfo().energy_unit =json.getString("energy_unit");
							Config.setUserInfo(Config.getUserInfo());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					case 102:
						//请求我的设备列表
						try {
							JSONObject json = new JSONObject(result);
							
							// The flag becomes true as soon as any entry has status 1 and a
							// device_type_id equal to 1. If no entry matches, it is false.
							List<EquipmentType> array = new Gson().fromJson(json.getString("content"), new TypeToken<List<EquipmentType>>(){}.getType());
							boolean is_SMTC_binded  = false;
							for(EquipmentType elem : array){
								if(elem.status == 1 && Integer.parseInt(elem.device_type_id) == 1){
									is_SMTC_binded = true;
									break;
								}
							}
							Config.getUserInfo().is_SMTC_binded = is_SMTC_binded;
							Config.setUserInfo(Config.getUserInfo());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					case 103:	
					//检验检查    拉取结束
						try {
							JSONObject json = new JSONObject(result);
							// Each group gets its unit strings filled, is saved, and is put in the
							// group cache before the conversion below looks groups up by name.
							List<LabCheckGroup> labs = new Gson().fromJson(json.getString("content"), new TypeToken<List<LabCheckGroup>>(){}.getType());
							for(LabCheckGroup group : labs){
								group.loadItemUnit2UnitStr();
								AlarmUtil.saveOrUpdateLabCheckGroup(group);
								LabCheckGroup.putToCache(group);
							}
							
							// The status flag is set to true before the conversion starts, so the
							// conversion runs at most once, even if it stops partway. Each
							// CheckPicReport becomes a finished LabReport with the same duid.
							if(Config.getCheckPicReport2LabReportStatus() == false){
								Config.setCheckPicReport2LabReportStatus(true);
								List<CheckPicReport> allPicReports = Config.getDatabaseHelper(this).getCheckPicReportDao().queryForAll();
								for(CheckPicReport picReport : allPicReports){
									LabReport labReport = new LabReport();
									LabReportItem rItem = new LabReportItem();
									
							        labReport.isDone = true;
							        labReport.uid = Config.getUid();
							        labReport.duid = picReport.unique_identifier;
							        //网络图片地址
							        List<PicReportImage> picUrls = new LinkedList<PicReportImage>();
							        
							        // picUrl holds '#'-joined addresses. Only non-empty entries
							        // containing '.' are kept as jpg images, and they are stored
							        // as JSON.
							        String[] urlStrs = new String[0];
							        if(!TextUtils.isEmpty(picReport.picUrl)){
							        	urlStrs = picReport.picUrl.split("#");
								        for(String url : urlStrs){
								        	if(!TextUtils.isEmpty(url) && url.contains(".")){
								        		PicReportImage picReportImage = new PicReportImage();
								        		picReportImage.image = url;
								        		picReportImage.type = "jpg";
								        		picUrls.add(picReportImage);
								        	}
								        }
							        }
							        labReport.picFileUrls = new Gson().toJson(picUrls);
							        //本地图片文件
							        List<String> localUris = new LinkedList<String>();
							        // Existing local thumbnails are reused as they are. Otherwise,
							        // each kept address is downloaded into a new file, and its
							        // path is recorded as soon as the download is started.
							        if(!TextUtils.isEmpty(picReport.thumbPicFiles)){
							        	String[] uris = picReport.thumbPicFiles.split("#");
								        for(String uri : uris){
								        	localUris.add(uri);
								        }
							        }
							        else{
							        	//没有本地文件时从网络下载一份
							        	for(String url : urlStrs){
									        if(!TextUtils.isEmpty(url) && url.contains(".")){
									        	File tf = FileUtil.generatePicFile();
									    		  Ion.with(this)
									    	      .load(url)
									    	      .write(tf);
								        		localUris.add(tf.toString());
								        	}
									    }
							        }
							        labReport.localPicFiles = new Gson().toJson(localUris);
							        // A 10-character date-only value in yyyy-MM-dd form gets "
							        // 00:00:00" appended. Any other length is used unchanged.
							        if(picReport.checkDate.length() == 10)
							        	labReport.setCheckDateStr(picReport.checkDate + " 00:00:00");
							        else
							        	labReport.setCheckDateStr(picReport.checkDate);
							        List<String> gs = new LinkedList<String>();
							        // The group is found by checkName. If no group matches, the
							        // report is neither saved nor is the old picture report
							        // deleted. Otherwise one item is added per group item, with an
							        // empty value and the item's default unit.
							        LabCheckGroup theCheckGroup = LabCheckGroup.getLabCheckGroupFromName(picReport.checkName);
							        if(theCheckGroup != null){
								        gs.add(theCheckGroup.group_id);
								        labReport.setGroups(gs);
								        List<LabReportItem> items = new LinkedList<LabReportItem>();
								        for(LabCheckItem checkItem : theCheckGroup.items){
								        	LabReportItem rItem2 = new LabReportItem();
								        	rItem2.duid = DuidUtil.getDuid();
								        	rItem2.uid = Config.getUid();
								        	rItem2.item_id = checkItem.item_id;
								        	rItem2.unit = checkItem.getDefaultUnit();
								        	rItem2.labReport = labReport;
								        	rItem2.value = "";
								        	items.add(rItem2);
								        }
								        labReport.items = items;
								        // Saves and uploads the new report with doType 0, then
								        // removes the old picture report.
								        DataExchangeUtil.saveAndUploadLabReportByType(this,labReport,0);
								        DataExchangeUtil.deleteAndUploadOldPicCheckReport(picReport);
							        }
								}
									
							}
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					case 104:
						if(upRecord.doType == 3){
							try {
								// The update marker is set to the current time before parsing.
								// Each returned report gets its image addresses stored as JSON,
								// and each non-empty address is downloaded into a new file. With
								// no images, localPicFiles becomes an empty JSON list. The change
								// notification is sent once, after all reports are saved.
								DataUpdateRecord.setDataTypeUpdate(LabReport.class, TimeUtil.getYYYYMMDDHHmmss(System.currentTimeMillis()));
								JSONObject json = new JSONObject(result);
								List<LabReport> reports = new Gson().fromJson(json.getString("content"), new TypeToken<List<LabReport>>(){}.getType());
								for(LabReport report : reports){
									report.uid = Config.getUid();
									List<String> fileNames = new LinkedList<String>();
									// 下载图片到本地文件
									if(report.images != null){
										report.localPicFiles = null;
										report.picFileUrls = new Gson().toJson(report.images);
										for(PicReportImage image : report.images)
										try {
											if(!TextUtils.isEmpty(image.image)){
												File file = FileUtil.generatePicFile();
												Ion.with(Config.getApplicationContext())
												.load(image.image)
												.write(file);
												fileNames.add(file.toString());
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
									report.localPicFiles = new Gson().toJson(fileNames);
									report.isDone = true;
									report.setCheckDateStr(report.done_date);
									report.loadGroups2GroupStr();
									AlarmUtil.saveOrUpdateLabReport(report);
								}
								Config.notifyEventsChanged();
							}  catch (Exception e) {
								e.printStackTrace();
							}
						}
						else if(upRecord.doType == 0 || upRecord.doType == 1
								|| upRecord.doType == 2){
							try {
								JSONObject json = new JSONObject(result);
								// The server's update_time plus 1000 ms becomes the new marker,
								// e.g. 10:15:30 becomes 10:15:31, so the next query starts after
								// this change.
								DataUpdateRecord.setDataTypeUpdate(LabReport.class, TimeUtil.getYYYYMMDDHHmmss(TimeUtil.getLongFromYYYYMMDDHHmmss(json.getJSONObject("content").getString("update_time")) + 1000));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						break;
					case 105:
						try {
							JSONObject json = new JSONObject(result);
							JSONObject medicineJson = json.getJSONObject("content");
							// The content object is mapped to a Medicine, saved, and added to the
							// knowledge cache.
							Medicine medicine = new Gson().fromJson(medicineJson.toString(), Medicine.class);
							AlarmUtil.createOrUpdateMedicine(this, medicine);
							KnowledgeUtil.putMedicineToCache(medicine);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					case 700:
						// Only create or update (doType 0 or 1) moves the Meal marker, again by
						// adding one second to the server's update_time. A delete leaves the
						// marker unchanged.
						if(upRecord.doType == 0 || 
						upRecord.doType == 1){
							try {
								JSONObject json2 = new JSONObject(result);
								DataUpdateRecord.setDataTypeUpdate(Meal.class,
										TimeUtil.getYYYYMMDDHHmmss(
												TimeUtil.getLongFromYYYYMMDDHHmmss(json2.getJSONObject("content").getString("update_time"))
												+1000));
							} catch (JSONException e) {
								e.printStackTrace();
							}
					}
						break;
					case 80:
						// Reports the chat with this duid as sent.
						Config.notifySendChat(upRecord.duid,true);
						break;
					default:
						break;
					}
					
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			else
			{
				// On failure the record leaves the map and its processing flag is cleared, so the
				// next run of onHandleIntent sends it again.
				DataUploadRecord upRecord = pids.remove(pid);
				upRecord.isProcessing = false;
				try {
					Config.getDatabaseHelper(this).getDataUploadRecordDao().createOrUpdate(upRecord);
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
			}
		}
		else
		{
			// Without a pid, the response is read as an event upload report. Each entry's duid
			// matches the record's duid, because records are keyed by duid.
			EventDownContent[] contents = DataExchangeUtil.getEventUploadReportFromUploadEvent(result).dataUploadResult;
			for(EventDownContent downContent:contents)
			{
				if(downContent.success == false)//上传事件没成功
				{
					// A failed event is re-queued as a new type-21 record that is not processing.
					// createOrUpdate overwrites the row with this duid, so any field not set here
					// takes the new object's default.
					DataUploadRecord ur = new DataUploadRecord();
					ur.duid = downContent.duid;
					ur.uid = Config.getUid();
					ur.type = 21;
					ur.isProcessing = false;
					try {
						Config.getDatabaseHelper(this).getDataUploadRecordDao().createOrUpdate(ur);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
				else
				{
					try {
						Log.d("upload", "upload success, 删除= " + downContent.duid);
						// A successful event's record row is deleted by its duid.
						Config.getDatabaseHelper(this).getDataUploadRecordDao().deleteById(downContent.duid);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Reads the content array as ZionUnit objects, stores each one, then rebuilds the in-memory
	 * units from the full list. Any exception stops the loop, and initUnits is then skipped.
	 */
	private void dealWithUnit(String result) {
		try {
			JSONObject json = new JSONObject(result);
			List<ZionUnit> units = new Gson().fromJson(json.get("content").toString(),new TypeToken<List<ZionUnit>>() {}.getType());
			for(ZionUnit unit : units)
			{
					Config.getDatabaseHelper(this).getZionUnitDao().createOrUpdate(unit);
			}
			ZionUnit.initUnits(units);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
