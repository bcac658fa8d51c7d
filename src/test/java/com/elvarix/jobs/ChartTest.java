package com.elvarix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dd.CircularProgressButton;
import com.elvarix.AppRun;
import com.elvarix.R;
import com.elvarix.act.BMRActivity;
import com.elvarix.act.BasicPersonInfoActivity;
import com.elvarix.act.BindEquipmentActivity;
import com.elvarix.act.CGMSActivity;
import com.elvarix.act.DataAnaViewDetailActivity;
import com.elvarix.act.DataAnalysisActivity;
import com.elvarix.act.FoodDetailActivity;
import com.elvarix.act.FoodListActivity;
import com.elvarix.act.HomeActivity;
import com.elvarix.act.LoginActivity;
import com.elvarix.act.MealActivity;
import com.elvarix.act.MedicineActivity;
import com.elvarix.act.MyEquipmentActivity;
import com.elvarix.act.XueTangActivity;
import com.elvarix.act.XueYaActivity;
import com.elvarix.act.card.AddHbA1cActivity;
import com.elvarix.act.card.AddWHBMIActivity;
import com.elvarix.act.card.SportActivity;
import com.elvarix.act.widget.YCalendarView;
import com.elvarix.act.widget.pickerview.WheelView;
import com.elvarix.config.Config;
import com.elvarix.model.db.DataUploadRecord;
import com.elvarix.service.UploadDataCenterIntentService;
import com.elvarix.utils.TimeUtil;
import com.j256.ormlite.dao.Dao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.function.Predicate;

/** D: the CGM day chart and its jumps, the trend charts with their per-day tables, the detail list. */
@RunWith(RobolectricTestRunner.class)
public class ChartTest {

    /** D3: each trend chart page gets the points of the records saved through the app; the per-day tables and summaries follow. */
    @Test
    public void trendChartsShowSavedRecords() throws Exception {
        HomeActivity home = AppRun.home();
        Calendar twoDaysAgo = Calendar.getInstance();
        twoDaysAgo.add(Calendar.DATE, -2);
        twoDaysAgo.set(Calendar.HOUR_OF_DAY, 7);
        twoDaysAgo.set(Calendar.MINUTE, 30);
        addGlucose(home, "5.8", R.id.zaocanqian, twoDaysAgo);
        addGlucose(home, "9.6", R.id.zaocanhou, null);
        addPressure(home, "150", "95", "72");
        addPressure(home, "120", "80", "70");
        addHbA1c(home, "6.8");
        addWeight(home, "170", "72.5");

        DataAnalysisActivity ana = openCharts(home);
        String js = plot(ana, "plotXT", null);
        assertTrue(js, js.contains("\"y\":5.8,\"name\":\"早餐前\"") && js.contains("\"y\":9.6,\"name\":\"早餐后\""));
        assertEquals(2, points(js));
        ListView table = ana.findViewById(R.id.xuetang_8_list);
        assertEquals(7, table.getAdapter().getCount());
        assertEquals("9.6", cell(table, 0, R.id.zaocanhou));
        assertEquals("5.8", cell(table, 2, R.id.zaocanqian));
        assertEquals("-", cell(table, 1, R.id.zaocanqian));
        View summary = ana.findViewById(R.id.data_ana_xuetang_summary);
        AppRun.waitFor(() -> "1".equals(text(summary, R.id.t11)));
        assertEquals("1", text(summary, R.id.t12));

        ana.findViewById(R.id.data_ana_xueya).performClick();
        js = plot(ana, "plotXY", null);
        assertTrue(js, js.contains("\"y\":150.0,\"color\":\"#ff0000\"") && js.contains("\"y\":80.0,\"color\":\"\""));
        assertEquals("150/95", cell(ana.findViewById(R.id.xueya_5_list), 0, R.id.get_up));
        assertEquals("2", text(ana.findViewById(R.id.data_ana_xueya_summary), R.id.t11));

        ana.findViewById(R.id.data_ana_tanghua).performClick();
        js = plot(ana, "plotXHDB", null);
        assertTrue(js, js.contains("\"y\":6.8,"));
        assertEquals(1, points(js));

        ana.findViewById(R.id.data_ana_bmi).performClick();
        js = plot(ana, "plotTZ", null);
        assertTrue(js, js.contains("\"y\":25.08") && js.contains("'1.7'"));
        assertEquals("72.5", text(ana.findViewById(R.id.data_ana_tizhong_summary), R.id.t21));
    }

