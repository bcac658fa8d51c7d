/*
 * Keeps one Matrix as the full drawable-to-view transform and rebuilds it from two paths. fitImage
 * resets it to the fitted, centred image. The gesture listeners then post zoom and drag changes
 * onto it, and each change is followed by keepInside. mScale runs alongside the matrix and records
 * only the zoom on top of the fit, so the drag, double-tap and parent-intercept rules can test
 * "zoomed" as mScale > 1.
 */
package com.elvarix.act.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view the user can zoom: the image starts fitted and centred, pinching zooms it (up to
 * 4x), a double tap toggles 2x and back, and a zoomed image can be dragged, never past its edges.
 * A single tap is a click. While the image is at its fitted size, drags are left to the parent
 * (so a pager can still swipe).
 */
public class ZoomImageView extends ImageView {
    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    /**
     * Holds the fit scale times the zoom, plus translation; mScale alone cannot rebuild it.
     */
    private final Matrix mMatrix = new Matrix();
    private final RectF mRect = new RectF();
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;
    private boolean mZoomEnabled;
    /**
     * The scale type in force before zoom was turned on, put back when it is turned off.
     */
    private ScaleType mRestoreScaleType;
    /** Zoom relative to the fitted size. */
    private float mScale = 1f;

    public ZoomImageView(Context context, AttributeSet attrs) {
        this(context, attrs, true);
    }

    /**
     * Lets a subclass start with zoom off; the public constructor always turns it on.
     */
    protected ZoomImageView(Context context, AttributeSet attrs, boolean zoomEnabled) {
        super(context, attrs);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // At the fitted size the image already fills or centres in the view, so a drag
                // there is ignored and keepInside has nothing to correct.
                if (mScale > 1f) {
                    mMatrix.postTranslate(-distanceX, -distanceY);
                    keepInside();
                    setImageMatrix(mMatrix);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // When zoomed, the factor 1/mScale returns to 1, so mScale 3 gives a factor of
                // 1/3. At the fitted size the factor is 2.
                zoomBy(mScale > 1f ? 1f / mScale : DOUBLE_TAP_SCALE, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                performClick();
                return true;
            }
        });
        setZoomEnabled(zoomEnabled);
    }

    protected void setZoomEnabled(boolean enabled) {
        // Without this check, enabling twice would record MATRIX as the scale type to restore.
        if (enabled == mZoomEnabled) {
            return;
        }
        mZoomEnabled = enabled;
        if (enabled) {
            mRestoreScaleType = getScaleType();
            setScaleType(ScaleType.MATRIX);
            fitImage();
        } else if (mRestoreScaleType != null) {
            setScaleType(mRestoreScaleType);
        }
    }

    /** Back to the fitted, centred image. */
    protected void fitImage() {
        // mScale is reset even on the early returns below, so a later fit never starts from a
        // stale zoom.
        mScale = 1f;
        Drawable d = getDrawable();
        int w = getWidth(), h = getHeight();
        if (!mZoomEnabled || d == null || w == 0 || h == 0) {
            return;
        }
        int dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
        if (dw <= 0 || dh <= 0) {
            return;
        }
        // For a 1000x500 view and a 400x400 drawable, s = min(2.5, 1.25) = 1.25. The image becomes
        // 500x500 and is shifted by (250, 0).
        float s = Math.min(w / (float) dw, h / (float) dh);
        mMatrix.reset();
        mMatrix.postScale(s, s);
        mMatrix.postTranslate((w - dw * s) / 2, (h - dh * s) / 2);
        setImageMatrix(mMatrix);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // The zoom is clamped to 1..4, and the factor is recomputed from the clamped target. From
        // mScale 3, a pinch factor of 2 aims at 6, is clamped to 4, and the matrix gets 4/3.
        float target = Math.max(1f, Math.min(MAX_SCALE, mScale * factor));
        factor = target / mScale;
        mScale = target;
        mMatrix.postScale(factor, factor, focusX, focusY);
        keepInside();
        setImageMatrix(mMatrix);
    }

    /** Centres an image smaller than the view; keeps a larger one covering it. */
    private void keepInside() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        // Maps the drawable's own bounds through the matrix to find where the image lies on screen
        // now.
        mRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        mMatrix.mapRect(mRect);
        int w = getWidth(), h = getHeight();
        float dx = 0, dy = 0;
        // A narrower image is centred. A wider one is pulled back if an edge has come inside the
        // view: with w 1000, a width of 1200 and left 50, dx is -50.
        if (mRect.width() <= w) {
            dx = (w - mRect.width()) / 2 - mRect.left;
        } else if (mRect.left > 0) {
            dx = -mRect.left;
        } else if (mRect.right < w) {
            dx = w - mRect.right;
        }
        if (mRect.height() <= h) {
            dy = (h - mRect.height()) / 2 - mRect.top;
        } else if (mRect.top > 0) {
            dy = -mRect.top;
        } else if (mRect.bottom < h) {
            dy = h - mRect.bottom;
        }
        mMatrix.postTranslate(dx, dy);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Also reached from ImageView's constructor, before this class's fields exist.
        if (mMatrix != null) {
            fitImage();
        }
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        if (mMatrix != null) {
            fitImage();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit depends on the view size, so a size change refits and also drops any zoom.
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mZoomEnabled) {
            return super.onTouchEvent(event);
        }
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // Zoomed drags and multi-finger pinches must not be taken by the parent; a one-finger drag
        // at the fitted size is left to it.
        if (getParent() != null && (mScale > 1f || event.getPointerCount() > 1)) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // Returns true even when nothing happened, so the rest of the gesture keeps arriving here.
        return true;
    }
}
