/*
 * Drives the medicine-box and check-up schedule screens under Robolectric through real clicks, and
 * checks each change three ways: the rows the list adapters render, the plan JSON the server
 * reports as in progress, and the alarms AlarmManager holds for the plan's uid. Screens open
 * through AppRun, newPlan and pick fill a plan through the medicine picker, and sync runs the
 * upload service until the plan's queued upload record is gone. A test calls sync after each
 * change and before serverPlan, so the server already holds the change when it is read.
 */
package com.elvarix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.elvarix.AppRun;
import com.elvarix.R;
import com.elvarix.act.HomeActivity;
import com.elvarix.act.MedicineTagListActivity;
import com.elvarix.act.MyTaskActivity;
import com.elvarix.act.TreatScheduleActivity;
import com.elvarix.act.TreatScheduleAddActivity;
import com.elvarix.act.TreatScheduleDetailActivity;
import com.elvarix.act.TreatmentActivity;
import com.elvarix.act.TreatmentItemActivity;
import com.elvarix.act.widget.pickerview.WheelView;
import com.elvarix.config.Config;
import com.elvarix.model.db.Medicine;
import com.elvarix.model.db.Plan_Detail;
import com.elvarix.model.db.Plan_Whole;
import com.elvarix.service.UploadDataCenterIntentService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;

/** F1, F2: medication plans by time slot, switched off and on; one plan created, edited and deleted. F8: the check-up schedule. */
@RunWith(RobolectricTestRunner.class)
public class TreatmentTest {

    /**
     * Builds a breakfast-slot plan from catalogue rows 0 and 1, then taps its row's toggle off and
     * on, checking the server and the alarms after each state.
     */
    @Test
    public void slotPlanIsSavedUploadedAndSwitchedOffAndOn() throws Exception {
        TreatmentActivity treatment = treatment();
        Plan_Whole plan = newPlan(treatment, R.id.add_medicine_time_breakfast, 0, 1);
        ListView list = treatment.findViewById(R.id.listview_treatment);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("早餐前30分钟(06:30)", text(row, R.id.text_title_item_listview_treatment));
        assertEquals("每天", text(row, R.id.text_time_item_listview_treatment));
        // The nested list inside the row holds one entry per medicine picked, so two picks give
        // two rows.
        assertEquals(2, ((ListView) row.findViewById(R.id.listview_item_treatment)).getAdapter().getCount());
        sync(plan.uid);
        JsonObject sent = serverPlan(plan.uid);
        // detail[0].medicines carries both picks, and a single alarm covers the daily slot.
        assertEquals(2, sent.getAsJsonArray("detail").get(0).getAsJsonObject().getAsJsonArray("medicines").size());
        assertEquals(1, alarms(plan.uid).size());

        // The same row view is tapped twice: the first tap switches the plan off, the server then
        // reports execute_type 2 and no alarm is left for the uid; the second tap brings back
        // execute_type 0 and one alarm.
        row.findViewById(R.id.toggle_item_listview_treatment).performClick();
        sync(plan.uid);
        assertEquals(2, serverPlan(plan.uid).getAsJsonObject("send_info").get("execute_type").getAsInt());
        assertTrue(alarms(plan.uid).isEmpty());
        row.findViewById(R.id.toggle_item_listview_treatment).performClick();
        sync(plan.uid);
        assertEquals(0, serverPlan(plan.uid).getAsJsonObject("send_info").get("execute_type").getAsInt());
        assertEquals(1, alarms(plan.uid).size());
    }

