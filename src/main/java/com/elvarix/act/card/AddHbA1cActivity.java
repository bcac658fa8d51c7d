/*
 * Lets the user record a glycated hemoglobin (HbA1c) value with a completion time, either as a new
 * event or by opening an existing event passed in as JSON. onCreate builds the widgets, wires
 * voice input, then shows a read-only "done" layout or an editable one depending on isEventDone,
 * which initWidgets sets from the incoming event. Save, update and delete all go through doEvent
 * with a type code (0 new, 1 update, 2 delete). doEvent validates the typed value, fills
 * mEvent.content, hands it to DataExchangeUtil and finishes with result code 300. The completion
 * time lives in mDoneTimeLong, which is shared by the picker, voice matching and doEvent.
 */
package com.elvarix.act.card;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.act.BaseActivity;
import com.elvarix.act.help.IatHelper;
import com.elvarix.act.widget.pickerview.TimePopupWindow;
import com.elvarix.config.Config;
import com.elvarix.helper.RemindHelper;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.db.DataUploadRecord;
import com.elvarix.model.db.Emotion;
import com.elvarix.model.db.EventContent;
import com.elvarix.model.db.EventZion;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.Utils;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class AddHbA1cActivity extends BaseActivity {

    /**
     * Intent extra key; when present, its value is the JSON of an EventZion to open instead of
     * creating a new one.
     */
    public static final String TAG_DATA = "data_passing_in";

    private EditText add_hba1c_value = null;
    /**
     * Event being shown; deserialized or created in initWidgets and filled in by doEvent just
     * before it is saved.
     */
    private EventZion mEvent;

    private Button mSaveView;

    private Button mPostponeView;

    private Button mUpdateView;

    private Button mDeleteView;

    private TextView mTimeView;

    private ImageView mBackView;

    private View yuyin_panel;

    private View yuyin_start;

    /**
     * Kept so onDestroy can dismiss the date-time picker if it is still showing.
     */
    private TimePopupWindow popup;

    /**
     * Shows the RemindHelper message for an already completed event and is hidden in every other
     * case.
     */
    private TextView mFankuiView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZionApplication.initStatusBar(this);

        setContentView(R.layout.act_add_hba1c);

        // initWidgets must run first: initIat passes yuyin_panel and yuyin_start to the voice
        // helper, and the branch below reads the isEventDone value that initWidgets decides.
        initWidgets();
        initIat();

        if (isEventDone) {
            setDoneStatus();
        } else {
            setEditingStatus();
        }
    }

    private void initWidgets() {
        mSaveView = (Button) findViewById(R.id.save);
        mPostponeView = (Button) findViewById(R.id.postpone);
        mUpdateView = (Button) findViewById(R.id.update);
        mDeleteView = (Button) findViewById(R.id.delete);

        mSaveView.setOnClickListener(mOnClickListener);
        mPostponeView.setOnClickListener(mOnClickListener);
        mUpdateView.setOnClickListener(mOnClickListener);
        mDeleteView.setOnClickListener(mOnClickListener);

        mTimeView = (TextView) findViewById(R.id.time);
        mTimeView.setOnClickListener(mOnClickListener);
        // Default completion time is now; for a completed event it is replaced by the stored time
        // further down.
        mDoneTimeLong = System.currentTimeMillis();
        setTime(mDoneTimeLong);

        mBackView = (ImageView) findViewById(R.id.cancel);
        mBackView.setOnClickListener(mOnClickListener);

        //语音跟糖化共用一个yuyin_panel和yuyin_start
        yuyin_panel = (View) findViewById(R.id.yuyin_panel);
        yuyin_start = (View) findViewById(R.id.yuyin_start);
        yuyin_panel.setVisibility(View.GONE);


        add_hba1c_value = (EditText) findViewById(R.id.add_hba1c_value);
        //监听输入框
        add_hba1c_value.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Only warns at 100 or above and does not block typing; doEvent checks the
                    // range again before saving. Empty text skips parsing.
                    if (s.toString().length() > 0 && Float.parseFloat(s.toString()) >= 100) {
                        UiHelper.toast(AddHbA1cActivity.this, "请输入有效糖化血红蛋白值");
                    }
                } catch (NumberFormatException e) {
                    // Partial input such as "." is not a number yet.
                }
            }
        });

        mFankuiView = (TextView) findViewById(R.id.hba1c_fankui);
        String data = getIntent().getStringExtra(TAG_DATA);
        long oTimeLong = System.currentTimeMillis();
        //进来不是新增，而是编辑记录
        if (data != null) {

            Gson gson = new Gson();
            // The JSON must carry a content object, since content.isDone is read right away.
            mEvent = gson.fromJson(data, EventZion.class);

            isEventDone = false;
            if (mEvent.content.isDone) {
                //如果已经是 完成状态
                String remind = RemindHelper.getRemind(mEvent);
                if (remind == null) {
                    mFankuiView.setVisibility(View.GONE);
                } else {
                    mFankuiView.setVisibility(View.VISIBLE);
                    mFankuiView.setText(remind);
                }

                mDoneTimeLong = mEvent.content.getDoneTimeLong();
                setTime(mDoneTimeLong);
                add_hba1c_value.setText(String.valueOf(mEvent.content.HbA1c));
                // Enabled here, but onCreate calls setDoneStatus afterwards because isEventDone
                // becomes true below, so the field ends up locked until update is pressed.
                add_hba1c_value.setEnabled(true);
                yuyin_start.setVisibility(View.GONE);
                isEventDone = true;
                content = mEvent.content;
            } else {
                //编辑状态
                mFankuiView.setVisibility(View.GONE);
                // A pending event opens with its completion time set to now and its value reset to
                // 0 so a fresh reading is entered; isRandomEvent false keeps its original due time
                // in doEvent.
                mEvent.content.setDoneTimeLong(oTimeLong);      //编辑状态的完成时间为当前时间，但可以进行更改
                mEvent.content.HbA1c = 0.0f;

                add_hba1c_value.setText(String.valueOf(mEvent.content.HbA1c));

                isEventDone = false;
                isRandomEvent = false;
                yuyin_start.setVisibility(View.VISIBLE);
            }

        } else {
            //新增进入
            mFankuiView.setVisibility(View.GONE);
            // New entry: due and done time both start at now, and isRandomEvent stays true so
            // doEvent later moves the due time to the chosen completion time.
            mEvent = new EventZion(23);
            content = new EventContent();
            content.isDone = false;

            content.setDueTimeLong(oTimeLong);
            content.setDoneTimeLong(oTimeLong);
            content.HbA1c = 0.0f;

            add_hba1c_value.setText(String.valueOf(content.HbA1c));

            // Only for new entries, tapping the field clears the placeholder "0.0" so the user
            // types over it; an empty field is left as it is.
            add_hba1c_value.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String str = ((EditText) v).getText().toString().trim();
                    if ("".equals(str) || str == null) {

                    } else {
                        if (Float.parseFloat(str) == 0.0f || Float.parseFloat(str) == 0.00f) {
                            ((EditText) v).setText("");
                        }
                    }

                }
            });

            mEvent.content = content;
        }

    }

    //语音
    private IatHelper mIatHelper;
    /**
     * Maps the value field's view id to the spoken keywords the voice helper matches; being
     * static, it is filled once for all instances.
     */
    private static Map<Integer, String[]> mIatMap = new HashMap<>();

    static {
        mIatMap.put(R.id.add_hba1c_value, new String[]{"糖化", "糖化血红蛋白"});
    }

    private void initIat() {
        /**
         * 语音听写初始化
         */
        mIatHelper = new IatHelper(this, yuyin_panel, yuyin_start, mIatMap, "语音示例：糖化血红蛋白 6.2");
        mIatHelper.setOnMatchListener(new IatHelper.GeneralOnMatchListener(this, new IatHelper.GeneralOnMatchListener.DoViewChangeCallback() {

            @Override
            public void doViewChange(View v, IatHelper.MatchItem itemlist) {
                if (v.getId() == R.id.add_hba1c_value) {
                    // The matched text is parsed and re-rendered, so "6.2" shows as 6.2 and "6" as
                    // 6.0, which still passes doEvent's one-decimal check.
                    float f = Float.valueOf(itemlist.mStr);
                    add_hba1c_value.setText(String.valueOf(f));
                }
            }

            @Override
            public void doMatchTime(Calendar days) {
                // Only a time strictly before now is taken; a match at or after now leaves the
                // completion time unchanged.
                if (!days.before(Calendar.getInstance())) {
                    return;
                }
                mDoneTimeLong = days.getTimeInMillis();
                setTime(mDoneTimeLong);
            }

        }));
    }

    @Override
    protected void onDestroy() {
        // The voice helper is released before super.onDestroy, and a picker still on screen is
        // dismissed afterwards.
        if (mIatHelper != null) {
            mIatHelper.release();
        }
        super.onDestroy();
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }


    }


    /**
     * Validates the typed value, then saves the event with the given type. Checks run in order:
     * not empty, not ".", value in [0.1, 100), at most one decimal, completion time set. Only the
     * first failure returns explicitly; the others just toast and skip saving.
     */
    public void doEvent(int doType) {

        String value = add_hba1c_value.getText().toString().trim();

        if (value == null || value.length() <= 0 || ".".equals(value) || Float.valueOf(value) < 0.1 || Float.valueOf(value) >= 100) {
            //判断输入的是否是正确的数字
            UiHelper.toast(AddHbA1cActivity.this, "请输入有效糖化血红蛋白值");
            return;
        } else if (value.contains(".") && !value.matches("[1-9]\\d*[.][0-9]")) {
            UiHelper.toast(AddHbA1cActivity.this, "请输入整数或1位小数");
        } else if (mDoneTimeLong == 0) {
            //检查日期
            UiHelper.toast(AddHbA1cActivity.this, "请设置完成时间");
        } else {
            // A new Emotion replaces whatever emotion the event carried before.
            mEvent.content.isDone = true;
            mEvent.content.HbA1c = Float.parseFloat(value);
            mEvent.content.emotion = new Emotion();

            mEvent.content.setDoneTimeLong(mDoneTimeLong);

            // Only new entries (isRandomEvent still true) get their due time set to the completion
            // time; a pending event keeps its own due time.
            if (isRandomEvent) {
                mEvent.content.setDueTimeLong(mDoneTimeLong);
            }

            //打印看是否有问题;
            Log.d("tg", new Gson().toJson(mEvent));


            // The reminder toast appears for save and update but not for delete.
            if (doType != 2) {
                String remind = RemindHelper.getRemind(mEvent);
                if (remind != null) {
                    UiHelper.toastLong(AddHbA1cActivity.this, remind);
                }
            }

            // doType is passed straight through, so this one path performs create, update or
            // delete.
            DataExchangeUtil.saveAndUploadEventByType(this, mEvent, doType);
            isEventDone = true;

            setDoneStatus();

            // If the HbA1c state flag in Config is on, any successful doEvent turns it off and
            // stores the current time as the latest HbA1c time.
            if (Config.getHba1cState()) {
                //新建一次糖化血红蛋白之后，关闭糖化状态并记录时间
                Config.setHba1cState(false);
                long mNewHba1cTimeLong = System.currentTimeMillis();
                Config.setNewHba1cTimeLong(mNewHba1cTimeLong);
            }
            // Result code 300 tells the caller a record was saved, updated or deleted.
            setResult(300);

            finish();

        }

    }

    private void putEventToDataUploadRecordCenter(EventZion newEvent) {
        DataUploadRecord tobeUpdatedRecord = new DataUploadRecord();
        tobeUpdatedRecord.duid = newEvent.duid;
        tobeUpdatedRecord.uid = newEvent.uid;
        tobeUpdatedRecord.type = newEvent.type;
        try {
            Config.getDatabaseHelper(this).getDataUploadRecordDao().createOrUpdate(tobeUpdatedRecord);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private EventContent content;
    private Emotion emotion;
    /**
     * Zero means no completion time, and doEvent refuses to save in that case.
     */
    private long mDoneTimeLong = 0;

    public void setTime(long timestamp) {
        // Used for the initial, stored and voice-matched times; the picker callback builds its own
        // string in the same layout.
        String time = Utils.formatTime("yyyy年MM月dd日 HH:mm", timestamp);
        mTimeView.setText(time);
    }

    /**
     * Chooses between the done and editing layouts and whether save sends type 1 (update) or 0
     * (new).
     */
    private boolean isEventDone = false;
    /**
     * Stays true only for new entries; an opened pending event sets it to false.
     */
    private boolean isRandomEvent = true;

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.cancel:
                    finish();
                    break;
                case R.id.time:
                    setCurrentTime();
                    break;
                case R.id.save:
                    // Save after pressing update on a completed record sends 1; any other save
                    // sends 0.
                    if (isEventDone) {
                        //save to database- update procedure
                        doEvent(1);
                    } else { //save_to database
                        doEvent(0);
                    }
                    break;
                case R.id.postpone:
                    //cancel this operation
                    finish();

                    break;
                case R.id.update:
                    setEditingStatus();
                    break;
                case R.id.delete:
                    // Only the dialog's confirm button runs doEvent(2), which still validates the
                    // shown value before deleting.
                    mDialog = UiHelper.showDeleteDialog(AddHbA1cActivity.this, "确定要删除本条记录吗？", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            doEvent(2);
                            mDialog.dismiss();
                        }
                    });
                    break;
            }
        }
    };
    private Dialog mDialog;

    private void setCurrentTime() {
        // The picker opens at the event's stored completion time rather than at mDoneTimeLong.
        popup = UiHelper.showDateTimePickerLikeIos(this, mTimeView, mEvent.content.getDoneTimeLong(), new UiHelper.DialogCallback() {
            @Override
            public void onDialogDone(Object[] result) {
                String time =
                        String.format("%04d年%02d月%02d日 %02d:%02d",
                                result[0], result[1], result[2], result[3], result[4]);
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, (Integer) result[0]);
                // result holds year, month, day, hour and minute as Integers with a 1-based month,
                // while Calendar months start at 0, so picker month 3 becomes Calendar.MONTH 2.
                // Seconds and milliseconds stay at the current ones.
                calendar.set(Calendar.MONTH, (Integer) result[1] - 1);
                calendar.set(Calendar.DAY_OF_MONTH, (Integer) result[2]);
                calendar.set(Calendar.HOUR_OF_DAY, (Integer) result[3]);
                calendar.set(Calendar.MINUTE, (Integer) result[4]);
                // A future time is refused with a toast, and the previous completion time is kept.
                if (!Utils.isFutureTime("yyyy年MM月dd日 HH:mm", time)) {
                    mDoneTimeLong = calendar.getTimeInMillis();
                    mTimeView.setText(time);
                } else {
                    UiHelper.toast(AddHbA1cActivity.this, "不要选择将来的时间");
                }
            }
        });
    }

    /**
     * Done layout: time and value locked, and only update and delete are shown.
     */
    private void setDoneStatus() {
        mTimeView.setEnabled(false);
        add_hba1c_value.setEnabled(false);
        mSaveView.setVisibility(View.GONE);
        mPostponeView.setVisibility(View.GONE);

        mUpdateView.setVisibility(View.VISIBLE);
        mDeleteView.setVisibility(View.VISIBLE);

    }

    /**
     * Editing layout: time and value editable, with save and postpone shown in place of update and
     * delete.
     */
    private void setEditingStatus() {
        mTimeView.setEnabled(true);
        add_hba1c_value.setEnabled(true);

        mSaveView.setVisibility(View.VISIBLE);
        mPostponeView.setVisibility(View.VISIBLE);
        mUpdateView.setVisibility(View.GONE);
        mDeleteView.setVisibility(View.GONE);
    }
}
