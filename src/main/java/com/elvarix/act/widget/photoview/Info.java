package com.elvarix.act.widget.photoview;

import android.graphics.RectF;

/**
 * Where a PhotoView stood on the screen when getInfo was called, for animaFrom and animaTo.
 */
public class Info {
    final RectF mRect;

    Info(RectF rect) {
        mRect = rect;
    }
}