    /**
     * Editing a supper plan saves it under a new uid, so the checks go by the old and new uid
     * rather than by list position.
     */
    @Test
    public void editedPlanReplacesTheOldOneAndDeleteStopsIt() throws Exception {
        TreatmentActivity treatment = treatment();
        Plan_Whole old = newPlan(treatment, R.id.add_medicine_time_supper, 0);
        ListView list = treatment.findViewById(R.id.listview_treatment);
        list.getAdapter().getView(0, null, list).performClick();
        TreatmentItemActivity item = AppRun.next(treatment, TreatmentItemActivity.class);
        // The plan starts on every day, so unticking Sunday leaves Monday to Saturday, as the row
        // text below shows.
        AppRun.click(item, R.id.cb_Sunday);
        // Raises the first medicine's amount; the server later reports it as 1.5.
        AppRun.click(item, R.id.medicine_inc);
        AppRun.click(item, R.id.trea_item_15);
        AppRun.click(item, R.id.act_treatment_item_done);
        // Only the old uid is synced here: its plan must be gone from the server with no alarms
        // left, while the list still holds one plan.
        sync(old.uid);
        assertNull(serverPlan(old.uid));
        assertTrue(alarms(old.uid).isEmpty());
        assertEquals(1, list.getAdapter().getCount());
        Plan_Whole edited = (Plan_Whole) list.getAdapter().getItem(0);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("晚餐前15分钟(17:45)", text(row, R.id.text_title_item_listview_treatment));
        assertEquals("周一 周二 周三 周四 周五 周六 ", text(row, R.id.text_time_item_listview_treatment));
        // The new uid's upload is not synced on its own, so the server is polled until the plan
        // shows up.
        JsonObject sent = AppRun.waitFor(() -> serverPlan(edited.uid));
        // Six detail entries and six alarms follow from the six weekdays left, one for each day.
        assertEquals(6, sent.getAsJsonArray("detail").size());
        assertEquals(1.5, sent.getAsJsonArray("detail").get(0).getAsJsonObject().getAsJsonArray("medicines").get(0).getAsJsonObject().get("amount").getAsDouble(), 0.001);
        assertEquals(6, alarms(edited.uid).size());

        // Deleting from the same screen removes the server plan, its alarms and the row.
        row.performClick();
        item = AppRun.next(treatment, TreatmentItemActivity.class);
        AppRun.click(item, R.id.act_treatment_item_delete);
        sync(edited.uid);
        assertNull(serverPlan(edited.uid));
        assertTrue(alarms(edited.uid).isEmpty());
        assertEquals(0, list.getAdapter().getCount());
    }

    /**
     * Saving is refused while a plan has no medicine or no repeat day, or repeats an existing
     * plan; a different time for the same medicine saves.
     */
    @Test
    public void incompleteOrRepeatedPlansAreRefusedButAnotherTimeIsFree() throws Exception {
        TreatmentActivity treatment = treatment();
        AppRun.click(treatment, R.id.add_medicine_time_lunch);
        TreatmentItemActivity item = AppRun.next(treatment, TreatmentItemActivity.class);
        // No medicine picked yet, so the toast asks for a medicine and nothing is saved.
        AppRun.click(item, R.id.act_treatment_item_done);
        assertEquals("请补充信息！请选择药品或胰岛素", ShadowToast.getTextOfLatestToast());
        pick(item, "口服降糖药", 0);
        // Every day is on by default, so this tap clears it and leaves no day; saving is refused
        // again and the screen stays open.
        AppRun.click(item, R.id.cb_everyday);
        AppRun.click(item, R.id.act_treatment_item_done);
        assertEquals("请补充信息！请选择合适的重复方式", ShadowToast.getTextOfLatestToast());
        assertFalse(item.isFinishing());
        // Monday alone is enough, and the screen finishes.
        AppRun.click(item, R.id.cb_Monday);
        AppRun.click(item, R.id.act_treatment_item_done);
        assertTrue(item.isFinishing());

        // A second lunch plan keeps the every-day default, which overlaps the Monday plan just
        // saved.
        AppRun.click(treatment, R.id.add_medicine_time_lunch);
        TreatmentItemActivity again = AppRun.next(treatment, TreatmentItemActivity.class);
        ViewGroup common = again.findViewById(R.id.medicine_common_use_medi_dose);
        // The first common-use entry is the medicine used a moment ago; tapping it adds it to the
        // dose area, which is polled until it holds one row.
        assertEquals("盐酸二甲双胍", text(common.getChildAt(0), R.id.item_list_medicine_dose_plain_name));
        common.getChildAt(0).performClick();
        AppRun.waitFor(() -> ((ViewGroup) again.findViewById(R.id.act_treat_item_medicine_dose_area)).getChildCount() == 1);
        AppRun.click(again, R.id.act_treatment_item_done);
        // The duplicate is refused with a toast naming the existing plan; the screen stays open
        // and the done button is enabled again.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已经存在一条与\"周1 午餐前30分钟使用盐酸二甲双胍"));
        assertFalse(again.isFinishing());
        assertTrue(again.findViewById(R.id.act_treatment_item_done).isEnabled());

        // The custom-time slot takes its hour from the picker: wheel item 21 gives the 21:30 title
        // checked below.
        AppRun.click(treatment, R.id.add_medicine_time_random);
        item = AppRun.next(treatment, TreatmentItemActivity.class);
        pick(item, "口服降糖药", 0);
        AppRun.click(item, R.id.act_treat_item_time);
        PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((WheelView) picker.getContentView().findViewById(R.id.hour)).setCurrentItem(21);
        picker.getContentView().findViewById(R.id.btnSubmit).performClick();
        AppRun.click(item, R.id.act_treatment_item_done);
        assertTrue(item.isFinishing());
        ListView list = treatment.findViewById(R.id.listview_treatment);
        // Both lunch and custom plans are listed, and the custom one sits second.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("自定义时间(21:30)", text(list.getAdapter().getView(1, null, list), R.id.text_title_item_listview_treatment));
    }

