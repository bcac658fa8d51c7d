/*
 * Draws a month calendar as a row of seven weekday labels above a 6x7 grid of day cells sized from
 * the view's dimensions. onSizeChanged computes cell and text sizes and calls initCalendarView,
 * which rebuilds the cells, points a MonthDisplayHelper at the selected month (or the current
 * one), and then runs resetData to fill each cell's day, month flag, today, selection and mark
 * state. A tap is matched between ACTION_DOWN and ACTION_UP to one cell and stored in selectDay.
 * Month navigation and setSelectDay report to the listeners. mHelper only exists after
 * initCalendarView has run, so getYear, nextMonth and the others rely on layout or initCalendar
 * having happened first.
 */
package com.elvarix.act.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.util.MonthDisplayHelper;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class YCalendarView extends View{
    private static final String TAG = YCalendarView.class.getSimpleName();
    private static final int COLOR_HEADER_TXT = 0xff000000;
    private static final int COLOR_HEADER_BG = Color.parseColor("#bbbbbb");
    /**
     * Static, so every instance shares this paint, and its text size is whatever the most recent
     * onSizeChanged of any instance set.
     */
    private static Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

    private static final String[] HEADER = {"日", "一", "二", "三", "四", "五", "六"};

    private int mCellWidth = 0;
    private int mCellHeight = 0;
    private int mCellTextSize = 0;
    private int mHeaderHeight = 0;
    private int mHeaderSize = 0;

    private MonthDisplayHelper mHelper = null;
    /**
     * Indexed [row][column]; column 0 is Sunday, to match HEADER and the Sunday-first helper.
     */
    private CalendarCell mCells[][] = new CalendarCell[6][7];
    /**
     * Dates to flag in a cell, compared by year, month and day of month only.
     */
    private List<Date> mMarkDatesA = null;
    private List<Date> mMarkDatesB = null;
    private TouchInfo mTouchInfo = null; //用于记录单击事件的位置和时间

    /**
     * Month is zero-based, as in Calendar.MONTH; null until a day is set or tapped.
     */
    private DayInfo selectDay = null;
    private OnMonthChangedListener mOnMonthChangedListener = null;
    private OnSelectDayChangedListener mOnSelectDayChangedListener = null;
    public interface  OnMonthChangedListener {
        public void onMonthChanged(int year, int month);
    }
    public interface  OnSelectDayChangedListener {
        public boolean isSelectDayValid(int year, int month, int day);
        public void onSelectDayChanged(int year, int month, int day);
    }
    public class DayInfo{
        public int year = 0;
        public int month = 0;
        public int day = 0;
    }

    /**
     * Rounds half up for non-negative values: 2.5 becomes 3 and 2.4 becomes 2.
     */
    private static int double2int(double value) {
        return (int)(0.5 + value);
    }

    public YCalendarView(Context context) {
        this(context, null);
    }

    public YCalendarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YCalendarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Log.d(TAG, "YCalendarView");
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.d(TAG, "onSizeChanged/" + w + "/" + h + "/" + oldw + "/" + oldh);

        // Example with w=700 and h=650: cell width 100, header height 50, header text 32, and cell
        // height (650-50)/6 = 100.
        mCellWidth = double2int(w * 1.0/7);
        mHeaderHeight = double2int(mCellWidth * 0.5);
        mHeaderSize = double2int(mCellWidth * 0.32);
        mCellHeight = double2int((h - mHeaderHeight) * 1.0/6);

        // Cell text is a third of the smaller cell side, so in the example it is 100/3, rounded to
        // 33.
        int size = mCellWidth > mCellHeight ? mCellHeight : mCellWidth;
        mCellTextSize = double2int(size * 1.0/3);
        mPaint.setTextSize(mHeaderSize);

        initCalendarView();
    }

    private void initCalendarView() {
        for (int r = 0; r < 6; ++r) {
            for (int u = 0; u < 7; ++u) {
                int left = u * mCellWidth;
                int top = r * mCellHeight;
                Rect rect = new Rect(left, top, left + mCellWidth, top + mCellHeight);
                // Rects are relative to the top of the grid, not the view; onDraw shifts the
                // canvas down by the header height before drawing cells.
                mCells[r][u] = new CalendarCell(rect, mCellTextSize, u == 0 || u == 6);  // 6=SAT, 0=SUN
            }
        }
        // Defaults to today; a stored selectDay moves the displayed month to that date.
        Calendar cal = Calendar.getInstance();
        if (selectDay != null) {
            cal.set(selectDay.year, selectDay.month, selectDay.day);
        }

        // Sunday as the first day gives the same column order as HEADER.
        mHelper = new MonthDisplayHelper(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), Calendar.SUNDAY);
        resetData();
        invalidate();
    }

    private void resetData() {
        Calendar currStatus = Calendar.getInstance();  //用于判定是否是当前系统月
        int currYear = currStatus.get(Calendar.YEAR);
        int currMonth = currStatus.get(Calendar.MONTH);
        int currDay = currStatus.get(Calendar.DAY_OF_MONTH);
        int showYear = mHelper.getYear();
        int showMonth = mHelper.getMonth();
        boolean isCurrMonth = (currYear == showYear && currMonth == showMonth);   //是否是当前系统月
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 7; j++) {
                CalendarCell oneDay = mCells[i][j];
                // Cells outside the shown month get day numbers from the neighbouring month.
                int dayOfMonth = mHelper.getDayAt(i, j);
                oneDay.setDayOfMonth(dayOfMonth);

                // 0: 当前月, -1: 上个月, 1: 下个月
                boolean isCurrMonthFlag = mHelper.isWithinCurrentMonth(i, j);
                if (isCurrMonthFlag) {
                    oneDay.setMonthFlag(0);
                } else {
                    // The shown month always begins in row 0, so an outside cell there belongs to
                    // the previous month and one in any later row belongs to the next.
                    if (i == 0)
                        oneDay.setMonthFlag(-1);
                    else
                        oneDay.setMonthFlag(1);
                }

                // Today is flagged only while the system's current month is the one on screen.
                boolean isTodayFlag = isCurrMonth && isCurrMonthFlag && currDay == dayOfMonth;
                oneDay.setToday(isTodayFlag);

                // The selection is shown only when its year and month equal the displayed ones.
                boolean isSelectFlag = (selectDay != null && isCurrMonthFlag &&
                        selectDay.year == showYear && selectDay.month == showMonth && selectDay.day == dayOfMonth);
                oneDay.setSelected(isSelectFlag);

                boolean isMarkA = false;
                boolean isMarkB = false;
                {
                    if (mMarkDatesA != null) {
                        for (Date it : mMarkDatesA) {
                            // Date.getYear counts years from 1900 and getMonth is zero-based, so
                            // both are converted to the Calendar form that the helper uses.
                            if (showYear == (it.getYear() + 1900) && showMonth == it.getMonth() && dayOfMonth == it.getDate()) {
                                isMarkA = true;
                                break;
                            }
                        }
                    }
                }
                {
                    if (mMarkDatesB != null) {
                        for (Date it : mMarkDatesB) {
                            if (showYear == (it.getYear() + 1900) && showMonth == it.getMonth() && dayOfMonth == it.getDate()) {
                                isMarkB = true;
                                break;
                            }
                        }
                    }
                }
                oneDay.setMarkStatus(isMarkA, isMarkB);
            }
        }
    }

    /**
     * Moves the helper, recomputes the cells, notifies the listener with the new year and
     * zero-based month, then redraws.
     */
    public void nextMonth() {
        mHelper.nextMonth();
        resetData();
        if (mOnMonthChangedListener != null) {
            mOnMonthChangedListener.onMonthChanged(mHelper.getYear(), mHelper.getMonth());
        }
        invalidate();
    }

    public void previousMonth() {
        mHelper.previousMonth();
        resetData();
        if (mOnMonthChangedListener != null) {
            mOnMonthChangedListener.onMonthChanged(mHelper.getYear(), mHelper.getMonth());
        }
        invalidate();
    }

    public void setMarkADates(List<Date> mMarkDates) {
        this.mMarkDatesA = mMarkDates;
        // Refreshes at once only while the view is activated; otherwise the new list takes effect
        // at the next resetData, such as a month change or resize.
        if(isActivated()) {
            resetData();
            invalidate();
        }
    }

    public void setMarkBDates(List<Date> mMarkDates) {
        this.mMarkDatesB = mMarkDates;
        if(isActivated()) {
            resetData();
            invalidate();
        }
    }

    public int getYear() {
        return mHelper.getYear();
    }

    public int getMonth() {
        return mHelper.getMonth();
    }

    public DayInfo getSelectDay() {
        return selectDay;
    }

    /**
     * Sets the selection and rebuilds the grid around it without calling either listener; this
     * differs from setSelectDay.
     */
    public void initCalendar(int year, int month, int day) {
        selectDay = new DayInfo();
        selectDay.year = year;
        selectDay.month = month;
        selectDay.day = day;
        initCalendarView();
    }

    /**
     * Rebuilds the grid on the given date, then reports both the month and the day to the
     * listeners.
     */
    public void setSelectDay(int year, int month, int day) {
        selectDay = new DayInfo();
        selectDay.year = year;
        selectDay.month = month;
        selectDay.day = day;
        initCalendarView();
        if (mOnMonthChangedListener != null) {
            mOnMonthChangedListener.onMonthChanged(year, month);
        }
        if (mOnSelectDayChangedListener != null) {
            mOnSelectDayChangedListener.onSelectDayChanged(year, month, day);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        float x = event.getX();
        float y = event.getY();

        // Math.floor makes touches in the header negative so they are rejected: y=20 with header
        // 50 and cell 100 gives floor(-0.3) = -1, whereas a plain cast would give row 0.
        int rowIdx = (int) Math.floor((y - mHeaderHeight) / mCellHeight);
        int colIdx = (int)(x / mCellWidth);

        boolean handle = false;
        if (rowIdx >=0 && rowIdx <=5 && colIdx >= 0 && colIdx <= 6) { // 点击或移动范围在显示区域内, 防止移动时的越界
            handle = true;
            boolean isValidClick = false;
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Remembers where and when the press started, for comparison on release.
                    mTouchInfo = new TouchInfo(rowIdx, colIdx, System.currentTimeMillis());
                    break;

                case MotionEvent.ACTION_UP:
                {
                    TouchInfo currPosition = new TouchInfo(rowIdx, colIdx, System.currentTimeMillis());
                    // The press counts as a click only if release happens in the same cell;
                    // mTouchInfo is then cleared so the same press cannot fire twice.
                    if (mTouchInfo != null && mTouchInfo.isValidClick(currPosition)) {
                        isValidClick = true;
                        mTouchInfo = null;
                    }
                }
                break;
                default:
                    break;
            }

            // Returning true for every in-range event keeps the rest of the gesture coming to this
            // view even when nothing is selected.
            if (!isValidClick) {
                return true;
            }

            updateCellsView(rowIdx, colIdx);
        } else {
            Log.d(TAG, "CalendarView2/onTouchEvent/" + rowIdx + "/" + colIdx + "out bound !!!!");
        }

        // False for out-of-range events, so they are left unconsumed.
        return handle;
    }

    private void updateCellsView(final int modifyRow, final int modifyCol) {
        CalendarCell modify = mCells[modifyRow][modifyCol];
        // Only cells of the displayed month are selectable, and the listener may veto the date
        // through isSelectDayValid.
        if (modify.isCurrMonth()) {
            int tYear = mHelper.getYear();
            int tMonth = mHelper.getMonth();
            int tDay = mHelper.getDayAt(modifyRow, modifyCol);
            boolean isValidDate = true;
            if (mOnSelectDayChangedListener != null)
                isValidDate = mOnSelectDayChangedListener.isSelectDayValid(tYear, tMonth, tDay);
            if (isValidDate) {
                if (selectDay == null)
                    selectDay = new DayInfo();

                selectDay.year = tYear;
                selectDay.month = tMonth;
                selectDay.day = tDay;
                // The listener is told before the grid is redrawn.
                if (mOnSelectDayChangedListener != null)
                    mOnSelectDayChangedListener.onSelectDayChanged(tYear, tMonth, tDay);

                //更新选中状态: 只有点击的格子为true, 其它为false
                {
                    for (CalendarCell[] cellRow : mCells) {
                        for (CalendarCell cell : cellRow) {
                            cell.setSelected(false);
                        }
                    }
                    modify.setSelected(true);
                }
                invalidate();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawHeader(canvas);
        // Shifts the canvas so the cell rects, which start at y=0, land under the header.
        canvas.translate(0, mHeaderHeight);

        for (CalendarCell[] cellRow : mCells) {
            for (CalendarCell cell : cellRow) {
                cell.draw(canvas);
            }
        }
    }

    private void drawHeader(Canvas canvas) {
        mPaint.setColor(COLOR_HEADER_BG);
        canvas.drawRect(0, 0, mCellWidth * 7, mHeaderHeight, mPaint);
        mPaint.setColor(COLOR_HEADER_TXT);

        for (int i = 0; i < 7; i++) {
            int x = 0 + mCellWidth * i + mCellWidth / 2;
            int y = 0 + mHeaderHeight / 2;
            // Centres the label horizontally by moving left half its measured width.
            int posX = x - (int) mPaint.measureText(String.valueOf(HEADER[i])) / 2;
            // Adding a third of the text size to the vertical midpoint gives a baseline that
            // roughly centres the glyphs; with header 50 and text 32 that is 25+10 = 35.
            int posY = y + (int) mPaint.getTextSize() / 3;
            canvas.drawText(String.valueOf(HEADER[i]), posX, posY, mPaint);
        }
    }

    public void setOnMonthChangedListener(OnMonthChangedListener mListener) {
        this.mOnMonthChangedListener = mListener;
    }

    public void setOnSelectDayChangedListener(OnSelectDayChangedListener mListener) {
        this.mOnSelectDayChangedListener = mListener;
    }

    /**
     * One touch point: the grid cell and the time of the event in milliseconds.
     */
    class TouchInfo {
        static final int VALID_CLICK = 40;
        int row = -1;
        int col = -1;
        long time = 0;

        public TouchInfo(int row, int col, long time) {
            this.row = row;
            this.col = col;
            this.time = time;
        }

        public boolean isValidClick(TouchInfo info) {
            boolean res = false;
            if (row == info.row && col == info.col) {
                // Strictly more than VALID_CLICK ms must pass, so with a press at 1000 a release
                // at 1040 is rejected and one at 1041 counts.
                if (time + VALID_CLICK < info.time)
                    res = true;
            }
            return res;
        }
    }
}
