package com.elvarix.config;

import android.text.TextUtils;

/**
 * Alipay's answer string read as a message for the user: the text of its resultStatus, or the
 * memo for a status not listed.
 */
public class AliPayResult {
	private final String result;

	public AliPayResult(String rawResult) {
		PayResult payResult = new PayResult(rawResult);
		String status = payResult.getResultStatus();
		String text;
		if ("9000".equals(status)) {
			text = "支付成功";
		} else if ("8000".equals(status)) {
			text = "正在处理中";
		} else if ("4000".equals(status)) {
			text = "订单支付失败";
		} else if ("6001".equals(status)) {
			text = "用户中途取消";
		} else if ("6002".equals(status)) {
			text = "网络连接出错";
		} else {
			text = TextUtils.isEmpty(payResult.getMemo()) ? "支付失败" : payResult.getMemo();
		}
		result = text;
	}

	public String getResult() {
		return result;
	}
}
