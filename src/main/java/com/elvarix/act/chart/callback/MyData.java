package com.elvarix.act.chart.callback;

import java.util.ArrayList;
import java.util.List;

/**
 * A named series of XYChartData points, sent to the chart pages as JSON (Gson): name, data.
 */
public class MyData<T> {
	private String name;
	private List<XYChartData<T>> data = new ArrayList<XYChartData<T>>();

	public void setName(String name) {
		this.name = name;
	}

	public List<XYChartData<T>> getData() {
		return data;
	}

	public void setData(List<XYChartData<T>> data) {
		this.data = data;
	}
}
