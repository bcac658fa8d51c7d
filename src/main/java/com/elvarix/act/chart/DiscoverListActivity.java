/*
 * Shows the articles of one category, whose title and id come from the launching intent's "name"
 * and "type" extras, and opens a tapped article in WebViewActivity with its url and title.
 * initView builds the list and adapter and then requests the data from DataExchangeUtil with this
 * activity, which implements OnReceivedDataFromHttpUtil. OnReceivedData parses the JSON reply with
 * Gson into ResponseArticle and refills the list that the adapter shares. On failure, only error
 * code 404, which shows its description, and code 10, which logs out and opens login, have any
 * effect.
 */
package com.elvarix.act.chart;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.elvarix.R;
import com.elvarix.ZionApplication;
import com.elvarix.act.BaseActivity;
import com.elvarix.act.WebViewActivity;
import com.elvarix.act.frag.entity.Article;
import com.elvarix.act.frag.entity.ResponseArticle;
import com.elvarix.adapter.NewsListAdapter;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.interface_model.ErrorMessage;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.OnReceivedDataFromHttpUtil;

import java.util.ArrayList;
import java.util.List;

public class DiscoverListActivity extends BaseActivity implements OnReceivedDataFromHttpUtil{

	private ListView listView;
	/**
	 * The same instance is handed to the adapter in initView, so it must be changed in place with
	 * clear and addAll; assigning a new list would leave the adapter showing the old one.
	 */
	private List<Article> list;
	private String title = "";
	/**
	 * Stays 0 when the intent has no "type" extra, and that 0 is then sent as the category id.
	 */
	private int id = 0;

	private NewsListAdapter adapter;
	private ProgressBar pb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ZionApplication.initStatusBar(this);
		setContentView(R.layout.act_discovery_list);
		// The extras must be read before initView, because initView sends the request using id.
		title = getIntent().getStringExtra("name");
		id = getIntent().getIntExtra("type", 0);
		Log.d("dev", "文章分类id"+id);
		initView();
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

	private void initView() {
		listView = (ListView) findViewById(R.id.listView);
		list = new ArrayList<Article>();
		adapter = new NewsListAdapter(DiscoverListActivity.this, list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(DiscoverListActivity.this, WebViewActivity.class);
				// position indexes list directly, which works because the adapter wraps this same
				// list instance.
				intent.putExtra("url", list.get(position).getUrl());
				intent.putExtra("title", list.get(position).getTitle());
				startActivity(intent);
			}
		});
		pb = (ProgressBar) findViewById(R.id.pb);
		// The bar is hidden here, and nothing in this class shows it again.
		pb.setVisibility(View.GONE);
		// The request is sent once per onCreate; the refresh path is OnReceivedData.
		DataExchangeUtil.pullDiscoveryList(this, id);
	}

	private void refreshData() {

	}

	@Override
	public void OnReceivedData(String result) {
		Log.d("dev", "result \n" + result);
		// Only content element 0 is read below, cast to ArticleContent; its article_list replaces
		// whatever the list held before.
		ResponseArticle response = new Gson().fromJson(result, ResponseArticle.class);

		if (response.isSuccess()) {
			list.clear();
			list.addAll(((ResponseArticle.ArticleContent) response.getContent().get(0)).getArticle_list());
			adapter.notifyDataSetChanged();
			Log.d("dev", "list \n" + list.size());
			// The user gets a toast when the category returned no articles; the list is already
			// cleared and redrawn by then.
			if (list == null || list.size() == 0) {//如果栏目下没有文章的话
				Toast.makeText(this, "当前栏目没有文章，请您稍后再查。", Toast.LENGTH_LONG).show();
			}
		} else {
			// When the error cannot be read (null) or has a code other than 404 or 10, nothing is
			// shown.
			ErrorMessage error = DataExchangeUtil.getError(result);
			if (error != null) {
				if (error.code == 404) {
					UiHelper.toast(this, error.description);
				}
				else if (error.code == 10) {
					UiHelper.toast(this, "您的帐户在其他地方登录，请确保帐户安全，并重新登录");
					// The order matters: the status is marked logged out, the login screen is
					// opened, and then finish removes this screen from the back stack.
					Config.setLogoutStatus(this);
					Config.gotoLogin(this);
					finish();
				}
			}
		}
	}
}
