/*
 * Builds a full-screen form for logging medicine taken as an EventZion. The user picks medicines
 * from the local database, adjusts each dose in steps of 0.5 and sets the time taken. initData
 * loads the medicine names for the dialog's type and prepares a not-done event stamped with the
 * current time; initWidgets wires the picker, list, time and save handlers, which all change that
 * event. The selected doses live in medicineDoses, which the list adapter shows and the event's
 * content.medicine points to, so edits in the list reach the saved event directly. On a valid save
 * the event is marked done and passed to OnSaveListener.
 */
package com.elvarix.act.dia;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.db.Emotion;
import com.elvarix.model.db.EventContent;
import com.elvarix.model.db.EventZion;
import com.elvarix.model.db.Medicine;
import com.elvarix.model.db.MedicineDose;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.RelayoutTool;
import com.elvarix.utils.Utils;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class AddMedicineDialog {
    /**
     * The row that opens the time picker and the label that shows the chosen done time.
     */
    View mDoneTimeLineView;
    TextView mDoneTimeView;
    private ListView mMDListView;
    private Context mContext = null;
    private View mView = null;
    private Dialog mDialog = null;
    private EventZion mWorkingEvent = null;
    private OnSaveListener mSaveListener = null;
    /**
     * Event type; 31 selects medicine type 1 from the database, and any other value selects type
     * 2.
     */
    private int type;
    /**
     * medicineList holds the queried rows and medicines holds their names in the same order for
     * the multiple-choice dialog. medicineDoses holds the current selection shown in the list.
     */
    private List<Medicine> medicineList = new LinkedList();
    private List<String> medicines = new LinkedList();
    private List<MedicineDose> medicineDoses = new LinkedList();
    /**
     * Adapter over medicineDoses; each row shows one dose and edits it in place through the
     * captured md.
     */
    BaseAdapter mMDAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return medicineDoses.size();
        }

        @Override
        public Object getItem(int position) {
            return medicineDoses.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final MedicineDose md = medicineDoses.get(position);
            // A row is inflated and rescaled only when no recycled view is offered; recycled rows
            // are rebound below.
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.item_list_medicine_dose, null);
                RelayoutTool.relayoutViewHierarchy(convertView, ZionApplication.screenWidthScale);
            }
            // A dose with no taken amount starts at its prescribed amount.
            if (md.amountTaken == null) {
                md.amountTaken = md.amount;
            }
            TextView mNameView = (TextView) convertView.findViewById(R.id.item_list_medicine_dose_med_name);
            final EditText mAmountTakenView = (EditText) convertView.findViewById(R.id.item_list_medicine_dose_edit);
            View mSubView = convertView.findViewById(R.id.item_list_medicine_dose_sub);
            View mAddView = convertView.findViewById(R.id.item_list_medicine_dose_add);
            mNameView.setText(md.name);
            // A typed amount goes into the dose shown now.
            UiHelper.watchTypedNumber(mAmountTakenView, new UiHelper.DialogCallback() {
                public void onDialogDone(Object[] result) {
                    md.amountTaken = (Float) result[0];
                }
            });
            mAmountTakenView.setText("" + md.amountTaken);
            ((TextView) convertView.findViewById(R.id.item_list_medicine_dose_med_unit)).setText(Medicine.getUnit(type));
            mSubView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Subtracting only from 0.5 upward keeps the amount from going negative. 1.0
                    // steps to 0.5, then 0.0, and stays there, while 0.3 is left as it is.
                    if (md.amountTaken >= 0.5F) {
                        md.amountTaken = md.amountTaken - 0.5F;
                    }
                    mAmountTakenView.setText("" + md.amountTaken);
                }
            });
            mAddView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // There is no upper limit; each tap adds 0.5.
                    md.amountTaken = md.amountTaken + 0.5F;
                    mAmountTakenView.setText("" + md.amountTaken);
                }
            });
            return convertView;
        }
    };

    public interface OnSaveListener {
        void onSave(EventZion eventZion);
    }

    /**
     * mSaveListener is assigned after initWidgets. This works because the save handler reads the
     * field only when clicked.
     */
    public AddMedicineDialog(Context context, int type, OnSaveListener listener) {
        this.mContext = context;
        this.type = type;
        initView();
        initData();
        initWidgets();
        this.mSaveListener = listener;
    }

    /**
     * Defaults the type to 1, which initData maps to medicine type 2.
     */
    public AddMedicineDialog(Context context, OnSaveListener listener) {
        this.mContext = context;
        this.type = 1;
        initView();
        initData();
        initWidgets();
        this.mSaveListener = listener;
    }

    public Dialog show() {
        this.mDialog = UiHelper.buildFullScreenDialog(this.mContext, this.mView);
        return this.mDialog;
    }

    private void initView() {
        this.mView = View.inflate(this.mContext, R.layout.item_card_fuyao_going, null);
        RelayoutTool.relayoutViewHierarchy(this.mView, ZionApplication.screenWidthScale);
    }

    private void initData() {
        int t;
        // Only 31 maps to medicine type 1. For example, the default type 1, like any other value,
        // queries type 2.
        switch (this.type) {
            case 31:
                t = 1;
                break;
            default:
                t = 2;
                break;
        }
        // queryForEq filters the Medicine table on its "type" column. On SQLException the trace is
        // printed and both lists stay empty, so the picker offers no names.
        try {
            this.medicineList = Config.getDatabaseHelper(this.mContext).getMedicineDao().queryForEq("type", Integer.valueOf(t));
            Log.d("event", "药品个数 " + this.medicineList.size());
            for (Medicine medicine : this.medicineList) {
                this.medicines.add(medicine.name);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        Log.d("event", "药品个数" + this.medicines.size());
        this.mWorkingEvent = new EventZion();
        this.mWorkingEvent.content = new EventContent();
        this.mWorkingEvent.type = this.type;
        this.mWorkingEvent.duid = DuidUtil.getDuid();
        this.mWorkingEvent.uid = Config.getUid();
        // The event starts not done, with both done and due time set to now; save sets isDone to
        // true only after validation.
        this.mWorkingEvent.content.isDone = false;
        this.mWorkingEvent.content.setDoneTimeLong(System.currentTimeMillis());
        this.mWorkingEvent.content.setDueTimeLong(System.currentTimeMillis());
        this.mWorkingEvent.isDeleted = false;
        this.mWorkingEvent.planId = "";
    }

    private void initWidgets() {
        TextView item_card_tixing_going_duetime = (TextView) this.mView.findViewById(R.id.item_card_fuyao_going_duetime);
        Calendar c = Calendar.getInstance();
        // The header and the done-time label both use this one Calendar snapshot. Calendar MONTH
        // is zero-based, hence the +1.
        item_card_tixing_going_duetime.setText(String.format("%4d-%02d-%02d %02d:%02d", new Object[]{Integer.valueOf(c.get(1)), Integer.valueOf(c.get(2) + 1), Integer.valueOf(c.get(5)), Integer.valueOf(c.get(11)), Integer.valueOf(c.get(12))}));
        View mAddView = this.mView.findViewById(R.id.item_card_fuyao_going_add_line);
        mAddView.setVisibility(View.VISIBLE);
        this.mMDListView = (ListView) this.mView.findViewById(R.id.item_card_fuyao_going_list);
        this.mMDListView.setAdapter(this.mMDAdapter);
        this.mDoneTimeLineView = this.mView.findViewById(R.id.item_card_fuyao_going_time_line);
        this.mDoneTimeView = (TextView) this.mView.findViewById(R.id.item_card_fuyao_going_time);
        this.mDoneTimeView.setText(String.format("%4d-%02d-%02d %02d:%02d", new Object[]{Integer.valueOf(c.get(1)), Integer.valueOf(c.get(2) + 1), Integer.valueOf(c.get(5)), Integer.valueOf(c.get(11)), Integer.valueOf(c.get(12))}));
        mAddView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d("plan", "选择药品");
                UiHelper.showMultipleCheckDialog(AddMedicineDialog.this.mContext, "请选择", AddMedicineDialog.this.medicines, new UiHelper.DialogCallback() {
                    public void onDialogDone(Object[] results) {
                        Log.d("plan", "点击确定");
                        // Each confirm replaces the whole selection. Earlier doses, and any
                        // amounts adjusted for them, are dropped, and every chosen name in
                        // results[1] gets a fresh dose of 1.0.
                        AddMedicineDialog.this.medicineDoses.clear();
                        int[] checked = (int[]) results[0];
                        String[] selectOptions = (String[]) results[1];
                        for (int i = 0; i < selectOptions.length; i++) {
                            MedicineDose md = new MedicineDose();
                            md.name = selectOptions[i];
                            md.amount = 1.0f;
                            md.amountTaken = md.amount;
                            AddMedicineDialog.this.medicineDoses.add(md);
                        }
                        // The event holds the same list rather than a copy, so later edits in the
                        // adapter are saved with it; the adapter is then told to redraw.
                        AddMedicineDialog.this.mWorkingEvent.content.medicine = AddMedicineDialog.this.medicineDoses;
                        ((BaseAdapter) AddMedicineDialog.this.mMDListView.getAdapter()).notifyDataSetChanged();
                    }
                });
            }
        });
        this.mDoneTimeLineView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                long l;
                // The picker opens at the stored done time, or at now if none is set.
                if (AddMedicineDialog.this.mWorkingEvent.content.getDoneTime() == null) {
                    l = System.currentTimeMillis();
                } else {
                    l = AddMedicineDialog.this.mWorkingEvent.content.getDoneTimeLong().longValue();
                }
                UiHelper.showDateTimePickerDialog(AddMedicineDialog.this.mContext, "请选择时间：", l, new UiHelper.DialogCallback() {
                    public void onDialogDone(Object[] results) {
                        // The picked fields are formatted as yyyy-MM-dd HH:mm:00 with zero
                        // padding, so month 3, day 7 at 9:05 becomes "-03-07 09:05:00". A future
                        // moment is rejected and nothing changes.
                        if (Utils.isFutureTime("yyyy-MM-dd HH:mm:ss", String.format("%d-%02d-%02d %02d:%02d:00", new Object[]{(Integer) results[0], (Integer) results[1], (Integer) results[2], (Integer) results[3], (Integer) results[4]}))) {
                            UiHelper.toast(AddMedicineDialog.this.mContext, "不要选择将来的时间");
                            return;
                        }
                        AddMedicineDialog.this.mWorkingEvent.content.setDoneTimeStr(String.format("%d-%02d-%02d %02d:%02d:00", new Object[]{(Integer) results[0], (Integer) results[1], (Integer) results[2], (Integer) results[3], (Integer) results[4]}));
                        AddMedicineDialog.this.mDoneTimeView.setText(AddMedicineDialog.this.mWorkingEvent.content.getDoneTimeDisplay());
                        // Due time is copied from the new done time so the two stay equal, as they
                        // were when the event was created.
                        AddMedicineDialog.this.mWorkingEvent.content.setDueTimeLong(AddMedicineDialog.this.mWorkingEvent.content.getDoneTimeLong());
                    }
                });
            }
        });
        View card_save = this.mView.findViewById(R.id.card_bottom_going_save);
        View card_cancel = this.mView.findViewById(R.id.card_bottom_going_cancel);
        card_save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d("event", "保存事件=" + new Gson().toJson(AddMedicineDialog.this.mWorkingEvent));
                // The emotion is set to "Fine" on every save attempt, before validation, so it is
                // present even when the event is rejected.
                Emotion e = new Emotion();
                e.status = "Fine";
                AddMedicineDialog.this.mWorkingEvent.content.emotion = e;
                // Only when Utils.isEventZionValid accepts the event is it marked done, handed to
                // the listener and the dialog closed. Otherwise a toast asks the user to complete
                // the form and the dialog stays open.
                if (Utils.isEventZionValid(AddMedicineDialog.this.mWorkingEvent)) {
                    AddMedicineDialog.this.mWorkingEvent.content.isDone = true;
                    if (AddMedicineDialog.this.mSaveListener != null) {
                        AddMedicineDialog.this.mSaveListener.onSave(AddMedicineDialog.this.mWorkingEvent);
                    }
                    AddMedicineDialog.this.mDialog.cancel();
                    return;
                }
                UiHelper.toast(AddMedicineDialog.this.mContext, "内容不完整，请您补充完整！");
            }
        });
        card_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AddMedicineDialog.this.mDialog.cancel();
            }
        });
    }
}
