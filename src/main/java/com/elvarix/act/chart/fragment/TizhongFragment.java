/*
 * Chart page for weight and BMI. refreshData fetches TiZhongData through ChartDataHelper over the
 * base window, and callBack plots weight, BMI and labels with the page's plotTZ. callString parses
 * a BloodChartData JSON string and also calls plotTZ, but with a different argument list built
 * from the user's height and RemindHelper's BMI goal, so the page script receives two shapes of
 * call. Both paths post tz_what or 123 to toggle the no-data label.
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
import com.elvarix.act.chart.callback.TiZhongData;
import com.elvarix.act.chart.fragment.helper.ChartDataHelper;
import com.elvarix.config.Config;
import com.elvarix.helper.RemindHelper;

public class TizhongFragment extends BaseChartFragment implements DataCallBack<TiZhongData>, ChartCallBack {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mUrl = "file:///android_asset/chart/bmichart.html";
        title = "体重 BMI";
        view = super.onCreateView(inflater, container, savedInstanceState);
        Log.d("chart", "tzFragment.onCreateView()");
        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        Log.d("chart", "tzFragment.onResume()");
        // Refetches with the activity's current days and records page 3, which matches TZPOSITION.
        refreshData(((ChartActivity) getActivity()).days);
        ((ChartActivity) getActivity()).position = 3;
    }


    @Override
    public void refreshData(int days) {
        super.refreshData(days);
        Log.d("chart", "体重线程id " + Thread.currentThread().getId());
        Log.d("dev", "refreshData:" + days);
        ChartDataHelper.getTiZhongDataNoThread(days, getActivity(), start, current, this);
    }

    @Override
    public void callBack(TiZhongData tizhdata) {
        // The arguments are title, the weight series, the BMI series and the labels, each as Gson
        // JSON in single quotes.
        String str = "javascript:plotTZ('" + title + "','" + gson.toJson(tizhdata.getTz()) + "','"
                + gson.toJson(tizhdata.getBmi()) + "','" + gson.toJson(tizhdata.getLabel()) + "')";

        mWebView.loadUrl(str);
        Log.d("chart", "tzFragment.loadUrl");
        // Emptiness is judged by the BMI series only, so weight data with an empty BMI series
        // still shows the no-data label.
        if (tizhdata.getBmi() == null || tizhdata.getBmi().getData().size() == 0) {
            Log.d("chart", "体重没有数据 ");
            handler.sendEmptyMessage(BaseChartFragment.tz_what);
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
        // The height is divided by 100.F into a float; for example, a stored 170 becomes 1.7. It
        // is followed by start and end times, the BMI goal bounds and RemindHelper.BMI_FAT.
        String str = "javascript:plotTZ('" + title + "','" + gson.toJson(bcd.getXt()) + "','"
                + Config.getUserInfo().getHeight() / 100.F + "','" + gson.toJson(bcd.getStartTimeLong()) + "','"
                + gson.toJson(bcd.getEndTimeLong()) + "','" + RemindHelper.getBMIGoal().lowest_value + "','" + RemindHelper.getBMIGoal().highest_value
                + "','" + RemindHelper.BMI_FAT + "')";
        Log.d("chart", str);
        mWebView.loadUrl(str);
        if (bcd.getXt() == null || bcd.getXt().getData().size() == 0)
            handler.sendEmptyMessage(BaseChartFragment.tz_what);
        else
            handler.sendEmptyMessage(123);
    }
}
