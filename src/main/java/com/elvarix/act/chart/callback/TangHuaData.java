/*
 * Holds a list of integer series plus the inherited label. getTangHuaData adds one two-point
 * series per record and pads each with leading nulls up to its index.
 */
package com.elvarix.act.chart.callback;

import com.elvarix.act.chart.fragment.ChartData;

import java.util.ArrayList;
import java.util.List;

public class TangHuaData extends BaseData{

	private List<ChartData<Integer>> data = new ArrayList<ChartData<Integer>>();

	public List<ChartData<Integer>> getData() {
		return data;
	}

	public void setData(List<ChartData<Integer>> data) {
		this.data = data;
	}
	
}
