/*
 * Checks SharedPreferenceUtil's int storage: an unset key reads negative, and a stored 0 comes
 * back through the util. It also confirms the value is written to the preferences file named by
 * Config.SP_tag in private mode.
 */
package com.elvarix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** AddFoodActivity takes a negative energy unit to mean "never chosen" and then stores the default. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SharedPreferenceUtilTest {

    @Test
    public void unsetIsNegativeAndStoredValuesComeBack() {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric starts each test with empty preferences, so this key has never been set.
        assertTrue(SharedPreferenceUtil.getInt(context, "food_heat_unit") < 0);

        // The stored value is 0, a valid unit that must not be mistaken for the negative unset
        // value.
        SharedPreferenceUtil.putInt(context, "food_heat_unit", 0);
        assertEquals(0, SharedPreferenceUtil.getInt(context, "food_heat_unit"));
        // The default of -1 would surface here if putInt had written to any other file.
        assertEquals(0, context.getSharedPreferences(com.elvarix.config.Config.SP_tag, Context.MODE_PRIVATE)
                .getInt("food_heat_unit", -1));
    }
}
