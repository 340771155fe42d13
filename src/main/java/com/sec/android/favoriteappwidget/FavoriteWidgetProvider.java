/*
 * Receives every broadcast for the favorite-apps widget and routes it by whether it carries a
 * widget id. Clicks with an id are handed to FavoriteEventProcessService. Package removal or
 * change blanks stored slots whose app is gone or disabled. Rotation, home-resume and option
 * updates queue one delayed grid reload. onUpdate builds each instance's RemoteViews, binding the
 * grid to FavoriteWidgetService and routing clicks back here.
 * FavoriteSettingManager.PROVIDER_RELOAD is shared as a gate: it is set when a reload is queued
 * and cleared only by reloadHandler, so at most one reload is pending.
 */
package com.sec.android.favoriteappwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RemoteViews;

public class FavoriteWidgetProvider extends AppWidgetProvider {

	/**
	 * Last orientation seen. onReceive compares it with the current configuration to detect
	 * rotation; the com.android.onUpdate branch and reloadHandler overwrite it.
	 */
	public static int orientation = Configuration.ORIENTATION_PORTRAIT;
	private Context mContext;
	private FavoriteAppDBControll mDbControll;
	/**
	 * Reused by stringbuild, which clears it to length zero first, so each returned string holds
	 * only that call's selection.
	 */
	private StringBuilder mStringBuilder = new StringBuilder();
	public static String APPWIDGET_UPDATE = AppWidgetManager.ACTION_APPWIDGET_UPDATE;

	@Override
	public void onEnabled(Context context) {
	}

	static int cnt = 0;

