/*
 * Binds each map in the caller's list to a row of three text views. A ViewHolder is built only for
 * newly inflated rows, and the holder attaches itself as the row's tag. getView reads the tag back
 * on every call, including for recycled rows, and fills the title, time and count from the map.
 */
package com.elvarix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvarix.R;

import java.util.List;
import java.util.Map;

/**
 * Knowledge rows from maps with the keys "title", "time" and "count".
 */
public class KnowledgeAdapter extends BaseAdapter {

	private Context mContext;
	private List<Map<String, String>> mList;

	public KnowledgeAdapter(Context context, List<Map<String, String>> list) {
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_listview_knowledge_fragment, parent, false);
			// The new holder is not stored in a variable because its constructor sets itself as
			// the view's tag. The cast on the next line relies on that side effect.
			new ViewHolder(convertView);
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		Map<String, String> item = mList.get(position);
		// A key missing from the map gives null here, which TextView shows as empty text.
		holder.mTitle.setText(item.get("title"));
		holder.mTime.setText(item.get("time"));
		holder.mCount.setText(item.get("count"));
		return convertView;
	}

	class ViewHolder {
		TextView mTitle;
		TextView mTime;
		TextView mCount;

		public ViewHolder(View convertView) {
			mTitle = (TextView) convertView.findViewById(R.id.title_item_listview_knowledge);
			mTime = (TextView) convertView.findViewById(R.id.time_item_listview_knowledge);
			mCount = (TextView) convertView.findViewById(R.id.count_item_listview_knowledge_fragment);
			convertView.setTag(this);
		}
	}
}
