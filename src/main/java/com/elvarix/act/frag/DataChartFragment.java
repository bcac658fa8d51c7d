/*
 * Fragment showing a time-range label above a hidden period list. Tapping the label toggles the
 * list. Tapping a row maps its position to a day count and rewrites the label with a span ending
 * at currentTime. currentTime is fixed when the fragment object is created, so every range is
 * measured back from that moment. onCreateView loads the period names, inflates the layout and
 * runs initView before initTable.
 */
package com.elvarix.act.frag;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvarix.R;
import com.elvarix.utils.Utils;

public class DataChartFragment extends Fragment {
    private long end;
    private long start;
    private View xueya;
    private View xuetang;
    private View tanghua;
    private View tizhong;
    private View view;

    private TextView tv;
    private ListView listView;
    private String selectTime;
    private String[] items;
    private boolean isShow = false;
    private View time;
    private long currentTime = System.currentTimeMillis();
    private int days = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // the activity is only available once the fragment is attached
        items = getActivity().getResources().getStringArray(R.array.period);
        // Inflated without a parent, so layout attributes on the root view are not applied here.
        view = inflater.inflate(R.layout.frag_data_chart, null);

        xueya = view.findViewById(R.id.xueya);
        xuetang = view.findViewById(R.id.xuetang);
        tanghua = view.findViewById(R.id.tanghua);
        tizhong = view.findViewById(R.id.tizhong);
        initView();
        initTable();
        return view;
    }

    private void initView() {
        listView = (ListView) view.findViewById(R.id.listView);
        ArrayAdapter adapter = new ArrayAdapter(getActivity(), R.layout.textview, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Positions 0 to 5 map to 1, 7, 14, 30, 90 and 365 days; any other position leaves
                // days unchanged and the label is redrawn from the earlier value.
                switch (position) {
                    case 0:
                        days = 1;
                        break;
                    case 1:
                        days = 7;
                        break;
                    case 2:
                        days = 14;
                        break;
                    case 3:
                        days = 30;
                        break;
                    case 4:
                        days = 90;
                        break;
                    case 5:
                        days = 365;
                        break;
                }
                end = currentTime;
                // The 24L makes the product a long: for 365 days it is 31,536,000,000 ms, beyond
                // the int limit of 2,147,483,647, so int arithmetic would wrap.
                start = currentTime - days * 24L * 60 * 60 * 1000;
                tv.setText("时间范围：" + Utils.timePeriod(currentTime, start));
            }
        });
        // The list starts hidden with isShow false, so the first label tap shows it.
        listView.setVisibility(View.GONE);
        isShow = false;
        // The row listener reads tv only when a row is tapped, and by then this assignment has
        // already run.
        tv = (TextView) view.findViewById(R.id.time);
        // The first label uses days = 1, a span of 86,400,000 ms back from currentTime.
        tv.setText("时间范围：" + Utils.timePeriod(currentTime, currentTime - days * 24L * 60 * 60 * 1000));
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isShow) {
                    listView.setVisibility(View.VISIBLE);
                    isShow = true;
                } else {
                    listView.setVisibility(View.GONE);
                    isShow = false;
                }
            }
        });
    }

    private void initTable() {

    }

    private void initXuetang() {

    }

    private void initXueya() {

    }

    private void initTanghua() {

    }

    private void initTizhong() {

    }
}
