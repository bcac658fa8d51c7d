/*
 * Lists the current patient's medicine treatment plans and offers entry buttons for adding a plan
 * for each time slot. onCreate registers the activity with Config as a plans-changed listener.
 * initData then queries Plan_Whole rows joined to their templates and medicine or insulin details
 * and sorts them, and initWidgets binds the buttons and the list adapter. When Config calls
 * onPlansChanged the list is reloaded and redrawn, and onDestroy removes the listener. In each
 * row, the toggle uploads an execute-type change and starts or stops the plan's alarms, and a tap
 * opens TreatmentItemActivity with the plan as JSON.
 */
package com.elvarix.act;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.j256.ormlite.stmt.QueryBuilder;
import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.act.widget.NoScrollListview;
import com.elvarix.config.Config;
import com.elvarix.model.db.MedicineDose;
import com.elvarix.model.db.Plan_Detail;
import com.elvarix.model.db.Plan_Template;
import com.elvarix.model.db.Plan_Whole;
import com.elvarix.utils.AlarmUtil;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.OnPlansChanged;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * 药物治疗方案
 */
public class TreatmentActivity extends BaseActivity implements
		OnPlansChanged {

	private View mMyMedicineView; // [我的药品]
	private View mMyMedicineHistoryView; // [历史]
	private View mAddMedicineBreakfast; // [早餐方案]
	private View mAddMedicineLunch; // [维持方案]
	private View mAddMedicineSupper; // [缓解方案]
	private View mAddMedicineSleep; // [睡觉方案]
	private View mAddMedicineRandom; // [临时方案]

	private NoScrollListview mListviewTreatment;
	
	List<Object> list = new ArrayList<Object>();
	
	/**
	 * Backing list for TreatmentAdapter. initData replaces the whole reference, and the adapter
	 * always reads this field, so it sees the latest query result.
	 */
	List<Plan_Whole> mTreatmentPlanList = new LinkedList<Plan_Whole>();
	private TreatmentAdapter mTreatmentAdapter;

	/**
	 * One listener serves the header back button and every entry button, choosing the action by
	 * view id.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			switch (v.getId()) {
			case R.id.header_left:
				finish();
				break;
			case R.id.notify_my_medicine_history:
				// 历史
				intent.setClass(TreatmentActivity.this, MedicineTotalSituationActivity.class);
				startActivity(intent);
				break;
			case R.id.notify_my_medicine:
				// 我的药品
				intent.setClass(TreatmentActivity.this, MedicineTagListActivity.class);
				startActivity(intent);
				break;
			case R.id.add_medicine_time_breakfast:
				// 早餐
				intent.setClass(TreatmentActivity.this, TreatmentItemActivity.class);
				// The "meal_passing_in_Treat" extra tells TreatmentItemActivity which slot to add:
				// 1 breakfast, 2 maintenance, 3 relief, 4 sleep, and 0 temporary.
				intent.putExtra("meal_passing_in_Treat", 1);
				startActivity(intent);
				break;
			case R.id.add_medicine_time_lunch:
				// 维持
				intent.setClass(TreatmentActivity.this, TreatmentItemActivity.class);
				intent.putExtra("meal_passing_in_Treat", 2);
				startActivity(intent);
				break;
			case R.id.add_medicine_time_supper:
				// 缓解
				intent.setClass(TreatmentActivity.this, TreatmentItemActivity.class);
				intent.putExtra("meal_passing_in_Treat", 3);
				startActivity(intent);
				break;
			case R.id.add_medicine_time_sleep:
				// 睡觉方案
				intent.setClass(TreatmentActivity.this, TreatmentItemActivity.class);
				intent.putExtra("meal_passing_in_Treat", 4);
				startActivity(intent);
				break;
				
			case R.id.add_medicine_time_random:
				// 随机
				intent.setClass(TreatmentActivity.this, TreatmentItemActivity.class);
				intent.putExtra("meal_passing_in_Treat", 0);
				startActivity(intent);
				break;
			}
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ZionApplication.initStatusBar(this);
		setContentView(R.layout.act_treatment);
		// Registered before the first load so that later plan changes reach onPlansChanged;
		// onDestroy removes it again.
		Config.addPlansChangedListeners(this);
		initData();
		initWidgets();
		initHeader();
	}
	
	private void initData()
	{
		try {
			QueryBuilder<Plan_Whole, String> qb = Config.getDatabaseHelper(this).getPlanWholeDao().queryBuilder();
			// Keeps only plans of the current uid whose execute_type is 0 or 2. distinct leaves
			// one row per plan even when several of its details match the join.
			qb.where().eq("patient_uid", Config.getUid()).and().in("execute_type", 0, 2);
			qb.distinct();
			
			QueryBuilder<Plan_Template, String> qb1 = Config.getDatabaseHelper(this).getPlanTemplateDao().queryBuilder();
			QueryBuilder<Plan_Detail, String> qb2 = Config.getDatabaseHelper(this).getPlanDetailDao().queryBuilder();
			qb2.where().in("types", "Medicine", "Insulin");
			// Nested inner joins from plan to template to detail, so only plans whose template has
			// at least one Medicine or Insulin detail are returned.
			mTreatmentPlanList = qb.join(qb1.join(qb2)).query();
			// Sorts ascending by the value Plan_Whole.getTimeOfTreatPlan returns for each plan.
			Collections.sort(mTreatmentPlanList, new Comparator<Plan_Whole>(){
				@Override
				public int compare(Plan_Whole lhs, Plan_Whole rhs) {
					return Plan_Whole.getTimeOfTreatPlan(lhs).compareTo(Plan_Whole.getTimeOfTreatPlan(rhs));
				}});
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	private void initHeader() {
		((TextView) findViewById(R.id.header_title)).setText("治疗方案");

		// The shared listener finishes the activity when it gets the header_left id.
		showLeftButton("返回", mOnClickListener);
	}

	private void initWidgets() {
		mMyMedicineHistoryView = findViewById(R.id.notify_my_medicine_history);
		mMyMedicineHistoryView.setOnClickListener(mOnClickListener);

		mMyMedicineView = findViewById(R.id.notify_my_medicine);
		mMyMedicineView.setOnClickListener(mOnClickListener);

		mAddMedicineBreakfast = findViewById(R.id.add_medicine_time_breakfast);
		mAddMedicineBreakfast.setOnClickListener(mOnClickListener);

		mAddMedicineLunch = findViewById(R.id.add_medicine_time_lunch);
		mAddMedicineLunch.setOnClickListener(mOnClickListener);

		mAddMedicineSupper = findViewById(R.id.add_medicine_time_supper);
		mAddMedicineSupper.setOnClickListener(mOnClickListener);

		mAddMedicineSleep = findViewById(R.id.add_medicine_time_sleep);
		mAddMedicineSleep.setOnClickListener(mOnClickListener);

		mAddMedicineRandom = findViewById(R.id.add_medicine_time_random);
		mAddMedicineRandom.setOnClickListener(mOnClickListener);

		mListviewTreatment = (NoScrollListview) this.findViewById(R.id.listview_treatment);
		mTreatmentAdapter = new TreatmentAdapter();
		mListviewTreatment.setAdapter(mTreatmentAdapter);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Config.delPlansChangedListeners(this);
	}

	@Override
	public void onPlansChanged() {
		// Reloads first, then notifies, so the adapter redraws from the new list.
		initData();
		mTreatmentAdapter.notifyDataSetChanged();
	}
	
	public class TreatmentAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			return mTreatmentPlanList.size();
		}

		@Override
		public Object getItem(int position) {
			return mTreatmentPlanList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final Plan_Whole plan = mTreatmentPlanList.get(position);
			// A new row view gets a ViewHolder stored as its tag; recycled rows reuse that holder.
			if (null == convertView) {
				convertView = getLayoutInflater().inflate(R.layout.item_listview_treatment,	null);
				ViewHolder holder = new ViewHolder(convertView);	
				convertView.setTag(holder);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			
			String title = Plan_Whole.getTreatmentTitle(plan);
			holder.titleView.setText(title); //设置方案名称(时间段,表述)
			holder.timeView.setText(Plan_Whole.getWeekDayRepeatModeString(plan)); //设置时间模板
			
			// The old listener is cleared before setChecked, so restoring a recycled row's state
			// does not fire the upload and alarm calls bound to an earlier plan.
			holder.toggleButton.setOnCheckedChangeListener(null);//防止之间的干扰
			holder.toggleButton.setChecked(Plan_Whole.getIsDidongSet(plan));
			holder.toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Checking uploads execute type 921 and starts the plan's alarms. Unchecking
					// uploads 931 and stops them, and a database error while stopping is only
					// printed.
					if(isChecked)
					{
						DataExchangeUtil.uploadChangePlanExcuteType(TreatmentActivity.this, plan, 921);
                        AlarmUtil.startPlanWhole(plan, TreatmentActivity.this);
					}
					else
					{
						DataExchangeUtil.uploadChangePlanExcuteType(TreatmentActivity.this, plan, 931);
						try {
							AlarmUtil.stopPlanWhole(plan, TreatmentActivity.this);
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
				}
			});
			
			// Each bind builds a fresh inner adapter with its own copy of the plan's doses.
			holder.itemMedicineAdapter = new ItemMedicineAdapter(Plan_Whole.getMedicionDosesFromPlan(plan));
			holder.itemMedicineList.setAdapter(holder.itemMedicineAdapter);
			holder.itemMedicineAdapter.notifyDataSetChanged();
			
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(TreatmentActivity.this, TreatmentItemActivity.class);
					// The whole plan is serialized with Gson and passed under
					// "plan_passing_in_Treat".
					intent.putExtra("plan_passing_in_Treat", new Gson().toJson(plan));
					startActivity(intent);
				}});

			return convertView;
		}
	}

	/**
	 * Caches the views of one plan row, including the nested dose list and its adapter.
	 */
	static class ViewHolder 
	{
		TextView titleView;
		TextView timeView;
		ToggleButton toggleButton;
		NoScrollListview itemMedicineList;
		ItemMedicineAdapter itemMedicineAdapter;
		
		ViewHolder(View view)
		{
			titleView = (TextView)view.findViewById(R.id.text_title_item_listview_treatment);
			timeView = (TextView)view.findViewById(R.id.text_time_item_listview_treatment);
			toggleButton = (ToggleButton) view.findViewById(R.id.toggle_item_listview_treatment);
			itemMedicineList = (NoScrollListview)view.findViewById(R.id.listview_item_treatment);
		}
	}
	
	class ItemViewHolder 
	{
		TextView mNameView;
		TextView mCountView;
		
		ItemViewHolder(View view)
		{
			mNameView = (TextView)view.findViewById(R.id.text_name_item_item_treatment);
			mCountView = (TextView)view.findViewById(R.id.text_count_item_item_treatment);
		}
	}
	
 	class ItemMedicineAdapter extends BaseAdapter
	{
 		private List<MedicineDose> medicineDoses = new LinkedList<MedicineDose>();
 		public ItemMedicineAdapter(Collection<MedicineDose> medicineDoses)
 		{
 			// Copies the doses into this adapter's own list, so the rows it shows come from that
 			// copy.
 			this.medicineDoses.addAll(medicineDoses);
 		}
 		
 		@Override
		public int getCount() 
 		{
			return medicineDoses.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return medicineDoses.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			MedicineDose md = medicineDoses.get(position);
			if (convertView == null)
			{
				convertView = getLayoutInflater().inflate(R.layout.item_item_list_treatment, null);
				ItemViewHolder itemViewHolder = new ItemViewHolder(convertView);
				convertView.setTag(itemViewHolder);
			}
			ItemViewHolder itemViewHolder = (ItemViewHolder) convertView.getTag();
			itemViewHolder.mNameView.setText(md.name);
			// Shows the amount followed directly by the unit text, for example an amount of 2
			// followed by its unit.
			itemViewHolder.mCountView.setText(md.amount + md.getUnitString());
			return convertView;
		}
	}
}
