/*
 * Pulls doctor–patient communication data from the server and stores it in the local database.
 * onStartCommand reads a pull type from the intent, records it with a request pid, and asks
 * DataExchangeUtil to send the matching request with this service as the callback. OnReceivedData
 * later uses those same fields to decide how to parse the reply and whether it belongs to the
 * latest request. Because type, pid and record_uid hold only the most recent start, a second start
 * before the first reply arrives changes how that earlier reply is handled. After writing, it
 * signals the change through Config's notify methods so listeners can refresh.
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
import com.elvarix.model.db.CommunicationChat;
import com.elvarix.model.db.CommunicationRecord;
import com.elvarix.model.interface_model.CommunicationPullContent;
import com.elvarix.model.interface_model.ErrorMessage;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.OnReceivedDataFromHttpUtil;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

public class DownloadCommunicationRecordAndChatService extends Service
		implements OnReceivedDataFromHttpUtil {
	/**
	 * Written in onStartCommand and read back in OnReceivedData; they describe only the latest
	 * request.
	 */
	private int type;
	private String pid;
	private int comeToRecordIndex = 0;
	public static final String COMM_PULL_TYPE = "Communication_pull_type";
	private List<CommunicationRecord> changedRecord = new LinkedList<>();

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("comm", "DownloadCommunicationRecordAndChatService.onCreate()");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Log.d("comm", "DownloadCommunicationRecordAndChatService.onStart()");
		// Nothing is requested for a null intent or when no doctor info is stored in Config.
		if (intent != null)
			if (Config.getDoctorInfo(this) != null) {

				// A missing extra yields 0, which matches no case, so no request is sent.
				type = intent.getIntExtra(COMM_PULL_TYPE, 0);
				switch (type) {
				case DownloadCommunicationRecordAndChatService.TYPE_PULL_UNREAD_CHAT:
					Log.d("tg",
							"DownloadCommunicationRecordAndChatService pull unread chat");
					CommunicationPullContent content = new CommunicationPullContent();
					// Both list pulls send the stored doctor id and the current user's uid as
					// patient id.
					content.doctor_id = Config.getDoctorInfo(this).doctor;
					content.patient_id = Config.getUid();
					// Kept so OnReceivedData can accept a reply only when the pid read from it
					// matches this value, ignoring case.
					pid = DuidUtil.getDuid();
					DataExchangeUtil.pullUnreadChatList(DownloadCommunicationRecordAndChatService.this,
							TYPE_PULL_UNREAD_CHAT, Config.getVersion(), pid,
							Config.getToken(), content);
					break;
				case DownloadCommunicationRecordAndChatService.TYPE_PULL_RECORD_LIST:
					Log.d("tg",
							"DownloadCommunicationRecordAndChatService pull record list");
					CommunicationPullContent content1 = new CommunicationPullContent();
					content1.doctor_id = Config.getDoctorInfo(this).doctor;
					content1.patient_id = Config.getUid();
					pid = DuidUtil.getDuid();
					DataExchangeUtil.pullRecordList(DownloadCommunicationRecordAndChatService.this,
							TYPE_PULL_RECORD_LIST, Config.getVersion(), pid,
							Config.getToken(), content1);
					break;
				case DownloadCommunicationRecordAndChatService.TYPE_PULL_CHAT_OF_RECORD:
					Log.d("tg",
							"DownloadCommunicationRecordAndChatService pull chat of record");
					// Stored so the chat-of-record reply can notify listeners for this same
					// record.
					record_uid=intent.getStringExtra(record_uid_tag);
					pid=DuidUtil.getDuid();
					DataExchangeUtil.pullChatListOfRecord(DownloadCommunicationRecordAndChatService.this, TYPE_PULL_CHAT_OF_RECORD, Config.getVersion(), pid, Config.getToken(), Config.getUid(), record_uid);
					break;
				default:
					break;
				}
			}
		// If the process is killed, the system restarts the service and redelivers this intent, so
		// the pull is sent again.
		return START_REDELIVER_INTENT;
	}

	/**
	 * These codes serve both as the request ids passed to DataExchangeUtil and as the value of
	 * type that picks the reply parser.
	 */
	public static final int TYPE_PULL_UNREAD_CHAT = 800;
	public static final int TYPE_PULL_RECORD_LIST = 810;
	public static final int TYPE_PULL_CHAT_OF_RECORD = 811;
	public static final String record_uid_tag="record_uid";
	
	private String record_uid;
	@Override
	public void OnReceivedData(String result) {
		Log.d("comm", "DownloadCommunicationRecordAndChat.receive() = " + result);
		// Replies that arrive after logout, when no doctor info is stored, are dropped.
		if (Config.getDoctorInfo(this) != null) {
			ErrorMessage errorM = DataExchangeUtil.getError(result);
			if (errorM != null) {
				// Code 404 only shows the server's description. Code 10 clears the login state and
				// opens LoginActivity. Any other error code falls through to the success check.
				if (errorM.code == 404) {
					UiHelper.toast(this, errorM.description);
					return;
				} else if (errorM.code == 10) {// 用户在别处登陆
					UiHelper.toast(this, "您的帐户在其他地方登录，请确保帐户安全，并重新登录");
					Config.setLogoutStatus(this);
					Intent intent = new Intent(this, LoginActivity.class);
					// A Service context has no activity task, so the new-task flag is needed to
					// start an activity from it.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					return;
				}
			}
			if (DataExchangeUtil.isResultSuccess(result)) {
				switch (type) {
				case DownloadCommunicationRecordAndChatService.TYPE_PULL_UNREAD_CHAT:
					// A null pid accepts any reply; otherwise replies tagged with a different pid
					// are ignored.
					if (pid == null
							|| pid.equalsIgnoreCase(DataExchangeUtil
									.getPid(result))) {
						List<CommunicationChat> chatList = DataExchangeUtil
								.getChatListFromPullUnreadChatList(result);
						try {
							for (CommunicationChat chat : chatList) {
								Log.d("comm",
										"未读信息=" + chat.content + "/ "
												+ new Gson().toJson(chat));
								// Each chat is reported as read to the server under request id
								// 830, but it is stored locally with isUserRead false so the user
								// still sees it as unread.
								DataExchangeUtil
										.readChat(
												DownloadCommunicationRecordAndChatService.this,
												830, Config.getVersion(),
												DuidUtil.getDuid(),
												Config.getUid(), chat.chat_uid);
								// If the chat's record is not stored yet, a record is created for
								// it with state 1, using the chat's creation time as its start
								// time, so the chat has a parent record.
								if (!Config.getDatabaseHelper(this)
										.getCommunicationRecordDao()
										.idExists(chat.record_uid)) {
									CommunicationRecord r = new CommunicationRecord();
									r.record_uid = chat.record_uid;
									r.patient_id = chat.patient_id;
									r.doctor_id = chat.doctor_id;
									r.start_time = chat.create_time;
									r.state = 1;
									Config.getDatabaseHelper(this)
											.getCommunicationRecordDao()
											.create(r);
								}
								chat.isUserRead = false;
								// createIfNotExists keeps a chat that is pulled twice from being
								// stored twice.
								Config.getDatabaseHelper(this)
										.getCommunicationChatDao()
										.createIfNotExists(chat);
							}
							// The new-chat flag and the notification happen only when at least one
							// chat arrived; an empty list leaves the flag as it was.
							if(chatList.size()>0){
								Config.setDoesHaveNewDoctorChat(true);
								Config.notifyDoctorQAUnreadChatChanged();
							}
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
					break;
				case DownloadCommunicationRecordAndChatService.TYPE_PULL_RECORD_LIST:
					if (pid == null
							|| pid.equalsIgnoreCase(DataExchangeUtil
									.getPid(result))) {
						List<CommunicationRecord> record = DataExchangeUtil
								.getRecordListFromPullRecordList(result);
						Log.d("comm",
								"DownloadCommunicationRecordAndChatService.OnReceivedData() record List = "
										+ record.size());
						try {
							for (CommunicationRecord r : record) {
								// createOrUpdate overwrites stored records with the server copy,
								// matched by id.
								Config.getDatabaseHelper(this)
										.getCommunicationRecordDao()
										.createOrUpdate(r);
							}
						} catch (SQLException e) {
							e.printStackTrace();
						}
						// Sits outside the try, so listeners are notified even after a database
						// error.
						Config.notifyDoctorQARecordListChanged();
					}
					break;
				case TYPE_PULL_CHAT_OF_RECORD:
					if (pid == null
							|| pid.equalsIgnoreCase(DataExchangeUtil
									.getPid(result))) {
						List<CommunicationChat> chats=DataExchangeUtil.getChatListFromPullChatListOfRecord(result);
						try {
							for(CommunicationChat chat:chats){
								// Only chats not stored yet are marked unread; existing ones are
								// overwritten with the downloaded object by update.
								if(Config.getDatabaseHelper(this).getCommunicationChatDao().idExists(chat.chat_uid)){
									Config.getDatabaseHelper(this).getCommunicationChatDao().update(chat);
								}
								else{
									chat.isUserRead=false;
									Config.getDatabaseHelper(this).getCommunicationChatDao()
									.createIfNotExists(chat);
								}
							}
						} catch (SQLException e) {
							e.printStackTrace();
						}
						// Uses the record_uid from the most recent chat-of-record start.
						Config.notifyDoctorQAChatOfRecordChanged(record_uid);
					}
					break;

				default:
					break;
				}
			}
		}
	}
}
