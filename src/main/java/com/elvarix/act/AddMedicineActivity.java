/*
 * Lets the user define a new medicine: an input dialog sets its name and a popup selector sets its
 * type, and both write into one Medicine object built in initData. Save checks that the name is
 * non-empty and the type is 0 to 3, then rejects a name already in the local database. It then
 * fills the remaining fields, saves and uploads the record, and returns it as JSON to the caller.
 * Only the save and cancel buttons start visible.
 */
package com.elvarix.act;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.act.widget.pickerview.OptionsPopupWindow;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.db.Medicine;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.DuidUtil;

import java.sql.SQLException;

public class AddMedicineActivity extends BaseActivity implements View.OnClickListener {

    private String mNamePassingIn;
    private TextView mNameView;
    private TextView mTypeView;
    private View mNameLineView;
    private View mTypeLineView;
    private Button mSaveView;
    private Button mCancelView;
    private Button mUpdateView;
    private Button mDeleteView;
    /**
     * The single record that the dialogs edit and the save branch stores. Its type starts at -1,
     * so save refuses it until a type is picked.
     */
    private Medicine medicine;
    private int type;
    /**
     * Intent extra key for an optional preset name. An absent or empty value leaves the name
     * empty.
     */
    public static final String MEDICINE_NAME_PASSING_IN = "MEDICINE_NAME_PASSING_IN";

    OptionsPopupWindow popup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZionApplication.initStatusBar(this);
        setContentView(R.layout.act_add_medicine);
        initData();
        initHeader();
        initWidgets();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any popup or dialog still showing, so neither outlives the activity's window.
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private Dialog dialog;
    private void initData() {
        mNamePassingIn = getIntent().getStringExtra(MEDICINE_NAME_PASSING_IN);
        medicine = new Medicine();
        medicine.type = -1;
        if (!TextUtils.isEmpty(mNamePassingIn)) {
            medicine.name = mNamePassingIn;
        } else {
            mNamePassingIn = "";
            medicine.name = "";
        }
    }

    /**
     * 初始化顶部数据显示
     */
    private void initHeader() {
        setHeaderTitle("添加药品/胰岛素");
        // The activity handles the back button itself; the click arrives in the header_left case
        // of onClick.
        showLeftButton("返回", this);
    }

    private void initWidgets() {
        mNameLineView = findViewById(R.id.act_add_medicine_name_line);
        mNameView = (TextView) findViewById(R.id.act_add_medicine_name);
        if (!TextUtils.isEmpty(mNamePassingIn)) {
            mNameView.setText(mNamePassingIn);
        }
        mSaveView = (Button) findViewById(R.id.save);
        mCancelView = (Button) findViewById(R.id.postpone);
        mUpdateView = (Button) findViewById(R.id.update);
        mDeleteView = (Button) findViewById(R.id.delete);
        mTypeLineView = findViewById(R.id.act_add_medicine_type_line);
        mTypeView = (TextView) findViewById(R.id.act_add_medicine_type);

        mNameLineView.setOnClickListener(this);
        mSaveView.setOnClickListener(this);
        mCancelView.setOnClickListener(this);
        mUpdateView.setOnClickListener(this);
        mDeleteView.setOnClickListener(this);
        mTypeLineView.setOnClickListener(this);
        mSaveView.setVisibility(View.VISIBLE);
        mCancelView.setVisibility(View.VISIBLE);
        // The screen only adds medicines, so update and delete start hidden.
        mUpdateView.setVisibility(View.GONE);
        mDeleteView.setVisibility(View.GONE);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_left:
                finish();
                break;

            case R.id.act_add_medicine_type_line:
                // Kept in a field so onDestroy can dismiss it. The callback receives the chosen
                // type as an Integer in result[0] and shows its name.
                popup = UiHelper.showTypeSelector(this, mTypeLineView,new UiHelper.DialogCallback() {
                    @Override
                    public void onDialogDone(Object[] result) {
                        medicine.type = (Integer)result[0];
                        mTypeView.setText(Medicine.getNameByType(medicine.type));
                    }
                });
                break;

            case R.id.act_add_medicine_name_line:
                UiHelper.showInputDialog(this, "请输入药物或胰岛素名称：",
                        6, mNamePassingIn,new UiHelper.DialogCallback() {
                            @Override
                            public void onDialogDone(Object[] result) {
                                // The label shows the trimmed text, while medicine.name keeps the
                                // text as entered. As a result, the duplicate check and the duid
                                // seed use the untrimmed value.
                                String name = result[0].toString().trim();
                                mNameView.setText(name);
                                medicine.name = result[0].toString();
                            }
                        });
                break;

            case R.id.delete:
                dialog = UiHelper.showDeleteDialog(this, "确定要删除这种药品吗？", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deletes the record with an upload, then finishes without setting a
                        // result.
                        DataExchangeUtil.deleteAndUploadMedicine(AddMedicineActivity.this, medicine);
                        finish();
                    }
                }) ;
                break;

            case R.id.save:
                //唯一的情况，是新增
                //保存新增，上传
                if (medicine.name == null || medicine.name.length() <= 0 || !(
                        medicine.type == 0 || medicine.type == 1 || medicine.type == 2 || medicine.type == 3)) {
                    UiHelper.toast(this, "请补充完整信息");
                    break;
                }
                try {
                    // Looks up stored medicines whose name column equals this name. Any match
                    // stops the save, so the same name cannot be added twice.
                    if(Config.getDatabaseHelper(this).getMedicineDao().queryForEq("name", medicine.name).size() > 0) {
                        UiHelper.toast(this, "库中已经有该药物/胰岛素");
                        break;
                    }

                    // The duid seed is the user id joined with the name. For example, uid "u1" and
                    // name "abc" give "u1abc", so the same user and name always give the same
                    // seed.
                    medicine.duid = DuidUtil.getUUIDFromSeed(Config.getUid()+medicine.name);
                    medicine.generic_name = medicine.name;
                    medicine.isCustom = 0;
                    medicine.drug_use_unit_code = 0;
                    medicine.drug_use_unit = "U";
                    medicine.userUid = Config.getUid();
                    DataExchangeUtil.saveAndUploadMedicine(this, medicine);
                    Intent data = new Intent();
                    // The caller receives the saved record as JSON under MEDICINE_CHOOSEN together
                    // with RESULT_OK.
                    data.putExtra("MEDICINE_CHOOSEN",new Gson().toJson(medicine));
                    setResult(RESULT_OK, data);
                    finish();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                break;

            case R.id.postpone:
                finish();
                break;
        }
    }
}
