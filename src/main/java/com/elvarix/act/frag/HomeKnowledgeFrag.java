/*
 * Shows the continuous glucose tab: a grid of article categories fetched from the server, and a
 * header row that opens CGMSActivity. onCreateView builds the header and widgets, then calls
 * DataExchangeUtil.pullDiscovery with the fragment as callback. OnReceivedData parses the JSON
 * reply into the list shared with the grid's BannerAdapter. Tapping a grid cell opens
 * DiscoverListActivity for the category at that position.
 */
package com.elvarix.act.frag;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.elvarix.R;
import com.elvarix.act.CGMSActivity;
import com.elvarix.act.chart.DiscoverListActivity;
import com.elvarix.act.MyFavoriteActivity;
import com.elvarix.act.frag.entity.ArticleType;
import com.elvarix.act.frag.entity.ResponseArticleType;
import com.elvarix.adapter.BannerAdapter;
import com.elvarix.adapter.KnowledgeAdapter;
import com.elvarix.config.Config;
import com.elvarix.helper.UiHelper;
import com.elvarix.model.interface_model.ErrorMessage;
import com.elvarix.utils.DataExchangeUtil;
import com.elvarix.utils.OnReceivedDataFromHttpUtil;

import java.util.ArrayList;
import java.util.List;

public class HomeKnowledgeFrag extends Fragment implements AdapterView.OnItemClickListener, OnReceivedDataFromHttpUtil {

	private View mView = null;

	private KnowledgeAdapter mAdapter;
	private BannerAdapter mBannerAdapter;
	private GridView mGridView;
	private ScrollView scrollView;
	/**
	 * Category list handed to BannerAdapter and indexed by grid position on click; it is refilled
	 * in place, never reassigned.
	 */
	private List<ArticleType> list = new ArrayList<ArticleType>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_knowledge, null);
		initHeader();
		initWidgets();
		initData();
		return mView;
	}

	private void initHeader() {
		TextView titleView = (TextView) mView.findViewById(R.id.header_title);
		titleView.setText("动态血糖");

		TextView titleLeft = (TextView) mView.findViewById(R.id.header_left);
		titleLeft.setVisibility(View.GONE);

		TextView titleRight = (TextView) mView.findViewById(R.id.header_right);
		titleRight.setText("我的收藏");
		// The favourites button gets a label and a click handler but stays hidden.
		titleRight.setVisibility(View.GONE);
		titleRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						MyFavoriteActivity.class);
				getActivity().startActivity(intent);
			}
		});
	}

	private void initWidgets() {

		// The adapter is built around this same list object, still empty here, which
		// OnReceivedData fills later.
		mBannerAdapter = new BannerAdapter(getActivity(), list);
		mGridView = (GridView) mView
				.findViewById(R.id.fragment_knowledge_gridview);
		mGridView.setSelector(new ColorDrawable(0)); // 不设置选中效果
		mGridView.setAdapter(mBannerAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getActivity(),
						DiscoverListActivity.class);
				Log.d("kevin", "文章分sss类id" + list.get(position).getId());
				// The category id and title go out as the type and name extras; position indexes
				// list directly, so list must hold what the adapter shows.
				intent.putExtra("type", list.get(position).getId());
				intent.putExtra("name", list.get(position).getTitle());
				getActivity().startActivity(intent);
			}
		});

		RelativeLayout mHeadView = (RelativeLayout) mView.findViewById(R.id.view_head_title_list);
		mHeadView.setOnClickListener(onClickListener);
	}

	private void initData(){
		DataExchangeUtil.pullDiscovery(this);
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), CGMSActivity.class);
			intent.putExtra("IS_FROM_HOMEACTIVITY",true);
			startActivity(intent);
		}
	};

	/**
	 * Grid clicks go to the anonymous listener set in initWidgets, not to this method.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	@Override
	public void OnReceivedData(String result) {
			Log.i("HomeKnowledgeFrag","result:"+result);
			ResponseArticleType response = new Gson().fromJson(result, ResponseArticleType.class);
			if (response.isSuccess()) {
				// Clearing before addAll replaces the categories rather than appending, so a
				// repeated pull does not duplicate cells.
				list.clear();
				list.addAll(response.getContent());
				mBannerAdapter.notifyDataSetChanged();
				Log.d("kevin", "list \n"+list.size());
			} else {
				// On failure the error body is parsed separately: code 404 shows the server's
				// description, and code 10 logs the user out, opens the login screen and finishes
				// the host activity. Any other code, or an error that parses to null, is ignored.
				ErrorMessage error = DataExchangeUtil.getError(result);
				if (error != null) {
					if (error.code == 404) {
						UiHelper.toast(getActivity(), error.description);
					} else  if (error.code == 10) {
						UiHelper.toast(getActivity(), "您的帐户在其他地方登录，请确保帐户安全，并重新登录");
						Config.setLogoutStatus(getActivity());
						Config.gotoLogin(getActivity());
						getActivity().finish();
					}
				}
			}
		}
}
