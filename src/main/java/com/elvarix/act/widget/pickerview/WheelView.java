/*
 * Draws a vertical wheel whose rows come from a WheelAdapter. The GestureDetector starts a scroll
 * session on touch-down and feeds drags to doScroll; a fling hands motion to the Scroller, which
 * computeScroll turns into further doScroll steps. doScroll splits the pixel offset into whole
 * rows, which become currentItem changes, and a remainder kept in scrollingOffset. When motion
 * ends, justify animates that remainder to the nearest row and finishScrolling tells the scroll
 * listeners. The change listeners fire each time currentItem actually changes.
 */
package com.elvarix.act.widget.pickerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of the items of a WheelAdapter. The row in the middle is the current item;
 * dragging or flinging turns the wheel and it always settles on a whole row.
 */
public class WheelView extends View {
	/**
	 * Height is measured for five rows, but onDraw also draws one more row on each side, so rows
	 * sliding in at the edges show.
	 */
	private static final int VISIBLE_ITEMS = 5;
	private static final int TEXT_COLOR = 0xff9e9e9e;
	private static final int CENTER_TEXT_COLOR = 0xff212121;
	private static final int LINE_COLOR = 0xffbdbdbd;
	private static final int JUSTIFY_DURATION = 300;

	private WheelAdapter adapter;
	private int currentItem = 0;
	private boolean cyclic = false;
	private String label;

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint();
	private int itemHeight;

