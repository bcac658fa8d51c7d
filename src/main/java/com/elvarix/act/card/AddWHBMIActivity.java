/*
 * Screen for entering a height and weight, showing the resulting BMI as the user types and saving
 * it as an event of type 25. On creation it either decodes an event passed as JSON in the intent
 * or builds a new one. It prefills height from the stored user profile and weight from the profile
 * or the event, then shows either a read-only done layout or an editable layout. Text watchers on
 * both fields recompute the BMI on each edit. Saving validates both numbers, writes height to the
 * user profile, stores weight and done time on the event, and hands the event to a shared
 * save-and-upload helper with 0 for add, 1 for update or 2 for delete.
 */
package com.elvarix.act.card;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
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
import com.elvarix.act.widget.pickerview.TimePopupWindow;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.db.DataUploadRecord;
import com.elvarix.model.db.EventContent;
import com.elvarix.model.db.EventZion;
import com.elvarix.net.Net;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.Utils;

import java.sql.SQLException;
import java.util.Calendar;

public class AddWHBMIActivity extends BaseActivity {

    /**
     * Intent extra key whose value is an EventZion serialised as JSON; when it is absent a new
     * event is built instead.
     */
    public static final String TAG_DATA = "data_passing_in";

    private ImageView mBackView;
    private TextView mTimeView;
    private Button mSaveView;
    private Button mPostponeView;
    private Button mUpdateView;
    private Button mDeleteView;
    /**
     * The event being added or edited; only weight and done time are written to it, so a done
     * event's BMI is recomputed from the profile height.
     */
    private EventZion mEvent;
    private Dialog mDialog;
    /**
     * Kept so onDestroy can dismiss a picker that is still open when the activity goes away.
     */
    private TimePopupWindow popup;

    private EditText add_bmi_height = null;//身高体重bmi value
    private EditText add_bmi_weight = null;
    private TextView add_bmi_value = null;

    /**
     * Selected done time in milliseconds since the epoch; initWidgets sets it to now, initData may
     * replace it with the event's time, the picker may change it, and save refuses to run while it
     * is 0.
     */
    private long mDoneTimeLong = 0;
    /**
     * Chooses the read-only layout at start and makes save send 1 (update) instead of 0 (add).
     */
    private boolean isEventDone = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZionApplication.initStatusBar(this);
        setContentView(R.layout.act_add_wh_bmi);

        // Widgets must exist before initData fills them, and initData must run before the status
        // check because it sets isEventDone.
        initWidgets();
        initData();
        if (isEventDone) {
            setDoneStatus();
        } else {
            setEditingStatus();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }

    private void initData() {
        setTime(mDoneTimeLong);
        
        // The profile height is read before any passed event, so a done event is shown with the
        // current profile height rather than one stored with the event.
        float mHeight = Config.getUserInfo().getHeight();
        Log.i("tag", "bmiactivity:userinfo"+Config.getUserInfo()+"height:"+mHeight);
        
        // A positive height is shown as text such as 170.0, whose one decimal digit also makes
        // mHeightWatcher move focus to weight; a negative value falls through both branches.
        if ((int) mHeight == 0) {
        	add_bmi_height.requestFocus();
		}else if (mHeight > 0) {
			add_bmi_height.setText("" + mHeight);
			add_bmi_weight.requestFocus();
		}
        
        // Setting the text fires mTextWatcher, so with a prefilled height the BMI appears at once;
        // a weight of 1 or less is not filled in.
        if (Config.getUserInfo()!= null && Config.getUserInfo().weight > 1) {
			add_bmi_weight.setText(""+Config.getUserInfo().weight);
		}

        String data = getIntent().getStringExtra(TAG_DATA);
        if (data != null) {
            mEvent = new Gson().fromJson(data, EventZion.class);
            isEventDone = mEvent.content.isDone;
            // A done event is shown with its done time, otherwise with its due time; save later
            // writes it back as the done time.
            mDoneTimeLong = isEventDone ? mEvent.content.getDoneTimeLong() : mEvent.content.getDueTimeLong();
            setTime(mDoneTimeLong);
            // A done event must have a past time and positive height and weight, otherwise the
            // screen closes with an error toast. Example: height 170 and weight 65 give 650000 /
            // 170 / 170 = 22.49, shown as 22.5.
            if (isEventDone) {
			float height=mHeight;
			float weight=mEvent.content.weight;
			 if (mDoneTimeLong < System.currentTimeMillis()
                         && height > 0 && weight > 0) {

                     add_bmi_height.setText(String.valueOf(height));
                     add_bmi_weight.setText(String.valueOf(weight));

                     // 10000 is 100 squared, turning a height in centimetres into metres squared.
                     double bmi = 10000 * weight / height / height;

                     String bmiStr = String.format("%.1f", bmi);
                     add_bmi_value.setText(bmiStr);
                 } else {
                     UiHelper.toast(this, "数据传递出错");
                     finish();
                 }
			}
        } else {
            // No event was passed, so a fresh one is built for adding.
            initEvent();
        }
    }