	/**
	 * Branch order matters: any intent carrying EXTRA_APPWIDGET_ID takes the first branch whatever
	 * its action. A grid or edit click from updateAppWidget carries the id, so it never reaches
	 * the package or orientation branches.
	 */
	public void onReceive(Context context, Intent intent) {
		Intent serviceIntent;
		mContext = context;
        // -1 marks a broadcast not tied to one instance, and every later branch tests for it.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        int position = intent.getIntExtra("position", -1);
        String actionMode = intent.getStringExtra("ACTION_MODE");
		
		if (appWidgetId != -1) {
			serviceIntent = new Intent(mContext, FavoriteEventProcessService.class);
			serviceIntent.putExtra("position", position);
			serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			serviceIntent.putExtra("ACTION_MODE", actionMode);
			// The edit button's intent sets ACTION_MODE to "EDIT". Grid item clicks send no mode,
			// so the service receives null, plus any position merged into the template.
			mContext.startService(serviceIntent);
			// Option-update broadcasts also carry an id, so a resize schedules its reload here.
			// The PROVIDER_RELOAD check stops a second 700 ms message from being queued while one
			// is pending.
			if (intent.getAction()!=null && !FavoriteSettingManager.PROVIDER_RELOAD){
			if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)) {
				reloadHandler.sendEmptyMessageDelayed(0, 700);
				FavoriteSettingManager.PROVIDER_RELOAD = true;
			}}
		} else if ((appWidgetId == -1
				&& intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED))
				|| intent.getAction().equals(Intent.ACTION_PACKAGE_CHANGED)) {

			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(mContext);
			ComponentName thisWidget = new ComponentName(mContext,
					FavoriteWidgetProvider.class);

			mDbControll = new FavoriteAppDBControll(mContext);

			// Outer loop is the slot index, inner loop each widget instance; each pair re-queries
			// that widget's rows and reads row i. Example: 2 instances and max_favorite_count 8
			// give 16 queries.
			for (int i = 0; i < mContext.getResources().getInteger(
					R.integer.max_favorite_count); i++) {
				for (int j = 0; j < appWidgetManager.getAppWidgetIds(
						thisWidget).length; j++) {
					PackageManager mPm = mContext.getPackageManager();
					String packagename = null;
					String componentname = null;
					int itemPosition = 0;

					Cursor cursor = mDbControll.idQuery("widget_id = "
							+ appWidgetManager.getAppWidgetIds(thisWidget)[j]);

					// A widget with fewer than i+1 rows has no slot i to check.
					if (cursor.moveToPosition(i)) {
						int col_resolve_idx = cursor
								.getColumnIndex("packagename");
						int col_componentname_idx = cursor
								.getColumnIndex("classname");
						int col_pos_idx = cursor
								.getColumnIndex("position");

						packagename = cursor.getString(col_resolve_idx);
						itemPosition = cursor.getInt(col_pos_idx);
						componentname = cursor.getString(col_componentname_idx);

					} else {
						cursor.close();
						continue;
					}
					cursor.close();

					// An uninstalled package (NameNotFoundException) and a disabled one are both
					// treated as gone by nulling the package and class names.
					try {
						mPm.getApplicationInfo(packagename, 0);
						if (mPm.getApplicationInfo(packagename, 0).enabled == false) {
							packagename = null;
							componentname = null;
						}
					} catch (PackageManager.NameNotFoundException e) {
						packagename = null;
						componentname = null;
					}

					// A missing or disabled app has its row rewritten with null package and class,
					// matched by widget id and the row's stored position.
					if (packagename == null) {

						ContentValues values = new ContentValues();
						values.put("packagename",
								packagename);
						values.put("classname",
								componentname);
						values.put(FavoriteAppDBHelper._POSITION, itemPosition);
						values.put(
								"widget_id",
								appWidgetManager
										.getAppWidgetIds(thisWidget)[j]);

						mDbControll.update(values, stringbuild(
								appWidgetManager
										.getAppWidgetIds(thisWidget)[j],
								itemPosition));
					}

				}
			}
			mDbControll.close();

			// Runs once after every row is checked, so each instance's grid refetches its data a
			// single time.
			appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager
					.getAppWidgetIds(thisWidget), R.id.gridview);
		} else if (appWidgetId == -1
				&& intent.getAction().equals(
						"com.android.onUpdate")) {

			// Compares against the factory's recorded orientation, not this class's field, to
			// decide whether the grid needs a reload.
			if (StackRemoteViewsFactory.orientation != mContext.getResources()
					.getConfiguration().orientation
					&& !FavoriteSettingManager.PROVIDER_RELOAD) {
				reloadHandler.sendEmptyMessageDelayed(0, 700);
				FavoriteSettingManager.PROVIDER_RELOAD = true;
			}
			// Recorded even when no reload was queued, so the final fallback branch will not fire
			// again for the same orientation.
			orientation = mContext.getResources().getConfiguration().orientation;

		} else if (appWidgetId == -1
				&& !FavoriteSettingManager.EditmodeCheck
				&& intent.getAction().equals(
						"com.sec.android.intent.action.HOME_RESUME")) {

			// HOME_RESUME reaches this branch only while FavoriteSettingManager.EditmodeCheck is
			// false, so edit mode suppresses this reload.
			if (!FavoriteSettingManager.PROVIDER_RELOAD) {
				reloadHandler.sendEmptyMessageDelayed(0, 700);
				FavoriteSettingManager.PROVIDER_RELOAD = true;
			}

		} else if (appWidgetId == -1
				&& orientation != mContext.getResources()
						.getConfiguration().orientation) {

			// Fallback for any other id-less broadcast that arrives after the orientation has
			// changed since it was last recorded.
			if (!FavoriteSettingManager.PROVIDER_RELOAD) {
				reloadHandler.sendEmptyMessageDelayed(0, 700);
				FavoriteSettingManager.PROVIDER_RELOAD = true;
			}

		}
		// Called after the custom handling, so standard widget actions still reach onUpdate and
		// onDeleted.
		super.onReceive(context, intent);
	}

	/**
	 * Builds a selection for one slot of one widget with both values quoted. Example: id 5,
	 * position 3 gives widget_id = '5' AND position = '3'.
	 */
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

	/**
	 * Stores the context before updating each instance because updateAppWidget and editEnableCheck
	 * read mContext.
	 */
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		mContext = context;
		for (int currentWidgetId : appWidgetIds) {

			updateAppWidget(mContext, appWidgetManager, currentWidgetId);

		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	public void updateAppWidget(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId) {

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.favorite_grid_main);
		Intent grid_adapter = new Intent(context, FavoriteWidgetService.class);

		/*
		 * it enables reloading and makes sense only if set data is called
		 * It will fire "onDataSetChanged" on every widget
		 */
		grid_adapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

		// Intent.filterEquals ignores extras, so encoding the intent, id included, into its data
		// URI keeps each instance's adapter intent distinct.
		grid_adapter.setData(Uri.parse(grid_adapter.toUri(Intent.URI_INTENT_SCHEME)));

		views.setRemoteAdapter(R.id.gridview, grid_adapter);

		/* edit clicked Event */
		Intent editClickIntent = new Intent(context,
				FavoriteWidgetProvider.class);
		// Uses the adapter intent's URI as data so each instance's edit PendingIntent is distinct
		// even though all use request code 0.
		editClickIntent.setData(Uri.parse(grid_adapter
				.toUri(Intent.URI_INTENT_SCHEME)));
		editClickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		editClickIntent.putExtra("ACTION_MODE", "EDIT");
		PendingIntent editPIntent = PendingIntent.getBroadcast(context, 0,
				editClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.edit_text,
				editPIntent);

		Intent start_activity = new Intent(context,
				FavoriteWidgetProvider.class);
		start_activity.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Each instance's click template gets its own data URI, so the broadcasts of different
		// widgets do not share one PendingIntent.
		start_activity.setData(Uri.parse(start_activity
				.toUri(Intent.URI_INTENT_SCHEME)));

		views.setPendingIntentTemplate(R.id.gridview, PendingIntent
				.getBroadcast(context, 0, start_activity, PendingIntent.FLAG_UPDATE_CURRENT));
		// In edit mode the button reads "done" and is always usable. Otherwise it reads "edit" and
		// is shown only when editEnableCheck allows it, with the disabled view shown instead.
		if (FavoriteSettingManager.getEditFlag(context, appWidgetId, false)) {
			views.setTextViewText(R.id.edit_text, context.getResources()
					.getText(R.string.done));
			views.setViewVisibility(R.id.edit_text_unable, View.GONE);
			views.setViewVisibility(R.id.edit_text, View.VISIBLE);
		} else {
			views.setTextViewText(R.id.edit_text, context.getResources()
					.getText(R.string.edit));
			if (editEnableCheck(context, appWidgetId)) {
				views.setViewVisibility(R.id.edit_text, View.VISIBLE);
				views.setViewVisibility(R.id.edit_text_unable, View.GONE);
			} else {
				views.setViewVisibility(R.id.edit_text, View.GONE);
				views.setViewVisibility(R.id.edit_text_unable, View.VISIBLE);
			}
		}
		// Every rebuild resets this instance's save-first-icon value to 99 and its move-edit flag
		// to false.
		FavoriteSettingManager.setSaveFistIcon(mContext, appWidgetId, 99);
		FavoriteSettingManager.setMoveEditFlag(mContext, appWidgetId, false);
		appWidgetManager.updateAppWidget(appWidgetId, views);

	}

	/**
	 * Removes every stored row of each deleted instance before the base class handles the
	 * deletion.
	 */
	public void onDeleted(final Context context, final int[] appWidgetIds) {
		for (int i = 0; i < appWidgetIds.length; i++) {
			mDbControll = new FavoriteAppDBControll(context);
			mDbControll.delete("widget_id = "
					+ appWidgetIds[i]);
			mDbControll.close();
		}
		super.onDeleted(context, appWidgetIds);
	}

	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	/**
	 * Returns true for an instance with no rows at all; otherwise true only if one of the first
	 * max_favorite_count rows has a package name. It reads resources through mContext, so onUpdate
	 * or onReceive must have set it first.
	 */
	private boolean editEnableCheck(Context context, int appWidgetId) {

		boolean bEnableCheck = false;
		mDbControll = new FavoriteAppDBControll(context);

		Cursor cursor = mDbControll.idQuery("widget_id = "
				+ appWidgetId);
		if (cursor.getCount() == 0) {
			cursor.close();
			mDbControll.close();
			return true;
		}
		int col_resolve = cursor.getColumnIndex("packagename");
		for (int i = 0; i < mContext.getResources().getInteger(
				R.integer.max_favorite_count); i++) {
			if (cursor.moveToPosition(i) && cursor.getString(col_resolve) != null) {
				bEnableCheck = true;
				break;
			}
		}
		cursor.close();
		mDbControll.close();
		return bEnableCheck;
	}

	/**
	 * On its single message it notifies every instance's grid, records the current orientation and
	 * clears PROVIDER_RELOAD so the next trigger can queue another reload. It uses the mContext of
	 * the instance that sent the message.
	 */
	Handler reloadHandler = new Handler() {

		public void handleMessage(Message msg) {
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(mContext);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(
                    mContext, FavoriteWidgetProvider.class));
			
			for (int appWidgetId : appWidgetIds){

				appWidgetManager.notifyAppWidgetViewDataChanged(
						appWidgetId, R.id.gridview);

			}
			orientation = mContext.getResources().getConfiguration().orientation;
			FavoriteSettingManager.PROVIDER_RELOAD = false;
		}
	};

}
