/*
 * Shows a fixed list of seven medical check types, each with a tag and a default period in months,
 * and marks which of them the current patient already has an active plan for. initTreats runs one
 * joined query per tag and stores the first matching plan in the slot with the same index, or null
 * if there is none. mAdapter draws one row per slot. An empty slot opens the add screen with the
 * tag and default period; a filled slot opens the same screen with the plan as JSON. The activity
 * registers as a plans-changed listener in onCreate and unregisters in onDestroy, and onStart and
 * each change notification reload the slots. A second adapter lists the plans field and can stop a
 * plan, marking it, cancelling its alarms and queueing an upload.
 */
package com.elvarix.act;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.j256.ormlite.stmt.QueryBuilder;
import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.db.DataUploadRecord;
import com.elvarix.model.db.Plan_Detail;
import com.elvarix.model.db.Plan_Template;
import com.elvarix.model.db.Plan_Whole;
import com.elvarix.utils.AlarmUtil;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.OnPlansChanged;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

/**
 * 诊疗日程列表界面
 */
public class TreatScheduleActivity extends BaseActivity implements OnPlansChanged {
    private ListView mListView = null;
    private View mListFooter = null;
    /**
     * Only mAdapter_old reads this flag, to decide whether each row's delete view is shown.
     */
    private boolean editStatus = false;
    /**
     * The label, tag and period arrays are parallel: row i uses label i, tag i (matched against
     * the detail types column) and period i in months, so they must keep the same length and
     * order.
     */
    private String[] mTreatLabels = { "糖化血红蛋白检查", "血常规检查", "尿常规检查", "肝功能检查",
            "心电图检查", "眼底检查", "足底检查" };
    private String[] mTreatTags = { "GlycatedHemoglobins", "BloodRoutine", "UrineRoutine", "LiverFunction",
            "Electrocardiogram", "Fundoscopy", "Foot" };
    private int[] mTreatPeriods = { 3, 6, 6, 12, 6, 12, 12 };
    /**
     * One slot per check type; null means no matching active plan was found, and the row then
     * shows as not opened.
     */
    private Plan_Whole[] mTreatPlans = new Plan_Whole[mTreatLabels.length];

