/*
 * Holds one row's id and name plus an optional list of SeatNew, with cursor, ContentValues and
 * Parcel conversions like those of the other seat-map classes. The seat list travels only through
 * a Parcel. Unlike SectionNew and LevelNew, equals and hashCode here look only at the id and name,
 * so rows that differ only in their seats count as equal.
 */
package com.valberen.android.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class RowNew implements Parcelable {
	private long row_id;
	private String row_name;
	private ArrayList<SeatNew> seats;
	
	/**
	 * Leaves the id at 0 and the name and seats null.
	 */
	public RowNew() {
	}
	
	/**
	 * Reads only the id and name from the current cursor row, which the caller must position;
	 * seats stays null.
	 */
	public RowNew(Cursor cursor) {
		row_id = cursor.getLong(cursor.getColumnIndex("row_id"));
		row_name = cursor.getString(cursor.getColumnIndex("row_name"));
	}
	
	public ContentValues getValues() {
		ContentValues values = new ContentValues();
		values.put("row_id", row_id);
		values.put("row_name", row_name);
		return values;
	}
	
	/**
	 * SeatInfo uses this constructor to rebuild a saved row without its seats.
	 */
	public RowNew(long id, String name) {
		super();
		this.row_id = id;
		this.row_name = name;
	}

	public RowNew(Parcel in) {
		readFromParcel(in);
	}
	
	public long getRowId() {
		return row_id;
	}

	public void setRowId(long row_id) {
		this.row_id = row_id;
	}

	public String getRowName() {
		return row_name;
	}

	public void setRowName(String row_name) {
		this.row_name = row_name;
	}
	
	public ArrayList<SeatNew> getSeats() {
		return seats;
	}

	public void setSeats(ArrayList<SeatNew> seats) {
		this.seats = seats;
	}

	public static final String ROW = "row";
	
	/**
	 * Seats are left out here, matching equals, so a row's hash stays the same while its seat list
	 * changes.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (row_id ^ (row_id >>> 32));
		result = prime * result
				+ ((row_name == null) ? 0 : row_name.hashCode());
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
		RowNew other = (RowNew) obj;
		if (row_id != other.row_id)
			return false;
		if (row_name == null) {
			if (other.row_name != null)
				return false;
		} else if (!row_name.equals(other.row_name))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "SeatNew [row_id=" + row_id
				+ ", row_name=" + row_name + "]";
	}
	
	public int describeContents() {
		return 0;
	}

	/**
	 * Reads a fresh list from the Parcel, so null seats written out arrive as an empty list.
	 * SeatNew's loader is used to resolve the element classes.
	 */
	@SuppressWarnings("unchecked")
	private void readFromParcel(Parcel in) {
		row_id = in.readLong();
		row_name = in.readString();
		
		seats = new ArrayList<SeatNew>();
		in.readList(seats, SeatNew.class.getClassLoader());
	}
	
	/**
	 * Writes in the order readFromParcel expects: id, name, then seats.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(row_id);
		dest.writeString(row_name);
		dest.writeList(seats);
	}

	public static final Parcelable.Creator<RowNew> CREATOR = new Parcelable.Creator<RowNew>() {
		public RowNew createFromParcel(Parcel in) {
			return new RowNew(in);
		}

		public RowNew[] newArray(int size) {
			return new RowNew[size];
		}
	};
}
