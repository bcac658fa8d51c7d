/*
 * Builds a full-screen form for recording a weight measurement as an ExamineReport of type 25
 * tagged "Weight", and hands the finished report to an OnSaveListener. The constructor warns if
 * the user's stored height is missing, then inflates and rescales the layout, fills the report's
 * fixed fields and wires the click handlers. show() must run before the save or cancel buttons are
 * used, because both cancel mDialog. The handlers share mExamineReport: the weight handler writes
 * content.data and the date handler writes content.examine_time. The height handler updates the
 * stored user height and recomputes the BMI label from whatever weight is already in content.data.
 */
package com.elvarix.act.dia;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.interface_model.ExamineReport;
import com.elvarix.model.interface_model.ExamineReportContent;
import com.elvarix.net.Net;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.RelayoutTool;
import com.elvarix.utils.TimeUtil;
import com.elvarix.utils.Utils;

import java.util.Calendar;

public class AddHeightWeightDialog {
    private Context mContext = null;
    private View mView = null;
    private Dialog mDialog = null;
    /**
     * The report being built; created in initData, changed in place by the row handlers, then
     * passed as it is to the listener on save.
     */
    private ExamineReport mExamineReport = null;
    /**
     * May be null; the save handler checks it before calling.
     */
    private OnSaveListener mSaveListener = null;

    /**
     * Order matters: initWidgets reads mView and mExamineReport, so initView and initData must run
     * first. The height check only warns and never stops the form from being built.
     */
    public AddHeightWeightDialog(Context context, OnSaveListener listener) {
        this.mContext = context;
        this.mSaveListener = listener;
        testIsHeightSet();
        initView();
        initData();
        initWidgets();
    }

    private void testIsHeightSet() {
        // A null height and a height of 0.0 both count as unset.
        if (Config.getUserInfo().height == null || Config.getUserInfo().height == 0.0f) {
            UiHelper.toast(this.mContext, "为了便于医生计算您的BMI指数，请您在“我->基本信息”中先输入身高");
        }
    }

    /**
     * Each call builds a new dialog around the same mView and keeps only the latest one in
     * mDialog, which the save and cancel handlers close.
     */
    public Dialog show() {
        this.mDialog = UiHelper.buildFullScreenDialog(this.mContext, this.mView);
        return this.mDialog;
    }

    /**
     * Returns the pid set once in initData, so it stays the same for the life of this object.
     */
    public String getReportPid() {
        return this.mExamineReport.pid;
    }

    private void initView() {
        this.mView = View.inflate(this.mContext, R.layout.item_card_tixing_going, null);
        RelayoutTool.relayoutViewHierarchy(this.mView, ZionApplication.screenWidthScale);
    }

    private void initData() {
        this.mExamineReport = new ExamineReport();
        this.mExamineReport.type = 25;
        this.mExamineReport.version = Config.getVersion();
        this.mExamineReport.pid = DuidUtil.getPid();
        this.mExamineReport.token = Config.getToken();
        this.mExamineReport.content = new ExamineReportContent();
        this.mExamineReport.content.uid = Config.getUid();
        this.mExamineReport.content.tag = "Weight";
        // Left null so the date picker opens at the current time until a date has been chosen.
        this.mExamineReport.content.examine_time = null;
        this.mExamineReport.content.unique_identifier = DuidUtil.getDuid();
    }

