/*
 * Lets the user create, replace or end a weekly blood-pressure measuring reminder by choosing a
 * time and weekdays. The day checkboxes feed workingWeekChosen through their listener, and the
 * time picker sets workingTime; saveBloodPressurePlan checks both, builds a fresh plan through
 * getPlanFinally, stores it, schedules its alarms with AlarmUtil and writes upload records before
 * starting the upload service. When a plan uid arrives under the "BloodPressure" extra, the stored
 * plan is loaded into the widgets; saving then ends that plan before the new one is stored, and
 * the delete button ends it without a replacement. initWidgets must run before initData, because
 * loading a plan ticks checkboxes and sets the time view.
 */
package com.elvarix.act;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.act.widget.pickerview.TimePopupWindow;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.db.DataUploadRecord;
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

public class XueyaNotifySettingEditActivity extends BaseActivity {
    private View mAddView;
    private View mAddAreaView;
    private View mTimeLineView;
    private TextView mTimeView;
    /**
     * Text colours for checked and unchecked day labels, loaded in initData and applied by the
     * checkbox listener.
     */
    private int blue;
    private int gray;
    private Button mDoneView;
    private Button mCancelView;
    private Button mDeleteView;

    Plan_Whole plan;

    /**
     * Set whenever a uid extra is present, even if the query then fails or finds nothing.
     */
    boolean isOldPlan = false;

    private TimePopupWindow popup;

    private ProgressDialog mProgressDialog;
    /**
     * Time as "HH:mm"; stays null until a time is picked or loaded, which blocks saving.
     */
    private String workingTime;
    /**
     * Copy of the loaded plan's details, used only to restore the checkboxes and time.
     */
    private List<Plan_Detail> details = new ArrayList<>();
    private String[] weeks;

    public static final boolean EDIT = false;
    public static final boolean ADD = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZionApplication.initStatusBar(this);
        setContentView(R.layout.act_notify_setting_edit);
        initHeader();
        initWidgets();
        initData();

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Open dialogs and popups are dismissed so they do not outlive the activity's window.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }

