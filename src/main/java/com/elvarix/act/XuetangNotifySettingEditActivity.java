/*
 * Lets the user build a weekly blood-glucose reminder plan from eight meal-related categories and
 * save it. Each category row keeps a time and a set of weekdays in actualTimes and totalSituation.
 * The add area edits one category at a time through workingContext, workingTime and
 * workingWeekChosen, and its done button copies these into those arrays. The header's right button
 * turns every ticked category and day into a Plan_Whole with one Plan_Detail each, stores it,
 * writes two upload records and passes the plan to AlarmUtil before closing. A category index i
 * lines up across contexts, contextStrs, defaultTimes, actualTimes, contextViews and
 * totalSituation.
 */
package com.elvarix.act;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.elvarix.R;
import com.elvarix.ZionApplication;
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
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class XuetangNotifySettingEditActivity extends BaseActivity {

	public static final boolean ADD = true, EDIT = !ADD;
	public static final String type_tag = "type";
	/**
	 * Order matters: positions 0 to 6 are Sunday to Saturday and give the day index used by
	 * workingWeekChosen, totalSituation and Plan_Detail.day_week, while position 7 is the
	 * every-day box.
	 */
	private static int[] checkbox_days_ids =
			new int[] { R.id.cb_Sunday, R.id.cb_Monday, R.id.cb_Tuesday, R.id.cb_Wednesday, R.id.cb_Thursday, R.id.cb_Friday, R.id.cb_Saturday, R.id.cb_everyday };
	/**
	 * Default time per category index, filled in initData; picking a category in the dialog copies
	 * its entry into workingTime and actualTimes.
	 */
	private String[] defaultTimes;
	/**
	 * 显示当前工作的时间段
	 */
	private String workingTime;
	/**
	 * 记录了xml中所有的category
	 */
	private int[][] contextViews = new int[][] {
			{ R.id.item_notify_setting_xuetang_detail_before_breakfast_line, R.id.item_notify_setting_xuetang_detail_before_breakfast_time,
					R.id.item_notify_setting_xuetang_detail_before_breakfast_frequency },
			{ R.id.item_notify_setting_xuetang_detail_after_breakfast_line, R.id.item_notify_setting_xuetang_detail_after_breakfast_time,
					R.id.item_notify_setting_xuetang_detail_after_breakfast_frequency },
			{ R.id.item_notify_setting_xuetang_detail_before_lunch_line, R.id.item_notify_setting_xuetang_detail_before_lunch_time,
					R.id.item_notify_setting_xuetang_detail_before_lunch_frequency },
			{ R.id.item_notify_setting_xuetang_detail_after_lunch_line, R.id.item_notify_setting_xuetang_detail_after_lunch_time,
					R.id.item_notify_setting_xuetang_detail_after_lunch_frequency },
			{ R.id.item_notify_setting_xuetang_detail_before_supper_line, R.id.item_notify_setting_xuetang_detail_before_supper_time,
					R.id.item_notify_setting_xuetang_detail_before_supper_frequency },
			{ R.id.item_notify_setting_xuetang_detail_after_supper_line, R.id.item_notify_setting_xuetang_detail_after_supper_time,
					R.id.item_notify_setting_xuetang_detail_after_supper_frequency },
			{ R.id.item_notify_setting_xuetang_detail_before_bed_line, R.id.item_notify_setting_xuetang_detail_before_bed_time,
					R.id.item_notify_setting_xuetang_detail_before_bed_frequency },
			{ R.id.item_notify_setting_xuetang_detail_night_line, R.id.item_notify_setting_xuetang_detail_night_time, R.id.item_notify_setting_xuetang_detail_night_frequency } };
	/**
	 * Time text per category index, written when a category is picked and again when its edit is
	 * confirmed; getPlanFinally reads it for every ticked day of that category.
	 */
	private String[] actualTimes = new String[8];
	/**
	 * Category codes stored in Plan_Detail.context; index i holds code i+2, so index 0, the
	 * before-breakfast row, stores 2.
	 */
	private int[] contexts = new int[] { 2, 3, 4, 5, 6, 7, 8, 9 };
	private String[] contextStrs = new String[contexts.length];
	private String[] weeks;
	/**
	 * Rows are category indexes and columns are weekdays 0 to 6; a category counts as set once any
	 * of its days is true, which is how formContextString hides it and getPlanFinally emits
	 * details for it.
	 */
	private boolean[][] totalSituation = new boolean[8][7];

	private View mAddAreaView, mContextLineView, mTimeLineView;
	private TextView mContextView, mTimeView;
	private View mAddView;
	private Button mDoneView, mCancelView;
	/**
	 * Maps a position in the category dialog list back to a category index; formContextString
	 * rebuilds it each time the dialog opens.
	 */
	private List<Integer> workingContextNum = new LinkedList<Integer>();
	Plan_Whole plan;
	private boolean isAdding = false;// 是否是添加事项状态
	private CheckBox[] weekCheckBoxs = new CheckBox[8];
	private View[] contextLineViews = new View[8];

	/**
	 * Index of the category being edited in the add area, or -1 when none; done refuses to add
	 * while it is negative, and delete skips clearing a row.
	 */
	private Integer workingContext = -1;
	/**
	 * Day ticks for the category being edited, kept in step with the first seven check boxes by
	 * onCheckedChangeListener.
	 */
	private boolean[] workingWeekChosen = new boolean[7];
	private ProgressDialog mProgressDialog;
	private PopupWindow popup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ZionApplication.initStatusBar(this);
		setContentView(R.layout.act_notify_setting_xuetang_edit);
		// initData fills defaultTimes, weeks and contextStrs before any listener set up by
		// initWidgets can read them.
		initData();
		initHeader();
		initWidgets();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		// Dismissing the popup and dialog here keeps them from outliving the activity's window.
		if (popup != null && popup.isShowing()) {
			popup.dismiss();
		}
	}

	private void initData() {
		defaultTimes =new String[] { "07:30", "10:00", "11:30", "14:00", "17:30", "20:00","22:30","03:00"};
		weeks = getResources().getStringArray(R.array.week);
		for (int i = 0; i < contexts.length; i++) {
			contextStrs[i] = Plan_Detail.getContext(contexts[i]);
		}
	}

	private void initHeader() {
		setHeaderTitle("血糖详细设置");
		showLeftButton("返回", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});
		showRightButton("完成", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Builds a fresh plan from totalSituation; each press takes new ids from DuidUtil.
				plan = getPlanFinally();
				Log.d("plan", "生成的计划=" + new Gson().toJson(plan));
				// An empty detail list means no category has any day ticked, so nothing is saved
				// and the activity stays open.
				if (plan.plan_template.details.size() == 0) {
					UiHelper.toast(XuetangNotifySettingEditActivity.this, "您没有添加任何事项");
				} else {
					plan.execute_type = 0;
					// The start time is set to midnight of the current day before the plan is
					// stored.
					Calendar cal = Calendar.getInstance();
					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
					cal.set(Calendar.MILLISECOND, 0);
					plan.setStart_time_long(cal.getTimeInMillis());
					AlarmUtil.savePlanToDB(plan, XuetangNotifySettingEditActivity.this);

					// 上传数据信息
					DataUploadRecord up = new DataUploadRecord();
					// Two upload records are written, one keyed by the template id and one by the
					// plan id; a failure in either is only printed, so the other record and the
					// alarm start still run.
					up.duid = plan.plan_template.uid;
					up.type = 91;
					up.uid = Config.getUid();
					try {
						Config.getDatabaseHelper(XuetangNotifySettingEditActivity.this).getDataUploadRecordDao().createOrUpdate(up);
					} catch (SQLException e) {
						e.printStackTrace();
					}

					DataUploadRecord up1 = new DataUploadRecord();
					up1.duid = plan.uid;
					up1.type = 92;
					up1.uid = Config.getUid();
					try {
						Config.getDatabaseHelper(XuetangNotifySettingEditActivity.this).getDataUploadRecordDao().createOrUpdate(up1);
					} catch (SQLException e) {
						e.printStackTrace();
					}

					// Alarms are started and the upload service is started only after the plan and
					// both records have been stored.
					AlarmUtil.startPlanWhole(plan, XuetangNotifySettingEditActivity.this);
					DataExchangeUtil.startUploadDataCenterService();

					XuetangNotifySettingEditActivity.this.finish();
				}

			}
		});
	}

	/**
	 * Reuses one dialog instance: the first show creates it through UiHelper, later shows reopen
	 * it, and hiding cancels it rather than dropping it.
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

	private void initWidgets() {
		// 去掉空腹的那一栏
		findViewById(R.id.item_notify_setting_xuetang_detail_fasting_line).setVisibility(View.GONE);

		mAddView = findViewById(R.id.act_notify_setting_edit_add_line);
		mAddAreaView = findViewById(R.id.act_notify_setting_edit_addArea_line);
		mContextLineView = findViewById(R.id.act_notify_setting_edit_context_line);
		mContextView = (TextView) findViewById(R.id.act_notify_setting_edit_context_text);
		mTimeLineView = findViewById(R.id.act_notify_setting_edit_time_line);
		mTimeView = (TextView) findViewById(R.id.act_notify_setting_edit_time);
		mDoneView = (Button) findViewById(R.id.act_notify_setting_edit_done);
		mCancelView = (Button) findViewById(R.id.act_notify_setting_edit_cancel);
		// Every box, including every-day at position 7, shares onCheckedChangeListener, which
		// tells them apart by view id.
		for (int i = 0; i < weekCheckBoxs.length; i++) {
			weekCheckBoxs[i] = (CheckBox) findViewById(checkbox_days_ids[i]);
			weekCheckBoxs[i].setOnCheckedChangeListener(onCheckedChangeListener);
		}
		// All eight category rows start hidden and appear only once addOneContext confirms them;
		// clicking a shown row opens it for editing through contextClickListener.
		for (int i = 0; i < contextViews.length; i++) {
			contextLineViews[i] = findViewById(contextViews[i][0]);
			contextLineViews[i].setVisibility(View.GONE);
			contextLineViews[i].setOnClickListener(contextClickListener);
		}
		// isAdding is still false here, so the add button shows and the add area stays hidden.
		if (isAdding) {
			mAddAreaView.setVisibility(View.VISIBLE);
			mAddView.setVisibility(View.GONE);
		} else {
			mAddAreaView.setVisibility(View.GONE);
			mAddView.setVisibility(View.VISIBLE);
		}

		/** 添加按钮的点击事件 */
		mAddView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isAdding = true;
				mAddAreaView.setVisibility(View.VISIBLE);
				mAddView.setVisibility(View.GONE);
				// 可以点击类型
				mContextLineView.setEnabled(true);
				workingTime = null;
				workingContext = -1;
				// 显示 类型 并可以选择
				mContextView.setText("请选择");
				mTimeView.setText("请选择");
				mCancelView.setText("取消");
				// Unticking each box also fires onCheckedChangeListener, which clears the
				// every-day box as a side effect.
				for (int i = 0; i < workingWeekChosen.length; i++) {
					workingWeekChosen[i] = false;
					weekCheckBoxs[i].setChecked(false);
				}
			}
		});
		/** 监听事件类型(需要弹出对话框选择) */
		mContextLineView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only categories with no day chosen are offered; formContextString also refreshes
				// workingContextNum so result[0], the picked position, can be mapped back to a
				// category.
				UiHelper.showSelectListDialog(XuetangNotifySettingEditActivity.this, "请选择", formContextString(), new UiHelper.DialogCallback() {
					@Override
					public void onDialogDone(Object[] result) {
						mContextView.setText((String) result[1]);
						// For example, with categories 0 and 2 already set, the list begins at
						// category 1, so position 1 maps to category 3 and its default time is
						// shown.
						workingContext = workingContextNum.get((Integer) result[0]);

						mTimeView.setText(defaultTimes[workingContext]);
						workingTime = defaultTimes[workingContext];
						actualTimes[workingContext] = defaultTimes[workingContext];
					}
				});
			}

		});
		/** 时间选择器的监听方法（弹出对话框选择） */
		mTimeLineView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popup = UiHelper.showTimePickerLikeIos(XuetangNotifySettingEditActivity.this, mTimeView, workingTime, new UiHelper.DialogCallback() {

					@Override
					public void onDialogDone(Object[] result) {
						// The picker returns hour and minute as Integers, which are zero-padded,
						// so 7 and 5 become "07:05".
						workingTime = String.format("%02d:%02d", (Integer) result[0], (Integer) result[1]);
						mTimeView.setText(workingTime);
					}
				});
			}
		});
		/** 完成按钮的监听方法（要吐司提示哪里没填好） */
		mDoneView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Requires a category and at least one day; the time needs no check because
				// picking a category or opening a row has already filled workingTime.
				boolean isOneDayChosen = false;
				for (int i = 0; i < 7; i++) {
					isOneDayChosen |= workingWeekChosen[i];
				}
				if (workingContext < 0 || !isOneDayChosen) {
					UiHelper.toast(XuetangNotifySettingEditActivity.this, "请将消息补充完整");
				} else {
					addOneContext();
					mAddView.setVisibility(View.VISIBLE);
					mAddAreaView.setVisibility(View.GONE);
				}
			}
		});
		/** 取消或删除按钮的监听方法 */
		mCancelView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Until a row is opened this listener only clears the working state;
				// contextClickListener later replaces it with one that also deletes the open row.
				resetWorking();
				mAddView.setVisibility(View.VISIBLE);
				mAddAreaView.setVisibility(View.GONE);

			}
		});
	}

	/** 当确定后自动添加一类事项 */
	private void addOneContext() {
		// For example, Monday and Wednesday ticked give "每周" followed by weeks[1], a space,
		// weeks[3] and a space.
		String weekText = "每周";
		for (int i = 0; i < totalSituation[workingContext].length; i++) {
			// Overwrites the whole row, so when an existing row is edited, days unticked here drop
			// out of the plan.
			totalSituation[workingContext][i] = workingWeekChosen[i];
			if (workingWeekChosen[i]) {
				weekText += weeks[i] + " ";
			}
		}
		actualTimes[workingContext] = workingTime;
		contextLineViews[workingContext].setVisibility(View.VISIBLE);
		((TextView) findViewById(contextViews[workingContext][1])).setText(actualTimes[workingContext] + " " + contextStrs[workingContext]);
		((TextView) findViewById(contextViews[workingContext][2])).setText(weekText);
		// Clearing workingContext afterwards keeps a later cancel from touching this row.
		resetWorking();
	}

	/** 清空当前正在编辑的事项 */
	private void resetWorking() {
		workingContext = -1;
		for (int i = 0; i < workingWeekChosen.length; i++) {
			workingWeekChosen[i] = false;
		}
	}

	/**
	 * 列出尚未设置的类别，并记录它们的下标
	 * 
	 * @return
	 */
	private List<String> formContextString() {
		List<String> result = new LinkedList<String>();
		boolean[] hasChosen = new boolean[8];
		workingContextNum.clear();
		for (int i = 0; i < hasChosen.length; i++) {
			hasChosen[i] = false;
			// A category is listed only when all seven of its day flags are false.
			for (int j = 0; j < totalSituation[i].length; j++) {
				hasChosen[i] |= totalSituation[i][j];
			}
			if (!hasChosen[i]) {
				result.add(contextStrs[i]);
				workingContextNum.add(i);
			}
		}
		return result;
	}

	/** 检查所有星期是否都被选中 */
	private void checkWeek() {
		// Syncs the every-day box with the seven day flags: all seven true ticks it, and anything
		// else unticks it.
		boolean isEveryDay = true;
		for (int i = 0; i < workingWeekChosen.length; i++) {
			isEveryDay &= workingWeekChosen[i];
		}
		if (isEveryDay) {
			weekCheckBoxs[7].setChecked(true);
		} else {
			weekCheckBoxs[7].setChecked(false);
		}
	}
	
	private Plan_Whole getPlanFinally() {
		Plan_Whole plan = new Plan_Whole();
		plan.cycle_type = 2;
		plan.cycle_count = -1;
		// The plan and its template each get their own id from DuidUtil, and plan.plan and every
		// detail's plan field point at the template id.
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
		plan_template.plan_title = "个人模板：测量血糖";
		plan_template.plan_type = 2;
		plan_template.remark = "个人模板";

		plan.plan_template = plan_template;
		plan.plan = plan_template.uid;

		List<Plan_Detail> details = new LinkedList<Plan_Detail>();
		// Emits one detail per ticked day of each category; for example, two categories on all
		// seven days give 14 details, each carrying its category's time and code.
		for (int i = 0; i < totalSituation.length; i++) {
			for (int j = 0; j < totalSituation[i].length; j++) {
				if (totalSituation[i][j]) {
					Plan_Detail detail = new Plan_Detail();
					detail.uid = DuidUtil.getDuid();
					detail.day_week = j;
					detail.plan_template = plan_template;
					detail.plan = plan_template.uid;
					detail.time = actualTimes[i];
					detail.context = contexts[i];
					detail.types = "BloodGlucose";
					details.add(detail);
				}
			}
		}
		plan_template.details = details;
		return plan;
	}

	private View.OnClickListener contextClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Opening a shown row loads its time, label and days into the working fields and locks
			// the category selector, so only the time and days can change.
			mAddAreaView.setVisibility(View.VISIBLE);
			mContextLineView.setEnabled(false);
			mCancelView.setText("删除");

			for (int i = 0; i < contextViews.length; i++) {
				if (contextViews[i][0] == v.getId()) {
					workingContext = i;
					mTimeView.setText(actualTimes[workingContext]);
					mContextView.setText(contextStrs[workingContext]);
					workingTime = actualTimes[workingContext];
					for (int j = 0; j < totalSituation[i].length; j++) {
						workingWeekChosen[j] = totalSituation[i][j];
						// setChecked fires onCheckedChangeListener, which also updates
						// workingWeekChosen and the every-day box; the direct assignment above
						// sets the same value.
						weekCheckBoxs[j].setChecked(totalSituation[i][j]);
					}
					break;
				}
			}
			// From here on the cancel button acts as delete: this listener replaces the earlier
			// one and stays in place for later add sessions too.
			mCancelView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 添加状态下没有选中的事项时只做取消
					if (workingContext >= 0) {
						// Hiding the row and clearing its days removes the category from the plan
						// and makes it selectable again in formContextString.
						contextLineViews[workingContext].setVisibility(View.GONE);
						for (int i = 0; i < totalSituation[workingContext].length; i++) {
							totalSituation[workingContext][i] = false;
						}
					}
					resetWorking();
					mAddAreaView.setVisibility(View.GONE);
					mAddView.setVisibility(View.VISIBLE);
				}
			});
		}
	};
	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			int color;
			if (isChecked) {
				// Ticking a day records it and re-checks whether all seven are now set; ticking
				// every-day ticks days 0 to 6, each firing this listener in turn.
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
				default:
					break;
				}
			} else {
				color = getResources().getColor(R.color.text_grey);
				// Any untick clears every-day first; that nested call reaches the cb_everyday
				// branch below. For example, unticking Monday with all seven ticked unticks
				// every-day, whose branch sees Monday off and so keeps the other six ticked.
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
					// Only a direct untick of "every day" (all seven still ticked) clears the days.
					boolean allDaysChecked = true;
					for (int i = 0; i < 7; i++) {
						allDaysChecked &= weekCheckBoxs[i].isChecked();
					}
					if (allDaysChecked) {
						for (int i = 0; i < 7; i++) {
							weekCheckBoxs[i].setChecked(false);
						}
					}
					break;
				default:
					break;
				}
			}
			// Ticked boxes show blue text and unticked boxes show grey.
			buttonView.setTextColor(color);
		}
	};
}
