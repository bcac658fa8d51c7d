/*
 * Turns a patient's stored plans into two outputs: per-day EventZion task rows in the ORMLite
 * database, and AlarmItem rows that are registered with AlarmManager as broadcast reminders.
 * Alongside that it holds the persistence helpers for events, meals, foods, lab reports and
 * medicines. On login, initPlanAndEvent writes the default plans once, starts the downloads and
 * the periodic pull and upload alarms, registers plan alarms once per user, and then generates the
 * selected day's events. Starting a plan runs startAlarmOfPlan (genAlarm then setAlarm) and
 * genEventFromPlan. Stopping a plan deletes its undone future events, its PlanGenHistory rows and
 * its alarms. All state is shared through Config: the database helper, the current user id and the
 * selected date, plus the UserLocalInfo flags, PlanGenHistory (plan, day) rows and AlarmItem rows.
 */
package com.elvarix.utils;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.elvarix.R;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.db.AlarmItem;
import com.elvarix.model.db.ContinuousGlucose;
import com.elvarix.model.db.DataUpdateRecord;
import com.elvarix.model.db.DataUploadRecord;
import com.elvarix.model.db.DbVersion;
import com.elvarix.model.db.DoctorInfo;
import com.elvarix.model.db.EventContent;
import com.elvarix.model.db.EventZion;
import com.elvarix.model.db.ExamineGoal;
import com.elvarix.model.db.Food;
import com.elvarix.model.db.FoodContent;
import com.elvarix.model.db.LabCheckGroup;
import com.elvarix.model.db.LabCheckItem;
import com.elvarix.model.db.LabReport;
import com.elvarix.model.db.LabReportItem;
import com.elvarix.model.db.Meal;
import com.elvarix.model.db.MealItem;
import com.elvarix.model.db.Medicine;
import com.elvarix.model.db.MedicineDose;
import com.elvarix.model.db.PlanGenHistory;
import com.elvarix.model.db.Plan_Detail;
import com.elvarix.model.db.Plan_Template;
import com.elvarix.model.db.Plan_Whole;
import com.elvarix.model.db.TimePoint;
import com.elvarix.model.db.UserLocalInfo;
import com.elvarix.net.DownloadContinunosGlucoseWork;
import com.elvarix.net.DownloadDefaultValueWork;
import com.elvarix.net.DownloadDietReportWork;
import com.elvarix.net.DownloadDoctorInfoWork;
import com.elvarix.net.DownloadExamineReportWork;
import com.elvarix.net.DownloadMealWork;
import com.elvarix.net.DownloadMedicinesWork;
import com.elvarix.net.DownloadPlanWork;
import com.elvarix.net.DownloadSportReportWork;
import com.elvarix.orm.DatabaseOpenHelperZion;
import com.elvarix.service.AlarmBroadcastReceiver;
import com.elvarix.service.DownloadCommunicationRecordAndChatService;
import com.elvarix.service.DownloadEventService;
import com.elvarix.service.UpdateRandomPlanService;
import com.elvarix.service.UploadDataCenterIntentService;
import com.elvarix.service.UploadPersonPlanTemplateService;

import java.io.File;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * Every member is static and keeps no state apart from UploadDataPeriod. Each call fetches the
 * database helper again through Config.getDatabaseHelper, and most queries filter on
 * Config.getUid() rather than on a user id passed in.
 */
public class AlarmUtil {
    /*
    包括计划的处理和事件的处理
     */
    private static long UploadDataPeriod = 180000L;

