/*
 * Chart page for the Xuetang series (title 血糖数值). refreshData fetches XueTangData through
 * ChartDataHelper over the base window, and callBack plots it with the page's plotXT using fixed
 * literal bounds. callString parses a BloodChartData JSON string and also calls plotXT, but with
 * time range and goal values from RemindHelper. Each path posts xt_what or 123 so the no-data
 * label matches the series.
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
import com.elvarix.act.chart.callback.DataCallBack;
import com.elvarix.act.chart.callback.XueTangData;
import com.elvarix.act.chart.fragment.helper.ChartDataHelper;
import com.elvarix.helper.RemindHelper;

public class XuetangFragment extends BaseChartFragment implements DataCallBack<XueTangData>, ChartCallBack {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mUrl = "file:///android_asset/chart/bloodsugarchart.html";
        title = "血糖数值";
        view = super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches with the activity's current days and records page 0, which matches XTPOSITION.
        refreshData(((ChartActivity) getActivity()).days);
        ((ChartActivity) getActivity()).position = 0;

    }


    @Override
    public void refreshData(int days) {
        super.refreshData(days);
        Log.d("dev", "refreshData:" + days);
        ChartDataHelper.getXueTangDataNoThread(days, getActivity(), start, current, this);
    }

    @Override
    public void callBack(XueTangData xtData) {
        Log.d("dev", "callBack:" + new Gson().toJson(xtData));
        // After title, series and labels, the six remaining arguments are fixed literals rather
        // than RemindHelper goals. The doubles concatenate as text, so 3.9 is sent as '3.9'.
        String str = "javascript:plotXT('" + title + "','" + gson.toJson(xtData.getXt()) + "','"
                + gson.toJson(xtData.getLabel()) + "', '20', '40', '" + 3.9 + "', '" + 6.1 + "', '" + 3.9 + "', '" + 7.8 + "')";
        Log.d("chart", str);
        mWebView.loadUrl(str);
        // The label is toggled on the xt series only, and a null series counts as empty.
        if (xtData.getXt() == null || xtData.getXt().getData().size() == 0)
            handler.sendEmptyMessage(BaseChartFragment.xt_what);
        else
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
        // The third argument is the literal '123'. Then come start and end time, "0.0", the
        // Canqian goal's lowest and highest values, the Canhou goal's highest value and "100.0".
        String str = "javascript:plotXT('" + title + "','" + gson.toJson(bcd.getXt()) + "','123" + "','"
                + gson.toJson(bcd.getStartTimeLong()) + "','" + gson.toJson(bcd.getEndTimeLong())
                + "','" + "0.0" + "','" + RemindHelper.getCanqianGoal().lowest_value + "','"
                + RemindHelper.getCanqianGoal().highest_value + "','" + RemindHelper.getCanhouGoal().highest_value
                + "','" + "100.0" + "')";
        Log.d("chart", str);
        mWebView.loadUrl(str);
        if (bcd.getXt() == null || bcd.getXt().getData().size() == 0)
            handler.sendEmptyMessage(BaseChartFragment.xt_what);
        else
            handler.sendEmptyMessage(123);
    }
}
