/*
 * Wraps a WheelMain that drives the inflated wheels. The wheels are seeded through
 * setTimeInMillis, which splits a timestamp with the default Calendar. Every getter reads its
 * value back from WheelMain.
 */
package com.elvarix.act.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.elvarix.R;
import com.elvarix.utils.widget.WheelMain;

import java.util.Calendar;

/**
 * Year, month and day wheels (layout date_picker), starting at today. getMonth is 1 to 12.
 */
public class DatePicker extends LinearLayout {
    private final WheelMain mWheelMain;

    public DatePicker(Context context) {
        this(context, null);
    }

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        View.inflate(context, R.layout.date_picker, this);
        mWheelMain = new WheelMain(this, false);
        setTimeInMillis(System.currentTimeMillis());
    }

    public void setTimeInMillis(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        // Calendar.MONTH is 0-based (March is 2) and is passed to WheelMain as it is.
        mWheelMain.initDateTimePicker(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    /** The chosen day at 00:00. */
    public Calendar getCalendar() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(getTimeLong());
        return c;
    }

    public long getTimeLong() {
        return mWheelMain.getTimeLong();
    }

    /** "yyyy-MM-dd". */
    public String getTime() {
        // Keeps the first ten characters of WheelMain's text, so that text must be at least ten
        // characters long.
        return mWheelMain.getTime().substring(0, 10);
    }

    public int getYear() {
        return mWheelMain.getYear();
    }

    /** 1 to 12. */
    public int getMonth() {
        return mWheelMain.getMonth();
    }

    public int getDay() {
        return mWheelMain.getDay();
    }
}
