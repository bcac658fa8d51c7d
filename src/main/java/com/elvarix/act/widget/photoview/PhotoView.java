package com.elvarix.act.widget.photoview;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.elvarix.act.widget.ZoomImageView;

/**
 * An image view that zooms like ZoomImageView once enable() is called (disenable() turns that
 * off and restores its scale type), and that can grow out of and shrink back into the screen
 * bounds recorded by another PhotoView's getInfo().
 */
public class PhotoView extends ZoomImageView {
    private static final int ANIMA_DURATION = 300;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs, false);
    }

    public void enable() {
        setZoomEnabled(true);
    }

    public void disenable() {
        setZoomEnabled(false);
    }

    /** This view's bounds on the screen. */
    public Info getInfo() {
        int[] loc = new int[2];
        getLocationOnScreen(loc);
        return new Info(new RectF(loc[0], loc[1], loc[0] + getWidth(), loc[1] + getHeight()));
    }

    /** Grows from the bounds in info to this view's own place. */
    public void animaFrom(final Info info) {
        if (info == null) {
            return;
        }
        if (getWidth() == 0 || getHeight() == 0) {
            // Just made visible: wait for the first layout, once.
            post(new Runnable() {
                @Override
                public void run() {
                    if (getWidth() > 0 && getHeight() > 0) {
                        animaFrom(info);
                    }
                }
            });
            return;
        }
        animate().cancel();
        float[] start = transformTo(info);
        setScaleX(start[0]);
        setScaleY(start[1]);
        setTranslationX(start[2]);
        setTranslationY(start[3]);
        animate().scaleX(1f).scaleY(1f).translationX(0f).translationY(0f)
                .setDuration(ANIMA_DURATION).start();
    }

    /** Shrinks back to the bounds in info, then restores itself and runs done. */
    public void animaTo(Info info, final Runnable done) {
        animate().cancel();
        if (info == null || getWidth() == 0 || getHeight() == 0) {
            reset();
            if (done != null) {
                done.run();
            }
            return;
        }
        fitImage();
        float[] end = transformTo(info);
        animate().scaleX(end[0]).scaleY(end[1]).translationX(end[2]).translationY(end[3])
                .setDuration(ANIMA_DURATION).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        reset();
                        if (done != null) {
                            done.run();
                        }
                    }
                }).start();
    }

    /** Scale x, scale y, translation x, translation y that lay this view over info's bounds. */
    private float[] transformTo(Info info) {
        reset();
        int[] loc = new int[2];
        getLocationOnScreen(loc);
        setPivotX(0);
        setPivotY(0);
        return new float[]{info.mRect.width() / getWidth(), info.mRect.height() / getHeight(),
                info.mRect.left - loc[0], info.mRect.top - loc[1]};
    }

    private void reset() {
        setScaleX(1f);
        setScaleY(1f);
        setTranslationX(0f);
        setTranslationY(0f);
    }
}
