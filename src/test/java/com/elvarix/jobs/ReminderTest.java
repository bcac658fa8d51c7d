/*
 * Drives the app's goal, reminder and daily-schedule screens through Robolectric, starting each
 * scenario from the Home activity that AppRun provides. Each change is checked in up to three
 * places: the local database reached through Config's helper, the alarms held by the shadow
 * AlarmManager, and what the server returns through TreatmentTest.post. The settle helper runs the
 * app's upload and alarm services until the user's upload queue is empty, so server checks follow
 * it. Alarms are tied to plans by the "planId" extra of their saved intents, and a plan counts as
 * running when its execute_type is 0.
 */
package com.elvarix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.elvarix.AppRun;
import com.elvarix.R;
import com.elvarix.act.HomeActivity;
import com.elvarix.act.ManageTargetActivity;
import com.elvarix.act.MedicineNotifySettingDetailActivity;
import com.elvarix.act.MedicineNotifySettingEditActivity;
import com.elvarix.act.MyMedicineActivity;
import com.elvarix.act.NotifySettingActivity;
import com.elvarix.act.SettingMealTimeActivity;
import com.elvarix.act.TreatmentItemActivity;
import com.elvarix.act.XuetangNotifySettingActivity;
import com.elvarix.act.XuetangNotifySettingDetailActivity;
import com.elvarix.act.XuetangNotifySettingEditActivity;
import com.elvarix.act.XueyaNotifySettingDetailActivity;
import com.elvarix.act.XueyaNotifySettingEditActivity;
import com.elvarix.act.widget.CustomSpinner;
import com.elvarix.act.widget.pickerview.WheelView;
import com.elvarix.config.Config;
import com.elvarix.model.db.ExamineGoal;
import com.elvarix.model.db.Plan_Detail;
import com.elvarix.model.db.Plan_Whole;
import com.elvarix.model.db.TimePoint;
import com.elvarix.orm.DatabaseOpenHelperZion;
import com.elvarix.service.UpdateAlarmService;
import com.elvarix.service.UpdateRandomPlanService;
import com.elvarix.service.UploadDataCenterIntentService;
import com.elvarix.service.UploadPersonPlanTemplateService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** Goals, reminders and schedules (E1-E12): run from Home as the user reaches them, or as Android fires them. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    @Test
    public void targetRangesSavedAndUploaded() throws Exception {
        HomeActivity home = AppRun.home();
        // Both the BMI and the UCr goal rows must be in the database before the screen opens, so
        // that the rows built from them, and the BMI read at the end, have data to find.
        AppRun.waitFor(() -> goal("BMI", null) != null && goal("UCr", null) != null);
        ManageTargetActivity target = fromMe(home, R.id.me_manage_target_line, ManageTargetActivity.class);

        ViewGroup glucose = target.findViewById(R.id.xuetang_area);
        // The glucose area is expected to hold twenty child views; only the first, the fasting
        // row, is used below.
        assertEquals(2 * 10, glucose.getChildCount());
        View fasting = glucose.getChildAt(0);
        assertEquals("空腹", ((TextView) fasting.findViewById(R.id.goal_title)).getText().toString());
        // setRange fills both fields of the row's dialog and confirms it, and the row then shows
        // the pair as "low ~ high".
        setRange(fasting, "4.0", "6.5");
        assertEquals("4.0 ~ 6.5", ((TextView) fasting.findViewById(R.id.goal_value)).getText().toString());
        setRange(target.findViewById(R.id.line_mai_ya_cha), "30", "50");
        setRange(target.findViewById(R.id.line_niao_ji_gan), "6.0", "16.0");
        setRange(target.findViewById(R.id.line_xue_hong_dan_bai), "4.0", "6.5");
        setRange(target.findViewById(R.id.line_gan_you_san_zhi), "0.5", "1.5");
        setRange(target.findViewById(R.id.line_shou_suo_ya), "100", "125");
        assertEquals("100 ~ 125", text(target, R.id.tv_shousuoya_value));
        // Local goal rows are read straight after the dialogs; the glucose and blood-pressure
        // goals are told apart by subtitle, and float values are compared within 0.001.
        assertEquals(6.5f, goal("BloodGlucose", "空腹").highest_value, 0.001);
        assertEquals(30f, goal("BloodPressure", "脉压差").lowest_value, 0.001);
        // userGoal polls the server until the uploaded value is there; a null subtitle takes the
        // first entry in the tag's user_set list.
        assertEquals(16.0, userGoal("UCr", null).get("highest_value").getAsDouble(), 0.001);
        assertEquals(50, userGoal("BloodPressure", "脉压差").get("highest_value").getAsDouble(), 0.001);
        assertEquals(6.5, userGoal("BloodGlucose", "空腹").get("highest_value").getAsDouble(), 0.001);
        assertEquals(6.5, userGoal("GlycatedHemoglobins", null).get("highest_value").getAsDouble(), 0.001);
        assertEquals(0.5, userGoal("Triglycerides", null).get("lowest_value").getAsDouble(), 0.001);
        assertEquals(100, userGoal("BloodPressure", "收缩压").get("lowest_value").getAsDouble(), 0.001);

        // Low above high, and a field left empty: neither is kept.
        setRange(target.findViewById(R.id.line_bmi), "30", "20");
        // Thirty above twenty is caught before anything is stored, and the toast is the only sign
        // of it.
        assertEquals("低值不能大于高值！", ShadowToast.getTextOfLatestToast());
        setRange(target.findViewById(R.id.line_bmi), "", "20");
        assertEquals("请填写正确的数值", ShadowToast.getTextOfLatestToast());
        // The high value is still 24, not the 20 offered by both refused dialogs, so neither of
        // them was written.
        assertEquals(24f, goal("BMI", null).highest_value, 0.001);
    }

    @Test
    public void hubMealTimesPlansAndRows() throws Exception {
        HomeActivity home = AppRun.home();
        // Uploads queued while the app started are drained first, so later server checks only see
        // this test's changes.
        settle();
        NotifySettingActivity hub = fromMe(home, R.id.me_notify_setting, NotifySettingActivity.class);
        CustomSpinner spinner = hub.findViewById(R.id.spinner_selectplan_setting_notify_act);
        assertEquals("一天测量三次血糖", spinner.getText().toString());
        // runningGlucose also asserts that exactly one glucose plan is running at the start.
        Plan_Whole threePerDay = runningGlucose();

        // Breakfast moved to 06:50: measuring before it at 06:45, after it at 08:50; then a breakfast after lunch is refused.
        pickDialogTime(hub, R.id.act_notify_setting_breakfast_timepoint, 6, 50);
        assertEquals("06:50", text(hub, R.id.act_notify_setting_breakfast_time));
        // Context 2 is read as five minutes before breakfast and context 3 as two hours after it:
        // 06:50 minus 5 minutes gives 06:45, and plus 2 hours gives 08:50.
        assertEquals("06:45", TimePoint.getContextTime(2));
        assertEquals("08:50", TimePoint.getContextTime(3));
        pickDialogTime(hub, R.id.act_notify_setting_breakfast_timepoint, 13, 0);
        assertEquals("时间选择不合理", ShadowToast.getTextOfLatestToast());
        // The refused 13:00 leaves the label at the last accepted time.
        assertEquals("06:50", text(hub, R.id.act_notify_setting_breakfast_time));
        // The refused breakfast is not kept: lunch at 12:30 is still accepted.
        pickDialogTime(hub, R.id.act_notify_setting_lunch_timepoint, 12, 30);
        assertEquals("12:30", text(hub, R.id.act_notify_setting_lunch_time));
        // Lunch follows the same five-minute rule: 12:30 minus 5 minutes is 12:25 for context 4.
        assertEquals("12:25", TimePoint.getContextTime(4));

        // Each preset in turn: chosen, confirmed on leaving, started with its alarms, the one before stopped.
        String[] presets = {"一周测量四次血糖", "一周测量三对血糖", "一天测量七次血糖", "一天测量三次血糖"};
        // Spinner rows for the presets in order; the last one, row 2, is the three-per-day plan
        // that was running at the start, so the loop ends with that preset running again.
        int[] positions = {0, 1, 3, 2};
        // Holds the plan that ran before each switch, so its alarms and server record can be
        // checked gone.
        Plan_Whole before = threePerDay;
        for (int i = 0; i < presets.length; i++) {
            choose(spinner, positions[i]);
            confirmLeaving(hub);
            Plan_Whole now = runningGlucose();
            assertEquals(presets[i], now.plan_template.plan_title);
            assertTrue(alarms(now.uid) > 0);
            // Switching stops the previous plan, so none of its alarms remain.
            assertEquals(0, alarms(before.uid));
            settle();
            // The server's send_info for the new plan has execute_type 0, the same value the local
            // queries use to mean running.
            assertEquals(0, serverPlan(now.uid).getAsJsonObject("send_info").get("execute_type").getAsInt());
            assertNull(serverPlan(before.uid));
            // confirmLeaving finished the hub, so a fresh one is opened from the Me tab to read
            // what was saved.
            hub = fromMe(home, R.id.me_notify_setting, NotifySettingActivity.class);
            spinner = hub.findViewById(R.id.spinner_selectplan_setting_notify_act);
            assertEquals(presets[i], spinner.getText().toString());
            // The breakfast time set earlier survives every plan switch.
            assertEquals("06:50", text(hub, R.id.act_notify_setting_breakfast_time));
            before = now;
        }

        // The custom matrix: two cells (Monday fasting, Sunday night) make a personal plan of two measurements, fasting
        // at the time kept for it (five minutes before breakfast).
        choose(spinner, -1);
        // The grid's cells are built through its adapter and tapped one by one.
        GridView grid = hub.findViewById(R.id.glucose_notify_setting_grid);
        tapCell(grid, 0);
        // With cell 0 as Monday fasting and eight cells per day, 6 * 8 + 7 = 55 is the last cell
        // of the seventh day.
        tapCell(grid, 6 * 8 + 7);
        confirmLeaving(hub);
        Plan_Whole custom = runningGlucose();
        assertEquals(2, custom.plan_template.details.size());
        // Each of the two chosen cells gives one detail and one alarm.
        assertEquals(2, alarms(custom.uid));
        Calendar fasting = Calendar.getInstance();
        // The first of the plan's alarms is taken to be the fasting one; its trigger, 6 * 60 + 45
        // = 405 minutes after midnight, is 06:45.
        fasting.setTimeInMillis(alarmsOf(custom.uid).get(0).getTriggerAtMs());
        assertEquals(6 * 60 + 45, fasting.get(Calendar.HOUR_OF_DAY) * 60 + fasting.get(Calendar.MINUTE));
        assertEquals(0, alarms(before.uid));
        settle();
        // The server receives both details of the custom plan, and the plan it replaced is gone
        // from the running list.
        assertEquals(2, serverPlan(custom.uid).getAsJsonArray("detail").size());
        assertNull(serverPlan(before.uid));

        // The rows lead on.
        hub = fromMe(home, R.id.me_notify_setting, NotifySettingActivity.class);
        AppRun.click(hub, R.id.notify_setting_xuetang);
        // The glucose, medicine and insulin rows all open the same list activity, and only the
        // "type" extra tells them apart.
        assertEquals("BloodGlucose", AppRun.next(hub, XuetangNotifySettingActivity.class).getIntent().getStringExtra("type"));
        AppRun.click(hub, R.id.notify_setting_medicine);
        assertEquals("Medicine", AppRun.next(hub, XuetangNotifySettingActivity.class).getIntent().getStringExtra("type"));
        AppRun.click(hub, R.id.notify_setting_insulin);
        assertEquals("Insulin", AppRun.next(hub, XuetangNotifySettingActivity.class).getIntent().getStringExtra("type"));
        AppRun.click(hub, R.id.notify_setting_xueya);
        AppRun.next(hub, TreatmentItemActivity.class);
        AppRun.click(hub, R.id.act_notify_setting_set_daily_schedule);
        AppRun.next(hub, SettingMealTimeActivity.class);
        AppRun.click(hub, R.id.notify_my_medicine);
        AppRun.next(hub, MyMedicineActivity.class);
        AppRun.click(hub, R.id.btn_add_bloodpressure_notify_setting);
        AppRun.next(hub, XueyaNotifySettingEditActivity.class);

        // Closed, the hub no longer hears of plan changes.
        ActivityController<NotifySettingActivity> closed = Robolectric.buildActivity(NotifySettingActivity.class).setup();
        assertTrue(Config.plansChangedListeners.contains(closed.get()));
        closed.destroy();
        assertFalse(Config.plansChangedListeners.contains(closed.get()));
    }

    @Test
    public void personalGlucosePlanCreatedViewedAndToggled() throws Exception {
        HomeActivity home = AppRun.home();
        // The start-up uploads are drained, so the plan's server record can be checked by itself
        // later.
        settle();
        NotifySettingActivity hub = fromMe(home, R.id.me_notify_setting, NotifySettingActivity.class);
        AppRun.click(hub, R.id.notify_setting_xuetang);
        XuetangNotifySettingActivity list = AppRun.next(hub, XuetangNotifySettingActivity.class);
        // The list's right header button opens the editor for a new personal plan.
        AppRun.click(list, R.id.header_right);
        XuetangNotifySettingEditActivity edit = AppRun.next(list, XuetangNotifySettingEditActivity.class);

        // Nothing added yet, then an item without a measuring time or day: both refused.
        AppRun.click(edit, R.id.header_right);
        assertEquals("您没有添加任何事项", ShadowToast.getTextOfLatestToast());
        // A new line finished with no measuring time or days is refused with a different toast.
        AppRun.click(edit, R.id.act_notify_setting_edit_add_line);
        AppRun.click(edit, R.id.act_notify_setting_edit_done);
        assertEquals("请将消息补充完整", ShadowToast.getTextOfLatestToast());

        // Before breakfast at 07:10 on Monday and Wednesday, then after breakfast every day at its default 10:00.
        chooseItem(edit, R.id.act_notify_setting_edit_context_line, 0);
        pickWheelTime(edit, R.id.act_notify_setting_edit_time_line, 7, 10);
        AppRun.click(edit, R.id.cb_Monday);
        AppRun.click(edit, R.id.cb_Wednesday);
        AppRun.click(edit, R.id.act_notify_setting_edit_done);
        assertEquals("07:10 早餐前", text(edit, R.id.item_notify_setting_xuetang_detail_before_breakfast_time));
        // The editor's summary puts a space after each day, trailing one included.
        assertEquals("每周一 三 ", text(edit, R.id.item_notify_setting_xuetang_detail_before_breakfast_frequency));
        AppRun.click(edit, R.id.act_notify_setting_edit_add_line);
        chooseItem(edit, R.id.act_notify_setting_edit_context_line, 0);
        // Every day ticks all seven boxes, and no time is picked, so the item keeps its default
        // time.
        AppRun.click(edit, R.id.cb_everyday);
        // One day unticked from every day leaves the other six; ticked again.
        AppRun.click(edit, R.id.cb_Sunday);
        assertEquals(6, daysTicked(edit));
        AppRun.click(edit, R.id.cb_Sunday);
        AppRun.click(edit, R.id.act_notify_setting_edit_done);
        assertEquals("10:00 早餐后", text(edit, R.id.item_notify_setting_xuetang_detail_after_breakfast_time));
        // Edited: Wednesday dropped from the first item.
        AppRun.click(edit, R.id.item_notify_setting_xuetang_detail_before_breakfast_line);
        AppRun.click(edit, R.id.cb_Wednesday);
        AppRun.click(edit, R.id.act_notify_setting_edit_done);
        assertEquals("每周一 ", text(edit, R.id.item_notify_setting_xuetang_detail_before_breakfast_frequency));
        // With at least one complete item, saving finishes the editor.
        AppRun.click(edit, R.id.header_right);
        assertTrue(edit.isFinishing());

        // One detail per measurement: Monday before breakfast (1) plus after breakfast on all
        // seven days (7) gives 8 details, and one alarm each.
        Plan_Whole plan = personalPlan("个人模板：测量血糖");
        assertEquals(8, plan.plan_template.details.size());
        assertEquals(8, alarms(plan.uid));
        settle();
        assertEquals(8, serverPlan(plan.uid).getAsJsonArray("detail").size());

        // Listed; its row opens the plan's detail, by measuring time and days.
        AppRun.click(hub, R.id.notify_setting_xuetang);
        list = AppRun.next(hub, XuetangNotifySettingActivity.class);
        ListView rows = list.findViewById(R.id.act_notify_setting_xuetang_notify_list);
        assertEquals(1, rows.getAdapter().getCount());
        // The row is built by calling the adapter with no recycled view, and its title is clicked
        // rather than the list item.
        View row = rows.getAdapter().getView(0, null, rows);
        row.findViewById(R.id.item_list_notify_setting_xuetang_title).performClick();
        XuetangNotifySettingDetailActivity detail = AppRun.next(list, XuetangNotifySettingDetailActivity.class);
        ListView plans = detail.findViewById(R.id.act_notify_setting_xuetang_detail_list);
        View shown = plans.getAdapter().getView(0, null, plans);
        assertEquals("个人任务: 个人模板：测量血糖", text(shown, R.id.item_notify_setting_xuetang_detail_title));
        assertEquals("07:10 早餐前", text(shown, R.id.item_notify_setting_xuetang_detail_before_breakfast_time));
        // The detail screen formats days differently from the editor: a space after the word for
        // week, then the day characters run together.
        assertEquals("每周 一", text(shown, R.id.item_notify_setting_xuetang_detail_before_breakfast_frequency));
        // Every day is spelled out as all seven days, with Sunday first.
        assertEquals("每周 日一二三四五六", text(shown, R.id.item_notify_setting_xuetang_detail_after_breakfast_frequency));
        // No night item was added, so the night line is hidden.
        assertEquals(View.GONE, shown.findViewById(R.id.item_notify_setting_xuetang_detail_night_line).getVisibility());

        // Switched off, then on again: alarms and the server follow.
        ToggleButton toggle = row.findViewById(R.id.item_list_notify_setting_xuetang_toggle);
        // Switching the toggle off removes every alarm, and after the upload the server no longer
        // lists the plan as running or waiting.
        toggle.performClick();
        assertEquals(0, alarms(plan.uid));
        settle();
        assertNull(serverPlan(plan.uid));
        // Switching it on again restores all eight alarms and the running state on the server.
        toggle.performClick();
        assertEquals(8, alarms(plan.uid));
        settle();
        assertEquals(0, serverPlan(plan.uid).getAsJsonObject("send_info").get("execute_type").getAsInt());

        // A default plan switched on from its toggle, and its detail opened from its row.
        AppRun.click(list, R.id.act_notify_setting_xuetang_default_7perday_toggle);
        Plan_Whole seven = personalPlan("一天测量七次血糖");
        assertEquals(7, alarms(seven.uid));
        settle();
        assertEquals(0, serverPlan(seven.uid).getAsJsonObject("send_info").get("execute_type").getAsInt());
        AppRun.click(list, R.id.act_notify_setting_xuetang_default_7perday);
        detail = AppRun.next(list, XuetangNotifySettingDetailActivity.class);
        plans = detail.findViewById(R.id.act_notify_setting_xuetang_detail_list);
        shown = plans.getAdapter().getView(0, null, plans);
        assertEquals("个人任务: 一天测量七次血糖", text(shown, R.id.item_notify_setting_xuetang_detail_title));
        assertEquals("每天", text(shown, R.id.item_notify_setting_xuetang_detail_before_bed_frequency));
        // Off again: its alarms go, and after the upload the server drops it.
        AppRun.click(list, R.id.act_notify_setting_xuetang_default_7perday_toggle);
        assertEquals(0, alarms(seven.uid));
        settle();
        assertNull(serverPlan(seven.uid));
    }

    @Test
    public void bloodPressureReminderCreatedEditedViewedAndDeleted() throws Exception {
        HomeActivity home = AppRun.home();
        NotifySettingActivity hub = fromMe(home, R.id.me_notify_setting, NotifySettingActivity.class);
        AppRun.click(hub, R.id.btn_add_bloodpressure_notify_setting);
        XueyaNotifySettingEditActivity edit = AppRun.next(hub, XueyaNotifySettingEditActivity.class);
        // Only a day is ticked and no time is picked, so saving is refused and the editor stays
        // open.
        AppRun.click(edit, R.id.cb_Tuesday);
        AppRun.click(edit, R.id.act_notify_setting_edit_done);
        assertEquals("请补充完整！", ShadowToast.getTextOfLatestToast());
        pickWheelTime(edit, R.id.act_notify_setting_edit_time_line, 8, 15);
        AppRun.click(edit, R.id.cb_Thursday);
        AppRun.click(edit, R.id.act_notify_setting_edit_done);
        assertTrue(edit.isFinishing());
        // The plan's title carries the time that was picked.
        Plan_Whole weekly = personalPlan("个人模板：测量血压08:15");
        // One alarm for each ticked weekday, Tuesday and Thursday.
        assertEquals(2, alarms(weekly.uid));
        settle();
        assertEquals(2, serverPlan(weekly.uid).getAsJsonArray("detail").size());
        // The read-only view lists one row per day.
        assertBloodPressureView(weekly, "周二", "周四");

        // Listed in the hub; its row opens it for editing: every day now, which replaces the plan.
        hub = fromMe(home, R.id.me_notify_setting, NotifySettingActivity.class);
        ListView list = hub.findViewById(R.id.listview_showsetting_bloodpressure);
        // The list's first row shows the time and the days joined with a separator.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("08:15", text(row, R.id.timepoint_item_lv));
        assertEquals("周二、周四", text(row, R.id.timeday_item_lv));
        // Clicking the row opens the editor with the saved time and days loaded.
        list.performItemClick(row, 0, 0);
        edit = AppRun.next(hub, XueyaNotifySettingEditActivity.class);
        assertEquals("08:15", text(edit, R.id.act_notify_setting_edit_time));
        assertTrue(((CheckBox) edit.findViewById(R.id.cb_Thursday)).isChecked());
        AppRun.click(edit, R.id.cb_everyday);
        // One day unticked from every day leaves the other six; ticked again.
        AppRun.click(edit, R.id.cb_Sunday);
        assertEquals(6, daysTicked(edit));
        AppRun.click(edit, R.id.cb_Sunday);
        AppRun.click(edit, R.id.act_notify_setting_edit_done);
        // The weekly plan is no longer running, so the only running plan under this title is the
        // new one.
        Plan_Whole daily = personalPlan("个人模板：测量血压08:15");
        // Every day saves as a new plan with plan_mode 0.
        assertEquals(0, (int) daily.plan_template.plan_mode);
        // The weekly plan is kept in the database with execute_type 3 instead of being deleted.
        assertEquals(3, (int) db().getPlanWholeDao().queryForId(weekly.uid).execute_type);
        assertEquals(0, alarms(weekly.uid));
        // Every day takes a single alarm, against one per weekday for the weekly plan.
        assertEquals(1, alarms(daily.uid));
        settle();
        assertNull(serverPlan(weekly.uid));
        assertEquals(1, serverPlan(daily.uid).getAsJsonArray("detail").size());

        assertBloodPressureView(daily, "每天");

        // Deleted from its editor.
        hub = fromMe(home, R.id.me_notify_setting, NotifySettingActivity.class);
        list = hub.findViewById(R.id.listview_showsetting_bloodpressure);
        // The item click is given no row view, only position 0, and still opens the editor.
        list.performItemClick(null, 0, 0);
        edit = AppRun.next(hub, XueyaNotifySettingEditActivity.class);
        AppRun.click(edit, R.id.act_notify_setting_edit_delete);
        // Delete asks first; the dialog's OK button carries out the delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok_dialog_delete).performClick();
        assertTrue(edit.isFinishing());
        assertEquals(0, alarms(daily.uid));
        settle();
        assertNull(serverPlan(daily.uid));
        hub = fromMe(home, R.id.me_notify_setting, NotifySettingActivity.class);
        // With the plan deleted, the hub's blood-pressure list is empty.
        assertEquals(0, ((ListView) hub.findViewById(R.id.listview_showsetting_bloodpressure)).getAdapter().getCount());
    }

    @Test
    public void medicineAndInsulinPlansCreatedAndViewed() throws Exception {
        HomeActivity home = AppRun.home();
        NotifySettingActivity hub = fromMe(home, R.id.me_notify_setting, NotifySettingActivity.class);
        AppRun.click(hub, R.id.notify_setting_medicine);
        XuetangNotifySettingActivity list = AppRun.next(hub, XuetangNotifySettingActivity.class);
        // The preset area is hidden when the list is opened for medicine.
        assertEquals(View.GONE, list.findViewById(R.id.act_notify_setting_xuetang_default_area).getVisibility());
        AppRun.click(list, R.id.header_right);
        MedicineNotifySettingEditActivity edit = AppRun.next(list, MedicineNotifySettingEditActivity.class);
        pickWheelTime(edit, R.id.act_notify_setting_edit_time_line, 12, 30);
        AppRun.click(edit, R.id.cb_everyday);
        AppRun.click(edit, R.id.act_notify_setting_edit_done);
        // Time and days alone are refused while no medicine is picked.
        assertEquals("请补充完整计划！", ShadowToast.getTextOfLatestToast());

        // Two medicines, at 20 mg each to begin with: one raised half a step, the other lowered, then typed in.
        String[] names = pickMedicines(edit, 0, 1);
        ListView doses = edit.findViewById(R.id.act_notify_setting_edit_add_list);
        assertEquals(2, doses.getAdapter().getCount());
        // Each dose starts at 20 and moves by half a step: plus on the first gives 20.5, and minus
        // on the second gives 19.5.
        doses.getAdapter().getView(0, null, doses).findViewById(R.id.item_list_medicine_dose_add).performClick();
        View second = doses.getAdapter().getView(1, null, doses);
        second.findViewById(R.id.item_list_medicine_dose_sub).performClick();
        assertEquals("19.5", text(second, R.id.item_list_medicine_dose_edit));
        // An amount typed in is taken as it is.
        ((EditText) second.findViewById(R.id.item_list_medicine_dose_edit)).setText("18");
        AppRun.click(edit, R.id.act_notify_setting_edit_done);
        assertTrue(edit.isFinishing());
        Plan_Whole medicine = personalPlan("个人模板：服药计划12:30");
        assertEquals(1, alarms(medicine.uid));
        // An every-day plan has one alarm, so only its time is checked, not its weekday.
        assertTrue(alarmTimes(medicine.uid).iterator().next().endsWith(" 12:30"));
        settle();
        // Both medicines sit under the plan's first detail on the server.
        assertEquals(2, serverPlan(medicine.uid).getAsJsonArray("detail").get(0).getAsJsonObject().getAsJsonArray("medicines").size());
        // The first detail line shows the days and time, then one "name: amount unit" line per
        // medicine, each ending in a newline.
        assertPlanShown(hub, R.id.notify_setting_medicine, "每天 12:30", names[0] + ": 20.5mg\n" + names[1] + ": 18.0mg\n");

        // Insulin, 5 U to begin with, on Monday and Friday.
        AppRun.click(hub, R.id.notify_setting_insulin);
        list = AppRun.next(hub, XuetangNotifySettingActivity.class);
        AppRun.click(list, R.id.header_right);
        edit = AppRun.next(list, MedicineNotifySettingEditActivity.class);
        // A single insulin at its starting dose of 5 U.
        names = pickMedicines(edit, 0);
        pickWheelTime(edit, R.id.act_notify_setting_edit_time_line, 21, 0);
        AppRun.click(edit, R.id.cb_Monday);
        AppRun.click(edit, R.id.cb_Friday);
        AppRun.click(edit, R.id.act_notify_setting_edit_done);
        Plan_Whole insulin = personalPlan("个人模板：胰岛素计划21:00");
        // alarmTimes uses Calendar's weekday numbers, so Monday and Friday at 21:00 become "2
        // 21:00" and "6 21:00".
        assertEquals(new HashSet<>(Arrays.asList(Calendar.MONDAY + " 21:00", Calendar.FRIDAY + " 21:00")), alarmTimes(insulin.uid));
        settle();
        assertEquals(2, serverPlan(insulin.uid).getAsJsonArray("detail").size());
        // The first detail line is Monday's, and the dose keeps its starting 5.0U.
        assertPlanShown(hub, R.id.notify_setting_insulin, "周一 21:00", names[0] + ": 5.0U\n");
    }

    @Test
    public void dailyRoutineKeptInOrderAndUploaded() throws Exception {
        HomeActivity home = AppRun.home();
        settle();
        SettingMealTimeActivity routine = fromMe(home, R.id.me_my_meal_time, SettingMealTimeActivity.class);
        // Before any change, breakfast shows 07:00.
        assertEquals("07:00", text(routine, R.id.tv_breakfast_time_value));
        // Breakfast, supper and getting up are each set through the wheel popup and stay in the
        // allowed order.
        pickWheelTime(routine, R.id.line_breakfast_time, 6, 40);
        pickWheelTime(routine, R.id.line_supper_time, 18, 10);
        pickWheelTime(routine, R.id.line_getup_time, 5, 50);
        assertEquals("06:40", text(routine, R.id.tv_breakfast_time_value));
        // Lunch before breakfast is refused and the lunch time stays.
        pickWheelTime(routine, R.id.line_lunch_time, 6, 0);
        assertEquals("时间选择不合理", ShadowToast.getTextOfLatestToast());
        assertEquals("12:00", text(routine, R.id.tv_lunch_time_value));

        // TimePoint is polled until it returns all three new times, since the values may only be
        // stored after the screen's work has run.
        AppRun.waitFor(() -> "06:40".equals(TimePoint.getBreakTime()) && "18:10".equals(TimePoint.getSupperTime())
                && "05:50".equals(TimePoint.getMorningTime()));
        // Context 2 is five minutes before the new breakfast: 06:40 minus 5 minutes gives 06:35.
        assertEquals("06:35", TimePoint.getContextTime(2));
        settle();
        // The server's schedule entries are keyed by their timing code so each meal can be checked
        // by itself.
        JsonObject schedule = new JsonObject();
        for (JsonElement e : server("/daily_schedule/api/daily/get", new JsonObject()).getAsJsonArray("content"))
            schedule.add(e.getAsJsonObject().get("timing").getAsString(), e.getAsJsonObject().get("do_time"));
        // Timing 1 holds breakfast, 2 lunch and 3 supper; lunch is still 12:00 because the 06:00
        // choice was refused.
        assertEquals("06:40", schedule.get("1").getAsString());
        assertEquals("12:00", schedule.get("2").getAsString());
        assertEquals("18:10", schedule.get("3").getAsString());
        // A fresh screen loads the saved times back.
        routine = fromMe(home, R.id.me_my_meal_time, SettingMealTimeActivity.class);
        assertEquals("05:50", text(routine, R.id.tv_getup_time_value));
        assertEquals("18:10", text(routine, R.id.tv_supper_time_value));
    }

    @Test
    public void planAlarmNotifiesOpensHomeAndMonthlyReminderReArms() throws Exception {
        HomeActivity home = AppRun.home();
        settle();
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // A reminder of the running glucose plan fires: its notification, and a tap on it opening Home.
        ShadowAlarmManager.ScheduledAlarm alarm = alarmsOf(runningGlucose().uid).get(0);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        fire(alarm);
        // The reminder is posted with notification id 0.
        Notification shown = shadowOf(notifications).getNotification(0);
        // The notification's title and text are taken from the fired intent's "title" and
        // "contentText" extras.
        assertTrue(fired.getStringExtra("title").endsWith("检测血糖"));
        assertEquals(fired.getStringExtra("title"), shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(fired.getStringExtra("contentText"), shown.extras.getString(Notification.EXTRA_TEXT));
        // Drains every service that was started, and checks that an ordinary plan reminder never
        // started UpdateAlarmService.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
            assertNotEquals(UpdateAlarmService.class.getName(), started.getComponent().getClassName());
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // Sending the content intent and idling the main looper starts Home.
        shown.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
        // Home is opened with the intent the notification sent.
        AppRun.open(HomeActivity.class, open);

        // A monthly check the doctor sets (on the 28th, before breakfast, no time of its own), and a dated one (in three
        // days, likewise), pulled when the app starts again: their texts tell the time they go off; fired, the monthly one
        // is set a month on.
        JsonObject detail = detail("BloodGlucose", 2, null, null);
        // Only the day of the month is given, so the plan repeats on the 28th.
        detail.addProperty("day", 28);
        String plan = release(2, 2, 0, "每月复查", detail);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 3);
        JsonObject dated = detail("BloodGlucose", 2, null, null);
        dated.addProperty("year", day.get(Calendar.YEAR));
        // Calendar months start at 0, and the plan's month starts at 1, so one is added.
        dated.addProperty("month", day.get(Calendar.MONTH) + 1);
        dated.addProperty("day", day.get(Calendar.DAY_OF_MONTH));
        // Cycle 0 with a full date, unlike the monthly plan's cycle 2 with a day alone.
        String once = release(0, 2, 0, "复查", dated);
        // Starting the app again pulls both plans from the server and sets their alarms.
        AppRun.start();
        // Waits until the dated plan has an alarm and returns its first one.
        ShadowAlarmManager.ScheduledAlarm onceAlarm = AppRun.waitFor(() -> alarmsOf(once).isEmpty() ? null : alarmsOf(once).get(0));
        day.setTimeInMillis(onceAlarm.getTriggerAtMs());
        // The text gives the full date (%tF) and the hour and minute (%tR) of the trigger.
        assertEquals(String.format("医随访提醒您：%1$tF %1$tR早餐前检测血糖", day),
                shadowOf(onceAlarm.operation).getSavedIntent().getStringExtra("contentText"));
        alarm = AppRun.waitFor(() -> alarmsOf(plan).isEmpty() ? null : alarmsOf(plan).get(0));
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(alarm.getTriggerAtMs());
        // The monthly alarm is set for the 28th.
        assertEquals(28, next.get(Calendar.DAY_OF_MONTH));
        fire(alarm);
        // When fired, the monthly text shows only the day with the trigger's hour and minute.
        assertEquals(String.format("医随访提醒您：28日%tR早餐前检测血糖", next), shadowOf(notifications).getNotification(0).extras.getString(Notification.EXTRA_TEXT));
        // Running the services after the fire is what sets the monthly alarm again.
        runServices();
        next.add(Calendar.MONTH, 1);
        // The new trigger is exactly one calendar month after the one that fired.
        assertEquals(next.getTimeInMillis(), alarmsOf(plan).get(0).getTriggerAtMs());
        settle();
    }

    @Test
    public void randomPlanVariantRotates() throws Exception {
        HomeActivity home = AppRun.home();
        // Drains the start-up uploads first, so the draw's report to the server is checked against
        // a quiet queue.
        settle();
        // The doctor's daily plan drawn from two variants: one measurement, or two.
        String plan = release(2, 0, 3, "动态血糖方案", detail("BloodGlucose", 2, "07:00", 0),
                detail("BloodGlucose", 3, "09:00", 1), detail("BloodGlucose", 5, "14:00", 1));
        AppRun.start();
        // Draws are counted until both variants have been seen, for at most 20 rounds.
        Set<Integer> drawn = new HashSet<>();
        List<Integer> before = new ArrayList<>();
        for (int i = 0; i < 20 && drawn.size() < 2; i++) {
            // After the first round, the alarm whose action asks for a new draw is found among the
            // plan's alarms and fired.
            if (i > 0) {
                ShadowAlarmManager.ScheduledAlarm rotate = null;
                for (ShadowAlarmManager.ScheduledAlarm a : alarmsOf(plan))
                    if ("com.elvarix.UpdateRandomPlan".equals(shadowOf(a.operation).getSavedIntent().getAction())) rotate = a;
                fire(rotate);
            }
            // A final copy of the previous round's alarm ids, so the lambda below can use it.
            List<Integer> last = before;
            // variant returns null until a draw whose alarm ids differ from the previous round's
            // has finished.
            drawn.add(AppRun.waitFor(() -> variant(plan, last)));
            // The request codes of this draw's alarms, used to spot the next one.
            before = alarmIds(plan);
        }
        // Both variants turn up within 20 draws.
        assertEquals(2, drawn.size());
        settle();
    }

    // ---- helpers

    private static <A extends Activity> A fromMe(HomeActivity home, int row, Class<A> type) throws Exception {
        // Switches to the Me tab and then taps the given row; AppRun.next returns the activity
        // that row started.
        AppRun.click(home, R.id.home_tab_mine);
        AppRun.click(home, row);
        return AppRun.next(home, type);
    }

    /** Taps a goal row and enters the range in its two-field dialog. */
    private static void setRange(View row, String low, String high) {
        // Clicking the goal row opens the range dialog, which is then the latest dialog.
        row.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_input_01)).setText(low);
        ((EditText) dialog.findViewById(R.id.et_input_02)).setText(high);
        dialog.findViewById(R.id.button_ok_dialog).performClick();
        // Idling the main looper runs the work posted by the OK button before the caller checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The services the app starts that this test runs: the plan template and upload services, and the reminder services. */
    private static void runServices() {
        // Runs the app's upload, plan-template and alarm services, which AppRun otherwise leaves
        // queued.
        AppRun.runServices(UploadDataCenterIntentService.class, UploadPersonPlanTemplateService.class, UpdateAlarmService.class, UpdateRandomPlanService.class);
    }

    /** Runs the services until the user's upload queue is empty. */
    private static void settle() throws Exception {
        // Each poll runs the services once and then checks the queue, so the loop ends only when
        // uploads stop piling up.
        AppRun.waitFor(() -> {
            runServices();
            // Only the current user's upload rows are counted.
            return db().getDataUploadRecordDao().queryForEq("uid", Config.getUid()).isEmpty();
        });
    }

    private static DatabaseOpenHelperZion db() {
        // The app's database helper, reached through Config with the Robolectric application.
        return Config.getDatabaseHelper(RuntimeEnvironment.getApplication());
    }

    /** The user's one running glucose plan. */
    private static Plan_Whole runningGlucose() throws Exception {
        List<Plan_Whole> running = new ArrayList<>();
        // Running plans are those with execute_type 0; a plan with any glucose detail counts as a
        // glucose plan.
        for (Plan_Whole p : db().getPlanWholeDao().queryForEq("execute_type", 0))
            for (Plan_Detail d : p.plan_template.details)
                if ("BloodGlucose".equals(d.types) && !running.contains(p)) running.add(p);
        // Fails unless exactly one running glucose plan is found.
        assertEquals(1, running.size());
        return running.get(0);
    }

    /** The alarms Android holds for the plan. */
    private static List<ShadowAlarmManager.ScheduledAlarm> alarmsOf(String planUid) {
        List<ShadowAlarmManager.ScheduledAlarm> of = new ArrayList<>();
        // All alarms are scanned, and those whose saved intent's "planId" extra equals the plan's
        // uid are kept.
        for (ShadowAlarmManager.ScheduledAlarm a : alarmManager().getScheduledAlarms())
            if (planUid.equals(shadowOf(a.operation).getSavedIntent().getStringExtra("planId"))) of.add(a);
        return of;
    }

    /** When the plan's alarms go off: each one's weekday (Calendar's) and time, as "2 21:00". */
    private static Set<String> alarmTimes(String planUid) {
        Set<String> at = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm a : alarmsOf(planUid)) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(a.getTriggerAtMs());
            // DAY_OF_WEEK counts Sunday as 1, so a Monday 21:00 trigger gives "2 21:00".
            at.add(c.get(Calendar.DAY_OF_WEEK) + String.format(" %tR", c));
        }
        return at;
    }

    private static List<Integer> alarmIds(String planUid) {
        List<Integer> ids = new ArrayList<>();
        // The alarms' PendingIntent request codes, used to tell one draw's alarms from the next.
        for (ShadowAlarmManager.ScheduledAlarm a : alarmsOf(planUid)) ids.add(shadowOf(a.operation).getRequestCode());
        return ids;
    }

    /** Android firing the alarm: its PendingIntent is sent. */
    private static void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // Sending the alarm's PendingIntent starts whatever it targets, and the idle then runs
        // what is posted to the main looper.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The random plan's variant once a draw is done (alarms other than before): the one variant its details are of, with
     * a rotation alarm for each detail and the server told; null while drawing.
     */
    private static Integer variant(String planUid, List<Integer> before) throws Exception {
        // Runs the services on each poll, so the draw can finish and its upload can reach the
        // server.
        runServices();
        Plan_Whole plan = db().getPlanWholeDao().queryForId(planUid);
        List<Integer> now = alarmIds(planUid);
        // Null while the plan is not in the database, has no alarms yet, or still has the previous
        // draw's alarm ids.
        if (plan == null || now.isEmpty() || now.equals(before)) return null;
        Set<Integer> fixed = new HashSet<>();
        // The variant numbers of the plan's details in the database; once a draw is done, they
        // should all be the same.
        for (Plan_Detail d : db().getPlanDetailDao().queryForEq("plan", plan.plan_template.uid)) fixed.add(d.fixed);
        int rotations = 0;
        for (ShadowAlarmManager.ScheduledAlarm a : alarmsOf(planUid))
            if ("com.elvarix.UpdateRandomPlan".equals(shadowOf(a.operation).getSavedIntent().getAction())) rotations++;
        JsonObject told = serverPlan(planUid).getAsJsonObject("send_info");
        // Null unless the details hold a single variant and the server has been told which one.
        if (fixed.size() != 1 || !told.has("fixed_uid")) return null;
        int k = fixed.iterator().next();
        // In the plan from randomPlanVariantRotates, variant 0 has one detail and variant 1 has
        // two, so a finished draw has k + 1 rotation alarms: one for variant 0, two for variant 1.
        return rotations == k + 1 && told.get("fixed_uid").getAsInt() == k ? k : null;
    }

    /**
     * One plan detail as the server takes it, with a new random uid.
     */
    private static JsonObject detail(String types, int context, String time, Integer fixed) {
        JsonObject d = new JsonObject();
        d.addProperty("uid", UUID.randomUUID().toString());
        d.addProperty("types", types);
        d.addProperty("context", context);
        // A null time is stored by Gson as a JSON null.
        d.addProperty("time", time);
        // fixed is left out entirely when no variant is given.
        if (fixed != null) d.addProperty("fixed", fixed);
        return d;
    }

    /** The doctor's part, played on the stand-in server: a plan for the signed-in user, running; its uid. */
    private static String release(int cycle, int mode, int type, String title, JsonObject... details) throws Exception {
        // Builds the plan template, its details and the send record, and posts each through
        // server, which fails the test on any unsuccessful reply.
        JsonObject template = new JsonObject();
        template.addProperty("uid", UUID.randomUUID().toString());
        template.addProperty("plan_mode", mode);
        template.addProperty("plan_type", type);
        template.addProperty("plan_title", title);
        JsonArray detail = new JsonArray();
        for (JsonObject d : details) {
            // Every detail is linked to the template through its "plan" uid.
            d.add("plan", template.get("uid"));
            detail.add(d);
        }
        JsonObject content = new JsonObject();
        content.add("plan_info", template);
        content.add("detail", detail);
        server("/plan/api/create/plan", content);
        JsonObject send = new JsonObject();
        send.addProperty("send_uid", UUID.randomUUID().toString());
        send.add("plan_uid", template.get("uid"));
        // The plan is sent as running (execute_type 0), with the given cycle, a cycle_count of -1
        // and an interval of 1.
        send.addProperty("execute_type", 0);
        send.addProperty("cycle_type", cycle);
        send.addProperty("cycle_count", -1);
        send.addProperty("interval", 1);
        server("/plan/api/create/send/plan", send);
        // The send uid is what the alarms carry as "planId" and what serverPlan matches.
        return send.get("send_uid").getAsString();
    }

    /** How many alarms Android holds for the plan. */
    private static int alarms(String planUid) {
        // Counts only the alarms whose "planId" extra matches the uid.
        return alarmsOf(planUid).size();
    }

    private static ShadowAlarmManager alarmManager() {
        // The Robolectric shadow of the application's AlarmManager, whose scheduled alarms the
        // helpers read.
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    /** The plan as the server holds it while running or waiting ({send_info, plan_info, detail}), or null. */
    private static JsonObject serverPlan(String uid) throws Exception {
        // Plans are matched on their send_info uid, the same uid the local plan and its alarms
        // use.
        for (JsonElement p : server("/plan/api/get/in/progress/plan", new JsonObject()).getAsJsonArray("content"))
            if (uid.equals(p.getAsJsonObject().getAsJsonObject("send_info").get("uid").getAsString())) return p.getAsJsonObject();
        return null;
    }

    private static String text(Activity a, int id) {
        // Fails with a ClassCastException if the view is not a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The user's running plan of that title. */
    private static Plan_Whole personalPlan(String title) throws Exception {
        // Returns the first running plan with that exact title, and fails the test if there is
        // none.
        for (Plan_Whole p : db().getPlanWholeDao().queryForEq("execute_type", 0))
            if (title.equals(p.plan_template.plan_title)) return p;
        throw new AssertionError("no running plan " + title);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** How many of the seven day boxes of the editor are ticked. */
    private static int daysTicked(Activity a) {
        int ticked = 0;
        // Only the seven weekday boxes are counted; the every-day box is left out.
        for (int id : new int[]{R.id.cb_Sunday, R.id.cb_Monday, R.id.cb_Tuesday, R.id.cb_Wednesday, R.id.cb_Thursday, R.id.cb_Friday, R.id.cb_Saturday})
            if (((CheckBox) a.findViewById(id)).isChecked()) ticked++;
        return ticked;
    }

    /** Taps the row and picks the item at position in the list dialog it opens. */
    private static void chooseItem(Activity a, int row, int position) {
        AppRun.click(a, row);
        // The list dialog's item at that position is clicked, and the main looper is idled so the
        // choice is applied.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the read-only view of a blood-pressure reminder as Android would start it (no screen passes its kind). */
    private static void assertBloodPressureView(Plan_Whole plan, String... days) {
        // The activity is opened with only the plan_uid_tag extra, as Android would start it.
        XueyaNotifySettingDetailActivity view = AppRun.open(XueyaNotifySettingDetailActivity.class,
                new Intent().putExtra(XueyaNotifySettingDetailActivity.plan_uid_tag, plan.uid));
        // The add area is hidden in the read-only view.
        assertEquals(View.GONE, view.findViewById(R.id.act_notify_setting_edit_addArea_line).getVisibility());
        ListView times = view.findViewById(R.id.act_notify_setting_edit_add_list);
        // One row per day, each showing the 08:15 time and its day label, in the given order.
        assertEquals(days.length, times.getAdapter().getCount());
        for (int i = 0; i < days.length; i++) {
            View row = times.getAdapter().getView(i, null, times);
            assertEquals("08:15", text(row, R.id.item_act_notify_setting_edit_time));
            assertEquals(days[i], text(row, R.id.item_act_notify_setting_edit_frequency));
        }
    }

    /** Ticks the medicines at the positions in the picker the add row opens; their names. */
    private static String[] pickMedicines(Activity edit, int... positions) {
        AppRun.click(edit, R.id.act_notify_setting_edit_add_line);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        String[] names = new String[positions.length];
        for (int i = 0; i < positions.length; i++) {
            // Each item is clicked with its position as its id; the name is read from the
            // adapter's item at that position.
            picker.getListView().performItemClick(null, positions[i], positions[i]);
            names[i] = picker.getListView().getAdapter().getItem(positions[i]).toString();
        }
        // The positive button confirms the picks, and the idle applies them to the editor.
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return names;
    }

    /** The plan list of one kind, from the hub row: its one plan's row opens the detail, whose first line reads so. */
    private static void assertPlanShown(NotifySettingActivity hub, int kind, String time, String doses) throws Exception {
        // Opens the list for this kind, expects exactly one plan, and opens that plan's detail
        // from its title.
        AppRun.click(hub, kind);
        XuetangNotifySettingActivity list = AppRun.next(hub, XuetangNotifySettingActivity.class);
        ListView rows = list.findViewById(R.id.act_notify_setting_xuetang_notify_list);
        assertEquals(1, rows.getAdapter().getCount());
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.item_list_notify_setting_xuetang_title).performClick();
        MedicineNotifySettingDetailActivity detail = AppRun.next(list, MedicineNotifySettingDetailActivity.class);
        ListView lines = detail.findViewById(R.id.act_notify_setting_edit_add_list);
        View first = lines.getAdapter().getView(0, null, lines);
        // Only the first line of the detail is checked, against the given time text and dose text.
        assertEquals(time, text(first, R.id.item_act_notify_setting_edit_time));
        assertEquals(doses, text(first, R.id.item_act_notify_setting_edit_frequency));
    }

    /** Taps the row and sets the time in the clock dialog it opens. */
    private static void pickDialogTime(Activity a, int row, int hour, int minute) {
        // Unlike pickWheelTime, the time is picked in a Dialog, not a PopupWindow.
        AppRun.click(a, row);
        // The wheels are set by index, so the given hour and minute are assumed to equal their
        // index, with 0 standing for 00.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((WheelView) dialog.findViewById(R.id.hour)).setCurrentItem(hour);
        ((WheelView) dialog.findViewById(R.id.min)).setCurrentItem(minute);
        // OK applies the time; checks done by the screen, such as order against the other meals,
        // run on the idle that follows.
        dialog.findViewById(R.id.btn_ok_timepicker_dialog).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row and turns the wheels of the time popup it opens. */
    private static void pickWheelTime(Activity a, int row, int hour, int minute) {
        // The popup is the latest PopupWindow shown by the application; its wheels are set by
        // index, like those in pickDialogTime.
        AppRun.click(a, row);
        View popup = shadowOf(a.getApplication()).getLatestPopupWindow().getContentView();
        ((WheelView) popup.findViewById(R.id.hour)).setCurrentItem(hour);
        ((WheelView) popup.findViewById(R.id.min)).setCurrentItem(minute);
        // Submit hands the time to the screen, which may still refuse it with a toast.
        popup.findViewById(R.id.btnSubmit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the spinner's row at position (from the end when negative). */
    private static void choose(CustomSpinner spinner, int position) {
        spinner.performClick();
        // The spinner's choices are in the latest PopupWindow, whose content view is a ListView.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // A negative position counts from the end: with five rows, -1 gives 5 + (-1) = 4, the last
        // row.
        int at = position < 0 ? list.getAdapter().getCount() + position : position;
        list.performItemClick(null, at, at);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tapCell(GridView grid, int position) {
        // The cell view comes from the adapter, and its image is what takes the tap.
        grid.getAdapter().getView(position, null, grid).findViewById(R.id.imageview_item_gridview_notifysetting).performClick();
    }

    /** Leaves the hub with the back key and confirms the plan change it asks about. */
    private static void confirmLeaving(NotifySettingActivity hub) {
        // Back on the hub asks to confirm the plan change before leaving.
        hub.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's OK applies the change; the idle runs the work it posts, and then the hub
        // must be finishing.
        dialog.findViewById(R.id.button_ok_dialog_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(hub.isFinishing());
    }

    private static ExamineGoal goal(String tag, String subtitle) throws Exception {
        // Goal rows are looked up under the signed-in user's uid from Config.
        for (ExamineGoal g : db().getExamineGoalDao().queryForEq("uid", Config.getUid())) {
            // A null subtitle matches the first row with that tag.
            if (g.tag.equals(tag) && (subtitle == null || subtitle.equals(g.subtitle))) return g;
        }
        return null;
    }

    /** The user's own goal as the server keeps it, once the upload has arrived. */
    private static JsonObject userGoal(String tag, String subtitle) throws Exception {
        JsonObject content = new JsonObject();
        // The tags list is built as a one-string JSON array by joining text around the tag.
        content.add("tags", JsonParser.parseString("[\"" + tag + "\"]"));
        return AppRun.waitFor(() -> {
            // Reads the user_set list of the first content entry; a given subtitle is matched
            // against each entry's remark1.
            for (JsonElement e : server("/examine/get/default/value", content).getAsJsonArray("content").get(0).getAsJsonObject().getAsJsonArray("user_set")) {
                JsonObject g = e.getAsJsonObject();
                if (subtitle == null || g.has("remark1") && subtitle.equals(g.get("remark1").getAsString())) return g;
            }
            // Null makes waitFor poll again until the uploaded goal appears.
            return null;
        });
    }

    /** Asks the stand-in server, as the signed-in user, what it keeps. */
    private static JsonObject server(String path, JsonObject content) throws Exception {
        // The request goes through TreatmentTest.post.
        JsonObject reply = TreatmentTest.post(path, content);
        // An unsuccessful reply fails the test, with the full reply as the message.
        assertTrue(reply.toString(), reply.get("success").getAsBoolean());
        return reply;
    }
}
