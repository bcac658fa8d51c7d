/*
 * A single-method callback that passes an int position to its implementer.
 */
package com.elvarix.act.chart.fragment;

public interface ChartCallBack {

	public void callBackA(int position);
}
