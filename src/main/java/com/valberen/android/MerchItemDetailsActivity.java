/*
 * Merchandise item details screen that reuses ItemDetailsActivity and only picks its layout from
 * the merch list presentation setting.
 */
package com.valberen.android;

import android.os.Bundle;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class MerchItemDetailsActivity extends ItemDetailsActivity
{
	DisplayImageOptions options;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	protected int layoutId()
	{
		// The compact presentation gets the compact layout; any other setting gets the newer
		// layout.
		if(Preferences.merchListPresentation == Preferences.MerchListPresentation.MerchListPresentationCompact)
		{
			return R.layout.appetize_merch_item_details;
		}
		else
		{
			return R.layout.appetize_merch_item_details_new;
		}
	}
	
	@Override
	protected void initViews()
	{
		super.initViews();
	}
}
