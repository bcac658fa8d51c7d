/*
 * Records one blood glucose reading (value, measurement time point, emotion and time) or shows an
 * already recorded one. onCreate runs initData, which parses an EventZion from the JSON extra or
 * builds a new one, then initWidget, which finds views and attaches listeners, then
 * setWidgetsValue, which copies the event into the widgets, and finally switches the screen to the
 * read-only done state or the editable state. The ruler and the text field mirror each other
 * through their listeners. Saving goes through isOkToSave and then saveEvent, which writes the
 * widget state back into mEvent and hands it to DataExchangeUtil before finishing.
 */
package com.elvarix.act;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.act.help.IatHelper;
import com.elvarix.act.widget.RulerView2;
import com.elvarix.act.widget.pickerview.TimePopupWindow;
import com.elvarix.config.Config;
import com.elvarix.helper.RemindHelper;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.db.Emotion;
import com.elvarix.model.db.EventContent;
import com.elvarix.model.db.EventZion;
import com.elvarix.model.db.ExamineGoal;
import com.elvarix.model.db.Plan_Detail;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.TimeUtil;
import com.elvarix.utils.Utils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * 填写血糖值页面
 */
public class XueTangActivity extends BaseActivity {
    /**
     * Intent extra key whose value is the JSON of an existing EventZion; when it is absent a new
     * event is created in initData.
     */
    public static final String Data_tag = "data_passing_in";
    private Button mSaveView;

    private ImageView mCancelView;
    private TextView mTimeView;
    private TextView mFankuiView;

    private RulerView2 mRulerView;
    private EditText mXuetangView;

    private RadioButton[] mShijiandians;
    /**
     * Parallel to mMeasureTimes: the button at index i gets mMeasureTimes[i] as its tag, and
     * saveEvent uses the checked button's index to pick the stored measure_time.
     */
    private int[] mShijiandianIds = {R.id.zaocanqian,
            R.id.zaocanhou,
            R.id.wucanqian,
            R.id.wucanhou,
            R.id.wancanqian,
            R.id.wancanhou,
            R.id.shuiqian,
            R.id.yejian,
            R.id.yundonghou,
            R.id.suiji,
    };
    /**
     * Both the after-exercise and random buttons map to 0, so a saved 0 is shown again as the
     * random button (index 9) by setWidgetsValue.
     */
    private int[] mMeasureTimes = {2,
            3,
            4,
            5,
            6,
            7,
            8,
            9,
            0,//运动后是0
            0,
    };
    private RadioGroup mEmotionsGroup;
    private RadioButton mHappyView;
    private RadioButton mNormalView;
    private RadioButton mSadView;

    private TimePopupWindow popup;
    private String t;
    private EventContent econtent = null;
    private Emotion eemotion = null;
    private EventZion mEvent = null;
    /**
     * True only when no JSON extra was passed; saveEvent then also overwrites the due time with
     * the chosen done time.
     */
    private boolean isEventAddedRandom = true;

    // 标志正在编辑已完成的事件。只有编辑已完成事件时才用到。
    private boolean mIsEditingAnDoneEvent = false;
    private Button mPostponeView;
    private Button mUpdateView;
    private Button mDeleteView;
    private IatHelper mIatHelper = null;
    private View yuyin_panel;
    private View yuyin_start;
    private Dialog mDialog;

    /**
     * Pushes ruler movement into the text field, rounded to one decimal place.
     */
    private RulerView2.OnValueChangedListener mRulerViewListener = new RulerView2.OnValueChangedListener() {
        @Override
        public void onValueChanged(float originalValue, int colorStatus) {
            // Rounding to tenths, e.g. 5.67 becomes round(56.7) = 57, then 57 / 10 = 5.7.
            float value = (float) Math.round(originalValue * 10) / 10;
            String s = mXuetangView.getText().toString();
            float xuetang = 0;
            if (!TextUtils.isEmpty(s)) {
                xuetang = Float.parseFloat(s);
            }
            // Rewrites the field only when it differs from the ruler by more than 0.01, so a value
            // the user has just typed (e.g. 5.7 against 5.7) is left alone along with its cursor.
            if (Math.abs(value - xuetang) > 0.01) {
                mXuetangView.setText(value + "");
                // The colour the ruler reports for this value is applied to the text as well.
                mXuetangView.setTextColor(colorStatus);
                // 移动光标
                mXuetangView.setSelection(mXuetangView.getText().length());
            }
        }
    };

