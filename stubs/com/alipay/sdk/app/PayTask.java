// Stand-in for Alipay's payment SDK (com.alipay.sdk.app.PayTask): there is no Alipay here, so every payment
// ends unpaid, answered in Alipay's result form with status 6001 (payment not completed).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	public PayTask(Activity activity) {
	}

	/** Returns at once (the real call blocks while the payment runs). */
	public String pay(String orderInfo) {
		return "resultStatus={6001};memo={支付未完成};result={}";
	}
}