    private void initWidgets() {
        TextView bmi_equation = (TextView) findViewById(R.id.bmi_equation);
        bmi_equation.setText(Html.fromHtml("体质指数（BMI）= 体重 &divide; 身高 &sup2;(m)"));
        
        mBackView = (ImageView) findViewById(R.id.cancel);
        mBackView.setOnClickListener(mOnClickListener);
        mTimeView = (TextView) findViewById(R.id.time);
        mTimeView.setOnClickListener(mOnClickListener);
        // Defaults the done time to now; initData may overwrite it from a passed event.
        mDoneTimeLong = System.currentTimeMillis();

        add_bmi_height = (EditText) findViewById(R.id.add_bmi_height);
        add_bmi_weight = (EditText) findViewById(R.id.add_bmi_weight);
        add_bmi_value = (TextView) findViewById(R.id.add_bmi_value);

        mSaveView = (Button) findViewById(R.id.save);
        mPostponeView = (Button) findViewById(R.id.postpone);
        mUpdateView = (Button) findViewById(R.id.update);
        mDeleteView = (Button) findViewById(R.id.delete);

        mSaveView.setOnClickListener(mOnClickListener);
        mPostponeView.setOnClickListener(mOnClickListener);
        mUpdateView.setOnClickListener(mOnClickListener);
        mDeleteView.setOnClickListener(mOnClickListener);

        // Height reacts after each change so it can also move focus, while weight reacts during
        // the change; both recompute the BMI.
        add_bmi_height.addTextChangedListener(mHeightWatcher);
        add_bmi_weight.addTextChangedListener(mTextWatcher);
    }

    /**
     * Builds a not-yet-done event of type 25 with the uid from Config and the id from DuidUtil,
     * and due and done strings at the start of today; save later overwrites the done time with
     * mDoneTimeLong.
     */
    private void initEvent() {
        mEvent = new EventZion();
        mEvent.content = new EventContent();

        mEvent.isDeleted = false;
        mEvent.planId = "";
        mEvent.type = 25;
        mEvent.content.title = EventZion.getTypeTitle(mEvent.type);
        mEvent.duid = DuidUtil.getDuid();
        mEvent.uid = Config.getUid();

        long time = System.currentTimeMillis();
        mEvent.content.setDoneTimeStr(Utils.LongToString(time) + " 00:00:00");
        mEvent.content.setDueTimeStr(Utils.LongToString(time) + " 00:00:00");
    }

    /**
     * Shows a BMI only when both strings start with a digit, stay below 1000 and parse to positive
     * values; otherwise it returns with the previous BMI text left showing. Example: ".5" or "-1"
     * returns silently, "1200" also shows a toast.
     */
    private void calculateBMIvalue(String heightStr, String weightStr) {
        float height;
        float weight;

        if (heightStr == null ||heightStr.length() == 0 || weightStr ==null || weightStr.length() == 0)
            return;
        if (heightStr.charAt(0)>='0' && heightStr.charAt(0)<='9'
        && weightStr.charAt(0)>='0' && weightStr.charAt(0)<='9') {
            // Height is checked first, so a weight of 1000 or more is only reported once the
            // height is under 1000.
            if (Float.parseFloat(heightStr) >= 1000) {
                UiHelper.toast(AddWHBMIActivity.this, "请输入有效身高");
                return;
            } else {
                if (Float.parseFloat(weightStr) >= 1000) {
                    UiHelper.toast(AddWHBMIActivity.this, "请输入有效体重");
                    return;
                }
            }
            
        } else {
            return;
        }

        height = Float.valueOf(heightStr);
        weight = Float.valueOf(weightStr);

        if (height <= 0 || weight <= 0)
            return;

        double bmi = 10000 * weight / height / height;

        String bmiStr = String.format("%.1f", bmi);
        add_bmi_value.setText(bmiStr);
    }