    // 记录上一次测量时刻的 radio button 的 viewid. 如果上次被选择的时候和这次不同，才修改 ruler 的值.
    private int previousShijiandianRadioButtonId = -1;
    /**
     * These time-point buttons have their exclusivity kept here: checking a new one unchecks and
     * recolours the previously checked one, then loads that point's target range into the ruler.
     */
    private CompoundButton.OnCheckedChangeListener mShijiandianCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean checked) {
            int id = button.getId();
            Log.d("tg", "listener = " + id + " " + checked);

            // Re-checking the same button, or an uncheck event (including the one fired by
            // setChecked(false) below), is ignored.
            if (checked && previousShijiandianRadioButtonId != id) {
                // 上一次按钮和这次不同
                if (previousShijiandianRadioButtonId != -1) {
                    RadioButton lastButton = (RadioButton) findViewById(previousShijiandianRadioButtonId);
                    lastButton.setTextColor(Color.parseColor("#979797"));
                    lastButton.setChecked(false);
                }

                // 确定可变的血糖范围
                ExamineGoal xuetangGoal = RemindHelper.getXuetangGoalByTypeAndTimePoint(Config.getUserInfo().diabetesType,
                        (int) button.getTag());
                if (xuetangGoal == null) {
                    xuetangGoal = RemindHelper.getCanhouGoal();
                }
                mRulerView.setSafeValues(xuetangGoal.lowest_value, xuetangGoal.highest_value);

                button.setTextColor(Color.parseColor("#2ed3c8"));
                previousShijiandianRadioButtonId = id;
            }
        }
    };

    // 记录上次情绪的 radio button 的 viewid. 如果上次被选择的时候和这次不同，才修改text color.
    private int previousEmotionRadioButtonId = -1;
    /**
     * Recolours the emotion buttons so only the checked one is highlighted; the sad choice gets a
     * different highlight colour from the other two.
     */
    private RadioGroup.OnCheckedChangeListener mEmotionCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {
            // The id is read back from the group rather than taken from the parameter, and the
            // previous id is stored before the switch so the next change can reset it.
            int checkedId = radioGroup.getCheckedRadioButtonId();
            if (previousEmotionRadioButtonId != checkedId) {
                if (previousEmotionRadioButtonId != -1) {
                    RadioButton lastButton = (RadioButton) findViewById(previousEmotionRadioButtonId);
                    lastButton.setTextColor(Color.parseColor("#979797"));
                }

                // 设置当前的值
                previousEmotionRadioButtonId = checkedId;

                RadioButton checkedButton = (RadioButton) findViewById(checkedId);

                switch (checkedId) {
                    case R.id.normal:
                        checkedButton.setTextColor(Color.parseColor("#2ed3c8"));
                        break;
                    case R.id.happy:
                        checkedButton.setTextColor(Color.parseColor("#2ed3c8"));
                        break;
                    case R.id.sad:
                        checkedButton.setTextColor(Color.parseColor("#f16c95"));
                        break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZionApplication.initStatusBar(this);
        setContentView(R.layout.activity_xue_tang);

        // Order matters: initWidget needs mEvent from initData to decide what to show, and
        // setWidgetsValue needs the widgets, including the listeners that react to setChecked.
        initData();
        initWidget();
        setWidgetsValue();

        if (mEvent.content.isDone) {
            setDoneStatus();
        } else {
            setEditingStatus();
            // The voice helper is only created for events that are not yet done, so mIatHelper
            // stays null for done events and onDestroy checks for that.
            initIat();
        }
    }

    /**
     * Fills mEvent and mDoneTimeLong. A passed-in done event keeps its stored done time. A
     * passed-in pending event takes its due time as its done time, gets 6.5 as a placeholder
     * glucose value, and has its emotion replaced with a fresh Emotion. A new event is stamped
     * with the current time for both due and done, and its measure time and context are derived
     * from that time.
     */
    private void initData() {
        t = getIntent().getStringExtra(Data_tag);

        Log.d("tg", "传入的数值：" + t);

        long currentTimeLong = System.currentTimeMillis();

        if (t != null) {
            isEventAddedRandom = false;
            mEvent = new Gson().fromJson(t, EventZion.class);
            if (mEvent.content.isDone) {
                // 已完成事件，直接取doneTime
                mDoneTimeLong = mEvent.content.getDoneTimeLong();
            } else {
                // 未完成事件，doneTime设置为dueTime
                mEvent.content.setDoneTimeLong(mEvent.content.getDueTimeLong());
                mDoneTimeLong = mEvent.content.getDueTimeLong();

                // 初始化随机提醒的血糖值：血糖值占位
                mEvent.content.glycemicIndex = (float) 6.5;
                if (mEvent.content.emotion == null) {
                    mEvent.content.emotion = new Emotion();
                } else {
                    mEvent.content.emotion = new Emotion();
                }
            }
        } else {
            mEvent = new EventZion(21);

            EventContent content = new EventContent();

            content.isDone = false;
            content.setDueTimeLong(currentTimeLong);
            content.setDoneTimeLong(currentTimeLong);

            // The time point is derived from the current clock, so a new record opens with the
            // button matching the time of day already checked.
            content.measure_time = EventContent.getXuetangMeasureTimeFromLong(currentTimeLong);
            content.context = Plan_Detail.getOldContext(content.measure_time);

            // 初始化随机提醒的血糖值：血糖值占位
            content.glycemicIndex = (float) 6.5;

            mEvent.content = content;

            content.emotion = new Emotion();
        }
    }

    private void initWidget() {
        yuyin_panel = findViewById(R.id.yuyin_panel);
        yuyin_start = findViewById(R.id.yuyin_start);
        yuyin_panel.setVisibility(View.GONE);
        mCancelView = (ImageView) findViewById(R.id.cancel);
        mTimeView = (TextView) findViewById(R.id.time);
        mFankuiView = (TextView) findViewById(R.id.xuetang_fankui);

        // Feedback text is only shown for done events, and only when RemindHelper returns a
        // message for this event.
        if (!mEvent.content.isDone) {
            mFankuiView.setVisibility(View.GONE);
            // 初始化语音面板
            yuyin_start.setVisibility(View.VISIBLE);
        } else {
            mFankuiView.setVisibility(View.VISIBLE);
            yuyin_start.setVisibility(View.GONE);

            String result = RemindHelper.getRemind(mEvent);
            if (result == null) {
                mFankuiView.setVisibility(View.GONE);
            } else {
                mFankuiView.setVisibility(View.VISIBLE);
                mFankuiView.setText(result);
            }
        }

        // 语音入口隐藏
        yuyin_start.setVisibility(View.GONE);

        mRulerView = (RulerView2) findViewById(R.id.xuetang_ruler);
        mXuetangView = (EditText) findViewById(R.id.xuetang_value);
        mRulerView.setOnValueChangedListener(mRulerViewListener);

        // 血糖值编辑框文字变化监听器
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String dd = s.toString();
                if (dd.length() != 0 && !dd.startsWith(".") && Float.parseFloat(dd) > 40) {
                    mXuetangView.setText("39.9");
                    mRulerView.setValue((float) 39.9);
                    UiHelper.toast(XueTangActivity.this, "血糖值输入无效，请重新输入或滑动血糖标尺输入");
                } else {
                    String text = s.toString();
                    if (!TextUtils.isEmpty(text)) {
                        if (!".".equals(text)) {
                            mRulerView.setValue(Float.parseFloat(text));
                        }
                    } else {
                        mRulerView.setValue((float) 0);
                    }
                }
            }
        };

        mXuetangView.addTextChangedListener(watcher);

        // Each button's tag carries its measure_time, which the checked-change listener reads
        // back.
        mShijiandians = new RadioButton[mShijiandianIds.length];
        for (int i = 0; i < mShijiandianIds.length; ++i) {
            mShijiandians[i] = (RadioButton) findViewById(mShijiandianIds[i]);
            mShijiandians[i].setTag(mMeasureTimes[i]);
            mShijiandians[i].setOnCheckedChangeListener(mShijiandianCheckedChangeListener);
        }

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
        mEmotionsGroup.setOnCheckedChangeListener(mEmotionCheckedChangeListener);
    }

    // 语音相关
    private static Map<Integer, String[]> mIatMap = new HashMap<Integer, String[]>();

    static {
        mIatMap.put(R.id.xuetang_value, new String[]{
                "血糖",
        });
        mIatMap.put(R.id.zaocanqian, new String[]{
                "早餐前",
                "空腹",
        });
        mIatMap.put(R.id.wucanqian, new String[]{
                "午餐前",
        });
        mIatMap.put(R.id.wancanqian, new String[]{
                "晚餐前",
        });
        mIatMap.put(R.id.zaocanhou, new String[]{
                "早餐后",
        });
        mIatMap.put(R.id.wucanhou, new String[]{
                "午餐后",
        });
        mIatMap.put(R.id.wancanhou, new String[]{
                "晚餐后",
        });
        mIatMap.put(R.id.shuiqian, new String[]{
                "睡前",
        });
        mIatMap.put(R.id.yejian, new String[]{
                "夜间",
        });
        mIatMap.put(R.id.yundonghou, new String[]{
                "运动后",
        });
        mIatMap.put(R.id.suiji, new String[]{
                "随机",
        });

        mIatMap.put(R.id.happy, new String[]{
                "愉快",
                "挺好",
                "舒服",
                "开心",
        });
        mIatMap.put(R.id.normal, new String[]{
                "一般",
                "还行",
        });
        mIatMap.put(R.id.sad, new String[]{
                "不适",
                "不舒服",
                "头晕",
                "难受",
                "低血糖",
        });
    }

    /**
     * Builds the voice helper on the voice panel and its start view. The callback fills the
     * glucose field and ruler from a matched number, and checks a matched radio button, which
     * fires the same listeners as a tap.
     */
    private void initIat() {
        mIatHelper = new IatHelper(this, yuyin_panel, yuyin_start, mIatMap,
                "语音示例：早餐前 血糖5.6 愉快");
        mIatHelper.setOnMatchListener(new IatHelper.GeneralOnMatchListener(this, new IatHelper.GeneralOnMatchListener.DoViewChangeCallback() {
            @Override
            public void doViewChange(View view, IatHelper.MatchItem item) {
                if (view.getId() == R.id.xuetang_value) {
                    float xuetang = Float.valueOf(item.mStr);
                    mXuetangView.setText(String.valueOf(xuetang));
                    mRulerView.setValue(xuetang);
                } else if (view instanceof RadioButton) {
                    RadioButton button = (RadioButton) view;
                    button.setChecked(true);
                }
            }

            @Override
            public void doMatchTime(Calendar c) {
                // Only times before now are taken, matching the rule in setTime that future times
                // are rejected.
                if (c.before(Calendar.getInstance())) {
                    mDoneTimeLong = c.getTimeInMillis();
                    mTimeView.setText(Utils.formatTime("yyyy-MM-dd HH:mm",
                            mDoneTimeLong));
                }
            }
        }));
    }

    @Override
    protected void onDestroy() {
        if (mIatHelper != null) {
            mIatHelper.release();
        }
        super.onDestroy();
        if (popup != null) {
            if (popup.isShowing()) {
                popup.dismiss();
            }
        }
    }

    /**
     * Copies mEvent into the widgets: time label, ruler value (6.5 if none is stored),
     * measure-time button and emotion button.
     */
    private void setWidgetsValue() {
        // 界面首先显示日期和时间
        mTimeView.setText(TimeUtil.getYYYYMMDDHHmm(mEvent.content.getDoneTimeLong()));

        if (mEvent.content.glycemicIndex == null) {
            mEvent.content.glycemicIndex = (float) 6.5;
        }
        // Only the ruler is set here; the text field is filled through the ruler's value-changed
        // listener, to whatever extent setValue triggers it.
        mRulerView.setValue(mEvent.content.glycemicIndex);

        // 初始化radio button

        if (mEvent.content.measure_time != null) {
            // Reverses mMeasureTimes: value v in 2..9 checks index v-2, 1 also checks index 0, 0
            // checks the random button at index 9, and other values check nothing.
            switch (mEvent.content.measure_time) {
                case 0: {
                    mShijiandians[9].setChecked(true);
                }
                break;
                case 9: {
                    mShijiandians[7].setChecked(true);
                }
                break;
                case 8: {
                    mShijiandians[6].setChecked(true);
                }
                break;
                case 7: {
                    mShijiandians[5].setChecked(true);
                }
                break;
                case 6: {
                    mShijiandians[4].setChecked(true);
                }
                break;
                case 5: {
                    mShijiandians[3].setChecked(true);
                }
                break;
                case 4: {
                    mShijiandians[2].setChecked(true);
                }
                break;
                case 3: {
                    mShijiandians[1].setChecked(true);
                }
                break;
                case 2: {
                    mShijiandians[0].setChecked(true);
                }
                break;
                case 1: {
                    mShijiandians[0].setChecked(true);
                }
                break;
                default:
                    break;
            }
        }

        if (mEvent != null && mEvent.content != null & mEvent.content.emotion != null
                && mEvent.content.emotion.status != null) {

            // Stored status strings map to the emotion buttons; the same strings are written back
            // in saveEvent.
            switch (mEvent.content.emotion.status) {
                case "NotGood": {
                    mSadView.setChecked(true);
                }
                break;
                case "Fine": {
                    mNormalView.setChecked(true);
                }
                break;
                case "Great": {
                    mHappyView.setChecked(true);
                }
                break;
            }

        }

        // For a pending event with a due time, the due time becomes the displayed and saved time,
        // overriding the label set at the top.
        if (mEvent != null && mEvent.content != null && !mEvent.hasDone() && mEvent.content.getDueTime() != null) {
            mDoneTimeLong = mEvent.content.getDueTimeLong();
            mTimeView.setText(TimeUtil.getYYYYMMDDHHmm(mDoneTimeLong));
        }
    }

    /**
     * The time that saveEvent stores as the done time. It starts as the construction-time clock
     * and is replaced by initData, setWidgetsValue, the picker or a voice-matched time. isOkToSave
     * treats 0 as unset.
     */
    private long mDoneTimeLong = System.currentTimeMillis();

    /**
     * Opens the date-time picker at the event's done time. The callback receives year, 1-based
     * month, day, hour and minute in payload[0..4]. The same formatted string is used both for
     * display and for the future-time check.
     */
    private void setTime() {
        popup = UiHelper.showDateTimePickerLikeIos(this, mTimeView,
                mEvent.content.getDoneTimeLong(), new UiHelper.DialogCallback() {
                    @Override
                    public void onDialogDone(Object[] payload) {
                        String measure_time = String.format("%04d年%02d月%02d日 %02d:%02d",
                                ((int) payload[0]),
                                ((int) payload[1]),
                                ((int) payload[2]),
                                ((int) payload[3]),
                                ((int) payload[4])
                        );

                        // The month is shifted to Calendar's 0-based field. Seconds and
                        // milliseconds keep the current clock's values because they are never set.
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.YEAR, (int) payload[0]);
                        calendar.set(Calendar.MONTH, (int) payload[1] - 1);
                        calendar.set(Calendar.DAY_OF_MONTH, (int) payload[2]);
                        calendar.set(Calendar.HOUR_OF_DAY, (int) payload[3]);
                        calendar.set(Calendar.MINUTE, (int) payload[4]);

                        // A future time is rejected with a toast, and both mDoneTimeLong and the
                        // label keep their previous values.
                        if (!Utils.isFutureTime("yyyy年MM月dd日 HH:mm",
                                measure_time)) {
                            // 保存过去的时间
                            mDoneTimeLong = calendar.getTimeInMillis();
                            mTimeView.setText(measure_time);
                        } else {
                            UiHelper.toast(XueTangActivity.this, "不要选择将来的时间");
                        }
                    }
                });
    }

    private void delete() {
        // The deleted flag is set before handing the event over, so the upload carries the
        // deletion.
        mEvent.isDeleted = true;
        DataExchangeUtil.deleteAndUploadEvent(this, mEvent);
    }

    private void back() {
        finish();
    }

    /**
     * Validates the glucose text and the time. It rejects empty text, a leading or trailing "."
     * and any plain number of 40 or more, e.g. "40" and "5." fail while "39.9" passes; a rejection
     * resets the ruler to 0 and shows a toast. A time of 0 moves focus to the time label and
     * returns false.
     */
    private boolean isOkToSave() {
        // 校验各种widget的值，如果有不合法的，就进行醒目提示。如果所有的都合法，才要返回 true.
        boolean isValid = true;

        // 血糖
        String dd = mXuetangView.getText().toString();
        if (dd == null || dd.length() == 0 || dd.startsWith(".") || dd.endsWith(".") || (dd.matches("[0-9]+([.]{1}[0-9]+){0,1}") && Double.valueOf(dd) >= 40)) {
            // 验证不合法
            mRulerView.setValue((float) 0);
            UiHelper.toast(this, "血糖值输入无效，请重新输入或滑动血糖标尺输入.");
            return false;
        }

        // 时间
        View view = null;
        if (mDoneTimeLong == 0) {
            view = mTimeView;
        }

        if (view != null) {
            isValid = false;
            view.requestFocus();
        }

        return isValid;
    }

    /**
     * Writes every widget value back into mEvent in this order: times, glucose, measure time and
     * context, emotion. Only after that is RemindHelper consulted, so its message reflects the new
     * values. The event then goes either to the edit-done upload or, marked done, to the save
     * upload, and the activity finishes with the same result code on both paths.
     */
    private void saveEvent() {
        mEvent.content.setDoneTimeLong(mDoneTimeLong);
        if (isEventAddedRandom) {
            mEvent.content.setDueTimeLong(mDoneTimeLong);
        }

        String dd = mXuetangView.getText().toString();
        mEvent.content.glycemicIndex = Float.parseFloat(dd);
        // 血糖的测量时间和分类
        int measureTimeIndex = -1;
        // The first checked time-point button decides the stored measure_time through the parallel
        // mMeasureTimes array.
        for (int i = 0; i < mShijiandians.length; ++i) {
            if (mShijiandians[i].isChecked()) {
                measureTimeIndex = i;
                break;
            }
        }
        mEvent.content.measure_time = mMeasureTimes[measureTimeIndex];
        mEvent.content.context = Plan_Detail.getOldContext(mEvent.content.measure_time);

        // 情绪
        switch (mEmotionsGroup.getCheckedRadioButtonId()) {
            case R.id.happy: {
                mEvent.content.emotion.status = "Great";
            }
            break;
            case R.id.normal: {
                mEvent.content.emotion.status = "Fine";
            }
            break;
            case R.id.sad: {
                mEvent.content.emotion.status = "NotGood";
            }
            break;
            // With no emotion checked, the status is stored as "Fine".
            default:
                mEvent.content.emotion.status = "Fine";
                break;
        }

        Log.d("tg", new Gson().toJson(mEvent));

        // 上面已经更新了event里的所有值，然后调用RemindHelper.getRemind
        String result = RemindHelper.getRemind(mEvent);

        if (result != null) {
            UiHelper.toastLong(this, result);
        }

        // mIsEditingAnDoneEvent is only set by the update button, so a done event opened and
        // edited goes through the edit upload, while a pending or new event is saved as newly
        // done.
        if (isEditingAnDoneEvent()) {
            DataExchangeUtil.editAndUploadDoneEvent(this, mEvent);
            setResult(0x12c);
            finish();
        } else {
            mEvent.content.isDone = true;
            DataExchangeUtil.saveAndUploadEvent(this, mEvent);
            setResult(0x12c);
            finish();
        }
    }

    private boolean isEditingAnDoneEvent() {
        return mIsEditingAnDoneEvent;
    }

    /**
     * Read-only mode for a done event: all inputs are disabled, save and postpone are hidden, and
     * update and delete are shown.
     */
    private void setDoneStatus() {
        mTimeView.setEnabled(false);
        mRulerView.setEnabled(false);
        mXuetangView.setEnabled(false);
        for (int i = 0; i < mShijiandians.length; ++i) {
            mShijiandians[i].setEnabled(false);
        }
        mHappyView.setEnabled(false);
        mNormalView.setEnabled(false);
        mSadView.setEnabled(false);
        mSaveView.setVisibility(View.GONE);
        mPostponeView.setVisibility(View.GONE);
        mUpdateView.setVisibility(View.VISIBLE);
        mDeleteView.setVisibility(View.VISIBLE);
    }

    /**
     * Editable mode: the inverse of setDoneStatus, showing save and postpone in place of update
     * and delete.
     */
    private void setEditingStatus() {
        mTimeView.setEnabled(true);
        mRulerView.setEnabled(true);
        mXuetangView.setEnabled(true);
        for (int i = 0; i < mShijiandians.length; ++i) {
            mShijiandians[i].setEnabled(true);
        }
        mHappyView.setEnabled(true);
        mNormalView.setEnabled(true);
        mSadView.setEnabled(true);
        mSaveView.setVisibility(View.VISIBLE);
        mPostponeView.setVisibility(View.VISIBLE);
        mUpdateView.setVisibility(View.GONE);
        mDeleteView.setVisibility(View.GONE);
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Central click handler for the time label, cancel, save, postpone, update and delete.
            switch (view.getId()) {
                case R.id.cancel:
                    back();
                    break;
                case R.id.time:
                    setTime();
                    break;
                case R.id.save:
                    // Save runs only after validation passes. setDoneStatus follows saveEvent even
                    // though saveEvent has already called finish.
                    if (isOkToSave()) {
                        saveEvent();
                        setDoneStatus();
                    }
                    break;
                case R.id.postpone:
                    finish();
                    break;
                case R.id.update:
                    // Sets the flag before unlocking the inputs, so a later save takes the edit
                    // path for this done event.
                    mIsEditingAnDoneEvent = true;
                    setEditingStatus();
                    break;
                case R.id.delete:
                    // Deletion waits for the dialog's confirm button. That handler disables the
                    // delete button before deleting, finishing and closing the dialog, to block
                    // repeated clicks.
                    mDialog = UiHelper.showDeleteDialog(XueTangActivity.this, "确定要删除本条记录吗？", new View.OnClickListener() {
                        @Override
                        public void onClick(View dialogView) {
                            // to prevent multiple click
                            view.setEnabled(false);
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
