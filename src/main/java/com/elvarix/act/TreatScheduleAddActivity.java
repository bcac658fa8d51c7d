/*
 * Screen for creating a new personal schedule plan, or for editing or stopping one passed in as
 * JSON. initData runs first and builds the shared mPlan, its template and its first detail,
 * mDetail, either by parsing the intent extra or by calling getNewPlan with a preset for the
 * period. initWidgets then reads those objects to fill the labels and wires the listeners. The
 * title, date and mode pickers and the reminder toggles write straight into mPlan and mDetail, and
 * for a passed-in plan they set isPlanPassedInforChanged. The turn-on button saves a new plan
 * through DataExchangeUtil, or replaces an edited passed-in plan by turning the old one off and
 * saving a copy with fresh uids; the turn-off button only stops the passed-in plan.
 */
package com.elvarix.act;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.act.widget.pickerview.TimePopupWindow;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.db.Plan_Detail;
import com.elvarix.model.db.Plan_Template;
import com.elvarix.model.db.Plan_Whole;
import com.elvarix.utils.AlarmUtil;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.widget.ScreenInfo;
import com.elvarix.utils.widget.WheelMain;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

/**
 * 添加日程
 */
public class TreatScheduleAddActivity extends BaseActivity {
	/**
	 * Intent key for a type string; when present it fixes the detail's types and the title, and
	 * the title row stops opening its picker.
	 */
	public static final String TYPE_TAG = "the type of plan";
	public static final String PERIODS_TAG = "the period of plan";
	/**
	 * Intent key whose value is a Plan_Whole serialized with Gson; its presence switches the
	 * screen into edit mode.
	 */
	public static final String PLAN_TAG = "plan passed in";// 如果有这个标记的话，就说明他是从一个已有的plan传过来的

	private View mTitleLineView;
	private TextView mTitleView;
	private View mTimeLineView;
	private TextView mTimeView;
	private View mModeLineView;
	private TextView mModeView;
	private View mIsAlarmLineView;
	private ToggleButton mIsAlarmView;
	private ToggleButton m1DayAheadView;
	private ToggleButton m7DayAheadView;
	private View mTurnOnView;// 开启计划
	private View mTurnOffView;// 停止计划
	
	public String mType;
	private Integer mPeriod;
	private Plan_Whole mPlan;
	/**
	 * Always the first element of mPlan's template details, so writes here change the plan that
	 * gets saved.
	 */
	Plan_Detail mDetail;//主要用于提醒时间和提醒对象
	private Plan_Template mPlan_template;
	String[] repeat_modes;
	String[] types;
	String uploadPersonalPlanTeplatePid;
	/**
	 * Set only in initData; it decides between saving a new plan and replacing an existing one.
	 */
	private boolean isPlanPassedIn = false;//这个计划是不是传进来的已有的计划
	/**
	 * Set by each picker callback and reminder toggle, but only while isPlanPassedIn is true.
	 */
	private boolean isPlanPassedInforChanged = false;//判断从外面传进来的plan，有没有修改过时间或者什么
	private Dialog dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ZionApplication.initStatusBar(this);
		setContentView(R.layout.act_treat_sche_add);

