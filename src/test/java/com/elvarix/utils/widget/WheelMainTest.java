/*
 * Inflates the app's picker layouts and checks what the wheels give back. WheelMain is built on a
 * layout view, given a start (month 0 to 11) by initDateTimePicker, then read through getTime,
 * getMonth, getTimeLong and isFutureTime. The dialog TimePicker and DatePicker are set from a
 * Calendar or millis and read back.
 */
package com.elvarix.utils.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;

import com.elvarix.R;
import com.elvarix.act.widget.DatePicker;
import com.elvarix.act.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Calendar;

/** The wheel pickers give "yyyy-MM-dd HH:mm:ss" (month 1 to 12 out, 0 to 11 in) and tell future times. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WheelMainTest {

    private static View inflate(int layout) {
        return LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(layout, null);
    }

    /**
     * Builds a picker set to the calendar's date and time. Its hasTime flag decides whether it is
     * judged by minute or by day.
     */
    private static WheelMain wheelMain(boolean hasTime, Calendar c) {
        WheelMain wm = new WheelMain(inflate(R.layout.timepicker), hasTime);
        wm.screenheight = 1920;
        wm.initDateTimePicker(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        return wm;
    }

    @Test
    public void timeStringAndFields() {
        WheelMain wm = new WheelMain(inflate(R.layout.dialog_date_time_picker), true);
        // Month 1 in means February. Because 2024 is a leap year, the 29th exists, and hour and
        // minute are padded to two digits.
        wm.initDateTimePicker(2024, 1, 29, 8, 5);
        assertEquals("2024-02-29 08:05:00", wm.getTime());
        // Month 1 in gives 2 out: getMonth is 1-based.
        assertEquals(2, wm.getMonth());
        Calendar c = Calendar.getInstance();
        // clear zeroes the seconds and milliseconds, so the expected millis match a time set to
        // the minute.
        c.clear();
        c.set(2024, 1, 29, 8, 5);
        assertEquals(c.getTimeInMillis(), wm.getTimeLong());

        // Without time wheels, the three-argument init is used and the time part reads 00:00:00.
        // Month 11 comes out as 12.
        wm = new WheelMain(inflate(R.layout.timepicker), false);
        wm.initDateTimePicker(2023, 11, 31);
        assertEquals("2023-12-31 00:00:00", wm.getTime());
    }

    @Test
    public void futureIsDecidedByMinuteOrByDay() {
        Calendar c = Calendar.getInstance();
        // The current minute does not count as future.
        assertFalse(wheelMain(true, c).isFutureTime());
        c.add(Calendar.MINUTE, 2);
        // Two minutes ahead is future.
        assertTrue(wheelMain(true, c).isFutureTime());
        c.add(Calendar.MINUTE, -4);
        // After subtracting 4, this is two minutes in the past, which is not future.
        assertFalse(wheelMain(true, c).isFutureTime());

        Calendar day = Calendar.getInstance();
        // Without time wheels only the day counts: today is not future and tomorrow is.
        assertFalse(wheelMain(false, day).isFutureTime());
        day.add(Calendar.DAY_OF_MONTH, 1);
        assertTrue(wheelMain(false, day).isFutureTime());
    }

    @Test
    public void dialogPickersReadTheirWheels() {
        TimePicker tp = (TimePicker) inflate(R.layout.dialog_time_picker).findViewById(R.id.timePicker1);
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 30);
        // setCalendar moves the wheels, and getHour and getMinute read them back.
        tp.setCalendar(c);
        assertEquals(12, tp.getHour());
        assertEquals(30, tp.getMinute());

        DatePicker dp = (DatePicker) inflate(R.layout.dialog_date_picker).findViewById(R.id.datePicker1);
        c.clear();
        // Month 6 is July. The 18:00 is set so the next checks can show it is dropped.
        c.set(2015, 6, 4, 18, 0);
        dp.setTimeInMillis(c.getTimeInMillis());
        assertEquals("2015-07-04", dp.getTime());
        assertEquals(7, dp.getMonth());
        // The DatePicker keeps only the date: its calendar hour reads 0, not 18.
        assertEquals(0, dp.getCalendar().get(Calendar.HOUR_OF_DAY));
    }
}
