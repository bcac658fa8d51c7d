/*
 * Shows one blood-pressure record for viewing or entry, with three numeric fields stored in
 * systolicPressure, diastolicPressure and heartRate, a measure_time choice and an emotion.
 * onCreate runs initData, initWidget and setWidgetsValue in that order: the first builds mEvent
 * from an intent JSON extra or as a new event, the second binds views, and the third copies the
 * event into them. A done event then opens read-only with update and delete buttons. Otherwise the
 * fields stay editable and IatHelper voice input is set up. mEvent and mDoneTimeLong are shared
 * state, changed by the time picker, voice matches and save, which uploads through
 * DataExchangeUtil and finishes.
 */
package com.elvarix.act;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.act.help.IatHelper;
import com.elvarix.act.widget.pickerview.TimePopupWindow;
import com.elvarix.config.Config;
import com.elvarix.helper.RemindHelper;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.db.Emotion;
import com.elvarix.model.db.EventContent;
import com.elvarix.model.db.EventZion;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.TimeUtil;
import com.elvarix.utils.Utils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class XueYaActivity extends BaseActivity {
    /**
     * Intent extra key for the event as JSON; when the extra is absent the screen creates a new
     * record instead of editing one.
     */
    public static final String Data_tag = "data_passing_in";
    private View yuyin_panel;
    private View yuyin_start;
    private ImageView mCancelView;
    private TextView mFankuiView;
    private TextView mTimeView;
    private EditText mShousuoyaView;
    private EditText mShuzhangyaView;
    private EditText mXinlvView;
    private RadioGroup mXueyaTypeView;
    /**
     * Keys 0 to 4 are measure_time values, so setWidgetsValue can check the button for a stored
     * index directly.
     */
    private Map<Integer, RadioButton> mTypeToRadioButton = new HashMap<>();
    private RadioGroup mEmotionsGroup;
    private RadioButton mHappyView;
    private RadioButton mNormalView;
    private RadioButton mSadView;
    private Button mSaveView;
    private Button mPostponeView;
    private Button mUpdateView;
    private Button mDeleteView;
    private Dialog mDialog;
    private TimePopupWindow popup;
    /**
     * Stays true only when no JSON was passed in; saveEvent then also overwrites the due time with
     * the chosen time.
     */
    private boolean isEventAddedRandom = true;
    // activity 共用的数据
    private String eventJson = null;
    /**
     * Feedback text from RemindHelper for a done event, shown in mFankuiView when not null.
     */
    private String result = null;
    private EventZion mEvent;
    /**
     * Time that saveEvent stores as the done time; the time picker and spoken times replace it,
     * and a value of 0 makes isOkToSave refuse to save.
     */
    private long mDoneTimeLong;
    private IatHelper mIatHelper = null;
    /**
     * Set by the update button so saveEvent calls editAndUploadDoneEvent instead of marking the
     * event done and saving it as new.
     */
    private boolean mIsEditingAnDoneEvent = false;
    /**
     * Keyword table given to IatHelper, from view id to spoken words; a match is handed to
     * doViewChange with that view.
     */
    private static Map<Integer, String[]> mIatMap = new HashMap<>();

    static {
        // Words for the three EditText fields; the prompt in initIat shows a number spoken after
        // each word.
        mIatMap.put(R.id.xueya_shousuoya_edittext, new String[]{"高压", "收缩压"});
        mIatMap.put(R.id.xueya_shuzhangya_edittext, new String[]{"低压", "舒张压"});
        mIatMap.put(R.id.xueya_xinlv_edittext, new String[]{"心率", "心跳", "脉搏"});

        // Words for the three emotion buttons; a match checks that button.
        mIatMap.put(R.id.happy, new String[]{"愉快", "挺好", "舒服", "开心"});
        mIatMap.put(R.id.normal, new String[]{"一般", "还行"});
        mIatMap.put(R.id.sad, new String[]{"不适", "不舒服", "头晕", "难受", "低血糖"});
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZionApplication.initStatusBar(this);
        setContentView(R.layout.activity_xue_ya);
        // initWidget reads mEvent.content.isDone and setWidgetsValue needs bound views, so this
        // order must hold.
        initData();
        initWidget();
        setWidgetsValue();
        // Only events that are not done get voice input; done ones are locked until the update
        // button is pressed.
        if (mEvent.content.isDone) {
            setDoneStatus();
        } else {
            setEditingStatus();
            initIat();
        }
    }

    private void initData() {
        // 获取从前一个activity的传入值
        eventJson = getIntent().getStringExtra(Data_tag);
        Log.d("tg", "传入的数值：" + eventJson);
        long current = System.currentTimeMillis();

        if (eventJson != null) { // 已有数据
            isEventAddedRandom = false;

            // 解析前一个activity传入的事件
            mEvent = new Gson().fromJson(eventJson, EventZion.class);

            if (mEvent.content.isDone) {
                // A done event with no measure_time falls back to index 0, so the radio-button
                // lookup in setWidgetsValue still finds a button.
                if (mEvent.content.measure_time == null)
                    mEvent.content.measure_time = 0;
                mDoneTimeLong = mEvent.content.getDoneTimeLong();
            } else {
                // A missing measure_time is derived from the due time, but a due time whose
                // absolute value is below 1, so 0, counts as unset and the current time is used
                // instead.
                if (mEvent.content.measure_time == null)
                    mEvent.content.measure_time =
                            EventContent.getXueyaMeasureTimeFromLong(Math.abs(mEvent.content.getDueTimeLong()) < 1 ? System
                                    .currentTimeMillis() : mEvent.content.getDueTimeLong());
                // A pending event starts with done time equal to due time, so saving without
                // touching the picker records the scheduled time.
                mEvent.content.setDoneTimeLong(mEvent.content.getDueTimeLong());
                mDoneTimeLong = mEvent.content.getDueTimeLong();
                // Emotion is created here so saveEvent can set its status without a null check.
                if (mEvent.content.emotion == null)
                    mEvent.content.emotion = new Emotion();
            }
        } else { // 添加新数据
            // 取当前时间使用
            mEvent = new EventZion();
            mEvent.isDeleted = false;
            mEvent.type = 22;
            mEvent.planId = "";

            mEvent.uid = Config.getUid();
            mEvent.duid = DuidUtil.getDuid();

            EventContent content = new EventContent();
            content.isDone = false;
            content.setDueTimeLong(current);
            content.setDoneTimeLong(current);
            mEvent.content = content;
            mEvent.content.emotion = new Emotion();
            mEvent.content.measure_time = EventContent.getXueyaMeasureTimeFromLong(System.currentTimeMillis());
        }
    }

    private void initWidget() {
        yuyin_panel = findViewById(R.id.yuyin_panel);
        yuyin_start = findViewById(R.id.yuyin_start);
        yuyin_panel.setVisibility(View.GONE);
        mCancelView = (ImageView) findViewById(R.id.cancel);
        mTimeView = (TextView) findViewById(R.id.time);
        // Feedback view
        mFankuiView = (TextView) findViewById(R.id.xueya_fankui);
        //   未完成点击添加按钮添加数据时，反馈框
        if (!mEvent.content.isDone) {
            mFankuiView.setVisibility(View.GONE);
        } else {
            mFankuiView.setVisibility(View.VISIBLE);

            result = RemindHelper.getRemind(mEvent);
            if (result == null) {
                mFankuiView.setVisibility(View.GONE);
            } else {

                mFankuiView.setVisibility(View.VISIBLE);
                mFankuiView.setText(result);
            }
        }
        // Voice start button starts hidden; initIat passes it to IatHelper, and setDoneStatus
        // hides it again.
        yuyin_start.setVisibility(View.GONE);
        mShousuoyaView = (EditText) findViewById(R.id.xueya_shousuoya_edittext);
        mShuzhangyaView = (EditText) findViewById(R.id.xueya_shuzhangya_edittext);
        mXinlvView = (EditText) findViewById(R.id.xueya_xinlv_edittext);
        // Once the first field holds three characters, focus moves to the next field, so typing
        // 120 jumps ahead while a two-digit value does not.
        mShousuoyaView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 3) {
                    mShuzhangyaView.requestFocus();
                }
            }
        });
        // Same three-character auto-advance, from the second field to the heart-rate field.
        mShuzhangyaView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 3) {
                    mXinlvView.requestFocus();
                }
            }
        });
        mXueyaTypeView = (RadioGroup) findViewById(R.id.xueya_type);
        // These keys and the button tags that saveEvent parses both stand for measure_time, so the
        // layout tags must use the same numbers 0 to 4.
        mTypeToRadioButton.put(0, (RadioButton) findViewById(R.id.xueya_type_random));
        mTypeToRadioButton.put(1, (RadioButton) findViewById(R.id.xueya_type_get_up));
        mTypeToRadioButton.put(2, (RadioButton) findViewById(R.id.xueya_type_before_lunch));
        mTypeToRadioButton.put(3, (RadioButton) findViewById(R.id.xueya_type_before_supper));
        mTypeToRadioButton.put(4, (RadioButton) findViewById(R.id.xueya_type_before_sleep));
        // Default choice; setWidgetsValue then checks the stored index.
        mTypeToRadioButton.get(0).setChecked(true);
        mEmotionsGroup = (RadioGroup) findViewById(R.id.emotion_group);
        mHappyView = (RadioButton) findViewById(R.id.happy);
        mNormalView = (RadioButton) findViewById(R.id.normal);
        mSadView = (RadioButton) findViewById(R.id.sad);
        mSaveView = (Button) findViewById(R.id.save);
        mPostponeView = (Button) findViewById(R.id.postpone);
        mUpdateView = (Button) findViewById(R.id.update);
        mDeleteView = (Button) findViewById(R.id.delete);

        mTimeView.setOnClickListener(mOnClickListener);
        mCancelView.setOnClickListener(mOnClickListener);
        mSaveView.setOnClickListener(mOnClickListener);
        mPostponeView.setOnClickListener(mOnClickListener);
        mUpdateView.setOnClickListener(mOnClickListener);
        mDeleteView.setOnClickListener(mOnClickListener);
        // Registered before setWidgetsValue checks the stored emotion, so the first choice is
        // coloured too.
        mEmotionsGroup.setOnCheckedChangeListener(mEmotionCheckedChangeListener);
    }

    private void initIat() {
        // Example prompt text shown to the user; matched items arrive in the callbacks below.
        mIatHelper = new IatHelper(this, yuyin_panel, yuyin_start, mIatMap,
                "语音示例：高压120 低压90 心率 80 愉快");
        mIatHelper.setOnMatchListener(new IatHelper.GeneralOnMatchListener(this,
                new IatHelper.GeneralOnMatchListener.DoViewChangeCallback() {
            @Override
            public void doViewChange(View view, IatHelper.MatchItem mi) {
                // Spoken numbers are parsed as float and truncated, e.g. 120.7 becomes 120; text
                // that is not a number makes Float.valueOf throw NumberFormatException.
                if (view instanceof EditText) {
                    float value = Float.valueOf(mi.mStr);
                    ((EditText) view).setText(String.valueOf((int) value));
                } else if (view instanceof RadioButton) {
                    ((RadioButton) view).setChecked(true);
                }
            }

            @Override
            public void doMatchTime(Calendar calendar) {
                // Only spoken times earlier than now are taken; later ones are ignored without a
                // message, and the picker's stored time is not touched.
                if (calendar.before(Calendar.getInstance())) {
                    mDoneTimeLong = calendar.getTimeInMillis();
                    mTimeView.setText(Utils.formatTime("yyyy-MM-dd HH:mm", mDoneTimeLong));
                }
            }
        }));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // IatHelper exists only for events opened as not done, hence the null check.
        if (mIatHelper != null) {
            mIatHelper.release();
        }
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }

    private void setWidgetsValue() {
        // Done events show their done time, others their due time, which initData already copied
        // into the done time.
        mDoneTimeLong = mEvent.hasDone() ? mEvent.content.getDoneTimeLong() : mEvent.content.getDueTimeLong();
        mTimeView.setText(TimeUtil.getYYYYMMDDHHmm(mDoneTimeLong));
        mShousuoyaView.setText(mEvent.content.systolicPressure == null ? "" : mEvent.content.systolicPressure
                .toString());
        mShuzhangyaView.setText(mEvent.content.diastolicPressure == null ? "" : mEvent.content.diastolicPressure
                .toString());
        mXinlvView.setText(mEvent.content.heartRate == null ? "" : mEvent.content.heartRate.toString());
        // measure_time must be 0 to 4 here, the keys filled in initWidget.
        mTypeToRadioButton.get(mEvent.content.measure_time).setChecked(true);

        // Done events loaded from JSON get no default Emotion in initData, so stop here when there
        // is no status to show.
        if (mEvent == null || mEvent.content == null ||
                mEvent.content.emotion == null || mEvent.content.emotion.status == null) {
            return;
        }
        String status = mEvent.content.emotion.status;
        // Unknown status strings leave no emotion checked.
        switch (status) {
            case "NotGood":
                mSadView.setChecked(true);
                break;
            case "Fine":
                mNormalView.setChecked(true);
                break;
            case "Great":
                mHappyView.setChecked(true);
                break;
        }
    }

    private void setTime() {

        // The picker opens at the event's stored done or due time and calls back with year, month,
        // day, hour and minute.
        popup = UiHelper.showDateTimePickerLikeIos(this, mTimeView,
                mEvent.hasDone() ? mEvent.content.getDoneTimeLong() : mEvent.content.getDueTimeLong(),
                new UiHelper.DialogCallback() {
            @Override
            public void onDialogDone(Object[] para) {
                // This string serves only the future check; Calendar months are 0-based, so a
                // picked month of 3 is set as 2.
                String time = String.format("%04d年%02d月%02d日 %02d:%02d:00", (int) para[0],
                        (int) para[1], (int) para[2], (int) para[3], (int) para[4]);
                Calendar c = Calendar.getInstance();
                c.set(Calendar.YEAR, (int) para[0]);
                c.set(Calendar.MONTH, (int) para[1] - 1);
                c.set(Calendar.DATE, (int) para[2]);
                c.set(Calendar.HOUR_OF_DAY, (int) para[3]);
                c.set(Calendar.MINUTE, (int) para[4]);
                // A future choice is rejected with a toast and the previous time is kept.
                if (Utils.isFutureTime("yyyy年MM月dd日 HH:mm", time)) {
                    UiHelper.toast(XueYaActivity.this, "不要选择将来的时间");
                } else {
                    mDoneTimeLong = c.getTimeInMillis();
                    mTimeView.setText(TimeUtil.getYYYYMMDDHHmm(mDoneTimeLong));
                }
            }
        });
    }

    private void delete() {
        // The flag is set before the call so the uploaded record carries the deletion.
        mEvent.isDeleted = true;
        DataExchangeUtil.deleteAndUploadEvent(this, mEvent);
    }

    private void back() {
        finish();
    }

    private void setEditingStatus() {
        mTimeView.setEnabled(true);
        mShousuoyaView.setEnabled(true);
        mShuzhangyaView.setEnabled(true);
        mXinlvView.setEnabled(true);
        for (RadioButton rb : mTypeToRadioButton.values()) {
            rb.setEnabled(true);
        }
        mHappyView.setEnabled(true);
        mNormalView.setEnabled(true);
        mSadView.setEnabled(true);

        // Editing mode shows save and postpone and hides update and delete.
        mSaveView.setVisibility(View.VISIBLE);
        mPostponeView.setVisibility(View.VISIBLE);

        mUpdateView.setVisibility(View.GONE);
        mDeleteView.setVisibility(View.GONE);
    }

    /**
     * Checks run from the last field to the first and the last hit wins, so focus goes to the
     * earliest problem: time, then systolic, diastolic, heart rate; e.g. empty systolic and heart
     * rate focuses systolic. Only emptiness is checked; saveEvent parses the texts with
     * Integer.parseInt.
     */
    private boolean isOkToSave() {
        View view = null;
        String time = mTimeView.getText().toString();
        String shousuoya = mShousuoyaView.getText().toString();
        String shuzhangya = mShuzhangyaView.getText().toString();
        String xinlv = mXinlvView.getText().toString();
        if (xinlv.length() == 0) {
            view = mXinlvView;
        }
        if (shuzhangya.length() == 0) {
            view = mShuzhangyaView;
        }
        if (shousuoya.length() == 0) {
            view = mShousuoyaView;
        }
        if (mDoneTimeLong == 0) {
            view = mTimeView;
        }
        if (view != null) {
            view.requestFocus();
            return false;
        }
        return true;
    }

    private void saveEvent() {
        String time = mTimeView.getText().toString();
        String shousuoya = mShousuoyaView.getText().toString();
        String shuzhangya = mShuzhangyaView.getText().toString();
        String xinlv = mXinlvView.getText().toString();
        // Done time always comes from mDoneTimeLong; due time is only rewritten for records
        // created on this screen, so a scheduled event keeps its due time.
        mEvent.content.setDoneTimeLong(mDoneTimeLong);
        if (isEventAddedRandom) {
            mEvent.content.setDueTimeLong(mDoneTimeLong);
        }
        mEvent.content.systolicPressure = Integer.parseInt(shousuoya);
        mEvent.content.diastolicPressure = Integer.parseInt(shuzhangya);
        mEvent.content.heartRate = Integer.parseInt(xinlv);
        // measure_time is read from the checked button's string tag.
        mEvent.content.measure_time = Integer.parseInt((String) findViewById(mXueyaTypeView
                .getCheckedRadioButtonId()).getTag());
        Log.d("tg", new Gson().toJson(mEvent));
        // With no emotion checked the status saved is "Fine".
        switch (mEmotionsGroup.getCheckedRadioButtonId()) {
            case R.id.happy:
                mEvent.content.emotion.status = "Great";
                break;
            case R.id.normal:
                mEvent.content.emotion.status = "Fine";
                break;
            case R.id.sad:
                mEvent.content.emotion.status = "NotGood";
                break;
            default:
                mEvent.content.emotion.status = "Fine";
        }
        // Feedback for the new values is shown as a long toast before the screen closes.
        String result = RemindHelper.getRemind(mEvent);
        if (result != null) {
            UiHelper.toastLong(this, result);
        }

        // Update path re-uploads an already done event; otherwise the event is marked done first,
        // then saved and uploaded.
        if (isEditingAnDoneEvent()) {
            DataExchangeUtil.editAndUploadDoneEvent(this, mEvent);
            // Result code 300 tells the caller a record was saved.
            setResult(300);
            finish();
        } else {
            mEvent.content.isDone = true;
            DataExchangeUtil.saveAndUploadEvent(this, mEvent);
            setResult(300);
            finish();
        }

    }

    private boolean isEditingAnDoneEvent() {
        return mIsEditingAnDoneEvent;
    }

    /**
     * Read-only mode for done events: inputs disabled, update and delete shown.
     */
    private void setDoneStatus() {
        mTimeView.setEnabled(false);
        mShousuoyaView.setEnabled(false);
        mShuzhangyaView.setEnabled(false);
        mXinlvView.setEnabled(false);
        for (RadioButton rb : mTypeToRadioButton.values()) {
            rb.setEnabled(false);
        }
        mHappyView.setEnabled(false);
        mNormalView.setEnabled(false);
        mSadView.setEnabled(false);

        mSaveView.setVisibility(View.GONE);
        mPostponeView.setVisibility(View.GONE);

        mUpdateView.setVisibility(View.VISIBLE);
        mDeleteView.setVisibility(View.VISIBLE);
        // Hide the iat button for a done event
        yuyin_start.setVisibility(View.GONE);
    }

    /**
     * Id of the emotion button coloured last; -1 means none yet.
     */
    private int previousEmotionRadioButtonId = -1;
    private RadioGroup.OnCheckedChangeListener mEmotionCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // The id is re-read from the group rather than taken from the argument, and a repeat
            // of the same id is ignored.
            checkedId = group.getCheckedRadioButtonId();
            if (previousEmotionRadioButtonId == checkedId) {
                return;
            }
            // The previous button goes back to grey before the new one is coloured.
            if (previousEmotionRadioButtonId != -1) {
                ((RadioButton) findViewById(previousEmotionRadioButtonId))
                        .setTextColor(Color.parseColor("#979797"));
            }
            previousEmotionRadioButtonId = checkedId;
            RadioButton rb = ((RadioButton) findViewById(checkedId));
            // Happy and normal share one highlight colour, sad uses another.
            switch (checkedId) {
                case R.id.happy:
                    rb.setTextColor(Color.parseColor("#2ed3c8"));
                    break;
                case R.id.normal:
                    rb.setTextColor(Color.parseColor("#2ed3c8"));
                    break;
                case R.id.sad:
                    rb.setTextColor(Color.parseColor("#f16c95"));
                    break;
            }
        }
    };
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // One listener serves all six buttons bound in initWidget.
            switch (v.getId()) {
                case R.id.cancel:
                    back();
                    break;
                case R.id.time:
                    setTime();
                    break;
                case R.id.save:
                    // saveEvent already calls finish, so setDoneStatus only locks the screen while
                    // it closes.
                    if (isOkToSave()) {
                        saveEvent();
                        setDoneStatus();
                    }
                    break;
                case R.id.postpone:
                    finish();
                    break;
                case R.id.update:
                    // Fields unlock and the flag sends the next save down the edit path; voice
                    // input stays off because initIat ran only in onCreate for events that were
                    // not done.
                    mIsEditingAnDoneEvent = true;
                    setEditingStatus();
                    break;
                case R.id.delete:
                    // Deletion runs only after confirming; the delete button is disabled so it
                    // can't fire twice, then the screen closes.
                    mDialog = UiHelper.showDeleteDialog(XueYaActivity.this, "确定要删除本条记录吗？",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    v.setEnabled(false);
                                    delete();
                                    back();
                                    mDialog.dismiss();
                                }
                            });
                    break;
            }
        }
    };
}
