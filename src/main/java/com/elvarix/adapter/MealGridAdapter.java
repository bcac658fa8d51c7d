/*
 * Shows a meal's items as a table in which the first row is a fixed header of column titles and
 * every later row comes from a MealItem converted to a map. clearAndAddAll first puts in the
 * header through initFoodList, then appends the items. getView reads four keys from each row map
 * and colours the header row grey and all other rows black.
 */
package com.elvarix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvarix.R;
import com.elvarix.model.db.MealItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MealGridAdapter extends BaseAdapter {

	/**
	 * Keys shared by the header row and by the item maps; each row map must hold all four.
	 */
	public static final String MEAL_NAME="name";
	public static final String MEAL_AMOUNT="amount";
	public static final String MEAL_ENERGY="energy";
	public static final String MEAL_CARB="carb";

	
	private Context context;
	/**
	 * After clearAndAddAll, index 0 is always the header row and item rows start at index 1.
	 */
	private List<Map<String,Object>> list=new ArrayList<Map<String,Object>>();
	public MealGridAdapter(Context context) {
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
			convertView=LayoutInflater.from(context).inflate(R.layout.act_listview_showmeal_grid_item, null);
			new ViewHolder(convertView);
		}
		ViewHolder holder=(ViewHolder) convertView.getTag();
		Map<String,Object> map=list.get(position);
		// toString on a missing key would throw a NullPointerException, so every map needs all
		// four values.
		holder.mNameView.setText(map.get(MEAL_NAME).toString());
		holder.mWeightView.setText(map.get(MEAL_AMOUNT).toString());
		holder.mCalView.setText(map.get(MEAL_ENERGY).toString());
		holder.mWaterView.setText(map.get(MEAL_CARB).toString());
		
		// Both branches set a colour because a recycled view may have been used for the header, or
		// for a data row, before.
		if(position==0){
			int mTextColorLightGrey=context.getResources().getColor(R.color.text_light_grey);
			holder.mNameView.setTextColor(mTextColorLightGrey);
			holder.mWeightView.setTextColor(mTextColorLightGrey);
			holder.mCalView.setTextColor(mTextColorLightGrey);
			holder.mWaterView.setTextColor(mTextColorLightGrey);
		}else{
			int mTextColorBlack=context.getResources().getColor(R.color.text_black);
			holder.mNameView.setTextColor(mTextColorBlack);
			holder.mWeightView.setTextColor(mTextColorBlack);
			holder.mCalView.setTextColor(mTextColorBlack);
			holder.mWaterView.setTextColor(mTextColorBlack);
		}
		
		return convertView;
	}
	class ViewHolder{
		TextView mNameView;			//食品名称
		TextView mWeightView;		//重量
		TextView mCalView;			//卡路里
		TextView mWaterView;		//碳水化合物
		public ViewHolder(View convertView){
			mNameView=(TextView) convertView.findViewById(R.id.showmeal_grid_item_text_food);
			mWeightView=(TextView) convertView.findViewById(R.id.showmeal_grid_item_text_weight);
			mCalView=(TextView) convertView.findViewById(R.id.showmeal_grid_item_text_cal);
			mWaterView=(TextView) convertView.findViewById(R.id.showmeal_grid_item_text_water);
			convertView.setTag(this);
		}
	}
	
	public void add(MealItem mMealItem){
		list.add(mMealItem.getMapFromFood());
		notifyDataSetChanged();
	}
	
	/**
	 * Null items are skipped here, while add takes its argument without checking it.
	 */
	public void addAll(List<MealItem> mMealItemList){
		for(MealItem one:mMealItemList){
			if(one!=null)
				list.add(one.getMapFromFood());
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Does not notify on its own; callers go through clearAndAddAll, whose addAll notifies once.
	 */
	public void initFoodList(){
		list.clear();
		Map<String,Object> map=new HashMap<String,Object>();
		map.put(MEAL_NAME, "食品(GI)");
		map.put(MEAL_AMOUNT, "重量g");
		map.put(MEAL_ENERGY, "热量kcal");
		map.put(MEAL_CARB, "碳水化合物g");
		list.add(map);
	}
	
	/**
	 * For example, 3 items give 4 rows: the header plus 3 item rows.
	 */
	public void clearAndAddAll(List<MealItem> mMealItemList){
		initFoodList();
		addAll(mMealItemList);
	}
}
