/*
 * Reads the page address and title from the launching intent and loads the page in a WebView with
 * scripts enabled. When no url came and the what_activity extra is 2, it loads a bundled
 * disclaimer asset instead. The back key steps through that view's history before the screen
 * closes.
 */
package com.elvarix.act;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elvarix.R;
import com.elvarix.ZionApplication;

/**
 * Shows the page of the "url" extra, titled by the "title" extra. Without a url, "what_activity"
 * 2 shows the disclaimer page.
 */
public class WebViewActivity extends BaseActivity {

	public static final String URL_tag = "url";
	public static final String Title_tag = "title";
	public static final String What_activity_tag = "what_activity";
	private static final int WHAT_NO_RESPONSIBLE = 2;

	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ZionApplication.initStatusBar(this);
		setContentView(R.layout.act_web_view);

		String url = getIntent().getStringExtra(URL_tag);
		String title = getIntent().getStringExtra(Title_tag);
		// Both conditions are needed. A supplied url always wins, and an intent without
		// what_activity reads as 0, so with no url nothing is loaded.
		if (url == null && getIntent().getIntExtra(What_activity_tag, 0) == WHAT_NO_RESPONSIBLE) {
			url = "file:///android_asset/htm/private_no_responsible.htm";
			title = AboutAndPrivacyActivity.privacy_title;
		}
		// A missing title shows as an empty header.
		setHeaderTitle(title == null ? "" : title);
		showLeftButton("返回", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mWebView = (WebView) findViewById(R.id.act_web_view);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Links open inside this view rather than in a browser.
		mWebView.setWebViewClient(new WebViewClient());
		if (url != null) {
			mWebView.loadUrl(url);
		}
	}

	@Override
	public void onBackPressed() {
		if (mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
