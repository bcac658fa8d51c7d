package com.elvarix.utils;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Scales a view tree laid out for the design width (ZionApplication.UI_DESIGN_WIDTH) to the
 * screen: fixed sizes, margins, paddings and text sizes are multiplied by scale.
 */
public class RelayoutTool {

	public static void relayoutViewHierarchy(View view, float scale) {
		if (view == null || scale == 1f) {
			return;
		}
		scaleView(view, scale);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				relayoutViewHierarchy(group.getChildAt(i), scale);
			}
		}
	}

	private static void scaleView(View view, float scale) {
		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * scale);
		}
		view.setPadding(scaled(view.getPaddingLeft(), scale), scaled(view.getPaddingTop(), scale),
				scaled(view.getPaddingRight(), scale), scaled(view.getPaddingBottom(), scale));

		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params == null) {
			return;
		}
		// MATCH_PARENT and WRAP_CONTENT are negative and stay as they are.
		if (params.width > 0) {
			params.width = scaled(params.width, scale);
		}
		if (params.height > 0) {
			params.height = scaled(params.height, scale);
		}
		if (params instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
			margins.setMargins(scaled(margins.leftMargin, scale), scaled(margins.topMargin, scale),
					scaled(margins.rightMargin, scale), scaled(margins.bottomMargin, scale));
		}
		view.setLayoutParams(params);
	}

	private static int scaled(int size, float scale) {
		return Math.round(size * scale);
	}
}
