/*
 * Lets the user build an oral-medicine or insulin reminder plan, chosen by the intent's "type"
 * extra, and saves it as a new plan. onCreate loads the matching medicine names from the database,
 * then wires up the day check boxes, the dose list, the time picker and the done button. The day
 * boxes fill workingWeekChosen, the picker fills workingTime, and the add dialog and list rows
 * edit medicineDoses. These three pieces of state are read together only when done is tapped. If
 * they form a valid plan, getPlanFinally turns them into a Plan_Whole, which AlarmUtil saves and
 * schedules before two upload records are written and the upload service is started.
 */
package com.elvarix.act;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.db.DataUploadRecord;
import com.elvarix.model.db.Medicine;
import com.elvarix.model.db.MedicineDose;
import com.elvarix.model.db.Plan_Detail;
import com.elvarix.model.db.Plan_Template;
import com.elvarix.model.db.Plan_Whole;
import com.elvarix.utils.AlarmUtil;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.DuidUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class MedicineNotifySettingEditActivity extends BaseActivity {
    public static final boolean ADD = true;
    public static final boolean EDIT = false;

    /**
     * The boxes run Sunday through Saturday and then the everyday box, so indices 0 to 6 line up
     * with workingWeekChosen and become Plan_Detail.day_week, and index 7 is the everyday box.
     */
    private static int[] checkbox_days_ids = {
            R.id.cb_Sunday,
            R.id.cb_Monday,
            R.id.cb_Tuesday,
            R.id.cb_Wednesday,
            R.id.cb_Thursday,
            R.id.cb_Friday,
            R.id.cb_Saturday,
            R.id.cb_everyday
    };

    /**
     * Intent extra key. Its value must be "Medicine" or "Insulin" to get a unit, a title and a
     * matching medicine query.
     */
    public static final String type_tag = "type";
    private String type = "Medicine";
    private List<Medicine> medicineList = new LinkedList<>();
    private List<String> medicines = new LinkedList<>();
    /**
     * Holds the seven day boxes plus the everyday box at index 7, filled in initWidgets in
     * checkbox_days_ids order.
     */
    private CheckBox[] weekCheckBoxs = new CheckBox[8];
    /**
     * These are the rows of medicineAdapter, and getPlanFinally hands them to each Plan_Detail
     * through MedicineDose.getMedicineDoseListCopy.
     */
    private List<MedicineDose> medicineDoses = new LinkedList<>();//本次计划的服药服药剂量
    /**
     * Mirrors the seven day boxes and is rebuilt by onCheckedChangeListener2 on every box change.
     * At least one true entry is needed before done accepts the plan.
     */
    private boolean[] workingWeekChosen = new boolean[7];
    /**
     * Null until the time picker returns, then "HH:mm". While it is null, done rejects the plan.
     */
    private String workingTime;
    private int blue;
    private int gray;
    /**
     * Unit label shown on every dose row, set in initData from type.
     */
    private String unitString;
    private String[] weeks;
    /**
     * Holds the last plan built by the done button.
     */
    Plan_Whole plan;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZionApplication.initStatusBar(this);
        setContentView(R.layout.act_notify_setting_edit);
        // initData must run first, because initHeader and initWidgets switch on type and the
        // adapter reads unitString, and both are set there.
        initData();
        initHeader();
        initWidgets();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing both windows here keeps the progress dialog or the picker popup from
        // outliving the activity.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }

    private void initData() {
        blue = getResources().getColor(R.color.text_blue);
        gray = getResources().getColor(R.color.text_grey);
        weeks = getResources().getStringArray(R.array.week);
        // A missing extra leaves type null, and switching on a null string throws
        // NullPointerException. An unknown value keeps t at 0 and leaves unitString null.
        type = getIntent().getStringExtra(type_tag);
        int t = 0;
        switch (type){
            case "Medicine":
                t = 0;
                unitString = "mg";
                break;
            case "Insulin":
                t = 1;
                unitString = "U";
                break;
        }
        try {
            // Equality query on the medicine type column, using the code mapped by the switch
            // above: 0 for "Medicine", 1 for "Insulin".
            medicineList = Config.getDatabaseHelper(this).getMedicineDao().queryForEq("type", t);
            Log.d("plan","药品个数 "+medicineList.size());
            for(Medicine medicine:medicineList){
                // Null rows are skipped, so medicines can be shorter than medicineList.
                if(medicine!=null){
                    medicines.add(medicine.name);
                }
            }
        } catch (SQLException e) {
            // A failed query is only logged, and both lists stay empty, so the add dialog has
            // nothing to offer.
            e.printStackTrace();
        }
        Log.d("plan","药品个数"+ medicines.size());
    }

    private ProgressDialog mProgressDialog;
    private View mAddView;
    private TextView mAddTitleView;
    private View mAddAreaView;
    private View mTimeLineView;
    private TextView mTimeView;
    private Button mDoneView;
    private Button mCancelView;
    private ListView mMediListView;
    private PopupWindow popup;

    private void initHeader() {
        String title = "服药详细设置";
        // Any unknown type keeps the oral-medicine title.
        switch (type) {
            case "Medicine":
                title = "服药详细设置";
                break;
            case "Insulin":
                title = "胰岛素详细设置";
                break;
        }
        setHeaderTitle(title);
        showLeftButton("返回", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initWidgets() {
        mMediListView = (ListView) findViewById(R.id.act_notify_setting_edit_add_list);
        mAddView = findViewById(R.id.act_notify_setting_edit_add_line);
        mAddTitleView = (TextView) findViewById(R.id.act_notify_setting_edit_add);
        mAddAreaView = findViewById(R.id.act_notify_setting_edit_addArea_line);
        mTimeLineView = findViewById(R.id.act_notify_setting_edit_time_line);
        mTimeView = (TextView) findViewById(R.id.act_notify_setting_edit_time);
        mDoneView = (Button) findViewById(R.id.act_notify_setting_edit_done);
        mCancelView = (Button) findViewById(R.id.act_notify_setting_edit_cancel);

        // Every one of the eight boxes gets onCheckedChangeListener2, which keeps
        // workingWeekChosen and the everyday box in step.
        for (int i = 0; i < weekCheckBoxs.length; i++) {
            weekCheckBoxs[i] = (CheckBox) findViewById(checkbox_days_ids[i]);
            weekCheckBoxs[i].setOnCheckedChangeListener(onCheckedChangeListener2);
        }
        mAddAreaView.setVisibility(View.VISIBLE);
        mAddView.setVisibility(View.VISIBLE);
        switch (type) {
            case "Medicine":
                mAddTitleView.setText("添加药品");
                break;
            case "Insulin":
                mAddTitleView.setText("添加胰岛素");
                break;
        }

        // The adapter reads medicineDoses directly, so each change to that list must be followed
        // by notifyDataSetChanged.
        mMediListView.setAdapter(medicineAdapter);
        mAddView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("plan", "选择药品");
                // Offers only names not yet in the plan: it copies all names and removes one
                // occurrence of each name already added. For example, names [A, B, C] with A
                // already added leaves [B, C].
                List<String> tempMeds = new ArrayList<>();
                tempMeds.addAll(medicines);
                for (int i = 0; i < medicineDoses.size(); i++) {
                    String mdName = medicineDoses.get(i).name;
                    tempMeds.remove(mdName);
                }

                UiHelper.showMultipleCheckDialog(MedicineNotifySettingEditActivity.this, "请选择", tempMeds, new UiHelper.DialogCallback() {
                    @Override
                    public void onDialogDone(Object[] result) {
                        Log.d("plan", "点击确定");
                        // result[1] holds the picked names as a String[]. Each name becomes a new
                        // dose with a starting amount set by type, and the list is refreshed once
                        // after all are added.
                        String[] selectOptions = (String[]) result[1];
                        for (int i = 0; i < selectOptions.length; i++) {
                            MedicineDose md = new MedicineDose();
                            md.name = selectOptions[i];
                            // The match ignores case, and every other type, insulin included,
                            // starts at 5.
                            if ("Medicine".equalsIgnoreCase(type)) {
                                md.amount = 20f;// 口服药初始值20mg
                            } else {//胰岛素
                                md.amount = 5f;// 胰岛素初始值5u
                            }
                            medicineDoses.add(md);
                        }
                        ((BaseAdapter) mMediListView.getAdapter()).notifyDataSetChanged();
                    }
                });
            }
        });
        mTimeLineView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is kept in a field so onDestroy can dismiss it. workingTime, which is
                // null on first use, is passed as the picker's starting value.
                popup = UiHelper.showTimePickerLikeIos(MedicineNotifySettingEditActivity.this, mTimeView, workingTime, new UiHelper.DialogCallback() {
                    @Override
                    public void onDialogDone(Object[] result) {
                        // result[0] is the hour and result[1] the minute, both zero-padded: 8 and
                        // 5 give "08:05".
                        workingTime = String.format("%02d:%02d", (Integer) result[0], (Integer) result[1]);
                        mTimeView.setText(workingTime);
                    }
                });
            }
        });
        mDoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The plan is valid only if at least one day is chosen, a time is set and
                // isMedicineDoseValid passes. Any miss shows the same toast.
                boolean isPlanValid = false;
                boolean[] t = new boolean[7];
                for (int i = 0; i < t.length; i++) {
                    t[i] = workingWeekChosen[i];
                    // ORs across the seven flags, so any single checked day makes this true.
                    isPlanValid = isPlanValid | workingWeekChosen[i];
                }

                if (workingTime == null) {
                    isPlanValid = false;
                }

                if (!isMedicineDoseValid(medicineDoses)) {
                    isPlanValid = false;
                }

                if (isPlanValid) {
                    plan = getPlanFinally();
                    Log.d("plan", new Gson().toJson(plan));
                    plan.execute_type = 0;
                    //无论增加还是修改，这个plan都要立刻生效
                    Calendar cal = Calendar.getInstance();
                    // Resets the start to today's local midnight, the same value getPlanFinally
                    // already set, before the plan is saved.
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    plan.setStart_time_long(cal.getTimeInMillis());
                    // Saving comes before starting the alarms. The button is then disabled so a
                    // second tap cannot save and schedule the plan again before finish closes the
                    // activity.
                    AlarmUtil.savePlanToDB(plan, MedicineNotifySettingEditActivity.this);
                    AlarmUtil.startPlanWhole(plan, MedicineNotifySettingEditActivity.this);
                    mDoneView.setEnabled(false);
                    // Two upload records are queued, one keyed by the template uid and one by the
                    // plan uid. A failed write is only logged, and the flow still goes on to the
                    // upload service and finish.
                    DataUploadRecord up = new DataUploadRecord();
                    up.duid = plan.plan_template.uid;
                    up.type = 91;
                    up.uid = Config.getUid();
                    try {
                        Config.getDatabaseHelper(MedicineNotifySettingEditActivity.this).getDataUploadRecordDao().createOrUpdate(up);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    DataUploadRecord up1 = new DataUploadRecord();
                    up1.duid = plan.uid;
                    up1.type = 92;
                    up1.uid = Config.getUid();
                    try {
                        Config.getDatabaseHelper(MedicineNotifySettingEditActivity.this).getDataUploadRecordDao().createOrUpdate(up1);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    // Started only after both records have been written.
                    DataExchangeUtil.startUploadDataCenterService();
                    finish();
                } else {
                    UiHelper.toast(MedicineNotifySettingEditActivity.this, "请补充完整计划！");
                }
            }

        });
        mCancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    /**
     * Shows one row per entry of medicineDoses and uses the position as the item id.
     */
    BaseAdapter medicineAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return medicineDoses.size();
        }

        @Override
        public Object getItem(int position) {
            return medicineDoses.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final MedicineDose md = medicineDoses.get(position);
            // Rows are recycled, so every text and listener below is set again on each call to
            // match the dose now at this position.
            if (null == convertView) {
                convertView = View.inflate(MedicineNotifySettingEditActivity.this, R.layout.item_list_medicine_dose, null);
            }
            TextView mNameView = (TextView) convertView.findViewById(R.id.item_list_medicine_dose_med_name);
            View mDelView = (View) convertView.findViewById(R.id.item_list_medicine_delete);
            View mSubView = (View) convertView.findViewById(R.id.item_list_medicine_dose_sub);
            View mAddView = (View) convertView.findViewById(R.id.item_list_medicine_dose_add);
            final TextView mAmountView = (TextView) convertView.findViewById(R.id.item_list_medicine_dose_edit);
            TextView mUnitView = (TextView) convertView.findViewById(R.id.item_list_medicine_dose_med_unit);
            mUnitView.setText(unitString);

            mNameView.setText(md.name);
            // A typed amount goes into the dose shown now.
            UiHelper.watchTypedNumber(mAmountView, new UiHelper.DialogCallback() {
                public void onDialogDone(Object[] result) {
                    md.amount = (Float) result[0];
                }
            });
            // Shows the float's string form, so a starting amount of 20f appears as "20.0".
            mAmountView.setText(md.amount+"");
            mSubView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Minus steps down by 0.5 only while the amount is above 0: 20.0 becomes 19.5.
                    // At 0 or below, a toast is shown instead and the amount is left as it is.
                    if (md.amount <= 0) {
                        UiHelper.toast(MedicineNotifySettingEditActivity.this, "剂量为0");
                    } else {
                        md.amount = (float) (md.amount - 0.5);
                        mAmountView.setText(md.amount + "");
                    }
                }
            });

            mAddView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Plus steps up by 0.5 with no upper bound: 19.5 becomes 20.0.
                    md.amount = (float) (md.amount + 0.5);
                    mAmountView.setText(md.amount + "");
                }
            });

            mDelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes this exact dose object and refreshes the list. Its name then shows
                    // up again in the add dialog.
                    medicineDoses.remove(md);
                    notifyDataSetChanged();
                }
            });
            return convertView;
        }

    };
    CompoundButton.OnCheckedChangeListener onCheckedChangeListener2 = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Toggling the everyday box pushes its state to all seven day boxes. Each setChecked
            // call there runs this listener again for that day.
            if (buttonView.getId() == R.id.cb_everyday) {
                // Unchecking clears the days only while all seven are checked, not when one day was
                // just unchecked.
                boolean allDaysChecked = true;
                // The loop stops before index 7, so only the seven day boxes are read.
                for (int i = 0; i < weekCheckBoxs.length - 1; i++) {
                    allDaysChecked &= weekCheckBoxs[i].isChecked();
                }
                if (isChecked || allDaysChecked) {
                    for (int i = 0; i < weekCheckBoxs.length - 1; i++) {
                        weekCheckBoxs[i].setChecked(isChecked);
                    }
                }
            }
            // Runs after any change. For example, six checked days give checkedNum 6 and uncheck
            // the everyday box, while all seven check it. setChecked fires no event when the state
            // already matches, so the nested calls stop.
            int checkedNum = 0;
            for (int i = 0; i < workingWeekChosen.length; i++) {
                workingWeekChosen[i] = weekCheckBoxs[i].isChecked();
                if (workingWeekChosen[i]) {
                    checkedNum++;
                }
            }
            weekCheckBoxs[7].setChecked(checkedNum == 7);
            // Colours the box that changed: blue when checked, grey otherwise. Day boxes changed
            // through the everyday box are coloured by their own nested calls.
            buttonView.setTextColor(isChecked ? blue : gray);
        }
    };

    /**
     * Reuses a single ProgressDialog. The first show creates it through UiHelper, and later calls
     * show or cancel that same instance.
     */
    private void showProgressDialog(boolean show) {
        if (show) {
            if (mProgressDialog != null) {
                mProgressDialog.show();
            } else {
                mProgressDialog = UiHelper.showProgressDialog(this, "处理中", false);
            }
        } else {
            if (mProgressDialog != null) {
                mProgressDialog.cancel();
            }
        }
    }

    /**
     * Returns false for an empty list or for any dose at 0 or below. For example, [20.0, 0.0]
     * fails and [20.0, 5.0] passes.
     */
    private boolean isMedicineDoseValid(List<MedicineDose> mds) {
        boolean b = false;
        if (mds.size() <= 0) {
            return b;
        }

        for (MedicineDose md : mds) {
            if (md.amount <= 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Works per box id. Checking a day sets its flag and calls checkWeek, and checking everyday
     * checks all seven days. Unchecking any box clears its flag and the everyday box, and
     * unchecking everyday clears all seven days.
     */
    CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int color = 0;
            if (isChecked) {
                color = getResources().getColor(R.color.text_blue);
                switch (buttonView.getId()) {
                    case R.id.cb_Sunday:
                        workingWeekChosen[0] = true;
                        checkWeek();
                        break;
                    case R.id.cb_Monday:
                        workingWeekChosen[1] = true;
                        checkWeek();
                        break;
                    case R.id.cb_Tuesday:
                        workingWeekChosen[2] = true;
                        checkWeek();
                        break;
                    case R.id.cb_Wednesday:
                        workingWeekChosen[3] = true;
                        checkWeek();
                        break;
                    case R.id.cb_Thursday:
                        workingWeekChosen[4] = true;
                        checkWeek();
                        break;
                    case R.id.cb_Friday:
                        workingWeekChosen[5] = true;
                        checkWeek();
                        break;
                    case R.id.cb_Saturday:
                        workingWeekChosen[6] = true;
                        checkWeek();
                        break;
                    case R.id.cb_everyday:
                        for (int i = 0; i < weekCheckBoxs.length - 1; i++) {
                            weekCheckBoxs[i].setChecked(true);
                        }
                        break;
                }
            } else {
                color = getResources().getColor(R.color.text_grey);
                weekCheckBoxs[7].setChecked(false);
                switch (buttonView.getId()) {
                    case R.id.cb_Sunday:
                        workingWeekChosen[0] = false;
                        break;
                    case R.id.cb_Monday:
                        workingWeekChosen[1] = false;
                        break;
                    case R.id.cb_Tuesday:
                        workingWeekChosen[2] = false;
                        break;
                    case R.id.cb_Wednesday:
                        workingWeekChosen[3] = false;
                        break;
                    case R.id.cb_Thursday:
                        workingWeekChosen[4] = false;
                        break;
                    case R.id.cb_Friday:
                        workingWeekChosen[5] = false;
                        break;
                    case R.id.cb_Saturday:
                        workingWeekChosen[6] = false;
                        break;
                    case R.id.cb_everyday:
                        for (int i = 0; i < 7; i++) {
                            weekCheckBoxs[i].setChecked(false);
                        }
                        break;
                }
            }
            buttonView.setTextColor(color);
        }
    };

    /**
     * Checks the everyday box only when all seven flags are set, and unchecks it otherwise.
     */
    private void checkWeek() {
        boolean isEveryDay = true;
        for (int i = 0; i < workingWeekChosen.length; i++) {
            isEveryDay = isEveryDay & workingWeekChosen[i];
        }
        if (isEveryDay) {
            weekCheckBoxs[7].setChecked(true);
        } else {
            weekCheckBoxs[7].setChecked(false);
        }
    }

    /**
     * Builds a new Plan_Whole and Plan_Template, each with a fresh uid from DuidUtil, linked
     * through the template uid in plan.plan and in each detail. Nothing is saved here; the done
     * button saves the result.
     */
    private Plan_Whole getPlanFinally() {
        Plan_Whole plan = new Plan_Whole();
        plan.cycle_type = 2;
        plan.cycle_count = -1;
        plan.uid = DuidUtil.getDuid();
        plan.patient_uid = Config.getUid();

        plan.interval = 1;
        Calendar start_time = Calendar.getInstance();
        start_time.set(Calendar.HOUR_OF_DAY, 0);
        start_time.set(Calendar.MINUTE, 0);
        start_time.set(Calendar.SECOND, 0);
        start_time.set(Calendar.MILLISECOND, 0);
        plan.setStart_time_long(start_time.getTimeInMillis());
        Plan_Template plan_template = new Plan_Template();
        plan_template.uid = DuidUtil.getDuid();
        plan_template.is_delete = 1;
        plan_template.patient_uid = Config.getUid();
        plan_template.plan_mode = 1;
        Calendar cal = Calendar.getInstance();
        String t = "服药计划";
        switch (type) {
            case "Medicine":
                t = "服药计划";
                break;
            case "Insulin":
                t = "胰岛素计划";
                break;
        }
        // The title joins the prefix, the type's plan name and the time, for example
        // "个人模板：服药计划08:30" for oral medicine at 08:30. The remark repeats it.
        plan_template.plan_title = "个人模板：" + t + workingTime;
        plan_template.plan_type = 2;
        plan_template.remark = plan_template.plan_title;
        plan.plan_template = plan_template;
        plan.plan = plan_template.uid;
        List<Plan_Detail> details = new LinkedList<Plan_Detail>();

        //将选中的星期创建相应的plan detail
        int numOfWeek = 0;
        // Counts the chosen days to decide between per-day details and a single detail.
        for (int i = 0; i < workingWeekChosen.length; i++) {
            if (workingWeekChosen[i])
                numOfWeek++;
        }
        // With fewer than seven days, one detail is made per checked day, with day_week set to
        // that day's index. For example, Monday and Wednesday give two details with day_week 1 and
        // 3. All details share the time and each takes a list from getMedicineDoseListCopy.
        if (numOfWeek < 7) {
            for (int i = 0; i < workingWeekChosen.length; i++) {
                if (!workingWeekChosen[i]) continue;
                Plan_Detail detail = new Plan_Detail();
                detail.day_week = i;
                detail.plan = plan_template.uid;
                detail.uid = DuidUtil.getDuid();
                detail.plan_template = plan_template;
                detail.types = type;
                detail.daily_schedule = 0;
                detail.time = workingTime;

                detail.medicines = MedicineDose.getMedicineDoseListCopy(medicineDoses);
                details.add(detail);
            }
        } else {//每天都选中时只创建一条不分星期的plan detail
            // plan_mode changes from 1 to 0, and day_week is left unset on the single detail.
            plan_template.plan_mode = 0;

            Plan_Detail detail = new Plan_Detail();
            detail.plan = plan_template.uid;
            detail.uid = DuidUtil.getDuid();
            detail.plan_template = plan_template;
            detail.types = type;
            detail.daily_schedule = 0;
            detail.time = workingTime;
            detail.medicines = MedicineDose.getMedicineDoseListCopy(medicineDoses);
            details.add(detail);
        }
        // The details reach the saver only through the template, which the plan carries.
        plan_template.details = details;
        return plan;
    }





}
