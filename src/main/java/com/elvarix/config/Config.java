/*
 * Holds the app's process-wide state as static members: server endpoint strings, SharedPreferences
 * keys and accessors, the signed-in user's cached session data, one shared database helper, and
 * listener lists for change notifications. setSharedPreferences and setApplicationContext have to
 * run first, because nearly every accessor reads through getSP() and the database helper is built
 * from the stored application context. Session values such as uid, token and user name sit in
 * static fields that are filled lazily from preferences while the stored logged-on flag is true.
 * setLogonStatus writes them together, setQuit flushes them back and setLogoutStatus clears them.
 * Many keys are suffixed with the current uid, so those values are kept per account. Endpoint
 * strings start from the release base and are rebuilt by changeUrl whenever changeToReleaseServer
 * records a new server choice.
 */
package com.elvarix.config;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.elvarix.act.HomeActivity;
import com.elvarix.act.LoginActivity;
import com.elvarix.model.HomeEvent;
import com.elvarix.model.db.Doctor;
import com.elvarix.model.db.MedicineSituation;
import com.elvarix.model.db.TimePoint;
import com.elvarix.model.db.UserDataUpContent;
import com.elvarix.orm.DatabaseOpenHelperZion;
import com.elvarix.utils.AlarmUtil;
import com.elvarix.utils.KnowledgeUtil;
import com.elvarix.utils.OnDoctorInfoChanged;
import com.elvarix.utils.OnDoctorQAChanged;
import com.elvarix.utils.OnEventsChanged;
import com.elvarix.utils.OnPlansChanged;
import com.elvarix.utils.OnReportReceived;
import com.elvarix.utils.OnUserInfoChanged;
import com.elvarix.utils.TimeUtil;

import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * <p>
 * 整个应用内的全局变量
 * <p>
 */
public final class Config {

	public final static String t_dev = "http://203.0.113.10:8000";

	public static final String BASE_DEV = "https://www.dev-host.example";
	public static final String BASE_RELEASE = "https://www.release-host.example";
	public static final String BASE_EQUIPMENT_DEV = "http://gate.dev-host.example:8081";
	public static final String BASE_EQUIPMENT_REALEASE = "https://gate.release-host.example:8081";
	public final static String LOCAL_DEV_L = "http://192.168.31.248:8000";
	/**
	 * The only non-final base string; whatever it holds when getURL_BASE or changeUrl runs is what
	 * TYPE_LOCAL_DEV_M selects.
	 */
	public static String LOCAL_DEV_M = "";
	public final static String LOCAL_DEV_Q = "http://192.168.31.170:8000";
	public final static String LOCAL_DEV = "http://192.168.31.170:8000";

	/**
	 * Server-type codes stored under SP_Local_Server. getURL_BASE maps 0 to 3 to a base, and any
	 * other value, TYPE_BASE included, falls through to BASE_RELEASE; getVersion gives such values
	 * the -d suffix.
	 */
	public static final int TYPE_BASE = -1;
	public static final int TYPE_BASE_DEV = 0;
	public static final int TYPE_LOCAL_DEV_Q = 1;
	public static final int TYPE_LOCAL_DEV_L = 2;
	public static final int TYPE_LOCAL_DEV_M = 3;

	/**
	 * Every URL field below is computed once at class load from BASE_RELEASE, whatever server is
	 * stored in preferences. They are recomputed only when changeUrl runs, so a new endpoint must
	 * be added both here and in changeUrl, or it keeps the release base after a server switch.
	 */
	public static String URL_BASE = BASE_RELEASE;
	public static String URL_SMS = URL_BASE + "/examine/send/sms";
	public static String URL_VERIFY_SMS = URL_BASE + "/examine/verify/code";
	public static String URL_USER = URL_BASE + "/a/android/user/";
	public static String URL_DATA_TRANSFER = URL_BASE + "/a/android/transfer/";
	public static String URL_DATA_PULL = URL_BASE + "/a/android/data/pull/";
	public static String URL_DATAPULLRESULT = URL_BASE
			+ "/a/android/data/pull/result/";
	public static String URL_CHANGEPASSWORD = URL_BASE
			+ "/patient/update/password";
	public static String URL_GETPHONE = URL_BASE + "/patient/get/phone";
	public static String URL_RESETPASSWORD = URL_BASE + "/patient/reset/password";
	public static String URL_TRIAL = URL_BASE + "/user/trial/";
	public static String URL_THIRE_PARTY = URL_BASE + "/user/third/";
	public static String URL_SET_USERNAME_PASSWORD_FOR_TRIAL_3PARTY = URL_BASE
			+ "/patient/update/third/account/";
	public static String URL_PLAN_UPLOAD = URL_BASE + "/a/android/plan/upload/";
	public static String URL_PLAN_PULL = URL_BASE + "/a/android/plan/pull/";
	public static String URL_PLAN_PULL_RESULT = URL_BASE
			+ "/a/android/plan/pull/result/";

	public static String URL_DATA_REPORT = URL_BASE + "/a/android/report/";
	public static String URL_REPORT_IMAGE = URL_BASE
			+ "/examine/create/examine/data";

	public static String URL_EXAMINE_UPLOAD_DATA = URL_BASE
			+ "/examine/create/examine/data";
	public static String URL_EXAMINE_DOWNLOAD_DATA = URL_BASE
			+ "/examine/data/list";
	public static String URL_EXAMINE_DOWNLOAD_DEFAULT_VALUE = URL_BASE
			+ "/examine/get/default/value";
	public static String URL_EXAMINE_UPDATE_DEFAULT_VALUE = URL_BASE
			+ "/examine/user/update/default/value";

	public static String URL_DIALOG_GET_RECORD_LIST = URL_BASE
			+ "/dialogue/record/list";
	public static String URL_DIALOG_GET_CHAT_HISTORY_OF_RECORD = URL_BASE
			+ "/dialogue/chat/history/list";
	public static String URL_DIALOG_SEND_CHAT = URL_BASE
			+ "/dialogue/send/message/";
	public static String URL_DIALOG_READ_CHAT = URL_BASE
			+ "/dialogue/read/message/";
	public static String URL_DIALOG_GET_UNREAD_CHAT = URL_BASE
			+ "/dialogue/get/new/";

	public static String URL_PLAN_PULL_GOING = URL_BASE
			+ "/plan/api/get/in/progress/plan";
	public static String URL_PLAN_SHUTDOWN = URL_BASE
			+ "/plan/api/shut/down/plan";
	public static String URL_PLAN_PULL_RANDOM_TEMPLATE = URL_BASE
			+ "/plan/api/get/program";
	public static String URL_PLAN_TELL_WHICH_RANDOM = URL_BASE
			+ "/plan/api/update/program";
	public static String URL_PLAN_CREATE_USEROWN = URL_BASE
			+ "/plan/api/create/plan";
	public static String URL_PLAN_PULL_ALL_PLAN = URL_BASE + "/plan/api/get/plan";

	public static String URL_PLAN_START_USEROWN = URL_BASE
			+ "/plan/api/create/send/plan";

	public static String URL_GET_DIET = URL_BASE + "/diet/api/get";

	public static String URL_GET_DOCTOR_LIST = URL_BASE + "/doctors/recommend/";
	public static String URL_GET_DOCTOR_PRICE_LIST = URL_BASE
			+ "/doctors/pricing/";
	public static String URL_GET_DOCTOR_VISIT_LIST = URL_BASE
			+ "/doctors/visits/";
	public static String URL_BIND_DOCTOR = URL_BASE + "/patient/binding/doctor";

	public static String URL_GET_DOCTOR_INFO = URL_BASE + "/doctors/api/info/";

	public static String URL_CREATE_ORDER = URL_BASE + "/order/create/";
	public static String URL_COUPON_JUDGE = URL_BASE + "/coupon/judge/";
	public static String URL_GET_ORDER_HISTORY = URL_BASE
			+ "/order/order/history/";

	public static String URL_GET_AD = URL_BASE + "/article/api/get/ad";

