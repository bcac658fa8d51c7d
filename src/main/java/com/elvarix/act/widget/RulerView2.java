/*
 * Draws a draggable ruler like RulerView, but as dots on a background colored by whether values
 * lie in a safe range, and reports the value along with that color. Drags and setValue feed
 * setOffset, which wraps the offset, recomputes the cached mValue from the center, and notifies
 * the listener with getSectionColor. Each onDraw first runs preparePoints, which turns the offset
 * into pooled Point records (x, value, tick type, boundary flag). The background, dots and pointer
 * are then drawn from those records, in that order.
 */
package com.elvarix.act.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.elvarix.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * 尺子风格的View，实现拖动功能。
 */
public class RulerView2 extends View {

    /**
     * Spacing between adjacent ticks in dp, converted to pixels in init; ten ticks make one value
     * unit.
     */
    private static final float ONE_MM_DP_VALUE = 6.3f;
    /**
     * Background for values inside the safe range; BG_DANGER_COLOR covers values below or above
     * it. getSectionColor also hands these colors to the listener.
     */
    private static int BG_SAFE_COLOR = Color.parseColor("#2ed3c8");
    private static int BG_DANGER_COLOR = Color.parseColor("#f16c95");

    /**
     * Static, so it is shared by all instances, and each init recomputes it from that context's
     * density. Text size, dot radii and vertical placement all scale with it.
     */
    private static int mLineInterval = 0; // 刻度线间隔

    // 初始偏移量
    private int mOutOffset_px = 0;
    // 总范围
    private int mMinValue = 0;
    /**
     * Range bounds in whole units; initByAttrs overwrites these defaults when attributes are
     * given.
     */
    private int mMaxValue = 40;
    // 安全范围
    private float mMinSafeValue = 0;
    /**
     * Safe bounds are inclusive at both ends in getPointSection. With the defaults of 0 and 0,
     * only the value 0 counts as safe.
     */
    private float mMaxSafeValue = 0;

    private Paint mLinePaint = null; // 画线画笔
    private Paint mPointerPaint = null; // 画指针画笔
    private Paint mBgPaint = null; // 画背景画笔

    private float mTouchX = 0;
    /**
     * Pool of Point objects. preparePoints returns the previous frame's array to it and
     * obtainPoint takes from its head, so later frames allocate new Points only when more ticks
     * fit.
     */
    private List<Point> mPointCache = new LinkedList<Point>();
    /**
     * Tick records for the current frame. Null before the first preparePoints call and after a
     * failed validation.
     */
    private Point[] mPoints = null;// 保存需要绘制的点
    private OnValueChangedListener mOnValueChangedListener = null;

    /**
     * Cached value under the pointer. setValue writes the requested value at once, and setOffset
     * later replaces it with the value measured at the rounded pixel position, so the two can
     * differ slightly.
     */
    private float mValue = 0;

    public interface OnValueChangedListener {
        /**
         * 值发生改变的时候回调此方法
         *
         * @param value 改变后的值
         * @param color 值所在区间的背景色
         */
        void onValueChanged(float value, int color);
    }

    public RulerView2(Context context) {
        super(context);
        init(null);
    }

    public RulerView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public RulerView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    /**
     * 设置当数值改变时候的监听
     *
     * @param listener OnValueChangedListener实例
     */
    public void setOnValueChangedListener(OnValueChangedListener listener) {
        mOnValueChangedListener = listener;
        if (listener != null) {
            float value = getValue();
            // 设置的时候要调用一次，以保证不漏掉数据
            listener.onValueChanged(value, getSectionColor(value));
        }
    }

    /**
     * 获取当前刻度线的值
     *
     * @return 根据尺子的刻度值（带一位小数）
     */
    public float getValue() {
        // Returns the cache without measuring the ruler again.
        return mValue;
    }

    private float getValueFromRuler() {
        // Same center-of-width calculation as RulerView.getValue, taken from the current offset.
        int rangePx = (mMaxValue - mMinValue) * 10 * mLineInterval;// 转成像素后的刻度范围
        int midLineOffset = (mOutOffset_px + getWidth() / 2) % rangePx;
        float value = getValueByOffset(midLineOffset);
        return value;
    }

    /**
     * 获取刻度范围
     *
     * @return {最小值, 最大值}
     */
    public float[] getRange() {
        // A new float array is built on each call.
        float[] array = {mMinValue, mMaxValue};
        return array;
    }

