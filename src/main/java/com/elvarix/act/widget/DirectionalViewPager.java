/*
 * Lays pages side by side along one axis, each at its position times the view's width or height,
 * and shows a page by scrolling the whole group to that offset. Touch handling follows drags along
 * the main axis and scrolls directly while dragging. On release it picks a page and animates to it
 * with the Scroller, whose frames computeScroll applies. Every page change goes through
 * setCurrentItemInternal, which clamps the index, lets populate create or destroy neighbours
 * through the adapter, and scrolls. mPages maps positions to adapter objects, and positionOf uses
 * it to place each child at layout.
 */
package com.elvarix.act.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * A pager of full-size pages from a PagerAdapter that swipes horizontally, or vertically after
 * setOrientation(VERTICAL). It keeps the current page and its two neighbours instantiated.
 * PagerAdapter r7 lets no outside class observe notifyDataSetChanged, so setCurrentItem is where
 * changed data is picked up: pages past the new count, or reported POSITION_NONE, are rebuilt.
 */
public class DirectionalViewPager extends ViewGroup {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    /**
     * Length in ms of the snap animation to a page after release.
     */
    private static final int SETTLE_DURATION = 300;

    private int mOrientation = HORIZONTAL;
    private PagerAdapter mAdapter;
    private int mCurItem = 0;
    /** Page objects returned by instantiateItem, by position. */
    private final SparseArray<Object> mPages = new SparseArray<Object>();

    private final Scroller mScroller;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private VelocityTracker mVelocityTracker;
    private boolean mDragging;
    /**
     * mDownMain and mDownCross are the touch positions along and across the swipe axis at the down
     * event. mLastMain is the main-axis position at the last move.
     */
    private float mDownMain, mDownCross, mLastMain;

    public DirectionalViewPager(Context context) {
        this(context, null);
    }

