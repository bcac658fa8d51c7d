/*
 * Shows a read-only list of the reminder entries of one stored plan. initData reads the plan uid
 * and type from the intent, loads the plan through the database helper and copies its template
 * details into details. initHeader picks the title from type, and initWidgets hides the add
 * controls and binds the adapter. Each row shows when the reminder fires and one line per medicine
 * dose, with the unit chosen by type.
 */
package com.elvarix.act;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvarix.R;
import com.elvarix.config.Config;
import com.elvarix.model.db.Medicine;
import com.elvarix.model.db.MedicineDose;
import com.elvarix.model.db.Plan_Detail;
import com.elvarix.model.db.Plan_Whole;

import java.util.LinkedList;
import java.util.List;

public class MedicineNotifySettingDetailActivity extends BaseActivity {
	
	/**
	 * Intent extra keys that initData reads.
	 */
	public static final String type_tag = "type";
	public static final String plan_uid_tag = "plan_uid";
	public static final boolean ADD = true;
	public static final boolean EDIT = false;
	/**
	 * 星期数组
	 * */
	private String[] weeks;
	
	/**
	 * Replaced in initData by the intent extra, so this default only holds until then.
	 */
	private String type = "Medicine";
	private String unitString;
	private String plan_uid;
	
	/**
	 * 标准提醒列表
	 */
	private ListView mMediListView;
	
	private View mAddView;
	private View mAddAreaView;
	
	/**
	 * 标准提醒 数据   -   连接 Dao 使用对象
	 * */
	private List<Plan_Detail> details=new LinkedList<>();
	
	/**
	 * Read by the adapter for plan_mode, which decides how each row's time is labelled.
	 */
	Plan_Whole plan;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_notify_setting_edit);
		
		// initData must run before initHeader, because the title switch reads type.
		initData();
		initHeader();
		initWidgets();
	}
	/**
	 * 初始化相关数据对象
	 * */
	private void initData() {
		weeks = getResources().getStringArray(R.array.week);
		
		plan_uid = getIntent().getStringExtra(plan_uid_tag);  
		type = getIntent().getStringExtra(type_tag);
		
		try {
			if (plan_uid != null) {
				// A missing plan, template or details list leaves details empty, giving an empty
				// list. Exceptions are printed and the screen still opens.
				plan = (Plan_Whole) Config.getDatabaseHelper(this).getPlanWholeDao().queryForId(plan_uid);
				details.addAll(plan != null && plan.plan_template!=null 
						&& plan.plan_template.details!=null ? plan.plan_template.details : new LinkedList<Plan_Detail>());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void initHeader() {
		String title="服药详细设置";
		// Unknown types keep the medicine title set above.
		switch (type) {
		case "Medicine":
			title="服药详细设置";
			break;
		case "Insulin":
			title="胰岛素详细设置";
			break;
		default:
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
	
	BaseAdapter medicineAdapter=new BaseAdapter() {
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Plan_Detail pd;
			pd = details.get(position);
			if (convertView == null) {
				convertView = View.inflate(MedicineNotifySettingDetailActivity.this, R.layout.item_list_xueya_notification, null);
			}
			// With plan_mode 0 and time "08:00" the row shows the daily prefix followed by 08:00.
			// Otherwise day_week indexes the weeks resource array, so it must fall within that
			// array's range.
			TextView mTimeView = (TextView) convertView.findViewById(R.id.item_act_notify_setting_edit_time);
			TextView mFrequencyView = (TextView) convertView.findViewById(R.id.item_act_notify_setting_edit_frequency);
			// plan mode 0 means a daily plan
			if(plan.plan_template.plan_mode.intValue() == 0)
				mTimeView.setText("每天 "+pd.time);
			else
				mTimeView.setText("周"+weeks[pd.day_week.intValue()]+" "+pd.time);
			
			// Builds one line per MedicineDose: a dose named A with amount 2 gives "A: 2" plus the
			// unit for type and a newline, and the final newline is kept.
			StringBuilder sb = new StringBuilder();
			for (MedicineDose md : pd.medicines) 
				sb.append(md.name).append(": ").append(md.amount).append(Medicine.getUnit(type)).append("\n");
			String s = sb.toString();
			mFrequencyView.setText(s);
			return convertView;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public Object getItem(int position) {
			return details.get(position);
		}
		
		@Override
		public int getCount() {
			return details.size();
		}
	};
	private void initWidgets() {
		mMediListView = (ListView) findViewById(R.id.act_notify_setting_edit_add_list);
		mAddView = findViewById(R.id.act_notify_setting_edit_add_line);
		mAddAreaView = findViewById(R.id.act_notify_setting_edit_addArea_line);
		// Both add controls are hidden, so this screen only displays the plan and offers no way to
		// add entries.
		mAddAreaView.setVisibility(View.GONE);
		mAddView.setVisibility(View.GONE);
		mMediListView.setAdapter(medicineAdapter);
	}
}
