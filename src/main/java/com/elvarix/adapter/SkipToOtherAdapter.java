/*
 * Shows a list of entries, each pairing a drawable resource ID with a label, taken from two
 * parallel arrays given to the constructor. getView loads the image through Picasso and sets the
 * text for each position.
 */
package com.elvarix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.elvarix.R;

public class SkipToOtherAdapter extends BaseAdapter {

	Context mContext;
	/**
	 * Drawable resource IDs, indexed in step with mTexts.
	 */
	private int[] mImages;
	private String [] mTexts;
	
	public SkipToOtherAdapter(Context context,int[] mImages,String [] mTexts) {
		super();
		this.mContext=context;
		this.mImages=mImages;
		this.mTexts=mTexts;
	}
	@Override
	public int getCount() {
		// The row count comes from the labels, so mImages must be at least as long as mTexts.
		return mTexts.length;
	}
	@Override
	public Object getItem(int position) {
		return mTexts[position];
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView==null){
			convertView=LayoutInflater.from(mContext).inflate(R.layout.act_cgms_skiptoother_item, null);
			new ViewHolder(convertView);
		}
		ViewHolder holder=(ViewHolder) convertView.getTag();
		
		// Picasso loads the image by resource ID into the recycled holder's view on each bind.
		Picasso.with(mContext).load(mImages[position]).into(holder.mImageView);
		holder.mTextView.setText(mTexts[position]);
		
		return convertView;
	}

	class ViewHolder{
		ImageView mImageView;
		TextView mTextView;
		public ViewHolder(View convertView){
			mImageView=(ImageView) convertView.findViewById(R.id.act_cgms_skipto_other_item_logo);
			mTextView=(TextView) convertView.findViewById(R.id.act_cgms_skipto_other_item_text);
			convertView.setTag(this);
		}
	}
}
