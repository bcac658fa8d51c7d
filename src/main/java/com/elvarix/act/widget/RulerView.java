/*
 * Draws a horizontally draggable ruler whose ticks scroll under a fixed center pointer, and
 * reports the value under that pointer. One pixel offset, mOffset_px, is the shared state. Touch
 * drags and setValue both go through setOffset, which wraps the offset into the pixel length of
 * the range, redraws and notifies the listener. onDraw and getValue read that offset. Because the
 * offset wraps, scrolling past the maximum continues from the minimum. The tick spacing is
 * computed in init and every range and offset calculation depends on it.
 */
package com.elvarix.act.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * 尺子风格的View，实现拖动功能。
 */
public class RulerView extends View {

    /**
     * Spacing between adjacent ticks in dp, converted to pixels in init. One tick is a tenth of a
     * value unit, so ten ticks make one unit.
     */
    private static final float ONE_MM_DP_VALUE = 6.3f;

    /**
     * Static, so every RulerView shares one value, and each instance's init recomputes it from its
     * own display density. With density 2.0 it is (int) (6.3 * 2 + 0.5) = 13 px.
     */
    private static int mLineInterval = 0; // 刻度线间隔
    /**
     * Pixel distance from the ruler's start to the view's left edge; setOffset keeps it within [0,
     * rangePx).
     */
    private int mOffset_px = 0; // 初始偏移量
    /**
     * Range bounds are whole value units; setRange only accepts min >= 0 and min < max.
     */
    private int mLeftRange = 0; // 左边界
    private int mRightRange = 10; // 右边界

    private Paint mLinePaint = null; // 画线画笔
    private Paint mBoundaryPaint = null; // 画边界画笔
    private Paint mPointerPaint = null; // 画指针画笔

    /**
     * Raw X of the last drag position that actually moved the ruler.
     */
    private float mTouchX = 0;

    private OnValueChangedListener mOnValueChangedListener = null;

    public interface OnValueChangedListener {
        /**
         * 值发生改变的时候回调此方法
         *
         * @param value 改变后的值
         */
        void onValueChanged(float value);
    }

    public RulerView(Context context) {
        super(context);
        init();
    }

    public RulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RulerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * 设置当数值改变时候的监听
     *
     * @param listener OnValueChangedListener实例
     */
    public void setOnValueChangedListener(OnValueChangedListener listener) {
        mOnValueChangedListener = listener;
        if (listener != null) {// 设置的时候要调用一次，以保证不漏掉数据
            listener.onValueChanged(getValue());
        }
    }

    /**
     * 获取当前刻度线的值
     *
     * @return 根据尺子的刻度值（带一位小数）
     */
    public float getValue() {
        // Reads the offset at half the view width, wrapped into the ruler length. Example:
        // interval 13 and range 0..10 give rangePx 1300; offset 0 and width 260 give midLineOffset
        // 130, which is 10 ticks, so the value is 1.0.
        int rangePx = (mRightRange - mLeftRange) * 10 * mLineInterval;// 转成像素后的刻度范围
        int midLineOffset = (mOffset_px + getWidth() / 2) % rangePx;
        float value = getValueByOffset(midLineOffset);
        return value;
    }

    /**
     * 通过setRange(int,int)设置刻度范围
     *
     * @param minValue 范围最小值
     * @param maxValue 范围最大值
     */
    public void setRange(int minValue, int maxValue) {
        // An invalid range is only logged, and the previous range stays in place.
        if (minValue >= maxValue) {
            lg("RulerView/setRange error : minValue >= maxValue");
        } else if (minValue < 0) {
            lg("RulerView/setRange error : minValue < 0");
        } else {
            mLeftRange = minValue;
            mRightRange = maxValue;
            invalidate();
        }
    }

