/*
 * Base screen for charts over a chosen time span. initView wires a period list and a tappable time
 * label. Picking a period recomputes start backwards from the fixed end, calls getData and
 * relabels the range. getData is an empty hook that subclasses override to load data, and isShow
 * mirrors whether the list is visible.
 */
package com.elvarix.act.frag;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvarix.R;
import com.elvarix.act.BaseActivity;
import com.elvarix.utils.TimeUtil;
import com.elvarix.utils.Utils;

import java.util.Calendar;
import java.util.LinkedList;

public class BaseChartActivity extends BaseActivity {
    protected ListView listView;
    protected TextView time;
    /**
     * Captured once when the object is built, so every period is measured back from that moment,
     * not from the tap.
     */
    protected long end = System.currentTimeMillis();
    protected long start;
    protected boolean isShow = false;
    protected int days = 1;
    protected LinkedList<String> labels = new LinkedList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Needs a content view with listView and time already set, since both are looked up here; a
     * tapped position indexes both TimeUtil.getPeriod() and getPeriodString(), so the two arrays
     * must line up.
     */
    protected void initView() {
        listView = (ListView) findViewById(R.id.listView);
        ArrayAdapter adapter = new ArrayAdapter(this,
                R.layout.textview, TimeUtil.getPeriodString());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                days = TimeUtil.getPeriod()[position];

                start = setTime(end, days);
                getData(start, end);
                time.setText("时间范围：" + TimeUtil.getPeriodString()[position]
                        + "(" + Utils.timePeriod(end, start) + ")");

                listView.setVisibility(View.GONE);
                isShow = false;
            }
        });

        time = (TextView) findViewById(R.id.time);
        time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShow) {
                    listView.setVisibility(View.GONE);
                    isShow = false;
                } else {
                    listView.setVisibility(View.VISIBLE);
                    isShow = true;
                }
            }
        });
        // Sets the first range from days, which starts at 1, before any row is tapped.
        start = setTime(end, days);
        time.setText("时间范围：" + TimeUtil.getPeriodString()[0] + "("
                + Utils.timePeriod(end, start) + ")");
    }

    /**
     * Steps back by calendar days, not fixed milliseconds: with days = 7 it returns the same local
     * clock time seven days before end, even across a daylight-saving change.
     */
    protected long setTime(long end, int days) {
        Calendar theCa = Calendar.getInstance();
        theCa.setTimeInMillis(end);

        theCa.add(Calendar.DATE, -days);
        return theCa.getTimeInMillis();
    }

    /**
     * Called with the new range after each period pick; the body is empty here.
     */
    protected void getData(long start, long end) {

    }
}