    /**
     * type goes unchanged to the save-and-upload helper. Every type, delete included, passes the
     * same validation, marks the event done and closes the screen.
     */
    public void save(int type) {
        @SuppressWarnings("unused")
		long time = System.currentTimeMillis();

        String heightStr = add_bmi_height.getText().toString();
        // Rejects empty input, a lone point and values of 1000 or more before the decimal format
        // check below.
        if (heightStr == null || heightStr.length() <= 0 || heightStr.equals(".") || Float.parseFloat(heightStr) >= 1000) {
            UiHelper.toast(this, "请输入有效身高");
            return;
        }
        // Whole numbers skip the pattern; a decimal needs at least two digits before the point,
        // the first non-zero, and exactly one digit after it. Example: 170.5 and 65.0 pass, 65.25
        // and 9.5 are rejected.
        if (heightStr.contains(".") && !heightStr.matches("[1-9]\\d+[.][0-9]")) {
            UiHelper.toast(this, "身高请输入整数或1位小数");
            return;
        }


        String weightStr = add_bmi_weight.getText().toString();
        if (weightStr == null || weightStr.length() <= 0 || weightStr.equals(".") || Float.parseFloat(weightStr) >= 1000) {
            UiHelper.toast(this, "请输入有效体重");
            return;
        }
        if (weightStr.contains(".") && !weightStr.matches("[1-9]\\d+[.][0-9]")) {
            UiHelper.toast(this, "体重请输入整数或1位小数");
            return;
        }

        // Normally non-zero, since initWidgets starts it at now; a passed event carrying a zero
        // time stops here.
        if (mDoneTimeLong == 0) {
            UiHelper.toast(this, "请设置完成时间");
            return;
        }

        // Height is kept on the user profile and uploaded as a profile field, never on the event
        // itself.
        Config.getUserInfo().setHeight(Float.parseFloat(heightStr));
        Net.uploadNonStringInfo(this, 63, Config.getVersion(), DuidUtil.getPid(), Config.getToken(), "height", heightStr, null);
        mEvent.content.weight = Float.parseFloat(weightStr);
        mEvent.content.isDone = true;

        mEvent.content.setDoneTimeLong(mDoneTimeLong);

        DataExchangeUtil.saveAndUploadEventByType(this, mEvent, type);

        // Clears a pending BMI flag and records the moment of this save.
        if(Config.getBmiState()){
          Config.setBmiState(false);
          Config.setNewBmiTimeLong(System.currentTimeMillis());
        }

        setDoneStatus();

        // Result code 300 is returned to the calling screen whenever a save of any type completes.
        setResult(300);

        finish();
    }

