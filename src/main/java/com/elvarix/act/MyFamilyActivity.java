/*
 * Shows the current user's family contacts in a list, and lets the user add one through a dialog
 * or switch a contact's urgent flag in place. onCreate builds the header and attaches the list,
 * its "add" footer and its adapter. loadData then reads every Family row whose uid matches
 * Config.getUid() into myFamilyList, which is the list the adapter displays. Tapping the footer
 * opens the dialog, and its confirm button runs addFamily, which validates the input, stores the
 * row and reloads the list. Each database step opens its own DatabaseOpenHelperZion and closes it
 * in a finally block.
 */
package com.elvarix.act;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.j256.ormlite.dao.Dao;
import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.db.Family;
import com.elvarix.orm.DatabaseOpenHelperZion;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.Utils;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 我的家人
 */
public class MyFamilyActivity extends BaseActivity {

    private ListView lv_my_family = null;

    private View lv_footer_view = null;

    private MyFamilyAdapter mAdapter = null;

    /**
     * Backing list for MyFamilyAdapter; loadData refills it in place with clear and addAll, so the
     * adapter keeps reading the same list object.
     */
    private List<Family> myFamilyList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZionApplication.initStatusBar(this);
        setContentView(R.layout.act_my_family);
        initHeader();
        initWidgets();
        loadData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initHeader() {
        this.setHeaderTitle("我的家人");
        this.showLeftButton("返回", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyFamilyActivity.this.finish();
            }
        });
    }

    private void initWidgets() {
        lv_my_family = (ListView) findViewById(R.id.lv_my_family);
        lv_footer_view = View.inflate(this, R.layout.footer_my_family_add, null);
        // The footer is added before setAdapter, which older ListView versions require for footer
        // views.
        lv_my_family.addFooterView(lv_footer_view);
        mAdapter = new MyFamilyAdapter();
        lv_my_family.setAdapter(mAdapter);
        lv_footer_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddDialog();
            }
        });
    }

    private void showAddDialog() {
        UiHelper.showCustomDialog(this, "请输入家人信息：", R.layout.dialog_add_my_family, "确定", "取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        addFamily((Dialog) dialog);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // restore the showing flag so the dialog can be dismissed
                        try {
                            // Looks up the private field on the dialog's direct superclass and
                            // sets it to true. A confirm with invalid input may have left it
                            // false, and the cancel button would then fail to close the dialog; if
                            // the lookup throws, the error is only logged.
                            Field field = dialog.getClass().getSuperclass()
                                    .getDeclaredField("mShowing");
                            field.setAccessible(true);
                            field.set(dialog, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, true);
    }

    /**
     * Reads the four inputs from the dialog's own views. It uses them only when isFamilyInfoValid,
     * which reads the same views again, accepts them.
     */
    private void addFamily(Dialog dialog) {
        EditText et_my_family_name = (EditText) dialog.findViewById(R.id.et_my_family_name);
        EditText et_my_family_phone = (EditText) dialog.findViewById(R.id.et_my_family_phone);
        EditText et_my_family_email = (EditText) dialog.findViewById(R.id.et_my_family_email);
        ToggleButton tb_my_family_urgent = (ToggleButton) dialog.findViewById(R.id.tb_my_family_urgent);
        String name = et_my_family_name.getText().toString().trim();
        String phone = et_my_family_phone.getText().toString().trim();
        String email = et_my_family_email.getText().toString().trim();
        boolean isUrgent = tb_my_family_urgent.isChecked();
        // Besides returning the result, the validator puts an error message and focus on the first
        // failing field.
        if (isFamilyInfoValid(dialog)) {
            final Family family = new Family();
            family.duid = DuidUtil.getDuid();
            // The uid ties the row to the current user, so the uid filter in loadData finds it
            // again.
            family.uid = Config.getUid();
            family.name = name;
            family.phone = phone;
            family.email = email;
            family.urgentContact = isUrgent;
            // storeFamily catches its own SQLException, so the flag below is set to true and the
            // dialog closes even when the insert fails.
            storeFamily(family);
            // restore the showing flag so the dialog can be dismissed
            try {
                Field field = dialog.getClass().getSuperclass()
                        .getDeclaredField("mShowing");
                field.setAccessible(true);
                field.set(dialog, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // pretend the dialog is not showing so it stays open for correction
            try {
                Field field = dialog.getClass().getSuperclass()
                        .getDeclaredField("mShowing");
                field.setAccessible(true);
                // The flag stays false until a later valid confirm or a cancel sets it back to
                // true.
                field.set(dialog, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks are nested, so only the first failing rule reports an error, in this order: name, any
     * contact, email format, phone length. For example, name "Li", phone "123" and an empty email
     * pass the first three checks, then fail on length 3 ≠ 11, so the error goes on the phone
     * field and the method returns false.
     */
    private boolean isFamilyInfoValid(Dialog dialog) {
        boolean isValid = false;
        EditText et_my_family_name = (EditText) dialog.findViewById(R.id.et_my_family_name);
        EditText et_my_family_phone = (EditText) dialog.findViewById(R.id.et_my_family_phone);
        EditText et_my_family_email = (EditText) dialog.findViewById(R.id.et_my_family_email);
        ToggleButton tb_my_family_urgent = (ToggleButton) dialog.findViewById(R.id.tb_my_family_urgent);
        String name = et_my_family_name.getText().toString().trim();
        String phone = et_my_family_phone.getText().toString().trim();
        String email = et_my_family_email.getText().toString().trim();
        // 4个判断： 1，名字填写 2，手机或者邮箱填一个，邮箱可选 3，手机11位数 4，邮箱格式
        if (name.length() > 0) {
            if (phone.length() > 0 || email.length() > 0) {
                // Email is optional: an empty email skips the format check and is accepted as long
                // as a phone is present.
                if (email.length() > 0 && !Utils.isValidEmail(email)) {
                    et_my_family_email.setError("请检查邮件格式");
                    et_my_family_email.requestFocus();
                } else {
                    // Only the character count is checked; "13800000000" (11 characters) passes
                    // and any other non-empty length fails.
                    if (phone.length() > 0 && phone.length() != 11) {
                        et_my_family_phone.setError("请检查电话的格式");
                        et_my_family_phone.requestFocus();
                    } else {
                        isValid = true;
                    }
                }
            } else {
                et_my_family_phone.setError("请补充联系信息！");
                et_my_family_phone.requestFocus();
            }
        } else {
            et_my_family_name.setError("请补充姓名！");
            et_my_family_name.requestFocus();
        }

        return isValid;
    }

    private void storeFamily(Family family) {
        DatabaseOpenHelperZion dohz = new DatabaseOpenHelperZion(this);
        try {
            // ORMLite returns the created row, or an existing matching row. The list is reloaded
            // only for a non-null result.
            Family f = dohz.getMyFamilyDao().createIfNotExists(family);
            if (f != null) {
                loadData();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            dohz.close();
        }
    }

    private void loadData() {
        DatabaseOpenHelperZion dohz = new DatabaseOpenHelperZion(this);
        try {
            // Filters on the "uid" column so only the current user's family rows are listed.
            List<Family> families = dohz.getMyFamilyDao().queryForEq("uid", Config.getUid());
            // An empty result leaves myFamilyList and the adapter unchanged.
            if (families != null && families.size() > 0) {
                this.myFamilyList.clear();
                this.myFamilyList.addAll(families);
                this.mAdapter.notifyDataSetChanged();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            dohz.close();
        }
    }

    /**
     * Writes the whole row back by its id. The urgent toggle in each list row calls this with the
     * family object that row shows.
     */
    private void updateFamily(Family family) {
        DatabaseOpenHelperZion dohz = new DatabaseOpenHelperZion(this);
        try {
            Dao<Family, Integer> dao = dohz.getMyFamilyDao();
            dao.update(family);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            dohz.close();
        }
    }

    class MyFamilyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return myFamilyList.size();
        }

        @Override
        public Family getItem(int position) {
            return myFamilyList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, because the rows carry no stable id here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(MyFamilyActivity.this, R.layout.item_list_my_family, null);
            }
            TextView tvName = (TextView) convertView.findViewById(R.id.tv_my_family_name);
            TextView tvPhone = (TextView) convertView.findViewById(R.id.tv_my_family_phone);
            TextView tvEmail = (TextView) convertView.findViewById(R.id.tv_my_family_email);
            ToggleButton tbUrgent = (ToggleButton) convertView.findViewById(R.id.tb_my_family_urgent);

            Family family = myFamilyList.get(position);
            tvName.setText(family.name);
            tvPhone.setText(family.phone);
            tvEmail.setText(family.email);
            // detach the recycled row's listener so binding does not update the previous family
            tbUrgent.setOnCheckedChangeListener(null);
            tbUrgent.setChecked(family.urgentContact);

            // The tag holds the family currently bound to this possibly recycled view, so the
            // listener updates that entry.
            tbUrgent.setTag(family);
            tbUrgent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Object tag = buttonView.getTag();
                    // instanceof already rejects null, so this also skips buttons that have no
                    // Family tag.
                    if (tag != null && tag instanceof Family) {
                        Family family = (Family) tag;
                        family.urgentContact = isChecked;
                        updateFamily(family);
                    }
                }
            });

            return convertView;
        }
    }

}
