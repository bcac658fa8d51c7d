/*
 * Checks that DuidUtil.getUUIDFromSeed gives the same id for the same seed text and a different
 * one for a different seed. It also checks that isFormalDUID accepts both seeded and freshly
 * generated ids and rejects arbitrary text.
 */
package com.elvarix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Alarms and generated events take their ids from seeds: the same seed must give the same id. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DuidUtilTest {

    @Test
    public void seededIdsAreStableAndWellFormed() {
        String plan = DuidUtil.getUUIDFromSeed("plan-1#2026-12-17 08:00");
        assertEquals(plan, DuidUtil.getUUIDFromSeed("plan-1#2026-12-17 08:00"));
        // These seeds differ only in their time part, yet they must still give different ids.
        assertNotEquals(plan, DuidUtil.getUUIDFromSeed("plan-1#2026-12-17 12:00"));
        assertTrue(DuidUtil.isFormalDUID(plan));
        // getDuid takes no seed, so this checks that an unseeded id has the same accepted form.
        assertTrue(DuidUtil.isFormalDUID(DuidUtil.getDuid()));
        assertFalse(DuidUtil.isFormalDUID("not-a-duid"));
    }
}
