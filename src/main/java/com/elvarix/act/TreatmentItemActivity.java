/*
 * Lets the user create or edit one medicine-taking plan, tied either to a meal slot with a minute
 * offset or to a custom clock time, repeated on chosen weekdays with a list of medicine doses.
 * onCreate runs initData first because the header and widgets depend on the meal number it sets.
 * initWidgets comes next so that listeners are installed before setWidgetValue checks the boxes
 * and radios; those listeners then keep mMeal, mTimeOffset, mTime and mRepeatMode in step with the
 * screen. On submit, getPlanFinally builds a fresh Plan_Whole from that state. An unchanged plan
 * is kept and only its enabled state is switched; a changed plan is stopped and replaced; a new
 * plan is opened, with alarms and uploads going through AlarmUtil and DataExchangeUtil.
 */
package com.elvarix.act;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.db.Medicine;
import com.elvarix.model.db.MedicineDose;
import com.elvarix.model.db.MedicineUseState;
import com.elvarix.model.db.Plan_Detail;
import com.elvarix.model.db.Plan_Template;
import com.elvarix.model.db.Plan_Whole;
import com.elvarix.model.db.TimePoint;
import com.elvarix.utils.AlarmUtil;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.KnowledgeUtil;
import com.elvarix.utils.TimeUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TreatmentItemActivity extends BaseActivity {
    public static final String PLANINCOMING = "plan_passing_in_Treat";
    public static final String MEALINCOMING = "meal_passing_in_Treat";
    /**
     * Index i lines up with mWeekDayCheckIDs[i] and with Plan_Detail.day_week, so Monday plus
     * Wednesday gives the mask 2|8 = 10.
     */
    public static final int[] DAYWEEKMASK = {1,2,4,8,16,32,64}; //周日到周六的位掩码

    private boolean mIsAPlanPassedIn = false;
    private Plan_Whole mPlanWhole;
    /**
     * mMeal can drop to 0 when the custom-time radio is picked, while mOriginMeal keeps the meal
     * the screen was opened for; offsets are always resolved against mOriginMeal.
     */
    private int mMeal, mOriginMeal;
    private String mTime;
    private int mTimeOffset;
    private int mRepeatMode = 0;    //按DAYWEEKMASK组合的星期位掩码
    private boolean mIsDiDongSet = true;

    private TextView mTimeView;

    private RadioButton m0BeforeMealView,m15BeforeMealView, m20BeforeMealView, m30BeforeMealView;
    private RadioButton mCustomTimeView;

    /**
     * The repeat listener relies on index 7 being the "every day" box; DAYWEEKMASK only covers
     * indexes 0 to 6.
     */
    private CheckBox[] mWeekDayChecks = new CheckBox[8];  //7天+每天
    private int[] mWeekDayCheckIDs = new int[]{R.id.cb_Sunday, R.id.cb_Monday, R.id.cb_Tuesday, R.id.cb_Wednesday,
            R.id.cb_Thursday, R.id.cb_Friday, R.id.cb_Saturday, R.id.cb_everyday};

    private LinearLayout mMedicineDoseAreaView;
    private ToggleButton mIsDiDongSetView;
    /**
     * Working list of doses shown as rows. Each row stores its index in its tag, so every removal
     * must be followed by a rebuild through setMedicineDoseViews.
     */
    private List<MedicineDose> mMedicineDoses = new LinkedList<>();

    private List<MedicineDose> mCommonUseMediDoses = new ArrayList<>();

    private LinearLayout mCommonUserMediDoseArea;
    private PopupWindow popup;

    /**
     * Filled on a background thread by initMedicinesFromDb; it is only replaced on the main
     * thread, through handler.
     */
    private List<Medicine> medicines = new LinkedList<>();
    private Map<String, Medicine> mMapFromMedicineBase = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZionApplication.initStatusBar(this);
        setContentView(R.layout.act_treatment_item);
        initData();
        initHeader();
        initWidgets();
        initMedicinesFromDb();
        setWidgetValue();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes a time picker that is still showing, so it does not outlive the activity's
        // window.
        if(popup != null && popup.isShowing()){
            popup.dismiss();
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private Handler handler = new Handler();
    private void initData() {
        // A JSON plan in the Intent means editing; without one, the screen creates a new plan for
        // the meal number passed in.
        String planStr = getIntent().getStringExtra(PLANINCOMING);
        if(planStr != null) {
            mIsAPlanPassedIn = true;
            mPlanWhole = new Gson().fromJson(planStr, Plan_Whole.class);
            mMeal = Plan_Whole.getMealFromPlan(mPlanWhole);
            mOriginMeal = mMeal;
            mTimeOffset= Plan_Whole.getTimeOffset(mPlanWhole);
            // Meal 0 stores its own clock time in the plan; for any other meal the time shown is
            // derived from that meal's time point and the stored offset.
            if(mMeal == 0){
                mTime= Plan_Whole.getTimeOfTreatPlan(mPlanWhole);
            }else{
                mTime= TimePoint.getTimeStringFromOffset(TimePoint.getTimePointString(mMeal), mTimeOffset);
            }
            mRepeatMode = Plan_Whole.getWeekDayRepeatMode(mPlanWhole);
            mIsDiDongSet = Plan_Whole.getIsDidongSet(mPlanWhole);

            // Only the first detail's doses are loaded. getPlanFinally gives every detail a copy
            // of the same list, so for plans built here one detail stands for all.
            Plan_Detail pd = mPlanWhole.plan_template.details.toArray(new Plan_Detail[1])[0];
            if(pd.medicines != null){
                 for(MedicineDose md : pd.medicines){
                     mMedicineDoses.add(MedicineDose.getCopy(md));
                 }
            }
        }else{
            // Defaults for a new plan: meal 1 unless given, 30 minutes before (this matches the
            // m30 radio in setWidgetValue), all seven days (0x7f), enabled.
            mMeal = getIntent().getIntExtra(MEALINCOMING, 1);
            mOriginMeal = mMeal;
            mTime = TimePoint.getTimePointString(mMeal);    //使用默认时间
            mTimeOffset= -30;
            mRepeatMode = 0x7f;
            mIsDiDongSet = true;
        }

        //后台整理所有的服药计划
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(mIsAPlanPassedIn){
                    MedicineUseState.arrangeAllMediPlan(mPlanWhole.uid);
                }else{
                    MedicineUseState.arrangeAllMediPlan(null);
                }
            }
        }).start();

        // Loaded before initWidgets, because prepareCommonUseMediDoseView builds one quick-pick
        // row per entry.
        mCommonUseMediDoses = KnowledgeUtil.getMostUsedMedicineDose(this);
    }

    private boolean isAPlanPassedIn() {
        return mIsAPlanPassedIn;
    }

    private void initHeader() {
        String title = "";
        // Meals 1 to 4 get a fixed title; 0 and any other value fall to the custom-time title.
        switch (mMeal) {
            case 1:
                title = "早餐前";
                break;
            case 2:
                title = "午餐前";
                break;
            case 3:
                title = "晚餐前";
                break;
            case 4:
                title = "睡觉前";
                break;
            default:
                title = "自定义时间";
                break;
        }
        setHeaderTitle(title);
        showLeftButton("返回", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TreatmentItemActivity.this.finish();
            }
        });
    }

    private void initWidgets() {
        mTimeView = (TextView) findViewById(R.id.act_treat_item_time);
        // Bedtime (meal 4) relabels the offset radios and hides the zero-offset one; custom time
        // (0) hides the offset area and lets a tap on the time label open the picker.
        if(mMeal == 4){
            ((RadioButton)findViewById(R.id.trea_item_30)).setText("睡前30分钟");
            ((RadioButton)findViewById(R.id.trea_item_20)).setText("睡前20分钟");
            ((RadioButton)findViewById(R.id.trea_item_15)).setText("睡前15分钟");
            findViewById(R.id.trea_item_0).setVisibility(View.GONE);
        }else if(mMeal == 0){
            findViewById(R.id.act_treatment_item_offset_area).setVisibility(View.GONE);
            mTimeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup = UiHelper.showTimePickerLikeIos(TreatmentItemActivity.this, mTimeView, mTime, new UiHelper.DialogCallback() {
                        @Override
                        public void onDialogDone(Object[] parameters) {
                            // The picker returns hour and minute as Integers, formatted as
                            // zero-padded HH:mm; for example 7 and 5 become "07:05".
                            mTime = String.format("%02d:%02d", (Integer) parameters[0], (Integer) parameters[1]);
                            mTimeView.setText(mTime);
                        }
                    });
                }
            });
        }
        m30BeforeMealView = (RadioButton) findViewById(R.id.trea_item_30);
        m30BeforeMealView.setOnCheckedChangeListener(mTimePointCheckChangedListener);
        m20BeforeMealView = (RadioButton) findViewById(R.id.trea_item_20);
        m20BeforeMealView.setOnCheckedChangeListener(mTimePointCheckChangedListener);
        m15BeforeMealView = (RadioButton) findViewById(R.id.trea_item_15);
        m15BeforeMealView.setOnCheckedChangeListener(mTimePointCheckChangedListener);
        m0BeforeMealView = (RadioButton) findViewById(R.id.trea_item_0);
        m0BeforeMealView.setOnCheckedChangeListener(mTimePointCheckChangedListener);
        // The custom radio has two handlers: the checked listener switches the mode, and the click
        // listener opens the picker to choose the clock time.
        mCustomTimeView = (RadioButton) findViewById(R.id.trea_item_custom_time);
        mCustomTimeView.setOnCheckedChangeListener(mTimePointCheckChangedListener);
        mCustomTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup = UiHelper.showTimePickerLikeIos(TreatmentItemActivity.this, mTimeView, mTime, new UiHelper.DialogCallback() {
                    @Override
                    public void onDialogDone(Object[] parameters) {
                        mTime = String.format("%02d:%02d", (Integer) parameters[0], (Integer) parameters[1]);
                        mTimeView.setText(mTime);
                    }
                });
            }
        });

        // All eight boxes, including "every day", share one listener that keeps the day bits and
        // the every-day box consistent.
        for(int i=0; i<mWeekDayCheckIDs.length; i++){
            mWeekDayChecks[i] = (CheckBox) findViewById(mWeekDayCheckIDs[i]);
            mWeekDayChecks[i].setOnCheckedChangeListener(mRepeatModeCheckChangedListener);
        }

        mIsDiDongSetView = (ToggleButton) findViewById(R.id.act_treat_item_toggle);
        mIsDiDongSetView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mIsDiDongSet = isChecked;
            }
        });

        mMedicineDoseAreaView = (LinearLayout) findViewById(R.id.act_treat_item_medicine_dose_area);
        mCommonUserMediDoseArea = (LinearLayout) findViewById(R.id.medicine_common_use_medi_dose);
        prepareCommonUseMediDoseView();

        // Opens the medicine chooser; the chosen medicine comes back through onActivityResult.
        findViewById(R.id.medicine_add_more).setOnClickListener(mOnClicklistener);

        findViewById(R.id.act_treatment_item_done).setOnClickListener(mOnClicklistener);
        findViewById(R.id.act_treatment_item_delete).setOnClickListener(mOnClicklistener);

        // There is nothing to delete when creating a plan.
        if(!isAPlanPassedIn()){
            findViewById(R.id.act_treatment_item_delete).setVisibility(View.GONE);
        }
    }

    private void setWidgetValue() {
        // This text may be replaced right away: checking an offset radio below fires
        // mTimePointCheckChangedListener, which recomputes mTime from mOriginMeal for non-positive
        // offsets.
        mTimeView.setText(mTime);

        // An offset that matches no preset radio selects the custom radio, whose listener sets
        // mMeal to 0 when its tag is positive.
        switch (mTimeOffset){
            case -30:
                m30BeforeMealView.setChecked(true);
                break;
            case -20:
                m20BeforeMealView.setChecked(true);
                break;
            case -15:
                m15BeforeMealView.setChecked(true);
                break;
            case 0:
                m0BeforeMealView.setChecked(true);
                break;
            default:
                mCustomTimeView.setChecked(true);
                break;
        }

        // Only the seven day boxes are set from the mask. When all seven end up checked, the
        // repeat listener checks box 7 itself.
        for(int i=0; i<DAYWEEKMASK.length; i++){
            mWeekDayChecks[i].setChecked((DAYWEEKMASK[i] & mRepeatMode) != 0);
        }

        mIsDiDongSetView.setChecked(mIsDiDongSet);
        // Rows are built in edit mode, with delete, step and typing enabled.
        setMedicineDoseViews(false);
    }

    /**
     * Lets the listener uncheck the previously selected time radio by hand, so only one stays
     * selected.
     */
    private RadioButton mPreviousCheckedTimepointRadionButton = null;

    private CompoundButton.OnCheckedChangeListener mTimePointCheckChangedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked){
                // The radio's tag string is its offset in minutes. A positive value means custom
                // time, so mMeal becomes 0 and mTime is kept.
                mTimeOffset = Integer.parseInt((String)buttonView.getTag());
                if(mTimeOffset > 0){
                    mMeal = 0;
                }else{
                    // Resolved against mOriginMeal, not mMeal, because an earlier custom pick may
                    // have set mMeal to 0.
                    mTime = TimePoint.getTimeStringFromOffset(TimePoint.getTimePointString(mOriginMeal), mTimeOffset);
                    mTimeView.setText(mTime);
                }

                if(mPreviousCheckedTimepointRadionButton != null) {
                    // This fires the listener again with isChecked false, which does nothing.
                    mPreviousCheckedTimepointRadionButton.setChecked(false);
                }
                mPreviousCheckedTimepointRadionButton = (RadioButton) buttonView;
            }
        }
    };

    /**
     * 处理单独星期与每天之间的选中联动
     */
    private CompoundButton.OnCheckedChangeListener mRepeatModeCheckChangedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked){
                int previousRepeatValue = mRepeatMode;  //之前的重复计划是啥状态
                // ORs the box's tag bits into the mask. For example, with mask 0x3f, checking
                // Saturday (64) gives 0x7f, and the else branch then checks box 7.
                mRepeatMode |= Integer.parseInt((String) buttonView.getTag());

                if(buttonView.getId() == R.id.cb_everyday){
                    // When box 7 is checked by the day branch, the mask was already 0x7f, so the
                    // loop is skipped and no checks cascade.
                    if(0x7f != previousRepeatValue){
                        //之前没有选中全部，需要全部选中
                        for(int i=0;i<7; i++){
                            mWeekDayChecks[i].setChecked(true);
                        }
                    }
                }else{
                    //如果7个都选了，就选中每天
                    if(0x7f == mRepeatMode){
                        mWeekDayChecks[7].setChecked(true);
                    }
                }
            }else{
                int previousRepeatValue = mRepeatMode;  //之前的重复计划是啥状态
                if(buttonView.getId() == R.id.cb_everyday){
                    // Clears all days only when the mask was full. When box 7 is unchecked because
                    // one day was unchecked, that day's bit is already cleared, so the other days
                    // keep their state.
                    if(0x7f == previousRepeatValue){
                        mRepeatMode &= (~Integer.parseInt((String)buttonView.getTag()));
                        //之前是全选，需要全取消
                        for(int i=0;i<7; i++){
                            mWeekDayChecks[i].setChecked(false);
                        }
                    }
                }else{
                    //取消某一天时，同时取消每天
                    mRepeatMode &= (~Integer.parseInt((String)buttonView.getTag()));
                    mWeekDayChecks[7].setChecked(false);
                }

            }
        }
    };

    private View.OnClickListener mOnClicklistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.act_treatment_item_done:
                    // The button is disabled to block a second submit while saving. It is enabled
                    // again when validation or the medicine-use check returns a message.
                    v.setEnabled(false);
                    // Returns the first failing message, or null when time, days and doses are all
                    // present.
                    String errorMessage = isValidPlan();

                    if(errorMessage == null) {
                        // Always a brand-new plan with new uids, even when editing.
                        Plan_Whole tPlanFinal = getPlanFinally();

                        //检测这个计划是不是有问题，主要是药品的服用情况来定
                        String s = MedicineUseState.isMedicinePlanValid(tPlanFinal);
                        if(s != null){
                            v.setEnabled(true);
                            UiHelper.toastLong(TreatmentItemActivity.this, s);
                        }else {
                            // Editing: isEqualToOriginPlan compares time, weekdays and doses but
                            // not the toggle, so the toggle is checked separately here.
                            if (isAPlanPassedIn()) {
                                //修改一个计划，可能是修改了时间点，也可能是时间点没变，只是药物剂量改变了 或 启用/停用了
                                if (isEqualToOriginPlan(mPlanWhole)) {
                                    // XOR is true only when the stored enabled flag and the toggle
                                    // differ; if nothing changed, the plan is left alone.
                                    if(Plan_Whole.getIsDidongSet(mPlanWhole) ^ mIsDiDongSetView.isChecked()) {
                                        if (mIsDiDongSetView.isChecked()) {
                                            //也分别修改各自的启动状态
                                            DataExchangeUtil.uploadChangePlanExcuteType(TreatmentItemActivity.this, mPlanWhole,
                                                    921);
                                            AlarmUtil.startPlanWhole(mPlanWhole, TreatmentItemActivity.this);
                                        } else {
                                            //也分别修改各自的启动状态
                                            DataExchangeUtil.uploadChangePlanExcuteType(TreatmentItemActivity.this, mPlanWhole,
                                                    931);
                                            try {
                                                AlarmUtil.stopPlanWhole(mPlanWhole, TreatmentItemActivity.this);
                                            } catch (SQLException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                } else {
                                    // Changed content retires the old plan: its alarms are
                                    // stopped, it is marked stopped in the database and the stop
                                    // is uploaded. The try ends before openNewPlan, so the
                                    // replacement is opened even if this part throws.
                                    try {
                                        AlarmUtil.stopPlanWhole(mPlanWhole, TreatmentItemActivity.this);

                                        //标记为停止并更新数据库
                                        mPlanWhole.execute_type = 3;  //停止
                                        Config.getDatabaseHelper(TreatmentItemActivity.this)
                                                .getPlanWholeDao().update(mPlanWhole);

                                        //上传停止指令和计划
                                        DataExchangeUtil.stopPlanAndUpload(TreatmentItemActivity.this, mPlanWhole);
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }

                                    //开启新计划
                                    openNewPlan(tPlanFinal);
                                }
                            } else { // 安排新计划
                                openNewPlan(tPlanFinal);
                            }
                            // Reached only on success. Both failure paths re-enable the button and
                            // keep the screen open.
                            Config.notifyPlansChanged();
                            TreatmentItemActivity.this.finish();
                        }
                    }else{
                        v.setEnabled(true);
                        UiHelper.toast(TreatmentItemActivity.this, "请补充信息！"+errorMessage);
                    }
                    break;
                case R.id.act_treatment_item_delete:
                    // Same stop sequence as replacing a plan; for a new plan the screen just
                    // closes.
                    if(isAPlanPassedIn()){
                        try {
                            AlarmUtil.stopPlanWhole(mPlanWhole, TreatmentItemActivity.this);

                            //标记为停止并更新数据库
                            mPlanWhole.execute_type = 3;  //停止
                            Config.getDatabaseHelper(TreatmentItemActivity.this)
                                    .getPlanWholeDao().update(mPlanWhole);

                            //上传停止指令和计划
                            DataExchangeUtil.stopPlanAndUpload(TreatmentItemActivity.this, mPlanWhole);

                            Config.notifyPlansChanged();
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        Config.notifyPlansChanged();
                    }

                    TreatmentItemActivity.this.finish();
                    break;
                case R.id.medicine_add_more:
                    addMedicineDose();
                    break;
            }
        }
    };

    private void openNewPlan(Plan_Whole plan) {
        // The plan is always saved and opened first. When the toggle is off, it is switched right
        // away to the same execute type the edit path uses for turning a plan off, and its alarms
        // are stopped.
        DataExchangeUtil.saveAndOpenNewPlan(this, plan);
        if(!mIsDiDongSet){
            DataExchangeUtil.uploadChangePlanExcuteType(this, plan, 931);
            try {
                AlarmUtil.stopPlanWhole(plan, this);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    private void addMedicineDose() {
        UiHelper.chooseMedicine(this);
    }

    private void setMedicineDoseViews(final boolean isDone) {
        //如果已经使用后的页面就不能删除以及增减药品和剂量
        mMedicineDoseAreaView.removeAllViews();
        for(int i=0; i<mMedicineDoses.size(); i++){
            final View view = getLayoutInflater().inflate(R.layout.item_new_medicine_dose, null);
            view.setTag(i);
            final View deleteView = view.findViewById(R.id.medicine_delete);
            final TextView nameView = (TextView) view.findViewById(R.id.medicine_name);
            final View dscView = view.findViewById(R.id.medicine_dsc);
            final View incView = view.findViewById(R.id.medicine_inc);
            final EditText valueView = (EditText) view.findViewById(R.id.medicine_dose);
            final TextView meterView = (TextView) view.findViewById(R.id.medicine_dose_meter);

            nameView.setText(mMedicineDoses.get(i).getGeneric_name());
            valueView.setText(mMedicineDoses.get(i).amount.toString());
            meterView.setText(mMedicineDoses.get(i).getUnitString());
            if(isDone){
                deleteView.setVisibility(View.GONE);
            }
            if(isDone){
                valueView.setEnabled(false);
            }
            if(!isDone) {
                deleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The index is read from the tag at click time, not captured in the loop,
                        // so it stays correct after earlier rows were removed and rebuilt.
                        int position = (int) view.getTag();
                        MedicineDose md= mMedicineDoses.get(position);

                        //从mMedicineDoses中删去 同时将其增加回medicines
                        if(!isThisMediInMediBase(medicines,md.duid) && mMapFromMedicineBase.containsKey(md.duid)) {
                            Medicine medi= mMapFromMedicineBase.remove(md.duid);
                            medicines.add(medi);
                            Collections.sort(medicines, MedicineActivity.comparator);
                        }
                        mMedicineDoses.remove(position);
                        setMedicineDoseViews(isDone);
                    }
                });

                dscView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MedicineDose md= mMedicineDoses.get((int) view.getTag());
                        // Steps of 0.5. For example, 0.5 becomes 0.0, and the dose is then
                        // removed. The setText call also runs the TextWatcher, which parses the
                        // same value back.
                        md.amount -= 0.5F;
                        valueView.setText(md.amount.toString());
                        if(md.amount <= 0){
                            //删除
                            int position = (int) view.getTag();
                            mMedicineDoses.remove(position);

                            //从mMedicineDoses中删去 同时将其增加回medicines
                            if(!isThisMediInMediBase(medicines,md.duid) && mMapFromMedicineBase.containsKey(md.duid)) {
                                Medicine medi = mMapFromMedicineBase.remove(md.duid);
                                medicines.add(medi);
                                Collections.sort(medicines, MedicineActivity.comparator);
                            }

                            setMedicineDoseViews(isDone);
                        }
                    }
                });

                //剂量输入变化时同步到mMedicineDoses
                valueView.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        String string = s.toString();
                        // An empty field counts as 0, but the row stays until the minus button
                        // takes the amount to 0 or below.
                        if (string == null || string.length() == 0) {
                            string = "0";
                        }

                        // 判断小数点后是否超过两位
                        if (string.indexOf(".") > 0 && string.substring(string.indexOf(".") + 1).length() > 2) {
                            string = string.substring(0, string.indexOf(".") + 3);
                            valueView.setText(string);
                            valueView.setSelection(string.length());
                        }

                        try {
                            mMedicineDoses.get(((int)view.getTag())).amount =Float.parseFloat(string);
                        } catch (NumberFormatException e) {
                            // 无法解析（如只输入了小数点）时保留原剂量
                        }
                    }
                });

                incView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MedicineDose dose = mMedicineDoses.get((int) view.getTag());
                        // For example, 1.0 becomes 1.5. The TextWatcher then parses the new text
                        // into the same dose.
                        dose.amount += 0.5F;
                        valueView.setText(mMedicineDoses.get(((int) view.getTag())).amount.toString());
                    }
                });
            }

            mMedicineDoseAreaView.addView(view);
        }
    }

    private boolean isThisMediInMediBase(List<Medicine> mediS, String duid) {
        for(Medicine m: mediS){
            // Case-insensitive duid match against each medicine in the list.
            if(m.duid.equalsIgnoreCase(duid)){
                return true;
            }
        }
        return false;
    }

    private Plan_Whole getPlanFinally() {
        Plan_Whole plan = new Plan_Whole();
        plan.cycle_type = 2;
        plan.cycle_count = -1;
        plan.uid = DuidUtil.getDuid();
        plan.patient_uid = Config.getUid();
        plan.interval = 1;
        // The plan starts at the beginning of today, with cycle type 2, unlimited count (-1) and
        // interval 1.
        plan.setStart_time_long(TimeUtil.getStartOfADay(Calendar.getInstance()));

        Plan_Template plan_template = new Plan_Template();
        plan_template.uid= DuidUtil.getDuid();
        plan_template.is_delete =1;
        plan_template.patient_uid = Config.getUid();
        plan_template.plan_mode = 1;
        String t = "自定义时间用药";
        // mMeal stays 0 only while the custom radio is checked. For example, picking custom and
        // then -15 leaves mMeal at 0 from the listener, but this line restores mOriginMeal.
        mMeal= mMeal == 0 && mCustomTimeView.isChecked() ? 0 : mOriginMeal;
        if(mMeal== 1){
            t = "晨间或早餐时段用药";
        }else if(mMeal== 2){
            t = "午餐时段用药";
        }else if(mMeal== 3){
            t = "晚餐时段用药";
        }else if(mMeal== 4){
            t = "睡前用药";
        }
        plan_template.plan_title = t;

        plan_template.plan_type = 2;
        plan_template.remark = plan_template.plan_title;
        plan.plan_template = plan_template;
        plan.plan = plan_template.uid;

        List<Plan_Detail> details = new LinkedList<>();
        // Selected days get one detail per set bit with plan_mode 1; for example, mask 10 gives
        // details with day_week 1 and 3. All seven days give one detail with plan_mode 0 and no
        // day_week.
        if(!isEveryday()){
            //plan_template.details 将每隔星期信息融合进去
            plan_template.plan_mode = 1;
            for(int i=0; i<DAYWEEKMASK.length; i++){
                if((DAYWEEKMASK[i] & mRepeatMode) != 0){
                    Plan_Detail detail = new Plan_Detail();
                    detail.day_week = i;  //0是周日 6是周六  不是 JavaTime

                    detail.plan = plan_template.uid;
                    detail.uid = DuidUtil.getDuid();
                    detail.plan_template = plan_template;
                    detail.daily_schedule = mMeal;
                    detail.types = "Medicine";
                    // Custom time stores the clock time; a meal slot stores only the offset.
                    if(mMeal == 0){
                        detail.time= mTime;
                    }else{
                        detail.time_offset = mTimeOffset;
                    }
                    // Each detail gets its own list built from the working doses, so
                    // isEqualToOriginPlan and initData can read the first detail alone.
                    detail.medicines = MedicineDose.getMedicineDoseListCopy(mMedicineDoses);

                    details.add(detail);
                }
            }
        }else{
            plan_template.plan_mode = 0;
            Plan_Detail detail = new Plan_Detail();

            detail.plan = plan_template.uid;
            detail.uid = DuidUtil.getDuid();
            detail.plan_template = plan_template;
            detail.daily_schedule = mMeal;
            detail.types = "Medicine";
            if(mMeal == 0){
                detail.time= mTime;
            }else{
                detail.time_offset = mTimeOffset;
            }
            detail.medicines = MedicineDose.getMedicineDoseListCopy(mMedicineDoses);

            details.add(detail);
        }
        plan_template.details = details;
        return plan;
    }

    private boolean isEveryday(){
        return mRepeatMode == 0x7f;
    }

    /**
     * 检查计划是否有效，无效时返回错误提示，有效时返回null
     */
    private String isValidPlan() {
        // Checks run in order and the first one that fails wins. An offset above 1 is rejected; no
        // weekday (mask 0) or an empty dose list also fail.
        if(mTimeOffset > 1){
            return "请选择合适的时间点";
        }
        if(mRepeatMode == 0){
            return "请选择合适的重复方式";
        }
        if(mMedicineDoses.size() == 0){
            return "请选择药品或胰岛素";
        }
        return null;
    }

    private boolean isEqualToOriginPlan(Plan_Whole plan) {
        //时间点是否一样
        if(mTimeOffset != Plan_Whole.getTimeOffset(plan)){
            return false;
        }else{
            // An offset of 1 is treated as the custom-time case, so the clock strings are compared
            // as well.
            if(mTimeOffset == 1 ){
                //自定义时间
                if(!mTime.equalsIgnoreCase(Plan_Whole.getTimeOfTreatPlan(plan))){
                    return false;
                }
            }
        }

        //星期方式是否一样
        if(mRepeatMode != Plan_Whole.getWeekDayRepeatMode(plan)){
            return false;
        }

        //检查用药是一样 用药详情
        MedicineDose[] mds1 = plan.plan_template.details.toArray(new Plan_Detail[1])[0].medicines.toArray(new MedicineDose[1]);
        MedicineDose[] mds2 = mMedicineDoses.toArray(new MedicineDose[1]);

        if(mds2.length != mds1.length){
            return false;
        }else{
            // Every stored dose must find a working dose with the same name (ignoring case) and an
            // amount within 0.001. Since lengths match, order does not matter: [A 1.0, B 0.5]
            // equals [B 0.5, A 1.0].
            for(int i=0; i<mds1.length; i++){
                int j=0;
                for(; j<mds2.length; j++){
                    if(mds1[i].name.equalsIgnoreCase(mds2[j].name) &&
                            (Math.abs(mds1[i].amount - mds2[j].amount) < 0.001)){
                        //这种情况下必须全部找到才行
                        break;
                    }
                }
                if(j == mds2.length){
                    return false;
                }
            }
        }
        return true;
    }

    private boolean isDiDongSettingDifferent(Plan_Whole plan) {
        return false;
    }

    /**
     * 获取药品表中的所有数据，保存到内存
     */
    private void initMedicinesFromDb() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Queried by type, then name, then sorted again with
                    // MedicineActivity.comparator, the same order the delete handlers keep when
                    // they add medicines back.
                    final List<Medicine> medicineSource = Config.getDatabaseHelper(TreatmentItemActivity.this).getMedicineDao()
                            .queryBuilder().orderBy("type", true).orderBy("name", true).query();
                    Collections.sort(medicineSource, MedicineActivity.comparator);
                    // The list is swapped on the UI thread, where the row handlers read and change
                    // it.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            medicines.clear();
                            medicines.addAll(medicineSource);
                        }
                    });
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Request code 123 carries the chosen medicine as JSON under MEDICINE_CHOOSEN. It
                // is added with amount 1.00 unless a dose with the same duid or name is already
                // chosen, and then the rows are rebuilt.
                case 123:
                    Medicine medicine = new Gson().fromJson(data.getStringExtra("MEDICINE_CHOOSEN"), Medicine.class);
                    //查看是不是这种药品已经选择过
                    if(!isThisMedicineDuidAlreadyChosen(medicine.duid, medicine.name,mMedicineDoses)){
                        MedicineDose md = new MedicineDose();
                        md.duid = medicine.duid;
                        md.unit = medicine.drug_use_unit_code;
                        md.name = medicine.generic_name;
                        md.amount = 1.00f;
                        mMedicineDoses.add(md);
                        setMedicineDoseViews(false);
                    }
                    break;
            }
        }
    }

    /**
     * Counts as a duplicate if either the duid or the name matches, ignoring case; nulls on either
     * side skip that test. So two medicines with different duids but the same name are still
     * treated as one.
     */
    private boolean isThisMedicineDuidAlreadyChosen(String medicine_duid, String medicine_name, Collection<MedicineDose> mds) {
        for(MedicineDose md:mds){
            if(md.duid != null && medicine_duid != null && md.duid.equalsIgnoreCase(medicine_duid)){
                return true;
            }
            if(md.name != null && medicine_name != null && md.name.equalsIgnoreCase(medicine_name)){
                return true;
            }
        }
        return false;
    }

    private void prepareCommonUseMediDoseView() {
        for(int i=0; i<mCommonUseMediDoses.size(); i++) {
            final MedicineDose md = mCommonUseMediDoses.get(i);
            final View view = getLayoutInflater().inflate(R.layout.item_list_medicine_dose_plain, null);
            // The tag holds the dose itself, which the click handler reads back.
            view.setTag(md);
            TextView nameView = (TextView) view.findViewById(R.id.item_list_medicine_dose_plain_name);
            TextView doseView = (TextView) view.findViewById(R.id.item_list_medicine_dose_plain_dose);
            nameView.setText(md.getGeneric_name());
            doseView.setText(md.amount + " " + md.getUnitString());

            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Side margins are scaled by the screen width factor, so 58 becomes 58 ×
            // screenWidthScale pixels.
            params.setMargins((int)(58 * ZionApplication.screenWidthScale), 0, (int)(58 * ZionApplication.screenWidthScale), 8);
            mCommonUserMediDoseArea.addView(view, params);

            // Slides a row upward by 200 + 120·i pixels over 200 ms; for example, the third row (i
            // = 2) moves 440 pixels.
            final Animation animation = new TranslateAnimation(0, 0, 0, -(100*2 + i*120));
            animation.setDuration(200);
            animation.setInterpolator(new LinearInterpolator());
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final MedicineDose tMD = (MedicineDose) v.getTag();
                    // The first check decides whether to animate. The second check, after the 200
                    // ms wait that matches the animation, stops a quick second tap from adding the
                    // same dose twice.
                    if(!isThisMedicineDuidAlreadyChosen(tMD.duid, tMD.name, mMedicineDoses)){
                        view.startAnimation(animation);

                        new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(200);
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                //动画结束后将常用药品加入已选药品
                                                if(!isThisMedicineDuidAlreadyChosen(tMD.duid, tMD.name, mMedicineDoses)) {
                                                    // A copy is added, so later dose edits in the rows
                                                    // do not change the quick-pick entry that is reused
                                                    // on the next tap.
                                                    mMedicineDoses.add(MedicineDose.getCopy(tMD));
                                                    setMedicineDoseViews(false);
                                                }
                                            }
                                        });
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();

                    }
                }
            });
        }
    }
}