    /** D3's ranges and D4: the range picked sets which days the chart, table and detail list hold; a user with no height and no records gets empty charts. */
    @Test
    public void rangesAndDetailList() throws Exception {
        HomeActivity home = AppRun.home();
        Calendar tenDaysAgo = Calendar.getInstance();
        tenDaysAgo.add(Calendar.DATE, -10);
        tenDaysAgo.set(Calendar.HOUR_OF_DAY, 7);
        addGlucose(home, "7.7", R.id.zaocanqian, tenDaysAgo);
        addGlucose(home, "6.2", R.id.suiji, null);

        DataAnalysisActivity ana = openCharts(home);
        String js = plot(ana, "plotXT", null);
        assertEquals(1, points(js));
        ListView table = ana.findViewById(R.id.xuetang_8_list);
        String[] names = {"14天", "30天", "90天", "一年"};
        int[] days = {14, 30, 90, 365};
        for (int i = 0; i < days.length; i++) {
            js = range(ana, i + 2, js);
            assertEquals(2, points(js));
            assertEquals(days[i], table.getAdapter().getCount());
            assertEquals("7.7", cell(table, 10, R.id.zaocanqian));
            assertTrue(text(ana.getWindow().getDecorView(), R.id.data_ana_time).startsWith("时间范围：" + names[i]));
        }
        js = range(ana, 0, js);
        assertEquals(1, points(js));
        assertEquals(1, table.getAdapter().getCount());

        AppRun.click(ana, R.id.data_ana_summary_viewDetail);
        DataAnaViewDetailActivity detail = AppRun.next(ana, DataAnaViewDetailActivity.class);
        ListView rows = detail.findViewById(R.id.data_ana_view_detail_list);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("6.2", cell(rows, 0, R.id.item_data_ana_view_value));

        ana.findViewById(R.id.data_ana_bmi).performClick();
        js = plot(ana, "plotTZ", null);
        assertEquals(0, points(js));
        AppRun.click(ana, R.id.data_ana_summary_viewDetail);
        detail = AppRun.next(ana, DataAnaViewDetailActivity.class);
        assertEquals(0, ((ListView) detail.findViewById(R.id.data_ana_view_detail_list)).getAdapter().getCount());

        // A weight given on the BMR screen, the height still unset: the BMI chart still gets its point.
        MealActivity meal = tile(home, 6, MealActivity.class);
        meal.findViewById(R.id.nutrition_table_bmr_intro).performClick();
        BMRActivity bmr = AppRun.next(meal, BMRActivity.class);
        EditText weight = bmr.findViewById(R.id.bmr_weight);
        weight.requestFocus();
        weight.setText("70");
        bmr.findViewById(R.id.bmr_height).requestFocus();
        ana = openCharts(home);
        ana.findViewById(R.id.data_ana_bmi).performClick();
        assertEquals(1, points(plot(ana, "plotTZ", null)));
    }

