/*
 * Lists the foods of a meal, showing each food's name and how many times it has been eaten. The
 * adapter keeps a plain list of Food; every mutator changes that list and then calls
 * notifyDataSetChanged.
 */
package com.elvarix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvarix.R;
import com.elvarix.model.db.Food;

import java.util.ArrayList;
import java.util.List;

public class MealListAdapter extends BaseAdapter {

	private Context context;
	private List<Food> list=new ArrayList<Food>();
	public MealListAdapter(Context context) {
		super();
		this.context=context;
	}
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView==null){
			convertView=LayoutInflater.from(context).inflate(R.layout.act_listview_showmeal_list_item, null);
			new ViewHolder(convertView);
		}
		ViewHolder holder=(ViewHolder) convertView.getTag();
		Food mMealListItem=list.get(position);
		// Null entries are kept in the list but leave their row's text untouched.
		if(mMealListItem!=null){
			if(mMealListItem.name!=null){
				holder.mNameView.setText(mMealListItem.name);
			}
			// For times_eaten 3 the text reads "吃过3次".
			holder.mCountView.setText("吃过"+list.get(position).times_eaten+"次");
		}
		return convertView;
	}
	class ViewHolder{
		TextView mNameView;
		TextView mCountView;
		public ViewHolder(View convertView){
			mNameView=(TextView) convertView.findViewById(R.id.showmeal_list_item_text1);
			mCountView=(TextView) convertView.findViewById(R.id.showmeal_list_item_text2);
			convertView.setTag(this);
		}
	}
	
	public void add(Food mMealListItem){
		list.add(mMealListItem);
		notifyDataSetChanged();
	}
	public void addAll(List<Food> mMealListItems){
		list.addAll(mMealListItems);
		notifyDataSetChanged();
	}
	public void clear(){
		list.clear();
		notifyDataSetChanged();
	}
	/**
	 * Clears and fills the list before one single notify, so the view never binds an empty list in
	 * between.
	 */
	public void clearAndAddAll(List<Food> mMealListArr){
		list.clear();
		list.addAll(mMealListArr);
		notifyDataSetChanged();
	}
}
