/*
 * Shows a patient's message thread with their doctor and lets the patient send new messages. The
 * thread is built from CommunicationRecord and CommunicationChat rows in the local ORMLite
 * database. onCreate asks DownloadCommunicationRecordAndChatService to pull data and registers
 * this activity with Config as a doctor-info and doctor-QA listener. Each callback posts a message
 * to the handler, which rebuilds the shared chats list and tells QaAdapter to redraw. A sent
 * message is written locally, added to the list, and queued as a DataUploadRecord for the upload
 * service. onDestroy removes both listeners again.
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

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.db.CommunicationChat;
import com.elvarix.model.db.CommunicationRecord;
import com.elvarix.model.db.DataUploadRecord;
import com.elvarix.model.interface_model.ErrorMessage;
import com.elvarix.service.DownloadCommunicationRecordAndChatService;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.OnDoctorInfoChanged;
import com.elvarix.utils.OnDoctorQAChanged;
import com.elvarix.utils.OnReceivedDataFromHttpUtil;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * 咨询医生
 */
public class DoctorQaActivity extends BaseActivity implements OnDoctorInfoChanged, OnDoctorQAChanged, OnReceivedDataFromHttpUtil {
    /**
     * Its adapter is a QaAdapter set in initWidgets, so nothing may touch it before setContentView
     * and initWidgets have run.
     */
    private ListView doctor_qa_list = null;
    /**
     * mChatView is the input box and mSendView is the send button; the click path is
     * attemptSendChat, then sendChat.
     */
    private TextView mSendView, mChatView;                // 发送信息
    private String mDoctorName = "医生";
    /**
     * Filled from the user info in initWidgets; the adapter reads the name from Config itself for
     * each row.
     */
    private String mUserName = "";
    /**
     * Is replaced with the list returned by a query in getUnclosedRecord and showAllQAHistory.
     * getChatList iterates whatever it holds at that moment.
     */
    private List<CommunicationRecord> records = new LinkedList<CommunicationRecord>();
    /**
     * The only data source of QaAdapter. Every method that changes it calls notifyDataSetChanged
     * afterwards so the ListView matches it.
     */
    private List<CommunicationChat> chats = new LinkedList<CommunicationChat>();
    /**
     * Set anew on each send; OnReceivedData compares the pid in a server reply with it before
     * showing the success toast.
     */
    private String sendChat_pid;

