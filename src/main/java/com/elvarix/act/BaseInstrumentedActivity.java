/*
 * Provides the same header helpers as BaseActivity, but on JPush's InstrumentedActivity, and
 * forwards resume and pause only to JPushInterface, with no MobclickAgent calls. The helpers need
 * header_title, header_left and header_right in the layout given to setContentView.
 */
package com.elvarix.act;

import android.view.View;
import android.widget.TextView;

import cn.jpush.android.api.InstrumentedActivity;
import cn.jpush.android.api.JPushInterface;

import com.elvarix.R;

public class BaseInstrumentedActivity extends InstrumentedActivity {
    @Override
    protected void onResume() {
        super.onResume();
        JPushInterface.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
    }

    protected void setHeaderTitle(String title) {
        TextView titleText = (TextView) findViewById(R.id.header_title);
        titleText.setText(title.trim());
    }

    /**
     * The label is trimmed, and the button is made visible before the listener is attached.
     */
    protected void showLeftButton(String text, View.OnClickListener onClickListener) {
        TextView leftButton = (TextView) findViewById(R.id.header_left);
        leftButton.setText(text.trim());
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setOnClickListener(onClickListener);
    }

    /**
     * Shows and labels the right button without touching its current click listener.
     */
    protected void showRightButton(String text) {
        TextView rightButton = (TextView) findViewById(R.id.header_right);
        rightButton.setText(text.trim());
        rightButton.setVisibility(View.VISIBLE);
    }

    protected void showRightButton(String text, View.OnClickListener onClickListener) {
        TextView rightButton = (TextView) findViewById(R.id.header_right);
        rightButton.setText(text.trim());
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setOnClickListener(onClickListener);
    }
}
