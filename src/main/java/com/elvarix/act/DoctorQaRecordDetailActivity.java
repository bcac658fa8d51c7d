/*
 * Shows the chat lines of one question-and-answer record, read from the local database by the
 * record id passed in the launching Intent, in a read-only list. onCreate registers the activity
 * with Config for doctor-info and QA change callbacks, and onDestroy removes both registrations.
 * The callbacks only post messages to the handler, so the header title and the list change on the
 * handler's thread. When the database holds no lines for the record, loadChat starts a download
 * service, and that service's chat-list callback leads to another loadChat.
 */
package com.elvarix.act;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvarix.R;
import com.elvarix.config.Config;
import com.elvarix.model.db.CommunicationChat;
import com.elvarix.service.DownloadCommunicationRecordAndChatService;
import com.elvarix.utils.OnDoctorInfoChanged;
import com.elvarix.utils.OnDoctorQAChanged;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

public class DoctorQaRecordDetailActivity extends BaseActivity implements
		OnDoctorInfoChanged, OnDoctorQAChanged {
	private String mUserName = "医生";

	private ListView doctor_qa_list = null;
	/**
	 * Replaced by each successful loadChat query; the adapter reads this field on every call, so
	 * it sees the new list after notifyDataSetChanged.
	 */
	private List<CommunicationChat> chats = new LinkedList<CommunicationChat>();

	private String record_id;
	/**
	 * Intent extra key for the record id; without it record_id stays null and loadChat shows an
	 * empty list.
	 */
	public final static String record_id_tag = "record_id";

	BaseAdapter chatAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return chats.size();
		}

		@Override
		public Object getItem(int position) {
			return chats.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// A row whose sender_type is neither 0 nor 1 matches no branch below and returns
			// convertView as it came in.
			CommunicationChat chat = chats.get(position);
			// sender_type: 0 = doctor, 1 = user
			if (chat.sender_type == 0) {
				view = View.inflate(DoctorQaRecordDetailActivity.this,
						R.layout.item_list_qa_doctor, null);

				TextView mTimeView = (TextView) view
						.findViewById(R.id.item_list_qa_doctor_time);
				TextView mContentView = (TextView) view
						.findViewById(R.id.item_list_qa_doctor_content);
				mTimeView.setText(chat.create_time);
				// Doctor lines are prefixed with the doctor's name (or "XX" until doctor info
				// exists) plus " 医生: ".
				mContentView.setText((Config.getDoctorInfo(
						DoctorQaRecordDetailActivity.this) == null ? "XX" : Config.getDoctorInfo(
						DoctorQaRecordDetailActivity.this).doctorname)
						+ " 医生: " + chat.content);

			} else if (1 == chat.sender_type) {
				view = View.inflate(DoctorQaRecordDetailActivity.this,
						R.layout.item_list_qa_user, null);

				TextView mTimeView = (TextView) view
						.findViewById(R.id.item_list_qa_user_time);
				TextView mContentView = (TextView) view
						.findViewById(R.id.item_list_qa_user_content);
				mTimeView.setText(chat.create_time);
				String name ;
				if (Config.getUserInfo() == null || Config.getUserInfo().name == null || Config.getUserInfo().name.length() == 0){
					name = "用户";
				}else{
					name = Config.getUserInfo().name;
				}
				mContentView.setText(name+ ": " + chat.content);

			}
			return view;
		}
	};

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			// what 1 comes from onDoctorInfoChanged and what 7 from OnReceivedChatListOfRecord;
			// the uid in obj is not read, and loadChat reloads this activity's own record_id.
			switch (msg.what) {

			case 1:
				setHeaderTitle(Config.getDoctorInfo(
						DoctorQaRecordDetailActivity.this).doctorname + " 医生");

				break;
			case 7: {

				loadChat();
			}
				break;
			}

		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_doctor_qa);

		// Each registration here is paired with a removal in onDestroy.
		Config.addDoctorInfoChangedListeners(this);
		Config.addDoctorQAChangedListeners(this);

		// record_id must be read from the Intent before loadChat, and initWidgets must attach the
		// adapter before loadChat notifies it.
		initData();
		initHeader();
		initWidgets();
		loadChat();

	}

	private void initData() {
		record_id = getIntent().getStringExtra(record_id_tag);
	}

	private void initHeader() {

		setHeaderTitle("XX医生");
		// Reuses the change callback so a cached doctor name replaces the placeholder title at
		// once.
		if (Config.getDoctorInfo(this) != null) {
			onDoctorInfoChanged();
		}

		showLeftButton("返回", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DoctorQaRecordDetailActivity.this.finish();
			}
		});
	}

	private void initWidgets() {
		mUserName = Config.getUserInfo().name;
		// Hiding the input area and banner leaves the record view-only.
		findViewById(R.id.act_doctor_qa_input_area).setVisibility(View.GONE);
		findViewById(R.id.act_doctor_qa_banner).setVisibility(View.GONE);
		
		doctor_qa_list = (ListView) findViewById(R.id.doctor_qa_list);

		doctor_qa_list.setAdapter(chatAdapter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("tg", "QA onDestroy()");

		Config.delDoctorInfoChangedListeners(this);
		Config.delDoctorQAChangedListeners(this);

	}

	private void loadChat() {

		try {

			if (record_id != null) {
				// Selects the chats whose record_uid column equals this record's id.
				chats = Config
						.getDatabaseHelper(this).getCommunicationChatDao()
						.queryBuilder().where()
						.eq("record_uid", record_id)
						.query();

				// nothing cached locally: ask the service to download the chat list
				if (chats.size() <= 0) {

					Intent intentService = new Intent(this,
							DownloadCommunicationRecordAndChatService.class);
					// Tells the service which kind of pull to run and for which record uid.
					intentService.putExtra("Communication_pull_type", 811);
					intentService.putExtra("record_uid", record_id);
					startService(intentService);

				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Also runs after a SQLException; chats then keeps its previous list.
		chatAdapter.notifyDataSetChanged();

	}

	@Override
	public void onDoctorInfoChanged() {
		Message m = handler.obtainMessage(1);
		m.sendToTarget();
	}

	@Override
	public void OnReceivedRecordList() {

	}

	@Override
	public void OnReceivedChatListOfRecord(String record_uid) {
	
		Message m = handler.obtainMessage(7);
		m.obj = record_uid;
		m.sendToTarget();
	}

	@Override
	public void OnSendChat(String chat_uid, boolean succeed) {

	}

	@Override
	public void OnReadChat(String chat_uid, boolean succeed) {

	}

	@Override
	public void OnReceivedUnreadChat() {

	}

}
