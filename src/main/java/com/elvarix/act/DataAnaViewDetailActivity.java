/*
 * Lists the user's completed records of one kind over a time range. The kind and range come from
 * intent extras, and initData loads matching rows from the local database before the header and
 * widgets are built, because both the title and the column labels depend on the type. The adapter
 * then renders each row, choosing which fields and icons to show by that same type.
 */
package com.elvarix.act;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.stmt.QueryBuilder;
import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.config.Config;
import com.elvarix.model.db.EventContent;
import com.elvarix.model.db.EventZion;
import com.elvarix.model.db.Plan_Detail;
import com.elvarix.utils.Utils;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

public class DataAnaViewDetailActivity extends BaseActivity {
	
	/**
	 * Intent extra keys; the caller passes the type as an int and the start and end as epoch
	 * milliseconds.
	 */
	public static final String TYPE = "Event zion type to view";
	public static final String START = "start time point, long format";
	public static final String END = "end time point, long format";
	
	/**
	 * Defaults apply when the extras are missing: type 21 and a zero-length range ending now.
	 */
	private int 					mType = 21;
	private long 					mStart = System.currentTimeMillis();
	private long 					mEnd = System.currentTimeMillis();
	private TextView 				mTimeLengthView;
	private ListView				mEventListView;	
	
