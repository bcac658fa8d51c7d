/*
 * Inflates the time_picker layout into this horizontal row and hands the row to a WheelMain, which
 * drives the wheels. The constructor seeds them from the current time, and getHour and getMinute
 * read back whatever WheelMain reports.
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
 * Hour (0 to 23) and minute wheels (layout time_picker), starting at the current time.
 */
public class TimePicker extends LinearLayout {
    private final WheelMain mWheelMain;

    public TimePicker(Context context) {
        this(context, null);
    }

    public TimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        View.inflate(context, R.layout.time_picker, this);
        // The WheelMain must exist before setCalendar runs on the next line, because setCalendar
        // calls into it.
        mWheelMain = new WheelMain(this, true);
        setCalendar(Calendar.getInstance());
    }

    public void setCalendar(Calendar c) {
        // All five calendar fields are passed, but this class reads back only the hour and minute.
        mWheelMain.initDateTimePicker(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    public int getHour() {
        return mWheelMain.getHour();
    }

    public int getMinute() {
        return mWheelMain.getMinute();
    }
}
