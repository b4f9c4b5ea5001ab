/*
 * Persists the user's chosen stadium, level, section, row and seat in a private SharedPreferences
 * file, then restores them as Intent extras while the save is less than six hours old.
 * SaveSeatInfo stores each object's id and name along with the save time in milliseconds.
 * LoadSavedSeatInfo checks that time against the current time and rebuilds Level, SectionNew,
 * RowNew and SeatNew objects under their class key constants. Only ids and names survive the round
 * trip, and the stadium id comes back only inside the Level.
 */
package com.valberen.android.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Date;

public class SeatInfo {
	static final String 	SEAT_PREFS_NAME 	= "Appetize-seat-info-prefs";
	// time for a saved seat to expire: 21 600 000 ms = 6 hours
	static final long 		mSavedSeatExpirationInterval 	= 21600000;
	
	public static String SEAT_INFO_STADIUM_ID_KEY 	= "SEAT_INFO_STADIUM_ID_KEY";
	static String SEAT_INFO_LEVEL_ID_KEY 	= "SEAT_INFO_LEVEL_ID_KEY";
	static String SEAT_INFO_LEVEL_NAME_KEY 	= "SEAT_INFO_LEVEL_NAME_KEY";
	static String SEAT_INFO_SECTION_ID_KEY 	= "SEAT_INFO_SECTION_ID_KEY";
	static String SEAT_INFO_SECTION_NAME_KEY= "SEAT_INFO_SECTION_NAME_KEY";
	static String SEAT_INFO_ROW_ID_KEY 		= "SEAT_INFO_ROW_ID_KEY";
	static String SEAT_INFO_ROW_NAME_KEY 	= "SEAT_INFO_ROW_NAME_KEY";
	static String SEAT_INFO_SEAT_ID_KEY 	= "SEAT_INFO_SEAT_ID_KEY";
	static String SEAT_INFO_SEAT_NAME_KEY 	= "SEAT_INFO_SEAT_NAME_KEY";
	static String SEAT_INFO_SAVE_INTERVAL_KEY = "SEAT_INFO_SAVE_INTERVAL_KEY";
	
	/**
	 * All five objects must be non-null. The writes go through one editor and commit() runs
	 * synchronously, returning false if storage could not be written.
	 */
	public static boolean SaveSeatInfo(Stadium stadium, Level level, 
										SectionNew section, RowNew row, SeatNew seat, Context ctx) {
		
		SharedPreferences settings = ctx.getSharedPreferences(SEAT_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(SEAT_INFO_LEVEL_ID_KEY, level.getId());
		editor.putString(SEAT_INFO_LEVEL_NAME_KEY, level.getName());
		editor.putLong(SEAT_INFO_SECTION_ID_KEY, section.getSectionId());
		editor.putString(SEAT_INFO_SECTION_NAME_KEY, section.getSectionName());
		editor.putLong(SEAT_INFO_ROW_ID_KEY, row.getRowId());
		editor.putString(SEAT_INFO_ROW_NAME_KEY, row.getRowName());
		editor.putLong(SEAT_INFO_SEAT_ID_KEY, seat.getSeatId());
		editor.putString(SEAT_INFO_SEAT_NAME_KEY, seat.getSeatName());
		// Stores the current epoch time in milliseconds under SEAT_INFO_SAVE_INTERVAL_KEY;
		// LoadSavedSeatInfo measures the save's age from this value.
		Date date = new Date();
		editor.putLong(SEAT_INFO_SAVE_INTERVAL_KEY, date.getTime());
		editor.putLong(SEAT_INFO_STADIUM_ID_KEY, stadium.getId());
		
		return editor.commit();
	}
	
	/**
	 * Returns null when nothing was saved or the save has expired; otherwise it returns an Intent
	 * with no target that only carries the four extras.
	 */
	public static Intent LoadSavedSeatInfo(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences(SEAT_PREFS_NAME, Context.MODE_PRIVATE);
		Date now = new Date();
		long nowTime = now.getTime();
		// check that seat hasn't expired
		long saveTime = settings.getLong(SEAT_INFO_SAVE_INTERVAL_KEY, 
				mSavedSeatExpirationInterval + 1);
		// The check is a strict less-than. A seat saved at t and loaded at t plus 5 hours
		// (18,000,000 ms) is restored, while at exactly t plus 6 hours the difference equals
		// 21,600,000 and the method returns null.
		if (nowTime - saveTime < mSavedSeatExpirationInterval) {
			Intent intent = new Intent();

			// create new level object:
			Level level = new Level(settings.getLong(SEAT_INFO_LEVEL_ID_KEY, 0), 
										settings.getLong(SEAT_INFO_STADIUM_ID_KEY, 0),
										settings.getString(SEAT_INFO_LEVEL_NAME_KEY, ""),
										0, 0, 1, "", "");
			intent.putExtra(Level.LEVEL, level);

			SectionNew section = new SectionNew(settings.getLong(SEAT_INFO_SECTION_ID_KEY, 0),
												settings.getString(SEAT_INFO_SECTION_NAME_KEY, ""));
			intent.putExtra(SectionNew.SECTION, section);

			RowNew row = new RowNew(settings.getLong(SEAT_INFO_ROW_ID_KEY, 0),
									settings.getString(SEAT_INFO_ROW_NAME_KEY, ""));
			intent.putExtra(RowNew.ROW, row);

			SeatNew seat = new SeatNew(settings.getLong(SEAT_INFO_SEAT_ID_KEY, 0),
										settings.getString(SEAT_INFO_SEAT_NAME_KEY, ""));
			intent.putExtra(SeatNew.SEAT, seat);

			return intent;
		}
		// seat was saved too long ago, returning null
		return null;
	}
}
