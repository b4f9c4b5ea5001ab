/*
 * Owns the app's local SQLite database as a single shared helper. It creates seven tables (items,
 * add-on items, orders, section, row, seat, level) and four lookup indexes. A writable connection
 * is cached in a static field and reopened after it is closed. close() releases both the helper
 * and that cached connection. Any change of DATABASE_VERSION drops every table and rebuilds the
 * schema, so all stored rows are lost.
 */
package com.valberen.android.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    
	/**
	 * The one shared helper. It keeps the Context passed on its first creation; later calls ignore
	 * their argument.
	 */
	private static DatabaseHelper mInstance = null;
	private static SQLiteDatabase myWritableDb = null;
	
	/**
	 * Raising this number makes SQLiteOpenHelper run onUpgrade on the next open, which wipes and
	 * rebuilds every table.
	 */
	private static final int DATABASE_VERSION = 18;
	public static final String DATABASE_NAME = "data";
	public static final String TABLE_ITEMS = "items";
	public static final String TABLE_ADD_ITEMS = "additems";
	public static final String TABLE_ORDERS = "orders";
	public static final String TABLE_SECTION = "section";
	public static final String TABLE_ROW = "row";
	public static final String TABLE_SEAT = "seat";
	public static final String TABLE_LEVEL = "level";
        
	public static final String KEY_ID = "_id";
	public static final String FND_KEY_ID = "fnd_key_id";
	/**
	 * The leading spaces let these be appended straight after a column name in an ORDER BY clause.
	 */
	public static final String ASCENDING = " ASC";
	public static final String DESCENDING = " DESC";
	/**
	 * Stands in for "no value" in integer columns.
	 */
	public static final int EMPTY_INT = -1;
	public static final String TYPE_TEXT = " text";
	public static final String TYPE_INT = " integer";
	public static final String NOT_NULL = " not null";
	public static final String UNIQUE = " unique";
	public static final String CREATE_INDEX = "CREATE INDEX ";
	public static final String CREATE_TABLE = "create table ";
	public static final String DROP_TABLE = "DROP TABLE IF EXISTS ";
	/**
	 * Opens each table's column list with an autoincrement _id key, so each DB_CREATE string adds
	 * only its own columns and the closing parenthesis.
	 */
	public static final String PRIMARY_KEY = " (_id integer primary key autoincrement, " ;
        
	private static final String DB_CREATE_ITEMS =
			CREATE_TABLE + TABLE_ITEMS + PRIMARY_KEY +
			"id" + TYPE_INT + ", " +
			"counter_id" + TYPE_INT + ", " +
			"add_item_id" + TYPE_INT + ", " +
			"name" + TYPE_TEXT + ", " +
			"image" + TYPE_TEXT + ", " +
			"description" + TYPE_TEXT + ", " +
			"show_desc" + TYPE_INT + ", " +
			"cost" + TYPE_TEXT + ", " +
			"serving_time" + TYPE_TEXT + ", " +
			"type" + TYPE_TEXT + ", " +
			"is_alcohol" + TYPE_INT + ", " +
			"status" + TYPE_INT + ", " +
			"status_description" + TYPE_TEXT + ", " +
			"added_on" +  TYPE_TEXT + ", " +
			"show_in_browse" + TYPE_INT + ", " +
			"image_url" + TYPE_TEXT + ", " +
			"additional_item_count" + TYPE_INT  + ", " +
			"quantity" + TYPE_INT  + ", " +	
			"total" + TYPE_INT + ", " +
			"add_items" + TYPE_INT + ", " +
			"need_icon" + TYPE_INT + ", " +
			"mixer_icon_url" + TYPE_TEXT + ", " +
			"group_id" + TYPE_INT +
			 ");";

	private static final String DB_CREATE_ADD_ITEMS =
			CREATE_TABLE + TABLE_ADD_ITEMS + PRIMARY_KEY +
			"id" + TYPE_INT + ", " +
			"fnd_id" + TYPE_INT + ", " +
			"fnd_key_id" + TYPE_INT + ", " +
			"name" + TYPE_TEXT + ", " +
			"image" + TYPE_TEXT + ", " +
			"need_icon" + TYPE_INT + ", " +
			"cost" + TYPE_TEXT + ", " +
			"status" + TYPE_INT + ", " +
			"status_description" + TYPE_TEXT + ", " +
			"image_url" + TYPE_TEXT + ");";
	
	/**
	 * Money values such as fee, tip and total are stored as text, while date is an integer column.
	 */
	private static final String DB_CREATE_ORDERS =
			CREATE_TABLE + TABLE_ORDERS + PRIMARY_KEY +
			"order_id" + TYPE_TEXT + ", " +
			"stadium" + TYPE_TEXT + ", " +
			"date" + TYPE_INT + ", " +
			"seat" + TYPE_TEXT + ", " +
			"fee" + TYPE_TEXT + ", " +
			"tip" + TYPE_TEXT + ", " +
			"total" + TYPE_TEXT + ", " + 
			"wait" + TYPE_TEXT + ", "+
			"tip_percentage" + TYPE_TEXT + ", " +
			"convince_fee" + TYPE_TEXT + ", " +
			"fee_in_percent" + TYPE_INT + ", " +
			"cart" +  TYPE_TEXT + ");";
	
	private static final String DB_CREATE_LEVEL =
			CREATE_TABLE + TABLE_LEVEL + PRIMARY_KEY +
			"level_id" + TYPE_TEXT + ", " +
			"stadium_id" + TYPE_TEXT + ", " +
			"level_name" + TYPE_TEXT + ", " +
			"default_rows" + TYPE_INT + ", " +
			"default_seats" + TYPE_INT + ", " +
			"status" + TYPE_INT + ", " +
			"status_description" + TYPE_TEXT + ", " +
			"welcome_text" + TYPE_TEXT + ");";
	
	private static final String DB_CREATE_SECTION =
			CREATE_TABLE + TABLE_SECTION + PRIMARY_KEY +
			"section_id" + TYPE_TEXT + ", " +
			"section_name" + TYPE_TEXT + ");";

	private static final String DB_CREATE_ROW =
			CREATE_TABLE + TABLE_ROW + PRIMARY_KEY +
			"row_id" + TYPE_TEXT + ", " +
			"row_name" + TYPE_TEXT + ");";

	private static final String DB_CREATE_SEAT =
			CREATE_TABLE + TABLE_SEAT + PRIMARY_KEY +
			"seat_id" + TYPE_TEXT + ", " +
			"seat_name" + TYPE_TEXT + ");";

	private DatabaseHelper(Context context) {
		super (context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * Builds the helper on the first call only; every later call returns the same instance.
	 */
	public static DatabaseHelper getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new DatabaseHelper(context);
		}
		
		return mInstance;
	}

	/**
	 * Reuses the cached connection while it is open, and asks SQLiteOpenHelper for a new one after
	 * it has been closed.
	 */
	public SQLiteDatabase getMyWritableDatabase() {
		if (myWritableDb == null || myWritableDb.isOpen() == false) {
			myWritableDb = this.getWritableDatabase();
		}
		return myWritableDb;
	}
	
	@Override
	public void close() {
		super.close();
		if (myWritableDb != null) {
			myWritableDb.close();
			myWritableDb = null;
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DB_CREATE_ITEMS);
		db.execSQL(DB_CREATE_ADD_ITEMS);
		db.execSQL(DB_CREATE_ORDERS);
		db.execSQL(DB_CREATE_SECTION);
		db.execSQL(DB_CREATE_ROW);
		db.execSQL(DB_CREATE_SEAT);
		db.execSQL(DB_CREATE_LEVEL);

		// These indexes cover lookups of items by id and counter_id, and of add-on items by fnd_id
		// and fnd_key_id.
		db.execSQL(CREATE_INDEX +"indexId" + " ON " + "items" + "(" + "id" + ");");
		db.execSQL(CREATE_INDEX +"indexCounterId" + " ON " + "items" + "(" + "counter_id" + ");");
		db.execSQL(CREATE_INDEX +"indexFndId" + " ON " + "additems" + "(" + "fnd_id" + ");");
		db.execSQL(CREATE_INDEX +"indexFndKeyId" + " ON " + "additems" + "(" + FND_KEY_ID + ");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL(DROP_TABLE + TABLE_ITEMS);
		db.execSQL(DROP_TABLE + TABLE_ADD_ITEMS);
		db.execSQL(DROP_TABLE + TABLE_ORDERS);

		// The older tables are dropped without a check. These four are checked first through
		// isTableExist, which queries sqlite_master.
		if (isTableExist(db, TABLE_SECTION)) {
			db.execSQL(DROP_TABLE + TABLE_SECTION);
		}

		if (isTableExist(db, TABLE_ROW)) {
			db.execSQL(DROP_TABLE + TABLE_ROW);
		}

		if (isTableExist(db, TABLE_SEAT)) {
			db.execSQL(DROP_TABLE + TABLE_SEAT);
		}

		if (isTableExist(db, TABLE_LEVEL)) {
			db.execSQL(DROP_TABLE + TABLE_LEVEL);
		}

		onCreate(db);
	}
	
	/**
	 * Returns true when sqlite_master has at least one row whose tbl_name matches. The cursor is
	 * closed on both paths.
	 */
	private boolean isTableExist(SQLiteDatabase db, String table_name) {
		Cursor c = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + table_name + "'", null);

		if(c != null) {
			if(c.getCount() > 0) {
				c.close();
		        return true;
		    }
			c.close();
		}
		
		return false;
	}

}
