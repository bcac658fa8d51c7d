/*
 * Lets the user type an email address for receiving reports into an input dialog, and shows the
 * entered text on the screen. The dialog is kept in a field so that onDestroy can dismiss it if
 * the screen closes while the dialog is open.
 */
package com.elvarix.act;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.helper.UiHelper;

public class ReportReceiveSettingActivity extends BaseActivity {
    private TextView tv_receive_email = null;

    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZionApplication.initStatusBar(this);
        setContentView(R.layout.act_report_receive_setting);

        initHeader();
        initWidgets();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a dialog that is still showing is dismissed, so it does not outlive the destroyed
        // screen.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void initHeader() {
        setHeaderTitle("设置接收方式");
        showLeftButton("返回", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReportReceiveSettingActivity.this.finish();
            }
        });
    }

    private void initWidgets() {
        View line_receive_email = findViewById(R.id.line_receive_email);
        tv_receive_email = (TextView) findViewById(R.id.tv_receive_email);
        line_receive_email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap replaces the stored dialog with a new one.
                dialog = UiHelper.showInputDialog(ReportReceiveSettingActivity.this, "请输入您的邮箱：", new UiHelper.DialogCallback() {
                    @Override
                    public void onDialogDone(Object[] message) {
                        // The first element of the callback's array is taken as the entered text;
                        // here it is only displayed.
                        tv_receive_email.setText(message[0].toString());
                    }
                });
            }
        });
    }
}
