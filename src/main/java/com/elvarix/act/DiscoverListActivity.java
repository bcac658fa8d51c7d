/*
 * Shows a list screen whose header title comes from the "name" intent extra and whose left header
 * button closes the screen. onCreate reads the "name" and "type" extras, then calls initView and
 * initHeader in that order.
 */
package com.elvarix.act;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvarix.R;
import com.elvarix.adapter.NewsListAdapter;
import com.elvarix.model.NewsEntity;

import java.util.List;

public class DiscoverListActivity extends BaseActivity{
	private String title = "";
	private int type = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_discovery_list);
		// If the intent has no "name" extra, getStringExtra returns null, and that replaces the ""
		// default before initHeader uses it.
		title = getIntent().getStringExtra("name");
		// Falls back to 0 when the intent carries no "type" extra.
		type = getIntent().getIntExtra("type", 0);
		initView();
		initHeader();
	}

	/**
	 * 初始化头部
	 */
	private void initHeader() {
		// The header views are looked up in the act_discovery_list layout, so setContentView must
		// run before this method.
		TextView titleText = (TextView) findViewById(R.id.header_title);
		titleText.setText(title);
		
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

	/**
	 * 初始化view
	 */
	private void initView() {
		
	}

	/**
	 * 刷新列表内容
	 */
	private void refreshData() {
		
	}
	

	private ListView listView;
	private NewsListAdapter adapter;
	private List<NewsEntity> list;

}
