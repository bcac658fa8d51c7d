/*
 * Shows reminder settings for blood-glucose plans: either the one plan whose uid arrives in the
 * intent, or every plan of type "BloodGlucose". initData loads the Plan_Whole records and builds a
 * String[][] for each plan through getPlanDetailString, which queries Plan_Detail rows for nine
 * measurement contexts. The adapter later reads those strings by list position in
 * setPlanDetailView, so plans and viewStrings must keep the same length and order. initData has to
 * run before initWidgets, because the adapter's count comes from plans.
 */
package com.elvarix.act;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.j256.ormlite.stmt.QueryBuilder;
import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.config.Config;
import com.elvarix.model.db.Plan_Detail;
import com.elvarix.model.db.Plan_Whole;
import com.elvarix.model.db.TimePoint;
import com.elvarix.orm.DatabaseOpenHelperZion;
import com.elvarix.utils.AlarmUtil;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

public class XuetangNotifySettingDetailActivity extends BaseActivity {
    public static final String plan_uid_tag = "uid";
    public static final String type_tag = "type";
    private ListView mDetailListView;
    private String type;
    private String uid = "";

    /**
     * Starts empty, so if the uid query throws SQLException, plans stays empty and the list shows
     * no rows.
     */
    List<Plan_Whole> plans = new LinkedList<>();
    private String[] times;

