/*
 * Gathers the user's name, sex, birthday and diabetes type, writes each into Config.getUserInfo()
 * and uploads them before opening HomeActivity. The diabetes checkboxes behave as a single choice,
 * and checking male unchecks and disables the checkbox at index 2. Both skip and done go through
 * goHome, but only done runs the field checks and upload. Back exits the app instead of returning.
 */
package com.elvarix.act;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.act.widget.pickerview.TimePopupWindow;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.net.Net;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class PersonalInfoActivity extends BaseActivity {

    private EditText ev_real_name = null;
    private RadioGroup radiogroup_person_sax = null;
    /**
     * The array index is the sex value uploaded: 0 for radio_person_female, 1 for
     * radio_person_male.
     */
    private int[] mRadioSaxRes = new int[]{
            R.id.radio_person_female,
            R.id.radio_person_male
    };

    /**
     * The order fixes the indexes used by the sex listener (index 2) and the first-checked scan in
     * uploadData. The uploaded value is the checkbox label, not the index.
     */
    private int[] mDiabeteRes = new int[]{
            R.id.cb_diabete_type_1,
            R.id.cb_diabete_type_2,
            R.id.cb_diabete_type_renshen,
            R.id.cb_diabete_type_qianqu,
            R.id.cb_diabete_type_other,
            R.id.cb_diabete_type_no
    };
    /**
     * Filled in initWidgets, in the same order as mDiabeteRes.
     */
    private CheckBox[] mDiabeteTypes = new CheckBox[mDiabeteRes.length];

    private TextView tv_people_bothday = null;
    private Button bt_have_done = null;

    /**
     * Kept so onDestroy can dismiss a popup that is still showing.
     */
    private TimePopupWindow popup;
    public static final String isEditPersonInfo_tag = "isEditPersonInfo";

    /**
     * Set only when a past date is picked; uploadData refuses to proceed while it is null or
     * empty.
     */
    private String mBirthday = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZionApplication.initStatusBar(this);
        ZionApplication.addActivity(this);

        setContentView(R.layout.act_personal_info_2);

        initHeader();
        initWidgets();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //防止不必要的内存泄露
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }

    private void initHeader() {
        setHeaderTitle("完善个人信息");
        showRightButton("跳过", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goHome();
            }
        });
    }

    private void initWidgets() {
        ev_real_name = (EditText) findViewById(R.id.ev_real_name);
        radiogroup_person_sax = (RadioGroup) findViewById(R.id.radiogroup_person_sax);
        tv_people_bothday = (TextView) findViewById(R.id.tv_people_bothday);
        tv_people_bothday.setOnClickListener(mClickListener);
        bt_have_done = (Button) findViewById(R.id.bt_have_done);
        bt_have_done.setOnClickListener(mClickListener);

        for (int i = 0; i < mDiabeteRes.length; i++) {
            mDiabeteTypes[i] = (CheckBox) findViewById(mDiabeteRes[i]);
            mDiabeteTypes[i].setOnCheckedChangeListener(mCheckedChangeListener);
        }

        radiogroup_person_sax.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Unchecking here fires mCheckedChangeListener with false, which does nothing.
                // Choosing female re-enables the box but leaves it unchecked.
                if (radioGroup.getCheckedRadioButtonId() == R.id.radio_person_male) {//选中男性时取消并禁用妊娠类型
                    if (mDiabeteTypes[2] != null) {
                        if (mDiabeteTypes[2].isChecked()) {
                            mDiabeteTypes[2].setChecked(false);
                        }
                        mDiabeteTypes[2].setEnabled(false);
                    }

                } else {
                    if (mDiabeteTypes[2] != null) {
                        mDiabeteTypes[2].setEnabled(true);
                    }
                }

            }
        });
    }

    private CompoundButton.OnCheckedChangeListener mCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only a newly checked box clears the others. Each of those unchecks fires this
            // listener with false, which stops without recursing.
            if (isChecked) {
                for (CheckBox cb : mDiabeteTypes) {
                    if (!cb.equals(buttonView)) {
                        cb.setChecked(false);
                    }
                }
            }
        }
    };

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_people_bothday:
                    setPeopleBothday();
                    break;
                case R.id.bt_have_done:
                    if (uploadData()) {
                        goHome();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void setPeopleBothday() {
        popup = UiHelper.showDatePickerLikeIos(this, tv_people_bothday, 0, new UiHelper.DialogCallback() {
            @Override
            public void onDialogDone(Object[] vals) {
                // vals holds year, month and day as Integers. For example, 1980, 5, 3 formats to
                // "1980-05-03".
                if (Utils.isFutureDate((Integer) vals[0], (Integer) vals[1], (Integer) vals[2])) {
                    UiHelper.toast(PersonalInfoActivity.this, "请选择过去的日期作为生日");
                } else {
                    String mBirthday = String.format("%4d-%02d-%02d", vals[0], vals[1], vals[2]);
                    tv_people_bothday.setText(mBirthday);//设置时间
                    // Written to user info as soon as it is picked, so goHome after skip still
                    // carries it.
                    Config.getUserInfo().birthday = mBirthday;
                    PersonalInfoActivity.this.mBirthday = mBirthday;
                }
            }
        });
    }

    private boolean uploadData() {
        Map<String, Object> data = new HashMap<>();
        String name = ev_real_name.getText().toString().trim();
        // Checks run in the order name, sex, birthday, type. The first failure shows a toast and
        // returns false, keeping the user on this screen.
        if (name == null || name.length() == 0) {
            UiHelper.toast(PersonalInfoActivity.this, "请输入有效的姓名");
            return false;
        }
        Config.getUserInfo().name = name;
        data.put("name", name);
        int sax = -1;
        int checked = radiogroup_person_sax.getCheckedRadioButtonId();
        for (int i = 0; i < mRadioSaxRes.length; i++) {
            if (checked == mRadioSaxRes[i]) {
                sax = i;
                break;
            }
        }
        if (sax == -1) {
            UiHelper.toast(PersonalInfoActivity.this, "请选择性别");
            return false;
        }

        // Holds 0 or 1, the index found in mRadioSaxRes.
        data.put("sex", new Integer(sax));
        Config.getUserInfo().sex = sax;

        if (mBirthday == null || mBirthday.length() == 0) {
            UiHelper.toast(this, "请选择出生日期");
            return false;
        }

        data.put("birthday", mBirthday);
        Config.getUserInfo().birthday = mBirthday;

        int type = -1;
        for (int i = 0; i < mDiabeteTypes.length; i++) {
            // Takes the first checked box. The listener keeps at most one checked.
            if (mDiabeteTypes[i].isChecked()) {
                type = i;
                break;
            }
        }
        if (type == -1) {
            UiHelper.toast(PersonalInfoActivity.this, "请选择糖尿病类型");
            return false;
        }

        String typeStr = mDiabeteTypes[type].getText().toString();
        data.put("diabetesType", typeStr);
        Config.getUserInfo().diabetesType = typeStr;

        // The upload is fired without waiting for a reply, and true is returned straight away, so
        // the done button opens the home screen immediately.
        Net.uploadBasicPersonalInfo(this, 63, Config.getVersion(), DuidUtil.getPid(),
                Config.getToken(), data, null);

        return true;
    }

    private void goHome() {
        Config.setUserInfo(Config.getUserInfo());
        Intent intent = new Intent(this, HomeActivity.class);
        // CLEAR_TASK together with NEW_TASK empties the back stack, so HomeActivity becomes the
        // root and back cannot return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Back leaves the app rather than going to the previous screen.
        ZionApplication.exitApplication();
    }
}
