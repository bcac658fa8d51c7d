/*
 * Abstract base screen for adding a card entry, holding its time in mDateTime. Its setContentView
 * override binds the header and button views after inflation and sets mDateTime to the current
 * time. One listener handles all four clicks: cancel and postpone close the screen, the time label
 * opens a picker that can change mDateTime, and save hands mDateTime to the subclass's onSave.
 * setModifyEnable switches editing on or off, and onDestroy closes any open picker.
 */
package com.elvarix.act.card;

import android.view.View;
import android.widget.TextView;

import com.elvarix.R;
import com.elvarix.act.widget.pickerview.TimePopupWindow;
import com.elvarix.helper.UiHelper;
import com.elvarix.utils.Utils;

import java.util.Calendar;

public abstract class AddActivity extends BaseCardActivity {

    private View headCancel = null;
    private TextView headTime = null;
    private View bt_save = null;//暂存
    private View bt_postpone = null;//排期
    /**
     * Entry time in milliseconds; it changes only when a picker choice is accepted, and onSave
     * receives it.
     */
    public long mDateTime = 0;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        initAddView();
    }

    private void initAddView() {
        headCancel = findViewById(R.id.cancel);
        headTime = (TextView) findViewById(R.id.time);
        bt_save = findViewById(R.id.bt_save);
        bt_postpone= findViewById(R.id.bt_postpone);


        mDateTime = System.currentTimeMillis();
        headTime.setText(Utils.formatTime("yyyy年MM月dd日 HH:mm", mDateTime));

        headCancel.setOnClickListener(mListener);
        headTime.setOnClickListener(mListener);
        bt_save.setOnClickListener(mListener);
        bt_postpone.setOnClickListener(mListener);
    }

    private View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.cancel:
                    finish();
                    break;

                case R.id.time:
                    resetTime(v);

                    break;

                case R.id.bt_save: {
                    onSave(mDateTime);
                }
                break;

                // Postpone closes the screen with a fade and does not call onSave.
                case R.id.bt_postpone:{
                    finish();
                    //实现Activity动画效果
                    overridePendingTransition( android.R.anim.fade_in, android.R.anim.fade_out);
                    break;
                }
            }
        }
    };


    /**
     * Changes only the shown text, not mDateTime, so a later save still sends the earlier value.
     */
    public void setTime(long time) {
        String timeStr = Utils.formatTime("yyyy年MM月dd日 HH:mm", time);
        headTime.setText(timeStr);
    }

    public void resetTime(View view) {

        // The picker opens at the current time rather than mDateTime; popup is kept so onDestroy
        // can dismiss it.
        popup = UiHelper.showDateTimePickerLikeIos(this, headTime, System.currentTimeMillis(), new UiHelper.DialogCallback() {
            @Override
            public void onDialogDone(Object[] arg) {
                String s = "%04d年%02d月%02d日 %02d:%02d";
                String format = "yyyy年MM月dd日 HH:mm";
                String time = String.format(s,
                        (Integer) arg[0], (Integer) arg[1], (Integer) arg[2], (Integer) arg[3], (Integer) arg[4]);

                // Seconds and milliseconds are never set, so they keep the current clock's values.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, (Integer) arg[0]);
                // The picker's month is 1-based while Calendar.MONTH is 0-based, so picker month 3
                // becomes 2.
                calendar.set(Calendar.MONTH, (Integer) arg[1] - 1);
                calendar.set(Calendar.DATE, (Integer) arg[2]);
                calendar.set(Calendar.HOUR_OF_DAY, (Integer) arg[3]);
                calendar.set(Calendar.MINUTE, (Integer) arg[4]);

                // The check runs on the formatted text; only a time that is not in the future is
                // stored.
                if (!Utils.isFutureTime(format, time)) {
                    mDateTime = calendar.getTimeInMillis();
                    headTime.setText(time);
                } else {
                    UiHelper.toast(AddActivity.this, "不要选择将来的时间");
                }
            }
        });
    }

    private TimePopupWindow popup;

    protected void setModifyEnable(boolean enable) {
        // A disabled label takes no clicks, so the picker cannot open.
        headTime.setEnabled(enable);

        if (enable) {
            bt_save.setVisibility(View.VISIBLE);
            bt_postpone.setVisibility(View.VISIBLE);
        } else {
            bt_save.setVisibility(View.GONE);
            bt_postpone.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes a still-showing popup so its window does not outlive the activity.
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }

    public abstract void onSave(long datetime);
}
