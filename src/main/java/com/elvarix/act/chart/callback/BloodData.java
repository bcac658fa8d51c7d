/*
 * Holds three integer chart series plus the label inherited from BaseData. getBloodData fills gy,
 * dy and xt with each record's systolicPressure, diastolicPressure and heartRate, in record order.
 */
package com.elvarix.act.chart.callback;

import com.elvarix.act.chart.fragment.ChartData;

public class BloodData extends BaseData{

	/**
	 * The fields start non-null, so getGy().setName can be called without a check.
	 */
	private ChartData<Integer> gy = new ChartData<Integer>();
	private ChartData<Integer> dy = new ChartData<Integer>();
	private ChartData<Integer> xt = new ChartData<Integer>();

	public ChartData<Integer> getGy() {
		return gy;
	}

	public void setGy(ChartData<Integer> gy) {
		this.gy = gy;
	}

	public ChartData<Integer> getDy() {
		return dy;
	}

	public void setDy(ChartData<Integer> dy) {
		this.dy = dy;
	}

	public ChartData<Integer> getXt() {
		return xt;
	}

	public void setXt(ChartData<Integer> xt) {
		this.xt = xt;
	}
	
}
