/*
 * Holds the widget's shared state. Static flags live for the process and coordinate event
 * handling, while per-widget values are persisted in private SharedPreferences. Each getter and
 * setter opens its preferences file by name and builds the key from a fixed prefix plus the widget
 * id, so widget 7's edit flag is stored under "flag_edit7".
 */
package com.sec.android.favoriteappwidget;

import android.content.Context;
import android.content.SharedPreferences;

public class FavoriteSettingManager {
	/**
	 * Set when an event is accepted and cleared by a delayed message or by the lockout task; while
	 * it is true, further events start the lockout instead of being handled.
	 */
	public static boolean EditmodeCheck = false;
	/**
	 * True while the lockout task runs; every event handler returns at once while it is set.
	 */
	public static boolean EndProgress = false;
	public static boolean EndPosition = false;
	public static boolean PROVIDER_RELOAD = false;
	
	public static boolean getEditFlag(Context context, int appWidgetId, boolean defaultValue) {
		SharedPreferences saveSetting = context.getSharedPreferences("widget_id", Context.MODE_PRIVATE);
		return saveSetting.getBoolean("flag_edit" + appWidgetId, defaultValue);
	}
	
	public static void setEditFlag(Context context, int appWidgetId, boolean flag) {
		SharedPreferences saveSetting = context.getSharedPreferences("widget_id", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = saveSetting.edit();
		// commit writes to disk before returning, so the flag survives the process ending straight
		// afterwards.
		editor.putBoolean("flag_edit" + appWidgetId, flag).commit();
	}

	public static boolean getMoveEditFlag(Context context, int appWidgetId, boolean defaultValue) {
		SharedPreferences saveSetting = context.getSharedPreferences("widget_move_id", Context.MODE_PRIVATE);
		return saveSetting.getBoolean("flag_move" + appWidgetId, defaultValue);
	}
	
	public static void setMoveEditFlag(Context context, int appWidgetId, boolean flag) {
		SharedPreferences saveSetting = context.getSharedPreferences("widget_move_id", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = saveSetting.edit();
		editor.putBoolean("flag_move" + appWidgetId, flag).commit();
	}
	
	
	/**
	 * Uses the same flag_move key prefix as the move flag but lives in a separate file, so the two
	 * values never collide. Handlers store a slot index here, or 99 once a move ends.
	 */
	public static int getSaveFistIcon(Context context, int appWidgetId, int defaultValue) {
		SharedPreferences saveSetting = context.getSharedPreferences("widget_position_id", Context.MODE_PRIVATE);
		return saveSetting.getInt("flag_move" + appWidgetId, defaultValue);
	}
	public static void setSaveFistIcon(Context context, int appWidgetId, int flag) {
		SharedPreferences saveSetting = context.getSharedPreferences("widget_position_id", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = saveSetting.edit();
		editor.putInt("flag_move" + appWidgetId, flag).commit();
	}
}
