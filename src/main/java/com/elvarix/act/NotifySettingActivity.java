/*
 * Runs the reminder settings screen: a 7x8 grid of blood-glucose alarm slots, a spinner of
 * default, doctor and custom plans, a blood pressure plan list, and four meal and sleep time
 * points. initData, initDocPlan and initRunningDiabeteData load the candidate plans into
 * index-aligned lists (names, matrices, templates, Plan_Whole rows) and seed tableData and
 * planPosition from the running glucose plan; onPlansChanged repeats the last two on each onStart.
 * A background thread compares tableData against every candidate matrix once a second and posts
 * the matching index to a handler, which updates the spinner title. On leaving, saveAndFinish
 * compares the grid with the running plan and, after confirmation, closes it and starts either the
 * listed plan or one built from the grid. It also queues upload records and starts the upload
 * service.
 */
package com.elvarix.act;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.j256.ormlite.stmt.QueryBuilder;
import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.act.widget.CustomSpinner;
import com.elvarix.act.widget.NoScrollListview;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.db.DataUploadRecord;
import com.elvarix.model.db.Plan_Detail;
import com.elvarix.model.db.Plan_Template;
import com.elvarix.model.db.Plan_Whole;
import com.elvarix.model.db.TimePoint;
import com.elvarix.utils.AlarmUtil;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.OnPlansChanged;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Implements OnPlansChanged so Config can call back when stored plans change; it registers in
 * onCreate and unregisters in onDestroy.
 */
