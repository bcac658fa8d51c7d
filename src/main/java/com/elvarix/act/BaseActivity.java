/*
 * Serves as the common parent of the app's activities: it reports each resume and pause to
 * JPushInterface and MobclickAgent, and offers helpers that fill a shared header bar. The helpers
 * look up header_title, header_left and header_right in the current content view. They therefore
 * work only after setContentView has set a layout that contains those ids.
 */
package com.elvarix.act;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.umeng.analytics.MobclickAgent;
import com.elvarix.R;

public class BaseActivity extends Activity {
    @Override
    protected void onResume() {
        super.onResume();
        //友盟统计开始
        JPushInterface.onResume(this);
        MobclickAgent.onResume(this);
        //友盟统计结束
    }

    @Override
    protected void onPause() {
        super.onPause();
        //友盟统计开始
        JPushInterface.onPause(this);
        MobclickAgent.onPause(this);
        //友盟统计结束
    }

    /**
     * The title is trimmed before display; a null title throws.
     */
    protected void setHeaderTitle(String title) {
        TextView titleText = (TextView) findViewById(R.id.header_title);
        titleText.setText(title.trim());
    }

    protected void showLeftButton(String text, View.OnClickListener onClickListener) {
        TextView leftButton = (TextView) findViewById(R.id.header_left);
        leftButton.setText(text.trim());
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setOnClickListener(onClickListener);
    }

    /**
     * Shows and labels the right button but leaves any earlier click listener in place.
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
