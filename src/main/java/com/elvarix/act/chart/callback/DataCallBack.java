/*
 * Receives chart results: callBack takes a built object from the threaded ChartDataHelper methods,
 * and callString takes Gson JSON from the NoThread ones.
 */
package com.elvarix.act.chart.callback;

public interface DataCallBack<T> {

	public void callBack(T server);
	
	public void callString(String server);
}
