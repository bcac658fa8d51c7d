/*
 * Callback that receives chart series together with the time labels that match them.
 */
package com.elvarix.db;

import java.util.LinkedList;

public interface DBCallBack<T> {
	public void callBack(LinkedList<T> list,LinkedList<String> timeList);
}
