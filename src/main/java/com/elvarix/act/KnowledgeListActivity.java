/*
 * Shows a knowledge article list under a fixed title, with a header view inflated above the rows.
 * The list backing KnowledgeAdapter starts empty and is held by reference. The "id" intent extra
 * is read into tId, and the header's back button finishes the activity.
 */
package com.elvarix.act;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.adapter.KnowledgeAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KnowledgeListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private ListView listView;

	private KnowledgeAdapter adapter;

	private View mTitleView;

	private List<Map<String, String>> list = new ArrayList<Map<String, String>>();

	private String title = "糖尿病那些事儿";
	/**
	 * Taken from the "id" extra, 0 when absent.
	 */
	private int tId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_knowledge_list);
		ZionApplication.initStatusBar(this);
		tId = getIntent().getIntExtra("id", 0);
		initWidgets();
		initHeader();
	}

	private void initHeader() {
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

	private void initWidgets() {
		// 实例化TitleView
		mTitleView = getLayoutInflater().inflate(R.layout.head_title_list, null);
		// 子布局中的组件,根据需要
		TextView titleTextView = (TextView) mTitleView.findViewById(R.id.textview_title_first_knowledge_fragment);
		TextView kindTextView = (TextView) mTitleView.findViewById(R.id.textView_kind_first_knowledge_fragment);
		ImageView imageView = (ImageView) mTitleView.findViewById(R.id.imageview_first_knowledge_fragment);
		listView = (ListView) findViewById(R.id.listview_knowledge_activity);
		// Added before setAdapter, which older ListView versions require for header views.
		listView.addHeaderView(mTitleView);
		// The adapter gets this same list, so rows added to it appear after the adapter is
		// notified.
		adapter = new KnowledgeAdapter(this, list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	private void addTestData() {
		// 假数据
		Map<String, String> map1 = new HashMap<String, String>();
		map1.put("title", "最新资讯news01");
		map1.put("time", "2015-06-07");
		map1.put("count", "2322");
		list.add(map1);
		Map<String, String> map2 = new HashMap<String, String>();
		map2.put("title", "最新资讯news02");
		map2.put("time", "2015-06-17");
		map2.put("count", "2324");
		list.add(map2);
		Map<String, String> map3 = new HashMap<String, String>();
		map3.put("title", "最新资讯news03");
		map3.put("time", "2015-06-27");
		map3.put("count", "2332");
		list.add(map3);
		Map<String, String> map4 = new HashMap<String, String>();
		map4.put("title", "最新资讯news04");
		map4.put("time", "2015-07-07");
		map4.put("count", "2422");
		list.add(map4);
	}

	/**
	 * Positions count the header view as 0, so the first list row arrives as position 1.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
	}
}
