// Stand-in for XCL-Charts' org.xclcharts.chart.LineData: one line of a line chart (a name, its values, a colour).
package org.xclcharts.chart;

import java.util.List;

public class LineData {
	private final String mKey;
	private final List<Double> mValues;
	private final int mColor;

	public LineData(String key, List<Double> values, int color) {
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