	/**
	 * Stays the empty list if the query throws, so the adapter then shows no rows.
	 */
	List<EventZion> mEventList = new LinkedList<EventZion>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ZionApplication.initStatusBar(this);
		setContentView(R.layout.act_data_ana_view_detail);
		initData();
		initHeader();
		initWidgets();
	}

	private void initData() {
		mType = getIntent().getIntExtra(TYPE, 21);
		mStart = getIntent().getLongExtra(START, System.currentTimeMillis());
		mEnd = getIntent().getLongExtra(END, System.currentTimeMillis());
		
		try {
			QueryBuilder<EventZion,String> qb = Config.getDatabaseHelper(this)
					.getEventZionDao().queryBuilder();
			
			QueryBuilder<EventContent, Integer> qb1 = Config.getDatabaseHelper(this)
					.getEventContentDao().queryBuilder();
			
			// Events of this type owned by the current uid and not deleted, joined with content
			// rows that are done and whose doneTimeLong lies between start and end inclusive,
			// newest first.
			qb.where().eq("type", mType)
			.and().eq("uid", Config.getUid())
			.and().eq("isDeleted", false);
			
			qb1.where().eq("isDone", true).and()
			.between("doneTimeLong", mStart, mEnd);
			qb1.orderBy("doneTimeLong", false);
			
			// Assigned only after the join query returns, so a failed query leaves the list as it
			// was.
			mEventList = qb.join(qb1).query();
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private void initHeader() {
		StringBuffer title = new StringBuffer();
		
		// The type picks the title prefix; an unknown type leaves just the shared suffix.
		switch(mType) {
		case 21:
			title.append("血糖");
			break;
		case 23:
			title.append("糖化血红蛋白");
			break;
		case 22:
			title.append("血压");
			break;
		case 25:
			title.append("BMI");
			break;
		default :
			break;
		}
		
		title.append("详细信息");
		
		setHeaderTitle(title.toString());
		showLeftButton("返回", new OnClickListener() {
			@Override
			public void onClick(View view) {
				DataAnaViewDetailActivity.this.finish();
			}
		});
	}

	private void initWidgets() {
		mTimeLengthView = (TextView) findViewById(R.id.data_ana_view_detail_time);
		// Whole days by integer division: a range of 3.5 days (302400000 ms) shows 3.
		mTimeLengthView.setText("时间范围:" + 
				Utils.timePeriod(mEnd, mStart) + " ( " + 
				(mEnd - mStart) / 86400000L + "天 )");
		
		mEventListView = (ListView) findViewById(R.id.data_ana_view_detail_list);
		// Column headers match what getView fills for each type: 23 and 25 hide the emotion and
		// time-point columns, 22 hides only the time point.
		switch(mType) {
		case 21:
			((TextView)findViewById(R.id.data_ana_list_header_value_meter))
			.setText("mmol/L");
			((TextView)findViewById(R.id.data_ana_list_header_value)).setText("结果");
			break;
		case 23:
			findViewById(R.id.data_ana_list_header_emotion).setVisibility(View.GONE);
			findViewById(R.id.data_ana_list_header_timepoint).setVisibility(View.GONE);
			findViewById(R.id.data_ana_list_header_value_meter).setVisibility(View.GONE);
			((TextView)findViewById(R.id.data_ana_list_header_value)).setText("结果");
			break;
		case 22:
			((TextView)findViewById(R.id.data_ana_list_header_value_meter))
			.setText("mmHg/mmHg/次每分钟");
			((TextView)findViewById(R.id.data_ana_list_header_value)).setText("高压/低压/心跳");
			findViewById(R.id.data_ana_list_header_timepoint).setVisibility(View.GONE);
			break;
		case 25:
			findViewById(R.id.data_ana_list_header_emotion).setVisibility(View.GONE);
			findViewById(R.id.data_ana_list_header_timepoint).setVisibility(View.GONE);
			((TextView)findViewById(R.id.data_ana_list_header_value_meter)).setText("kg/cm/");
			((TextView)findViewById(R.id.data_ana_list_header_value)).setText("体重/身高/bmi");
			break;
		}
		
		mEventListView.setAdapter(mEventListAdapter);
	}
	
	/**
	 * Created as a field initializer, it reads mEventList on each call; initData has already
	 * filled the list before setAdapter.
	 */
	private BaseAdapter mEventListAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return mEventList.size();
		}

		@Override
		public Object getItem(int i) {
			return mEventList.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup vg) {
			EventZion event = mEventList.get(i);
			
			// Recycled rows keep earlier visibility changes, which holds steady because mType is
			// fixed for the screen and each case sets the same views the same way.
			if(view == null) {
				view = View.inflate(DataAnaViewDetailActivity.this, R.layout.item_data_ana_view_list, null);
			}
			
			// Alternating backgrounds: even positions white, odd ones light blue.
			if(i % 2 == 0) {
				view.setBackgroundColor(Color.parseColor("#ffffff"));
			}else {
				view.setBackgroundColor(Color.parseColor("#ebf8fd"));
			}
			
			View emotionView = view.findViewById(R.id.item_data_ana_view_emotion);
			TextView donetimeView = (TextView) view.findViewById(R.id.item_data_ana_view_doneTime);
			TextView shijiandianView = (TextView) view.findViewById(R.id.item_data_ana_view_timepoint);
			TextView valueView = (TextView)view.findViewById(R.id.item_data_ana_view_value);
			String value = "";
			
			switch(mType) {
			case 21:
				shijiandianView.setVisibility(View.VISIBLE);
				shijiandianView.setText(
						Plan_Detail.getContext(event.content.measure_time));
				// The emotion status is compared case-insensitively; Great, Fine and NotGood pick
				// their faces and any other value falls back to the neutral face.
				if(event.content.emotion.status.equalsIgnoreCase("Great")) {
					emotionView.setBackgroundResource(R.drawable.face_icon_good);
				}else if(event.content.emotion.status.equalsIgnoreCase("Fine")) {
					emotionView.setBackgroundResource(R.drawable.face_icon_normal);
				}else if(event.content.emotion.status.equalsIgnoreCase("NotGood")) {
					emotionView.setBackgroundResource(R.drawable.face_icon_bad);
				}else {
					emotionView.setBackgroundResource(R.drawable.face_icon_normal);
				}
				// Type 21 shows the glycemic index, with the time-point label from Plan_Detail for
				// the record's measure_time.
				value = event.content.glycemicIndex.toString();
					
				break;
			case 23:
				emotionView.setVisibility(View.GONE);
				shijiandianView.setVisibility(View.GONE);
				value = event.content.HbA1c.toString();
				break;
			case 22:
				shijiandianView.setVisibility(View.GONE);
				// Type 22 joins systolic, diastolic and heart rate with slashes, e.g. 120/80/72.
				value = event.content.systolicPressure + "/" + 
						event.content.diastolicPressure + "/" + 
						event.content.heartRate;
				
				if(event.content.emotion.status.equalsIgnoreCase("Great")) {
					emotionView.setBackgroundResource(R.drawable.face_icon_good);
				}else if(event.content.emotion.status.equalsIgnoreCase("Fine")) {
					emotionView.setBackgroundResource(R.drawable.face_icon_normal);
				}else if(event.content.emotion.status.equalsIgnoreCase("NotGood")) {
					emotionView.setBackgroundResource(R.drawable.face_icon_bad);
				}else {
					emotionView.setBackgroundResource(R.drawable.face_icon_normal);
				}
				
				break;
			case 25:
				emotionView.setVisibility(View.GONE);
				shijiandianView.setVisibility(View.GONE);
				// Height comes from the current user profile, not from the record, so each row
				// pairs its own weight with the present height for the BMI.
				value = event.content.weight + "/" + Config.getUserInfo().getHeight() 
				+ "/" + Utils.calBMI(event.content.weight, Config.getUserInfo().getHeight());
				break;
			}
			
			// The done time is shown for every type.
			donetimeView.setText(event.content.getDoneTimeDisplay());
			valueView.setText(value);
			return view;
		}
	};
}
