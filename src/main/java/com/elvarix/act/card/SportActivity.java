/*
 * Records or edits one sport event (intensity, duration and done time) on a single screen, then
 * uploads it through DataExchangeUtil. onCreate reads the event as JSON from the intent, or builds
 * a new one with defaults. It then binds the widgets, fills them from the event, and opens either
 * a read-only done mode (update and delete shown) or an editing mode (save and postpone shown).
 * The time picker writes the chosen time to mDoneTimeLong, which isOkToSave checks and saveEvent
 * copies into the event together with the checked buttons. Pressing update sets a flag so the next
 * save takes the edit-done path instead of the new-completion path.
 */
package com.elvarix.act.card;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.act.BaseActivity;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.db.EventContent;
import com.elvarix.model.db.EventZion;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.TimeUtil;
import com.elvarix.utils.Utils;

import java.util.Calendar;

public class SportActivity extends BaseActivity {
    private ImageView mCancelView;
    private TextView mTimeView;
    private RadioGroup mSportIntencityGroup;
    private RadioButton mLightView;
    private RadioButton mMediumView;
    private RadioButton mHeavyView;
    private RadioButton m15mView;
    private RadioButton m30mView;
    private RadioButton m45mView;
    private RadioButton m60mView;
    private RadioButton mAnyTimeView;
    private Button mSaveView;
    private Button mPostponeView;
    private Button mUpdateView;
    private Button mDeleteView;

    private EventZion mEvent;
    private Dialog mDialog;

    private PopupWindow popup;
    /**
     * View ids of the five duration buttons; initWidget pairs each id with the duration at the
     * same index in mTimeDurations and stores that duration as the button's tag.
     */
    private int[] mTimeIds = {R.id.sport_15m, R.id.sport_30m, R.id.sport_45m, R.id.sport_1h, R.id.sport_anytime};
    /**
     * Each entry is the duration tag, in minutes, for the button at the same index in mTimeIds, so
     * the two arrays must stay the same length and order. The last entry, 50, is only the starting
     * tag of the "any time" button; a loaded non-preset duration or the duration picker replaces it.
     */
    private int[] mTimeDurations = {15, 30, 45, 60, 50};
    /**
     * Filled by initWidget in mTimeIds order; saveEvent scans it to find the checked duration.
     */
    private RadioButton[] mTimeButtons = new RadioButton[mTimeIds.length];

    private boolean mIsEditingAnDoneEvent = false;
    /**
     * Text colors: blue for the checked intensity or duration button, gray for the one just
     * unchecked.
     */
    private int checkedBlue = Color.parseColor("#2ed3c8"), unCheckedBorderGray = Color.parseColor("#979797");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZionApplication.initStatusBar(this);
        setContentView(R.layout.activity_sport);
        // initData must run first because setWidgetsValue reads mEvent. initWidget registers the
        // listeners before setWidgetsValue checks buttons, so the loaded choices also get their
        // blue text.
        initData();
        initWidget();
        setWidgetsValue();

        if (mEvent.content.isDone) {
            setDoneStatus();
        } else {
            setEditingStatus();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a picker that is still showing so it does not outlive the activity's window.
        if (popup != null && popup.isShowing()) popup.dismiss();
    }

    private void initData() {
        // Data_tag carries the event as JSON; a missing extra means a brand-new event.
        String EventString = getIntent().getStringExtra(Data_tag);
        Log.d("tg", "传入的数值：" + EventString);

        long current = System.currentTimeMillis();
        if (EventString != null) {
            mEvent = new Gson().fromJson(EventString, EventZion.class);
            // A done event keeps its stored values and only copies its done time into
            // mDoneTimeLong. A not-yet-done event is reset to now, 30 minutes and intensity 1
            // (medium), which the save then marks as done.
            if (mEvent.content.isDone) {
                // 编辑已经完成的卡片
                mDoneTimeLong = mEvent.content.getDoneTimeLong();
            } else {
                // 编辑计划，顺便就完成了
                mEvent.content.setDoneTimeLong(current);
                mEvent.content.sport_duration = 30;
                mEvent.content.sport_intencity = 1;
                mEvent.content.sport_time = current;
            }
        } else {
            // 新增已完成的事件，设置默认值
            mEvent = new EventZion();
            mEvent.isDeleted = false;
            mEvent.type = 40;
            mEvent.planId = "";
            mEvent.uid = Config.getUid();
            mEvent.duid = DuidUtil.getDuid();

            EventContent content = new EventContent();
            content.isDone = false;
            content.setDueTimeLong(current);
            content.setDoneTimeLong(current);
            content.sport_duration = 30;
            content.sport_intencity = 1;
            content.sport_time = content.getDoneTimeLong();
            mEvent.content = content;
        }
    }

