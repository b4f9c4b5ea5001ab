/*
 * Holds one additional item and moves it between three forms: a database cursor row, ContentValues
 * for writing, and a Parcel for passing between Android components. The cursor constructor and
 * getValues cover the same ten columns. The parcel also carries selected and the images list, so
 * only parcelling keeps those two. equals and hashCode compare every field except images.
 * getImageUrl falls back to the first entry of images when image_url is null.
 */
package com.valberen.android.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;

public class AdditionalItem implements Parcelable {

	public static final String ADDITIONAL_ITEM = "additional_items";

	private long id;
	private long fnd_id;
	private String name;
	private String image;
	private boolean need_icon;
	/**
	 * Boxed, so it can be null. writeToParcel and getCostBigDecimal unbox it, so a null cost
	 * throws NullPointerException there.
	 */
	private Double cost;
	private int status;
	private String status_description;
	
	private String image_url;

	/**
	 * Not a database column; it survives only through the parcel, but it does take part in
	 * equality.
	 */
	private boolean selected;
	private long fnd_key_id;
	/**
	 * Each map may hold an "image" key; only the first map's value is read, as a fallback URL. The
	 * shown code fills this list only from a parcel.
	 */
	private ArrayList<Map<String, String>> images;

	public AdditionalItem() {
		super();
	}

	/**
	 * Reads fields in the exact order writeToParcel writes them.
	 */
	public AdditionalItem(Parcel in) {
		readFromParcel( in );
	}

	/**
	 * Leaves fnd_key_id at 0, selected false and images null.
	 */
	public AdditionalItem(long id, long fnd_id, String name, String image, boolean need_icon, Double cost, int status, String status_description, String image_url) {
		super();
		this.id = id;
		this.fnd_id = fnd_id;
		this.name = name;
		this.image = image;
		this.need_icon = need_icon;
		this.cost = cost;
		this.status = status;
		this.status_description = status_description;
		this.image_url = image_url;
	}

	/**
	 * selected and images are not read here and keep their defaults. need_icon is stored as an
	 * integer, and any non-zero value means true.
	 */
	public AdditionalItem(Cursor c) {
		this.id = c.getLong(c.getColumnIndex("id"));
		this.fnd_id = c.getLong(c.getColumnIndex("fnd_id"));
		this.fnd_key_id = c.getLong(c.getColumnIndex("fnd_key_id"));
		this.name = c.getString(c.getColumnIndex("name"));
		this.image = c.getString(c.getColumnIndex("image"));
		this.need_icon = (c.getInt(c.getColumnIndex("need_icon")) != 0);
		this.cost = c.getDouble(c.getColumnIndex("cost"));
		this.status = c.getInt(c.getColumnIndex("status"));
		this.status_description = c.getString(c.getColumnIndex("status_description"));
		this.image_url = c.getString(c.getColumnIndex("image_url"));
	}

