/*
 * Lets the user fill one slot of a widget instance with an app. The slot's position and widget id
 * come from the launch extras. It opens the system activity picker over launcher entries, and on a
 * pick writes the chosen package and class into that slot's row. It then shows a toast, starts
 * FavoriteWidgetService if it isn't running, refreshes that instance's grid and finishes. A
 * cancelled pick just finishes.
 */
package com.sec.android.favoriteappwidget;

import android.app.Activity;
import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

public class PickActivity extends Activity {

	int AppWidgetID = AppWidgetManager.INVALID_APPWIDGET_ID;
	private Context mContext;
	int position = 0;
	String packagename = "Unknown";
	String classname = "Unknown";
	private FavoriteAppDBControll mDbControll;
	String selection;
	private StringBuilder mStringBuilder = new StringBuilder();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        this.mContext = getBaseContext();
        position = intent.getExtras().getInt("position");
        AppWidgetID = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
        selection = stringbuild(AppWidgetID, position);
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		String select_title = mContext.getString(R.string.select_title);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// ACTION_PICK_ACTIVITY lists the activities matching mainIntent (MAIN plus LAUNCHER) and
		// returns the chosen one's intent as the result.
		Intent pick = new Intent(Intent.ACTION_PICK_ACTIVITY);
		pick.putExtra(Intent.EXTRA_TITLE, select_title);
		pick.putExtra(Intent.EXTRA_INTENT, mainIntent);
		pick.putExtra("position", position);
		pick.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 1 is the only case onActivityResult handles.
        startActivityForResult(pick, 1);

	}
	/* Create String to Query in Local DB */
	String stringbuild(int id, int position) {
		mStringBuilder.setLength(0);
		mStringBuilder.append("widget_id");
		mStringBuilder.append(" = '");
		mStringBuilder.append(id);
		mStringBuilder.append("' AND ");
		mStringBuilder.append("position");
		mStringBuilder.append(" = '");
		mStringBuilder.append(position);
		mStringBuilder.append("'");

		return mStringBuilder.toString();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String resolve = null;
		String componentName = null;
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:

				if (data.getComponent() != null) {
					ResolveInfo selectInfo = getBaseContext()
							.getPackageManager().resolveActivity(data,
									0);
					// If the picked intent no longer resolves, both names stay null and the slot
					// is written as empty.
					if (selectInfo != null) {
						resolve = selectInfo.activityInfo.packageName;
						componentName = selectInfo.activityInfo.name;
					}

					AppWidgetManager appWidgetManager = AppWidgetManager
							.getInstance(mContext);
					ContentValues values = new ContentValues();
					values.put("packagename", resolve);
					values.put("classname", componentName);
					values.put(FavoriteAppDBHelper._POSITION, position);
					values.put("widget_id",
							AppWidgetID);
				

					mDbControll = new FavoriteAppDBControll(mContext);
					
					Log.d("TEST1", "PickActivity.onActivityResult :" + position);
					// Updates the existing row for this widget and slot.
					mDbControll.update(values,stringbuild(AppWidgetID, position));
					mDbControll.close();

                    /*toast message*/
                    Toast.makeText(getBaseContext(), getBaseContext().getString(R.string.shortcut_added), Toast.LENGTH_LONG).show();

					// A service missing from the running-services list is started with the widget
					// id in its extras.
					if (!isFavoriteWidgetServiceRunning()) {
						Log.d("FavoriteAppWidget", "StartService!");
						Intent serviceIntent = new Intent(PickActivity.this,FavoriteWidgetService.class);
						Bundle dataSet = new Bundle();
						dataSet.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
								AppWidgetID);
						serviceIntent.putExtras(dataSet);
						serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startService(serviceIntent);
					}
					// Refreshes only this instance's grid so it shows the new app before the
					// activity finishes.
					appWidgetManager.notifyAppWidgetViewDataChanged(AppWidgetID, R.id.gridview);
					finish();
				}
				break;
			}
		} else
			finish();

	}

	/**
	 * Checks every running service (limit Integer.MAX_VALUE) and reports true on the first whose
	 * class name is FavoriteWidgetService.
	 */
	private boolean isFavoriteWidgetServiceRunning() {
		ActivityManager manager = (ActivityManager) this
				.getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (FavoriteWidgetService.class.getName().equals(
					service.service.getClassName()))
				return true;
		}
		return false;
	}

	/**
	 * A configuration change while the picker is open still refreshes this instance's grid.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AppWidgetManager mWidgetManager = AppWidgetManager
				.getInstance(mContext);
		mWidgetManager.notifyAppWidgetViewDataChanged(AppWidgetID,
				R.id.gridview);
	}

}