    /**
     * 设置刻度值
     *
     * @param value 刻度值
     */
    public void setValue(final float value) {
        // The maximum itself is rejected, because its position wraps around to the minimum.
        if (value < mLeftRange || value >= mRightRange) {
            lg("RulerView/setValue error : value < mLeftRange || value >= mRightRange");
        } else {

            // Deferred with post, so the width used to center the value is read when the runnable
            // runs, not at call time.
            post(new Runnable() {

                @Override
                public void run() {
                    //  补上mLeftRange
                    float count = (value - mLeftRange) * 10;
                    // Rounds the value's pixel position to the nearest pixel, then subtracts half
                    // the width so that position lands under the pointer. Example: value 2.5, min
                    // 0 and interval 13 give count 25 and offset_mid 325; with width 260,
                    // offset_start is 195. A negative start is wrapped by setOffset.
                    int offset_mid = (int) (mLineInterval * count + 0.5f);
                    int offset_start = offset_mid - getWidth() / 2;
                    setOffset(offset_start);
                }
            });

        }
    }

    /**
     * Converts the pixel offset to ticks and adds min expressed in ticks before dividing by ten.
     * With min 2, offset 130 and interval 13, this gives (20 + 10) / 10 = 3.0.
     */
    private float getValueByOffset(int offset) {
        double count = offset * 1d / mLineInterval;// 偏移量对应的刻度间隔数
        return (float) ((mLeftRange * 10 + count) / 10);
    }

    private void init() {
        mLineInterval = dip2px(getContext(), ONE_MM_DP_VALUE);
        lg("init/mLineInterval/" + mLineInterval);
        initPaint();
    }

    private void initPaint() {
        mBoundaryPaint = new Paint();
        mBoundaryPaint.setAntiAlias(true);
        mBoundaryPaint.setColor(Color.BLACK);
        mBoundaryPaint.setStyle(Paint.Style.STROKE);
        mBoundaryPaint.setStrokeWidth(1);

        mPointerPaint = new Paint();
        mPointerPaint.setAntiAlias(true);
        mPointerPaint.setColor(Color.BLUE);
        mPointerPaint.setStyle(Paint.Style.FILL);
        mPointerPaint.setStrokeWidth(1);

        mLinePaint = new Paint();
        mLinePaint.setAntiAlias(true);
        mLinePaint.setColor(Color.BLACK);
        mLinePaint.setStyle(Paint.Style.FILL);
        mLinePaint.setStrokeWidth(1);
    }

    /**
     * A new width moves the center, so the value under the pointer can change and the listener is
     * told.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mOnValueChangedListener != null) {// 尺寸变化后通知当前值
            mOnValueChangedListener.onValueChanged(getValue());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Raw screen X is used, so the drag delta does not depend on where the view sits. Actions
        // other than down, move and up return false.
        boolean result = true;
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mTouchX = event.getRawX();
                break;
            case MotionEvent.ACTION_MOVE:
                float tempX = event.getRawX();
                if (tempX != mTouchX) {// 得到的位置一样，不做处理
                    // mTouchX advances only when doMove really moved. Deltas under one pixel,
                    // which truncate to zero, therefore keep adding up across MOVE events instead
                    // of being lost.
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
        // Ticks are drawn first, then the border and the pointer on top of them.
        drawScaleLines(canvas);
        drawBoundary(canvas);
        drawPointer(canvas);
    }

    /**
     * 移动偏移量
     *
     * @param x 偏移值
     * @return boolean
     */
    private boolean doMove(float x) {
        // Dragging right (positive x) lowers the offset, so the ticks follow the finger and the
        // pointer moves toward smaller values.
        int move = mOffset_px - (int) x;
        if (move == mOffset_px) {
            return false;
        } else {
            setOffset(move);
        }
        return true;
    }

    private void setOffset(int offset) {
        // The ruler length in pixels is range units × 10 ticks × interval.
        int rangePx = (mRightRange - mLeftRange) * 10 * mLineInterval;// 转成像素后的刻度范围
        if (rangePx <= 0) {
            lg("setOffset error : mRightRange - mLeftRange <= 0");
        } else {
            if (offset < 0) {
                // Whole ruler lengths are added until the offset is non-negative, for example
                // offset -50 with rangePx 1300 becomes 1250. The modulo then wraps offsets past
                // the end.
                while (offset < 0) {// 往左侧边界移动的时候偏移量为负值
                    offset += rangePx;
                }
            }
            mOffset_px = offset % rangePx;
            invalidate();
            if (mOnValueChangedListener != null) {
                mOnValueChangedListener.onValueChanged(getValue());// 获取数值
            }
        }
    }