	public static String URL_UPLOAD_RECORD_HBA1C = URL_BASE
			+ "/examine/handler/examine/data/create/";
	public static String URL_UPDATE_RECORD_HBA1C = URL_BASE
			+ "/examine/handler/examine/data/update/";
	public static String URL_DELETE_RECORD_DELETE = URL_BASE
			+ "/examine/handler/examine/data/delete/";
	public static String URL_UPDATE_RECORD_BLOOD = URL_BASE + "";
	public static String URL_DELETE_RECORD_BLOOD = URL_BASE + "";

	public static String URL_GET_CONTINUOUS_GLUCOSE = URL_BASE
			+ "/a/android/cg/pull/";
	public static String URL_GET_FORECAST_GLUCOSE = URL_BASE
			+ "/a/android/forecast/pull/";

	public static String URL_ADD_SPORT = URL_BASE + "/sport/api/create/sport";
	public static String URL_GET_SPORT = URL_BASE + "/sport/api/get/sport";
	public static String URL_UPDATE_SPORT = URL_BASE + "/sport/api/update/sport";
	public static String URL_DELETE_SPORT = URL_BASE + "/sport/api/delete/sport";

	public static String URL_ADD_FOOD = URL_BASE + "/diet/api/create";
	public static String URL_UPDATE_FOOD = URL_BASE + "/diet/api/update";
	public static String URL_DELETE_FOOD = URL_BASE + "/diet/api/delete";

	public static String GET_DISCOVERY = URL_BASE + "/article/api/get/class";
	public static String GET_ARTICLE_LIST = URL_BASE + "/article/api/get/list";
	public static String GET_REPORT_LIST = URL_BASE + "/report/api/get/list";

	public static String URL_GET_MEDICINES = URL_BASE + "/medicine/api/get/";
	public static String URL_ADD_MEDICINE = URL_BASE
			+ "/custom_medicine/api/add/medicine";
	public static String URL_GET_MEDICINE = URL_BASE
			+ "/custom_medicine/api/get/medicine";
	public static String URL_DELETE_MEDICINE = URL_BASE
			+ "/custom_medicine/api/delete/medicine";
	public static String URL_UPDATE_MEDICINE = URL_BASE
			+ "/custom_medicine/api/update/medicine";

	public static String URL_GET_MEDICINES_TAG_LIST = URL_BASE
			+ "/medicine/api/get/taglist/";

	public static String URL_QUERY_MEDICINES = URL_BASE
			+ "/medicine/api/get/medicine_list/";

	public static String URL_GET_MEDICINES_TOTAL_SITUATION = URL_BASE
			+ "/plan/api/leave_medicine/pull";

	public static String URL_UPLOAD_NOTICE = URL_BASE
			+ "/plan/api/notice/update";

	public static String URL_UPLOAD_XF_UNDERSTAND_RESULT = URL_BASE
			+ "/analyze_msg/api/get/analyze_msg/";

	public static String URL_GET_DAILY_SCHEDULE = URL_BASE
			+ "/daily_schedule/api/daily/get";

	public static String URL_UPDATE_DAILY_SCHEDULE = URL_BASE
			+ "/daily_schedule/api/daily/update";

	/**
	 * Device endpoints use the separate equipment base. changeUrl chooses it only between the
	 * release and dev equipment hosts, so the local server types never affect these four fields.
	 */
	public static String URL_GET_EQUIPMENTTYPE_LIST = BASE_EQUIPMENT_REALEASE
			+ "/device_service/api/device/manufacture/info/get";

	public static String URL_GET_MYEQUIPMENT_LIST = BASE_EQUIPMENT_REALEASE
			+ "/device_service/api/device/info/get";
	public static String URL_BIND_EQUIPMENT = BASE_EQUIPMENT_REALEASE
			+ "/device_service/api/device/bind";
	public static String URL_UNBIND_EQUIPMENT = BASE_EQUIPMENT_REALEASE
			+ "/device_service/api/device/unbind";

	public static String URL_GET_UNIT_DICTIONARY = URL_BASE
			+ "/api/pull/dic/";

	// diet
	public static String URL_GET_FOOD_BASE = URL_BASE
			+ "/diet/api/pull_food_dic/";
	public static String URL_GET_FOOD_DETAIL = URL_BASE
			+ "/diet/api/pull_food_info/";
	public static String URL_CREATE_OR_UPDATE_PERSONAL_FOOD = URL_BASE
			+ "/diet/api/add/personalfood/";
	public static String URL_CREATE_OR_UPDATE_MEAL = URL_BASE
			+ "/diet/api/cre_or_up";
	public static String URL_DELETE_MEAL = URL_BASE + "/diet/api/new_delete";
	public static String URL_QUERY_MEAL = URL_BASE + "/diet/api/new_get";

	public static String URL_LOGO_FOOD = URL_BASE + "/site_media/cgms_icon/diet.png";
	public static String URL_LOGO_SPORT = URL_BASE + "/site_media/cgms_icon/sport.png";
	public static String URL_LOGO_MEDICINE = URL_BASE + "/site_media/cgms_icon/medicine.png";
	public static String URL_LOGO_INSULIN = URL_BASE + "/site_media/cgms_icon/insulin.png";

	//labreport
	public static String URL_GET_LABCHECK_INFO = URL_BASE + "/examine/api/item/download";
	public static String URL_CREATE_OR_UPDATE_LABREPORT = URL_BASE + "/examine/api/upload_or_update";
	public static String URL_DELETE_LABREPORT = URL_BASE + "/examine/api/delete";
	public static String URL_QUERY_LABREPORT = URL_BASE + "/examine/api/event/download";

	//上传语音输入的文字内容的url
	public static String URL_UPLOAD_VOICEINPUT_MEAL_STRING = URL_BASE + "/diet/api/voice/put";

	/**
	 * Preference key for the account kind; getUserType falls back to USER_TYPE_FORMAL when nothing
	 * is stored, and setLogoutStatus removes the entry.
	 */
	public static final String SP_User_Type = "the_type_of_current_user";
	public static final int USER_TYPE_FORMAL = 1;
	public static final int USER_TYPE_TRIAL = 2;
	public static final int USER_TYPE_3rdP = 3;


	/**
	 * getDatabaseHelper builds the helper from this context rather than from its own argument, so
	 * this must be set before the first database access.
	 */
	private static Context mApplicationContext;//在Config初始化的时候传入

	/**
	 * Public mutable reference shared across the app; nothing in this class sets or clears it.
	 */
	public static HomeActivity mHomeActivity;

	/**
	 * Base keys for per-user values: every accessor appends getUid(), so each account gets its own
	 * entry under the same prefix.
	 */
	public static String SP_NewUser_Hba1c = "SP_NewUser_Hba1c";
	public static String SP_NewUser_Bmi = "SP_NewUser_Bmi";
	/**
	 * The stored key text is SP_NewTask_TimeLong followed by the uid, not the field name, which
	 * matters when looking the entry up in the preferences file.
	 */
	public static String SP_NewHba1c_TimeLong = "SP_NewTask_TimeLong";
	public static String SP_NewBmi_TimeLong = "SP_NewBmi_TimeLong";

	public static String SP_CheckPicReport_2_LabReport = "SP_CheckPicReport_2_LabReport";

	public static String SP_DeleteUnusedFile_Time_Long = "SP_DeleteUnusedFile_Time_Long";

	public static String SP_Medicine_Total_situation = "SP_Medicine_Total_situation";

	public static String SP_Is_All_Medicine_Brief_Pulled = "SP_Is_All_Medicine_Brief_Pulled";

	public static String SP_Does_Have_new_Doctor_Chat = "SP_Does_Have_new_Doctor_Chat";
	public static String SP_Does_Have_new_Plan = "SP_Does_Have_new_Plan";
	public static String SP_Does_Have_new_Report = "SP_Does_Have_new_Report";


	/**
	 * One day in milliseconds: 24 * 3600 * 1000 = 86,400,000, which fits in an int before widening
	 * to long.
	 */
	public final static long ONEDAY = 24 * 3600 * 1000;

	public static String location;

	/**
	 * device_token and version live only in memory here; setDeviceToken does not persist, while
	 * getDeviceToken falls back to the stored SP_deviceToken_tag value when logged on. version
	 * stays 0.1 until setVersion runs.
	 */
	private static String device_token;
	private static String version = "0.1";
	private static int versionCode;

	public final static String device_tag_content = "android";

	public final static String content_tag = "content";

