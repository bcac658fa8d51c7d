/*
 * Robolectric tests of the app's data sync. They cover login and relogin, event, chat, plan and
 * reference-data pulls, draining the upload queue (DataUploadRecord rows) to each endpoint, push
 * broadcasts, re-arming monthly and yearly reminders, and the database upgrade at start. Services
 * are not run by the framework: tests read what the app started from the shadow application and
 * run it through runStarted, and runUntilSent repeats that, restarting the upload service until
 * the queue table is empty. AppRun.server() is loaded with doctor replies and glucose readings for
 * the pulls to find. Small builders make events, glucose readings, plans and plan details.
 */
package com.elvarix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.elvarix.AppRun;
import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.act.DoctorQaActivity;
import com.elvarix.act.HomeActivity;
import com.elvarix.act.LoginActivity;
import com.elvarix.act.MyTaskActivity;
import com.elvarix.act.XueTangActivity;
import com.elvarix.config.Config;
import com.elvarix.model.db.AlarmItem;
import com.elvarix.model.db.CheckPicReport;
import com.elvarix.model.db.CommunicationChat;
import com.elvarix.model.db.CommunicationRecord;
import com.elvarix.model.db.ContinuousGlucose;
import com.elvarix.model.db.DataUploadRecord;
import com.elvarix.model.db.Emotion;
import com.elvarix.model.db.EventContent;
import com.elvarix.model.db.EventZion;
import com.elvarix.model.db.ExamineGoal;
import com.elvarix.model.db.Food;
import com.elvarix.model.db.FoodContent;
import com.elvarix.model.db.LabReport;
import com.elvarix.model.db.LabReportItem;
import com.elvarix.model.db.Meal;
import com.elvarix.model.db.Medicine;
import com.elvarix.model.db.MedicineDose;
import com.elvarix.model.db.MedicineUseState;
import com.elvarix.model.db.Plan_Detail;
import com.elvarix.model.db.Plan_Template;
import com.elvarix.model.db.Plan_Whole;
import com.elvarix.model.db.TimePoint;
import com.elvarix.model.db.UserLocalInfo;
import com.elvarix.model.db.XFUnderstandResultItem;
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
import com.elvarix.service.DownloadCommunicationRecordAndChatService;
import com.elvarix.service.DownloadEventService;
import com.elvarix.service.UploadDataCenterIntentService;
import com.elvarix.service.UploadPersonPlanTemplateService;
import com.elvarix.utils.AlarmUtil;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.TimeUtil;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/** Jobs K1-K9: login-time sync, pulls, the upload queue, push, plan templates, reminders and the DB upgrade. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /** A glucose reading saved on one device comes back from the server after a fresh login and a cleared table. */
    @Test
    public void glucoseSavedThenPulledBackAfterLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // relogin logs out and back in through the UI. Clearing the started services afterwards
        // drops the login's own ones, so runStarted below runs only what saving the reading
        // starts.
        HomeActivity home = relogin(AppRun.home());
        shadowOf(app).clearStartedServices();

        ((GridView) home.findViewById(R.id.add_grid_view)).performItemClick(null, 0, 0);
        XueTangActivity add = AppRun.next(home, XueTangActivity.class);
        AppRun.click(add, R.id.zaocanhou);
        ((EditText) add.findViewById(R.id.xuetang_value)).setText("7.2");
        AppRun.click(add, R.id.save);
        DatabaseOpenHelperZion db = Config.getDatabaseHelper(app);
        // Type 21 is the glucose event type in these tests. The saved event's duid must already be
        // queued. After runStarted, the wait lasts until that queue row is gone, which means the
        // upload finished.
        EventZion saved = db.getEventZionDao().queryForEq("type", 21).get(0);
        assertTrue(db.getDataUploadRecordDao().idExists(saved.duid));
        runStarted(app);
        AppRun.waitFor(() -> !db.getDataUploadRecordDao().idExists(saved.duid));

        // Emptying both event tables leaves the server's copy as the only one.
        db.getEventContentDao().deleteBuilder().delete();
        db.getEventZionDao().deleteBuilder().delete();
        // A reading the plans ask for at the same time point that day, still pending: the download takes its place
        // and its plan and due time, and keeps its own done time.
        EventZion planned = new EventZion(21);
        planned.content = new EventContent();
        planned.content.measure_time = saved.content.measure_time;
        planned.content.isDone = false;
        // The due time is one minute after the start of the reading's day. It differs from the
        // reading's done time, so the asserts can tell which event each kept time came from.
        planned.content.setDueTimeLong(TimeUtil.getStartOfADay(saved.content.getDoneTimeLong()) + 60000);
        planned.planId = "plan";
        AlarmUtil.saveEventToDB(planned, app);
        // DownloadEventService is started with no range extras and run with one startCommand.
        Robolectric.buildService(DownloadEventService.class, new Intent(app, DownloadEventService.class)).create().startCommand(0, 1);
        // queryForId returns null until the pulled reading is stored under the server's duid. The
        // value waitFor hands back is that stored row.
        EventZion back = AppRun.waitFor(() -> db.getEventZionDao().queryForId(saved.duid));
        assertTrue(back.content.isDone);
        assertEquals(7.2f, back.content.glycemicIndex, 0.001);
        // The merged row keeps the reading's value and done time and is marked done. It takes the
        // pending event's plan id and due time, and the pending event's own duid is gone.
        assertEquals(saved.content.getDoneTimeLong(), back.content.getDoneTimeLong());
        assertEquals("plan", back.planId);
        assertEquals(planned.content.getDueTimeLong(), back.content.getDueTimeLong());
        assertNull(db.getEventZionDao().queryForId(planned.duid));
    }

    @Test
    public void loginTimeSetupAndSync() throws Exception {
        HomeActivity home = AppRun.home();
        Application app = RuntimeEnvironment.getApplication();
        // startedNames lists every service the first login started, before any of them has run.
        List<String> started = startedNames(app);
        // First login: default templates uploaded, all history pulled, chats pulled, uploads sent.
        assertTrue(started.contains(UploadPersonPlanTemplateService.class.getName()));
        assertTrue(started.contains(DownloadCommunicationRecordAndChatService.class.getName()));
        assertTrue(started.contains(UploadDataCenterIntentService.class.getName()));
        Intent history = startedIntent(app, DownloadEventService.class);
        // FROMLONG 0 asks for the whole history. The -1 default makes a missing extra fail the
        // assert instead of passing.
        assertEquals(0, history.getLongExtra(DownloadEventService.FROMLONG, -1));
        // Running those services and draining the queue fills the local tables that the checks
        // below read.
        runUntilSent(app);

        DatabaseOpenHelperZion db = Config.getDatabaseHelper(app);
        UserLocalInfo local = db.getUserLocalInfoDao().queryForId(Config.getUid());
        // Both flags on the user's local info must be set after first login: the default plan
        // written and the alarms set.
        assertTrue(local.isDefaultPlanWriten && local.isAlarmSet);
        // Each default template's id is derived from a fixed seed plus the uid, so the test
        // rebuilds the four ids with getUUIDFromSeed instead of looking them up.
        for (String seed : new String[]{"default_4perWeek_", "default_3pairsPerWeek_", "default_3perDay_", "default_7perDay_"})
            assertTrue(db.getPlanTemplateDao().idExists(DuidUtil.getUUIDFromSeed(seed + Config.getUid())));
        // The reference tables, which are examine goals, units, lab check groups, time points and
        // medicines, must all have rows after the first sync.
        assertTrue(db.getExamineGoalDao().countOf() > 0);
        assertTrue(db.getZionUnitDao().countOf() > 0);
        assertTrue(db.getLabCheckGroupDao().countOf() > 0);
        assertTrue(db.getTimePointDao().countOf() > 0);
        assertTrue(db.getMedicineDao().countOf() > 0);
        // Of the default templates, exactly one plan must be running, and it must already have
        // alarm items, whose count is kept for the second login.
        assertEquals(1, AlarmUtil.getAllOnGoingPlans(app, Config.getUid()).size());
        long planAlarms = db.getAlarmItemDao().countOf();
        assertTrue(planAlarms > 0);
        // The two repeating alarms are matched by interval and target class: the event pull every
        // fifteen minutes and the upload service every 180000 ms, which is three minutes.
        assertNotNull(repeating(app, DownloadEventService.class, AlarmManager.INTERVAL_FIFTEEN_MINUTES));
        assertNotNull(repeating(app, UploadDataCenterIntentService.class, 180000));

        // A later login: no default plans again, no full history pull, alarms of plans kept as they were.
        shadowOf(app).clearStartedServices();
        relogin(home);
        started = startedNames(app);
        assertFalse(started.contains(UploadPersonPlanTemplateService.class.getName()));
        assertFalse(started.contains(DownloadEventService.class.getName()));
        // The alarm item count must equal the first login's, so relogin neither adds nor drops
        // plan alarms. The fifteen-minute pull alarm must be armed again.
        assertEquals(planAlarms, Config.getDatabaseHelper(app).getAlarmItemDao().countOf());
        assertNotNull(repeating(app, DownloadEventService.class, AlarmManager.INTERVAL_FIFTEEN_MINUTES));
    }

    @Test
    public void eventsPulledPeriodicallyAndForARange() throws Exception {
        AppRun.home();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearStartedServices();
        DatabaseOpenHelperZion db = Config.getDatabaseHelper(app);
        // today is midnight of the current day in ms. The three readings are at 09:00 ten days
        // ago, 09:00 yesterday and 09:00 today, and today's has measure time 2.
        long today = TimeUtil.getStartOfADay(Calendar.getInstance());
        EventZion[] kept = {glucose(today - 10 * DAY + 9 * HOUR, 5.5f, 1), glucose(today - DAY + 9 * HOUR, 6.5f, 1),
                glucose(today + 9 * HOUR, 8.5f, 2)};
        // Each reading is saved and uploaded. The tables are then emptied, so only the server has
        // the three readings.
        for (EventZion e : kept) DataExchangeUtil.saveAndUploadEvent(app, e);
        runUntilSent(app);
        db.getEventContentDao().deleteBuilder().delete();
        db.getEventZionDao().deleteBuilder().delete();
        // Today's plan asks for a reading after breakfast; the server already has one from elsewhere.
        EventZion task = glucose(today + 8 * HOUR, 6.5f, 2);
        task.content.isDone = false;
        task.planId = "plan-of-today";
        AlarmUtil.saveEventToDB(task, app);

        // The 15-minute alarm pulls the selected day: the task gives way to the reading, which keeps the plan and is sent again.
        ShadowAlarmManager.ScheduledAlarm periodic = repeating(app, DownloadEventService.class, AlarmManager.INTERVAL_FIFTEEN_MINUTES);
        // Firing the PendingIntent of the 15-minute alarm starts DownloadEventService, and
        // runStarted runs it.
        periodic.operation.send();
        runStarted(app);
        // Today's reading comes back and replaces the task, taking its plan id and keeping the
        // value 8.5. A queue row for it shows it is sent up again. The two older readings are not
        // pulled, because this pull covers only the selected day.
        EventZion merged = AppRun.waitFor(() -> db.getEventZionDao().queryForId(kept[2].duid));
        assertFalse(db.getEventZionDao().idExists(task.duid));
        assertEquals("plan-of-today", merged.planId);
        assertEquals(8.5f, merged.content.glycemicIndex, 0.001);
        assertTrue(db.getDataUploadRecordDao().idExists(merged.duid));
        assertNull(db.getEventZionDao().queryForId(kept[0].duid));
        assertNull(db.getEventZionDao().queryForId(kept[1].duid));

        // A range (first login, a picked day): all readings in it.
        Intent range = new Intent(app, DownloadEventService.class)
                .putExtra(DownloadEventService.FROMLONG, today - 30 * DAY).putExtra(DownloadEventService.TOLONG, today);
        Robolectric.buildService(DownloadEventService.class, range).create().startCommand(0, 1);
        EventZion old = AppRun.waitFor(() -> db.getEventZionDao().queryForId(kept[0].duid));
        assertEquals(5.5f, old.content.glycemicIndex, 0.001);
        assertEquals(kept[0].content.getDoneTimeLong(), old.content.getDoneTimeLong());
        AppRun.waitFor(() -> db.getEventZionDao().idExists(kept[1].duid));
    }

    @Test
    public void uploadQueueReachesEachEndpoint() throws Exception {
        AppRun.home();
        Application app = RuntimeEnvironment.getApplication();
        // Draining first empties what the login queued, so the rows later in the queue come only
        // from the calls below.
        runUntilSent(app);
        DatabaseOpenHelperZion db = Config.getDatabaseHelper(app);
        long now = System.currentTimeMillis();

        // Adds: events (21, 22, 31, 32 batch; 23, 25 examine; 40 sport), food record, meal, lab report, picture report,
        // chat, own plan (91 + 92), voice result, medicine, personal food, and the pulls queued the same way.
        EventZion glucose = glucose(now - HOUR, 6.0f, 1);
        DataExchangeUtil.saveAndUploadEvent(app, glucose);
        // Blood pressure is saved through the ByType call with operation 0. The last argument of
        // these ByType calls is 0 for the first save, and later calls pass 1 or 2 for records
        // already on the server.
        EventZion pressure = event(22, now - 2 * HOUR);
        pressure.content.systolicPressure = 125;
        pressure.content.diastolicPressure = 82;
        pressure.content.heartRate = 70;
        DataExchangeUtil.saveAndUploadEventByType(app, pressure, 0);
        // One dose event of each type 31 and 32. Each carries a one-item medicine list whose
        // single entry has both amount fields set to 1.
        for (int type : new int[]{31, 32}) {
            EventZion dose = event(type, now - 3 * HOUR);
            MedicineDose md = new MedicineDose();
            md.name = type == 31 ? "二甲双胍片" : "门冬胰岛素";
            md.amount = md.amountTaken = 1f;
            md.unit = MedicineDose.UNIT_PIAN;
            dose.content.medicine = new LinkedList<>(Collections.singletonList(md));
            DataExchangeUtil.saveAndUploadEvent(app, dose);
        }
        EventZion hba1c = event(23, now - 4 * HOUR);
        hba1c.content.HbA1c = 6.5f;
        DataExchangeUtil.saveAndUploadEvent(app, hba1c);
        EventZion weight = event(25, now - 5 * HOUR);
        weight.content.weight = 61.5f;
        DataExchangeUtil.saveAndUploadEvent(app, weight);
        EventZion sport = event(40, now - 6 * HOUR);
        sport.content.sport_duration = 30;
        sport.content.sport_intencity = 1;
        DataExchangeUtil.saveAndUploadEvent(app, sport);
        // The food record gets a fresh uid and the patient uid, and its eat time is formatted one
        // hour ago before the ByType save.
        FoodContent food = new FoodContent();
        food.uid = DuidUtil.getDuid();
        food.patient_uid = Config.getUid();
        food.name = "米饭";
        food.amount = 200.0;
        food.unit = 0;
        food.types = FoodContent.TYPE_WUCAN;
        food.setEat_time(TimeUtil.getYYYYMMDDHHmmss(now - HOUR));
        DataExchangeUtil.saveAndUploadFoodContentByType(app, food, 0);
        Meal meal = new Meal();
        meal.duid = DuidUtil.getDuid();
        meal.uid = Config.getUid();
        meal.setEat_time_long(now - 2 * HOUR);
        meal.setFood(new LinkedList<>());
        DataExchangeUtil.saveAndUploadMealByType(app, meal, 0);
        // The lab report has no groups and no items. Only its id, owner and check date, one day
        // back, travel.
        LabReport lab = new LabReport();
        lab.duid = DuidUtil.getDuid();
        lab.uid = Config.getUid();
        lab.setCheckDateLong(now - DAY);
        lab.setGroups(new LinkedList<String>());
        lab.items = new LinkedList<>();
        DataExchangeUtil.saveAndUploadLabReportByType(app, lab, 0);
        // The picture report and the chat are written straight to their DAOs. queue then adds
        // their rows by hand, with types 60 and 80 and operation 0.
        CheckPicReport picture = new CheckPicReport();
        picture.uid = Config.getUid();
        picture.unique_identifier = DuidUtil.getDuid();
        picture.checkDate = TimeUtil.getYYYYMMDDHHmmss(now).substring(0, 10);
        picture.checkName = picture.checkTag = "血常规";
        picture.thumbPicFiles = "";
        db.getCheckPicReportDao().create(picture);
        queue(db, picture.unique_identifier, 60, 0, null);
        CommunicationChat chat = new CommunicationChat();
        chat.chat_uid = DuidUtil.getDuid();
        chat.record_uid = DuidUtil.getDuid();
        chat.content = "医生您好";
        chat.create_time = TimeUtil.getYYYYMMDDHHmmss(now);
        chat.patient_id = Config.getUid();
        chat.sender_type = 1;
        chat.isUserRead = true;
        db.getCommunicationChatDao().create(chat);
        queue(db, chat.chat_uid, 80, 0, null);
        // A daily (mode 0) plan of the user's own, with one 07:30 glucose detail, is saved and
        // opened by saveAndOpenNewPlan.
        Plan_Whole plan = plan(0, detail(null, null));
        DataExchangeUtil.saveAndOpenNewPlan(app, plan);
        XFUnderstandResultItem heard = new XFUnderstandResultItem();
        heard.uid = Config.getUid();
        heard.type = 1;
        heard.msg = heard.analyze_result = "早餐后血糖6.0";
        DataExchangeUtil.saveAndSendToUploadCenterXFUnderstandItem(app, heard);
        Medicine medicine = new Medicine();
        medicine.duid = DuidUtil.getDuid();
        medicine.name = "自备药";
        medicine.userUid = Config.getUid();
        DataExchangeUtil.saveAndUploadMedicine(app, medicine);
        Food own = new Food();
        own.duid = DuidUtil.getDuid();
        own.name = "自制馒头";
        DataExchangeUtil.saveAndUploadFood(app, own);
        // Pulls are queued the same way as uploads. They ask for food F0002, medicine M0001 and
        // the energy_EER user field, pull the binding status, and set time point 1 to 06:45, which
        // getBreakTime reads back later.
        DataExchangeUtil.callForFoodDetail("F0002");
        DataExchangeUtil.pullMedicineDetailFromCenter(Collections.singletonList("M0001"));
        DataExchangeUtil.pullUserInfor(Collections.singletonList("energy_EER"));
        DataExchangeUtil.pullEquipmentBindingStatus();
        DataExchangeUtil.updateDailyScheduleFromCenter(1, "06:45");
        // The meal and lab report rows must exist before draining, so their queued uploads find
        // the records.
        AppRun.waitFor(() -> db.getMealDao().idExists(meal.duid) && db.getLabReportDao().idExists(lab.duid));
        runUntilSent(app);
        // The schedule download is queued only after the 06:45 update has been sent, so it reads
        // back what was written.
        DataExchangeUtil.downloadDailyScheduleFromCenter();
        runUntilSent(app);
        // After the pulls, the food and medicine rows exist locally, and the binding flag equals
        // Boolean.FALSE, so a null flag fails the check.
        assertEquals("06:45", TimePoint.getBreakTime());
        assertNotNull(db.getFoodDao().queryForId("F0002"));
        assertFalse(db.getMedicineDao().queryForEq("duid", "M0001").isEmpty());
        assertEquals(Boolean.FALSE, Config.getUserInfo().is_SMTC_binded);

        // Updates, deletes and plan state changes, each run after the record it changes reached the server.
        pressure.content.systolicPressure = 130;
        // This batch of updates and plan changes is drained before the deletes below, so every
        // change refers to a record the server already holds.
        DataExchangeUtil.editAndUploadDoneEvent(app, pressure);
        DataExchangeUtil.deleteAndUploadEvent(app, glucose);
        DataExchangeUtil.saveAndUploadEventByType(app, weight, 1);
        DataExchangeUtil.saveAndUploadEventByType(app, sport, 2);
        DataExchangeUtil.saveAndUploadFoodContentByType(app, food, 1);
        DataExchangeUtil.updateAndUploadMedicine(app, medicine);
        DataExchangeUtil.saveAndUploadLabReportByType(app, lab, 1);
        // 931 is passed here and 921 in the next batch, as plan state changes sent through
        // uploadChangePlanExcuteType.
        DataExchangeUtil.uploadChangePlanExcuteType(app, plan, 931);
        runUntilSent(app);
        // Deletes come in a second batch after the updates were sent. Stopping the plan comes
        // last, after the other plan change has gone.
        DataExchangeUtil.deleteAndUploadFoodContent(app, food);
        DataExchangeUtil.deleteAndUploadMeal(app, db.getMealDao().queryForId(meal.duid));
        DataExchangeUtil.deleteAndUploadLabReport(app, lab);
        DataExchangeUtil.deleteAndUploadOldPicCheckReport(picture);
        DataExchangeUtil.deleteAndUploadMedicine(app, medicine);
        DataExchangeUtil.uploadChangePlanExcuteType(app, plan, 921);
        runUntilSent(app);
        DataExchangeUtil.stopPlanAndUpload(app, plan);
        runUntilSent(app);
    }

    @Test
    public void failedUploadStaysQueued() throws Exception {
        AppRun.home();
        Application app = RuntimeEnvironment.getApplication();
        runUntilSent(app);
        DatabaseOpenHelperZion db = Config.getDatabaseHelper(app);
        // Without a network nothing is taken from the queue.
        DataExchangeUtil.updateDailyScheduleFromCenter(1, "07:10");
        // The schedule update is queued as type 97, and the first type-97 row is the one watched.
        DataUploadRecord waiting = db.getDataUploadRecordDao().queryForEq("type", 97).get(0);
        // With no active network the service runs but does not take the row, so isProcessing stays
        // false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        runStarted(app);
        assertFalse(db.getDataUploadRecordDao().queryForId(waiting.duid).isProcessing);
        // A connected Wi-Fi network is put back before the queue is drained.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        runUntilSent(app);
        // A record the server refuses (a time of day that does not exist) is kept and offered again on the next run.
        DataExchangeUtil.updateDailyScheduleFromCenter(2, "25:70");
        // The refused row is looked up by id inside the wait, so a row that had been removed would
        // throw instead of passing. The wait ends once the row is no longer processing and is
        // still queued.
        DataUploadRecord refused = db.getDataUploadRecordDao().queryForEq("type", 97).get(0);
        runStarted(app);
        AppRun.waitFor(() -> !db.getDataUploadRecordDao().queryForId(refused.duid).isProcessing);
        // The refused row is deleted by hand so the queue can drain. Reading the schedule back
        // must still give the 07:10 written earlier.
        db.getDataUploadRecordDao().deleteById(refused.duid);
        DataExchangeUtil.downloadDailyScheduleFromCenter();
        runUntilSent(app);
        assertEquals("07:10", TimePoint.getBreakTime());
    }

    @Test
    public void doctorChatsPulled() throws Exception {
        HomeActivity home = AppRun.home();
        Application app = RuntimeEnvironment.getApplication();
        // The doctor info must be present and the login queue drained before the chat pulls start.
        AppRun.waitFor(() -> Config.getDoctorInfo(app));
        runUntilSent(app);
        DatabaseOpenHelperZion db = Config.getDatabaseHelper(app);
        // Two doctor replies are placed on the server for this user.
        AppRun.server().queueDoctorReply(Config.getUid(), "请按时测血糖");
        AppRun.server().queueDoctorReply(Config.getUid(), "饭后两小时也测一次");

        // Unread messages (800): stored with their consultation, marked read on the server, the Doctor badge lit.
        pullChats(app, DownloadCommunicationRecordAndChatService.TYPE_PULL_UNREAD_CHAT, null);
        // The unread pull stores both replies as not yet read by the user, together with their
        // consultation record, and sets the new-chat flag and the Doctor badge on home.
        AppRun.waitFor(() -> db.getCommunicationChatDao().countOf() == 2);
        CommunicationChat first = db.getCommunicationChatDao().queryForEq("content", "请按时测血糖").get(0);
        assertFalse(first.isUserRead);
        assertTrue(db.getCommunicationRecordDao().idExists(first.record_uid));
        assertTrue(Config.getDoesHaveNewDoctorChat());
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_msg_doctor).getVisibility());
        // Read now: pulling unread again brings nothing new.
        db.getCommunicationChatDao().deleteBuilder().delete();
        pullChats(app, DownloadCommunicationRecordAndChatService.TYPE_PULL_UNREAD_CHAT, null);
        AppRun.waitFor(() -> true);
        assertEquals(0, db.getCommunicationChatDao().countOf());

        // The consultations (810) and the whole conversation of one (811).
        db.getCommunicationRecordDao().deleteBuilder().delete();
        pullChats(app, DownloadCommunicationRecordAndChatService.TYPE_PULL_RECORD_LIST, null);
        CommunicationRecord record = AppRun.waitFor(() -> db.getCommunicationRecordDao().queryForId(first.record_uid));
        // The record list pull restores the deleted consultation with state 1. Pulling that
        // record's chats must bring back both messages.
        assertEquals(1, (int) record.state);
        pullChats(app, DownloadCommunicationRecordAndChatService.TYPE_PULL_CHAT_OF_RECORD, first.record_uid);
        AppRun.waitFor(() -> db.getCommunicationChatDao().countOf() == 2);
    }

    @Test
    public void pushMessagesHandled() throws Exception {
        HomeActivity home = AppRun.home();
        Application app = RuntimeEnvironment.getApplication();
        runUntilSent(app);
        DatabaseOpenHelperZion db = Config.getDatabaseHelper(app);

        // The registration broadcast's id must be stored as the device token.
        push(app, "cn.jpush.android.intent.REGISTRATION", null, "reg-0042");
        assertEquals("reg-0042", Config.getDeviceToken());

        // A report arrives: the Doctor badge lights while another tab is shown.
        push(app, MESSAGE, "{\"trigger\":\"send_report\"}", null);
        assertTrue(Config.getDoesHaveNewReport());
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_msg_doctor).getVisibility());

        // New chat, consultation ended: the chat service pulls unread (800) or the record list (810).
        push(app, MESSAGE, "{\"trigger\":\"unread_sms\"}", null);
        // The chat service gets its pull kind in the Communication_pull_type extra: 800 for
        // unread_sms and 810 for end_record. The list is cleared between them so startedIntent
        // finds the newer start.
        assertEquals(800, startedIntent(app, DownloadCommunicationRecordAndChatService.class).getIntExtra("Communication_pull_type", 0));
        shadowOf(app).clearStartedServices();
        push(app, NOTIFICATION, "{\"trigger\":\"end_record\"}", null);
        assertEquals(810, startedIntent(app, DownloadCommunicationRecordAndChatService.class).getIntExtra("Communication_pull_type", 0));
        shadowOf(app).clearStartedServices();

        // Doctor bound: doctor info pulled again and Home brought up.
        Config.setDoctorInfo(null);
        push(app, MESSAGE, "{\"trigger\":\"bind_doctor\"}", null);
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        AppRun.waitFor(() -> Config.getDoctorInfo(app));

        // New glucose or blood pressure measured elsewhere: that span is pulled.
        long today = TimeUtil.getStartOfADay(Calendar.getInstance());
        EventZion reading = glucose(today + 10 * HOUR, 9.1f, 3);
        DataExchangeUtil.saveAndUploadEvent(app, reading);
        runUntilSent(app);
        db.getEventZionDao().deleteById(reading.duid);
        // span is a JSON fragment with sinceDate at midnight today and toDate at midnight
        // tomorrow, both in the getYYYYMMDDHHmmss format.
        String span = "\"sinceDate\":\"" + TimeUtil.getYYYYMMDDHHmmss(today) + "\",\"toDate\":\"" + TimeUtil.getYYYYMMDDHHmmss(today + DAY) + "\"";
        push(app, MESSAGE, "{\"trigger\":\"receive_bloodpre\"," + span + "}", null);
        // For receive_bloodpre only the started intent is checked: its FROMSTRING must be the
        // message's sinceDate. The receive_glucose pull is run and must bring back the reading
        // deleted above.
        Intent pull = startedIntent(app, DownloadEventService.class);
        assertEquals(TimeUtil.getYYYYMMDDHHmmss(today), pull.getStringExtra(DownloadEventService.FROMSTRING));
        shadowOf(app).clearStartedServices();
        push(app, MESSAGE, "{\"trigger\":\"receive_glucose\"," + span + "}", null);
        runStarted(app);
        AppRun.waitFor(() -> db.getEventZionDao().idExists(reading.duid));

        // New CGM readings: that span is pulled.
        String[] bound = new String[1];
        // A CGM device is bound first. The callback writes the server reply into the one-slot
        // array, and waitFor reads it until it is set. A server glucose value then arrives through
        // receive_cg.
        DataExchangeUtil.bindEuipment(reply -> bound[0] = reply, Config.getVersion(), DuidUtil.getPid(), Config.getToken(), "1", "CGM-0001");
        assertTrue(DataExchangeUtil.isResultSuccess(AppRun.waitFor(() -> bound[0])));
        AppRun.server().addGlucose(Config.getUid(), 7.7f, TimeUtil.getYYYYMMDDHHmmss(today + 11 * HOUR));
        push(app, MESSAGE, "{\"trigger\":\"receive_cg\"," + span + "}", null);
        AppRun.waitFor(() -> db.getContinuousGlucoseDao().countOf() == 1);

        // A plan released by the doctor is pulled; a plan the doctor ended stops here.
        Plan_Whole plan = AlarmUtil.getAllOnGoingPlans(app, Config.getUid()).get(0);
        db.getPlanWholeDao().deleteById(plan.uid);
        push(app, MESSAGE, "{\"trigger\":\"release_plan\"}", null);
        AppRun.waitFor(() -> db.getPlanWholeDao().idExists(plan.uid));
        assertFalse(db.getAlarmItemDao().queryForEq("planId", plan.uid).isEmpty());
        push(app, MESSAGE, "{\"trigger\":\"end_plan\",\"send_uid\":\"" + plan.uid + "\"}", null);
        assertEquals(3, (int) db.getPlanWholeDao().queryForId(plan.uid).execute_type);
        assertTrue(db.getAlarmItemDao().queryForEq("planId", plan.uid).isEmpty());
        // Without its fields the message is dropped.
        shadowOf(app).clearStartedServices();
        push(app, MESSAGE, "{\"trigger\":\"receive_glucose\"}", null);
        push(app, MESSAGE, "not json", null);
        // A null next started service means that neither the message missing sinceDate and toDate
        // nor the non-JSON body started a pull.
        assertNull(shadowOf(app).getNextStartedService());

        // Tapped notifications: chat opens the conversation, a plan opens My tasks, a report or ended plan opens Home on Doctor.
        shadowOf(app).clearNextStartedActivities();
        push(app, OPENED, "{\"trigger\":\"unread_sms\"}", null);
        assertEquals(DoctorQaActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        push(app, OPENED, "{\"trigger\":\"start_record\"}", null);
        // start_record, when opened, starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        for (String trigger : new String[]{"send_report", "end_plan"}) {
            push(app, OPENED, "{\"trigger\":\"" + trigger + "\"}", null);
            // Each started intent is opened as a real HomeActivity. The Doctor tab fragment,
            // tagged with the tab's id as a string, must be visible.
            HomeActivity opened = AppRun.open(HomeActivity.class, shadowOf(app).getNextStartedActivity());
            assertTrue(opened.getFragmentManager().findFragmentByTag(String.valueOf(R.id.home_tab_doctor)).isVisible());
        }
        push(app, OPENED, "{\"trigger\":\"release_plan\"}", null);
        // release_plan opens My tasks. Its back button must lead to Home with the Doctor tab
        // shown.
        MyTaskActivity tasks = AppRun.open(MyTaskActivity.class, shadowOf(app).getNextStartedActivity());
        AppRun.click(tasks, R.id.header_left);
        HomeActivity back = AppRun.next(tasks, HomeActivity.class);
        assertTrue(back.getFragmentManager().findFragmentByTag(String.valueOf(R.id.home_tab_doctor)).isVisible());
    }

    @Test
    public void defaultPlanTemplatesUploadedAfterFirstLogin() throws Exception {
        AppRun.home();
        Application app = RuntimeEnvironment.getApplication();
        // The intent the login started is kept, and the list is cleared so the service is run by
        // hand. The same intent is started again later with start id 2, as a redelivery would be.
        Intent start = startedIntent(app, UploadPersonPlanTemplateService.class);
        shadowOf(app).clearStartedServices();
        Robolectric.buildService(UploadPersonPlanTemplateService.class, start).create().startCommand(0, 1);
        // The three-a-day plan runs here, with its reminders and today's tasks, and is queued to start on the server.
        List<Plan_Whole> running = AlarmUtil.getAllOnGoingPlans(app, Config.getUid());
        assertEquals(1, running.size());
        Plan_Whole plan = running.get(0);
        // The one running plan uses the template whose id comes from the default_3perDay_ seed and
        // the uid. Its alarms exist, and its queue row, keyed by the plan uid, has type 92.
        assertEquals(DuidUtil.getUUIDFromSeed("default_3perDay_" + Config.getUid()), plan.plan);
        DatabaseOpenHelperZion db = Config.getDatabaseHelper(app);
        assertFalse(db.getAlarmItemDao().queryForEq("planId", plan.uid).isEmpty());
        assertEquals(92, db.getDataUploadRecordDao().queryForId(plan.uid).type);
        runUntilSent(app);
        // A second start (redelivered) does nothing: the registration flag is spent.
        Robolectric.buildService(UploadPersonPlanTemplateService.class, start).create().startCommand(0, 2);
        // After the redelivered start, still exactly one plan runs.
        assertEquals(1, AlarmUtil.getAllOnGoingPlans(app, Config.getUid()).size());

        // The server holds the templates: the running plan comes back from it with its details.
        AlarmUtil.delPlanWhole(plan, app);
        db.getPlanTemplateDao().deleteById(plan.plan);
        new DownloadPlanWork(app).go();
        Plan_Whole back = AppRun.waitFor(() -> db.getPlanWholeDao().queryForId(plan.uid));
        assertEquals(plan.plan, back.plan_template.uid);
        assertEquals(plan.plan_template.details.size(), back.plan_template.details.size());
    }

    @Test
    public void monthlyAndYearlyRemindersReArmed() throws Exception {
        AppRun.home();
        Application app = RuntimeEnvironment.getApplication();
        DatabaseOpenHelperZion db = Config.getDatabaseHelper(app);
        // The yearly reminder date is kept in the current year. Tomorrow at 07:30 is used unless
        // tomorrow falls in the next year, and then today at 23:59 is used.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 1);
        String at = "07:30";
        if (day.get(Calendar.YEAR) != Calendar.getInstance().get(Calendar.YEAR)) {
            day = Calendar.getInstance();
            at = "23:59";
        }
        // The monthly plan (mode 2) is on day 15 and the yearly one (mode 4) on the chosen day.
        // Calendar months count from 0, so one is added to give the detail's month.
        Plan_Whole monthly = plan(2, detail(null, 15));
        Plan_Whole yearly = plan(4, detail(day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH)));
        yearly.plan_template.details.iterator().next().time = at;
        DataExchangeUtil.saveAndOpenNewPlan(app, monthly);
        DataExchangeUtil.saveAndOpenNewPlan(app, yearly);
        // Services started by opening the plans are cleared, so runStarted below runs only what
        // each alarm starts.
        shadowOf(app).clearStartedServices();

        for (Plan_Whole plan : new Plan_Whole[]{monthly, yearly}) {
            AlarmItem item = db.getAlarmItemDao().queryForEq("planId", plan.uid).get(0);
            // The stored interval is -2 for the monthly alarm item and -3 for the yearly one.
            assertEquals(plan == monthly ? -2 : -3, item.interval);
            // next is the stored trigger time moved one month or one year on. For example, a
            // monthly item on day 15 at 07:30 must move to day 15 at 07:30 of the following month.
            Calendar next = Calendar.getInstance();
            next.setTimeInMillis(item.time);
            next.add(plan == monthly ? Calendar.MONTH : Calendar.YEAR, 1);
            // The alarm fires: a notification, then UpdateAlarmService moves it a month or a year on.
            reminder(app, item.getUniqueId()).operation.send();
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0));
            runStarted(app);
            assertEquals(next.getTimeInMillis(), (long) db.getAlarmItemDao().queryForId(item.getUniqueId()).time);
            assertEquals(next.getTimeInMillis(), reminder(app, item.getUniqueId()).triggerAtTime);
        }

        // A reminder whose plan is gone is left as it was.
        AlarmItem orphan = db.getAlarmItemDao().queryForEq("planId", monthly.uid).get(0);
        // With the monthly plan deleted, firing its reminder and running what it starts must leave
        // the item's stored time unchanged.
        db.getPlanWholeDao().deleteById(monthly.uid);
        reminder(app, orphan.getUniqueId()).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        runStarted(app);
        assertEquals(orphan.time, db.getAlarmItemDao().queryForId(orphan.getUniqueId()).time);
    }

    @Test
    public void pullWorkersFillTheirTables() throws Exception {
        AppRun.home();
        Application app = RuntimeEnvironment.getApplication();
        runUntilSent(app);
        DatabaseOpenHelperZion db = Config.getDatabaseHelper(app);
        long now = System.currentTimeMillis();
        // What this user has on the server: examine reports, sport, a diet record, a meal, a running plan, CGM readings.
        EventZion hba1c = event(23, now - DAY);
        hba1c.content.HbA1c = 6.8f;
        EventZion weight = event(25, now - DAY);
        weight.content.weight = 63.0f;
        EventZion sport = event(40, now - HOUR);
        sport.content.sport_duration = 45;
        sport.content.sport_intencity = 2;
        for (EventZion e : new EventZion[]{hba1c, weight, sport}) DataExchangeUtil.saveAndUploadEvent(app, e);
        FoodContent food = new FoodContent();
        food.uid = DuidUtil.getDuid();
        food.patient_uid = Config.getUid();
        food.name = "燕麦粥";
        food.amount = 150.0;
        food.unit = 0;
        food.types = FoodContent.TYPE_ZAOCAN;
        food.setEat_time(TimeUtil.getYYYYMMDDHHmmss(now - 2 * HOUR));
        DataExchangeUtil.saveAndUploadFoodContentByType(app, food, 0);
        Meal meal = new Meal();
        meal.duid = DuidUtil.getDuid();
        meal.uid = Config.getUid();
        meal.setEat_time_long(now - 3 * HOUR);
        meal.setFood(new LinkedList<>());
        DataExchangeUtil.saveAndUploadMealByType(app, meal, 0);
        AppRun.waitFor(() -> db.getMealDao().idExists(meal.duid));
        runUntilSent(app);
        String[] bound = new String[1];
        DataExchangeUtil.bindEuipment(reply -> bound[0] = reply, Config.getVersion(), DuidUtil.getPid(), Config.getToken(), "1", "CGM-0002");
        AppRun.waitFor(() -> bound[0]);
        AppRun.server().addGlucose(Config.getUid(), 6.6f, TimeUtil.getYYYYMMDDHHmmss(now - HOUR));
        Plan_Whole plan = AlarmUtil.getAllOnGoingPlans(app, Config.getUid()).get(0);

        // Every table the workers fill is then emptied, so each value asserted below must come
        // from a pull.
        for (Class<?> table : new Class<?>[]{EventContent.class, EventZion.class, FoodContent.class, Meal.class, Medicine.class,
                ExamineGoal.class, ContinuousGlucose.class, Plan_Whole.class})
            db.getDao(table).deleteBuilder().delete();
        // Doctor info is cleared, so DownloadDoctorInfoWork must set it again.
        Config.setDoctorInfo(null);
        // The medicine list is pulled once per install: as on a new phone.
        Config.setIsAllMedicineBriefPulled(false);

        // Each worker is called directly. The examine pull uses 0 to now, sport and diet get -1
        // and -1, the meal pull starts at an early mark, and the CGM pull covers the last day.
        new DownloadExamineReportWork(app).go(0, now);
        new DownloadSportReportWork(app).go(-1, -1);
        new DownloadDietReportWork(app).go(-1, -1);
        new DownloadMealWork(app, "2013-01-01 00:00:00").go(); // a new phone's mark
        new DownloadMedicinesWork(app).go();
        new DownloadDefaultValueWork(app).go();
        new DownloadPlanWork(app).go();
        new DownloadContinunosGlucoseWork(app).go(now - DAY, now);
        new DownloadDoctorInfoWork(app).go();
        // Each wait returns the restored row, and the pulled values must equal what was uploaded.
        assertEquals(6.8f, AppRun.waitFor(() -> db.getEventZionDao().queryForId(hba1c.duid)).content.HbA1c, 0.001);
        assertEquals(63.0f, AppRun.waitFor(() -> db.getEventZionDao().queryForId(weight.duid)).content.weight, 0.001);
        assertEquals(45, (int) AppRun.waitFor(() -> db.getEventZionDao().queryForId(sport.duid)).content.sport_duration);
        assertEquals("燕麦粥", AppRun.waitFor(() -> db.getFoodContentDao().queryForId(food.uid)).name);
        AppRun.waitFor(() -> db.getMealDao().idExists(meal.duid));
        AppRun.waitFor(() -> db.getMedicineDao().countOf() > 0 && db.getExamineGoalDao().countOf() > 0);
        AppRun.waitFor(() -> db.getPlanWholeDao().idExists(plan.uid));
        // The lambda yields null while the CGM table is empty and the first row once one exists,
        // so the wait ends on a stored reading.
        assertEquals(6.6f, AppRun.waitFor(() -> db.getContinuousGlucoseDao().queryForAll().isEmpty() ? null
                : db.getContinuousGlucoseDao().queryForAll().get(0)).glycemicIndex, 0.001);
        AppRun.waitFor(() -> Config.getDoctorInfo(app));
    }

    @Test
    public void databaseUpgradedOnAppUpdate() throws Exception {
        HomeActivity home = AppRun.home();
        ZionApplication app = (ZionApplication) RuntimeEnvironment.getApplication();
        DatabaseOpenHelperZion db0 = Config.getDatabaseHelper(app);
        // Medicines must exist before the rollback, which makes the empty medicine table after the
        // upgrade visible as a change.
        assertTrue(db0.getMedicineDao().countOf() > 0);
        // The data of version 19: the tables and columns later versions added are not there yet.
        SQLiteDatabase sql = db0.getWritableDatabase();
        for (String table : new String[]{"ContinuousGlucose_Table", "ZionUnit_Table", "Food_Table", "ValueUnit_Table", "MealItem_Table",
                "Meal_Table", "DataUpdateRecord_Table", "LabCheckGroup_table", "LabCheckItem_table", "LabReport_table",
                "LabReportItem_table", "MedUseState_Table"})
            sql.execSQL("DROP TABLE `" + table + "`");
        for (String[] column : new String[][]{{" DataUploadRecord_Table", "isProcessing"}, {" DataUploadRecord_Table", "content"},
                {"Plan_Detail_table", "daily_schedule"}, {"Plan_Detail_table", "time_offset"}, {"MedicineDose_table", "duid"}, {"MedicineDose_table", "unit"}})
            sql.execSQL("ALTER TABLE `" + column[0] + "` DROP COLUMN " + column[1]);
        sql.execSQL("UPDATE DbVersion_table SET version = 19 WHERE id = 1");

        // The updated app starts.
        app.onCreate();
        AppRun.server();
        DatabaseOpenHelperZion db = Config.getDatabaseHelper(app);
        // The stored version must now equal the app's version code, and the medicine table must be
        // empty.
        assertEquals(Config.getVersionCode(), (int) db.getDbVersionDao().queryForId(1).version);
        assertEquals(0, db.getMedicineDao().countOf());
        Meal meal = new Meal();
        meal.duid = DuidUtil.getDuid();
        meal.uid = Config.getUid();
        meal.setEat_time_long(System.currentTimeMillis());
        meal.setFood(new LinkedList<>());
        // Saving a meal and pulling units must work on the rebuilt tables. The new queue rows have
        // isProcessing false and must drain.
        AlarmUtil.saveOrUpdateMeal(meal);
        AppRun.waitFor(() -> db.getMealDao().idExists(meal.duid));
        DataExchangeUtil.pullUnits();
        assertTrue(db.getDataUploadRecordDao().queryForEq("isProcessing", false).size() > 0);
        runUntilSent(app);
        assertTrue(db.getZionUnitDao().countOf() > 0);
        // These five tables exist again after the upgrade but are empty. The user stays logged in.
        for (Class<?> table : new Class<?>[]{ContinuousGlucose.class, Food.class, LabReport.class, LabReportItem.class, MedicineUseState.class})
            assertEquals(0, db.getDao(table).countOf());
        assertTrue(Config.getIsLogOn());

        // From before version 13 with nobody's doctor kept here, the user signs in again.
        db.getWritableDatabase().execSQL("UPDATE DbVersion_table SET version = 12 WHERE id = 1");
        app.onCreate();
        AppRun.server();
        assertFalse(Config.getIsLogOn());
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** The scheduled alarm of the reminder with this id. */
    private static ShadowAlarmManager.ScheduledAlarm reminder(Application app, int uniqueId) {
        // The match is on the request code equal to the item's unique id and on the
        // com.elvarix.ZionAlarm action. An AssertionError is thrown when nothing matches, so
        // callers never get null.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if (shadowOf(a.operation).getRequestCode() == uniqueId && "com.elvarix.ZionAlarm".equals(shadowOf(a.operation).getSavedIntent().getAction()))
                return a;
        throw new AssertionError("no alarm " + uniqueId);
    }

    /**
     * Broadcast actions of the push SDK that these tests send: message received, notification
     * received and notification opened.
     */
    private static final String MESSAGE = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    private static final String NOTIFICATION = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    private static final String OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";

    /** Sends the broadcast as the push service does, and lets the app's answers arrive. */
    private static void push(Application app, String action, String extra, String registration) throws Exception {
        // The broadcast is limited to the app's package. The JSON goes under EXTRA_EXTRA and a
        // registration id under EXTRA_REGISTRATION_ID, each only when given. Idling the main
        // looper then delivers it and runs what the receiver posts.
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        if (extra != null) intent.putExtra(JPushInterface.EXTRA_EXTRA, extra);
        if (registration != null) intent.putExtra(JPushInterface.EXTRA_REGISTRATION_ID, registration);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the chat service intent with the pull type and a record uid, which is null for the
     * unread and list pulls, and runs one start of the service directly.
     */
    private static void pullChats(Application app, int type, String record) {
        Intent intent = new Intent(app, DownloadCommunicationRecordAndChatService.class)
                .putExtra(DownloadCommunicationRecordAndChatService.COMM_PULL_TYPE, type)
                .putExtra(DownloadCommunicationRecordAndChatService.record_uid_tag, record);
        Robolectric.buildService(DownloadCommunicationRecordAndChatService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Writes a queue row by hand, keyed by the record's duid. createOrUpdate replaces a row with
     * the same duid, so one record keeps one row. The upload service is then started to take it.
     */
    private static void queue(DatabaseOpenHelperZion db, String duid, int type, int doType, String content) throws Exception {
        DataUploadRecord up = new DataUploadRecord();
        up.duid = duid;
        up.uid = Config.getUid();
        up.type = type;
        up.doType = doType;
        up.content = content;
        db.getDataUploadRecordDao().createOrUpdate(up);
        DataExchangeUtil.startUploadDataCenterService();
    }

    /**
     * A done event of the given type, with due time and done time both set to `at` and the Fine
     * emotion status. The callers set the type's own fields.
     */
    private static EventZion event(int type, long at) {
        EventZion e = new EventZion(type);
        e.content = new EventContent();
        e.content.setDueTimeLong(at);
        e.content.setDoneTimeLong(at);
        e.content.isDone = true;
        e.content.emotion = new Emotion();
        e.content.emotion.status = Emotion.Fine;
        return e;
    }

    /** A user's own glucose reminder plan of the given mode (0 daily, 2 monthly, 4 yearly) with one detail. */
    private static Plan_Whole plan(int mode, Plan_Detail detail) {
        // Each call makes new template, detail and plan ids. Plan type 2 and the plan's cycle
        // fields (cycle_type 2, cycle_count -1, interval 1) are the same for all three modes.
        Plan_Template template = new Plan_Template();
        template.uid = DuidUtil.getDuid();
        template.patient_uid = Config.getUid();
        template.plan_mode = mode;
        template.plan_type = 2;
        template.plan_title = "我的提醒";
        template.is_delete = 0;
        // The detail points back to its template through its plan field before it is put in the
        // one-item list.
        detail.plan = template.uid;
        template.details = new LinkedList<>(Collections.singletonList(detail));
        Plan_Whole plan = new Plan_Whole();
        plan.uid = DuidUtil.getDuid();
        plan.patient_uid = Config.getUid();
        plan.plan = template.uid;
        plan.plan_template = template;
        plan.cycle_type = 2;
        plan.cycle_count = -1;
        plan.interval = 1;
        return plan;
    }

    /**
     * month and day may be null. The daily plan passes neither, the monthly one only a day, and
     * the yearly one both, with the month counted from 1.
     */
    private static Plan_Detail detail(Integer month, Integer day) {
        Plan_Detail detail = new Plan_Detail();
        detail.uid = DuidUtil.getDuid();
        detail.types = "BloodGlucose";
        detail.context = 1;
        detail.time = "07:30";
        detail.month = month;
        detail.day = day;
        return detail;
    }

    /**
     * HOUR is 3,600,000 ms and DAY 86,400,000 ms. Both are long, so offsets such as 30 * DAY,
     * about 2.6 billion, do not overflow int.
     */
    private static final long HOUR = 3600000L, DAY = 24 * HOUR;

    /**
     * A done type-21 reading at `at` with the given value and measure time. The callers use
     * measure times 1, 2 and 3 to place readings at different slots of a day.
     */
    private static EventZion glucose(long at, float value, int measureTime) {
        EventZion e = new EventZion(21);
        e.content = new EventContent();
        e.content.setDueTimeLong(at);
        e.content.setDoneTimeLong(at);
        e.content.isDone = true;
        e.content.glycemicIndex = value;
        e.content.measure_time = measureTime;
        e.content.emotion = new Emotion();
        e.content.emotion.status = Emotion.Fine;
        return e;
    }

    /**
     * Logs out from the Mine tab and confirms the dialog. It then signs in again on LoginActivity
     * as the same user with the fixed password and returns the new HomeActivity.
     */
    private static HomeActivity relogin(HomeActivity home) throws Exception {
        String user = Config.getUserName();
        AppRun.click(home, R.id.home_tab_mine);
        AppRun.click(home, R.id.me_logout);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LoginActivity login = AppRun.next(home, LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_account)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText("secret99");
        AppRun.click(login, R.id.login_button);
        return AppRun.next(login, HomeActivity.class);
    }

    /** The repeating alarm that starts this service at this interval, or null. */
    private static ShadowAlarmManager.ScheduledAlarm repeating(Application app, Class<?> service, long interval) {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            // Alarms whose saved intent has no component, such as broadcast alarms, are skipped by
            // the null check before the class names are compared.
            if (a.interval == interval && i.getComponent() != null && i.getComponent().getClassName().equals(service.getName())) return a;
        }
        return null;
    }

    private static List<String> startedNames(Application app) {
        List<String> names = new ArrayList<>();
        // Class names of all started services in start order. The list is read, not taken, so
        // runStarted still sees these services afterwards.
        for (Intent i : shadowOf(app).getAllStartedServices()) names.add(i.getComponent().getClassName());
        return names;
    }

    private static Intent startedIntent(Application app, Class<?> service) {
        // The first started intent for that service class, or null when none was started since the
        // last clear.
        for (Intent i : shadowOf(app).getAllStartedServices()) if (i.getComponent().getClassName().equals(service.getName())) return i;
        return null;
    }

    /** Runs what the app started, then the upload service again (as its 180 s alarm would) until the queue is empty. */
    static void runUntilSent(Application app) throws Exception {
        DatabaseOpenHelperZion db = Config.getDatabaseHelper(app);
        try {
            AppRun.waitFor(() -> {
                runStarted(app);
                // The upload service is restarted only when rows remain and none is being sent, so
                // a send in progress is not doubled. The loop ends when the queue table is empty.
                if (db.getDataUploadRecordDao().queryForEq("isProcessing", true).isEmpty() && db.getDataUploadRecordDao().countOf() > 0)
                    app.startService(new Intent(app, UploadDataCenterIntentService.class));
                return db.getDataUploadRecordDao().countOf() == 0;
            });
        } catch (AssertionError e) {
            // If the wait gives up, the message lists the rows left in the queue as JSON, which
            // shows the types and operations that did not send.
            throw new AssertionError("not sent: " + new Gson().toJson(db.getDataUploadRecordDao().queryForAll()));
        }
    }

    /** Runs the services the app started, as Android would, oldest first, until none is left. */
    static void runStarted(Application app) {
        Intent i;
        // getNextStartedService takes one intent at a time. Services started while this loop runs
        // are picked up by the same loop, and it ends only when none is left.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            Class<?> c;
            try {
                c = Class.forName(i.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // An IntentService gets handleIntent, which runs onHandleIntent on this thread, and is
            // then destroyed. Any other service gets one startCommand.
            if (IntentService.class.isAssignableFrom(c))
                Robolectric.buildIntentService((Class<IntentService>) c, i).create().handleIntent().destroy();
            else
                Robolectric.buildService((Class<Service>) c, i).create().startCommand(0, 1);
        }
    }
}
