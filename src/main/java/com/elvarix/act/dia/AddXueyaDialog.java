/*
 * Builds a full-screen form for one EventZion of type 22 holding systolicPressure,
 * diastolicPressure, heartRate, a done time and an emotion, and hands it to a listener on save.
 * The constructor inflates and rescales the layout, creates the working event, then wires each row
 * to a dialog whose callback writes straight into the shared mWorkingEvent and updates that row's
 * label. show() must run before save or cancel is tapped, since mDialog is assigned only there.
 * Save sets isDone, checks the event with Utils.isEventZionValid, fills in a default emotion if
 * none was picked, and reports the event.
 */
package com.elvarix.act.dia;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.db.Emotion;
import com.elvarix.model.db.EventContent;
import com.elvarix.model.db.EventZion;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.RelayoutTool;
import com.elvarix.utils.Utils;

import java.util.Calendar;

public class AddXueyaDialog {
    private Context mContext = null;
    private View mView = null;
    private Dialog mDialog = null;
    private EventZion mWorkingEvent = null;
    private AddXueyaDialog.OnSaveListener mSaveListener = null;


    public interface OnSaveListener {
        void onSave(EventZion event);
    }

    /**
     * The init order matters: initWidgets needs the view from initView and the event from
     * initData.
     */
    public AddXueyaDialog(Context context, AddXueyaDialog.OnSaveListener listener) {
        mContext = context;
        mSaveListener = listener;
        initView();
        initData();
        initWidgets();
    }

    /**
     * Each call builds a new dialog around the same view and event and replaces mDialog, which the
     * save and cancel handlers close.
     */
    public Dialog show() {
        mDialog = UiHelper.buildFullScreenDialog(mContext, mView);
        return mDialog;
    }

    private void initView() {
        mView = View.inflate(mContext, R.layout.item_card_xueya_going, null);
        RelayoutTool.relayoutViewHierarchy(mView, ZionApplication.screenWidthScale);
    }

    /**
     * The numeric readings are not set here; each input row treats null as nothing entered yet.
     */
    private void initData() {
        mWorkingEvent = new EventZion();
        mWorkingEvent.content = new EventContent();
        mWorkingEvent.type = 22;
        mWorkingEvent.duid = DuidUtil.getDuid();
        mWorkingEvent.uid = Config.getUid();
        mWorkingEvent.isDeleted = false;
        mWorkingEvent.planId = "";
        mWorkingEvent.content.isDone = false;
    }

