/*
 * Builds the JSON request bodies for the app's server calls, posts them and parses the replies,
 * and also queues local changes for a background upload service. Most request methods wrap a
 * content object in an envelope of type, version, pid, token, device and user_duid, either by hand
 * with org.json or by Gson-serializing a model, and hand the text to httpByIon. httpByIon posts it
 * through Ion and gives the reply text to the caller's receiver. The parse helpers turn that reply
 * text back into model objects. The save and delete helpers write rows through Config's database
 * helper, add a DataUploadRecord describing the pending work, then start
 * UploadDataCenterIntentService to work through that queue.
 */
package com.elvarix.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.stmt.QueryBuilder;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.elvarix.act.LoginActivity;
import com.elvarix.act.frag.entity.BaseRequest;
import com.elvarix.act.frag.entity.RequestArticle;
import com.elvarix.act.frag.entity.RequestReport;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.db.CheckPicReport;
import com.elvarix.model.db.CommunicationChat;
import com.elvarix.model.db.CommunicationRecord;
import com.elvarix.model.db.DataUpdateRecord;
import com.elvarix.model.db.DataUploadRecord;
import com.elvarix.model.db.Emotion;
import com.elvarix.model.db.EventContent;
import com.elvarix.model.db.EventZion;
import com.elvarix.model.db.ExamineGoal;
import com.elvarix.model.db.Food;
import com.elvarix.model.db.FoodContent;
import com.elvarix.model.db.LabReport;
import com.elvarix.model.db.Meal;
import com.elvarix.model.db.Medicine;
import com.elvarix.model.db.MedicineDose;
import com.elvarix.model.db.Plan_Detail;
import com.elvarix.model.db.Plan_Template;
import com.elvarix.model.db.Plan_Whole;
import com.elvarix.model.db.UserDataUpContent;
import com.elvarix.model.db.XFUnderstandResultItem;
import com.elvarix.model.interface_model.CommunicationPullContent;
import com.elvarix.model.interface_model.ErrorMessage;
import com.elvarix.model.interface_model.Errors;
import com.elvarix.model.interface_model.EventDown;
import com.elvarix.model.interface_model.EventPullDown;
import com.elvarix.model.interface_model.EventPullUp;
import com.elvarix.model.interface_model.EventUp;
import com.elvarix.model.interface_model.ExamineReport;
import com.elvarix.model.interface_model.ExamineReportContent;
import com.elvarix.model.interface_model.FoodReport;
import com.elvarix.model.interface_model.LoginUpContent;
import com.elvarix.model.interface_model.PID;
import com.elvarix.model.interface_model.Plan_Whole_Package;
import com.elvarix.model.interface_model.RegisterDown;
import com.elvarix.model.interface_model.RegisterUpContent;
import com.elvarix.model.interface_model.ReportListPullUp;
import com.elvarix.model.interface_model.ReportPull;
import com.elvarix.model.interface_model.ReportPullContent;
import com.elvarix.model.interface_model.ReportPullDown;
import com.elvarix.model.interface_model.ReportPullDownContent;
import com.elvarix.model.interface_model.RequireConfirmCodeUpContent;
import com.elvarix.model.interface_model.SendConfirmCodeUpContent;
import com.elvarix.model.interface_model.SportReport;
import com.elvarix.model.interface_model.T_UnreadChat;
import com.elvarix.model.interface_model.UserDataDown;
import com.elvarix.model.interface_model.UserDataUp;
import com.elvarix.net.DownloadMealWork;
import com.elvarix.net.Net;
import com.elvarix.service.UploadDataCenterIntentService;

