/*
 * Builds a date and time popup from pw_time and delegates the wheel values to WheelMain. The Type
 * hides wheels: the shared scroll listener keeps confirm disabled while any wheel turns, and
 * confirm turns WheelMain's time into a Calendar for the listener. Each call that resets the
 * wheels, setTime and setRange, ends by reapplying the label gravity.
 */
package com.elvarix.act.widget.pickerview;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.elvarix.R;
import com.elvarix.utils.widget.WheelMain;

import java.util.Calendar;

/**
 * A bottom popup of date and/or time wheels (layout pw_time). Its confirm button hands the
 * wheels' time to the OnTimeSelectListener and closes; cancel just closes. Wheels the Type leaves
 * out keep the values given by setTime.
 */
public class TimePopupWindow extends PopupWindow implements View.OnClickListener {

	public enum Type {
		ALL, YEAR_MONTH_DAY, HOURS_MINS
	}

	/** TOP: the units stand in a row above the wheels; RIGHT: beside each wheel's centre row. */
	public enum LabelGravity {
		TOP, RIGHT
	}

	public interface OnTimeSelectListener {
		void onTimeSelect(Calendar c);
	}

	/**
	 * WHEEL_IDS, LABEL_IDS and LABELS run in the same order (year, month, day, hour, minute), and
	 * setLabelGravity pairs them by index.
	 */
	private static final int[] WHEEL_IDS = {R.id.year, R.id.month, R.id.day, R.id.hour, R.id.min};
	private static final int[] LABEL_IDS = {R.id.label_year, R.id.label_month, R.id.label_day,
			R.id.label_hour, R.id.label_min};
	private static final String[] LABELS = {"年", "月", "日", "时", "分"};

	private final View rootView;
	private final View btnSubmit;
	private final WheelMain wheelMain;
	private LabelGravity labelGravity = LabelGravity.RIGHT;
	private OnTimeSelectListener timeSelectListener;
	/**
	 * Number of wheels turning; confirm is enabled only at zero.
	 */
	private int scrollingWheels = 0;

	public TimePopupWindow(Context context, Type type) {
		super(context);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new ColorDrawable(0x00000000));
		setOutsideTouchable(true);
		setFocusable(true);

		rootView = LayoutInflater.from(context).inflate(R.layout.pw_time, null);
		btnSubmit = rootView.findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(this);
		rootView.findViewById(R.id.btnCancel).setOnClickListener(this);

		// The second argument is false only for YEAR_MONTH_DAY.
		wheelMain = new WheelMain(rootView, type != Type.YEAR_MONTH_DAY);
		wheelMain.screenheight = context.getResources().getDisplayMetrics().heightPixels;
		if (type == Type.HOURS_MINS) {
			// HOURS_MINS hides the first three wheels, the year, month and day.
			for (int i = 0; i < 3; i++) {
				rootView.findViewById(WHEEL_IDS[i]).setVisibility(View.GONE);
			}
		}
		OnWheelScrollListener submitGuard = new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
				scrollingWheels++;
				btnSubmit.setEnabled(false);
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				scrollingWheels = Math.max(0, scrollingWheels - 1);
				btnSubmit.setEnabled(scrollingWheels == 0);
			}
		};
		for (int id : WHEEL_IDS) {
			((WheelView) rootView.findViewById(id)).addScrollingListener(submitGuard);
		}
		setContentView(rootView);
		// The popup opens on the current time, which also applies the default RIGHT labels.
		setTime(Calendar.getInstance());
	}

	public void setOnTimeSelectListener(OnTimeSelectListener listener) {
		this.timeSelectListener = listener;
	}

	public void setTime(long timeInMillis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(timeInMillis);
		setTime(c);
	}

	public void setTime(Calendar c) {
		wheelMain.initDateTimePicker(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
		// Applied after WheelMain's call, so the wheel labels and top labels follow the stored
		// gravity and the wheels' visibility as they stand afterwards.
		setLabelGravity(labelGravity);
	}

	/** Years offered, both ends included. */
	public void setRange(int startYear, int endYear) {
		wheelMain.setRange(startYear, endYear);
		setLabelGravity(labelGravity);
	}

	public void setLabelGravity(LabelGravity gravity) {
		labelGravity = gravity;
		for (int i = 0; i < WHEEL_IDS.length; i++) {
			WheelView wheel = (WheelView) rootView.findViewById(WHEEL_IDS[i]);
			View label = rootView.findViewById(LABEL_IDS[i]);
			wheel.setLabel(gravity == LabelGravity.RIGHT ? LABELS[i] : null);
			// A top label shows only above a visible wheel, so HOURS_MINS shows just two.
			boolean shown = gravity == LabelGravity.TOP && wheel.getVisibility() == View.VISIBLE;
			label.setVisibility(shown ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnSubmit && timeSelectListener != null) {
			Calendar c = Calendar.getInstance();
			// The Calendar is rebuilt from WheelMain's milliseconds in the default time zone.
			c.setTimeInMillis(wheelMain.getTimeLong());
			timeSelectListener.onTimeSelect(c);
		}
		dismiss();
	}
}
