package com.valberen.android.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of an item's "images" list, filled by Gson: {"image": "<url>"}. Parcelable so that
 * Item can write it into a Parcel; equal when the URLs are, as Item.equals compares the lists.
 */
public class ItemImageDescriptor implements Parcelable {
	private String image;

	public ItemImageDescriptor() {
	}

	private ItemImageDescriptor(Parcel in) {
		image = in.readString();
	}

	public String getImage() {
		return image;
	}

	@Override
	public int hashCode() {
		return (image == null) ? 0 : image.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		ItemImageDescriptor other = (ItemImageDescriptor) obj;
		return (image == null) ? other.image == null : image.equals(other.image);
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(image);
	}

	public static final Parcelable.Creator<ItemImageDescriptor> CREATOR = new Parcelable.Creator<ItemImageDescriptor>() {
		public ItemImageDescriptor createFromParcel(Parcel in) {
			return new ItemImageDescriptor(in);
		}

		public ItemImageDescriptor[] newArray(int size) {
			return new ItemImageDescriptor[size];
		}
	};
}
