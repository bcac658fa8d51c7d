/*
 * Shows a list of meals where each row has a photo pager with page dots, a title with the meal's
 * types and eating time, carbohydrate and energy totals, and two nested lists built from the
 * meal's foods and items. getView reads the meal's items, foods and image files, then gives them
 * to three child adapters that live in the row's ViewHolder. The dot ImageViews are kept in the
 * holder's mDots list, which getView rebuilds and the pager's page listener recolours. Adding or
 * replacing meals calls notifyDataSetChanged, which makes the list bind its rows again.
 */
package com.elvarix.adapter;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.elvarix.R;
import com.elvarix.act.widget.MyMealDataText;
import com.elvarix.act.widget.NoScrollListview;
import com.elvarix.model.db.Food;
import com.elvarix.model.db.Meal;
import com.elvarix.model.db.MealItem;
import com.elvarix.model.db.ZionUnit;
import com.elvarix.utils.TimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CGMSMealAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Backing list for the rows; every public mutator ends with notifyDataSetChanged so the
	 * ListView rebinds.
	 */
	private List<Meal> mMealList = new ArrayList<Meal>();

	public CGMSMealAdapter(Context context) {
		super();
		this.mContext = context;
	}

	@Override
	public int getCount() {
		return mMealList.size();
	}

	@Override
	public Object getItem(int position) {
		return mMealList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// All three data sets for this row are read up front; mImageFiles decides both the dot
		// count and the pager contents below.
		final Meal meal = mMealList.get(position);
		List<MealItem> mMealItems = meal.getFood();
		List<Food> mMealFoods = meal.getFoodById();
		List<File> mImageFiles = meal.getMealImageFiles(mContext);
		Log.i("CGMSMealAdapter","CGMSM:"+mImageFiles+",position:"+position);
		
		// The ViewHolder constructor stores itself as the view's tag, so the getTag call below
		// works for fresh and recycled views alike. The child adapters are created once per row
		// view and refilled on every bind.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.act_cgms_showmeal_list_item, null);
			ViewHolder viewHolder = new ViewHolder(convertView);
			viewHolder.mMealPageAdapter = new MealPagerAdapter(mContext);
			viewHolder.mMealListAdapter = new MealListAdapter(mContext);
			viewHolder.mMealGridAdapter = new MealGridAdapter(mContext);
			viewHolder.mViewPager.setAdapter( viewHolder.mMealPageAdapter);
			viewHolder.mMealGridView.setAdapter(viewHolder.mMealGridAdapter);
			viewHolder.mMealListView.setAdapter(viewHolder.mMealListAdapter);
		}

		ViewHolder viewHolder = (ViewHolder) convertView.getTag();

		viewHolder.mMealTypeName.setText( meal.getTypesString() + " " + TimeUtil.getYYYYMMDDHHmm(meal.eat_time_long));

		viewHolder.mWaterText.setTitle("总碳水");
		viewHolder.mWaterText.setUnit(ZionUnit.getUnit(meal.carb.unit).chinese_name);
		// intValue truncates the fraction, so 45.8 is shown as "45".
		viewHolder.mWaterText.setTextValue("" + meal.carb.value.intValue());

		viewHolder.mCalcoreText.setTitle("总卡路里");
		viewHolder.mCalcoreText.setUnit(ZionUnit.getUnit(meal.energy.unit).chinese_name);
		viewHolder.mCalcoreText.setTextValue("" + meal.energy.value.intValue());
		
		//提供点,设置每一条到的dot的数目
		viewHolder.mDotsContainer.removeAllViews();
		// A recycled row may still hold the previous meal's dots, so the container and the list
		// are emptied before the dots are rebuilt.
		viewHolder.mDots.clear();
		// With no photos the pager shows one placeholder page instead of staying empty.
		if(mImageFiles.size()==0){
			viewHolder.mMealPageAdapter.clearAndAddDefault();
		}
				
		// Dots appear only for two or more photos. With 3 files, 3 dots are inflated and the first
		// is set to page_now. The others keep whatever image the dot layout gives them until a
		// page is selected.
		if (mImageFiles.size() > 1) {
			for (int i = 0; i < mImageFiles.size(); i++) {

				View mImageViewItemDot = LayoutInflater.from(mContext).inflate(R.layout.dot, null);;
				ImageView mImageDotView=(ImageView) mImageViewItemDot.findViewById(R.id.dot);
				if (i == 0) {
					Picasso.with(mContext).load(R.drawable.page_now).into(mImageDotView);
				}
				viewHolder.mDots.add(mImageDotView);
				viewHolder.mDotsContainer.addView(mImageDotView);
			}
		}
		
		viewHolder.mMealListAdapter.clearAndAddAll(mMealFoods);
		// The grid adapter puts its own header row before the items, so it shows one more row than
		// the meal has items.
		viewHolder.mMealGridAdapter.clearAndAddAll(mMealItems);
		// keep the default image when the meal has no photos
		if (!mImageFiles.isEmpty()) {
			// clearAndAddAll drops the previous meal's files before adding these, so photos never
			// pile up across recycled rows.
			viewHolder.mMealPageAdapter.clearAndAddAll(mImageFiles);
		}

		return convertView;
	}

	public void addAll(List<Meal> mMealList) {
		this.mMealList.addAll(mMealList);
		notifyDataSetChanged();
	}

	public void add(Meal meal) {
		this.mMealList.add(meal);
		notifyDataSetChanged();
	}

	/**
	 * Replaces all meals and notifies once, through addAll.
	 */
	public void clearAndAddAll(List<Meal> mMealArr) {
		mMealList.clear();
		addAll(mMealArr);
	}

	class ViewHolder {
		ViewPager mViewPager;
		MyMealDataText mWaterText;
		MyMealDataText mCalcoreText;
		LinearLayout mDotsContainer;
		TextView mMealTypeName;
		NoScrollListview mMealListView;
		NoScrollListview mMealGridView;

		MealListAdapter mMealListAdapter;
		MealPagerAdapter mMealPageAdapter;
		MealGridAdapter mMealGridAdapter;
		/**
		 * Shared between getView, which refills it, and the page listener, which recolours it; its
		 * order matches the pager's page order.
		 */
		List<ImageView> mDots;

		public ViewHolder(View convertView) {
			mViewPager = (ViewPager) convertView.findViewById(R.id.act_cgms_viewpager);
			mWaterText=(MyMealDataText) convertView.findViewById(R.id.act_cgms_mytext_water);
			mCalcoreText=(MyMealDataText) convertView.findViewById(R.id.act_cgms_mytext_calorie);
			mDotsContainer = (LinearLayout) convertView.findViewById(R.id.act_cgms_dots_container);
			mMealTypeName = (TextView) convertView .findViewById(R.id.act_cgms_title_meal);
			mMealListView = (NoScrollListview) convertView.findViewById(R.id.act_cgms_listview_showmeal_list);
			mMealGridView=(NoScrollListview) convertView.findViewById(R.id.act_cgms_listview_showmeal_grid);

			this.mDots = new ArrayList<ImageView>();
			convertView.setTag(this);

			mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageScrollStateChanged(int arg0) {
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}

				@Override
				public void onPageSelected(int position) {
					// Every dot is first reset to page and only the dot at the selected position
					// is switched to page_now. When there are no dots, for example with a single
					// photo, the loop does nothing.
					for (int i = 0; i < mDots.size(); i++) {
						ImageView imageTemp = mDots.get(i);
						Picasso.with(mContext).load(R.drawable.page).into(imageTemp);
						if (i == position) {
							Picasso.with(mContext).load(R.drawable.page_now).into(imageTemp);
						}
					}

				}
			});

		}
	}

}
