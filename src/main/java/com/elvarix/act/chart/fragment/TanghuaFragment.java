/*
 * Chart page for the Tanghua series (title 糖化血红蛋白). refreshData asks ChartDataHelper for
 * TangHuaData over the base window, passing this as the callback. callBack plots the result
 * through the page's plotTH and toggles the no-data label. callString is a second entry point: it
 * parses a BloodChartData JSON string and plots through plotXHDB, using goal bounds from
 * RemindHelper.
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
import com.elvarix.act.chart.callback.TangHuaData;
import com.elvarix.act.chart.fragment.helper.ChartDataHelper;
import com.elvarix.helper.RemindHelper;

public class TanghuaFragment extends BaseChartFragment implements DataCallBack<TangHuaData>, ChartCallBack {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mUrl = "file:///android_asset/chart/glycosylatedhemoglobinchart.html";
        title = "糖化血红蛋白";
        view = super.onCreateView(inflater, container, savedInstanceState);
        Log.d("chart", "thFragment.onCreateView()");
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches with the activity's current days and records page 2, which matches THPOSITION.
        // The host must be a ChartActivity or the cast throws.
        refreshData(((ChartActivity) getActivity()).days);
        ((ChartActivity) getActivity()).position = 2;

    }

    @Override
    public void refreshData(int days) {
        super.refreshData(days);
        Log.d("dev", "refreshData:" + days);
        // Passing this as the DataCallBack sends the result to callBack below.
        ChartDataHelper.getTangHuaDataNoThread(days, getActivity(), start, current, this);
    }

    @Override
    public void callBack(TangHuaData thd) {
        Log.d("dev", "" + gson.toJson(thd.getData()));
        // The data and labels are serialized with Gson and embedded as single-quoted string
        // arguments to plotTH.
        mWebView.loadUrl("javascript:plotTH('" + title + "','" + gson.toJson(thd.getData()) + "','" + gson.toJson(thd.getLabel()) + "')");
        // The chart is drawn either way. Null or empty data only decides whether the xh_what
        // message shows or code 123 hides it.
        if (thd.getData() == null || thd.getData().size() == 0) {
            handler.sendEmptyMessage(BaseChartFragment.xh_what);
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
        // The arguments are title, series, start time, end time, the literal "0.0", the goal's
        // lowest and highest values, then the literal "100.0".
        String str = "javascript:plotXHDB('" + title + "','" + gson.toJson(bcd.getXt()) + "','" +
                gson.toJson(bcd.getStartTimeLong()) + "','" + gson.toJson(bcd.getEndTimeLong())
                + "','" + "0.0','" + RemindHelper.getXuehongdanbaiGoal().lowest_value + "','"
                + RemindHelper.getXuehongdanbaiGoal().highest_value + "','100.0" + "')";
        mWebView.loadUrl(str);
        if (bcd.getXt() == null || bcd.getXt().getData().size() == 0)
            handler.sendEmptyMessage(BaseChartFragment.xh_what);
        else
            handler.sendEmptyMessage(123);
    }
}
