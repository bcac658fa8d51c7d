/*
 * Chart page for the Xueya series (title 血压数据). refreshData fetches BloodData through
 * ChartDataHelper over the base window, and callBack plots the gy, dy and xt series with labels
 * through the page's plotchart. callString parses a BloodChartData JSON string and plots through
 * plotXY, adding start and end times and two goal ranges from RemindHelper. Both paths decide the
 * no-data label from the gy series alone.
 */
package com.elvarix.act.chart.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.elvarix.act.chart.ChartActivity;
import com.elvarix.act.chart.callback.BloodChartData;
import com.elvarix.act.chart.callback.BloodData;
import com.elvarix.act.chart.callback.DataCallBack;
import com.elvarix.act.chart.fragment.helper.ChartDataHelper;
import com.elvarix.helper.RemindHelper;

public class XueyaFragment extends BaseChartFragment implements DataCallBack<BloodData>, ChartCallBack {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mUrl = "file:///android_asset/chart/bloodpressurechart.html";
        title = "血压数据";
        view = super.onCreateView(inflater, container, savedInstanceState);
        Log.d("chart", "xyFragment.onCreateView()");
        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Refetches with the activity's current days and records page 1, which matches XYPOSITION.
        refreshData(((ChartActivity) getActivity()).days);
        ((ChartActivity) getActivity()).position = 1;

    }


    @Override
    public void refreshData(int days) {
        super.refreshData(days);
        Log.d("chart", "血压线程id " + Thread.currentThread().getId());
        Log.d("dev", "refreshData:" + days);
        ChartDataHelper.getBloodDataNoThread(days, getActivity(), start, current, this);
    }

    @Override
    public void callBack(BloodData bd) {
        // The arguments are title, gy, dy, xt and labels, each serialized with Gson inside single
        // quotes.
        mWebView.loadUrl("javascript:plotchart('" + title + "','" + gson.toJson(bd.getGy()) + "','" + gson.toJson(bd.getDy()) + "','" + gson.toJson(bd.getXt()) + "','" + gson.toJson(bd.getLabel()) + "')");
        Log.d("chart", "xyFragment.loadUrl");
        // Only gy is checked, so empty dy or xt data with a non-empty gy still hides the label.
        if (bd.getGy() == null || bd.getGy().getData().size() == 0) {
            Log.d("chart", "血压没有数据 ");
            handler.sendEmptyMessage(BaseChartFragment.xy_what);
        } else
            handler.sendEmptyMessage(123);
    }

    @Override
    public void callBackA(int days) {
        Log.d("dev", "call back days:" + days);
        refreshData(days);
    }

    @Override
    public void callString(String cause) {

        BloodChartData bcd = new Gson().fromJson(cause, BloodChartData.class);
        // Unlike the other fragments, the start and end times are appended with plain string
        // concatenation instead of gson.toJson. The goal order is the Shuzhangya lowest and
        // highest values, then the Shousuoya lowest and highest values.
        String str = "javascript:plotXY('" + title + "','" + gson.toJson(bcd.getXt()) + "','" +
                gson.toJson(bcd.getGy()) + "','" + gson.toJson(bcd.getDy()) + "','" + gson.toJson(bcd.getMyc())
                + "','" + bcd.getStartTimeLong() + "','" + bcd.getEndTimeLong() + "','" +
                RemindHelper.getShuzhangyaGoal().lowest_value + "','" +
                RemindHelper.getShuzhangyaGoal().highest_value + "','" +
                RemindHelper.getShousuoyaGoal().lowest_value + "','" +
                RemindHelper.getShousuoyaGoal().highest_value
                + "')";
        Log.d("chart", str);
        mWebView.loadUrl(str);

        Log.d("dev", "x" + gson.toJson(bcd.getGy()));
        Log.d("dev", "y" + gson.toJson(bcd.getDy()));
        Log.d("dev", "z" + gson.toJson(bcd.getXt()));
        // Empty or null gy posts xy_what to show the label; otherwise 123 hides it.
        if (bcd.getGy() == null || bcd.getGy().getData().size() == 0)
            handler.sendEmptyMessage(BaseChartFragment.xy_what);
        else
            handler.sendEmptyMessage(123);
    }
}
