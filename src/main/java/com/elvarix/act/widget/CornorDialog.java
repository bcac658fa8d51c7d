package com.elvarix.act.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * A dialog that shows the given view as its whole content, styled by the given theme (a
 * transparent one lets the view's own rounded background stand alone).
 */
public class CornorDialog extends Dialog {

    public CornorDialog(Context context, View content, int themeResId) {
        super(context, themeResId);
        setContentView(content);
    }
}
