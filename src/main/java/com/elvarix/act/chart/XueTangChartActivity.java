/*
 * Shows a line chart with the same view class as the blood-pressure screen. It fetches through
 * DBManager.getXueTangChartData with 21 and configures the chart with setXueTangAxis. onCreate
 * runs initView, looks up the chart and then requests data. callBack sets the labels, the points
 * and the axis, and calls the chart's initView last.
 */
package com.elvarix.act.chart;

import android.os.Bundle;

import com.elvarix.R;
import com.elvarix.act.frag.BaseChartActivity;
import com.elvarix.db.DBCallBack;
import com.elvarix.db.DBManager;
import com.elvarix.utils.charts.MyBloodLineChatView;

import java.util.LinkedList;

import org.xclcharts.chart.LineData;

public class XueTangChartActivity extends BaseChartActivity implements DBCallBack<LineData>{

	private MyBloodLineChatView chart;
	private LinkedList<LineData> chartData = new LinkedList<LineData>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_chart_xuetang);
		initView();
		// The chart is assigned before getData, so it already exists when callBack uses it.
		chart = (MyBloodLineChatView)findViewById(R.id.chart);
		getData(start, end);
	}
	
	@Override
	protected void getData(long start, long end) {
		DBManager.getXueTangChartData(this, this, 21, start, end);
	}
	
	@Override
	public void callBack(LinkedList<LineData> array,LinkedList<String> labels) {
		chart.setLabels(labels);
		chart.setChartData(array);
		chart.setXueTangAxis();
		chart.initView();
	}
}
