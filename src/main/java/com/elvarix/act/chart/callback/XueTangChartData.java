/*
 * Wraps one chart series whose points are Float arrays; it starts as an empty ChartData until
 * setXt replaces it.
 */
package com.elvarix.act.chart.callback;

import com.elvarix.act.chart.fragment.ChartData;

public class XueTangChartData {

	private ChartData<Float[]> xt = new ChartData<Float[]>();

	public ChartData<Float[]> getXt() {
		return xt;
	}

	public void setXt(ChartData<Float[]> xt) {
		this.xt = xt;
	}
}
