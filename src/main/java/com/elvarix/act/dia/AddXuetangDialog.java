/*
 * Builds a full-screen form for recording one measurement as an EventZion of type 21 and hands it
 * to a listener when saved. The constructor inflates and rescales the layout, creates the working
 * event with device and user ids, then wires each row: a ruler sets glycemicIndex, and pickers set
 * the done time, the time-point context and the emotion, each writing straight into the shared
 * mWorkingEvent. show() must be called before the save or cancel buttons are used, because it is
 * the only place mDialog is assigned. Saving goes ahead only if Utils.isEventZionValid accepts the
 * event, and then reports the event along with the chosen time-point index.
 */
package com.elvarix.act.dia;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.act.widget.RulerView;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.db.Emotion;
import com.elvarix.model.db.EventContent;
import com.elvarix.model.db.EventZion;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.RelayoutTool;
import com.elvarix.utils.Utils;

import java.util.Calendar;

public class AddXuetangDialog {
    private Context mContext = null;
    private View mView = null;
    private Dialog mDialog = null;
    private EventZion mWorkingEvent = null;
    private AddXuetangDialog.OnSaveListener mSaveListener = null;
    /**
     * Index chosen in the time-point list; it stays 0 if the user never picks one, and is passed
     * to onSave as the situation.
     */
    private int mTimePointPosition = 0;

    public interface OnSaveListener {
        /**
         * The situation receives the time-point list index, which is 0 when none was picked.
         */
        void onSave(EventZion event, int situation);
    }

    /**
     * The init order matters: initWidgets finds views in the mView built by initView and writes
     * into the event created by initData.
     */
    public AddXuetangDialog(Context context, AddXuetangDialog.OnSaveListener listener) {
        mContext = context;
        mSaveListener = listener;
        initView();
        initData();
        initWidgets();
    }

    /**
     * Each call builds a new dialog around the same view and event and replaces mDialog, so save
     * and cancel close the most recently returned dialog.
     */
    public Dialog show() {
        mDialog = UiHelper.buildFullScreenDialog(mContext, mView);
        return mDialog;
    }

    private void initView() {
        mView = View.inflate(mContext, R.layout.item_card_xuetang_going, null);
        RelayoutTool.relayoutViewHierarchy(mView, ZionApplication.screenWidthScale);
    }

    /**
     * isDone starts false and is set true only once a save passes validation; planId is set to
     * empty text rather than left unset.
     */
    private void initData() {
        mWorkingEvent = new EventZion();
        mWorkingEvent.content = new EventContent();
        mWorkingEvent.type = 21;
        mWorkingEvent.duid = DuidUtil.getDuid();
        mWorkingEvent.uid = Config.getUid();
        mWorkingEvent.content.isDone = false;
        mWorkingEvent.isDeleted = false;
        mWorkingEvent.planId = "";
    }

