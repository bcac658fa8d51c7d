/*
 * Wires up to three WheelViews from pw_options into a confirm-or-cancel popup. setPicker stores
 * the lists and fills the wheels. With linkage, the change listeners refill the dependent wheels
 * whenever a wheel above them moves. One shared scroll listener counts the wheels in motion and
 * keeps confirm disabled until they all stop. onClick then reports the three current indexes, but
 * only if every shown wheel has something to choose.
 */
package com.elvarix.act.widget.pickerview;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.elvarix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A bottom popup of one to three option wheels (layout pw_options). With linkage the second
 * wheel shows the list of the first wheel's choice, and the third that of the first two; without
 * it each wheel shows the first list it is given. The confirm button hands the wheels' indexes
 * to the OnOptionsSelectListener and closes; cancel just closes.
 */
public class OptionsPopupWindow extends PopupWindow implements View.OnClickListener {

	public interface OnOptionsSelectListener {
		void onOptionsSelect(int options1, int option2, int options3);
	}

	private final View rootView;
	private final View btnSubmit;
	private final WheelView wvOption1;
	private final WheelView wvOption2;
	private final WheelView wvOption3;
	private ArrayList<String> options1Items;
	private ArrayList<ArrayList<String>> options2Items;
	private ArrayList<ArrayList<ArrayList<String>>> options3Items;
	private boolean linkage;
	private OnOptionsSelectListener optionsSelectListener;
	/**
	 * Number of wheels currently turning, shared by all three wheels through submitGuard.
	 */
	private int scrollingWheels = 0;

	public OptionsPopupWindow(Context context) {
		this(context, false);
	}

	/**
	 * @param wideMiddle gives the second wheel twice the width of the others, for long names
	 */
	public OptionsPopupWindow(Context context, boolean wideMiddle) {
		super(context);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new ColorDrawable(0x00000000));
		setOutsideTouchable(true);
		setFocusable(true);

		rootView = LayoutInflater.from(context).inflate(R.layout.pw_options, null);
		btnSubmit = rootView.findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(this);
		rootView.findViewById(R.id.btnCancel).setOnClickListener(this);
		wvOption1 = (WheelView) rootView.findViewById(R.id.options1);
		wvOption2 = (WheelView) rootView.findViewById(R.id.options2);
		wvOption3 = (WheelView) rootView.findViewById(R.id.options3);
		// Assumes the wheel sits in a LinearLayout; any other parent makes this cast fail.
		if (wideMiddle) {
			((LinearLayout.LayoutParams) wvOption2.getLayoutParams()).weight = 2;
		}

