/*
 * Holds one stadium level's record and moves it between a database cursor row, ContentValues, a
 * Parcel and Java value semantics. The record is made of ids, a name, default row and seat counts,
 * a status and two texts. The Cursor constructor and getValues use the same eight column names, so
 * values written by getValues and read back rebuild an equal object. writeToParcel and
 * readFromParcel list the fields in the same order and types, because a Parcel carries no field
 * names. A Level can also be built from a LevelNew, which supplies only an id and a name.
 */
package com.valberen.android.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Ordering uses only the name, while equals and hashCode use all eight fields, so two levels can
 * compare as 0 without being equal.
 */
public class Level implements Comparable<Level>, Parcelable {
	private long id;
	private long stadium_id;
	private String name;
	private int default_rows;
	private int default_seats;
	private int status;
	private String status_description;
	private String welcome_text;
	
	/**
	 * Leaves the ids, counts and status at 0 and the strings null until setters fill them.
	 */
	public Level(){}
	
	/**
	 * Used by CREATOR; the Parcel must be positioned at data written by Level.writeToParcel.
	 */
	public Level(Parcel in) {
		readFromParcel(in);
	}
	
	/**
	 * Only the id and name come from the LevelNew; the numeric fields it lacks get -1 and the
	 * texts stay null.
	 */
	public Level(LevelNew new_level) {
		this.id = 			new_level.getLevelId();
		this.stadium_id = 	-1;
		this.name = 		new_level.getLevelName();
		this.default_rows =	-1;
		this.default_seats =-1;
		this.status =		-1;
		this.status_description = null;
		this.welcome_text = null;
	}
	
	/**
	 * Reads the row the cursor currently points at, so the caller must position it first. The
	 * query must return all eight columns under these names, with the id under "level_id" and the
	 * name under "level_name".
	 */
	public Level(Cursor cursor){
		setId(cursor.getLong(cursor.getColumnIndex("level_id")));
		setStadiumId(cursor.getLong(cursor.getColumnIndex("stadium_id")));
		setName(cursor.getString(cursor.getColumnIndex("level_name")));
		setDefaultRows(cursor.getInt(cursor.getColumnIndex("default_rows")));
		setDefaultSeats(cursor.getInt(cursor.getColumnIndex("default_seats")));
		setStatus(cursor.getInt(cursor.getColumnIndex("status")));
		setStatusDescription(cursor.getString(cursor.getColumnIndex("status_description")));
		setWelcomeText(cursor.getString(cursor.getColumnIndex("welcome_text")));
	}
	
	/**
	 * Uses the same column names the Cursor constructor reads, so the result can be inserted and
	 * later read back into a Level.
	 */
	public ContentValues getValues() {
		ContentValues values = new ContentValues();
		values.put("level_id", 			id);
		values.put("stadium_id", 		stadium_id);
		values.put("level_name", 		name);
		values.put("default_rows", 		default_rows);
		values.put("default_seats", 	default_seats);
		values.put("status", 			status);
		values.put("status_description",status_description);
		values.put("welcome_text", 		welcome_text);
		return values;
	}
	
	public Level(long id, long stadium_id, String name, int default_rows, int default_seats, int status, String status_description, String welcome_text) {
		this.id = id;
		this.stadium_id = stadium_id;
		this.name = name;
		this.default_rows = default_rows;
		this.default_seats = default_seats;
		this.status = status;
		this.status_description = status_description;
		this.welcome_text = welcome_text;
	}
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getStadiumId() {
		return stadium_id;
	}
	public void setStadiumId(long stadium_id) {
		this.stadium_id = stadium_id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getDefaultRows() {
		return default_rows;
	}
	public void setDefaultRows(int default_rows) {
		this.default_rows = default_rows;
	}
	public int getDefaultSeats() {
		return default_seats;
	}
	public void setDefaultSeats(int default_seats) {
		this.default_seats = default_seats;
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
	public String getWelcomeText() {
		return welcome_text;
	}
	public void setWelcomeText(String welcome_text) {
		this.welcome_text = welcome_text;
	}
	
	/**
	 * Intent extra key under which SeatInfo stores a Level; LevelNew.LEVEL holds the same
	 * string.
	 */
	public static final String LEVEL = "level";
	
	@Override
	public String toString() {
		return "Level [default_rows=" + default_rows + ", default_seats="
				+ default_seats + ", id=" + id + ", name=" + name
				+ ", stadium_id=" + stadium_id + ", status=" + status
				+ ", status_description=" + status_description
				+ ", welcome_text=" + welcome_text + "]";
	}

	/**
	 * Uses the standard 31-multiplier hash over the same fields equals compares. Each long is
	 * folded into an int by xoring its high and low 32 bits; for example, id 4294967301 (high word
	 * 1, low word 5) contributes 1 ^ 5 = 4.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + default_rows;
		result = prime * result + default_seats;
		result = prime * result + (int) (id ^ (id >>> 32));
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + (int) (stadium_id ^ (stadium_id >>> 32));
		result = prime * result + status;
		result = prime * result
				+ ((status_description == null) ? 0 : status_description.hashCode());
		result = prime * result
				+ ((welcome_text == null) ? 0 : welcome_text.hashCode());
		return result;
	}

	/**
	 * Requires an exact class match, so an instance of a subclass never equals a Level; a null
	 * string matches only another null.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Level other = (Level) obj;
		if (default_rows != other.default_rows)
			return false;
		if (default_seats != other.default_seats)
			return false;
		if (id != other.id)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (stadium_id != other.stadium_id)
			return false;
		if (status != other.status)
			return false;
		if (status_description == null) {
			if (other.status_description != null)
				return false;
		} else if (!status_description.equals(other.status_description))
			return false;
		if (welcome_text == null) {
			if (other.welcome_text != null)
				return false;
		} else if (!welcome_text.equals(other.welcome_text))
			return false;
		return true;
	}

	/**
	 * Compares the other name against this one, which reverses String order so a sort yields names
	 * in descending order. With this name "A" and the other "B", "B".compareTo("A") is positive,
	 * so "A" sorts after "B". A null argument returns 1 and sorts first.
	 */
	public int compareTo(Level another) {
		if (another == null) return 1;
		return another.name.compareTo(name);
	}

	/**
	 * Lets Android rebuild Levels from Parcels, for example from the Intent extra that SeatInfo
	 * fills.
	 */
	public static final Parcelable.Creator<Level> CREATOR = 
		new Parcelable.Creator<Level>() {
			public Level createFromParcel(Parcel in) {
				return new Level(in);
			}

			public Level[] newArray(int size) {
				return new Level[size];
			}
		};

	public int describeContents() {
		return 0;
	}

	/**
	 * readFromParcel reads the fields back in this order, so any new field must go in at the same
	 * position in both methods.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeLong(stadium_id);
		dest.writeString(name);
		dest.writeInt(default_rows);
		dest.writeInt(default_seats);
		dest.writeInt(status);
		dest.writeString(status_description);
		dest.writeString(welcome_text);
	}
	
	private void readFromParcel(Parcel in) {
		id = 					in.readLong();
		stadium_id = 			in.readLong();
		name = 					in.readString();
		default_rows = 			in.readInt();
		default_seats = 		in.readInt();
		status = 				in.readInt();
		status_description = 	in.readString();
		welcome_text = 			in.readString();
	}
}
