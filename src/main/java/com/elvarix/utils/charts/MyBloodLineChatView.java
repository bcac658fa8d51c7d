/*
 * Draws a line chart on a View from labels and LineData series stored beforehand. onDraw insets a
 * plot box from the view edges, draws the grid for the current axis range, then the x labels, then
 * each series' line, dots and legend entry. The setters only store references, so nothing changes
 * on screen until initView posts a redraw. Label i and point i of every series share the centre of
 * the i-th of n equal slots, where n is the longest of the labels and the series.
 */
package com.elvarix.utils.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import org.xclcharts.chart.LineData;

import java.util.LinkedList;
import java.util.List;

/**
 * A line chart: one line per LineData in its colour over the x labels (a null value is a gap),
 * a dot at each reading, a legend of the lines' names on top and a value axis on the left.
 * setBloodAxis sets the axis for blood pressure and heart rate (40 to 200), setXueTangAxis for
 * blood sugar (0 to 20 mmol/L). initView draws what has been set; it may be called from any
 * thread.
 */
public class MyBloodLineChatView extends View {
	private static final int COLOR_AXIS = 0xff9e9e9e;
	private static final int COLOR_GRID = 0xffe0e0e0;
	private static final int COLOR_TEXT = 0xff616161;

	/**
	 * The lists are held by reference, so later changes by the caller show on the next draw.
	 */
	private LinkedList<String> labels = new LinkedList<String>();
	private LinkedList<LineData> chartData = new LinkedList<LineData>();
	/**
	 * These defaults equal what setBloodAxis sets.
	 */
	private float axisMin = 40;
	private float axisMax = 200;
	private float axisStep = 20;
	private String unit = "mmHg";

	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Every margin and size below is given in dp and multiplied by this.
	 */
	private final float density;

	public MyBloodLineChatView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;
		// scaledDensity makes the text follow the user's font-size setting.
		textPaint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
		textPaint.setColor(COLOR_TEXT);
	}

	public void setLabels(LinkedList<String> labels) {
		// Null becomes an empty list, so onDraw can iterate without checks.
		this.labels = labels == null ? new LinkedList<String>() : labels;
	}

	public void setChartData(LinkedList<LineData> chartData) {
		this.chartData = chartData == null ? new LinkedList<LineData>() : chartData;
	}

	public void setBloodAxis() {
		axisMin = 40;
		axisMax = 200;
		axisStep = 20;
		unit = "mmHg";
	}

	public void setXueTangAxis() {
		axisMin = 0;
		axisMax = 20;
		axisStep = 2;
		unit = "mmol/L";
	}

	public void initView() {
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The margins leave 44dp for the value labels, 36dp at the top for the legend and unit,
		// and 28dp at the bottom for the x labels.
		float left = 44 * density;
		float top = 36 * density;
		float right = getWidth() - 12 * density;
		float bottom = getHeight() - 28 * density;
		// A view too small to hold the plot box draws nothing.
		if (right <= left || bottom <= top) {
			return;
		}

		// value axis and grid
		textPaint.setTextAlign(Paint.Align.RIGHT);
		// The 0.001 tolerance keeps the top tick despite float rounding as steps add up, so 40 to
		// 200 by 20 gives 9 lines and 0 to 20 by 2 gives 11.
		for (float v = axisMin; v <= axisMax + 0.001f; v += axisStep) {
			float y = yOf(v, top, bottom);
			linePaint.setColor(v == axisMin ? COLOR_AXIS : COLOR_GRID);
			linePaint.setStrokeWidth(density);
			canvas.drawLine(left, y, right, y, linePaint);
			// Adding a third of the text size roughly centres the label on its grid line.
			canvas.drawText(format(v), left - 4 * density, y + textPaint.getTextSize() / 3, textPaint);
		}
		textPaint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(unit, 4 * density, top - 8 * density, textPaint);

		// A series longer than the labels still gets a slot for each of its points.
		int n = labels.size();
		for (LineData line : chartData) {
			if (line.getValues() != null) {
				n = Math.max(n, line.getValues().size());
			}
		}
		// The axis is already drawn at this point, so an empty chart still shows its grid under
		// the placeholder text.
		if (n == 0) {
			textPaint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText("暂无数据", (left + right) / 2, (top + bottom) / 2, textPaint);
			return;
		}
		float step = (right - left) / n;

		// x labels, thinned out so that they do not overlap
		textPaint.setTextAlign(Paint.Align.CENTER);
		float widest = 0;
		for (String label : labels) {
			widest = Math.max(widest, textPaint.measureText(label == null ? "" : label));
		}
		// Only every k-th label is drawn so that labels fit their slots: with a widest label of
		// 50px, 6dp of 12px at density 2 and a 30px slot, 62/30 rounds up to 3, so every third
		// label is drawn.
		int every = Math.max(1, (int) Math.ceil((widest + 6 * density) / step));
		for (int i = 0; i < labels.size(); i += every) {
			String label = labels.get(i);
			if (label != null) {
				canvas.drawText(label, left + step * (i + 0.5f), bottom + textPaint.getTextSize() + 6 * density, textPaint);
			}
		}

		// lines
		linePaint.setStrokeWidth(2 * density);
		float legendX = left;
		for (LineData line : chartData) {
			linePaint.setColor(line.getColor());
			List<Double> values = line.getValues();
			float lastX = 0, lastY = 0;
			boolean hasLast = false;
			for (int i = 0; values != null && i < values.size(); i++) {
				Double value = values.get(i);
				// A null value breaks the line, so the next point starts a new segment instead of
				// joining across the gap.
				if (value == null) {
					hasLast = false;
					continue;
				}
				float x = left + step * (i + 0.5f);
				float y = yOf(value.floatValue(), top, bottom);
				if (hasLast) {
					canvas.drawLine(lastX, lastY, x, y, linePaint);
				}
				// The dot is drawn with the same paint, so it takes the series colour.
				canvas.drawCircle(x, y, 3 * density, linePaint);
				lastX = x;
				lastY = y;
				hasLast = true;
			}
			// legend entry
			String key = line.getKey() == null ? "" : line.getKey();
			// The legend sits on one row 14dp from the top, inside the top margin, with the
			// entries placed left to right.
			float y = 14 * density;
			canvas.drawRect(legendX, y - 8 * density, legendX + 12 * density, y, linePaint);
			textPaint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(key, legendX + 16 * density, y, textPaint);
			// Each entry advances by its 12dp swatch, a 4dp gap, its text and 8dp of spacing.
			legendX += 24 * density + textPaint.measureText(key);
		}
	}

	/**
	 * The value is clamped to the axis range and then mapped linearly, so off-range readings sit
	 * on the edge: at 40 to 200, a value of 120 is (120-40)/160 = 0.5, which is halfway up the
	 * box.
	 */
	private float yOf(float value, float top, float bottom) {
		float v = Math.max(axisMin, Math.min(axisMax, value));
		return bottom - (v - axisMin) / (axisMax - axisMin) * (bottom - top);
	}

	/**
	 * Whole values print without a decimal, so 40.0 shows as "40" while 2.5 keeps its fraction.
	 */
	private static String format(float v) {
		return v == (int) v ? String.valueOf((int) v) : String.valueOf(v);
	}
}
