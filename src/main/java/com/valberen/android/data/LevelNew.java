/*
 * Holds a level's id and name plus an optional list of SectionNew children, and converts it to and
 * from a cursor row, ContentValues and a Parcel. Only the id and name reach the database side. The
 * section list travels only through the Parcel, where each element is written as a Parcelable
 * value. equals and hashCode include the sections, so two levels with the same id and name but
 * different section lists are not equal.
 */
package com.valberen.android.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class LevelNew implements Parcelable {
	private long level_id;
	private String level_name;
	
	private ArrayList<SectionNew> sections;

	/**
	 * Fills only the id and name from the current cursor row; sections stays null until
	 * setSections is called.
	 */
	public LevelNew(Cursor cursor) {
		level_id = cursor.getLong(cursor.getColumnIndex("level_id"));
		level_name = cursor.getString(cursor.getColumnIndex("level_name"));
	}
	
	/**
	 * The section list is not part of the stored values, so it has to be saved through
	 * SectionNew.getValues separately.
	 */
	public ContentValues getValues() {
		ContentValues values = new ContentValues();
		values.put("level_id", level_id);
		values.put("level_name", level_name);
		return values;
	}
	
	public LevelNew(long level_id, String level_name) {
		super();
		this.level_id = level_id;
		this.level_name = level_name;
	}
	
	/**
	 * Keeps the caller's list itself, so later changes to that list show up in this object.
	 */
	public LevelNew(long level_id, String level_name, ArrayList<SectionNew> sections) {
		super();
		this.level_id = level_id;
		this.level_name = level_name;
		this.sections = sections;
	}
	
	public LevelNew(Parcel in) {
		readFromParcel(in);
	}

	public long getLevelId() {
		return level_id;
	}

	public void setLevelId(long level_id) {
		this.level_id = level_id;
	}

	public String getLevelName() {
		return level_name;
	}

	public void setLevelName(String level_name) {
		this.level_name = level_name;
	}

	public ArrayList<SectionNew> getSections() {
		return sections;
	}

	public void setSections(ArrayList<SectionNew> sections) {
		this.sections = sections;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Reads a fresh list from the Parcel, so a level written with null sections comes back with an
	 * empty list. The class loader is used to find the classes of the list elements recorded in
	 * the Parcel.
	 */
	@SuppressWarnings("unchecked")
	private void readFromParcel(Parcel in) {
		level_id = in.readLong();
		level_name = in.readString();

		sections = new ArrayList<SectionNew>();
		in.readList(sections, RowNew.class.getClassLoader());
	}
	
	/**
	 * Holds the same string as Level.LEVEL, so extras put under either constant share one Intent
	 * key.
	 */
	public static final String LEVEL = "level";
	
	/**
	 * Writes in the order readFromParcel reads: id, name, then the list.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(level_id);
		dest.writeString(level_name);
		dest.writeList(sections);
	}

	public static final Parcelable.Creator<LevelNew> CREATOR = new Parcelable.Creator<LevelNew>() {
		public LevelNew createFromParcel(Parcel in) {
			return new LevelNew(in);
		}

		public LevelNew[] newArray(int size) {
			return new LevelNew[size];
		}
	};

	/**
	 * The sections term combines each SectionNew's hash, which in turn includes its rows, so the
	 * hash changes whenever anything in that tree changes.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((sections == null) ? 0 : sections.hashCode());
		result = prime * result + (int) (level_id ^ (level_id >>> 32));
		result = prime * result
				+ ((level_name == null) ? 0 : level_name.hashCode());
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
		LevelNew other = (LevelNew) obj;
		if (sections == null) {
			if (other.sections != null)
				return false;
		} else if (!sections.equals(other.sections))
			return false;
		if (level_id != other.level_id)
			return false;
		if (level_name == null) {
			if (other.level_name != null)
				return false;
		} else if (!level_name.equals(other.level_name))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "SectionNew [section_id=" + level_id + ", section_name="
				+ level_name + ", rows=" + sections + "]";
	}

}