    public DirectionalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        // Four times the system minimum, so only a clear flick turns the page without the drag
        // passing the midpoint.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 4;
    }

    /** HORIZONTAL (0) or VERTICAL (1). */
    public void setOrientation(int orientation) {
        // Any value other than VERTICAL becomes HORIZONTAL.
        mOrientation = orientation == VERTICAL ? VERTICAL : HORIZONTAL;
        requestLayout();
    }

    public void setAdapter(PagerAdapter adapter) {
        // The old adapter's pages are destroyed inside a startUpdate/finishUpdate pair before the
        // adapter is switched.
        if (mAdapter != null) {
            mAdapter.startUpdate(this);
            for (int i = 0; i < mPages.size(); i++) {
                if (mPages.valueAt(i) != null) {
                    mAdapter.destroyItem(this, mPages.keyAt(i), mPages.valueAt(i));
                }
            }
            mAdapter.finishUpdate(this);
            mPages.clear();
        }
        mAdapter = adapter;
        // A new adapter starts at page 0 with the scroll reset.
        mCurItem = 0;
        scrollTo(0, 0);
        populate();
        requestLayout();
    }

    public int getCurrentItem() {
        return mCurItem;
    }

    public void setCurrentItem(int item) {
        setCurrentItemInternal(item, false);
    }

    private int getCount() {
        return mAdapter == null ? 0 : mAdapter.getCount();
    }

    private int pageSize() {
        return mOrientation == VERTICAL ? getHeight() : getWidth();
    }

    private void setCurrentItemInternal(int item, boolean smooth) {
        if (mAdapter == null) {
            return;
        }
        int count = getCount();
        // Clamps to 0..count-1. With an empty adapter count-1 is -1, and the result is still 0.
        mCurItem = Math.max(0, Math.min(item, count - 1));
        populate();
        // The target offset is the page index times the page size; page 2 of a 1080 px wide pager
        // is 2160.
        int target = mCurItem * pageSize();
        if (smooth) {
            int from = mOrientation == VERTICAL ? getScrollY() : getScrollX();
            if (mOrientation == VERTICAL) {
                mScroller.startScroll(0, from, 0, target - from, SETTLE_DURATION);
            } else {
                mScroller.startScroll(from, 0, target - from, 0, SETTLE_DURATION);
            }
            invalidate();
        } else {
            // Jumps at once and stops any snap still running, so that snap cannot pull the scroll
            // back.
            mScroller.forceFinished(true);
            scrollToPage();
        }
        // Relayout so newly instantiated pages get their positions.
        requestLayout();
    }

    private void scrollToPage() {
        int target = mCurItem * pageSize();
        if (mOrientation == VERTICAL) {
            scrollTo(0, target);
        } else {
            scrollTo(target, 0);
        }
    }

    /** Keeps pages mCurItem-1 .. mCurItem+1 instantiated and drops the rest. */
    private void populate() {
        if (mAdapter == null) {
            return;
        }
        int count = getCount();
        mAdapter.startUpdate(this);
        // Walks backwards because removeAt shifts the later entries.
        for (int i = mPages.size() - 1; i >= 0; i--) {
            int position = mPages.keyAt(i);
            Object page = mPages.valueAt(i);
            // A page the adapter now reports as POSITION_NONE is rebuilt even when it lies inside
            // the window.
            boolean stale = page != null && mAdapter.getItemPosition(page) == PagerAdapter.POSITION_NONE;
            // Only mCurItem-1..mCurItem+1 survive; at page 5 that is pages 4, 5 and 6.
            if (position >= count || position < mCurItem - 1 || position > mCurItem + 1 || stale) {
                if (page != null) {
                    mAdapter.destroyItem(this, position, page);
                }
                mPages.removeAt(i);
            }
        }
        // Fills the missing positions of the window, clipped to 0..count-1, so page 0 has only one
        // neighbour.
        for (int position = Math.max(0, mCurItem - 1); position <= Math.min(count - 1, mCurItem + 1); position++) {
            if (mPages.indexOfKey(position) < 0) {
                mPages.put(position, mAdapter.instantiateItem(this, position));
            }
        }
        // setPrimaryItem is skipped when there are no pages.
        if (count > 0) {
            mAdapter.setPrimaryItem(this, mCurItem, mPages.get(mCurItem));
        }
        mAdapter.finishUpdate(this);
    }

    private int positionOf(View child) {
        for (int i = 0; i < mPages.size(); i++) {
            Object page = mPages.valueAt(i);
            // Asks the adapter which stored object owns the child. A child with no match gets -1
            // and is not laid out.
            if (page != null && mAdapter.isViewFromObject(child, page)) {
                return mPages.keyAt(i);
            }
        }
        return -1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes whatever size it is given (0 under an unspecified spec) and forces every child to
        // exactly that size, so each page fills the pager.
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidth, childHeight);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int position = mAdapter == null ? -1 : positionOf(child);
            if (position < 0 || child.getVisibility() == GONE) {
                continue;
            }
            // A page spans position times the page width or height. Horizontal page 3 of a 1080 px
            // pager runs from 3240 to 4320.
            int left = mOrientation == VERTICAL ? 0 : position * width;
            int top = mOrientation == VERTICAL ? position * height : 0;
            child.layout(left, top, left + width, top + height);
        }
        // Re-aligns the scroll to the current page after a resize. This is skipped mid-drag or
        // mid-snap, where it would cut them short.
        if (!mDragging && mScroller.isFinished()) {
            scrollToPage();
        }
    }

    @Override
    public void computeScroll() {
        // Each frame advances the snap until the Scroller reports it finished.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    private float mainAxis(MotionEvent ev) {
        return mOrientation == VERTICAL ? ev.getY() : ev.getX();
    }

    private float crossAxis(MotionEvent ev) {
        return mOrientation == VERTICAL ? ev.getX() : ev.getY();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With no pages, touches pass through to the children.
        if (getCount() == 0) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownMain = mLastMain = mainAxis(ev);
                mDownCross = crossAxis(ev);
                // A touch-down during a snap catches the pager: the animation stops and the
                // gesture counts as a drag at once.
                mDragging = !mScroller.isFinished();
                if (mDragging) {
                    mScroller.forceFinished(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) {
                    startDragIfPast(ev);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }
        // Returning true takes the rest of the gesture away from the child page.
        return mDragging;
    }

    private void startDragIfPast(MotionEvent ev) {
        float main = Math.abs(mainAxis(ev) - mDownMain);
        float cross = Math.abs(crossAxis(ev) - mDownCross);
        // A drag starts only once movement along the axis exceeds the touch slop and outweighs
        // movement across it. A mostly cross-axis move stays with the children.
        if (main > mTouchSlop && main > cross) {
            mDragging = true;
            // Resets the reference point so the slop distance itself does not jump the scroll.
            mLastMain = mainAxis(ev);
            if (getParent() != null) {
                // Keeps ancestors from taking the gesture once this pager owns it.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (getCount() == 0) {
            return false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mScroller.forceFinished(true);
                mDownMain = mLastMain = mainAxis(ev);
                mDownCross = crossAxis(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) {
                    startDragIfPast(ev);
                }
                if (mDragging) {
                    float main = mainAxis(ev);
                    // Last minus current, because a finger moving left or up should increase the
                    // scroll offset.
                    int delta = (int) (mLastMain - main);
                    mLastMain = main;
                    int max = (getCount() - 1) * pageSize();
                    int current = mOrientation == VERTICAL ? getScrollY() : getScrollX();
                    // Clamped to 0..(count-1)*pageSize so the pager cannot scroll past the first
                    // or last page; three 1080 px pages cap it at 2160.
                    int next = Math.max(0, Math.min(max, current + delta));
                    if (mOrientation == VERTICAL) {
                        scrollTo(0, next);
                    } else {
                        scrollTo(next, 0);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float velocity = mOrientation == VERTICAL
                            ? mVelocityTracker.getYVelocity() : mVelocityTracker.getXVelocity();
                    // At least 1, so the division below cannot divide by zero before the first
                    // layout.
                    int size = Math.max(1, pageSize());
                    int scrolled = mOrientation == VERTICAL ? getScrollY() : getScrollX();
                    // The default is the nearest page: a scroll of 1700 in a 1080 px pager rounds
                    // 1.57 to page 2.
                    int target = Math.round(scrolled / (float) size);
                    // A fast fling overrides the rounding. Negative velocity past the current page
                    // goes to the next page, and positive velocity before it goes to the previous
                    // one, even when less than half a page was dragged.
                    if (velocity < -mMinFlingVelocity && scrolled > mCurItem * size) {
                        target = mCurItem + 1;
                    } else if (velocity > mMinFlingVelocity && scrolled < mCurItem * size) {
                        target = mCurItem - 1;
                    }
                    mDragging = false;
                    // setCurrentItemInternal clamps the target and animates from the current
                    // offset.
                    setCurrentItemInternal(target, true);
                }
                // The tracker is released after every gesture that ends, dragged or not.
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                break;
        }
        // Always consumes the event so the rest of the gesture keeps arriving here.
        return true;
    }
}
