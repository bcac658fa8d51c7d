/*
 * Lets the user view and change five daily times: getting up, breakfast, lunch, supper and sleep.
 * Each row's tag holds the TextView that shows its value. timePoints keeps the same five times as
 * minutes since midnight, loaded once by initData from TimePoint's strings. Tapping a row opens a
 * time picker, and the chosen time is written into timePoints and checked with isTimeSeriesOk. A
 * valid time is then displayed and saved; an invalid one is rolled back with a warning.
 */
package com.elvarix.act;

import android.os.Bundle;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.db.TimePoint;
import com.elvarix.utils.DataExchangeUtil;

public class SettingMealTimeActivity extends BaseActivity {
	/**
	 * Row views. initWidgets sets each row's tag to the TextView showing its time, and the picker
	 * callback updates that TextView.
	 */
	private View mGetupTimeView ;
	private View mBreakfastView;
	private View mLunchView;
	private View mSupperView;
	private View mSleepView;
	/**
	 * The last picker opened by a row tap, kept so onDestroy can dismiss it if it is still
	 * showing.
	 */
	private PopupWindow popup;
	/**
	 * Indexes 0 to 4 are getting up, breakfast, lunch, supper and sleep, in minutes since
	 * midnight. -1 is the unset marker that isTimeSeriesOk skips.
	 */
	private int[] timePoints = {-1, -1, -1, -1, -1};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ZionApplication.initStatusBar(this);
		setContentView(R.layout.act_setting_meal_time);
		initData();
		initHeader();
		initWidgets();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(popup != null && popup.isShowing())
			popup.dismiss();
	}

	private void initData() {
		// Each entry is hour*60 + minute; for example, an hour of 7 and a minute of 30 give
		// 7*60+30 = 450.
		timePoints[0] = TimePoint.getHourFromHHMM(TimePoint.getMorningTime())*60+ TimePoint.getMinuteFromHHMM(TimePoint.getMorningTime());
		timePoints[1] = TimePoint.getHourFromHHMM(TimePoint.getBreakTime())*60+ TimePoint.getMinuteFromHHMM(TimePoint.getBreakTime());
		timePoints[2] = TimePoint.getHourFromHHMM(TimePoint.getLunchTime())*60+ TimePoint.getMinuteFromHHMM(TimePoint.getLunchTime());
		timePoints[3] = TimePoint.getHourFromHHMM(TimePoint.getSupperTime())*60+ TimePoint.getMinuteFromHHMM(TimePoint.getSupperTime());
		timePoints[4] = TimePoint.getHourFromHHMM(TimePoint.getSleepTime())*60+ TimePoint.getMinuteFromHHMM(TimePoint.getSleepTime());
	}
	
	private void initHeader() {
		setHeaderTitle("作息时间");
		showLeftButton("返回", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SettingMealTimeActivity.this.finish();
			}
		});
	}

	private void initWidgets() {
		TextView mGetupTimeTV = (TextView) findViewById(R.id.tv_getup_time_value);
		mGetupTimeTV.setText(TimePoint.getMorningTime());
		TextView mBreakfastTV = (TextView) findViewById(R.id.tv_breakfast_time_value);
		mBreakfastTV.setText(TimePoint.getBreakTime());
		TextView mLunchTV = (TextView) findViewById(R.id.tv_lunch_time_value);
		mLunchTV.setText(TimePoint.getLunchTime());
		TextView mSupperTV = (TextView) findViewById(R.id.tv_supper_time_value);
		mSupperTV.setText(TimePoint.getSupperTime());
		TextView mSleepTV = (TextView) findViewById(R.id.tv_sleep_time_value);
		mSleepTV.setText(TimePoint.getSleepTime());

		mGetupTimeView = findViewById(R.id.line_getup_time);
		mGetupTimeView.setTag(mGetupTimeTV);
		mBreakfastView = findViewById(R.id.line_breakfast_time);
		mBreakfastView.setTag(mBreakfastTV);
		mLunchView = findViewById(R.id.line_lunch_time);
		mLunchView.setTag(mLunchTV);
		mSupperView = findViewById(R.id.line_supper_time);
		mSupperView.setTag(mSupperTV);
		mSleepView = findViewById(R.id.line_sleep_time);
		mSleepView.setTag(mSleepTV);

		mGetupTimeView.setOnClickListener(mTimePointClickListener);
		mBreakfastView.setOnClickListener(mTimePointClickListener);
		mLunchView.setOnClickListener(mTimePointClickListener);
		mSupperView.setOnClickListener(mTimePointClickListener);
		mSleepView.setOnClickListener(mTimePointClickListener);
	}

	private View.OnClickListener mTimePointClickListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			// A final array, so the anonymous picker callback can write the chosen hour and minute
			// into it.
			final int hourMinute[] = new int[2];
			String defalutTime = "";
			// The row id picks the stored time the picker opens at. An id not listed leaves the
			// empty default.
			switch (v.getId()) {
			case R.id.line_getup_time:
				defalutTime = TimePoint.getMorningTime();
				break;
			case R.id.line_breakfast_time:
				defalutTime = TimePoint.getBreakTime();
				break;
			case R.id.line_lunch_time:
				defalutTime = TimePoint.getLunchTime();
				break;
			case R.id.line_supper_time:
				defalutTime = TimePoint.getSupperTime();
				break;
			case R.id.line_sleep_time:
				defalutTime = TimePoint.getSleepTime();
				break;
			}
			// The picker is always anchored on the getup row, whichever row was tapped.
			popup = UiHelper.showTimePickerLikeIos(SettingMealTimeActivity.this,
					mGetupTimeView, defalutTime,
					new UiHelper.DialogCallback() {
 						@Override
						public void onDialogDone(Object[] result) {
 							// result[0] and result[1] are cast to Integer and used as the hour and
 							// the minute.
 							hourMinute[0] = (Integer) result[0];
							hourMinute[1] = (Integer) result[1];
							switch (v.getId()) {
							case R.id.line_getup_time:
								// The new value is written first so isTimeSeriesOk checks the
								// candidate series. On failure preTime restores it, leaving the
								// display and storage unchanged.
								int preTime = timePoints[0];
								timePoints[0] = hourMinute[0] * 60 + hourMinute[1];
								if(isTimeSeriesOk()){
									// %02d pads to two digits; for example, 6 and 5 give "06:05".
									String time = String.format("%02d:%02d",hourMinute[0],hourMinute[1]);
									 ((TextView) v.getTag()).setText(time);
									// The getup time is only saved locally, under slot 5. The
									// other rows also push their change through
									// updateDailyScheduleFromCenter, under slots 1 to 4.
									TimePoint.setDailyScheduleInThread(5,time);
								}else{
									timePoints[0] = preTime;
									UiHelper.toastLong(SettingMealTimeActivity.this, "时间选择不合理");
								}
								break;
							case R.id.line_breakfast_time:
								preTime = timePoints[1];
								timePoints[1] = hourMinute[0] * 60 + hourMinute[1];
								if(isTimeSeriesOk()){
									String time = String.format("%02d:%02d",hourMinute[0],hourMinute[1]);
									((TextView) v.getTag()).setText(time);
									TimePoint.setDailyScheduleInThread(1,time);
									DataExchangeUtil.updateDailyScheduleFromCenter(1,time);
								}else{
									timePoints[1] = preTime;
									UiHelper.toastLong(SettingMealTimeActivity.this, "时间选择不合理");
								}
								break;
							case R.id.line_lunch_time:
								preTime = timePoints[2];
								timePoints[2] = hourMinute[0] * 60 + hourMinute[1];
								if(isTimeSeriesOk()){
									String time = String.format("%02d:%02d",hourMinute[0],hourMinute[1]);
									((TextView) v.getTag()).setText(time);
									TimePoint.setDailyScheduleInThread(2,time);
									DataExchangeUtil.updateDailyScheduleFromCenter(2,time);
								}else{
									timePoints[2] = preTime;
									UiHelper.toastLong(SettingMealTimeActivity.this, "时间选择不合理");
								}
								break;
							case R.id.line_supper_time:
								preTime = timePoints[3];
								timePoints[3] = hourMinute[0] * 60 + hourMinute[1];
								if(isTimeSeriesOk()){
									String time = String.format("%02d:%02d",hourMinute[0],hourMinute[1]);
									((TextView) v.getTag()).setText(time);
									TimePoint.setDailyScheduleInThread(3,time);
									DataExchangeUtil.updateDailyScheduleFromCenter(3,time);
								}else{
									timePoints[3] = preTime;
									UiHelper.toastLong(SettingMealTimeActivity.this, "时间选择不合理");
								}
								break;
							case R.id.line_sleep_time:
								preTime = timePoints[4];
								timePoints[4] = hourMinute[0]* 60 + hourMinute[1];
								if(isTimeSeriesOk()){
									String time = String.format("%02d:%02d",hourMinute[0],hourMinute[1]);
									((TextView) v.getTag()).setText(time);
									TimePoint.setDailyScheduleInThread(4,time);
									DataExchangeUtil.updateDailyScheduleFromCenter(4,time);
								}else{
									timePoints[4] = preTime;
									UiHelper.toastLong(SettingMealTimeActivity.this, "时间选择不合理");
								}
								break;
							}
						}
					});

		}

	};

	// Checks that the set times from index 1 on strictly increase, skipping unset (negative) entries.
	private boolean isTimeSeriesOk(){
		boolean ok = true;
		// Starts at index 1, so the getup time at index 0 is never compared. The loop ends early
		// when timePoints[i] is negative. For breakfast to sleep, 450, 720, 1080, 1380 pass. A
		// sleep time of 00:30 (30) fails because 1080 >= 30, so a sleep time after midnight is
		// rejected.
		for(int i = 1; i < timePoints.length && timePoints[i] >= 0; ){
			if(i+1 >= timePoints.length)
				break;
			int j = i + 1;
			while ( j < timePoints.length && timePoints[j] < 0) j++;
			if(j == timePoints.length)
				break;
			// Equal times count as out of order.
			if(timePoints[i] >= timePoints[j]){
				ok = false;
				break;
			}
			i = j;
		}
		return ok;
	}
	/**
	 * 24*60*60 = 86400, a count in seconds rather than the minutes used by timePoints.
	 */
	private final int DayLength = 24*60*60;

}