    private void initWidget() {
        mCancelView = (ImageView) findViewById(R.id.cancel);
        mTimeView = (TextView) findViewById(R.id.time);
        mSportIntencityGroup = (RadioGroup) findViewById(R.id.sport_intencity_group);
        mLightView = (RadioButton) findViewById(R.id.sport_light);
        mMediumView = (RadioButton) findViewById(R.id.sport_medium);
        mHeavyView = (RadioButton) findViewById(R.id.sport_heavy);
        m15mView = (RadioButton) findViewById(R.id.sport_15m);
        m30mView = (RadioButton) findViewById(R.id.sport_30m);
        m45mView = (RadioButton) findViewById(R.id.sport_45m);
        m60mView = (RadioButton) findViewById(R.id.sport_1h);
        mAnyTimeView = (RadioButton) findViewById(R.id.sport_anytime);

        for (int i = 0; i < mTimeIds.length; i++) {
            mTimeButtons[i] = (RadioButton) findViewById(mTimeIds[i]);
            mTimeButtons[i].setOnCheckedChangeListener(mTimeCheckedChangedListener);
            // The tag is the duration in minutes that saveEvent reads back from whichever button
            // is checked.
            mTimeButtons[i].setTag(mTimeDurations[i]);
        }

        mSaveView = (Button) findViewById(R.id.save);
        mPostponeView = (Button) findViewById(R.id.postpone);
        mUpdateView = (Button) findViewById(R.id.update);
        mDeleteView = (Button) findViewById(R.id.delete);

        initTimeWidgetText();

        mTimeView.setOnClickListener(mOnClickListener);
        mCancelView.setOnClickListener(mOnClickListener);
        mSaveView.setOnClickListener(mOnClickListener);
        mPostponeView.setOnClickListener(mOnClickListener);
        mUpdateView.setOnClickListener(mOnClickListener);
        mDeleteView.setOnClickListener(mOnClickListener);
        mSportIntencityGroup.setOnCheckedChangeListener(mSportIntencityCheckedChangeListener);
        m15mView.setOnCheckedChangeListener(mTimeCheckedChangedListener);
        m30mView.setOnCheckedChangeListener(mTimeCheckedChangedListener);
        m45mView.setOnCheckedChangeListener(mTimeCheckedChangedListener);
        m60mView.setOnCheckedChangeListener(mTimeCheckedChangedListener);
        mAnyTimeView.setOnCheckedChangeListener(mTimeCheckedChangedListener);
        mAnyTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup = UiHelper.showDurationDialog(SportActivity.this, mAnyTimeView, new UiHelper.DialogCallback() {
                    @Override
                    public void onDialogDone(Object[] obj) {
                        // The picker returns hours and minutes, which are folded into minutes: for
                        // example 1 and 15 give tag 75 and the label 1小时15分钟.
                        int h = Integer.parseInt(obj[0].toString());
                        int m = Integer.parseInt(obj[1].toString());
                        int t = h * 60 + m;
                        mAnyTimeView.setTag(t);
                        setAnyTimeView(t, true);
                    }
                });
            }
        });
    }

    private void initTimeWidgetText() {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        String t, m;
        int start, end;

        t = "15";
        m = "分钟";
        spannableStringBuilder.append(t);
        start = 0;
        end = start + t.length();
        // Each preset label has large digits and a small unit. For "15分钟" the size-64 span covers
        // 0..2 and the size-24 span covers 2..4. The builder is cleared and reused for the next
        // button.
        spannableStringBuilder.setSpan(new AbsoluteSizeSpan(64), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannableStringBuilder.append(m);
        start = end;
        end = start + m.length();
        spannableStringBuilder.setSpan(new AbsoluteSizeSpan(24), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        m15mView.setText(spannableStringBuilder);

        spannableStringBuilder.clear();

        t = "30";
        m = "分钟";
        spannableStringBuilder.append(t);
        start = 0;
        end = start + t.length();
        spannableStringBuilder.setSpan(new AbsoluteSizeSpan(64), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannableStringBuilder.append(m);
        start = end;
        end = start + m.length();
        spannableStringBuilder.setSpan(new AbsoluteSizeSpan(24), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        m30mView.setText(spannableStringBuilder);

        spannableStringBuilder.clear();

        t = "45";
        m = "分钟";
        spannableStringBuilder.append(t);
        start = 0;
        end = start + t.length();
        spannableStringBuilder.setSpan(new AbsoluteSizeSpan(64), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannableStringBuilder.append(m);
        start = end;
        end = start + m.length();
        spannableStringBuilder.setSpan(new AbsoluteSizeSpan(24), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        m45mView.setText(spannableStringBuilder);

        spannableStringBuilder.clear();

        t = "1";
        m = "小时";
        spannableStringBuilder.append(t);
        start = 0;
        end = start + t.length();
        spannableStringBuilder.setSpan(new AbsoluteSizeSpan(64), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannableStringBuilder.append(m);
        start = end;
        end = start + m.length();
        spannableStringBuilder.setSpan(new AbsoluteSizeSpan(24), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        m60mView.setText(spannableStringBuilder);

        // Starting label for the any-time button, built from the default 50-minute tag, which
        // shows 0小时50分钟.
        setAnyTimeView(50, false);
    }

    private void setWidgetsValue() {
        mTimeView.setText(TimeUtil.getYYYYMMDDHHmm(mEvent.content.getDoneTimeLong()));
        // Intensity 0, 1 and 2 map to light, medium and heavy. Any other value checks nothing, so
        // saveEvent keeps the stored intensity unless the user picks one.
        switch (mEvent.content.sport_intencity) {
            case 0:
                mLightView.setChecked(true);
                break;
            case 1:
                mMediumView.setChecked(true);
                break;
            case 2:
                mHeavyView.setChecked(true);
                break;
        }

        // A null duration leaves every duration button unchecked. A value outside the four presets
        // is moved to the any-time button, whose tag and label take that value, for example 90
        // shows 1小时30分钟.
        if (mEvent.content.sport_duration != null) {
            switch (mEvent.content.sport_duration) {
                case 15:
                    m15mView.setChecked(true);
                    break;
                case 30:
                    m30mView.setChecked(true);
                    break;
                case 45:
                    m45mView.setChecked(true);
                    break;
                case 60:
                    m60mView.setChecked(true);
                    break;
                default:
                    mAnyTimeView.setTag(mEvent.content.sport_duration);
                    mAnyTimeView.setChecked(true);
                    setAnyTimeView(mEvent.content.sport_duration, true);
                    break;
            }
        }
    }

    private void setAnyTimeView(int duration, boolean isChecked) {
        String h, m, t;
        int start, end;
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();

        t = "其他时长  ";
        // Integer division splits the minutes: 75 gives "1" hour and 75 % 60 gives "15" minutes,
        // each number in a large span between small unit texts.
        h = duration / 60 + "";
        m = "小时";
        spannableStringBuilder.append(t);
        start = 0;
        end = start + t.length();
        spannableStringBuilder.setSpan(new AbsoluteSizeSpan(24), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannableStringBuilder.append(h);
        start = end;
        end = start + h.length();
        spannableStringBuilder.setSpan(new AbsoluteSizeSpan(64), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannableStringBuilder.append(m);
        start = end;
        end = start + m.length();
        spannableStringBuilder.setSpan(new AbsoluteSizeSpan(24), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        h = (duration % 60) + "";
        m = "分钟";
        spannableStringBuilder.append(h);
        start = end;
        end = start + h.length();
        spannableStringBuilder.setSpan(new AbsoluteSizeSpan(64), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannableStringBuilder.append(m);
        start = end;
        end = start + m.length();
        spannableStringBuilder.setSpan(new AbsoluteSizeSpan(24), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        mAnyTimeView.setText(spannableStringBuilder);
    }

    private void setTime() {
        popup = UiHelper.showDateTimePickerLikeIos(SportActivity.this, mTimeView, mEvent.content.getDoneTimeLong(), new UiHelper.DialogCallback() {
            @Override
            public void onDialogDone(Object[] obj) {
                // The picker returns year, month (starting at 1), day, hour and minute. The
                // formatted string feeds the future check and the Calendar builds the millis.
                // MONTH is reduced by one because Calendar months start at 0. Seconds and
                // milliseconds keep the values Calendar.getInstance had.
                String time = String.format("%04d年%02d月%02d日 %02d:%02d",
                        (int) obj[0], (int) obj[1], (int) obj[2], (int) obj[3], (int) obj[4]);
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, (int) obj[0]);
                calendar.set(Calendar.MONTH, (int) obj[1] - 1);
                calendar.set(Calendar.DATE, (int) obj[2]);
                calendar.set(Calendar.HOUR_OF_DAY, (int) obj[3]);
                calendar.set(Calendar.MINUTE, (int) obj[4]);
                // A future time is refused with a toast and mDoneTimeLong keeps its previous
                // value; only past or present times reach the label and the later save.
                if (!Utils.isFutureTime("yyyy年MM月dd日 HH:mm", time)) {
                    mDoneTimeLong = calendar.getTimeInMillis();
                    mTimeView.setText(TimeUtil.getYYYYMMDDHHmm(mDoneTimeLong));
                } else {
                    UiHelper.toast(SportActivity.this, "不要选择将来的时间");
                }
            }
        });
    }

    /**
     * 删除事件
     */
    private void delete() {
        // The flag is set on the in-memory event before it is handed to DataExchangeUtil.
        mEvent.isDeleted = true;
        DataExchangeUtil.deleteAndUploadEvent(this, mEvent);
    }

    private void back() {
        finish();
    }

    /**
     * Enables every input and shows save and postpone; the reverse of setDoneStatus.
     */
    private void setEditingStatus() {
        mTimeView.setEnabled(true);
        mSportIntencityGroup.setEnabled(true);
        mLightView.setEnabled(true);
        mMediumView.setEnabled(true);
        mHeavyView.setEnabled(true);
        m15mView.setEnabled(true);
        m30mView.setEnabled(true);
        m45mView.setEnabled(true);
        m60mView.setEnabled(true);
        mAnyTimeView.setEnabled(true);
        mSaveView.setVisibility(View.VISIBLE);
        mPostponeView.setVisibility(View.VISIBLE);
        mUpdateView.setVisibility(View.GONE);
        mDeleteView.setVisibility(View.GONE);
    }

    private boolean isOkToSave() {
        View focusView = null;
        boolean result = true;

        String time = mTimeView.getText().toString();
        // The time is the only checked input, and it fails only when mDoneTimeLong is 0. The error
        // goes on the time label and focus moves there.
        if (mDoneTimeLong == 0) {
            mTimeView.setError("请输入时间");
            focusView = mTimeView;
        }

        if (focusView != null) {
            focusView.requestFocus();
            result = false;
        }

        return result;
    }

    private void saveEvent() {
        // The chosen time becomes the done time, the due time and sport_time alike.
        mEvent.content.setDoneTimeLong(mDoneTimeLong);
        mEvent.content.setDueTimeLong(mDoneTimeLong);
        mEvent.content.sport_time = mDoneTimeLong;
        // If no intensity is checked (-1), no case matches and the event keeps its previous
        // intensity.
        switch (mSportIntencityGroup.getCheckedRadioButtonId()) {
            case R.id.sport_light:
                mEvent.content.sport_intencity = 0;
                break;
            case R.id.sport_medium:
                mEvent.content.sport_intencity = 1;
                break;
            case R.id.sport_heavy:
                mEvent.content.sport_intencity = 2;
                break;
        }
        // Takes the tag of the first checked duration button. If none is checked, sport_duration
        // stays unchanged.
        for (int i = 0; i < mTimeButtons.length; i++) {
            if (mTimeButtons[i].isChecked()) {
                mEvent.content.sport_duration = (int) mTimeButtons[i].getTag();
                break;
            }
        }

        // Editing a done event uploads through the edit call and leaves isDone as it is. Any other
        // save sets isDone and uploads as a new completion. Both paths return result 300 and
        // finish.
        if (isEditingAnDoneEvent()) {
            DataExchangeUtil.editAndUploadDoneEvent(this, mEvent);
            setResult(300);
            finish();
        } else {
            mEvent.content.isDone = true;
            Log.d("tg", new Gson().toJson(mEvent));
            DataExchangeUtil.saveAndUploadEvent(this, mEvent);
            setResult(300);
            finish();
        }
    }

    private boolean isEditingAnDoneEvent() {
        return mIsEditingAnDoneEvent;
    }

    /**
     * Read-only mode: all inputs are disabled and only update and delete are visible.
     */
    private void setDoneStatus() {
        mTimeView.setEnabled(false);
        mSportIntencityGroup.setEnabled(false);
        mLightView.setEnabled(false);
        mMediumView.setEnabled(false);
        mHeavyView.setEnabled(false);
        m15mView.setEnabled(false);
        m30mView.setEnabled(false);
        m45mView.setEnabled(false);
        m60mView.setEnabled(false);
        mAnyTimeView.setEnabled(false);
        mSaveView.setVisibility(View.GONE);
        mPostponeView.setVisibility(View.GONE);
        mUpdateView.setVisibility(View.VISIBLE);
        mDeleteView.setVisibility(View.VISIBLE);
    }

    //region 各种监听器
    public static final String Data_tag = "data_passing_in";

    /**
     * View id of the intensity button last colored blue; -1 means none yet, so there is nothing to
     * gray out.
     */
    private int previousIntencityRadioButtonId = -1;
    private RadioGroup.OnCheckedChangeListener mSportIntencityCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Reads the group's current selection, recolors the previous button gray and the new
            // one blue, and ignores callbacks that report an already-recorded selection.
            int checkedId2 = group.getCheckedRadioButtonId();
            if (previousIntencityRadioButtonId != checkedId2) { // 有效的点击
                if (previousIntencityRadioButtonId != -1) {
                    RadioButton radioButton1 = (RadioButton) findViewById(previousIntencityRadioButtonId);
                    radioButton1.setTextColor(Color.parseColor("#979797"));
                }
                previousIntencityRadioButtonId = checkedId2;
                RadioButton radioButton2 = (RadioButton) findViewById(checkedId2);
                radioButton2.setTextColor(checkedBlue);
            }
        }
    };

    /**
     * Holds the view id, not an array index, of the duration button last checked; -1 means none.
     */
    private int previousTimeIndex = -1;
    private CompoundButton.OnCheckedChangeListener mTimeCheckedChangedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int checkedId = buttonView.getId();
            // Keeps only one duration button checked by unchecking and graying the previous one.
            // The uncheck fires this listener again with isChecked false, which the guard ignores.
            // Re-checking the same button is also ignored.
            if (isChecked && previousTimeIndex != checkedId) { // 有效的点击
                if (previousTimeIndex != -1) {
                    ((RadioButton) findViewById(previousTimeIndex)).setChecked(false);
                    ((RadioButton) findViewById(previousTimeIndex)).setTextColor(unCheckedBorderGray);
                }
                buttonView.setChecked(true);
                buttonView.setTextColor(checkedBlue);
                previousTimeIndex = checkedId;
            }
        }
    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
                case R.id.cancel:
                    back();
                    break;
                case R.id.time:
                    setTime();
                    break;
                case R.id.save:
                    // Saves only when validation passes; saveEvent has already called finish, and
                    // the screen is then switched to done mode.
                    if (isOkToSave()) {
                        saveEvent();
                        setDoneStatus();
                    }
                    break;
                case R.id.postpone:
                    // Postpone closes the screen without saving anything.
                    finish();
                    break;
                case R.id.update:
                    // Switches a done event to editing and marks it, so the next save takes the
                    // edit-done upload path.
                    mIsEditingAnDoneEvent = true;
                    setEditingStatus();
                    break;
                case R.id.delete:
                    // Asks for confirmation first. On confirm it disables the delete button, marks
                    // the event deleted and uploads it, finishes, and dismisses the dialog.
                    mDialog = UiHelper.showDeleteDialog(SportActivity.this, "确定要删除本条记录吗？", new View.OnClickListener() {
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
    /**
     * Done time shared by the picker, validation and save. It starts at construction time, and
     * initData replaces it for events that are already done.
     */
    private long mDoneTimeLong = System.currentTimeMillis();
    //endregion
}