    private void initWidgets() {

        final TextView tv_plan_time = (TextView) mView.findViewById(R.id.item_card_xuetang_going_duetime);
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so 1 is added (month 0 prints as 01); the header shows the
        // time of construction and is never refreshed.
        String dueTimeString = String.format("%4d-%02d-%02d %02d:%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DATE), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        tv_plan_time.setText(dueTimeString);

        final TextView tv_measure_value = (TextView) mView.findViewById(R.id.item_card_xuetang_going_value);
        final RulerView view_measure_ruler = (RulerView) mView.findViewById(R.id.item_card_xuetang_going_ruler);
        final View line_measure_time = (View) mView.findViewById(R.id.item_card_xuetang_going_donetime_line);
        final TextView tv_measure_time = (TextView) mView.findViewById(R.id.item_card_xuetang_going_donetime);
        final View line_measure_time_point = (View) mView.findViewById(R.id.item_card_xuetang_going_context_line);
        final TextView tv_measure_time_point = (TextView) mView.findViewById(R.id.item_card_xuetang_going_context);

        final View line_feel = (View) mView.findViewById(R.id.item_card_xuetang_going_emotion_line);
        final TextView tv_feel = (TextView) mView.findViewById(R.id.item_card_xuetang_going_emotion);
        final View card_xuetang_save = (View) mView.findViewById(R.id.card_bottom_going_save);
        final View card_xuetang_cancle = (View) mView.findViewById(R.id.card_bottom_going_cancel);

        // The ruler starts at 6.5, but the listener is attached after setValue, so glycemicIndex
        // stays unset until the user moves the ruler.
        view_measure_ruler.setRange(3, 30);
        view_measure_ruler.setValue((float)6.5);
        // Each change is rounded to one decimal: 7.26 becomes 72.6, Math.round gives 73, and
        // dividing by 10.0 gives 7.3; the label shows the stored rounded value.
        view_measure_ruler.setOnValueChangedListener(new RulerView.OnValueChangedListener() {
            @Override
            public void onValueChanged(float value) {
                // Round to one decimal place
                mWorkingEvent.content.glycemicIndex = (float) (Math.round((value) * 10) / 10.0);
                tv_measure_value.setText("" + mWorkingEvent.content.glycemicIndex);
            }
        });

        line_measure_time.setOnClickListener(new View.OnClickListener() {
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
                        // pattern used by both the future check and setDoneTimeStr.
                        String doneTimeString = String.format("%d-%02d-%02d %02d:%02d:00", (Integer)result[0], (Integer)result[1], (Integer)result[2], (Integer)result[3], (Integer)result[4]);
                        // A future time is rejected with a toast and leaves the event and label
                        // unchanged.
                        if (Utils.isFutureTime("yyyy-MM-dd HH:mm:ss", doneTimeString)) {
                            UiHelper.toast(mContext, "不要选择将来的时间");
                        } else {
                            mWorkingEvent.content.setDoneTimeStr(doneTimeString);
                            // The due time is copied from the done time, so both hold the same
                            // moment.
                            mWorkingEvent.content.setDueTimeLong(mWorkingEvent.content.getDoneTimeLong());
                            tv_measure_time.setText(mWorkingEvent.content.getDoneTimeDisplay());
                        }
                    }
                });
            }
        });
        line_measure_time_point.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UiHelper.showSelectListDialog(mContext, "请选择时间点：", R.array.time_contexts_chinese, new UiHelper.DialogCallback() {

                    @Override
                    public void onDialogDone(Object[] result) {
                        // The index comes from the displayed list, and the same index then reads
                        // time_contexts, so both arrays must keep the same order and length.
                        mTimePointPosition = (Integer) result[0];
                        String selectOption = (String) result[1];
                        tv_measure_time_point.setText(selectOption);

                        String[] contexts = mContext.getResources().getStringArray(R.array.time_contexts);
                        mWorkingEvent.content.context = contexts[mTimePointPosition];
                        mWorkingEvent.content.measure_time = mTimePointPosition;
                    }
                });
            }
        });

        line_feel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UiHelper.showSelectListDialog(mContext, "请选择感受：", R.array.people_feel_chinese, new UiHelper.DialogCallback() {

                    @Override
                    public void onDialogDone(Object[] result) {
                        tv_feel.setText(result[1].toString());

                        // A fresh Emotion replaces any earlier choice; its status comes from
                        // people_feel at the index picked in the displayed people_feel_chinese
                        // list.
                        Emotion emotion  = new Emotion();
                        String[] feels = mContext.getResources().getStringArray(R.array.people_feel);
                        emotion.status = feels[(Integer)result[0]];
                        mWorkingEvent.content.emotion = emotion;
                    }
                });
            }
        });

        card_xuetang_save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Validation runs before isDone is set, so a rejected save leaves the event not
                // done and the dialog open for more input.
                if (Utils.isEventZionValid(mWorkingEvent)) {
                    mWorkingEvent.content.isDone = true;
                    if (null != mSaveListener) {
                        mSaveListener.onSave(mWorkingEvent, mTimePointPosition);
                    }
                    // Closes the dialog built by show(), which must already have run for mDialog
                    // to be set.
                    mDialog.cancel();
                } else {
                    UiHelper.toast(mContext, "内容不完整，请您补充完整！");
                }
            }
        });

        card_xuetang_cancle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // On cancel nothing is reported to the listener.
                mDialog.cancel();
            }
        });
    }
}