    private void initData() {
        weeks = getResources().getStringArray(R.array.week);
        blue = getResources().getColor(R.color.text_blue);
        gray = getResources().getColor(R.color.text_grey);
        // The extra named "BloodPressure" carries the uid of an existing plan to edit.
        String uid = getIntent().getStringExtra("BloodPressure");
        if (uid != null) {
            try {
                isOldPlan = true;
                plan = Config.getDatabaseHelper(this).getPlanWholeDao().queryForId(uid);
                setWidgetValue();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    private void setWidgetValue() {
        details.clear();
        details.addAll(plan != null && plan.plan_template != null && plan.plan_template.details != null ? plan.plan_template.details : new LinkedList<Plan_Detail>());

        // For mode 0 only the every-day box (index 7) is ticked; its listener then ticks all seven
        // day boxes, and each of those calls refreshes workingWeekChosen.
        if (plan.plan_template.plan_mode == 0) {
            weekCheckBoxs[weekCheckBoxs.length - 1].setChecked(true);

        }
        else {
            for (Plan_Detail detail1 : details) {
                // A detail with a null day_week is treated as Sunday, index 0.
                weekCheckBoxs[detail1.day_week == null ? 0 : detail1.day_week].setChecked(true);
            }
        }
        // Every detail of one plan gets the same time in getPlanFinally, so the first one is
        // enough.
        workingTime = details.get(0).time;
        mTimeView.setText(workingTime);
        // An existing plan offers delete instead of cancel.
        mCancelView.setVisibility(View.GONE);
        mDeleteView.setVisibility(View.VISIBLE);
    }

    private void initHeader() {
        setHeaderTitle("血压详细设置");
        showLeftButton("返回", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    private void initWidgets() {
        mAddView = findViewById(R.id.act_notify_setting_edit_add_line);
        mAddAreaView = findViewById(R.id.act_notify_setting_edit_addArea_line);
        mTimeLineView = findViewById(R.id.act_notify_setting_edit_time_line);
        mTimeView = (TextView) findViewById(R.id.act_notify_setting_edit_time);
        mDoneView = (Button) findViewById(R.id.act_notify_setting_edit_done);
        mCancelView = (Button) findViewById(R.id.act_notify_setting_edit_cancel);
        mDeleteView = (Button) findViewById(R.id.act_notify_setting_edit_delete);


        // Both arrays have eight entries: 0 to 6 are Sunday to Saturday, 7 is every day. The
        // listener is attached here, before initData, so boxes ticked while loading a plan also
        // update workingWeekChosen.
        for (int i = 0; i < weekCheckBoxs.length; i++) {
            weekCheckBoxs[i] = (CheckBox) findViewById(checkbox_days_ids[i]);
            weekCheckBoxs[i].setOnCheckedChangeListener(onCheckedChangeListener2);

        }

        // Shows the day and time area and hides the add row of the shared layout.
        mAddAreaView.setVisibility(View.VISIBLE);
        mAddView.setVisibility(View.GONE);
        mTimeLineView.setOnClickListener(mOnClickListener);

        mDoneView.setOnClickListener(mOnClickListener);
        mCancelView.setOnClickListener(mOnClickListener);
        mDeleteView.setOnClickListener(mOnClickListener);

    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.act_notify_setting_edit_time_line:

                    // The picker opens at workingTime; the callback gives the hour in result[0]
                    // and the minute in result[1].
                    popup = UiHelper.showTimePickerLikeIos(XueyaNotifySettingEditActivity.this, mTimeView, workingTime, new UiHelper.DialogCallback() {
                        @Override
                        public void onDialogDone(Object[] result) {
                            // Example: hour 7 and minute 5 give "07:05".
                            workingTime = String.format("%02d:%02d", (Integer) result[0], (Integer) result[1]);
                            mTimeView.setText(workingTime);
                            mTimeView.setTextColor(getResources().getColor(R.color.border_fankui));
                        }
                    });

                    break;
                case R.id.act_notify_setting_edit_done:

                    saveBloodPressurePlan();
                    break;
                case R.id.act_notify_setting_edit_cancel:
                    finish();
                    break;
                case R.id.act_notify_setting_edit_delete:

                    // The plan is ended and the screen closed only after the user confirms.
                    UiHelper.showDeleteDialog(XueyaNotifySettingEditActivity.this, "确定要删除本条提醒计划吗？", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deletePlan();
                            finish();
                        }
                    });


                    break;

            }


        }
    };

    private void saveBloodPressurePlan() {
        // Saving needs at least one chosen day and a time. Example: Monday only with "08:00"
        // passes, while days with no time picked show the toast.
        boolean isPlanValid = false;
        boolean[] weekChosenCopy = new boolean[7];
        for (int i = 0; i < weekChosenCopy.length; i++) {
            weekChosenCopy[i] = workingWeekChosen[i];

            isPlanValid |= workingWeekChosen[i];
        }
        isPlanValid &= workingTime != null;
        if (isPlanValid) {
            // A replaced plan is not updated in place: the old one is ended and a new plan with
            // fresh uids is stored.
            if (isOldPlan) {
                deletePlan();
            }
            plan = getPlanFinally();
            Log.d("plan",new Gson().toJson(plan));
            // 0 marks an active plan; deletePlan sets 3 when ending one.
            plan.execute_type = 0;

            // Start time is reset to midnight of the current day in the local time zone.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            plan.setStart_time_long(cal.getTimeInMillis());


            // The plan is stored first, then its alarms are scheduled.
            AlarmUtil.savePlanToDB(plan, this);
            AlarmUtil.startPlanWhole(plan, this);

            // Done is disabled so a second tap cannot save again before the screen closes.
            mDoneView.setEnabled(false);
            //上传该提醒模板
            DataUploadRecord up = new DataUploadRecord();
            // Record type 91 is keyed by the template uid, type 92 by the plan uid; deletePlan
            // writes type 93.
            up.duid = plan.plan_template.uid;
            up.type = 91;
            up.uid = Config.getUid();
            try {
                Config.getDatabaseHelper(this).getDataUploadRecordDao().createOrUpdate(up);
            } catch (SQLException e) {
                e.printStackTrace();
            }

            DataUploadRecord up1 = new DataUploadRecord();
            up1.duid = plan.uid;
            up1.type = 92;
            up1.uid = Config.getUid();
            try {
                Config.getDatabaseHelper(this).getDataUploadRecordDao().createOrUpdate(up1);
            } catch (SQLException e) {
                e.printStackTrace();
            }

            // Started only after both records are written, so the service can find them.
            DataExchangeUtil.startUploadDataCenterService();
            finish();
        }
        else {
            UiHelper.toast(this, "请补充完整！");
        }
    }

    private void deletePlan() {
        // Ends the plan: execute_type 3, end time now, row updated, alarms stopped. If the update
        // throws, stopping the alarms is skipped too, since both share one try block.
        plan.execute_type = 3;
        plan.setEnd_time_long(System.currentTimeMillis());
        try {
            Config.getDatabaseHelper(this).getPlanWholeDao().update(plan);
            AlarmUtil.stopPlanWhole(plan, this);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // The type 93 upload record is written even when the update above failed.
        DataUploadRecord up = new DataUploadRecord();
        up.duid = plan.uid;
        up.type = 93;
        up.uid = Config.getUid();
        try {
            Config.getDatabaseHelper(this).getDataUploadRecordDao().createOrUpdate(up);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        DataExchangeUtil.startUploadDataCenterService();
    }

    /**
     * Reuses the existing dialog instead of creating another; hiding cancels it but keeps it for
     * the next show.
     */
    private void showProgressDialog(boolean show) {
        if (show) {
            if (mProgressDialog != null) {
                mProgressDialog.show();
            }
            else {
                mProgressDialog = UiHelper.showProgressDialog(this, "处理中", false);
            }
        }
        else {
            if (mProgressDialog != null) {
                mProgressDialog.cancel();
            }
        }

    }

    /**
     * Order matches checkbox_days_ids: indexes 0 to 6 are Sunday to Saturday, 7 is every day.
     */
    private CheckBox[] weekCheckBoxs = new CheckBox[8];
    private static int[] checkbox_days_ids = {R.id.cb_Sunday, R.id.cb_Monday, R.id.cb_Tuesday, R.id.cb_Wednesday, R.id.cb_Thursday, R.id.cb_Friday, R.id.cb_Saturday, R.id.cb_everyday};
    /**
     * Seven flags mirroring boxes 0 to 6; saving and getPlanFinally read only these, never the
     * boxes.
     */
    private boolean[] workingWeekChosen = new boolean[7];

    CompoundButton.OnCheckedChangeListener onCheckedChangeListener2 = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {


            // Checking every day, or unchecking it while all seven days are checked, sets all seven
            // day boxes to the same state; each of those changes runs this listener again.
            if (buttonView.getId() == R.id.cb_everyday) {
                boolean allDaysChecked = true;
                for (int i = 0; i < weekCheckBoxs.length - 1; i++) {
                    allDaysChecked &= weekCheckBoxs[i].isChecked();
                }
                if (isChecked || allDaysChecked) {
                    for (int i = 0; i < weekCheckBoxs.length - 1; i++) {
                        weekCheckBoxs[i].setChecked(isChecked);
                    }
                }
            }

            // The flags are recounted from the boxes on every call, so nested calls triggered by
            // setChecked still leave them consistent.
            int checkedNum = 0;
            for (int i = 0; i < workingWeekChosen.length; i++) {
                workingWeekChosen[i] = weekCheckBoxs[i].isChecked();
                if (workingWeekChosen[i]) {
                    checkedNum++;
                }
            }
            // CompoundButton calls the listener only on a real state change, so this does not loop
            // when every-day already has this state.
            weekCheckBoxs[7].setChecked(checkedNum == 7);

            buttonView.setTextColor(isChecked ? blue : gray);

        }
    };


    /**
     * Ticks every-day only when all seven flags are set and unticks it otherwise.
     */
    private void checkWeek() {
        boolean isEveryDay = true;
        for (int i = 0; i < workingWeekChosen.length; i++) {
            isEveryDay &= workingWeekChosen[i];
        }
        if (isEveryDay) {
            weekCheckBoxs[7].setChecked(true);

        }
        else {
            weekCheckBoxs[7].setChecked(false);

        }
    }

    /**
     * Maps each box id to its flag index. Ticking a day calls checkWeek, and any untick first
     * clears every-day.
     */
    CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int color;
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
                            weekCheckBoxs[i].setChecked(isChecked);
                        }
                        break;
                }
            }
            else {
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
                            weekCheckBoxs[i].setChecked(isChecked);
                        }
                        break;

                }
            }

            buttonView.setTextColor(color);
        }
    };

    /**
     * Builds a new plan and template with fresh uids from DuidUtil and fixed cycle values,
     * starting at midnight today.
     */
    private Plan_Whole getPlanFinally() {
        Plan_Whole plan = new Plan_Whole();
        plan.cycle_type = 2;
        plan.cycle_count = -1;
        plan.uid = DuidUtil.getDuid();
        plan.patient_uid = Config.getUid();
        plan.interval = 1;
        {
            Calendar start_time = Calendar.getInstance();
            start_time.set(Calendar.HOUR_OF_DAY, 0);
            start_time.set(Calendar.MINUTE, 0);
            start_time.set(Calendar.SECOND, 0);
            start_time.set(Calendar.MILLISECOND, 0);
            plan.setStart_time_long(start_time.getTimeInMillis());
        }

        Plan_Template plan_template = new Plan_Template();
        plan_template.uid = DuidUtil.getDuid();
        plan_template.is_delete = 1;
        plan_template.patient_uid = Config.getUid();
        plan_template.plan_mode = 1;
        {
            Calendar create_time = Calendar.getInstance();

        }
        // The title ends with the chosen time, for example "08:00".
        plan_template.plan_title = "个人模板：测量血压" + workingTime;
        plan_template.plan_type = 2;
        plan_template.remark = "个人模板：测量血压";

        plan.plan_template = plan_template;
        // The plan refers to its template both as an object and by uid.
        plan.plan = plan_template.uid;

        List<Plan_Detail> details = new LinkedList<>();

        int numOfWeek = 0;
        for (int i = 0; i < workingWeekChosen.length; i++) {
            if (workingWeekChosen[i]) {
                numOfWeek++;
            }
        }

        // With fewer than seven days, each chosen day gets its own detail and mode stays 1.
        // Example: Monday and Thursday give two details with day_week 1 and 4.
        if (numOfWeek < 7) {
            for (int i = 0; i < workingWeekChosen.length; i++) {
                if (workingWeekChosen[i]) {
                    Plan_Detail detail = new Plan_Detail();
                    detail.day_week = i;
                    detail.plan = plan_template.uid;
                    detail.uid = DuidUtil.getDuid();
                    detail.plan_template = plan_template;
                    detail.types = "BloodPressure";
                    detail.time = workingTime;

                    details.add(detail);
                }
            }

        }
        else {
            // With all seven days, mode 0 is stored with a single detail whose day_week is never
            // set.
            plan_template.plan_mode = 0;

            Plan_Detail detail = new Plan_Detail();
            detail.plan = plan_template.uid;
            detail.uid = DuidUtil.getDuid();
            detail.plan_template = plan_template;
            detail.types = "BloodPressure";
            detail.time = workingTime;

            details.add(detail);

        }

        // The template holds the new details; saving stores them through AlarmUtil.savePlanToDB.
        plan_template.details = details;

        return plan;
    }

}
