/*
 * Feeds an AdapterView one grid cell per ArticleType in the caller's list. It inflates the cell
 * layout only when no recycled view is passed in, and stores the title TextView as the view's tag
 * so later binds skip findViewById.
 */
package com.elvarix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvarix.R;
import com.elvarix.act.frag.entity.ArticleType;

import java.util.List;

/**
 * Article categories as grid cells showing their titles. The list is kept by reference, so the
 * caller refills it and calls notifyDataSetChanged.
 */
public class BannerAdapter extends BaseAdapter {

	private Context mContext;
	private List<ArticleType> mList;

	public BannerAdapter(Context context, List<ArticleType> list) {
		this.mContext = context;
		this.mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.fragment_homeknowledge_gridview_item, parent, false);
			// The tag is the TextView itself, not a holder object. The cast below depends on every
			// recycled view having passed through this branch, so a layout without this id would
			// give a null tag and fail there.
			convertView.setTag(convertView.findViewById(R.id.frag_grid_item_title));
		}
		((TextView) convertView.getTag()).setText(mList.get(position).getTitle());
		return convertView;
	}
}