    /**
     * A check-up schedule is added once a year ahead with two early reminders, then shown from the
     * task list, changed to monthly, saved without one reminder, and switched off.
     */
    @Test
    public void checkUpScheduleAddedWithRemindersShownEditedAndStopped() throws Exception {
        HomeActivity home = AppRun.home();
        AppRun.click(home, R.id.home_tab_mine);
        AppRun.click(home, R.id.me_treat_schedule);
        TreatScheduleActivity schedule = AppRun.next(home, TreatScheduleActivity.class);
        ListView list = schedule.findViewById(R.id.listview);
        // Seven check-up kinds are listed, each with a default repeat before it is set up.
        assertEquals(7, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("每3个月", text(row, R.id.item_list_treat_schedule_time));
        row.performClick();
        TreatScheduleAddActivity add = AppRun.next(schedule, TreatScheduleAddActivity.class);
        AppRun.click(add, R.id.treat_schedule_turn_on);
        // Switching on before a date and mode are chosen is refused with a toast.
        assertEquals("请将信息补充完整", ShadowToast.getTextOfLatestToast());
        AppRun.click(add, R.id.act_treat_sche_add_time_line);
        PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        WheelView year = picker.getContentView().findViewById(R.id.year);
        // The picker opens on today's date, so one year later is today's day and month next year.
        year.setCurrentItem(year.getCurrentItem() + 1);
        picker.getContentView().findViewById(R.id.btnSubmit).performClick();
        AppRun.click(add, R.id.act_treat_sche_add_mode_line);
        // Item 0 of the mode dialog is the one-time mode, shown in the row as the text checked
        // below.
        choose(0);
        // Both early reminders, one day and seven days ahead, are turned on.
        AppRun.click(add, R.id.act_treat_sche_add_ahead_1day);
        AppRun.click(add, R.id.act_treat_sche_add_ahead_7day);
        AppRun.click(add, R.id.treat_schedule_turn_on);
        assertTrue(add.isFinishing());
        row = list.getAdapter().getView(0, null, list);
        assertEquals("已开启", text(row, R.id.item_list_treat_schedule_is_open));
        Calendar day = Calendar.getInstance();
        day.add(Calendar.YEAR, 1);
        // The expected date text is built from the same day next year, in the format the row
        // shows.
        String date = day.get(Calendar.YEAR) + "年" + (day.get(Calendar.MONTH) + 1) + "月" + day.get(Calendar.DAY_OF_MONTH) + "日";
        assertEquals("仅一次, " + date, text(row, R.id.item_list_treat_schedule_time));
        Plan_Whole once = (Plan_Whole) list.getAdapter().getItem(0);
        sync(once.uid);
        // The uploaded detail carries the check-up kind, read from the server once the plan
        // appears.
        assertEquals("GlycatedHemoglobins", AppRun.waitFor(() -> serverPlan(once.uid)).getAsJsonArray("detail").get(0).getAsJsonObject().get("types").getAsString());
        // The main alarm is 09:00 on the picked day, and the reminders sit exactly one and seven
        // day-lengths of milliseconds earlier; sets are compared so order does not matter.
        day.set(Calendar.HOUR_OF_DAY, 9);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long at = day.getTimeInMillis();
        assertEquals(new HashSet<>(Arrays.asList(at, at - AlarmManager.INTERVAL_DAY, at - 7 * AlarmManager.INTERVAL_DAY)), new HashSet<>(alarms(once.uid)));

        // The schedule also shows in the doctor tab's task list; its row is found by title and its
        // button opens the detail screen.
        AppRun.click(home, R.id.home_tab_doctor);
        AppRun.click(home, R.id.line_doctor_mytask);
        MyTaskActivity tasks = AppRun.next(home, MyTaskActivity.class);
        ListView taskList = tasks.findViewById(R.id.frame_task_thisweek);
        for (int i = 0; i < taskList.getAdapter().getCount(); i++) {
            View task = taskList.getAdapter().getView(i, null, taskList);
            if (text(task, R.id.item_list_my_task_title).equals("测量糖化血红蛋白")) task.findViewById(R.id.item_list_my_task_button).performClick();
        }
        TreatScheduleDetailActivity detail = AppRun.next(tasks, TreatScheduleDetailActivity.class);
        // The detail screen shows the same date and mode, and the 7-day reminder is checked but
        // cannot be changed there.
        assertEquals(date, text(detail.getWindow().getDecorView(), R.id.act_treat_sche_add_time));
        assertEquals("仅一次", text(detail.getWindow().getDecorView(), R.id.act_treat_sche_add_mode));
        ToggleButton ahead7 = detail.findViewById(R.id.act_treat_sche_add_ahead_7day);
        assertTrue(ahead7.isChecked() && !ahead7.isEnabled());

        // Reopened from the row, the schedule moves two years ahead and item 1 of the mode dialog
        // makes it monthly.
        row.performClick();
        add = AppRun.next(schedule, TreatScheduleAddActivity.class);
        AppRun.click(add, R.id.act_treat_sche_add_time_line);
        picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        year = picker.getContentView().findViewById(R.id.year);
        year.setCurrentItem(year.getCurrentItem() + 2);
        picker.getContentView().findViewById(R.id.btnSubmit).performClick();
        AppRun.click(add, R.id.act_treat_sche_add_mode_line);
        choose(1);
        AppRun.click(add, R.id.treat_schedule_turn_on);
        // Saving the change gives a new uid: the old one is gone from the server and has no alarms
        // left.
        sync(once.uid);
        assertNull(serverPlan(once.uid));
        assertTrue(alarms(once.uid).isEmpty());
        row = list.getAdapter().getView(0, null, list);
        assertTrue(text(row, R.id.item_list_treat_schedule_time).endsWith("日, 每月"));
        Plan_Whole monthly = (Plan_Whole) list.getAdapter().getItem(0);
        sync(monthly.uid);
        // The monthly plan is uploaded as running, execute_type 0.
        assertEquals(0, AppRun.waitFor(() -> serverPlan(monthly.uid)).getAsJsonObject("send_info").get("execute_type").getAsInt());
        List<Long> reminders = alarms(monthly.uid);
        // The latest trigger is taken as the main alarm, and it must be at 09:00.
        long main = Collections.max(reminders);
        Calendar when = Calendar.getInstance();
        when.setTimeInMillis(main);
        assertEquals(9, when.get(Calendar.HOUR_OF_DAY));
        // A reminder is set only if its time is still in the future, so each one is expected
        // exactly when main minus its lead is not yet past.
        for (long ahead : new long[]{AlarmManager.INTERVAL_DAY, 7 * AlarmManager.INTERVAL_DAY})
            assertEquals(main - ahead >= System.currentTimeMillis(), reminders.contains(main - ahead));
        // The copy keeps the day picked, two years on, with its weekday.
        Calendar picked = Calendar.getInstance();
        // day_week counts from zero where Calendar.DAY_OF_WEEK counts from one, so a Sunday (1) is
        // stored as 0.
        picked.add(Calendar.YEAR, 2);
        Plan_Detail on = monthly.plan_template.details.iterator().next();
        assertEquals(picked.get(Calendar.YEAR), (int) on.year);
        assertEquals(picked.get(Calendar.DAY_OF_WEEK) - 1, (int) on.day_week);

        // Only the 7-day reminder switched off: the plan is saved again without it.
        row.performClick();
        // Dropping the 7-day reminder saves yet another uid whose detail has ahead2 null, and the
        // monthly uid leaves the server.
        add = AppRun.next(schedule, TreatScheduleAddActivity.class);
        AppRun.click(add, R.id.act_treat_sche_add_ahead_7day);
        AppRun.click(add, R.id.treat_schedule_turn_on);
        Plan_Whole noWeekAhead = (Plan_Whole) list.getAdapter().getItem(0);
        assertNotEquals(monthly.uid, noWeekAhead.uid);
        assertNull(noWeekAhead.plan_template.details.iterator().next().ahead2);
        sync(noWeekAhead.uid);
        assertNull(serverPlan(monthly.uid));
        row = list.getAdapter().getView(0, null, list);

        // Switching off removes the plan from the server and its alarms, and the row shows it as
        // not open.
        row.performClick();
        add = AppRun.next(schedule, TreatScheduleAddActivity.class);
        AppRun.click(add, R.id.treat_schedule_turn_off);
        sync(noWeekAhead.uid);
        assertNull(serverPlan(noWeekAhead.uid));
        assertTrue(alarms(noWeekAhead.uid).isEmpty());
        assertEquals("未开启", text(list.getAdapter().getView(0, null, list), R.id.item_list_treat_schedule_is_open));
    }

    /** Taps the item at index in the list dialog shown. */
    static void choose(int index) {
        // Robolectric keeps the last dialog shown; clickOnItem runs its item listener as a tap
        // would.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(index);
    }

    /** Home, the Me tab, then "my medicine box". */
    static TreatmentActivity treatment() throws Exception {
        // Reached through Home, the Me tab and the medicine-box entry, as a user would go.
        HomeActivity home = AppRun.home();
        AppRun.click(home, R.id.home_tab_mine);
        AppRun.click(home, R.id.me_my_medicine_box);
        return AppRun.next(home, TreatmentActivity.class);
    }

    /** A slot's plan with the oral antidiabetics at the given catalogue rows, saved with its defaults; returns it once uploaded. */
    static Plan_Whole newPlan(TreatmentActivity treatment, int slot, int... rows) throws Exception {
        // The new plan is read at the old count, so it is expected to be appended at the end of
        // the list.
        ListView list = treatment.findViewById(R.id.listview_treatment);
        int before = list.getAdapter().getCount();
        AppRun.click(treatment, slot);
        TreatmentItemActivity item = AppRun.next(treatment, TreatmentItemActivity.class);
        // Each row opens the picker again and adds one medicine, so passing no rows saves a plan
        // with none.
        for (int row : rows) pick(item, "口服降糖药", row);
        AppRun.click(item, R.id.act_treatment_item_done);
        assertTrue(item.isFinishing());
        assertEquals(before + 1, list.getAdapter().getCount());
        Plan_Whole plan = (Plan_Whole) list.getAdapter().getItem(before);
        // The plan is synced before it is returned, so callers can read it from the server at
        // once.
        sync(plan.uid);
        return plan;
    }

    /** Opens the medicine picker from the plan screen, taps the tag, then the medicine at row, and hands the choice back. */
    static void pick(TreatmentItemActivity item, String tag, int row) throws Exception {
        // The plan screen asks for the medicine through startActivityForResult; its intent is kept
        // so the result can be paired with it.
        AppRun.click(item, R.id.medicine_add_more);
        Intent asked = shadowOf(item).getNextStartedActivityForResult().intent;
        // Robolectric does not launch the picker, so it is opened here from the same intent.
        MedicineTagListActivity picker = AppRun.open(MedicineTagListActivity.class, asked);
        ListView list = picker.findViewById(R.id.food_list);
        // The last row is not searched; the lambda returns null until a row carries the tag's
        // name.
        int at = AppRun.waitFor(() -> {
            for (int i = 0; i < list.getAdapter().getCount() - 1; i++)
                if (text(list.getAdapter().getView(i, null, list), R.id.text_name_item_medicine).equals(tag)) return i;
            return null;
        });
        // Tapping the tag swaps the same list to that tag's medicines, so the next wait is for
        // Medicine items.
        list.performItemClick(null, at, at);
        AppRun.waitFor(() -> list.getAdapter().getItem(0) instanceof Medicine);
        list.performItemClick(null, row, row);
        // Choosing a medicine finishes the picker, and its result code and intent are handed back
        // to the plan screen.
        assertTrue(picker.isFinishing());
        shadowOf(item).receiveResult(asked, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    static String text(View row, int id) {
        // A view that is not a TextView makes the cast throw.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Trigger times of the alarms Android holds for the plan. */
    static List<Long> alarms(String planUid) {
        // Collects trigger times for the plan's alarms; an empty list means none is held.
        Context app = RuntimeEnvironment.getApplication();
        List<Long> at = new ArrayList<>();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Alarms with no PendingIntent, or with a different planId extra, are skipped.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
            if (a.operation != null && planUid.equals(shadowOf(a.operation).getSavedIntent().getStringExtra("planId")))
                at.add(a.getTriggerAtMs());
        return at;
    }

    /** Runs the upload service the app started, as Android would, until the queued record of duid is sent. */
    static void sync(String duid) throws Exception {
        // Uploads run only when the service is run here; afterwards the upload record is polled
        // until it is deleted.
        AppRun.runServices(UploadDataCenterIntentService.class);
        // The record is looked up by the plan's uid, so the plan uid and its queued upload record
        // share an id.
        AppRun.waitFor(() -> Config.getDatabaseHelper(RuntimeEnvironment.getApplication()).getDataUploadRecordDao().queryForId(duid) == null);
    }

    /** The plan as the stand-in server holds it while running or waiting ({send_info, plan_info, detail}), or null. */
    static JsonObject serverPlan(String uid) throws Exception {
        // Plans are matched on send_info.uid; a plan that was deleted, replaced or never uploaded
        // gives null.
        for (JsonElement p : post("/plan/api/get/in/progress/plan", new JsonObject()).getAsJsonArray("content"))
            if (uid.equals(p.getAsJsonObject().getAsJsonObject("send_info").get("uid").getAsString())) return p.getAsJsonObject();
        return null;
    }

    /** Asks the stand-in server directly, as the signed-in user. */
    static JsonObject post(String path, JsonElement content) throws Exception {
        // Every request carries the signed-in token and user id around the content object.
        JsonObject body = new JsonObject();
        body.addProperty("token", Config.getToken());
        body.addProperty("user_duid", Config.getUid());
        body.add("content", content);
        HttpURLConnection c = (HttpURLConnection) new URL(AppRun.server().getUrl() + path).openConnection();
        // Writing a body makes HttpURLConnection send a POST.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The \A delimiter reads the whole response as one token; an empty body makes next()
            // throw.
            return JsonParser.parseString(s.useDelimiter("\\A").next()).getAsJsonObject();
        }
    }
}