		// initData must come before initWidgets, because the widgets read mPlan, mDetail and mType
		// when they are set up.
		initData();
		initHeader();
		initWidgets();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses the date popup so that it is not left showing on a window whose activity has
		// been destroyed.
		if (popup != null && popup.isShowing()) popup.dismiss();
	}

	private void initHeader() {
		setHeaderTitle("添加日程");
		showLeftButton("返回", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initWidgets() {
		mTitleLineView = findViewById(R.id.act_treat_sche_add_title_line);
		mTitleView = (TextView) findViewById(R.id.act_treat_sche_add_title);
		if (mType == null){
			mTitleView.setText(R.string.please_select);
		}else{
			mTitleView.setText(Plan_Detail.getTypeName(mType));
		}
		mTimeLineView = findViewById(R.id.act_treat_sche_add_time_line);
		mTimeView = (TextView) findViewById(R.id.act_treat_sche_add_time);
		mModeLineView = findViewById(R.id.act_treat_sche_add_mode_line);
		mModeView = (TextView) findViewById(R.id.act_treat_sche_add_mode);
		if (mPeriod != null) {
			
			String s = "每";
			int n;
			// A null or non-positive interval counts as 1. For example, plan_mode 2 with interval
			// 3 gives "每3个月", while plan_mode 4 with interval 1 gives "每年".
			if (mPlan.interval != null && mPlan.interval > 0) n = mPlan.interval;
			else n = 1;
			
			if (mPlan.plan_template.plan_mode == 4) s += (n == 1?"":n) + "年";
			else s += (n == 1?"":n+"个") + "月";
			// A cycle_type of 0 overrides the period text with "仅一次", whatever the mode and
			// interval are.
			if(mPlan.cycle_type == 0){
				s = "仅一次";
			}
			mModeView.setText(s);
		}else mModeView.setText("请选择");
		mIsAlarmLineView = findViewById(R.id.act_treat_sche_add_isAlarm_line);
		mIsAlarmView = (ToggleButton) findViewById(R.id.act_treat_sche_add_isAlarm);
		m1DayAheadView = (ToggleButton) findViewById(R.id.act_treat_sche_add_ahead_1day);
		m7DayAheadView = (ToggleButton) findViewById(R.id.act_treat_sche_add_ahead_7day);
		
		mTurnOnView = findViewById(R.id.treat_schedule_turn_on);
		mTurnOffView = findViewById(R.id.treat_schedule_turn_off);

		// The overall alarm row is always hidden, and only the 1-day and 7-day toggles are
		// offered.
		mIsAlarmLineView.setVisibility(View.GONE);
		if (isPlanPassedIn) {
			String s = "";
			String s1 = "每";
			int n;
			if (mPlan.interval != null && mPlan.interval > 0) n = mPlan.interval;
			else n = 1;
			
			if (mPlan.plan_template.plan_mode == 4) {
				s += mDetail.year + "年" + mDetail.month + "月" + mDetail.day + "日";
				s1 += (n == 1?"":n) + "年";
			} else {
				s += mDetail.year + "年" + mDetail.month + "月" + mDetail.day + "日";
				s1 += (n == 1?"":n+"个") + "月";
			}
			if(mPlan.cycle_type == 0){
				s1 = "仅一次";
			}
			
			mTimeView.setText(s);
			mModeView.setText(s1);
			
			// The size check guards the index below; a non-null ahead value means that reminder
			// was already set, so its toggle starts checked.
			if (mPlan.plan_template.details.size() > 0){
				if (mPlan.plan_template.details.toArray(new Plan_Detail[1])[0].ahead1 != null){
					// setChecked here runs before the listeners are attached further down, so
					// restoring the state does not mark the plan as edited.
					m1DayAheadView.setChecked(true);
				}
				if (mPlan.plan_template.details.toArray(new Plan_Detail[1])[0].ahead2 != null){
					m7DayAheadView.setChecked(true);
				}
			}

		} else {
			mTimeView.setText(R.string.please_select);
			mTurnOffView.setVisibility(View.GONE);//没有进来的plan，就不会有turnoff
		}

		mTitleLineView.setOnClickListener(clickListener);
		mTimeLineView.setOnClickListener(clickListener);
		mModeLineView.setOnClickListener(clickListener);
		m1DayAheadView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				// 86400000 ms is 24 × 60 × 60 × 1000, one day before the event.
				if(arg1) mDetail.ahead1 = 86400000L;//提前1天提醒
				else mDetail.ahead1 = null;
				if (isPlanPassedIn) isPlanPassedInforChanged = true;
			}
		});
		m7DayAheadView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				// 604800000 ms is 7 × 86400000, one week before the event.
				if(arg1) mDetail.ahead2 = 604800000L;//提前7天提醒
				else mDetail.ahead2 = null;
				if (isPlanPassedIn) isPlanPassedInforChanged = true;
			}
		});
		
		mTurnOnView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// isValidPersonalPlan gates both save paths; when it fails, the user only sees a
				// toast and the screen stays open.
				if (mPlan.isValidPersonalPlan()){
					Log.d("plan", new Gson().toJson(mPlan));
					
					// Disabling the button blocks a second tap from saving the plan twice before
					// finish takes effect.
					v.setEnabled(false);
					
					if (isPlanPassedIn){
						UiHelper.toastLong(TreatScheduleAddActivity.this, "传进来的计划");
						// Only a passed-in plan whose date, mode or reminders were changed is saved.
						// An unchanged plan is neither stopped nor saved again.
						if (isPlanPassedInforChanged){
							// getNewPlan gives the copy new uids for the plan, template and
							// detail, so it is saved as a separate record from the plan being
							// turned off.
							Plan_Whole p = getNewPlan();
							p.interval = mPlan.interval;
							p.cycle_count = mPlan.cycle_count;
							p.cycle_type = mPlan.cycle_type;
							p.execute_type = mPlan.execute_type;
							p.plan_template.plan_title = mPlan.plan_template.plan_title;
							p.plan_template.plan_type = mPlan.plan_template.plan_type;
							p.plan_template.plan_mode = mPlan.plan_template.plan_mode;
							p.plan_template.remark = mPlan.plan_template.remark;
							// Both plans are assumed to hold at least one detail. Only the first
							// detail's scheduling and reminder fields are copied across.
							Plan_Detail d1 =  p.plan_template.details.toArray(new Plan_Detail[0])[0];
							Plan_Detail dsrc =  mPlan.plan_template.details.toArray(new Plan_Detail[0])[0];
							d1.types = dsrc.types;
							d1.ahead1 = dsrc.ahead1;
							d1.ahead2 = dsrc.ahead2;
							d1.day = dsrc.day;
							d1.day_week = dsrc.day_week;
							d1.month = dsrc.month;
							d1.year = dsrc.year;
							d1.time = dsrc.time;
							
							// The old plan is stopped and updated before the copy is saved and
							// opened.
							turnOffPlan(mPlan);
							DataExchangeUtil.saveAndOpenNewPlan(TreatScheduleAddActivity.this, p);
						}
					} else {
						UiHelper.toastLong(TreatScheduleAddActivity.this, "新建的计划");
						DataExchangeUtil.saveAndOpenNewPlan(TreatScheduleAddActivity.this, mPlan);
					}
					// Runs on every valid save path, including an unchanged passed-in plan, before
					// the screen closes.
					Config.notifyPlansChanged();
					TreatScheduleAddActivity.this.finish();
				}else UiHelper.toast(TreatScheduleAddActivity.this, "请将信息补充完整");
			}});
		
		mTurnOffView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				turnOffPlan(mPlan);
				Config.notifyPlansChanged();
				TreatScheduleAddActivity.this.finish();
			}
		});
	}
	
	/**
	 * 将一个由内到外为plan-template-detail的plan_whole关闭
	 * @param plan
	 */
	private void turnOffPlan(Plan_Whole plan){
		// The state is set before the database update so that the stored row reflects the stopped
		// plan.
		plan.execute_type = 3;
		try {
			AlarmUtil.stopPlanWhole(plan, this);
			Config.getDatabaseHelper(this).getPlanWholeDao().update(plan);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		DataExchangeUtil.stopPlanAndUpload(this, plan);
	}

	private void initData() {
		repeat_modes =  getResources().getStringArray(R.array.repeat_mode);
		types = getResources().getStringArray(R.array.treat_type_tag);
		mType = getIntent().getStringExtra(TYPE_TAG);
		// getIntExtra returns a primitive, and 3 is used when the extra is absent; the switch
		// below then sets cycle_type 2, plan_mode 2 and interval 3, which the mode label shows as
		// "每3个月".
		mPeriod = getIntent().getIntExtra(PERIODS_TAG, 3);
		String s = getIntent().getStringExtra(PLAN_TAG);
		if (s != null){// 如果这个值有传进来，那么就是一个已经被设置过的plan
			mPlan = new Gson().fromJson(s, Plan_Whole.class);
			mPlan_template = mPlan.plan_template;
			// A passed-in plan must contain at least one detail, or this index throws.
			mDetail = mPlan_template.details.toArray(new Plan_Detail[0])[0];
			isPlanPassedIn = true;
		} else {
			mPlan = getNewPlan();
			mPlan_template = mPlan.plan_template;
			mDetail = mPlan_template.details.toArray(new Plan_Detail[0])[0];
			
			if (mPeriod != null) {
				// Periods 1, 3 and 6 become month repeats with that interval, and 12 becomes a
				// yearly repeat with interval 1. Any other value keeps getNewPlan's defaults,
				// which leave interval unset.
				switch(mPeriod){
				case 1:
				case 3:
				case 6:
					mPlan.cycle_type = 2;
					mPlan.plan_template.plan_mode = 2;
					mPlan.interval = mPeriod;
					break;
				case 12:
					mPlan.cycle_type = 2;
					mPlan.plan_template.plan_mode = 4;
					mPlan.interval = 1;
					break;
				}
			}
		}
	}

	private Plan_Whole getNewPlan() {
		Plan_Whole plan = new Plan_Whole();
		plan.patient_uid = Config.getUid();
		plan.uid = DuidUtil.getDuid();
		plan.execute_type = 0;//暂时是不启动
		plan.cycle_count = -1;//默认-1
		plan.cycle_type = 2;
		Plan_Template plan_template = new Plan_Template();
		plan_template.uid = DuidUtil.getDuid();
		plan_template.patient_uid = Config.getUid();
		plan_template.plan_type = 2;//个人计划是用户自定义的
		// The plan and the detail both point to the template through its uid, and the detail also
		// holds the template object, so the three stay linked.
		plan.plan = plan_template.uid;
		// Without a type, the title stays unset until setTitle fills it in.
		if (mType != null) plan_template.plan_title = "测量" + Plan_Detail.getTypeName(mType);
		plan.plan_template = plan_template;
		List<Plan_Detail> details = new LinkedList<Plan_Detail>();
		Plan_Detail detail = new Plan_Detail();
		detail.plan_template = plan_template;
		detail.plan = plan_template.uid;
		detail.uid = DuidUtil.getDuid();
		if (mType != null) detail.types = mType;
		details.add(detail);
		plan_template.details = details;
		return plan;
	}

	private void setTitle() {
		UiHelper.showSelectListDialog(TreatScheduleAddActivity.this, "请选择诊疗类型：", R.array.treat_type, new UiHelper.DialogCallback() {
			@Override
			public void onDialogDone(Object[] result) {
				mTitleView.setText(result[1].toString());
				mPlan.plan_template.plan_title = result[1].toString();
				// The index chosen from R.array.treat_type is used to look up
				// R.array.treat_type_tag, so the two arrays must list their entries in the same
				// order.
				mDetail.types = types[(Integer)result[0]];
			}
		});
	}
	
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.act_treat_sche_add_title_line:
					// The title can only be chosen when no type came in through the intent.
					if (mType == null) setTitle();
					break;
				case R.id.act_treat_sche_add_time_line:
					// 选择时间
					setScheduleDate();
					break;
				case R.id.act_treat_sche_add_mode_line:
					// 选择复诊模式
					setMode();
					break;
				default:
					break;
			}
		}
	};
	
	private TimePopupWindow popup;
	
	/**
	 * 选择日程日期，提醒时间固定为09:00，计划起始时间取所选日期当地时间的0点
	 */
	private void setScheduleDate() {
		//日期选择器!
		Calendar nowTime = Calendar.getInstance();
		popup = UiHelper.showDatePickerLikeIos(TreatScheduleAddActivity.this, mTimeView, nowTime.getTimeInMillis(), new UiHelper.DialogCallback() {
			@Override
			public void onDialogDone(Object[] result) {
				// The picker's month is 1-based, and MONTH is set from it minus 1. For example, a
				// picked 5 is stored in Calendar as 4 and read back as 4 + 1 = 5.
				String time = String.format("%04d年%02d月%02d日", (Integer)result[0], (Integer)result[1], (Integer)result[2]);
				mTimeView.setText(time);
				
				// Calendar.getInstance starts at the current time of day. Only the date fields are
				// replaced here, and the time is zeroed later by resetHMSMTime.
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.YEAR, (Integer)result[0]);
				calendar.set(Calendar.MONTH, (Integer)result[1] - 1);
				calendar.set(Calendar.DATE, (Integer)result[2]);
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(calendar.getTimeInMillis());
				mDetail.year = cal.get(Calendar.YEAR);
				mDetail.month = cal.get(Calendar.MONTH) + 1;
				mDetail.day = cal.get(Calendar.DAY_OF_MONTH);
				// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 gives 0
				// for Sunday through 6 for Saturday.
				mDetail.day_week = cal.get(Calendar.DAY_OF_WEEK) - 1;// 0{周日}--6{周六}
				mDetail.context = null;
				// The reminder time is fixed at "09:00" and does not depend on the time of day
				// now.
				mDetail.time = String.format("%02d:%02d", 9, 0);
				Calendar start_time = Calendar.getInstance();//创建日期对象,作为基准
				start_time.setTimeInMillis(cal.getTimeInMillis());
				// Truncating to midnight makes the start time depend only on the chosen date, not
				// on when it was picked.
				resetHMSMTime(start_time);
				mPlan.setStart_time_long(start_time.getTimeInMillis()); // 要调用set而不是直接给这个变量赋值
				if (isPlanPassedIn) isPlanPassedInforChanged = true;
			}
		});
	}
	

    /**
     * Sets the hour, minute, second and millisecond in place to zero, which moves the calendar to
     * local midnight of its current date.
     */
    private void resetHMSMTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

	@SuppressWarnings("unused")
	private void setDateTime(){
		LayoutInflater inflater = LayoutInflater.from(this);
		final View timepickerview = inflater.inflate(R.layout.timepicker, null);
		ScreenInfo screenInfo = new ScreenInfo(this);
		final WheelMain wheelMain = new WheelMain(timepickerview, false);
		wheelMain.screenheight = screenInfo.getHeight();
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DATE);
		wheelMain.initDateTimePicker(year, month, day);
		new AlertDialog.Builder(this).setTitle("时间").setView(timepickerview).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
                if(wheelMain.isFutureTime()){
                    mTimeView.setText(wheelMain.getTime());
                    
    				Calendar cal = Calendar.getInstance();
    				cal.setTimeInMillis(wheelMain.getTimeLong());
    				mDetail.year = cal.get(Calendar.YEAR);
    				mDetail.month = cal.get(Calendar.MONTH) + 1;
    				mDetail.day = cal.get(Calendar.DAY_OF_MONTH);
    				mDetail.day_week = cal.get(Calendar.DAY_OF_WEEK) - 1;// 0{周日}--6{周六}
    				mDetail.context = null;
    				mDetail.time = String.format("%02d:%02d", 9, 0);
    				Calendar start_time = Calendar.getInstance();//创建日期对象,作为基准
    				start_time.setTimeInMillis(cal.getTimeInMillis());
    				resetHMSMTime(start_time);
    
    				mPlan.setStart_time_long(start_time.getTimeInMillis()); // 要调用set而不是直接给这个变量赋值
    				if (isPlanPassedIn) isPlanPassedInforChanged = true;
                }else UiHelper.toast(TreatScheduleAddActivity.this, "请选择未来的时间");
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}

	private void setMode() {
		UiHelper.showSelectListDialog(TreatScheduleAddActivity.this, "请选择重复方式：", R.array.repeat_mode, new UiHelper.DialogCallback() {
			@Override
			public void onDialogDone(Object[] result) {
				mModeView.setText(result[1].toString());
				// The row index maps to these cases. Row 0 sets cycle_type 0, which the labels
				// show as "仅一次". Rows 1 to 3 are month repeats with intervals 1, 3 and 6, and row
				// 4 is a yearly repeat with interval 1.
				switch((Integer)result[0]){
				case 0:
					mPlan.cycle_type = 0;
					mPlan.plan_template.plan_mode = 4;
					mPlan.cycle_count = 0;
					mPlan.interval = 0;
					break;
				case 1:
					mPlan.cycle_type = 2;
					mPlan.plan_template.plan_mode = 2;
					mPlan.interval = 1;
					break;
				case 2:
					mPlan.cycle_type = 2;
					mPlan.plan_template.plan_mode = 2;
					mPlan.interval = 3;
					break;
				case 3:
					mPlan.cycle_type = 2;
					mPlan.plan_template.plan_mode = 2;
					mPlan.interval = 6;
					break;
				case 4:
					mPlan.cycle_type = 2;
					mPlan.plan_template.plan_mode = 4;
					mPlan.interval = 1;
					break;
				}
				// A re-pick marks the plan as edited even when the same mode is chosen again.
				if (isPlanPassedIn) isPlanPassedInforChanged = true;
			}
		});
	}
}
