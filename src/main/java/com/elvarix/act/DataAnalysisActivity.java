/*
 * Shows a health-data analysis screen where a type selector picks one of four measurement kinds
 * and a time-length list picks a day window. For blood sugar and blood pressure, `getXyList`
 * queries the database itself and buckets readings into per-day rows for two table adapters.
 * `DBManager` delivers summary statistics through `callBack(XueTang, ...)`, which stores them and
 * posts a handler message so `initTable` fills the summary views. `ChartDataHelper` delivers chart
 * JSON through `callString`, which loads a bundled HTML chart page in the WebView and then, after
 * a one-second delay, runs its plot function with the parsed series and goal ranges.
 */
package com.elvarix.act;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.act.chart.callback.BaseData;
import com.elvarix.act.chart.callback.BloodChartData;
import com.elvarix.act.chart.callback.DataCallBack;
import com.elvarix.act.chart.fragment.helper.ChartDataHelper;
import com.elvarix.act.widget.NoTouchWebView;
import com.elvarix.config.Config;
import com.elvarix.db.DBCallBackForTable;
import com.elvarix.db.DBManager;
import com.elvarix.helper.RemindHelper;
import com.elvarix.model.db.EventContent;
import com.elvarix.model.db.EventZion;
import com.elvarix.model.db.ExamineGoal;
import com.elvarix.utils.BloodTongji;
import com.elvarix.utils.Tizhong;
import com.elvarix.utils.Tongji;
import com.elvarix.utils.Utils;
import com.elvarix.utils.XueTang;

import java.lang.reflect.Array;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

/**
 * Implements two callback contracts: `DBCallBackForTable` receives the summary statistics for the
 * selected range, and `DataCallBack` receives chart data as a JSON string through `callString`.
 */
public class DataAnalysisActivity extends BaseActivity implements DBCallBackForTable, DataCallBack<BaseData> {
    private RadioGroup mHeaderGroup;

    private RadioGroup mTypeGroup;
    private TextView mTimeView;
    private ListView mTimeLengthListview; // 时间长度列表
    private View mViewDetailView;

    private NoTouchWebView mWebView; // 曲线图

    private View mXuetangSummaryView;
    private View mXueyaSummaryView;
    private View mTanghuaSummaryView;
    private View mTizhongSummaryView;

    private View mTableView;
    private View mXuetangTableView;
    private View mXueyaTableView;

    private ListView mXuetangTableListView;
    private ListView mXueyaTableListView;

    /**
     * Table and detail-screen range: `mStart` is midnight of the first day, `mEnd` is 23:59:59.999
     * today; both are recomputed by `getStartAndEndTime` whenever `mTimeLength` changes.
     */
    private long mStart, mEnd;

    /**
     * `xt_what` has the same value 0 as `MSG_WHAT_REFRESH_SUMMARY_TABLE`, so `callbackXuetang`
     * sending it on empty data makes the handler run `initTable`.
     */
    public static final int xt_what = 0;
    public static final int xy_what = 1;
    public static final int xh_what = 2;
    public static final int tz_what = 3;
    private String[] mTimeLengthItems = {"今天", "7天", "14天", "30天", "90天", "一年"};
    /**
     * Number of days in the window; it also sets the row count of both table arrays. The default 7
     * matches the label set from `mTimeLengthItems[1]` in `initWidgets`.
     */
    private int mTimeLength = 7; // 时间长度

    /**
     * Holds the checked radio-button id of `mTypeGroup`, not a position; `callString` switches on
     * it to choose which chart to plot. -1 means no type has been checked yet.
     */
    private int currTypeIndex = -1;

    protected long current = System.currentTimeMillis(); //获取当前时间毫秒值
    protected long start = 0L;  //对应的开始时间毫秒值

    /**
     * Text colours for table cells: the first marks a reading outside its goal range, the second a
     * reading inside it.
     */
    int mAlertColorInTable = Color.parseColor("#f16c95");
    int mSafeColorInTable = Color.parseColor("#979797");

    /**
     * Cell view ids for the eight blood-sugar columns, in column order 0..7; `getXyList` fills
     * `mXuetang8Array` rows in this same column order.
     */
    int[] shijiandianIds = new int[]{R.id.zaocanqian, R.id.zaocanhou, R.id.wucanqian,
            R.id.wucanhou, R.id.wancanqian, R.id.wancanhou, R.id.shuiqian, R.id.yejian};
    /**
     * Goal ranges for columns 0..7, fetched once when the activity is constructed for time points
     * 2 through 9, so column j is checked against the goal of time point j+2 (e.g. column 1 uses
     * time point 3).
     */
    ExamineGoal[] shijiandiangoals = new ExamineGoal[]{
            RemindHelper.getXuetangGoalByTypeAndTimePoint(Config.getUserInfo().diabetesType, 2),
            RemindHelper.getXuetangGoalByTypeAndTimePoint(Config.getUserInfo().diabetesType, 3),
            RemindHelper.getXuetangGoalByTypeAndTimePoint(Config.getUserInfo().diabetesType, 4),
            RemindHelper.getXuetangGoalByTypeAndTimePoint(Config.getUserInfo().diabetesType, 5),
            RemindHelper.getXuetangGoalByTypeAndTimePoint(Config.getUserInfo().diabetesType, 6),
            RemindHelper.getXuetangGoalByTypeAndTimePoint(Config.getUserInfo().diabetesType, 7),
            RemindHelper.getXuetangGoalByTypeAndTimePoint(Config.getUserInfo().diabetesType, 8),
            RemindHelper.getXuetangGoalByTypeAndTimePoint(Config.getUserInfo().diabetesType, 9)
    };