	/** Pixels the rows are moved down from the rest position of currentItem. */
	private int scrollingOffset = 0;
	/**
	 * scrolling runs from touch-down until the wheel settles. justifying is true only while the
	 * Scroller runs the settle animation.
	 */
	private boolean scrolling = false;
	private boolean justifying = false;
	/**
	 * The Scroller's previous Y, so that computeScroll passes on only the increment. It is reset
	 * to 0 before each fling and each settle, since both start from 0.
	 */
	private int lastScrollY;
	private final Scroller scroller;
	private final GestureDetector gestureDetector;

	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float sd = getResources().getDisplayMetrics().scaledDensity;
		textPaint.setColor(TEXT_COLOR);
		textPaint.setTextAlign(Paint.Align.CENTER);
		centerPaint.setColor(CENTER_TEXT_COLOR);
		centerPaint.setTextAlign(Paint.Align.CENTER);
		labelPaint.setColor(CENTER_TEXT_COLOR);
		labelPaint.setTextAlign(Paint.Align.LEFT);
		linePaint.setColor(LINE_COLOR);
		linePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
		// With a scaled density of 2, the size is 36 px, which gives an itemHeight of 79 px.
		setTextSize((int) (18 * sd));

		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A touch stops any fling or settle and starts a scroll session if none is
				// running.
				scroller.forceFinished(true);
				justifying = false;
				startScrolling();
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceY is the old position minus the new, so it is negated: dragging down
				// moves the rows down.
				doScroll((int) -distanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				lastScrollY = 0;
				// The bounds only need to be far away; in a non-cyclic wheel doScroll stops the
				// fling at either end.
				scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -0x7ffffff, 0x7ffffff);
				invalidate();
				return true;
			}
		});
		gestureDetector.setIsLongpressEnabled(false);
	}

	/** Text size of the centre row in pixels; the row height follows it. */
	public void setTextSize(int px) {
		centerPaint.setTextSize(px);
		textPaint.setTextSize(px * 0.85f);
		labelPaint.setTextSize(px * 0.75f);
		itemHeight = (int) (px * 2.2f);
		requestLayout();
		invalidate();
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		// Resets the offset and clamps currentItem to the new last index without telling the
		// listeners; an empty adapter leaves it at 0.
		scrollingOffset = 0;
		int count = getItemsCount();
		if (currentItem >= count) {
			currentItem = Math.max(0, count - 1);
		}
		requestLayout();
		invalidate();
	}

	public WheelAdapter getAdapter() {
		return adapter;
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	/** Drawn to the right of the centre row; null draws none. */
	public void setLabel(String label) {
		this.label = label;
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		scrollingOffset = 0;
		setCurrentItemInternal(index);
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	private int getItemsCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	private void setCurrentItemInternal(int index) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		if (cyclic) {
			// Wraps into 0..count-1: with a count of 5, an index of -1 gives 4 and 7 gives 2.
			index = ((index % count) + count) % count;
		} else if (index < 0) {
			index = 0;
		} else if (index >= count) {
			index = count - 1;
		}
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener l : changingListeners) {
				l.onChanged(this, old, index);
			}
		}
	}

	private void startScrolling() {
		if (!scrolling) {
			scrolling = true;
			for (OnWheelScrollListener l : scrollingListeners) {
				l.onScrollingStarted(this);
			}
		}
	}

	private void finishScrolling() {
		if (scrolling) {
			scrolling = false;
			for (OnWheelScrollListener l : scrollingListeners) {
				l.onScrollingFinished(this);
			}
		}
		invalidate();
	}

	/** Moves the rows down by delta pixels, passing whole rows on to currentItem. */
	private void doScroll(int delta) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		int offset = scrollingOffset + delta;
		// Division truncates toward zero. With itemHeight 80, an offset of 170 gives 2 rows up the
		// list and 10 px left over; -170 gives -2.
		int rows = offset / itemHeight;
		int pos = currentItem - rows;
		if (!cyclic) {
			// At an end the row count is cut to what reaches that end, and the leftover offset
			// stays for the half-row cap below.
			if (pos < 0) {
				rows = currentItem;
				pos = 0;
			} else if (pos >= count) {
				rows = currentItem - count + 1;
				pos = count - 1;
			}
		}
		setCurrentItemInternal(pos);
		offset -= rows * itemHeight;
		if (!cyclic) {
			// Past either end the wheel gives at most half a row, then stops.
			if (currentItem == 0 && offset > itemHeight / 2) {
				offset = itemHeight / 2;
				scroller.forceFinished(true);
			} else if (currentItem == count - 1 && offset < -itemHeight / 2) {
				offset = -itemHeight / 2;
				scroller.forceFinished(true);
			}
		}
		scrollingOffset = offset;
		invalidate();
	}

	/** Settles on the nearest whole row. */
	private void justify() {
		int count = getItemsCount();
		int delta = -scrollingOffset;
		// Past half a row the wheel rolls on to the neighbouring item. With itemHeight 80, an
		// offset of 50 gives a delta of +30, which moves to the previous item, while 30 gives -30,
		// which goes back. At a non-cyclic end it always goes back.
		if (scrollingOffset > itemHeight / 2 && (cyclic || currentItem > 0)) {
			delta = itemHeight - scrollingOffset;
		} else if (scrollingOffset < -itemHeight / 2 && (cyclic || currentItem < count - 1)) {
			delta = -itemHeight - scrollingOffset;
		}
		if (delta == 0) {
			scrollingOffset = 0;
			finishScrolling();
			return;
		}
		lastScrollY = 0;
		justifying = true;
		scroller.startScroll(0, 0, 0, delta, JUSTIFY_DURATION);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			int y = scroller.getCurrY();
			int delta = y - lastScrollY;
			lastScrollY = y;
			if (delta != 0) {
				doScroll(delta);
			}
			if (scroller.isFinished()) {
				// A finished fling leads on to a settle, and a finished settle ends the session.
				onScrollerDone();
			} else {
				postInvalidateOnAnimation();
			}
		} else if (scrolling && !justifying && !isPressed()) {
			onScrollerDone();
		}
	}

	private void onScrollerDone() {
		if (justifying) {
			justifying = false;
			scrollingOffset = 0;
			finishScrolling();
		} else {
			justify();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled or empty wheel still takes the touch so it does not fall through, but it does
		// not move.
		if (!isEnabled() || getItemsCount() == 0) {
			return true;
		}
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN && getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
			// The pressed state marks a finger as down, so computeScroll does not settle the wheel
			// in the middle of a drag.
			setPressed(true);
		}
		gestureDetector.onTouchEvent(event);
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			setPressed(false);
			// If a fling has just started, the Scroller is running, and computeScroll settles the
			// wheel after it ends.
			if (scroller.isFinished()) {
				justify();
			}
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width is estimated as the width of "0" times the longest item length times 1.5,
		// assuming 2 characters with no adapter, plus twice the label's width.
		int maxLength = adapter == null ? 2 : Math.max(adapter.getMaximumLength(), 1);
		float width = centerPaint.measureText("0") * maxLength * 1.5f + getPaddingLeft() + getPaddingRight();
		if (label != null) {
			width += labelPaint.measureText(label) * 2;
		}
		int height = itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize((int) width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int cx = getWidth() / 2;
		int cy = getHeight() / 2;
		// The two lines bound the centre row, one row high.
		canvas.drawLine(0, cy - itemHeight / 2, getWidth(), cy - itemHeight / 2, linePaint);
		canvas.drawLine(0, cy + itemHeight / 2, getWidth(), cy + itemHeight / 2, linePaint);

		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		int half = VISIBLE_ITEMS / 2 + 1;
		for (int i = -half; i <= half; i++) {
			int index = currentItem + i;
			if (cyclic) {
				index = ((index % count) + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			String text = adapter.getItem(index);
			if (text == null) {
				continue;
			}
			Paint paint = i == 0 ? centerPaint : textPaint;
			float y = cy + i * itemHeight + scrollingOffset;
			// Adding -(descent+ascent)/2 to the row's centre y puts the text's visual middle on
			// that centre.
			canvas.drawText(text, cx, y - (paint.descent() + paint.ascent()) / 2, paint);
			if (i == 0 && label != null) {
				// The label starts just right of the centre text, with a gap of a third of the
				// label's text size.
				float x = cx + paint.measureText(text) / 2 + labelPaint.getTextSize() / 3;
				canvas.drawText(label, x, y - (labelPaint.descent() + labelPaint.ascent()) / 2, labelPaint);
			}
		}
	}
}
