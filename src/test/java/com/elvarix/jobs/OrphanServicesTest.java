/*
 * Robolectric tests that start service classes directly, as Android would, after AppRun.home() has
 * signed a user in, then check what those services leave in the ORMLite database, the shared
 * preferences, the started activities and the alarm manager. Records are put on the upload queue
 * by queue(), sent through UploadDataCenterIntentService and deleted locally. The download
 * services are then started, with range() supplying their time window, and AppRun.waitFor polls
 * until the rows come back. Each test begins with AppRun.home(), which sets the uid and token the
 * services send and that the queries filter by. The service work runs off the test thread, so a
 * wait follows every start.
 */
package com.elvarix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.elvarix.AppRun;
import com.elvarix.act.LoginActivity;
import com.elvarix.act.PersonalInfoActivity;
import com.elvarix.config.Config;
import com.elvarix.model.db.DataUploadRecord;
import com.elvarix.model.db.DoctorInfo;
import com.elvarix.model.db.EventContent;
import com.elvarix.model.db.EventZion;
import com.elvarix.model.db.FoodContent;
import com.elvarix.model.db.Plan_Whole;
import com.elvarix.net.Net;
import com.elvarix.orm.DatabaseOpenHelperZion;
import com.elvarix.service.DownloadDefaultValueService;
import com.elvarix.service.DownloadDietReportService;
import com.elvarix.service.DownloadDoctorInfoService;
import com.elvarix.service.DownloadExamineReportService;
import com.elvarix.service.DownloadPlanService;
import com.elvarix.service.DownloadSportReportService;
import com.elvarix.service.DownloadUserInfoService;
import com.elvarix.service.MyIntentService;
import com.elvarix.service.NotificationService;
import com.elvarix.service.ScheduleService;
import com.elvarix.service.UploadDataCenterIntentService;
import com.elvarix.service.UploadDataCenterService;
import com.elvarix.service.UploadPersonPlanTemplateService;
import com.elvarix.utils.AlarmUtil;
import com.elvarix.utils.DuidUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** The old services nothing starts: each started as Android would, after sign-in, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class OrphanServicesTest {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Config hands out the database helper for the current Robolectric application, and every
     * query in these tests goes through it.
     */
    private static DatabaseOpenHelperZion db() {
        return Config.getDatabaseHelper(app());
    }

    /**
     * A null intent becomes a plain explicit intent to the class. onCreate and a single
     * onStartCommand (flags 0, start id 1) run before the instance is returned. Work that the
     * service hands to other threads is not awaited here, which is why each call site follows it
     * with a wait.
     */
    private static <S extends Service> S start(Class<S> type, Intent intent) {
        return Robolectric.buildService(type, intent == null ? new Intent(app(), type) : intent).create().startCommand(0, 1).get();
    }

    /** Puts a done record on the upload queue as the recording screens do, and lets the queue's service send it. */
    private static EventZion sent(int type, long at) throws Exception {
        // Every measurement field is filled whatever the type, so one builder serves the HbA1c,
        // weight and sport types that the pull test checks. The due and done times are both set to
        // at, and the record counts as done.
        EventZion e = new EventZion(type);
        e.content = new EventContent();
        e.content.setDueTimeLong(at);
        e.content.setDoneTimeLong(at);
        e.content.isDone = true;
        e.content.HbA1c = 6.7f;
        e.content.weight = 63f;
        e.content.sport_duration = 40;
        e.content.sport_intencity = 1;
        e.content.glycemicIndex = 6.1f;
        e.content.context = "Fasting";
        AlarmUtil.saveEventToDB(e, app());
        // queue adds an upload record keyed by the event's duid and carrying this type, which the
        // wait below watches.
        queue(e.duid, type);
        start(UploadDataCenterIntentService.class, null);
        // The upload record for this duid disappearing from the queue is taken as the upload
        // having been sent.
        AppRun.waitFor(() -> !db().getDataUploadRecordDao().idExists(e.duid));
        return e;
    }

    private static void queue(String duid, int type) throws Exception {
        // The upload record's id is the duid, as the idExists checks on this DAO show, so
        // createOrUpdate leaves a single record when the same duid is queued twice.
        DataUploadRecord up = new DataUploadRecord();
        up.duid = duid;
        up.uid = Config.getUid();
        up.type = type;
        db().getDataUploadRecordDao().createOrUpdate(up);
    }

    private static Intent range(Class<?> type) {
        // The window runs from two days before now to one day after, in milliseconds under the
        // extras from_time and to_time. At now = 1,000,000,000,000 it spans 999,827,200,000 to
        // 1,000,086,400,000, so records from the last few hours fall inside it.
        long now = System.currentTimeMillis();
        return new Intent(app(), type).putExtra("from_time", now - 2 * 86400000L).putExtra("to_time", now + 86400000L);
    }


    /** Runs the plan-template service the sign-in started, as Android would, until the 3-a-day plan it starts is on the server. */
    private static void defaultPlanStarted() throws Exception {
        // The plan-template service is run first; the loop below then waits for the type-92 upload
        // records to drain from the queue.
        AppRun.runServices(UploadPersonPlanTemplateService.class);
        // There are at most five rounds. Each round starts the upload service and polls for up to
        // three seconds, and the loop stops as soon as no type-92 record remains.
        for (int i = 0; i < 5 && !db().getDataUploadRecordDao().queryForEq("type", 92).isEmpty(); i++) {
            start(UploadDataCenterIntentService.class, null);
            long end = System.currentTimeMillis() + 3000;
            while (System.currentTimeMillis() < end && !db().getDataUploadRecordDao().queryForEq("type", 92).isEmpty()) {
                // Idling runs the callbacks posted to the main looper; under Robolectric's paused
                // looper, work finishing on the main thread would not run otherwise.
                shadowOf(android.os.Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        }
        // The test fails here if type-92 records are still queued after the five rounds, about
        // fifteen seconds of polling.
        assertTrue(db().getDataUploadRecordDao().queryForEq("type", 92).isEmpty());
    }

    @Test
    public void oldPullServicesBringBackGoalsDoctorReportsSportAndMeals() throws Exception {
        AppRun.home();
        // Goals: the defaults the server keeps, stored again.
        db().getExamineGoalDao().delete(db().getExamineGoalDao().queryForEq("uid", Config.getUid()));
        // The user's goals were removed just before, so more than three coming back for this uid
        // shows that the service stored the server's set again.
        start(DownloadDefaultValueService.class, null);
        AppRun.waitFor(() -> db().getExamineGoalDao().queryForEq("uid", Config.getUid()).size() > 3);

        // The doctor: the helper doctor every new account has.
        db().getDoctorInfoDao().delete(db().getDoctorInfoDao().queryForAll());
        // All doctor rows were deleted first, so a row found for this uid can only come from this
        // start.
        start(DownloadDoctorInfoService.class, null);
        // The empty list is mapped to null so that the wait keeps polling until a row appears,
        // then returns the list itself.
        List<DoctorInfo> doctor = AppRun.waitFor(() -> {
            List<DoctorInfo> l = db().getDoctorInfoDao().queryForEq("uid", Config.getUid());
            return l.isEmpty() ? null : l;
        });
        assertEquals("医生助手", doctor.get(0).name);

        // HbA1c, weight and sport sent earlier, gone from this phone, pulled back as events.
        long now = System.currentTimeMillis();
        // The three records are one hour, two hours and one and a half hours old, all inside the
        // window that range() builds.
        EventZion hba1c = sent(23, now - 3600000L), weight = sent(25, now - 7200000L), sport = sent(40, now - 5400000L);
        for (EventZion e : new EventZion[]{hba1c, weight, sport}) {
            // Each record is deleted locally only after its upload has finished, so finding it
            // again later can only be the work of the pulls.
            AlarmUtil.delEventFromDB(e, db());
            assertTrue(!db().getEventZionDao().idExists(e.duid));
        }
        // Both pulls get the window from two days back to one day ahead. The examine-report pull
        // is expected to restore the HbA1c and weight records, and the sport pull the sport
        // record.
        start(DownloadExamineReportService.class, range(DownloadExamineReportService.class));
        start(DownloadSportReportService.class, range(DownloadSportReportService.class));
        AppRun.waitFor(() -> db().getEventZionDao().idExists(hba1c.duid) && db().getEventZionDao().idExists(weight.duid)
                && db().getEventZionDao().idExists(sport.duid));
        // The values compared are the ones that sent() filled in: 6.7, 63 and 40.
        assertEquals(6.7f, db().getEventZionDao().queryForId(hba1c.duid).content.HbA1c, 0.001);
        assertEquals(63f, db().getEventZionDao().queryForId(weight.duid).content.weight, 0.001);
        assertEquals(40, (int) db().getEventZionDao().queryForId(sport.duid).content.sport_duration);
    }

    @Test
    public void oldDietServiceBringsBackMealsSentEarlier() throws Exception {
        AppRun.home();
        FoodContent fc = new FoodContent();
        // FoodContent keeps its own id in uid and the user in patient_uid, so the queue, the
        // delete and the later lookup all use fc.uid.
        fc.uid = DuidUtil.getDuid();
        fc.patient_uid = Config.getUid();
        fc.name = "米饭";
        fc.amount = 180.0;
        fc.unit = 1;
        fc.types = "1";
        // The eat time is one hour back, formatted by Utils.LongToString, so it falls inside the
        // pull window below.
        fc.setEat_time(com.elvarix.utils.Utils.LongToString(System.currentTimeMillis() - 3600000L));
        db().getFoodContentDao().create(fc);
        // The meal is queued with type 70, sent, and then deleted locally, so it can only come
        // back from the diet pull.
        queue(fc.uid, 70);
        start(UploadDataCenterIntentService.class, null);
        AppRun.waitFor(() -> !db().getDataUploadRecordDao().idExists(fc.uid));
        db().getFoodContentDao().deleteById(fc.uid);

        // Android lists the service as running while it works (Ion sends nothing for a stopped one).
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app(), DownloadDietReportService.class);
        // setServices replaces the list that the ActivityManager shadow reports with this single
        // entry, and it is set before the start so the entry is already present while the service
        // works.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(java.util.Collections.singletonList(running));
        start(DownloadDietReportService.class, range(DownloadDietReportService.class));
        // queryForId yields null until the row exists, so the wait returns the restored meal
        // itself.
        FoodContent back = AppRun.waitFor(() -> db().getFoodContentDao().queryForId(fc.uid));
        assertEquals("米饭", back.name);
        assertEquals(180.0, back.amount, 0.001);
    }

    @Test
    public void oldPlanServiceRestartsThePlansGoingOnTheServer() throws Exception {
        AppRun.home();
        // After this call the user has at least one ongoing plan that the server also holds.
        defaultPlanStarted();
        List<Plan_Whole> going = AlarmUtil.getAllOnGoingPlans(app(), Config.getUid());
        assertTrue(!going.isEmpty());
        Plan_Whole plan = going.get(0);
        // The plan's alarms are cancelled and its row is deleted, so the plan row and the alarm
        // items checked below under its id must come from DownloadPlanService.
        AlarmUtil.cancelAlarm(app(), plan);
        db().getPlanWholeDao().delete(plan);
        start(DownloadPlanService.class, null);
        AppRun.waitFor(() -> db().getPlanWholeDao().idExists(plan.uid));
        assertTrue(!db().getAlarmItemDao().queryForEq("planId", plan.uid).isEmpty());
    }

    @Test
    public void oldUserInfoServiceAsksForTheRestOfAProfileOrStoresIt() throws Exception {
        AppRun.home();
        // Signed up without height and place: the service opens the profile screen.
        start(DownloadUserInfoService.class, null);
        // getNextStartedActivity removes each intent it returns, so the wait looks at every
        // started screen in turn until the profile screen appears.
        AppRun.waitFor(() -> {
            Intent next = shadowOf(app()).getNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(PersonalInfoActivity.class.getName());
        });

        // With them on the server, the profile is stored for the next start.
        boolean[] sent = {false};
        // The height and the place travel with the uid in the basic info upload, and the callback
        // only raises the flag once the reply has arrived.
        java.util.Map<String, Object> more = new java.util.HashMap<>();
        more.put("height", "168");
        more.put("location", "上海");
        more.put("uid", Config.getUid());
        Net.uploadBasicPersonalInfo(app(), 63, Config.getVersion(), DuidUtil.getPid(), Config.getToken(), more, json -> sent[0] = true);
        AppRun.waitFor(() -> sent[0]);
        // The stored profile is removed first, so the string read below can only come from this
        // second start.
        Config.SP.edit().remove("userInfo_used_currently").commit();
        start(DownloadUserInfoService.class, null);
        String stored = AppRun.waitFor(() -> Config.SP.getString("userInfo_used_currently", null));
        // The stored string is passed as the assertion message, so a failure shows the JSON that
        // lacked the place or the name from sign-up.
        assertTrue(stored, stored.contains("上海") && stored.contains("Alice"));
        // The height sent as the string 168 reads back as the float 168 through the stored
        // profile.
        assertEquals(168f, Config.getUserInfo().getHeight(), 0.001);
    }

    @Test
    public void oldUploadServiceSendsTheQueue() throws Exception {
        AppRun.home();
        // A done type-21 event is queued the same way sent() does it, but this time the queue is
        // pushed by UploadDataCenterService.
        EventZion e = new EventZion(21);
        e.content = new EventContent();
        long at = System.currentTimeMillis() - 600000L;
        e.content.setDueTimeLong(at);
        e.content.setDoneTimeLong(at);
        e.content.isDone = true;
        e.content.glycemicIndex = 7.3f;
        e.content.context = "Fasting";
        AlarmUtil.saveEventToDB(e, app());
        queue(e.duid, 21);
        start(UploadDataCenterService.class, null);
        AppRun.waitFor(() -> !db().getDataUploadRecordDao().idExists(e.duid));
    }

    @Test
    public void myIntentServicePullsTheFixedWindowAndLogsTheAnswer() throws Exception {
        AppRun.home();
        // The service is started with no extras; its result is read from the log lines that
        // ShadowLog keeps under the tag intentservice.
        start(MyIntentService.class, null);
        AppRun.waitFor(() -> ShadowLog.getLogsForTag("intentservice").stream().anyMatch(l -> l.msg.contains("\"success\":true")));
    }

    @Test
    public void scheduleServiceBindsTheNotificationServiceWhichReArmsTheAlarms() throws Exception {
        AppRun.home();
        defaultPlanStarted();
        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // Any stored alarm item will do here; the count only shows that there is something to
        // re-arm.
        long stored = db().getAlarmItemDao().countOf();
        assertTrue(stored > 0);
        // As after a reboot: no alarm armed.
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            // Cancelling by each scheduled alarm's PendingIntent empties the shadow's list, which
            // is confirmed when peekNextScheduledAlarm returns null.
            am.cancel(a.operation);
        }
        assertNull(shadowOf(am).peekNextScheduledAlarm());

        // A real NotificationService supplies the binder. Registering that binder under its
        // ComponentName makes a bindService call to that component connect in the shadow
        // application.
        NotificationService notifications = Robolectric.buildService(NotificationService.class).create().get();
        ComponentName name = new ComponentName(app(), NotificationService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(name, notifications.onBind(new Intent(app(), NotificationService.class)));
        start(ScheduleService.class, null);
        // Idling runs the connection callback posted to the main looper before the bound
        // connections are counted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(app()).getBoundServiceConnections().size());

        // Starting NotificationService itself re-arms the alarms from the stored items, and one
        // scheduled alarm is enough to pass.
        start(NotificationService.class, null);
        assertTrue(shadowOf(am).getScheduledAlarms().size() >= 1);
    }

    @Test
    public void oldServicesEndASessionTheServerNoLongerKnows() throws Exception {
        AppRun.home();
        // With a token the server does not know, the first request a service makes is expected to
        // end the session.
        Config.setToken("taken-over-elsewhere");
        start(DownloadDefaultValueService.class, null);
        AppRun.waitFor(() -> {
            Intent next = shadowOf(app()).getNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(LoginActivity.class.getName());
        });
        // Both the signed-in flag and the token are expected to be cleared from the preferences.
        assertTrue(!Config.getSP().contains(Config.SP_isLogedOn) && Config.getToken() == null);
    }
}