    /**
     * Reports whether any DoctorInfo row has this uid. An empty result gives false, and a
     * SQLException is only printed, so it also gives false.
     */
    private static boolean isDoctorInfoPulled(Context context, String userid) {
        boolean rlt = false;
        try {
            List<DoctorInfo> doctorInfos = Config.getDatabaseHelper(context).getDoctorInfoDao().queryForEq("uid", userid);
            // A non-empty list counts as pulled, whatever the rows contain.
            rlt = (doctorInfos.size() == 0) ? false : true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return rlt;
    }

    /**
     * Reads the per-user flag that records whether the default plans have been written. On the
     * first call for a user it inserts a UserLocalInfo row with both flags false, so a later
     * queryForId always finds a row.
     */
    private static boolean isDefaultPlanWritten(Context context, String userid) {
        boolean rlt = true;
        try {
            // The lazy insert here is the only place this method creates the row. isAlarmSet does
            // the same for Config.getUid(), so whichever of the two runs first creates it.
            if (!Config.getDatabaseHelper(context).getUserLocalInfoDao().idExists(userid)) {
                //用户第一次登陆
                UserLocalInfo u = new UserLocalInfo();
                u.uid = userid;
                u.isDefaultPlanWriten = false;
                u.isAlarmSet = false;
                Config.getDatabaseHelper(context).getUserLocalInfoDao().create(u);
            }
            // The row is read back even right after it was created, so a new user yields false
            // here.
            UserLocalInfo u = Config.getDatabaseHelper(context).getUserLocalInfoDao().queryForId(userid);
            rlt = u.isDefaultPlanWriten;
            return rlt;
        } catch (SQLException e) {
            Log.d("tg", "AlarmUtil.isDefaultPlanWritten() error");
            e.printStackTrace();
        }
        // A SQLException also yields false, which makes isUserFirstLogin report true and leads
        // initPlanAndEvent to run the first-login branch again.
        return false;
    }

    /**
     * A user counts as logging in for the first time exactly while the default-plan flag is unset,
     * and also when reading that flag fails.
     */
    public static boolean isUserFirstLogin(Context context, String userid) {
        return !isDefaultPlanWritten(context, userid);
    }

    /**
     * Same lazy creation as isDefaultPlanWritten, but keyed by Config.getUid() instead of a
     * parameter. It returns the isAlarmSet flag, which initPlanAndEvent sets after registering
     * alarms and stopAlarms clears.
     */
    public static boolean isAlarmSet(Context context) {
        boolean rlt = false;
        try {
            if (!Config.getDatabaseHelper(context).getUserLocalInfoDao().idExists(Config.getUid())) {
                //用户第一次登陆
                UserLocalInfo u = new UserLocalInfo();
                u.uid = Config.getUid();
                u.isDefaultPlanWriten = false;
                u.isAlarmSet = false;
                Config.getDatabaseHelper(context).getUserLocalInfoDao().create(u);
            }
            UserLocalInfo u = Config.getDatabaseHelper(context).getUserLocalInfoDao().queryForId(Config.getUid());
            rlt = u.isAlarmSet;
            return rlt;
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
        return false;
    }

    /**
     * genAlarm builds the reminders for the plan. Each one is stored first and then registered.
     * The stored rows let resetAllAlarm re-register them and let cancelAlarm(Context, Plan_Whole)
     * find them by planId. A SQLException leaves the alarms already registered in this loop active
     * and goes to the caller.
     */
    public static void startAlarmOfPlan(Context context, Plan_Whole plan, String userid) throws SQLException {
        List<AlarmItem> alarms = genAlarm(plan, userid);
        Log.d("alarm", "" + Config.getDatabaseHelper(context).getAlarmItemDao().countOf());
        for (AlarmItem alarm : alarms) {
            // createIfNotExists keeps an existing row with the same id unchanged, but setAlarm
            // still runs for the new item.
            Config.getDatabaseHelper(context).getAlarmItemDao().createIfNotExists(alarm);
            setAlarm(context, alarm);
        }
        Log.d("alarm", "" + Config.getDatabaseHelper(context).getAlarmItemDao().countOf());
    }

    /**
     * Cancels every stored alarm of the plan and then deletes those rows. If the query fails,
     * nothing is cancelled or deleted. The rows are removed only after every cancel call has run.
     */
    public static void cancelAlarm(Context context, Plan_Whole plan) {
        List<AlarmItem> alarms = new LinkedList<>();
        try {
            alarms = Config.getDatabaseHelper(context).getAlarmItemDao().queryForEq("planId", plan.uid);
            for (AlarmItem alarm : alarms) {
                Log.d("alarm", " cancel " + alarm.getUniqueId());
                // This calls the AlarmItem overload, which rebuilds the matching PendingIntent
                // from the action and unique id.
                cancelAlarm(context, alarm);
            }
            Config.getDatabaseHelper(context).getAlarmItemDao().delete(alarms);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * AlarmManager drops its alarms when the device restarts, so the stored AlarmItem rows are the
     * only record left for restoring them. This re-registers every row in the table without
     * filtering by user. A one-shot item whose time has already passed fires at once, because
     * AlarmManager delivers past-time alarms immediately.
     */
    public static void resetAllAlarm(Context context) {
        List<AlarmItem> alarms = new LinkedList<>();
        try {
            alarms = Config.getDatabaseHelper(context).getAlarmItemDao().queryForAll();
            Log.d("alarm", "重启alarm " + alarms.size());
            for (AlarmItem alarm : alarms
                    ) {
                setAlarm(context, alarm);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects the current user's plans that have a detail whose types column equals tag. It runs
     * two join queries, Plan_Whole to Plan_Template to Plan_Detail. The first covers templates
     * with plan_type 0 or 3 and plan_mode 0 or 1. The second covers plan_type 2 with the same
     * modes. The results are appended, and on a SQLException whatever was collected so far is
     * returned.
     */
    public static List<Plan_Whole> getPlansOfType(Context context, String tag) {
        List<Plan_Whole> plans = new LinkedList<>();
        try {
            QueryBuilder<Plan_Whole, String> qb1 = Config.getDatabaseHelper(context).getPlanWholeDao().queryBuilder();
            // Both entries are 0, so the in-clause matches only execute_type 0.
            Integer[] types = {0, 0};
            qb1.where().eq("patient_uid", Config.getUid()).and().in("execute_type", (Object[]) types);
            qb1.distinct();
            Integer[] planTypes = {0, 3};
            Integer[] modes = {0, 1};
            QueryBuilder<Plan_Template, String> qb2 = Config.getDatabaseHelper(context).getPlanTemplateDao().queryBuilder();
            qb2.where().in("plan_type", (Object[]) planTypes).and().in("plan_mode", (Object[]) modes);
            QueryBuilder<Plan_Detail, String> qb3 = Config.getDatabaseHelper(context).getPlanDetailDao().queryBuilder();
            qb3.where().eq("types", tag);

            // Each join links the tables through their foreign fields. distinct() keeps one
            // Plan_Whole per plan even when several of its details match tag.
            plans = qb1.join(qb2.join(qb3)).query();

            // The plan and template builders are rebuilt for the second query. The detail builder
            // qb3 is reused, so its types filter applies again.
            qb1 = Config.getDatabaseHelper(context).getPlanWholeDao().queryBuilder();
            qb1.where().eq("patient_uid", Config.getUid()).and().in("execute_type", (Object[]) types);
            qb1.distinct();
            qb2 = Config.getDatabaseHelper(context).getPlanTemplateDao().queryBuilder();
            qb2.where().eq("plan_type", 2).and().in("plan_mode", (Object[]) modes);

            // The two queries cannot return the same plan, because their plan_type conditions do
            // not overlap.
            plans.addAll(qb1.join(qb2.join(qb3)).query());
            Log.d("plan", "短期的计划个数=" + plans.size());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return plans;
    }

    /**
     * Returns the user's plans with execute_type 0. On a SQLException it returns an empty list,
     * never null, so callers can iterate without a check.
     */
    public static List<Plan_Whole> getAllOnGoingPlans(Context context, String userid) {
        List<Plan_Whole> list;
        try {
            list = Config.getDatabaseHelper(context).getPlanWholeDao().queryBuilder().where().eq("patient_uid", userid).and().eq("execute_type", 0).query();
        } catch (SQLException e) {
            e.printStackTrace();
            list = new LinkedList<>();
        }
        return list;
    }

    /**
     * Runs the login sequence. On first login it writes the default plans and pulls history. It
     * then starts all downloads and the periodic pull and upload alarms, registers plan alarms if
     * the flag says they are not set, and finally generates events for Config.getSelectedDate().
     * The timeMark and delt values only feed the timing logs.
     */
    public static void initPlanAndEvent(Context context) {
        Log.d("tg", "AlarmUtil.initPlanAndEvent()");

        long timeMark = System.currentTimeMillis();
        Log.d("login", "time RemindHelper.initRange(context)1 = " + timeMark);

        long delt = System.currentTimeMillis() - timeMark;
        timeMark = System.currentTimeMillis();
        Log.d("login", "time RemindHelper.initRange(context)2 = " + delt);
        try {
            // This branch runs once per user, because the flag is set in the lines below. If the
            // app stops before that update, the next login repeats the branch, and
            // writeDefaultPlanWhole then goes through savePlanToDB's update path for plans that
            // already exist.
            if (isUserFirstLogin(context, Config.getUid())) {
                Log.d("initplan", "" + Config.getUid());
                writeDefaultPlanWhole(context, Config.getUid());
                // The upload service is started right after the defaults are written, so the local
                // templates already exist when it runs.
                Intent intent = new Intent(context, UploadPersonPlanTemplateService.class);
                context.startService(intent);

                // The row exists at this point, because isUserFirstLogin created it when it was
                // missing.
                UserLocalInfo u = Config.getDatabaseHelper(context).getUserLocalInfoDao().queryForId(Config.getUid());
                u.isDefaultPlanWriten = true;
                Config.getDatabaseHelper(context).getUserLocalInfoDao().update(u);
                //用户第一次登陆，需要拉取
                new DownloadExamineReportWork(context).go(0, System.currentTimeMillis());
                Intent i1 = new Intent(context, DownloadEventService.class);
                i1.putExtra("from_long", (long) 0);
                i1.putExtra("to_long", System.currentTimeMillis());
                context.startService(i1);
                new DownloadSportReportWork(context).go(-1, -1);
                new DownloadDietReportWork(context).go(-1, -1);
            }

            delt = System.currentTimeMillis() - timeMark;
            timeMark = System.currentTimeMillis();
            Log.d("login", "time 拉取一系列服务1  = " + delt);

             /*
            拉取一系列服务：每日行程、默认检测值、单位、检测指标、报告、药品、计划、连续血糖
             */
            DataExchangeUtil.downloadDailyScheduleFromCenter();
            // These downloads are started in this fixed order. Whether each one returns before the
            // next starts depends on the classes involved.
            new DownloadDefaultValueWork(context).go();
            DataExchangeUtil.pullUnits();
            DataExchangeUtil.pullCheckInfo();
            DataExchangeUtil.synLabReportFromServer();
            new DownloadMedicinesWork(context).go();
            new DownloadPlanWork(context).go();
            // The continuous glucose and meal downloads take the last update record for their data
            // type from DataUpdateRecord.getDataTypeUpdate.
            new DownloadContinunosGlucoseWork(context, DataUpdateRecord.getDataTypeUpdate(ContinuousGlucose.class)).go();

            //下载医生信息 发起私信 建立监听
            Intent i2 = new Intent(context, DownloadCommunicationRecordAndChatService.class);
            // The pull type 800 extra tells the service which kind of request this is. The
            // periodic alarm in turnOnPeriodicalPullCommunicationRecordAndChats sends 810 instead.
            i2.putExtra("Communication_pull_type", 800);
            context.startService(i2);

            new DownloadDoctorInfoWork(Config.getApplicationContext()).go();
            // Also turns on the three-minute upload alarm, because turnOnPeriodicalPullAction
            // calls turnOnPeriodicalUploadDataAction first.
            turnOnPeriodicalPullAction(context, Config.getDatabaseHelper(context));
            new DownloadMealWork(context, DataUpdateRecord.getDataTypeUpdate(Meal.class)).go();

            delt = System.currentTimeMillis() - timeMark;
            timeMark = System.currentTimeMillis();
            Log.d("login", "time 开启周期拉取事件后，准备开始提醒设置  = " + delt);

            // Plan alarms are registered only while isAlarmSet is false, so repeated logins do not
            // stack duplicate registrations. stopAlarms clears the flag again.
            if (!isAlarmSet(context)) {
                Log.d("tg", "initPlanAndEvent(): set alarm");
                AlarmUtil.startAlarms(context);
                UserLocalInfo u = Config.getDatabaseHelper(context).getUserLocalInfoDao().queryForId(Config.getUid());
                u.isAlarmSet = true;
                Config.getDatabaseHelper(context).getUserLocalInfoDao().update(u);
            }
            delt = System.currentTimeMillis() - timeMark;
            timeMark = System.currentTimeMillis();
            Log.d("login", "time 开始提醒设置后，准备获得今天的数据  = " + delt);
            // Events are generated for the date selected in Config, which need not be today.
            // saveEventsOfDay skips plans whose PlanGenHistory already holds that exact timestamp.
            saveEventsOfDay(context, Config.getUid(), Config.getSelectedDate().getTimeInMillis());

            delt = System.currentTimeMillis() - timeMark;
            timeMark = System.currentTimeMillis();
            Log.d("login", "time 获得今天的数据后  = " + delt);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one-time HbA1c and BMI measurement tasks. Each task is added only while its Config
     * state flag is false, and the flag is set straight after, so the task is added once per flag
     * reset.
     */
    public static void initFirstTask(Context context) {

        Calendar calendar = Config.getSelectedDate();
        Calendar now = Calendar.getInstance();
        //测量Bmi和hba1c

        Log.i("AlarmUtil", "initFirstTask:hba1c:" + Config.getHba1cState() + (",bmi:") + Config.getBmiState());
        Log.i("AlarmUtil", "initFirstTask:calendar:" + calendar);
        // The flag is set after the task is saved, but saveEventToDB swallows its own
        // SQLException, so the flag becomes true even when the insert failed.
        if (Config.getHba1cState() == false) {
            AlarmUtil.addHba1cTaskIfNeverDone(context);
            Config.setHba1cState(true);
        }
        if (Config.getBmiState() == false) {
            AlarmUtil.addBmiTaskIfNeverDone(context);
            Config.setBmiState(true);
        }


    }

    /**
     * Always creates a type 25 event due now, with no duplicate check; the guard lives in
     * initFirstTask. It then stores the same timestamp through Config.setNewBmiTimeLong.
     */
    public static void addBmiTaskIfNeverDone(Context context) {
        long time = Calendar.getInstance().getTimeInMillis();
        // The type code is passed to the EventZion constructor, and the content is attached before
        // saving, because saveEventToDB reads event.content.
        EventZion eventZion = new EventZion(25);
        EventContent eventContent = new EventContent();
        eventContent.setDueTimeLong(time);
        eventContent.title = "测量BMI";
        eventContent.isDone = false;
        eventZion.content = eventContent;
        saveEventToDB(eventZion, context);
        Config.setNewBmiTimeLong(time);
    }

    /**
     * Always creates a type 23 event due now, saves it without a duplicate check, and records the
     * timestamp through Config.setNewHba1cTimeLong.
     */
    public static void addHba1cTaskIfNeverDone(Context context) {
        long time = Calendar.getInstance().getTimeInMillis();
        EventZion eventZion = new EventZion(23);
        EventContent eventContent = new EventContent();
        eventContent.isDone = false;
        eventContent.setDueTimeLong(time);
        eventContent.title = "测量糖化血红蛋白";
        eventZion.content = eventContent;
        // The event is logged as JSON before saving, because saveEventToDB may convert the string
        // due time into dueTimeLong.
        Log.d("AlarmUtil", "添加一条糖化血红蛋白  " + new Gson().toJson(eventZion));

        saveEventToDB(eventZion, context);
        Config.setNewHba1cTimeLong(time);
    }


    /**
     * A one-time migration per user, guarded by a SharedPreferences key that includes the uid. It
     * rewrites the default plans and uploads their four templates. Each running plan found under a
     * legacy id is paused and replaced with a new running plan on the matching new template, and
     * both changes are queued in DataUploadRecord.
     */
    private static void changeDefaultTemplate(Context context) {
        boolean b = Config.getSP().getBoolean("SP_planTemplate_update_tag" + Config.getUid(), false);
        if (!b) {

            writeDefaultPlanWhole(context, Config.getUid());
            // pres and newTemIds are parallel arrays. Index i pairs a legacy plan id prefix with
            // the template id of its replacement, so their order must match.
            String[] pres = {"default_send_4perWeek_", "default_send_3pairsPerWeek_", "default_send_3perDay_", "default_send_7perDay_"};
            String[] newTemIds = {DuidUtil.getUUIDFromSeed("default_4perWeek_" + Config.getUid()), DuidUtil.getUUIDFromSeed("default_3pairsPerWeek_" + Config.getUid()), DuidUtil.getUUIDFromSeed("default_3perDay_" + Config.getUid()), DuidUtil.getUUIDFromSeed("default_7perDay_" + Config.getUid())};
            Plan_Whole plans[] = new Plan_Whole[4];
            Plan_Template[] newPlates = new Plan_Template[4];
            int i = 0;


            for (; i < 4; i++) {
                try {
                    // A failed lookup or upload is only printed, and newPlates[i] stays null. The
                    // replacement plan for that slot then carries a null template object, and only
                    // its plan id field is set.
                    newPlates[i] = (Config.getDatabaseHelper(context).getPlanTemplateDao().queryForId(newTemIds[i]));
                    DataExchangeUtil.uploadPersonalPlanTeplate(null, Config.getVersion(), DuidUtil.getPid(), Config.getToken(), newPlates[i]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            for (i = 0; i < 4; i++) {
                try {
                    // Legacy plans are looked up by the plain prefix plus user id, not by a seeded
                    // UUID.
                    plans[i] = (Config.getDatabaseHelper(context).getPlanWholeDao().queryForId(pres[i] + Config.getUid()));
                    // Only plans still running, execute_type 0, are replaced. Missing or already
                    // paused plans are left alone.
                    if (plans[i] != null && plans[i].execute_type == 0) {


                        //1、停止原来的计划
                        stopPlanWhole(plans[i], context);
                        plans[i].execute_type = 3;//执行类型:暂停
                        plans[i].setEnd_time_long(System.currentTimeMillis());
                        Config.getDatabaseHelper(context).getPlanWholeDao().update(plans[i]);
                        {
                            //上传计划到服务器
                            DataUploadRecord up = new DataUploadRecord();
                            up.duid = plans[i].uid;
                            up.uid = Config.getUid();
                            // The plan's uid is queued in DataUploadRecord with type 93, and the
                            // new plan below with type 92.
                            up.type = 93;
                            Config.getDatabaseHelper(context).getDataUploadRecordDao().createOrUpdate(up);
                        }

                        //2、生成新的计划
                        Plan_Whole plan = new Plan_Whole();
                        // The replacement gets a fresh DUID, so it never collides with the plan it
                        // replaces.
                        plan.uid = DuidUtil.getDuid();
                        plan.patient_uid = Config.getUid();
                        plan.plan = newTemIds[i];
                        plan.plan_template = newPlates[i];

                        plan.cycle_count = -1;
                        plan.cycle_type = 2;
                        plan.interval = 1;
                        plan.execute_type = 0;//执行类型
                        // The start is set to local midnight today, so genEventFromPlan's day and
                        // week arithmetic counts whole days from the start.
                        java.util.Calendar start_time = Calendar.getInstance();
                        start_time.set(Calendar.HOUR_OF_DAY, 0);
                        start_time.set(Calendar.MINUTE, 0);
                        start_time.set(Calendar.SECOND, 0);
                        start_time.set(Calendar.MILLISECOND, 0);
                        plan.setStart_time_long(start_time.getTimeInMillis());
                        Log.d("plan", new Gson().toJson(plan));
                        try {
                            Config.getDatabaseHelper(context).getPlanWholeDao().createOrUpdate(plan);
                        } catch (SQLException e) {
                            Log.d("plan", "更新数据库错误");
                            e.printStackTrace();
                        }
                        //2.1、开启计划:写入事件和闹钟
                        startPlanWhole(plan, context);

                        //3、计划到服务器
                        DataUploadRecord up = new DataUploadRecord();
                        up.duid = plan.uid;
                        up.type = 92;
                        up.uid = Config.getUid();
                        try {
                            Config.getDatabaseHelper(context).getDataUploadRecordDao().createOrUpdate(up);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            // The flag is set even when some iterations failed, so the migration does not run
            // again for this user. commit() writes synchronously.
            Config.getSP().edit().putBoolean("SP_planTemplate_update_tag" + Config.getUid(), true).commit();
        }
    }

    /**
     * Generates and stores one day's events for every running plan of userid. For each plan it
     * skips generation when isPlanGenEventAtTime says so, saves only the events
     * isThisEventInDatabase does not find, and records a PlanGenHistory row. Listeners are
     * notified once at the end.
     */
    public static void saveEventsOfDay(Context context, String userid, long time) {
        List<EventZion> events = new LinkedList<>();

        List<Plan_Whole> plans = getAllOnGoingPlans(context, userid);
        for (Plan_Whole plan : plans
                ) {
            // isPlanGenEventAtTime is called twice per plan, once for this log and once for the
            // check, so its query also runs twice.
            Log.d("plan", "每日计划 = " + plan.plan_template.plan_title + " " + isPlanGenEventAtTime(context, plan, time));
            if (isPlanGenEventAtTime(context, plan, time)) {
                //不需要生成该日期的计划
                Log.d("genevent", plan.plan_template.plan_title + " 该日的事件已经生成." + time);
                continue;
            }

            // genEventFromPlan returns an empty list when the plan is not valid on this day, but
            // the history row below is still written.
            List<EventZion> es = genEventFromPlan(plan, time);
            Log.d("plan", "生成的事件个数=" + es.size());
            for (EventZion event : es
                    ) {
                // The duplicate test is per event, so when some of a plan's events already exist
                // the missing ones are still added.
                if (!isThisEventInDatabase(context, event)) {
                    saveEventToDB(event, context);
                }
            }
            //每日生成的事件保存下来
            PlanGenHistory genHistory = new PlanGenHistory();
            genHistory.uid = userid;
            genHistory.plan_uid = plan.uid;
            // The raw time is stored, not midnight. isPlanGenEventAtTime matches on exact
            // equality, so callers must pass the same timestamp for the same day. For example,
            // 10:00 and 10:01 on one date are two different keys.
            genHistory.date = time;

            try {
                Config.getDatabaseHelper(context).getPlanGenHistoryDao().createOrUpdate(genHistory);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        // A single notification after all plans keeps observers from refreshing once per plan.
        Config.notifyEventsChanged();
    }

    /**
     * Registers a repeating wake-up alarm that starts DownloadCommunicationRecordAndChatService
     * with pull type 810 every 10 seconds, starting now. The local UploadDataPeriod hides the
     * static field of the same name here.
     */
    public static void turnOnPeriodicalPullCommunicationRecordAndChats(Context context, DatabaseOpenHelperZion myOpenHelper) {
        Log.d("comm", "turnOnPeriodicalPullCommunicationRecordAndChat");
        Intent i = new Intent(context, DownloadCommunicationRecordAndChatService.class);
        i.putExtra("Communication_pull_type", 810);
        long UploadDataPeriod = 10 * 1000;
        // The request code is the period, 10000. turnOffPeriodicalPullCommunicationRecordAndChat
        // must use the same value and service class to get an equal PendingIntent.
        int uid = (int) UploadDataPeriod;
        PendingIntent pi = PendingIntent.getService(context, uid, i, PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pi);// 先取消已有的闹铃，防止重复设置
        long delta = System.currentTimeMillis();
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.RTC_WAKEUP, delta,
                UploadDataPeriod, pi);
    }

    /**
     * Cancels the chat pull alarm. It rebuilds the PendingIntent with the same service class and
     * request code 10000 as the turn-on method, which is what makes the cancel match.
     */
    public static void turnOffPeriodicalPullCommunicationRecordAndChat(Context context, DatabaseOpenHelperZion myOpenHelper) {
        Log.d("tg", "turnOffPeriodicalPullCommunicationRecordAndChat");
        long UploadDataPeriod = 10 * 1000;
        Intent i = new Intent(context, DownloadCommunicationRecordAndChatService.class);
        i.putExtra("Communication_pull_type", 810);
        int uid = (int) UploadDataPeriod;
        PendingIntent pi = PendingIntent.getService(context, uid, i, PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pi);// 先取消已有的闹铃，防止重复设置
    }

    /**
     * Turns on the upload alarm first, then a repeating wake-up alarm that starts
     * DownloadEventService every fifteen minutes, beginning now. It cancels any earlier
     * registration before setting a new one.
     */
    public static void turnOnPeriodicalPullAction(Context context, DatabaseOpenHelperZion myOpenHelper) {
        turnOnPeriodicalUploadDataAction(context, myOpenHelper);
        Log.d("tg", "AlarmUtil.turnOnPeriodicalPullAction()");
        Intent i = new Intent(context, DownloadEventService.class);
        long FifteenMinutesIntervalMillis = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
        // INTERVAL_FIFTEEN_MINUTES is 900000 ms, so the request code is 900000.
        // turnOffPeriodicalPullAction derives the same value, and the two must stay equal for the
        // cancel to match.
        int uid = (int) FifteenMinutesIntervalMillis;
        PendingIntent pi = PendingIntent.getService(context, uid, i, PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pi);// 先取消已有的闹铃，防止重复设置
        long delta = System.currentTimeMillis();
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.RTC_WAKEUP, delta,
                FifteenMinutesIntervalMillis, pi);
    }

    /**
     * Mirrors turnOnPeriodicalPullAction. It stops the upload alarm and the fifteen-minute event
     * pull, then deletes stored AlarmItem rows with the pulling action so resetAllAlarm will not
     * register them again.
     */
    public static void turnOffPeriodicalPullAction(Context context, DatabaseOpenHelperZion myOpenHelper) {
        turnOffPeriodicalUploadDataAction(context, myOpenHelper);
        Log.d("tg", "AlarmUtil.turnOffPeriodicalPullAction()");
        Intent i = new Intent(context, DownloadEventService.class);
        long FifteenMinutesIntervalMillis = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
        int uid = (int) FifteenMinutesIntervalMillis;
        Log.d("alarm", "turnOffPeriodicalPullAction " + uid);
        PendingIntent pi = PendingIntent.getService(context, uid, i, PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pi);// 先取消已有的闹铃，防止重复设置
        try {
            Dao<AlarmItem, Integer> AlarmItemDao = myOpenHelper.getAlarmItemDao();
            List<AlarmItem> allAlarm = AlarmItemDao.queryForEq("action", "com.elvarix.PeriodicalPulling");

            // Delete is called with the list as returned. An empty list deletes nothing.
            AlarmItemDao.delete(allAlarm);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers a repeating wake-up alarm that starts UploadDataCenterIntentService every
     * UploadDataPeriod ms, which is 180000 ms or three minutes, beginning now.
     */
    public static void turnOnPeriodicalUploadDataAction(Context context, DatabaseOpenHelperZion myOpenHelper) {
        Log.d("tg", "AlarmUtil.turnOnPeriodicalUploadAction()");
        Intent i = new Intent(context, UploadDataCenterIntentService.class);
        // The request code is the period, 180000. It must match turnOffPeriodicalUploadDataAction.
        int uid = (int) UploadDataPeriod;
        PendingIntent pi = PendingIntent.getService(context, uid, i, PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pi);// 先取消已有的闹铃，防止重复设置
        long delta = System.currentTimeMillis();
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.RTC_WAKEUP, delta,
                UploadDataPeriod, pi);
    }

    /**
     * Cancels the three-minute upload alarm using the same class and request code 180000, and
     * removes stored AlarmItem rows with the pushing action.
     */
    public static void turnOffPeriodicalUploadDataAction(Context context, DatabaseOpenHelperZion myOpenHelper) {
        Log.d("tg", "AlarmUtil.turnOffPeriodicalUploadDataAction()");
        Intent i = new Intent(context, UploadDataCenterIntentService.class);
        int uid = (int) UploadDataPeriod;
        Log.d("alarm", "turnOffPeriodicalUploadDataAction " + uid);
        PendingIntent pi = PendingIntent.getService(context, uid, i, PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pi);// 先取消已有的闹铃，防止重复设置
        try {
            Dao<AlarmItem, Integer> AlarmItemDao = myOpenHelper.getAlarmItemDao();
            List<AlarmItem> EventContentAndAlarm = AlarmItemDao.queryForEq("action", "com.elvarix.PeriodicalPushing");

            AlarmItemDao.delete(EventContentAndAlarm);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers one AlarmItem as a wake-up broadcast to AlarmBroadcastReceiver, with alarm.action
     * as the intent action. The request code is getUniqueId(). Because of FLAG_UPDATE_CURRENT, a
     * second item with the same unique id and action replaces the first item's extras and
     * schedule. alarm.time must be set.
     */
    public static void setAlarm(Context context, AlarmItem alarm) {
        Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
        intent.setAction(alarm.action);
        // The action is compared case-insensitively. Reminder alarms carry their display texts,
        // while UpdateRandomPlan alarms carry only plan and id data. Any other action is sent
        // without extras.
        if ("com.elvarix.ZionAlarm".equalsIgnoreCase(alarm.action)) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(alarm.time);
            // Calendar.MONTH counts from zero, so one is added for the log.
            Log.d("alarm", String.format("%4d-%02d-%02d %02d:%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)));
            intent.putExtra("title", alarm.title);
            intent.putExtra("contentText", alarm.contentText);
            intent.putExtra("planId", alarm.planId);
            intent.putExtra("interval", alarm.interval);
            intent.putExtra("uniqueId", alarm.getUniqueId());
        } else if ("com.elvarix.UpdateRandomPlan".equalsIgnoreCase(alarm.action)) {
            intent.putExtra("planId", alarm.planId);
            intent.putExtra("interval", alarm.interval);
            intent.putExtra("uniqueId", alarm.getUniqueId());
        }
        // An interval above zero repeats at that spacing. Zero and the negative markers from
        // genAlarm give a one-shot alarm.
        if (isAlarmRepeatable(alarm)) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setRepeating
                    (AlarmManager.RTC_WAKEUP, alarm.time, alarm.interval, PendingIntent.getBroadcast(context, alarm.getUniqueId(), intent, PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set
                    (AlarmManager.RTC_WAKEUP, alarm.time, PendingIntent.getBroadcast(context, alarm.getUniqueId(), intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

    }

    /**
     * Cancels one registered alarm. The PendingIntent is rebuilt with the same receiver, action
     * and request code, and extras are not needed because PendingIntent matching ignores them. The
     * AlarmItem row is not deleted here.
     */
    public static void cancelAlarm(Context context, AlarmItem alarm) {
        Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
        intent.setAction(alarm.action);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(PendingIntent.getBroadcast(context, alarm.getUniqueId(), intent, PendingIntent.FLAG_UPDATE_CURRENT));

    }

    /**
     * Only positive intervals repeat. genAlarm uses -1 through -4 for reminders that must fire
     * once.
     */
    private static boolean isAlarmRepeatable(AlarmItem alarm) {
        return (alarm.interval > 0);
    }

    /**
     * Builds the AlarmItem list for one plan, one reminder per detail plus optional early
     * reminders. It resolves the clock time, places it on a date according to cycle_type and
     * plan_mode, and pushes times in the past forward or drops them. It only builds the list;
     * storing and registering happen in startAlarmOfPlan.
     */
    public static List<AlarmItem> genAlarm(Plan_Whole plan, String user_id) {
        //根据plan生成相关的alarm
        List<AlarmItem> alarms = new LinkedList<>();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar now = Calendar.getInstance();
        // One Calendar is reused for every detail. Each branch sets the fields it needs on top of
        // whatever the previous detail left.
        Calendar time = Calendar.getInstance();
        Log.d("alarm", "当前时间=" + System.currentTimeMillis() + " 计划开始时间 = " + plan.getStart_time());
        for (Plan_Detail detail : plan.plan_template.details
                ) {
            AlarmItem alarm = new AlarmItem();
            alarm.action = "com.elvarix.ZionAlarm";
            alarm.planId = plan.uid;
            alarm.uid = user_id;

            if (detail.context != null) {
                alarm.title = Plan_Detail.getContext(detail.context) + "检测" + Plan_Detail.getTypeName(detail.types);
            } else {
                alarm.title = "检测" + Plan_Detail.getTypeName(detail.types);
            }


            // The clock time is an "HH:mm" string. BloodGlucose details without a time take their
            // context's default from TimePoint. Medicine and Insulin details always use the
            // plan-wide time from Plan_Whole.getTimeOfTreatPlan.
            String tTime = detail.time;
            try {
                if (detail.types.equalsIgnoreCase("BloodGlucose")) {
                    if (detail.time == null) {
                        tTime = TimePoint.getContextTime(detail.context);
                    }
                } else if (detail.types.equalsIgnoreCase("Medicine") || detail.types.equalsIgnoreCase("Insulin")) {
                    tTime = Plan_Whole.getTimeOfTreatPlan(plan);
                }
                // The hours come from before the colon and the minutes from after it. For example,
                // "07:30" sets 7 and 30, and seconds and milliseconds are cleared.
                time.set(Calendar.HOUR_OF_DAY, Integer.parseInt(tTime.substring(0, tTime.indexOf(":"))));
                time.set(Calendar.MINUTE, Integer.parseInt(tTime.substring(tTime.indexOf(":") + 1)));
                time.set(Calendar.SECOND, 0);
                time.set(Calendar.MILLISECOND, 0);
            } catch (Exception e) {
                time.setTimeInMillis(System.currentTimeMillis());
                e.printStackTrace();
            }
            alarm.contentText = "医随访提醒您：" + tTime + " " + alarm.title;
            Log.d("alarm", "genAlarm(): " + alarm.contentText);

            // cycle_type 0 is a one-off on the detail's exact date with interval -1. A date
            // already in the past produces no reminder.
            if (plan.cycle_type == 0) {
                alarm.interval = -1;
                time.set(Calendar.YEAR, detail.year);
                // The month is stored counting from one, while Calendar counts from zero, hence
                // the minus one.
                time.set(Calendar.MONTH, detail.month - 1);
                time.set(Calendar.DAY_OF_MONTH, detail.day);
                alarm.contentText = "医随访提醒您：" + String.format("%04d-%02d-%02d ", detail.year, detail.month, detail.day) + tTime + alarm.title;
                if (time.before(now)) {
                    //已经失效了
                } else {
                    alarm.time = time.getTimeInMillis();
                    alarms.add(alarm);
                }
                Log.d("alarm", "genAlarm(): " + detail.year + " " + detail.month + " " + detail.day + " " + detail.time);
            } else {
                // plan_mode selects the repetition: 0 daily, 1 weekly, 2 monthly, 4 yearly. Any
                // other mode produces no reminder for the detail.
                switch (plan.plan_template.plan_mode) {
                    case 0: {//每天计划
                        Log.d("alarm", "genAlarm(): Daily");
                        // plan_type 3 plans get one-shot reminders (interval -4) plus an
                        // UpdateRandomPlan alarm at the next period boundary, so the plan is
                        // refreshed each period.
                        if (plan.plan_template.plan_type == 3) {
                            //每日随机计划 每个小周期 需要设置一次闹钟并且更新计划;设置一次更新计划的闹钟
                            alarm.interval = -4;

                            //开启更新计划
                            AlarmItem updatePlanItem = new AlarmItem();
                            updatePlanItem.action = "com.elvarix.UpdateRandomPlan";
                            updatePlanItem.planId = plan.uid;
                            updatePlanItem.uid = user_id;
                            Calendar updateTime = Calendar.getInstance();
                            updateTime.set(Calendar.HOUR_OF_DAY, 0);
                            updateTime.set(Calendar.MINUTE, 0);
                            updateTime.set(Calendar.SECOND, 0);
                            updateTime.set(Calendar.MILLISECOND, 0);
                            // The update alarm fires at the next local midnight and then every
                            // interval days. For example, interval 2 gives 2 × 86400000 ms.
                            updateTime.add(Calendar.DAY_OF_MONTH, 1);
                            updatePlanItem.time = updateTime.getTimeInMillis();

                            updatePlanItem.interval = (plan.interval != null && plan.interval > 0 ? plan.interval : 1) * AlarmManager.INTERVAL_DAY;
                            alarms.add(updatePlanItem);

                            if (time.before(now)) {

                            } else {
                                alarm.time = time.getTimeInMillis();
                                alarm.contentText = "医随访提醒您：" + tTime + alarm.title;
                                alarms.add(alarm);
                            }

                        } else {
                            // Fixed daily plans repeat every interval days. An interval that is
                            // missing or not positive counts as 1.
                            alarm.interval = (plan.interval != null && plan.interval > 0 ? plan.interval : 1) * AlarmManager.INTERVAL_DAY;
                            if (!time.before(now)) {
                                alarm.time = time.getTimeInMillis();
                            } else {
                                // A time already passed today moves one interval ahead and keeps
                                // moving until it is not before now. For example, at 09:00 with
                                // "07:30" and interval 1, the first alarm is tomorrow at 07:30;
                                // with interval 2 it is two days from today at 07:30.
                                alarm.time = time.getTimeInMillis() + alarm.interval;
                                Log.d("alarm", "genAlarm(): Daily " + alarm.time + " " + now.getTimeInMillis() + " " + alarm.interval);
                                while (alarm.time < now.getTimeInMillis()) {
                                    alarm.time = alarm.time + alarm.interval;
                                }
                            }
                            alarm.contentText = "医随访提醒您：" + tTime + alarm.title;
                            alarms.add(alarm);
                        }
                        break;
                    }
                    case 1: {//每周计划
                        Log.d("alarm", "genAlarm(): Weekly" + detail.day_week);
                        // day_week counts from 0, while Calendar.SUNDAY is 1, so day_week 0 is
                        // Sunday and day_week 2 is Calendar.TUESDAY. Setting DAY_OF_WEEK moves the
                        // date within the current week, as defined by the Calendar's first day of
                        // the week.
                        time.set(Calendar.DAY_OF_WEEK, detail.day_week + 1);
                        if (plan.plan_template.plan_type == 3) {

                            //开启更新计划
                            alarm.interval = -4;
                            AlarmItem updatePlanItem = new AlarmItem();
                            updatePlanItem.action = "com.elvarix.UpdateRandomPlan";
                            updatePlanItem.planId = plan.uid;
                            updatePlanItem.uid = user_id;
                            Calendar updateTime = Calendar.getInstance();
                            updateTime.set(Calendar.HOUR_OF_DAY, 0);
                            updateTime.set(Calendar.MINUTE, 0);
                            updateTime.set(Calendar.SECOND, 0);
                            updateTime.set(Calendar.MILLISECOND, 0);
                            updateTime.add(Calendar.DAY_OF_WEEK, 0);
                            // The update alarm is placed at midnight today plus one week, and
                            // repeats every interval × 7 days.
                            updateTime.add(Calendar.WEEK_OF_YEAR, 1);
                            updatePlanItem.time = updateTime.getTimeInMillis();

                            updatePlanItem.interval = (plan.interval != null && plan.interval > 0 ? plan.interval : 1) * AlarmManager.INTERVAL_DAY * 7;
                            alarms.add(updatePlanItem);
                            if (!time.before(now)) {
                                alarm.time = time.getTimeInMillis();
                                alarm.contentText = "医随访提醒您：周" + Utils.getDayWeekString(detail.day_week) + " " + tTime + alarm.title;
                                alarms.add(alarm);
                            }

                        } else {
                            // Fixed weekly plans repeat every interval weeks. A weekday already
                            // passed this week moves forward by whole intervals until it is not
                            // before now.
                            alarm.interval = (plan.interval != null && plan.interval > 0 ? plan.interval : 1) * AlarmManager.INTERVAL_DAY * 7;
                            if (time.before(now)) {
                                alarm.time = time.getTimeInMillis() + alarm.interval;
                                while (alarm.time < now.getTimeInMillis()) {
                                    alarm.time = alarm.time + alarm.interval;
                                }
                            } else {
                                alarm.time = time.getTimeInMillis();
                            }
                            alarm.contentText = "医随访提醒您：周" + Utils.getDayWeekString(detail.day_week) + " " + tTime + alarm.title;
                            alarms.add(alarm);
                        }
                        break;
                    }
                    case 2: {//每月计划
                        Log.d("alarm", "genAlarm(): Monthly");
                        // A Calendar is lenient by default, so a day number larger than the
                        // current month rolls into the next month. For example, day 31 set in
                        // April becomes May 1.
                        time.set(Calendar.DAY_OF_MONTH, detail.day);
                        if (plan.plan_template.plan_type == 3) {
                            alarm.interval = -4;

                            AlarmItem updatePlanItem = new AlarmItem();
                            updatePlanItem.action = "com.elvarix.UpdateRandomPlan";
                            updatePlanItem.planId = plan.uid;
                            updatePlanItem.uid = user_id;
                            Calendar updateTime = Calendar.getInstance();
                            // The update alarm goes to the first of the month, interval months
                            // ahead, as a one-shot (interval -2). It cannot repeat through
                            // AlarmManager because months differ in length.
                            updateTime.set(Calendar.DAY_OF_MONTH, 1);
                            updateTime.set(Calendar.HOUR_OF_DAY, 0);
                            updateTime.set(Calendar.MINUTE, 0);
                            updateTime.set(Calendar.SECOND, 0);
                            updateTime.set(Calendar.MILLISECOND, 0);
                            updateTime.add(Calendar.MONTH, (plan.interval != null && plan.interval > 0 ? plan.interval : 1));
                            updatePlanItem.time = updateTime.getTimeInMillis();
                            updatePlanItem.interval = -2;
                            alarms.add(updatePlanItem);

                            if (!time.before(now)) {
                                alarm.time = time.getTimeInMillis();
                                alarm.contentText = "医随访提醒您：" + detail.day + "日" + tTime + alarm.title;
                                alarms.add(alarm);
                            }

                        } else {
                            // Monthly reminders are one-shot. A past date moves forward by whole
                            // intervals of months, and Calendar.add clamps the day; for example,
                            // January 31 plus one month is February 28 or 29.
                            alarm.interval = -2;
                            if (!time.before(now)) {
                                alarm.time = time.getTimeInMillis();
                                alarm.contentText = "医随访提醒您：" + detail.day + "日" + tTime + alarm.title;
                                alarms.add(alarm);
                            } else {
                                // Stepping a clone leaves time unchanged for the next detail.
                                Calendar next = (Calendar) time.clone();
                                while (next.before(now)) {
                                    next.add(Calendar.MONTH, (plan.interval != null && plan.interval > 0 ? plan.interval : 1));
                                }
                                alarm.time = next.getTimeInMillis();
                                alarm.contentText = "医随访提醒您：" + detail.day + "日" + tTime + alarm.title;
                                alarms.add(alarm);
                            }
                        }
                        break;
                    }
                    case 4: {//每年计划
                        Log.d("alarm", "genAlarm(): Yearly");
                        time.set(Calendar.MONTH, detail.month - 1);
                        time.set(Calendar.DAY_OF_MONTH, detail.day);
                        if (plan.plan_template.plan_type == 3) {
                            //开启更新计划
                            alarm.interval = -4;
                            AlarmItem updatePlanItem = new AlarmItem();
                            updatePlanItem.action = "com.elvarix.UpdateRandomPlan";
                            updatePlanItem.planId = plan.uid;
                            updatePlanItem.uid = user_id;
                            Calendar updateTime = Calendar.getInstance();
                            // The update alarm goes to January 1, interval years ahead, as a
                            // one-shot (interval -3).
                            updateTime.set(Calendar.MONTH, 0);
                            updateTime.set(Calendar.DAY_OF_MONTH, 1);
                            updateTime.set(Calendar.HOUR_OF_DAY, 0);
                            updateTime.set(Calendar.MINUTE, 0);
                            updateTime.set(Calendar.SECOND, 0);
                            updateTime.set(Calendar.MILLISECOND, 0);
                            updateTime.add(Calendar.YEAR, (plan.interval != null && plan.interval > 0 ? plan.interval : 1));
                            updatePlanItem.time = updateTime.getTimeInMillis();
                            updatePlanItem.interval = -3;
                            alarms.add(updatePlanItem);

                            if (!time.before(now)) {
                                alarm.time = time.getTimeInMillis();
                                alarm.contentText = "医随访提醒您：" + detail.month + "月" + detail.day + "日" + tTime + alarm.title;
                                alarms.add(alarm);
                            }

                        } else {
                            // Yearly reminders are one-shot, and a date already past this year is
                            // dropped rather than moved to next year.
                            alarm.interval = -3;
                            if (!time.before(now)) {
                                alarm.time = time.getTimeInMillis();
                                alarm.contentText = "医随访提醒您：" + detail.month + "月" + detail.day + "日" + tTime + alarm.title;
                                alarms.add(alarm);
                            }
                        }
                        Log.d("alarm", "设置时间=" + alarm.time);
                        break;
                    }
                    default:
                        break;
                }
            }
            // An early reminder is a copy of the main reminder moved earlier by ahead1 ms. It is
            // made only when ahead1 exceeds 1000 ms, a time was assigned above, and the shifted
            // time is not in the past.
            if (detail.ahead1 != null) {
                if (detail.ahead1 > (1000)) {
                    if (alarm.time != null && alarm.time - detail.ahead1 >= now.getTimeInMillis()) {
                        AlarmItem ahead1 = alarm.getCopy();
                        ahead1.time = ahead1.time - detail.ahead1;

                        // The title and text change only when the offset is exactly one day,
                        // 86400000 ms. Any other offset keeps the main reminder's wording.
                        if (detail.ahead1 == AlarmManager.INTERVAL_DAY) {
                            ahead1.title = "您一天以后 " + ahead1.title;
                            ahead1.contentText = "医随访提醒您：您一天以后于" + detail.day + "日" + tTime + alarm.title;
                        }
                        alarms.add(ahead1);
                    }
                }
            }
            // ahead2 works like ahead1. The special wording applies only to exactly seven days,
            // 604800000 ms.
            if (detail.ahead2 != null) {
                if (detail.ahead2 > (1000)) {
                    if (alarm.time != null && alarm.time - detail.ahead2 >= now.getTimeInMillis()) {
                        AlarmItem ahead2 = alarm.getCopy();
                        ahead2.time = ahead2.time - detail.ahead2;
                        if (detail.ahead2 == AlarmManager.INTERVAL_DAY * 7) {
                            ahead2.title = "您七天以后 " + ahead2.title;
                            ahead2.contentText = "医随访提醒您：您七天以后于" + detail.day + "日" + tTime + alarm.title;
                        }
                        alarms.add(ahead2);
                    }
                }
            }
        }

        Log.d("alarm", "genAlarm()后：生成的个数=" + alarms.size());

        return alarms;
    }

    /**
     * Maps a context code used as an index to a default clock time. Index 0 gives an empty string,
     * and a code outside 0–9 throws ArrayIndexOutOfBoundsException. writeDefaultPlanWhole keeps
     * its own table, which differs from this one at index 1.
     */
    public static String getContextTimeString(int context) {
        String contextTimes[] = {"", "07:30", "07:30", "10:00", "11:30", "14:00", "17:30", "20:00", "22:30", "03:00"};
        return contextTimes[context];
    }

    /**
     * Decides whether a generated event already exists for the current user, so callers skip it.
     * Type 21 matches the same measure_time on the same calendar day. Types 31 and 32 never match.
     * Every other type matches any event of the same type due within fifteen minutes. Deleted rows
     * are not excluded, and a SQLException gives false, so the event gets saved.
     */
    public static boolean isThisEventInDatabase(Context context, EventZion event) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(event.content.getDueTimeLong());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // The day window runs from local midnight to the next midnight. between is inclusive at
        // both ends, so an event exactly at the next midnight also counts.
        long dayStart = cal.getTimeInMillis();
        cal.add(Calendar.DAY_OF_MONTH, 1);
        long dayEnd = cal.getTimeInMillis();
        try {
            QueryBuilder<EventZion, String> qb1 = Config.getDatabaseHelper(context).getEventZionDao().queryBuilder();
            qb1.where().eq("type", event.type).and().eq("uid", Config.getUid());
            QueryBuilder<EventContent, Integer> qb2 = Config.getDatabaseHelper(context).getEventContentDao().queryBuilder();

            if (event.type == 21) {
                qb2.where().eq("measure_time", event.content.measure_time).and().between("dueTimeLong", dayStart, dayEnd);
            } else if (event.type == 32 || event.type == 31) {
                return false;
            } else {
                // The window is ±900000 ms around the new due time, with both ends included. With
                // an existing event at 07:30, a new one at 07:40 counts as a duplicate and one at
                // 07:50 does not.
                long fifteenMinute = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
                qb2.where()
                        .between("dueTimeLong"
                                , event.content.getDueTimeLong() - fifteenMinute
                                , event.content.getDueTimeLong() + fifteenMinute);
            }
            // The type and user conditions apply to EventZion, and the time conditions apply to
            // its joined EventContent.
            List<EventZion> query = qb1.join(qb2).query();


            if (query.size() > 0) {
                return true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Generates the events of one plan for the day that contains time. Both that day and the plan
     * start are reduced to local midnight, and a missing start counts as today. Events are built
     * only when isPlanValid holds and the day lies on the plan's period grid. Each event comes
     * from getEventFromDetail and is tagged with the plan's uid.
     */
    public static List<EventZion> genEventFromPlan(Plan_Whole plan, long time) {
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(time);
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        Calendar start = Calendar.getInstance();
        if (plan.start_time_long != null) {
            start.setTimeInMillis(plan.start_time_long);
        }
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        // A missing or non-positive interval counts as 1, which keeps the modulo divisors below
        // from being zero.
        int interval = (plan.interval != null && plan.interval > 0 ? plan.interval : 1);
        List<EventZion> events = new LinkedList<>();
        Log.d("plan", "生成事件 是否合适 = " + isPlanValid(plan, time) + isPlanValid(plan, today.getTimeInMillis()));
        if (isPlanValid(plan, time)) {
            EventZion event;
            if (plan.plan_template.plan_mode == 0) {
                //每日一次的  检验间隔是否合适 每日的
                boolean isRightDay = (today.getTimeInMillis() - start.getTimeInMillis()) % (interval * 86400000L) == 0;
                for (Plan_Detail detail : plan.plan_template.details
                        ) {
                    if (isRightDay) {
                        event = getEventFromDetail(detail, time);
                        event.planId = plan.uid;
                        events.add(event);
                    }
                }
            } else if (1 == plan.plan_template.plan_mode) {
                Log.d("plan", "每周计划，生成，" + plan.plan_template.details.size());
                Calendar todayCal = Calendar.getInstance(), startCal = Calendar.getInstance();
                todayCal.setTimeInMillis(today.getTimeInMillis());
                startCal.setTimeInMillis(start.getTimeInMillis());
                // Both calendars are set to the same DAY_OF_WEEK value, so their difference is
                // measured between matching points in the two weeks. It must be a multiple of
                // interval × 7 days.
                todayCal.set(Calendar.DAY_OF_WEEK, 0);
                startCal.set(Calendar.DAY_OF_WEEK, 0);

                boolean isRightWeek = (todayCal.getTimeInMillis() - startCal.getTimeInMillis()) % (interval * 7 * 86400000L) == 0;
                for (Plan_Detail detail : plan.plan_template.details
                        ) {
                    Log.d("plan", "每周计划，生成，today.get(Calendar.DAY_OF_WEEK) ==" + " (detail.day_week + 1) =" + today.get(Calendar.DAY_OF_WEEK) + " " + (detail.day_week + 1) + " isRightWeek = " + isRightWeek);
                    // The plan's day_week counts from 0, hence the +1 to compare with
                    // Calendar.DAY_OF_WEEK, where Sunday is 1.
                    if (isRightWeek && today.get(Calendar.DAY_OF_WEEK) == (detail.day_week + 1)) {
                        event = getEventFromDetail(detail, time);
                        event.planId = plan.uid;
                        events.add(event);
                    }
                }
            } else if (2 == plan.plan_template.plan_mode) {
                for (Plan_Detail detail : plan.plan_template.details
                        ) {
                    // start is overwritten by each detail's own year, month and day, and the
                    // change carries into the next detail when that detail leaves a field null.
                    if (detail.year != null)
                        start.set(Calendar.YEAR, detail.year);
                    if (detail.month != null)
                        start.set(Calendar.MONTH, detail.month - 1);
                    if (detail.day != null)
                        start.set(Calendar.DAY_OF_MONTH, detail.day);
                    // Months elapsed must be a multiple of interval, with months counted from
                    // zero. For example, a March start (2) and a September day (8) in the same
                    // year give 6, which matches interval 3, and the day of month must also equal
                    // detail.day.
                    boolean isRightMonth = (today.get(Calendar.MONTH) + (today.get(Calendar.YEAR) - start.get(Calendar.YEAR)) * 12 - start.get(Calendar.MONTH)) % interval == 0;
                    if (today.get(Calendar.DAY_OF_MONTH) == detail.day && isRightMonth) {
                        event = getEventFromDetail(detail, time);
                        event.planId = plan.uid;
                        events.add(event);
                    }
                }
            } else if (4 == plan.plan_template.plan_mode) {
                for (Plan_Detail detail : plan.plan_template.details
                        ) {
                    if (detail.year != null)
                        start.set(Calendar.YEAR, detail.year);
                    if (detail.month != null)
                        start.set(Calendar.MONTH, detail.month - 1);
                    if (detail.day != null)
                        start.set(Calendar.DAY_OF_MONTH, detail.day);
                    // Years elapsed must be a multiple of interval, and month and day must equal
                    // the detail's, with the month compared counting from one.
                    boolean isRightYear = (today.get(Calendar.YEAR) - start.get(Calendar.YEAR)) % interval == 0;
                    if (isRightYear && ((today.get(Calendar.MONTH) + 1) == detail.month && today.get(Calendar.DAY_OF_MONTH) == detail.day)) {
                        event = getEventFromDetail(detail, time);
                        event.planId = plan.uid;
                        events.add(event);
                    }
                }
            }
        }
        Log.d("plan", "计划 " + plan.plan_template.plan_title + "生成事件个数" + events.size());
        return events;
    }

    /**
     * Builds one unsaved event from a plan detail for the date of time. It gets a fresh duid, a
     * type code from detail.types, the current uid and the detail id. The due time is written only
     * as the string "yyyy-MM-dd HH:mm:00", and saveEventToDB later converts it into dueTimeLong.
     */
    private static EventZion getEventFromDetail(Plan_Detail detail, long time) {

        EventZion event = new EventZion();
        event.duid = DuidUtil.getDuid();
        event.isDeleted = false;
        event.type = Plan_Detail.getTypeCode(detail.types);
        event.uid = Config.getUid();
        event.detail_id = detail.uid;

        EventContent content = new EventContent();
        content.title = EventZion.getTypeTitle(event.type);
        content.isDone = false;
        // Type 21 keeps both the old-style context and the raw context as measure_time. Its clock
        // time falls back to TimePoint.getContextTime when the detail has none.
        if (21 == event.type) {
            content.context = Plan_Detail.getOldContext(detail.context);
            content.measure_time = detail.context;
            Calendar has = Calendar.getInstance();
            has.setTimeInMillis(time);
            String tTime = detail.time;
            if (detail.time == null && detail.context != null) {
                tTime = TimePoint.getContextTime(detail.context);
            }
            content.setDueTimeStr(String.format("%04d-%02d-%02d", has.get(Calendar.YEAR), (has.get(Calendar.MONTH) + 1), has.get(Calendar.DAY_OF_MONTH)) + " " + tTime + ":00");
        } else {
            // Medicine and Insulin take detail.time first. Otherwise they use the daily schedule's
            // time point shifted by time_offset, and a schedule of 0 leaves the time as
            // detail.time.
            if (detail.types.equalsIgnoreCase("Medicine") || detail.types.equalsIgnoreCase("Insulin")) {

                Calendar has = Calendar.getInstance();
                has.setTimeInMillis(time);

                String tTime;
                if (detail.time != null) {
                    tTime = detail.time;
                } else {
                    int dailySchedule = detail.daily_schedule;
                    int timeOffset = detail.time_offset;
                    if (dailySchedule != 0) {
                        tTime = TimePoint.getTimePointString(dailySchedule);
                        tTime = TimePoint.getTimeStringFromOffset(tTime, timeOffset);
                    } else {
                        tTime = detail.time;
                    }

                }
                // The date comes from time and the month is shifted to count from one; for
                // example, 2024-03-05 plus "08:00" gives "2024-03-05 08:00:00".
                content.setDueTimeStr(String.format("%04d-%02d-%02d", has.get(Calendar.YEAR), (has.get(Calendar.MONTH) + 1), has.get(Calendar.DAY_OF_MONTH)) + " " + tTime + ":00");
            } else {
                Calendar has = Calendar.getInstance();
                has.setTimeInMillis(time);
                content.setDueTimeStr(String.format("%04d-%02d-%02d", has.get(Calendar.YEAR), (has.get(Calendar.MONTH) + 1), has.get(Calendar.DAY_OF_MONTH)) + " " + detail.time + ":00");
            }
        }

        // Types 31 and 32 get their own dose list through MedicineDose.getMedicineDoseListCopy, so
        // saving the event links doses to this content rather than to the detail.
        if (31 == event.type || 32 == event.type) {
            content.medicine = MedicineDose.getMedicineDoseListCopy(detail.medicines);
        }

        event.content = content;

        return event;
    }

    /**
     * Says whether the plan may produce events on the day of now. A one-off plan (cycle_type 0)
     * qualifies only on a date that equals some detail's year, month and day. Any other plan
     * qualifies only while running (execute_type 0) and from the start day's midnight on.
     */
    public static boolean isPlanValid(Plan_Whole plan, long now) {
        boolean rlt = true;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(plan.start_time_long);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        if (plan.cycle_type == 0) {
            Calendar nowCal = Calendar.getInstance();
            nowCal.setTimeInMillis(now);

            Plan_Detail[] details = plan.plan_template.details.toArray(new Plan_Detail[1]);
            for (int i = 0; i < details.length; i++) {
                Plan_Detail detail = details[i];
                // Month is compared counting from one. One matching detail is enough to return
                // true.
                if (nowCal.get(Calendar.YEAR) == detail.year && ((nowCal.get(Calendar.MONTH) + 1) == detail.month && nowCal.get(Calendar.DAY_OF_MONTH) == detail.day)) {
                    return true;
                }
            }
            rlt = false;
        } else {
            if (plan.execute_type == 0) {
                // With a start time present, a moment before the start day's midnight is invalid.
                rlt = !(plan.start_time_long != null && now < cal.getTimeInMillis());
            } else {
                rlt = false;
            }
        }
        return rlt;
    }

    /**
     * Returns the current user's non-deleted events due in the local day containing time, using a
     * half-open range from midnight to the next midnight. The query filters on Config.getUid() and
     * requests ordering by done time and then due time. A SQLException gives an empty list.
     */
    public static List<EventZion> getEventsFromDB(Context context, String userid, long time) {
        List<EventZion> events = new LinkedList<>();
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(time);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            long low = cal.getTimeInMillis();
            cal.add(Calendar.DAY_OF_YEAR, 1);
            long high = cal.getTimeInMillis();
            // left is computed but not used by the query.
            String left = String.format("%4d-%02d-%02d", cal.get(Calendar.YEAR), (cal.get(Calendar.MONTH) + 1), cal.get(Calendar.DAY_OF_MONTH));

            QueryBuilder<EventContent, Integer> contentQb = Config.getDatabaseHelper(context).getEventContentDao().queryBuilder();
            contentQb.where()
                    .ge("dueTimeLong", low)
                    .and()
                    .lt("dueTimeLong", high);
            contentQb.orderBy("doneTimeLong", true).orderBy("dueTimeLong", true);
            QueryBuilder<EventZion, String> eventQb = Config.getDatabaseHelper(context).getEventZionDao().queryBuilder();
            eventQb.where()
                    .eq("uid", Config.getUid())
                    .and()
                    .eq("isDeleted", false);
            events = eventQb.join(contentQb).query();
            Log.i("AlarmUtil", "events:" + events);

        } catch (SQLException e) {
            Log.d("tg", "get event error");
            e.printStackTrace();
        }
        return events;
    }

    /**
     * Same as the day version but with a caller-supplied range, low included and high excluded,
     * for the current user.
     */
    public static List<EventZion> getEventsFromDB(Context context, long low, long high) {
        List<EventZion> events = new LinkedList<>();
        try {
            QueryBuilder<EventContent, Integer> contentQb = Config.getDatabaseHelper(context).getEventContentDao().queryBuilder();
            contentQb.where()
                    .ge("dueTimeLong", low)
                    .and()
                    .lt("dueTimeLong", high);
            contentQb.orderBy("doneTimeLong", true).orderBy("dueTimeLong", true);
            QueryBuilder<EventZion, String> eventQb = Config.getDatabaseHelper(context).getEventZionDao().queryBuilder();
            eventQb.where()
                    .eq("uid", Config.getUid())
                    .and()
                    .eq("isDeleted", false);
            events = eventQb.join(contentQb).query();
            Log.i("AlarmUtil", "events:" + events);

        } catch (SQLException e) {
            Log.d("tg", "get event error");
            e.printStackTrace();
        }
        return events;
    }

    /**
     * Narrows the range query to one event type and one isDone state. Errors are only printed and
     * give an empty list.
     */
    public static List<EventZion> getEventsFromDB(Context context, long low, long high,int type,boolean is_Done) {
        List<EventZion> events = new LinkedList<>();
        try {
            QueryBuilder<EventContent, Integer> contentQb = Config.getDatabaseHelper(context).getEventContentDao().queryBuilder();
            contentQb.where()
                    .ge("dueTimeLong", low)
                    .and()
                    .lt("dueTimeLong", high).and().eq("isDone",is_Done);
            contentQb.orderBy("doneTimeLong", true).orderBy("dueTimeLong", true);
            QueryBuilder<EventZion, String> eventQb = Config.getDatabaseHelper(context).getEventZionDao().queryBuilder();
            eventQb.where()
                    .eq("uid", Config.getUid())
                    .and()
                    .eq("isDeleted", false).and().eq("type",type);
            events = eventQb.join(contentQb).query();

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return events;
    }


    /**
     * Returns the current user's done, non-deleted events from the seven local days ending with
     * the day of time. The range starts six fixed days before that day's midnight and ends at the
     * next midnight; for example, a time on the 10th covers the 4th 00:00 up to the 11th 00:00.
     */
    public static List<EventZion> getEventsInSevendaysFromDB(Context context, String userid, long time) {
        List<EventZion> events = new LinkedList<>();
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(time);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            // 86400 × 1000 × 6 is 518400000, which fits in an int, so the product does not
            // overflow before it is widened to long.
            long low = cal.getTimeInMillis() - 86400 * 1000 * 6;
            cal.add(Calendar.DAY_OF_YEAR, 1);
            long high = cal.getTimeInMillis();
            String left = String.format("%4d-%02d-%02d", cal.get(Calendar.YEAR), (cal.get(Calendar.MONTH) + 1), cal.get(Calendar.DAY_OF_MONTH));
            QueryBuilder<EventContent, Integer> contentQb = Config.getDatabaseHelper(context).getEventContentDao().queryBuilder();
            contentQb.where()
                    .ge("dueTimeLong", low)
                    .and()
                    .lt("dueTimeLong", high)
                    //未保存进数据库的都是未完成状态的，不需要采取
                    .and()
                    .eq("isDone", true);

            contentQb.orderBy("doneTimeLong", true).orderBy("dueTimeLong", true);
            QueryBuilder<EventZion, String> eventQb = Config.getDatabaseHelper(context).getEventZionDao().queryBuilder();
            eventQb.where()
                    .eq("uid", Config.getUid())
                    .and()
                    .eq("isDeleted", false);
            events = eventQb.join(contentQb).query();

        } catch (SQLException e) {
            Log.d("tg", "get event error");
            e.printStackTrace();
        }
        return events;
    }

    /**
     * Returns the non-deleted FoodContent rows of userid eaten in the local day of time, from
     * midnight to the next midnight, in ascending eating time. A SQLException gives an empty list.
     */
    public static List<FoodContent> getFoodsFromDB(Context context, String userid, long time) {

        List<FoodContent> foods = new LinkedList<>();

        try {

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(time);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            long low = cal.getTimeInMillis();
            cal.add(Calendar.DAY_OF_YEAR, 1);
            long high = cal.getTimeInMillis();
            String left = String.format("%4d-%02d-%02d", cal.get(Calendar.YEAR), (cal.get(Calendar.MONTH) + 1), cal.get(Calendar.DAY_OF_MONTH));

            QueryBuilder<FoodContent, String> foodQb = Config.getDatabaseHelper(context).getFoodContentDao().queryBuilder();
            foodQb.where()
                    .eq("isDeleted", false)
                    .and()
                    .ge("eat_time_long", low)
                    .and()
                    .lt("eat_time_long", high)
                    .and()
                    .eq("patient_uid", userid);
            foodQb.orderBy("eat_time_long", true);

            foods = (List<FoodContent>) foodQb.query();


        } catch (SQLException e) {
            Log.d("food", "get event error");
            e.printStackTrace();
        }
        Log.d("food", "今天的foods = " + foods.size());
        return foods;
    }


    /**
     * Stores a plan together with its template, details and doses. Children are written only when
     * the template id is not yet in the database, so an existing template keeps its stored details
     * even if the object changed. The plan row itself is updated if it exists and created
     * otherwise.
     */
    public static void savePlanToDB(Plan_Whole plan, Context context) {
        try {
            if (!Config.getDatabaseHelper(context).getPlanTemplateDao().idExists(plan.plan_template.uid)) {
                Config.getDatabaseHelper(context).getPlanTemplateDao().createIfNotExists(plan.plan_template);
                for (Plan_Detail detail : plan.plan_template.details
                        ) {
                    // The back-reference is set before insert so the detail's foreign column
                    // points at its template. Doses get the same treatment with their detail.
                    detail.plan_template = plan.plan_template;
                    Config.getDatabaseHelper(context).getPlanDetailDao().createIfNotExists(detail);
                    if (detail.medicines != null) {
                        for (MedicineDose md : detail.medicines
                                ) {

                            md.plan_detail = detail;
                            Config.getDatabaseHelper(context).getMedicineDoseDao().createIfNotExists(md);
                        }
                    }

                }
            }
            if (Config.getDatabaseHelper(context).getPlanWholeDao().idExists(plan.uid)) {
                //需要更新
                Log.d("plan", "需要更新计划 = " + plan.uid + " " + plan.plan_template.uid);
                Config.getDatabaseHelper(context).getPlanWholeDao().update(plan);
            } else {
                Config.getDatabaseHelper(context).getPlanWholeDao().createIfNotExists(plan);
            }
        } catch (SQLException e) {
            Log.d("plan", "save plan error");
            e.printStackTrace();
        }
    }

    /**
     * Writes a template and its children with createIfNotExists at every level, so existing rows
     * keep their stored values and only missing ones are added.
     */
    public static void savePlanTemplateToDB(Plan_Template plan_template, Context context) {
        Log.d("plan", "保存计划模板 = " + plan_template.uid);
        try {
            Config.getDatabaseHelper(context).getPlanTemplateDao().createIfNotExists(plan_template);
            for (Plan_Detail detail : plan_template.details
                    ) {
                detail.plan_template = plan_template;
                Config.getDatabaseHelper(context).getPlanDetailDao().createIfNotExists(detail);
                if (detail.medicines != null) {
                    for (MedicineDose md : detail.medicines
                            ) {

                        md.plan_detail = detail;
                        Config.getDatabaseHelper(context).getMedicineDoseDao().createIfNotExists(md);
                    }
                }

            }

        } catch (SQLException e) {
            Log.d("plan", "save plan error");
            e.printStackTrace();
        }
    }

    /**
     * Inserts an event with its children, without any duplicate check. Emotion goes in first, so
     * the content can refer to it. String due and done times are converted to the long columns
     * that the range queries use. Content is created before doses and event, so both can refer to
     * it. A SQLException is only printed and leaves the rows written so far.
     */
    public static void saveEventToDB(EventZion event, Context context) {
        //保存一个事件，不做重复性判断
        try {
            if (event.content.emotion != null) {
                Config.getDatabaseHelper(context).getEmotionDao().create(event.content.emotion);
            }

            if (event.content.getDueTime() != null) {
                // The string format "yyyy-MM-dd HH:mm:ss" matches what getEventFromDetail writes.
                event.content.setDueTimeLong(Utils.stringToLong("yyyy-MM-dd HH:mm:ss", event.content.getDueTime()));
            }
            if (event.content.getDoneTime() != null) {
                event.content.setDoneTimeLong(Utils.stringToLong("yyyy-MM-dd HH:mm:ss", event.content.getDoneTime()));
            }

            // create rather than createOrUpdate, so content whose id already exists fails here.
            Config.getDatabaseHelper(context).getEventContentDao().create(event.content);

            if (event.content.medicine != null) {
                for (MedicineDose md : event.content.medicine
                        ) {
                    md.content = event.content;

                    Config.getDatabaseHelper(context).getMedicineDoseDao().createIfNotExists(md);
                }
            }
            Config.getDatabaseHelper(context).getEventZionDao().create(event);
        } catch (SQLException e) {
            Log.d("tg", "save event error");
            e.printStackTrace();
        }
    }

    /**
     * Inserts one food record and ignores null. An insert failure is only logged.
     */
    public static void saveContentToDB(FoodContent foodContent, Context context) {

        if (foodContent != null) {
            try {
                Log.i("AlarmUtil", "--->food:create");
                Config.getDatabaseHelper(context).getFoodContentDao().create(foodContent);
            } catch (SQLException e) {
                Log.d("tg", "save event error");
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the stored event by duid and passes it to EventZion.copy together with the incoming
     * event. It then writes the stored row eDB and its emotion and dose rows, so the stored object
     * is what reaches the database.
     */
    public static void updateEventToDB(EventZion event, Context context) {
        try {
            EventZion eDB = Config.getDatabaseHelper(context).getEventZionDao().queryForId(event.duid);
            EventZion.copy(event, eDB);
            if (eDB.content.emotion != null) {
                Config.getDatabaseHelper(context).getEmotionDao().createOrUpdate(eDB.content.emotion);
            }

            if (event.content.medicine != null) {
                for (MedicineDose md : eDB.content.medicine
                        ) {
                    Config.getDatabaseHelper(context).getMedicineDoseDao().createOrUpdate(md);
                }
            }

            // Content is updated before the event row, matching the children-first order used
            // elsewhere in this class.
            Config.getDatabaseHelper(context).getEventContentDao().update(eDB.content);
            Config.getDatabaseHelper(context).getEventZionDao().update(eDB);
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Updates an existing FoodContent row and ignores null.
     */
    public static void updateContentToDB(FoodContent foodContent, Context context) {

        if (foodContent != null) {
            try {
                Config.getDatabaseHelper(context).getFoodContentDao().update(foodContent);
            } catch (SQLException e) {
                Log.d("tg", "save event error");
                e.printStackTrace();
            }
        }
    }

    /**
     * Purges every event flagged isDeleted, for all users, together with its content, doses and
     * emotion. The two queryForAll calls only supply row counts for the log.
     */
    public static void delEventFromDB(DatabaseOpenHelperZion databaseHelper) {
        List<EventZion> events = new LinkedList<>();
        try {
            Log.d("tg", "AlarmUtil.delEventFromDB eventsize before = " + databaseHelper.getEventZionDao().queryForAll().size());

            events = databaseHelper.getEventZionDao().queryForEq("isDeleted", true);
            for (EventZion e : events
                    ) {
                delEventFromDB(e, databaseHelper);
            }
            Log.d("tg", "AlarmUtil.delEventFromDB eventsize after = " + databaseHelper.getEventZionDao().queryForAll().size());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes one event and its children. Doses and emotion go before the content, and the content
     * before the event, so no stored child points at a missing parent. Without content, only the
     * event row is removed.
     */
    public static void delEventFromDB(EventZion event, DatabaseOpenHelperZion databaseHelper) {
        try {

            if (event.content != null) {
                if (event.content.medicine != null) {
                    databaseHelper.getMedicineDoseDao().delete(event.content.medicine);
                }
                if (event.content.emotion != null) {
                    databaseHelper.getEmotionDao().delete(event.content.emotion);
                }
                databaseHelper.getEventContentDao().delete(event.content);
            }
            databaseHelper.getEventZionDao().delete(event);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes one food record. Errors are only printed.
     */
    public static void delContentFromDB(FoodContent foodContent, DatabaseOpenHelperZion databaseHelper) {
        try {
            databaseHelper.getFoodContentDao().delete(foodContent);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds four default glucose plans, all paused (execute_type 3), each with its own template,
     * and saves them through savePlanToDB. Plan and template ids come from
     * DuidUtil.getUUIDFromSeed with a fixed prefix plus the user id. Each detail id is seeded with
     * its template uid plus a running index. Detail clock times are looked up in the local times
     * table by context code.
     */
    public static void writeDefaultPlanWhole(Context context, String userid) {
        Log.d("tg", "writeDefaultPlanWhole()");
        // The table is indexed by context code. Indexes 0 and 1 are empty, and the defaults below
        // use only codes 2 to 8.
        String[] times = new String[10];
        times[0] = "";
        times[1] = "";
        times[2] = "07:30";
        times[3] = "10:00";
        times[4] = "11:30";
        times[5] = "14:00";
        times[6] = "17:30";
        times[7] = "20:00";
        times[8] = "22:30";
        times[9] = "03:00";

        try {
            //初始化plan
            //4次血糖一周
            Plan_Whole p1 = new Plan_Whole();
            // Plan uids are seeded from Config.getUid() while template uids use userid. The two
            // are the same value in the shown callers.
            p1.uid = DuidUtil.getUUIDFromSeed("default_send_4perWeek_" + Config.getUid());
            p1.patient_uid = Config.getUid();
            p1.cycle_count = -1;
            p1.cycle_type = 2;
            p1.execute_type = 3;//执行类型:暂停
            p1.interval = 1;
            Plan_Template pt4pw = new Plan_Template();
            pt4pw.uid = DuidUtil.getUUIDFromSeed("default_4perWeek_" + userid);
            pt4pw.patient_uid = userid;
            // Weekly template with four readings per week. Because genAlarm maps day_week through
            // DAY_OF_WEEK = day_week + 1, these fall on Tuesday (context 2), Thursday (contexts 6
            // and 7) and Saturday (context 2).
            pt4pw.plan_mode = 1;
            pt4pw.plan_title = "一周测量四次血糖";
            pt4pw.plan_type = 2;
            pt4pw.remark = "用户默认计划：一周测量四次血糖";
            pt4pw.is_delete = 1;
            p1.plan_template = pt4pw;
            p1.plan = pt4pw.uid;
            List<Plan_Detail> details1 = new LinkedList<>();
            Plan_Detail detail = new Plan_Detail();
            // The index is appended to the template uid as text, so seeds such as uid+"1" and
            // uid+"10" stay distinct.
            detail.uid = DuidUtil.getUUIDFromSeed(pt4pw.uid + 0);
            detail.context = 2;
            detail.day_week = 2;
            detail.plan = pt4pw.uid;
            detail.plan_template = pt4pw;
            detail.types = "BloodGlucose";
            detail.time = times[detail.context];
            details1.add(detail);

            Plan_Detail detail1 = new Plan_Detail();
            detail1.uid = DuidUtil.getUUIDFromSeed(pt4pw.uid + 1);
            detail1.context = 6;
            detail1.day_week = 4;
            detail1.plan = pt4pw.uid;
            detail1.plan_template = pt4pw;
            detail1.types = "BloodGlucose";
            detail1.time = times[detail1.context];
            details1.add(detail1);


            Plan_Detail detail2 = new Plan_Detail();
            detail2.uid = DuidUtil.getUUIDFromSeed(pt4pw.uid + 2);
            detail2.context = 7;
            detail2.day_week = 4;
            detail2.plan = pt4pw.uid;
            detail2.plan_template = pt4pw;
            detail2.types = "BloodGlucose";
            detail2.time = times[detail2.context];
            details1.add(detail2);

            Plan_Detail detail3 = new Plan_Detail();
            detail3.uid = DuidUtil.getUUIDFromSeed(pt4pw.uid + 3);
            detail3.context = 2;
            detail3.day_week = 6;
            detail3.plan = pt4pw.uid;
            detail3.plan_template = pt4pw;
            detail3.types = "BloodGlucose";
            detail3.time = times[detail3.context];
            details1.add(detail3);
            pt4pw.details = details1;

            //三对血糖一周
            Plan_Whole p2 = new Plan_Whole();
            p2.uid = DuidUtil.getUUIDFromSeed("default_send_3pairsPerWeek_" + Config.getUid());
            p2.patient_uid = Config.getUid();
            p2.cycle_count = -1;
            p2.cycle_type = 2;
            p2.execute_type = 3;//执行类型:暂停
            p2.interval = 1;
            Plan_Template pt3ppw = new Plan_Template();
            pt3ppw.uid = DuidUtil.getUUIDFromSeed("default_3pairsPerWeek_" + userid);
            pt3ppw.patient_uid = userid;
            // Weekly template with three pairs: contexts 2 and 3 on day_week 2, contexts 6 and 7
            // on day_week 4, and contexts 4 and 5 on day_week 6.
            pt3ppw.plan_mode = 1;
            pt3ppw.plan_title = "一周测量三对血糖";
            pt3ppw.plan_type = 2;
            pt3ppw.remark = "用户默认计划：一周测量三对血糖";
            pt3ppw.is_delete = 1;
            p2.plan_template = pt3ppw;
            p2.plan = pt3ppw.uid;
            List<Plan_Detail> details2 = new LinkedList<>();
            Plan_Detail detail4 = new Plan_Detail();
            detail4.uid = DuidUtil.getUUIDFromSeed(pt3ppw.uid + 0);
            detail4.context = 2;
            detail4.day_week = 2;
            detail4.plan = pt3ppw.uid;
            detail4.plan_template = pt3ppw;
            detail4.types = "BloodGlucose";
            detail4.time = times[detail4.context];
            details2.add(detail4);

            Plan_Detail detail5 = new Plan_Detail();
            detail5.uid = DuidUtil.getUUIDFromSeed(pt3ppw.uid + 1);
            detail5.context = 3;
            detail5.day_week = 2;
            detail5.plan = pt3ppw.uid;
            detail5.plan_template = pt3ppw;
            detail5.types = "BloodGlucose";
            detail5.time = times[detail5.context];
            details2.add(detail5);

            Plan_Detail detail6 = new Plan_Detail();
            detail6.uid = DuidUtil.getUUIDFromSeed(pt3ppw.uid + 2);
            detail6.context = 6;
            detail6.day_week = 4;
            detail6.plan = pt3ppw.uid;
            detail6.plan_template = pt3ppw;
            detail6.types = "BloodGlucose";
            detail6.time = times[detail6.context];
            details2.add(detail6);

            Plan_Detail detail7 = new Plan_Detail();
            detail7.uid = DuidUtil.getUUIDFromSeed(pt3ppw.uid + 3);
            detail7.context = 7;
            detail7.day_week = 4;
            detail7.plan = pt3ppw.uid;
            detail7.plan_template = pt3ppw;
            detail7.types = "BloodGlucose";
            detail7.time = times[detail7.context];
            details2.add(detail7);

            Plan_Detail detail8 = new Plan_Detail();
            detail8.uid = DuidUtil.getUUIDFromSeed(pt3ppw.uid + 4);
            detail8.context = 4;
            detail8.day_week = 6;
            detail8.plan = pt3ppw.uid;
            detail8.plan_template = pt3ppw;
            detail8.types = "BloodGlucose";
            detail8.time = times[detail8.context];
            details2.add(detail8);

            Plan_Detail detail9 = new Plan_Detail();
            detail9.uid = DuidUtil.getUUIDFromSeed(pt3ppw.uid + 5);
            detail9.context = 5;
            detail9.day_week = 6;
            detail9.plan = pt3ppw.uid;
            detail9.plan_template = pt3ppw;
            detail9.types = "BloodGlucose";
            detail9.time = times[detail9.context];
            details2.add(detail9);

            pt3ppw.details = details2;

            //一天三次
            Plan_Whole p3 = new Plan_Whole();
            p3.uid = DuidUtil.getUUIDFromSeed("default_send_3perDay_" + Config.getUid());
            p3.patient_uid = Config.getUid();
            p3.cycle_count = -1;
            p3.cycle_type = 2;
            p3.execute_type = 3;//执行类型:暂停
            p3.interval = 1;
            Plan_Template pt3pd = new Plan_Template();
            pt3pd.uid = DuidUtil.getUUIDFromSeed("default_3perDay_" + userid);
            pt3pd.patient_uid = userid;
            // Despite the per-day title, this template is weekly (plan_mode 1) with 21 details,
            // three on each day_week from 0 to 6, cycling through context sets {2,4,5}, {2,6,7}
            // and {2,3,8}; day_week 0 uses {2,4,6}.
            pt3pd.plan_mode = 1;
            pt3pd.plan_title = "一天测量三次血糖";
            pt3pd.plan_type = 2;
            pt3pd.remark = "用户默认计划：一天测量三次血糖";
            pt3pd.is_delete = 1;
            p3.plan_template = pt3pd;
            p3.plan = pt3pd.uid;


            List<Plan_Detail> details3 = new LinkedList<>();
            Plan_Detail detail10 = new Plan_Detail();
            detail10.uid = DuidUtil.getUUIDFromSeed(pt3pd.uid + 0);
            detail10.context = 2;
            detail10.day_week = 1;
            detail10.plan = pt3pd.uid;
            detail10.plan_template = pt3pd;
            detail10.types = "BloodGlucose";
            detail10.time = times[detail10.context];
            details3.add(detail10);

            Plan_Detail detail11 = new Plan_Detail();
            detail11.uid = DuidUtil.getUUIDFromSeed(pt3pd.uid + 1);
            detail11.context = 4;
            detail11.day_week = 1;
            detail11.plan = pt3pd.uid;
            detail11.plan_template = pt3pd;
            detail11.types = "BloodGlucose";
            detail11.time = times[detail11.context];
            details3.add(detail11);

            Plan_Detail detail12 = new Plan_Detail();
            detail12.uid = DuidUtil.getUUIDFromSeed(pt3pd.uid + 2);
            detail12.context = 5;
            detail12.day_week = 1;
            detail12.plan = pt3pd.uid;
            detail12.plan_template = pt3pd;
            detail12.types = "BloodGlucose";
            detail12.time = times[detail12.context];
            details3.add(detail12);

            Plan_Detail detail13 = new Plan_Detail();
            detail13.uid = DuidUtil.getUUIDFromSeed(pt3pd.uid + 3);
            detail13.context = 2;
            detail13.day_week = 2;
            detail13.plan = pt3pd.uid;
            detail13.plan_template = pt3pd;
            detail13.types = "BloodGlucose";
            detail13.time = times[detail13.context];
            details3.add(detail13);

            Plan_Detail detail14 = new Plan_Detail();
            detail14.uid = DuidUtil.getUUIDFromSeed(pt3pd.uid + 4);
            detail14.context = 6;
            detail14.day_week = 2;
            detail14.plan = pt3pd.uid;
            detail14.plan_template = pt3pd;
            detail14.types = "BloodGlucose";
            detail14.time = times[detail14.context];
            details3.add(detail14);

            Plan_Detail detail15 = new Plan_Detail();
            detail15.uid = DuidUtil.getUUIDFromSeed(pt3pd.uid + 5);
            detail15.context = 7;
            detail15.day_week = 2;
            detail15.plan = pt3pd.uid;
            detail15.plan_template = pt3pd;
            detail15.types = "BloodGlucose";
            detail15.time = times[detail15.context];
            details3.add(detail15);

            Plan_Detail detail16 = new Plan_Detail();
            detail16.uid = DuidUtil.getUUIDFromSeed(pt3pd.uid + 6);
            detail16.context = 2;
            detail16.day_week = 3;
            detail16.plan = pt3pd.uid;
            detail16.plan_template = pt3pd;
            detail16.types = "BloodGlucose";
            detail16.time = times[detail16.context];
            details3.add(detail16);

            Plan_Detail detail17 = new Plan_Detail();
            detail17.uid = DuidUtil.getUUIDFromSeed(pt3pd.uid + 7);
            detail17.context = 3;
            detail17.day_week = 3;
            detail17.plan = pt3pd.uid;
            detail17.plan_template = pt3pd;
            detail17.types = "BloodGlucose";
            detail17.time = times[detail17.context];
            details3.add(detail17);

            Plan_Detail detail18 = new Plan_Detail();
            detail18.uid = DuidUtil.getUUIDFromSeed(pt3pd.uid + 8);
            detail18.context = 8;
            detail18.day_week = 3;
            detail18.plan = pt3pd.uid;
            detail18.plan_template = pt3pd;
            detail18.types = "BloodGlucose";
            detail18.time = times[detail18.context];
            details3.add(detail18);

            Plan_Detail detail19 = new Plan_Detail();
            detail19.uid = DuidUtil.getUUIDFromSeed(pt3pd.uid + 9);
            detail19.context = 2;
            detail19.day_week = 4;
            detail19.plan = pt3pd.uid;
            detail19.plan_template = pt3pd;
            detail19.types = "BloodGlucose";
            detail19.time = times[detail19.context];
            details3.add(detail19);

            Plan_Detail detail20 = new Plan_Detail();
            detail20.uid = DuidUtil.getUUIDFromSeed(pt3pd.uid + 10);
            detail20.context = 4;
            detail20.day_week = 4;
            detail20.plan = pt3pd.uid;
            detail20.plan_template = pt3pd;
            detail20.types = "BloodGlucose";
            detail20.time = times[detail20.context];
            details3.add(detail20);

            Plan_Detail detail21 = new Plan_Detail();
            detail21.uid = DuidUtil.getUUIDFromSeed(pt3pd.uid + 11);
            detail21.context = 5;
            detail21.day_week = 4;
            detail21.plan = pt3pd.uid;
            detail21.plan_template = pt3pd;
            detail21.types = "BloodGlucose";
            detail21.time = times[detail21.context];
            details3.add(detail21);

            Plan_Detail detail22 = new Plan_Detail();
            detail22.uid = DuidUtil.getUUIDFromSeed(pt3pd.uid + 12);
            detail22.context = 2;
            detail22.day_week = 5;
            detail22.plan = pt3pd.uid;
            detail22.plan_template = pt3pd;
            detail22.types = "BloodGlucose";
            detail22.time = times[detail22.context];
            details3.add(detail22);

            Plan_Detail detail23 = new Plan_Detail();
            detail23.uid = DuidUtil.getUUIDFromSeed(pt3pd.uid + 13);
            detail23.context = 6;
            detail23.day_week = 5;
            detail23.plan = pt3pd.uid;
            detail23.plan_template = pt3pd;
            detail23.types = "BloodGlucose";
            detail23.time = times[detail23.context];
            details3.add(detail23);

            Plan_Detail detail24 = new Plan_Detail();
            detail24.uid = DuidUtil.getUUIDFromSeed(pt3pd.uid + 14);
            detail24.context = 7;
            detail24.day_week = 5;
            detail24.plan = pt3pd.uid;
            detail24.plan_template = pt3pd;
            detail24.types = "BloodGlucose";
            detail24.time = times[detail24.context];
            details3.add(detail24);

            Plan_Detail detail25 = new Plan_Detail();
            detail25.uid = DuidUtil.getUUIDFromSeed(pt3pd.uid + 15);
            detail25.context = 2;
            detail25.day_week = 6;
            detail25.plan = pt3pd.uid;
            detail25.plan_template = pt3pd;
            detail25.types = "BloodGlucose";
            detail25.time = times[detail25.context];
            details3.add(detail25);

            Plan_Detail detail26 = new Plan_Detail();
            detail26.uid = DuidUtil.getUUIDFromSeed(pt3pd.uid + 16);
            detail26.context = 3;
            detail26.day_week = 6;
            detail26.plan = pt3pd.uid;
            detail26.plan_template = pt3pd;
            detail26.types = "BloodGlucose";
            detail26.time = times[detail26.context];
            details3.add(detail26);

            Plan_Detail detail27 = new Plan_Detail();
            detail27.uid = DuidUtil.getUUIDFromSeed(pt3pd.uid + 17);
            detail27.context = 8;
            detail27.day_week = 6;
            detail27.plan = pt3pd.uid;
            detail27.plan_template = pt3pd;
            detail27.types = "BloodGlucose";
            detail27.time = times[detail27.context];
            details3.add(detail27);

            Plan_Detail detail28 = new Plan_Detail();
            detail28.uid = DuidUtil.getUUIDFromSeed(pt3pd.uid + 18);
            detail28.context = 2;
            detail28.day_week = 0;
            detail28.plan = pt3pd.uid;
            detail28.plan_template = pt3pd;
            detail28.types = "BloodGlucose";
            detail28.time = times[detail28.context];
            details3.add(detail28);

            Plan_Detail detail29 = new Plan_Detail();
            detail29.uid = DuidUtil.getUUIDFromSeed(pt3pd.uid + 19);
            detail29.context = 4;
            detail29.day_week = 0;
            detail29.plan = pt3pd.uid;
            detail29.plan_template = pt3pd;
            detail29.types = "BloodGlucose";
            detail29.time = times[detail29.context];
            details3.add(detail29);

            Plan_Detail detail30 = new Plan_Detail();
            detail30.uid = DuidUtil.getUUIDFromSeed(pt3pd.uid + 20);
            detail30.context = 6;
            detail30.day_week = 0;
            detail30.plan = pt3pd.uid;
            detail30.plan_template = pt3pd;
            detail30.types = "BloodGlucose";
            detail30.time = times[detail30.context];
            details3.add(detail30);

            pt3pd.details = details3;


            //一天七次
            Plan_Whole p4 = new Plan_Whole();
            p4.uid = DuidUtil.getUUIDFromSeed("default_send_7perDay_" + Config.getUid());
            p4.patient_uid = Config.getUid();
            p4.cycle_count = -1;
            p4.cycle_type = 2;
            p4.execute_type = 3;//执行类型:暂停
            p4.interval = 1;
            Plan_Template pt7pd = new Plan_Template();
            pt7pd.uid = DuidUtil.getUUIDFromSeed("default_7perDay_" + userid);
            pt7pd.patient_uid = userid;
            // The only daily template (plan_mode 0). Its seven details cover contexts 2 through 8,
            // with no day_week, because daily generation ignores it.
            pt7pd.plan_mode = 0;
            pt7pd.plan_title = "一天测量七次血糖";
            pt7pd.plan_type = 2;
            pt7pd.remark = "用户默认计划：一天测量七次血糖";
            pt7pd.is_delete = 1;
            p4.plan_template = pt7pd;
            p4.plan = pt7pd.uid;

            List<Plan_Detail> details4 = new LinkedList<>();
            Plan_Detail detail31 = new Plan_Detail();
            detail31.uid = DuidUtil.getUUIDFromSeed(pt7pd.uid + 0);
            detail31.context = 2;
            detail31.plan = pt7pd.uid;
            detail31.plan_template = pt7pd;
            detail31.types = "BloodGlucose";
            detail31.time = times[detail31.context];
            details4.add(detail31);

            Plan_Detail detail32 = new Plan_Detail();
            detail32.uid = DuidUtil.getUUIDFromSeed(pt7pd.uid + 1);
            detail32.context = 3;
            detail32.plan = pt7pd.uid;
            detail32.plan_template = pt7pd;
            detail32.types = "BloodGlucose";
            detail32.time = times[detail32.context];
            details4.add(detail32);

            Plan_Detail detail33 = new Plan_Detail();
            detail33.uid = DuidUtil.getUUIDFromSeed(pt7pd.uid + 2);
            detail33.context = 4;
            detail33.plan = pt7pd.uid;
            detail33.plan_template = pt7pd;
            detail33.types = "BloodGlucose";
            detail33.time = times[detail33.context];
            details4.add(detail33);

            Plan_Detail detail34 = new Plan_Detail();
            detail34.uid = DuidUtil.getUUIDFromSeed(pt7pd.uid + 3);
            detail34.context = 5;
            detail34.plan = pt7pd.uid;
            detail34.plan_template = pt7pd;
            detail34.types = "BloodGlucose";
            detail34.time = times[detail34.context];
            details4.add(detail34);

            Plan_Detail detail35 = new Plan_Detail();
            detail35.uid = DuidUtil.getUUIDFromSeed(pt7pd.uid + 4);
            detail35.context = 6;
            detail35.plan = pt7pd.uid;
            detail35.plan_template = pt7pd;
            detail35.types = "BloodGlucose";
            detail35.time = times[detail35.context];
            details4.add(detail35);

            Plan_Detail detail36 = new Plan_Detail();
            detail36.uid = DuidUtil.getUUIDFromSeed(pt7pd.uid + 5);
            detail36.context = 7;
            detail36.plan = pt7pd.uid;
            detail36.plan_template = pt7pd;
            detail36.types = "BloodGlucose";
            detail36.time = times[detail36.context];
            details4.add(detail36);

            Plan_Detail detail37 = new Plan_Detail();
            detail37.uid = DuidUtil.getUUIDFromSeed(pt7pd.uid + 6);
            detail37.context = 8;
            detail37.plan = pt7pd.uid;
            detail37.plan_template = pt7pd;
            detail37.types = "BloodGlucose";
            detail37.time = times[detail37.context];
            details4.add(detail37);

            pt7pd.details = details4;

            // Each save is independent. An existing template is skipped, and an existing plan row
            // is updated, so calling this again keeps the stored details.
            savePlanToDB(p1, context);
            savePlanToDB(p2, context);
            savePlanToDB(p3, context);
            savePlanToDB(p4, context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers alarms for every running plan of the current user. The loop sits inside the try,
     * so a SQLException from one plan leaves the following plans without alarms.
     */
    public static void startAlarms(Context context) {
        List<Plan_Whole> wholes = new LinkedList<>();
        try {
            wholes = Config.getDatabaseHelper(context).getPlanWholeDao().queryBuilder()
                    .where()
                    .eq("patient_uid", Config.getUid())
                    .and()
                    .eq("execute_type", 0)
                    .query();
            for (Plan_Whole plan : wholes
                    ) {
                AlarmUtil.startAlarmOfPlan(context, plan, Config.getUid());
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels the alarms of every running plan of the current user and clears isAlarmSet, so the
     * next initPlanAndEvent registers them again. Alarms of paused plans are not touched.
     */
    public static void stopAlarms(Context context) {
        List<Plan_Whole> wholes = new LinkedList<>();
        try {
            wholes = Config.getDatabaseHelper(context).getPlanWholeDao().queryBuilder()
                    .where()
                    .eq("patient_uid", Config.getUid())
                    .and()
                    .eq("execute_type", 0)
                    .query();
            for (Plan_Whole plan : wholes
                    ) {
                AlarmUtil.cancelAlarm(context, plan);
            }

            UserLocalInfo u = Config.getDatabaseHelper(context).getUserLocalInfoDao().queryForId(Config.getUid());
            u.isAlarmSet = false;
            Config.getDatabaseHelper(context).getUserLocalInfoDao().update(u);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes a plan from the bottom up: doses, details, template, then the plan row. It then
     * calls stopPlanWhole on the in-memory object to remove undone events from today on, the
     * generation history and the alarms. A SQLException goes to the caller, possibly after some
     * rows are already gone.
     */
    public static void delPlanWhole(Plan_Whole plan, Context context) throws SQLException {


        if (plan.plan_template != null) {
            if (plan.plan_template.details != null) {
                for (Plan_Detail d : plan.plan_template.details
                        ) {
                    if (d.medicines != null) {
                        Config.getDatabaseHelper(context).getMedicineDoseDao().delete(d.medicines);
                    }
                }
                Config.getDatabaseHelper(context).getPlanDetailDao().delete(plan.plan_template.details);
            }
            Config.getDatabaseHelper(context).getPlanTemplateDao().delete(plan.plan_template);
        }
        Config.getDatabaseHelper(context).getPlanWholeDao().delete(plan);
        AlarmUtil.stopPlanWhole(plan, context);
    }

    /**
     * Activates a plan. Random plans with no stored details for their fixed id are handed to
     * UpdateRandomPlanService, and nothing else is done here. Any other plan gets alarms if none
     * are stored yet, events for the selected date that are not already present, and a
     * PlanGenHistory row for that date.
     */
    public static void startPlanWhole(Plan_Whole plan, Context context) {
        boolean isPlanComplete = true;
        Log.d("plan", "startPlanWhole() " + new Gson().toJson(plan));

        if (Plan_Whole.isPlanRandom(plan)) {
            Log.d("plan", "DownloadPlanService.OnReceivedData；随机计划");
            boolean isToPull = true;
            try {
                // Without a fixed_uid there is nothing to look up, so the details are always
                // requested.
                if (plan.fixed_uid == null) {
                    isToPull = true;
                } else {
                    Log.d("plan", "随机模板detail个数=" + plan.plan_template.details.size());
                    QueryBuilder qb = Config.getDatabaseHelper(context).getPlanDetailDao().queryBuilder();
                    qb.where().eq("plan", plan.plan_template.uid).and().eq("fixed", plan.getFixedID());
                    Log.d("plan", "随机模板detail个数=" + qb.query().size());
                    // Details count as present when at least one Plan_Detail row has this template
                    // and fixed id. A SQLException leaves isToPull true, so the service is
                    // started.
                    if (qb.query().size() > 0) {
                        isToPull = false;
                    } else {
                        isToPull = true;
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            if (isToPull) {
                Log.d("plan", "startPlanWhole()；随机计划 需要拉取详情");
                Intent intent = new Intent(context, UpdateRandomPlanService.class);
                intent.putExtra("planId", plan.uid);
                if (plan.fixed_uid != null) {
                    intent.putExtra("fixed_uid", plan.getFixedID());
                }
                context.startService(intent);
                isPlanComplete = false;
            }
        }
        if (isPlanComplete) {
            try {
                List<AlarmItem> alarms = Config.getDatabaseHelper(context).getAlarmItemDao().queryForEq("planId", plan.uid);
                // Alarms are created only when none are stored for this plan id, which keeps a
                // restart from registering a second set.
                if (alarms.size() <= 0) {
                    Log.d("plan", "没有之前的提醒，需要增加");
                    AlarmUtil.startAlarmOfPlan(context, plan, Config.getUid());
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }

            List<EventZion> events = genEventFromPlan(plan, Config.getSelectedDate().getTimeInMillis());
            Log.d("plan", "生成了事件个数 = " + events.size());
            for (EventZion event : events
                    ) {
                if (!isThisEventInDatabase(context, event)) {
                    AlarmUtil.saveEventToDB(event, context);
                } else {
                    Log.d("plan", "已经存在了");
                }
            }
            PlanGenHistory gens = new PlanGenHistory();
            gens.uid = Config.getUid();
            gens.plan_uid = plan.uid;
            // The history date is the selected date's exact timestamp, the same key
            // saveEventsOfDay writes, so a later pass for that date skips this plan.
            gens.date = Config.getSelectedDate().getTimeInMillis();

            try {
                Config.getDatabaseHelper(context).getPlanGenHistoryDao().createOrUpdate(gens);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            Config.notifyEventsChanged();
        }
    }


    /**
     * Deactivates a plan's schedule. It deletes the plan's undone events due from today's midnight
     * on, with their doses and emotion. It then notifies listeners, removes all of the plan's
     * PlanGenHistory rows for the current user, and cancels and deletes its alarms. Done events
     * and earlier events stay.
     */
    public static void stopPlanWhole(Plan_Whole plan, Context context) throws SQLException {
        DatabaseOpenHelperZion databaseHelper = Config.getDatabaseHelper(context);
        Calendar cal = Calendar.getInstance();
        // The bound is a zero-padded "yyyy-MM-dd 00:00:00" string. Comparing it with ge against
        // the string dueTime column therefore orders the same way as the dates do. Rows whose
        // dueTime string is null do not match.
        String s = String.format("%4d-%02d-%02d 00:00:00", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
        //删除后面的Event
        QueryBuilder<EventContent, Integer> contentQB = databaseHelper.getEventContentDao().queryBuilder();
        contentQB.where().eq("isDone", false).and().ge("dueTime", s);

        List<EventZion> eventsUndone = databaseHelper.getEventZionDao().queryBuilder().join(contentQB)
                .where()
                .eq("planId", plan.uid)
                .query();
        for (EventZion e : eventsUndone
                ) {


            if (e.content.medicine != null) {
                databaseHelper.getMedicineDoseDao().delete(e.content.medicine);
            }
            if (e.content.emotion != null) {
                databaseHelper.getEmotionDao().delete(e.content.emotion);
            }
            databaseHelper.getEventContentDao().delete(e.content);


            databaseHelper.getEventZionDao().delete(e);

        }

        Config.notifyEventsChanged();

        // Clearing the history lets a later start of this plan generate events again for days
        // already processed.
        List<PlanGenHistory> gs = Config.getDatabaseHelper(context).getPlanGenHistoryDao().queryBuilder().where().eq("uid", Config.getUid()).and().eq("plan_uid", plan.uid).query();
        Config.getDatabaseHelper(context).getPlanGenHistoryDao().delete(gs);

        //删除alarm
        AlarmUtil.cancelAlarm(context, plan);
    }


    @TargetApi(16)
    public static void showAlert(Context context, String title, String contentText) {

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context);
        Notification notification = builder
                .setContentTitle(title)
                .setContentText(contentText)
                .setSmallIcon(R.drawable.ic_launcher)
                .build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
        notification.ledARGB = 0xFFFF0000;
        notification.ledOnMS = 3000;
        nm.notify(0, notification);

    }

    /**
     * Stores a measurement goal for the current user. An existing goal with the same tag, and the
     * same subtitle when one is given, gets only its highest and lowest values updated. Otherwise
     * the passed object is saved as is.
     */
    public static void saveOrUpdateExamineGoal(Context context, ExamineGoal goal) {
        Log.d("goal", "保存或 更新=" + new Gson().toJson(goal));
        try {
            QueryBuilder<ExamineGoal, Integer> qb = Config.getDatabaseHelper(context).getExamineGoalDao().queryBuilder();
            ExamineGoal t;
            // The literal text "null" counts as no subtitle. For example, a goal with subtitle
            // "null" is matched by tag alone.
            if (goal.subtitle != null && !goal.subtitle.equalsIgnoreCase("null")) {
                t = qb.where().eq("uid", Config.getUid()).and()
                        .eq("tag", goal.tag)
                        .and()
                        .eq("subtitle", goal.subtitle).queryForFirst();
            } else {
                t = qb.where().eq("uid", Config.getUid()).and()
                        .eq("tag", goal.tag).queryForFirst();
            }
            if (t != null) {
                //需要更新
                t.highest_value = goal.highest_value;
                t.lowest_value = goal.lowest_value;

                Config.getDatabaseHelper(context).getExamineGoalDao().update(t);
            } else {
                // createOrUpdate follows the object's own id, so a goal whose id is already stored
                // replaces that row.
                Config.getDatabaseHelper(context).getExamineGoalDao().createOrUpdate(goal);
            }


        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns true when events must not be generated for the plan at time. For random plans
     * (plan_type 3) that covers days before today and days too far ahead. For every plan it covers
     * a PlanGenHistory row for exactly this timestamp. A SQLException gives false, so generation
     * proceeds.
     */
    public static boolean isPlanGenEventAtTime(Context context, Plan_Whole plan, long time) {
        boolean rlt = true;
        try {
            // now is today's local midnight taken from the device clock, not from the selected
            // date.
            Calendar now = Calendar.getInstance();
            now.set(Calendar.HOUR_OF_DAY, 0);
            now.set(Calendar.MINUTE, 0);
            now.set(Calendar.SECOND, 0);
            now.set(Calendar.MILLISECOND, 0);
            Calendar timeCal = Calendar.getInstance();
            timeCal.setTimeInMillis(time);

            if (plan.plan_template.plan_type == 3) {
                // Only an interval above 1 is used; null, 0 and 1 all count as 1.
                int interval = 1;
                if (plan.interval != null && plan.interval > 1) {
                    interval = plan.interval;
                }

                switch (plan.plan_template.plan_mode) {
                    case 0://每天
                        // Whole days since today's midnight are compared. With interval 1 and today the
                        // 10th, a time on the 12th differs by 2 > 1 and is skipped, while the 11th
                        // is kept.
                        if (((time - now.getTimeInMillis()) / AlarmManager.INTERVAL_DAY > interval) || timeCal.before(now)
                                ) {
                            return true;
                        }
                        break;
                    case 1:
                        // Weekly random plans allow up to interval × 7 whole days ahead. Integer
                        // division truncates, so 7.9 days counts as 7.
                        if (((time - now.getTimeInMillis()) / AlarmManager.INTERVAL_DAY > interval * 7) || timeCal.before(now)
                                ) {
                            return true;
                        }
                        break;
                    case 2:
                        // Months are compared as year × 12 + month. With today in March and
                        // interval 1, an April time gives 1 and is kept, while a May time gives 2
                        // and is skipped.
                        if ((timeCal.get(Calendar.YEAR) * 12 + timeCal.get(Calendar.MONTH) - now.get(Calendar.YEAR) * 12 - now.get(Calendar.MONTH) > interval) || timeCal.before(now)
                                ) {
                            return true;
                        }
                        break;

                    case 4:
                        // Yearly random plans allow up to interval years ahead by calendar year
                        // number.
                        if ((timeCal.get(Calendar.YEAR) - now.get(Calendar.YEAR) > interval) || timeCal.before(now)
                                ) {
                            return true;
                        }
                        break;
                }
            }


            PlanGenHistory genHistory = Config.getDatabaseHelper(context).getPlanGenHistoryDao().queryBuilder().
                    where().
                    eq("uid", Config.getUid())
                    .and()
                    .eq("plan_uid", plan.uid)
                    .and()
                    .eq("date", time)
                    .queryForFirst();
            if (genHistory != null) {
                rlt = true;
            } else {
                rlt = false;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            rlt = false;
        }
        return rlt;
    }

    /**
     * Brings the schema in line with Config.getVersionCode(), using the single DbVersion row with
     * id 1. An older stored version runs onUpgrade with the old and new numbers, then the
     * version-specific cleanups, then saves the new number. A missing row is created with the
     * current number and no upgrade. A SQLException triggers onUpgrade from version 0 and clears
     * SharedPreferences.
     */
    public static void updateDb(Context context) {
        try {
            DbVersion db = Config.getDatabaseHelper(context).getDbVersionDao().queryForId(1);
            Log.d("db", "老版本 = " + (db != null ? db.version : "null") + " 当前版本 = " + Config.getVersionCode());
            if (db != null && db.version < Config.getVersionCode()) {
                Log.d("db", "不是最新数据库，更新" + db.version + " " + Config.getVersionCode());
                Config.getDatabaseHelper(context).onUpgrade(Config.getDatabaseHelper(context).getWritableDatabase(), Config.getDatabaseHelper(context).getConnectionSource(), db.version, Config.getVersionCode());
                // For version code 5 only, local food and picture reports are wiped and downloaded
                // again, and SharedPreferences are cleared.
                if (Config.getVersionCode() == 5) {
                    Config.getDatabaseHelper(context).getFoodContentDao().delete(Config.getDatabaseHelper(context).getFoodContentDao().queryForAll());
                    Config.getDatabaseHelper(context).getCheckPicReportDao().delete(Config.getDatabaseHelper(context).getCheckPicReportDao().queryForAll());
                    new DownloadExamineReportWork(context).go(-1, -1);
                    new DownloadDietReportWork(context).go(-1, -1);
                    Config.SP.edit().clear().commit();
                }
                // For upgrades from below 13 while logged in, the doctor uid is taken from the
                // first stored DoctorInfo. Without one, the user is logged out and sent back to
                // log in.
                if (db.version < 13 && Config.getIsLogOn()) {
                    List<DoctorInfo> doctors = Config.getDatabaseHelper(context).getDoctorInfoDao().queryForEq("uid", Config.getUid());
                    if (doctors.size() > 0) {
                        Config.setDoctorUid(doctors.get(0).doctor_id);
                    } else {
                        Config.logoutAndLogin(context);
                    }
                }
                // The new version is written last, so an exception in the steps above leaves the
                // old number stored and goes to the SQLException handler.
                DbVersion d = new DbVersion();
                d.id = 1;
                d.version = Config.getVersionCode();
                Config.getDatabaseHelper(context).getDbVersionDao().createOrUpdate(d);
            } else {
                if (db == null) {
                    DbVersion d = new DbVersion();
                    d.id = 1;
                    d.version = Config.getVersionCode();
                    Config.getDatabaseHelper(context).getDbVersionDao().create(d);
                    Log.d("db", "已经是最新数据库");
                }
            }
        } catch (SQLException e1) {
            Log.d("db", "更新数据库异常，暴力更新");
            // Upgrading from 0 lets the helper rebuild from scratch. create then fails if a
            // version row already exists, and that failure is only printed.
            Config.getDatabaseHelper(context).onUpgrade(Config.getDatabaseHelper(context).getWritableDatabase(), Config.getDatabaseHelper(context).getConnectionSource(), 0, Config.getVersionCode());
            DbVersion d = new DbVersion();
            d.id = 1;
            d.version = Config.getVersionCode();
            try {
                Config.getDatabaseHelper(context).getDbVersionDao().create(d);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            Config.SP.edit().clear().commit();
            e1.printStackTrace();
        }
    }

    /**
     * Combines several plans into one weekly glucose plan by OR-ing their 7×8 weekday-by-context
     * matrices. An empty collection gives null, and a single plan is returned unchanged. Every
     * detail of each template is mapped, whatever its types, because getPlanMatrix does not look
     * at types.
     */
    public static Plan_Whole mergePlans(Collection<Plan_Whole> plans) {
        boolean[][] totalBitMatrix = new boolean[7][8];
        Plan_Whole whole;
        if (plans.size() == 0) {
            whole = null;
        } else if (plans.size() == 1) {
            Plan_Whole[] planWholes = plans.toArray(new Plan_Whole[1]);
            whole = planWholes[0];
        } else {
            for (Plan_Whole p : plans
                    ) {
                // Each plan's template is turned into its matrix first, and a set cell stays set
                // once any plan marks it.
                boolean[][] t = getPlanMatrix(p.plan_template);
                for (int i = 0; i < totalBitMatrix.length; i++) {
                    for (int j = 0; j < totalBitMatrix[i].length; j++) {
                        totalBitMatrix[i][j] = totalBitMatrix[i][j] | t[i][j];
                    }
                }
            }
            // The merged plan is built from the matrix alone, so intervals, start dates and clock
            // times of the inputs are not carried over.
            whole = getPlanFromBitMatrix(totalBitMatrix);

        }
        return whole;
    }

    /**
     * Maps a template to a 7×8 matrix. Rows are weekdays, with day_week 1 in row 0 and day_week 0
     * in row 6. Columns are contexts, where codes 0, 1 and 2 share column 0 and codes 3 to 9 use
     * columns 1 to 7. A daily template marks its contexts in all seven rows. For example, day_week
     * 4 with context 6 sets row 3, column 4.
     */
    public static boolean[][] getPlanMatrix(Plan_Template plan) {
        boolean[][] bitMap = new boolean[7][8];
        int[] contextToColumnIndex = new int[]{0, 0, 0, 1, 2, 3, 4, 5, 6, 7};
        int[] dayWeekToRowIndex = new int[]{6, 0, 1, 2, 3, 4, 5};
        Log.i("AlarmUtil", "plan:" + new Gson().toJson(plan));
        if (plan.plan_mode == 0) {
            for (Plan_Detail detail : plan.details
                    ) {
                for (int i1 = 0; i1 < bitMap.length; i1++) {
                    bitMap[i1][contextToColumnIndex[detail.context]] = true;
                }
            }
        } else {
            for (Plan_Detail detail : plan.details
                    ) {
                bitMap[dayWeekToRowIndex[detail.day_week]][contextToColumnIndex[detail.context]] = true;
            }
        }
        return bitMap;
    }

    /**
     * Inverse of getPlanMatrix. Each set cell becomes a BloodGlucose detail with no clock time, on
     * a new running-mode weekly template with interval 1, starting at today's midnight. Column 0
     * comes back as context 1, so a detail that entered with context 2 leaves with context 1. Row
     * 3, column 4 gives day_week 4 and context 6.
     */
    public static Plan_Whole getPlanFromBitMatrix(boolean[][] bitMatrix) {
        int[] columnIndexToContext = new int[]{1, 3, 4, 5, 6, 7, 8, 9};
        int[] rowIndexToDayWeek = new int[]{1, 2, 3, 4, 5, 6, 0};

        Plan_Whole plan = new Plan_Whole();
        plan.cycle_type = 2;
        plan.cycle_count = -1;
        plan.uid = DuidUtil.getDuid();
        plan.patient_uid = Config.getUid();
        // execute_type is not set here, and the caller decides how the plan is opened.
        plan.interval = 1;
        java.util.Calendar start_time = Calendar.getInstance();
        start_time.set(Calendar.HOUR_OF_DAY, 0);
        start_time.set(Calendar.MINUTE, 0);
        start_time.set(Calendar.SECOND, 0);
        start_time.set(Calendar.MILLISECOND, 0);
        plan.setStart_time_long(start_time.getTimeInMillis());
        Plan_Template plan_template = new Plan_Template();
        plan_template.uid = DuidUtil.getDuid();
        plan_template.is_delete = 1;
        plan_template.patient_uid = Config.getUid();
        plan_template.plan_mode = 1;
        plan_template.plan_title = "个人模板：测量血糖";
        plan_template.plan_type = 2;
        plan_template.remark = "个人模板";

        plan.plan_template = plan_template;
        plan.plan = plan_template.uid;

        List<Plan_Detail> details = new LinkedList<>();
        plan_template.details = details;
        for (int i = 0; i < bitMatrix.length; i++) {
            for (int j = 0; j < bitMatrix[i].length; j++) {
                if (bitMatrix[i][j]) {
                    Plan_Detail detail = new Plan_Detail();
                    detail.uid = DuidUtil.getDuid();
                    detail.day_week = rowIndexToDayWeek[i];
                    detail.context = columnIndexToContext[j];
                    detail.plan_template = plan_template;
                    detail.plan = plan_template.uid;
                    detail.types = "BloodGlucose";
                    details.add(detail);
                }
            }
        }
        return plan;
    }

    /**
     * When the current user has more than one running plan with a BloodGlucose detail, they are
     * merged into a single new plan. Each old plan is stopped, paused (execute_type 3), saved and
     * handed to DataExchangeUtil.stopPlanAndUpload. The merged plan is then saved and opened
     * through DataExchangeUtil, and plan listeners are notified.
     */
    public static void mergePlanFromDb(final Context context) {
        try {
            QueryBuilder<Plan_Whole, String> qb = Config.getDatabaseHelper(context).getPlanWholeDao().queryBuilder();
            qb.where().eq("execute_type", 0).and().eq("patient_uid", Config.getUid());
            qb.distinct();
            QueryBuilder<Plan_Template, String> qb1 = Config.getDatabaseHelper(context).getPlanTemplateDao().queryBuilder();
            QueryBuilder<Plan_Detail, String> qb2 = Config.getDatabaseHelper(context).getPlanDetailDao().queryBuilder();
            qb2.where().eq("types", "BloodGlucose");
            // distinct() keeps one Plan_Whole per plan even when several of its details are
            // glucose details.
            Collection<Plan_Whole> diabetePlans = qb.join(qb1.join(qb2)).query();
            Log.d("mergeplan", "个数=" + diabetePlans.size());
            if (diabetePlans != null && diabetePlans.size() > 1) {
                Plan_Whole mergedPlan = AlarmUtil.mergePlans(diabetePlans);
                for (Plan_Whole p : diabetePlans
                        ) {
                    // stopPlanWhole runs before the merged plan opens, so its undone events and
                    // alarms are gone first. A SQLException here ends the merge partway through.
                    AlarmUtil.stopPlanWhole(p, context);
                    p.execute_type = 3;
                    Config.getDatabaseHelper(context).getPlanWholeDao().update(p);
                    DataExchangeUtil.stopPlanAndUpload(context, p);
                }
                DataExchangeUtil.saveAndOpenNewPlan(context, mergedPlan);
                Config.notifyPlansChanged();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }


    }

    /**
     * Called after a context's clock time changes. For each running plan with a glucose detail in
     * that context, it moves the user's undone type 21 events with that measure_time to the
     * context's current time, keeping their date. It then rebuilds the plan's alarms. Listeners
     * are notified once at the end, even after an error.
     */
    public static void updateDiabeteContextTime(int context) {
        try {
            Dao<Plan_Whole, String> planWholeDao = Config.getDatabaseHelper(Config.getApplicationContext()).getPlanWholeDao();
            Dao<Plan_Template, String> planTemplateDao = Config.getDatabaseHelper(Config.getApplicationContext()).getPlanTemplateDao();
            Dao<Plan_Detail, String> planDetailDao = Config.getDatabaseHelper(Config.getApplicationContext()).getPlanDetailDao();
            Dao<EventZion, String> eventZionDao = Config.getDatabaseHelper(Config.getApplicationContext()).getEventZionDao();
            Dao<EventContent, Integer> eventContentDao = Config.getDatabaseHelper(Config.getApplicationContext()).getEventContentDao();

            QueryBuilder<Plan_Whole, String> qb = planWholeDao.queryBuilder();
            qb.where().eq("patient_uid", Config.getUid()).and().eq("execute_type", 0);
            qb.distinct();
            QueryBuilder<Plan_Template, String> qb1 = planTemplateDao.queryBuilder();
            QueryBuilder<Plan_Detail, String> qb2 = planDetailDao.queryBuilder();
            qb2.where().eq("types", "BloodGlucose").and().eq("context", context);
            Collection<Plan_Whole> plans = qb.join(qb1.join(qb2)).query();

            for (Plan_Whole plan : plans
                    ) {
                QueryBuilder<EventZion, String> qbe = eventZionDao.queryBuilder();
                qbe.where()
                        .eq("uid", Config.getUid())
                        .and()
                        .eq("type", 21)
                        .and()
                        .eq("isDeleted", false);
                QueryBuilder<EventContent, Integer> qbc = eventContentDao.queryBuilder();
                qbc.where()
                        .eq("isDone", false)
                        .and()
                        .eq("measure_time", context);
                // The event query is not limited to the plan. With two matching plans, the same
                // events are rewritten twice, to the same value.
                Collection<EventZion> events = qbe.join(qbc).query();
                for (EventZion event : events
                        ) {
                    // The new time comes from TimePoint.getContextTime, so it reflects the changed
                    // setting. Only hour and minute change; seconds stay as stored.
                    int h = TimePoint.getHourFromHHMM(TimePoint.getContextTime(event.content.measure_time));
                    int m = TimePoint.getMinuteFromHHMM(TimePoint.getContextTime(event.content.measure_time));
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(event.content.getDueTimeLong());
                    cal.set(Calendar.HOUR_OF_DAY, h);
                    cal.set(Calendar.MINUTE, m);
                    event.content.setDueTimeLong(cal.getTimeInMillis());
                    eventContentDao.update(event.content);
                }
                //更新闹铃
                Log.d("timePoint", "1 = " + Config.getDatabaseHelper(Config.getApplicationContext()).getAlarmItemDao().queryForAll().size());
                // Cancelling deletes the stored alarms, and startAlarmOfPlan then creates them
                // from the template with the new time.
                cancelAlarm(Config.getApplicationContext(), plan);
                Log.d("timePoint", "2 = " + Config.getDatabaseHelper(Config.getApplicationContext()).getAlarmItemDao().queryForAll().size());
                startAlarmOfPlan(Config.getApplicationContext(), plan, Config.getUid());
                Log.d("timePoint", "3 = " + Config.getDatabaseHelper(Config.getApplicationContext()).getAlarmItemDao().queryForAll().size());
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        Config.notifyEventsChanged();
    }

    /**
     * Called after a daily schedule point changes. For each running plan with a Medicine or
     * Insulin detail on that schedule, it moves every undone, non-deleted event of the plan to the
     * schedule time shifted by the plan's offset, then rebuilds the plan's alarms. Any exception
     * ends it silently, and no change notification is sent.
     */
    public static void updateTreatmentDailyScheduleTime(int daily_schedule) {
        try {
            Dao<Plan_Whole, String> planWholeDao = Config.getDatabaseHelper(Config.getApplicationContext()).getPlanWholeDao();
            Dao<Plan_Template, String> planTemplateDao = Config.getDatabaseHelper(Config.getApplicationContext()).getPlanTemplateDao();
            Dao<Plan_Detail, String> planDetailDao = Config.getDatabaseHelper(Config.getApplicationContext()).getPlanDetailDao();

            QueryBuilder<Plan_Whole, String> qb = planWholeDao.queryBuilder();
            qb.where().eq("patient_uid", Config.getUid()).and().eq("execute_type", 0);
            qb.distinct();
            QueryBuilder<Plan_Template, String> qb1 = planTemplateDao.queryBuilder();
            QueryBuilder<Plan_Detail, String> qb2 = planDetailDao.queryBuilder();
            qb2.where()
                    .in("types", "Medicine", "Insulin")
                    .and()
                    .eq("daily_schedule", daily_schedule);
            Collection<Plan_Whole> plans = qb.join(qb1.join(qb2)).query();
            for (Plan_Whole plan : plans
                    ) {
                Dao<EventZion, String> eventZionDao = Config.getDatabaseHelper(Config.getApplicationContext()).getEventZionDao();
                Dao<EventContent, Integer> eventContentDao = Config.getDatabaseHelper(Config.getApplicationContext()).getEventContentDao();
                QueryBuilder<EventZion, String> qbe = eventZionDao.queryBuilder();
                qbe.where()
                        .eq("uid", Config.getUid())
                        .and()
                        .eq("planId", plan.uid)
                        .and()
                        .eq("isDeleted", false);
                QueryBuilder<EventContent, Integer> qbc = eventContentDao.queryBuilder();
                qbc.where()
                        .eq("isDone", false);
                Collection<EventZion> events = qbe.join(qbc).query();
                // The time is computed once per plan. Example: a schedule point of "07:00" with an
                // offset passes through TimePoint.getTimeStringFromOffset, and its hour and minute
                // replace those of each event's due time.
                String tTime = TimePoint.getTimeStringFromOffset(TimePoint.getTimePointString(daily_schedule), Plan_Whole.getTimeOffset(plan));
                // Every undone event of the plan is moved, including events of other types in the
                // same plan.
                for (EventZion event : events
                        ) {
                    int h = TimePoint.getHourFromHHMM(tTime);
                    int m = TimePoint.getMinuteFromHHMM(tTime);
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(event.content.getDueTimeLong());
                    cal.set(Calendar.HOUR_OF_DAY, h);
                    cal.set(Calendar.MINUTE, m);
                    event.content.setDueTimeLong(cal.getTimeInMillis());
                    eventContentDao.update(event.content);
                }
                //更新闹铃
                Log.d("timePoint", "1 = " + Config.getDatabaseHelper(Config.getApplicationContext()).getAlarmItemDao().queryForAll().size());
                cancelAlarm(Config.getApplicationContext(), plan);
                Log.d("timePoint", "2 = " + Config.getDatabaseHelper(Config.getApplicationContext()).getAlarmItemDao().queryForAll().size());
                startAlarmOfPlan(Config.getApplicationContext(), plan, Config.getUid());
                Log.d("timePoint", "3 = " + Config.getDatabaseHelper(Config.getApplicationContext()).getAlarmItemDao().queryForAll().size());
            }

        } catch (Exception e) {
        }

    }

    /**
     * Inserts the medicine or replaces the row with the same id. Errors are only printed.
     */
    public static void saveMedicineToDB(Context context, Medicine medicine) {
        try {
            Config.getDatabaseHelper(context).getMedicineDao().createOrUpdate(medicine);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Updates an existing medicine row. If nothing matches, nothing is written.
     */
    public static void updateMedicineToDB(Context context, Medicine medicine) {
        try {
            Config.getDatabaseHelper(context).getMedicineDao().update(medicine);
        } catch (SQLException e) {
            e.printStackTrace();
        }


    }

    /**
     * Deletes a medicine row. On failure it shows a toast through UiHelper, so it expects a thread
     * where that is allowed.
     */
    public static void deleteMedicineToDB(Context context, Medicine medicine) {
        try {
            Config.getDatabaseHelper(context).getMedicineDao().delete(medicine);
        } catch (SQLException e) {
            UiHelper.toast(context, "数据库删除异常");
        }


    }


    /**
     * Returns the non-deleted meals of userid eaten in the local day of time, in ascending eating
     * time. A SQLException is logged without a stack trace and gives an empty list.
     */
    public static List<Meal> getMealFromDB(Context context, String userid, long time) {
        List<Meal> meals = new LinkedList<>();
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(time);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            long low = cal.getTimeInMillis();
            cal.add(Calendar.DAY_OF_YEAR, 1);
            long high = cal.getTimeInMillis();
            String left = String.format("%4d-%02d-%02d", cal.get(Calendar.YEAR), (cal.get(Calendar.MONTH) + 1), cal.get(Calendar.DAY_OF_MONTH));


            QueryBuilder<Meal, String> qb = Config.getDatabaseHelper(context).getMealDao().queryBuilder();
            qb.where()
                    .eq("isDeleted", false)
                    .and()
                    .ge("eat_time_long", low)
                    .and()
                    .lt("eat_time_long", high)
                    .and()
                    .eq("uid", userid);
            qb.orderBy("eat_time_long", true);

            meals = qb.query();


        } catch (SQLException e) {
            Log.d("newmeal", "get new meal error");
        }
        return meals;
    }

    /**
     * Range version for the current user, low included and high excluded. Unlike the day version,
     * it orders newest first.
     */
    public static List<Meal> getMealFromDB(Context context, long low, long high) {
        List<Meal> meals = new LinkedList<>();
        try {
            QueryBuilder<Meal, String> qb = Config.getDatabaseHelper(context).getMealDao().queryBuilder();
            qb.where()
                    .eq("isDeleted", false)
                    .and()
                    .ge("eat_time_long", low)
                    .and()
                    .lt("eat_time_long", high)
                    .and()
                    .eq("uid", Config.getUid());

            qb.orderBy("eat_time_long", false);
            meals = qb.query();


        } catch (SQLException e) {
            Log.d("newmeal", "get new meal error");
        }
        return meals;
    }

    /**
     * Lab reports of the day containing time. The range runs from TimeUtil.getStartOfADay to one
     * calendar day later, and only done reports are kept. The delegate filters on Config.getUid(),
     * not on userid.
     */
    public static List<LabReport> getLabReportFromDB(Context context, String userid, long time) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        long start = TimeUtil.getStartOfADay(calendar);
        calendar.setTimeInMillis(start);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        long end = calendar.getTimeInMillis();
        return getLabReportFromDB(context, userid, start, end, true);

    }

    public static List<LabReport> getLabReportFromDB(Context context, String userid, long low, long high, boolean isDone) {
        List<LabReport> reports = new LinkedList<>();
        try {
            QueryBuilder<LabReport, String> qb = Config.getDatabaseHelper(context).getLabReportDao().queryBuilder();

            // between includes both ends, so a report dated exactly at the next midnight appears
            // in both days.
            qb.where().
                    eq("uid",Config.getUid())
                    .and()
                    .between("done_dateLong", low, high)
                    .and()
                    .eq("isDone", isDone);

            qb.orderBy("done_dateLong", true);
            reports = qb.query();

        } catch (SQLException e) {
            Log.d("labcheck", "get new labReport error");
        }
        return reports;
    }

    /**
     * Saves a meal on a new background thread and returns at once, so two calls for one meal may
     * interleave. Missing nutrient values become 0 before their ValueUnit rows are written. The
     * meal row is written after them, and its items after that, each linked back to the meal.
     */
    public static void saveOrUpdateMeal(final Meal meal) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (meal.carb.value == null) {
                        meal.carb.value = 0F;
                    }
                    Config.getDatabaseHelper(Config.getApplicationContext()).getValueUnitDao().createOrUpdate(meal.carb);
                    if (meal.energy.value == null) {
                        meal.energy.value = 0F;
                    }
                    Config.getDatabaseHelper(Config.getApplicationContext()).getValueUnitDao().createOrUpdate(meal.energy);
                    if (meal.fiber.value == null) {
                        meal.fiber.value = 0F;
                    }
                    Config.getDatabaseHelper(Config.getApplicationContext()).getValueUnitDao().createOrUpdate(meal.fiber);
                    if (meal.protein.value == null) {
                        meal.protein.value = 0F;
                    }
                    Config.getDatabaseHelper(Config.getApplicationContext()).getValueUnitDao().createOrUpdate(meal.protein);
                    if (meal.fat.value == null) {
                        meal.fat.value = 0F;
                    }
                    Config.getDatabaseHelper(Config.getApplicationContext()).getValueUnitDao().createOrUpdate(meal.fat);

                    // The meal is written after its nutrient rows so its foreign columns refer to
                    // stored ValueUnit rows.
                    Config.getDatabaseHelper(Config.getApplicationContext()).getMealDao().createOrUpdate(meal);
                    for (MealItem item : meal.getFood()
                            ) {
                        item.meal = meal;
                        saveOrUpdateMealItem(item);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }).start();


    }

    /**
     * Deletes synchronously, in this order: the five nutrient rows, every item with its own value
     * rows, then the meal. A SQLException stops at that point and leaves the remaining rows.
     */
    public static void deleteMealInDB(Meal meal) {
        try {
            Config.getDatabaseHelper(Config.getApplicationContext()).getValueUnitDao().delete(meal.carb);
            Config.getDatabaseHelper(Config.getApplicationContext()).getValueUnitDao().delete(meal.energy);
            Config.getDatabaseHelper(Config.getApplicationContext()).getValueUnitDao().delete(meal.fiber);
            Config.getDatabaseHelper(Config.getApplicationContext()).getValueUnitDao().delete(meal.protein);
            Config.getDatabaseHelper(Config.getApplicationContext()).getValueUnitDao().delete(meal.fat);
            for (MealItem item : meal.getFood()
                    ) {
                item.meal = meal;
                delMealItem(item);
            }
            Config.getDatabaseHelper(Config.getApplicationContext()).getMealDao().delete(meal);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the amount, then the energy (0 if missing), then the item. A SQLException is only
     * printed.
     */
    public static void saveOrUpdateMealItem(MealItem mealitem) {
        try {
            Config.getDatabaseHelper(Config.getApplicationContext()).getValueUnitDao().createOrUpdate(mealitem.food_amount);
            if (mealitem.food_energy.value == null) {
                mealitem.food_energy.value = 0F;
            }
            Config.getDatabaseHelper(Config.getApplicationContext()).getValueUnitDao().createOrUpdate(mealitem.food_energy);

            Config.getDatabaseHelper(Config.getApplicationContext()).getMealItemDao().createOrUpdate(mealitem);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the item's amount and energy rows when present, then the item. Null input is
     * ignored, and any exception is only printed.
     */
    public static void delMealItem(MealItem mealItem) {
        if (mealItem != null) {
            try {
                if (mealItem.food_amount != null) {
                    Config.getDatabaseHelper(Config.getApplicationContext()).getValueUnitDao().delete(mealItem.food_amount);
                }
                if (mealItem.food_energy != null) {
                    Config.getDatabaseHelper(Config.getApplicationContext()).getValueUnitDao().delete(mealItem.food_energy);
                }

                Config.getDatabaseHelper(Config.getApplicationContext()).getMealItemDao().delete(mealItem);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the base amount and energy rows, and the optional nutrient rows when present, before
     * the food row itself.
     */
    public static void saveOrUpdateFood(Food food) {
        try {
            Config.getDatabaseHelper(Config.getApplicationContext()).getValueUnitDao().createOrUpdate(food.food_base_amount);
            Config.getDatabaseHelper(Config.getApplicationContext()).getValueUnitDao().createOrUpdate(food.food_energy);
            if (food.carb != null) {
                Config.getDatabaseHelper(Config.getApplicationContext()).getValueUnitDao().createOrUpdate(food.carb);
            }
            if (food.fiber != null) {
                Config.getDatabaseHelper(Config.getApplicationContext()).getValueUnitDao().createOrUpdate(food.fiber);
            }
            if (food.protein != null) {
                Config.getDatabaseHelper(Config.getApplicationContext()).getValueUnitDao().createOrUpdate(food.protein);
            }
            if (food.fat != null) {
                Config.getDatabaseHelper(Config.getApplicationContext()).getValueUnitDao().createOrUpdate(food.fat);
            }
            Config.getDatabaseHelper(Config.getApplicationContext()).getFoodDao().createOrUpdate(food);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the current user's continuous glucose readings with doneTimeLong between start and
     * end, both ends included, oldest first. The userid argument is not used in the filter.
     */
    public static List<ContinuousGlucose> getContinuousGlucoseFromDB(Context context, String userid, long start, long end) {
        List<ContinuousGlucose> list = new LinkedList<>();
        try {

            QueryBuilder<ContinuousGlucose, String> qb = Config.getDatabaseHelper(context).getContinuousGlucoseDao().queryBuilder();
            qb.where()
                    .between("doneTimeLong", start, end)
                    .and()
                    .eq("uid", Config.getUid());

            qb.orderBy("doneTimeLong", true);

            list.addAll(qb.query());


        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Saves a lab check group, then each of its items linked back to the group, and also puts each
     * item into LabCheckItem's cache. An exception stops the remaining items.
     */
    public static void saveOrUpdateLabCheckGroup(LabCheckGroup labCheckGroup) {
        try {
            Config.getDatabaseHelper(Config.getApplicationContext()).getLabCheckGroupDao().createOrUpdate(labCheckGroup);
            for (LabCheckItem item : labCheckGroup.items
                    ) {
                item.labCheckGroup = labCheckGroup;
                saveOrUpdateLabCheckItem(item);
                LabCheckItem.putToCache(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveOrUpdateLabCheckItem(LabCheckItem item) {
        try {
            Config.getDatabaseHelper(Config.getApplicationContext()).getLabCheckItemDao().createOrUpdate(item);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On a background thread, first deletes every stored item of the report with this duid, so
     * items removed from the report do not linger. It then refreshes the group string, saves the
     * report, and saves each item linked to it under the current uid.
     */
    public static void saveOrUpdateLabReport(final LabReport labReport) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DatabaseOpenHelperZion helper = Config.getDatabaseHelper(Config.getApplicationContext());
                    QueryBuilder<LabReportItem, String> qb = helper.getLabReportItemDao().queryBuilder();
                    QueryBuilder<LabReport, String> qb1 = helper.getLabReportDao().queryBuilder();
                    qb1.where().eq("duid", labReport.duid);
                    helper.getLabReportItemDao().delete(qb.join(qb1).query());

                    // loadGroups2GroupStr runs before the save so the stored row carries its group
                    // data.
                    labReport.loadGroups2GroupStr();
                    Config.getDatabaseHelper(Config.getApplicationContext()).getLabReportDao().createOrUpdate(labReport);
                    for (LabReportItem item2 : labReport.items
                            ) {
                        item2.labReport = labReport;
                        item2.uid = Config.getUid();
                        saveOrUpdateLabReportItem(item2);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();


    }

    /**
     * Stamps the current uid on the item and saves it by id. Any exception is only printed.
     */
    public static void saveOrUpdateLabReportItem(LabReportItem item) {
        try {
            item.uid = Config.getUid();
            Config.getDatabaseHelper(Config.getApplicationContext()).getLabReportItemDao().createOrUpdate(item);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On a background thread, deletes the report's image files and then its item rows and the
     * report row. An exception at any step leaves the remaining files or rows in place.
     */
    public static void deleteLabReport(final LabReport labReport) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (File file : labReport.getLabReportImageFiles(Config.getApplicationContext())
                            ) {
                        FileUtil.deleteFile(file);
                    }
                    DatabaseOpenHelperZion helper = Config.getDatabaseHelper(Config.getApplicationContext());
                    helper.getLabReportItemDao().delete(labReport.items);
                    helper.getLabReportDao().delete(labReport);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();


    }


    /**
     * Copies the name into generic_name when that is missing, saves the medicine by id, and only
     * after a successful write adds its unit to Medicine's cache.
     */
    public static void createOrUpdateMedicine(Context context, Medicine medicine) {
        try {
            if (medicine.generic_name == null) {
                medicine.generic_name = medicine.name;
            }
            Config.getDatabaseHelper(context).getMedicineDao().createOrUpdate(medicine);
            Medicine.putMedicineUnitToCache(medicine);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