    private void initWidgets() {
        final TextView tv_plan_time = (TextView) mView.findViewById(R.id.item_card_xueya_going_dueTime);
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so 1 is added; the header shows the time of construction
        // and is never refreshed.
        String dueTimeString = String.format("%4d-%02d-%02d %02d:%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DATE), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        tv_plan_time.setText(dueTimeString);

        final View shousuoya_line = (View) mView.findViewById(R.id.item_card_xueya_going_shousuoya_line);
        final TextView tv_shousuoya = (TextView) mView.findViewById(R.id.item_card_xueya_going_shousuoya);

        final View shuzhangya_line = (View) mView.findViewById(R.id.item_card_xueya_going_shuzhangya_line);
        final TextView tv_shuzhangya = (TextView) mView.findViewById(R.id.item_card_xueya_going_shuzhangya);

        final View heartRate_line = (View) mView.findViewById(R.id.item_card_xueya_going_heartRate_line);
        final TextView tv_heartRate = (TextView) mView.findViewById(R.id.item_card_xueya_going_heartRate);

        final View doneTime_line = (View) mView.findViewById(R.id.item_card_xueya_going_doneTime_line);
        final TextView tv_doneTime = (TextView) mView.findViewById(R.id.item_card_xueya_going_doneTime);

        final View emotion_line = (View) mView.findViewById(R.id.item_card_xueya_going_emotion_line);
        final TextView tv_emotion = (TextView) mView.findViewById(R.id.item_card_xueya_going_emotion);
        final View card_save = (View) mView.findViewById(R.id.card_bottom_going_save);
        final View card_cancel = (View) mView.findViewById(R.id.card_bottom_going_cancel);

        shousuoya_line.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Pre-fills the input with the stored systolic value, or with empty text when none
                // is stored, so reopening after entering 120 shows 120.
                String defaultValue = mWorkingEvent.content.systolicPressure == null ? "" : mWorkingEvent.content.systolicPressure+"";
                UiHelper.showInputDialog(mContext, "请输入测量值：(mmHg)", 0, defaultValue, new UiHelper.DialogCallback() {
                    @Override
                    public void onDialogDone(Object[] result) {
                        String temp = result[0].toString();
                        // Empty input shows a toast and resets the label to the prompt text, but
                        // keeps any value already stored in the event.
                        if (temp == null || temp.length() == 0) {
                            UiHelper.toast(mContext,"请输入数值");
                            tv_shousuoya.setText("请输入");
                        } else {
                        // Integer.parseInt turns the typed text into the stored value, so "85"
                        // becomes 85; the label shows the text exactly as typed.
                        mWorkingEvent.content.systolicPressure =Integer.parseInt(result[0].toString());
                        tv_shousuoya.setText(result[0].toString());
                        }
                    }
                });
            }
        });

        shuzhangya_line.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same pre-fill rule as the systolic row, applied to diastolicPressure.
                String defaultValue = mWorkingEvent.content.diastolicPressure == null ? "" : mWorkingEvent.content.diastolicPressure+"";
                UiHelper.showInputDialog(mContext, "请输入测量值：(mmHg)", 0, defaultValue, new UiHelper.DialogCallback() {
                    @Override
                    public void onDialogDone(Object[] result) {
                        String temp = result[0].toString();
                        if (temp == null || temp.length() == 0) {
                            UiHelper.toast(mContext,"请输入数值");
                            tv_shuzhangya.setText("请输入");
                        } else {
                        mWorkingEvent.content.diastolicPressure =Integer.parseInt( result[0].toString());
                        tv_shuzhangya.setText(result[0].toString());
                        }
                    }
                });
            }
        });

        heartRate_line.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same flow as the pressure rows, except that the prompt has no unit.
                String defaultValue = mWorkingEvent.content.heartRate == null ? "" : mWorkingEvent.content.heartRate+"";
                UiHelper.showInputDialog(mContext, "请输入测量值：", 0, defaultValue, new UiHelper.DialogCallback() {
                    @Override
                    public void onDialogDone(Object[] result) {
                       String temp = result[0].toString();
                        if (temp == null || temp.length() == 0) {
                            UiHelper.toast(mContext,"请输入数值");
                            tv_heartRate.setText("请输入");
                        } else {
                        mWorkingEvent.content.heartRate =Integer.parseInt(result[0].toString());
                        tv_heartRate.setText(result[0].toString());
                        }
                    }
                });
            }
        });

        doneTime_line.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The picker opens at the previously chosen done time, or at the current time when
                // none is set yet.
                long measureTimeLong = mWorkingEvent.content.getDoneTime() == null ? System.currentTimeMillis()
                : mWorkingEvent.content.getDoneTimeLong();
                UiHelper.showDateTimePickerDialog(mContext, "请选择时间：", measureTimeLong, new UiHelper.DialogCallback() {

                    @Override
                    public void onDialogDone(Object[] result) {
                        // Seconds are fixed at 00 so the string matches the yyyy-MM-dd HH:mm:ss
                        // pattern used by the future check and by setDoneTimeStr.
                        String doneTimeString = String.format("%d-%02d-%02d %02d:%02d:00", (Integer)result[0],(Integer) result[1], (Integer)result[2],(Integer) result[3], (Integer)result[4]);
                        // A future time is rejected with a toast and leaves the event and label
                        // unchanged.
                        if (Utils.isFutureTime("yyyy-MM-dd HH:mm:ss", doneTimeString)) {
                            UiHelper.toast(mContext, "请不要选择未来的时间");
                        } else {
                            mWorkingEvent.content.setDoneTimeStr(doneTimeString);
                            // The due time is copied from the done time, so both hold the same
                            // moment.
                            mWorkingEvent.content.setDueTimeLong(mWorkingEvent.content.getDoneTimeLong());
                        tv_doneTime.setText(mWorkingEvent.content.getDoneTimeDisplay());

                            // Logs the due time just after it was copied from the done time.
                            Log.d("event", "添加血压的计划时间= "+mWorkingEvent.content.getDueTime());
                        }
                    }
                });
            }
        });

        emotion_line.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                UiHelper.showSelectListDialog(mContext, "请选择感受：", R.array.people_feel_chinese, new UiHelper.DialogCallback() {

                    @Override
                    public void onDialogDone(Object[] result) {
                        tv_emotion.setText(result[1].toString());

                        // A fresh Emotion replaces any earlier choice; its status comes from
                        // people_feel at the index picked in the displayed people_feel_chinese
                        // list, so both arrays must keep the same order.
                        Emotion emotion  = new Emotion();
                        String[] feels = mContext.getResources().getStringArray(R.array.people_feel);
                        emotion.status = feels[(Integer)result[0]];
                        mWorkingEvent.content.emotion = emotion;
                    }
                });
            }
        });

        card_save.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // isDone is set before validation, so it is already true while the checks run and
                // stays true if they fail.
                mWorkingEvent.content.isDone = true;
                if (Utils.isEventZionValid(mWorkingEvent)) {
                    // Default the feeling when none was chosen
                    if (mWorkingEvent.content.emotion == null) {
                        // The default status "Fine" is written directly rather than read from the
                        // people_feel array used by the emotion row.
                        Emotion emotion = new Emotion();
                        emotion.status = "Fine";
                        mWorkingEvent.content.emotion = emotion;
                    }
                    // The listener is optional; without one the event is only validated and the
                    // dialog closed.
                    if (null != mSaveListener) {
                        mSaveListener.onSave(mWorkingEvent);
                    }
                    mDialog.cancel();
                } else {
                    UiHelper.toast(mContext, "内容不完整，请您补充完整！");
                }
            }
        });

        card_cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // On cancel nothing is reported to the listener; the dialog from show() is simply
                // closed.
                mDialog.cancel();

            }
        });
    }
}