    /**
     * 画刻度线
     *
     * @param canvas canvas
     */
    private void drawScaleLines(Canvas canvas) {
        if (mLineInterval <= 0) {
            Log.e("RulerView", "RulerView/the interval between lines must greater than 0 !");
            return;
        }
        if (mRightRange - mLeftRange <= 0) {
            Log.e("RulerView", "RulerView/the range must greater than 0 !");
            return;
        }
        // A negative offset is reset to 0 before drawing.
        if (mOffset_px < 0) {
            Log.e("RulerView", "RulerView/the offset must not smaller than 0 !");
            mOffset_px = 0;
        }
        canvas.save();

        // Only as many whole intervals as fit in the width are drawn.
        int totalLines = getWidth() / mLineInterval;// 画的刻度线的总数
        int nextLineValue = 0;
        // With a nonzero offset, the first tick drawn is the next one past the offset. Example:
        // offset 30 and interval 13 give tick 3, which sits at 39 px and is drawn at 39 - 30 = 9,
        // that is 13 - 30 % 13. At offset 0, tick 0 is drawn at x 0.
        if (mOffset_px > 0) {
            nextLineValue = mOffset_px / mLineInterval + 1;// 下一条刻度线的值
            canvas.translate(mLineInterval - mOffset_px % mLineInterval, 0);
        }

        int shortLineLength = getHeight() / 3;// 短刻度线的长度
        int meddleLineLength = getHeight() * 2 / 5;// 中等刻度线的长度
        int longLineLength = getHeight() / 2; // 长刻度线的长度

        // Label text is as tall as a short tick.
        mLinePaint.setTextSize(shortLineLength);// 设置刻度数字的大小
        for (int i = 0; i < totalLines; i++) {
            int lineLength = shortLineLength;
            if (nextLineValue % 10 == 0) {// 10的倍数画长刻度线
                lineLength = longLineLength;
                // The tick index / 10 is the unit count; it is wrapped by the range width and
                // shifted by min. With range 0..10, tick 130 is labeled 3. The label sits one
                // interval left of the tick, with its baseline below the long tick.
                int digit = nextLineValue / 10 % (mRightRange - mLeftRange) + mLeftRange;// 获取一位数的值
                canvas.drawText(String.valueOf(digit), 0 - mLineInterval, lineLength + shortLineLength, mLinePaint);
            } else if (nextLineValue % 5 == 0) {// 5的倍数画中等刻度线
                lineLength = meddleLineLength;
            }
            canvas.drawLine(0, 0, 0, lineLength, mLinePaint);
            nextLineValue++;
            // Each pass shifts the canvas one interval right, so every tick is drawn at x 0;
            // restore undoes all of these shifts.
            canvas.translate(mLineInterval, 0);
        }
        canvas.restore();
    }

    /**
     * 画边界线
     *
     * @param canvas canvas
     */
    private void drawBoundary(Canvas canvas) {
        // Right and bottom are reduced by one so the 1 px stroke stays inside the view.
        Rect rect = new Rect(0, 0, getWidth() - 1, getHeight() - 1);
        canvas.drawRect(rect, mBoundaryPaint);
    }

    /**
     * 画指针
     *
     * @param canvas canvas
     */
    private void drawPointer(Canvas canvas) {
        // A full-height line at the horizontal center, plus a filled triangle at the bottom that
        // is one interval high and two intervals wide.
        canvas.drawLine(getWidth() / 2, 0, getWidth() / 2, getHeight(), mPointerPaint);

        Path path = new Path();
        path.moveTo(getWidth() / 2, getHeight() - mLineInterval);
        path.lineTo(getWidth() / 2 - mLineInterval, getHeight());
        path.lineTo(getWidth() / 2 + mLineInterval, getHeight());
        path.close();

        canvas.drawPath(path, mPointerPaint);
    }

    /**
     * 根据手机的分辨率从 dip 的单位 转成为 px
     *
     * @param context  context
     * @param dpValue  值
     * @return int
     */
    private static int dip2px(Context context, float dpValue) {
        // Adding 0.5 before truncating rounds positive results to the nearest integer; px2dip does
        // the same.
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
        // Logs at debug level under the tag "tg".
        Log.d("tg", msg);
    }


}
