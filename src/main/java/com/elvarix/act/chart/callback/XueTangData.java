/*
 * Holds one float series plus the inherited label; getXueTangData fills it with each record's
 * glycemicIndex.
 */
package com.elvarix.act.chart.callback;

import com.elvarix.act.chart.fragment.ChartData;

public class XueTangData extends BaseData{
	private ChartData<Float> xt = new ChartData<Float>();

	public ChartData<Float> getXt() {
		return xt;
	}

	public void setXt(ChartData<Float> xt) {
		this.xt = xt;
	}
	
}
