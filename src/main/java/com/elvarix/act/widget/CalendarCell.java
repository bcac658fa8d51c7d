/*
 * Holds the state of one grid cell, which its owner sets through plain setters. The cell paints
 * itself from those flags only when draw is called. Drawing goes shape first, then the number,
 * then the mark dots, so the number lies over the selection disc and the dots stay visible on it.
 */
package com.elvarix.act.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * One day of YCalendarView's grid: its number, drawn grey outside the shown month and red on
 * weekends; a filled circle when selected, a ring when today; under the number a dot for each
 * mark list (A and B) that holds the day.
 */
public class CalendarCell {
    private static final int COLOR_TEXT = 0xff212121;
    private static final int COLOR_WEEKEND = 0xffd32f2f;
    private static final int COLOR_OTHER_MONTH = 0xffbdbdbd;
    private static final int COLOR_SELECTED_BG = 0xff2e7d32;
    private static final int COLOR_SELECTED_TEXT = 0xffffffff;
    private static final int COLOR_TODAY_RING = 0xff2e7d32;
    private static final int COLOR_MARK_A = 0xff1976d2;
    private static final int COLOR_MARK_B = 0xffffa000;

    /**
     * Stored as given, not copied, so a later change to the caller's Rect moves or resizes the
     * cell.
     */
    private final Rect mBounds;
    private final boolean mWeekend;
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mShapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mDayOfMonth;
    /** -1 previous month, 0 the shown month, 1 next month. */
    private int mMonthFlag;
    private boolean mToday;
    private boolean mSelected;
    private boolean mMarkA;
    private boolean mMarkB;

    public CalendarCell(Rect bounds, int textSize, boolean weekend) {
        mBounds = bounds;
        mWeekend = weekend;
        mTextPaint.setTextSize(textSize);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setDayOfMonth(int dayOfMonth) {
        mDayOfMonth = dayOfMonth;
    }

    public void setMonthFlag(int monthFlag) {
        mMonthFlag = monthFlag;
    }

    public void setToday(boolean today) {
        mToday = today;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public void setMarkStatus(boolean markA, boolean markB) {
        mMarkA = markA;
        mMarkB = markB;
    }

    public boolean isCurrMonth() {
        return mMonthFlag == 0;
    }

    public void draw(Canvas canvas) {
        float cx = mBounds.exactCenterX();
        float cy = mBounds.exactCenterY();
        // The radius is 40% of the shorter side, so a 100x80 cell gives 32 and leaves a margin
        // inside the cell.
        float radius = Math.min(mBounds.width(), mBounds.height()) * 0.4f;

        // Selection wins over today: a selected day that is also today gets the filled disc and no
        // ring.
        if (mSelected) {
            mShapePaint.setStyle(Paint.Style.FILL);
            mShapePaint.setColor(COLOR_SELECTED_BG);
            canvas.drawCircle(cx, cy, radius, mShapePaint);
        } else if (mToday) {
            mShapePaint.setStyle(Paint.Style.STROKE);
            // The ring is a tenth of the radius wide but never thinner than 2 px; a radius of 32
            // gives 3.2.
            mShapePaint.setStrokeWidth(Math.max(2f, radius / 10));
            mShapePaint.setColor(COLOR_TODAY_RING);
            canvas.drawCircle(cx, cy, radius, mShapePaint);
        }

        int color;
        // Colour priority is selected white, then grey outside the month, then weekend red, else
        // dark. So a weekend day of another month is grey.
        if (mSelected) {
            color = COLOR_SELECTED_TEXT;
        } else if (!isCurrMonth()) {
            color = COLOR_OTHER_MONTH;
        } else if (mWeekend) {
            color = COLOR_WEEKEND;
        } else {
            color = COLOR_TEXT;
        }
        mTextPaint.setColor(color);
        // Ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // and centres the glyphs on cy.
        canvas.drawText(String.valueOf(mDayOfMonth), cx, cy - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);

        // Dots have an eighth of the radius and sit 0.7 radius below centre; with radius 32 they
        // are 4 px dots at cy+22.4.
        float dotRadius = radius / 8;
        float dotY = cy + radius * 0.7f;
        mShapePaint.setStyle(Paint.Style.FILL);
        if (mMarkA) {
            mShapePaint.setColor(COLOR_MARK_A);
            // With both marks, A shifts left and B shifts right by 1.5 dot radii, which leaves a
            // gap of one dot radius between them. A single mark is centred.
            canvas.drawCircle(mMarkB ? cx - dotRadius * 1.5f : cx, dotY, dotRadius, mShapePaint);
        }
        if (mMarkB) {
            mShapePaint.setColor(COLOR_MARK_B);
            canvas.drawCircle(mMarkA ? cx + dotRadius * 1.5f : cx, dotY, dotRadius, mShapePaint);
        }
    }
}
