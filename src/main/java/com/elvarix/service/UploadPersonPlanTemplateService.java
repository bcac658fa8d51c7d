/*
 * Sets up a new user's default plans after registration. For user type 1 it continues only if the
 * "registered_tag" preference is true, and clears the preference so later starts return early;
 * other user types skip this check. It builds the ids of four default templates from seed strings
 * that contain the user uid, loads the templates from the database and uploads each one to the
 * server. It then saves a new plan built on the third template, starting at today's midnight,
 * starts its alarms and queues the plan for upload through a DataUploadRecord. Server replies
 * arrive in OnReceivedData, which only matches and logs them.
 */
package com.elvarix.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.j256.ormlite.stmt.QueryBuilder;
import com.elvarix.config.Config;
import com.elvarix.model.db.DataUploadRecord;
import com.elvarix.model.db.Plan_Template;
import com.elvarix.model.db.Plan_Whole;
import com.elvarix.utils.AlarmUtil;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.OnReceivedDataFromHttpUtil;

import java.sql.SQLException;
import java.util.Calendar;

/**
 * 注册完善资料
 */
public class UploadPersonPlanTemplateService extends Service implements OnReceivedDataFromHttpUtil {


    /**
     * The arrays share one index order: 4perWeek, 3pairsPerWeek, 3perDay and 7perDay. Index 2, the
     * three-per-day template, is the one used for the new plan.
     */
    String[] defaultIds = new String[4];
    Plan_Template[] templates = new Plan_Template[4];
    private String[] pids = new String[4];
    private String start3PerDayPid;
    private DataUploadRecord up;

    public UploadPersonPlanTemplateService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        if (Config.getUserType() == 1) {
            // Without the tag, the service returns before doing any work.
            if (!Config.getSP().getBoolean("registered_tag", false))
                return START_REDELIVER_INTENT;
            // The tag is cleared with a synchronous commit before the work starts, so a repeated
            // start finds it false and returns.
            Config.getSP().edit().putBoolean("registered_tag", false).commit();

        }

        defaultIds[0] = DuidUtil.getUUIDFromSeed("default_4perWeek_" + Config.getUid());
        defaultIds[1] = DuidUtil.getUUIDFromSeed("default_3pairsPerWeek_" + Config.getUid());
        defaultIds[2] = DuidUtil.getUUIDFromSeed("default_3perDay_" + Config.getUid());
        defaultIds[3] = DuidUtil.getUUIDFromSeed("default_7perDay_" + Config.getUid());

        //从数据库中获取那4个默认计划
        try {
            for (int i = 0; i < defaultIds.length; i++) {
                QueryBuilder<Plan_Template, String> queryBuilder = Config.getDatabaseHelper(this).getPlanTemplateDao().queryBuilder();
                queryBuilder.where().eq("uid", defaultIds[i]).and().eq("patient_uid", Config.getUid());
                // A template is only stored when its row exists for this uid and patient.
                // Otherwise the slot keeps whatever value it already had, which is null on the
                // first start.
                if (queryBuilder.query().size() > 0)
                    templates[i] = queryBuilder.query().get(0);
                Log.d("plan", "UploadPersonPlanTemplateService templates[i] = " + templates[i]);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        //向服务器上传4个默认计划模板
        for (int i = 0; i < defaultIds.length; i++) {
            // Every template has to be loaded: a null entry throws here, before any later upload
            // or the creation of the plan.
            Log.d("plan", "UploadPersonPlanTemplateService.onStart() = " + templates[i].uid);
            // Each upload gets its own new pid, so OnReceivedData can tell which template a reply
            // belongs to.
            pids[i] = DuidUtil.getDuid();
            DataExchangeUtil.uploadPersonalPlanTeplate(this,
                    Config.getVersion(),
                    pids[i],
                    Config.getToken(),
                    templates[i]);
        }

        //往数据库中插入"一天三次"计划，并登记上传plan_whole到服务器
        start3PerDayPid = DuidUtil.getPid();
        try {
            Plan_Whole in = new Plan_Whole();
            in.uid = DuidUtil.getDuid();
            in.patient_uid = Config.getUid();
            in.cycle_count = -1;
            // execute_type is set to 3 here but overwritten with 0 before saving, so the stored
            // plan has 0.
            in.cycle_type = 2;
            in.execute_type = 3;
            in.interval = 1;
            in.plan = templates[2].uid;  //默认为一天三次的计划模板
            in.plan_template = templates[2];
            // The plan starts at today's 00:00:00.000 in local time; for example, a service
            // started at 15:42 starts the plan at midnight of the same day.
            Calendar time_start_Cal = Calendar.getInstance();
            time_start_Cal.set(Calendar.HOUR_OF_DAY, 0);
            time_start_Cal.set(Calendar.MINUTE, 0);
            time_start_Cal.set(Calendar.SECOND, 0);
            time_start_Cal.set(Calendar.MILLISECOND, 0);
            in.setStart_time_long(time_start_Cal.getTimeInMillis());
            in.execute_type = 0;
            Config.getDatabaseHelper(this).getPlanWholeDao().createOrUpdate(in);
            AlarmUtil.startPlanWhole(in, this);
            Log.d("plan", "开始一天三次计划");
            // The upload record names the plan through duid and type 92 and is saved before the
            // upload service is started, so the service can find the pending record.
            up = new DataUploadRecord();
            up.duid = in.uid;
            up.type = 92;
            up.uid = Config.getUid();
            Config.getDatabaseHelper(this).getDataUploadRecordDao().createOrUpdate(up);
            DataExchangeUtil.startUploadDataCenterService();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return START_REDELIVER_INTENT;
    }

    /**
     * 获取到result
     *
     * @param result
     */
    @Override
    public void OnReceivedData(String result) {
        Log.d("plan", "UploadPersonPlanTemplateService.OnReceivedData = " + result);
        // Replies that report failure are ignored.
        if (DataExchangeUtil.isResultSuccess(result)) {
            //如果是上传4个模板计划的返回值
            int i = 0;
            // i stops at the index of the matching template upload, or reaches 4 when the reply
            // belongs to none of them.
            for (; i < pids.length; i++)
                if (pids[i] != null && pids[i].equalsIgnoreCase(DataExchangeUtil.getPid(result)))
                    break;

            //如果是上传"开始一天三次计划"的返回值
            if (start3PerDayPid != null && start3PerDayPid.equalsIgnoreCase(DataExchangeUtil.getPid(result))) {
                Log.d("plan", "UploadPersonPlanTemplateService.OnReceivedData " + "开始一天三次计划 = " + result);
            }
        }
    }
}
