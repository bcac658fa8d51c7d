/*
 * Feeds a ViewPager with one ImageView per meal photo, or with a single placeholder image. Pages
 * are the ImageViews themselves, built ahead of time and loaded through Picasso. The file list is
 * the source, and addAll rebuilds the whole view list from it.
 */
package com.elvarix.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.elvarix.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MealPagerAdapter extends PagerAdapter  {

	private Context context;
	private List<File> mImageFiles=new ArrayList<File>();
	
	/**
	 * The pages themselves; getCount and the page positions come from this list, not from
	 * mImageFiles.
	 */
	private List<ImageView> mImageViews=new LinkedList<ImageView>();
	public MealPagerAdapter(Context context) {
		this.context=context;
	}
	@Override
	public int getCount() {
		// Counts built views, so files added through add appear only once addAll rebuilds the
		// views.
		return mImageViews.size();
	}
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view==object;
	}
	/**
	 * Views that were dropped by a rebuild report POSITION_NONE, so the ViewPager removes them
	 * after notifyDataSetChanged instead of keeping stale pages.
	 */
	@Override
	public int getItemPosition(Object object) {
		int index=mImageViews.indexOf(object);
		return index>=0 ? index : POSITION_NONE;
	}
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The view is its own key object, which matches the identity test in isViewFromObject.
		ImageView imageView=mImageViews.get(position);
		container.addView(imageView);
		return imageView;
	}
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
	
	public void add(File mImage){
		mImageFiles.add(mImage);
		notifyDataSetChanged();
	}
	/**
	 * Appends to the files already held, then rebuilds a new ImageView for every file. With 2
	 * files held and 1 added, 3 new views replace the old ones.
	 */
	public void addAll(List<File> mImageArr){
		mImageFiles.addAll(mImageArr);
		mImageViews.clear();
		for(int i=0;i<mImageFiles.size();i++){
			ImageView imageView=new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			File thisImageFile=mImageFiles.get(i);
			Picasso.with(context).load(thisImageFile).into(imageView);
			mImageViews.add(imageView);
		}
		notifyDataSetChanged();
	}
	public void clear(){
		mImageFiles.clear();
		mImageViews.clear();
		notifyDataSetChanged();
	}
	public void clearAndAddAll(List<File> mImageArr){
		mImageFiles.clear();
		addAll(mImageArr);
	}
	/**
	 * Leaves exactly one page, showing the food_empty drawable, with no files behind it.
	 */
	public void clearAndAddDefault(){
		mImageFiles.clear();
		mImageViews.clear();
		ImageView imageView=new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		Picasso.with(context).load(R.drawable.food_empty).into(imageView);
		mImageViews.add(imageView);
		notifyDataSetChanged();
	}
}
