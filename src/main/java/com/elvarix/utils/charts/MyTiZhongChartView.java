/*
 * Draws a grouped bar chart on a View. onDraw first scans every series for the slot count n and
 * the largest value, then derives the axis top, draws the grid, the x labels, and each series'
 * bars with rounded values and a legend entry. The setters only store lists, and initView posts
 * the redraw. Within each slot the series' bars sit side by side in series order across the middle
 * 70% of the slot.
 */
package com.elvarix.utils.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import org.xclcharts.chart.BarData;

import java.util.LinkedList;
import java.util.List;

/**
 * A bar chart: for each x label a group of bars, one per BarData in its colour, with the value
 * above each bar; a legend of the series' names on top and a value axis from 0 on the left that
 * grows to the largest value. initView draws what has been set; it may be called from any
 * thread.
 */
public class MyTiZhongChartView extends View {
	private static final int COLOR_AXIS = 0xff9e9e9e;
	private static final int COLOR_GRID = 0xffe0e0e0;
	private static final int COLOR_TEXT = 0xff616161;
	/**
	 * This counts the intervals, so six lines are drawn, counting the one at 0.
	 */
	private static final int GRID_LINES = 5;

	private LinkedList<String> labels = new LinkedList<String>();
	private LinkedList<BarData> chartData = new LinkedList<BarData>();

	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;

	public MyTiZhongChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;
		textPaint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
		textPaint.setColor(COLOR_TEXT);
	}

	public void setChartLabels(LinkedList<String> labels) {
		this.labels = labels == null ? new LinkedList<String>() : labels;
	}

	public void setChartData(LinkedList<BarData> chartData) {
		this.chartData = chartData == null ? new LinkedList<BarData>() : chartData;
	}

	public void initView() {
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float left = 44 * density;
		float top = 36 * density;
		float right = getWidth() - 12 * density;
		float bottom = getHeight() - 28 * density;
		if (right <= left || bottom <= top) {
			return;
		}

		// Null values are skipped when finding the maximum, but they still count towards the slot
		// count n.
		int n = labels.size();
		double max = 0;
		for (BarData bar : chartData) {
			List<Double> values = bar.getValues();
			for (int i = 0; values != null && i < values.size(); i++) {
				if (values.get(i) != null) {
					max = Math.max(max, values.get(i));
				}
			}
			if (values != null) {
				n = Math.max(n, values.size());
			}
		}
		// axis top: the largest value rounded up to whole steps of 10
		double axisMax = Math.max(10, Math.ceil(max * 1.1 / 10) * 10);

		textPaint.setTextAlign(Paint.Align.RIGHT);
		barPaint.setStrokeWidth(density);
		for (int g = 0; g <= GRID_LINES; g++) {
			// The grid is divided into equal fifths, and each label is rounded: a top of 80 gives
			// 0, 16, 32, 48, 64 and 80.
			double v = axisMax * g / GRID_LINES;
			float y = (float) (bottom - v / axisMax * (bottom - top));
			barPaint.setColor(g == 0 ? COLOR_AXIS : COLOR_GRID);
			canvas.drawLine(left, y, right, y, barPaint);
			canvas.drawText(String.valueOf(Math.round(v)), left - 4 * density, y + textPaint.getTextSize() / 3, textPaint);
		}
		// The grid is drawn before this check, so an empty chart still shows a 0 to 10 axis.
		if (n == 0) {
			textPaint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText("暂无数据", (left + right) / 2, (top + bottom) / 2, textPaint);
			return;
		}
		float group = (right - left) / n;
		// Clamping to at least 1 avoids dividing by zero when there are labels but no series.
		int series = Math.max(1, chartData.size());
		float barWidth = group * 0.7f / series;

		textPaint.setTextAlign(Paint.Align.CENTER);
		float widest = 0;
		for (String label : labels) {
			widest = Math.max(widest, textPaint.measureText(label == null ? "" : label));
		}
		int every = Math.max(1, (int) Math.ceil((widest + 6 * density) / group));
		for (int i = 0; i < labels.size(); i += every) {
			if (labels.get(i) != null) {
				canvas.drawText(labels.get(i), left + group * (i + 0.5f), bottom + textPaint.getTextSize() + 6 * density, textPaint);
			}
		}

		float legendX = left;
		for (int s = 0; s < chartData.size(); s++) {
			BarData bar = chartData.get(s);
			barPaint.setColor(bar.getColor());
			List<Double> values = bar.getValues();
			for (int i = 0; values != null && i < values.size(); i++) {
				Double value = values.get(i);
				if (value == null) {
					continue;
				}
				// A 15% margin is left on each side of the slot: with a 60px slot and 2 series
				// each bar is 21px wide, so series 1 in slot i starts at 60*i + 9 + 21.
				float x = left + group * i + group * 0.15f + barWidth * s;
				float y = (float) (bottom - value / axisMax * (bottom - top));
				canvas.drawRect(x, y, x + barWidth, bottom, barPaint);
				// Values are rounded to one decimal: 72.46 becomes 724.6, rounds to 725 and shows
				// as 72.5.
				canvas.drawText(String.valueOf(Math.round(value * 10) / 10.0), x + barWidth / 2, y - 3 * density, textPaint);
			}
			String key = bar.getKey() == null ? "" : bar.getKey();
			float y = 14 * density;
			canvas.drawRect(legendX, y - 8 * density, legendX + 12 * density, y, barPaint);
			textPaint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(key, legendX + 16 * density, y, textPaint);
			// Centre alignment is restored because the next series' value labels are drawn
			// centred.
			textPaint.setTextAlign(Paint.Align.CENTER);
			legendX += 24 * density + textPaint.measureText(key);
		}
	}
}
