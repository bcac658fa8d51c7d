package com.elvarix.act.chart.fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A named series of plain values, one per label, sent to the chart pages as JSON (Gson): name,
 * data. A null value is a gap. data is an empty list, never null, on a new instance.
 */
public class ChartData<T> {
	private String name;
	private List<T> data = new ArrayList<T>();

	public List<T> getData() {
		return data;
	}

	public void setData(List<T> data) {
		this.data = data;
	}

	public void setName(String name) {
		this.name = name;
	}
}
