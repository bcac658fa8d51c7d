package com.elvarix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvarix.R;
import com.elvarix.act.frag.entity.MyReport;

import java.util.List;

/**
 * Doctor reports, one row each with its title (the url when it has none). The list is kept by
 * reference, so the caller refills it and calls notifyDataSetChanged.
 */
public class ReportAdapter extends BaseAdapter {

	private Context mContext;
	private List<MyReport> mList;

	public ReportAdapter(Context context, List<MyReport> list) {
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_list_doctor_report, parent, false);
			convertView.setTag(convertView.findViewById(R.id.item_list_doctor_report_title));
		}
		MyReport report = mList.get(position);
		String title = report.getTitle();
		((TextView) convertView.getTag()).setText(title == null || title.length() == 0 ? report.getUrl() : title);
		return convertView;
	}
}
