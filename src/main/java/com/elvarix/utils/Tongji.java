package com.elvarix.utils;

/**
 * Summary of a series of readings (see ChartUtil.getTongji): num readings, their mean (avg),
 * highest (high) and lowest (low), and the percentage inside the target range (good). All 0 on a
 * new instance.
 */
public class Tongji {
	private Double num = 0.0;
	private Double avg = 0.0;
	private Double high = 0.0;
	private Double low = 0.0;
	private Double good = 0.0;

	public Double getNum() {
		return num;
	}

	public void setNum(double num) {
		this.num = num;
	}

	public Double getAvg() {
		return avg;
	}

	public void setAvg(double avg) {
		this.avg = avg;
	}

	public Double getHigh() {
		return high;
	}

	public void setHigh(double high) {
		this.high = high;
	}

	public Double getLow() {
		return low;
	}

	public void setLow(double low) {
		this.low = low;
	}

	public Double getGood() {
		return good;
	}

	public void setGood(double good) {
		this.good = good;
	}
}