	public final static String device_tag = "device";// device_tag_content
	public final static String data_tag = "data";
	public final static String success_tag = "success";
	public final static String error_tag = "error";

	public final static String type_tag = "type";
	public final static String uid_tag = "uid";
	public final static String token_tag = "token";
	public final static String version_tag = "version";

	public final static String pid_tag = "pid";

	public final static String duid_tag = "duid";
	public final static String patient_uid_tag = "patient_uid";

	public final static String dateChosen_tag = "dateChosen";
	public final static String doctor_tag = "doctor";
	public final static String user_duid_tag = "user_duid";

	// SharedPreferences tags
	public final static String SP_tag = "Zion_SharedPreferences";

	public final static String SP_deviceToken_tag = "deviceToken_tag";
	public final static String SP_planTemplate_update_tag = "SP_planTemplate_update_tag";
	public final static String SP_registered_tag = "registered_tag";
	public final static String SP_registered_tag_for_userguide = "registered_tag_for_userguide";
	public final static String SP_version_tag = "version_tag";

	/**
	 * Session keys written together by setLogonStatus and restored by setQuit. setLogoutStatus
	 * removes the logged-on flag, token, uid, doctor uid and doctor, but leaves the user name and
	 * user info stored.
	 */
	public final static String SP_uid = "uid_used_currently";
	public final static String SP_isLogedOn = "is_there_user_on";
	public final static String SP_userName = "user_account_used";
	public final static String SP_userName_3rd = "user_name_3rd";
	public final static String SP_userImageUrl = "user_image_url";
	public final static String SP_token = "token_used_currently";
	public final static String SP_userInfo = "userInfo_used_currently";
	public final static String SP_isDefaultPlanWriten = "is_default_plan_written";
	public final static String SP_isMedicineWriten = "is_default_medicine_writen";
	public final static String SP_is_Release_Server = "is_Release_Server";
	public final static String SP_Local_Server = "Local_Server";//当is_Release_Server 为false 时的生效，使用哪个本地服务器
	public final static String SP_notification_set_tag = "default_diabete_test";
	public final static String SP_Doctor_uid = "doctor_uid_of_current_user";
	public final static String SP_Doctor = "doctor_of_current_user";

	public final static String SP_has_show_home_guide = "has_show_home_guide";


	/**
	 * Compared by isDoctorHelper; the release constant below holds the same value as this one.
	 */
	private static final String DoctorHelperOnDevelopingServer = "c303ac3b-4221-4510-be6c-b395e2b70008";

	private static final String DoctorHelperOnReleaseServer = "c303ac3b-4221-4510-be6c-b395e2b70008";

	/**
	 * Event and test type codes; getEventTypeString turns the test codes 21 to 23 into display
	 * text.
	 */
	public static final int WARNING_EVENT = 51;
	public static final int FOOD_EVENT = 52;
	public static final int GENERAL_EVENT = 10;
	public static final int MEDICINE_EVENT = 31;
	public static final int INSULIN_EVENT = 32;
	public static final int STEP_EVENT = 41;
	public static final int SPORT_EVENT = 40;
	public static final int NEWS_EVENT = 11;
	public static final int COMPLICATION_EVENT = 28;

	public static final int BLOOD_SUGAR_TEST = 21;
	public static final int GENERAL_TEST = 20;
	public static final int BLOOD_PRESSURE_TEST = 22;
	public static final int HBALC_TEST = 23;
	public static final int HIGHT_TEST = 24;
	public static final int WEIGHT_TEST = 25;

	public static final int DEFAULT_TEST_TIMES = 7;

	public static final int PHOTOWIDTH = 200;
	public static final int PHOTOHEIGHT = 200;

	// pull database
	public static final int DOWNLOAD_USERINFOR = 64;
	public static final int UPLOAD_USERINFOR_NECESSARY = 63;
	public static final int UPLOAD_USERINFOR_UNNECESSARY = 63;
	public static final int LOGIN = 61;
	public static final int LOGOUT = 62;

	// registerActivity
	public static final int REGISTER = 60;

	public static final int DOWNLOAD_DOCTORINFO = 70;

	// code
	public static final int REQUIRE_CONFIRMCODE = 600;
	public static final int VERIFY_CONFIRMCODE = 601;

	// diet
	public static final int GET_DIET = 70;

	//diet
	public static final int GET_MEAL = 700;

	public static final int UPLOAD_IMAGE_REPORT = 112;

	// card activite
	public static final int CARDACTIVITY = 101;

	// doctor
	public static final int COMM_PULL_UNREAD_CHAT = 800; // 拉取未读消息
	public static final int COMM_PULL_RECORD_LIST = 810; // 拉取某个医生的会话列表
	public static final int COMM_PULL_CHAT_OF_RECORD = 811; // 拉取某个会话的聊天列表
	public static final int COMM_SEND_CHAT = 820;// 发送聊天内容
	public static final int COMM_READ_CHAT = 830; // 标记聊天内容已读

	/**
	 * One cached ORMLite helper shared by all callers until releaseDatabaseHelper drops it.
	 */
	private static DatabaseOpenHelperZion databaseHelper;

	/**
	 * Must run before any accessor that goes through getSP(); until then SP is null and those
	 * calls throw, except getURL_BASE and getURL_BASE_EQUIPMENT, which catch the failure and
	 * return release bases.
	 */
	public static void setSharedPreferences(Context context) {
		SP = context.getSharedPreferences(SP_tag, Context.MODE_PRIVATE);
	}

	public static int getUserType() {
		return getSP().getInt(SP_User_Type, Config.USER_TYPE_FORMAL);
	}

	/**
	 * commit() writes synchronously on the calling thread, so the new type is on disk when this
	 * returns.
	 */
	public static void setUserType(int userType) {
		getSP().edit().putInt(SP_User_Type, userType).commit();
	}

