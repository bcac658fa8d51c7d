/*
 * Lists the user's reminder plans of one kind, chosen by the "type" intent extra (blood glucose,
 * blood pressure, medicine or insulin), and lets each plan be switched on or off. For blood
 * glucose it also shows four built-in default plans, each with its own toggle. onCreate reads the
 * type and, for glucose, loads the default plans (initData), then sets the header (initHeader) and
 * binds the views (initWidgets). onStart refills the list through onPlansChanged. Every toggle
 * change writes the Plan_Whole through its DAO, queues a DataUploadRecord, starts the upload
 * service, and starts or stops the plan's alarms through AlarmUtil.
 */
package com.elvarix.act;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.j256.ormlite.stmt.QueryBuilder;
import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.config.Config;
import com.elvarix.model.db.DataUploadRecord;
import com.elvarix.model.db.Plan_Template;
import com.elvarix.model.db.Plan_Whole;
import com.elvarix.utils.AlarmUtil;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.DuidUtil;
import com.elvarix.utils.OnPlansChanged;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class XuetangNotifySettingActivity extends BaseActivity implements OnPlansChanged {

    /**
     * Intent extra key for the plan kind; initData reads it and it is passed on to the detail and
     * edit screens.
     */
    public static final String type_tag = "type";
    /**
     * type : BloodGlucose  BloodPressure  Medicine  Insulin
     */
    private String type = "BloodGlucose";
    private View mDetailView;
    private ListView mNotifyListView;
    private View mDefaultView;
    private ToggleButton plan_4PerWeek_toggle;
    private ToggleButton plan_3pairperWeek_toggle;
    private ToggleButton plan_3PerDay_toggle;
    private ToggleButton plan_7PerDay_toggle;
    private ToggleButton[] toggles;
    /**
     * planDefaults, defaultPlanTemplates, defaultIds and pids are parallel arrays indexed 0..3 in
     * the order 4/week, 3 pairs/week, 3/day, 7/day, matching the toggles array. They are filled
     * only when the type is BloodGlucose.
     */
    private Plan_Whole[]          planDefaults    = new Plan_Whole[4]; // 0: 4次/周 ；1: 3对次/周； 2: 3次/天 3: 7次/天
    private Plan_Template[]       defaultPlanTemplates = new Plan_Template[4];
    private String[]              defaultIds      = new String[4];
    private String[]              pids            = new String[4];
    /**
     * Shared by the four default toggles. It finds which one fired by comparing references against
     * toggles, so the matching index selects the slot in every parallel array.
     */
    private CompoundButton.OnCheckedChangeListener toggleListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            for (int i = 0; i < toggles.length; i++) {
                Log.d("plan", "到了 " + i);
                if (buttonView == toggles[i]) {
                    Log.d("plan", "选择了 " + i);
                    // Switching on always builds a new Plan_Whole with a fresh uid rather than
                    // reviving the earlier one, linking it to the default template id and template
                    // for this slot.
                    if (isChecked) {
                        pids[i] = DuidUtil.getPid();
                        planDefaults[i] = new Plan_Whole();
                        planDefaults[i].uid = DuidUtil.getDuid();
                        planDefaults[i].patient_uid = Config.getUid();
                        planDefaults[i].plan = defaultIds[i];
                        planDefaults[i].plan_template = defaultPlanTemplates[i];
                        planDefaults[i].cycle_count = -1;
                        planDefaults[i].cycle_type = 2;
                        planDefaults[i].interval = 1;
                        planDefaults[i].execute_type = 0;
                        // The start time is set to midnight of the current day. For example,
                        // toggling at 14:30 stores today at 00:00:00.000 local time.
                        Calendar start_time = Calendar.getInstance();
                        start_time.set(Calendar.HOUR_OF_DAY,0);
                        start_time.set(Calendar.MINUTE,0);
                        start_time.set(Calendar.SECOND,0);
                        start_time.set(Calendar.MILLISECOND,0);
                        planDefaults[i].setStart_time_long(start_time.getTimeInMillis());
                        Log.d("plan",new Gson().toJson(planDefaults[i]));
                        try {
                            // A failed write is only logged; the upload record, the upload service
                            // and the alarm still run afterwards.
                            Config.getDatabaseHelper(XuetangNotifySettingActivity.this).getPlanWholeDao().createOrUpdate(planDefaults[i]);
                        } catch (SQLException e) {
                            Log.d("plan","更新数据库错误");
                            e.printStackTrace();
                        }
                        // Queues this plan's uid for upload with record type 92 when a default
                        // plan is switched on; the off branches use 93 and re-enabling a listed
                        // plan uses 921.
                        DataUploadRecord up = new DataUploadRecord();
                        up.duid = planDefaults[i].uid;
                        up.type = 92;
                        up.uid = Config.getUid();
                        try {
                            Config.getDatabaseHelper(XuetangNotifySettingActivity.this)
                                    .getDataUploadRecordDao().createOrUpdate(up);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        DataExchangeUtil.startUploadDataCenterService();
                        AlarmUtil.startPlanWhole(planDefaults[i], XuetangNotifySettingActivity.this);
                    } else {
                        pids[i] = DuidUtil.getPid();
                        // An execute_type of 3 marks the plan stopped, and the end time is set to
                        // now. The list rows treat only 0 as active.
                        planDefaults[i].execute_type = 3;
                        planDefaults[i].setEnd_time_long(System.currentTimeMillis());
                        try {
                            // The update and the alarm stop share one try, so if the update
                            // throws, stopPlanWhole is not called.
                            Config.getDatabaseHelper(XuetangNotifySettingActivity.this).getPlanWholeDao().update(planDefaults[i]);
                            AlarmUtil.stopPlanWhole(planDefaults[i], XuetangNotifySettingActivity.this);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        DataUploadRecord up = new DataUploadRecord();
                        up.duid = planDefaults[i].uid;
                        up.type = 93;
                        up.uid = Config.getUid();
                        try {
                            Config.getDatabaseHelper(XuetangNotifySettingActivity.this)
                                    .getDataUploadRecordDao().createOrUpdate(up);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        DataExchangeUtil.startUploadDataCenterService();
                    }
                    // Each event comes from exactly one button, so the search stops at the first
                    // match.
                    break;
                }
            }
        }
    };

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.xuetang_setting_detail:
                    gotoSettingDetail();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Replaced as a whole in onPlansChanged. The adapter reads this field on every call, so
     * reassigning it and then calling notifyDataSetChanged is enough to refresh the list.
     */
    private List<Plan_Whole> plans = new LinkedList<>();

    BaseAdapter mNotifyAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return plans.size();
        }

        @Override
        public Object getItem(int position) {
            return plans.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Final so the row's click and toggle listeners act on the plan shown at this
            // position.
            final Plan_Whole plan = plans.get(position);
            // Rows are recycled, so both listeners are set again on every bind. This stops a
            // reused row from acting on the plan it showed before.
            if (convertView == null) {
                convertView = View.inflate(XuetangNotifySettingActivity.this, R.layout.item_list_notify_setting, null);
            }
            TextView mTitleView = (TextView) convertView.findViewById(R.id.item_list_notify_setting_xuetang_title);
            // Glucose plans open the detail screen with the extra "uid", while the other kinds use
            // "plan_uid". The blood pressure screen gets no type extra.
            mTitleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (type) {
                        case "BloodGlucose":
                            Intent intent = new Intent(XuetangNotifySettingActivity.this, XuetangNotifySettingDetailActivity.class);
                            intent.putExtra("uid", plan.uid);
                            intent.putExtra(type_tag, type);
                            startActivity(intent);
                            break;
                        case "BloodPressure":
                            Intent intent2 = new Intent(XuetangNotifySettingActivity.this, XueyaNotifySettingDetailActivity.class);
                            intent2.putExtra("plan_uid", plan.uid);
                            startActivity(intent2);
                            break;
                        case "Medicine":
                            Intent intent4 = new Intent(XuetangNotifySettingActivity.this, MedicineNotifySettingDetailActivity.class);
                            intent4.putExtra("plan_uid", plan.uid);
                            intent4.putExtra(type_tag,type);
                            startActivity(intent4);
                            break;
                        case "Insulin":
                            Intent intent5 = new Intent(XuetangNotifySettingActivity.this, MedicineNotifySettingDetailActivity.class);
                            intent5.putExtra("plan_uid", plan.uid);
                            intent5.putExtra(type_tag,type);
                            startActivity(intent5);
                            break;
                    }
                }
            });
            ToggleButton mActivateView = (ToggleButton) convertView.findViewById(R.id.item_list_notify_setting_xuetang_toggle);
            // Templates with plan_type 0 or 3 get the doctor-plan prefix "医生方案："; all others show
            // the bare title.
            if (plan.plan_template.plan_type != 0 && plan.plan_template.plan_type != 3) {
                mTitleView.setText(plan.plan_template.plan_title);
            } else {
                mTitleView.setText("医生方案： " + plan.plan_template.plan_title);
            }
            // The old listener is cleared before setChecked. Otherwise binding a recycled row
            // would fire the previous plan's listener and write to the database.
            mActivateView.setOnCheckedChangeListener(null);
            // The row is checked only when execute_type is 0.
            if (plan.execute_type == 0 || plan.execute_type == 0) {
                mActivateView.setChecked(true);
            } else {
                mActivateView.setChecked(false);
            }
            mActivateView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Re-enabling sets execute_type 0 and starts the alarms before the database
                    // update. It queues upload type 921.
                    if (isChecked) {
                        plan.execute_type = 0;
                        AlarmUtil.startPlanWhole(plan, XuetangNotifySettingActivity.this);
                        try {
                            Config.getDatabaseHelper(XuetangNotifySettingActivity.this).getPlanWholeDao().update(plan);
                        } catch (SQLException e1) {
                            e1.printStackTrace();
                        }
                        DataUploadRecord up = new DataUploadRecord();
                        up.duid = plan.uid;
                        up.type = 921;
                        up.uid = Config.getUid();
                        try {
                            Config.getDatabaseHelper(XuetangNotifySettingActivity.this)
                                    .getDataUploadRecordDao().createOrUpdate(up);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        DataExchangeUtil.startUploadDataCenterService();
                    } else {
                        // Disabling sets execute_type 3 and stops the alarms before the update, in
                        // the same try block. It then queues upload type 93.
                        plan.execute_type = 3;
                        try {
                            AlarmUtil.stopPlanWhole(plan,XuetangNotifySettingActivity.this);
                            Config.getDatabaseHelper(XuetangNotifySettingActivity.this).getPlanWholeDao().update(plan);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        DataUploadRecord up = new DataUploadRecord();
                        up.duid = plan.uid;
                        up.type = 93;
                        up.uid = Config.getUid();
                        try {
                            Config.getDatabaseHelper(XuetangNotifySettingActivity.this)
                                    .getDataUploadRecordDao().createOrUpdate(up);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        DataExchangeUtil.startUploadDataCenterService();
                    }
                }
            });
            return convertView;
        }
    };

    /**
     * Order matters: initData sets type and planDefaults, which initHeader and initWidgets then
     * read.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZionApplication.initStatusBar(this);
        setContentView(R.layout.act_notify_setting_xuetang);
        initData();
        initHeader();
        initWidgets();
    }

    /**
     * The list is reloaded every time the screen becomes visible, so plans added or edited in the
     * edit and detail screens appear on return.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.d("plan","onStart()");
        onPlansChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("plan","onDestroy()");
    }

    private void initData() {
        // When the extra is absent, the type falls back to "BloodGlucose".
        type = getIntent().getExtras().getString(type_tag, "BloodGlucose");
        Log.d("plan","类型  = " + type);
        if(type.equalsIgnoreCase("BloodGlucose")){
            // Each default id is built from a fixed label plus the current user's uid.
            // onPlansChanged matches list plans against these ids to keep the defaults out of the
            // list.
            defaultIds[0] = DuidUtil.getUUIDFromSeed("default_4perWeek_" + Config.getUid());
            defaultIds[1] = DuidUtil.getUUIDFromSeed("default_3pairsPerWeek_" + Config.getUid());
            defaultIds[2] = DuidUtil.getUUIDFromSeed("default_3perDay_" + Config.getUid());
            defaultIds[3] = DuidUtil.getUUIDFromSeed("default_7perDay_" + Config.getUid());
            try {
                // For each slot this finds this patient's newest plan (start_time_long descending)
                // with execute_type 0 whose joined template uid equals defaultIds[i];
                // queryForFirst gives null when there is none. The template is loaded on its own,
                // by id, so switching on can attach it even when no plan exists yet. An
                // SQLException ends the loop and leaves the later slots unfilled.
                for (int i = 0; i < defaultIds.length; i++) {
                    QueryBuilder<Plan_Whole, String> qb = Config.getDatabaseHelper(this).getPlanWholeDao().queryBuilder();
                    qb.where().eq("patient_uid",Config.getUid())
                            .and().eq("execute_type",0);
                    qb.orderBy("start_time_long", false);
                    QueryBuilder qb2 = Config.getDatabaseHelper(this).getPlanTemplateDao().queryBuilder();
                    qb2.where().eq("uid",defaultIds[i]);
                    planDefaults[i] = qb.join(qb2).queryForFirst();
                    defaultPlanTemplates[i] = Config.getDatabaseHelper(this).getPlanTemplateDao().queryForId(defaultIds[i]);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * An unknown type gets the glucose title. The Add button opens the edit screen for the type,
     * and does nothing for an unknown type.
     */
    private void initHeader() {
        String title;
        switch (type) {
            case "BloodGlucose":
                title = "血糖提醒方案";
                break;
            case "BloodPressure":
                title = "血压提醒方案";
                break;
            case "Medicine":
                title = "服药提醒方案";
                break;
            case "Insulin":
                title = "胰岛素提醒方案";
                break;
            default:
                title = "血糖提醒方案";
                break;
        }
        setHeaderTitle(title);
        showLeftButton("返回", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        showRightButton("添加", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (type) {
                    case "BloodGlucose":
                        gotoAddXuetangNotification();
                        break;
                    case "BloodPressure":
                        gotoAddXueyaNotification();
                        break;
                    case "Medicine":
                        gotoAddMidicineNotification();
                        break;
                    case "Insulin":
                        gotoAddInsulinNotification();
                        break;
                }
            }
        });
    }

    private void gotoAddXuetangNotification() {
        Intent intent = new Intent(this, XuetangNotifySettingEditActivity.class);
        intent.putExtra(type_tag, type);
        startActivity(intent);
    }

    /**
     * Unlike the other add screens, the blood pressure edit screen gets no type extra.
     */
    private void gotoAddXueyaNotification() {
        Intent intent = new Intent(this, XueyaNotifySettingEditActivity.class);
        startActivity(intent);
    }

    private void gotoAddMidicineNotification() {
        Intent intent = new Intent(this, MedicineNotifySettingEditActivity.class);
        intent.putExtra(type_tag, type);
        startActivity(intent);
    }

    /**
     * Insulin shares the medicine edit screen; the type extra tells the two apart.
     */
    private void gotoAddInsulinNotification(){
        Intent intent = new Intent(this,MedicineNotifySettingEditActivity.class);
        intent.putExtra(type_tag, type);
        startActivity(intent);
    }

    /**
     * The detail row is shown only for BloodGlucose. The default-plan area and its toggles are
     * wired only for BloodGlucose as well, so toggles stays null for the other types.
     */
    private void initWidgets() {
        mDetailView = findViewById(R.id.xuetang_setting_detail);
        switch (type) {
            case "BloodGlucose":
                mDetailView.setVisibility(View.VISIBLE);
                break;
            case "BloodPressure":
                mDetailView.setVisibility(View.GONE);
                break;
            case "Medicine":
                mDetailView.setVisibility(View.GONE);
                break;
            case "Insulin":
                mDetailView.setVisibility(View.GONE);
                break;
        }
        mDetailView.setOnClickListener(mClickListener);
        mNotifyListView = (ListView) findViewById(R.id.act_notify_setting_xuetang_notify_list);
        mNotifyListView.setAdapter(mNotifyAdapter);
        mDefaultView = findViewById(R.id.act_notify_setting_xuetang_default_area);
        if(type.equalsIgnoreCase("BloodGlucose")){
            mDefaultView.setVisibility(View.VISIBLE);
            plan_4PerWeek_toggle = (ToggleButton) findViewById(R.id.act_notify_setting_xuetang_default_4perweek_toggle);
            plan_3pairperWeek_toggle = (ToggleButton) findViewById(R.id.act_notify_setting_xuetang_default_3pairperweek_toggle);
            plan_3PerDay_toggle = (ToggleButton) findViewById(R.id.act_notify_setting_xuetang_default_3perday_toggle);
            plan_7PerDay_toggle = (ToggleButton) findViewById(R.id.act_notify_setting_xuetang_default_7perday_toggle);
            toggles = new ToggleButton[]{
                    plan_4PerWeek_toggle, plan_3pairperWeek_toggle, plan_3PerDay_toggle, plan_7PerDay_toggle
            };
            // Each toggle's initial state is set before its listener is attached, so restoring the
            // saved state does not trigger any database writes or uploads.
            for (int i = 0; i < planDefaults.length; i++) {
                if (planDefaults[i] != null && planDefaults[i].execute_type == 0) {
                    toggles[i].setChecked(true);
                } else {
                    toggles[i].setChecked(false);
                }
                toggles[i].setOnCheckedChangeListener(toggleListener);
            }
            // The four default rows open the glucose detail screen with a uid from a
            // "default_send_" seed, not with the template id held in defaultIds.
            findViewById(R.id.act_notify_setting_xuetang_default_4perweek).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(XuetangNotifySettingActivity.this, XuetangNotifySettingDetailActivity.class);
                    intent.putExtra("uid", DuidUtil.getUUIDFromSeed("default_send_4perWeek_" + Config.getUid()));
                    intent.putExtra(type_tag, type);
                    startActivity(intent);
                }
            });
            findViewById(R.id.act_notify_setting_xuetang_default_3pairperweek).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(XuetangNotifySettingActivity.this, XuetangNotifySettingDetailActivity.class);
                    intent.putExtra("uid", DuidUtil.getUUIDFromSeed("default_send_3pairsPerWeek_" + Config.getUid()));
                    intent.putExtra(type_tag, type);
                    startActivity(intent);
                }
            });
            findViewById(R.id.act_notify_setting_xuetang_default_3perday).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(XuetangNotifySettingActivity.this, XuetangNotifySettingDetailActivity.class);
                    intent.putExtra("uid", DuidUtil.getUUIDFromSeed("default_send_3perDay_" + Config.getUid()));
                    intent.putExtra(type_tag, type);
                    startActivity(intent);
                }
            });
            findViewById(R.id.act_notify_setting_xuetang_default_7perday).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(XuetangNotifySettingActivity.this, XuetangNotifySettingDetailActivity.class);
                    intent.putExtra("uid", DuidUtil.getUUIDFromSeed("default_send_7perDay_" + Config.getUid()));
                    intent.putExtra(type_tag, type);
                    startActivity(intent);
                }
            });
        }else {
            mDefaultView.setVisibility(View.GONE);
        }
    }

    /**
     * Only BloodGlucose starts an activity, and it passes no extras. The detail row that leads
     * here is visible only for that type.
     */
    private void gotoSettingDetail() {
        switch (type) {
            case "BloodGlucose":
                Intent intent = new Intent(this, XuetangNotifySettingDetailActivity.class);
                startActivity(intent);
                break;
            case "BloodPressure":
                break;
            case "GlycatedHemoglobins":
                break;
            case "Medicine":
                break;
            case "Insulin":
                break;
        }

    }

    /**
     * Refetches the plans of the current type from AlarmUtil. For glucose it drops any plan whose
     * template uid equals one of the default ids, ignoring case, because those plans are shown by
     * the default toggles instead.
     */
    @Override
    public void onPlansChanged() {
        plans = AlarmUtil.getPlansOfType(this,type);
        if(type.equalsIgnoreCase("BloodGlucose")){
            for (int i = 0; i < plans.size(); i++) {
                for (int j = 0; j < defaultIds.length; j++) {
                    if(plans.get(i).plan_template.uid.equalsIgnoreCase(defaultIds[j])){
                        plans.remove(i);
                        // Stepping back after a removal keeps the element that moved into slot i
                        // from being skipped. For example, with [A, D, B] where D is a default, D
                        // is removed at i=1, i drops to 0, and the loop then checks B at index 1.
                        i--;
                        break;
                    }
                }
            }
        }
        Log.d("plan","获得的方案个数=" + plans.size());
        // The adapter reads plans directly, so this one call refreshes the visible rows.
        mNotifyAdapter.notifyDataSetChanged();
    }
}
