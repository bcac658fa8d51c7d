/*
 * Loads one stored reminder plan by the id passed in the launching intent and lists its detail
 * rows for viewing only. Each row shows the detail's time and either a fixed every-day label or a
 * weekday name taken from the week string array. onCreate fills the shared plan and details fields
 * before the list adapter is attached, and the adapter reads those fields directly on every row.
 * The add controls of the shared layout are hidden, so nothing on this screen changes the plan.
 */
package com.elvarix.act;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvarix.R;
import com.elvarix.config.Config;
import com.elvarix.model.db.Plan_Detail;
import com.elvarix.model.db.Plan_Whole;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

public class XueyaNotifySettingDetailActivity extends BaseActivity {
    private ListView mListView;
    private View mAddView;
    private View mAddAreaView;

    /**
     * Stays null when no id is passed or no row matches; details then stays empty and the list
     * shows no rows.
     */
    Plan_Whole plan;
    List<Plan_Detail> details = new LinkedList<>();

    /**
     * Intent extra key under which callers must pass the plan uid.
     */
    public static final String plan_uid_tag = "plan_uid";

    /**
     * Weekday names, indexed by a detail's day_week.
     */
    private String[] weeks;

    public static final boolean EDIT = false;
    public static final boolean ADD = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_notify_setting_edit);
        // initData must run before initWidgets so details is already filled when the adapter is
        // set; no notifyDataSetChanged is called afterwards.
        initData();
        initHeader();
        initWidgets();
    }

    private void initData() {
        weeks = getResources().getStringArray(R.array.week);
        String plan_uid = getIntent().getStringExtra(plan_uid_tag);
        Log.d("plan", "plan_uid：" + plan_uid);
        try {
            if (plan_uid != null) {
                plan = Config.getDatabaseHelper(this).getPlanWholeDao().queryForId(plan_uid);
                // Each link of plan, template and details is checked, so a missing one leaves the
                // list empty instead of throwing.
                details.addAll(plan != null && plan.plan_template != null && plan.plan_template.details != null ? plan.plan_template.details : new LinkedList<Plan_Detail>());
                Log.d("plan", "获得计划：" + (plan != null && plan.plan_template != null ? plan.plan_template.plan_title : null) + " " + details.size());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    private void initHeader() {
        setHeaderTitle("血压详细设置");
        showLeftButton("返回", new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });

    }

    private void initWidgets() {
        mAddView = findViewById(R.id.act_notify_setting_edit_add_line);
        mAddAreaView = findViewById(R.id.act_notify_setting_edit_addArea_line);
        mAddView.setVisibility(View.GONE);
        mAddAreaView.setVisibility(View.GONE);
        mListView = (ListView) findViewById(R.id.act_notify_setting_edit_add_list);
        mListView.setAdapter(xueyaListAdapter);
    }

    BaseAdapter xueyaListAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return details.size();
        }

        @Override
        public Object getItem(int position) {
            return details.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, since details carries no stable key here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.d("plan", "getview()=" + position);
            Plan_Detail detail = details.get(position);
            // A recycled row is reused as is; inflation happens only when the ListView has none to
            // offer.
            if (convertView == null) {
                convertView = View.inflate(XueyaNotifySettingDetailActivity.this, R.layout.item_list_xueya_notification, null);

            }
            TextView mTimeView = (TextView) convertView.findViewById(R.id.item_act_notify_setting_edit_time);
            TextView mFrequencyView = (TextView) convertView.findViewById(R.id.item_act_notify_setting_edit_frequency);

            mTimeView.setText(detail.time);
            // Mode 0 is what the edit screen stores when all seven days are chosen, as a single
            // detail with no weekday.
            if (plan.plan_template.plan_mode == 0) {
                mFrequencyView.setText("每天");
            } else {
                // Example: a detail with day_week 4 shows the week label prefix followed by
                // weeks[4]; index 0 is Sunday, matching the edit screen's checkbox order.
                mFrequencyView.setText("周" + weeks[detail.day_week]);
            }

            return convertView;
        }
    };


}
