/*
 * Wraps one writable SQLite database, taken from the DatabaseHelper singleton at construction,
 * with table-generic insert, update, delete and query helpers plus cart queries on the "items"
 * table. Rows carry a group_id: -1 marks a standalone row, and any other value ties rows into a
 * group that is counted and deleted as one unit. deleteItem first resolves a foreign key to _id
 * and then goes through delete, so grouping applies there too. Cursors returned to callers stay
 * open for them to close.
 */
package com.valberen.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class DbAdapter {

	@SuppressWarnings("unused")
	private static final String TAG = "DbAdapter";
	
	private Context mContext;
	private SQLiteDatabase mDatabase;
	
	public DbAdapter(Context ctx) {
		mContext = ctx;
		// The database is opened once here and reused by every method; this class never closes it.
		mDatabase = DatabaseHelper.getInstance(mContext).getMyWritableDatabase();
	}

	public long create(String table, ContentValues vals) {
		// Returns the new row id, or -1 when the insert fails.
		return mDatabase.insert(table, null, vals);
	}
	
	public boolean update(String table, long id, ContentValues vals) {
		// True only when at least one row matched the _id.
		return mDatabase.update(table, vals, "_id=?", new String[] {String.valueOf(id)}) > 0;
	}
	
	public boolean delete(String table, long id) {
		Cursor c1 = null;
		Cursor c2 = null;

		int cnt = 0;
		// The whole row is fetched so its group_id column, if the table has one, can be inspected.
		c1 = mDatabase.rawQuery("select * from "
				+table+ " where _id="+id, null);
		// grouped rows (group_id != -1) are removed together with the rest of their group; a table
		// without a group_id column (additems) has only single rows
		if (c1.moveToFirst() && c1.getColumnIndex("group_id") != -1 && c1.getInt(c1.getColumnIndex("group_id"))!=-1) {
			c2 = mDatabase.rawQuery("select _id from "+table+" where group_id="+ c1.getString(c1.getColumnIndex("group_id")), null);
			c1.close();
			// Every member of the group, the requested row included, is deleted one by one by _id.
			for (int i=0; i<c2.getCount(); i++) {
				if (c2.moveToPosition(i)){
					mDatabase.delete(table, "_id=?", new String[] {String.valueOf(c2.getString(c2.getColumnIndex("_id")))});
					cnt+=1;
				}
			}
			c2.close();
			// True only when more than one row was removed: a group of three rows gives cnt 3 and
			// true, while a group holding one row gives cnt 1 and false.
			if (cnt>1){
				return true;
			}else {
				return false;
			}

		} else {
			c1.close();
			// Ungrouped or missing rows fall through to a plain delete by _id; an unknown id
			// removes nothing and returns false.
			return mDatabase.delete(table, "_id=?", new String[] {String.valueOf(id)}) > 0;
		
		}
		
	}
	
	public boolean deleteAll(String table) {
		return mDatabase.delete(table, null, null) > 0;
	}
	
	public boolean deleteAll(String table, String key, String[] vals) {
		// key becomes the column name with a single placeholder, so vals must hold exactly one
		// value.
		return mDatabase.delete(table, key + "=?", vals) > 0;
	}
	
	public Cursor getAll(String table, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return mDatabase.query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}
	
	public Cursor getAll(String table) {
		return getAll(table, null, null, null, null);
	}
	
	public Cursor get(String table, long id, String[] projection, String key) throws SQLException {
		// key picks which column is compared with id, so rows can be looked up by a column other
		// than _id.
		return mDatabase.query(table, projection, key + "=?", new String[] {String.valueOf(id)}, null, null, null, null);
	}

	public Cursor getAddItemMixerAlcohol(String table, long id1,long id2, String[] projection, String key) throws SQLException {
		return mDatabase.query(table, projection, key + "=? OR " + key + "=?", new String[] { String.valueOf(id1), String.valueOf(id2)}, null, null, null, null);
	}
	
	public Cursor get(String table, long id) throws SQLException {
		return get(table, id, null, "_id");
	}
	
	public Cursor getCartGroupBy(long counter_id) {
		Cursor c1;
		Cursor c2;
		
		// Lists standalone rows for the counter, one per add_item_id, with an extra column
		// counting the rows that share that add_item_id.
		c1 = mDatabase.rawQuery("SELECT *, (SELECT COUNT(*) FROM items as i1 WHERE i1.add_item_id=items.add_item_id AND i1.counter_id=items.counter_id) FROM items WHERE counter_id = "+counter_id+" AND group_id == -1 GROUP BY add_item_id", null);
		// Lists one row per group; its extra column counts the counter's rows whose add_item_id is
		// 100000.
		c2 = mDatabase.rawQuery("SELECT *, (SELECT COUNT(*) FROM items as i1 WHERE i1.add_item_id=100000 AND i1.counter_id=items.counter_id) FROM items WHERE counter_id = "+counter_id+" AND group_id != -1 GROUP BY group_id", null);
		Cursor[] c = {c1,c2};
		// Yields c1's rows followed by c2's.
		return new MergeCursor(c);
	}
	
	public boolean deleteItem(String table, long fnd_id) {
		// additems rows are found by fnd_id, every other table by id.
		String key = ("additems".equals(table)) ? "fnd_id" : "id";
		try {
			Cursor c = get(table, fnd_id, new String[] {"_id"}, key);
			if (c == null) return false;
			
			// With no match, moveToFirst fails and getLong throws a cursor index exception, which
			// the catch turns into false.
			c.moveToFirst();
			long id = c.getLong(c.getColumnIndex("_id"));
			c.close();
		
			return delete(table, id);							
		} catch (IndexOutOfBoundsException e) {
			return false;
		}				
	}
	
	public int getTotalCount(long counterId) {
		
		int totalCount = 0;
		Cursor item = mDatabase.query("items", new String[] {"_id","id"}, "counter_id=? AND group_id = -1", new String[] {String.valueOf(counterId)}, null,null,null);
		// Grouping by group_id counts each group once: two standalone rows plus one group of three
		// rows gives 2 + 1 = 3.
		Cursor gitem = mDatabase.query("items", new String[] {"_id","id"}, "counter_id=? AND group_id != -1", new String[] {String.valueOf(counterId)}, "group_id",null,null);
		
		totalCount = item.getCount() + gitem.getCount();
		item.close();
		gitem.close();
		return totalCount;
	}
	
	public int getAlcoholicCount(long counterId) {
		
		int totalCount = 0;
		// Grouped rows count individually here, unlike in getTotalCount.
		Cursor c = getAll("items", new String[] {"_id","id"}, "counter_id=? AND is_alcohol=1", new String[] {String.valueOf(counterId)}, null);
		if (c != null) {totalCount = c.getCount();c.close();}

		return totalCount;
	}
	
	
	
	public boolean deleteFromAddItems(String table, long id) {
		// Deletes only this _id, bypassing the group handling in delete.
		return mDatabase.delete(table, "_id=?", new String[] {String.valueOf(id)}) > 0;
	}
	
	public Cursor getBuildDrinkList(int group_id) {
		return mDatabase.rawQuery("select * from "
				+ "items where group_id=" + group_id, null);
	}
	public Cursor getGroupId(long id) {
		return mDatabase.rawQuery("select group_id from " + "items where _id=" + id, null);
	}
	
	public Cursor getAlcoholItemFromGroupedDrink(long group_id) {
		// Returns the rows of one group whose is_alcohol is above zero.
		return mDatabase.rawQuery("select * from items where (is_alcohol>0 and group_id="+group_id+")", null);
	}
	
}
