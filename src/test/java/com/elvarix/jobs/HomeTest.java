/*
 * Robolectric tests that drive the Home activity the way a user would, by clicking tabs, grid
 * tiles, list rows and calendar cells, and then read back what the shown fragment displays. Data
 * is written through AlarmUtil, DataExchangeUtil and the event builders at the bottom. Before
 * reading, each test either idles the main looper or polls a DAO with AppRun.waitFor. The rows and
 * header helpers only work after the Data tab has been clicked, because shown returns null for a
 * fragment that is not visible, and a null there ends in a NullPointerException. Config's selected
 * date is process-wide state, so it is reset after every test.
 */
package com.elvarix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.util.MonthDisplayHelper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elvarix.AppRun;
import com.elvarix.R;
import com.elvarix.act.DataAnalysisActivity;
import com.elvarix.act.HomeActivity;
import com.elvarix.act.ManageTargetActivity;
import com.elvarix.act.MealActivity;
import com.elvarix.act.MedicineActivity;
import com.elvarix.act.MyCheckReportActivity;
import com.elvarix.act.NotifySettingActivity;
import com.elvarix.act.VoiceInputActivity;
import com.elvarix.act.XueTangActivity;
import com.elvarix.act.XueYaActivity;
import com.elvarix.act.card.AddFoodActivity;
import com.elvarix.act.card.AddHbA1cActivity;
import com.elvarix.act.card.AddLabReportActivity;
import com.elvarix.act.card.AddWHBMIActivity;
import com.elvarix.act.card.SportActivity;
import com.elvarix.act.frag.HomeAddFrag;
import com.elvarix.act.frag.HomeDataFrag;
import com.elvarix.act.frag.HomeDoctorFrag;
import com.elvarix.config.Config;
import com.elvarix.helper.RemindHelper;
import com.elvarix.model.HomeEvent;
import com.elvarix.model.db.EventContent;
import com.elvarix.model.db.EventZion;
import com.elvarix.model.db.FoodContent;
import com.elvarix.model.db.LabReport;
import com.elvarix.model.db.Meal;
import com.elvarix.service.DownloadEventService;
import com.elvarix.utils.AlarmUtil;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.TimeUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/** Jobs B1-B7: the Home shell, its tabs and badges, quick add, voice input and the Data tab's day list. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /** The picked day is a static of the app's process, which tests share: each test leaves it on today. */
    @After
    public void backToToday() {
        // Calendar.getInstance is the current instant, so the next test builds its times from
        // getStartOfADay of the same day the Data list shows by default.
        Config.setSelectedDate(Calendar.getInstance());
    }

    @Test
    public void tabsBadgesAndTheTabAskedFor() throws Exception {
        HomeActivity home = AppRun.home();
        // Fragments are looked up by the tab view's id turned into a string tag, so this checks
        // both that the Add fragment exists and that it is the visible one.
        assertTrue(shown(home, R.id.home_tab_add) instanceof HomeAddFrag);
        View badge = home.findViewById(R.id.home_msg_doctor);
        assertEquals(View.INVISIBLE, badge.getVisibility());

        // A new report or plan lights the Doctor badge while another tab is shown; opening Doctor clears it.
        Config.setDoesHaveNewReport(true);
        Config.notifyReportReceived();
        // Idling the main looper runs the posted badge update before the visibility is read.
        idle();
        assertEquals(View.VISIBLE, badge.getVisibility());
        AppRun.click(home, R.id.home_tab_doctor);
        assertTrue(shown(home, R.id.home_tab_doctor) instanceof HomeDoctorFrag);
        assertEquals(View.INVISIBLE, badge.getVisibility());
        // This notification arrives while Doctor is on screen, so the badge stays off. The
        // identical notification after switching to Data turns it on.
        Config.notifyPlansChanged();
        idle();
        assertEquals(View.INVISIBLE, badge.getVisibility());
        AppRun.click(home, R.id.home_tab_data);
        Config.notifyPlansChanged();
        idle();
        assertEquals(View.VISIBLE, badge.getVisibility());

        // Started with tab_index_selected (push and MyTask ask for 1), Home opens on Doctor; without it, on Add.
        Intent asked = new Intent(home, HomeActivity.class).putExtra(HomeActivity.tab_index_selected_tag, HomeActivity.TAB_DOCTOR_INDEX);
        HomeActivity again = AppRun.open(HomeActivity.class, asked);
        assertTrue(shown(again, R.id.home_tab_doctor) instanceof HomeDoctorFrag);
        // No fragment is ever created for the Add tab in this second instance, because it opened
        // straight on the requested tab.
        assertNull(again.getFragmentManager().findFragmentByTag(String.valueOf(R.id.home_tab_add)));
    }

    @Test
    public void quickAddTilesOpenTheirScreens() throws Exception {
        HomeActivity home = AppRun.home();
        GridView grid = (GridView) home.findViewById(R.id.add_grid_view);
        // The grid has nine tiles, and the screens array below lists the expected screen for each
        // position in the same order.
        assertEquals(9, grid.getAdapter().getCount());
        Class<?>[] screens = {XueTangActivity.class, XueYaActivity.class, AddHbA1cActivity.class, MedicineActivity.class,
                MedicineActivity.class, AddLabReportActivity.class, MealActivity.class, SportActivity.class, AddWHBMIActivity.class};
        for (int i = 0; i < screens.length; i++) {
            // The view argument is null and both position and id are i, which is enough for the
            // grid's item-click listener.
            grid.performItemClick(null, i, i);
            Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            // Tiles 3 and 4 open the same screen and differ only by this extra: 31 + 3 - 3 = 31
            // for tile 3 and 31 + 4 - 3 = 32 for tile 4.
            if (i == 3 || i == 4) assertEquals(31 + i - 3, intent.getIntExtra("Medicne_type_tag", 0));
            // Launching each screen with the exact intent Home built checks that it accepts those
            // extras and does not finish at once.
            Activity screen = AppRun.open((Class<? extends Activity>) screens[i], intent);
            assertFalse(screen.isFinishing());
        }
        // A screen that saved (result 300) brings Home to the Data tab; one left without saving does not.
        shadowOf(home).receiveResult(new Intent(home, XueYaActivity.class), 0, null);
        assertTrue(shown(home, R.id.home_tab_add) instanceof HomeAddFrag);
        shadowOf(home).receiveResult(new Intent(home, XueTangActivity.class), HomeAddFrag.RESULT_CODE_ADD_FINISH, null);
        idle();
        assertTrue(shown(home, R.id.home_tab_data) instanceof HomeDataFrag);
    }

    @Test
    public void longPressOnAddOpensVoiceInput() throws Exception {
        HomeActivity home = AppRun.home();
        home.findViewById(R.id.home_tab_add).performLongClick();
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(VoiceInputActivity.class.getName(), intent.getComponent().getClassName());
        VoiceInputActivity voice = AppRun.open(VoiceInputActivity.class, intent);
        System.setProperty("iflytek.standin.heard", "早餐前血糖5.6");
        View mic = voice.findViewById(R.id.voice_in_mic);
        // An ACTION_DOWN followed 10 ms later by ACTION_UP at the same point is a press and
        // release on the mic view.
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        ListView results = (ListView) voice.findViewById(R.id.voice_in_result_list);
        // The result list fills asynchronously, so the test polls until the adapter holds at least
        // one row.
        AppRun.waitFor(() -> results.getAdapter().getCount() > 0);
        // getView with a null convertView builds a new row view for item 0, and clicking its ok
        // button confirms that item.
        results.getAdapter().getView(0, null, results).findViewById(R.id.item_voice_ok).performClick();
        voice.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(voice).getResultCode());
        // The voice screen's own result code is handed to Home together with the intent that
        // started it.
        shadowOf(home).receiveResult(intent, shadowOf(voice).getResultCode(), null);
        idle();
        assertTrue(shown(home, R.id.home_tab_data) instanceof HomeDataFrag);
        // The confirmed reading is expected to be the last row, which is why the index is size
        // minus one.
        EventZion saved = (EventZion) rows(home).get(rows(home).size() - 1);
        assertEquals(21, (int) saved.type);
        assertEquals(5.6f, saved.content.glycemicIndex, 0.001);
    }

    @Test
    public void dayListWithCompletionAndSevenDayScore() throws Exception {
        HomeActivity home = AppRun.home();
        Application app = RuntimeEnvironment.getApplication();
        AppRun.click(home, R.id.home_tab_data);
        // Today's to-dos from Home's first start: measure HbA1c and BMI, both open.
        assertEquals(2, rows(home).size());
        // The header shows the share of today's to-dos that are done, and it reads "0" while both
        // are open.
        assertEquals("0", header(home, R.id.home_header_percentage));
        // The goals pulled at login rate the readings.
        AppRun.waitFor(() -> {
            // initRange re-reads the ranges on every poll, and the loop ends once the getter
            // returns true, so the readings saved below are rated against those goals.
            RemindHelper.initRange(app);
            return RemindHelper.getCanhouGoal();
        });

        // Times are offsets from local midnight. For example, hours(12.5) = 45,000,000 ms, which
        // lands at 12:30.
        long day = TimeUtil.getStartOfADay(Calendar.getInstance());
        Meal meal = meal(day + hours(12.5));
        AlarmUtil.saveOrUpdateMeal(meal);
        LabReport lab = lab(day + hours(10));
        AlarmUtil.saveOrUpdateLabReport(lab);
        FoodContent food = food(day + hours(18));
        AlarmUtil.saveContentToDB(food, app);
        // Only the meal and the lab report are polled for by duid, so the glucose events are saved
        // after both are in the database.
        AppRun.waitFor(() -> Config.getDatabaseHelper(app).getMealDao().idExists(meal.duid)
                && Config.getDatabaseHelper(app).getLabReportDao().idExists(lab.duid));
        DataExchangeUtil.saveAndUploadEvent(app, glucose(day + hours(8), 7.0f));
        DataExchangeUtil.saveAndUploadEvent(app, glucose(day + hours(12), 15.0f));
        idle();

        // Open to-dos first, then a "done" title and the done records by time; 5 of 7 done.
        List<HomeEvent> rows = rows(home);
        // Eight rows are expected: the two open to-dos, one title, and five done records in time
        // order, namely 08:00 glucose, 10:00 lab, 12:00 glucose, 12:30 meal and 18:00 food.
        assertEquals(8, rows.size());
        assertEquals(23, (int) ((EventZion) rows.get(0)).type);
        assertEquals(25, (int) ((EventZion) rows.get(1)).type);
        assertEquals(HomeEvent.E_TYPE_DONE_TITLE, rows.get(2).eType);
        assertEquals(7.0f, ((EventZion) rows.get(3)).content.glycemicIndex, 0.001);
        assertTrue(rows.get(4) instanceof LabReport);
        assertEquals(15.0f, ((EventZion) rows.get(5)).content.glycemicIndex, 0.001);
        assertTrue(rows.get(6) instanceof Meal);
        assertTrue(rows.get(7) instanceof FoodContent);
        // Five done out of seven gives 5 * 100 / 7 = 71.4, which is shown as "71".
        assertEquals("71", header(home, R.id.home_header_percentage));
        // Seven-day score: one of two glucose readings within the goal gives 25 of the 50 glucose points.
        assertEquals("25", header(home, R.id.home_header_percentage_sevendays));
    }

    @Test
    public void pickAnotherDay() throws Exception {
        HomeActivity home = AppRun.home();
        Application app = RuntimeEnvironment.getApplication();
        AppRun.click(home, R.id.home_tab_data);
        Calendar other = Calendar.getInstance();
        // The other day stays in today's month: one day back, or one day forward when today is the
        // 1st.
        other.add(Calendar.DAY_OF_MONTH, other.get(Calendar.DAY_OF_MONTH) == 1 ? 1 : -1);
        long day = TimeUtil.getStartOfADay(other);
        // A reading of that day kept by the server only, as from another phone.
        EventZion there = glucose(day + hours(9), 6.1f);
        // The reading is uploaded by the sync run. Its upload record disappears once the upload
        // has gone through, and deleting the local copy after that leaves the server as the only
        // holder of the reading.
        DataExchangeUtil.saveAndUploadEvent(app, there);
        SyncTest.runStarted(app);
        AppRun.waitFor(() -> !Config.getDatabaseHelper(app).getDataUploadRecordDao().idExists(there.duid));
        Config.getDatabaseHelper(app).getEventZionDao().deleteById(there.duid);

        // header_left opens the date-picker dialog that tapDay then works on.
        shown(home, R.id.home_tab_data).getView().findViewById(R.id.header_left).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        tapDay(dialog.getWindow().getDecorView().findViewById(R.id.calendar_view), other);
        // Tapping a day both closes the dialog and sets Config's selected date to that day.
        assertFalse(dialog.isShowing());
        assertEquals(day, TimeUtil.getStartOfADay(Config.getSelectedDate()));
        // Calendar.MONTH counts from 0, hence the + 1. A MONTH of 2, for example, prints as 03.
        assertEquals(String.format("%4d年%02d月%02d日", other.get(Calendar.YEAR), other.get(Calendar.MONTH) + 1,
                other.get(Calendar.DAY_OF_MONTH)), header(home, R.id.home_header_date));
        // Nothing on that day yet here: an empty list at 0%.
        assertEquals(0, rows(home).size());
        assertEquals("0", header(home, R.id.home_header_percentage));

        // Picking the day starts DownloadEventService with FROMLONG set to the start of that day.
        Intent pull = shadowOf(app).getNextStartedService();
        assertEquals(DownloadEventService.class.getName(), pull.getComponent().getClassName());
        assertEquals(day, pull.getLongExtra(DownloadEventService.FROMLONG, 0));
        // Robolectric records started services without running them, so the test creates the
        // service and runs its start command by hand.
        Robolectric.buildService(DownloadEventService.class, pull).create().startCommand(0, 1);
        // After the pull there are two rows, the done title and the pulled reading at index 1, so
        // the day reads 100%.
        AppRun.waitFor(() -> rows(home).size() == 2);
        assertEquals(6.1f, ((EventZion) rows(home).get(1)).content.glycemicIndex, 0.001);
        assertEquals("100", header(home, R.id.home_header_percentage));
    }

    @Test
    public void headerJumpsToGoalsRemindersAndCharts() throws Exception {
        HomeActivity home = AppRun.home();
        AppRun.click(home, R.id.home_tab_data);
        View data = shown(home, R.id.home_tab_data).getView();
        data.findViewById(R.id.home_header_goal_setting).performClick();
        AppRun.next(home, ManageTargetActivity.class);
        data.findViewById(R.id.home_header_alarm_setting).performClick();
        AppRun.next(home, NotifySettingActivity.class);
        // The chart radio opens the analysis screen, yet the list radio stays checked when the
        // user comes back.
        data.findViewById(R.id.radio_bt_data_chart).performClick();
        AppRun.next(home, DataAnalysisActivity.class);
        assertTrue(((RadioButton) data.findViewById(R.id.radio_bt_data_list)).isChecked());
    }

    @Test
    public void rowsOpenTheirScreensAndATaskIsCompleted() throws Exception {
        HomeActivity home = AppRun.home();
        Application app = RuntimeEnvironment.getApplication();
        AppRun.click(home, R.id.home_tab_data);
        long day = TimeUtil.getStartOfADay(Calendar.getInstance());
        // This open glucose task at 07:00 is clicked first and later completed on its screen.
        EventZion task = event(21, day + hours(7), false);
        // A LinkedHashMap keeps the insertion order, so rows are clicked in the order they are put
        // here, starting with the task.
        Map<Object, Class<?>> screens = new LinkedHashMap<>();
        screens.put(task, XueTangActivity.class);
        screens.put(event(22, day + hours(9), true), XueYaActivity.class);
        screens.put(event(31, day + hours(10), true), MedicineActivity.class);
        screens.put(event(32, day + hours(11), false), MedicineActivity.class);
        screens.put(event(40, day + hours(12), true), SportActivity.class);
        screens.put(event(60, day + hours(13), false), AddLabReportActivity.class);
        screens.put(event(61, day + hours(14), true), MyCheckReportActivity.class);
        FoodContent food = food(day + hours(15));
        AlarmUtil.saveContentToDB(food, app);
        screens.put(food, AddFoodActivity.class);
        LabReport lab = lab(day + hours(16));
        AlarmUtil.saveOrUpdateLabReport(lab);
        screens.put(lab, AddLabReportActivity.class);
        Meal meal = meal(day + hours(17));
        AlarmUtil.saveOrUpdateMeal(meal);
        screens.put(meal, MealActivity.class);
        AppRun.waitFor(() -> Config.getDatabaseHelper(app).getLabReportDao().idExists(lab.duid)
                && Config.getDatabaseHelper(app).getMealDao().idExists(meal.duid));
        Config.notifyEventsChanged();
        idle();
        List<HomeEvent> rows = rows(home);
        // The 13 rows are 7 events, 1 food, 1 lab report, 1 meal, the 2 to-dos Home created and
        // the done title.
        assertEquals(13, rows.size());
        // The to-do rows were created by Home rather than by this test, so they are taken from the
        // list. Type 23 maps to the HbA1c screen, and types 24 and 25 map to the weight/BMI
        // screen.
        for (HomeEvent row : rows)
            if (row instanceof EventZion && ((EventZion) row).type >= 23 && ((EventZion) row).type <= 25)
                screens.put(row, ((EventZion) row).type == 23 ? AddHbA1cActivity.class : AddWHBMIActivity.class);

        ListView list = (ListView) shown(home, R.id.home_tab_data).getView().findViewById(R.id.data_list);
        for (Map.Entry<Object, Class<?>> one : screens.entrySet()) {
            // Rows are matched by class and id, because the adapter may hold different instances
            // from the ones built here.
            int at = indexOf(rows, one.getKey());
            list.performItemClick(null, at, at);
            Intent intent = shadowOf(home).getNextStartedActivity();
            assertEquals(one.getValue().getName(), intent.getComponent().getClassName());
            String passed = intent.getStringExtra("data_passing_in");
            EventZion event = one.getKey() instanceof EventZion ? (EventZion) one.getKey() : null;
            // Events of type 60 and above start their screen with no data_passing_in extra. Every
            // other item passes a string that contains its id.
            if (event != null && event.type >= 60) assertNull(passed);
            else assertTrue(passed.contains(id(one.getKey())));
            // Types 31 and 32 (type / 10 == 3) pass their own type as the medicine extra.
            if (event != null && event.type / 10 == 3) assertEquals((int) event.type, intent.getIntExtra("Medicne_type_tag", 0));
            assertFalse(AppRun.open((Class<? extends Activity>) one.getValue(), intent).isFinishing());
        }

        // The open glucose task, completed on its screen, moves under "done".
        list.performItemClick(null, indexOf(rows(home), task), 0);
        XueTangActivity screen = AppRun.next(home, XueTangActivity.class);
        ((TextView) screen.findViewById(R.id.xuetang_value)).setText("6.8");
        AppRun.click(screen, R.id.save);
        // Saving the task moves it under "done", so its index is found anew before the row is
        // checked.
        HomeEvent done = rows(home).get(indexOf(rows(home), task));
        assertTrue(done.hasDone());
        assertEquals(6.8f, ((EventZion) done).content.glycemicIndex, 0.001);
    }

    /**
     * Events, lab reports and meals are identified by duid and food items by uid. Any other class
     * gives null.
     */
    private static String id(Object item) {
        return item instanceof EventZion ? ((EventZion) item).duid : item instanceof FoodContent ? ((FoodContent) item).uid
                : item instanceof LabReport ? ((LabReport) item).duid : item instanceof Meal ? ((Meal) item).duid : null;
    }

    /**
     * Throwing an AssertionError, rather than returning -1, fails the test with the missing item's
     * id in the message.
     */
    private static int indexOf(List<HomeEvent> rows, Object item) {
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i).getClass() == item.getClass() && id(rows.get(i)).equals(id(item))) return i;
        throw new AssertionError("not listed: " + id(item));
    }

    private static Meal meal(long at) {
        Meal meal = new Meal();
        // The duid is built from the meal time, so it is unique only per timestamp.
        meal.duid = "meal-" + at;
        meal.uid = Config.getUid();
        meal.setEat_time_long(at);
        meal.setFood(new LinkedList<>());
        return meal;
    }

    /**
     * Due time and done time are both set to the same instant, and the glucose, pressure, medicine
     * and sport fields are all filled whatever the type. The event is saved at once, unlike
     * glucose, which only builds one.
     */
    private static EventZion event(int type, long at, boolean done) {
        EventZion e = new EventZion(type);
        e.content = new EventContent();
        e.content.setDueTimeLong(at);
        e.content.setDoneTimeLong(at);
        e.content.isDone = done;
        e.content.glycemicIndex = 6.0f;
        e.content.systolicPressure = 120;
        e.content.diastolicPressure = 80;
        e.content.medicine = new LinkedList<>();
        e.content.sport_intencity = 1;
        e.content.sport_duration = 30;
        AlarmUtil.saveEventToDB(e, RuntimeEnvironment.getApplication());
        return e;
    }

    /** Taps the day's cell as a finger would: down, a moment, up. */
    private static void tapDay(View calendar, Calendar day) throws Exception {
        // MonthDisplayHelper places each day in a 6-row, 7-column grid. The touch lands at the
        // centre of the day's cell, below a header half a cell tall. Example: with width 700 and
        // height 650, cellW is 100, the header is 50 and cellH is 100, so row 2, column 3 gives x
        // = 350 and y = 300.
        MonthDisplayHelper month = new MonthDisplayHelper(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.getFirstDayOfWeek());
        int d = day.get(Calendar.DAY_OF_MONTH);
        int cellW = Math.round(calendar.getWidth() / 7f), header = Math.round(cellW * 0.5f);
        int cellH = Math.round((calendar.getHeight() - header) / 6f);
        float x = (month.getColumnOf(d) + 0.5f) * cellW, y = header + (month.getRowOf(d) + 0.5f) * cellH;
        calendar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        Thread.sleep(60); // the calendar times the press by the wall clock
        calendar.dispatchTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static long hours(double h) {
        // The hours are converted to milliseconds and truncated. For example, 12.5 * 3,600,000 =
        // 45,000,000.
        return (long) (h * 3600000L);
    }

    /**
     * This only builds the event, and callers save it through saveAndUploadEvent. It is always
     * marked done, with equal due and done times.
     */
    private static EventZion glucose(long at, float value) {
        EventZion e = new EventZion(21);
        e.content = new EventContent();
        e.content.setDueTimeLong(at);
        e.content.setDoneTimeLong(at);
        e.content.isDone = true;
        e.content.glycemicIndex = value;
        e.content.measure_time = 2;
        return e;
    }

    /**
     * The lab report is marked done and given empty group and item lists, so it shows as a done
     * row at its check date.
     */
    private static LabReport lab(long at) {
        LabReport lab = new LabReport();
        lab.duid = "lab-" + at;
        lab.uid = Config.getUid();
        lab.isDone = true;
        lab.setCheckDateLong(at);
        lab.setGroups(new LinkedList<String>());
        lab.items = new LinkedList<>();
        return lab;
    }

    private static FoodContent food(long at) {
        FoodContent food = new FoodContent();
        // The food id is built from the time, and the eat time is stored as a formatted string
        // rather than as milliseconds.
        food.uid = "food-" + at;
        food.patient_uid = Config.getUid();
        food.name = "apple";
        food.amount = 200.0;
        food.unit = 0;
        food.types = FoodContent.TYPE_WANCAN;
        food.setEat_time(TimeUtil.getYYYYMMDDHHmmss(at));
        return food;
    }

    /**
     * This reads from the Data fragment only, so the Data tab must be visible.
     */
    private static String header(HomeActivity home, int id) {
        return ((TextView) shown(home, R.id.home_tab_data).getView().findViewById(id)).getText().toString();
    }

    private static Fragment shown(HomeActivity home, int tab) {
        Fragment f = home.getFragmentManager().findFragmentByTag(String.valueOf(tab));
        // A fragment that is found but hidden counts as not shown and yields null.
        return f != null && f.isVisible() ? f : null;
    }

    /**
     * This copies the adapter's items into a new list, so it is a snapshot. Later changes need
     * another call.
     */
    private static List<HomeEvent> rows(HomeActivity home) {
        ListView list = (ListView) shown(home, R.id.home_tab_data).getView().findViewById(R.id.data_list);
        List<HomeEvent> rows = new LinkedList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add((HomeEvent) list.getAdapter().getItem(i));
        return rows;
    }

    private static void idle() {
        // Only tasks already queued on the main looper run here. Work that finishes on other
        // threads after this returns needs AppRun.waitFor.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
