/*
 * Opens screens that no other screen starts, each by an explicit intent after AppRun.home() has
 * signed in, and checks what they show, store and send. The helpers share one habit: after a click
 * that posts work, the main looper is idled so dialogs, results and state changes are in place
 * before the next step. Card-mode tests pass their events through the static Config.eventsList and
 * keep the running card screen in the static shown controller; each new card screen and the @After
 * method destroy that controller. Stored results are read back through Config's database helper,
 * and upload() drains the upload queue. Chart checks read private chart fields by reflection.
 */
package com.elvarix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elvarix.AppRun;
import com.elvarix.R;
import com.elvarix.act.BluetoothDeviceActivity;
import com.elvarix.act.CalculateBmiToolActivity;
import com.elvarix.act.DoctorInfoActivity;
import com.elvarix.act.KnowledgeListActivity;
import com.elvarix.act.MyFavoriteActivity;
import com.elvarix.act.PayForMemberActivity;
import com.elvarix.act.CardModeActivity;
import com.elvarix.act.Hba1cConversionToolActivity;
import com.elvarix.act.HomeActivity;
import com.elvarix.act.dia.AddHeightWeightDialog;
import com.elvarix.act.dia.AddMedicineDialog;
import com.elvarix.act.dia.AddXuetangDialog;
import com.elvarix.act.dia.AddXueyaDialog;
import com.elvarix.act.card.FoodActivity;
import com.elvarix.act.card.ModifySportActivity;
import com.elvarix.act.chart.BloodPressureChartActivity;
import com.elvarix.act.chart.ChartActivity;
import com.elvarix.act.chart.TangHuaChartActivity;
import com.elvarix.act.chart.TiZhongChartActivity;
import com.elvarix.act.chart.XueTangChartActivity;
import com.elvarix.act.frag.DataChartFragment;
import com.elvarix.act.frag.HomeDiscoverFrag;
import com.elvarix.act.help.HomeGuideHelper;
import com.elvarix.act.widget.RulerView;
import com.elvarix.config.Config;
import com.elvarix.model.db.EventContent;
import com.elvarix.model.db.EventZion;
import com.elvarix.model.db.FoodContent;
import com.elvarix.model.db.MedicineDose;
import com.elvarix.model.interface_model.ExamineReport;
import com.elvarix.service.UploadDataCenterIntentService;
import com.elvarix.utils.AlarmUtil;

import org.junit.After;
import org.xclcharts.chart.BarData;
import org.xclcharts.chart.LineData;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/** Screens nothing in the app starts: each opened by an explicit intent after sign-in, as Android would. */
@RunWith(RobolectricTestRunner.class)
public class OrphanScreensTest {