    /**
     * 通过setRange(int,int)设置刻度范围
     *
     * @param minValue 范围最小值
     * @param maxValue 范围最大值
     */
    public void setRange(int minValue, int maxValue) {
        if (minValue >= maxValue) {
            lg("RulerView/setRange error : minValue >= maxValue");
        } else if (minValue < 0) {
            lg("RulerView/setRange error : minValue < 0");
        } else {
            mMinValue = minValue;
            mMaxValue = maxValue;
            invalidate();
        }
    }

    /**
     * 设置安全范围
     *
     * @param minSafeValue 安全范围最小值
     * @param maxSafeValue 安全范围最大值
     */
    public void setSafeValues(float minSafeValue, float maxSafeValue) {
        // 得到合理安全范围
        minSafeValue = minSafeValue >= mMinValue ? minSafeValue : mMinValue;
        // Clamps the bounds in order: minSafe into [min, max], then maxSafe into [minSafe, max].
        // Example: with range 0..40, setSafeValues(50, 10) gives minSafe 40, and maxSafe is raised
        // to 40, so the safe range is 40..40.
        minSafeValue = minSafeValue <= mMaxValue ? minSafeValue : mMaxValue;
        maxSafeValue = maxSafeValue >= minSafeValue ? maxSafeValue : minSafeValue;
        maxSafeValue = maxSafeValue <= mMaxValue ? maxSafeValue : mMaxValue;

        mMinSafeValue = minSafeValue;
        mMaxSafeValue = maxSafeValue;

        invalidate();
        if (mOnValueChangedListener != null) {// 设置背景色
            // The listener gets the same value with its color re-evaluated under the new bounds.
            mOnValueChangedListener.onValueChanged(mValue, getSectionColor(mValue));
        }
    }

    /**
     * 设置刻度值
     *
     * @param value 刻度值
     */
    public void setValue(final float value) {
        if (value < mMinValue || value >= mMaxValue) {
            if (mOnValueChangedListener != null) {
                // On a rejected value, the current value and color are sent again, so the listener
                // can restore what it shows.
                mOnValueChangedListener.onValueChanged(mValue, getSectionColor(mValue));
            }
            lg("RulerView/setValue error : value < mMinValue || value >= mMaxValue");
        } else {
            // Setting the same value does nothing and sends no notification.
            if (mValue != value) {
                mValue = value;
                post(new Runnable() {

                    @Override
                    public void run() {
                        //  补上mMinValue
                        float count = (value - mMinValue) * 10;
                        // Rounds to the nearest pixel and shifts by half the width to center the
                        // value, as in RulerView.setValue.
                        int offset_mid = (int) (mLineInterval * count + 0.5f);
                        int offset_start = offset_mid - getWidth() / 2;
                        setOffset(offset_start);
                    }
                });
            }
        }
    }

    private float getValueByOffset(int offset) {
        double count = offset * 1d / mLineInterval;// 偏移量对应的刻度间隔数
        return (float) ((mMinValue * 10 + count) / 10);
    }

    private void init(AttributeSet attrs) {
        // The interval must be known before initPaint, which sizes the label text from it.
        mLineInterval = dip2px(getContext(), ONE_MM_DP_VALUE);
        lg("init/mLineInterval/" + mLineInterval);
        if (attrs != null) {
            initByAttrs(attrs);
        }
        initPaint();
    }

    private void initByAttrs(AttributeSet attrs) {
        TypedArray tArray = getContext().obtainStyledAttributes(attrs, R.styleable.xt_ruler);
        mMinValue = tArray.getInt(R.styleable.xt_ruler_min_value, 0);
        mMaxValue = tArray.getInt(R.styleable.xt_ruler_max_value, 0);
        mMinSafeValue = tArray.getFloat(R.styleable.xt_ruler_min_value_safe, 0);
        mMaxSafeValue = tArray.getFloat(R.styleable.xt_ruler_max_value_safe, 0);
        // 得到合理总范围
        mMinValue = mMinValue >= 0 ? mMinValue : 0;
        // Example: attributes min -3 and max 0 become 0 and 1; missing attributes read as 0, which
        // gives the range 0..1.
        mMaxValue = mMaxValue > mMinValue ? mMaxValue : mMinValue + 1;
        // 得到合理安全范围
        mMinSafeValue = mMinSafeValue >= mMinValue ? mMinSafeValue : mMinValue;
        // The safe bounds are clamped in the same order as setSafeValues uses.
        mMinSafeValue = mMinSafeValue <= mMaxValue ? mMinSafeValue : mMaxValue;
        mMaxSafeValue = mMaxSafeValue >= mMinSafeValue ? mMaxSafeValue : mMinSafeValue;
        mMaxSafeValue = mMaxSafeValue <= mMaxValue ? mMaxSafeValue : mMaxValue;

        // The TypedArray is recycled once all values are read.
        tArray.recycle();
    }

