/*
 * Shows the records of one selected day as a list, with that day's completion percentage and a
 * seven-day score in the header. On creation it binds the widgets and header, makes sure a
 * selected date exists in Config, shows it, and registers with Config for change notifications.
 * onResume and each notification run onEventsChanged, which reloads the day's events, foods, meals
 * and lab reports through AlarmUtil. updateHomeEnvents then merges them into one list, tags each
 * item with an eType, sorts by time and recomputes both scores. Tapping a row opens an activity
 * chosen from that tag and passes the item as JSON. The selected date is shared through Config and
 * changed by the calendar dialog.
 */
package com.elvarix.act.frag;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.elvarix.R;
import com.elvarix.act.DataAnalysisActivity;
import com.elvarix.act.ManageTargetActivity;
import com.elvarix.act.MealActivity;
import com.elvarix.act.MedicineActivity;
import com.elvarix.act.MyCheckReportActivity;
import com.elvarix.act.NotifySettingActivity;
import com.elvarix.act.XueTangActivity;
import com.elvarix.act.XueYaActivity;
import com.elvarix.act.card.AddFoodActivity;
import com.elvarix.act.card.AddHbA1cActivity;
import com.elvarix.act.card.AddLabReportActivity;
import com.elvarix.act.card.AddWHBMIActivity;
import com.elvarix.act.card.SportActivity;
import com.elvarix.act.widget.YCalendarView;
import com.elvarix.config.Config;
import com.elvarix.helper.RemindHelper;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.HomeEvent;
import com.elvarix.model.db.EventZion;
import com.elvarix.model.db.FoodContent;
import com.elvarix.model.db.LabReport;
import com.elvarix.model.db.Meal;
import com.elvarix.net.Net;
import com.elvarix.service.DownloadEventService;
import com.elvarix.utils.AlarmUtil;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.Lg;
import com.elvarix.utils.OnEventsChanged;
import com.elvarix.utils.TimeUtil;
import com.elvarix.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Registered as a Config events-changed listener in initTest and removed again in onDestroy.
 */
public class HomeDataFrag extends Fragment implements OnEventsChanged {

