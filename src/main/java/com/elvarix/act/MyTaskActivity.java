/*
 * Shows the signed-in patient's ongoing plans in a list and lets the patient accept, reject or end
 * each one, with a radio toggle between a this-week panel and a history panel. Config holds a list
 * of plan-change listeners. This activity joins it in onCreate and leaves it in onDestroy. Each
 * notification posts message 2 to the handler, and the handler's getOngoingPlans reloads rows from
 * the local database into the adapter. A button click sends a new execute type through
 * DataExchangeUtil, passing this activity as the reply target. OnReceivedData writes the returned
 * type to the stored plan and calls Config.notifyPlansChanged, which triggers the next reload.
 */
package com.elvarix.act;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.google.gson.Gson;
import com.j256.ormlite.stmt.QueryBuilder;
import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.db.Plan_Detail;
import com.elvarix.model.db.Plan_Whole;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.OnPlansChanged;
import com.elvarix.utils.OnReceivedDataFromHttpUtil;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的任务
 * @Package com.elvarix.act
 */
public class MyTaskActivity extends BaseActivity implements OnPlansChanged, OnReceivedDataFromHttpUtil{
	/** <B>Description:</B>            用于切换“本周任务/历史任务”按钮 */
	private RadioGroup radio_group_mytask = null;
	/** <B>Description:</B>            本周任务单选按钮 */
	private RadioButton mradio_thisweek;
	/** <B>Description:</B>            历史任务单选按钮 */
	private RadioButton mradio_history;
	/** <B>Description:</B>            本周任务 */
	private View frame_task_thisweek = null;
	/** <B>Description:</B>            历史任务 */
	private View frame_task_history = null;
	/** <B>Description:</B>            待处理 - 列表面板 */
	private ListView myOnGoingTaskListView = null;
	/** <B>Description:</B>            历史 - Expand面板 */
	private ExpandableListView ex_list_task_history = null;
	
	/**
	 * Each of these maps a plan uid to the pid read from DuidUtil when its button was clicked;
	 * removing before putting keeps one entry per plan.
	 */
	private JSONObject pidsDeny = new JSONObject();
	private JSONObject pidsAccept = new JSONObject();
	private JSONObject pidsStop = new JSONObject();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ZionApplication.initStatusBar(this);
		setContentView(R.layout.act_my_task);

