/*
 * Shows one of two bundled HTML pages in a WebView. The page is chosen by the title passed in the
 * intent extra Title_tag, and that title also becomes the header title.
 */
package com.elvarix.act;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.elvarix.R;
import com.elvarix.ZionApplication;

public class AboutAndPrivacyActivity extends BaseActivity {

	public static final String Title_tag = "title";
	public static final String about_title = "关于我们";
	public static final String privacy_title = "隐私与免责";
	private String mTitle;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        ZionApplication.initStatusBar(this);
		setContentView(R.layout.act_about_and_privacy);
		mTitle = getIntent().getStringExtra(Title_tag);
		// A missing extra falls back to about_title, so the about page loads.
		if(mTitle == null){
			mTitle = about_title;
		}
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
		setHeaderTitle(mTitle);
		showLeftButton("返回", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initWidgets() {
		WebView act_web_view  = (WebView) findViewById(R.id.act_web_view);
		// Only a case-insensitive match with privacy_title loads the privacy page. Any other
		// title, including about_title, loads the about page.
		if(mTitle.equalsIgnoreCase(privacy_title)){
			act_web_view.loadUrl("file:///android_asset/htm/private_no_responsible.htm");
		} else {
			act_web_view.loadUrl("file:///android_asset/htm/about_me.htm");
		}
	}
}
