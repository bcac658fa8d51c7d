/*
 * A LinearLayout subclass that only passes the three standard constructors through to the
 * superclass and adds no behavior.
 */
package com.elvarix.act.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SetValueView extends LinearLayout {

	public SetValueView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SetValueView(Context context) {
		super(context); 
	}

	public SetValueView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