		wvOption1.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// The first wheel's new index picks the second wheel's list, so options2Items
				// needs one entry for each first-wheel item.
				if (linkage && options2Items != null) {
					fill(wvOption2, options2Items.get(newValue));
					// The third wheel is refilled after the second, because fillThird reads the
					// second wheel's index, which fill may just have clamped.
					fillThird();
				}
			}
		});
		wvOption2.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (linkage) {
					fillThird();
				}
			}
		});
		OnWheelScrollListener submitGuard = new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
				scrollingWheels++;
				btnSubmit.setEnabled(false);
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				// Clamped at zero so that a finish with no matching start cannot leave the count
				// negative and confirm enabled too early.
				scrollingWheels = Math.max(0, scrollingWheels - 1);
				btnSubmit.setEnabled(scrollingWheels == 0);
			}
		};
		wvOption1.addScrollingListener(submitGuard);
		wvOption2.addScrollingListener(submitGuard);
		wvOption3.addScrollingListener(submitGuard);
		setContentView(rootView);
	}

	public void setPicker(ArrayList<String> optionsItems) {
		setPicker(optionsItems, null, null, false);
	}

	public void setPicker(ArrayList<String> options1Items, ArrayList<ArrayList<String>> options2Items,
			boolean linkage) {
		setPicker(options1Items, options2Items, null, linkage);
	}

	public void setPicker(ArrayList<String> options1Items, ArrayList<ArrayList<String>> options2Items,
			ArrayList<ArrayList<ArrayList<String>>> options3Items, boolean linkage) {
		this.options1Items = options1Items;
		this.options2Items = options2Items;
		this.options3Items = options3Items;
		this.linkage = linkage;
		fill(wvOption1, options1Items);
		// A null list hides its wheel; onClick then ignores that wheel when checking for empty
		// lists.
		wvOption2.setVisibility(options2Items == null ? View.GONE : View.VISIBLE);
		wvOption3.setVisibility(options3Items == null ? View.GONE : View.VISIBLE);
		if (options2Items != null) {
			// Without linkage the second wheel always shows options2Items.get(0), whatever the
			// first wheel holds.
			fill(wvOption2, options2Items.get(linkage ? wvOption1.getCurrentItem() : 0));
		}
		fillThird();
	}

	private void fillThird() {
		if (options3Items == null) {
			return;
		}
		// Takes the list group from the first wheel's index and the list from the second's, both 0
		// without linkage. For example, second index 2 with only two lists in the group fills an
		// empty wheel.
		ArrayList<ArrayList<String>> lists = options3Items.get(linkage ? wvOption1.getCurrentItem() : 0);
		int second = linkage ? wvOption2.getCurrentItem() : 0;
		fill(wvOption3, second < lists.size() ? lists.get(second) : new ArrayList<String>());
	}

	/** Shows items on the wheel, keeping its index where the new list is long enough. */
	private static void fill(WheelView wheel, List<String> items) {
		// Keeps the old index but clamps it to the new list. An index of 5 on a 3-item list
		// becomes 2; an empty list gives 0.
		int current = wheel.getCurrentItem();
		wheel.setAdapter(new ListWheelAdapter(items));
		wheel.setCurrentItem(Math.max(0, Math.min(current, items.size() - 1)));
	}

	/** Labels drawn beside the first and second wheels' centre rows. */
	public void setLabels(String label1, String label2) {
		wvOption1.setLabel(label1);
		wvOption2.setLabel(label2);
	}

	public void setSelectOptions(int option1) {
		wvOption1.setCurrentItem(option1);
	}

	public void setSelectOptions(int option1, int option2) {
		// The first wheel is set before the second, because with linkage its change refills the
		// second wheel.
		wvOption1.setCurrentItem(option1);
		wvOption2.setCurrentItem(option2);
	}

	public void setSelectOptions(int option1, int option2, int option3) {
		wvOption1.setCurrentItem(option1);
		wvOption2.setCurrentItem(option2);
		wvOption3.setCurrentItem(option3);
	}

	public void setOnoptionsSelectListener(OnOptionsSelectListener listener) {
		this.optionsSelectListener = listener;
	}

	@Override
	public void onClick(View v) {
		// Confirm reports only when a listener is set and every shown wheel has items. Hidden
		// wheels still report their current index. Both buttons close the popup.
		if (v.getId() == R.id.btnSubmit && optionsSelectListener != null && allShownWheelsHaveItems()) {
			optionsSelectListener.onOptionsSelect(wvOption1.getCurrentItem(),
					wvOption2.getCurrentItem(), wvOption3.getCurrentItem());
		}
		dismiss();
	}

	/** A shown wheel with an empty list means nothing was chosen, so nothing is reported. */
	private boolean allShownWheelsHaveItems() {
		for (WheelView w : new WheelView[]{wvOption1, wvOption2, wvOption3}) {
			if (w.getVisibility() == View.VISIBLE
					&& (w.getAdapter() == null || w.getAdapter().getItemsCount() == 0)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Serves a fixed list to a WheelView. getItem answers null outside the list, and the wheel
	 * skips null rows when drawing. maxLength is the longest non-null string, which the wheel uses
	 * to size its width.
	 */
	private static class ListWheelAdapter implements WheelAdapter {
		private final List<String> items;
		private final int maxLength;

		ListWheelAdapter(List<String> items) {
			this.items = items;
			int max = 0;
			for (String s : items) {
				if (s != null) max = Math.max(max, s.length());
			}
			maxLength = max;
		}

		@Override
		public String getItem(int index) {
			return index >= 0 && index < items.size() ? items.get(index) : null;
		}

		@Override
		public int getItemsCount() {
			return items.size();
		}

		@Override
		public int getMaximumLength() {
			return maxLength;
		}
	}
}
