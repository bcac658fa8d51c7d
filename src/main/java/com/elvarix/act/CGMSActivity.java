/*
 * Shows one user's glucose picture for a selected day in a JavaScript chart loaded from a local
 * HTML page inside a WebView: continuous sensor readings, finger-stick readings, meals, medicine,
 * insulin, sport and server forecasts. Two time windows drive everything: xStart..xEnd is the span
 * the chart shows, and low..high is the wider span read from the local database and used to filter
 * forecasts. onEventsChanged rebuilds the chart lists on a worker thread, and handleResult adds
 * forecast points on another; both hold mDataLock, then post HANDLE_RELOAD. On the UI thread,
 * reloadData reloads the page, and onPageFinished serializes the lists into a single show(...)
 * call. The page reports its start time back through the Data bridge, which either just moves the
 * view or, past a day's distance, moves the query window and reloads from the database.
 */
package com.elvarix.act;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.act.chart.callback.XYChartData;
import com.elvarix.act.widget.NoScrollListview;
import com.elvarix.act.widget.NoTouchWebView;
import com.elvarix.act.widget.YCalendarView;
import com.elvarix.adapter.CGMSMealAdapter;
import com.elvarix.adapter.SkipToOtherAdapter;
import com.elvarix.config.Config;
import com.elvarix.helper.RemindHelper;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.db.ContinuousGlucose;
import com.elvarix.model.db.EventZion;
import com.elvarix.model.db.Meal;
import com.elvarix.model.db.Plan_Detail;
import com.elvarix.model.interface_model.EventPullDown;
import com.elvarix.net.DownloadContinunosGlucoseWork;
import com.elvarix.utils.AlarmUtil;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.OnEventsChanged;
import com.elvarix.utils.OnReceivedDataFromHttpUtil;
import com.elvarix.utils.TimeUtil;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with Config as an events listener from onCreate until onDestroy, and passed as the
 * receiver of forecast HTTP results.
 */
public class CGMSActivity extends Activity implements OnEventsChanged, OnReceivedDataFromHttpUtil {

    private static final String TAG = "CGMSActivity";

    /**
     * Intent extra key; when true, back only finishes this screen instead of restarting the task
     * at HomeActivity.
     */
    public static final String IS_FROM_HOMEACTIVITY = "IS_FROM_HOMEACTIVITY";
    private boolean mIsFromHomeActivity = false;

    private Button mDateView;//显示日期
    private static final float PRE_DAY = 1.5f;
    private static final float POST_DAY = 1.0f;

    private NoTouchWebView mWebView;
    private WebViewClient mWebViewClient;
    /**
     * Selected moment: the date shown on the button and the centre of every window calculation. It
     * is changed by the date dialog and the JavaScript bridge and read by worker threads.
     */
    private Calendar mSelectCalendar;

    private NoScrollListview mMealListView;
    private CGMSMealAdapter mMealAdapter;

    private NoScrollListview mSkipToOtherView;
    private SkipToOtherAdapter mSkipToOtherAdapter;


    private List<ContinuousGlucose> mContinuousGlucoseList = new LinkedList<ContinuousGlucose>();  // 数据格式
    private List<EventZion> mGlucoseList = new LinkedList<EventZion>();  // 指血数据
    private List<Meal> mMealList = new LinkedList<Meal>();  // 数据格式
    /**
     * Chart series are cleared and refilled by worker threads and read on the UI thread when the
     * page finishes loading, so they are only touched while holding mDataLock.
     */
    private List<XYChartData> mCGData = new LinkedList<XYChartData>();  // 动态数据点
    private List<XYChartData> mSportData = new ArrayList<XYChartData>();  // 运动数据点
    private List<XYChartData> mMedicineData = new ArrayList<XYChartData>(); // 药物数据点
    private List<XYChartData> mInsulinData = new ArrayList<XYChartData>(); // 胰岛素数据点
    private List<XYChartData> mFoodData = new ArrayList<XYChartData>(); // 餐饮数据点
    private List<XYChartData> mReferenceData = new ArrayList<XYChartData>(); // 参考血糖
    private List<XYChartData> mForecastDotData = new ArrayList<XYChartData>(); // 预测
    /**
     * Forecast ranges are grouped by how the forecast value compares with the goals. Each entry is
     * a list of label, time, lower bound and upper bound, as built in handleResult.
     */
    private List<List<Object>> mForecastNormalLineData = new ArrayList<List<Object>>(); // 预测
    private List<List<Object>> mForecastHighLineData = new ArrayList<List<Object>>(); // 预测
    private List<List<Object>> mForecastLowLineData = new ArrayList<List<Object>>(); // 预测

