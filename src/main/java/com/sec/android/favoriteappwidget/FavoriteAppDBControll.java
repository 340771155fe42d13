/*
 * Wraps a writable connection to the favorite table, opened when the object is built and held
 * until close is called; each instance opens its own. Insert, update and delete pass the caller's
 * selection to SQLite unchanged with no bound arguments, so callers write values into the string,
 * as in "widget_id = 5", and a null selection matches every row.
 */
package com.sec.android.favoriteappwidget;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class FavoriteAppDBControll {
	private FavoriteAppDBHelper mHelper;
	private SQLiteDatabase mDb;
	StringBuilder mStringBuilder = new StringBuilder();

	public FavoriteAppDBControll(Context context) {
		mHelper = new FavoriteAppDBHelper(context);
		mDb = mHelper.getWritableDatabase();
	}

	public long insert(ContentValues values) {
		return mDb.insert(FavoriteAppDBHelper.getTableName(), null, values);
	}

	public int update(ContentValues values, String selection) {
		return mDb.update(FavoriteAppDBHelper.getTableName(), values,
				selection, null);
	}

	public int delete(String selection) {
		return mDb.delete(FavoriteAppDBHelper.getTableName(), selection, null);
	}

	public Cursor idQuery(String selection) {
		String[] columns = new String[] { FavoriteAppDBHelper._ID,
				FavoriteAppDBHelper._PACKAGE_NAME,
				FavoriteAppDBHelper._CLASS_NAME,
				FavoriteAppDBHelper._POSITION, FavoriteAppDBHelper._WIDGET_ID };
		// Ascending _id keeps rows in insertion order, and callers depend on this when they move
		// the cursor to a grid position.
		String sortOrder = FavoriteAppDBHelper._ID + " ASC";
		return mDb.query(FavoriteAppDBHelper.getTableName(), columns,
				selection, null, null, null, sortOrder);
	}

	public void close() {
		mHelper.close();
		mDb.close();
	}
}
