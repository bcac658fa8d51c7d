/*
 * Parses raw payment answers of the form resultStatus={…};memo={…};result={…} with PayResult and
 * AliPayResult. It checks the status code, the raw result body and the message AliPayResult gives
 * back.
 */
package com.elvarix.config;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PayForDoctorServiceActivity reads Alipay's answer: "9000" is paid, anything else is not. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class PayResultTest {

    @Test
    public void paidAnswer() {
        // The result body holds a semicolon inside quotes, and getResult must return the body
        // whole, so parsing cannot simply split at every semicolon.
        String raw = "resultStatus={9000};memo={};result={partner=\"2088\"&out_trade_no=\"A1;B2\"&success=\"true\"}";
        PayResult result = new PayResult(raw);
        assertEquals("9000", result.getResultStatus());
        assertEquals("partner=\"2088\"&out_trade_no=\"A1;B2\"&success=\"true\"", result.getResult());
        assertEquals("支付成功", new AliPayResult(raw).getResult());
    }

    @Test
    public void cancelledAnswer() {
        String raw = "resultStatus={6001};memo={操作已经取消。};result={}";
        PayResult result = new PayResult(raw);
        assertEquals("6001", result.getResultStatus());
        // Empty braces give an empty string, not null.
        assertEquals("", result.getResult());
        assertEquals("用户中途取消", new AliPayResult(raw).getResult());
        // An unlisted code such as 7001 falls back to the memo text, while 6001 maps to its own
        // fixed message.
        assertEquals("操作已经取消。", new AliPayResult("resultStatus={7001};memo={操作已经取消。};result={}").getResult());
    }
}
