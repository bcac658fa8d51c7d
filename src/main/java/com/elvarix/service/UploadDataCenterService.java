/*
 * Uploads pending local changes. Each run reads the current user's DataUploadRecord rows oldest
 * first. It sends each row through a call chosen by its type and doType, and for most types maps
 * the request's pid to the record. Replies arrive in OnReceivedData, which deletes a record once
 * its request succeeds, runs follow-up work for chats and type-93 plans, and requeues failed items
 * from batch event replies. The static mIsAvailable flag marks whether a run may start:
 * onStartCommand clears it, and it is set again when nothing is pending or after a reply is
 * handled.
 */
package com.elvarix.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.j256.ormlite.stmt.QueryBuilder;
import com.elvarix.act.LoginActivity;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.db.CheckPicReport;
import com.elvarix.model.db.CommunicationChat;
import com.elvarix.model.db.DataUploadRecord;
import com.elvarix.model.db.EventZion;
import com.elvarix.model.db.FoodContent;
import com.elvarix.model.db.Plan_Template;
import com.elvarix.model.db.Plan_Whole;
import com.elvarix.model.db.XFUnderstandResultItem;
import com.elvarix.model.interface_model.ErrorMessage;
import com.elvarix.model.interface_model.EventDown;
import com.elvarix.model.interface_model.EventDownContent;
import com.elvarix.model.interface_model.ExamineReport;
import com.elvarix.model.interface_model.FoodReport;
import com.elvarix.model.interface_model.SportReport;
import com.elvarix.utils.AlarmUtil;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.NetworkInfoUtil;
import com.elvarix.utils.OnReceivedDataFromHttpUtil;
import com.elvarix.utils.Utils;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 上传本地数据的增删改记录。
 */