    /**
     * Binds one row per day of `mXuetang8Array`. Row 0 is today and row n is n days ago, matching
     * the day index computed in `getXyList`.
     */
    BaseAdapter mXuetang8Adapter = new BaseAdapter() {
        // Indexed by `Calendar.DAY_OF_WEEK`, which runs 1 (Sunday) to 7 (Saturday), so slot 0 is
        // an unused placeholder and slot 1 is Sunday.
        String[] xingqi = new String[]{"", "日", "一", "二", "三", "四", "五", "六"};

        @Override
        public int getCount() {
            // Zero before the first `getXyList` call, when the array is still null.
            return mXuetang8Array == null ? 0 : mXuetang8Array.length;
        }

        @Override
        public Object getItem(int position) {
            return mXuetang8Array[position];

        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            Calendar cal = Calendar.getInstance();
            // Derives the row date by stepping back `position` days from now, e.g. position 2 on a
            // Wednesday gives Monday.
            cal.add(Calendar.DATE, -position);
            final EventZion[] events = mXuetang8Array[position];
            if (view == null) {
                view = View.inflate(DataAnalysisActivity.this, R.layout.item_xuetang_8_chart, null);
            }
            TextView dateView = (TextView) view.findViewById(R.id.date);
            // Produces text like "03.07\n星期一"; MONTH is zero-based, hence the +1.
            dateView.setText(String.format("%02d.%02d", cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE)) + "\n星期" + xingqi[cal.get(Calendar.DAY_OF_WEEK)]);

            // `DAY_OF_WEEK` 1 is Sunday, so the week separator bar appears only on Sunday rows.
            if (cal.get(Calendar.DAY_OF_WEEK) == 1) {
                view.findViewById(R.id.week_bar).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.week_bar).setVisibility(View.GONE);
            }
            // The loop runs over the eight slots of the row. A recycled row view gets every cell
            // reset, so no value from an earlier row survives.
            for (int j = 0; j < events.length; j++) {
                final int mj = j;
                TextView textView = (TextView) view.findViewById(shijiandianIds[j]);
                textView.setText("");
                if (events[mj] != null) {
                    RemindHelper.getXuetangGoalByTypeAndTimePoint(Config.getUserInfo().diabetesType, mj + 1);

                    // A reading is flagged when it falls outside `[lowest_value, highest_value]`
                    // of its column goal; e.g. with a 4.4–7.0 goal, 7.8 is shown in the alert
                    // colour and 6.1 in the normal one.
                    if (events[mj].content.glycemicIndex < shijiandiangoals[j].lowest_value || events[mj].content.glycemicIndex > shijiandiangoals[j].highest_value) {
                        textView.setTextColor(mAlertColorInTable);
                    } else {
                        textView.setTextColor(mSafeColorInTable);
                    }
                    textView.setText(events[mj].content.glycemicIndex.toString());
                } else {
                    // An empty slot means no blood-sugar event for that day and time point.
                    textView.setText("-");
                }

            }
            return view;
        }
    };

    /**
     * Cell ids for the five blood-pressure columns; `getXyList` maps `measure_time` 1..4 to
     * columns 0..3 and `measure_time` 0 to column 4 (`random`).
     */
    private int[] mXueyaMeasureIds = {R.id.get_up, R.id.before_lunch, R.id.before_supper, R.id.before_sleep, R.id.random};

    /**
     * Systolic, diastolic and pulse-pressure goals are read once at construction and used to
     * colour each part of a table cell.
     */
    private ExamineGoal mShousuoyaGoal = RemindHelper.getShousuoyaGoal();
    private ExamineGoal mShuzhangyaGoal = RemindHelper.getShuzhangyaGoal();
    private ExamineGoal mMaiyachaGoal = RemindHelper.getMaiyachaGoal();

    /**
     * Binds one row per day of `mXueya5Array`, with the same date labelling and Sunday bar as the
     * blood-sugar adapter. Each cell shows the single reading `getHighXueya` kept for that slot.
     */
    BaseAdapter mXueya5Adapter = new BaseAdapter() {
        String[] xingqi = new String[]{"", "日", "一", "二", "三", "四", "五", "六"};

        @Override
        public int getCount() {
            return mXueya5Array == null ? 0 : mXueya5Array.length;
        }

        @Override
        public Object getItem(int position) {
            return mXueya5Array[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, -position);
            final EventZion[] events = mXueya5Array[position];
            if (view == null) {
                view = View.inflate(DataAnalysisActivity.this, R.layout.item_xueya_5_chart, null);
            }
            TextView dateView = (TextView) view.findViewById(R.id.date);
            dateView.setText(String.format("%02d.%02d", cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE)) + "\n星期" + xingqi[cal.get(Calendar.DAY_OF_WEEK)]);

            if (cal.get(Calendar.DAY_OF_WEEK) == 1) {
                view.findViewById(R.id.week_bar).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.week_bar).setVisibility(View.GONE);
            }

            // Each of the five cells is rebuilt from scratch so recycled row views carry nothing
            // over.
            for (int j = 0; j < events.length; j++) {
                TextView textView = (TextView) view.findViewById(mXueyaMeasureIds[j]);
                textView.setText("");
                int cSPre, cDPre, sdColor;
                if (events[j] != null) {
                    final String sPre = String.format("%d", events[j].content.systolicPressure);
                    if (events[j].content.systolicPressure > mShousuoyaGoal.highest_value || events[j].content.systolicPressure < mShousuoyaGoal.lowest_value) {
                        cSPre = mAlertColorInTable;
                    } else {
                        cSPre = mSafeColorInTable;
                    }
                    final String dPre = String.format("%d", events[j].content.diastolicPressure);
                    if (events[j].content.diastolicPressure > mShuzhangyaGoal.highest_value || events[j].content.diastolicPressure < mShuzhangyaGoal.lowest_value) {
                        cDPre = mAlertColorInTable;
                    } else {
                        cDPre = mSafeColorInTable;
                    }
                    // The slash between the two numbers is coloured by pulse pressure, e.g. 150/95
                    // gives 55, checked against the pulse-pressure goal range.
                    int sdPre = events[j].content.systolicPressure - events[j].content.diastolicPressure;
                    if (sdPre > mMaiyachaGoal.highest_value || sdPre < mMaiyachaGoal.lowest_value) {
                        sdColor = mAlertColorInTable;
                    } else {
                        sdColor = mSafeColorInTable;
                    }
                    // Builds "S/D" text and colours the systolic part, the slash and the diastolic
                    // part separately.
                    String option = sPre + "/" + dPre;
                    SpannableString sp = new SpannableString(option);

                    sp.setSpan(new ForegroundColorSpan(cSPre), 0, sPre.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sp.setSpan(new ForegroundColorSpan(sdColor),
                            option.indexOf("/"), option.indexOf("/") + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // The diastolic span is located by searching from the slash onward, so a
                    // reading like 80/80 colours the second "80" and not the first.
                    sp.setSpan(new ForegroundColorSpan(cDPre), option.indexOf(dPre, option.indexOf("/")), option.indexOf(dPre, option.indexOf("/")) + dPre.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    textView.setText(sp);
                } else {
                    textView.setText("-");
                }
            }
            return view;
        }
    };

    // 按天分组的8个时间点的血糖和5个时间点的血压(同一时间点的血压取最高值)。
    private EventZion[][] mXuetang8Array;
    /**
     * Shape is `[mTimeLength][5]`, with the same row convention as `mXuetang8Array`: rows are days
     * back from today, and each slot holds the highest reading for that measure time.
     */
    private EventZion[][] mXueya5Array;

    /**
     * The only message code this handler acts on; the codes 1, 2 and 123 sent by the chart
     * callbacks match no case and are dropped.
     */
    private final int MSG_WHAT_REFRESH_SUMMARY_TABLE = 0;
    /**
     * Created on the activity's thread, so `initTable` always runs in `handleMessage` there rather
     * than inside the database callback.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_WHAT_REFRESH_SUMMARY_TABLE:
                    initTable();
                    break;
            }
        }
    };


    /**
     * `initHeader` must run before `initWidgets` only for the header; `initWidgets` triggers the
     * first table query and the first chart request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZionApplication.initStatusBar(this);
        setContentView(R.layout.act_data_analysis);
        initHeader();
        initWidgets();
        loadData();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Checking the header's data button closes this screen. The chart button is checked after the
     * listener is attached, and that check does not call `finish`.
     */
    private void initHeader() {
        mHeaderGroup = (RadioGroup) findViewById(R.id.data_ana_head);
        mHeaderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                if (radioGroup.getCheckedRadioButtonId() == R.id.data_ana_data) {
                    finish();
                }
            }
        });
        ((RadioButton) findViewById(R.id.data_ana_chart)).setChecked(true);
    }

    /**
     * Wires all views and listeners. Order matters: the WebView is set up before the type button
     * is checked, because checking it fires `refreshChartData`. `getStartAndEndTime` runs before
     * `refresh`, because `mStart`/`mEnd` are 0 until then.
     */
    private void initWidgets() {
        mTypeGroup = (RadioGroup) findViewById(R.id.data_ana_type);
        mTimeView = (TextView) findViewById(R.id.data_ana_time);
        mTimeLengthListview = (ListView) findViewById(R.id.data_ana_time_length_view);
        mViewDetailView = findViewById(R.id.data_ana_summary_viewDetail);

        mWebView = (NoTouchWebView) findViewById(R.id.data_ana_webview);
        initWebView();

        mXuetangSummaryView = findViewById(R.id.data_ana_xuetang_summary);
        mXueyaSummaryView = findViewById(R.id.data_ana_xueya_summary);
        mTanghuaSummaryView = findViewById(R.id.data_ana_tanghua_summay);
        mTizhongSummaryView = findViewById(R.id.data_ana_tizhong_summary);

        mTableView = findViewById(R.id.data_ana_table_area);
        mXuetangTableView = findViewById(R.id.data_ana_xuetang_8_table);
        mXueyaTableView = findViewById(R.id.data_ana_xueya_5_table);
        mXuetangTableListView = (ListView) findViewById(R.id.xuetang_8_list);
        mXueyaTableListView = (ListView) findViewById(R.id.xueya_5_list);
        // Lets the blood-sugar list scroll on its own inside a scrolling parent: the parent is
        // barred from intercepting from finger down until finger up.
        mXuetangTableListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Disallow ScrollView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        // Allow ScrollView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                // The event is passed to the list itself and then reported as consumed, so the
                // list still scrolls and handles clicks.
                v.onTouchEvent(event);
                return true;
            }
        });
        // Same parent-intercept handling as the blood-sugar list, applied to the blood-pressure
        // list.
        mXueyaTableListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Disallow ScrollView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        // Allow ScrollView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                v.onTouchEvent(event);
                return true;
            }
        });
        // Shows the summary, and for blood sugar or blood pressure the table, matching the checked
        // type, then requests a new chart for it.
        mTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // `checkedId` is the button's view id; `callString` compares against these same
                // ids.
                currTypeIndex = checkedId;
                switch (radioGroup.getCheckedRadioButtonId()) {
                    case R.id.data_ana_xuetang:
                        mXuetangSummaryView.setVisibility(View.VISIBLE);
                        mTableView.setVisibility(View.VISIBLE);
                        mXuetangTableView.setVisibility(View.VISIBLE);
                        mXueyaTableView.setVisibility(View.GONE);
                        mXueyaSummaryView.setVisibility(View.GONE);
                        mTanghuaSummaryView.setVisibility(View.GONE);
                        mTizhongSummaryView.setVisibility(View.GONE);
                        break;
                    case R.id.data_ana_xueya:
                        mXuetangSummaryView.setVisibility(View.GONE);
                        mTableView.setVisibility(View.VISIBLE);
                        mXuetangTableView.setVisibility(View.GONE);
                        mXueyaTableView.setVisibility(View.VISIBLE);
                        mXueyaSummaryView.setVisibility(View.VISIBLE);
                        mTanghuaSummaryView.setVisibility(View.GONE);
                        mTizhongSummaryView.setVisibility(View.GONE);
                        break;
                    // For the haemoglobin and BMI types, only the outer table area is hidden; the
                    // inner table visibilities are left as they were.
                    case R.id.data_ana_tanghua:
                        mXuetangSummaryView.setVisibility(View.GONE);
                        mTableView.setVisibility(View.GONE);
                        mXueyaSummaryView.setVisibility(View.GONE);
                        mTanghuaSummaryView.setVisibility(View.VISIBLE);
                        mTizhongSummaryView.setVisibility(View.GONE);
                        break;
                    case R.id.data_ana_bmi:
                        mXuetangSummaryView.setVisibility(View.GONE);
                        mTableView.setVisibility(View.GONE);
                        mXueyaSummaryView.setVisibility(View.GONE);
                        mTanghuaSummaryView.setVisibility(View.GONE);
                        mTizhongSummaryView.setVisibility(View.VISIBLE);
                        break;
                }
                refreshChartData();
            }
        });
        ((RadioButton) findViewById(R.id.data_ana_xuetang)).setChecked(true);

        // Positions 0..5 of this list map to windows of 1, 7, 14, 30, 90 and 365 days in the click
        // handler below.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.textview, mTimeLengthItems);
        mTimeLengthListview.setAdapter(adapter);
        mTimeLengthListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        mTimeLength = 1;
                        break;
                    case 1:
                        mTimeLength = 7;
                        break;
                    case 2:
                        mTimeLength = 14;
                        break;
                    case 3:
                        mTimeLength = 30;
                        break;
                    case 4:
                        mTimeLength = 90;
                        break;
                    case 5:
                        mTimeLength = 365;
                        break;
                }
                // The range must be recomputed before the label and both refreshes, since they all
                // read `mStart`, `mEnd` or `mTimeLength`.
                getStartAndEndTime();
                mTimeView.setText("时间范围：" + mTimeLengthItems[position] + "(" + Utils.timePeriod(mEnd, mStart) + ")");
                mTimeLengthListview.setVisibility(View.GONE);
                // The table (`refresh`) and the chart (`refreshChartData`) are reloaded
                // separately; the chart computes its own start and ends at the current time rather
                // than at `mEnd`.
                refresh(mStart, mEnd);
                refreshChartData();
            }
        });

        // Initial range for the default 7-day window.
        getStartAndEndTime();

        mTimeView.setText("时间范围：" + mTimeLengthItems[1] + "(" + Utils.timePeriod(mEnd, mStart) + ")");
        mTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mTimeLengthListview.isShown()) {
                    mTimeLengthListview.setVisibility(View.VISIBLE);
                } else {
                    mTimeLengthListview.setVisibility(View.GONE);
                }
            }
        });
        // The time-length list starts hidden; tapping the time label toggles it, and picking an
        // item hides it again.
        mTimeLengthListview.setVisibility(View.GONE);

        mViewDetailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoViewDetail();
            }
        });
        // Adapters are attached before `refresh`, whose `getXyList` calls `notifyDataSetChanged`
        // on them.
        mXuetangTableListView.setAdapter(mXuetang8Adapter);
        mXueyaTableListView.setAdapter(mXueya5Adapter);
        // First load of the tables and summaries for the default window.
        refresh(mStart, mEnd);
    }

    /**
     * Computes an inclusive range of `mTimeLength` calendar days ending today: for 7, `mStart` is
     * midnight six days ago and `mEnd` is today at 23:59:59.999; for 1 it is just today.
     */
    private void getStartAndEndTime() {
        Calendar theCa = Calendar.getInstance();
        theCa.set(Calendar.HOUR_OF_DAY, 23);
        theCa.set(Calendar.MINUTE, 59);
        theCa.set(Calendar.SECOND, 59);
        theCa.set(Calendar.MILLISECOND, 999);
        mEnd = theCa.getTimeInMillis();
        theCa.set(Calendar.HOUR_OF_DAY, 0);
        theCa.set(Calendar.MINUTE, 0);
        theCa.set(Calendar.SECOND, 0);
        theCa.set(Calendar.MILLISECOND, 0);
        long oneDay = ChartDataHelper.oneDay;
        mStart = theCa.getTimeInMillis() - (mTimeLength - 1) * oneDay;
    }


    /**
     * Opens the detail screen for the checked type and the current table range. The type codes 21
     * and 22 are the same event types `getXyList` queries for blood sugar and blood pressure; 21
     * is used if no known button is checked.
     */
    private void gotoViewDetail() {
        int type = 21;
        switch (mTypeGroup.getCheckedRadioButtonId()) {
            case R.id.data_ana_xuetang:
                type = 21;
                break;
            case R.id.data_ana_xueya:
                type = 22;
                break;
            case R.id.data_ana_tanghua:
                type = 23;
                break;
            case R.id.data_ana_bmi:
                type = 25;
                break;
        }

        // The extra keys are plain strings, so the detail activity must read exactly these keys.
        Intent intent = new Intent(this, DataAnaViewDetailActivity.class);
        intent.putExtra("Event zion type to view", type);
        intent.putExtra("start time point, long format", mStart);
        intent.putExtra("end time point, long format", mEnd);

        this.startActivity(intent);
    }

    /**
     * Rebuilds the day tables synchronously, then asks `DBManager` for the summary statistics of
     * the same range, which arrive later through `callBack`.
     */
    private void refresh(final long start, final long end) {
        getXyList(start, end);
        DBManager.getDataForTable(this, start, end, this);
    }

    // 获取血糖和血压数据到按天分组的数组里，血糖8个时间点，血压5个时间点。
    private void getXyList(final long start, final long end) {
        // Stays an empty list if the query throws, so the arrays below are still allocated and the
        // tables show only "-" cells.
        List<EventZion> eventList = new LinkedList<EventZion>();

        try {
            QueryBuilder<EventZion, String> qb = Config.getDatabaseHelper(this).getEventZionDao().queryBuilder();
            QueryBuilder<EventContent, Integer> qb1 = Config.getDatabaseHelper(this).getEventContentDao().queryBuilder();
            // Selects this user's non-deleted events of type 21 or 22; the joined content query
            // below restricts them further.
            Where<EventZion, String> where = qb.where();
            where.eq("type", 21).or().eq("type", 22);
            where.and().eq("uid", Config.getUid()).and().eq("isDeleted", false);
            // Keeps only events whose content was done within `[start, end]` and is marked done.
            Where<EventContent, Integer> where1 = qb1.where();
            where1.between("doneTimeLong", start, end);
            where1.and().eq("isDone", true);
            qb1.orderBy("doneTimeLong", false);
            // Joins each event with its content, so `event.content` is populated for the loop
            // below.
            eventList = qb.join(qb1).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        int[] xueyaSize = {mTimeLength, 5};
        // A fresh array is allocated on each refresh with one row per day of the window, which
        // discards any readings from the previous range.
        mXueya5Array = (EventZion[][]) Array.newInstance(EventZion.class, xueyaSize);
        int[] xuetangSize = {mTimeLength, 8};
        mXuetang8Array = (EventZion[][]) Array.newInstance(EventZion.class, xuetangSize);
        // Midnight today, the reference for turning a reading's date into a row index.
        Calendar now = Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        Calendar cal = Calendar.getInstance();
        long DAY = 86400000;
        // Maps blood-sugar `measure_time` to a table column: 1 and 2 both go to column 0, and 3..9
        // go to columns 1..7; value 0 has no column and is skipped below.
        int[] Shijiandian2Index = {-1, 0, 0, 1, 2, 3, 4, 5, 6, 7};
        // Maps blood-pressure `measure_time` 0..4 to columns 4, 0, 1, 2, 3, so time 0 lands in the
        // last (`random`) column.
        int[] xueyaMeasureTime2Index = {4, 0, 1, 2, 3};
        for (EventZion event : eventList) {
            if (event.type == 21) {
                cal.setTimeInMillis(event.content.getDoneTimeLong());
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                // Counts whole days back from today by comparing midnights. `Math.round` absorbs
                // days of 23 or 25 hours; e.g. a reading at 20:00 yesterday gives a difference of
                // 86,400,000 ms, which is row 1.
                int index = (int) Math.round((now.getTimeInMillis() - cal.getTimeInMillis()) / (double) DAY);

                // Readings with `measure_time` 0 or beyond the mapping table are left out of the
                // blood-sugar table.
                if (event.content.measure_time != 0 && event.content.measure_time < Shijiandian2Index.length)
                    mXuetang8Array[index][Shijiandian2Index[event.content.measure_time]] = event; // 后来的会覆盖前面的。
            } else if (event.type == 22) {
                cal.setTimeInMillis(event.content.getDoneTimeLong());
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                int index = (int) Math.round((now.getTimeInMillis() - cal.getTimeInMillis()) / (double) DAY);
                // A missing measure time is treated as 0, which sends the reading to the `random`
                // column.
                if (event.content.measure_time == null) {
                    event.content.measure_time = 0;
                }
                // Several readings in the same day and column collapse to one through
                // `getHighXueya`.
                mXueya5Array[index][xueyaMeasureTime2Index[event.content.measure_time]] =
                        getHighXueya(mXueya5Array[index][xueyaMeasureTime2Index[event.content.measure_time]], event);
            }
        }
        mXuetang8Adapter.notifyDataSetChanged();
        mXueya5Adapter.notifyDataSetChanged();
    }

    /**
     * Returns the higher of two readings: the higher systolic wins, a systolic tie goes to the
     * higher diastolic, and a full tie or an empty slot (`eventTo` null) returns `eventFrom`; e.g.
     * 130/85 versus 130/90 keeps 130/90.
     */
    private EventZion getHighXueya(EventZion eventTo, EventZion eventFrom) {
        if (eventTo != null && (eventTo.content.systolicPressure > eventFrom.content.systolicPressure
                || eventTo.content.systolicPressure.intValue() == eventFrom.content.systolicPressure.intValue()
                && eventTo.content.diastolicPressure > eventFrom.content.diastolicPressure)) {
            return eventTo;
        }
        return eventFrom;
    }

    /**
     * Summary statistics for the four types, replaced on each `callBack` and read by `initTable`;
     * each section is skipped while its value is null.
     */
    private XueTang xt = null;
    private BloodTongji xy = null;
    private Tongji xh = null;
    private Tizhong tz = null;

    /**
     * Rewrites all four summary panels, whether or not they are visible, so switching type shows
     * data that is already filled.
     */
    private void initTable() {
        initXuetang();
        initXueya();
        initTanghua();
        initTizhong();
    }

    /**
     * Fills a grid where the row digit is the statistic (1 count, 2 average, 3 high, 4 low, 5
     * good) and the column digit is the category (`Fanqian`, `Fanhou`, `Shiuqian`).
     */
    private void initXuetang() {
        if (xt != null) {
            ((TextView) mXuetangSummaryView.findViewById(R.id.t11)).setText("" + xt.getFanqian().getNum().intValue());
            ((TextView) mXuetangSummaryView.findViewById(R.id.t21)).setText("" + Utils.getFormat(xt.getFanqian().getAvg().doubleValue()));
            ((TextView) mXuetangSummaryView.findViewById(R.id.t31)).setText("" + Utils.getFormat(xt.getFanqian().getHigh().doubleValue()));
            ((TextView) mXuetangSummaryView.findViewById(R.id.t41)).setText("" + Utils.getFormat(xt.getFanqian().getLow().doubleValue()));
            ((TextView) mXuetangSummaryView.findViewById(R.id.t51)).setText("" + Utils.getFormat(xt.getFanqian().getGood().doubleValue()));
            // A good value below 60 gets the pink background, and 60 or more gets the blue one;
            // the same threshold is used in every summary cell below.
            if (xt.getFanqian().getGood() < 60) {
                ((TextView) mXuetangSummaryView.findViewById(R.id.t51)).setBackgroundResource(R.drawable.pinkstroke_solid);
            } else {
                ((TextView) mXuetangSummaryView.findViewById(R.id.t51)).setBackgroundResource(R.drawable.bgbluestroke_solid);
            }

            ((TextView) mXuetangSummaryView.findViewById(R.id.t12)).setText("" + xt.getFanhou().getNum().intValue());
            ((TextView) mXuetangSummaryView.findViewById(R.id.t22)).setText("" + Utils.getFormat(xt.getFanhou().getAvg().doubleValue()));
            ((TextView) mXuetangSummaryView.findViewById(R.id.t32)).setText("" + Utils.getFormat(xt.getFanhou().getHigh().doubleValue()));
            ((TextView) mXuetangSummaryView.findViewById(R.id.t42)).setText("" + Utils.getFormat(xt.getFanhou().getLow().doubleValue()));
            ((TextView) mXuetangSummaryView.findViewById(R.id.t52)).setText("" + Utils.getFormat(xt.getFanhou().getGood().doubleValue()));
            if (xt.getFanhou().getGood() < 60) {
                ((TextView) mXuetangSummaryView.findViewById(R.id.t52)).setBackgroundResource(R.drawable.pinkstroke_solid);
            } else {
                ((TextView) mXuetangSummaryView.findViewById(R.id.t52)).setBackgroundResource(R.drawable.bgbluestroke_solid);
            }

            ((TextView) mXuetangSummaryView.findViewById(R.id.t13)).setText("" + xt.getShiuqian().getNum().intValue());
            ((TextView) mXuetangSummaryView.findViewById(R.id.t23)).setText("" + Utils.getFormat(xt.getShiuqian().getAvg().doubleValue()));
            ((TextView) mXuetangSummaryView.findViewById(R.id.t33)).setText("" + Utils.getFormat(xt.getShiuqian().getHigh().doubleValue()));
            ((TextView) mXuetangSummaryView.findViewById(R.id.t43)).setText("" + Utils.getFormat(xt.getShiuqian().getLow().doubleValue()));
            ((TextView) mXuetangSummaryView.findViewById(R.id.t53)).setText("" + Utils.getFormat(xt.getShiuqian().getGood().doubleValue()));
            if (xt.getShiuqian().getGood() < 60) {
                ((TextView) mXuetangSummaryView.findViewById(R.id.t53)).setBackgroundResource(R.drawable.pinkstroke_solid);
            } else {
                ((TextView) mXuetangSummaryView.findViewById(R.id.t53)).setBackgroundResource(R.drawable.bgbluestroke_solid);
            }
        }
    }

    /**
     * Same grid layout as blood sugar, with columns for `Gaoya`, `Diya` and `Chazhi`. Average,
     * high and low are shown with `intValue`, so 128.7 displays as 128.
     */
    private void initXueya() {
        if (xy != null) {
            ((TextView) mXueyaSummaryView.findViewById(R.id.t11)).setText("" + xy.getGaoya().getNum().intValue());
            ((TextView) mXueyaSummaryView.findViewById(R.id.t21)).setText("" + xy.getGaoya().getAvg().intValue());
            ((TextView) mXueyaSummaryView.findViewById(R.id.t31)).setText("" + xy.getGaoya().getHigh().intValue());
            ((TextView) mXueyaSummaryView.findViewById(R.id.t41)).setText("" + xy.getGaoya().getLow().intValue());
            ((TextView) mXueyaSummaryView.findViewById(R.id.t51)).setText("" + Utils.getFormat(xy.getGaoya().getGood().doubleValue()));
            if (xy.getGaoya().getGood() < 60) {
                ((TextView) mXueyaSummaryView.findViewById(R.id.t51)).setBackgroundResource(R.drawable.pinkstroke_solid);
            } else {
                ((TextView) mXueyaSummaryView.findViewById(R.id.t51)).setBackgroundResource(R.drawable.bgbluestroke_solid);
            }

            ((TextView) mXueyaSummaryView.findViewById(R.id.t12)).setText("" + xy.getDiya().getNum().intValue());
            ((TextView) mXueyaSummaryView.findViewById(R.id.t22)).setText("" + xy.getDiya().getAvg().intValue());
            ((TextView) mXueyaSummaryView.findViewById(R.id.t32)).setText("" + xy.getDiya().getHigh().intValue());
            ((TextView) mXueyaSummaryView.findViewById(R.id.t42)).setText("" + xy.getDiya().getLow().intValue());
            ((TextView) mXueyaSummaryView.findViewById(R.id.t52)).setText("" + Utils.getFormat(xy.getDiya().getGood().doubleValue()));
            if (xy.getDiya().getGood() < 60) {
                ((TextView) mXueyaSummaryView.findViewById(R.id.t52)).setBackgroundResource(R.drawable.pinkstroke_solid);
            } else {
                ((TextView) mXueyaSummaryView.findViewById(R.id.t52)).setBackgroundResource(R.drawable.bgbluestroke_solid);
            }

            ((TextView) mXueyaSummaryView.findViewById(R.id.t13)).setText("" + xy.getChazhi().getNum().intValue());
            ((TextView) mXueyaSummaryView.findViewById(R.id.t23)).setText("" + xy.getChazhi().getAvg().intValue());
            ((TextView) mXueyaSummaryView.findViewById(R.id.t33)).setText("" + xy.getChazhi().getHigh().intValue());
            ((TextView) mXueyaSummaryView.findViewById(R.id.t43)).setText("" + xy.getChazhi().getLow().intValue());
            ((TextView) mXueyaSummaryView.findViewById(R.id.t53)).setText("" + Utils.getFormat(xy.getChazhi().getGood().doubleValue()));
            if (xy.getChazhi().getGood() < 60) {
                ((TextView) mXueyaSummaryView.findViewById(R.id.t53)).setBackgroundResource(R.drawable.pinkstroke_solid);
            } else {
                ((TextView) mXueyaSummaryView.findViewById(R.id.t53)).setBackgroundResource(R.drawable.bgbluestroke_solid);
            }
        }
    }

    /**
     * A single column of count, average, high, low and good.
     */
    private void initTanghua() {
        if (xh != null) {
            ((TextView) mTanghuaSummaryView.findViewById(R.id.t11)).setText("" + xh.getNum().intValue());
            ((TextView) mTanghuaSummaryView.findViewById(R.id.t21)).setText("" + Utils.getFormat(xh.getAvg().doubleValue()));
            ((TextView) mTanghuaSummaryView.findViewById(R.id.t31)).setText("" + Utils.getFormat(xh.getHigh().doubleValue()));
            ((TextView) mTanghuaSummaryView.findViewById(R.id.t41)).setText("" + Utils.getFormat(xh.getLow().doubleValue()));
            ((TextView) mTanghuaSummaryView.findViewById(R.id.t51)).setText("" + Utils.getFormat(xh.getGood().doubleValue()));
            if (xh.getGood() < 60) {
                ((TextView) mTanghuaSummaryView.findViewById(R.id.t51)).setBackgroundResource(R.drawable.pinkstroke_solid);
            } else {
                ((TextView) mTanghuaSummaryView.findViewById(R.id.t51)).setBackgroundResource(R.drawable.bgbluestroke_solid);
            }
        }
    }

    /**
     * Two columns: `Weight` statistics in column 1 and `Bmi` statistics in column 2.
     */
    private void initTizhong() {
        if (tz != null) {
            ((TextView) mTizhongSummaryView.findViewById(R.id.t11)).setText("" + tz.getWeight().getNum().intValue());
            ((TextView) mTizhongSummaryView.findViewById(R.id.t21)).setText("" + Utils.getFormat(tz.getWeight().getAvg().doubleValue()));
            ((TextView) mTizhongSummaryView.findViewById(R.id.t31)).setText("" + Utils.getFormat(tz.getWeight().getHigh().doubleValue()));
            ((TextView) mTizhongSummaryView.findViewById(R.id.t41)).setText("" + Utils.getFormat(tz.getWeight().getLow().doubleValue()));
            ((TextView) mTizhongSummaryView.findViewById(R.id.t51)).setText("" + Utils.getFormat(tz.getWeight().getGood().doubleValue()));
            if (tz.getWeight().getGood() < 60) {
                ((TextView) mTizhongSummaryView.findViewById(R.id.t51)).setBackgroundResource(R.drawable.pinkstroke_solid);
            } else {
                ((TextView) mTizhongSummaryView.findViewById(R.id.t51)).setBackgroundResource(R.drawable.bgbluestroke_solid);
            }

            ((TextView) mTizhongSummaryView.findViewById(R.id.t12)).setText("" + tz.getBmi().getNum().intValue());
            ((TextView) mTizhongSummaryView.findViewById(R.id.t22)).setText("" + Utils.getFormat(tz.getBmi().getAvg().doubleValue()));
            ((TextView) mTizhongSummaryView.findViewById(R.id.t32)).setText("" + Utils.getFormat(tz.getBmi().getHigh().doubleValue()));
            ((TextView) mTizhongSummaryView.findViewById(R.id.t42)).setText("" + Utils.getFormat(tz.getBmi().getLow().doubleValue()));
            ((TextView) mTizhongSummaryView.findViewById(R.id.t52)).setText("" + Utils.getFormat(tz.getBmi().getGood().doubleValue()));
            if (tz.getBmi().getGood() < 60) {
                ((TextView) mTizhongSummaryView.findViewById(R.id.t52)).setBackgroundResource(R.drawable.pinkstroke_solid);
            } else {
                ((TextView) mTizhongSummaryView.findViewById(R.id.t52)).setBackgroundResource(R.drawable.bgbluestroke_solid);
            }
        }
    }

    private void loadData() {

    }

    /**
     * Stores the summary results and posts the refresh message rather than touching views here, so
     * the view updates happen in the handler.
     */
    @Override
    public void callBack(XueTang xuetang, BloodTongji xueya, Tongji xuehong, Tizhong tizhong) {
        xt = xuetang;
        xy = xueya;
        xh = xuehong;
        tz = tizhong;
        handler.sendEmptyMessage(MSG_WHAT_REFRESH_SUMMARY_TABLE);
    }

    /**
     * Requests chart data for the checked type over `mTimeLength` days, from midnight of the first
     * day up to the current time; the result comes back through `callString`.
     */
    private void refreshChartData() {
        // 0 is not a type button id, so a chart requested before any type is checked reaches
        // `callString` and matches no case.
        if (currTypeIndex == -1) {
            currTypeIndex = 0;
        }
        current = System.currentTimeMillis(); //获取当前时间毫秒值
        Calendar middelTime = Calendar.getInstance();
        middelTime.set(Calendar.HOUR_OF_DAY, 0);
        middelTime.set(Calendar.MINUTE, 0);
        middelTime.set(Calendar.SECOND, 0);
        middelTime.set(Calendar.MILLISECOND, 0);
        long oneDay = ChartDataHelper.oneDay;
        start = middelTime.getTimeInMillis() - (mTimeLength - 1) * oneDay;    //对应的开始时间毫秒值
        // Passes this activity both as the context and as the callback receiver.
        ChartDataHelper.getDataNoThread(currTypeIndex, mTimeLength, this, start, current, this);
    }

    protected Gson gson = new Gson();

    @Override
    public void callBack(BaseData result) {

    }

    private String title = "血糖数据";
    private String mUrl = "file:///android_asset/chart/bloodsugarchart.html";

    /**
     * Dispatches on the checked button id stored in `currTypeIndex` when the JSON arrives, so the
     * id checked at that moment decides which chart is drawn.
     */
    @Override
    public void callString(String json) {
        switch (currTypeIndex) {
            case R.id.data_ana_xuetang:
                callbackXuetang(json);
                break;
            case R.id.data_ana_xueya:
                callbackXueya(json);
                break;
            case R.id.data_ana_tanghua:
                callbackTanghua(json);
                break;
            case R.id.data_ana_bmi:
                callbackTizhong(json);
                break;
        }
    }

    /**
     * Loads the BMI chart page, then plots weight data with the user's height, the BMI goal range
     * and `RemindHelper.BMI_FAT` as string arguments.
     */
    private void callbackTizhong(String json) {
        title = "体重，BMI";
        mUrl = "file:///android_asset/chart/bmichart.html";
        mWebView.loadUrl(mUrl);
        BloodChartData result = new Gson().fromJson(json, BloodChartData.class);
        // Height is divided by 100 before it is passed, e.g. 170 becomes 1.7. Every argument is
        // wrapped in single quotes inside a `javascript:` URL, so the page function receives only
        // strings.
        String s = "javascript:plotTZ('" + title + "','" + gson.toJson(result.getXt())
                + "','" + Config.getUserInfo().getHeight() / 100f + "','" + gson.toJson(result.getStartTimeLong())
                + "','" + gson.toJson(result.getEndTimeLong()) + "','" + RemindHelper.getBMIGoal().lowest_value + "','"
                + RemindHelper.getBMIGoal().highest_value + "','" + RemindHelper.BMI_FAT + "')";
        Log.d("xueya", s);
        loadjavaScript(s);
        // Only an empty or missing series changes the message code, and neither 123 nor 2 has a
        // case in the handler.
        if (result.getXt() != null && result.getXt().getData().size() != 0) {
            handler.sendEmptyMessage(123);
        } else {
            handler.sendEmptyMessage(2);
        }
    }

    /**
     * Loads the glycosylated-haemoglobin chart page and plots the series with its goal range and
     * fixed lower and upper values.
     */
    private void callbackTanghua(String json) {
        title = "糖化血红蛋白数据";
        mUrl = "file:///android_asset/chart/glycosylatedhemoglobinchart.html";
        mWebView.loadUrl(mUrl);
        BloodChartData result = new Gson().fromJson(json, BloodChartData.class);
        // Start and end times are serialised with `Gson` before being quoted into the script.
        String s = "javascript:plotXHDB('" + title + "','" + gson.toJson(result.getXt())
                + "','" + gson.toJson(result.getStartTimeLong()) + "','" + gson.toJson(result.getEndTimeLong())
                + "','0.0','" + RemindHelper.getXuehongdanbaiGoal().lowest_value
                + "','" + RemindHelper.getXuehongdanbaiGoal().highest_value + "','100.0" + "')";
        Log.d("xueya", s);
        loadjavaScript(s);
        if (result.getXt() != null && result.getXt().getData().size() != 0) {
            handler.sendEmptyMessage(123);
        } else {
            handler.sendEmptyMessage(2);
        }
    }

    /**
     * Loads the blood-pressure chart page and plots four series together with the diastolic and
     * systolic goal ranges.
     */
    private void callbackXueya(String json) {
        title = "血压数据";
        mUrl = "file:///android_asset/chart/bloodpressurechart.html";
        mWebView.loadUrl(mUrl);
        BloodChartData bcd = new Gson().fromJson(json, BloodChartData.class);
        // Unlike the other charts, start and end times are appended directly rather than through
        // `Gson`.
        String s = "javascript:plotXY('" + title + "','" + gson.toJson(bcd.getXt()) + "','" + gson.toJson(bcd.getGy()) + "','" + gson.toJson(bcd.getDy()) + "','"
                + gson.toJson(bcd.getMyc()) + "','" + bcd.getStartTimeLong() + "','" + bcd.getEndTimeLong() + "','" +
                RemindHelper.getShuzhangyaGoal().lowest_value + "','" + RemindHelper.getShuzhangyaGoal().highest_value + "','"
                + RemindHelper.getShousuoyaGoal().lowest_value + "','" + RemindHelper.getShousuoyaGoal().highest_value
                + "')";
        Log.d("xueya", s);
        loadjavaScript(s);
        Log.d("tester", "x" + gson.toJson(bcd.getGy()));
        Log.d("tester", "y" + gson.toJson(bcd.getDy()));
        Log.d("tester", "z" + gson.toJson(bcd.getXt()));
        // Emptiness is judged by the `getGy` series here, where the other charts test `getXt`.
        if (bcd.getGy() != null && bcd.getGy().getData().size() != 0) {
            handler.sendEmptyMessage(123);
        } else {
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * Loads the blood-sugar chart page and plots the series against the pre-meal and post-meal
     * goals and fixed literal arguments.
     */
    private void callbackXuetang(String json) {
        title = "血糖数据";
        mUrl = "file:///android_asset/chart/bloodsugarchart.html";
        mWebView.loadUrl(mUrl);
        BloodChartData result = new Gson().fromJson(json, BloodChartData.class);
        String s = "javascript:plotXT('" + title + "','" + gson.toJson(result.getXt()) + "','" + 123 + "','" + gson.toJson(result.getStartTimeLong()) + "','"
                + gson.toJson(result.getEndTimeLong()) + "','0.0','" + RemindHelper.getCanqianGoal().lowest_value + "','"
                + RemindHelper.getCanqianGoal().highest_value + "','" + RemindHelper.getCanhouGoal().highest_value + "','100.0')";
        loadjavaScript(s);
        if (result.getXt() != null && result.getXt().getData().size() != 0) {
            handler.sendEmptyMessage(123);
        } else {
            // This code is 0, equal to the summary-refresh code, so an empty blood-sugar chart
            // also makes the handler rerun `initTable`.
            handler.sendEmptyMessage(xt_what);
        }
    }

    /**
     * Runs a `javascript:` URL in the WebView after a fixed delay. The chart page load started
     * just before is asynchronous, so its plot function exists only if the page has finished
     * loading within that second.
     */
    private void loadjavaScript(final String s) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The wait happens on a new background thread so the UI thread is not blocked.
                    Thread.sleep(1000);
                    // `WebView` calls must be made on its own thread, so the script is posted back
                    // through the handler.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mWebView.loadUrl(s);
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * Enables JavaScript, which the `javascript:` plot calls need, and fits the chart page to the
     * view width.
     */
    private void initWebView() {
        mWebView.getSettings().setUseWideViewPort(true); //将图片调整到适合webview的大小
        mWebView.getSettings().setDisplayZoomControls(true);
        mWebView.getSettings().setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        mWebView.getSettings().setUseWideViewPort(true); //将图片调整到适合webview的大小
        mWebView.getSettings().setJavaScriptEnabled(true); // 设置支持javascript脚本
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        mWebView.getSettings().setSupportMultipleWindows(true);
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        mWebView.setWebChromeClient(new WebChromeClient());
        // Keeps every navigation inside this WebView: any URL the page opens is loaded here, and
        // returning `true` stops the system from handling it.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

    }
}