    private static <A extends Activity> A open(Class<A> type) {
        // The explicit intent names only the class, with no extras, so this suits only screens
        // that need nothing from their caller.
        return AppRun.open(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    private static String text(Activity a, int id) {
        // A missing id or a view that is not a TextView fails with an exception rather than a
        // wrong answer.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    /** Picks position in the tool's age spinner, as a tap on its drop-down row. */
    private static void pickAge(Activity a, int position) {
        AppRun.click(a, R.id.spinner_calculate_bmi);
        // The spinner's drop-down is the latest popup, and its content is a ListView. The row at
        // the position is passed as the clicked view. Position n means age n + 1: 9 shows 10, and
        // 17 gives the same bands as the 18 shown by default.
        ListView list = (ListView) shadowOf(a.getApplication()).getLatestPopupWindow().getContentView();
        list.performItemClick(list.getChildAt(position), position, position);
    }

    @Test
    public void bmiToolBandsByAgeAndSexAndTheValue() throws Exception {
        AppRun.home();
        CalculateBmiToolActivity bmi = open(CalculateBmiToolActivity.class);
        // Adults: fixed bands, no age or sex choice.
        assertEquals(View.GONE, bmi.findViewById(R.id.view_selectage_calculate_bmi).getVisibility());
        assertEquals("低于18.5过轻", text(bmi, R.id.textview_underweight_range));
        assertEquals("18.5 - 24.9正常", text(bmi, R.id.textview_normal_range));
        assertEquals("25.0 - 27.9过重", text(bmi, R.id.textview__overweight_range));
        assertEquals("28.0 - 32肥胖", text(bmi, R.id.textview_obesity_range));
        type(bmi, R.id.add_bmi_height_calculate, "175");
        type(bmi, R.id.add_bmi_weight_calculate, "70");
        // 22.9 is 70 / 1.75² = 22.86, rounded to one decimal, with the centimetre height turned
        // into metres.
        assertEquals("22.9", text(bmi, R.id.add_bmi_value_calculate));
        // Mistakes: an empty field or a zero height leaves the last value and says so.
        type(bmi, R.id.add_bmi_weight_calculate, "");
        assertEquals("请输入您的身高或体重", ShadowToast.getTextOfLatestToast());
        // Weight 80 with the kept height of 175 gives 80 / 3.0625 = 26.12, shown as 26.1. The zero
        // height that follows only sets an error on its field, and the shown value stays 26.1.
        type(bmi, R.id.add_bmi_weight_calculate, "80");
        type(bmi, R.id.add_bmi_height_calculate, "0");
        assertEquals("身高不可以是0", ((EditText) bmi.findViewById(R.id.add_bmi_height_calculate)).getError().toString());
        assertEquals("26.1", text(bmi, R.id.add_bmi_value_calculate));

        // Children: bands by age and sex.
        AppRun.click(bmi, R.id.radio_bt_teenager);
        // For children the age row appears and the obese-range row is hidden.
        assertEquals(View.VISIBLE, bmi.findViewById(R.id.view_selectage_calculate_bmi).getVisibility());
        assertEquals(View.GONE, bmi.findViewById(R.id.view_obese_range).getVisibility());
        // Before an age is picked the spinner names the age the bands are for.
        assertEquals("18岁", text(bmi, R.id.spinner_calculate_bmi));
        // The default is male at age 18, the same bands the male radio restores at the end.
        assertEquals("19.2 - 23.6正常", text(bmi, R.id.textview_normal_range));
        pickAge(bmi, 9);
        assertEquals("10岁", text(bmi, R.id.spinner_calculate_bmi));
        assertEquals("低于15.4过轻", text(bmi, R.id.textview_underweight_range));
        assertEquals("15.4 - 20.2正常", text(bmi, R.id.textview_normal_range));
        assertEquals("20.3 - 22.8过重", text(bmi, R.id.textview__overweight_range));
        assertEquals("高于22.9肥胖", text(bmi, R.id.textview_obesity_range));
        // Switching to female keeps the picked age of 10 and only changes the bands.
        AppRun.click(bmi, R.id.radio_calculatebmi_female);
        assertEquals("低于15.2过轻", text(bmi, R.id.textview_underweight_range));
        assertEquals("高于22.3肥胖", text(bmi, R.id.textview_obesity_range));
        pickAge(bmi, 17);
        assertEquals("18.3 - 22.6正常", text(bmi, R.id.textview_normal_range));
        AppRun.click(bmi, R.id.radio_calculatebmi_male);
        assertEquals("19.2 - 23.6正常", text(bmi, R.id.textview_normal_range));
        // Back to adults: the adult bands again.
        AppRun.click(bmi, R.id.radio_bt_adult);
        assertEquals("低于18.5过轻", text(bmi, R.id.textview_underweight_range));
    }

    @Test
    public void hba1cToolConvertsToAverageGlucose() throws Exception {
        AppRun.home();
        Hba1cConversionToolActivity tool = open(Hba1cConversionToolActivity.class);
        assertEquals("糖化蛋白换算血糖", text(tool, R.id.header_title));
        type(tool, R.id.add_hba1c_value, "7");
        // All three expected values fit 1.98 × HbA1c − 4.29 with two decimals: 1.98 × 7 − 4.29 =
        // 9.57, 1.98 × 6.5 − 4.29 = 8.58 and 1.98 × 10 − 4.29 = 15.51.
        assertEquals("9.57", text(tool, R.id.value_bloodsugar_conversiontool_activity));
        type(tool, R.id.add_hba1c_value, "6.5");
        assertEquals("8.58", text(tool, R.id.value_bloodsugar_conversiontool_activity));
        type(tool, R.id.add_hba1c_value, "10");
        assertEquals("15.51", text(tool, R.id.value_bloodsugar_conversiontool_activity));
        // Not a number: nothing shown.
        type(tool, R.id.add_hba1c_value, ".");
        assertEquals("", text(tool, R.id.value_bloodsugar_conversiontool_activity));
    }

    /** An event as the plans make it: due at due (ms), done with a reading when done. */
    private static EventZion event(int type, long due, boolean done) {
        EventZion e = new EventZion(type);
        e.content = new EventContent();
        // Integer division then multiplication drops the seconds and milliseconds, so 125 000 ms
        // becomes 120 000 and the due time falls on a whole minute.
        e.content.setDueTimeLong(due / 60000 * 60000);
        e.content.isDone = done;
        // Only type 31 gets a medicine list: one dose of amount 1 in MedicineDose.UNIT_PIAN. The
        // other types carry no medicine.
        if (type == 31) {
            MedicineDose md = new MedicineDose();
            md.name = "二甲双胍";
            md.amount = 1f;
            md.unit = MedicineDose.UNIT_PIAN;
            e.content.medicine = new ArrayList<MedicineDose>();
            e.content.medicine.add(md);
        }
        // A done event gets every reading field filled whatever its type, with the done time equal
        // to the due time, so one builder serves each card kind.
        if (done) {
            e.content.setDoneTimeLong(due / 60000 * 60000);
            e.content.glycemicIndex = 6.2f;
            e.content.context = "Fasting";
            e.content.systolicPressure = 120;
            e.content.diastolicPressure = 80;
            e.content.heartRate = 70;
            e.content.HbA1c = 6.5f;
            e.content.weight = 60f;
            e.content.sport_duration = 30;
            e.content.sport_intencity = 1;
        }
        // The event is stored before any card screen opens, so later lookups by its duid find it.
        AlarmUtil.saveEventToDB(e, RuntimeEnvironment.getApplication());
        return e;
    }

    /** Config.eventsList as the day list leaves it, then the card screen on index i. */
    private static CardModeActivity cards(List<EventZion> events, int i) {
        // Any card screen still running is destroyed first, because shown holds one controller at
        // a time. Config.eventsList is replaced by a copy of the given list, and the index extra
        // picks the event to show.
        if (shown != null) {
            shown.destroy();
        }
        Config.eventsList = new LinkedList<>(events);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CardModeActivity.class);
        intent.putExtra("selected_event_index", i);
        shown = Robolectric.buildActivity(CardModeActivity.class, intent).setup();
        return shown.get();
    }

    private static ActivityController<CardModeActivity> shown;

    /**
     * Destroys the last card screen and clears shown, so the next test starts with none running.
     */
    @After
    public void closeCards() {
        if (shown != null) {
            shown.destroy();
            shown = null;
        }
    }

    private static View card(Activity a, String name, String state) {
        // Resource ids differ in case: only the going blood-pressure card uses dueTime, and every
        // other card and state uses duetime. For example, xueya with going gives
        // item_card_xueya_going_dueTime. An unknown name gives id 0, and findViewById then returns
        // null.
        String key = "going".equals(state) && "xueya".equals(name) ? "dueTime" : "duetime";
        int id = a.getResources().getIdentifier("item_card_" + name + "_" + state + "_" + key, "id", a.getPackageName());
        return a.findViewById(id);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Types the value into the card's input dialog and confirms. */
    private static void input(Activity a, int line, String value) {
        AppRun.click(a, line);
        ((EditText) dialog().findViewById(R.id.et_input)).setText(value);
        confirm();
    }

    /** Confirms the date-time picker as it opens (now). */
    private static void pickNow(Activity a, int line) {
        // The date-time picker opens at the current time, so confirming at once records now.
        AppRun.click(a, line);
        confirm();
    }

    private static void clickCard(Activity a, int id) {
        a.findViewById(id).performClick();
        // The click posts work to the main looper; idling runs it so the card's next state is in
        // place before the next check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Runs the upload service the app started, as Android would, until the queue is sent. */
    private static void upload() throws Exception {
        // The service the app started is run here through the helper. The wait ends only when no
        // upload record is left for the current uid.
        AppRun.runServices(UploadDataCenterIntentService.class);
        AppRun.waitFor(() -> Config.getDatabaseHelper(RuntimeEnvironment.getApplication()).getDataUploadRecordDao()
                .queryForEq("uid", Config.getUid()).isEmpty());
    }

    @Test
    public void cardModeShowsEachEventInItsState() throws Exception {
        AppRun.home();
        long now = System.currentTimeMillis(), min = 60000;
        // types and names are parallel arrays: types[k] is the card whose ids start with
        // item_card_ followed by names[k].
        int[] types = {21, 22, 23, 25, 31, 40};
        String[] names = {"xuetang", "xueya", "xuehongdanbai", "tixing", "fuyao", "sport"};
        // Due more than 30 min ahead: wait; from 30 min ahead to 24 h late: going; later: overdue; done: done.
        long[] due = {now + 40 * min, now + 20 * min, now - 23 * 60 * min, now - 25 * 60 * min, now - 60 * min};
        // states[s] is the card state expected for due[s]. The last slot is the only done one,
        // since s == 4 marks it.
        String[] states = {"wait", "going", "going", "outtime", "finish"};
        List<EventZion> events = new ArrayList<>();
        // Thirty events are built type by type, five due times each. Event i therefore has type
        // index i / 5 and state index i % 5; for i = 7 that is xueya at the 23-hours-late slot, a
        // going card.
        for (int t : types) {
            for (int s = 0; s < due.length; s++) {
                events.add(event(t, due[s], s == 4));
            }
        }
        for (int i = 0; i < events.size(); i++) {
            CardModeActivity a = cards(events, i);
            View dueTime = card(a, names[i / due.length], states[i % due.length]);
            assertNotNull(names[i / due.length] + " " + states[i % due.length], dueTime);
            // The due-time label must end with the event's own display of its due time, whatever
            // prefix the card puts before it.
            assertTrue(((TextView) dueTime).getText().toString().endsWith(events.get(i).content.getDueTimeDisplay()));
        }
    }

    @Test
    public void cardModeRecordsGlucosePressureHba1cWeightAndMedicine() throws Exception {
        AppRun.home();
        // 26 hours late is past the 24-hour limit, so every card opens overdue and must be
        // activated before it takes input.
        long late = System.currentTimeMillis() - 26 * 3600000L;
        List<EventZion> events = new ArrayList<>();
        for (int t : new int[]{21, 22, 23, 25, 31}) {
            events.add(event(t, late, false));
        }

        // Glucose: overdue, activated, ruler, time point and time, saved.
        CardModeActivity a = cards(events, 0);
        clickCard(a, R.id.card_bottom_outtime_activate);
        ((RulerView) a.findViewById(R.id.item_card_xuetang_going_ruler)).setValue(7.2f);
        // The ruler's new value is delivered through the looper; idling makes it visible to the
        // card before the save.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        pickNow(a, R.id.item_card_xuetang_going_donetime_line);
        // The ruler value and the time are not enough without a time point. The save is refused
        // and the card stays in its going state.
        clickCard(a, R.id.card_bottom_going_save);
        assertEquals("数据不完整，请您补充完整！", ShadowToast.getTextOfLatestToast());
        assertNotNull(card(a, "xuetang", "going"));
        AppRun.click(a, R.id.item_card_xuetang_going_context_line);
        // Item 1 of the time-point list supplies the missing field. The next save turns the card
        // to finished, showing the ruler's value.
        shadowOf(dialog()).clickOnItem(1);
        clickCard(a, R.id.card_bottom_going_save);
        assertEquals("7.2", text(a, R.id.item_card_xuetang_finish_value));

        // Blood pressure: three readings typed in.
        a = cards(events, 1);
        clickCard(a, R.id.card_bottom_outtime_activate);
        // Systolic pressure, diastolic pressure and heart rate go in through input dialogs, then
        // the time. The finished card shows the systolic value.
        input(a, R.id.item_card_xueya_going_shousuoya_line, "135");
        input(a, R.id.item_card_xueya_going_shuzhangya_line, "85");
        input(a, R.id.item_card_xueya_going_heartRate_line, "72");
        pickNow(a, R.id.item_card_xueya_going_doneTime_line);
        clickCard(a, R.id.card_bottom_going_save);
        assertEquals("135", text(a, R.id.item_card_xueya_finish_shousuoya));

        // HbA1c, then weight, then medicine taken as planned.
        a = cards(events, 2);
        clickCard(a, R.id.card_bottom_outtime_activate);
        input(a, R.id.item_card_xuehongdanbai_going_danbai_precent_line, "6.8");
        pickNow(a, R.id.item_card_xuehongdanbai_going_date_line);
        clickCard(a, R.id.card_bottom_going_save);
        assertEquals("6.8", text(a, R.id.item_card_xuehongdanbai_finish_danbai_precent));
        a = cards(events, 3);
        clickCard(a, R.id.card_bottom_outtime_activate);
        input(a, R.id.item_card_tixing_going_weight_line, "61.5");
        pickNow(a, R.id.item_card_tixing_going_date_line);
        clickCard(a, R.id.card_bottom_going_save);
        assertEquals("61.5", text(a, R.id.item_card_tixing_finish_weight));
        a = cards(events, 4);
        clickCard(a, R.id.card_bottom_outtime_activate);
        ListView taken = a.findViewById(R.id.item_card_fuyao_going_list);
        ((EditText) taken.getAdapter().getView(0, null, taken).findViewById(R.id.item_list_medicine_dose_edit)).setText("1.5");
        // The first dose row's edit has just been set to 1.5 as the amount taken; saving turns the
        // medicine card to finished.
        clickCard(a, R.id.card_bottom_going_save);
        assertNotNull(card(a, "fuyao", "finish"));

        // Each is stored done and sent: the queue empties as the stand-in server takes them.
        for (EventZion e : events) {
            // Every event is now stored as done, with an upload record keyed by the same duid that
            // carries the event's type.
            assertTrue(Config.getDatabaseHelper(a).getEventZionDao().queryForId(e.duid).content.isDone);
            assertEquals((int) e.type, Config.getDatabaseHelper(a).getDataUploadRecordDao().queryForId(e.duid).type);
        }
        // The stored values are the ones entered: 7.2 for the glucose reading and 1.5 taken for
        // the first dose of the medicine event.
        assertEquals(7.2f, Config.getDatabaseHelper(a).getEventZionDao().queryForId(events.get(0).duid).content.glycemicIndex, 0.001);
        assertEquals(1.5f, Config.getDatabaseHelper(a).getEventZionDao().queryForId(events.get(4).duid).content.medicine.iterator().next().amountTaken, 0.001);
        upload();
    }

    /** The add dialogs, shown from Home: each hands the filled-in record to its listener on save, and only then. */
    @Test
    public void addDialogsHandOverWhatWasFilledIn() throws Exception {
        HomeActivity home = AppRun.home();
        // Each dialog's listener appends whatever it hands over, so the list's size shows how many
        // saves went through.
        List<Object> saved = new ArrayList<>();

        AddXuetangDialog xt = new AddXuetangDialog(home, (event, situation) -> saved.add(event));
        View v = xt.show().getWindow().getDecorView();
        ((RulerView) v.findViewById(R.id.item_card_xuetang_going_ruler)).setValue(5.6f);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        clickView(v, R.id.card_bottom_going_save);
        // With a value but no time point or time, the save is refused and nothing reaches the
        // listener.
        assertEquals("内容不完整，请您补充完整！", ShadowToast.getTextOfLatestToast());
        assertTrue(saved.isEmpty());
        clickView(v, R.id.item_card_xuetang_going_context_line);
        shadowOf(dialog()).clickOnItem(2);
        clickView(v, R.id.item_card_xuetang_going_donetime_line);
        confirm();
        clickView(v, R.id.card_bottom_going_save);
        EventZion glucose = (EventZion) saved.get(0);
        assertEquals(5.6f, glucose.content.glycemicIndex, 0.001);
        // The stored context is the string at index 2 of the time_contexts array, matching the
        // list item picked.
        assertEquals(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.time_contexts)[2], glucose.content.context);
        assertTrue(glucose.content.isDone && glucose.content.getDoneTime() != null);

        AddXueyaDialog xy = new AddXueyaDialog(home, saved::add);
        v = xy.show().getWindow().getDecorView();
        inputIn(v, R.id.item_card_xueya_going_shousuoya_line, "128");
        inputIn(v, R.id.item_card_xueya_going_shuzhangya_line, "82");
        // Without a heart rate and a time the save is refused, so the count stays at 1.
        clickView(v, R.id.card_bottom_going_save);
        assertEquals(1, saved.size());
        inputIn(v, R.id.item_card_xueya_going_heartRate_line, "66");
        clickView(v, R.id.item_card_xueya_going_doneTime_line);
        confirm();
        clickView(v, R.id.card_bottom_going_save);
        EventZion pressure = (EventZion) saved.get(1);
        assertEquals(22, (int) pressure.type);
        assertEquals(128, (int) pressure.content.systolicPressure);
        assertEquals(82, (int) pressure.content.diastolicPressure);
        assertEquals(66, (int) pressure.content.heartRate);

        AddMedicineDialog md = new AddMedicineDialog(home, 31, saved::add);
        v = md.show().getWindow().getDecorView();
        // The medicine dialog, made for type 31, refuses to save while no medicine is chosen.
        clickView(v, R.id.card_bottom_going_save);
        assertEquals(2, saved.size());
        clickView(v, R.id.item_card_fuyao_going_add_line);
        // The add line opens a choice list in which items 0 and 1 are both ticked before
        // confirming. That gives two medicines, and the first dose row's amount is then set to
        // 2.5.
        shadowOf(dialog()).clickOnItem(0);
        shadowOf(dialog()).clickOnItem(1);
        confirm();
        ListView doses = v.findViewById(R.id.item_card_fuyao_going_list);
        ((EditText) doses.getAdapter().getView(0, null, doses).findViewById(R.id.item_list_medicine_dose_edit)).setText("2.5");
        clickView(v, R.id.card_bottom_going_save);
        EventZion medicine = (EventZion) saved.get(2);
        assertEquals(31, (int) medicine.type);
        assertEquals(2, medicine.content.medicine.size());
        assertEquals(2.5f, medicine.content.medicine.iterator().next().amountTaken, 0.001);

        AddHeightWeightDialog hw = new AddHeightWeightDialog(home, saved::add);
        v = hw.show().getWindow().getDecorView();
        inputIn(v, R.id.item_card_tixing_going_height_line, "170");
        inputIn(v, R.id.item_card_tixing_going_weight_line, "65");
        // 22.5 is 65 / 1.70² = 22.49, rounded. The BMI updates as soon as both numbers are in,
        // before any save.
        assertEquals("22.5", ((TextView) v.findViewById(R.id.item_card_tixing_going_bmi)).getText().toString());
        // No date is set yet, so the save is refused and the count stays at 3.
        clickView(v, R.id.card_bottom_going_save);
        assertEquals(3, saved.size());
        clickView(v, R.id.item_card_tixing_going_date_line);
        confirm();
        clickView(v, R.id.card_bottom_going_save);
        // The height-and-weight dialog hands over an ExamineReport tagged Weight with the weight
        // as a string, and it stores the height on the user info.
        ExamineReport weight = (ExamineReport) saved.get(3);
        assertEquals("Weight", weight.content.tag);
        assertEquals("65", weight.content.data);
        assertEquals(170f, Config.getUserInfo().getHeight(), 0.001);
    }

    private static void clickView(View root, int id) {
        // Dialogs are not in the activity's view tree, so clicks start from the dialog's decor
        // view, and the looper is idled after each one.
        root.findViewById(id).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void confirm() {
        // Presses OK on the latest dialog, so that dialog must be the one just opened.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** These old screens put their OK on the dialog's negative button. */
    private static void confirmLeft() {
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void inputIn(View root, int line, String value) {
        // Taps the line, fills in the latest dialog's et_input and confirms.
        clickView(root, line);
        ((EditText) dialog().findViewById(R.id.et_input)).setText(value);
        confirm();
    }

    @Test
    public void bluetoothScreenListsTheDevicesAScanFinds() throws Exception {
        AppRun.home();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is off when the screen opens, so its start asks Android for the enable
        // action. It is switched on before the search.
        shadowOf(adapter).setEnabled(false);
        BluetoothDeviceActivity screen = open(BluetoothDeviceActivity.class);
        // Bluetooth off: the screen asks Android to turn it on.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
        assertEquals("我的血糖仪", text(screen, R.id.header_title));

        shadowOf(adapter).setEnabled(true);
        AppRun.click(screen, R.id.button_searchdevice_act);
        // The search shows a progress dialog that must still be open when the devices arrive.
        android.app.Dialog searching = ShadowAlertDialog.getLatestDialog();
        assertTrue(searching.isShowing());
        // The first address is found twice. The list must keep it once, giving two rows in the
        // order each address was first found.
        String[] found = {"00:11:22:33:44:55", "66:77:88:99:AA:BB", "00:11:22:33:44:55"};
        for (String address : found) {
            BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
            // Each device is named from the first two characters of its address and sent as a
            // found broadcast, as the adapter would report it.
            shadowOf(device).setName("血糖仪 " + address.substring(0, 2));
            screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        // The finished broadcast closes the progress dialog, and the list is read only after that.
        screen.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        AppRun.waitFor(() -> !searching.isShowing());
        ListView list = (ListView) screen.findViewById(R.id.listview_bluetoothdevice_act);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("66:77:88:99:AA:BB", ((TextView) row.findViewById(R.id.address_item_listview_devices_bluetooth)).getText().toString());
    }

    @Test
    public void payForMemberOffersTheDoctorsServicesAndEndsUnpaid() throws Exception {
        AppRun.home();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayForMemberActivity.class);
        // The doctor comes as a JSON string under Doctor_Parcel_Tag, and this doctor has priced
        // services.
        intent.putExtra(DoctorInfoActivity.Doctor_Parcel_Tag, "{\"duid\":\"D0001\",\"doctor\":\"doctor-0001\",\"doctorname\":\"王丽\"}");
        PayForMemberActivity pay = AppRun.open(PayForMemberActivity.class, intent);
        RadioGroup options = (RadioGroup) pay.findViewById(R.id.doctor_pay_service_opt_group);
        // Services load from the server into four radio options. The first is preselected and
        // shows its price and description.
        AppRun.waitFor(() -> options.getChildCount() == 4);
        assertEquals("99.0元", text(pay, R.id.doctor_pay_service_total_money));
        assertEquals("在线答疑、报告解读", text(pay, R.id.doctor_pay_service_descript));
        // Choosing option 2 replaces the total with its price.
        options.getChildAt(2).performClick();
        assertEquals("899.0元", text(pay, R.id.doctor_pay_service_total_money));
        AppRun.click(pay, R.id.doctor_pay_service_submit);
        // The toast text, trailing space included, must match exactly.
        assertEquals("进入支付宝过程 ", ShadowToast.getTextOfLatestToast());
        // The order is made; the billing stand-in answers 6001, shown as cancelled.
        AppRun.waitFor(() -> "用户中途取消".equals(ShadowToast.getTextOfLatestToast()));

        // A doctor without priced services: no options, and the user is told.
        intent.putExtra(DoctorInfoActivity.Doctor_Parcel_Tag, "{\"duid\":\"D0003\",\"doctor\":\"doctor-0003\"}");
        // The same intent is reused with a doctor who has no priced services. The screen says so
        // and adds no options.
        PayForMemberActivity none = AppRun.open(PayForMemberActivity.class, intent);
        AppRun.waitFor(() -> "该医生没有付费信息。".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((RadioGroup) none.findViewById(R.id.doctor_pay_service_opt_group)).getChildCount());
    }

    @Test
    public void oldListScreensShowTheirHeaders() throws Exception {
        AppRun.home();
        KnowledgeListActivity knowledge = open(KnowledgeListActivity.class);
        assertEquals("糖尿病那些事儿", text(knowledge, R.id.header_title));
        // The knowledge list carries exactly one header view.
        assertEquals(1, ((ListView) knowledge.findViewById(R.id.listview_knowledge_activity)).getHeaderViewsCount());
        MyFavoriteActivity favorite = open(MyFavoriteActivity.class);
        assertEquals("我的收藏", text(favorite, R.id.header_title));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), com.elvarix.act.DiscoverListActivity.class);
        intent.putExtra("name", "饮食指南").putExtra("type", 2);
        // The discover list takes its title from the name extra.
        com.elvarix.act.DiscoverListActivity discover = AppRun.open(com.elvarix.act.DiscoverListActivity.class, intent);
        assertEquals("饮食指南", text(discover, R.id.header_title));
        // Back closes each.
        for (Activity a : new Activity[]{knowledge, favorite, discover}) {
            // header_left is the back control on each of these screens.
            AppRun.click(a, R.id.header_left);
            assertTrue(a.isFinishing());
        }
    }

    /** A done reading of type at time at, saved as the recording screens save it. */
    private static EventZion reading(int type, long at, float value) {
        // One value fills every reading field, so the same builder serves each chart below.
        // Diastolic is the value minus 40, so 135 gives 95.
        EventZion e = new EventZion(type);
        e.content = new EventContent();
        e.content.setDueTimeLong(at);
        e.content.setDoneTimeLong(at);
        e.content.isDone = true;
        e.content.context = "Fasting";
        e.content.glycemicIndex = value;
        e.content.HbA1c = value;
        e.content.weight = value;
        e.content.systolicPressure = (int) value;
        e.content.diastolicPressure = (int) value - 40;
        e.content.heartRate = 70;
        AlarmUtil.saveEventToDB(e, RuntimeEnvironment.getApplication());
        return e;
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only in the object's runtime class, so the field must be declared
        // there and not in a superclass. setAccessible lets private fields be read.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static List<android.webkit.WebView> webViews(View v, List<android.webkit.WebView> into) {
        // The search goes depth-first in child order, so the pages come out in layout order and
        // the first one found is the first page.
        if (v instanceof android.webkit.WebView) {
            into.add((android.webkit.WebView) v);
        } else if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                webViews(((android.view.ViewGroup) v).getChildAt(i), into);
            }
        }
        return into;
    }

    @Test
    public void oldFoodScreenSavesAMealWithItsPhotoAndSendsIt() throws Exception {
        AppRun.home();
        FoodActivity food = open(FoodActivity.class);
        AppRun.click(food, R.id.name);
        ((EditText) dialog().findViewById(R.id.edit)).setText("燕麦粥");
        // The meal name is typed into the edit dialog, which this screen confirms on its negative
        // button.
        confirmLeft();
        AppRun.click(food, R.id.energy);
        shadowOf(dialog()).clickOnItem(0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((EditText) dialog().findViewById(R.id.edit)).setText("2.5");
        // The energy line first offers a choice list, then an edit dialog for the amount. The
        // entry 2.5 is shown with the unit appended.
        confirmLeft();
        assertEquals("2.5交换份", text(food, R.id.energy));
        AppRun.click(food, R.id.type);
        shadowOf(dialog()).clickOnItem(0);
        // No photo yet: refused.
        AppRun.click(food, R.id.card_bottom_going_save);
        // Name, energy and type are set but there is no photo yet, so the screen stays open.
        assertEquals("请将信息补充完整后再试。", ShadowToast.getTextOfLatestToast());
        assertTrue(!food.isFinishing());

        AppRun.click(food, R.id.i1);
        shadowOf(dialog()).clickOnItem(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The first photo slot offers a choice. Item 1 starts an activity for a result, and its
        // intent is kept so it can be answered.
        Intent gallery = shadowOf(food).getNextStartedActivityForResult().intent;
        // A 40 × 30 PNG is written to the cache directory and returned as the result's data URI,
        // as a gallery returns a picked picture.
        java.io.File png = new java.io.File(food.getCacheDir(), "meal.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(food).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(png)));
        AppRun.click(food, R.id.card_bottom_going_save);
        assertTrue(food.isFinishing());
        List<FoodContent> saved = Config.getDatabaseHelper(food).getFoodContentDao().queryForEq("name", "燕麦粥");
        // The stored amount is 225.0 for the 2.5 entered, that is 2.5 × 90 for the energy option
        // chosen. The upload record is keyed by the meal's uid.
        assertEquals(225.0, saved.get(0).amount, 0.001);
        assertEquals(70, Config.getDatabaseHelper(food).getDataUploadRecordDao().queryForId(saved.get(0).uid).type);
        upload();
    }

    @Test
    public void oldSportEditorFillsItsRows() throws Exception {
        AppRun.home();
        ModifySportActivity sport = open(ModifySportActivity.class);
        AppRun.click(sport, R.id.item_card_sport_going_type);
        shadowOf(dialog()).clickOnItem(2);
        // Item 2 of the sports array becomes the type shown.
        assertEquals(sport.getResources().getStringArray(R.array.sports)[2], text(sport, R.id.item_card_sport_going_type));
        AppRun.click(sport, R.id.item_card_sport_going_starttime);
        confirm();
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        // Confirming the start-time picker at once gives today at 00:00:00, so the picker opens at
        // the start of the day.
        assertEquals(today + " 00:00:00", text(sport, R.id.item_card_sport_going_starttime));
        AppRun.click(sport, R.id.item_card_sport_going_lasttime);
        ((EditText) dialog().findViewById(R.id.edit)).setText("45");
        // The duration is typed into an edit dialog that is confirmed on its negative button.
        confirmLeft();
        assertEquals("45", text(sport, R.id.item_card_sport_going_lasttime));
    }

    @Test
    public void chartScreensDrawTheSavedRecords() throws Exception {
        AppRun.home();
        Config.getUserInfo().setHeight(170f);
        long now = System.currentTimeMillis(), day = 86400000L;
        // Readings 3, 1 and 20 days back separate a week from a month: only the first two fall
        // within a week.
        reading(21, now - 3 * day, 5.8f);
        reading(21, now - day, 9.4f);
        reading(21, now - 20 * day, 7.7f);
        reading(22, now - 2 * day, 135f);
        reading(23, now - 2 * day, 6.9f);
        reading(25, now - 2 * day, 66f);

        // The pager of four web charts, a week by default, then a month.
        ChartActivity charts = open(ChartActivity.class);
        // The pager yields four WebViews, each drawn by a javascript: URL: glucose first, then the
        // 135 pressure, the 6.9 reading and the weight chart.
        List<android.webkit.WebView> pages = webViews(charts.findViewById(R.id.viewPager), new ArrayList<>());
        assertEquals(4, pages.size());
        String glucose = shadowOf(pages.get(0)).getLastLoadedUrl();
        assertTrue(glucose, glucose.startsWith("javascript:plotXT('血糖数值'") && glucose.contains("9.4") && glucose.contains("5.8") && !glucose.contains("7.7"));
        assertTrue(shadowOf(pages.get(1)).getLastLoadedUrl().contains("135"));
        assertTrue(shadowOf(pages.get(2)).getLastLoadedUrl().contains("6.9"));
        assertTrue(shadowOf(pages.get(3)).getLastLoadedUrl().startsWith("javascript:plotTZ("));
        // The 30-day button redraws the glucose page with the 20-day-old 7.7. Going back then
        // returns period index 3 in the result.
        AppRun.click(charts, R.id.d30day);
        assertTrue(shadowOf(pages.get(0)).getLastLoadedUrl().contains("7.7"));
        charts.onBackPressed();
        assertEquals(3, shadowOf(charts).getResultIntent().getIntExtra(ChartActivity.days_index_tag, -1));

        // The native chart screens, a day by default, then a week from the period list.
        XueTangChartActivity xt = open(XueTangChartActivity.class);
        View chart = xt.findViewById(R.id.chart);
        // The native charts keep labels and chartData in private fields that are read by
        // reflection. With a one-day default and no reading today, labels is empty once chartData
        // exists.
        AppRun.waitFor(() -> ((List<?>) field(chart, "labels")).size() == 0 && field(chart, "chartData") != null);
        AppRun.click(xt, R.id.time);
        ListView periods = (ListView) xt.findViewById(R.id.listView);
        // Period row 1 is seven days. The labels then hold the two readings in time order: 5.8
        // from three days back before 9.4 from one day back.
        periods.performItemClick(periods.getChildAt(1), 1, 1);
        AppRun.waitFor(() -> ((List<?>) field(chart, "labels")).size() == 2);
        LineData line = (LineData) ((List<?>) field(chart, "chartData")).get(0);
        assertEquals(java.util.Arrays.asList(5.8, 9.4), roundAll(line.getValues()));
        assertTrue(text(xt, R.id.time).startsWith("时间范围：7天("));
        assertEquals(View.GONE, periods.getVisibility());

        BloodPressureChartActivity bp = open(BloodPressureChartActivity.class);
        ListView bpPeriods = (ListView) bp.findViewById(R.id.listView);
        bpPeriods.performItemClick(bpPeriods.getChildAt(1), 1, 1);
        View bpChart = bp.findViewById(R.id.chart);
        // Blood pressure draws three lines from one reading, with a single label. The first line
        // is the systolic 135.
        AppRun.waitFor(() -> ((List<?>) field(bpChart, "chartData")).size() == 3 && ((List<?>) field(bpChart, "labels")).size() == 1);
        assertEquals(135.0, ((LineData) ((List<?>) field(bpChart, "chartData")).get(0)).getValues().get(0), 0.001);

        TiZhongChartActivity tz = open(TiZhongChartActivity.class);
        ListView tzPeriods = (ListView) tz.findViewById(R.id.listView);
        tzPeriods.performItemClick(tzPeriods.getChildAt(1), 1, 1);
        View tzChart = tz.findViewById(R.id.chart);
        AppRun.waitFor(() -> ((List<?>) field(tzChart, "labels")).size() == 1);
        // The weight chart is a bar chart, and its first bar is the 66 reading.
        assertEquals(66.0, ((BarData) ((List<?>) field(tzChart, "chartData")).get(0)).getValues().get(0), 0.001);

        // The HbA1c screen is its layout only.
        assertNotNull(open(TangHuaChartActivity.class).findViewById(R.id.chart));
    }

    private static List<Double> roundAll(List<Double> values) {
        List<Double> out = new ArrayList<>();
        for (Double v : values) {
            // Rounding to one decimal undoes float widening: 5.8f read as a double is
            // 5.800000190734863, and Math.round(58.00000190734863) / 10.0 gives 5.8.
            out.add(Math.round(v * 10) / 10.0);
        }
        return out;
    }

    @Test
    public void oldFragmentsAndTheGuideOverlayOnHome() throws Exception {
        HomeActivity home = AppRun.home();

        // The period picker over the four charts.
        DataChartFragment data = new DataChartFragment();
        // commitNow attaches the fragment at once, so its view exists for the next line.
        home.getFragmentManager().beginTransaction().add(R.id.home_container, data).commitNow();
        View root = data.getView();
        TextView range = (TextView) root.findViewById(R.id.time);
        ListView periods = (ListView) root.findViewById(R.id.listView);
        range.performClick();
        assertEquals(View.VISIBLE, periods.getVisibility());
        // Tapping the range shows six periods, and row 1 sets a seven-day range.
        assertEquals(6, periods.getAdapter().getCount());
        periods.performItemClick(null, 1, 1);
        java.util.Calendar from = java.util.Calendar.getInstance();
        from.add(java.util.Calendar.DATE, -7);
        java.util.Calendar to = java.util.Calendar.getInstance();
        // Calendar fields 2 and 5 are MONTH and DAY_OF_MONTH. MONTH counts from 0, hence the + 1.
        assertEquals("时间范围：" + (from.get(2) + 1) + "." + from.get(5) + "~" + (to.get(2) + 1) + "." + to.get(5), range.getText().toString());
        home.getFragmentManager().beginTransaction().remove(data).commitNow();

        // The old Find tab: article categories from the server; a row opens its article list.
        HomeDiscoverFrag discover = new HomeDiscoverFrag();
        home.getFragmentManager().beginTransaction().add(R.id.home_container, discover).commitNow();
        ListView types = (ListView) discover.getView().findViewById(R.id.listView);
        // Categories load from the server, and more than one row means the load is done. Row 1
        // opens the list activity in the chart package with a name extra.
        AppRun.waitFor(() -> types.getAdapter().getCount() > 1);
        assertEquals("发现", ((TextView) discover.getView().findViewById(R.id.header_title)).getText().toString());
        types.performItemClick(null, 1, 1);
        com.elvarix.act.chart.DiscoverListActivity list = AppRun.next(home, com.elvarix.act.chart.DiscoverListActivity.class);
        assertNotNull(list.getIntent().getStringExtra("name"));
        home.getFragmentManager().beginTransaction().remove(discover).commitNow();

        // The guide overlay: six pictures over a blurred Home, a tap each; skip ends it.
        boolean[] done = {false};
        // The helper is built from five Home views: the container, the blurred background, the
        // guide layer, the picture view and the skip button.
        HomeGuideHelper guide = new HomeGuideHelper(home.findViewById(R.id.home_container), home.findViewById(R.id.home_gaosi_bg),
                home.findViewById(R.id.home_guide_layout), home.findViewById(R.id.home_guide_view), home.findViewById(R.id.home_guide_skip));
        guide.setFinishAction(() -> done[0] = true);
        guide.show();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View layer = home.findViewById(R.id.home_guide_layout);
        assertEquals(View.VISIBLE, layer.getVisibility());
        assertEquals(R.drawable.guide_home_1, shadowOf(home.findViewById(R.id.home_guide_view).getBackground()).getCreatedFromResId());
        // Five taps on the layer reach guide_home_5 without finishing. The next tap runs the
        // finish action and hides the layer.
        for (int i = 0; i < 5; i++) {
            layer.performClick();
        }
        assertEquals(R.drawable.guide_home_5, shadowOf(home.findViewById(R.id.home_guide_view).getBackground()).getCreatedFromResId());
        assertTrue(!done[0]);
        layer.performClick();
        assertTrue(done[0]);
        assertEquals(View.GONE, layer.getVisibility());
        done[0] = false;
        // A second showing ends through skip: the finish action runs again and the skip button is
        // hidden.
        guide.show();
        AppRun.click(home, R.id.home_guide_skip);
        assertTrue(done[0]);
        assertEquals(View.GONE, home.findViewById(R.id.home_guide_skip).getVisibility());
    }
}
