/*
 * Holds one section's id and name plus an optional list of RowNew, converting to and from cursor
 * rows, ContentValues and a Parcel. The database side covers only the id and name. Rows travel
 * only inside a Parcel, and each RowNew carries its own seats there. equals and hashCode include
 * the rows list, whose RowNew elements compare by id and name only.
 */
package com.valberen.android.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class SectionNew implements Parcelable {
	private long section_id;
	private String section_name;
	
	private ArrayList<RowNew> rows;

	/**
	 * Leaves the id at 0 and the name and rows null.
	 */
	public SectionNew() {
	}
	
	/**
	 * Fills only the id and name from the current cursor row; rows stays null.
	 */
	public SectionNew(Cursor cursor) {
		section_id = cursor.getLong(cursor.getColumnIndex("section_id"));
		section_name = cursor.getString(cursor.getColumnIndex("section_name"));
	}
	
	public ContentValues getValues() {
		ContentValues values = new ContentValues();
		values.put("section_id", section_id);
		values.put("section_name", section_name);
		return values;
	}
	
	/**
	 * SeatInfo uses this constructor for a saved section, which comes back with null rows.
	 */
	public SectionNew(long section_id, String section_name) {
		super();
		this.section_id = section_id;
		this.section_name = section_name;
	}
	
	/**
	 * Keeps the caller's list itself rather than a copy.
	 */
	public SectionNew(long section_id, String section_name, ArrayList<RowNew> rows) {
		super();
		this.section_id = section_id;
		this.section_name = section_name;
		this.rows = rows;
	}
	
	public SectionNew(Parcel in) {
		readFromParcel(in);
	}

	public long getSectionId() {
		return section_id;
	}

	public void setSectionId(long section_id) {
		this.section_id = section_id;
	}

	public String getSectionName() {
		return section_name;
	}

	public void setSectionName(String section_name) {
		this.section_name = section_name;
	}

	public ArrayList<RowNew> getRows() {
		return rows;
	}

	public void setRows(ArrayList<RowNew> rows) {
		this.rows = rows;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Reads a fresh list from the Parcel, so null rows written out come back as an empty list. The
	 * loader resolves the RowNew classes recorded for each element.
	 */
	@SuppressWarnings("unchecked")
	private void readFromParcel(Parcel in) {
		section_id = in.readLong();
		section_name = in.readString();

		rows = new ArrayList<RowNew>();
		in.readList(rows, RowNew.class.getClassLoader());
	}
	
	/**
	 * Intent extra key under which SeatInfo stores the restored section.
	 */
	public static final String SECTION = "section";
	
	/**
	 * Writes in the order readFromParcel reads: id, name, then rows.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(section_id);
		dest.writeString(section_name);
		dest.writeList(rows);
	}

	public static final Parcelable.Creator<SectionNew> CREATOR = new Parcelable.Creator<SectionNew>() {
		public SectionNew createFromParcel(Parcel in) {
			return new SectionNew(in);
		}

		public SectionNew[] newArray(int size) {
			return new SectionNew[size];
		}
	};

	/**
	 * ArrayList hashing and equality depend on element order, so sections holding the same rows in
	 * a different order get different hashes and are not equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((rows == null) ? 0 : rows.hashCode());
		result = prime * result + (int) (section_id ^ (section_id >>> 32));
		result = prime * result
				+ ((section_name == null) ? 0 : section_name.hashCode());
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
		SectionNew other = (SectionNew) obj;
		if (rows == null) {
			if (other.rows != null)
				return false;
		} else if (!rows.equals(other.rows))
			return false;
		if (section_id != other.section_id)
			return false;
		if (section_name == null) {
			if (other.section_name != null)
				return false;
		} else if (!section_name.equals(other.section_name))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "SectionNew [section_id=" + section_id + ", section_name="
				+ section_name + ", rows=" + rows + "]";
	}

}
