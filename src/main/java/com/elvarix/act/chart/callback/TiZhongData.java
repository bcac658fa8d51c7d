/*
 * Holds two float series and the inherited label. getTiZhongData puts each record's weight into tz
 * and the computed BMI into bmi, using 0 for bmi when the user's height is missing or zero.
 */
package com.elvarix.act.chart.callback;

import com.elvarix.act.chart.fragment.ChartData;

public class TiZhongData extends BaseData{
	private ChartData<Float> tz = new ChartData<Float>();
	private ChartData<Float> bmi = new ChartData<Float>();

	public ChartData<Float> getTz() {
		return tz;
	}

	public void setTz(ChartData<Float> tz) {
		this.tz = tz;
	}

	public ChartData<Float> getBmi() {
		return bmi;
	}

	public void setBmi(ChartData<Float> bmi) {
		this.bmi = bmi;
	}
	
}
