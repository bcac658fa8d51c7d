/*
 * Shows a read-only view of one schedule plan, found by the uid passed in the launching intent.
 * onCreate inflates the layout, then initData loads the Plan_Whole from the database, initHeader
 * sets the title bar with a back button, and initWidgets fills the title, date and repeat text and
 * the reminder toggles from the plan's template and its first detail. The order matters because
 * initWidgets reads the plan field that initData sets.
 */
package com.elvarix.act;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.elvarix.R;
import com.elvarix.config.Config;
import com.elvarix.model.db.Plan_Detail;
import com.elvarix.model.db.Plan_Whole;

import java.sql.SQLException;

/**
 * 日程的展示页面
 */
public class TreatScheduleDetailActivity extends BaseActivity
{
	/**
	 * Intent extra key under which callers put the uid of the plan to show.
	 */
	public static final String plan_uid_tag = "plan_uid";
	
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
	
	private String plan_uid;
	private Plan_Whole plan;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_treat_sche_add);
		
		initData();
		initHeader();
		initWidgets();
	}
	@SuppressWarnings("deprecation")
	private void initData() {
		// The uid falls back to an empty string when the bundle has no value for this key.
		plan_uid = getIntent().getExtras().getString(plan_uid_tag, "");
		try {
			// Looks the plan up by primary key; on SQLException the plan field is set to null.
			plan = Config.getDatabaseHelper(this).getPlanWholeDao().queryForId(plan_uid);
		} catch (SQLException e) {
			plan = null;
			e.printStackTrace();
		}	
	}
	private void initHeader() {	
		setHeaderTitle("日程详情");
		showLeftButton("返回", new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	private void initWidgets() {
		// When details holds one entry, toArray fills the given one-element array in place.
		Plan_Detail[] detail = plan.plan_template.details.toArray(new Plan_Detail[1]);
		
		mTitleLineView = findViewById(R.id.act_treat_sche_add_title_line);
		mTitleView = (TextView) findViewById(R.id.act_treat_sche_add_title);
		mTitleView.setText(R.string.please_select);
		
		mTimeLineView = findViewById(R.id.act_treat_sche_add_time_line);
		mTimeView = (TextView) findViewById(R.id.act_treat_sche_add_time);
		String time = "";
		String mode = "每";
		// The interval defaults to 1 so the repeat text carries no number. For example, interval 3
		// gives "每3年" when plan_mode is 4 and "每3个月" otherwise, while interval 1 gives "每年" or
		// "每月".
		int interval = 1;
		
		if(plan.interval != null && plan.interval > 0) {
			interval = plan.interval;
		}
		
		// Both branches format the date the same way from the first detail; only the repeat unit
		// differs.
		if(plan.plan_template.plan_mode == 4){
			time += detail[0].year + "年" + detail[0].month + "月" + detail[0].day + "日";
			mode += (interval == 1 ? "" : interval) + "年";
		} else {
			time += detail[0].year + "年" + detail[0].month + "月" + detail[0].day + "日";
			mode += (interval == 1 ? "" : (interval + "个")) + "月";
		}
		// A cycle_type of 0 replaces whatever repeat text was built above with "仅一次".
		if(plan.cycle_type == 0) {
			mode = "仅一次";
		}
		mTimeView.setText(time);
		
		mModeLineView = findViewById(R.id.act_treat_sche_add_mode_line);
		mModeView = (TextView) findViewById(R.id.act_treat_sche_add_mode);
		mModeView.setText(mode);
		
		mIsAlarmLineView = findViewById(R.id.act_treat_sche_add_isAlarm_line);
		mIsAlarmView = (ToggleButton) findViewById(R.id.act_treat_sche_add_isAlarm);	
		m1DayAheadView = (ToggleButton) findViewById(R.id.act_treat_sche_add_ahead_1day);
		m7DayAheadView = (ToggleButton) findViewById(R.id.act_treat_sche_add_ahead_7day);
		
		// Both advance toggles are disabled and the alarm line is hidden, so the page only
		// displays state.
		m1DayAheadView.setEnabled(false);
		m7DayAheadView.setEnabled(false);
		mIsAlarmLineView.setVisibility(View.GONE);
		if(plan != null) {
			mTitleView.setText(plan.plan_template.plan_title);
			if(plan.plan_template.details.size() > 0)
			{
				// A non-null ahead1 checks the 1-day toggle, and a non-null ahead2 checks the
				// 7-day toggle.
				if (((Plan_Detail[]) plan.plan_template.details.toArray(new Plan_Detail[1]))[0].ahead1 != null) {
					m1DayAheadView.setChecked(true);
				}
				if (((Plan_Detail[]) plan.plan_template.details.toArray(new Plan_Detail[1]))[0].ahead2 != null) {
					m7DayAheadView.setChecked(true);
				}
			}

		}
		
	}
}