    /**
     * 新定制列表适配器
     */
    BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // The row count is always the number of check types, whatever the database holds.
            return mTreatPlans.length;
        }

        @Override
        public Object getItem(int position) {
            return mTreatPlans[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Each call inflates a fresh row and ignores convertView, so no state carries over
            // from a previously shown row.
            View view = View.inflate(TreatScheduleActivity.this, R.layout.item_list_treat_schedule, null);

            view.findViewById(R.id.sche_edit_del);
            TextView mTitleView = (TextView) view.findViewById(R.id.item_list_treat_schedule_title);
            TextView mTimeView = (TextView) view.findViewById(R.id.item_list_treat_schedule_time);
            RadioButton mIsSelectedView = (RadioButton) view.findViewById(R.id.item_list_treat_schedule_is_open);
            mIsSelectedView.setEnabled(false);

            mTitleView.setText(mTreatLabels[position]);
            final Plan_Whole plan = mTreatPlans[position];
            // Not opened: the row shows the default period, for example "每3个月" for the first check
            // type.
            if (plan == null) {
                mTimeView.setText("每" + mTreatPeriods[position] + "个月");
                mTimeView.setTextColor(Color.parseColor("#9b9b9b"));
                mIsSelectedView.setText("未开启");
                mIsSelectedView.setChecked(false);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tag and default period are passed so the add screen can start a new
                        // plan of this type.
                        gotoScheduleAddActivity(mTreatTags[position], mTreatPeriods[position]);
                    }
                });
            } else {
                mIsSelectedView.setText("已开启");
                mIsSelectedView.setChecked(true);
                // Only the first detail the collection yields is shown; toArray with a one-element
                // array returns an array of the collection's size, and element 0 is read.
                if (plan.plan_template.details.size() > 0) {
                    Plan_Detail planDetail = plan.plan_template.details.toArray(new Plan_Detail[1])[0];
                    String time = planDetail.month + "月" + planDetail.day + "日";
                    int circle = 1;
                    // A null or non-positive interval falls back to 1, and a circle of 1 prints no
                    // number: interval 3 with plan_mode 2 gives "每3个月", while interval 1 gives
                    // "每月"; any plan_mode other than 2 uses years.
                    if (plan.interval != null && plan.interval > 0) {
                        circle = plan.interval;
                    }
                    // cycle_type 0 is shown as a single date that includes the year instead of a
                    // repeat rule.
                    if (plan.cycle_type == 0) {
                        time = "仅一次, " + planDetail.year + "年" + time;
                    } else
                        time += ", 每" + (circle == 1 ? "" : circle + "个") +
                                (plan.plan_template.plan_mode == 2 ? "月" : "年");
                    mTimeView.setText(time);
                    mTimeView.setTextColor(Color.parseColor("#187df8"));
                } else
                    mTimeView.setText("");
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(TreatScheduleActivity.this, TreatScheduleAddActivity.class);
                        intent.putExtra("the type of plan", mTreatTags[position]);
                        // The plan goes to the add screen as a JSON string, along with its tag, so
                        // the screen works on the existing plan.
                        intent.putExtra("plan passed in", new Gson().toJson(plan));
                        startActivity(intent);
                    }
                });
            }
            return view;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZionApplication.initStatusBar(this);
        setContentView(R.layout.act_treat_schedule);
        // Paired with the removal in onDestroy, so the listener registry does not keep this
        // activity after it is destroyed.
        Config.addPlansChangedListeners(this);
        initHeader();
        initWidgets();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Config.delPlansChangedListeners(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloads on every start, so changes made on the add screen show when the user returns; on
        // first launch this runs in addition to the query from initWidgets.
        onPlansChanged();
    }

    /**
     * 初始化标题栏
     */
    private void initHeader() {
        setHeaderTitle("诊疗日程");
        showLeftButton("返回", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 初始化控件
     */
    private void initWidgets() {
        mListView = (ListView) this.findViewById(R.id.listview);
        mListView.setAdapter(mAdapter);
        // The footer opens the add screen with no tag, so no type or period is preset.
        mListFooter = View.inflate(this, R.layout.foot_list_treat_sche_add, null);
        mListFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoScheduleAddActivity(null);
            }
        });
        initTreats();
    }

    /**
     * 初始化"开启"状态
     */
    private void initTreats() {
        // Each check type is queried on its own; a failure for one tag leaves that slot unchanged
        // and the loop goes on.
        for (int i = 0; i < mTreatLabels.length; i++)
            try {
                QueryBuilder<Plan_Whole, String> planWholeQB = Config.getDatabaseHelper(this).getPlanWholeDao().queryBuilder();
                // Only plans of the current patient with execute_type 0 count; a stopped plan set
                // to 3 no longer matches.
                planWholeQB.where().eq("patient_uid", Config.getUid()).and().eq("execute_type", 0);
                QueryBuilder<Plan_Template, String> planTemplateQB = Config.getDatabaseHelper(this).getPlanTemplateDao().queryBuilder();
                QueryBuilder<Plan_Detail, String> planDetailQB = Config.getDatabaseHelper(this).getPlanDetailDao().queryBuilder();
                planDetailQB.where().eq("types", mTreatTags[i]);
                // Joining plan to template to detail keeps only plans whose template has a detail
                // with this tag.
                List<Plan_Whole> plans = planWholeQB.join(planTemplateQB.join(planDetailQB)).query();
                // An empty result clears the slot, so a plan that is no longer active stops
                // showing as opened.
                if (plans == null || plans.size() == 0)
                    mTreatPlans[i] = null;
                else
                    mTreatPlans[i] = plans.get(0);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        // Runs once after all slots are filled, so the list redraws a single time.
        mAdapter.notifyDataSetChanged();
    }

    private void gotoScheduleAddActivity(String tag) {
        Intent intent = new Intent(this, TreatScheduleAddActivity.class);
        if (tag != null) {
            intent.putExtra("the type of plan", tag);
        }
        startActivity(intent);
    }

    /**
     * The period is added only together with a non-null tag; with a null tag the intent carries no
     * extras.
     */
    private void gotoScheduleAddActivity(String tag, int period) {
        Intent intent = new Intent(this, TreatScheduleAddActivity.class);
        if (tag != null) {
            intent.putExtra("the type of plan", tag);
            intent.putExtra("the period of plan", period);
        }
        startActivity(intent);
    }


    private String delPid;

    /**
     * 旧定制列表适配器
     */
    BaseAdapter mAdapter_old = new BaseAdapter() {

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

        @SuppressWarnings("deprecation")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = View.inflate(TreatScheduleActivity.this, R.layout.item_list_treat_schedule, null);

            View mDelView = view.findViewById(R.id.sche_edit_del);
            TextView mTitleView = (TextView) view.findViewById(R.id.item_list_treat_schedule_title);
            TextView mTimeView = (TextView) view.findViewById(R.id.item_list_treat_schedule_time);
            RadioButton mIsSelectedView = (RadioButton) view.findViewById(R.id.item_list_treat_schedule_is_open);

            mIsSelectedView.setText("已开启");
            mIsSelectedView.setChecked(true);

            mTitleView.setText(plans.get(position).plan_template.plan_title);
            Calendar hehe = Calendar.getInstance();
            Calendar haha = Calendar.getInstance();

            if (plans.get(position).plan_template.details.size() > 0) {
                Plan_Detail planDetail = plans.get(position).plan_template.details.toArray(new Plan_Detail[1])[0];
                String time = planDetail.month + "月" + planDetail.day + "日";
                int circle = 1;
                if (plans.get(position).interval != null && plans.get(position).interval > 0) {
                    circle = plans.get(position).interval;
                }
                if (plans.get(position).cycle_type == 0) {
                    time = "仅一次, " + planDetail.year + "年" + time;
                } else
                    time += ", 每" + (circle == 1 ? "" : circle + "个") +
                            (plans.get(position).plan_template.plan_mode == 2 ? "月" : "年");
                mTimeView.setText(time);
            } else
                mTimeView.setText("");

            mDelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UiHelper.showAlertDialog(TreatScheduleActivity.this, "确认停止该日程？", "",
                            "停止", "取消", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The plan is read by position when the dialog is confirmed,
                                    // so the list must not have changed since the row was drawn.
                                    final Plan_Whole plan = plans.get(position);
                                    // Setting execute_type to 3 takes the plan out of initTreats'
                                    // filter on execute_type 0.
                                    plan.execute_type = 3;
                                    try {
                                        // Alarms are cancelled before the row is saved; if the
                                        // update throws, the exception is only printed and the
                                        // upload record is still written.
                                        AlarmUtil.stopPlanWhole(plan, TreatScheduleActivity.this);
                                        Config.getDatabaseHelper(TreatScheduleActivity.this).getPlanWholeDao().update(plan);
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }
                                    // The record stores the plan uid, record type 93 and patient
                                    // uid, and the upload service is started right after it is
                                    // saved.
                                    DataUploadRecord up = new DataUploadRecord();
                                    up.duid = plan.uid;
                                    up.type = 93;
                                    up.uid = Config.getUid();
                                    try {
                                        Config.getDatabaseHelper(TreatScheduleActivity.this).getDataUploadRecordDao().createOrUpdate(up);
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }
                                    DataExchangeUtil.startUploadDataCenterService();
                                    // Reloads the slots so the stopped plan's row goes back to not
                                    // opened.
                                    onPlansChanged();
                                }
                            }, null);
                }
            });
            // The delete view is shown only in edit mode; otherwise it takes no space in the row.
            if (editStatus) {
                mDelView.setVisibility(View.VISIBLE);
            } else {
                mDelView.setVisibility(View.GONE);
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Row clicks open the detail screen and pass only the plan uid.
                    Intent intent = new Intent(TreatScheduleActivity.this, TreatScheduleDetailActivity.class);
                    intent.putExtra("plan_uid", plans.get(position).uid);
                    startActivity(intent);
                }
            });
            return view;
        }
    };

    /**
     * Starts empty and backs mAdapter_old only; nothing in this class adds to it.
     */
    List<Plan_Whole> plans = new LinkedList<Plan_Whole>();

    @Override
    public void onPlansChanged() {
        // Any change notification re-runs every per-tag query rather than updating single slots.
        initTreats();
    }
}
