/*
 * Turns JPush broadcasts into local work. A registration broadcast stores the registration id as
 * the device token through Config. Message-received and notification-received broadcasts both go
 * to handleExtraContent, which reads the "trigger" field from the JSON extras and then starts
 * downloads or services, or updates a stored plan. A tapped notification reads the same trigger
 * and opens the matching screen. Each path parses the EXTRA_EXTRA JSON on its own, and a
 * JSONException is only printed, so a malformed payload or one with no "trigger" field has no
 * effect.
 */
package com.elvarix.service;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.elvarix.act.DoctorQaActivity;
import com.elvarix.act.HomeActivity;
import com.elvarix.act.MyTaskActivity;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.db.Plan_Whole;
import com.elvarix.net.DownloadContinunosGlucoseWork;
import com.elvarix.net.DownloadDoctorInfoWork;
import com.elvarix.net.DownloadPlanWork;
import com.elvarix.utils.AlarmUtil;
import com.elvarix.utils.TimeUtil;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class MyJPushReceiver extends BroadcastReceiver {
    //extra中的trigger值
    static final String TRIGGER_START_RECORD = "start_record";
    static final String TRIGGER_END_RECORD = "end_record";
    static final String TRIGGER_UNREAD_SMS = "unread_sms";
    static final String TRIGGER_BIND_DOCTOR = "bind_doctor";
    static final String TRIGGER_RECEIVE_GLUCOSE = "receive_glucose";    //手动测血糖时间
    static final String TRIGGER_RECEIVE_BLOODPRESSURE = "receive_bloodpre";    //血压
    static final String TRIGGER_RECEIVE_CONTIOUS_GLUCOSE = "receive_cg";    //连续血糖

    /**
     * Trigger values are matched both in handleExtraContent and in the notification-opened switch,
     * so changing a string here changes both paths.
     */
    static final String TRIGGER_RELEASE_PLAN = "release_plan";      //发布新计划
    static final String TRIGGER_END_PLAN = "end_plan";              //结束计划
    static final String TRIGGER_SEND_REPORT = "send_report";        //发送新报告

    /**
     * Overwritten at the start of every onReceive, so handleExtraContent and the tap handling use
     * the context of the broadcast being handled.
     */
    Context mContext;
    /**
     * These must equal the JPush SDK action strings exactly, because onReceive compares
     * intent.getAction() against them as switch labels, and switch labels must be compile-time
     * constants.
     */
    static final String action_registration = "cn.jpush.android.intent.REGISTRATION";
    static final String action_message_received = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    static final String action_notification_received = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    static final String action_notification_opened = "cn.jpush.android.intent.NOTIFICATION_OPENED";

    NotificationManager mNM;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras;
        mContext = context;
        extras = intent.getExtras();
        // A switch on a String throws NullPointerException when the action is null.
        switch (intent.getAction()) {
            case action_registration:
                Log.d("jpush", "注册id = " + extras.getString(JPushInterface.EXTRA_REGISTRATION_ID));
                Config.setDeviceToken(extras.getString(JPushInterface.EXTRA_REGISTRATION_ID));
                break;

            // Custom messages and displayed notifications carry the same extras format and are
            // handled the same way.
            case action_message_received:
                handleExtraContent(context, extras);
                break;

            case action_notification_received:
                handleExtraContent(context, extras);
                break;

            case action_notification_opened:
                String extraJson = extras.getString(JPushInterface.EXTRA_EXTRA);
                try {
                    JSONObject jsonObj = new JSONObject(extraJson);
                    String trigger = jsonObj.getString("trigger");
                    Log.d("jpush", trigger);

                    Intent intent1;
                    // Taps are handled in two steps: the trigger is first mapped to a code, and
                    // the code then selects a screen. For example, "release_plan" maps to 3 and
                    // opens MyTaskActivity. Only codes 0, 3, 4 and 5 open anything; 1, 2 and the
                    // default -1 fall through to default and do nothing.
                    int what = -1;
                    switch (trigger) {
                        case TRIGGER_UNREAD_SMS:
                            what = 0;
                            break;

                        case TRIGGER_END_RECORD:
                            what = 2;
                            break;

                        case TRIGGER_START_RECORD:
                            what = 1;
                            break;

                        case TRIGGER_RELEASE_PLAN:
                            what = 3;
                            break;

                        case TRIGGER_END_PLAN:
                            what = 4;
                            break;

                        case TRIGGER_SEND_REPORT:
                            what = 5;
                            break;

                        default:
                            break;
                    }
                    switch (what) {

                        case 0:     //点击医生私信是跳转到推送的会话界面
                            intent1 = new Intent(mContext, DoctorQaActivity.class);
                            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started
                            // from a receiver's context, not from an Activity.
                            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(intent1);
                            break;
                        case 3:     //点击计划通知是跳转到计划的界面

                            intent1 = new Intent(mContext, MyTaskActivity.class);
                            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(intent1);
                            break;
                        // Codes 5 and 4 share one branch: both "send_report" and "end_plan" open
                        // HomeActivity with "tab_index_selected" set to 1.
                        case 5:     //点击报告通知是跳转到报告的界面
                        case 4:
                            intent1 = new Intent(mContext, HomeActivity.class);
                            intent1.putExtra("tab_index_selected", 1);
                            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(intent1);
                            break;
                        default:
                            break;
                    }


                } catch (JSONException e) {
                    // A payload that fails to parse, or has no "trigger" field, is printed and
                    // opens no screen.
                    e.printStackTrace();
                }
                break;

            default:
                break;
        }
        mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * 处理推送来的不同的扩展内容
     *
     * @param context
     * @param extras
     */
    private void handleExtraContent(Context context, Bundle extras) {
        String extraJson = extras.getString(JPushInterface.EXTRA_EXTRA);
        try {
            JSONObject jsonObj = new JSONObject(extraJson);
            // getString throws JSONException when "trigger" is absent; the outer catch handles it.
            // Triggers that match no case are ignored.
            String trigger = jsonObj.getString("trigger");
            Log.d("jpush", trigger);
            switch (trigger) {
                case TRIGGER_SEND_REPORT:
                    Config.setDoesHaveNewReport(true);
                    Config.notifyReportReceived();
                    break;
                case TRIGGER_BIND_DOCTOR://绑定了医生
                    // The doctor-info download is started, and HomeActivity is then opened as a
                    // new task, even when no screen of the app is showing.
                    new DownloadDoctorInfoWork(mContext).go();
                    Intent intent = new Intent(context, HomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    break;
                case TRIGGER_UNREAD_SMS://有新的医生私信
                    Intent intent2 = new Intent(mContext, DownloadCommunicationRecordAndChatService.class);
                    // "unread_sms" and "end_record" start the same service; they differ only in
                    // the "Communication_pull_type" extra, 800 here and 810 below.
                    intent2.putExtra("Communication_pull_type", 800);
                    mContext.startService(intent2);
                    break;
                case TRIGGER_END_RECORD:

                    Intent intent3 = new Intent(mContext, DownloadCommunicationRecordAndChatService.class);
                    intent3.putExtra("Communication_pull_type", 810);
                    mContext.startService(intent3);
                    break;
                case TRIGGER_END_PLAN://医生关闭了计划
                    Log.d("jpush", "extras = " + jsonObj.toString());
                    // send_uid is used as the Plan_Whole primary key. If it is missing,
                    // JSONException skips the whole branch.
                    String send_uid = jsonObj.getString("send_uid");
                    try {
                        Plan_Whole plan_whole = Config.getDatabaseHelper(mContext).getPlanWholeDao().queryForId(send_uid);
                        // An id with no stored plan is ignored without any message.
                        if (plan_whole != null) {
                            UiHelper.toastLong(mContext, "医生关闭计划\"" + plan_whole.plan_template.plan_title + "\"");
                            // The plan is marked, its end time set and its alarms stopped before
                            // the row is written. Only after that are the new-plan flag and the
                            // change listeners updated, so observers read the updated row.
                            plan_whole.execute_type = 3;
                            plan_whole.setEnd_time_long(System.currentTimeMillis());
                            AlarmUtil.stopPlanWhole(plan_whole, mContext);
                            Config.getDatabaseHelper(mContext).getPlanWholeDao().update(plan_whole);
                            Config.setDoesHaveNewPlan(true);
                            Config.notifyPlansChanged();
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    break;
                case TRIGGER_START_RECORD://医生邀请患者开始计划
                    // "start_record" is recognised but starts no work here.
                    break;
                case TRIGGER_RELEASE_PLAN:
                    DownloadPlanWork download2 = new DownloadPlanWork(context);
                    download2.go();
                    break;

                case TRIGGER_RECEIVE_GLUCOSE:   //手动测量血糖，只取手动测量的血糖数据
                    Intent intent4 = new Intent(mContext, DownloadEventService.class);
                    // sinceDate and toDate are passed on as the raw strings from the payload; the
                    // blood-pressure branch below starts the same service with the same two
                    // extras.
                    intent4.putExtra("from_String_in_yyyy-MM-dd hh:mm:ss", jsonObj.getString("sinceDate"));
                    intent4.putExtra("to_String_in_yyyy-MM-dd hh:mm:ss", jsonObj.getString("toDate"));
                    mContext.startService(intent4);
                    break;

                case TRIGGER_RECEIVE_CONTIOUS_GLUCOSE:  //连续血糖，只取连续血糖数据
                    // For continuous glucose, the two date strings are first converted to
                    // milliseconds with TimeUtil, and the download work is called directly instead
                    // of through a service.
                    new DownloadContinunosGlucoseWork(mContext).go(TimeUtil.getLongFromYYYYMMDDHHmmss(jsonObj.getString("sinceDate")),
                            TimeUtil.getLongFromYYYYMMDDHHmmss(jsonObj.getString("toDate")));
                    break;

                case TRIGGER_RECEIVE_BLOODPRESSURE:   //手动测量血压，只取手动测量的血压数据
                    Intent intent55 = new Intent(mContext, DownloadEventService.class);
                    intent55.putExtra("from_String_in_yyyy-MM-dd hh:mm:ss", jsonObj.getString("sinceDate"));
                    intent55.putExtra("to_String_in_yyyy-MM-dd hh:mm:ss", jsonObj.getString("toDate"));
                    mContext.startService(intent55);
                    break;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
