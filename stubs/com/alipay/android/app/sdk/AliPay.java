// Stand-in for Alipay's older payment SDK (com.alipay.android.app.sdk.AliPay): there is no Alipay here, so every
// payment ends unpaid, answered in Alipay's result form with status 6001 (payment not completed).
package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

public class AliPay {
	public AliPay(Activity activity, Handler handler) {
	}

	/** Returns at once (the real call blocks while the payment runs). */
	public String pay(String orderInfo) {
		return "resultStatus={6001};memo={支付未完成};result={}";
	}
}
