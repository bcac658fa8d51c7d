/*
 * Shows a line chart for the act_blood_pressure_chart layout. onCreate finds the chart view, runs
 * the inherited initView, then calls getData for the inherited start–end range. getData asks
 * DBManager for the rows for code 22 and passes this activity as the DBCallBack. callBack pushes
 * the returned lines and labels into the chart, sets its blood axis and ends with the chart's
 * initView.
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

public class BloodPressureChartActivity extends BaseChartActivity implements DBCallBack<LineData>{

	private MyBloodLineChatView chartView;
	protected LinkedList<LineData> chartData = new LinkedList<LineData>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_blood_pressure_chart);
		// The lookup must follow setContentView, because before the layout is set the view doesn't
		// exist yet.
		chartView = (MyBloodLineChatView)findViewById(R.id.chart);
		initView();
		getData(start, end);
	}

	@Override
	protected void getData(long start, long end) {
		DBManager.getDataFromDb(this.getApplicationContext(), this,	
				22, start, end);
	}

	@Override
	public void callBack(LinkedList<LineData> array,
			LinkedList<String> labels) {
		// Replaces the list, and also the inherited labels, with what the database query returned.
		chartData = array;
		this.labels = labels;
		chartView.setChartData(chartData);
		chartView.setLabels(labels);
		// The axis is set before initView, which stays the last call.
		chartView.setBloodAxis();
		chartView.initView();;
	}

	
	
}