	/**
	 * The need_icon boolean is put as a Boolean, which SQLite stores as 1 or 0; the cursor
	 * constructor reads that back as != 0.
	 */
	public ContentValues getValues() {
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("fnd_id", fnd_id);
		values.put("fnd_key_id", fnd_key_id);
		values.put("name", name);
		values.put("image", image);
		values.put("need_icon", need_icon);
		values.put("cost", cost);
		values.put("status", status);
		values.put("status_description", status_description);
		values.put("image_url", image_url);
		return values;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getFnd_id() {
		return fnd_id;
	}

	public void setFnd_id(long fnd_id) {
		this.fnd_id = fnd_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public boolean isNeed_icon() {
		return need_icon;
	}

	public void setNeed_icon(boolean need_icon) {
		this.need_icon = need_icon;
	}

	public Double getCost() {
		return cost;
	}
	
	/**
	 * new BigDecimal(double) keeps the exact binary value, so a cost of 0.1 becomes
	 * 0.1000000000000000055511151231257827021181583404541015625 and not 0.1.
	 */
	public BigDecimal getCostBigDecimal() {
		return new BigDecimal(getCost());
	}

	public void setCost(Double cost) {
		this.cost = cost;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getStatusDescription() {
		return status_description;
	}

	public void setStatusDescription(String status_description) {
		this.status_description = status_description;
	}

	/**
	 * A non-null image_url always wins, even when it is empty; only null falls through to the
	 * images list.
	 */
	public String getImageUrl() {
		String image_url_to_use;
		if( image_url != null ) {
			image_url_to_use = image_url;
		} else {
			image_url_to_use = getFirstImageUrlFromImagesArray();
		}
		return image_url_to_use;
	}

	public void setImageUrl(String image_url) {
		this.image_url = image_url;
	}
	
	/**
	 * Returns null when images is null or empty, or when the first map lacks the "image" key.
	 * Later maps are never checked.
	 */
	public String getFirstImageUrlFromImagesArray() {
		String result = null;
		Map<String, String> firstItem = null;
		String singleImageUrlKey = "image";
		if( images != null && images.size() > 0 ) {
			firstItem = images.get( 0 );
			if( firstItem.containsKey( singleImageUrlKey ) ) {
				result = firstItem.get( singleImageUrlKey );
			}
		}

		return result;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public long getFnd_key_id() {
		return fnd_key_id;
	}

	public void setFnd_key_id(long fnd_key_id) {
		this.fnd_key_id = fnd_key_id;
	}

	
	/**
	 * Uses the same fields as equals, so equal items hash alike. 1231 and 1237 are the
	 * Boolean.hashCode values, and the shift-xor fold matches Long.hashCode. Every field is
	 * mutable, so changing one after the item is stored in a hash-based collection leaves it in
	 * the wrong bucket.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ( ( cost == null ) ? 0 : cost.hashCode() );
		result = prime * result + ( int ) ( fnd_id ^ ( fnd_id >>> 32 ) );
		result = prime * result + ( int ) ( fnd_key_id ^ ( fnd_key_id >>> 32 ) );
		result = prime * result + ( int ) ( id ^ ( id >>> 32 ) );
		result = prime * result + ( ( image == null ) ? 0 : image.hashCode() );
		result = prime * result + ( ( image_url == null ) ? 0 : image_url.hashCode() );
		result = prime * result + ( ( name == null ) ? 0 : name.hashCode() );
		result = prime * result + ( need_icon ? 1231 : 1237 );
		result = prime * result + ( selected ? 1231 : 1237 );
		result = prime * result + status;
		result = prime * result + ( ( status_description == null ) ? 0 : status_description.hashCode() );
		return result;
	}

	/**
	 * The exact getClass match means a subclass instance never equals an AdditionalItem. The
	 * images list is ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		if( this == obj ) return true;
		if( obj == null ) return false;
		if( getClass() != obj.getClass() ) return false;
		AdditionalItem other = ( AdditionalItem ) obj;
		if( cost == null ) {
			if( other.cost != null ) return false;
		} else if( !cost.equals( other.cost ) ) return false;
		if( fnd_id != other.fnd_id ) return false;
		if( fnd_key_id != other.fnd_key_id ) return false;
		if( id != other.id ) return false;
		if( image == null ) {
			if( other.image != null ) return false;
		} else if( !image.equals( other.image ) ) return false;
		if( image_url == null ) {
			if( other.image_url != null ) return false;
		} else if( !image_url.equals( other.image_url ) ) return false;
		if( name == null ) {
			if( other.name != null ) return false;
		} else if( !name.equals( other.name ) ) return false;
		if( need_icon != other.need_icon ) return false;
		if( selected != other.selected ) return false;
		if( status != other.status ) return false;
		if( status_description == null ) {
			if( other.status_description != null ) return false;
		} else if( !status_description.equals( other.status_description ) ) return false;
		return true;
	}

	@Override
	public String toString() {
		return "AdditionalItem [cost=" + cost + ", fnd_id=" + fnd_id + ", fnd_key_id=" + fnd_key_id + ", id=" + id + ", image=" + image + ", image_url=" + image_url + ", name=" + name + ", need_icon=" + need_icon + ", selected=" + selected + ", status=" + status + ", status_description=" + status_description + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong( id );
		dest.writeLong( fnd_id );
		dest.writeString( name );
		dest.writeString( image );
		dest.writeInt( need_icon ? 1 : 0 );
		dest.writeDouble( cost );
		dest.writeInt( status );
		dest.writeString( status_description );
		dest.writeString( image_url );
		dest.writeInt( selected ? 1 : 0 );
		dest.writeLong( fnd_key_id );
		dest.writeSerializable( images );
	}
	
	/**
	 * The cast is unchecked; a null images written on the other side reads back as null.
	 */
	private void readFromParcel(Parcel in) {
		id = in.readLong();
		fnd_id = in.readLong();
		name = in.readString();
		image = in.readString();
		need_icon = ( in.readInt() == 1 );
		cost = in.readDouble();
		status = in.readInt();
		status_description = in.readString();
		image_url = in.readString();
		selected = ( in.readInt() == 1 );
		fnd_key_id = in.readLong();
		images = ( ArrayList<Map<String, String>> ) in.readSerializable();
	}
	
	 /**
	  * Android finds this field by the name CREATOR in order to rebuild items and arrays from a
	  * Parcel.
	  */
	 public static final Parcelable.Creator<AdditionalItem> CREATOR = new Parcelable.Creator<AdditionalItem>() {

			@Override
			public AdditionalItem createFromParcel(Parcel source) {
				return new AdditionalItem( source );
			}

			@Override
			public AdditionalItem[] newArray(int size) {
				return new AdditionalItem[size];
			}
	 };
}
