/*
 * Holds one seat's id and name and converts it to and from a cursor row, ContentValues and a
 * Parcel. It is the leaf of the level, section, row and seat chain and has no child list. equals,
 * hashCode and the Parcel format all cover the same two fields.
 */
package com.valberen.android.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class SeatNew implements Parcelable {
	private long seat_id;
	private String seat_name;
	
	public SeatNew() {
	}
	
	/**
	 * Reads the row the cursor currently points at; the query must return the "seat_id" and
	 * "seat_name" columns.
	 */
	public SeatNew(Cursor cursor) {
		seat_id = cursor.getLong(cursor.getColumnIndex("seat_id"));
		seat_name = cursor.getString(cursor.getColumnIndex("seat_name"));
	}
	
	/**
	 * Uses the same column names the Cursor constructor reads, so the stored values rebuild an
	 * equal seat.
	 */
	public ContentValues getValues() {
		ContentValues values = new ContentValues();
		values.put("seat_id", seat_id);
		values.put("seat_name", seat_name);
		return values;
	}

	
	/**
	 * SeatInfo uses this constructor to rebuild a saved seat from its stored id and name.
	 */
	public SeatNew(long id, String name) {
		super();
		this.seat_id = id;
		this.seat_name = name;
	}

	public SeatNew(Parcel in) {
		readFromParcel(in);
	}
	
	public long getSeatId() {
		return seat_id;
	}

	public void setSeatId(long seat_id) {
		this.seat_id = seat_id;
	}

	public String getSeatName() {
		return seat_name;
	}

	public void setSeatName(String seat_name) {
		this.seat_name = seat_name;
	}

	/**
	 * The long id is folded into an int by xoring its two 32-bit halves before joining the
	 * 31-multiplier chain.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (seat_id ^ (seat_id >>> 32));
		result = prime * result + ((seat_name == null) ? 0 : seat_name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SeatNew other = (SeatNew) obj;
		if (seat_id != other.seat_id)
			return false;
		if (seat_name == null) {
			if (other.seat_name != null)
				return false;
		} else if (!seat_name.equals(other.seat_name))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "SeatNew [seat_id=" + seat_id + ", seat_name=" + seat_name + "]";
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Must read in the order writeToParcel writes: the long id, then the name.
	 */
	private void readFromParcel(Parcel in) {
		seat_id = in.readLong();
		seat_name = in.readString();
	}
	
	/**
	 * Intent extra key under which SeatInfo stores the restored seat.
	 */
	public static final String SEAT = "seat";
	
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(seat_id);
		dest.writeString(seat_name);
	}

	public static final Parcelable.Creator<SeatNew> CREATOR = new Parcelable.Creator<SeatNew>() {
		public SeatNew createFromParcel(Parcel in) {
			return new SeatNew(in);
		}

		public SeatNew[] newArray(int size) {
			return new SeatNew[size];
		}
	};
}
