/*
 * Creates and versions the favoriteapp.db SQLite file with two tables: a favorite table holding
 * one row per widget slot, and a widgetID table seeded with a single row. The public column-name
 * constants are shared with the DB controller and the event service, which use them as
 * ContentValues keys and in selection strings. Renaming a constant therefore changes the schema
 * and every query that uses it together.
 */
package com.sec.android.favoriteappwidget;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class FavoriteAppDBHelper extends SQLiteOpenHelper {
	public static final String _ID = "_id";
	public static final String _favorite_id = "favorite_id";
	public static final String _INTENT = "intent";
	public static final String _TITLE = "title";
	public static final String _PACKAGE_NAME = "packagename";
	public static final String _CLASS_NAME = "classname";
	public static final String _POSITION = "position ";
	public static final String _WIDGET_ID = "widget_id";
	public static final String _DESTROYED = "destroyedWidget";

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs instead of
	 * onCreate.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "favoriteapp.db";

	/**
	 * Written into the seeded widgetID row; nothing in this class changes it, so the seed always
	 * stores 0.
	 */
	private long mWidgetID = 0;

	public FavoriteAppDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i("FavoriteAppDBHelper", "onCreate");

		StringBuilder createsql = new StringBuilder();
		createsql.append("CREATE TABLE " + getTableName() + "( ");
		createsql.append(_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ _favorite_id + " INTERGER, " + _INTENT + " TEXT,"
				+ _TITLE + " TEXT, " + _PACKAGE_NAME
				+ " TEXT," + _CLASS_NAME + " TEXT," + _POSITION
				+ "INTERGER, " + _WIDGET_ID + " INTERGER " + ") ");
		db.execSQL(createsql.toString());

		StringBuilder crewID = new StringBuilder();
		crewID.append("CREATE TABLE " + getWidgetIdTableName() + "( ");
		crewID.append(_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + _WIDGET_ID
				+ " INTERGER," + _DESTROYED + " INTERGER ) ");
		db.execSQL(crewID.toString());

		// Seed the widget id table with a single row
		ContentValues values = new ContentValues();
		// The explicit _id of 1 fixes the key of the seeded row instead of leaving it to
		// AUTOINCREMENT.
		values.put(_ID, 1);
		values.put(_WIDGET_ID, mWidgetID);
		values.put(_DESTROYED, 0);
		db.insert(getWidgetIdTableName(), null, values);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Stored favorites and the widgetID row are discarded on a version change, not migrated.
		db.execSQL("DROP TABLE IF EXISTS " + getTableName());
		db.execSQL("DROP TABLE IF EXISTS " + getWidgetIdTableName());
		onCreate(db);
	}

	public static String getTableName() {
		return "favorite";
	}

	public static String getWidgetIdTableName() {
		return "widgetID";
	}
}
