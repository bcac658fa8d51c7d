/*
 * Chooses one of a plan's random alternatives. onStartCommand loads the Plan_Whole named by
 * "planId", records it and the requested "fixed_uid" under a new request pid, and asks the server
 * for the alternatives through DataExchangeUtil.pullRandomPlans. The reply arrives in
 * OnReceivedData, which matches it by pid and picks an alternative, at random when no index was
 * given. It then replaces the template's stored details, reports a random choice back to the
 * server and restarts the plan's alarms. The pid maps link each request to its reply, while
 * fixedId and needToTell are shared fields rewritten for every start and every reply.
 */
package com.elvarix.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.Gson;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.db.Plan_Detail;
import com.elvarix.model.db.Plan_Whole;
import com.elvarix.utils.AlarmUtil;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.OnReceivedDataFromHttpUtil;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpdateRandomPlanService extends Service implements OnReceivedDataFromHttpUtil {

    private NotificationManager mNM;
    private final IBinder mBinder = new LocalBinder();
    /**
     * Holds the plan most recently loaded in onStartCommand; replies take their plan from the pids
     * map instead.
     */
    Plan_Whole plan;
    boolean needToTell = false;
    private int fixedId;
    /**
     * pids maps a request pid to its plan, and fixedIds maps the same pid to the requested index,
     * so overlapping requests each resolve with their own values.
     */
    private Map<String, Plan_Whole> pids = new HashMap<>();
    private Map<String, Integer> fixedIds = new HashMap<>();
    /**
     * Only the newest report request is kept; a reply to an earlier report no longer matches once
     * a newer one has been sent.
     */
    private String tellRandomPid, updateRandomPlanPid;


    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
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
        // A null intent returns at once without any work.
        if (intent == null)
            return START_REDELIVER_INTENT;
        Log.d("alarm", "更新提醒设置");
        String plan_id = intent.getStringExtra("planId");
        // A missing "fixed_uid" gives -1, which means pick at random and report the choice. A
        // given index is applied without reporting.
        fixedId = intent.getIntExtra("fixed_uid", -1);
        needToTell = fixedId == -1;
        try {
            plan = Config.getDatabaseHelper(this).getPlanWholeDao().queryForId(plan_id);
            if (plan == null) {
                Log.d("alarm", "updateAlarmService(), 找不到该提醒的计划");
            } else {
                String pid = DuidUtil.getPid();
                pids.put(pid, plan);
                fixedIds.put(pid, fixedId);
                DataExchangeUtil.pullRandomPlans(this, Config.getVersion(), pid, Config.getToken(), plan.plan);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }


        return START_REDELIVER_INTENT;
    }

    public class LocalBinder extends Binder {
        UpdateRandomPlanService getService() {
            return UpdateRandomPlanService.this;
        }
    }

    @Override
    public void OnReceivedData(String result) {
        Log.d("plan", "UpdateRandomPlanService() = " + fixedId);
        // Replies whose pid is not in the map are checked against the report pid further down.
        if (pids.containsKey(DataExchangeUtil.getPid(result))) { //下载随机计划
            if (DataExchangeUtil.isResultSuccess(result)) {
                Plan_Whole curPlan = pids.get(DataExchangeUtil.getPid(result));
                fixedId = fixedIds.get(DataExchangeUtil.getPid(result));
                // fixedId and needToTell are restored for this reply's request, because a later
                // onStartCommand may have overwritten them.
                needToTell = fixedId == -1;
                List<List<Plan_Detail>> listList = DataExchangeUtil.getRandomPlanDetailsList(result);
                // An empty list skips the selection, but the alarms below are still cancelled and
                // started again on the current details.
                if (listList.size() > 0) {
                    try {
                        // (int)(Math.random() * n) already lies between 0 and n-1, and % n leaves
                        // it unchanged; for example, n = 3 and a random value of 0.72 give 2.16,
                        // which becomes index 2.
                        if (fixedId < 0)
                            fixedId = (int) (Math.random() * listList.size()) % listList.size();
                        // Picked before the old details are deleted: a fixed id past the list
                        // throws here and leaves the plan and its alarms on the old details.
                        curPlan.plan_template.details = listList.get(fixedId);
                        // The detail count is logged before and after the delete, which shows
                        // whether the old rows were removed.
                        Log.d("plan", "UpdateRandomPlanService() 删除上次之前的detail个数=" + Config.getDatabaseHelper(this).getPlanDetailDao().queryForEq("plan", curPlan.plan_template.uid).size());
                        Config.getDatabaseHelper(this).getPlanDetailDao().delete(Config.getDatabaseHelper(this).getPlanDetailDao().queryForEq("plan", curPlan.plan_template.uid));
                        Log.d("plan", "UpdateRandomPlanService() 删除上次之后的detail个数" + Config.getDatabaseHelper(this).getPlanDetailDao().queryForEq("plan", curPlan.plan_template.uid).size());

                        // The chosen index is stored as a string, so a later fixed request can
                        // repeat the same choice.
                        curPlan.fixed_uid = fixedId + "";
                        //    ---删
                        Config.getDatabaseHelper(this).getPlanDetailDao().delete(Config.getDatabaseHelper(this).getPlanDetailDao().queryForEq("plan", curPlan.plan_template.uid));
                        //    ---加
                        for (Plan_Detail detail : curPlan.plan_template.details) {
                            // Each detail is linked back to the template before it is inserted, so
                            // it is found by the "plan" query that the delete uses.
                            detail.plan_template = curPlan.plan_template;
                            Config.getDatabaseHelper(this).getPlanDetailDao().createIfNotExists(detail);

                        }
                        //把选择方案告诉医生
                        if (needToTell) {
                            // A new pid is recorded so the server's reply to this report matches
                            // the second branch below.
                            tellRandomPid = DuidUtil.getPid();
                            DataExchangeUtil.tellChosenRandomPlan(this, Config.getVersion(), tellRandomPid, Config.getToken(), curPlan.fixed_uid, curPlan.uid);
                            Log.d("plan!!!", "UpdateRandomPlanService() 添加这次之后的detail个数=" + Config.getDatabaseHelper(this).getPlanDetailDao().queryForEq("plan", curPlan.plan_template.uid).size() + " 选择方案 " + fixedId);
                        }

                    } catch (SQLException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        // Any other failure, such as an index past the list, is only printed; the
                        // alarm restart below still runs.
                        e.printStackTrace();
                    }
                }
                // The old alarms are cancelled before startPlanWhole, so alarms from the previous
                // details do not remain next to the new ones.
                AlarmUtil.cancelAlarm(this, curPlan);
                Log.d("plan", "更新随机计划模板 = " + new Gson().toJson(curPlan));
                AlarmUtil.startPlanWhole(curPlan, this);
            } else {//获取随机计划失败
                // On failure, the server's error description is shown as a toast, and the plan's
                // details and alarms stay as they were.
                UiHelper.toast(UpdateRandomPlanService.this, DataExchangeUtil.getError(result).description);
            }
        }
        else if (tellRandomPid != null && DataExchangeUtil.getPid(result).equalsIgnoreCase(tellRandomPid)) {//发送选择计划给服务器
            // The report reply is only logged; on failure, the error description is also shown as
            // a toast.
            if (DataExchangeUtil.isResultSuccess(result)) {//发送成功
                Log.d("plan", result);
            } else {
                Log.d("plan", result);
                UiHelper.toast(this, DataExchangeUtil.getError(result).description);
            }
        }
    }
}