    /**
     * Records the event's ids, type and add/update/delete code through createOrUpdate on the
     * upload record table; a database error is only printed.
     */
    private void putEventToDataUploadRecordCenter(EventZion event, int type) {
        DataUploadRecord up = new DataUploadRecord();
        up.duid = event.duid;
        up.uid = event.uid;
        up.type = event.type;
        up.doType = type;
        try {
            Config.getDatabaseHelper(this).getDataUploadRecordDao().createOrUpdate(up);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same year-month-day hour:minute pattern that the picker writes and the future-time
     * check parses.
     */
    public void setTime(long time) {
        String timeStr = Utils.formatTime("yyyy年MM月dd日 HH:mm", time);
        mTimeView.setText(timeStr);
    }

    private void setCurrentTime() {
        // The picker opens on the event's stored done time, which can differ from mDoneTimeLong
        // until a save.
        popup = UiHelper.showDateTimePickerLikeIos(this, mTimeView, mEvent.content.getDoneTimeLong(),
                new UiHelper.DialogCallback() {
                    @Override
                    public void onDialogDone(Object[] result) {
                        // result holds year, month counted from 1, day, hour and minute as
                        // Integers.
                        String time = String.format("%04d年%02d月%02d日 %02d:%02d",
                                result[0], result[1], result[2], result[3],
                                result[4]);
                        // Starts from now, so seconds and milliseconds keep their current values
                        // while the picked fields replace the rest.
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.YEAR, (Integer) result[0]);
                        // Calendar months start at 0, so a picked month of 3 is stored as 2.
                        calendar.set(Calendar.MONTH,
                                (Integer) result[1] - 1);
                        calendar.set(Calendar.DAY_OF_MONTH,
                                (Integer) result[2]);
                        calendar.set(Calendar.HOUR_OF_DAY,
                                (Integer) result[3]);
                        calendar.set(Calendar.MINUTE,
                                (Integer) result[4]);

                        // The check works on the minute-level string; a future pick only warns and
                        // keeps the previous time.
                        if(!Utils.isFutureTime("yyyy年MM月dd日 HH:mm", time)){
                            mDoneTimeLong = calendar.getTimeInMillis();
                            mTimeView.setText(time);
                        }
                        else{
                            UiHelper.toast(AddWHBMIActivity.this, "不要选择将来的时间");
                        }
                    }
                });
    }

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
                    // 1: update an existing record, 0: add a new one
                    if (isEventDone)
                        save(1);
                    else
                        save(0);
                    break;
                // Postpone, like cancel, closes without saving.
                case R.id.postpone:
                    finish();
                    break;
                // Unlocks the fields; isEventDone stays true, so the next save is an update.
                case R.id.update:
                    setEditingStatus();
                    break;
                case R.id.delete:
                    // If save's validation fails the delete is dropped with a toast, yet the
                    // dialog still closes and the screen stays open.
                    mDialog = UiHelper.showDeleteDialog(AddWHBMIActivity.this, "确定要删除本条记录吗？", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 2: delete the record
                            save(2);
                            mDialog.dismiss();
                        }
                    });
                    break;
            }
        }
    };

    private TextWatcher mHeightWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The focus jump and limit check use the untrimmed text, while the BMI uses trimmed
            // text.
            String str = s.toString();
            calculateBMIvalue(str.trim(), add_bmi_weight.getText().toString().trim());
               //若身高输入1位小数，自动跳转至体重输入框       
            if(str.contains(".") && (str.substring(str.indexOf(".")+1).length()==1)){
                add_bmi_weight.requestFocus();               
            }else if (!TextUtils.isEmpty(str)&&!str.equals(".")&&Float.parseFloat(str)>=1000) {
                UiHelper.toast(AddWHBMIActivity.this, "请输入合理的身高！");                  
            }
            
        }
    };

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs during the change, where s already holds the new weight text.
            calculateBMIvalue(add_bmi_height.getText().toString().trim(), s.toString().trim());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Read-only layout for a saved record: inputs and time locked, update and delete offered.
     */
    private void setDoneStatus() {
        mTimeView.setEnabled(false);
        add_bmi_height.setEnabled(false);
        add_bmi_weight.setEnabled(false);

        mSaveView.setVisibility(View.GONE);
        mPostponeView.setVisibility(View.GONE);

        mUpdateView.setVisibility(View.VISIBLE);
        mDeleteView.setVisibility(View.VISIBLE);
    }

    /**
     * Editable layout: inputs and time unlocked, save and postpone offered.
     */
    private void setEditingStatus() {
        mTimeView.setEnabled(true);
        add_bmi_height.setEnabled(true);
        add_bmi_weight.setEnabled(true);

        mSaveView.setVisibility(View.VISIBLE);
        mPostponeView.setVisibility(View.VISIBLE);

        mUpdateView.setVisibility(View.GONE);
        mDeleteView.setVisibility(View.GONE);

    }
}
