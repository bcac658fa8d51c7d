/*
 * Lists the current user's finished lab reports from the local database, newest check date first,
 * and opens the matching screen when one is tapped. initData reloads mDataList on every onStart,
 * so the list is refreshed on returning from a screen opened here. The adapter, the sort and the
 * click handler each branch on the runtime type, handling CheckPicReport and LabReport entries.
 */
package com.elvarix.act;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.j256.ormlite.stmt.QueryBuilder;
import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.act.card.AddLabReportActivity;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.db.CheckPicReport;
import com.elvarix.model.db.LabReport;
import com.elvarix.orm.DatabaseOpenHelperZion;
import com.elvarix.utils.TimeUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MyCheckReportActivity extends BaseActivity {

    private ListView act_my_check_report_list = null;

    private List<Object> mDataList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZionApplication.initStatusBar(this);
        setContentView(R.layout.act_my_check_report_list);
        initHeader();
        initWidgets();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Loading in onStart rather than onCreate rereads the database each time the screen
        // becomes visible again.
        initData();
    }

    private void initHeader() {
        setHeaderTitle("检查报告");
        showLeftButton("返回", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initWidgets() {

        act_my_check_report_list = (ListView) findViewById(R.id.my_check_report_list);
        act_my_check_report_list.setAdapter(mAdapter);
        act_my_check_report_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                doClickItem(position);
            }
        });
    }

    private BaseAdapter mAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return mDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return mDataList.get(position);
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup arg2) {
            // Both report kinds use the same row layout, so any recycled view can be reused as is.
            if (view == null) {
                view = View.inflate(MyCheckReportActivity.this,
                        R.layout.item_list_my_check_report, null);
            }
            TextView check_date = ((TextView) view.findViewById(R.id.check_date));
            TextView check_name = ((TextView) view.findViewById(R.id.check_name));
            Object object = getItem(position);
            if (object instanceof CheckPicReport) {
                CheckPicReport cpReport = (CheckPicReport) object;
                check_date.setText(cpReport.checkDate);
                check_name.setText(cpReport.checkName);
            } else if (object instanceof LabReport) {
                LabReport labReport = (LabReport) object;
                // LabReport holds its check date as a long that is formatted here, while
                // CheckPicReport already holds it as a string.
                check_date.setText(TimeUtil.getYYYY_MM_DDHHmm(labReport.getCheckDateLong()));
                check_name.setText(labReport.getTitle());
            }
            return view;
        }
    };

    private void initData() {
        mDataList.clear();
        // A new helper is opened for each load and closed in finally, even when the query throws.
        DatabaseOpenHelperZion helper = new DatabaseOpenHelperZion(this);
        try {
            QueryBuilder<LabReport, String> builder = helper.getLabReportDao()
                    .queryBuilder();
            // Only reports with the current uid and isDone true are loaded, ordered by
            // done_dateLong descending; the sort below then reorders them by check date.
            builder.where().eq("uid", Config.getUid()).and()
                    .eq("isDone", true);
            builder.orderBy("done_dateLong", false);
            List<LabReport> ss = builder.query();
            if (ss != null && ss.size() > 0) {
                mDataList.addAll(ss);
            }
            // Sorts by check date, newest first: dates 200 and 100 come out as 200, then 100.
            // Returning explicit -1 and 1 avoids casting a long difference to int.
            Collections.sort(mDataList, new Comparator<Object>() {

                @Override
                public int compare(Object lhs, Object rhs) {
                    long lh = getTime(lhs);
                    long rh = getTime(rhs);
                    if (lh > rh)
                        return -1;
                    else if (lh < rh)
                        return 1;
                    else
                        return 0;
                }
            });

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            helper.close();
        }
        // Nothing loaded, including after an SQLException, gives the toast along with a refresh.
        if (mDataList != null && mDataList.size() > 0) {
            mAdapter.notifyDataSetChanged();
        } else {
            mAdapter.notifyDataSetChanged();
            UiHelper.toast(this, "还没有图片报告记录！");
        }

    }

    /**
     * Returns the check date in milliseconds for sorting; a CheckPicReport parses its string date.
     * Any other type gets the current time, which puts it ahead of older reports.
     */
    private long getTime(Object object) {
        if (object instanceof CheckPicReport) {
            return TimeUtil.StringYMDToLong(((CheckPicReport) object).checkDate);
        } else if (object instanceof LabReport) {
            return ((LabReport) object).getCheckDateLong();
        }
        return System.currentTimeMillis();
    }

    /**
     * A CheckPicReport opens the detail screen with the object and its unique_identifier; a
     * LabReport opens AddLabReportActivity with the report as Gson JSON.
     */
    private void doClickItem(int position) {
        Log.d("picreport", "报告  = " + new Gson().toJson(mDataList.get(position)));
        Intent intent = null;
        Object object = mDataList.get(position);
        if (object instanceof CheckPicReport) {
            CheckPicReport checkPicReport = (CheckPicReport) object;
            intent = new Intent(this, MyCheckReportDetailActivity.class);
            intent.putExtra("check_pic_report", checkPicReport);
            intent.putExtra("unique_identifier", checkPicReport.unique_identifier);
        } else if (object instanceof LabReport) {
            intent = new Intent(this, AddLabReportActivity.class);
            intent.putExtra("data_passing_in", new Gson().toJson((LabReport) object));
        }
        startActivity(intent);
    }
}