    private void initPaint() {
        mPointerPaint = new Paint();
        mPointerPaint.setAntiAlias(true);
        mPointerPaint.setColor(Color.BLACK);
        mPointerPaint.setStyle(Paint.Style.FILL);
        mPointerPaint.setStrokeWidth(1);

        mLinePaint = new Paint();
        mLinePaint.setAntiAlias(true);
        mLinePaint.setColor(Color.WHITE);
        mLinePaint.setStyle(Paint.Style.FILL);
        mLinePaint.setStrokeWidth(1);
        // Label text is 4.5 intervals tall.
        mLinePaint.setTextSize((int) (mLineInterval * 4.5));

        mBgPaint = new Paint();
        mBgPaint.setAntiAlias(true);
        mBgPaint.setColor(Color.BLUE);
        mBgPaint.setStyle(Paint.Style.FILL);
        mBgPaint.setStrokeWidth(1);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mOnValueChangedListener != null) {// 设置背景色
            mOnValueChangedListener.onValueChanged(mValue, getSectionColor(mValue));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view consumes no touch events, so the ruler cannot be dragged.
        if (!isEnabled()) {
            return false;
        }

        boolean result = true;
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mTouchX = event.getRawX();
                break;
            case MotionEvent.ACTION_MOVE:
                float tempX = event.getRawX();
                if (tempX != mTouchX) {// 得到的位置一样，不做处理
                    if (doMove(tempX - mTouchX)) {
                        mTouchX = tempX;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                mTouchX = 0;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // preparePoints must run first, because the three draw steps read mPoints.
        preparePoints();

        drawBgSections(canvas);
        drawScalePoints(canvas);
        drawPointer(canvas);
    }

    /**
     * 移动偏移量
     *
     * @param x 偏移值
     * @return boolean
     */
    private boolean doMove(float x) {
        // Dragging right lowers the offset; a delta under one pixel truncates to no move, and
        // onTouchEvent keeps it pending.
        int move = mOutOffset_px - (int) x;
        if (move == mOutOffset_px) {
            return false;
        } else {
            setOffset(move);
        }
        return true;
    }

    private void setOffset(int offset) {
        int rangePx = (mMaxValue - mMinValue) * 10 * mLineInterval;// 转成像素后的刻度范围
        if (rangePx <= 0) {
            lg("setOffset error : mMaxValue - mMinValue <= 0");
        } else {
            if (offset < 0) {
                // Whole ruler lengths are added until the offset is non-negative; the modulo then
                // wraps offsets past the end.
                while (offset < 0) {// 往左侧边界移动的时候偏移量为负值
                    offset += rangePx;
                }
            }
            mOutOffset_px = offset % rangePx;
            invalidate();
            // Recomputed only after the new offset is stored, since getValueFromRuler reads it.
            mValue = getValueFromRuler();
            if (mOnValueChangedListener != null) {
                mOnValueChangedListener.onValueChanged(mValue, getSectionColor(mValue));// 通知数值
            }
        }
    }

    /**
     * Reuses the head of the pool and overwrites all its fields; a new Point is built only when
     * the pool is empty.
     */
    private Point obtainPoint(int px, float value, int type, boolean isCutline) {
        Point point;
        if (mPointCache.size() > 0) {
            point = mPointCache.remove(0);
            point.reset(px, value, type, isCutline);
        } else {
            point = new Point(px, value, type, isCutline);
        }
        return point;
    }

    /**
     * 准备画的点。逻辑：计算出当前偏移量下画布上的每个点的属性值。
     */
    private void preparePoints() {
        // 清理掉之前的点，放回缓存里
        if (mPoints != null) {
            // The previous frame's points go back into the pool before anything is validated.
            for (Point point : mPoints) {
                mPointCache.add(point);
            }
            mPoints = null;
        }

        // 检查合法
        if (mLineInterval <= 0) {
            Log.e("RulerView2", "RulerView2/the interval between lines must greater than 0 !");
            return;
        }
        if (mMaxValue - mMinValue <= 0) {
            Log.e("RulerView2", "RulerView2/the range must greater than 0 !");
            return;
        }
        if (mOutOffset_px < 0) {
            Log.e("RulerView2", "RulerView2/the offset must not smaller than 0 !");
            mOutOffset_px = 0;
        }

        // 准备数据
        final int totalLines = getWidth() / mLineInterval;// 画的刻度线的总数
        // A fresh array is built each frame; only its elements come from the pool.
        mPoints = new Point[totalLines];

        int nextIntervalCount = 0; // 下一条刻度线的值
        if (mOutOffset_px > 0) {
            // At offset 0 the first tick is tick 0 at x 0. Otherwise it is the first tick past the
            // offset; for example, offset 30 and interval 13 give tick 3 at 39 - 30 = 9.
            nextIntervalCount = mOutOffset_px / mLineInterval + 1;
        }
        int tempValueSpaceInterCount = (mMaxValue - mMinValue) * 10;
        int pPx, pType;
        float pValue;
        for (int i = 0; i < totalLines; i++) {
            pPx = mLineInterval * nextIntervalCount - mOutOffset_px;// 在画布上的位置
            // The value wraps at the range's tick count. Example: range 0..40 has 400 ticks, so
            // tick 405 maps to 5, which is 0.5.
            pValue = nextIntervalCount % tempValueSpaceInterCount * 0.1f + mMinValue;
            // 10的倍数 -- 长刻线
            if (nextIntervalCount % 10 == 0) {
                pType = Point.TYPE_LONG;
            }
            // 5的倍数 -- 中刻线
            else if (nextIntervalCount % 5 == 0) {
                pType = Point.TYPE_MIDDLE;
            }
            // 否则 -- 短刻线
            else {
                pType = Point.TYPE_SHORT;
            }
            int section = getPointSection(pValue);
            // The boundary flag marks ticks at a range or safe bound; drawBgSections splits the
            // background there.
            mPoints[i] = obtainPoint(pPx, pValue, pType, isValueCutline(pValue));
            nextIntervalCount++;
        }
    }

    private int getSectionColor(float value) {
        // Rounds to one decimal using Locale.US, so the text uses '.' and Float.parseFloat accepts
        // it. Example: with minSafe 3.0, the value 2.96 formats as "3.0" and gets the safe color.
        DecimalFormat df = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US));
        return getPointSection(Float.parseFloat(df.format(value))) == Point.SECTION_SAFE_XT ? BG_SAFE_COLOR : BG_DANGER_COLOR;
    }

