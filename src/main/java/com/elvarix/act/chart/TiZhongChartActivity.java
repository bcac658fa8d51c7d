/*
 * Shows a bar chart. onCreate sets the act_chart_tizhong layout, finds the chart and runs
 * initView, then requests the inherited start–end range. getData passes 25 and that range to
 * DBManager.getTizhong, with this activity as the callback. callBack hands the bars and labels to
 * the chart and finishes with the chart's initView.
 */
package com.elvarix.act.chart;

import android.os.Bundle;

import com.elvarix.R;
import com.elvarix.act.frag.BaseChartActivity;
import com.elvarix.db.DBCallBack;
import com.elvarix.db.DBManager;
import com.elvarix.utils.charts.MyTiZhongChartView;

import java.util.LinkedList;

import org.xclcharts.chart.BarData;

public class TiZhongChartActivity extends BaseChartActivity implements DBCallBack<BarData>{

	private MyTiZhongChartView chart;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_chart_tizhong);
		chart = (MyTiZhongChartView)findViewById(R.id.chart);
		initView();
		getData(start, end);
	}

	
	@Override
	public void callBack(LinkedList<BarData> array, LinkedList<String> labels) {
		chart.setChartData(array);
		chart.setChartLabels(labels);
		chart.initView();
	}

	@Override
	protected void getData(long start, long end) {
		DBManager.getTizhong(this, this, 25, start, end);
	}
}
