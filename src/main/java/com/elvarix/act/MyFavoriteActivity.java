/*
 * Shows the "我的收藏" screen with a header whose left "返回" button closes the activity.
 */
package com.elvarix.act;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvarix.R;
import com.elvarix.act.frag.TestNews;
import com.elvarix.adapter.NewsListAdapter;
import com.elvarix.model.NewsEntity;

import java.util.List;

public class MyFavoriteActivity extends BaseActivity {

	private ListView listView;
	private NewsListAdapter adapter;
	/**
	 * Filled from TestNews.get() when the activity object is constructed, before onCreate runs.
	 */
	private List<NewsEntity> list = TestNews.get();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the discovery list layout, which must contain the header_title and header_left
		// views that initHeader looks up, or the casts there fail.
		setContentView(R.layout.act_discovery_list);
		initView();
		initHeader();
	}

	private void initHeader() {
		((TextView) findViewById(R.id.header_title)).setText("我的收藏");
		TextView titleLeft = (TextView) findViewById(R.id.header_left);
		titleLeft.setText("返回");
		titleLeft.setVisibility(View.VISIBLE);
		titleLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initView() {
	}
}
