/*
 * Inflates its layout into itself as a vertical stack and keeps the three text views found by id.
 * The setters write straight into those views.
 */
package com.elvarix.act.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvarix.R;

/**
 * A figure of a meal: a title above a value and its unit (layout mytext_mealdata).
 */
public class MyMealDataText extends LinearLayout {
    private TextView mTitle;
    private TextView mValue;
    private TextView mUnit;

    public MyMealDataText(Context context) {
        this(context, null);
    }

    public MyMealDataText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        View.inflate(context, R.layout.mytext_mealdata, this);
        // The ids title, value and unit must exist in the layout; a missing one stays null, and
        // its setter then throws.
        mTitle = (TextView) findViewById(R.id.title);
        mValue = (TextView) findViewById(R.id.value);
        mUnit = (TextView) findViewById(R.id.unit);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setUnit(String unit) {
        mUnit.setText(unit);
    }

    public void setTextValue(String value) {
        mValue.setText(value);
    }
}
