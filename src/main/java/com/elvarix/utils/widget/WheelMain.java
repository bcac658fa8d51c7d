package com.elvarix.utils.widget;

import android.view.View;

import com.elvarix.R;
import com.elvarix.act.widget.pickerview.OnWheelChangedListener;
import com.elvarix.act.widget.pickerview.WheelAdapter;
import com.elvarix.act.widget.pickerview.WheelView;

import java.util.Calendar;
import java.util.Locale;

/**
 * Drives the date and time wheels found in a picker view (ids year, month, day, hour, min; any of
 * them may be absent). Months are zero-based going in (initDateTimePicker) and 1 to 12 coming out
 * (getMonth, getTime). The day wheel follows the chosen year and month.
 */
public class WheelMain {
	private static final String[] LABELS = {"年", "月", "日", "时", "分"};

	/** Screen height in pixels; set before initDateTimePicker to size the wheels' text. */
	public int screenheight;

	private final boolean hasTime;
	private final WheelView wvYear;
	private final WheelView wvMonth;
	private final WheelView wvDay;
	private final WheelView wvHours;
	private final WheelView wvMins;
	private int startYear = 1970;
	private int endYear = 2100;
	/** The values last given to initDateTimePicker (month 1 to 12), for the wheels the view lacks. */
	private int year, month, day, hour, minute;

	public WheelMain(View view, boolean hasTime) {
		this.hasTime = hasTime;
		wvYear = (WheelView) view.findViewById(R.id.year);
		wvMonth = (WheelView) view.findViewById(R.id.month);
		wvDay = (WheelView) view.findViewById(R.id.day);
		wvHours = (WheelView) view.findViewById(R.id.hour);
		wvMins = (WheelView) view.findViewById(R.id.min);
		WheelView[] wheels = {wvYear, wvMonth, wvDay, wvHours, wvMins};
		for (int i = 0; i < wheels.length; i++) {
			if (wheels[i] != null) {
				wheels[i].setLabel(LABELS[i]);
			}
		}
		if (!hasTime) {
			if (wvHours != null) wvHours.setVisibility(View.GONE);
			if (wvMins != null) wvMins.setVisibility(View.GONE);
		}
		OnWheelChangedListener dayFollower = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				updateDays();
			}
		};
		if (wvYear != null) wvYear.addChangingListener(dayFollower);
		if (wvMonth != null) wvMonth.addChangingListener(dayFollower);
	}

	/**
	 * Years offered by the year wheel, both ends included. A year given earlier that lay outside
	 * the old range is shown if it lies inside the new one.
	 */
	public void setRange(int startYear, int endYear) {
		int y = getYear() == clampYear(year) ? year : getYear();
		int m = getMonth() - 1, d = getDay(), h = getHour(), min = getMinute();
		this.startYear = startYear;
		this.endYear = endYear;
		if (wvYear != null && wvYear.getAdapter() != null) {
			initDateTimePicker(y, m, d, h, min);
		}
	}

	public void initDateTimePicker(int year, int month, int day) {
		initDateTimePicker(year, month, day, 0, 0);
	}

	public void initDateTimePicker(int year, int month, int day, int h, int m) {
		this.year = year;
		this.month = month + 1;
		this.day = day;
		this.hour = h;
		this.minute = m;
		int textSize = screenheight > 0 ? screenheight / 40 : 0;
		if (wvMonth != null) {
			wvMonth.setAdapter(new NumericWheelAdapter(1, 12, "%02d"));
			wvMonth.setCurrentItem(month);
		}
		if (wvYear != null) {
			wvYear.setAdapter(new NumericWheelAdapter(startYear, endYear, "%d"));
			wvYear.setCurrentItem(clampYear(year) - startYear);
		}
		if (wvDay != null) {
			wvDay.setAdapter(new NumericWheelAdapter(1, daysOf(getYear(), month), "%02d"));
			wvDay.setCurrentItem(day - 1);
		}
		if (wvHours != null) {
			wvHours.setAdapter(new NumericWheelAdapter(0, 23, "%02d"));
			wvHours.setCyclic(true);
			wvHours.setCurrentItem(h);
		}
		if (wvMins != null) {
			wvMins.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
			wvMins.setCyclic(true);
			wvMins.setCurrentItem(m);
		}
		if (textSize > 0) {
			for (WheelView w : new WheelView[]{wvYear, wvMonth, wvDay, wvHours, wvMins}) {
				if (w != null) w.setTextSize(textSize);
			}
		}
	}

	private int clampYear(int y) {
		return Math.max(startYear, Math.min(endYear, y));
	}

	private void updateDays() {
		if (wvDay == null) {
			return;
		}
		int max = daysOf(getYear(), getMonth() - 1);
		int current = wvDay.getCurrentItem();
		wvDay.setAdapter(new NumericWheelAdapter(1, max, "%02d"));
		wvDay.setCurrentItem(Math.min(current, max - 1));
	}

	private static int daysOf(int year, int month0) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month0, 1);
		return c.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	public int getYear() {
		return wvYear != null && wvYear.getAdapter() != null ? startYear + wvYear.getCurrentItem() : year;
	}

	/** 1 to 12. */
	public int getMonth() {
		return wvMonth != null && wvMonth.getAdapter() != null ? wvMonth.getCurrentItem() + 1 : month;
	}

	public int getDay() {
		return wvDay != null && wvDay.getAdapter() != null ? wvDay.getCurrentItem() + 1 : day;
	}

	/** 0 when the picker has no time wheels. */
	public int getHour() {
		if (!hasTime) return 0;
		return wvHours != null && wvHours.getAdapter() != null ? wvHours.getCurrentItem() : hour;
	}

	public int getMinute() {
		if (!hasTime) return 0;
		return wvMins != null && wvMins.getAdapter() != null ? wvMins.getCurrentItem() : minute;
	}

	public long getTimeLong() {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(getYear(), getMonth() - 1, getDay(), getHour(), getMinute(), 0);
		return c.getTimeInMillis();
	}

	/** "yyyy-MM-dd HH:mm:ss", seconds always 00. */
	public String getTime() {
		return String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:00",
				getYear(), getMonth(), getDay(), getHour(), getMinute());
	}

	/**
	 * With time wheels, whole minutes decide (the current minute is not future); without them,
	 * only the date does (today is not future, tomorrow is).
	 */
	public boolean isFutureTime() {
		Calendar now = Calendar.getInstance();
		if (!hasTime) {
			now.set(Calendar.HOUR_OF_DAY, 0);
			now.set(Calendar.MINUTE, 0);
		}
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);
		return getTimeLong() > now.getTimeInMillis();
	}

	private static class NumericWheelAdapter implements WheelAdapter {
		private final int min;
		private final int max;
		private final String format;

		NumericWheelAdapter(int min, int max, String format) {
			this.min = min;
			this.max = max;
			this.format = format;
		}

		@Override
		public String getItem(int index) {
			if (index < 0 || index >= getItemsCount()) {
				return null;
			}
			return String.format(Locale.US, format, min + index);
		}

		@Override
		public int getItemsCount() {
			return max - min + 1;
		}

		@Override
		public int getMaximumLength() {
			return Math.max(String.valueOf(max).length(), String.valueOf(min).length());
		}
	}
}
