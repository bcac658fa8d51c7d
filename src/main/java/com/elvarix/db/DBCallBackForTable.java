/*
 * Callback that receives the XueTang, BloodTongji, Tongji and Tizhong results together in a single
 * call.
 */
package com.elvarix.db;

import com.elvarix.utils.BloodTongji;
import com.elvarix.utils.Tizhong;
import com.elvarix.utils.Tongji;
import com.elvarix.utils.XueTang;

public interface DBCallBackForTable {
	public void callBack(XueTang xuetang,BloodTongji xueya,Tongji xuehua,Tizhong tizhong);
}