    private View mView = null;
    private RadioGroup radio_group_data = null;
    private View mFrontPageView = null;
    private ListView mListView = null;
    /**
     * Refilled in place rather than reassigned: the same instance is handed to the adapter and to
     * Config.eventsList, and row positions index straight into it.
     */
    private List<HomeEvent> mHomeEvents = new ArrayList<HomeEvent>();
    private TextView txtPercentageTag = null;
    private BaseAdapter mAdapter = null;
    private ImageView imgBgLogo = null;
    private TextView mPercentageView = null;
    private TextView mPercentInSevendays = null;
    private View mSettingGoalView = null;
    private View mSettingAlarmView = null;
    private TextView mDateView = null;
    private Dialog dialog = null;
    public static final String SELECTEDEVENTINDEX = "selected_event_index";
    /**
     * Replaced wholesale by each onEventsChanged call; updateHomeEnvents null-checks it because a
     * query result may be null.
     */
    private List<EventZion> eventZions = new LinkedList<EventZion>();
    private List<Meal> meals = new LinkedList<Meal>();
    private List<LabReport> labReports = new LinkedList<LabReport>();
    /**
     * Starts as null and is only set by onEventsChanged, so addDietData depends on a reload having
     * run first.
     */
    private List<FoodContent> mFcList = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with no parent view.
        mView = inflater.inflate(R.layout.frag_home_data, null);
        initWidgets();
        initHeader();
        // initHeader has to run first, because it assigns radio_group_data and installs the
        // listener that this check triggers to show the list.
        radio_group_data.check(R.id.radio_bt_data_list);
        // Runs after initWidgets because it writes into mDateView.
        initTest();
        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The chart tab only launches another activity, so on return the list tab is selected
        // again before the day's data is reloaded.
        radio_group_data.check(R.id.radio_bt_data_list);
        onEventsChanged();
    }

    @Override
    public void onDestroyView() {// 当fragment destroy的时候
        super.onDestroyView();
        // The calendar dialog is dismissed with the view so that it does not outlive the window it
        // was shown in.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Reads the year, month and day back from the header text by fixed character positions (0–4,
     * 5–7, 8–10), which match the "%4d年%02d月%02d日" layout. Unless the parsed values are exactly
     * year 1, month 2, day 5, it resets the selected date to now and rewrites the text.
     */
    private void resetDateView() {
        String dateString = mDateView.getText().toString();
        int year = Integer.parseInt(dateString.substring(0, 4));
        int month = Integer.parseInt(dateString.substring(5, 7));
        int day = Integer.parseInt(dateString.substring(8, 10));
        Calendar calendar = Calendar.getInstance();
        if (year != 1 || month != 2 || day != 5) {
            Config.setSelectedDate(calendar);
            mDateView.setText(String.format("%4d年%02d月%02d日", Config
                            .getSelectedDate().get(Calendar.YEAR),
                    Config.getSelectedDate().get(Calendar.MONTH) + 1,
                    Config.getSelectedDate().get(Calendar.DAY_OF_MONTH)));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with addEventsChangedListeners in initTest.
        Config.delEventsChangedListeners(this);
    }

    public static final int days_index_code = 101;

    private void initHeader() {
        // Declared final so the radio listener below can show it again.
        final TextView leftButton = (TextView) mView
                .findViewById(R.id.header_left);
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _v) {
                showCalendarDialog();
            }
        });

        radio_group_data = (RadioGroup) mView.findViewById(R.id.radio_group_data);
        radio_group_data.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only the list tab changes this screen. The chart tab opens DataAnalysisActivity,
                // and gotoDataAnaActivity re-checks the list tab, which re-enters this listener
                // with the list id.
                switch (checkedId) {
                    case R.id.radio_bt_data_list:
                        leftButton.setVisibility(View.VISIBLE);
                        showListData();
                        break;
                    case R.id.radio_bt_data_chart:
                        gotoDataAnaActivity();
                        break;
                }
            }
        });
    }

    private void gotoDataAnaActivity() {
        Intent intent = new Intent(getActivity(), DataAnalysisActivity.class);
        startActivity(intent);
        // Re-checking the list tab means the chart button never stays selected on this screen.
        radio_group_data.check(R.id.radio_bt_data_list);
    }

    private void initWidgets() {
        txtPercentageTag = (TextView) mView
                .findViewById(R.id.home_header_percentage_tag);
        mFrontPageView = mView.findViewById(R.id.layout_data_frontpage);
        mListView = (ListView) mView.findViewById(R.id.data_list);
        mAdapter = new HomeDataAdapter(getActivity(), mHomeEvents);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view,
                                    int position, long id) {
                // The clicked position is used directly as an index into mHomeEvents.
                goToCardsActivity(position);
            }
        });
        mPercentageView = (TextView) mView
                .findViewById(R.id.home_header_percentage);
        mPercentInSevendays = (TextView) mView
                .findViewById(R.id.home_header_percentage_sevendays);
        mSettingGoalView = (View) mView
                .findViewById(R.id.home_header_goal_setting);
        mSettingAlarmView = (View) mView
                .findViewById(R.id.home_header_alarm_setting);
        mDateView = (TextView) mView.findViewById(R.id.home_header_date);
        imgBgLogo = (ImageView) mView.findViewById(R.id.bg_logo_home_data);
        mSettingGoalView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(),
                        ManageTargetActivity.class);
                startActivity(intent);
            }
        });
        mSettingAlarmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(),
                        NotifySettingActivity.class);
                startActivity(intent);
            }
        });
    }

    private void showListData() {
        mFrontPageView.setVisibility(View.VISIBLE);
    }

    private void initCalendarDate() {

    }

    /**
     * The returned dialog is kept in a field so that onDestroyView can dismiss it and the
     * selection callback can cancel it.
     */
    private void showCalendarDialog() {
        dialog = UiHelper.showCalendarDialog(getActivity(),
                Config.getSelectedDate(), new YCalendarView.OnSelectDayChangedListener() {

                    @Override
                    public boolean isSelectDayValid(int year, int month, int day) {


                        // Every day is accepted as a valid selection.
                        return true;
                    }

                    @Override
                    public void onSelectDayChanged(int year, int month, int day) {

                        Log.d("tg", "选择日子：" + year + "年 " + (month + 1) + "月" + day
                                + "日");
                        // Calendar months are zero-based, so month is stored as given. The time is
                        // set to 00:00:00, but this set call leaves MILLISECOND untouched, which
                        // is the value the log below prints.
                        Config.getSelectedDate().set(year, month, day, 0, 0, 0);

                        // One is added to the month for display only.
                        mDateView.setText(String.format("%4d年%02d月%02d日", year,
                                month + 1, day));
                        Log.d("time", "time = "
                                + Config.getSelectedDate().get(Calendar.MILLISECOND));

                        //存放一天的数据
                        AlarmUtil.saveEventsOfDay(getActivity(), Config.getUid(), Config.getSelectedDate().getTimeInMillis());

                        Intent intent = new Intent(getActivity(), DownloadEventService.class);
                        // The download service is given the start of the selected day under
                        // "from_long".
                        intent.putExtra("from_long", TimeUtil.getStartOfADay(Config.getSelectedDate()));
                        getActivity().startService(intent);


                        // The field has been assigned by the time a day is picked, since this
                        // callback only runs after showCalendarDialog has returned.
                        dialog.cancel();
                    }
                });

    }

    /**
     * Creates the shared selected date as the current time if none exists, shows it in the header,
     * and subscribes to event changes.
     */
    private void initTest() {
        if (Config.getSelectedDate() == null) {
            Calendar calendar = Calendar.getInstance();
            Config.setSelectedDate(calendar);
        }
        mDateView.setText(String.format("%4d年%02d月%02d日", Config.getSelectedDate()
                .get(Calendar.YEAR), Config.getSelectedDate().get(
                Calendar.MONTH) + 1, Config.getSelectedDate().get(
                Calendar.DAY_OF_MONTH)));
        Config.addEventsChangedListeners(this);
    }

    /**
     * The eType values are set in updateHomeEnvents: 1 for EventZion, 2 for FoodContent, 4 for
     * Meal and 5 for LabReport, so each cast matches its tag. Every target except the examine
     * screens gets the item as JSON under "data_passing_in". EventZion rows are routed further by
     * their type, and a type with no case opens nothing.
     */
    private void goToCardsActivity(int position) {
        HomeEvent homeEvent = mHomeEvents.get(position);
        if (homeEvent.eType == 2) {
            Intent intent = new Intent(getActivity(), AddFoodActivity.class);
            intent.putExtra("data_passing_in",
                    new Gson().toJson((FoodContent) homeEvent));
            startActivity(intent);

        } else if (homeEvent.eType == 4) {//饮食事件
            Intent intent = new Intent(getActivity(), MealActivity.class);
            intent.putExtra("data_passing_in",
                    new Gson().toJson((Meal) homeEvent));
            startActivity(intent);
        } else if (homeEvent.eType == 1) {
            EventZion tEvent = (EventZion) homeEvent;
            switch (tEvent.type) {
                case 21:
                    Intent intent = new Intent(getActivity(),
                            XueTangActivity.class);
                    intent.putExtra("data_passing_in",
                            new Gson().toJson(tEvent));
                    startActivity(intent);
                    break;

                case 22:
                    Intent intent1 = new Intent(getActivity(),
                            XueYaActivity.class);
                    intent1.putExtra("data_passing_in",
                            new Gson().toJson(tEvent));
                    startActivity(intent1);
                    break;
                case 23:
                    Intent intent2 = new Intent(getActivity(),
                            AddHbA1cActivity.class);
                    intent2.putExtra("data_passing_in",
                            new Gson().toJson(tEvent));
                    startActivity(intent2);
                    break;
                case 25:
                    Intent intent3 = new Intent(getActivity(),
                            AddWHBMIActivity.class);
                    intent3.putExtra("data_passing_in",
                            new Gson().toJson(tEvent));
                    startActivity(intent3);
                    break;
                case 31:
                case 32:
                    Intent intent5 = new Intent(getActivity(),
                            MedicineActivity.class);
                    intent5.putExtra("data_passing_in",
                            new Gson().toJson(tEvent));
                    // Medicine types 31 and 32 share one activity, which is told which one it is
                    // through this extra.
                    intent5.putExtra("Medicne_type_tag",
                            tEvent.type);
                    startActivity(intent5);
                    break;
                case 40:
                    Intent intent6 = new Intent(getActivity(),
                            SportActivity.class);
                    intent6.putExtra("data_passing_in",
                            new Gson().toJson(tEvent));
                    startActivity(intent6);
                    break;
                case 60:
                case 61:
                case 62:
                case 63:
                case 64:
                case 65:
                    gotoExamineActivity(tEvent);
                    break;
            }
        } else if (homeEvent.eType == 5) {//化验单
            LabReport labReport = (LabReport) homeEvent;
            Intent intent4 = new Intent(getActivity(),
                    AddLabReportActivity.class);
            intent4.putExtra("data_passing_in",
                    new Gson().toJson(labReport));
            startActivity(intent4);
        }
    }

    /**
     * Chooses the screen from the completion flag alone: not done opens the add-report screen, and
     * done opens the report list. Neither screen receives the event, and event.content must not be
     * null.
     */
    private void gotoExamineActivity(EventZion event) {
        if (!event.content.isDone) {
            Intent intent = new Intent(getActivity(), AddLabReportActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(getActivity(), MyCheckReportActivity.class);
            startActivity(intent);
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment. It
     * is used only to post runnables, and every message falls to the empty default case.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                default:
                    break;
            }
        }
    };

    /**
     * All four queries are keyed by the user id and the selected date's millis. The list rebuild
     * touches views, so it runs directly on the main thread and is otherwise posted to the
     * handler.
     */
    @Override
    public void onEventsChanged() {
        // 获取这一天的数据
        eventZions = AlarmUtil.getEventsFromDB(getActivity(), Config.getUid(),
                Config.getSelectedDate().getTimeInMillis());

        mFcList = AlarmUtil.getFoodsFromDB(getActivity(), Config.getUid(),
                Config.getSelectedDate().getTimeInMillis());// 获取这一天的食物

        meals = AlarmUtil.getMealFromDB(getActivity(), Config.getUid(),
                Config.getSelectedDate().getTimeInMillis());// 获取这一天的饮食事件
        Log.d("newmeal", "今天的饮食：" + new Gson().toJson(meals));

        labReports = AlarmUtil.getLabReportFromDB(getActivity(),
                Config.getUid(),
                Config.getSelectedDate().getTimeInMillis());// 获取这一天的化验单
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            updateHomeEnvents();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateHomeEnvents();
                }
            });
        }

    }


    /**
     * Requests type 70 diet data for the current patient, using the device id, token and app
     * version. A non-empty "content" array is parsed into FoodContent objects and replaces the
     * day's foods; an empty or missing array is only logged.
     */
    private void reqDietData() {
        int type = 70;
        String pid = DuidUtil.getDuid();
        String token = Config.getToken();
        String version = Config.getVersion();
        final Map<String, String> data = new HashMap<String, String>();
        data.put("patient_uid", Config.getUid());
        Net.requestDietData(getActivity(), type, version, pid, token, data,
                new Net.JsonCallback() {
                    @Override
                    public void onSuccess(JsonObject json) {
                        JsonArray ja = json.get("content").getAsJsonArray();
                        if (ja != null) {
                            Gson gson = new Gson();
                            List<FoodContent> fcList = gson.fromJson(
                                    ja.toString(),
                                    new TypeToken<List<FoodContent>>() {
                                    }.getType());
                            if (fcList != null && fcList.size() > 0) {
                                addDietData(fcList);
                            } else {
                                Lg.i("there is no diet data responsed...");
                            }
                        } else {
                            Lg.i("there is no diet content responsed...");
                        }
                    }
                });
    }

    /**
     * Overwrites the contents of mFcList rather than the reference, then rebuilds the list and
     * scores.
     */
    private void addDietData(List<FoodContent> fcList) {
        mFcList.clear();
        mFcList.addAll(fcList);
        updateHomeEnvents();
    }

    /**
     * Rebuilds mHomeEvents from the four loaded lists and keeps a completion count t. Done events
     * add one to t, and every food, meal and lab report adds one too. For example, 3 events with 1
     * done and no other items give 1*100/3 = 33 through integer division.
     */
    private void updateHomeEnvents() {
        int t = 0;
        mHomeEvents.clear();
        Calendar calendar = Config.getSelectedDate();
        // The calendar is truncated to 00:00:00.000 so that it marks the start of the selected day
        // for the done-time check below.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (eventZions != null) {
            for (EventZion e : eventZions) {
                e.eType = 1;
                mHomeEvents.add(e);

                if (e.content != null) {
                    if (e.content.isDone) {
                        t++;
                        // A done event whose completion time falls before the selected day is
                        // dropped from the list but still counted in t. Removing from mHomeEvents
                        // rather than from eventZions keeps the loop's iterator valid.
                        if (e.content.getDoneTimeLong() < calendar
                                .getTimeInMillis()) {
                            mHomeEvents.remove(e);
                        }
                    }
                }
            }
        }

        if (mFcList != null) {
            for (FoodContent fc : mFcList) {
                fc.setEat_time(fc.eat_time);
                fc.eType = 2;
                mHomeEvents.add(fc);
                t++;
            }
        }

        if (meals != null) {
            for (Meal meal : meals) {
                meal.eType = 4;
                mHomeEvents.add(meal);
                t++;
            }
        }
        if (labReports != null) {
            for (LabReport labreport : labReports) {
                labreport.eType = 5;
                mHomeEvents.add(labreport);
                t++;
            }
        }

        // Config.eventsList and mHomeEvents become the same list, so sorting it here also reorders
        // the adapter's rows.
        Config.eventsList = mHomeEvents;
        Collections.sort(Config.eventsList, new Comparator() {
            @Override
            public int compare(Object first, Object second) {
                HomeEvent a = (HomeEvent) first;
                HomeEvent b = (HomeEvent) second;

                // Items with no time are treated as 0 and sort first. The explicit comparisons
                // avoid the overflow that subtracting two longs could cause.
                long at = a.getTime() == null ? 0 : a.getTime();
                long bt = b.getTime() == null ? 0 : b.getTime();

                int r =
                        at < bt ? -1 : at > bt ? 1 : 0;
                return r;
            }
        });
        // An empty list gives 0 instead of dividing by zero.
        int percentage =
                Config.eventsList.size() == 0 ? 0 : t * 100
                        / Config.eventsList.size();
        changeToPercentage(percentage);

        mAdapter.notifyDataSetChanged();

        // The background logo shows only when there are three rows or fewer.
        if (mHomeEvents.size() > 3) {
            imgBgLogo.setVisibility(View.GONE);
        } else {
            imgBgLogo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns a score of at most 100 over the seven days ending at the selected date, or 0 when
     * there is no canhou goal. Only done events count. Glucose (21) and blood pressure (22) give
     * up to 50 for the share with no remind, HbA1c (23) gives a flat 40, and weight (25) gives up
     * to 10 for the share inside the BMI goal. For example, 3 of 4 readings without a remind give
     * 3*50/4 = 37, one HbA1c adds 40, and 1 of 2 weights in range adds 1*10/2 = 5, for a total of
     * 82.
     */
    private int getPercentInSevendays() {
        if (RemindHelper.getCanhouGoal() == null) {
            return 0;
        }
        // 获取最近七天内的数据
        long currentDateMills = Config.getSelectedDate().getTimeInMillis();

        List<EventZion> eventsInSevendays = AlarmUtil
                .getEventsInSevendaysFromDB(getActivity(), Config.getUid(),
                        currentDateMills);

        // 血糖、血压达标的数目
        int finether_count = 0;
        // 血糖、血压完成的数目
        int finether_day_count = 0;
        // 体重完成的数目
        int weight_bmi_count_down = 0;
        // 体重达标的数目
        int weight_bmi_count = 0;
        // 是否测量过糖化血红蛋白
        boolean isHb = false;

        // initRange runs once, before the loop that calls getRemind and reads the BMI goal.
        RemindHelper.initRange(getActivity());
        for (EventZion eventZion : eventsInSevendays) {
            if (!eventZion.content.isDone) {
                continue;
            }

            switch (eventZion.type) {
                case 21:
                    if (RemindHelper.getRemind(eventZion) == null) {
                        finether_count += 1;
                    }
                    finether_day_count += 1;
                    break;
                case 22:
                    if (RemindHelper.getRemind(eventZion) == null) {
                        finether_count += 1;
                    }
                    finether_day_count += 1;
                    break;
                case 23:
                    // A single HbA1c event with a null or empty remind earns the whole 40; further
                    // ones add nothing.
                    if (RemindHelper.getRemind(eventZion) == null
                            || "".equals(RemindHelper.getRemind(eventZion))) {
                        isHb = true;
                    }
                    break;
                case 25:
                    float high_value = RemindHelper.getBMIGoal().highest_value;
                    float low_value = RemindHelper.getBMIGoal().lowest_value;
                    float todayBMI = Utils.calBMI(eventZion.content.weight,
                            Config.getUserInfo().getHeight());
                    // Both bounds are exclusive, so a BMI exactly equal to either bound is not
                    // counted as in range.
                    if (todayBMI > low_value && todayBMI < high_value) {
                        weight_bmi_count += 1;
                    }
                    weight_bmi_count_down += 1;
                    break;
                default:
                    break;
            }
        }

        int finether_day_precent = finether_day_count == 0 ? 0
                : (finether_count * 50) / finether_day_count;
        int hb_count = isHb ? 40 : 0;
        int weight_bmi = weight_bmi_count_down == 0 ? 0
                : (weight_bmi_count * 10) / weight_bmi_count_down;
        return finether_day_precent + hb_count + weight_bmi;
    }

    /**
     * Shows the day's percentage as given, then recomputes the seven-day score and colours it.
     * Scores of 40 or less turn both the score and its tag pink; higher scores turn them blue.
     */
    private void changeToPercentage(int _level) {
        mPercentageView.setText("" + _level);
        int percentInSevendays = getPercentInSevendays();
        Log.i("HomeDataFrag", "------->percentInSevendays:" + percentInSevendays);
        if (percentInSevendays <= 40) {
            int color = getActivity().getResources().getColor(R.color.pink);
            mPercentInSevendays.setTextColor(color);
            txtPercentageTag.setTextColor(color);
        } else {
            mPercentInSevendays.setTextColor(Color.rgb(27, 172, 234));
            txtPercentageTag.setTextColor(Color.rgb(27, 172, 234));
        }
        mPercentInSevendays.setText("" + percentInSevendays);

    }


}
