/*
 * Shows each Item as a row with image, name and cost text for the build-a-drink choices. The row
 * at the stored selected index is painted orange, and every other row stays transparent.
 * setSelected only stores the index, so a new highlight shows once rows are rebound.
 */
package com.valberen.android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valberen.android.R;
import com.valberen.android.data.Item;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class BuildDrinkAdapter extends ArrayAdapter<Item> {
	
	private LayoutInflater mInflater;
	private int mSelected = -1;
	
	private Context mContext;
	
	private ImageLoader mImageLoader;
	
	private DisplayImageOptions mOptions;
	
	public BuildDrinkAdapter(Context context, int textViewResourceId, ArrayList<Item> objects, ImageLoader imageLoader) {
		super(context, textViewResourceId, objects);
		mInflater = (LayoutInflater) context.getSystemService("layout_inflater");
		
		mContext = context;
		
		mImageLoader = imageLoader;
		
		// Only the scale type is set here, so no placeholder or caching options are requested from
		// the loader.
		mOptions = new DisplayImageOptions.Builder()
		.imageScaleType(ImageScaleType.EXACTLY)
		.build();

	}
	    
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View row = convertView;
	        ViewHolder holder = null;
	        
            // Each call inflates a new row and tags it with its ViewHolder; convertView is not
            // used.
            row = mInflater.inflate(R.layout.appetize_build_drink_item, null);
            holder = new ViewHolder(row);
            row.setTag(holder);
	        // The background is set in both branches. The starting value of -1 matches no
	        // position, so nothing is highlighted before setSelected is called.
	        if(position != mSelected) {
	        	row.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
	        }
	        else {
	        	row.setBackgroundColor(mContext.getResources().getColor(R.color.appetize_orange));
	        }
	        
	        mImageLoader.displayImage(getItem(position).getImageUrl(), holder.image, mOptions);
	        holder.name.setText(getItem(position).getName());
	        // getCost is put into the price field as given, with no money formatting.
	        holder.price.setText(getItem(position).getCost());
	        return row;
	    }

	public void setSelected(int selected) {
		mSelected = selected;
	}
	
	public int getSelected() {
		return mSelected;
	}

	static class ViewHolder {
		ImageView image;
		TextView name;
		TextView price;
		
		public ViewHolder(View row) {
			image = (ImageView) row.findViewById(R.id.image);
			name = (TextView) row.findViewById(R.id.name);
			price = (TextView) row.findViewById(R.id.price);
		}
	}
}