import java.io.File;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataExchangeUtil {

    public final static int TYPE_THIRD_PARTY = 68;
    /**
     * The three platform strings are the values listed in thirdPartyLogin's javadoc for its
     * platformName argument.
     */
    public static final String PLATFORM_WEIXIN = "weixin";
    public static final String PLATFORM_QQ = "qq";
    public static final String PLATFORM_SINA = "sina";

    /**
     * Lazily filled cache for the pid used in locally built connection-error replies; it stays
     * null until getPidForLinkError first runs.
     */
    private static String PidForLinkError = null;

    /**
     * Derives the pid from a fixed seed string on the first call, stores it in the static field
     * and returns that same cached String on every later call.
     */
    public static String getPidForLinkError(){
        if (PidForLinkError == null){
            PidForLinkError = DuidUtil.getUUIDFromSeed("ExampleHealthLinkError");
        }
        return PidForLinkError;
    }

    /**
     * 生成常用的连接错误
     */
    private static String assemblyConnectionErrorJson() {
        // Builds a reply in the same shape as a server failure: success false plus an error object
        // with code 404 and a fixed message. Callers can therefore run it through isResultSuccess
        // and getError like a real response. The pid is the cached link-error pid.
        JSONObject json = new JSONObject();
        JSONObject error = new JSONObject();
        try {
            json.put("success", false);
            json.put("pid", getPidForLinkError());
            error.put("code", 404);
            error.put("description", "当前网络服务问题，请稍候重试！");
            json.put("error", error);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Variant that echoes the pid of the failed request and uses the exception message as the
     * description, falling back to the fixed message when the message is null. Example: pid p1 and
     * message timeout give a reply with success false, pid p1, error code 404 and description
     * timeout.
     */
    private static String assemblyConnectionErrorJson(String pid, String exceptionMessage) {
        JSONObject json = new JSONObject();
        JSONObject error = new JSONObject();
        try {
            json.put("success", false);
            json.put("pid", pid);
            error.put("code", 404);
            error.put("description", exceptionMessage == null ? "当前网络服务问题，请稍候重试！" : exceptionMessage);
            json.put("error", error);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }


    /**
     * Single exit point for every direct HTTP call in this class. The body is posted as a string
     * and the reply is parsed as a JSON object. The receiver gets either a locally built error
     * reply or the server's JSON text, and a null receiver simply drops the result.
     */
    private static void httpByIon(final String url, final String content, final OnReceivedDataFromHttpUtil receiver) {
        Log.d("httputilion", "url = " + url);
        // The pid is read from the outgoing body before sending so that a transport failure can be
        // reported under the request's own id; getPid prefers duid over pid.
        final String pid = getPid(content);
        Ion.with(Config.getApplicationContext())
                .load(url)
                .setStringBody(content)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject jsonObject) {
                        Log.d("httputilion", (e == null ? "no error" : e.getMessage()) + "; " + (jsonObject == null ? " no return json" : jsonObject.toString()));
                        // Transport failure: there is no server JSON, so the receiver gets the
                        // locally built 404 reply and can use the same success and error parsing
                        // path as for a real reply.
                        if (e != null) {
                            if (receiver != null) {
                                receiver.OnReceivedData(assemblyConnectionErrorJson(pid, e.getMessage()).toString());
                            }
                        } else {
                            String result = jsonObject.toString();
                            // A tokenError in the reply ends the session. The user is told by a
                            // long toast, the login state is cleared and LoginActivity is started
                            // on a cleared task. The receiver is not called in this branch, so a
                            // caller waiting on it gets no reply at all.
                            if (isTokenError(result)) {
                                UiHelper.toastLong(Config.getApplicationContext(), "您的帐户在其他地方登录，请确保帐户安全，并重新登录");
                                Config.setLogoutStatus(Config.getApplicationContext());
                                Intent intent = new Intent(Config.getApplicationContext(), LoginActivity.class);
                                // Starting an activity from the application context requires
                                // FLAG_ACTIVITY_NEW_TASK, and FLAG_ACTIVITY_CLEAR_TASK only takes
                                // effect together with it. Together they remove the existing back
                                // stack, so the user cannot go back to screens of the ended
                                // session.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                Config.getApplicationContext().startActivity(intent);
                            } else if (receiver != null) {
                                receiver.OnReceivedData(result);
                            }
                        }
                    }
                });

    }


    public static void requestConfirmCode(final OnReceivedDataFromHttpUtil receiver,
                                          int type, String version, String duid,
                                          String cellPhoneNumber) {

        // Gson-built variant. The token is passed as null, and Gson leaves null fields out by
        // default, so this body has no token key at all.
        RequireConfirmCodeUpContent content = new RequireConfirmCodeUpContent(cellPhoneNumber);
        UserDataUp up = new UserDataUp(type, version, duid, null, content);
        String s = new Gson().toJson(up);
        Log.d("tg", s);
        httpByIon(Config.URL_SMS, s, receiver);

    }

    public static void requestConfirmCode(final OnReceivedDataFromHttpUtil receiver,
                                          int type, String version, String duid,
                                          String cellPhoneNumber, boolean isRegister) {
        // Hand-built variant that sends the duid as both duid and pid. The content's operate field
        // is register when isRegister is true and an empty string otherwise.
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("version", version);
            json.put("duid", duid);
            json.put("pid", duid);
            json.put("device", "android");
            JSONObject content = new JSONObject();
            content.put("phone", cellPhoneNumber);
            if (isRegister) {
                content.put("operate", "register");
            } else {
                content.put("operate", "");
            }
            json.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String s = json.toString();
        Log.d("tg", "注册时拉取验证码 = " + s);
        httpByIon(Config.URL_SMS, s, receiver);

    }


    public static void verifyConfirmCode(final OnReceivedDataFromHttpUtil receiver,
                                         int type, String version, String duid,
                                         String cellPhoneNumber, String authCode) {

        // The token here is an empty string rather than null, so unlike the Gson requests with a
        // null token it is serialized as an empty token field.
        SendConfirmCodeUpContent content = new SendConfirmCodeUpContent(cellPhoneNumber, authCode);
        UserDataUp up = new UserDataUp(type, version, duid, "", content);
        String s = new Gson().toJson(up);
        Log.d("tg", "verify = " + s);
        httpByIon(Config.URL_VERIFY_SMS, s, receiver);

    }


    public static void register(final OnReceivedDataFromHttpUtil receiver,
                                int type, String version, String duid,
                                String username, String password) {

        // Registration, login and the user-info calls all post to URL_USER; in the body they
        // differ only by the type value and by the content model inside the UserDataUp envelope.
        RegisterUpContent content = new RegisterUpContent(username, password);

        UserDataUp up = new UserDataUp(type, version, duid, null, content);
        String s = new Gson().toJson(up);
        httpByIon(Config.URL_USER, s, receiver);

    }

    public static void register(final OnReceivedDataFromHttpUtil receiver,
                                int type, String version, String duid,
                                String username, String password, String cellphone) {

        // Same request as the two-argument register, with the cellphone also carried in the
        // RegisterUpContent.
        RegisterUpContent content = new RegisterUpContent(username, password, cellphone);

        UserDataUp up = new UserDataUp(type, version, duid, null, content);
        String s = new Gson().toJson(up);
        httpByIon(Config.URL_USER, s, receiver);

    }

    public static void login(final OnReceivedDataFromHttpUtil receiver,
                             int type, String version, final String duid,
                             String username, String password,String deviceToken) {

        // The device token travels inside the login content. The reply is read with
        // getUidFromLogin, getDoctorUidFromLogin and getTokenFromLogin.
        LoginUpContent content = new LoginUpContent(username, password,deviceToken);

        UserDataUp up = new UserDataUp(type, version, duid, null, content);
        String s = new Gson().toJson(up);
        Log.d("login", "login request");
        httpByIon(Config.URL_USER, s, receiver);

    }


    public static void uploadUserInfor(OnReceivedDataFromHttpUtil receiver, int type, String version, String duid, String token, String userInforJsonString) {
        // userInforJsonString must be the text of a JSON object. If parsing fails, the exception
        // is logged before any key is put and an empty object is posted. A parsed object becomes
        // the content unchanged, and user_duid is read from Config at call time.
        JSONObject json = new JSONObject();
        try {
            JSONObject o = new JSONObject(userInforJsonString);
            json.put("type", type);
            json.put("version", version);
            json.put("duid", duid);
            json.put("token", token);
            json.put("device", "android");
            json.put("user_duid", Config.getUid());
            json.put("content", o);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String s = json.toString();
        Log.d("tg", "uploadUserInfor:" + s);
        httpByIon(Config.URL_USER, s, receiver);
    }

    public static void downloadUserInfor(final OnReceivedDataFromHttpUtil receiver,
                                         int type, String version, String duid,
                                         String token, String requestJsonString) {
        // Builds the same envelope as uploadUserInfor around requestJsonString, with the same rule
        // that an unparseable string leaves the body empty. The reply is read with
        // getUserInforFromDownloadUserInfor.
        JSONObject json = new JSONObject();
        try {
            JSONObject o = new JSONObject(requestJsonString);
            json.put("type", type);
            json.put("version", version);
            json.put("duid", duid);
            json.put("token", token);
            json.put("device", "android");
            json.put("user_duid", Config.getUid());
            json.put("content", o);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String s = json.toString();
        Log.d("tg", "upload String:" + s);
        httpByIon(Config.URL_USER, s, receiver);
    }

    // 拉取医生信息
    public static void pullDoctorInfo(final OnReceivedDataFromHttpUtil receiver,
            int type, String version, String duid,
            String token,
            String uid,
            String pullDoctorInfoStr) {
        // The content nests the caller's JSON text under doctor, next to uid. If that text cannot
        // be parsed, the exception is thrown after the envelope keys are set, so the request goes
        // out with no content key.
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("version", version);
            json.put("duid", duid);
            json.put("pid", duid);
            json.put("token", token);
            json.put("device", "android");
            json.put("user_duid", Config.getUid());
            JSONObject content = new JSONObject();
            content.put("uid", uid);
            JSONObject o = new JSONObject(pullDoctorInfoStr);
            content.put("doctor", o);
            json.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String s = json.toString();
        Log.d("tg", "pull Doctor String:" + s);
        httpByIon(Config.URL_USER, s, receiver);

    }

    // 拉取咨询记录列表
    public static void pullRecordList(
            final OnReceivedDataFromHttpUtil receiver,
            int type, String version, String duid, String token,
            CommunicationPullContent content) {
        // The content is the Gson form of the CommunicationPullContent, parsed again into a
        // JSONObject so that it nests as an object and not as a quoted string. The reply is read
        // with getRecordListFromPullRecordList.
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("version", version);
            json.put("duid", duid);
            json.put("pid", duid);
            json.put("token", token);
            json.put("device", "android");
            json.put("user_duid", Config.getUid());
            json.put("content", new JSONObject(new Gson().toJson(content)));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String s = json.toString();
        Log.d("tg", "pull Record List String:" + s);
        httpByIon(Config.URL_DIALOG_GET_RECORD_LIST, s, receiver);
    }

    public static void pullUnreadChatList(
            final OnReceivedDataFromHttpUtil receiver,
            int type, String version, String duid, String token,
            CommunicationPullContent content) {
        // Same envelope as pullRecordList, aimed at the unread-chat endpoint. Its reply is read by
        // getChatListFromPullUnreadChatList and getRecordFromPullUnreadChatList.
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("version", version);
            json.put("duid", duid);
            json.put("pid", duid);
            json.put("token", token);
            json.put("device", "android");
            json.put("user_duid", Config.getUid());
            json.put("content", new JSONObject(new Gson().toJson(content)));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String s = json.toString();
        httpByIon(Config.URL_DIALOG_GET_UNREAD_CHAT, s, receiver);
    }

    public static void pullChatListOfRecord(
            final OnReceivedDataFromHttpUtil receiver,
            int type, String version, String duid, String token,
            String patient_id, String record_uid) {
        // Names the conversation by patient_id and record_uid. The reply's content array is read
        // by getChatListFromPullChatListOfRecord.
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("version", version);
            json.put("duid", duid);
            json.put("pid", duid);
            json.put("token", token);
            json.put("device", "android");
            json.put("user_duid", Config.getUid());
            JSONObject content = new JSONObject();
            content.put("patient_id", patient_id);
            content.put("record_uid", record_uid);
            json.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String s = json.toString();
        Log.d("tg", "pull chat of record String:" + s);
        httpByIon(Config.URL_DIALOG_GET_CHAT_HISTORY_OF_RECORD, s, receiver);
    }

    public static void sendChat(
            final OnReceivedDataFromHttpUtil receiver,
            int type, String version, String duid, String token,
            CommunicationChat content) {

        // Sends the whole CommunicationChat as content through Gson, so every non-null field of
        // the chat, including ids set on the device, is posted.
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("version", version);
            json.put("duid", duid);
            json.put("pid", duid);
            json.put("token", token);
            json.put("device", "android");
            json.put("user_duid", Config.getUid());
            json.put("content", new JSONObject(new Gson().toJson(content)));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String s = json.toString();
        httpByIon(Config.URL_DIALOG_SEND_CHAT, s, receiver);
    }

    public static void readChat(
            final OnReceivedDataFromHttpUtil receiver,
            int type, String version, String duid, String token,
            String chat_uid) {
        // Marks a single chat by its chat_uid; no other chat data is sent.
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("version", version);
            json.put("duid", duid);
            json.put("pid", duid);
            json.put("token", token);
            json.put("device", "android");
            json.put("user_duid", Config.getUid());
            JSONObject content = new JSONObject();
            content.put("chat_uid", chat_uid);
            json.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String s = json.toString();
        httpByIon(Config.URL_DIALOG_READ_CHAT, s, receiver);

    }


    private static void downloadEvent(final OnReceivedDataFromHttpUtil receiver,
                                      int type, String version, String duid, String token,
                                      String sinceDate, String toDate) {

    }

    /**
     * The EventPullUp model forms the whole body, so this request has no hand-built envelope. The
     * event array in the reply is read by getEventsFromDownloadEvent.
     */
    public static void downloadEvent(final OnReceivedDataFromHttpUtil receiver,
                                     String version, String token,
                                     String sinceDate, String toDate, boolean dataDownloadRequest) {

        EventPullUp up = new EventPullUp(version, token, sinceDate, toDate, dataDownloadRequest);
        String s = new Gson().toJson(up);
        Log.d("tg", "require event = " + s);
        httpByIon(Config.URL_DATA_PULL, s, receiver);

    }

    public static void uploadEvent(final OnReceivedDataFromHttpUtil receiver,
                                   String version, String token, Collection<EventZion> dataUpload) {

        // toArray with a zero-length array lets the collection allocate an EventZion array of the
        // right size; an empty collection gives an empty dataUpload array. dataUpload must not be
        // null.
        EventUp up = new EventUp();
        up.version = version;
        up.token = token;
        up.dataUpload = dataUpload.toArray(new EventZion[0]);
        String s = new Gson().toJson(up);
        Log.d("uploadEvent", s);
        httpByIon(Config.URL_DATA_TRANSFER, s, receiver);
    }

    public static void updateEvent(final OnReceivedDataFromHttpUtil receiver,
                                   String version, String token, Collection<EventZion> dataUpload) {

        // Builds exactly the same body and posts to the same URL as uploadEvent and deleteEvent;
        // only the log tag differs between the three.
        EventUp up = new EventUp();
        up.version = version;
        up.token = token;
        up.dataUpload = dataUpload.toArray(new EventZion[0]);
        String s = new Gson().toJson(up);
        Log.d("updateEvent", s);
        httpByIon(Config.URL_DATA_TRANSFER, s, receiver);
    }

    public static void deleteEvent(final OnReceivedDataFromHttpUtil receiver,
                                   String version, String token, Collection<EventZion> dataUpload) {

        EventUp up = new EventUp();
        up.version = version;
        up.token = token;
        up.dataUpload = dataUpload.toArray(new EventZion[0]);
        String s = new Gson().toJson(up);
        Log.d("deleteEvent", s);
        httpByIon(Config.URL_DATA_TRANSFER, s, receiver);

    }


    public static void downloadReportList(final OnReceivedDataFromHttpUtil receiver,
                                          String version, String token,
                                          String sinceDate, String toDate, boolean reportListDownLoadRequest) {

        // Both report calls post to URL_DATA_REPORT. The list request sets
        // reportListDownLoadRequest and a date range, while the single-report request sets the
        // nested reportDownloadRequest object.
        ReportListPullUp up = new ReportListPullUp();
        up.version = version;
        up.token = token;
        up.sinceDate = sinceDate;
        up.toDate = toDate;
        up.reportListDownLoadRequest = reportListDownLoadRequest;
        String s = new Gson().toJson(up);
        httpByIon(Config.URL_DATA_REPORT, s, receiver);
    }

    public static void downloadReport(final OnReceivedDataFromHttpUtil receiver,
                                      String version, String token, String duid,
                                      String reportId) {

        // Wraps duid and reportId in ReportPullContent under reportDownloadRequest. The reply is
        // read by getReportFromDownloadReport.
        ReportPullContent content = new ReportPullContent();
        content.duid = duid;
        content.reportId = reportId;

        ReportPull up = new ReportPull();
        up.version = version;
        up.token = token;
        up.reportDownloadRequest = content;

        String s = new Gson().toJson(up);
        httpByIon(Config.URL_DATA_REPORT, s, receiver);

    }


    /********************************* 数据解析，拼装相关的代码存放处 ***************************************/

    public static boolean isResultSuccess(String result) {
        // Reads the top-level success boolean. A missing key, a value that is neither a boolean
        // nor the string true or false, or text that is not a JSON object all give false, so
        // callers treat them as failures.
        boolean isSuccess = false;
        try {
            isSuccess = new JSONObject(result).getBoolean("success");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * Used on outgoing bodies as well as on replies. Example: duid d1 with pid p1 gives d1, pid p1
     * alone gives p1, and neither key gives null.
     */
    public static String getPid(String result) {
        PID down = new Gson().fromJson(result, new TypeToken<PID>() {
        }.getType());
        return down.duid == null ? down.pid : down.duid;
    }

    /**
     * Picks whichever of error and tokenError is present. Only tokenError set returns tokenError,
     * only error set returns error, and both set returns null. With neither set the first branch
     * returns the null tokenError, so the result is null too.
     */
    public static ErrorMessage getError(String result) {

        Errors errors = new Gson().fromJson(result, new TypeToken<Errors>() {
        }.getType());
        ErrorMessage error = null;
        if (errors.error == null) { //token 错误的情况
            error = errors.tokenError;
        } else if (errors.tokenError == null) { //其他类型错误的情况
            error = errors.error;
        }
        return error;
    }

    /**
     * Reads content.uid from the reply; a reply without a content object throws a
     * NullPointerException instead of returning null.
     */
    public static String getUidFromRegister(String result) {
        RegisterDown down = new Gson().fromJson(result, new TypeToken<RegisterDown>() {
        }.getType());
        return down.content.uid;

    }

    /**
     * Login replies share the RegisterDown shape, so the uid is read the same way as after
     * registration.
     */
    public static String getUidFromLogin(String result) {  //登录后就是uid
        return getUidFromRegister(result);
    }

    /**
     * Same parse as getUidFromRegister, but returns content.doctor_duid.
     */
    public static String getDoctorUidFromLogin(String result) {
        RegisterDown down = new Gson().fromJson(result, new TypeToken<RegisterDown>() {
        }.getType());
        return down.content.doctor_duid;
    }

    /**
     * The token sits at the top level of the login reply, not inside content. A missing key gives
     * an empty string.
     */
    public static String getTokenFromLogin(String result) {
        String token = "";
        try {
            token = new JSONObject(result).getString("token");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return token;
    }

    /**
     * Returns only the content part of the user-info reply, after logging the whole reply text.
     */
    public static UserDataUpContent getUserInforFromDownloadUserInfor(String result) {
        Log.d("tag", result);
        UserDataDown down = new Gson().fromJson(result, new TypeToken<UserDataDown>() {
        }.getType());
        return down.content;
    }


    /**
     * Returns the reply's dataDownload array as parsed; it is null when the key is absent.
     */
    public static EventZion[] getEventsFromDownloadEvent(String result) {
        EventPullDown down = new Gson().fromJson(result, new TypeToken<EventPullDown>() {
        }.getType());
        return down.dataDownload;
    }

    /**
     * Parses the whole upload reply into EventDown for the caller to inspect.
     */
    public static EventDown getEventUploadReportFromUploadEvent(String result) {
        return new Gson().fromJson(result, new TypeToken<EventDown>() {
        }.getType());
    }

    /**
     * Returns only the nested reportDownload object of the reply.
     */
    public static ReportPullDownContent getReportFromDownloadReport(String result) {
        ReportPullDown down = new Gson().fromJson(result, new TypeToken<ReportPullDown>() {
        }.getType());
        return down.reportDownload;
    }

    /**
     * The content value is taken out as text and then parsed again by Gson into a list. If the
     * reply has no content key, the empty list created up front is returned.
     */
    public static List<CommunicationRecord> getRecordListFromPullRecordList(String result) {

        List<CommunicationRecord> records = new LinkedList<CommunicationRecord>();
        String s = "";
        try {
            s = new JSONObject(result).getString("content");
            records = new Gson().fromJson(s, new TypeToken<List<CommunicationRecord>>() {
            }.getType());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return records;
    }

    /**
     * Same two-step parse for a single record. On a JSON error a new empty CommunicationRecord is
     * returned rather than null.
     */
    public static CommunicationRecord getRecordFromPullUnreadChatList(String result) {
        CommunicationRecord record = new CommunicationRecord();
        String s = "";
        try {
            s = new JSONObject(result).getString("content");
            Log.e("tg", "错误的东西好奇怪json值 = " + s);
            record = new Gson().fromJson(s, new TypeToken<CommunicationRecord>() {
            }.getType());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return record;
    }

    /**
     * Unpacks a T_UnreadChat whose messages carry no record link of their own. Each message is
     * stamped with the record's record_uid and record_id, and its recipient and sender uids are
     * copied into patient_id and doctor_id. When record_uid is null, the empty list is returned
     * and the messages are not used.
     */
    public static List<CommunicationChat> getChatListFromPullUnreadChatList(String result) {

        List<CommunicationChat> chats = new LinkedList<CommunicationChat>();
        String s = "";
        try {
            s = new JSONObject(result).getString("content");
            T_UnreadChat t = new Gson().fromJson(s, new TypeToken<T_UnreadChat>() {
            }.getType());

            if (t.record_uid != null) {

                for (CommunicationChat chat : t.messages) {
                    chat.record_uid = t.record_uid;
                    chat.patient_id = chat.recipient_uid;
                    chat.doctor_id = chat.sender_uid;
                    chat.record_id = t.record_id;
                }
                // The returned list is the same list object as t.messages, with its elements
                // changed in place.
                chats = t.messages;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return chats;

    }

    /**
     * Content must be a JSON array of chats; on a JSON error an empty list is returned.
     */
    public static List<CommunicationChat> getChatListFromPullChatListOfRecord(String result) {

        List<CommunicationChat> chats = new LinkedList<CommunicationChat>();
        String s;
        try {
            s = new JSONObject(result).getString("content");
            chats = new Gson().fromJson(s, new TypeToken<List<CommunicationChat>>() {
            }.getType());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return chats;
    }


    /**
     * 将从接口返回的json体数据转换成需要存到数据库里的形式
     */
    public static CheckPicReport convertByExamineReport(ExamineReport er, File[] thumbPics) {

        // Builds a database row only when content, uid, examine_time and tag are all present, and
        // returns null otherwise. The display name is looked up from the tag through
        // ExamineReportContent, and unique_identifier is copied whether or not it is set.
        CheckPicReport result = null;
        if (er.content != null && er.content.uid != null &&
                er.content.examine_time != null && er.content.tag != null) {
            result = new CheckPicReport();
            result.uid = er.content.uid;
            result.checkDate = er.content.examine_time;
            result.checkTag = er.content.tag;
            result.checkName = ExamineReportContent.getZhNameByTag(result.checkTag);
            result.unique_identifier = er.content.unique_identifier;
        }
        // Thumbnail paths are joined with # into one string, skipping null entries. Example: files
        // a.jpg, null, b.jpg give thumbPicFiles a.jpg#b.jpg. A null thumbPics array leaves the
        // field unset.
        if (result != null && thumbPics != null) {
            for (int i = 0; i < thumbPics.length; i++) {
                File file = thumbPics[i];
                if (file != null) {
                    if (result.thumbPicFiles != null) {
                        result.thumbPicFiles = result.thumbPicFiles + "#" + file;
                    } else {
                        result.thumbPicFiles = file.toString();
                    }
                }
            }
        }
        return result;
    }

    /***
     * 不同的操作
     *
     * @param doType    0:添加,1:更新,2:删除
     */
    public static void uploadExamineReportByType(OnReceivedDataFromHttpUtil receiver, ExamineReport picReport, int doType) {
        // doType selects the endpoint: 0 add, 1 update, 2 delete. Any other value leaves the URL
        // as an empty string, and that string is still passed to httpByIon.
        String s = new Gson().toJson(picReport);
        Log.d("tg", "上传报告 = " + s);
        String url = "";
        switch (doType) {
            case 0:
                url = Config.URL_UPLOAD_RECORD_HBA1C;
                break;
            case 1:
                url = Config.URL_UPDATE_RECORD_HBA1C;
                break;
            case 2:
                url = Config.URL_DELETE_RECORD_DELETE;
                break;
        }

        httpByIon(url, s, receiver);
    }

    /**
     * 删除旧图片数据从数据库，并上传给大数据中心一个删除请求
     */
    public static void deleteAndUploadOldPicCheckReport(CheckPicReport checkPicReport) {
        // Queues a delete for the upload service. The record gets its own duid from
        // DuidUtil.getDuid, type 62 and doType 2, and carries the report's unique_identifier as
        // content. The local row is deleted before the queue entry is written, and the service is
        // started even when a database step fails.
        DataUploadRecord up = new DataUploadRecord();
        up.duid = DuidUtil.getDuid();
        up.uid = Config.getUid();
        up.type = 62;
        up.doType = 2;
        up.content = checkPicReport.unique_identifier;

        try {
            Config.getDatabaseHelper(Config.getApplicationContext()).getCheckPicReportDao().delete(checkPicReport);
            Config.getDatabaseHelper(Config.getApplicationContext()).getDataUploadRecordDao().createOrUpdate(up);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        startUploadDataCenterService();
    }

    /**
     * 通过网络接口删除旧的检查报告
     */
    public static void deleteOldExampleCheckReport(OnReceivedDataFromHttpUtil receiver, String unique_identifier, String pid){

        // Direct delete request. Version, token and uid come from Config rather than from
        // arguments, and the tag is fixed to LiverFunction.
        JSONObject json = new JSONObject();
        try {
            json.put("type", 70);
            json.put("version", Config.getVersion());
            json.put("pid", pid);
            json.put("token", Config.getToken());
            json.put("device", "android");
            json.put("user_duid", Config.getUid());
            JSONObject content = new JSONObject();
            content.put("uid", Config.getUid());
            content.put("unique_identifier", unique_identifier);
            content.put("tag", "LiverFunction");
            json.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String s = json.toString();
        String url = Config.URL_DELETE_RECORD_DELETE;
        httpByIon(url, s, receiver);

    }

    /**
     * Sends the whole ExamineReport as serialized by Gson, with no extra envelope around it.
     */
    public static void uploadExamineReport(final OnReceivedDataFromHttpUtil receiver, ExamineReport picReport) {
        String s = new Gson().toJson(picReport);
        httpByIon(Config.URL_REPORT_IMAGE, s, receiver);
    }

    public static void uploadFoodReport(final OnReceivedDataFromHttpUtil receiver, FoodReport picReport) {
        // Add-only food upload; the doType overload further down can also update or delete.
        String s = new Gson().toJson(picReport);
        Log.d("food", "上传报告 = " + s);
        httpByIon(Config.URL_ADD_FOOD, s, receiver);
    }

    /**
     * 拉出正在进行的计划
     */
    public static void pullGoingPlan(OnReceivedDataFromHttpUtil receiver, String version,
                                     String pid, String token, String patient_uid) {

        // Content carries only patient_uid; type 70 is fixed here rather than passed in.
        JSONObject json = new JSONObject();
        try {
            json.put("type", 70);
            json.put("version", version);
            json.put("pid", pid);
            json.put("token", token);
            json.put("device", "android");
            json.put("user_duid", Config.getUid());
            JSONObject content = new JSONObject();
            content.put("patient_uid", patient_uid);
            json.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String s = json.toString();
        Log.d("plan", "pullGoingPlan()" + s);
        httpByIon(Config.URL_PLAN_PULL_GOING, s, receiver);
    }

    /**
     * @param execute_type 状态为2为终止，0为开始
     */
    public static void changePlanExecuteType(OnReceivedDataFromHttpUtil receiver, String version, String pid, String token, String patient_uid, String send_uid, int execute_type) {

        // Names the plan by send_uid for the given patient. The reply is read by
        // getPlanUidFromChangePlanExecuteType and getExecuteTypeFromChangePlanExecuteType.
        JSONObject json = new JSONObject();
        try {
            json.put("type", 70);
            json.put("version", version);
            json.put("pid", pid);
            json.put("token", token);
            json.put("device", "android");
            json.put("user_duid", Config.getUid());
            JSONObject content = new JSONObject();
            content.put("patient_uid", patient_uid);
            content.put("send_uid", send_uid);
            content.put("execute_type", execute_type);
            json.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String s = json.toString();
        Log.d("plan", "changePlanExecuteType()" + s);
        httpByIon(Config.URL_PLAN_SHUTDOWN, s, receiver);
    }

    /**
     * Reads content.uid; a missing level at any depth gives an empty string.
     */
    public static String getPlanUidFromChangePlanExecuteType(String result) {
        String string;
        try {
            string = new JSONObject(result).getJSONObject("content").getString("uid");
        } catch (JSONException e) {
            e.printStackTrace();
            string = "";
        }
        return string;
    }

    /**
     * Reads content.execute_type; -1 is the not-found value, outside the 0 and 2 listed for the
     * request.
     */
    public static int getExecuteTypeFromChangePlanExecuteType(String result) {
        int i = -1;
        try {
            i = new JSONObject(result).getJSONObject("content").getInt("execute_type");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return i;
    }


    /**
     * 告诉服务器选择了哪个随机计划
     *
     * @param fixed_uid 随机抽取的id，通过pullRandomPlans获得
     * @param send_uid  病人修改或决定的随机计划
     */
    public static void tellChosenRandomPlan(OnReceivedDataFromHttpUtil receiver, String version, String pid, String token, String fixed_uid, String send_uid) {
        // Both ids go into content unchanged, fixed_uid from pullRandomPlans and send_uid for the
        // plan the patient settled on.
        JSONObject json = new JSONObject();
        try {
            json.put("type", 70);
            json.put("version", version);
            json.put("pid", pid);
            json.put("token", token);
            json.put("device", "android");
            json.put("user_duid", Config.getUid());
            JSONObject content = new JSONObject();
            content.put("fixed_uid", fixed_uid);
            content.put("send_uid", send_uid);
            json.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String s = json.toString();
        Log.d("plan", "tellChosenRandomPlan()" + s);
        httpByIon(Config.URL_PLAN_TELL_WHICH_RANDOM, s, receiver);
    }

    /**
     * 拉取多个随机计划
     */
    public static void pullRandomPlans(OnReceivedDataFromHttpUtil receiver, String version, String pid, String token, String plan_uid) {
        // The reply's content is a list of detail lists and is read by getRandomPlanDetailsList.
        JSONObject json = new JSONObject();
        try {
            json.put("type", 70);
            json.put("version", version);
            json.put("pid", pid);
            json.put("token", token);
            json.put("device", "android");
            json.put("user_duid", Config.getUid());
            JSONObject content = new JSONObject();
            content.put("plan_uid", plan_uid);
            json.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String s = json.toString();
        Log.d("plan", "pullRandomPlans()" + s);
        httpByIon(Config.URL_PLAN_PULL_RANDOM_TEMPLATE, s, receiver);
    }

    /**
     * Same content as pullGoingPlan, posted to the all-plans endpoint; the reply is read by
     * getPlanFromPull.
     */
    public static void pullPersonalPlan(OnReceivedDataFromHttpUtil receiver, String version, String pid, String token, String patient_uid) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", 70);
            json.put("version", version);
            json.put("pid", pid);
            json.put("token", token);
            json.put("device", "android");
            json.put("user_duid", Config.getUid());
            JSONObject content = new JSONObject();
            content.put("patient_uid", patient_uid);
            json.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String s = json.toString();
        Log.d("plan", "pullPersonalPlan()" + s);
        httpByIon(Config.URL_PLAN_PULL_ALL_PLAN, s, receiver);
    }

    /**
     * Each Plan_Whole_Package holds three separate parts, and the loop joins them into one object
     * graph. plan_info becomes the send_info's plan_template, and detail becomes that template's
     * details. Only the send_info objects are returned, so callers reach the template and details
     * through them. On a JSON error the list gathered so far is returned.
     */
    public static List<Plan_Whole> getPlanFromPull(String result) {
        List<Plan_Whole> plans = new LinkedList<Plan_Whole>();
        try {
            String content = new JSONObject(result).getString("content");
            List<Plan_Whole_Package> pacs = new Gson().fromJson(content, new TypeToken<List<Plan_Whole_Package>>() {
            }.getType());
            Log.d("plan", "getPlanFromPull() " + pacs.size());
            for (Plan_Whole_Package pac : pacs) {
                pac.send_info.plan_template = pac.plan_info;
                pac.send_info.plan_template.details = pac.detail;
                plans.add(pac.send_info);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return plans;
    }

    /**
     * 从拉出的随机计划解析出来
     */
    public static List<List<Plan_Detail>> getRandomPlanDetailsList(String result) {
        // Content is decoded as a list of lists of Plan_Detail; on a JSON error an empty outer
        // list is returned instead of null.
        List<List<Plan_Detail>> list;
        try {
            String content = new JSONObject(result).getString("content");
            list = new Gson().fromJson(content, new TypeToken<List<List<Plan_Detail>>>() {
            }.getType());
        } catch (JSONException e) {
            e.printStackTrace();
            list = new LinkedList<List<Plan_Detail>>();
        }

        return list;
    }

    public static void uploadPersonalPlanTeplate(OnReceivedDataFromHttpUtil receiver, String version, String pid, String token,
                                                 Plan_Template plan_template) {
        // Repackages the template into the Plan_Whole_Package shape used by replies: plan_info is
        // the template and detail is a new list holding its details. The template's details must
        // be non-null for addAll. patient_uid is added next to the packaged fields in content.
        Plan_Whole_Package pac = new Plan_Whole_Package();
        pac.plan_info = plan_template;
        pac.detail = new LinkedList<Plan_Detail>();
        pac.detail.addAll(plan_template.details);

        JSONObject json = new JSONObject();
        try {
            json.put("type", 70);
            json.put("version", version);
            json.put("pid", pid);
            json.put("token", token);
            json.put("device", "android");
            json.put("user_duid", Config.getUid());
            JSONObject content = new JSONObject(new Gson().toJson(pac));
            content.put("patient_uid", plan_template.patient_uid);
            json.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String s = json.toString();
        httpByIon(Config.URL_PLAN_CREATE_USEROWN, s, receiver);
    }

    public static void startPersonalPlan(OnReceivedDataFromHttpUtil receiver, String version,
                                         String pid, String token, final Plan_Whole plan) {

        // Sends the plan's own fields but drops the nested template and renames two keys. Example:
        // uid s1, plan t1 and execute_type 0 become execute_type 0, plan_uid t1 and send_uid s1.
        // With org.json, putting a null value removes the key, so a null plan or uid leaves that
        // renamed key out.
        JSONObject json = new JSONObject();
        try {
            json.put("type", 70);
            json.put("version", version);
            json.put("pid", pid);
            json.put("token", token);
            json.put("device", "android");
            json.put("user_duid", Config.getUid());

            String s = new Gson().toJson(plan);
            JSONObject content = new JSONObject(s);
            content.remove("plan_template");
            content.remove("uid");
            content.remove("plan");
            content.put("plan_uid", plan.plan);
            content.put("send_uid", plan.uid);

            json.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String s = json.toString();
        Log.d("plan", "startPersonalPlan()=" + s);
        httpByIon(Config.URL_PLAN_START_USEROWN, s, receiver);
    }


    /**
     * Add-only sport upload; the overload below chooses add, update or delete.
     */
    public static void uploadSportReport(final OnReceivedDataFromHttpUtil receiver, SportReport picReport) {
        String s = new Gson().toJson(picReport);
        Log.d("tg", "上传报告 = " + s);
        httpByIon(Config.URL_ADD_SPORT, s, receiver);
    }

    /***
     * @param doType 0:添加,1:更新,2:删除
     */
    public static void uploadSportReport(final OnReceivedDataFromHttpUtil receiver, SportReport picReport, int doType) {
        // Unlike the examine report switch, the URL starts as the add endpoint, so a doType
        // outside 0 to 2 falls back to an add.
        String s = new Gson().toJson(picReport);
        Log.d("tg", "上传报告 = " + s);
        String url = Config.URL_ADD_SPORT;
        switch (doType) {
            case 0:
                url = Config.URL_ADD_SPORT;
                break;
            case 1:
                url = Config.URL_UPDATE_SPORT;
                break;
            case 2:
                url = Config.URL_DELETE_SPORT;
                break;
        }
        httpByIon(url, s, receiver);
    }

    /***
     * @param doType 0:添加,1:更新,2:删除
     */
    public static void uploadFoodReport(final OnReceivedDataFromHttpUtil receiver, FoodReport picReport, int doType) {
        // Same fallback as the sport overload: an unknown doType posts to the add endpoint. The
        // chosen URL is logged before sending.
        String s = new Gson().toJson(picReport);
        Log.d("tg", "上传报告 = " + s + ",type:" + doType);
        String url = Config.URL_ADD_FOOD;
        switch (doType) {
            case 0:
                url = Config.URL_ADD_FOOD;
                break;
            case 1:
                url = Config.URL_UPDATE_FOOD;
                break;
            case 2:
                url = Config.URL_DELETE_FOOD;
                break;
        }
        Log.i("tg", "--->food:url:" + url + "");
        httpByIon(url, s, receiver);
    }


    public static void downloadDefaultValue(final OnReceivedDataFromHttpUtil receiver,
                                            String version, String pid, String token, String uid) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", 112);
            json.put("version", version);
            json.put("pid", pid);
            json.put("token", token);
            json.put("device", "android");
            json.put("user_duid", Config.getUid());
            JSONObject content = new JSONObject();
            // Nine tags are requested in one call. The String array is turned into JSON text by
            // Gson and parsed back into a JSONArray so it can sit inside the org.json content.
            String[] ss = new String[]{
                    "BloodGlucose",
                    "BloodPressure",
                    "GlycatedHemoglobins",
                    "HeartRate",
                    "Triglycerides",
                    "HDL",
                    "LDL",
                    "UCr",
                    "BMI"};

            content.put("uid", uid);
            JSONArray arr = new JSONArray(new Gson().toJson(ss));
            content.put("tags", arr);
            json.put("content", content);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        String s = json.toString();
        Log.d("goal", "上传请求 = " + s);
        httpByIon(Config.URL_EXAMINE_DOWNLOAD_DEFAULT_VALUE, s, receiver);
    }

    public static void uploadDefaultValue(final OnReceivedDataFromHttpUtil receiver, String version, String pid, String token,
                                          String uid, ExamineGoal goal) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", 112);
            json.put("version", version);
            json.put("pid", pid);
            json.put("token", token);
            json.put("device", "android");
            json.put("user_duid", Config.getUid());
            JSONObject content = new JSONObject();
            content.put("uid", uid);
            content.put("tag", goal.tag);
            // Only the bounds that are set are sent, so a goal with just a lower bound leaves
            // highest_value out. The subtitle, when present, is sent twice, as remark1 and as
            // remark2.
            if (goal.highest_value != null) {
                content.put("highest_value", goal.highest_value);
            }
            if (goal.lowest_value != null) {
                content.put("lowest_value", goal.lowest_value);
            }
            if (goal.subtitle != null) {
                content.put("remark1", goal.subtitle);
                content.put("remark2", goal.subtitle);
            }
            json.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String s = json.toString();
        Log.d("goal", "上传目标值 = " + s);
        httpByIon(Config.URL_EXAMINE_UPDATE_DEFAULT_VALUE, s, receiver);
    }

    public static void pullExaminReport(final OnReceivedDataFromHttpUtil receiver, String version, String pid, String token
            , String uid, String from, String to, String[] tags) {
        // tags must be non-null because its length is read. Each tag is copied into a JSONArray
        // sent under tag; putOpt leaves a key out only for a null value, and the array here is
        // never null.
        JSONObject json = new JSONObject();
        try {
            json.put("type", 112);
            json.put("version", version);
            json.put("pid", pid);
            json.put("token", token);
            json.put("device", "android");
            json.put("user_duid", Config.getUid());
            JSONObject content = new JSONObject();
            content.put("uid", uid);
            JSONArray ts = new JSONArray();
            for (int i = 0; i < tags.length; i++) {
                ts.put(tags[i]);
            }
            content.putOpt("tag", ts);
            json.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String s = json.toString();
        Log.d("examine", "拉取examinereport = " + s);
        httpByIon(Config.URL_EXAMINE_DOWNLOAD_DATA, s, receiver);
    }

    public static void pullSportReport(final OnReceivedDataFromHttpUtil receiver, String version, String pid, String token
            , String uid, String from, String to) {
        // The uid argument is sent as patient_uid, the only key in content.
        JSONObject json = new JSONObject();
        try {
            json.put("type", 112);
            json.put("version", version);
            json.put("pid", pid);
            json.put("token", token);
            json.put("device", "android");
            json.put("user_duid", Config.getUid());
            JSONObject content = new JSONObject();
            content.put("patient_uid", uid);
            json.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String s = json.toString();
        Log.d("sport", "拉取sportReport = " + s);
        httpByIon(Config.URL_GET_SPORT, s, receiver);
    }

    public static void changePassword(final OnReceivedDataFromHttpUtil receiver, String version, String pid, String token
            , String uid, String old_password, String new_password) {
        // The uid argument is sent as patient_uid, next to old_pwd and new_pwd.
        JSONObject json = new JSONObject();
        try {
            json.put("type", 70);
            json.put("version", version);
            json.put("pid", pid);
            json.put("token", token);
            json.put("device", "android");
            json.put("user_duid", Config.getUid());
            JSONObject content = new JSONObject();
            content.put("patient_uid", uid);
            content.put("old_pwd", old_password);
            content.put("new_pwd", new_password);
            json.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String s = json.toString();
        Log.d("password", "修改密码");
        httpByIon(Config.URL_CHANGEPASSWORD, s, receiver);
    }

    public static void requestPhoneFromUserName(final OnReceivedDataFromHttpUtil receiver, String version, String pid, String username) {

        // Unlike the requests made while logged in, this body has no token, device or user_duid:
        // only type, version, pid and the username.
        JSONObject json = new JSONObject();
        try {
            json.put("type", 70);
            json.put("version", version);
            json.put("pid", pid);
            JSONObject content = new JSONObject();
            content.put("username", username);
            json.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String s = json.toString();
        Log.d("password", "获取用户电话 = " + s);
        httpByIon(Config.URL_GETPHONE, s, receiver);
    }


    public static void resetPassword(final OnReceivedDataFromHttpUtil receiver, String version, String pid, String username, String password) {
        // Same minimal envelope without a token; content carries the username and the new
        // password.
        JSONObject json = new JSONObject();
        try {
            json.put("type", 70);
            json.put("version", version);
            json.put("pid", pid);
            JSONObject content = new JSONObject();
            content.put("username", username);
            content.put("password", password);
            json.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String s = json.toString();
        Log.d("password", "重置密码");
        httpByIon(Config.URL_RESETPASSWORD, s, receiver);
    }

    public static void resetPasswordWithPhone(final OnReceivedDataFromHttpUtil receiver, String version, String pid, String username, String password, String phone) {
        // Adds phone to the same content as resetPassword and posts to the same URL.
        JSONObject json = new JSONObject();
        try {
            json.put("type", 70);
            json.put("version", version);
            json.put("pid", pid);
            JSONObject content = new JSONObject();
            content.put("username", username);
            content.put("password", password);
            content.put("phone", phone);
            json.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String s = json.toString();
        Log.d("password", "重置密码");
        httpByIon(Config.URL_RESETPASSWORD, s, receiver);
    }

    /**
     * Goes through Net.requestDietData instead of httpByIon, so httpByIon's token-error handling
     * does not apply to this call. The callback decodes the content array into FoodContent objects
     * and uses the list only to decide which message to log.
     */
    private static void reqDietData(final Context context) {

        int type = 70;
        String pid = DuidUtil.getDuid();
        String token = Config.getToken();
        String version = Config.getVersion();
        Map<String, String> data = new HashMap<>();
        data.put("patient_uid", Config.getUid());

        Net.requestDietData(context, type, version, pid, token, data, new Net.JsonCallback() {

            @Override
            public void onSuccess(JsonObject json) {
                JsonArray ja = json.get("content").getAsJsonArray();
                if (ja != null) {
                    Gson gson = new Gson();
                    List<FoodContent> fcList = gson.fromJson(ja.toString(), new TypeToken<List<FoodContent>>() {
                    }.getType());
                    if (fcList == null || fcList.size() <= 0) {
                        Lg.i("there is no diet data responsed...");
                    }
                } else {
                    Lg.i("there is no diet content responsed...");
                }
            }

        });

    }

    /**
     * 开启IntentService以上传数据中心的列队
     */
    public static void startUploadDataCenterService() {
        // The queueing helpers below call this after writing their DataUploadRecord rows. It uses
        // the application context, so it can be called without an activity.
        UploadDataCenterIntentService.startUploadDataCenterIntentService(Config.getApplicationContext());
    }

    /**
     * 拉取所有医生列表
     */
    public static void pullDoctorsList(final OnReceivedDataFromHttpUtil receiver, String version, String pid, String token, String uid) {
        // Sends an empty content object; only the envelope identifies the user.
        JSONObject json = new JSONObject();
        try {
            json.put("type", 112);
            json.put("version", version);
            json.put("pid", pid);
            json.put("token", token);
            json.put("device", "android");
            json.put("user_duid", Config.getUid());
            JSONObject content = new JSONObject();
            json.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String s = json.toString();
        Log.d("doctor", "拉取doctor List = " + s);
        httpByIon(Config.URL_GET_DOCTOR_LIST, s, receiver);
    }

    /**
     * Key names shared by the doctor, order and coupon requests below. They are public and not
     * final, so any code can change the keys those requests send.
     */
    public static String doctor_duid_tag = "doctor_duid";
    public static String patient_duid_tag = "patient_duid";
    public static String doctor_pricing_duid_tag = "doctor_pricing_duid";
    public static String total_tag = "total";
    public static String coupon_code_tag = "coupon_code";


    /**
     * Names the doctor under the shared doctor_duid key.
     */
    public static void pullDoctorPriceList(final OnReceivedDataFromHttpUtil receiver, String version, String pid, String token, String doctor_duid) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", 112);
            json.put("version", version);
            json.put("pid", pid);
            json.put("token", token);
            json.put("device", "android");
            json.put("user_duid", Config.getUid());
            JSONObject content = new JSONObject();
            content.put(doctor_duid_tag, doctor_duid);
            json.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String s = json.toString();
        Log.d("doctor", "拉取doctor price List = " + s);
        httpByIon(Config.URL_GET_DOCTOR_PRICE_LIST, s, receiver);
    }

    /**
     * Same content as the price-list request, aimed at the visit-list endpoint.
     */
    public static void pullDoctorVisitList(final OnReceivedDataFromHttpUtil receiver, String version, String pid, String token, String doctor_duid) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", 112);
            json.put("version", version);
            json.put("pid", pid);
            json.put("token", token);
            json.put("device", "android");
            json.put("user_duid", Config.getUid());
            JSONObject content = new JSONObject();
            content.put(doctor_duid_tag, doctor_duid);
            json.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String s = json.toString();
        Log.d("doctor", "拉取doctor visit List = " + s);
        httpByIon(Config.URL_GET_DOCTOR_VISIT_LIST, s, receiver);
    }

    /**
     * Pairs the patient and doctor duids under the shared key names.
     */
    public static void bindDoctor(final OnReceivedDataFromHttpUtil receiver, String version, String pid, String token, String patient_duid, String doctor_duid) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", 112);
            json.put("version", version);
            json.put("pid", pid);
            json.put("token", token);
            json.put("device", "android");
            json.put("user_duid", Config.getUid());
            JSONObject content = new JSONObject();
            content.put(patient_duid_tag, patient_duid);
            content.put(doctor_duid_tag, doctor_duid);
            json.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String s = json.toString();
        Log.d("doctor", "绑定医生  = " + s);
        httpByIon(Config.URL_BIND_DOCTOR, s, receiver);
    }

    /**
     * Overload without a doctor payload: the patient is the logged-in user read from Config, sent
     * as patient_uid.
     */
    public static void pullDoctorInfo(final OnReceivedDataFromHttpUtil receiver, String version, String pid, String token) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", 112);
            json.put("version", version);
            json.put("pid", pid);
            json.put("token", token);
            json.put("device", "android");
            json.put("user_duid", Config.getUid());
            JSONObject content = new JSONObject();
            content.put("patient_uid", Config.getUid());
            json.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String s = json.toString();
        Log.d("doctor", "拉取doctor info = " + s);
        httpByIon(Config.URL_GET_DOCTOR_INFO, s, receiver);
    }

    /**
     * total is sent as a JSON number. A null coupon_code removes that key, because org.json drops
     * keys put with a null value.
     */
    public static void createOrder(final OnReceivedDataFromHttpUtil receiver, String version,
                                   String pid, String token,
                                   String patient_duid, String doctor_duid,
                                   String doctor_pricing_duid, int total,
                                   String coupon_code) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", 112);
            json.put("version", version);
            json.put("pid", pid);
            json.put("token", token);
            json.put("device", "android");
            json.put("user_duid", Config.getUid());
            JSONObject content = new JSONObject();
            content.put(patient_duid_tag, patient_duid);
            content.put(doctor_duid_tag, doctor_duid);
            content.put(doctor_pricing_duid_tag, doctor_pricing_duid);
            content.put(total_tag, total);
            content.put(coupon_code_tag, coupon_code);
            json.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String s = json.toString();
        Log.d("doctor", "申请订单  = " + s);
        httpByIon(Config.URL_CREATE_ORDER, s, receiver);
    }

    /**
     * Sends the patient duid and the coupon code under the shared key names, with the same null
     * rule for coupon_code as createOrder.
     */
    public static void judgeCoupon(final OnReceivedDataFromHttpUtil receiver, String version,
                                   String pid, String token,
                                   String patient_duid,
                                   String coupon_code) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", 112);
            json.put("version", version);
            json.put("pid", pid);
            json.put("token", token);
            json.put("device", "android");
            json.put("user_duid", Config.getUid());
            JSONObject content = new JSONObject();
            content.put(patient_duid_tag, patient_duid);
            content.put(coupon_code_tag, coupon_code);
            json.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String s = json.toString();
        Log.d("doctor", "验证优惠券  = " + s);
        httpByIon(Config.URL_COUPON_JUDGE, s, receiver);
    }

    /**
     * The patient_uid argument goes out under the patient_duid key.
     */
    public static void pullOrderHistory(final OnReceivedDataFromHttpUtil receiver, String version,
                                        String pid, String token,
                                        String patient_uid) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", 112);
            json.put("version", version);
            json.put("pid", pid);
            json.put("token", token);
            json.put("device", "android");
            json.put("user_duid", Config.getUid());
            JSONObject content = new JSONObject();
            content.put(patient_duid_tag, patient_uid);
            json.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String s = json.toString();
        Log.d("doctor", "拉取order history List = " + s);
        httpByIon(Config.URL_GET_ORDER_HISTORY, s, receiver);
    }

    /**
     * Envelope only: no content key is sent.
     */
    public static void pullAD(final OnReceivedDataFromHttpUtil receiver, String version,
                              String pid, String token) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", 112);
            json.put("version", version);
            json.put("pid", pid);
            json.put("token", token);
            json.put("device", "android");
            json.put("user_duid", Config.getUid());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String s = json.toString();
        Log.d("doctor", "获取广告  = " + s);
        httpByIon(Config.URL_GET_AD, s, receiver);
    }

    /**
     * Returns true exactly when the reply has a non-null tokenError; an error object alone,
     * whatever its code, gives false. httpByIon uses this to end the session.
     */
    public static boolean isTokenError(String result) {
        boolean b = false;
        Errors errors = new Gson().fromJson(result, new TypeToken<Errors>() {
        }.getType());
        if (errors.tokenError != null) {
            b = true;
        }
        if (errors.error != null && errors.error.code == 10) {
        }
        return b;
    }

    /**
     * 保存并上传到数据中心
     * 同一天内的相似事件会替代
     *
     * @param event      被保存的事件
     */
    public static void saveAndUploadEventByType(Context context, EventZion event, int type) {
        // type doubles as the queue doType, and type 2 also marks the event deleted before it is
        // stored, so the local row is soft-deleted. A new event, whose duid is not yet in the
        // table, is first matched against a pending similar event: if one is found, that event is
        // completed and updated instead and the queue record points at it; otherwise the new event
        // is saved.
        if (type == 2) {
            event.isDeleted = true;
        }

        try {
            if (!Config.getDatabaseHelper(context).getEventZionDao().idExists(event.duid)) {
                EventZion e = getSimilarEvent(context, event);
                if (e == null) {
                    AlarmUtil.saveEventToDB(event, context);
                } else {
                    event = e;
                    AlarmUtil.updateEventToDB(e, context);
                }

            } else {
                AlarmUtil.updateEventToDB(event, context);
            }
            // The queue record is written after the event row and before the service starts;
            // Config.notifyEventsChanged runs last, after both writes.
            DataUploadRecord up = new DataUploadRecord();
            up.duid = event.duid;
            up.uid = event.uid;
            up.type = event.type;
            up.doType = type;
            Config.getDatabaseHelper(context).getDataUploadRecordDao().createOrUpdate(up);
            startUploadDataCenterService();
            Config.notifyEventsChanged();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存并上传到数据中心
     * 同一天内的相似事件会替代
     *
     * @param event 被保存的事件
     */
    public static void saveAndUploadEvent(Context context, EventZion event) {
        // Same flow as saveAndUploadEventByType, but without touching isDeleted and without
        // setting doType, so the record keeps whatever doType a new DataUploadRecord starts with.
        try {
            if (!Config.getDatabaseHelper(context).getEventZionDao().idExists(event.duid)) {
                EventZion e = getSimilarEvent(context, event);
                if (e == null) {
                    AlarmUtil.saveEventToDB(event, context);
                } else {
                    event = e;
                    AlarmUtil.updateEventToDB(e, context);
                }

            } else {
                AlarmUtil.updateEventToDB(event, context);
            }
            DataUploadRecord up = new DataUploadRecord();
            up.duid = event.duid;
            up.uid = event.uid;
            up.type = event.type;
            Config.getDatabaseHelper(context).getDataUploadRecordDao().createOrUpdate(up);
            startUploadDataCenterService();
            Config.notifyEventsChanged();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 看看本地数据库里边有没有相似的FoodContent
     *
     * @return 第一个相似的FoodContent
     */
    public static FoodContent getSimilarFoodContent(Context context, FoodContent foodContent) {
        // Looks for a food content of the logged-in patient whose eat_time_long equals the given
        // eat_time, by joining two query builders over the same DAO. Returns the first hit, or
        // null when there is none or a SQL error occurs.
        FoodContent content;
        List<FoodContent> events = new LinkedList<FoodContent>();
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long start = cal.getTimeInMillis();
        cal.add(Calendar.DAY_OF_MONTH, 1);
        long end = cal.getTimeInMillis();
        try {
            QueryBuilder<FoodContent, String> qb = Config.getDatabaseHelper(context).getFoodContentDao().queryBuilder();
            QueryBuilder<FoodContent, String> qb1 = Config.getDatabaseHelper(context).getFoodContentDao().queryBuilder();
            qb.where().eq("patient_uid", Config.getUid());
            qb1.where().eq("eat_time_long", foodContent.eat_time);
            events = qb.join(qb1).query();
            content = events.size() > 0 ? events.get(0) : null;
        } catch (SQLException e) {
            e.printStackTrace();
            content = null;
        }
        return content;
    }

    /**
     * Finds an open, not-deleted event of the current user that the given event completes, marks
     * it done and copies the measured values into it. Nothing is written to the database here;
     * callers store the returned event. Matching depends on event.type, and types not listed
     * return null.
     */
    public static EventZion getSimilarEvent(Context context, EventZion event) {

        // Normalizes the time strings first; a done time also fills a missing due time. The
        // reference time tl is the done time when present, otherwise the due time.
        long tl = System.currentTimeMillis();
        if (event.content.getDoneTime() != null) {
            event.content.setDoneTimeStr(event.content.getDoneTime());
            if (event.content.getDueTime() == null) {
                event.content.setDueTimeStr(event.content.getDoneTime());
            }
            tl = event.content.getDoneTimeLong();
        } else {
            if (event.content.getDueTime() != null) {
                event.content.setDueTimeStr(event.content.getDueTime());
            }
            tl = event.content.getDueTimeLong();
        }

        // Turns tl into the local day around it. Example: tl at 14:30 gives start at 00:00 that
        // day and end at 00:00 the next day. SQL BETWEEN in the queries below includes both ends.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(tl);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long start = cal.getTimeInMillis();
        cal.add(Calendar.DAY_OF_MONTH, 1);
        long end = cal.getTimeInMillis();

        List<EventZion> events = new LinkedList<EventZion>();
        try {
            QueryBuilder<EventZion, String> qb = Config.getDatabaseHelper(context).getEventZionDao().queryBuilder();
            QueryBuilder<EventContent, Integer> qb1 = Config.getDatabaseHelper(context).getEventContentDao().queryBuilder();

            switch (event.type) {
                // Medication events: candidates must be open and due within 1800000 ms, that is 30
                // minutes, either side of the new event's due time.
                case 31:
                case 32:
                    qb.reset();
                    qb1.reset();
                    qb.where().eq("type", event.type)
                            .and().eq("uid", Config.getUid())
                            .and().eq("isDeleted", false);

                    qb1.where().eq("isDone", false).and()
                            .between("dueTimeLong", event.content.getDueTimeLong() - 1800000L,
                                    event.content.getDueTimeLong() + 1800000L);
                    events = qb.join(qb1).query();
                    Log.d("tg", "medicine before = " + new Gson().toJson(events));
                    // Collects the dose names of the new event for the exact-match filter below.
                    List<String> ms = new LinkedList<String>();
                    for (MedicineDose md : event.content.medicine) {
                        ms.add(md.name);
                    }
                    // 删除药品与当前事件不一致的事件
                    Iterator<EventZion> iter = events.iterator();
                    // A candidate survives only if it has the same number of doses and each of its
                    // names appears in the new event's list; candidates without a dose list are
                    // dropped. Example: new A,B keeps a candidate B,A and drops A,C and A alone.
                    while (iter.hasNext()) {
                        EventZion e = iter.next();
                        if (e.content.medicine != null && e.content.medicine.size() == event.content.medicine.size()) {
                            for (MedicineDose md : e.content.medicine) {
                                if (!ms.contains(md.name)) {
                                    iter.remove();
                                    break;
                                }
                            }
                        } else {
                            iter.remove();
                        }
                    }
                    Log.d("tg", "medicine find same = " + new Gson().toJson(events));
                    // The first survivor is completed: its done time is taken from the new event,
                    // and each dose's amountTaken is copied from the new dose with the same name,
                    // compared without case.
                    if (events.size() > 0) {
                        EventZion et = events.get(0);
                        et.content.isDone = true;
                        et.content.setDoneTimeLong(event.content.getDoneTimeLong());
                        for (MedicineDose md : et.content.medicine) {
                            A:
                            for (MedicineDose mdinner : event.content.medicine) {
                                // The label marks the inner loop, so break leaves only that loop
                                // and the outer loop moves to the next dose. Removing from the
                                // list being walked is followed at once by the break, so the
                                // iterator is not used again and no
                                // ConcurrentModificationException occurs. The new event's medicine
                                // list shrinks as a side effect.
                                if (md.name.equalsIgnoreCase(mdinner.name)) {
                                    md.amountTaken = mdinner.amountTaken;
                                    event.content.medicine.remove(mdinner); // 已经找到相同的告警了，已经可以直接移走了
                                    break A;
                                }
                            }
                        }
                    }
                    break;
                // Type 21: an open event with the same measure_time due on the same local day.
                // Emotion status and glycemicIndex are copied, so event.content.emotion must be
                // non-null.
                case 21:
                    qb.where().eq("type", 21)
                            .and().eq("uid", Config.getUid())
                            .and().eq("isDeleted", false);
                    qb1.where().eq("isDone", false).and().eq("measure_time", event.content.measure_time).and()
                            .between("dueTimeLong", start, end);
                    events = qb.join(qb1).query();
                    if (events.size() > 0) {
                        EventZion et = events.get(0);
                        et.content.isDone = true;
                        et.content.setDoneTimeLong(event.content.getDoneTimeLong());
                        et.content.emotion = new Emotion();
                        et.content.emotion.status = event.content.emotion.status;
                        et.content.glycemicIndex = event.content.glycemicIndex;
                    }
                    break;
                // Type 23: any open event due on the same local day is completed and receives the
                // HbA1c value.
                case 23:
                    qb.reset();
                    qb1.reset();
                    qb.where().eq("type", 23)
                            .and().eq("uid", Config.getUid())
                            .and().eq("isDeleted", false);
                    qb1.where().eq("isDone", false).and()
                            .between("dueTimeLong", start, end);
                    events = qb.join(qb1).query();
                    if (events.size() > 0) {
                        EventZion et = events.get(0);
                        et.content.isDone = true;
                        et.content.setDoneTimeLong(event.content.getDoneTimeLong());
                        et.content.HbA1c = event.content.HbA1c;
                    }
                    break;
                // Type 22: same 30-minute window as medication. The new emotion status, both
                // pressures and the heart rate are copied into the match.
                case 22:
                    qb.reset();
                    qb1.reset();
                    qb.where().eq("type", 22)
                            .and().eq("uid", Config.getUid())
                            .and().eq("isDeleted", false);
                    qb1.where().eq("isDone", false).and()
                            .between("dueTimeLong", event.content.getDueTimeLong() - 1800000L,
                                    event.content.getDueTimeLong() + 1800000L);
                    events = qb.join(qb1).query();
                    Log.d("tg", new Gson().toJson(events));
                    if (events.size() > 0) {
                        EventZion et = events.get(0);
                        et.content.isDone = true;
                        et.content.setDoneTimeLong(event.content.getDoneTimeLong());
                        et.content.emotion = new Emotion();
                        et.content.emotion.status = event.content.emotion.status;
                        et.content.diastolicPressure = event.content.diastolicPressure;
                        et.content.systolicPressure = event.content.systolicPressure;
                        et.content.heartRate = event.content.heartRate;
                    }
                    break;
                default:
                    break;
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Returns the first remaining candidate, which is the object changed above, or null.
        return events.size() > 0 ? events.get(0) : null;
    }

    /**
     * 保存并上传食物到数据中心
     *
     * @param type         操作类型，0，1，2
     */
    public static void saveAndUploadFoodContentByType(Context context, FoodContent mFoodContent, int type) {

        // Stores the food content, then queues it with type 70, the food's uid as duid and the
        // caller's type as doType (0, 1 or 2 per the javadoc).
        try {
            Config.getDatabaseHelper(context).getFoodContentDao().createOrUpdate(mFoodContent);
            DataUploadRecord up = new DataUploadRecord();
            up.duid = mFoodContent.uid;
            up.uid = mFoodContent.patient_uid;
            up.type = 70;
            up.doType = type;
            Config.getDatabaseHelper(context).getDataUploadRecordDao().createOrUpdate(up);
            Log.i("DataExchangeUtil", "--->food:2");
            startUploadDataCenterService();
            Config.notifyEventsChanged();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void uploadXFUnderstandResult(OnReceivedDataFromHttpUtil receiver, String version, String pid,
                                                String token, XFUnderstandResultItem xfUnderstandResultItem) {

        // Unlike the other requests, the item's fields go under analyze_msg rather than content.
        // The item's uid is sent as patient_uid and its type as analyze_type.
        JSONObject json = new JSONObject();
        try {
            json.put("type", 112);
            json.put("version", version);
            json.put("pid", pid);
            json.put("token", token);
            json.put("device", "android");
            json.put("user_duid", Config.getUid());
            JSONObject content = new JSONObject();

            content.put("patient_uid", xfUnderstandResultItem.uid);
            content.put("analyze_type", xfUnderstandResultItem.type);
            content.put("msg", xfUnderstandResultItem.msg);
            content.put("analyze_result", xfUnderstandResultItem.analyze_result);

            json.put("analyze_msg", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String s = json.toString();
        Log.d("understand", "上传讯飞解析结果  = " + s);
        httpByIon(Config.URL_UPLOAD_XF_UNDERSTAND_RESULT, s, receiver);

    }

    public static void saveAndSendToUploadCenterXFUnderstandItem(Context context, XFUnderstandResultItem xfUnderstandResultItem) {

        // Stores the item, then queues type 94 keyed by the item's duid; doType is left at its
        // default.
        try {
            Config.getDatabaseHelper(context).getXfUnderstandResultItemDao().createOrUpdate(xfUnderstandResultItem);
            DataUploadRecord up = new DataUploadRecord();
            up.duid = xfUnderstandResultItem.getDuid();
            up.type = 94;
            up.uid = Config.getUid();

            Config.getDatabaseHelper(context).getDataUploadRecordDao().createOrUpdate(up);
            startUploadDataCenterService();

        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * 删除事件并上传到数据中心
     *
     * @param event 被删除的事件
     */
    public static void deleteAndUploadEvent(Context context, EventZion event) {
        // Soft delete: only an event already in the table is flagged isDeleted and updated. An
        // unknown duid does nothing, not even queueing.
        try {
            if (Config.getDatabaseHelper(context).getEventZionDao().idExists(event.duid)) {
                event.isDeleted = true;
                Config.getDatabaseHelper(context).getEventZionDao().update(event);
                DataUploadRecord up = new DataUploadRecord();
                up.duid = event.duid;
                up.uid = event.uid;
                up.type = event.type;
                up.doType = 2;
                Config.getDatabaseHelper(context).getDataUploadRecordDao().createOrUpdate(up);
                startUploadDataCenterService();
                Config.notifyEventsChanged();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除食物并上传到数据中心
     *
     * @param foodContent 被删除的食物
     */
    public static void deleteAndUploadFoodContent(Context context, FoodContent foodContent) {
        try {
            // The row is updated with foodContent as passed, with no flag set here, and then a
            // type 70 record with doType 2 is queued.
            Config.getDatabaseHelper(context).getFoodContentDao().update(foodContent);
            DataUploadRecord up = new DataUploadRecord();
            up.duid = foodContent.uid;
            up.uid = foodContent.patient_uid;
            up.type = 70;
            up.doType = 2;
            Config.getDatabaseHelper(context).getDataUploadRecordDao().createOrUpdate(up);
            startUploadDataCenterService();
            Config.notifyEventsChanged();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 编辑事件
     *
     * @param event 编辑后的事件
     */
    public static void editAndUploadDoneEvent(Context context, EventZion event) {
        // Same save-or-merge flow as saveAndUploadEvent, with doType fixed to 1.
        try {
            if (!Config.getDatabaseHelper(context).getEventZionDao().idExists(event.duid)) {
                EventZion e = getSimilarEvent(context, event);
                if (e == null) {
                    AlarmUtil.saveEventToDB(event, context);
                } else {
                    event = e;
                    AlarmUtil.updateEventToDB(e, context);
                }

            } else {
                AlarmUtil.updateEventToDB(event, context);
            }

            DataUploadRecord up = new DataUploadRecord();
            up.duid = event.duid;
            up.uid = event.uid;
            up.type = event.type;
            up.doType = 1;
            Config.getDatabaseHelper(context).getDataUploadRecordDao().createOrUpdate(up);
            startUploadDataCenterService();
            Config.notifyEventsChanged();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void trial(OnReceivedDataFromHttpUtil receiver,
                             int type, String version, String pid) {
        // No token: only type, version, pid, device and an empty content.
        JSONObject json = new JSONObject();

        try {
            json.put("type", type);
            json.put("version", version);
            json.put("pid", pid);
            json.put("device", "android");

            JSONObject content = new JSONObject();
            json.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String s = json.toString();
        Log.d("tg", "trial:" + s);

        httpByIon(Config.URL_TRIAL, s, receiver);
    }

    /**
     * @see #PLATFORM_WEIXIN
     * @see #PLATFORM_QQ
     * @see #PLATFORM_SINA
     */
    public static void thirdPartyLogin(OnReceivedDataFromHttpUtil receiver,
                                       int type, String version, String pid,
                                       String platformName, String usid, String access_token, String name, String iconURL) {
        // The platform user id is sent twice, as usid and as unionId, along with the access token,
        // name and icon URL.
        JSONObject json = new JSONObject();

        try {
            json.put("type", type);
            json.put("version", version);
            json.put("pid", pid);
            json.put("device", "android");

            JSONObject content = new JSONObject();
            content.put("platformName", platformName);
            content.put("usid", usid);
            content.put("unionId", usid);
            content.put("access_token", access_token);
            content.put("name", name);
            content.put("iconURL", iconURL);
            json.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String s = json.toString();
        Log.d("tg", "trirdParty");

        httpByIon(Config.URL_THIRE_PARTY, s, receiver);
    }


    public static void setUsernamePasswordForTrial3Party(OnReceivedDataFromHttpUtil receiver,
                                                         int type, String version, String pid,
                                                         String new_username, String new_pwd, String uid) {
        // Content carries the new credentials and the uid they belong to; no token is sent.
        JSONObject json = new JSONObject();

        try {
            json.put("type", type);
            json.put("version", version);
            json.put("pid", pid);
            json.put("device", "android");

            JSONObject content = new JSONObject();
            content.put("new_username", new_username);
            content.put("uid", uid);
            content.put("new_pwd", new_pwd);
            json.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String s = json.toString();
        Log.d("tg", "set username and password");
        httpByIon(Config.URL_SET_USERNAME_PASSWORD_FOR_TRIAL_3PARTY, s, receiver);
    }

    /**
     * Only queues a type 93 record keyed by the plan's uid; the local plan row is not changed
     * here.
     */
    public static void stopPlanAndUpload(final Context context, final Plan_Whole plan) {
        DataUploadRecord up = new DataUploadRecord();
        up.duid = plan.uid;
        up.type = 93;
        up.uid = Config.getUid();
        try {
            Config.getDatabaseHelper(context).getDataUploadRecordDao().createOrUpdate(up);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        startUploadDataCenterService();
    }

    /**
     * Prepares and stores a new plan: execute_type 0, start time at the beginning of today, and
     * the template's remark copied from its title. It then queues type 91 for the template uid and
     * type 92 for the plan uid, each in its own try, so a failed first write does not skip the
     * second. The service is started once for both.
     */
    public static void saveAndOpenNewPlan(final Context context, final Plan_Whole plan) {
        plan.execute_type = 0;
        plan.setStart_time_long(TimeUtil.getStartOfADay(Calendar.getInstance()));
        plan.plan_template.remark = plan.plan_template.plan_title;
        AlarmUtil.savePlanToDB(plan, context);
        AlarmUtil.startPlanWhole(plan, context);
        DataUploadRecord up = new DataUploadRecord();
        up.duid = plan.plan_template.uid;
        up.type = 91;
        up.uid = Config.getUid();
        try {
            Config.getDatabaseHelper(context).getDataUploadRecordDao().createOrUpdate(up);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        DataUploadRecord up1 = new DataUploadRecord();
        up1.duid = plan.uid;
        up1.type = 92;
        up1.uid = Config.getUid();
        try {
            Config.getDatabaseHelper(context).getDataUploadRecordDao().createOrUpdate(up1);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        startUploadDataCenterService();
    }

    /**
     * The upload type also sets the local state: 931 sets execute_type 2, 921 sets 0, and any
     * other value leaves it. createIfNotExists adds the record only when no row with the same id
     * exists, as ORMLite defines it.
     */
    public static void uploadChangePlanExcuteType(final Context context, final Plan_Whole plan, int uploadType) {
        if (uploadType == 931) {
            plan.execute_type = 2;
        } else if (uploadType == 921) {
            plan.execute_type = 0;
        }
        try {
            Config.getDatabaseHelper(context).getPlanWholeDao().update(plan);
            DataUploadRecord up = new DataUploadRecord();
            up.type = uploadType;
            up.uid = Config.getUid();
            up.duid = plan.uid;
            Config.getDatabaseHelper(context).getDataUploadRecordDao().createIfNotExists(up);
            startUploadDataCenterService();
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Type 95 serves all three medicine helpers, with doType 0, 1 and 2 for add, update and
     * delete. Here the record's uid is the logged-in user, while update and delete use
     * medicine.userUid.
     */
    public static void saveAndUploadMedicine(final Context context, final Medicine medicine) {
        AlarmUtil.saveMedicineToDB(context, medicine);
        DataUploadRecord up = new DataUploadRecord();
        up.duid = medicine.duid;
        up.type = 95;
        up.uid = Config.getUid();
        up.doType = 0;
        try {
            Config.getDatabaseHelper(context).getDataUploadRecordDao().createOrUpdate(up);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        startUploadDataCenterService();
    }

    public static void updateAndUploadMedicine(final Context context, final Medicine medicine) {
        try {
            AlarmUtil.updateMedicineToDB(context, medicine);
            DataUploadRecord up = new DataUploadRecord();
            up.duid = medicine.duid;
            up.uid = medicine.userUid;
            up.type = 95;
            up.doType = 1;
            Config.getDatabaseHelper(context).getDataUploadRecordDao().createOrUpdate(up);
            startUploadDataCenterService();
            Config.notifyEventsChanged();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only queues the delete; no local row is removed here.
     */
    public static void deleteAndUploadMedicine(final Context context, final Medicine medicine) {
        try {
            DataUploadRecord up = new DataUploadRecord();
            up.duid = medicine.duid;
            up.uid = medicine.userUid;
            up.type = 95;
            up.doType = 2;
            Config.getDatabaseHelper(context).getDataUploadRecordDao().createOrUpdate(up);
            startUploadDataCenterService();
            Config.notifyEventsChanged();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * doType selects the endpoint: 0 add, 1 update, 2 delete, and an unknown value leaves the URL
     * empty. For 2 the local medicine is deleted before the request is sent, whatever the reply.
     */
    public static void uploadMedicineByType(final Context context, OnReceivedDataFromHttpUtil receiver, String version, String pid, String token, final Medicine medicine, int doType) {
        JSONObject json = new JSONObject();

        try {
            json.put("type", 112);
            json.put("version", version);
            json.put("pid", pid);
            json.put("token", token);
            json.put("device", "android");
            json.put("user_duid", Config.getUid());
            JSONObject content = new JSONObject();
            content.put("duid", medicine.duid);
            String url = "";
            switch (doType) {
                case 0:
                    url = Config.URL_ADD_MEDICINE;
                    content.put("patient_uid", Config.getUid());
                    content.put("name", medicine.name);
                    content.put("type", medicine.type);
                    break;
                case 1:
                    url = Config.URL_UPDATE_MEDICINE;
                    content.put("name", medicine.name);
                    content.put("type", medicine.type);
                    break;
                case 2:
                    url = Config.URL_DELETE_MEDICINE;
                    AlarmUtil.deleteMedicineToDB(context, medicine);
                    break;
            }
            // The content sent is the medicine serialized by Gson and parsed again as a
            // JSONObject.
            json.put("content", new JSONObject(new Gson().toJson(medicine)));
            String s = json.toString();
            Log.i("DataExchangeUtil", "medicine:json:" + s);
            Log.i("DataExchangeUtil", "medicine:url:" + url);
            httpByIon(url, s, receiver);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Has no user_duid; the patient is named only inside content.
     */
    public static void pullMyMedicines(OnReceivedDataFromHttpUtil receiver, String version, String pid, String token) {
        JSONObject json = new JSONObject();

        try {
            json.put("type", 70);
            json.put("version", version);
            json.put("pid", pid);
            json.put("token", token);
            json.put("device", "android");
            JSONObject content = new JSONObject();
            content.put("patient_uid", Config.getUid());
            json.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String s = json.toString();
        String url = Config.URL_GET_MEDICINE;
        httpByIon(url, s, receiver);
    }

    /**
     * page_items is a two-element array of start and end, defaulting to 0 and 10 when null. A null
     * tag or key_word drops that key from content.
     */
    public static void queryMedicines(OnReceivedDataFromHttpUtil receiver, String version, String pid, String token, final Integer start, final Integer end, final String tag, final String key_word) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", 70);
            json.put("version", version);
            json.put("pid", pid);
            json.put("token", token);
            json.put("device", "android");
            json.put("user_duid", Config.getUid());
            JSONArray page_items = new JSONArray();
            page_items.put(0, start == null ? 0 : start);
            page_items.put(1, end == null ? 10 : end);
            JSONObject content = new JSONObject();
            content.put("page_items", page_items);
            content.put("tag", tag);
            content.put("key_word", key_word);
            json.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String s = json.toString();
        String url = Config.URL_QUERY_MEDICINES;
        httpByIon(url, s, receiver);
    }

    /**
     * Same paging pair as queryMedicines, but both ints are required and have no defaults.
     */
    public static void pullMedicineTags(OnReceivedDataFromHttpUtil receiver, String version, String pid, String token, int start, int end) {
        JSONObject json = new JSONObject();

        try {
            json.put("type", 70);
            json.put("version", version);
            json.put("pid", pid);
            json.put("token", token);
            json.put("device", "android");
            json.put("user_duid", Config.getUid());
            JSONArray page_items = new JSONArray();
            page_items.put(0, start);
            page_items.put(1, end);
            JSONObject content = new JSONObject();
            content.put("page_items", page_items);
            json.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String s = json.toString();
        String url = Config.URL_GET_MEDICINES_TAG_LIST;
        httpByIon(url, s, receiver);
    }

    /**
     * Content is an array of duid objects at the same index as in the list, with patient_uid at
     * the top level. A null duid is skipped and org.json pads the gap with null. Example: a, null,
     * c give duid a, null, duid c.
     */
    public static void pullMedicines(OnReceivedDataFromHttpUtil receiver, String version, String pid, String token, List<String> duids) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", 70);
            json.put("version", version);
            json.put("pid", pid);
            json.put("token", token);
            json.put("device", "android");
            json.put("patient_uid", Config.getUid());
            JSONArray content = new JSONArray();
            if (duids != null) {
                String duid;
                for (int i = 0; i < duids.size(); i++) {
                    duid = duids.get(i);
                    if (duid != null) {
                        JSONObject obj = new JSONObject();
                        obj.put("duid", duid);
                        content.put(i, obj);
                    }
                }
            }
            json.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String s = json.toString();
        String url = Config.URL_GET_MEDICINES;
        httpByIon(url, s, receiver);
    }

    /**
     * Queues a type 105 request whose content is the duid list as JSON text, under a record duid
     * from DuidUtil.getDuid.
     */
    public static void pullMedicineDetailFromCenter(List<String> duids) {
        DataUploadRecord up = new DataUploadRecord();
        up.type = 105;
        up.uid = Config.getUid();
        up.duid = DuidUtil.getDuid();
        up.content = new Gson().toJson(duids);
        try {
            Config.getDatabaseHelper(Config.getApplicationContext()).getDataUploadRecordDao().createIfNotExists(up);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        startUploadDataCenterService();
    }

    /**
     * Sends an empty content object; only the envelope identifies the user.
     */
    public static void pullMedicineTotalUsage(OnReceivedDataFromHttpUtil receiver, String version, String pid, String token) {
        JSONObject json = new JSONObject();

        try {
            json.put("type", 70);
            json.put("version", version);
            json.put("pid", pid);
            json.put("token", token);
            json.put("device", "android");
            json.put("user_duid", Config.getUid());
            JSONObject content = new JSONObject();
            json.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String s = json.toString();
        String url = Config.URL_GET_MEDICINES_TOTAL_SITUATION;
        httpByIon(url, s, receiver);
    }
//对用药的情况做出评价

    public static void uploadMedicineNotice(OnReceivedDataFromHttpUtil receiver, String version, String pid, String token, String leave_medicine_records_id, String notice) {
        // Attaches the notice text to the record named by leave_medicine_records_id.
        JSONObject json = new JSONObject();

        try {
            json.put("type", 70);
            json.put("version", version);
            json.put("pid", pid);
            json.put("token", token);
            json.put("device", "android");
            json.put("user_duid", Config.getUid());
            JSONObject content = new JSONObject();
            content.put("leave_medicine_records_id", leave_medicine_records_id);
            content.put("notice", notice);
            json.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String s = json.toString();
        String url = Config.URL_UPLOAD_NOTICE;
        httpByIon(url, s, receiver);
    }

    /**
     * 下载作息时间
     */
    public static void downloadDailySchedule(OnReceivedDataFromHttpUtil receiver, String version, String pid, String token) {
        // Content names the logged-in user as patient_uid.
        JSONObject json = new JSONObject();

        try {
            json.put("type", 112);
            json.put("version", version);
            json.put("pid", pid);
            json.put("token", token);
            json.put("device", "android");
            json.put("user_duid", Config.getUid());
            JSONObject content = new JSONObject();
            content.put("patient_uid", Config.getUid());
            json.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String s = json.toString();
        Log.d("DailySchedule", "下载作息时间上传内容  = " + s);
        httpByIon(Config.URL_GET_DAILY_SCHEDULE, s, receiver);
    }

    /**
     * 更新作息时间
     */
    public static void updateDailySchedule(OnReceivedDataFromHttpUtil receiver, String version, String pid, String token, int timing, String do_time) {
        // Sends one schedule entry: timing as a number and do_time as given.
        JSONObject json = new JSONObject();

        try {
            json.put("type", 112);
            json.put("version", version);
            json.put("pid", pid);
            json.put("token", token);
            json.put("device", "android");
            json.put("user_duid", Config.getUid());
            JSONObject content = new JSONObject();
            content.put("patient_uid", Config.getUid());
            content.put("timing", timing);
            content.put("do_time", do_time);
            json.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String s = json.toString();
        Log.d("DailySchedule", "更新作息时间上传内容  = " + s);
        httpByIon(Config.URL_UPDATE_DAILY_SCHEDULE, s, receiver);
    }

    /**
     * 通过上传中心下载作息时间
     */
    public static void downloadDailyScheduleFromCenter() {
        // Queues type 96 with no content, using createIfNotExists rather than createOrUpdate.
        DataUploadRecord up = new DataUploadRecord();
        up.type = 96;
        up.uid = Config.getUid();
        up.duid = DuidUtil.getDuid();

        try {
            Config.getDatabaseHelper(Config.getApplicationContext()).getDataUploadRecordDao().createIfNotExists(up);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        startUploadDataCenterService();
    }

    /**
     * 通过上传中心更新作息时间
     */
    public static void updateDailyScheduleFromCenter(int timing, String do_time) {
        // Queues type 97 carrying a JSON object of timing and do_time as its content text, the
        // same pair that updateDailySchedule posts directly.
        DataUploadRecord up = new DataUploadRecord();
        up.type = 97;
        up.uid = Config.getUid();
        up.duid = DuidUtil.getDuid();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("timing", timing);
            jsonObject.put("do_time", do_time);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        up.content = jsonObject.toString();

        try {
            Config.getDatabaseHelper(Config.getApplicationContext()).getDataUploadRecordDao().createIfNotExists(up);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        startUploadDataCenterService();
    }

    ////////////////////////设备////////////////////////////////////////

    /**
     * 拉取设备类型列表
     */
    public static void pullEquipmentTypeList(OnReceivedDataFromHttpUtil receiver, String version, String pid, String token) {
        // Envelope only, without content, like pullMyEquipmentList below.
        JSONObject json = new JSONObject();

        try {
            json.put("type", 112);
            json.put("version", version);
            json.put("pid", pid);
            json.put("token", token);
            json.put("device", "android");
            json.put("user_duid", Config.getUid());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String s = json.toString();
        Log.d("Equipment", "下载设备列表上传内容  = " + s);
        httpByIon(Config.URL_GET_EQUIPMENTTYPE_LIST, s, receiver);
    }

    /**
     * 拉取我的设备列表
     */
    public static void pullMyEquipmentList(OnReceivedDataFromHttpUtil receiver, String version, String pid, String token) {
        JSONObject json = new JSONObject();

        try {
            json.put("type", 112);
            json.put("version", version);
            json.put("pid", pid);
            json.put("token", token);
            json.put("device", "android");
            json.put("user_duid", Config.getUid());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String s = json.toString();
        Log.d("Equipment", "下载我的设备列表上传内容  = " + s);
        httpByIon(Config.URL_GET_MYEQUIPMENT_LIST, s, receiver);
    }

    /***
     * 绑定设备
     */
    public static void bindEuipment(OnReceivedDataFromHttpUtil receiver, String version, String pid, String token, String device_type_id, String serial_no) {
        // device_type_id is a string here, while unbindEuipment takes an int device_id.
        JSONObject json = new JSONObject();

        try {
            json.put("type", 112);
            json.put("version", version);
            json.put("pid", pid);
            json.put("token", token);
            json.put("device", "android");
            json.put("user_duid", Config.getUid());
            JSONObject content = new JSONObject();
            content.put("device_type_id", device_type_id);
            content.put("serial_no", serial_no);
            json.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String s = json.toString();
        Log.d("Equipment", "绑定设备上传内容  = " + s);
        httpByIon(Config.URL_BIND_EQUIPMENT, s, receiver);
    }

    /**
     * 解绑设备
     */
    public static void unbindEuipment(OnReceivedDataFromHttpUtil receiver, String version, String pid, String token, int device_id, String serial_no) {
        // Names the bound device by its int id and serial number.
        JSONObject json = new JSONObject();

        try {
            json.put("type", 112);
            json.put("version", version);
            json.put("pid", pid);
            json.put("token", token);
            json.put("device", "android");
            json.put("user_duid", Config.getUid());
            JSONObject content = new JSONObject();
            content.put("device_id", device_id);
            content.put("serial_no", serial_no);
            json.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String s = json.toString();
        Log.d("Equipment", "解绑设备上传内容  = " + s);
        httpByIon(Config.URL_UNBIND_EQUIPMENT, s, receiver);
    }


    /**
     * Built from request model classes instead of org.json. pid comes from DuidUtil.getPid rather
     * than from an argument, and Gson writes the model as the whole body.
     */
    public static void pullDoctorReportList(OnReceivedDataFromHttpUtil receiver) {
        RequestReport type = new RequestReport();
        type.setPid(DuidUtil.getPid());
        type.setToken(Config.getToken());
        type.setType(70);
        type.getContent().setPatient_uid(Config.getUid());
        Log.d("report", "setPatient_uid \n"+Config.getUid());
        httpByIon(Config.GET_REPORT_LIST, new Gson().toJson(type), receiver);
    }

    /**
     * @param articleGroupId 文章分类id
     */
    public static void pullDiscoveryList(OnReceivedDataFromHttpUtil receiver, int articleGroupId) {
        // articleGroupId goes into the content as class_id.
        RequestArticle type = new RequestArticle();
        type.setPid(DuidUtil.getPid());
        type.setToken(Config.getToken());
        type.setType(70);
        type.getContent().setClass_id(articleGroupId);

        httpByIon(Config.GET_ARTICLE_LIST, new Gson().toJson(type), receiver);
    }

    public static void pullDiscovery(OnReceivedDataFromHttpUtil receiver) {
        // BaseRequest alone: pid, token and type, with no content set here.
        BaseRequest type = new BaseRequest();
        type.setPid(DuidUtil.getPid());
        type.setToken(Config.getToken());
        type.setType(70);
        httpByIon(Config.GET_DISCOVERY, new Gson().toJson(type), receiver);

    }

    /**
     * Removes the meal's local picture first, then updates the meal row and queues type 700 with
     * doType 2. The record's own duid comes from DuidUtil.getDuid, and the meal is named by its
     * duid in content.
     */
    public static void deleteAndUploadMeal(Context context, Meal meal) {
        try {
            meal.deleteLocalPicture();

            Config.getDatabaseHelper(context).getMealDao().update(meal);
            DataUploadRecord up = new DataUploadRecord();
            up.duid = DuidUtil.getDuid();
            up.uid = Config.getUid();
            up.type = 700;
            up.doType = 2;
            up.content = meal.duid;
            Config.getDatabaseHelper(context).getDataUploadRecordDao().createOrUpdate(up);
            startUploadDataCenterService();
            Config.notifyEventsChanged();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a DownloadMealWork for the Meal data type before saving the meal, then queues type
     * 700 with the caller's doType and the meal duid as content.
     */
    public static void saveAndUploadMealByType(Context context, Meal meal, int type) {

        try {
            new DownloadMealWork(context, DataUpdateRecord.getDataTypeUpdate(Meal.class)).go();
            AlarmUtil.saveOrUpdateMeal(meal);
            DataUploadRecord up = new DataUploadRecord();
            up.duid = DuidUtil.getDuid();
            up.uid = Config.getUid();
            up.type = 700;
            up.doType = type;
            up.content = meal.duid;
            Config.getDatabaseHelper(context).getDataUploadRecordDao().createOrUpdate(up);
            Log.i("DataExchangeUtil", "--->meal:2");
            startUploadDataCenterService();
            Config.notifyEventsChanged();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 下载单位字典
     */
    public static void pullUnitDictionary(OnReceivedDataFromHttpUtil receiver, String version, String pid, String token) {
        // Envelope only: no content key is sent.
        JSONObject json = new JSONObject();
        try {
            json.put("type", 112);
            json.put("version", version);
            json.put("pid", pid);
            json.put("token", token);
            json.put("device", "android");
            json.put("user_duid", Config.getUid());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String s = json.toString();
        Log.d("newmeal", "下拉单位  = " + s);
        httpByIon(Config.URL_GET_UNIT_DICTIONARY, s, receiver);
    }

    /**
     * 下载食物库
     */
    public static void pullFoodBase(OnReceivedDataFromHttpUtil receiver, String version, String pid, String token, int start, int end, String keyword) {
        // This endpoint's paging key is pageItems, not page_items as in the medicine calls. A null
        // keyword is sent as an empty string.
        JSONObject json = new JSONObject();
        try {
            json.put("type", 112);
            json.put("version", version);
            json.put("pid", pid);
            json.put("token", token);
            json.put("device", "android");
            json.put("user_duid", Config.getUid());
            JSONObject content = new JSONObject();
            JSONArray pageItems = new JSONArray();
            pageItems.put(0, start);
            pageItems.put(1, end);
            content.put("pageItems", pageItems);
            content.put("key_word", keyword == null ? "" : keyword);
            json.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String s = json.toString();
        Log.d("newmeal", "下拉食品库  = " + s);
        httpByIon(Config.URL_GET_FOOD_BASE, s, receiver);
    }

    /**
     * 拉取食物详情
     */
    public static void pullFoodDetail(OnReceivedDataFromHttpUtil receiver, String version, String pid, String token, List<String> food_duids) {
        // Content is a plain array of duid strings; food_duids must be non-null for the loop.
        JSONObject json = new JSONObject();
        try {
            json.put("type", 112);
            json.put("version", version);
            json.put("pid", pid);
            json.put("token", token);
            json.put("device", "android");
            json.put("user_duid", Config.getUid());
            JSONArray content = new JSONArray();
            for (String duid : food_duids
                    ) {
                content.put(duid);
            }
            json.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String s = json.toString();
        Log.d("newmeal", "下拉食物详情  = " + s);
        httpByIon(Config.URL_GET_FOOD_DETAIL, s, receiver);

    }

    /**
     * 保存个人食物并上传
     */
    public static void saveAndUploadFood(Context context, Food food) {
        // Queues type 98 with the food's own duid and its full Gson JSON as content.
        try {
            AlarmUtil.saveOrUpdateFood(food);
            DataUploadRecord up = new DataUploadRecord();
            up.duid = food.duid;
            up.uid = Config.getUid();
            up.type = 98;
            up.content = new Gson().toJson(food);
            Config.getDatabaseHelper(context).getDataUploadRecordDao().createOrUpdate(up);
            Log.i("DataExchangeUtil", "--->meal:2");
            startUploadDataCenterService();
            Config.notifyEventsChanged();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 创建或更新个人食物
     */
    public static void createOrUpdatePersonalFood(OnReceivedDataFromHttpUtil receiver, String version, String pid, String token, Food food) {
        // The whole food, serialized by Gson, is the content.
        JSONObject json = new JSONObject();
        try {
            json.put("type", 112);
            json.put("version", version);
            json.put("pid", pid);
            json.put("token", token);
            json.put("device", "android");
            json.put("user_duid", Config.getUid());
            json.put("content", new JSONObject(new Gson().toJson(food)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String s = json.toString();
        Log.d("newmeal", "创建个人食物  = " + s);
        httpByIon(Config.URL_CREATE_OR_UPDATE_PERSONAL_FOOD, s, receiver);
    }

    /**
     * 请求唯一食物详情
     */
    public static void callForFoodDetail(String duid) {
        // Queues type 99 naming the wanted food by its duid in content.
        try {
            DataUploadRecord up = new DataUploadRecord();
            up.duid = DuidUtil.getDuid();
            up.uid = Config.getUid();
            up.type = 99;
            up.content = duid;
            Config.getDatabaseHelper(Config.getApplicationContext()).getDataUploadRecordDao().createOrUpdate(up);
            Log.i("DataExchangeUtil", "--->meal:2");
            startUploadDataCenterService();
            Config.notifyEventsChanged();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 查询饮食
     */
    public static void queryMeal(OnReceivedDataFromHttpUtil receiver, String version, String pid, String token, String update_time) {
        // update_time is the only key in content; queryLabReport uses the same shape.
        JSONObject json = new JSONObject();
        try {
            json.put("type", 112);
            json.put("version", version);
            json.put("pid", pid);
            json.put("token", token);
            json.put("device", "android");
            json.put("user_duid", Config.getUid());
            JSONObject content = new JSONObject();
            content.put("update_time", update_time);
            json.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String s = json.toString();
        Log.d("newmeal", "获取饮食  = " + s);
        httpByIon(Config.URL_QUERY_MEAL, s, receiver);
    }

    /**
     * 创建或更新饭单
     */
    public static void createOrUpdateMeal(OnReceivedDataFromHttpUtil receiver, String version, String pid, String token, Meal meal) {
        // The whole meal, serialized by Gson, is the content.
        JSONObject json = new JSONObject();
        try {
            json.put("type", 112);
            json.put("version", version);
            json.put("pid", pid);
            json.put("token", token);
            json.put("device", "android");
            json.put("user_duid", Config.getUid());
            json.put("content", new JSONObject(new Gson().toJson(meal)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String s = json.toString();
        httpByIon(Config.URL_CREATE_OR_UPDATE_MEAL, s, receiver);
    }

    /**
     * 删除饭单
     */
    public static void deleteMeal(OnReceivedDataFromHttpUtil receiver, String version, String pid, String token, String meal_duid) {
        // Names the meal by its duid.
        JSONObject json = new JSONObject();
        try {
            json.put("type", 112);
            json.put("version", version);
            json.put("pid", pid);
            json.put("token", token);
            json.put("device", "android");
            json.put("user_duid", Config.getUid());
            JSONObject content = new JSONObject();
            content.put("duid", meal_duid);
            json.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String s = json.toString();
        Log.d("newmeal", "删除饮食  = " + s);
        httpByIon(Config.URL_DELETE_MEAL, s, receiver);
    }

    /**
     * 拉取单位字典
     */
    public static void pullUnits() {
        // Queues type 100 with no content.
        try {
            DataUploadRecord up = new DataUploadRecord();
            up.duid = DuidUtil.getDuid();
            up.uid = Config.getUid();
            up.type = 100;
            Config.getDatabaseHelper(Config.getApplicationContext()).getDataUploadRecordDao().createOrUpdate(up);
            Log.i("DataExchangeUtil", "--->meal:2");
            startUploadDataCenterService();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses the EventPullUp body of downloadEvent with the continuous-glucose URL.
     */
    public static void pullContinunosGlucose(final OnReceivedDataFromHttpUtil receiver,
                                             String version, String token,
                                             String sinceDate, String toDate, boolean dataDownloadRequest) {

        EventPullUp up = new EventPullUp(version, token, sinceDate, toDate, dataDownloadRequest);
        String s = new Gson().toJson(up);
        Log.d("tg", "require event = " + s);
        String url = Config.URL_GET_CONTINUOUS_GLUCOSE;
        httpByIon(url, s, receiver);
    }

    /**
     * 拉取用户信息
     *
     * @param keys 需要拉取的字段
     */
    public static void pullUserInfor(List<String> keys) {
        // Queues type 101 whose content is a JSON object of uid plus one empty-string entry per
        // requested key. Example: keys name and age give uid, name empty and age empty; null keys
        // send only uid.
        try {
            DataUploadRecord up = new DataUploadRecord();
            up.duid = DuidUtil.getDuid();
            up.uid = Config.getUid();
            up.type = 101;
            JSONObject json = new JSONObject();
            try {
                json.put("uid", Config.getUid());
                if (keys != null) {
                    for (String key : keys
                            ) {
                        json.put(key, "");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            up.content = json.toString();
            Config.getDatabaseHelper(Config.getApplicationContext()).getDataUploadRecordDao().createOrUpdate(up);
            Log.i("DataExchangeUtil", "--->meal:2");
            startUploadDataCenterService();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues both 96 and 100 in one try, so if the first write throws, the second is skipped; the
     * service is started either way. The 96 record uses createIfNotExists and the 100 record
     * createOrUpdate.
     */
    public static void downloadDailyScheduleAndUnitsFromCenter() {
        try {
            DataUploadRecord up = new DataUploadRecord();
            up.type = 96;
            up.uid = Config.getUid();
            up.duid = DuidUtil.getDuid();

            Config.getDatabaseHelper(Config.getApplicationContext()).getDataUploadRecordDao().createIfNotExists(up);

            DataUploadRecord up2 = new DataUploadRecord();
            up2.duid = DuidUtil.getDuid();
            up2.uid = Config.getUid();
            up2.type = 100;
            Config.getDatabaseHelper(Config.getApplicationContext()).getDataUploadRecordDao().createOrUpdate(up2);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        Log.d("httputil", "downloadDailyScheduleAndUnitsFromCenter calling");
        startUploadDataCenterService();
    }

    /**
     * Converts the millisecond bounds to local yyyy-MM-dd HH:mm:ss text before reusing the
     * EventPullUp body.
     */
    public static void pullForecastGlucose(final OnReceivedDataFromHttpUtil receiver,
                                           String version, String token,
                                           long sinceDate, long toDate, boolean dataDownloadRequest) {

        // 时间格式为 yyyy-MM-dd HH:mm:ss
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(sinceDate);
        // Calendar.MONTH counts from 0, hence the +1. %02d pads to two digits, so month index 0
        // becomes 01 and hour 7 becomes 07, while %4d pads a year of fewer than four digits with
        // spaces.
        String sinceTime = String.format("%4d-%02d-%02d %02d:%02d:%02d",
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));

        cal.setTimeInMillis(toDate);
        String toTime = String.format("%4d-%02d-%02d %02d:%02d:%02d",
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));

        EventPullUp up = new EventPullUp(version, token, sinceTime, toTime, dataDownloadRequest);
        String s = new Gson().toJson(up);
        Log.d("tg", "require forecast = " + s);
        String url = Config.URL_GET_FORECAST_GLUCOSE;
        httpByIon(url, s, receiver);
    }

    /**
     * Queues type 102 with no content.
     */
    public static void pullEquipmentBindingStatus() {
        try {
            DataUploadRecord up = new DataUploadRecord();
            up.duid = DuidUtil.getDuid();
            up.uid = Config.getUid();
            up.type = 102;
            Config.getDatabaseHelper(Config.getApplicationContext()).getDataUploadRecordDao().createOrUpdate(up);
            Log.i("DataExchangeUtil", "--->meal:2");
            startUploadDataCenterService();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 下拉检查项目
     */
    public static void pullLabCheckInfo(OnReceivedDataFromHttpUtil receiver, String version, String pid, String token) {
        // Envelope only: no content key is sent.
        JSONObject json = new JSONObject();
        try {
            json.put("type", 112);
            json.put("version", version);
            json.put("pid", pid);
            json.put("token", token);
            json.put("device", "android");
            json.put("user_duid", Config.getUid());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String s = json.toString();
        Log.d("labcheck", "下拉检查项目信息  = " + s);
        httpByIon(Config.URL_GET_LABCHECK_INFO, s, receiver);
    }

    /**
     * 创建或修改检查记录
     */
    public static void createOrUpdateLabReport(OnReceivedDataFromHttpUtil receiver, String version, String pid, String token, LabReport labReport) {
        // The whole lab report, serialized by Gson, is the content.
        JSONObject json = new JSONObject();
        try {
            json.put("type", 112);
            json.put("version", version);
            json.put("pid", pid);
            json.put("token", token);
            json.put("device", "android");
            json.put("user_duid", Config.getUid());
            json.put("content", new JSONObject(new Gson().toJson(labReport)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String s = json.toString();
        Log.d("labcheck", "创建或更新检查报告信息  = " + s);
        httpByIon(Config.URL_CREATE_OR_UPDATE_LABREPORT, s, receiver);
    }

    /**
     * 查询检查报告
     */
    public static void queryLabReport(OnReceivedDataFromHttpUtil receiver, String version, String pid, String token, String update_time) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", 112);
            json.put("version", version);
            json.put("pid", pid);
            json.put("token", token);
            json.put("device", "android");
            json.put("user_duid", Config.getUid());
            JSONObject content = new JSONObject();
            content.put("update_time", update_time);
            json.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String s = json.toString();
        Log.d("labcheck", "获取检查报告  = " + s);
        httpByIon(Config.URL_QUERY_LABREPORT, s, receiver);
    }

    /**
     * Names the report by its duid.
     */
    public static void deleteLabReport(OnReceivedDataFromHttpUtil receiver, String version, String pid, String token, String labReport_duid) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", 112);
            json.put("version", version);
            json.put("pid", pid);
            json.put("token", token);
            json.put("device", "android");
            json.put("user_duid", Config.getUid());
            JSONObject content = new JSONObject();
            content.put("duid", labReport_duid);
            json.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String s = json.toString();
        Log.d("labcheck", "删除检查报告  = " + s);
        httpByIon(Config.URL_DELETE_LABREPORT, s, receiver);
    }

    /**
     * Queues type 104 with doType 3 and no content; saveAndUploadLabReportByType queues the same
     * kind of record before its own.
     */
    public static void synLabReportFromServer() {
        try {
            DataUploadRecord up = new DataUploadRecord();
            up.duid = DuidUtil.getDuid();
            up.uid = Config.getUid();
            up.type = 104;
            up.doType = 3;
            Config.getDatabaseHelper(Config.getApplicationContext()).getDataUploadRecordDao().createOrUpdate(up);
            Log.i("DataExchangeUtil", "--->labcheckinfo:2");
            startUploadDataCenterService();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the report done and stores it, then queues two type 104 records: first one with doType
     * 3 and no content, then one with the caller's type and the report duid as content. Each
     * record gets its own duid from DuidUtil.getDuid.
     */
    public static void saveAndUploadLabReportByType(Context context, LabReport labReport, int type) {
        try {
            labReport.isDone = true;

            AlarmUtil.saveOrUpdateLabReport(labReport);

            DataUploadRecord up = new DataUploadRecord();
            up.duid = DuidUtil.getDuid();
            up.uid = Config.getUid();
            up.type = 104;
            up.doType = 3;
            Config.getDatabaseHelper(context).getDataUploadRecordDao().createOrUpdate(up);

            DataUploadRecord up1 = new DataUploadRecord();
            up1.duid = DuidUtil.getDuid();
            up1.uid = Config.getUid();
            up1.type = 104;
            up1.doType = type;
            up1.content = labReport.duid;
            Config.getDatabaseHelper(context).getDataUploadRecordDao().createOrUpdate(up1);
            Log.i("DataExchangeUtil", "--->meal:2");
            startUploadDataCenterService();
            Config.notifyEventsChanged();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the report locally, then queues a doType 2 record naming it by duid.
     */
    public static void deleteAndUploadLabReport(Context context, LabReport labReport) {
        try {
            AlarmUtil.deleteLabReport(labReport);
            DataUploadRecord up = new DataUploadRecord();
            up.duid = DuidUtil.getDuid();
            up.uid = Config.getUid();
            up.type = 104;
            up.content = labReport.duid;
            up.doType = 2;
            Config.getDatabaseHelper(context).getDataUploadRecordDao().createOrUpdate(up);
            Log.i("DataExchangeUtil", "--->meal:2");
            startUploadDataCenterService();
            Config.notifyEventsChanged();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 下拉检验项信息
     */
    public static void pullCheckInfo() {
        // Queues type 103 with no content.
        try {
            DataUploadRecord up = new DataUploadRecord();
            up.duid = DuidUtil.getDuid();
            up.uid = Config.getUid();
            up.type = 103;
            Config.getDatabaseHelper(Config.getApplicationContext()).getDataUploadRecordDao().createOrUpdate(up);
            Log.i("DataExchangeUtil", "--->meal:2");
            startUploadDataCenterService();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