    /**
     * Created with no Looper argument, so it is bound to the thread that builds the activity. The
     * message codes are: 1 doctor info changed, 5 record list received, 6 unread chats received, 7
     * chats of one record received (obj is its record_uid), 9 send result (data bundle).
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    setHeaderTitle(Config.getDoctorInfo(DoctorQaActivity.this).doctorname + " 医生");
                    break;
                case 5:
                    localOnReceivedRecordList();
                    break;
                case 6:
                    getNewChat();
                    break;
                case 7:
                    String record_uid = msg.obj.toString();
                    localOnReceivedChatListOfRecord(record_uid);
                    break;
                case 9:
                    Bundle bundle = msg.getData();
                    String chat_uid = bundle.getString("chat_uid");
                    boolean success = bundle.getBoolean("success", true);
                    UiHelper.toast(DoctorQaActivity.this, "发送成功");
                    break;
                default:break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZionApplication.initStatusBar(this);
        setContentView(R.layout.act_doctor_qa);
        // Pull type 810 is the first request. Its results arrive through the listener callbacks
        // registered on the next two lines.
        getGoingRecordFromServer();
        Config.addDoctorInfoChangedListeners(this);
        Config.addDoctorQAChangedListeners(this);
        // Both calls look up views or set header buttons, so they must follow setContentView.
        initHeader();
        initWidgets();
    }

    private void getGoingRecordFromServer() {
        Intent intent = new Intent(this, DownloadCommunicationRecordAndChatService.class);
        intent.putExtra("Communication_pull_type", 810);
        startService(intent);
    }
    private void initHeader() {
        // A placeholder title that stays only when Config has no doctor info yet; message 1 later
        // replaces it.
        setHeaderTitle("XX医生");
        if (Config.getDoctorInfo(this) != null) {
            setHeaderTitle(Config.getDoctorInfo(this).doctorname + " 医生");
        }
        showLeftButton("返回", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goUp();
            }
        });
        showRightButton("更多历史", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoRecordList();
            }
        });
    }

    /**
     * Returns to HomeActivity with tab index 1. FLAG_ACTIVITY_CLEAR_TOP removes activities stacked
     * above an existing HomeActivity, and finish closes this screen as well.
     */
    private void goUp(){
        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra("tab_index_selected", 1);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * 初始化控件
     */
    private void initWidgets() {
        mUserName = Config.getUserInfo().name;
        mChatView = (TextView)findViewById(R.id.doctor_qa_chatBox);
        mSendView = (TextView)findViewById(R.id.doctor_qa_send);
        mSendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                attemptSendChat();
            }
        });
        doctor_qa_list = (ListView) findViewById(R.id.doctor_qa_list);
        // The adapter holds no copy of the data; it reads the activity's chats list directly.
        doctor_qa_list.setAdapter(new QaAdapter());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the new-doctor-chat flag whenever the screen leaves the foreground.
        Config.setDoesHaveNewDoctorChat(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("comm", "QA onDestroy()");
        // Unregistering stops Config from calling back into a destroyed activity and keeps it from
        // holding a reference to it.
        Config.delDoctorInfoChangedListeners(this);
        Config.delDoctorQAChangedListeners(this);
    }

    /**
     * Rebuilds chats in one of two ways. If the patient has any unread chat, it finds the oldest
     * one by create_time and loads only the already-read chats of that chat's record. Otherwise it
     * loads every chat of the first open record (state 1). With no unread chats and no open
     * record, the list ends up empty.
     */
    private void initChatList() {
        chats.clear();
        try {
            Log.d("comm", "本地未结束record个数="
                    + Config.getDatabaseHelper(this).getCommunicationRecordDao().queryForEq(
                    "state", 1).size());
            // The same unread filter is run once here only to test whether the result is
            // non-empty, and again below to get the first row.
            if (Config.getDatabaseHelper(this).getCommunicationChatDao().queryBuilder().where().eq(
                    "isUserRead", false).and().eq("patient_id", Config.getUid()).query().size() > 0) {
                QueryBuilder<CommunicationChat, String> qbChat = Config.getDatabaseHelper(this).getCommunicationChatDao().queryBuilder();
                qbChat.where().eq("isUserRead", false).and()
                        .eq("patient_id", Config.getUid());
                qbChat.orderBy("create_time", true);
                CommunicationChat firstUnreadChat = qbChat.queryForFirst();
                // reset clears both the where clause and the ordering, so the builder can be
                // reused for a different filter.
                qbChat.reset();
                // Only the read chats are loaded here. The unread ones are appended afterwards by
                // getNewChat, which marks them read, so no chat shows up twice. This query has no
                // ordering, which is why localOnReceivedChatListOfRecord sorts the list at the
                // end.
                qbChat.where().eq("record_uid", firstUnreadChat.record_uid).and()
                        .eq("isUserRead", true);
                chats.addAll(qbChat.query());
            } else {
                CommunicationRecord record = Config.getDatabaseHelper(this).getCommunicationRecordDao().
                        queryBuilder().where().eq("patient_id", Config.getUid()).and().eq(
                        "state", 1).queryForFirst();
                if (record != null) {
                    chats.addAll(Config.getDatabaseHelper(this).getCommunicationChatDao()
                            .queryBuilder().where().eq("record_uid", record.record_uid).query());
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        ((BaseAdapter) doctor_qa_list.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Shows every record of the patient ordered by start_time, with the chats of each record
     * appended in record order. records is replaced by the query result.
     */
    private void showAllQAHistory() {
        records.clear();
        chats.clear();
        try {
            QueryBuilder<CommunicationRecord, String> qbRecord = Config.getDatabaseHelper(this).getCommunicationRecordDao().queryBuilder();
            qbRecord.where().eq("patient_id", Config.getUid());
            qbRecord.orderBy("start_time", true);
            records = qbRecord.query();
            for (CommunicationRecord record : records) {
                QueryBuilder<CommunicationChat, String> qbChat = Config.getDatabaseHelper(this).getCommunicationChatDao().queryBuilder();
                qbChat.where().eq("record_uid", record.record_uid);
                chats.addAll(qbChat.query());
            }
            ((BaseAdapter) doctor_qa_list.getAdapter()).notifyDataSetChanged();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /** 发送咨询 */
    private void attemptSendChat() {
        String s = mChatView.getText().toString();
        // Only an empty string is refused; text made of spaces is still sent.
        if (s.length() == 0) {
            mChatView.setError("请您输入内容！");
            mChatView.requestFocus();
        } else {
            sendChat(s);
        }
    }



    private void sendChat(String s) {
        // A fresh pid per send lets OnReceivedData recognise the reply to this message.
        sendChat_pid = DuidUtil.getPid();
        CommunicationChat content = new CommunicationChat();
        content.chat_uid = DuidUtil.getDuid();
        content.content = mChatView.getText().toString();
        Calendar cal = Calendar.getInstance();
        // Gives a fixed-width, zero-padded timestamp, year-month-day hour:minute:second.
        // Calendar.MONTH counts from 0, so January gives 0+1, written as "01". This fixed width is
        // what lets plain string comparison order chats by time.
        content.create_time = String.format("%4d-%02d-%02d %02d:%02d:%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH)
                , cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
        if (Config.getDoctorInfo(this) != null) {
            content.doctor_id = Config.getDoctorInfo(this).doctor;
        }
        // getUnclosedRecord creates and stores a new open record when none exists, so a first
        // message starts a new record.
        content.record_uid = getUnclosedRecord().record_uid;
        content.record_id = -1;
        // The user's own message is stored as read, so unread queries such as getNewChat never
        // pick it up and append it a second time.
        content.isUserRead = true;
        content.patient_id = Config.getUid();
        // Sender type 1 makes QaAdapter draw the row with the user layout; 0 is drawn as a doctor
        // row.
        content.sender_type = 1;
        try {
            Config.getDatabaseHelper(this).getCommunicationChatDao().createIfNotExists(content);
            // Appended directly so the message appears at once, without reloading from the
            // database.
            chats.add(content);
            ((BaseAdapter) doctor_qa_list.getAdapter()).notifyDataSetChanged();
            //construct a dataUploadRecord object
            DataUploadRecord up = new DataUploadRecord();
            // The upload queue entry is keyed by the chat's uid under type 80. The upload service
            // is started right after the entry is saved so that it picks up the new row.
            up.duid = content.chat_uid;
            up.uid = Config.getUid();
            up.type = 80;
            Config.getDatabaseHelper(this).getDataUploadRecordDao().createOrUpdate(up);
            DataExchangeUtil.startUploadDataCenterService();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // The input is cleared even if the database write above threw, because the exception is
        // only printed.
        mChatView.setText("");
        Log.d("comm", "send chat done");
    }
    /** 获得未结束的对话 */
    private CommunicationRecord getUnclosedRecord() {
        // Queries the patient's records in state 1. If there are none, it creates, stores and adds
        // a new one with a fresh uid, the current start time and state 1. With several open
        // records, the first in query order is returned.
        records.clear();
        try {
            QueryBuilder<CommunicationRecord, String> qbRecord = Config.getDatabaseHelper(this).getCommunicationRecordDao().queryBuilder();
            qbRecord.where().eq("patient_id", Config.getUid()).and().eq("state", 1);
            records = qbRecord.query();
            Log.d("comm", "未结束的对话个数 = " + records.size());
            if (records.size() == 0) {
                CommunicationRecord record = new CommunicationRecord();
                if (Config.getDoctorInfo(this) != null) {
                    record.doctor_id = Config.getDoctorInfo(this).doctor;
                }
                record.patient_id = Config.getUid();
                record.record_uid = DuidUtil.getDuid();
                Calendar cal = Calendar.getInstance();
                record.start_time = String.format("%4d-%02d-%02d %02d:%02d:%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH)
                        , cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
                record.state = 1;
                Config.getDatabaseHelper(this).getCommunicationRecordDao().create(record);
                records.add(record);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return records.get(0);
    }

    /** 获取新的对话 */
    private void getNewChat() {
        Log.d("comm", "添加未读chat");
        try {
            QueryBuilder<CommunicationChat, String> qb =Config.getDatabaseHelper(this).getCommunicationChatDao().queryBuilder();
            qb.where().eq("isUserRead", false).and().eq("patient_id", Config.getUid());
            qb.orderBy("create_time", true);
            List<CommunicationChat> cs = qb.query();
            Log.d("comm", "未读的chat size = " + cs.size());
            for (CommunicationChat c : cs) {
                chats.add(c);
                c.isUserRead = true;
                Config.getDatabaseHelper(this).getCommunicationChatDao().update(c);
            }
            Log.d("comm", "chat列表=" + chats.size());
            ((BaseAdapter) doctor_qa_list.getAdapter()).notifyDataSetChanged();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds chats from the records currently in the records field: each record's chats ordered
     * by create_time, each marked read and updated. If records is empty, the list ends up empty.
     */
    private void getChatList() {
        Log.d("comm", "重新获得chat列表");
        chats.clear();
        try {
            for (CommunicationRecord record : records) {
                QueryBuilder<CommunicationChat, String> qb = Config.getDatabaseHelper(this).getCommunicationChatDao().queryBuilder();
                qb.where().eq("record_uid", record.record_uid);
                qb.orderBy("create_time", true);
                List<CommunicationChat> cs = qb.query();
                Log.d("comm", "未读的chat size = " + cs.size());
                for (CommunicationChat c : cs) {
                    chats.add(c);
                    c.isUserRead = true;
                    Config.getDatabaseHelper(this).getCommunicationChatDao().update(c);
                }
            }
            Log.d("comm", "chat列表=" + chats.size());
            ((BaseAdapter) doctor_qa_list.getAdapter()).notifyDataSetChanged();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void getChatList_fromRecord() {
        Log.d("comm", "重新获得chat_fromRecord列表");
        chats.clear();
        try {
            // The raw query returns one row per distinct record_uid that has chats matching the
            // "false" literal. ss[0] below is that single column.
            GenericRawResults<String[]> rds = Config.getDatabaseHelper(this).getCommunicationChatDao().
                    queryRaw("select distinct record_uid from CommunicationChat_table where patient_id = ? and isUserRead = \"false\"",
                            String.valueOf(Config.getUid()));

            for (String[] ss : rds) {
                QueryBuilder<CommunicationChat, String> qb = Config.getDatabaseHelper(this).getCommunicationChatDao().queryBuilder();
                qb.where().eq("record_uid", ss[0]);
                qb.orderBy("create_time", true);
                List<CommunicationChat> cs = qb.query();
                // Every chat of such a record is appended, not only the unread ones, and each is
                // marked read.
                for (CommunicationChat c : cs) {
                    chats.add(c);
                    c.isUserRead = true;
                    Config.getDatabaseHelper(this).getCommunicationChatDao().update(c);
                }
            }
            Log.d("comm", "chat列表=" + chats.size());
            ((BaseAdapter) doctor_qa_list.getAdapter()).notifyDataSetChanged();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /** 进入咨询记录界面 */
    private void gotoRecordList() {
        Intent intent = new Intent(this, DoctorQARecordListActivity.class);
        startActivity(intent);
    }

    @Override
    public void onDoctorInfoChanged() {
        // Posted to the handler so the header title is updated on the handler's thread.
        Message msg = handler.obtainMessage(1);
        msg.sendToTarget();
    }

    @Override
    public void OnReceivedRecordList() {
        Message msg = handler.obtainMessage(5);
        msg.sendToTarget();
    }

    /**
     * If the patient has an open record, asks the service for that record's chats with pull type
     * 811 and builds nothing yet. Otherwise it builds the list right away from local rows plus the
     * unread chats.
     */
    private void localOnReceivedRecordList() {
        try {
            CommunicationRecord record = Config.getDatabaseHelper(this).getCommunicationRecordDao().queryBuilder()
                    .where().eq("patient_id", Config.getUid()).and().eq("state",
                            1).queryForFirst();
            if (record != null) {
                Intent intent = new Intent(this, DownloadCommunicationRecordAndChatService.class);
                intent.putExtra("Communication_pull_type", 811);
                intent.putExtra("record_uid", record.record_uid);
                startService(intent);
            } else {
                initChatList();
                getNewChat();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void OnReceivedUnreadChat() {
        Message msg = handler.obtainMessage(6);
        msg.sendToTarget();
    }

    @Override
    public void OnReceivedChatListOfRecord(String record_uid) {
        // The record uid travels in msg.obj, and the handler reads it back with toString.
        Message msg = handler.obtainMessage(7);
        msg.obj = record_uid;
        msg.sendToTarget();
    }

    /**
     * Builds the list as in the no-open-record path, then sorts it by create_time strings. The
     * sort merges the unordered read chats with the appended unread ones. For example, "…
     * 09:05:00" sorts before "… 10:00:00" because both strings have the same width.
     */
    private void localOnReceivedChatListOfRecord(String record_uid) {
        initChatList();
        getNewChat();
        Collections.sort(chats, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return ((CommunicationChat)o1).create_time.compareTo(((CommunicationChat)o2).create_time);
            }
        });
    }

    @Override
    public void OnReadChat(String chat_uid, boolean success) {

    }
    @Override
    public void OnSendChat(String chat_uid, boolean success) {
        // The uid and the result flag are packed into a Bundle, because a Message carries only one
        // obj.
        Message msg = handler.obtainMessage(9);
        Bundle bundle = new Bundle();
        bundle.putString("chat_uid", chat_uid);
        bundle.putBoolean("success", success);
        msg.setData(bundle);
        msg.sendToTarget();
    }

    @Override
    public void OnReceivedData(String result) {
        Log.d("comm", "QAActivity receive : " + result);
        if (DataExchangeUtil.isResultSuccess(result)) {
            if (DataExchangeUtil.getPid(result).equalsIgnoreCase(sendChat_pid)) {
                UiHelper.toast(this, "发送成功");
            }
        } else {
            ErrorMessage error = DataExchangeUtil.getError(result);
            if (error != null) {
                if (error.code == 404) {
                    UiHelper.toast(this, error.description);
                } else if (error.code == 10) {
                    UiHelper.toast(this, "您的帐户在其他地方登录，请确保帐户安全，并重新登录");
                    Config.setLogoutStatus(this);
                    Config.gotoLogin(this);
                    finish();
                }
            }
        }
    }

    // 对话列表适配器
    class QaAdapter extends BaseAdapter {
        private List<View> doctorViews = new LinkedList<View>();
        private List<View> patientViews = new LinkedList<View>();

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
            // The position doubles as the id, because chats carries no separate numeric key here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            CommunicationChat chat = chats.get(position);
            if (chat.sender_type.intValue() == 0) {
                view = View.inflate(DoctorQaActivity.this, R.layout.item_list_qa_doctor, null);
                TextView mTimeView = (TextView) view.findViewById(R.id.item_list_qa_doctor_time);
                TextView mContentView = (TextView) view.findViewById(R.id.item_list_qa_doctor_content);
                mTimeView.setText(chat.create_time);
                // If Config has no doctor info, the name falls back to "XX".
                mContentView.setText((Config.getDoctorInfo(DoctorQaActivity.this) == null ? "XX"
                        : Config.getDoctorInfo(DoctorQaActivity.this).doctorname) + " 医生: " + chat.content);
            } else if (1 == chat.sender_type.intValue()) {
                view = View.inflate(DoctorQaActivity.this, R.layout.item_list_qa_user, null);
                TextView mTimeView = (TextView) view.findViewById(R.id.item_list_qa_user_time);
                TextView mContentView = (TextView) view.findViewById(R.id.item_list_qa_user_content);

                mTimeView.setText(chat.create_time);
                String name;
                // The user name falls back to "用户" when the user info or its name is missing or
                // empty.
                if (Config.getUserInfo() != null && Config.getUserInfo().name != null &&
                     Config.getUserInfo().name.length() != 0) {
                    name = Config.getUserInfo().name;
                } else {
                    name = "用户";
                }
                mContentView.setText(name + ": " + chat.content);
            }
            return view;
        }

    }
}
