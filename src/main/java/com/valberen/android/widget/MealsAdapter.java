/*
 * Fills a list of meal rows from an in-memory list of items. Each row shows the item's picture,
 * and only the last row also shows a sponsor terms block. getView reuses row views through a
 * ViewHolder kept in the view tag. It then either starts an asynchronous image load with a
 * progress spinner or sets a local icon at once. The terms text and its click target come from
 * static Preferences values read on every bind, and a tap opens the configured terms address in an
 * outside viewer through openTermsOfUseUrl.
 */
package com.valberen.android.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valberen.android.AppUtil;
import com.valberen.android.Preferences;
import com.valberen.android.R;
import com.valberen.android.data.Counter;
import com.valberen.android.data.DbAdapter;
import com.valberen.android.data.Item;
import com.valberen.android.data.Stadium;
import com.valberen.android.util.WidgetUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.ArrayList;

public class MealsAdapter extends BaseAdapter {
	
	private Context mContext;
	private LayoutInflater mLayoutInflater;

	private DbAdapter mDbHelper;
	private ItemListAdapter.OnCountChanged mOnChangeListener;
	private Stadium mVenue;
    private Counter mVendor;
    private ImageLoader mImageLoader;
	private ArrayList<Item> mMealsItems;
	private ArrayList<Item> mAllItems;

	public MealsAdapter(Context context, DbAdapter dbHelper, ItemListAdapter.OnCountChanged onChangeListener, Stadium venue, Counter vendor, ImageLoader imageLoader) {
        this.mContext = context;
		this.mDbHelper = dbHelper;
        this.mOnChangeListener = onChangeListener;
        this.mVenue = venue;
        this.mVendor = vendor;
        this.mImageLoader = imageLoader;
		mLayoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMealsItems = new ArrayList<Item>();
    }

	@Override
	public int getCount() {
		return mMealsItems.size();
	}

	@Override
	public Item getItem(int position) { return mMealsItems.get(position); }

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Copies the given items into the adapter's own list, so later changes to the caller's list do
	 * not show here; getCount, getItem and getView all read that copy, and getItemId returns the
	 * item's position as its id.
	 */
	public void setItems(ArrayList<Item> items){
		mMealsItems.clear();
		mMealsItems.addAll(items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder = null;
		final Item item = getItem(position);

		// A new row is inflated only when no recycled view is offered; the holder stored in its
		// tag saves repeated findViewById lookups, and any recycled row must come from this layout
		// for the cast below to work.
		if (row == null) {
			row = mLayoutInflater.inflate(R.layout.appetize_meal_row_item, parent, false);
			holder = new ViewHolder(row);
			row.setTag(holder);

		} else {
			holder = (ViewHolder) row.getTag();
		}
		
		// Use ImageLoader for all items using images
		if(item.anyItemsImageURL() != null) {
			
			// A recycled row may still show the previous item's picture, so it is cleared before
			// the new load starts.
			holder.image.setImageBitmap(null);
			holder.image.destroyDrawingCache();
			
			// Captured as a final local so the listener callbacks, which run after getView has
			// returned, hide the spinner of this row's holder.
			final ProgressBar spinner = holder.spinner;
			
			WidgetUtils.InitializedImageLoader(mContext).displayImage(item.anyItemsImageURL(), holder.image, WidgetUtils.defaultDisplayImageOptions(), new SimpleImageLoadingListener() {
	            @Override
	            public void onLoadingStarted(String imageUri, View view) {
	                spinner.setVisibility(View.VISIBLE);
	            }
	            @Override
	            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
	                // Every failure kind ends by hiding the spinner, just as success does, so a
	                // failed load leaves the image empty rather than a spinner running.
	                String message = null;
	                switch (failReason.getType()) {
	                    case IO_ERROR:
	                        message = "Input/Output error";
	                        break;
	                    case DECODING_ERROR:
	                        message = "Image can't be decoded";
	                        break;
	                    case NETWORK_DENIED:
	                        message = "Downloads are denied";
	                        break;
	                    case OUT_OF_MEMORY:
	                        message = "Out Of Memory error";
	                        break;
	                    case UNKNOWN:
	                        message = "Unknown error";
	                        break;
	                }
	                spinner.setVisibility(View.GONE);
	            }
	            @Override
	            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
	                spinner.setVisibility(View.GONE);
	            }
	        });
		} else {
			// Items without an image address get their icon synchronously, and any spinner left
			// visible by a recycled row is hidden here.
			holder.spinner.setVisibility(View.GONE);
			  holder.image.setImageDrawable(AppUtil.getIcon(item.getImage(), mContext));
		}
		
		// Sponsor offer terms display on the last row
		if(position == mMealsItems.size() - 1 && Preferences.enableChaseBanners) {
			holder.chaseTerms.setVisibility(View.VISIBLE);
			// Not focusable, so the terms text does not take focus away from the list row.
			holder.chaseTerms.setFocusable(false);
			holder.chaseTerms.setFocusableInTouchMode(false);
		
			// A configured text must be non-null and non-empty to replace the built-in terms.
			if(Preferences.sponsorTermsOfServiceTextForBundlesOffer != null && Preferences.sponsorTermsOfServiceTextForBundlesOffer.length() > 0) {
				holder.chaseTerms.setText(Preferences.sponsorTermsOfServiceTextForBundlesOffer);
			} else {
				String defaultChaseTerms = "Offer only redeemable by customers of Example Arena during their"
						+ "ticketed date and time. Offer cannot be combined with any other offer. Offer is subject to availability and may be discontinued at any time. Other restrictions may apply. \n\n"
						+ "Debit cards are provided by " + "Example " + "Bank" + ", N.A. Member FDIC Credit card are issued by " + "Example " + "Bank" + " USA, N.A. \u00A9 2014 " + "Example " + "Financial" + " & Co.";
				holder.chaseTerms.setText(defaultChaseTerms);
			}
		
			// Make the terms clickable when a terms URL is configured
			if(Preferences.sponsorTermsOfServiceUrlStringForBundlesOffer != null) {
				holder.chaseTerms.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openTermsOfUseUrl();
					}                          
            });
			} else {
				 // Clearing the listener matters because a recycled row may still carry the click
				 // handler set when it was last bound.
				 holder.chaseTerms.setOnClickListener(null);
			}
		} else {
			// Every other row, recycled ones included, hides the block so it cannot appear on a
			// middle row.
			holder.chaseTerms.setVisibility(View.GONE);
		}
		
		return row;
	}
	
	static class ViewHolder{
		ImageView image;
		ProgressBar spinner;
		TextView chaseTerms;
		
		public ViewHolder(View row) {
			image = (ImageView) row.findViewById(R.id.meal_image);
		    spinner = (ProgressBar)row.findViewById(R.id.image_progress);
		    chaseTerms = (TextView)row.findViewById(R.id.chase_terms);
		}
		
	}
	
	/**
	 * Reads the address from Preferences at tap time, so a value changed after binding is the one
	 * opened.
	 */
	private void openTermsOfUseUrl() {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Preferences.sponsorTermsOfServiceUrlStringForBundlesOffer));
		// The new-task flag lets startActivity work when the adapter's context is not an Activity.
		browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(browserIntent);
	}

}
