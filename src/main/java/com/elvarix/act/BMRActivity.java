/*
 * Lets the user view and edit the profile values behind a basal metabolism estimate: sex,
 * birthday, height, weight and an activity level picked from six check boxes. Stored values from
 * Config.getUserInfo() fill the widgets before any listener is attached, so restoring them sends
 * nothing. Each later edit goes through uploadData, which updates the cached user info, saves it
 * and sends only the changed key to the server. Weight is handled differently: uploadWeight
 * records it as a dated event in the local database and queues it for upload. Leaving the screen
 * requests a fresh EER value before finishing.
 */
package com.elvarix.act;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.act.widget.pickerview.TimePopupWindow;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.db.DataUploadRecord;
import com.elvarix.model.db.EventContent;
import com.elvarix.model.db.EventZion;
import com.elvarix.net.Net;
import com.elvarix.utils.AlarmUtil;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.KnowledgeUtil;
import com.elvarix.utils.TimeUtil;
import com.elvarix.utils.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BMRActivity extends BaseActivity {
    public static final String isEditPersonInfo_tag="isEditPersonInfo";

    private RadioGroup mSexGroupView;
    private TextView mBirthdayView;
    private EditText mHeightView;
    private EditText mWeightView;
    
    /**
     * Index i pairs mPalViewIDs[i] with Pal_Values[i], which becomes that box's tag and the
     * pal_level value sent on upload, so both arrays must keep the same length and order.
     */
    private int[] mPalViewIDs = new int [] {R.id.bmr_pal_0, R.id.bmr_pal_1, R.id.bmr_pal_2, R.id.bmr_pal_3, R.id.bmr_pal_4,R.id.bmr_pal_5};
    private CheckBox []  mPalViews = new CheckBox[mPalViewIDs.length];
    private final String []Pal_Values = new String []{"PAL_0","PAL_1","PAL_2","PAL_3","PAL_4","PAL_5"};
    
	private TimePopupWindow popup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        ZionApplication.initStatusBar(this);
		ZionApplication.addActivity(this);
        
        setContentView(R.layout.act_bmr);
        initHeader();
        initWidgets();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the date picker if it is still open, so its window does not outlive the destroyed
        // activity.
        if(popup!=null && popup.isShowing()){
        	popup.dismiss();
        }
    }

    private void initHeader() {
        setHeaderTitle("什么是基础代谢");
        showLeftButton("返回", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

    }

    private void initWidgets() {
    	Log.d("newmeal", "个人信息 = " + new Gson().toJson(Config.getUserInfo()));
    	
        // 性别
        mSexGroupView = (RadioGroup) findViewById(R.id.bmr_sex_group);
        mSexGroupView.setTag("sex");
        
        if(Config.getUserInfo() != null && Config.getUserInfo().sex != null){
            // Checking a button before the listener below exists restores the stored sex without
            // an upload; with no stored sex, neither button is checked.
            if (!Config.getUserInfo().isFemale()) {
            	((RadioButton)findViewById(R.id.bmr_sex_male)).setChecked(true);
            }else if (Config.getUserInfo().isFemale()) {
            	((RadioButton)findViewById(R.id.bmr_sex_female)).setChecked(true);
    		}
        }

        mSexGroupView.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
            	// Male maps to 1; the female button maps to 0.
            	int sex = (group.getCheckedRadioButtonId() == R.id.bmr_sex_male) ? 1 : 0;
                uploadData((String) mSexGroupView.getTag(), sex);
            }
        });

        // 出生日期
        mBirthdayView = (TextView) findViewById(R.id.bmr_birthday);
        if (Config.getUserInfo() != null && Config.getUserInfo().birthday != null) {
        	mBirthdayView.setText(Config.getUserInfo().birthday);
        }
        mBirthdayView.setOnClickListener(mClickListener);

        // 身高
        mHeightView = (EditText) findViewById(R.id.bmr_height);
        if(Config.getUserInfo() != null && Config.getUserInfo().height != null){
        	 // Shown without decimals, e.g. 172.6 appears as 173.
        	 mHeightView.setText(String.format("%.0f", Config.getUserInfo().height));
        }
        mHeightView.setTag("height");
        
        // 体重
        mWeightView = (EditText) findViewById(R.id.bmr_weight);
        // The weight is rounded the same way, e.g. 65.6 shows as 66. Because the focus listener
        // uploads whatever the field holds, leaving the field untouched still records 66 as a new
        // weight event.
        mWeightView.setText(String.format("%.0f", KnowledgeUtil.getWeight()));
        
        mHeightView.setOnFocusChangeListener(mOnFocusChangeListener);
        mWeightView.setOnFocusChangeListener(mOnFocusChangeListener);
        
        // 运动量
        for(int i=0; i < mPalViewIDs.length; i++){
        	mPalViews[i] = (CheckBox) findViewById(mPalViewIDs[i]);
        	mPalViews[i].setTag(Pal_Values[i]);
        	
        	 if(Config.getUserInfo() != null && Config.getUserInfo().pal_level != null){
        		 // Matching is case-insensitive and happens before the listener is attached, so
        		 // the restored level is not uploaded again.
        		 if(Pal_Values[i].equalsIgnoreCase(Config.getUserInfo().pal_level)){
        			 mPalViews[i].setChecked(true);
        		 }	 
        	 }
             mPalViews[i].setOnCheckedChangeListener(mCheckedChangeListener);
        }
        
    }

	private void setPeopleBirthday() {
		// The picker opens at the stored birthday if there is one, otherwise at the current time.
		long defalutBirthday = System.currentTimeMillis();
		
		if(Config.getUserInfo() != null  && Config.getUserInfo().birthday != null ){
			defalutBirthday = TimeUtil.StringYMDToLong(Config.getUserInfo().birthday);
		}
		
		popup = UiHelper.showDatePickerLikeIos(this, mBirthdayView, defalutBirthday, new UiHelper.DialogCallback() {
			@Override
			public void onDialogDone(Object[] values) {
				// values holds year, month and day as Integers. A future date only shows a toast
				// and leaves the stored birthday unchanged.
				if (Utils.isFutureDate((Integer) values[0],
						(Integer) values[1], (Integer) values[2])) {
					UiHelper.toast(BMRActivity.this, "请选择过去的日期作为生日");
				} else {
					// Month and day are zero-padded, e.g. 1990, 3, 7 becomes 1990-03-07.
					String birthday = String.format("%4d-%02d-%02d",
							(Integer) values[0], (Integer) values[1],
							(Integer) values[2]);
					mBirthdayView.setText(birthday);
					uploadData("birthday", birthday);
				}
			}
		});
	}

    /**
     * Saves the weight as a completed event whose done and due times are both local midnight
     * today. For example, 65.5 entered at 15:30 gets today 00:00:00.000. It then marks the event
     * for upload and starts the upload service.
     */
    private void uploadWeight(float weight) {
    	Log.d("people", "weight = " + weight);
    	
    	// 保存到本地数据库
		EventZion event = new EventZion();
		event.duid = DuidUtil.getDuid();
		event.eType = 1;
		event.isDeleted = false;
		event.type = 25;
		event.planId = "";
		event.uid = Config.getUid();
		EventContent content = new EventContent();
		content.weight = weight;
		content.isDone = true;
		
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		content.setDoneTimeLong(cal.getTimeInMillis());
		content.setDueTimeLong(cal.getTimeInMillis());
		
		event.content = content;

		AlarmUtil.saveEventToDB(event, this);
		Config.notifyEventsChanged();
		
		// The upload record copies the event's duid, uid and type. A SQLException is only printed,
		// and the upload service is started anyway.
		DataUploadRecord up = new DataUploadRecord();
		up.duid = event.duid;
		up.uid = event.uid;
		up.type = event.type;
		try {
			Config.getDatabaseHelper(this).getDataUploadRecordDao().createOrUpdate(up);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		DataExchangeUtil.startUploadDataCenterService();
	}
    
    
    /**
     * Writes v into the user-info field named by k (matched case-insensitively), saves the user
     * info, then sends the one-entry map {k: v}. Sex and height must arrive as Integer, and
     * birthday and pal_level as String. An unknown key updates no field but is still saved and
     * sent. The result is always true.
     */
    private boolean uploadData(String k, Object v){
        if(k.equalsIgnoreCase("sex")){
            Config.getUserInfo().sex = (Integer)v;
        }else if(k.equalsIgnoreCase("birthday")){
            Config.getUserInfo().birthday = (String)v;
        }else if(k.equalsIgnoreCase("height")){
            Config.getUserInfo().height =  (float) ((Integer)v).intValue();
            Log.d("pal", "height = " + Config.getUserInfo().height);
        }else if(k.equalsIgnoreCase("pal_level")){
        	Config.getUserInfo().pal_level = (String)v;
        }
        Config.setUserInfo(Config.getUserInfo());
        
        Map<String, Object> data = new HashMap<String, Object>();
        data.put(k, v);
        Net.uploadBasicPersonalInfo(this, 63, Config.getVersion(), DuidUtil.getPid(), Config.getToken(), data, null);
        
        return true;
    }
    
    private View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View view, boolean isFocused) {
			if (!isFocused) {
				switch (view.getId()) {
				case R.id.bmr_height:

					try {
						// Height must parse as an integer: "172.5" or an empty field throws
						// NumberFormatException, which is logged, and nothing is saved.
						uploadData((String)view.getTag(),
								Integer.parseInt(mHeightView.getText().toString()));
					} catch (NumberFormatException e) {
						Log.w("people", "invalid height input", e);
					}
					break;
				case R.id.bmr_weight:

					try {
						// Decimals such as 65.5 are accepted here; text that does not parse is
						// logged and skipped.
						uploadWeight(Float.parseFloat(mWeightView.getText()
								.toString()));
					} catch (NumberFormatException e) {
						Log.w("people", "invalid weight input", e);
					}
					break;
				}

			}
		}
	};
	
	private CompoundButton.OnCheckedChangeListener mCheckedChangeListener = 
			
			new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Makes the boxes behave like radio buttons: checking one uploads its tag and
					// unchecks the others. Those uncheck calls re-enter this listener with
					// isChecked false, which does nothing. Unchecking the selected box by hand
					// leaves none selected and uploads nothing.
					if(isChecked){
						uploadData("pal_level", (String) buttonView.getTag());
						for(CheckBox check : mPalViews){
							if(check.getId() != buttonView.getId()){
								check.setChecked(false);
							}
						}
					}
				}
			};
	
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			
			case R.id.bmr_birthday : 
				setPeopleBirthday();
				break;
			
			default :
				break;
			}
			
		}
	};


	
    @Override
    public void onBackPressed() {
        // Both the header's back button and the system back key arrive here: the EER entry is
        // pulled, then the activity finishes.
        pullEER();
        finish();
    }

    private void pullEER() {
        List<String> keys = new ArrayList<String>();
        keys.add("EER");
        DataExchangeUtil.pullUserInfor(keys);
    }

}
