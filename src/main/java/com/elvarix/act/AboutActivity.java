/*
 * Shows the about screen with a translucent status bar, a header titled about_title, and a back
 * button that finishes the activity. Below them it shows the version text read from Config, which
 * ZionApplication fills at startup.
 */
package com.elvarix.act;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.config.Config;

public class AboutActivity extends BaseActivity {

	public static final String about_title = "关于我们";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        ZionApplication.initStatusBar(this);
        setContentView(R.layout.act_about);
		initHeader();
		initWidgets();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 初始化顶部数据显示
	 */
	private void initHeader() {
		setHeaderTitle(about_title);
		showLeftButton("返回", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initWidgets() {
		TextView version_name  = (TextView) findViewById(R.id.version_name);
		// For example, a stored version "1.2" is shown as "版本号：V1.2".
		version_name.setText("版本号：V"+ Config.getVersion());

	}
}
