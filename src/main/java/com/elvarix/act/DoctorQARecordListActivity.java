/*
 * Lists the current patient's consultation records, newest first. onCreate registers for
 * OnDoctorQAChanged callbacks, starts DownloadCommunicationRecordAndChatService with pull type
 * 810, loads records from the local database, then builds the header and the list.
 * OnReceivedRecordList and onStart reload from the database, and onDestroy unregisters. Tapping a
 * row opens DoctorQaRecordDetailActivity for that record.
 */
package com.elvarix.act;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvarix.R;
import com.elvarix.config.Config;
import com.elvarix.model.db.CommunicationRecord;
import com.elvarix.service.DownloadCommunicationRecordAndChatService;
import com.elvarix.utils.OnDoctorQAChanged;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

/**
 * 该类展示用户的chat记录
 * 
 */
public class DoctorQARecordListActivity extends BaseActivity implements OnDoctorQAChanged{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_my_medicine);
		// Paired with delDoctorQAChangedListeners in onDestroy, so that Config stops calling back
		// into this activity after it is destroyed.
		Config.addDoctorQAChangedListeners(this);
		initData();
		// Loading runs before initHeader because the header shows records.size(). The adapter is
		// not attached yet, so notifyDataSetChanged has no list to refresh at this point.
		loadData();
		initHeader();
		initWidgets();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		Config.delDoctorQAChangedListeners(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		//进行刷新
		loadData();
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		Log.d("comm","开始下载record list");
		Intent intent = new Intent(this, DownloadCommunicationRecordAndChatService.class);
		intent.putExtra("Communication_pull_type", 810);
		startService(intent);
	}

	/**
	 * 读数据库加载数据
	 */
	private void loadData(){
		try {
			// Sorts by start_time descending (false means not ascending) and keeps only rows whose
			// patient_id equals Config.getUid().
			records = Config.getDatabaseHelper(this).getCommunicationRecordDao().queryBuilder().orderBy("start_time", false)
					.where().eq("patient_id", Config.getUid()).query();
		} catch (SQLException e) {
			// On a query failure, records keeps its previous contents.
			e.printStackTrace();
		}

		Log.d("communication", "已结束的对话个数="+records.size());
		mAdapter.notifyDataSetChanged();
	}
	/**
	 * 初始化头部
	 */
	private void initHeader() {
		setHeaderTitle("咨询历史:"+"共"+records.size()+"条");
			showLeftButton("返回", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
	}
	
	private ListView mListView = null;

	/**
	 * Starts as an empty list so that getCount returns 0 before the first load.
	 */
	List<CommunicationRecord> records = new LinkedList<CommunicationRecord>();
	BaseAdapter mAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return records.size();
		}

		@Override
		public Object getItem(int position) {
			return records.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final CommunicationRecord record = records.get(position);
			// Reuses a recycled row view when one is given and inflates a new one only otherwise.
			if (convertView == null) {
				convertView = View.inflate(DoctorQARecordListActivity.this, R.layout.item_list_doctor_qa_record,
						null);
			}
			final TextView mNameView = (TextView) convertView.findViewById(R.id.item_list_doctor_qa_record_name);
			TextView view = (TextView) convertView.findViewById(R.id.item_list_doctor_qa_record_time);
			// State 1 marks an ongoing consultation, which shows only its start time. Any other
			// state shows the start and end times.
			if(record.state.intValue()!=1){
				mNameView.setText("咨询记录\n"+ record.start_time+" - "+record.end_time);
			}else{
				mNameView.setText("咨询记录(进行中)\n"+ record.start_time+" - ");
			}
			

			// The listener is set on every bind, so a recycled row opens the record now at its
			// position, passed as "record_id".
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(DoctorQARecordListActivity.this,DoctorQaRecordDetailActivity.class);
					intent.putExtra("record_id",record.record_uid);
					startActivity(intent);
				}
			});
			return convertView;
		}

	};

	private void initWidgets() {
		mListView = (ListView) findViewById(R.id.my_medicine_listview);
		mListView.setAdapter(mAdapter);
	}


	@Override
	public void OnReceivedUnreadChat() {
		
	}


	@Override
	public void OnReceivedChatListOfRecord(String record_uid) {
		
	}


	@Override
	public void OnReceivedRecordList() {
		loadData();
		// Refreshes the count in the header after reloading, since initHeader set it only once.
		setHeaderTitle("咨询历史: 共"+records.size()+"条");
	}


	@Override
	public void OnReadChat(String chat_uid, boolean success) {
	}


	@Override
	public void OnSendChat(String chat_uid, boolean success) {
	}

}