		initHeader();
		initWidgets();
		// Paired with delPlansChangedListeners in onDestroy so that Config does not keep notifying
		// a destroyed activity.
		Config.addPlansChangedListeners(this);
	}
	
	protected void onStart(){
		super.onStart();
		// Reloads every time the activity becomes visible, through the same handler path that
		// change notifications use.
		onPlansChanged();
	}
	
	protected void onPause(){
		super.onPause();
		// Clears the new-plan flag once the user leaves the screen, so whatever reads it treats
		// the plans as already seen.
		Config.setDoesHaveNewPlan(false);
	}
	
	protected void onDestroy(){
		super.onDestroy();
		Config.delPlansChangedListeners(this);
	}

	private void initHeader() {
		setHeaderTitle("我的任务");
		showLeftButton("返回", new OnClickListener() {
			@Override
			public void onClick(View v) {
				goUp();
			}
		});
	}
	
	private void goUp(){
		// Returns to HomeActivity on tab index 1; FLAG_ACTIVITY_CLEAR_TOP removes activities
		// stacked above an existing HomeActivity, and finish closes this one.
		Intent intent = new Intent(this, HomeActivity.class);
		intent.putExtra("tab_index_selected", 1);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		
		finish();
	}

	private void initWidgets() {
		radio_group_mytask = (RadioGroup) findViewById(R.id.radio_group_mytask);
		mradio_thisweek = (RadioButton) findViewById(R.id.radio_bt_thisweek);
		mradio_history = (RadioButton) findViewById(R.id.radio_bt_hostory);
		frame_task_thisweek = findViewById(R.id.frame_task_thisweek);
		frame_task_history = findViewById(R.id.frame_task_history);
		ex_list_task_history = (ExpandableListView) findViewById(R.id.ex_list_task_history);
		
		radio_group_mytask.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.radio_bt_thisweek:
					doCheckThisWeek();
					break;
				case R.id.radio_bt_hostory:
					doCheckHostory();
					break;
				}
			}
		});
		
		// The listener is attached before this call, so checking fires it and doCheckThisWeek sets
		// the starting panel visibility and colours.
		radio_group_mytask.check(R.id.radio_bt_thisweek) ;
		// Uses the same id as frame_task_thisweek, so the this-week panel is itself the
		// ongoing-task list.
		myOnGoingTaskListView = (ListView) findViewById(R.id.frame_task_thisweek);
		myOnGoingTaskListView.setAdapter(myGoingTaskAdapter);
	}

	private void doCheckThisWeek() {
		frame_task_history.setVisibility(View.GONE);
		frame_task_thisweek.setVisibility(View.VISIBLE);
		mradio_thisweek.setTextColor(getResources().getColor(R.color.white));
		mradio_history.setTextColor(getResources().getColor(R.color.border_fankui));
	}

	/**
	 * Rows behind myGoingTaskAdapter; only getOngoingPlans changes it, and it then calls
	 * notifyDataSetChanged.
	 */
	List<Plan_Whole> plans = new LinkedList<Plan_Whole>();
			
	BaseAdapter myGoingTaskAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return plans.size();
		}

		@Override
		public Object getItem(int arg0) {
			return plans.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Plan_Whole plan = plans.get(position);
			
			if (convertView == null) {
				convertView = View.inflate(MyTaskActivity.this, R.layout.item_list_my_task, null);
			}

			TextView mTitleView = (TextView) convertView.findViewById(R.id.item_list_my_task_title);
			TextView mDescriptionView = (TextView) convertView.findViewById(R.id.item_list_my_task_description);
			View mAcceptDenyLine = convertView.findViewById(R.id.item_list_my_task_accept_deny_line);
			Button mAcceptView = (Button) convertView.findViewById(R.id.item_list_my_task_accept);
			Button mDenyView = (Button) convertView.findViewById(R.id.item_list_my_task_deny);
			// Recycled rows carry old visibility, so the accept/deny line and the done label and
			// status are hidden again for every row.
			mAcceptDenyLine.setVisibility(View.GONE);
			Button mTaskDetail = (Button) convertView.findViewById(R.id.item_list_my_task_button);
			TextView mDoneLabelView = (TextView) convertView.findViewById(R.id.item_list_my_task_done_label);
			TextView mDoneStatusView = (TextView) convertView.findViewById(R.id.item_list_my_task_done_status);
			mDoneLabelView.setVisibility(View.GONE);
			mDoneStatusView.setVisibility(View.GONE);
			
			mTitleView.setText(plan.plan_template.plan_title);
			mDescriptionView.setText(plan.plan_template.remark);
			mTaskDetail.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Only the first detail's types value picks the target screen. For example,
					// "Insulin" opens TreatmentItemActivity with the whole plan as Gson JSON,
					// "BloodGlucose" opens NotifySettingActivity with the type, and any other
					// value opens TreatScheduleDetailActivity by plan uid.
					if (plan.plan_template.details.size() > 0) {
						String type = plan.plan_template.details.toArray(new Plan_Detail[1])[0].types;
						Intent intent = null;
						switch (type) {
						case "Medicine":
						case "Insulin":
							intent = new Intent(MyTaskActivity.this, TreatmentItemActivity.class);
							intent.putExtra("plan_passing_in_Treat", new Gson().toJson(plan));
							break;
						case "BloodPressure":
						case "BloodGlucose":
							intent = new Intent(MyTaskActivity.this, NotifySettingActivity.class);
							intent.putExtra("type", type);
							break;
						case "GlycatedHemoglobins":
						default:
							intent = new Intent(MyTaskActivity.this, TreatScheduleDetailActivity.class);
							intent.putExtra("plan_uid", plan.uid);
							break;
						}
						startActivity(intent);
					}
				}
			});
			
			// execute_type 0: accept is greyed and disabled, and the second button becomes "end",
			// which requests type 3.
			if (plan.execute_type == 0) {
				mAcceptView.setText("接受");
				mAcceptView.setTextColor(Color.parseColor("#DDDDDD"));
				mAcceptView.setEnabled(false);
				mDenyView.setText("结束");
				mDenyView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						String pid = DuidUtil.getPid();
						try {
							pidsStop.remove(plan.uid);
							pidsStop.put(plan.uid, pid);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						DataExchangeUtil.changePlanExecuteType(MyTaskActivity.this, 
								Config.getVersion(), 
								DuidUtil.getPid(), 
								Config.getToken(), 
								Config.getUid(), 
								plan.uid, 
								3);
					}
				});
			}
			else if (2 == plan.execute_type) {
				// execute_type 2: both buttons are enabled in blue; accept requests type 0 and
				// reject requests type 1.
				mAcceptView.setText("接受");
				mDenyView.setText("拒绝");
				mDenyView.setTextColor(Color.parseColor("#157efb"));
				mAcceptView.setTextColor(Color.parseColor("#157efb"));
				mAcceptView.setEnabled(true);

				mAcceptView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						String pid = DuidUtil.getPid();
						try {
							pidsAccept.remove(plan.uid);
							pidsAccept.put(plan.uid, pid);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						DataExchangeUtil.changePlanExecuteType(MyTaskActivity.this, 
								Config.getVersion(), 
								DuidUtil.getPid(), 
								Config.getToken(), 
								Config.getUid(), 
								plan.uid, 
								0);
					}
				});
				
				mDenyView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						String pid = DuidUtil.getPid();
						try {
							pidsDeny.remove(plan.uid);
							pidsDeny.put(plan.uid, pid);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						DataExchangeUtil.changePlanExecuteType(MyTaskActivity.this, 
								Config.getVersion(), 
								DuidUtil.getPid(), 
								Config.getToken(), 
								Config.getUid(), 
								plan.uid, 
								1);
					}
				});
			}
			
			return convertView;
		}
	};

	private void doCheckHostory() {
		frame_task_thisweek.setVisibility(View.GONE);
		frame_task_history.setVisibility(View.VISIBLE);
		mradio_history.setTextColor(getResources().getColor(R.color.white));
		mradio_thisweek.setTextColor(getResources().getColor(R.color.border_fankui));
	}

	@SuppressWarnings("unchecked")
	private void getOngoingPlans() {
		Log.d("plan", "MyTaskActivity计划改变，更新");
		// The list is emptied first, so each reload replaces the rows rather than adding to them.
		plans.clear();
		try {
			QueryBuilder<Plan_Whole, String> qb = Config.getDatabaseHelper(this).getPlanWholeDao().queryBuilder();
			// Rows with execute_type 2 are loaded first, so plans awaiting a decision appear above
			// those with type 0.
			qb.where().eq("patient_uid", Config.getUid())
			.and().eq("execute_type", 2);
			plans.addAll(qb.query());
			// where() is called again on the same builder to build the execute_type 0 filter.
			qb.where().eq("patient_uid", Config.getUid())
			.and().eq("execute_type", 0);
			plans.addAll(qb.query());
		} catch (SQLException e) {
			// After a query error the list may be partly filled, and the adapter is still told to
			// refresh.
			e.printStackTrace();
		}
		Log.d("plan", "MyTaskActivity计划改变，更新 = " + plans.size());
		((BaseAdapter)myOnGoingTaskListView.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * Created with the activity, so it handles messages on the thread that built the activity.
	 * Only what == 2 triggers a reload; other codes are ignored.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				getOngoingPlans();
				break;
			default:
				break;
			}
		}
	};
	
	public void onPlansChanged() {
		// Posting a message instead of querying directly means a notification from any thread
		// reloads on the handler's thread, and each notification queues its own reload.
		Message message = handler.obtainMessage();
		message.what = 2;
		message.sendToTarget();
	}
	
	@Override
	public void OnReceivedData(String result) {
		Log.d("plan", "计划状态改变=" + result);
		// The reply carries the plan uid and the new execute type. The toasts match 0 to accept, 1
		// to reject and 3 to end.
		if (DataExchangeUtil.isResultSuccess(result)) {
			String plan_uid = DataExchangeUtil.getPlanUidFromChangePlanExecuteType(result);
			int executeType = DataExchangeUtil.getExecuteTypeFromChangePlanExecuteType(result);
			try {
				// The plan is read again from the database by uid, so its title and stored type
				// come from the local copy, not from the adapter row.
				Plan_Whole plan = (Plan_Whole)Config.getDatabaseHelper(this).getPlanWholeDao().queryForId(plan_uid);
				if (executeType == 0) {			//接受
					UiHelper.toast(MyTaskActivity.this, "您已成功接受计划：" + plan.plan_template.plan_title);
				}
				else if (1 == executeType) {	//拒绝
					UiHelper.toast(MyTaskActivity.this, "您已拒绝计划：" + plan.plan_template.plan_title);
				}
				else if (3 == executeType) {	//结束
					UiHelper.toast(MyTaskActivity.this, "您已结束计划：" + plan.plan_template.plan_title);
				}
				// -1 leaves the stored type unchanged; the plan is still written back on the next
				// line.
				if (executeType != -1) {
					plan.execute_type = executeType;
				}
				Config.getDatabaseHelper(this).getPlanWholeDao().update(plan);
			} catch (SQLException e) {
				e.printStackTrace();
				// On a database error this returns before notifying, so the list is not reloaded.
				return;
			}
		}//if
		// Also runs when the reply reports failure, so listeners, including this activity, reload
		// from the database either way.
		Config.notifyPlansChanged();
	}
}