    private void initWidgets() {
        TextView item_card_tixing_going_duetime = (TextView) this.mView.findViewById(R.id.item_card_tixing_going_duetime);
        Calendar c = Calendar.getInstance();
        // Calendar fields 1, 2, 5, 11 and 12 are YEAR, MONTH, DAY_OF_MONTH, HOUR_OF_DAY and
        // MINUTE. MONTH is zero-based, hence the +1, so 9:05 on 7 March shows as "-03-07 09:05"
        // after the year.
        item_card_tixing_going_duetime.setText(String.format("%4d-%02d-%02d %02d:%02d", new Object[]{Integer.valueOf(c.get(1)), Integer.valueOf(c.get(2) + 1), Integer.valueOf(c.get(5)), Integer.valueOf(c.get(11)), Integer.valueOf(c.get(12))}));
        final View item_card_tixing_going_height_line = this.mView.findViewById(R.id.item_card_tixing_going_height_line);
        final TextView item_card_tixing_going_height = (TextView) this.mView.findViewById(R.id.item_card_tixing_going_height);
        View item_card_tixing_going_weight_line = this.mView.findViewById(R.id.item_card_tixing_going_weight_line);
        final TextView item_card_tixing_going_weight = (TextView) this.mView.findViewById(R.id.item_card_tixing_going_weight);
        this.mView.findViewById(R.id.item_card_tixing_going_bmi_line);
        final TextView item_card_tixing_going_bmi = (TextView) this.mView.findViewById(R.id.item_card_tixing_going_bmi);
        View item_card_tixing_going_date_line = this.mView.findViewById(R.id.item_card_tixing_going_date_line);
        final TextView item_card_tixing_going_date = (TextView) this.mView.findViewById(R.id.item_card_tixing_going_date);
        View card_save = this.mView.findViewById(R.id.card_bottom_going_save);
        View card_cancel = this.mView.findViewById(R.id.card_bottom_going_cancel);
        item_card_tixing_going_height.setText("" + Config.getUserInfo().getHeightString());
        item_card_tixing_going_height_line.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String extra;
                // Prefills the input with the stored height, or with an empty string when the
                // height is null or zero.
                if (Config.getUserInfo().getHeight() == null || Config.getUserInfo().getHeight().floatValue() == 0.0f) {
                    extra = "";
                } else {
                    extra = Config.getUserInfo().getHeight().toString();
                }
                UiHelper.showInputDialog(AddHeightWeightDialog.this.mContext, "请输入身高(cm)：",  0, extra, new UiHelper.DialogCallback() {
                    public void onDialogDone(Object[] results) {
                        // Only a non-empty positive number is accepted; anything else falls
                        // through to the toast and leaves the stored height unchanged.
                        if (results[0].toString().length() > 0 && Float.parseFloat(results[0].toString()) > 0.0f) {
                            Config.getUserInfo().setHeight(Float.parseFloat(results[0].toString()));
                            item_card_tixing_going_height.setText(results[0].toString());
                            // The new height is stored on the local user info and uploaded under
                            // the key "height".
                            Net.uploadNonStringInfo(AddHeightWeightDialog.this.mContext,  63, Config.getVersion(), DuidUtil.getPid(), Config.getToken(), "height", results[0].toString(), null);
                            // BMI is refreshed only when a weight has already been entered. The
                            // height is cut to an int, so 172.6 cm is passed as 172.
                            if (AddHeightWeightDialog.this.mExamineReport.content.data != null) {
                                item_card_tixing_going_bmi.setText(Utils.calBMI(Float.parseFloat(AddHeightWeightDialog.this.mExamineReport.content.data), Config.getUserInfo().getHeight().intValue()) + "");
                                return;
                            }
                            return;
                        }
                        UiHelper.toast(AddHeightWeightDialog.this.mContext, "请输入大于0的整数");
                    }
                });
            }
        });
        item_card_tixing_going_weight_line.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String str;
                // Prefills the input with the weight already stored in the report, if there is
                // one.
                if (AddHeightWeightDialog.this.mExamineReport.content.data == null) {
                    str = "";
                } else {
                    str = AddHeightWeightDialog.this.mExamineReport.content.data;
                }
                UiHelper.showInputDialog(AddHeightWeightDialog.this.mContext, "请输入测量值：",  1, str, new UiHelper.DialogCallback() {
                    public void onDialogDone(Object[] results) {
                        item_card_tixing_going_weight.setText(results[0].toString());
                        String value = results[0].toString();
                        // An empty entry resets the label to the tap-to-enter placeholder and
                        // leaves content.data unchanged.
                        if (value == null || value.length() == 0) {
                            UiHelper.toast(AddHeightWeightDialog.this.mContext, "请输入数值");
                            item_card_tixing_going_weight.setText("点击输入");
                            return;
                        }
                        // The raw text is stored as the report value. BMI needs a non-zero height;
                        // without one, a toast asks for it and the BMI label keeps its old text.
                        AddHeightWeightDialog.this.mExamineReport.content.data = value;
                        item_card_tixing_going_weight.setText(results[0].toString());
                        if (Config.getUserInfo().getHeight() == null || Config.getUserInfo().getHeight().floatValue() == 0.0f) {
                            UiHelper.toast(AddHeightWeightDialog.this.mContext, "为了便于医生计算您的BMI指数，请您输入身高");
                            return;
                        }
                        item_card_tixing_going_bmi.setText(Utils.calBMI(Float.parseFloat(results[0].toString()), Config.getUserInfo().getHeight().intValue()) + "");
                    }
                });
            }
        });
        item_card_tixing_going_date_line.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The picker opens at the stored examine date, parsed back from its string, or at
                // the current time while none is set.
                UiHelper.showDatePickerWheelDialog(AddHeightWeightDialog.this.mContext, "请选择时间：", AddHeightWeightDialog.this.mExamineReport.content.examine_time == null ? System.currentTimeMillis() : TimeUtil.StringYMDToLong(AddHeightWeightDialog.this.mExamineReport.content.examine_time), new UiHelper.DialogCallback() {
                    public void onDialogDone(Object[] results) {
                        // The date is checked as yyyy-MM-dd with a zero-padded month and day, so
                        // month 3 day 7 becomes "-03-07". A future date is rejected and nothing is
                        // stored.
                        if (Utils.isYMDFutureTime(String.format("%d-%02d-%02d", new Object[]{(Integer) results[0], (Integer) results[1], (Integer) results[2]}))) {
                            UiHelper.toast(AddHeightWeightDialog.this.mContext, "不要选择将来的时间");
                            return;
                        }
                        AddHeightWeightDialog.this.mExamineReport.content.examine_time = String.format("%d-%02d-%02d", new Object[]{(Integer) results[0], (Integer) results[1], results[2]});
                        // The label shows the same date unpadded, with Chinese year, month and day
                        // markers, so month 3 day 7 reads 3月7日.
                        item_card_tixing_going_date.setText(results[0] + "年" + ((Integer) results[1]).intValue() + "月" + results[2] + "日");
                    }
                });
            }
        });
        card_save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only a report accepted by Utils.isExamineReportValid is handed on and closes the
                // dialog; otherwise a toast asks for the missing content and the form stays open.
                if (Utils.isExamineReportValid(AddHeightWeightDialog.this.mExamineReport)) {
                    if (AddHeightWeightDialog.this.mSaveListener != null) {
                        AddHeightWeightDialog.this.mSaveListener.onSave(AddHeightWeightDialog.this.mExamineReport);
                    }
                    AddHeightWeightDialog.this.mDialog.cancel();
                    return;
                }
                UiHelper.toast(AddHeightWeightDialog.this.mContext, "内容不完整，请您补充完整！");
            }
        });
        card_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AddHeightWeightDialog.this.mDialog.cancel();
            }
        });
    }

    public interface OnSaveListener {
        void onSave(ExamineReport examineReport);
    }
}
