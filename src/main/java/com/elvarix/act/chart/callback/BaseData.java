package com.elvarix.act.chart.callback;

import java.util.ArrayList;
import java.util.List;

/**
 * The x-axis labels shared by the series of a chart; the page reads them as JSON (Gson): label.
 */
public class BaseData {
	private List<String> label = new ArrayList<String>();

	public List<String> getLabel() {
		return label;
	}

	public void setLabel(List<String> label) {
		this.label = label;
	}
}
