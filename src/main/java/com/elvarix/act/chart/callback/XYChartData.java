package com.elvarix.act.chart.callback;

/**
 * One point of a chart page's series, sent to the page as JSON (Gson): x (time in ms), y, y2 (a
 * second value at the same x, e.g. the top of a range), name (a label for the point), color
 * ("" for the series' own colour), and for an icon point symbol ("url(...)"), width and height.
 * Fields left null are left out of the JSON.
 */
public class XYChartData<T> {
	private T x;
	private T y;
	private T y2;
	private String name;
	private String color;
	private String symbol;
	private Integer width;
	private Integer height;

	public XYChartData() {
	}

	public XYChartData(T x, T y, String color) {
		this.x = x;
		this.y = y;
		this.color = color;
	}

	public XYChartData(T x, T y, T y2, String color) {
		this.x = x;
		this.y = y;
		this.y2 = y2;
		this.color = color;
	}

	public XYChartData(String name, T x, T y, String color) {
		this.name = name;
		this.x = x;
		this.y = y;
		this.color = color;
	}

	public XYChartData(T x, T y, String name, String symbol, int width, int height) {
		this.x = x;
		this.y = y;
		this.name = name;
		this.symbol = symbol;
		this.width = width;
		this.height = height;
	}

	public void setX(T x) {
		this.x = x;
	}

	public void setY(T y) {
		this.y = y;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public void setName(String name) {
		this.name = name;
	}
}
