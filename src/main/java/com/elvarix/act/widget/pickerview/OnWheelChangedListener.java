/*
 * Callback that reports a wheel's value changing from an old value to a new one.
 */
package com.elvarix.act.widget.pickerview;

public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