    private int getPointSection(float value) {
        // Below minSafe is LOW, above maxSafe is HIGH, and anything else is SAFE.
        return value < mMinSafeValue ? Point.SECTION_LOW_XT : value > mMaxSafeValue ? Point.SECTION_HIGH_XT : Point.SECTION_SAFE_XT;
    }

    private boolean isValueCutline(float value) {
        return equalFloat(value, mMinValue) || equalFloat(value, mMaxValue) || equalFloat(value, mMinSafeValue) || equalFloat(value, mMaxSafeValue);
    }

    private boolean equalFloat(float f1, float f2) {
        // The 0.01 tolerance absorbs float error from multiplying the tick count by 0.1f in
        // preparePoints.
        return Math.abs(f1 - f2) < 0.01;
    }

    /**
     * 画刻度点
     *
     * @param canvas canvas
     */
    private void drawScalePoints(Canvas canvas) {
        if (mPoints != null) {
            canvas.save();
            // The dot row is placed 2.2 intervals below the top; label baselines are measured from
            // this row.
            canvas.translate(0, (int) (mLineInterval * 2.2));
            for (Point point : mPoints) {
                drawPoint(canvas, point);
            }
            canvas.restore();
        }
    }

    private void drawPoint(Canvas canvas, Point point) {
        float r;
        // Dot radius is 0.2, 0.3 or 0.4 intervals for short, middle and long ticks. Long ticks
        // also get the integer part of their value as a label, one interval left of the dot and
        // 5.5 intervals below it.
        if (point.mType == Point.TYPE_SHORT) {
            // 短刻度点
            r = mLineInterval * 0.2f;
        } else if (point.mType == Point.TYPE_MIDDLE) {
            // 中刻度点
            r = mLineInterval * 0.3f;
        } else {
            // 长刻度点
            r = mLineInterval * 0.4f;
            // 长刻度带文字
            canvas.drawText(String.valueOf((int) (point.mValue)), point.mPx - mLineInterval, (int) (mLineInterval * 5.5),
                    mLinePaint);
        }
        canvas.drawCircle(point.mPx, 0, r, mLinePaint);
    }