public class UploadDataCenterService extends Service implements
        OnReceivedDataFromHttpUtil {

    /**
     * Records read for the current run; replaced as a whole by each query.
     */
    private List<DataUploadRecord> uploadList = new LinkedList<>();
    /**
     * Links each request's pid to the record it was sent for, so a reply can tell which record to
     * delete and what follow-up to run.
     */
    private Map<String, DataUploadRecord> pids = new HashMap<>();
    /**
     * Static, so every instance shares it and callers can read it through getIsAvailable without a
     * service reference.
     */
    private static boolean mIsAvailable = true;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("upload", "UploadDataCenterService.onCreate()");
    }

    /**
     * Test-and-clear: while the flag is true, the first call returns true and sets it false,
     * letting one caller start a run. For example, flag true gives true and leaves it false, so
     * the next call gives false until a reply or an empty run sets it back.
     */
    public static boolean getIsAvailable() {
        if (mIsAvailable) {
            mIsAvailable = false;
            return true;
        }
        return mIsAvailable;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Cleared here too, so a start that did not go through getIsAvailable still marks a run as
        // under way.
        mIsAvailable = false;
        Calendar cal = Calendar.getInstance();
        Log.d("upload", "UploadDataCenterService.onStart() at "
                + String.format("%02d:%02d:%02d", cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND)));

        // With no usable connection nothing is sent, and the flag stays false.
        if (!NetworkInfoUtil.isOkToTransfer(this)) {
            Log.d("upload", "no connection");
        } else {
            uploadList.clear();
            try {
                QueryBuilder<DataUploadRecord, String> qb = Config.getDatabaseHelper(this).getDataUploadRecordDao().queryBuilder();
                qb.where().eq("uid", Config.getUid());
                // Oldest first, so a record that was created and later updated or deleted reaches
                // the server in that order.
                qb.orderBy("time", true);// 上传要按时间升序

                // If the query throws, uploadList keeps the empty list from clear(), so the run
                // ends as if nothing were pending and the flag is set true.
                uploadList = qb.query();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            if (pids == null)
                pids = new HashMap<>();

            if (uploadList.size() > 0) {
                for (DataUploadRecord up : uploadList) {
                    // Types not listed below send nothing, and their records stay in the table.
                    switch (up.type) {
                        // Event changes send every EventZion row with this duid: doType 0 uploads,
                        // 1 updates, 2 deletes, and any other value sends nothing. No pid is
                        // stored, so replies are handled as batch event results.
                        case 21:
                        case 22:
                        case 31:
                        case 32: {
                            try {
                                List<EventZion> events = Config.getDatabaseHelper(this).getEventZionDao().queryForEq("duid", up.duid);
                                if (up.doType == 0) {
                                    DataExchangeUtil.uploadEvent(this,
                                            Config.getVersion(), Config.getToken(), events);
                                } else if (up.doType == 1) {
                                    DataExchangeUtil.updateEvent(this,
                                            Config.getVersion(), Config.getToken(), events);
                                } else if (up.doType == 2) {
                                    DataExchangeUtil.deleteEvent(this,
                                            Config.getVersion(), Config.getToken(), events);
                                }
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                        // The report can come back null, in which case nothing is sent and the
                        // record waits for a later run.
                        case 23:
                        case 25: {
                            try {
                                EventZion t = Config.getDatabaseHelper(this).getEventZionDao().queryForId(up.duid);
                                ExamineReport report = Utils.FormDataReportFromEvenzion(t);
                                if (report != null) {
                                    DataExchangeUtil.uploadExamineReportByType(this, report, up.doType);
                                    pids.put(report.pid, up);
                                }
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                        // Sent with doType passed through and tracked under the report's own pid.
                        case 40:// 上传sport report
                        {
                            try {
                                EventZion t = Config.getDatabaseHelper(this).getEventZionDao().queryForId(up.duid);
                                SportReport sportReport = Utils.FormSportReportFromEvenzion(t);
                                DataExchangeUtil.uploadSportReport(this, sportReport, up.doType);
                                pids.put(sportReport.pid, up);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                        // Only the first CheckPicReport matching the duid is sent; with no match,
                        // the record waits for a later run.
                        case 60:
                        case 61:
                        case 62:
                        case 63:
                        case 64:
                        case 65:// 上传examine report
                        {
                            try {
                                List<CheckPicReport> checks = Config.getDatabaseHelper(this).getCheckPicReportDao().queryForEq("unique_identifier", up.duid);
                                if (checks.size() > 0) {
                                    CheckPicReport t = checks.get(0);
                                    ExamineReport examineReport = Utils.formExamineReportFromCheckPicReport(t);
                                    DataExchangeUtil.uploadExamineReport(this, examineReport);
                                    pids.put(examineReport.pid, up);
                                }
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                        // The food content is wrapped in a report with a freshly generated pid and
                        // type 199, and doType is passed through to the upload.
                        case 70: {
                            try {
                                FoodReport foodReport = new FoodReport();
                                foodReport.content = Config.getDatabaseHelper(this).getFoodContentDao().queryForId(up.duid);
                                foodReport.pid = DuidUtil.getPid();
                                foodReport.token = Config.getToken();
                                foodReport.type = 199;
                                foodReport.version = Config.getVersion();
                                DataExchangeUtil.uploadFoodReport(this, foodReport, up.doType);
                                pids.put(foodReport.pid, up);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                        // The chat goes out with request code 820, and its pid lets the reply
                        // later trigger notifySendChat for this duid.
                        case 80: {
                            try {
                                CommunicationChat chat = Config.getDatabaseHelper(this).getCommunicationChatDao().queryForId(up.duid);
                                String sendChat_pid = DuidUtil.getPid();
                                DataExchangeUtil.sendChat(this, 820, Config.getVersion(), sendChat_pid, Config.getToken(), chat);
                                pids.put(sendChat_pid, up);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                        // Like the plan cases below, this request gets its own pid from
                        // DuidUtil.getPid() so the reply can be tied back to this record.
                        case 91: {
                            try {
                                String pid = DuidUtil.getPid();
                                Plan_Template pt = Config.getDatabaseHelper(this).getPlanTemplateDao().queryForId(up.duid);
                                DataExchangeUtil.uploadPersonalPlanTeplate(this, Config.getVersion(), pid, Config.getToken(), pt);
                                pids.put(pid, up);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                        case 92: {
                            try {
                                String pid = DuidUtil.getPid();
                                Plan_Whole plan = Config.getDatabaseHelper(this).getPlanWholeDao().queryForId(up.duid);
                                DataExchangeUtil.startPersonalPlan(this, Config.getVersion(), pid, Config.getToken(), plan);
                                pids.put(pid, up);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                        // Types 93, 921 and 931 call changePlanExecuteType for the plan duid with
                        // 3, 0 and 2 respectively; no database read happens, so these cases have
                        // no try block.
                        case 93: {
                            String pid = DuidUtil.getPid();
                            DataExchangeUtil.changePlanExecuteType(UploadDataCenterService.this, Config.getVersion(), pid, Config.getToken(), up.uid, up.duid, 3);
                            pids.put(pid, up);
                        }
                        break;

                        // Sends the stored XFUnderstandResultItem for this duid under a fresh pid.
                        case 94: {
                            try {
                                String pid = DuidUtil.getPid();
                                XFUnderstandResultItem xfUnderstandResultItem = Config.getDatabaseHelper(this).getXfUnderstandResultItemDao().queryForId(up.duid);
                                DataExchangeUtil.uploadXFUnderstandResult(this, Config.getVersion(), pid, Config.getToken(), xfUnderstandResultItem);
                                pids.put(pid, up);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                        case 921: {
                            String pid = DuidUtil.getPid();
                            DataExchangeUtil.changePlanExecuteType(UploadDataCenterService.this, Config.getVersion(), pid, Config.getToken(), up.uid, up.duid, 0);
                            pids.put(pid, up);
                        }
                        break;

                        case 931: {
                            String pid = DuidUtil.getPid();
                            DataExchangeUtil.changePlanExecuteType(UploadDataCenterService.this, Config.getVersion(), pid, Config.getToken(), up.uid, up.duid, 2);
                            pids.put(pid, up);
                        }
                        break;
                    }
                }
            } else {
                // Nothing is pending, so the run ends at once and the flag is set back to true.
                mIsAvailable = true;
            }
        }
        // If the process is killed, the service is restarted with this intent redelivered, which
        // starts a fresh run.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void OnReceivedData(String result) {
        Log.d("upload", "UploadDataCenterService.OnReceivedData():" + result);

        // Any error marks the service available. Codes 404 and 10 stop here; other error codes
        // fall through to the pid handling below.
        ErrorMessage error = DataExchangeUtil.getError(result);
        if (error != null) {
            mIsAvailable = true;
            if (error.code == 404) {
                UiHelper.toast(this, error.description);
                return;
            } else if (error.code == 10) {
                UiHelper.toast(this, "您的帐户在其他地方登录，请确保帐户安全，并重新登录");
                Config.setLogoutStatus(this);
                Intent intent = new Intent(this, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return;
            }
        }

        // A reply without a pid is read as a batch event-upload result, with one entry per duid.
        String pid = DataExchangeUtil.getPid(result);
        if (pid == null) {
            EventDown down = DataExchangeUtil
                    .getEventUploadReportFromUploadEvent(result);
            for (EventDownContent downContent : down.dataUploadResult) {
                // A failed entry is written back as a record with that duid, the current uid and
                // type 21, so it is sent again on a later run; createOrUpdate updates a row with
                // the same id or creates one.
                if (!downContent.success) {
                    DataUploadRecord ur = new DataUploadRecord();
                    ur.duid = downContent.duid;
                    ur.uid = Config.getUid();
                    ur.type = 21;
                    try {
                        Config.getDatabaseHelper(this).getDataUploadRecordDao().createOrUpdate(ur);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A successful entry's record is deleted by its duid.
                    try {
                        Log.d("upload", "upload success, 删除= " + downContent.duid);
                        Config.getDatabaseHelper(this).getDataUploadRecordDao().deleteById(downContent.duid);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (DataExchangeUtil.isResultSuccess(result)) {
            // Only a reply that reports success removes its record; any other reply leaves the
            // record for a later run.
            try {
                // The record is found by the reply's pid, which was stored when the request was
                // sent.
                DataUploadRecord upRecord = pids.get(pid);
                Config.getDatabaseHelper(this).getDataUploadRecordDao()
                        .deleteById(upRecord.duid);

                // For a chat, listeners are told that the message with this duid was sent.
                switch (upRecord.type) {
                    case 80:
                        Config.notifySendChat(upRecord.duid, true);
                        break;
                    // After a type-93 change succeeds, the plan's template details are deleted
                    // unless the template uid equals one of the four default template UUIDs seeded
                    // from the current uid.
                    case 93:
                        Plan_Whole plan = Config.getDatabaseHelper(this)
                                .getPlanWholeDao()
                                .queryForId(upRecord.duid);
                        if (!plan.plan_template.uid.equalsIgnoreCase(DuidUtil.getUUIDFromSeed("default_4perWeek_"
                                + Config.getUid()))
                                && !plan.plan_template.uid.equalsIgnoreCase(DuidUtil.getUUIDFromSeed("default_3pairsPerWeek_"
                                + Config.getUid()))
                                && !plan.plan_template.uid.equalsIgnoreCase(DuidUtil.getUUIDFromSeed("default_3perDay_"
                                + Config.getUid()))
                                && !plan.plan_template.uid.equalsIgnoreCase(DuidUtil.getUUIDFromSeed("default_7perDay_"
                                + Config.getUid())))
                            Config.getDatabaseHelper(this).getPlanDetailDao()
                                    .delete(plan.plan_template.details);
                        break;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        // Reached after every reply except codes 404 and 10, which set the flag earlier. So the
        // next run can start as soon as any single reply is handled, even while other requests
        // from this run are still pending.
        mIsAvailable = true;
    }
}