    /** D1: the CGM day chart gets the CGM, finger-stick, medicine, insulin, sport and meal points and the server's forecast; the date picker and the page's window moves; back; the login with a bound meter opens it. */
    @Test
    public void cgmDayChart() throws Exception {
        HomeActivity home = AppRun.home();
        Calendar finger = Calendar.getInstance();
        finger.add(Calendar.HOUR_OF_DAY, 12);
        finger.add(Calendar.DATE, -1);
        addGlucose(home, "6.4", R.id.zaocanqian, finger);
        AppRun.click(tile(home, 3, MedicineActivity.class), R.id.save);
        AppRun.click(tile(home, 4, MedicineActivity.class), R.id.save);
        AppRun.click(tile(home, 7, SportActivity.class), R.id.save);
        addMeal(tile(home, 6, MealActivity.class));
        upload();
        AppRun.click(home, R.id.home_tab_mine);
        AppRun.click(home, R.id.me_my_bluetooth_device);
        bindCgm(AppRun.next(home, MyEquipmentActivity.class));
        long now = System.currentTimeMillis();
        float[] readings = {5.6f, 7.2f, 11.5f};
        for (int i = 0; i < readings.length; i++) {
            AppRun.server().addGlucose(Config.getUid(), readings[i], TimeUtil.getYYYYMMDDHHmmss(now - (3 - i) * HOUR));
        }
        // one more, early the day before yesterday: inside the span of yesterday picked below, outside today's
        Calendar early = Calendar.getInstance();
        early.add(Calendar.DATE, -2);
        early.set(Calendar.HOUR_OF_DAY, 6);
        AppRun.server().addGlucose(Config.getUid(), 6.1f, TimeUtil.getYYYYMMDDHHmmss(early.getTimeInMillis()));

        CGMSActivity cgms = openCgms(home);
        String js = show(cgms, s -> s.contains("动态血糖") && s.contains("预估血糖") && s.contains("米饭"));
        String[] args = args(js);
        assertEquals(3, points(args[0]));
        assertTrue(args[0], args[0].contains("\"y\":5.6,\"name\":\"动态血糖\"") && args[0].contains("\"y\":11.5,\"name\":\"动态血糖\",\"color\":\"#F87161\""));
        assertTrue(args[1], args[1].contains("\"name\":\"米饭;\""));
        assertTrue(args[2], args[2].contains("\"name\":\"中度运动 30分钟\""));
        assertTrue(args[3].contains("胰岛素") && args[4].contains("药物"));
        assertTrue(args[5], args[5].contains("\"y\":6.4,\"name\":\"指血血糖\""));
        assertEquals(finger.getTimeInMillis(), Long.parseLong(args[5].replaceAll(".*\"x\":(\\d+).*", "$1")), 60000);
        assertTrue(args[6], args[6].contains("\"y\":6.4,\"name\":\"预估血糖\""));
        assertTrue(args[7], args[7].startsWith("[[\"早餐前\","));
        long x0 = Long.parseLong(args[10]);
        assertTrue(Math.abs(x0 - (now - 4 * HOUR)) < 120000 && Long.parseLong(args[11]) - x0 == 6 * HOUR);
        assertEquals(1, ((ListView) cgms.findViewById(R.id.act_cgms_meal_listview)).getAdapter().getCount());

        // the date picker: the day shown keeps it open; another day moves the window there; the today button comes back
        TextView date = cgms.findViewById(R.id.act_cgms_spinner_selecttime);
        String today = date.getText().toString();
        Calendar day = Calendar.getInstance();
        YCalendarView calendar = pickDay(cgms, day);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        day.add(Calendar.DATE, -1);
        calendar.setSelectDay(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(String.format("%4d年%02d月%02d日", day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DATE)), date.getText().toString());
        day.set(Calendar.HOUR_OF_DAY, 8);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        long start = day.getTimeInMillis() / 1000;
        // the day's readings come with the pull that the move starts
        show(cgms, s -> s.contains("','" + start) && s.contains("动态血糖"));
        pickDay(cgms, day).getRootView().findViewById(R.id.calendar_date_to_today).performClick();
        assertEquals(today, date.getText().toString());

        // the page's arrows move the window inside the data's span and tell the screen through the "data" bridge; a day or more away reloads
        long low = Long.parseLong(args(show(cgms, x -> true))[12]);
        Object bridge = shadowOf((WebView) cgms.findViewById(R.id.act_cgms_webview)).getJavascriptInterface("data");
        Method setTime = bridge.getClass().getDeclaredMethod("setTime", long.class);
        setTime.setAccessible(true);
        setTime.invoke(bridge, low);
        // the reload loads the span around the new time: from 36 hours before it to 24 hours after
        show(cgms, x -> args(x)[10].equals(String.valueOf(low - 4 * HOUR)) && args(x)[12].equals(String.valueOf(low - 36 * HOUR))
                && args(x)[13].equals(String.valueOf(low + 24 * HOUR)));
        String lowDay = TimeUtil.getYYYYMMDDHHmmss(low).substring(0, 10);
        AppRun.waitFor(() -> date.getText().toString().replaceAll("[年月]", "-").replace("日", "").equals(lowDay));

        cgms.onBackPressed();
        assertTrue(cgms.isFinishing());

        // signed in again with the meter bound, the login opens the chart; back from there goes Home
        String user = Config.getUserName();
        AppRun.click(home, R.id.me_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LoginActivity login = AppRun.next(home, LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_account)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText("secret99");
        AppRun.click(login, R.id.login_button);
        cgms = AppRun.next(login, CGMSActivity.class);
        cgms.onBackPressed();
        AppRun.next(cgms, HomeActivity.class);
    }

    /** D2: the shortcuts open the profile (while it is incomplete), glucose, meal and device screens. */
    @Test
    public void cgmJumps() throws Exception {
        HomeActivity home = AppRun.home();
        CGMSActivity cgms = openCgms(home);
        ListView jumps = cgms.findViewById(R.id.act_cgms_skipto_other_listview);
        Class<?>[] screens = {BasicPersonInfoActivity.class, XueTangActivity.class, MealActivity.class, MyEquipmentActivity.class};
        assertEquals(screens.length, jumps.getAdapter().getCount());
        for (int i = 0; i < screens.length; i++) {
            jumps.performItemClick(null, i, i);
            AppRun.next(cgms, (Class<? extends Activity>) screens[i]);
        }
        cgms.onBackPressed();
        assertTrue(cgms.isFinishing());

        addWeight(home, "170", "65");
        cgms = openCgms(home);
        jumps = cgms.findViewById(R.id.act_cgms_skipto_other_listview);
        assertEquals(3, jumps.getAdapter().getCount());
        assertEquals("记录历史血糖", jumps.getAdapter().getItem(0));
        jumps.performItemClick(null, 0, 0);
        AppRun.next(cgms, XueTangActivity.class);
    }

    private static final long HOUR = 3600000L;

    /** The show(...) script's arguments, in the page's order (cg, food, sport, insulin, medicine, finger, forecast, bands x3, xStart, xEnd, low, high, goals). */
    private static String[] args(String js) {
        return js.substring("javascript:show('".length(), js.length() - 2).split("','");
    }

    /** Opens the date picker on the CGM screen and taps the given day (the calendar's own setter stands in for the tap). */
    private static YCalendarView pickDay(CGMSActivity cgms, Calendar day) {
        AppRun.click(cgms, R.id.act_cgms_spinner_selecttime);
        YCalendarView calendar = ShadowDialog.getLatestDialog().findViewById(R.id.calendar_view);
        calendar.setSelectDay(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
        return calendar;
    }

    /** Adds one food from the food list, 150 g, and saves the meal. */
    private static void addMeal(MealActivity meal) throws Exception {
        AppRun.click(meal, R.id.food_add_more);
        FoodListActivity foods = AppRun.next(meal, FoodListActivity.class);
        ListView foodList = foods.findViewById(R.id.food_list);
        AppRun.waitFor(() -> foodList.getAdapter().getCount() > 1);
        foodList.performItemClick(null, 0, 0);
        FoodDetailActivity food = AppRun.next(foods, FoodDetailActivity.class);
        ((EditText) food.findViewById(R.id.food_detail_weight)).setText("150");
        AppRun.click(food, R.id.food_detail_enter);
        handBack(foods, food);
        AppRun.click(foods, R.id.header_right);
        handBack(meal, foods);
        AppRun.click(meal, R.id.save);
        assertTrue(meal.isFinishing());
    }

    /** Binds the CGM (the first device type) with a serial number, as on the device screens. */
    private static void bindCgm(MyEquipmentActivity devices) throws Exception {
        ListView types = devices.findViewById(R.id.equipment_type_list);
        AppRun.waitFor(() -> types.getAdapter().getCount() > 0);
        types.getAdapter().getView(0, null, types).performClick();
        BindEquipmentActivity bind = AppRun.next(devices, BindEquipmentActivity.class);
        ((EditText) bind.findViewById(R.id.binding_sn_position)).setText("CGM-0001");
        CircularProgressButton button = bind.findViewById(R.id.binding_bind_circle_button);
        button.performClick();
        AppRun.waitFor(() -> button.getProgress() == 100);
    }

    /** The activity finished: its result goes back to the one that started it for a result, as Android does. */
    private static void handBack(Activity to, Activity from) {
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** Taps the Add tab's tile at the position and answers the screen it opens. */
    private static <A extends Activity> A tile(HomeActivity home, int position, Class<A> screen) throws Exception {
        AppRun.click(home, R.id.home_tab_add);
        ((GridView) home.findViewById(R.id.add_grid_view)).performItemClick(null, position, position);
        return AppRun.next(home, screen);
    }

    /** Plays Android's part for the upload service the app started: runs it until the queue holds no event. */
    private static void upload() throws Exception {
        Robolectric.buildIntentService(UploadDataCenterIntentService.class).create().get().onStartCommand(null, 0, 1);
        Dao<DataUploadRecord, String> queue = Config.getDatabaseHelper(RuntimeEnvironment.getApplication()).getDataUploadRecordDao();
        AppRun.waitFor(() -> queue.queryBuilder().where().in("type", 21, 31, 32, 40, 700).countOf() == 0);
    }

    private static CGMSActivity openCgms(HomeActivity home) throws Exception {
        AppRun.click(home, R.id.home_tab_find);
        home.findViewById(R.id.view_head_title_list).performClick();
        return AppRun.next(home, CGMSActivity.class);
    }

    /** Plays the WebView's part (the page finished loading, as after each load or reload) until the show(...) script handed to the page passes the check. */
    private static String show(CGMSActivity cgms, Predicate<String> check) throws Exception {
        WebView web = cgms.findViewById(R.id.act_cgms_webview);
        return AppRun.waitFor(() -> {
            shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/chart/cgmsdata.html");
            String url = shadowOf(web).getLastLoadedUrl();
            return url.startsWith("javascript:show(") && check.test(url) ? url : null;
        });
    }

    /** Opens the range list and picks one (0 today .. 5 a year); answers the next chart script. */
    private static String range(DataAnalysisActivity ana, int position, String before) throws Exception {
        AppRun.click(ana, R.id.data_ana_time);
        ListView list = ana.findViewById(R.id.data_ana_time_length_view);
        assertEquals(View.VISIBLE, list.getVisibility());
        list.performItemClick(null, position, position);
        return plot(ana, "plotXT", before);
    }

    private static DataAnalysisActivity openCharts(HomeActivity home) throws Exception {
        AppRun.click(home, R.id.home_tab_data);
        AppRun.click(home, R.id.radio_bt_data_chart);
        return AppRun.next(home, DataAnalysisActivity.class);
    }

    /** The script the chart screen hands its page next that calls the given function. */
    private static String plot(DataAnalysisActivity ana, String function, String before) throws Exception {
        WebView web = ana.findViewById(R.id.data_ana_webview);
        return AppRun.waitFor(() -> {
            String url = shadowOf(web).getLastLoadedUrl();
            return url != null && url.startsWith("javascript:" + function + "(") && !url.equals(before) ? url : null;
        });
    }

    private static int points(String js) {
        return js.split("\"x\":").length - 1;
    }

    private static String cell(ListView list, int row, int id) {
        return text(list.getAdapter().getView(row, null, list), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void addGlucose(HomeActivity home, String value, int context, Calendar when) throws Exception {
        XueTangActivity add = tile(home, 0, XueTangActivity.class);
        ((EditText) add.findViewById(R.id.xuetang_value)).setText(value);
        add.findViewById(context).performClick();
        if (when != null) {
            pickTime(add, when);
        }
        AppRun.click(add, R.id.save);
    }

    private static void addPressure(HomeActivity home, String systolic, String diastolic, String rate) throws Exception {
        XueYaActivity add = tile(home, 1, XueYaActivity.class);
        ((EditText) add.findViewById(R.id.xueya_shousuoya_edittext)).setText(systolic);
        ((EditText) add.findViewById(R.id.xueya_shuzhangya_edittext)).setText(diastolic);
        ((EditText) add.findViewById(R.id.xueya_xinlv_edittext)).setText(rate);
        add.findViewById(R.id.xueya_type_get_up).performClick();
        AppRun.click(add, R.id.save);
    }

    private static void addHbA1c(HomeActivity home, String value) throws Exception {
        AddHbA1cActivity add = tile(home, 2, AddHbA1cActivity.class);
        ((EditText) add.findViewById(R.id.add_hba1c_value)).setText(value);
        AppRun.click(add, R.id.save);
    }

    private static void addWeight(HomeActivity home, String height, String weight) throws Exception {
        AddWHBMIActivity add = tile(home, 8, AddWHBMIActivity.class);
        ((EditText) add.findViewById(R.id.add_bmi_height)).setText(height);
        ((EditText) add.findViewById(R.id.add_bmi_weight)).setText(weight);
        AppRun.click(add, R.id.save);
    }

    /** Taps the time row and turns the picker's wheels to the given time, then confirms. */
    private static void pickTime(Activity activity, Calendar when) {
        AppRun.click(activity, R.id.time);
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        View v = popup.getContentView();
        ((WheelView) v.findViewById(R.id.year)).setCurrentItem(when.get(Calendar.YEAR) - 1900);
        ((WheelView) v.findViewById(R.id.month)).setCurrentItem(when.get(Calendar.MONTH));
        ((WheelView) v.findViewById(R.id.day)).setCurrentItem(when.get(Calendar.DATE) - 1);
        ((WheelView) v.findViewById(R.id.hour)).setCurrentItem(when.get(Calendar.HOUR_OF_DAY));
        ((WheelView) v.findViewById(R.id.min)).setCurrentItem(when.get(Calendar.MINUTE));
        v.findViewById(R.id.btnSubmit).performClick();
    }
}
