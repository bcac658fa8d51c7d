// Stand-in for XCL-Charts' org.xclcharts.chart.BarData: one series of a bar chart (a name, its values, a colour).
package org.xclcharts.chart;

import java.util.List;

public class BarData {
	private final String mKey;
	private final List<Double> mValues;
	private final int mColor;

	public BarData(String key, List<Double> values, int color) {
		mKey = key;
		mValues = values;
		mColor = color;
	}

	public String getKey() {
		return mKey;
	}

	public List<Double> getValues() {
		return mValues;
	}

	public int getColor() {
		return mColor;
	}
}