	// must call releaseDatabaseHelper after used helper
	static public DatabaseOpenHelperZion getDatabaseHelper(Context context) {
		// The context argument is not used; the helper is built from the stored application
		// context. Only the first call after a release asks OpenHelperManager for it, so a single
		// releaseDatabaseHelper balances that one acquisition.
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(
					getApplicationContext(), DatabaseOpenHelperZion.class);
		}
		return databaseHelper;
	}

	static public void releaseDatabaseHelper()//帮助释放数据库
	{
		// Releases only when a helper is cached and then nulls the field, so repeated calls
		// release once; the next getDatabaseHelper obtains a fresh helper.
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}
	public static void setApplicationContext(Context context) {
		mApplicationContext = context;
	}

	public static Context getApplicationContext() {
		return mApplicationContext;
	}

	public static String getURL_BASE() {
		String result = BASE_RELEASE;
		try {
			// Trace: release flag true gives BASE_RELEASE; false with type 0 gives BASE_DEV, type
			// 1 gives LOCAL_DEV, type 2 gives LOCAL_DEV_L, type 3 gives LOCAL_DEV_M, and an
			// unlisted value such as -1 gives BASE_RELEASE. The stored int is read again for each
			// branch.
			result = getSP().getBoolean(SP_is_Release_Server, true) ? BASE_RELEASE
					: getSP().getInt(SP_Local_Server, TYPE_BASE_DEV) == TYPE_BASE_DEV ? BASE_DEV
					: getSP().getInt(SP_Local_Server, TYPE_BASE_DEV) == TYPE_LOCAL_DEV_Q ? LOCAL_DEV
					: getSP().getInt(SP_Local_Server, TYPE_BASE_DEV) == TYPE_LOCAL_DEV_L ? LOCAL_DEV_L
					: getSP().getInt(SP_Local_Server, TYPE_BASE_DEV) == TYPE_LOCAL_DEV_M ? LOCAL_DEV_M
					: BASE_RELEASE;
		} catch (Exception e) {
			//SharedPreferences 未初始化时使用默认值
		}
		return result;
	}

	/**
	 * Only the release flag matters here; every local server type maps to BASE_EQUIPMENT_DEV.
	 */
	public static String getURL_BASE_EQUIPMENT() {
		String result = BASE_EQUIPMENT_REALEASE;
		try {
			result = getSP().getBoolean(SP_is_Release_Server, true) ? BASE_EQUIPMENT_REALEASE
					: BASE_EQUIPMENT_DEV;
		} catch (Exception e) {
			//SharedPreferences 未初始化时使用默认值
		}
		return result;
	}

	/**
	 * Both preferences are committed before changeUrl runs, because changeUrl reads them back
	 * through getURL_BASE. local_server_type is stored even when isRelease is true, so it takes
	 * effect on a later switch away from release.
	 */
	public static void changeToReleaseServer(boolean isRelease,
											 int local_server_type) {
		getSP().edit().putBoolean(SP_is_Release_Server, isRelease).commit();
		getSP().edit().putInt(SP_Local_Server, local_server_type).commit();
		changeUrl();
	}

	/**
	 * Reassigns every endpoint from the current bases; getURL_BASE reads preferences on each call,
	 * so all fields here reflect the choice committed just before. URL fields that other code
	 * copied earlier keep their old value.
	 */
	private static void changeUrl() {
		URL_SMS = getURL_BASE() + "/examine/send/sms";
		URL_VERIFY_SMS = getURL_BASE() + "/examine/verify/code";
		URL_USER = getURL_BASE() + "/a/android/user/";
		URL_DATA_TRANSFER = getURL_BASE() + "/a/android/transfer/";
		URL_DATA_PULL = getURL_BASE() + "/a/android/data/pull/";
		URL_DATAPULLRESULT = getURL_BASE() + "/a/android/data/pull/result/";
		URL_CHANGEPASSWORD = getURL_BASE() + "/patient/update/password";
		URL_GETPHONE = getURL_BASE() + "/patient/get/phone";
		URL_RESETPASSWORD = getURL_BASE() + "/patient/reset/password";
		URL_TRIAL = getURL_BASE() + "/user/trial/";
		URL_THIRE_PARTY = getURL_BASE() + "/user/third/";
		URL_SET_USERNAME_PASSWORD_FOR_TRIAL_3PARTY = getURL_BASE()
				+ "/patient/update/third/account/";
		URL_PLAN_UPLOAD = getURL_BASE() + "/a/android/plan/upload/";
		URL_PLAN_PULL = getURL_BASE() + "/a/android/plan/pull/";
		URL_PLAN_PULL_RESULT = getURL_BASE() + "/a/android/plan/pull/result/";

		URL_DATA_REPORT = getURL_BASE() + "/a/android/report/";
		URL_REPORT_IMAGE = getURL_BASE() + "/examine/create/examine/data";

		URL_EXAMINE_UPLOAD_DATA = getURL_BASE()
				+ "/examine/create/examine/data";
		URL_EXAMINE_DOWNLOAD_DATA = getURL_BASE() + "/examine/data/list";
		URL_EXAMINE_DOWNLOAD_DEFAULT_VALUE = getURL_BASE()
				+ "/examine/get/default/value";
		URL_EXAMINE_UPDATE_DEFAULT_VALUE = getURL_BASE()
				+ "/examine/user/update/default/value";

		URL_DIALOG_GET_RECORD_LIST = getURL_BASE() + "/dialogue/record/list";
		URL_DIALOG_GET_CHAT_HISTORY_OF_RECORD = getURL_BASE()
				+ "/dialogue/chat/history/list";
		URL_DIALOG_SEND_CHAT = getURL_BASE() + "/dialogue/send/message/";
		URL_DIALOG_READ_CHAT = getURL_BASE() + "/dialogue/read/message/";
		URL_DIALOG_GET_UNREAD_CHAT = getURL_BASE() + "/dialogue/get/new/";

		URL_PLAN_PULL_GOING = getURL_BASE() + "/plan/api/get/in/progress/plan";
		URL_PLAN_SHUTDOWN = getURL_BASE() + "/plan/api/shut/down/plan";
		URL_PLAN_PULL_RANDOM_TEMPLATE = getURL_BASE() + "/plan/api/get/program";
		URL_PLAN_TELL_WHICH_RANDOM = getURL_BASE()
				+ "/plan/api/update/program";
		URL_PLAN_CREATE_USEROWN = getURL_BASE() + "/plan/api/create/plan";
		URL_PLAN_PULL_ALL_PLAN = getURL_BASE() + "/plan/api/get/plan";

		URL_PLAN_START_USEROWN = getURL_BASE() + "/plan/api/create/send/plan";

		URL_GET_DIET = getURL_BASE() + "/diet/api/get";

		URL_GET_DOCTOR_LIST = getURL_BASE() + "/doctors/recommend/";
		URL_GET_DOCTOR_PRICE_LIST = getURL_BASE() + "/doctors/pricing/";
		URL_GET_DOCTOR_VISIT_LIST = getURL_BASE() + "/doctors/visits/";
		URL_BIND_DOCTOR = getURL_BASE() + "/patient/binding/doctor";

		URL_GET_DOCTOR_INFO = getURL_BASE() + "/doctors/api/info/";

		URL_CREATE_ORDER = getURL_BASE() + "/order/create/";
		URL_COUPON_JUDGE = getURL_BASE() + "/coupon/judge/";
		URL_GET_ORDER_HISTORY = getURL_BASE() + "/order/order/history/";
		URL_GET_AD = getURL_BASE() + "/article/api/get/ad";

		URL_UPLOAD_RECORD_HBA1C = getURL_BASE()
				+ "/examine/handler/examine/data/create/";
		URL_UPDATE_RECORD_HBA1C = getURL_BASE()
				+ "/examine/handler/examine/data/update/";
		URL_DELETE_RECORD_DELETE = getURL_BASE()
				+ "/examine/handler/examine/data/delete/";
		URL_UPDATE_RECORD_BLOOD = getURL_BASE() + "";
		URL_DELETE_RECORD_BLOOD = getURL_BASE() + "";

		URL_ADD_SPORT = getURL_BASE() + "/sport/api/create/sport";
		URL_GET_SPORT = getURL_BASE() + "/sport/api/get/sport";
		URL_UPDATE_SPORT = getURL_BASE() + "/sport/api/update/sport";
		URL_DELETE_SPORT = getURL_BASE() + "/sport/api/delete/sport";

		URL_ADD_FOOD = getURL_BASE() + "/diet/api/create";
		URL_UPDATE_FOOD = getURL_BASE() + "/diet/api/update";
		URL_DELETE_FOOD = getURL_BASE() + "/diet/api/delete";

		GET_DISCOVERY = getURL_BASE() + "/article/api/get/class";
		GET_ARTICLE_LIST = getURL_BASE() + "/article/api/get/list";
		GET_REPORT_LIST = getURL_BASE() + "/report/api/get/list";

		URL_UPLOAD_XF_UNDERSTAND_RESULT = getURL_BASE()
				+ "/analyze_msg/api/get/analyze_msg/";

		URL_GET_MEDICINES = getURL_BASE() + "/medicine/api/get/";

		URL_ADD_MEDICINE = getURL_BASE()
				+ "/custom_medicine/api/add/medicine";

		URL_GET_MEDICINE = getURL_BASE()
				+ "/custom_medicine/api/get/medicine";

		URL_DELETE_MEDICINE = getURL_BASE()
				+ "/custom_medicine/api/delete/medicine";

		URL_UPDATE_MEDICINE = getURL_BASE()
				+ "/custom_medicine/api/update/medicine";

		URL_GET_MEDICINES_TAG_LIST = getURL_BASE()
				+ "/medicine/api/get/taglist/";

		URL_QUERY_MEDICINES = getURL_BASE()
				+ "/medicine/api/get/medicine_list/";

		URL_GET_MEDICINES_TOTAL_SITUATION = getURL_BASE()
				+ "/plan/api/leave_medicine/pull";

		URL_UPLOAD_NOTICE = getURL_BASE() + "/plan/api/notice/update";

		URL_GET_DAILY_SCHEDULE = getURL_BASE()
				+ "/daily_schedule/api/daily/get";

		URL_UPDATE_DAILY_SCHEDULE = getURL_BASE()
				+ "/daily_schedule/api/daily/update";

		URL_GET_EQUIPMENTTYPE_LIST = getURL_BASE_EQUIPMENT()
				+ "/device_service/api/device/manufacture/info/get";

		URL_GET_MYEQUIPMENT_LIST = getURL_BASE_EQUIPMENT()
				+ "/device_service/api/device/info/get";

		URL_BIND_EQUIPMENT = getURL_BASE_EQUIPMENT()
				+ "/device_service/api/device/bind";

		URL_UNBIND_EQUIPMENT = getURL_BASE_EQUIPMENT()
				+ "/device_service/api/device/unbind";

		URL_GET_UNIT_DICTIONARY = getURL_BASE() + "/api/pull/dic/";

		//diet
		URL_GET_FOOD_BASE = getURL_BASE() + "/diet/api/pull_food_dic/";
		URL_GET_FOOD_DETAIL = getURL_BASE() + "/diet/api/pull_food_info/";
		URL_CREATE_OR_UPDATE_PERSONAL_FOOD = getURL_BASE()
				+ "/diet/api/add/personalfood/";
		URL_CREATE_OR_UPDATE_MEAL = getURL_BASE() + "/diet/api/cre_or_up";
		URL_DELETE_MEAL = getURL_BASE() + "/diet/api/new_delete";
		URL_QUERY_MEAL = getURL_BASE() + "/diet/api/new_get";

		URL_GET_CONTINUOUS_GLUCOSE = getURL_BASE()
				+ "/a/android/cg/pull/";

		URL_GET_FORECAST_GLUCOSE = getURL_BASE()
				+ "/a/android/forecast/pull/";

		URL_LOGO_FOOD = getURL_BASE() + "/site_media/cgms_icon/diet.png";
		URL_LOGO_SPORT = getURL_BASE() + "/site_media/cgms_icon/sport.png";
		URL_LOGO_MEDICINE = getURL_BASE() + "/site_media/cgms_icon/medicine.png";
		URL_LOGO_INSULIN = getURL_BASE() + "/site_media/cgms_icon/insulin.png";

		URL_GET_LABCHECK_INFO = getURL_BASE() + "/examine/api/item/download";
		URL_CREATE_OR_UPDATE_LABREPORT = getURL_BASE()
				+ "/examine/api/upload_or_update";
		URL_DELETE_LABREPORT = getURL_BASE() + "/examine/api/delete";
		URL_QUERY_LABREPORT = getURL_BASE() + "/examine/api/event/download";

		URL_UPLOAD_VOICEINPUT_MEAL_STRING = getURL_BASE() + "/diet/api/voice/put";
	}

	/**
	 * Memory only; the value is not written to preferences here.
	 */
	public static void setDeviceToken(String deviceToken) {
		device_token = deviceToken;
		Log.d("login", "setDevicetoken() = " + deviceToken);
	}

	public static void setVersion(String _version) {
		version = _version;
	}

	/**
	 * Appends a server suffix so builds on different servers report distinct versions. With
	 * version 0.1: release flag set gives 0.1-r, type 1 gives 0.1-f, type 2 gives 0.1-l, type 3
	 * gives 0.1-local, and type 0 or any other value gives 0.1-d. Unlike getURL_BASE there is no
	 * catch, so SP must already be set.
	 */
	public static String getVersion() {
		String index = "";
		if (getSP().getBoolean(SP_is_Release_Server, true))
			index = "-r";
		else if (getSP().getInt(SP_Local_Server, TYPE_BASE_DEV) == TYPE_BASE_DEV)
			index = "-d";
		else if (getSP().getInt(SP_Local_Server, TYPE_BASE_DEV) == TYPE_LOCAL_DEV_Q) {
			index = "-f";
		} else if (getSP().getInt(SP_Local_Server, TYPE_BASE_DEV) == TYPE_LOCAL_DEV_L) {
			index = "-l";
		} else if (getSP().getInt(SP_Local_Server, TYPE_BASE_DEV) == TYPE_LOCAL_DEV_M)
			index = "-local";
		else
			index = "-d";
		return version + index;
	}

	public static void setVersionCode(int versionCode) {
		Config.versionCode = versionCode;
	}

	public static int getVersionCode() {
		return versionCode;
	}

	/**
	 * In-memory session cache. Getters fill each field lazily from preferences only while the
	 * stored logged-on flag is true, and setLogoutStatus nulls them.
	 */
	private static String uid;

	private static String userName;
	private static String doctor_uid;
	private static String token;
	private static UserDataUpContent userInfor;
	private static Doctor doctorInfo;

	private static String userName3rd;
	private static String userImageUrl;


	/**
	 * Mirror of the stored flag, refreshed by each getIsLogOn call; reading the field directly can
	 * give a value older than preferences.
	 */
	public static boolean isLogOn = false;

	/**
	 * Memory only; the uid reaches preferences through setLogonStatus or setQuit.
	 */
	public static void setUid(String _uid) {
		uid = _uid;
	}

	/**
	 * Public, and read directly by setLogonStatus, hasShowHomeGuide, setQuit and others; it stays
	 * null until setSharedPreferences.
	 */
	public static SharedPreferences SP;

	public static SharedPreferences getSP() {
		return SP;
	}

	/**
	 * Reads the stored flag every time and overwrites isLogOn, so preferences, not the field,
	 * decide the logged-on state.
	 */
	public static boolean getIsLogOn() {
		isLogOn = getSP().getBoolean(SP_isLogedOn, false);
		return isLogOn;
	}

	public static boolean getCheckPicReport2LabReportStatus() {
		// Per-user key: with no uid loaded, string concatenation appends the text null, so every
		// caller without a uid shares that one entry.
		return getSP().getBoolean(SP_CheckPicReport_2_LabReport + getUid(),
				false);
	}

	public static void setCheckPicReport2LabReportStatus(
			boolean status) {
		getSP().edit()
				.putBoolean(SP_CheckPicReport_2_LabReport + getUid(), status)
				.commit();
	}

	public static long getDeleteUnusedFileTime() {
		// Falls back to a fixed timestamp parsed by TimeUtil when nothing is stored; this key is
		// global, not per user.
		return getSP().getLong(SP_DeleteUnusedFile_Time_Long,
				TimeUtil.getLongFromYYYYMMDDHHmmss("2013-01-01 00:00:00"));
	}

	public static void setDeleteUnusedFileTime(long time) {
		getSP().edit().putLong(SP_DeleteUnusedFile_Time_Long, time).commit();
	}

	public static MedicineSituation getMedicineSituation() {
		// With nothing stored for this user the {} default makes Gson return an object whose
		// fields hold their defaults rather than null.
		return new Gson().fromJson(
				getSP().getString(SP_Medicine_Total_situation + getUid(), "{}"),
				MedicineSituation.class);
	}

	public static void setMedicineSituation(MedicineSituation ms) {
		getSP().edit()
				.putString(SP_Medicine_Total_situation + getUid(),
						new Gson().toJson(ms)).commit();
	}

	public static boolean getIsAllMedicineBriefPulled() {
		return getSP().getBoolean(SP_Is_All_Medicine_Brief_Pulled + getUid(),
				false);
	}

	public static void setIsAllMedicineBriefPulled(
			boolean isAllMedicineBriefPulled) {
		getSP().edit()
				.putBoolean(SP_Is_All_Medicine_Brief_Pulled + getUid(),
						isAllMedicineBriefPulled).commit();
	}


	public static boolean getDoesDoctorAlert() {
		// True when any of the three per-user flags is set.
		return (getDoesHaveNewDoctorChat() || getDoesHaveNewPlan() || getDoesHaveNewReport()) ? true
				: false;
	}

	public static boolean getDoesHaveNewDoctorChat() {
		return getSP().getBoolean(SP_Does_Have_new_Doctor_Chat + getUid(),
				false);
	}

	public static void setDoesHaveNewDoctorChat(boolean doesHaveNewDoctorChat) {
		getSP().edit()
				.putBoolean(SP_Does_Have_new_Doctor_Chat + getUid(),
						doesHaveNewDoctorChat).commit();
	}

	public static boolean getDoesHaveNewPlan() {
		return getSP().getBoolean(SP_Does_Have_new_Plan + getUid(), false);
	}

	public static void setDoesHaveNewPlan(boolean doesHaveNewPlan) {
		getSP().edit()
				.putBoolean(SP_Does_Have_new_Plan + getUid(), doesHaveNewPlan)
				.commit();
	}

	public static boolean getDoesHaveNewReport() {
		return getSP().getBoolean(SP_Does_Have_new_Report + getUid(), false);
	}

	public static void setDoesHaveNewReport(boolean doesHaveNewReport) {
		getSP().edit()
				.putBoolean(SP_Does_Have_new_Report + getUid(),
						doesHaveNewReport).commit();
	}

	public static String getUid() {
		// Loads from preferences only when the field is null and the stored flag says logged on;
		// otherwise returns the field as is, which is null after logout.
		if (uid == null && getIsLogOn()) {
			uid = getSP().getString(SP_uid, "");
		}
		return uid;
	}

	public static void setDoctorUid(String doctor_uid) {
		// Updates memory and preferences together, unlike setUid and setToken.
		Config.doctor_uid = doctor_uid;
		getSP().edit().putString(SP_Doctor_uid, doctor_uid).commit();
	}

	public static String getDoctorUid() {
		if (doctor_uid == null && getIsLogOn()) {
			doctor_uid = getSP().getString(SP_Doctor_uid, "");
		}
		return doctor_uid;
	}

	public static void setUserName(String _userName) {
		userName = _userName;
		getSP().edit().putString(SP_userName, userName).commit();
	}

	public static String getUserName() {
		if (userName == null && getIsLogOn()) {
			userName = getSP().getString(SP_userName, "");
		}
		// While logged out this reads preferences directly; since setLogoutStatus does not remove
		// SP_userName, the last account name is still returned.
		return !getIsLogOn() ? getSP().getString(SP_userName, "") : userName;
	}

	public static void setUserName3rd(String name3rd) {
		userName3rd = name3rd;
		// The key is suffixed with getUid(), so the uid must be loaded first or the value lands
		// under a key ending in null.
		getSP().edit().putString(SP_userName_3rd + getUid(), userName3rd)
				.commit();
	}

	public static String getUserName3rd() {
		if (userName3rd == null && getIsLogOn()) {
			userName3rd = getSP().getString(SP_userName_3rd + getUid(), "");
		}
		// While logged out the key is built from whatever uid remains in memory, which after
		// setLogoutStatus is null.
		return !getIsLogOn() ? getSP().getString(SP_userName_3rd + getUid(),
				"") : userName3rd;
	}

	public static void setUserImageUrl(String url) {
		userImageUrl = url;
		getSP().edit().putString(SP_userImageUrl + getUid(), userImageUrl)
				.commit();
	}

	public static String getUserImageUrl() {
		if (userImageUrl == null && getIsLogOn()) {
			userImageUrl = getSP().getString(SP_userImageUrl + getUid(), "");
		}
		return !getIsLogOn() ? getSP().getString(SP_userImageUrl + getUid(),
				"") : userImageUrl;
	}

	/**
	 * Lazily loaded; setToken changes only memory, so a new token survives a restart only once
	 * setLogonStatus or setQuit writes it.
	 */
	public static String getToken() {
		if (token == null && getIsLogOn()) {
			token = getSP().getString(SP_token, "");
		}
		return token;
	}

	public static UserDataUpContent getUserInfo() {
		// Loaded once and cached; with nothing stored the {} default yields an object with unset
		// fields, which isCompleteUserInfo then reports as incomplete.
		if (userInfor == null) {
			userInfor = new Gson().fromJson(
					getSP().getString(SP_userInfo, "{}"),
					UserDataUpContent.class);
		}
		return userInfor;
	}

	public static void setUserInfo(UserDataUpContent userInfor) {
		// Caches and persists in one step; saveUserInfoInSP instead writes whatever object is
		// already cached.
		Config.userInfor = userInfor;
		getSP().edit().putString(SP_userInfo, new Gson().toJson(userInfor))
				.commit();
	}

	public static String getUserInfoPhoto() {
		// Same lazy load as getUserInfo, then reads the photo field from the cached object.
		if (userInfor == null) {
			userInfor = new Gson().fromJson(
					getSP().getString(SP_userInfo, "{}"),
					UserDataUpContent.class);
		}
		return userInfor.photo;
	}

	public static String getDeviceToken() {
		// Falls back to the stored token only while logged on; when logged out it returns whatever
		// setDeviceToken last put in memory, possibly null.
		if (device_token == null && getIsLogOn()) {
			device_token = getSP().getString(SP_deviceToken_tag, "");
		}
		return device_token;
	}

	public static void setToken(String _token) {
		token = _token;
	}

	public static void setLogonStatus(final Context context, String name,
									  String _token, String _uid, String _doctor_uid) {
		// Memory fields are set first and the same values are then committed in one edit, so cache
		// and storage agree. name must not be null: after the commit, name.toUpperCase() for the
		// push alias would throw.
		isLogOn = true;
		userName = name;
		token = _token;
		uid = _uid;
		doctor_uid = _doctor_uid;
		// Clears TimePoint's cache on each login so nothing cached before it carries over.
		TimePoint.clearCache();
		Log.i("Config", "config:username:" + userName);
		SP.edit().putBoolean(SP_isLogedOn, true).putString(SP_token, token)
				.putString(SP_uid, uid).putString(SP_userName, userName)
				.putString(SP_Doctor_uid, doctor_uid).commit();

		// Resume push if it was stopped
		if (JPushInterface.isPushStopped(context)) {
			// setLogoutStatus calls stopPush, so a login after a logout needs this resume for
			// pushes to arrive again.
			JPushInterface.resumePush(context);
		}

		// set server push alias
		JPushInterface.setAlias(context, name.toUpperCase(),
				new TagAliasCallback() {

					// The alias is the uppercased login name; a result code of 0 is logged as
					// success and a failure is only logged, with no retry.
					@Override
					public void gotResult(int resultcode, String alias,
										  Set<String> arg2) {
						Log.d("jpush", "setAlias success = " + (resultcode == 0)
								+ "; alias = " + alias);

					}

				});
	}

	public static void saveUserInfoInSP() {
		// Persists the cached object without reloading it, for callers that changed userInfor
		// fields in place.
		SP.edit().putString(SP_userInfo, new Gson().toJson(userInfor)).commit();
	}

	public static boolean hasShowHomeGuide(String uid) {
		// The key joins the base, the given uid and getVersion(), so the guide shows again after a
		// version change or a server switch: version 0.1 on release gives a key ending in the uid
		// followed by 0.1-r.
		return SP.getBoolean(SP_has_show_home_guide + uid + Config.getVersion(),
				false);
	}

	public static void setShowHomeGuide(String uid) {
		SP.edit().putBoolean(SP_has_show_home_guide + uid + Config.getVersion(),
				true).commit();
	}

	public static void setLogoutStatus(final Context context) {
		// Order matters: alarms and the periodic pull are turned off with the database helper,
		// which is released only at the very end.
		isLogOn = false;
		//清除所有定时
		AlarmUtil.stopAlarms(context);
		AlarmUtil.turnOffPeriodicalPullAction(context,
				getDatabaseHelper(context));
		JPushInterface.stopPush(context);


		// Only is_SMTC_binded is cleared before the profile is persisted, so the stored user info
		// survives logout without that binding.
		getUserInfo().is_SMTC_binded = null;
		setUserInfo(userInfor);
		// eventsList and four listener lists are emptied; userInfoChangedListeners and
		// plansChangedListeners stay registered.
		eventsList.clear();
		eventsChangedListeners.clear();
		doctorInfoChangedListeners.clear();
		doctorQAChangedListeners.clear();
		reportReceivedListeners.clear();
		userInfor = null;
		doctor_uid = null;
		doctorInfo = null;

		userImageUrl = null;
		userName3rd = null;

		uid = null;
		userName = null;
		token = null;

		// Removes only the session keys; the user name, user info and per-user flags stay in
		// preferences.
		getSP().edit().remove(SP_isLogedOn).remove(SP_token).remove(SP_uid)
				.remove(SP_Doctor_uid).remove(SP_Doctor)
				.remove(SP_User_Type).commit();
		//释放数据库的 databaseHelper
		releaseDatabaseHelper();
	}

	public static void logoutAndLogin(final Context context) {
		setLogoutStatus(context);
		// CLEAR_TASK together with NEW_TASK empties the task so the login screen becomes its only
		// activity; CLEAR_TASK has no effect without NEW_TASK.
		Intent intent = new Intent(context, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void gotoLogin(final Context context) {
		// Without NEW_TASK, context should be an activity for startActivity to work; CLEAR_TOP
		// finishes only activities above an existing login screen in the same task.
		Intent intent = new Intent(context, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	/**
	 * Exits without logging out: after clearing runtime lists it writes the cached session back,
	 * so the next launch starts logged in.
	 */
	public static void setQuit(Context context) {
		AlarmUtil.turnOffPeriodicalPullAction(context,
				getDatabaseHelper(context));

		eventsList.clear();
		eventsChangedListeners.clear();
		doctorInfoChangedListeners.clear();
		doctorQAChangedListeners.clear();
		reportReceivedListeners.clear();
		// doctorInfo is nulled first, so getDoctorInfo below reloads it from SP_Doctor before
		// writing it back.
		doctorInfo = null;
		// The getters called here reload null fields from preferences, so values never loaded this
		// session are rewritten with their stored values rather than lost.
		if (SP.getBoolean(SP_isLogedOn, false))
			SP.edit().putString(SP_userInfo, new Gson().toJson(getUserInfo()))
					.putString(SP_uid, getUid()).putString(SP_token, getToken())
					.putString(SP_userName, getUserName())
					.putString(SP_Doctor_uid, getDoctorUid())
					.putString(SP_Doctor, new Gson().toJson(getDoctorInfo(context)))
					.putInt(SP_User_Type, getUserType())
					.putBoolean(SP_isLogedOn, true).commit();
		//释放数据库的 databaseHelper
		releaseDatabaseHelper();
	}

	/**
	 * Shared day selection kept at midnight; getSelectedDate returns the same mutable instance, so
	 * every holder sees later changes.
	 */
	private static Calendar selectedDate = null;

	public static Calendar getSelectedDate() {
		if (selectedDate == null) {
			// First use starts at today's midnight in the default time zone.
			selectedDate = Calendar.getInstance();
			selectedDate.set(Calendar.HOUR_OF_DAY, 0);
			selectedDate.set(Calendar.MINUTE, 0);
			selectedDate.set(Calendar.SECOND, 0);
			selectedDate.set(Calendar.MILLISECOND, 0);
		}
		return selectedDate;
	}

	public static void setSelectedDate(Calendar cal) {
		// Copies the time into the existing instance rather than replacing it, then truncates:
		// 15:42:10.500 becomes 00:00:00.000 of the same day. cal must not be null.
		getSelectedDate().setTimeInMillis(cal.getTimeInMillis());
		selectedDate.set(Calendar.HOUR_OF_DAY, 0);
		selectedDate.set(Calendar.MINUTE, 0);
		selectedDate.set(Calendar.SECOND, 0);
		selectedDate.set(Calendar.MILLISECOND, 0);
	}

	public static void setDoctorInfo(Doctor info) {
		// Stored even when null; getDoctorInfo then tries to reload from preferences on its next
		// call while logged on.
		Config.doctorInfo = info;
		getSP().edit().putString(SP_Doctor, new Gson().toJson(doctorInfo))
				.commit();
	}

	public static Doctor getDoctorInfo(Context context) {
		// Loads from SP_Doctor only when logged on and not cached; a parse failure is printed and
		// leaves the result null. The context argument is not used.
		if (doctorInfo == null && getIsLogOn()) {
			try {
				doctorInfo = new Gson().fromJson(
						getSP().getString(SP_Doctor, ""), Doctor.class);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return doctorInfo;
	}

	public static boolean isDoctorHelper(String doctor_duid) {
		boolean result = false;
		// A null id counts as the helper. Otherwise the id is compared, ignoring case, with the
		// constant for the current server; the two constants hold the same value, so the server
		// flag does not change the outcome.
		if (doctor_duid == null) {
			result = true;
		} else {
			result = getSP().getBoolean(SP_is_Release_Server, true) ?
					(doctor_duid
							.equalsIgnoreCase(DoctorHelperOnReleaseServer))
					:
					(doctor_duid
							.equalsIgnoreCase(DoctorHelperOnDevelopingServer));
		}
		return result;
	}

	/*
	 * ********_______________UserInfo 改变监听器_______________**********
	 */
	public static List<OnUserInfoChanged> userInfoChangedListeners = new LinkedList<OnUserInfoChanged>();

	public static void addUserInfoChangedListeners(OnUserInfoChanged listener) {
		userInfoChangedListeners.add(listener);
	}

	/**
	 * 当Activity使用结束，记得移除监听器
	 */
	public static void delUserInfoChangedListeners(OnUserInfoChanged listener) {
		// remove drops only the first equal entry, so a listener added twice must be removed
		// twice.
		userInfoChangedListeners.remove(listener);
	}

	/**
	 * Calls listeners synchronously on the caller's thread in registration order. A listener must
	 * not add or remove listeners of this list during the callback, because the LinkedList
	 * iterator would then throw ConcurrentModificationException; the other notify methods below
	 * share this rule.
	 */
	public static void notifyUserInfoChanged() {
		Iterator<OnUserInfoChanged> iterator = userInfoChangedListeners
				.iterator();
		OnUserInfoChanged listener = null;
		while (iterator.hasNext()) {
			listener = iterator.next();
			listener.onUserInfoChanged();
		}
	}

	/*
	 * ********_______________DoctorInfo 改变监听器_______________**********
	 */
	public static List<OnDoctorInfoChanged> doctorInfoChangedListeners = new LinkedList<OnDoctorInfoChanged>();

	public static void addDoctorInfoChangedListeners(
			OnDoctorInfoChanged listener) {
		doctorInfoChangedListeners.add(listener);
	}

	public static void delDoctorInfoChangedListeners(
			OnDoctorInfoChanged listener) {
		doctorInfoChangedListeners.remove(listener);
	}

	/**
	 * The context argument is only accepted, not used; the log line marks each broadcast.
	 */
	public static void notifyDoctorInfoChanged(Context context) {
		Log.d("doctor", "notifyDoctorInfoChanged()");
		Iterator<OnDoctorInfoChanged> iterator = doctorInfoChangedListeners
				.iterator();
		OnDoctorInfoChanged listener = null;
		while (iterator.hasNext()) {
			listener = iterator.next();
			listener.onDoctorInfoChanged();
		}
	}

	/*
	 * ********_______________EventsList 改变监听器_______________**********
	 */
	public static List<HomeEvent> eventsList = new LinkedList<HomeEvent>();
	/**
	 * Only this list is private; eventsList itself is public shared state that setLogoutStatus and
	 * setQuit empty.
	 */
	private static List<OnEventsChanged> eventsChangedListeners = new LinkedList<OnEventsChanged>();

	public static void addEventsChangedListeners(OnEventsChanged listener) {
		eventsChangedListeners.add(listener);
	}

	public static void delEventsChangedListeners(OnEventsChanged listener) {
		eventsChangedListeners.remove(listener);
	}

	/**
	 * Broadcasts without passing the events; listeners read the shared eventsList themselves.
	 */
	public static void notifyEventsChanged() {
		Log.d("cgmsactivity", "Config.notifyEventsChanged()");
		Iterator<OnEventsChanged> iterator = eventsChangedListeners.iterator();
		OnEventsChanged listener = null;
		while (iterator.hasNext()) {
			listener = iterator.next();
			listener.onEventsChanged();
		}
	}

	/*
	 * ********_______________DoctorRecordList 改变监听器_______************
	 */
	public static List<OnDoctorQAChanged> doctorQAChangedListeners = new LinkedList<OnDoctorQAChanged>();

	public static void addDoctorQAChangedListeners(OnDoctorQAChanged listener) {
		doctorQAChangedListeners.add(listener);
	}

	public static void delDoctorQAChangedListeners(OnDoctorQAChanged listener) {
		doctorQAChangedListeners.remove(listener);
	}

	/**
	 * 会话记录列表发生变化
	 */
	public static void notifyDoctorQARecordListChanged() {

		// Logs the listener count before dispatch, which shows whether any screen is registered
		// when a record list arrives.
		Log.d("tg",
				"notifyDoctorQARecordListChanged 提醒的个数 = "
						+ doctorQAChangedListeners.size());

		Iterator<OnDoctorQAChanged> iterator = doctorQAChangedListeners
				.iterator();
		OnDoctorQAChanged listener = null;
		while (iterator.hasNext()) {
			listener = iterator.next();

			// Each doctor QA notify method walks the same doctorQAChangedListeners list but
			// invokes a different callback.
			listener.OnReceivedRecordList();
		}
	}

	/**
	 * 未读消息发生变化
	 */
	public static void notifyDoctorQAUnreadChatChanged() {
		Iterator<OnDoctorQAChanged> iterator = doctorQAChangedListeners
				.iterator();
		OnDoctorQAChanged listener = null;
		while (iterator.hasNext()) {
			listener = iterator.next();

			listener.OnReceivedUnreadChat();
		}
	}

	/**
	 * 会话列表的消息发生变化
	 */
	public static void notifyDoctorQAChatOfRecordChanged(String recordUid) {

		Iterator<OnDoctorQAChanged> iterator = doctorQAChangedListeners
				.iterator();
		OnDoctorQAChanged listener = null;
		while (iterator.hasNext()) {
			listener = iterator.next();

			// recordUid is passed unchanged to every listener; no filtering by record happens
			// here.
			listener.OnReceivedChatListOfRecord(recordUid);
		}
	}

	public static void notifyReadChat(String chatUid, boolean success) {
		Iterator<OnDoctorQAChanged> iterator = doctorQAChangedListeners
				.iterator();
		OnDoctorQAChanged listener = null;
		while (iterator.hasNext()) {
			listener = iterator.next();

			// Forwards the chat id and outcome to every registered QA listener, whatever chat it
			// shows.
			listener.OnReadChat(chatUid, success);
		}
	}

	public static void notifySendChat(String chatUid, boolean success) {
		Iterator<OnDoctorQAChanged> iterator = doctorQAChangedListeners
				.iterator();
		OnDoctorQAChanged listener = null;
		while (iterator.hasNext()) {
			listener = iterator.next();

			listener.OnSendChat(chatUid, success);
		}
	}

	/*
	 * ********_______________Plans 改变监听器_______________**********
	 */
	public static List<OnPlansChanged> plansChangedListeners = new LinkedList<OnPlansChanged>();

	public static void addPlansChangedListeners(OnPlansChanged listener) {
		plansChangedListeners.add(listener);
	}

	public static void delPlansChangedListeners(OnPlansChanged listener) {
		plansChangedListeners.remove(listener);
	}

	public static void notifyPlansChanged() {
		Iterator<OnPlansChanged> iterator = plansChangedListeners.iterator();
		OnPlansChanged listener = null;
		while (iterator.hasNext()) {
			listener = iterator.next();
			// Same synchronous dispatch as the other lists; this list is not cleared on logout or
			// quit.
			listener.onPlansChanged();
		}
	}

	/*
	 * ********_______________ReportReceived 改变监听器_______************
	 */
	public static List<OnReportReceived> reportReceivedListeners = new LinkedList<OnReportReceived>();

	public static void addReportReceivedListeners(OnReportReceived listener) {
		reportReceivedListeners.add(listener);
	}

	public static void delReportReceivedListeners(OnReportReceived listener) {
		reportReceivedListeners.remove(listener);
	}

	/**
	 * 收到报告
	 */
	public static void notifyReportReceived() {

		Iterator<OnReportReceived> iterator = reportReceivedListeners
				.iterator();
		OnReportReceived listener = null;
		while (iterator.hasNext()) {
			listener = iterator.next();

			// setLogoutStatus and setQuit empty this list, so screens must register again
			// afterwards.
			listener.onReportReceived();
		}
	}

	/**
	 * 把事件类型对应的整数返回所对应的中文的字符串，例如 21是测血糖，返回字符串是“检测血糖”
	 */
	public static String getEventTypeString(int type) {
		// Only 21, 22 and 23 have text; 20, 24, 25 and any unknown code give an empty string.
		// Example: 22 returns 检测血压.
		String result = "";
		switch (type) {
		case BLOOD_SUGAR_TEST:
			result = "检测血糖";
			break;
		case GENERAL_TEST:
			break;
		case BLOOD_PRESSURE_TEST:
			result = "检测血压";
			break;
		case HBALC_TEST:
			result = "检测糖化血红蛋白";
			break;
		case HIGHT_TEST:
			break;
		case WEIGHT_TEST:
			break;
		}
		return result;
	}

	public static String getChineseEventContext(String context) {
		// Matches ignore case, so beforemeal and BEFOREMEAL both give 餐前; null or an unknown value
		// gives an empty string.
		return context == null ? ""
				: (context.equalsIgnoreCase("BeforeMeal") ? "餐前"
				: (context.equalsIgnoreCase("AfterMeal") ? "餐后"
				: (context.equalsIgnoreCase("BeforeBedtime") ? "睡前"
				: (context.equalsIgnoreCase("Fasting") ? "空腹"
				: ""))));
	}

	public static String getChineseEventEmotion(String emotion) {
		// Matches ignore case: notgood gives 感觉不好, while null or any other value gives an empty
		// string.
		return emotion == null ? ""
				: (emotion.equalsIgnoreCase("Great") ? "感觉不错"
				: (emotion.equalsIgnoreCase("Fine") ? "感觉一般"
				: emotion.equalsIgnoreCase("NotGood") ? "感觉不好" : ""));
	}

	/**
	 * 判断新用户是不是首次体检 hba1c
	 */
	public static boolean getHba1cState() {
		// Per-user flag, false when nothing is stored for the current uid.
		return getSP().getBoolean(SP_NewUser_Hba1c + getUid(), false);
	}

	/**
	 * 判断是否填写过体检数据 bmi
	 */
	public static boolean getBmiState() {
		return getSP().getBoolean(SP_NewUser_Bmi + getUid(), false);
	}

	public static long getNewHba1cTimeLong() {
		// The log prints the key constant, not the stored time.
		Log.i("Config", "initFirstTask:SP_NewHba1c_TimeLong:"
				+ SP_NewHba1c_TimeLong);
		// Returns 0 when no time is stored for this user.
		return getSP().getLong(SP_NewHba1c_TimeLong + getUid(), 0);
	}
	public static long getNewBmiTimeLong() {
		return getSP().getLong(SP_NewBmi_TimeLong + getUid(), 0);
	}
	public static void setHba1cState(boolean state) {
		getSP().edit().putBoolean(SP_NewUser_Hba1c + getUid(), state).commit();
	}

	public static void setBmiState(boolean state) {
		getSP().edit().putBoolean(SP_NewUser_Bmi + getUid(), state).commit();
	}

	public static void setNewHba1cTimeLong(long time) {
		getSP().edit().putLong(SP_NewHba1c_TimeLong + getUid(), time).commit();
	}
	public static void setNewBmiTimeLong(long time) {
		getSP().edit().putLong(SP_NewBmi_TimeLong + getUid(), time).commit();
	}

	/**
	 * 检测用户信息是否填写完整
	 */
	public static boolean isCompleteUserInfo() {
		// Starts false, stays false when there is no user info, and any exception thrown during
		// the checks also yields false.
		boolean result = false;
		UserDataUpContent dataUpContent = Config.getUserInfo();
		if (dataUpContent != null) {
			try {
				Log.i("Config", "config:name:" + dataUpContent.name);
				Log.i("Config", "config:sex:" + dataUpContent.sex);
				Log.i("Config", "config:weight:" + KnowledgeUtil.getWeight());
				Log.i("Config", "config:height:" + dataUpContent.height);
				Log.i("Config", "config:birthday:" + dataUpContent.birthday);
				Log.i("Config", "config:diabetesType:"
						+ dataUpContent.diabetesType);
				// All must hold: birthday, diabetesType and name set, sex exactly 0 or 1, and both
				// height and KnowledgeUtil.getWeight() above 0.1. Sex 2 or a height of 0.05 makes
				// the result false.
				result = (dataUpContent.birthday != null)
						&& (dataUpContent.diabetesType != null)
						&& (dataUpContent.sex != null)
						&& (dataUpContent.sex == 0 || dataUpContent.sex == 1)
						&& (dataUpContent.height > 0.1F)
						&& (KnowledgeUtil.getWeight() > 0.1F)
						&& dataUpContent.name != null;
			} catch (Exception e) {
				result = false;
			}
		}
		return result;
	}
}
