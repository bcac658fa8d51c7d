/*
 * Holds up to four named series of chart points, gy, dy, xt and myc, together with the bounds of
 * the queried time range. ChartDataHelper fills it and serialises it with Gson, so these field
 * names become the keys of the JSON it sends.
 */
package com.elvarix.act.chart.callback;

public class BloodChartData {

	/**
	 * Each series starts as an empty MyData, so a builder that sets only xt still serialises the
	 * other three.
	 */
	private MyData gy = new MyData();
	private MyData dy = new MyData();
	private MyData xt = new MyData();
	private MyData myc = new MyData();
	
	/**
	 * Every ChartDataHelper builder sets these from its start and end arguments before
	 * serialising.
	 */
	private Long startTimeLong;
	private Long endTimeLong;

	public MyData getGy() {
		return gy;
	}

	public void setGy(MyData gy) {
		this.gy = gy;
	}

	public MyData getDy() {
		return dy;
	}

	public void setDy(MyData dy) {
		this.dy = dy;
	}

	public MyData getXt() {
		return xt;
	}

	public void setXt(MyData xt) {
		this.xt = xt;
	}

	public MyData getMyc() {
		return myc;
	}

	public void setMyc(MyData myc) {
		this.myc = myc;
	}

	public long getStartTimeLong() {
		return startTimeLong;
	}

	public void setStartTimeLong(long st) {
		this.startTimeLong = st;
	}

	public long getEndTimeLong() {
		return endTimeLong;
	}

	public void setEndTimeLong(long et) {
		this.endTimeLong = et;
	}
	
}
