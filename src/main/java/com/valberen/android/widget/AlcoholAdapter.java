/*
 * Shows each Item as a gallery cell holding only its mixer icon, loaded through the shared
 * ImageLoader with a blank bottle as placeholder. Callers can also store a selected index and read
 * it back.
 */
package com.valberen.android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.valberen.android.R;
import com.valberen.android.data.Item;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class AlcoholAdapter extends ArrayAdapter<Item> {
    
    private LayoutInflater mInflater;
    private int mSelected = -1;
    private ImageLoader mImageLoader;
    private DisplayImageOptions mOptions;
    private Context mContext;

    public AlcoholAdapter(Context context, int textViewResourceId, ArrayList<Item> objects, ImageLoader imageLoader) {
        super(context, textViewResourceId, objects);
        mInflater = (LayoutInflater) context.getSystemService("layout_inflater");
        mImageLoader = imageLoader;
        // The stub image appears while a URL loads, and results are cached in memory and on disk,
        // so scrolling back does not fetch the image again.
        mOptions = new DisplayImageOptions.Builder()
        .showStubImage(R.drawable.appetize_blank_bottle)
        .imageScaleType(ImageScaleType.EXACTLY)
        .cacheInMemory(true)
        .cacheOnDisc(true)
        .build();
        mContext = context;
    }
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
        
        if(row == null) {
            // Inflated without a parent, so the layout root's own layout parameters are not
            // applied against the gallery.
            row = mInflater.inflate(R.layout.appetize_gallery_item, null);
        }
        
        // A null or empty URL shows the blank bottle directly instead of calling the loader.
        if(getItem(position).getMixerIconUrl() != null && getItem(position).getMixerIconUrl().length() > 0) {
        	mImageLoader.displayImage(getItem(position).getMixerIconUrl(), (ImageView) row.findViewById(R.id.cover_page), mOptions);
        } else {
        	((ImageView) row.findViewById(R.id.cover_page)).setImageResource(R.drawable.appetize_blank_bottle);
        }
        return row;
	}
	
	
	/**
	 * Starts at -1 until a caller sets it.
	 */
	public void setSelected(int selected) {
        mSelected = selected;
    }

    public int getSelected() {
        return mSelected;
    }
}
