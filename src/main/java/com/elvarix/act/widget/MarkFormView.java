/*
 * Keeps the marks in a fixed 3 by 7 boolean grid, which setMarkData replaces with a copy before
 * redrawing. onDraw splits the view into an 8 by 4 grid: the first column holds the row labels and
 * the first row the weekday headers. The height defaults to four rows of 30 dp.
 */
package com.elvarix.act.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A weekly timetable: a header row of weekdays (column 0 is Sunday, as day_week elsewhere in the
 * app) above three rows (morning, afternoon, night), with a mark in each cell whose
 * setMarkData entry is true.
 */
public class MarkFormView extends View {
    private static final String[] COLUMNS = {"日", "一", "二", "三", "四", "五", "六"};
    private static final String[] ROWS = {"上午", "下午", "晚上"};
    private static final int COLOR_LINE = 0xffcccccc;
    private static final int COLOR_HEADER_BG = 0xffeeeeee;
    private static final int COLOR_TEXT = 0xff333333;
    private static final int COLOR_MARK = 0xff2e7d32;

    private final Paint mLinePaint = new Paint();
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Always exactly ROWS.length by COLUMNS.length, so onDraw indexes it without checks.
     */
    private boolean[][] mMarks = new boolean[ROWS.length][COLUMNS.length];

    public MarkFormView(Context context) {
        this(context, null);
    }

    public MarkFormView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLinePaint.setColor(COLOR_LINE);
        mLinePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        mTextPaint.setColor(COLOR_TEXT);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(13 * getResources().getDisplayMetrics().scaledDensity);
    }

    /** data[row][column]: rows morning, afternoon, night; columns Sunday to Saturday. */
    public void setMarkData(boolean[][] data) {
        // Copies into a fresh grid, so later changes to the caller's array do not show. Short or
        // null rows leave the rest false, and extra entries are ignored; a 2x10 input fills rows 0
        // and 1, columns 0 to 6.
        boolean[][] marks = new boolean[ROWS.length][COLUMNS.length];
        for (int r = 0; data != null && r < Math.min(data.length, ROWS.length); r++) {
            for (int c = 0; data[r] != null && c < Math.min(data[r].length, COLUMNS.length); c++) {
                marks[r][c] = data[r][c];
            }
        }
        mMarks = marks;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int rowHeight = (int) (30 * getResources().getDisplayMetrics().density);
        // Asks for one 30 dp row per time slot plus the header (120 px at density 1), while
        // resolveSize lets the parent constrain it.
        int height = resolveSize(rowHeight * (ROWS.length + 1), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int columns = COLUMNS.length + 1;
        int rows = ROWS.length + 1;
        // Cells are fractional so the grid spans the view exactly; the extra column and row hold
        // the labels.
        float cellW = getWidth() / (float) columns;
        float cellH = getHeight() / (float) rows;

        mFillPaint.setColor(COLOR_HEADER_BG);
        canvas.drawRect(0, 0, getWidth(), cellH, mFillPaint);
        // Two overlapping strips shade the header row and the label column.
        canvas.drawRect(0, 0, cellW, getHeight(), mFillPaint);

        // Ascent is negative, so this offset moves the baseline down and centres the text on a
        // given y.
        float textOffset = -(mTextPaint.descent() + mTextPaint.ascent()) / 2;
        for (int c = 0; c < COLUMNS.length; c++) {
            // Weekday c sits in grid column c+1, so its centre is at c+1.5 cell widths.
            canvas.drawText(COLUMNS[c], cellW * (c + 1.5f), cellH / 2 + textOffset, mTextPaint);
        }
        // A mark's radius is a quarter of the shorter cell side.
        float radius = Math.min(cellW, cellH) / 4;
        mFillPaint.setColor(COLOR_MARK);
        for (int r = 0; r < ROWS.length; r++) {
            float cy = cellH * (r + 1.5f);
            canvas.drawText(ROWS[r], cellW / 2, cy + textOffset, mTextPaint);
            for (int c = 0; c < COLUMNS.length; c++) {
                if (mMarks[r][c]) {
                    canvas.drawCircle(cellW * (c + 1.5f), cy, radius, mFillPaint);
                }
            }
        }

        // Lines go last so they are drawn over the shaded strips and the marks.
        for (int r = 0; r <= rows; r++) {
            // The closing line is pulled to one pixel inside the edge so it falls within the view
            // and stays visible.
            float y = Math.min(r * cellH, getHeight() - 1);
            canvas.drawLine(0, y, getWidth(), y, mLinePaint);
        }
        for (int c = 0; c <= columns; c++) {
            float x = Math.min(c * cellW, getWidth() - 1);
            canvas.drawLine(x, 0, x, getHeight(), mLinePaint);
        }
    }
}
