/*
 * Checks a Tongji's zero defaults, then fills one the way the comment below says ChartUtil does
 * and reads every figure back.
 */
package com.elvarix.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The summary screen reads a Tongji's figures boxed; an untouched one reads all zeros. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TongjiTest {

    @Test
    public void figuresAsChartUtilSetsThem() {
        // A fresh Tongji gives 0 rather than null, so intValue and the unboxed getGood do not
        // throw.
        assertEquals(0, new Tongji().getNum().intValue());
        assertEquals(0.0, new Tongji().getGood(), 0);

        // ChartUtil.getTongji for [5, 7, 9] inside [3.9, 6.1]
        Tongji t = new Tongji();
        float num = 3F;
        Float sum = 21F, good = 1F, high = 9F, low = 5F;
        t.setNum(num * 1F);
        // The average is 21 / 3 = 7.0. The factor 1.0 makes the division a double one.
        t.setAvg(sum * 1.0 / num);
        // Of 5, 7 and 9, only 5 lies inside [3.9, 6.1], so good is 1 × 100 / 3 ≈ 33.33 percent.
        t.setGood(good * 100.0 / num);
        // High and low are the largest and smallest readings, 9 and 5.
        t.setHigh(high * 1F);
        t.setLow(low * 1F);
        assertEquals(3, t.getNum().intValue());
        assertEquals(7.0, t.getAvg(), 1e-9);
        assertEquals(33.33, t.getGood(), 0.01);
        assertEquals(9, t.getHigh().intValue());
        assertEquals(5.0, t.getLow().doubleValue(), 0);
    }
}
