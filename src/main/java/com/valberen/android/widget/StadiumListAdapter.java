/*
 * Supplies stadium rows to a list view from a list of Stadium entries that the add, clear and set
 * methods change without calling notifyDataSetChanged, so callers must call it afterwards. getView
 * inflates a row or reuses a recycled one, caches its child views in a ViewHolder stored as the
 * row's tag, then fills every field from the stadium at that position. Images load through the
 * image loader using the rounded-corner options built once in the constructor.
 */
package com.valberen.android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valberen.android.AppUtil;
import com.valberen.android.R;
import com.valberen.android.data.Stadium;
import com.valberen.android.util.WidgetUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

public class StadiumListAdapter extends BaseAdapter {

    private ArrayList<Stadium> mStadiums;
    private Context mContext;

    private ImageLoader mImageLoader;
    private DisplayImageOptions mOptions;

    public StadiumListAdapter(Context context) {
        mContext = context;
        mStadiums = new ArrayList<Stadium>();

        mImageLoader = WidgetUtils.InitializedImageLoader(mContext);
        mImageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
        // Images are scaled to the view's exact size, and their corners are rounded with an 8 dip
        // radius converted to pixels for this screen.
        mOptions = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY)
                .displayer(new RoundedBitmapDisplayer((int) WidgetUtils.dipToPixels(mContext, 8)))
                .build();
    }

    /**
     * Keeps the given list itself, so later add or clear calls change the caller's list.
     */
    public void setItems(ArrayList<Stadium> articles) {
        mStadiums = articles;
    }

    @Override
    public int getCount() {
        // setItems must not be given null, because the count and every item lookup read the list
        // directly.
        return mStadiums.size();
    }

    public void add(Stadium user) {
        mStadiums.add(user);
    }

    public void add(int position, Stadium user) {
        // ArrayList rules apply: position must be from 0 to the current size, otherwise
        // IndexOutOfBoundsException is thrown.
        mStadiums.add(position, user);
    }

    public void addAll(List<Stadium> stadiums) {
        mStadiums.addAll(stadiums);
    }

    public void addAll(int position, ArrayList<Stadium> stadiums) {
        mStadiums.addAll(position, stadiums);
    }

    public void clear() {
        mStadiums.clear();
    }

    public List<Stadium> getItems() {
        return mStadiums;
    }

    @Override
    public Stadium getItem(int position) {
        return mStadiums.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so a row's id changes whenever an entry is inserted or
        // removed before it.
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each row; BaseAdapter answers true, so
        // every row can still be clicked.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return super.isEnabled(position);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        StadiumListAdapter.ViewHolder holder = null;

        // A new row is inflated with its ViewHolder as the tag; recycled rows carry it already.
        if (row == null) {
            row = LayoutInflater.from(mContext).inflate(R.layout.appetize_row_stadium, parent, false);
            holder = new StadiumListAdapter.ViewHolder(row);
            row.setTag(holder);
        } else {
            holder = (StadiumListAdapter.ViewHolder) row.getTag();
        }

        // The first row is shown unfolded with a taller image
        if (position == 0) {
            // Both branches set the height and background because a recycled row keeps whatever
            // its previous position set; a reused first row would otherwise stay 175 dip tall.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.stadium_img_url.getLayoutParams();
            params.height = AppUtil.getDipValue(175, mContext);
            holder.stadium_img_url.setLayoutParams(params);

            holder.stadium_img_url.setBackgroundResource(R.drawable.appetize_unfolded_row_stadium_bg);
        } else {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.stadium_img_url.getLayoutParams();
            params.height = AppUtil.getDipValue(100, mContext);
            holder.stadium_img_url.setLayoutParams(params);

            holder.stadium_img_url.setBackgroundResource(R.drawable.appetize_folded_row_stadium_bg);
        }

        if (getItem(position).getDistance() != null) {
            holder.distance.setVisibility(View.VISIBLE);
            // The distance must be numeric text, or parseFloat throws NumberFormatException. For
            // "2.5" the row shows "2.5 miles"; for "1" or "0.4" it is not above 1 and shows "You
            // are here". The shown number is the original text, not the parsed float.
            float dst = Float.parseFloat(getItem(position).getDistance());
            if (dst > 1) {
                holder.distance.setText(getItem(position).getDistance() + " miles");
            } else {
                holder.distance.setText("You are here");
            }
        } else {
            // INVISIBLE rather than GONE keeps the view's space, so the row layout does not shift
            // when a distance is missing.
            holder.distance.setVisibility(View.INVISIBLE);
        }

        // The closed marker shows when the stadium has no counters or is not open; it must be
        // hidden again otherwise, since a recycled row may still show it.
        if (getItem(position).getCounterCount() == 0 || getItem(position).getIsOpen() == 0) {
            holder.closed.setVisibility(View.VISIBLE);
        } else {
            holder.closed.setVisibility(View.INVISIBLE);
        }

        mImageLoader.displayImage(getItem(position).getImageUrl(), holder.stadium_img_url, mOptions);
        holder.stadium_name.setText(getItem(position).getName());

        // The event text holds "<date> - <event>"
        String event = getItem(position).getEvent();
        if (event != null && event.length() > 0) {
            holder.event.setVisibility(View.VISIBLE);
            holder.date.setVisibility(View.VISIBLE);

            // For "Sat - Final", the date is "Sat" and the event is " Final". A text without a
            // dash, or starting with one, has an empty date.
            holder.event.setText(event.substring(event.indexOf("-") + 1));
            holder.date.setText(event.substring(0, Math.max(event.indexOf("-"), 0)).trim());
        } else {
            // GONE removes both views from the layout, so rows without an event collapse that
            // space.
            holder.event.setVisibility(View.GONE);
            holder.date.setVisibility(View.GONE);
        }


        return row;
    }

    /**
     * Holds the row's child views so findViewById runs once per inflated row, not on every bind;
     * getView relies on every recycled row carrying one as its tag.
     */
    static class ViewHolder {
        TextView stadium_name;
        ImageView stadium_img_url;
        TextView event;
        TextView date;
        TextView distance;
        TextView closed;

        public ViewHolder(View row) {
            stadium_name = (TextView) row.findViewById(R.id.stadium_name);
            event = (TextView) row.findViewById(R.id.event);
            stadium_img_url = (ImageView) row.findViewById(R.id.stadium_image);
            distance = (TextView) row.findViewById(R.id.distance);
            date = (TextView) row.findViewById(R.id.date);
            closed = (TextView) row.findViewById(R.id.closed);
        }
    };

}