    /**
     * One entry per plan, in the same order as plans. Each entry is indexed by context: [0] holds
     * the time and context label, and [1] holds the frequency text, or null when that context has
     * no detail rows.
     */
    private List<String[][]> viewStrings = new LinkedList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZionApplication.initStatusBar(this);
        setContentView(R.layout.act_notify_setting_xuetang_detail);
        initData();
        initHeader();
        initWidgets();
    }

    private void initData(){
        type = getIntent().getStringExtra(type_tag);
        uid = getIntent().getStringExtra(plan_uid_tag);
        // A missing or empty uid falls back to loading every blood-glucose plan.
        if(uid != null && !uid.equalsIgnoreCase("")){
            try {
                plans = Config.getDatabaseHelper(this).getPlanWholeDao().queryForEq("uid", uid);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }else{
            plans = AlarmUtil.getPlansOfType(this, "BloodGlucose");
        }

        // times must have at least contexts.length (9) entries, since getPlanDetailString reads
        // times[i] for each context index.
        times = getResources().getStringArray(R.array.times);
        Log.d("plan", "计划个数=" + plans.size());
        for (Plan_Whole plan : plans) {
            viewStrings.add(getPlanDetailString(plan));
        }
        Log.d("plan", new Gson().toJson(viewStrings));
    }



    private void initHeader(){
        setHeaderTitle("血糖详细设置");
        showLeftButton("返回", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initWidgets() {
        mDetailListView = (ListView)findViewById(R.id.act_notify_setting_xuetang_detail_list);

        mDetailListView.setAdapter(detailAdapter);
    }

    /**
     * Starts the edit screen without passing any extras.
     */
    private void gotoSettingEdit(){
        Intent intent = new Intent(this, XuetangNotifySettingEditActivity.class);
        startActivity(intent);

    }

    // Measurement contexts shown for each plan, in display order
    private int[] contexts = new int[]{1,2,3,4,5,6,7,8,9};
    /**
     * Indexed directly by Plan_Detail.day_week, so stored day_week values must lie in 0..6, with 0
     * giving the first label.
     */
    private String[] day_weeks = new String[]{"日","一","二","三","四","五","六"};
    /**
     * Reads plans when each method is called, so the list that initData assigns is the one the
     * adapter uses.
     */
    BaseAdapter detailAdapter = new BaseAdapter() {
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
            Plan_Whole plan = plans.get(position);
            // Recycled rows are safe to reuse because setPlanDetailView sets visibility on all
            // nine lines every time.
            if (convertView == null) {
                convertView = View.inflate(XuetangNotifySettingDetailActivity.this, R.layout.item_notify_setting_xuetang_detail, null);
            }
            String title = "";
            // plan_type 0 or 3 gets the doctor-task prefix; every other value is labelled a
            // personal task.
            if(plan.plan_template.plan_type.intValue() == 0 || plan.plan_template.plan_type.intValue() == 3){
                title += "医生任务: ";
            }else{
                title += "个人任务: ";
            }
            ((TextView)convertView.findViewById(R.id.item_notify_setting_xuetang_detail_title)).setText(title + plan.plan_template.plan_title);
            setPlanDetailView(convertView, position);
            return convertView;
        }
    };

    /**
     * Runs one query per context, filtered by the plan template's uid and the context value and
     * sorted by day_week ascending, so weekday labels come out in order. When a context has no
     * rows, [1] stays null and that line is hidden later. Example: weekly mode with rows whose
     * day_week is 1 and 3 gives "每周 一三".
     */
    private String[][] getPlanDetailString(Plan_Whole plan){
        DatabaseOpenHelperZion helper = Config.getDatabaseHelper(this);
        String[][] result = new String[contexts.length][2];
        for (int i = 0; i < contexts.length; i++) {
            result[i][0] = times[i] + " " + Plan_Detail.getContext(contexts[i]);
            try {
                QueryBuilder<Plan_Detail, String> qb = helper.getPlanDetailDao().queryBuilder();
                qb.where().eq("plan", plan.plan_template.uid).and().eq("context", contexts[i]);
                qb.orderBy("day_week", true);
                List<Plan_Detail> details = qb.query();
                Log.d("plan", Plan_Detail.getContext(contexts[i]) + details.size());
                if(details.size() > 0){
                    String s = "";
                    // Mode 0 gives the daily text whatever rows exist. A mode other than 0 or 1
                    // leaves s as an empty string, which is non-null, so the line is still shown
                    // with a blank frequency.
                    if(plan.plan_template.plan_mode.intValue() == 0){
                        s = "每天";
                    }else if(1 == plan.plan_template.plan_mode.intValue()){
                        if(details.size() == 7){
                        }
                        StringBuilder sb = new StringBuilder();
                        sb.append("每周 ");
                        for (Plan_Detail detail : details) {
                            sb.append(day_weeks[detail.day_week.intValue()]).append("");
                        }
                        s = sb.toString();
                    }
                    // Uses the time from the first row, which has the lowest day_week. When that
                    // time is null, it falls back to the context's default from
                    // TimePoint.getContextTime.
                    result[i][0] =  (details.get(0).time == null ? TimePoint.getContextTime(contexts[i]) : details.get(0).time ) + " " + Plan_Detail.getContext(contexts[i]);
                    result[i][1] = s;
                }


            } catch (SQLException e) {
                // A failed query leaves this context's [1] as null, so its line is hidden rather
                // than the whole row failing.
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Each row of views holds the line, time and frequency view ids for contexts[i], in the same
     * order. The array must keep contexts.length rows.
     */
    private void setPlanDetailView(View view, int position){
        int[][] views = new int[][]{
                {R.id.item_notify_setting_xuetang_detail_fasting_line, R.id.item_notify_setting_xuetang_detail_fasting_time, R.id.item_notify_setting_xuetang_detail_fasting_frequency},
                {R.id.item_notify_setting_xuetang_detail_before_breakfast_line, R.id.item_notify_setting_xuetang_detail_before_breakfast_time, R.id.item_notify_setting_xuetang_detail_before_breakfast_frequency},
                {R.id.item_notify_setting_xuetang_detail_after_breakfast_line, R.id.item_notify_setting_xuetang_detail_after_breakfast_time, R.id.item_notify_setting_xuetang_detail_after_breakfast_frequency},
                {R.id.item_notify_setting_xuetang_detail_before_lunch_line, R.id.item_notify_setting_xuetang_detail_before_lunch_time, R.id.item_notify_setting_xuetang_detail_before_lunch_frequency},
                {R.id.item_notify_setting_xuetang_detail_after_lunch_line, R.id.item_notify_setting_xuetang_detail_after_lunch_time, R.id.item_notify_setting_xuetang_detail_after_lunch_frequency},
                {R.id.item_notify_setting_xuetang_detail_before_supper_line, R.id.item_notify_setting_xuetang_detail_before_supper_time, R.id.item_notify_setting_xuetang_detail_before_supper_frequency},
                {R.id.item_notify_setting_xuetang_detail_after_supper_line, R.id.item_notify_setting_xuetang_detail_after_supper_time, R.id.item_notify_setting_xuetang_detail_after_supper_frequency},
                {R.id.item_notify_setting_xuetang_detail_before_bed_line, R.id.item_notify_setting_xuetang_detail_before_bed_time, R.id.item_notify_setting_xuetang_detail_before_bed_frequency},
                {R.id.item_notify_setting_xuetang_detail_night_line, R.id.item_notify_setting_xuetang_detail_night_time, R.id.item_notify_setting_xuetang_detail_night_frequency}
        };
        for (int i = 0; i < contexts.length; i++) {
            Log.d("plan", viewStrings.get(position)[i][0] + " " + viewStrings.get(position)[i][1]);
            // A null frequency is how getPlanDetailString marks a context with no detail rows.
            if(viewStrings.get(position)[i][1] == null){
                view.findViewById(views[i][0]).setVisibility(View.GONE);
            }else{
                view.findViewById(views[i][0]).setVisibility(View.VISIBLE);
                ((TextView)view.findViewById(views[i][1])).setText(viewStrings.get(position)[i][0]);
                ((TextView)view.findViewById(views[i][2])).setText(viewStrings.get(position)[i][1]);
            }
        }
    }

}