    /**
     * Local chart page; its show function receives the data after each load finishes.
     */
    private static final String mUrl = "file:///android_asset/chart/cgmsdata.html";
    /**
     * xStart..xEnd is the visible chart span in epoch milliseconds; low..high is the query span,
     * and forecasts must fall strictly inside it.
     */
    private long xStart = 0;
    private long xEnd = 0;
    private long now = 0;
    private long low = 0;
    private long high = 0;

    Gson gson = new Gson();

    /**
     * The only message the handler acts on; handleResult and testData send the literal 0, which is
     * this value.
     */
    private static final int HANDLE_RELOAD = 0;

    /**
     * Guards the chart lists and mMealList between the database thread, the forecast thread and
     * the UI thread.
     */
    private final Object mDataLock = new Object();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ZionApplication.initStatusBar(this);

        setContentView(R.layout.activity_cgms);

        mIsFromHomeActivity = getIntent().getBooleanExtra(IS_FROM_HOMEACTIVITY, false);
        // initData must come before initWidgets, because initWidgets ends by calling
        // onEventsChanged, which reads mSelectCalendar and the low..high window.
        initData();
        initWidgets();
        initDateView();
        // Subscribes to data-change callbacks; onDestroy removes the subscription so Config stops
        // calling a destroyed activity.
        Config.addEventsChangedListeners(this);
    }

    /**
     * Centres both windows on the current time: the view runs from four hours before to two hours
     * after, and the query from 36 hours before to 24 hours after. At 10:00 the view is 06:00 to
     * 12:00, and the query runs from 22:00 two days earlier to 10:00 tomorrow.
     */
    private void initData() {
        mSelectCalendar = Calendar.getInstance();
        long current = mSelectCalendar.getTimeInMillis();
        xStart = current - 4 * ONE_HOUR;
        xEnd = xStart + 6 * ONE_HOUR;
        low = current - 36 * ONE_HOUR;// 一天半前
        high = current + 24 * ONE_HOUR;// 一天后
    }

    /**
     * Requests forecasts for the 24 hours that start six hours after the selected time; for a
     * selected time of 10:00 that is 16:00 today to 16:00 tomorrow. The receiver passed is this
     * activity, which implements OnReceivedData.
     */
    private void pullForecastData() {
        if (mSelectCalendar == null)
            mSelectCalendar = Calendar.getInstance();
        now = mSelectCalendar.getTimeInMillis();
        DataExchangeUtil.pullForecastGlucose(this, Config.getVersion(), Config.getToken(), now + SIX_HOUR, now + SIX_HOUR + 24 * 60 * 60 * 1000, true);
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilt on every resume because the shortcut rows depend on whether the profile is
        // complete, which can change while another screen is open.
        notifyUserDataChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Config.delEventsChangedListeners(this);

        // Dismissing a still-open calendar dialog avoids leaking its window after the activity is
        // gone.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }


    /**
     * Replaces the icons and names fields as well as the adapter. The click listener maps a
     * position through icons, so both must change together, or a tap would open the wrong screen.
     * With a complete profile, the profile row is dropped and the list has three rows instead of
     * four.
     */
    private void notifyUserDataChanged() {
        icons = Config.isCompleteUserInfo() ?
                new int[]{R.drawable.to_glucose, R.drawable.to_diet, R.drawable.to_equipment} :
                new int[]{R.drawable.to_userdata, R.drawable.to_glucose, R.drawable.to_diet, R.drawable.to_equipment};

        names = Config.isCompleteUserInfo() ?
                new String[]{"记录历史血糖", "记录饮食", "绑定设备"} :
                new String[]{"完善个人信息", "记录历史血糖", "记录饮食", "绑定设备"};

        mSkipToOtherAdapter = new SkipToOtherAdapter(this, icons, names);
        mSkipToOtherView.setAdapter(mSkipToOtherAdapter);
    }

    private void initWidgets(){
        ((TextView) findViewById(R.id.header_title)).setText("动态血糖");
        TextView txtHeaderLeft = (TextView)findViewById(R.id.header_left);
        txtHeaderLeft.setVisibility(View.VISIBLE);
        txtHeaderLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        mDateView = (Button) findViewById(R.id.act_cgms_spinner_selecttime);
        mDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is kept in a field so that the selection callback and onDestroy can
                // dismiss it.
                dialog = UiHelper.showCalendarDialog(CGMSActivity.this, mSelectCalendar, new YCalendarView.OnSelectDayChangedListener() {
                    @Override
                    public boolean isSelectDayValid(int year, int month, int day) {
                        return true;
                    }

                    @Override
                    public void onSelectDayChanged(int year, int month, int day) {
                        // Picking the day already shown only clears dateIsBeSelected; nothing
                        // reloads and the dialog stays open.
                        if (!(year == mSelectCalendar.get(Calendar.YEAR)
                                && month == mSelectCalendar.get(Calendar.MONTH)
                                && day == mSelectCalendar.get(Calendar.DATE))) {
                            dateIsBeSelected = true;
                            // A newly picked day is centred on its noon. The view becomes 08:00 to
                            // 14:00, and the query runs from the start of the previous day to noon
                            // of the next day.
                            mSelectCalendar.set(year, month, day, 12, 0, 0);
                            xStart = mSelectCalendar.getTimeInMillis() - 4 * ONE_HOUR;
                            xEnd = xStart + 6 * ONE_HOUR;
                            // 9 * 4 hours is 36, the same lookback used by initData and setTime.
                            low = mSelectCalendar.getTimeInMillis() - 9 * ONE_HOUR * 4;
                            high = mSelectCalendar.getTimeInMillis() + 24 * ONE_HOUR;
                            now = mSelectCalendar.getTimeInMillis();
                            setDateViewText();
                            // This reload shows whatever the lists hold at that moment;
                            // onEventsChanged then refills them for the new window and triggers
                            // another reload when done.
                            mWebView.reload();
                            dialog.dismiss();
                            onEventsChanged();
                        } else
                            dateIsBeSelected = false;
                    }
                });
            }
        });

        mMealListView = (NoScrollListview) findViewById(R.id.act_cgms_meal_listview);
        mMealAdapter = new CGMSMealAdapter(this);
        mMealListView.setAdapter(mMealAdapter);

        mSkipToOtherView = (NoScrollListview) findViewById(R.id.act_cgms_skipto_other_listview);
        // icons and names here hold the values computed at construction; onResume replaces them
        // with fresh ones.
        mSkipToOtherAdapter = new SkipToOtherAdapter(this, icons, names);
        mSkipToOtherView.setAdapter(mSkipToOtherAdapter);
        mSkipToOtherView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Switches on the icon resource rather than the row position, so the mapping holds
                // for both the three-row and four-row layouts.
                switch (icons[position]) {
                    case R.drawable.to_diet:
                        Intent intent = new Intent(CGMSActivity.this, MealActivity.class);
                        CGMSActivity.this.startActivity(intent);
                      break;

                    case R.drawable.to_glucose: {
                        Intent intent2 = new Intent(CGMSActivity.this, XueTangActivity.class);
                        CGMSActivity.this.startActivity(intent2);
                    }
                        break;
                    case R.drawable.to_equipment:
                        Intent intent3 = new Intent(CGMSActivity.this, MyEquipmentActivity.class);
                        CGMSActivity.this.startActivity(intent3);
                        break;
                    case R.drawable.to_userdata: {
                        Intent intent4 = new Intent(CGMSActivity.this, BasicPersonInfoActivity.class);
                        CGMSActivity.this.startActivity(intent4);
                    }
                        break;
                }
            }
        });

        mWebView = (NoTouchWebView) findViewById(R.id.act_cgms_webview);
        // initWebView comes last because it starts the first data load, whose reload uses
        // mWebView, mDateView and mMealAdapter, all of which must already exist.
        initWebView();
    }

    /**
     * mSelectCalendar is normally already set by initData, so this mostly refreshes the button
     * text; reloadData calls it again after each load.
     */
    private void initDateView() {
        if (mSelectCalendar == null) {
            mSelectCalendar = Calendar.getInstance();
            now = mSelectCalendar.getTimeInMillis();
        }
        setDateViewText();
    }

    @SuppressLint("JavascriptInterface")
    private void initWebView() {
        mWebView.getSettings().setSupportZoom(false);
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        mWebView.getSettings().setDisplayZoomControls(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        // JavaScript is needed both for the chart page and for the show call injected after
        // loading.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        mWebView.setWebChromeClient(new WebChromeClient());
        // Exposes a Data instance to the page as the global object data.
        mWebView.addJavascriptInterface(new Data(), "data");
        mWebViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                super.onPageFinished(view, url);
                try {
                    // Every load resets the view to four hours before through two hours after the
                    // selected time. This replaces a span set by setTime, which moved the selected
                    // time to the new start.
                    now = mSelectCalendar.getTimeInMillis();
                    xStart = now - 4 * ONE_HOUR;
                    xEnd = now + 2 * ONE_HOUR;
                    // Serializing under the lock keeps a worker thread from clearing a list
                    // partway through.
                    synchronized (mDataLock) {
                    // Builds a call with 19 string arguments: ten JSON series, the four window
                    // bounds, then the lowest and highest values of getCanqianGoal and
                    // getCanhouGoal, and the highest value of getCanhou1HourGoal.
                    String json = "javascript:show('"
                            + gson.toJson(mCGData) + "','"
                            + gson.toJson(mFoodData) + "','"
                            + gson.toJson(mSportData) + "','"
                            + gson.toJson(mInsulinData) + "','"
                            + gson.toJson(mMedicineData) + "','"
                            + gson.toJson(mReferenceData) + "','"
                            + gson.toJson(mForecastDotData) + "','"
                            + gson.toJson(mForecastNormalLineData) + "','"
                            + gson.toJson(mForecastHighLineData) + "','"
                            + gson.toJson(mForecastLowLineData) + "','"
                            + xStart + "','"
                            + xEnd + "','"
                            + low + "','"
                            + high + "','"
                            + RemindHelper.getCanqianGoal().lowest_value + "','"
                            + RemindHelper.getCanqianGoal().highest_value + "','"
                            + RemindHelper.getCanhouGoal().lowest_value + "','"
                            + RemindHelper.getCanhouGoal().highest_value + "','"
                            + RemindHelper.getCanhou1HourGoal().highest_value + "')";
                    // Each backslash is doubled because the JSON sits inside a JavaScript string
                    // literal, which would otherwise use up one level of escaping before the page
                    // reads it.
                    mWebView.loadUrl(json.replace("\\", "\\\\"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // On any failure, the page is reloaded, which runs this method again.
                    mWebView.reload();
                }
            }
        };
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.loadUrl(mUrl);

        // Starts the first data load; its HANDLE_RELOAD reload pushes the filled lists whether or
        // not the initial page load finished first.
        onEventsChanged();
    }

    @Override
    public void onEventsChanged() {
        pullForecastData();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Calendar tem = Calendar.getInstance();
                tem.set(mSelectCalendar.get(Calendar.YEAR), mSelectCalendar.get(Calendar.MONTH), mSelectCalendar.get(Calendar.DATE), 0, 0, 0);
                long DayBegin = dateIsBeSelected ? mSelectCalendar.getTimeInMillis() + 24 * 60 * 60 * 1000 : (mSelectCalendar.getTimeInMillis()) / (24 * 60 * 60 * 1000) * (24 * 60 * 60 * 1000);

                // The first database reads run before taking the lock, so the UI thread is not
                // held up while they run. The meal query is made twice: one result feeds the chart
                // icons, the other the meal table.
                List<EventZion> eventZions = AlarmUtil.getEventsFromDB(CGMSActivity.this, low, high);
                List<Meal> mealForImage = AlarmUtil.getMealFromDB(CGMSActivity.this, low, high);
                List<Meal> mealForText = AlarmUtil.getMealFromDB(CGMSActivity.this, low, high);
                synchronized (mDataLock) {
                // The forecast lists are cleared too; handleResult refills them when the forecast
                // started above comes back, so a redraw in between shows no forecasts.
                mMealList.clear();
                mContinuousGlucoseList.clear();
                mCGData.clear();
                mReferenceData.clear();
                mFoodData.clear();
                mInsulinData.clear();
                mMedicineData.clear();
                mSportData.clear();
                mForecastDotData.clear();
                mForecastNormalLineData.clear();
                mForecastLowLineData.clear();
                mForecastHighLineData.clear();

                for (int i = 0; i < eventZions.size(); i++) {
                    EventZion event = eventZions.get(i);

                    // Only completed events are plotted, at their done time. Each kind gets a
                    // fixed height (medicine 2.3, insulin 2.1, sport 1.9, and 1.7 for meals
                    // below), so the icons sit in their own bands. Other event types are ignored.
                    if (event.hasDone()) {
                        switch (event.type) {
                            case 31:
                                XYChartData chartData = new XYChartData(event.content.getDoneTimeLong(), Double.valueOf(2.3), "药物", "url(" + Config.URL_LOGO_MEDICINE + ")", 60, 60);
                                mMedicineData.add(chartData);
                                break;
                            case 32:
                                XYChartData chartData2 = new XYChartData(event.content.getDoneTimeLong(), Double.valueOf(2.1), "胰岛素", "url(" + Config.URL_LOGO_INSULIN + ")", 60, 60);
                                mInsulinData.add(chartData2);
                                break;
                            case 40:
                                XYChartData chartData4 = new XYChartData(event.content.getDoneTimeLong(), Double.valueOf(1.9), event.getBriefStr(), "url(" + Config.URL_LOGO_SPORT + ")", 60, 60);
                                mSportData.add(chartData4);
                                break;
                            default:
                                break;
                        }
                    }
                }

                if (mealForImage.size() != 0) {
                    for (int i = 0; i < mealForImage.size(); i++) {
                        XYChartData chartData3 = new XYChartData(mealForImage.get(i).getTime(), 1.7, mealForImage.get(i).getMealNames(), "url(" + Config.URL_LOGO_FOOD + ")", 60, 60);
                        mFoodData.add(chartData3);
                    }
                }

                if (mealForText.size() != 0) {
                    mMealList.addAll(mealForText);
                }


                List<ContinuousGlucose> tempList = AlarmUtil.getContinuousGlucoseFromDB(CGMSActivity.this, Config.getUid(), low, high);
                if (tempList == null) {
                    tempList = new LinkedList<ContinuousGlucose>();
                } else if (tempList.size() <= (high - low) / (24 * 60 * 60 * 1000) * 15 * 30) {
                    new DownloadContinunosGlucoseWork(CGMSActivity.this).go(low, high);
                }

                for (int i = 0; i < tempList.size(); i++) {
                    ContinuousGlucose conGlucose = tempList.get(i);
                    XYChartData chartData = new XYChartData();
                    chartData.setX(conGlucose.getDoneTimeLong());
                    // Values are rounded to two decimals through df and parsed back. Because df
                    // uses Locale.US symbols, the text always uses a dot, which Float.parseFloat
                    // needs; for example 5.456 becomes "5.46" and then 5.46.
                    chartData.setY(Float.parseFloat(df.format(conGlucose.glycemicIndex)));
                    chartData.setColor(getColorByValue(conGlucose.glycemicIndex));
                    // Only readings whose referglu is zero are plotted; the rest are skipped.
                    if (conGlucose.referglu == 0) {
                        chartData.setName("动态血糖");
                        mCGData.add(chartData);
                    }
                }

                // 获取指尖血糖
                mGlucoseList = AlarmUtil.getEventsFromDB(
                        CGMSActivity.this, low, high, 21,true);
                // A null result is replaced with an empty list, so the loop below adds no
                // finger-stick points.
                if (mGlucoseList == null) {
                    mGlucoseList = new LinkedList<EventZion>();
                }


                for (EventZion entry : mGlucoseList) {
                    XYChartData chartData = new XYChartData();
                    chartData.setX(entry.content.getDoneTimeLong());
                    chartData.setY(Float.parseFloat(df.format(entry.content.glycemicIndex)));
                    chartData.setColor(getColorByValue(entry.content.glycemicIndex));
                    chartData.setName("指血血糖");
                    mReferenceData.add(chartData);
                }

                }

                // Posted after the lock is released; the handler then runs reloadData on the UI
                // thread.
                handler.sendEmptyMessage(HANDLE_RELOAD);
            }
        }).start();
    }

    private Dialog dialog = null;
    /**
     * An instance field, but initialised during construction, so it is already set when onCreate
     * and initData use it.
     */
    private long ONE_HOUR = 60 * 60 * 1000;

    /**
     * Evaluated once at construction; onResume recomputes it together with names, and the two must
     * keep the same length and order.
     */
    private int[] icons = Config.isCompleteUserInfo() ?
            new int[]{R.drawable.to_glucose, R.drawable.to_diet, R.drawable.to_equipment} :
            new int[]{R.drawable.to_userdata, R.drawable.to_glucose, R.drawable.to_diet, R.drawable.to_equipment};

    private String[] names = Config.isCompleteUserInfo() ?
            new String[]{"记录历史血糖", "记录饮食", "绑定设备"} :
            new String[]{"完善个人信息", "记录历史血糖", "记录饮食", "绑定设备"};

    // 根据血糖值来决定点的颜色
    private String getColorByValue(float value) {
        // In-range values keep the default teal. A value below either lowest goal turns blue, and
        // this check comes first; a value above the getCanhouGoal highest value turns red. If a
        // goal lookup throws, the colour chosen so far is returned.
        String color = "#2ED3C8";

        try {
            if (value < RemindHelper.getCanqianGoal().lowest_value
                    || value < RemindHelper.getCanhouGoal().lowest_value) {
                color = "#69B9EC";
            } else if (value > RemindHelper.getCanhouGoal().highest_value
                    || value > RemindHelper.getCanhouGoal().highest_value) {
                color = "#F87161";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return color;
    }

    // 保留字段两位小数
    DecimalFormat df = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));

    // 是否是自己设置的日期，因为默认是当前日期至前推1.5/后推1.0天
    private boolean dateIsBeSelected = false;
    /**
     * Created during construction on the main thread, so its messages run there; this is how
     * worker threads get the WebView and adapter updated.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == HANDLE_RELOAD)
                reloadData();
        }
    };

    /**
     * Refreshes the date text and reloads the page so that onPageFinished pushes the current
     * lists. It then passes mMealList to the adapter under the lock, because a worker may be
     * clearing it at the same time.
     */
    private void reloadData() {
        initDateView();
        mWebView.reload();
        synchronized (mDataLock) {
            mMealAdapter.clearAndAddAll(mMealList);
        }
    }


    /**
     * Fills mContinuousGlucoseList from the data array of a bundled asset file, reading the
     * collectedTime and value fields, and adds fixed sample forecast points. It then posts the
     * reload message.
     */
    private void testData() {
        mContinuousGlucoseList.clear();
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream inputStream = null;
                BufferedReader bufferedReader = null;
                StringBuilder sb = new StringBuilder();
                try {
                    inputStream = getAssets().open("chart/vincent.txt");
                    bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                    String line = null;
                    while ((line = bufferedReader.readLine()) != null) {
                        Log.i(TAG, "cgms:fiss:" + line);
                        sb.append(line);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Failures while closing are only logged.
                    try {
                        if (inputStream != null)
                            inputStream.close();
                        if (bufferedReader != null)
                            bufferedReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    // If reading failed, sb is empty or partial; parsing then throws, and the
                    // exception is logged while the reload is still posted.
                    JSONObject jsonObject = new JSONObject(sb.toString());
                    JSONArray array = jsonObject.getJSONArray("data");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject root = array.getJSONObject(i);
                        ContinuousGlucose conGlucose = new ContinuousGlucose();
                        conGlucose.setDoneTimeStr(root.getString("collectedTime"));
                        conGlucose.glycemicIndex = Float.valueOf(df.format(root.getDouble("value")));
                        mContinuousGlucoseList.add(conGlucose);
                    }

                    XYChartData chartData = new XYChartData();
                    chartData.setX(1449550800000L);
                    chartData.setY(5.4);
                    chartData.setColor(getColorByValue(5.4f));
                    mForecastDotData.add(chartData);

                    XYChartData chartData2 = new XYChartData();
                    chartData2.setX(1449565200000L);
                    chartData2.setY(4.3f);
                    chartData2.setColor(getColorByValue(4.3f));
                    mForecastDotData.add(chartData2);

                    List<Object> conGlucose2 = new ArrayList<Object>();
                    conGlucose2.add(1449565200000L);
                    conGlucose2.add(3.6);
                    conGlucose2.add(5.0);
                    mForecastLowLineData.add(conGlucose2);

                    List<Object> conGlucose3 = new ArrayList<Object>();
                    conGlucose3.add(1449550800000L);
                    conGlucose3.add(4.6);
                    conGlucose3.add(6.2);
                    mForecastNormalLineData.add(conGlucose3);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                handler.sendEmptyMessage(0);
            }
        }).start();
    }


    @Override
    public void OnReceivedData(final String result) {
        Log.i("CGMSActivity1", "cgms:forecast:" + result);
        new Thread(new Runnable() {
            @Override
            public void run() {
                handleResult(result);
            }
        }).start();
    }

    /**
     * Handles a forecast response. A token error logs the user out and opens LoginActivity. A
     * success adds one dot and one range entry per forecast inside the query window, then posts a
     * reload. The two checks run independently, and a success with an empty list posts nothing.
     */
    public void handleResult(String result) {
        Gson gson = new Gson();
        EventPullDown pullDown = gson.fromJson(result,
                new TypeToken<EventPullDown>() {
                }.getType());
        if (DataExchangeUtil.isTokenError(result)) {
            UiHelper.toast(this, "您的帐户在其他地方登录，请确保帐户安全，并重新登录");
            Config.setLogoutStatus(this);
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
        }

        if (DataExchangeUtil.isResultSuccess(result)) {
            JSONObject root = null;
            JSONArray array = new JSONArray();
            try {
                root = new JSONObject(result);
                array = root.getJSONArray("dataDownload");
                if (array != null && array.length() > 0) {
                    synchronized (mDataLock) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        JSONObject content = item.getJSONObject("content");

                        XYChartData chartData = new XYChartData();
                        long time = TimeUtil.getLongFromYYYYMMDDHHmmss(content.getString("forecast_time"));
                        float y = Float.valueOf(df.format(content.getDouble("forecast_value")));
                        // Both bounds are exclusive, so a forecast exactly at low or high is
                        // dropped.
                        if (time < high && time > low) {
                            chartData.setX(time);
                            chartData.setY(y);
                            chartData.setColor(getColorByValue(y));
                            chartData.setName("预估血糖");
                            mForecastDotData.add(chartData);

                            // Entry layout: the label for the measure_timetype code, the time,
                            // then the lower and upper bounds, each rounded to two decimals.
                            List<Object> conGlucose = new LinkedList<Object>();
                            String measure_time = Plan_Detail.getForecastContext(content.getInt("measure_timetype"));
                            conGlucose.add(measure_time);
                            conGlucose.add(time);
                            conGlucose.add(Double.valueOf(df.format(content.getDouble("lower_value"))));
                            conGlucose.add(Double.valueOf(df.format(content.getDouble("upper_value"))));
                            // Ranges are grouped by the forecast value, not by their bounds. Above
                            // the getCanhouGoal highest value goes to the high list, below the
                            // getCanqianGoal lowest value goes to the low list, and anything else
                            // goes to normal.
                            if (y > RemindHelper.getCanhouGoal().highest_value) {
                                mForecastHighLineData.add(conGlucose);
                            } else if (y < RemindHelper.getCanqianGoal().lowest_value) {
                                mForecastLowLineData.add(conGlucose);
                            } else {
                                mForecastNormalLineData.add(conGlucose);
                            }
                        }
                    }
                    }
                    Log.d("cgmsactivity", "OnReceivedData.handleresult() = handler.sendEmptyMessage(HANDLE_RELOAD);");
                    // 0 is HANDLE_RELOAD.
                    handler.sendEmptyMessage(0);
                }
            } catch (JSONException e1) {
                e1.printStackTrace();

                // A malformed response still triggers a reload, so the chart shows whatever the
                // lists currently hold.
                handler.sendEmptyMessage(0);
            }

        }
    }

    private void setDateViewText() {
        // Calendar.MONTH counts from 0, hence the +1; month and day are padded to two digits.
        mDateView.setText(String.format("%4d年%02d月%02d日", mSelectCalendar.get(Calendar.YEAR),
                mSelectCalendar.get(Calendar.MONTH) + 1, mSelectCalendar.get(Calendar.DATE)));
    }

    @Override
    public void onBackPressed() {
        // When opened from elsewhere, back restarts the task with HomeActivity at its root;
        // FLAG_ACTIVITY_CLEAR_TASK only works together with FLAG_ACTIVITY_NEW_TASK.
        if (!mIsFromHomeActivity) {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        } else
            finish();
    }

    /**
     * Registered with the page as data; the page calls setTime with a start time in epoch
     * milliseconds.
     */
    class Data {
        @JavascriptInterface
        public void setTime(final long start) {
            // Bridge methods are not called on the UI thread, so the update is posted there before
            // it touches views and shared fields.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 超过一天则重新加载数据
                    if (Math.abs(mSelectCalendar.getTimeInMillis() - start) > 24 * ONE_HOUR) {
                        xStart = start;
                        xEnd = xStart + (long) (6 * ONE_HOUR);
                        now = start;
                        low = start - 36 * ONE_HOUR;
                        high = start + 24 * ONE_HOUR;
                        mSelectCalendar.setTimeInMillis(xStart);
                        onEventsChanged();
                    } else {
                        xStart = start;
                        xEnd = xStart + (long) (6 * ONE_HOUR);
                        now = start;
                        mSelectCalendar.setTimeInMillis(start);
                        setDateViewText();
                    }
                }
            });
        }
    }

    /**
     * Six hours in milliseconds: 6 * 3,600,000.
     */
    public static final long SIX_HOUR = 21600000;
}