    private void drawBgSections(Canvas canvas) {
        if (mPoints != null) {
            // Each boundary tick closes a section that starts at the previous boundary, or at the
            // left edge when head is still 0. The section's color comes from the value 0.05 left
            // of the closing tick, which lies inside the section.
            int head = 0;
            int start, end;
            for (int i = 1; i < mPoints.length; i++) {
                if (mPoints[i].mIsCutline) {
                    start = head == 0 ? 0 : mPoints[head].mPx;
                    end = mPoints[i].mPx;
                    if (end > start) {
                        drawBgSection(canvas, getPointSection(mPoints[i].mValue - 0.05f),
                                start, end);
                    }
                    head = i;
                }
            }
            // The last section runs from the final boundary, or 0, to the right edge, colored by
            // the value just right of it. Example: safe 3..5 with visible ticks 2.0..4.0 gives
            // danger up to the 3.0 tick (2.95) and safe after it (3.05). With no boundary on
            // screen, the whole width takes the first tick's color.
            start = head == 0 ? 0 : mPoints[head].mPx;
            end = getWidth();
            if (end > start) {
                drawBgSection(canvas, getPointSection(mPoints[head].mValue + 0.05f),
                        start, end);
            }
        }
    }

    private void drawBgSection(Canvas canvas, int section, int start, int end) {
        // Only SAFE gets the safe color; LOW and HIGH share the danger color.
        if (section == Point.SECTION_SAFE_XT) {
            mBgPaint.setColor(BG_SAFE_COLOR);
        } else {
            mBgPaint.setColor(BG_DANGER_COLOR);
        }
        Rect rect = new Rect(start, 0, end, getHeight() - 1);
        canvas.drawRect(rect, mBgPaint);
    }

    /**
     * 画指针
     *
     * @param canvas canvas
     */
    private void drawPointer(Canvas canvas) {
        // The nine-patch resource is stretched across the full width, 2.5 intervals tall, and
        // drawn over the background and dots.
        Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.xt_ruler_pointer);
        NinePatch ninePatch = new NinePatch(bitmap, bitmap.getNinePatchChunk(), null);
        Rect rect = new Rect(0, 0, getWidth(), (int) (mLineInterval * 2.5));

        ninePatch.draw(canvas, rect);
    }

    /**
     * 根据手机的分辨率从 dip 的单位 转成为 px
     *
     * @param context  context
     * @param dpValue  值
     * @return int
     */
    private static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 根据手机的分辨率从 px 的单位 转成为 dip
     *
     * @param context  context
     * @param pxValue  值
     * @return int
     */
    private static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    private void lg(String msg) {
        Log.d("tg", msg);
    }

    /**
     * One tick of the current frame. The TYPE_ values describe tick size and the SECTION_ values
     * match what getPointSection returns; the two sets are never compared with each other.
     */
    private class Point {

        public static final int TYPE_SHORT = 0;// 属性值-短刻线
        public static final int TYPE_MIDDLE = 1;// 属性值-中刻线
        public static final int TYPE_LONG = 2;// 属性值-长刻线
        public static final int SECTION_LOW_XT = 1;
        public static final int SECTION_SAFE_XT = 2;
        public static final int SECTION_HIGH_XT = 3;

        private int mPx = 0;// 横坐标
        private float mValue = 0;// 值
        private int mType = 0;// 刻度点类型
        private boolean mIsCutline = false;// 是否是分隔点

        public Point(int px, float value, int type, boolean isCutline) {
            reset(px, value, type, isCutline);
        }

        /**
         * Shared by the constructor and obtainPoint, so new and pooled points are filled the same
         * way.
         */
        public void reset(int px, float value, int type, boolean isCutline) {
            mPx = px;
            mValue = value;
            mType = type;
            mIsCutline = isCutline;
        }

        @Override
        public String toString() {
            // Formats the point as point/px/value/type/isCutline.
            StringBuffer sb = new StringBuffer("point/");
            sb.append(mPx)
                    .append("/")
                    .append(mValue)
                    .append("/")
                    .append(mType)
                    .append("/")
                    .append(mIsCutline);
            return sb.toString();
        }

    }

}