public class NotifySettingActivity extends BaseActivity implements
        OnPlansChanged {
    /**
     * Intent extra key; when true, the old setting area is shown and the new one is hidden.
     */
    public static final String ISMEDSETTING = "is_medicine_plan_setting_in";
    private boolean mIsMedSetting = false;
    private List<Plan_Whole> plans = new LinkedList<Plan_Whole>();
    /**
     * The alarm grid the user edits: the grid adapter draws cell [i][j] at position i*8+j, and
     * saveAndFinish compares and saves this array.
     */
    private boolean[][] tableData = new boolean[7][8];
    /**
     * Only the first four slots are filled, by initData, one per default plan; initDocPlan copies
     * them into mPlanMatrixes.
     */
    private boolean[][][] planDefaults = new boolean[5][7][8];
    /**
     * Candidate matrices in order: indexes 0 to 3 are default plans, then one per doctor plan,
     * then a final custom slot. The checker thread and onPlansChanged both lock on this list.
     */
    private List<boolean[][]> mPlanMatrixes = new LinkedList<boolean[][]>();
    /**
     * Spinner labels, indexed like mPlanMatrixes; initDocPlan replaces this array with one sized
     * for defaults, doctor plans and the custom entry.
     */
    private String[] planNames = new String[]{"一周测量四次血糖", "一周测量三对血糖",
            "一天测量三次血糖", "一天测量七次血糖", "我的自定义计划"};
    private CustomSpinner spinnerSelectPlan;
    private BaseAdapter mNotifyAdapter;
    private BaseAdapter mBloodPressureAdapter;
    BaseAdapter mBloodSugarAdapter;
    /**
     * Templates for the default and doctor entries only, so it holds one entry fewer than
     * mPlanMatrixes; the handler checks planPosition against its size before reading a title.
     */
    List<Plan_Template> mPlanTemplates = new LinkedList<Plan_Template>();
    /**
     * Number of default plans. Positions below it are default plans, which
     * openDocOrUserDefaultBloodSugarPlan copies into a new Plan_Whole instead of reusing the
     * stored row.
     */
    private static final int USERDEFAULTNUM = 4;
    /**
     * Index into the aligned plan lists of the plan the grid currently matches or the user picked.
     * The checker thread, the spinner listener and initRunningDiabeteData all write it.
     */
    private int planPosition = USERDEFAULTNUM;
    /**
     * Template uids of the four default plans, derived in initData from a fixed seed plus the user
     * id.
     */
    private String[] defaultIds = new String[4];
    private Plan_Template[] defaultPlanTemplates = new Plan_Template[4];
    /**
     * Newest Plan_Whole for each default template, in defaultIds order.
     */
    private Plan_Whole[] planWholes = new Plan_Whole[4];
    NoScrollListview lvShowBloodPressureSetting;
    TextView btnAddBloodPressure;
    /**
     * One Plan_Whole per list entry, aligned with mPlanTemplates. Doctor entries may be null, and
     * a running custom plan is appended at the custom slot's index.
     */
    List<Plan_Whole> mPlanWholes = new LinkedList<Plan_Whole>();
    /**
     * Volatile because the UI thread clears it in onDestroy while the checker thread polls it.
     */
    private volatile boolean flag = false;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity,
     * which is the main thread, so messages sent by the checker thread update the spinner there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.what is the matched index. The last index is the custom slot and takes its label
            // from planNames; listed plans show their template title, read through planPosition,
            // which the checker thread sets before it sends.
            if (msg.what == mPlanMatrixes.size() - 1) {
                spinnerSelectPlan.setText(planNames[msg.what]);
            } else if (planPosition < mPlanTemplates.size()) {
                spinnerSelectPlan.setText(mPlanTemplates.get(planPosition).plan_title);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZionApplication.initStatusBar(this);
        setContentView(R.layout.act_notify_setting);
        mIsMedSetting = getIntent().getBooleanExtra(
                NotifySettingActivity.ISMEDSETTING, false);
        if (mIsMedSetting) {
            // show old notify setting
            this.findViewById(R.id.new_notify_setting_area).setVisibility(
                    View.GONE);
            this.findViewById(R.id.old_notify_setting_area).setVisibility(
                    View.VISIBLE);
        } else {
            this.findViewById(R.id.new_notify_setting_area).setVisibility(
                    View.VISIBLE);
            this.findViewById(R.id.old_notify_setting_area).setVisibility(
                    View.GONE);
        }
        initHeader();
        initWidgets();
        initData();
        initDocPlan();
        initRunningDiabeteData();
        initThread();
        Config.addPlansChangedListeners(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        flag = false;
        spinnerSelectPlan.closePopup();
        Config.delPlansChangedListeners(this);
    }

    // Once a second, match the edited matrix against the known plans and update the spinner title
    private void initThread() {
        flag = true;
        new Thread(new Runnable() {

            @Override
            public void run() {
                // The thread polls until flag goes false, so it outlives the activity by at most
                // about one sleep interval.
                while (flag) {
                    try {
                        Thread.sleep(1000);
                        // Holding the lock on mPlanMatrixes keeps onPlansChanged from clearing and
                        // rebuilding the lists while a scan is in progress.
                        synchronized (mPlanMatrixes) {
                        boolean tag = false;
                        // The first match wins. If a doctor plan has the same matrix as a default
                        // plan, the default's lower index is reported.
                        for (int k = 0; k < mPlanMatrixes.size(); k++) {
                            tag = isPlanEqual(mPlanMatrixes.get(k), tableData);
                            if (tag) {
                                planPosition = k;
                                handler.sendEmptyMessage(planPosition);
                                break;
                            }
                        }
                        // If nothing matches, the custom slot (last index) is reported. While that
                        // slot holds the very tableData array, the scan also ends there.
                        if (!tag) {
                            planPosition = mPlanMatrixes.size() - 1;
                            handler.sendEmptyMessage(planPosition);
                        }
                        }
                    } catch (InterruptedException e) {
                        // An interrupt ends the loop by clearing flag.
                        flag = false;
                    }
                }
            }
        }).start();
    }

    /**
     * For each default seed, finds the patient's newest Plan_Whole (start_time_long descending)
     * whose template uid is that default id, and records its template and matrix. The result is
     * dereferenced, so a row must exist for each default id. initDocPlan clears the mPlanMatrixes
     * entries added here and adds them again.
     */
    private void initData() {
        Log.d(getClass().getName(), "initdata()");
        defaultIds[0] = DuidUtil.getUUIDFromSeed("default_4perWeek_"
                + Config.getUid());
        defaultIds[1] = DuidUtil.getUUIDFromSeed("default_3pairsPerWeek_"
                + Config.getUid());
        defaultIds[2] = DuidUtil.getUUIDFromSeed("default_3perDay_"
                + Config.getUid());
        defaultIds[3] = DuidUtil.getUUIDFromSeed("default_7perDay_"
                + Config.getUid());
        try {
            for (int i = 0; i < defaultIds.length; i++) {
                QueryBuilder<Plan_Whole, String> qb = Config.getDatabaseHelper(NotifySettingActivity.this)
                        .getPlanWholeDao().queryBuilder();
                qb.where().eq("patient_uid", Config.getUid());
                qb.orderBy("start_time_long", false);
                QueryBuilder<Plan_Template, String> qb1 = Config.getDatabaseHelper(NotifySettingActivity.this)
                        .getPlanTemplateDao().queryBuilder();
                qb1.where().eq("uid", defaultIds[i]);
                // The join limits the Plan_Whole rows to those using template defaultIds[i];
                // queryForFirst takes the newest because of the ordering above.
                planWholes[i] = qb.join(qb1).queryForFirst();
                defaultPlanTemplates[i] = planWholes[i].plan_template;
                planDefaults[i] = AlarmUtil
                        .getPlanMatrix(defaultPlanTemplates[i]);
                mPlanMatrixes.add(AlarmUtil
                        .getPlanMatrix(defaultPlanTemplates[i]));
            }
        } catch (SQLException e) {
            // A SQLException ends the loop, so later defaults stay unset.
            e.printStackTrace();
        }
    }

    /**
     * Doctor plans are templates of plan_type 0 or 3 that have a Plan_Whole for this patient and a
     * BloodGlucose detail; distinct collapses duplicate rows produced by the joins. All four
     * aligned lists are rebuilt from scratch, so repeated calls do not accumulate entries.
     */
    private void initDocPlan() {
        Log.d(getClass().getName(), "initDocPlan()");

        try {
            QueryBuilder<Plan_Whole, String> qb = Config.getDatabaseHelper(NotifySettingActivity.this)
                    .getPlanWholeDao().queryBuilder();
            qb.where().eq("patient_uid", Config.getUid());

            qb.distinct();
            QueryBuilder<Plan_Template, String> qb1 = Config.getDatabaseHelper(NotifySettingActivity.this)
                    .getPlanTemplateDao().queryBuilder();
            qb1.where().eq("plan_type", 0).or().eq("plan_type", 3);
            qb1.distinct();
            QueryBuilder<Plan_Detail, String> qb2 = Config.getDatabaseHelper(NotifySettingActivity.this)
                    .getPlanDetailDao().queryBuilder();
            qb2.where().eq("types", "BloodGlucose");

            Collection<Plan_Template> docPlanTemplates = qb1.join(qb).join(qb2)
                    .query();
            Log.d(getClass().getName(), new Gson().toJson(docPlanTemplates));
            // Sizing example: with two doctor templates, planNames gets 2+4+1 = 7 slots: 0 to 3
            // defaults, 4 and 5 doctor plans, 6 custom.
            planNames = new String[docPlanTemplates.size() + 4 + 1];
            mPlanTemplates.clear();
            mPlanMatrixes.clear();
            mPlanWholes.clear();
            int index = 0;
            // index advances together with i, so the doctor loop starts writing at 4.
            for (int i = 0; i < defaultIds.length; i++, index++) {
                planNames[i] = defaultPlanTemplates[i].plan_title;
                mPlanTemplates.add(planWholes[i].plan_template);
                mPlanWholes.add(planWholes[i]);
                mPlanMatrixes.add(planDefaults[i]);
            }
            for (Plan_Template planTemplate : docPlanTemplates) {
                planNames[index] = "医生计划:" + planTemplate.plan_title;
                mPlanTemplates.add(planTemplate);
                mPlanMatrixes.add(AlarmUtil.getPlanMatrix(planTemplate));
                // qb is reset and reused to find this template's Plan_Whole with execute_type 0 or
                // 2; its earlier patient-only condition is discarded.
                qb.reset();
                qb.where().in("execute_type", 0, 2).and()
                        .eq("patient_uid", Config.getUid()).and()
                        .eq("plan", planTemplate.uid);
                Plan_Whole p = qb.queryForFirst();
                // A template gets a Plan_Whole here only when a row with execute_type 0 or 2
                // exists for this patient; otherwise a null keeps the positions aligned.
                mPlanWholes.add(p);
                index++;
            }
            // Custom slot: a label plus an all-false matrix, which initRunningDiabeteData may
            // replace with the running plan's matrix.
            planNames[index] = "自定义计划";
            mPlanMatrixes.add(new boolean[7][8]);
            Log.d(getClass().getName(), "initDocData() final "
                    + mPlanMatrixes.size() + " " + mPlanTemplates.size() + " "
                    + mPlanWholes.size());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the patient's running plans (execute_type 0) that have a BloodGlucose detail, and uses
     * them to set tableData, planPosition and the spinner text. It relies on initDocPlan having
     * just rebuilt the lists, as both call sites do. With more than one running plan it calls
     * AlarmUtil.mergePlanFromDb and leaves the grid and position as they were.
     */
    private void initRunningDiabeteData() {
        Log.d(getClass().getName(), "initRunningDiabeteData()");

        try {
            QueryBuilder<Plan_Whole, String> qb = Config.getDatabaseHelper(NotifySettingActivity.this)
                    .getPlanWholeDao().queryBuilder();
            qb.where().eq("execute_type", 0).and()
                    .eq("patient_uid", Config.getUid());
            qb.distinct();
            QueryBuilder<Plan_Template, String> qb1 = Config.getDatabaseHelper(NotifySettingActivity.this)
                    .getPlanTemplateDao().queryBuilder();
            QueryBuilder<Plan_Detail, String> qb2 = Config.getDatabaseHelper(NotifySettingActivity.this)
                    .getPlanDetailDao().queryBuilder();
            qb2.where().eq("types", "BloodGlucose");
            Collection<Plan_Whole> currplans = qb.join(qb1.join(qb2))
                    .query();
            Log.d(getClass().getName(),
                    "initRunningDiabeteData(), running plan number = "
                            + currplans.size() + " "
                            + new Gson().toJson(currplans));
            if (currplans.size() > 1) {
                AlarmUtil.mergePlanFromDb(this);
            } else if (currplans.size() == 1) {
                // Exactly one running plan: its matrix becomes the editable grid, and the plan is
                // kept in diabetePlan so saveAndFinish can tell whether the user changed it.
                diabetePlan = currplans.toArray(new Plan_Whole[1])[0];
                Log.d(getClass().getName(),
                        "initRunningDiabeteData(), total number, running plan "
                                + mPlanWholes.size() + " "
                                + new Gson().toJson(diabetePlan));
                tableData = AlarmUtil.getPlanMatrix(diabetePlan.plan_template);
                {
                    // The last slot is excluded, so only default and doctor plans match here; with
                    // two doctor plans, i runs from 0 to 5 and slot 6 is the custom one.
                    for (int i = 0; i < mPlanMatrixes.size() - 1; i++) {
                        boolean tag = isPlanEqual(mPlanMatrixes.get(i),
                                tableData);
                        if (tag) {
                            Log.d(getClass().getName(),
                                    "initRunningDiabeteData(), running plan等于已知方案其中之一");
                            planPosition = i;
                            spinnerSelectPlan.setText(mPlanTemplates.get(planPosition).plan_title);
                            updatePlanNames();
                            // The grid is refreshed here because the early return skips the
                            // adapter refresh calls at the end of this method.
                            mNotifyAdapter.notifyDataSetChanged();
                            return;
                        }
                    }
                    // No listed plan matches, so the running plan becomes the custom entry.
                    // Appending puts it at index mPlanTemplates.size(), which equals the custom
                    // slot index that planPosition gets next.
                    mPlanWholes.add(diabetePlan);
                    planPosition = mPlanMatrixes.size() - 1;
                    // The custom slot now holds tableData itself, the same array, so grid edits
                    // change that slot too until a spinner pick copies another matrix into
                    // tableData.
                    mPlanMatrixes.remove(mPlanMatrixes.size() - 1);
                    mPlanMatrixes.add(tableData);
                    spinnerSelectPlan
                            .setText(diabetePlan.plan_template.plan_title);
                    // The custom entry is labelled with the running plan's title.
                    planNames[planNames.length - 1] = diabetePlan.plan_template.plan_title;
                    Log.d(getClass().getName(),
                            "initRunningDiabeteData(), running plan 自定义"
                                    + mPlanWholes.size() + " " + planNames);
                }
            } else {
                Log.d(getClass().getName(),
                        "initRunningDiabeteData(), 没有 running plan 自定义");
                // No running plan: a blank grid on the custom slot.
                tableData = new boolean[7][8];
                spinnerSelectPlan.setText("自定义计划");
                planPosition = mPlanMatrixes.size() - 1;
            }
            updatePlanNames();
            Log.d(getClass().getName(), "initRunningDiabeteData() final "
                    + mPlanMatrixes.size() + " " + mPlanTemplates.size() + " "
                    + mPlanWholes.size());
            // The spinner's list may have changed size or labels, so its adapter is refreshed; the
            // grid refresh after the catch runs even when a SQLException occurs.
            mBloodSugarAdapter.notifyDataSetChanged();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        mNotifyAdapter.notifyDataSetChanged();
    }

    /**
     * The header back button goes through saveAndFinish, like the system back key, so a changed
     * grid prompts either way.
     */
    private void initHeader() {
        setHeaderTitle("提醒设置");
        showLeftButton("返回", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                saveAndFinish();
            }
        });
    }

    /**
     * Wires the category rows, the alarm grid, the four time-point rows and the blood pressure
     * list. The adapters already exist because instance initializer blocks create them while the
     * activity is constructed.
     */
    private void initWidgets() {
        Log.d(getClass().getName(), "initWidgets()");
        View notify_setting_xuetang = findViewById(R.id.notify_setting_xuetang);
        View notify_setting_xueya = findViewById(R.id.notify_setting_xueya);
        View notify_setting_medicine = findViewById(R.id.notify_setting_medicine);
        View notify_setting_insulin = findViewById(R.id.notify_setting_insulin);
        notify_setting_xuetang.setOnClickListener(mClickListener);
        notify_setting_xueya.setOnClickListener(mClickListener);
        findViewById(R.id.notify_my_medicine).setOnClickListener(mClickListener);
        notify_setting_medicine.setOnClickListener(mClickListener);
        notify_setting_insulin.setOnClickListener(mClickListener);
        findViewById(R.id.act_notify_setting_set_daily_schedule).setOnClickListener(mClickListener);

        GridView gridViewBloodSugar = (GridView) findViewById(R.id.glucose_notify_setting_grid);
        gridViewBloodSugar.setAdapter(mNotifyAdapter);

        // timePoints must be loaded before any time-point dialog opens, so that isTimeSeriesOk
        // compares against the stored times.
        initTimePoints();
        TextView breakfastTimeView = (TextView) findViewById(R.id.act_notify_setting_breakfast_time);
        breakfastTimeView.setText(TimePoint.getBreakTime());
        TextView lunchTimeView = (TextView) findViewById(R.id.act_notify_setting_lunch_time);
        lunchTimeView.setText(TimePoint.getLunchTime());
        TextView supperTimeView = (TextView) findViewById(R.id.act_notify_setting_supper_time);
        supperTimeView.setText(TimePoint.getSupperTime());
        TextView sleepTimeView = (TextView) findViewById(R.id.act_notify_setting_sleep_time);
        sleepTimeView.setText(TimePoint.getSleepTime());

        // Each time-point row carries its value TextView as its tag, so the shared listener can
        // update the right label.
        this.findViewById(R.id.act_notify_setting_breakfast_timepoint).setTag(breakfastTimeView);
        this.findViewById(R.id.act_notify_setting_breakfast_timepoint).setOnClickListener(mTimePointClickListener);
        this.findViewById(R.id.act_notify_setting_lunch_timepoint).setTag(lunchTimeView);
        this.findViewById(R.id.act_notify_setting_lunch_timepoint).setOnClickListener(mTimePointClickListener);
        this.findViewById(R.id.act_notify_setting_supper_timepoint).setTag(supperTimeView);
        this.findViewById(R.id.act_notify_setting_supper_timepoint).setOnClickListener(mTimePointClickListener);
        this.findViewById(R.id.act_notify_setting_sleep_timepoint).setTag(sleepTimeView);
        this.findViewById(R.id.act_notify_setting_sleep_timepoint).setOnClickListener(mTimePointClickListener);

        btnAddBloodPressure = (TextView) findViewById(R.id.btn_add_bloodpressure_notify_setting);
        btnAddBloodPressure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NotifySettingActivity.this, XueyaNotifySettingEditActivity.class);
                startActivity(intent);
            }
        });
        lvShowBloodPressureSetting = (NoScrollListview) findViewById(R.id.listview_showsetting_bloodpressure);
        lvShowBloodPressureSetting.setAdapter(mBloodPressureAdapter);

        lvShowBloodPressureSetting.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(NotifySettingActivity.this, XueyaNotifySettingEditActivity.class);
                // position indexes plans, the list the blood pressure adapter shows, so the uid
                // passed belongs to the tapped row.
                intent.putExtra("BloodPressure", plans.get(position).uid);
                startActivity(intent);
            }
        });

        spinnerSelectPlan = (CustomSpinner) findViewById(R.id.spinner_selectplan_setting_notify_act);
        // The spinner is assigned before updatePlanNames, which attaches the adapter and the
        // selection listener to it.
        updatePlanNames();
    }

    /**
     * Breakfast, lunch, supper and sleep as minutes since midnight, with -1 for not set;
     * initTimePoints fills them.
     */
    private int[] timePoints = new int[]{-1, -1, -1, -1};
    // minutes per day; time points are kept in minutes
    private final int DayLength = 24 * 60;
    /**
     * Each row tap opens a time picker seeded with the stored time. On confirm, the new minute
     * value is checked against the others for order before any TimePoint is written.
     */
    private View.OnClickListener mTimePointClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            String title = "请选择时间";
            String defalutTime = "";
            switch (v.getId()) {
                case R.id.act_notify_setting_breakfast_timepoint:
                    title = "请设置早餐时间";
                    defalutTime = TimePoint.getBreakTime();
                    break;
                case R.id.act_notify_setting_lunch_timepoint:
                    title = "请设置午餐时间";
                    defalutTime = TimePoint.getLunchTime();
                    break;
                case R.id.act_notify_setting_supper_timepoint:
                    title = "请设置晚餐时间";
                    defalutTime = TimePoint.getSupperTime();
                    break;
                case R.id.act_notify_setting_sleep_timepoint:
                    title = "请设置睡觉时间";
                    defalutTime = TimePoint.getSleepTime();
                    break;
            }
            final int[] hM = new int[2];
            UiHelper.showTimePickerDialog(NotifySettingActivity.this, title, defalutTime, new UiHelper.DialogCallback() {
                @Override
                public void onDialogDone(Object[] result) {
                    hM[0] = (int) result[0];
                    hM[1] = (int) result[1];
                    // Snapshot taken before the change so that a rejected time can be rolled back
                    // at the end.
                    final int[] saved = timePoints.clone();

                    switch (v.getId()) {
                        case R.id.act_notify_setting_breakfast_timepoint:
                            // Example: 07:30 gives 7*60+30 = 450.
                            timePoints[0] = hM[0] * 60 + hM[1];
                            if (isTimeSeriesOk()) {
                                ((TextView) v.getTag()).setText(String.format("%02d:%02d", hM[0], hM[1]));
                                TimePoint tp1 = new TimePoint();
                                tp1.uid = Config.getUid();
                                tp1.context = 2;
                                // Adding DayLength before the modulo keeps the result
                                // non-negative: 450-5 = 445 gives 07:25, while 00:03 gives
                                // (3-5+1440)%1440 = 1438, which is 23:58.
                                int t = (timePoints[0] - 5 + DayLength) % DayLength;
                                tp1.time = String.format("%02d:%02d", t / 60, t % 60);

                                TimePoint tp0 = new TimePoint();
                                tp0.uid = Config.getUid();
                                tp0.context = 1;
                                t = (timePoints[0] - 5 + DayLength) % DayLength;
                                tp0.time = String.format("%02d:%02d", t / 60, t % 60);

                                TimePoint tp2 = new TimePoint();
                                tp2.uid = Config.getUid();
                                tp2.context = 3;
                                // 120 minutes after the meal, wrapped at midnight: 450+120 = 570
                                // gives 09:30, and 23:00 gives 1500%1440 = 60, which is 01:00.
                                t = (timePoints[0] + 120 + DayLength) % DayLength;
                                tp2.time = String.format("%02d:%02d", t / 60, t % 60);

                                // Breakfast writes contexts 1, 2 and 3, and AlarmUtil then updates
                                // each of those contexts.
                                TimePoint.updateTimePoint(tp0);
                                TimePoint.updateTimePoint(tp1);
                                TimePoint.updateTimePoint(tp2);
                                AlarmUtil.updateDiabeteContextTime(1);
                                AlarmUtil.updateDiabeteContextTime(tp1.context);
                                AlarmUtil.updateDiabeteContextTime(tp2.context);
                            } else {
                                UiHelper.toastLong(NotifySettingActivity.this, "时间选择不合理");
                            }
                            break;
                        case R.id.act_notify_setting_lunch_timepoint:
                            // Lunch writes contexts 4 and 5, five minutes before and 120 minutes
                            // after.
                            timePoints[1] = hM[0] * 60 + hM[1];
                            if (isTimeSeriesOk()) {
                                ((TextView) v.getTag()).setText(String.format("%02d:%02d", hM[0], hM[1]));
                                TimePoint tp1 = new TimePoint();
                                tp1.uid = Config.getUid();
                                tp1.context = 4;
                                int t = (timePoints[1] - 5 + DayLength) % DayLength;
                                tp1.time = String.format("%02d:%02d", t / 60, t % 60);

                                TimePoint tp2 = new TimePoint();
                                tp2.uid = Config.getUid();
                                tp2.context = 5;
                                t = (timePoints[1] + 120 + DayLength) % DayLength;
                                tp2.time = String.format("%02d:%02d", t / 60, t % 60);

                                TimePoint.updateTimePoint(tp1);
                                TimePoint.updateTimePoint(tp2);
                                AlarmUtil.updateDiabeteContextTime(tp1.context);
                                AlarmUtil.updateDiabeteContextTime(tp2.context);
                            } else {
                                UiHelper.toastLong(NotifySettingActivity.this, "时间选择不合理");
                            }
                            break;
                        case R.id.act_notify_setting_supper_timepoint:
                            // Supper writes contexts 6 and 7 with the same offsets.
                            timePoints[2] = hM[0] * 60 + hM[1];
                            if (isTimeSeriesOk()) {
                                ((TextView) v.getTag()).setText(String.format("%02d:%02d", hM[0], hM[1]));
                                TimePoint tp1 = new TimePoint();
                                tp1.uid = Config.getUid();
                                tp1.context = 6;
                                int t = (timePoints[2] - 5 + DayLength) % DayLength;
                                tp1.time = String.format("%02d:%02d", t / 60, t % 60);

                                TimePoint tp2 = new TimePoint();
                                tp2.uid = Config.getUid();
                                tp2.context = 7;
                                t = (timePoints[2] + 120 + DayLength) % DayLength;
                                tp2.time = String.format("%02d:%02d", t / 60, t % 60);

                                TimePoint.updateTimePoint(tp1);
                                TimePoint.updateTimePoint(tp2);
                                AlarmUtil.updateDiabeteContextTime(tp1.context);
                                AlarmUtil.updateDiabeteContextTime(tp2.context);
                            } else {
                                UiHelper.toastLong(NotifySettingActivity.this, "时间选择不合理");
                            }
                            break;
                        case R.id.act_notify_setting_sleep_timepoint:
                            // Sleep writes only context 8, five minutes earlier.
                            timePoints[3] = hM[0] * 60 + hM[1];
                            if (isTimeSeriesOk()) {
                                ((TextView) v.getTag()).setText(String.format("%02d:%02d", hM[0], hM[1]));
                                TimePoint tp1 = new TimePoint();
                                tp1.uid = Config.getUid();
                                tp1.context = 8;
                                int t = (timePoints[3] - 5 + DayLength) % DayLength;
                                tp1.time = String.format("%02d:%02d", t / 60, t % 60);
                                TimePoint.updateTimePoint(tp1);
                                AlarmUtil.updateDiabeteContextTime(tp1.context);
                            } else {
                                UiHelper.toastLong(NotifySettingActivity.this, "时间选择不合理");
                            }
                            break;
                    }
                    // Restoring the snapshot keeps a rejected time out of timePoints, so the next
                    // check compares against the last accepted values.
                    if (!isTimeSeriesOk())
                        timePoints = saved;
                }
            });
        }
    };

    /**
     * Converts each stored HH:MM time to minutes, e.g. "12:15" gives 12*60+15 = 735.
     */
    private void initTimePoints() {
        timePoints[0] = TimePoint.getHourFromHHMM(TimePoint.getBreakTime()) * 60 + TimePoint.getMinuteFromHHMM(TimePoint.getBreakTime());
        timePoints[1] = TimePoint.getHourFromHHMM(TimePoint.getLunchTime()) * 60 + TimePoint.getMinuteFromHHMM(TimePoint.getLunchTime());
        timePoints[2] = TimePoint.getHourFromHHMM(TimePoint.getSupperTime()) * 60 + TimePoint.getMinuteFromHHMM(TimePoint.getSupperTime());
        timePoints[3] = TimePoint.getHourFromHHMM(TimePoint.getSleepTime()) * 60 + TimePoint.getMinuteFromHHMM(TimePoint.getSleepTime());
    }

    /**
     * Attaches the plan adapter and a new selection listener on every call, so the spinner reads
     * the current planNames array.
     */
    private void updatePlanNames() {
        spinnerSelectPlan.setAdapter(mBloodSugarAdapter);
        spinnerSelectPlan
                .setOnItemSelectedListener(new CustomSpinner.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View view, int position, long id) {
                        // A copy is edited, so toggling grid cells never changes the stored matrix
                        // in mPlanMatrixes, and later match tests still compare against the
                        // original.
                        NotifySettingActivity.this.tableData = getcopy(mPlanMatrixes
                                .get(position));
                        Log.d(getClass().getName(), tableData
                                + " == "
                                + mPlanMatrixes.get(position)
                                + " "
                                + position
                                + " "
                                + (position < NotifySettingActivity.this.mPlanTemplates.size() ?
                                NotifySettingActivity.this.mPlanTemplates
                                        .get(position).plan_title
                                        + " "
                                        + new Gson().toJson(NotifySettingActivity.this.mPlanTemplates
                                        .get(position).details)
                                : "empty plan") + " ");
                        mNotifyAdapter.notifyDataSetChanged();
                        // Within a second the checker thread may overwrite this with the first
                        // index whose matrix equals the grid.
                        planPosition = position;
                    }
                });
    }

    /**
     * Element-by-element copy. The destination width comes from src[0], so src needs at least one
     * row and rows of equal length.
     */
    private boolean[][] getcopy(boolean[][] src) {
        boolean[][] dst = new boolean[src.length][src[0].length];
        for (int i = 0; i < src.length; i++) {
            for (int j = 0; j < src[i].length; j++) {
                dst[i][j] = src[i][j];
            }
        }
        return dst;
    }

    /**
     * Holds the two labels of a blood pressure row, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView txtTime;
        TextView txtDay;
    }

    /**
     * Scratch list shared by all rows; the blood pressure adapter refills it for each row it
     * draws.
     */
    List<Plan_Detail> details = new LinkedList<Plan_Detail>();

    Plan_Whole plan;

    /**
     * Label of one spinner row, looked up once per inflated view.
     */
    class SpinnerViewHolder {
        TextView txtName;

        SpinnerViewHolder(View view) {
            txtName = (TextView) view.findViewById(R.id.text_item_list_spinner);
        }

    }

    {
        // One spinner row per planNames entry; getCount reads the field on each call, so the list
        // follows whichever array initDocPlan installs.
        mBloodSugarAdapter = new BaseAdapter() {

            @Override
            public int getCount() {
                return planNames.length;
            }

            @Override
            public Object getItem(int position) {
                return planNames[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                if (null == convertView) {
                    convertView = getLayoutInflater().inflate(R.layout.item_list_spinner_bmi, null);
                    SpinnerViewHolder viewHolder = new SpinnerViewHolder(convertView);
                    convertView.setTag(viewHolder);
                }
                SpinnerViewHolder viewHolder = (SpinnerViewHolder) convertView.getTag();
                viewHolder.txtName.setText(planNames[position]);
                return convertView;
            }
        };
    }

    {
        // The grid has 7*8 = 56 cells, laid out row by row over tableData.
        mNotifyAdapter = new BaseAdapter() {

            @Override
            public int getCount() {
                return 7 * 8;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // A new view is inflated for every cell, so a cell whose slot is false never keeps
                // the alarm image from another cell.
                View view = getLayoutInflater().inflate(
                        R.layout.item_gridview_notifysetting, null);

                ImageView img = (ImageView) view
                        .findViewById(R.id.imageview_item_gridview_notifysetting);

                // Example: position 13 gives i = 13/8 = 1 and j = 13%8 = 5, so the cell shows
                // tableData[1][5].
                final int i = position / 8;
                final int j = position % 8;
                if (tableData[i][j]) {
                    img.setImageResource(R.drawable.me_alarm);
                }
                img.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Toggles the slot and redraws; the checker thread sees the change on its
                        // next pass and updates the spinner title.
                        if (tableData[i][j] == true) {
                            tableData[i][j] = false;
                        } else {
                            tableData[i][j] = true;
                        }
                        mNotifyAdapter.notifyDataSetChanged();
                    }
                });

                return view;
            }
        };
    }

    {
        // Blood pressure rows: each shows the time of the first detail and, unless plan_mode is 0,
        // the weekdays of all details.
        mBloodPressureAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return plans.size();
            }

            @Override
            public Object getItem(int position) {
                return plans.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder;
                if (null == convertView) {
                    convertView = LayoutInflater.from(NotifySettingActivity.this).inflate(R.layout.item_listview_showbp_notifysetting, null);
                    holder = new ViewHolder();
                    holder.txtTime = (TextView) convertView.findViewById(R.id.timepoint_item_lv);
                    holder.txtDay = (TextView) convertView.findViewById(R.id.timeday_item_lv);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                int dayOfWeek = 0;
                StringBuffer sb = new StringBuffer("");
                plan = plans.get(position);
                details.clear();
                // A null plan, template or detail list yields an empty list, and then neither
                // label is set for the row.
                details.addAll(plan != null && plan.plan_template != null && plan.plan_template.details != null ?
                        plan.plan_template.details : new LinkedList<Plan_Detail>());
                if (details.size() > 0) {
                    holder.txtTime.setText(details.get(0).time);
                    // plan_mode 0 shows the every-day label instead of listing days.
                    if (plan.plan_template.plan_mode == 0) {
                        holder.txtDay.setText("每天");
                    } else {
                        Iterator<Plan_Detail> iterator = details.iterator();
                        while (iterator.hasNext()) {
                            Plan_Detail detail = iterator.next();
                            sb.append("周");
                            // Example: day_week values 1 and 3 give 周一、周三. A null day_week is read
                            // as 0, and a value outside 0 to 6 leaves just 周.
                            dayOfWeek = detail.day_week == null ? 0 : detail.day_week;
                            String s = getDayOfWeek(dayOfWeek);
                            if (!"".equals(s))
                                sb.append(s);
                            if (iterator.hasNext())
                                sb.append("、");
                        }
                        holder.txtDay.setText(sb.toString());
                    }
                }

                return convertView;
            }
        };
    }

    // Checks that the set time points (negative = unset) are strictly increasing
    private boolean isTimeSeriesOk() {
        // Trace for {420, -1, 1080, 1320}: from i=0 the unset index 1 is skipped to j=2 and 420 <
        // 1080 holds; then 1080 < 1320; at i=3 there is no later entry, so the result is true.
        // {720, 600, ...} fails at the first pair. A negative entry 0 stops the loop at once and
        // returns true.
        for (int i = 0; i < timePoints.length; ) {
            if (timePoints[i] < 0)
                break;
            if (i + 1 >= timePoints.length)
                break;
            int j = i + 1;
            // Unset entries between two set ones are skipped.
            while (j < timePoints.length && timePoints[j] < 0)
                j++;
            if (j == timePoints.length)
                break;
            if (timePoints[i] >= timePoints[j])
                return false;
            i = j;
        }
        return true;
    }

    /**
     * Routes the category rows. Glucose, medicine and insulin open one shared screen with a type
     * extra; the other rows open their own screens; an unknown id falls back to glucose.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.notify_setting_xuetang:
                    gotoNotifySetting("BloodGlucose");
                    break;
                case R.id.notify_setting_medicine:
                    gotoNotifySetting("Medicine");
                    break;
                case R.id.notify_setting_xueya:
                    Intent intent = new Intent(NotifySettingActivity.this, TreatmentItemActivity.class);
                    startActivity(intent);
                    break;
                case R.id.notify_setting_insulin:
                    gotoNotifySetting("Insulin");
                    break;
                case R.id.act_notify_setting_set_daily_schedule:
                    intent = new Intent(NotifySettingActivity.this, SettingMealTimeActivity.class);
                    startActivity(intent);
                    break;
                case R.id.notify_my_medicine:
                    intent = new Intent(NotifySettingActivity.this, MyMedicineActivity.class);
                    startActivity(intent);
                    break;
                default:
                    gotoNotifySetting("BloodGlucose");
                    break;
            }

        }
    };

    /**
     * The three categories share one target activity and differ only in the type extra string.
     */
    private void gotoNotifySetting(String type) {
        Intent intent = new Intent(NotifySettingActivity.this,
                XuetangNotifySettingActivity.class);
        intent.putExtra("type", type);
        startActivity(intent);
    }

    /**
     * Maps 0 to 6 to one weekday character; any other value gives an empty string, which the
     * caller skips.
     */
    private String getDayOfWeek(int dayOfWeek) {
        String s = "";
        switch (dayOfWeek) {
            case 0:
                s = "日";
                break;
            case 1:
                s = "一";
                break;
            case 2:
                s = "二";
                break;
            case 3:
                s = "三";
                break;
            case 4:
                s = "四";
                break;
            case 5:
                s = "五";
                break;
            case 6:
                s = "六";
                break;
        }
        return s;
    }

    @Override
    public void onPlansChanged() {
        plans = AlarmUtil.getPlansOfType(this, "BloodPressure");
        mBloodPressureAdapter.notifyDataSetChanged();
        synchronized (mPlanMatrixes) {
            initDocPlan();
            initRunningDiabeteData();
        }
    }

    @Override
    protected void onStart() {
        Log.d(getClass().getName(), "onStart()");
        super.onStart();
        onPlansChanged();
    }

    private Dialog dialog;

    /**
     * Starts the chosen default or doctor plan. A default plan (planPosition below 4) gets a new
     * Plan_Whole row with a new duid that shares the template; a doctor plan reuses its own row.
     * The branch depends on the planPosition field, not on the plan argument. The start is
     * midnight today, alarms are started, the row is updated, and an upload record (92 for
     * defaults, 921 otherwise) is queued before the upload service starts.
     */
    public void openDocOrUserDefaultBloodSugarPlan(Plan_Whole plan,
                                                   final Context context) {
        if (planPosition < USERDEFAULTNUM) {
            Plan_Whole planWhole = new Plan_Whole();
            planWhole.uid = DuidUtil.getDuid();
            planWhole.patient_uid = Config.getUid();
            planWhole.plan = plan.plan;
            planWhole.plan_template = plan.plan_template;
            planWhole.cycle_count = -1;
            planWhole.cycle_type = 2;
            planWhole.interval = 1;
            planWhole.execute_type = 0;
            planWhole.execute_type = 0;
            try {
                Config.getDatabaseHelper(NotifySettingActivity.this).getPlanWholeDao()
                        .createOrUpdate(planWhole);
            } catch (SQLException e) {
                Log.d("plan", "更新数据库错误");
                e.printStackTrace();
            }
            plan = planWhole;
        }
        // Set again here because a doctor plan arrives with its stored execute_type, for example 2
        // after it was closed.
        plan.execute_type = 0;
        // Zeroing the fields below the day gives 00:00:00.000 of today, whatever the current time.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        plan.setStart_time_long(cal.getTimeInMillis());
        AlarmUtil.startPlanWhole(plan, context);
        try {
            // An update is enough: a default row was created above and a doctor row already
            // exists.
            Config.getDatabaseHelper(context).getPlanWholeDao().update(plan);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        DataUploadRecord up = new DataUploadRecord();
        up.duid = plan.uid;
        if (planPosition < USERDEFAULTNUM)
            up.type = 92;
        else
            up.type = 921;
        up.uid = Config.getUid();
        try {
            Config.getDatabaseHelper(context).getDataUploadRecordDao()
                    .createOrUpdate(up);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        DataExchangeUtil.startUploadDataCenterService();
        return;
    }

    /**
     * Marks a running plan as stopped and queues that change for upload. Templates of plan_type 0
     * or 3, the types initDocPlan lists as doctor plans, get execute_type 2 and record 931, so
     * initDocPlan's lookup for execute_type 0 or 2 still finds them; other plans get 3 and 93. If
     * the database update throws, stopPlanWhole is not reached.
     */
    public static void closeBloodSugarPlan(Plan_Whole plan, Context context) {
        if (plan.plan_template.plan_type == 0
                || plan.plan_template.plan_type == 3)
            plan.execute_type = 2;
        else
            plan.execute_type = 3;
        try {
            Config.getDatabaseHelper(context).getPlanWholeDao().update(plan);
            AlarmUtil.stopPlanWhole(plan, context);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        DataUploadRecord up = new DataUploadRecord();
        up.duid = plan.uid;
        if (plan.plan_template.plan_type == 0
                || plan.plan_template.plan_type == 3)
            up.type = 931;
        else
            up.type = 93;
        up.uid = Config.getUid();
        try {
            Config.getDatabaseHelper(context).getDataUploadRecordDao()
                    .createOrUpdate(up);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        DataExchangeUtil.startUploadDataCenterService();
    }

    /**
     * Cell-by-cell comparison sized by b1, so b2 must be at least as large. Two 7x8 grids that
     * differ only at [6][7] pass 55 checks and fail at the last one.
     */
    public boolean isPlanEqual(boolean[][] b1, boolean[][] b2) {
        for (int i = 0; i < b1.length; i++) {
            for (int j = 0; j < b1[0].length; j++) {
                if (b1[i][j] != b2[i][j])
                    return false;
            }
        }
        return true;
    }

    /**
     * The single running glucose plan found by initRunningDiabeteData, or null when none was
     * found; saveAndFinish compares the grid against it.
     */
    private Plan_Whole diabetePlan;

    @Override
    public void onBackPressed() {
        try {
            Collection<TimePoint> tps = Config.getDatabaseHelper(NotifySettingActivity.this).getTimePointDao().queryForEq("uid", Config.getUid());
            for (TimePoint tp: tps)
                Log.d("TimePoint", new Gson().toJson(tp));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        saveAndFinish();
    }

    /**
     * Picks the plan to start: a listed entry that has a stored Plan_Whole, or else a plan built
     * from the grid. A confirmation is shown only when something would change: no running plan and
     * a non-empty new plan, or a running plan whose matrix differs from the grid. Otherwise the
     * screen just finishes; an unchanged running plan, for example, closes without a dialog.
     */
    private void saveAndFinish() {
        final Plan_Whole whole;
        // The custom slot (last index) always uses the grid, even when mPlanWholes holds the
        // running plan at that index.
        if (planPosition < mPlanMatrixes.size() - 1 && mPlanWholes.get(planPosition) != null) {
            whole = mPlanWholes.get(planPosition);
        } else {
            whole = AlarmUtil.getPlanFromBitMatrix(tableData);
        }
        if ((diabetePlan == null && whole.plan_template.details.size() > 0)
                || (diabetePlan != null && !isPlanEqual(tableData,
                AlarmUtil.getPlanMatrix(diabetePlan.plan_template)))) {
            dialog = UiHelper
                    .showSavePlanDialog(NotifySettingActivity.this,
                            "确定要修改测量血糖计划吗？",
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // The running plan is closed first; the new plan is then
                                    // started from the listed entry or built from the grid.
                                    if (diabetePlan != null)
                                        closeBloodSugarPlan(diabetePlan,
                                                NotifySettingActivity.this);
                                    Log.d(getClass().getName(), planPosition
                                            + " ; " + mPlanWholes.size());
                                    if (planPosition < mPlanMatrixes.size() - 1 && mPlanWholes.get(planPosition) != null) {
                                        openDocOrUserDefaultBloodSugarPlan(
                                                mPlanWholes.get(planPosition),
                                                NotifySettingActivity.this);
                                        Log.d(getClass().getName(),
                                                "和已知计划相同："
                                                        + new Gson().toJson(mPlanWholes
                                                        .get(planPosition)));
                                    } else if (whole.plan_template.details.size() > 0) {
                                        Log.d(getClass().getName(),
                                                "和已知计划不同："
                                                        + new Gson().toJson(whole));
                                        Calendar cal = Calendar.getInstance();
                                        cal.set(Calendar.HOUR_OF_DAY, 0);
                                        cal.set(Calendar.MINUTE, 0);
                                        cal.set(Calendar.SECOND, 0);
                                        cal.set(Calendar.MILLISECOND, 0);
                                        whole.setStart_time_long(cal.getTimeInMillis());
                                        whole.execute_type = 0;
                                        AlarmUtil.savePlanToDB(whole, NotifySettingActivity.this);
                                        AlarmUtil.startPlanWhole(whole, NotifySettingActivity.this);
                                        try {
                                            DataUploadRecord up = new DataUploadRecord();
                                            // Two upload records: one for the new template (91)
                                            // and one for the new Plan_Whole (92).
                                            up.duid = whole.plan_template.uid;
                                            up.type = 91;
                                            up.uid = Config.getUid();
                                            Config.getDatabaseHelper(NotifySettingActivity.this).getDataUploadRecordDao().createOrUpdate(up);
                                            up = new DataUploadRecord();
                                            up.duid = whole.uid;
                                            up.type = 92;
                                            up.uid = Config.getUid();
                                            Config.getDatabaseHelper(NotifySettingActivity.this).getDataUploadRecordDao().createOrUpdate(up);
                                        } catch (SQLException e) {
                                            e.printStackTrace();
                                        }
                                        DataExchangeUtil
                                                .startUploadDataCenterService();
                                    }
                                    // Dismissal and finish happen only in the confirm handler.
                                    dialog.dismiss();
                                    finish();
                                }
                            });
        } else {
            finish();
        }
    }
}
