/*
 * Handles widget tap events on the IntentService worker thread and routes each one by its
 * ACTION_MODE extra to the add, edit-toggle, delete, item-tap or edit-button refresh handler. The
 * handlers read and write the favorite table through FavoriteAppDBControll. They keep per-widget
 * edit and move state in FavoriteSettingManager preferences, and push changes back with partial
 * RemoteViews updates or a grid data refresh. The static EditmodeCheck and EndProgress flags
 * debounce taps: the first accepted event sets EditmodeCheck and a delayed message clears it. Any
 * event arriving in that window starts AddTask instead, which blocks all events for 1.5 seconds.
 */
package com.sec.android.favoriteappwidget;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

public class FavoriteEventProcessService extends IntentService {
	/**
	 * Non-null while a lockout AddTask runs, so repeated taps during the lockout start only one
	 * task; onPostExecute sets it back to null.
	 */
	private AddTask task;
	/**
	 * Reused by stringbuild for every selection it builds, so each result is only valid until the
	 * next call.
	 */
	private StringBuilder mStringBuilder = new StringBuilder();
	private FavoriteAppDBControll mDbControll;
	private int mAppWidgetId = 0;
	/**
	 * Created with the service on the main thread, so Runnables posted here, such as the move
	 * toast, run there and not on the worker.
	 */
	private Handler handler = new Handler();
	private static boolean snedDelay = false;

	public FavoriteEventProcessService() {
		super("FavoriteEventProcessService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Matching ignores case; a missing or unknown mode falls through every branch and the
		// intent is ignored.
		String mode = intent.getStringExtra("ACTION_MODE");
		mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		
		if ("ITEM_ADD".equalsIgnoreCase(mode))
			processActionAdd(intent);
		else if ("EDIT".equalsIgnoreCase(mode))
			processActionEdit(intent);
		else if ("DELETE".equalsIgnoreCase(mode))
			processActionDelete(intent);
		else if ("ITEM_VIEW".equalsIgnoreCase(mode))
			processActionItemView(intent);
		else if ("EDITCHECK".equalsIgnoreCase(mode))
			processEditCheck(intent);
	}

	/**
	 * Toggles the persisted edit flag for one widget and redraws its edit button. Nothing happens
	 * while a lockout runs, and an event arriving within 700 ms of an accepted one starts the
	 * lockout instead.
	 */
	private void processActionEdit(Intent intent) {
		final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		final Context context = getBaseContext();

		if (!FavoriteSettingManager.EndProgress) {
			if (FavoriteSettingManager.EditmodeCheck == true) {
				Log.d("TEST1", "processActionEdit eeee");
				if (task == null) {
					task = new AddTask();
					task.execute();
				}
			} else {
				// Claimed before any work, so an event arriving before invalidateHandler fires is
				// sent to the AddTask branch.
				FavoriteSettingManager.EditmodeCheck = true;
				boolean flag = FavoriteSettingManager.getEditFlag(getBaseContext(), appWidgetId, false);
				// Stored under flag_edit plus the widget id, so each widget instance keeps its own
				// edit state.
				FavoriteSettingManager.setEditFlag(getBaseContext(), appWidgetId, !flag);

				RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.favorite_grid_main);
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getBaseContext());
				Intent intentTemp = new Intent(context, FavoriteWidgetProvider.class);
				// Putting the whole source intent into the data URI makes this PendingIntent
				// differ from other widgets' ones, since PendingIntent matching compares data but
				// ignores extras; otherwise FLAG_UPDATE_CURRENT would overwrite one shared intent.
				intentTemp.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
				intentTemp.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				intentTemp.putExtra("ACTION_MODE", "EDIT");

				PendingIntent editPIntent = PendingIntent.getBroadcast(context, 0, intentTemp, PendingIntent.FLAG_UPDATE_CURRENT);
				rv.setOnClickPendingIntent(R.id.edit_text, editPIntent);

				// Reread after the toggle: true means edit mode was just entered, so the button
				// reads Done.
				if (FavoriteSettingManager.getEditFlag(getBaseContext(), appWidgetId, false))
					rv.setTextViewText(R.id.edit_text, getResources().getText(R.string.done));
				else {
					rv.setTextViewText(R.id.edit_text, getResources().getText(R.string.edit));

					// On leaving edit mode, the usable edit button is shown only when
					// editEnableCheck finds a filled slot or no rows at all; otherwise the
					// disabled variant replaces it.
					if (editEnableCheck(appWidgetId)) {
						rv.setViewVisibility(R.id.edit_text, View.VISIBLE);
						rv.setViewVisibility(R.id.edit_text_unable, View.GONE);
					} else {
						rv.setViewVisibility(R.id.edit_text, View.GONE);
						rv.setViewVisibility(R.id.edit_text_unable, View.VISIBLE);
					}
				}
				// A partial update changes only these views and keeps the grid adapter and other
				// click handlers already set on the widget.
				appWidgetManager.partiallyUpdateAppWidget(appWidgetId, rv);

				// Any half-finished move is dropped: the saved first slot becomes 99 and the move
				// flag clears, then the grid's collection is asked to reload.
				FavoriteSettingManager.setSaveFistIcon(getBaseContext(), appWidgetId, 99);
				FavoriteSettingManager.setMoveEditFlag(getBaseContext(), appWidgetId, false);
				appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.gridview);
				// Clears EditmodeCheck after 700 ms, ending the debounce window.
				invalidateHandler.sendEmptyMessageDelayed(0, 700);
			}
		}
	}

	/**
	 * Redraws only the edit button from the stored flag, using the same label and visibility rules
	 * as processActionEdit but with no debounce, toggle or data change.
	 */
	private void processEditCheck(Intent intent) {
		final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		final Context context = getBaseContext();
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.favorite_grid_main);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getBaseContext());

		if (FavoriteSettingManager.getEditFlag(getBaseContext(), appWidgetId, false))
			rv.setTextViewText(R.id.edit_text, getResources().getText(R.string.done));
		else {
			rv.setTextViewText(R.id.edit_text, getResources().getText(R.string.edit));
			if (editEnableCheck(appWidgetId)) {
				rv.setViewVisibility(R.id.edit_text, View.VISIBLE);
				rv.setViewVisibility(R.id.edit_text_unable, View.GONE);
			} else {
				rv.setViewVisibility(R.id.edit_text, View.GONE);
				rv.setViewVisibility(R.id.edit_text_unable, View.VISIBLE);
			}
		}
		appWidgetManager.partiallyUpdateAppWidget(appWidgetId, rv);
	}

	/**
	 * Empties one slot without deleting its row: package and class become null while the row keeps
	 * its position and widget id, so the number of slots stays the same.
	 */
	private void processActionDelete(Intent intent) {
		String strNull = null;
		if (!FavoriteSettingManager.EndProgress) {
			if (FavoriteSettingManager.EditmodeCheck == true) {
				if (task == null) {
					task = new AddTask();
					task.execute();
				}
			} else {
				FavoriteSettingManager.EditmodeCheck = true;
				final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
				final int position = intent.getIntExtra("position", -1);
				mDbControll = new FavoriteAppDBControll(getBaseContext());
				if (appWidgetId != -1 && position != -1) {
					ContentValues values = new ContentValues();
					// Deleting also cancels any pending move for this widget.
					FavoriteSettingManager.setSaveFistIcon(getBaseContext(), appWidgetId, 99);
					FavoriteSettingManager.setMoveEditFlag(getBaseContext(), appWidgetId, false);
					values.put(FavoriteAppDBHelper._PACKAGE_NAME, strNull);
					values.put(FavoriteAppDBHelper._CLASS_NAME, strNull);
					values.put(FavoriteAppDBHelper._POSITION, position);
					values.put(FavoriteAppDBHelper._WIDGET_ID, appWidgetId);
					// Example: widget 12, position 3 updates the row matched by "widget_id = '12'
					// AND position = '3'".
					mDbControll.update(values, stringbuild(appWidgetId, position));
					AppWidgetManager.getInstance(getBaseContext()).notifyAppWidgetViewDataChanged(appWidgetId, R.id.gridview);
					mDbControll.close();
					invalidateHandler.sendEmptyMessageDelayed(0, 500);
				}
			}
		}
	}

	/**
	 * A grid tap does one of three things. Outside edit mode it launches the slot's app. In edit
	 * mode the first tap marks a slot to move, and the second tap swaps the two slots.
	 */
	private void processActionItemView(Intent intent) {
		int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		int pos_id = intent.getIntExtra("position", -1);

		if (!FavoriteSettingManager.EndProgress) {

			if (FavoriteSettingManager.EditmodeCheck == true) {
				if (task == null) {
					task = new AddTask();
					task.execute();
				}
			} else {
				FavoriteSettingManager.EditmodeCheck = true;
				if (FavoriteSettingManager.getEditFlag(getBaseContext(), appWidgetId, false)) {

					// First tap: remember the tapped slot and arm the move flag; no rows change
					// yet.
					if (FavoriteSettingManager.getMoveEditFlag(getBaseContext(), appWidgetId, false) == false) {
						FavoriteSettingManager.setMoveEditFlag(getBaseContext(), appWidgetId, true);
						FavoriteSettingManager.setSaveFistIcon(getBaseContext(), appWidgetId, pos_id);

						// Toasts need a Looper thread, so the message is shown through the
						// main-thread handler instead of from this worker.
						handler.post(new Runnable() {

							@Override
							public void run() {
								Context context = getBaseContext();
								if (context != null) {
									context.setTheme(R.style.Pick);
								}
								Toast toast = Toast.makeText(context, R.string.icon_move, Toast.LENGTH_LONG);
								toast.show();
							}
						});
					} else {
						// Second tap: the move flag is cleared first, then the slot saved on the
						// first tap and the slot tapped now are both read and written back
						// crossed.
						FavoriteSettingManager.setMoveEditFlag(getBaseContext(), appWidgetId, false);

						String movepackage = null;
						String moveclassname = null;
						String originpackage = null;
						String originclass = null;
						mDbControll = new FavoriteAppDBControll(getBaseContext());
						Cursor cursor = mDbControll.idQuery(FavoriteAppDBHelper._WIDGET_ID + " = "+ appWidgetId);

						// pos_id serves both as a row index into the _id-ordered cursor and as the
						// position value in the update, so the nth row by _id is expected to hold
						// position n.
						if (cursor.moveToPosition(pos_id)) {
							int packnameIndex = cursor.getColumnIndex(FavoriteAppDBHelper._PACKAGE_NAME);
							int classnameIndex = cursor.getColumnIndex(FavoriteAppDBHelper._CLASS_NAME);
							movepackage = cursor.getString(packnameIndex);
							moveclassname = cursor.getString(classnameIndex);
						}

						// The default of 0 applies only when no first slot was saved for this
						// widget.
						if (cursor.moveToPosition(FavoriteSettingManager.getSaveFistIcon(getBaseContext(), appWidgetId, 0))) {
							int packnameIndex = cursor.getColumnIndex(FavoriteAppDBHelper._PACKAGE_NAME);
							int classnameIndex = cursor.getColumnIndex(FavoriteAppDBHelper._CLASS_NAME);
							originpackage = cursor.getString(packnameIndex);
							originclass = cursor.getString(classnameIndex);
						}
						cursor.close();

						// Swap the two slots
						ContentValues values = new ContentValues();
						// Example: a first tap on slot 1 holding app A and a second tap on slot 4
						// holding app B give slot 4 app A here and slot 1 app B below. Tapping the
						// same slot twice writes its own app back.
						values.put(FavoriteAppDBHelper._PACKAGE_NAME, originpackage);
						values.put(FavoriteAppDBHelper._CLASS_NAME, originclass);
						values.put(FavoriteAppDBHelper._POSITION, pos_id);
						values.put(FavoriteAppDBHelper._WIDGET_ID, appWidgetId);
						mDbControll.update(values, stringbuild(appWidgetId, pos_id));

						// The same ContentValues is reused, but every key is overwritten, so
						// nothing from the first update carries into the second.
						values.put(FavoriteAppDBHelper._PACKAGE_NAME, movepackage);
						values.put(FavoriteAppDBHelper._CLASS_NAME, moveclassname);
						values.put(FavoriteAppDBHelper._POSITION, FavoriteSettingManager.getSaveFistIcon(getBaseContext(), appWidgetId, 0));
						values.put(FavoriteAppDBHelper._WIDGET_ID, appWidgetId);
						mDbControll.update(values, stringbuild(appWidgetId,FavoriteSettingManager.getSaveFistIcon(getBaseContext(), appWidgetId, 0)));
						mDbControll.close();
						// Resets the saved slot to 99 once the swap is written, as delete and edit
						// do.
						FavoriteSettingManager.setSaveFistIcon(getBaseContext(), appWidgetId, 99);
					}
					AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getBaseContext());
					appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.gridview);
				} else {
					String launcherPackageName = null;
					String launcherClassName = null;

					mDbControll = new FavoriteAppDBControll(getBaseContext());
					Cursor cursor = mDbControll.idQuery(FavoriteAppDBHelper._WIDGET_ID+ " = " + appWidgetId);
					if (cursor.moveToPosition(pos_id)) {
						int packnameIndex = cursor.getColumnIndex(FavoriteAppDBHelper._PACKAGE_NAME);
						int classnameIndex = cursor.getColumnIndex(FavoriteAppDBHelper._CLASS_NAME);
						launcherPackageName = cursor.getString(packnameIndex);
						launcherClassName = cursor.getString(classnameIndex);
					}
					cursor.close();

					Intent in = new Intent(Intent.ACTION_MAIN, null);
					in.addCategory(Intent.CATEGORY_LAUNCHER);
					ComponentName cn = new ComponentName(launcherPackageName,
							launcherClassName);
					in.setComponent(cn);
					// NEW_TASK is required because the activity is started from the application
					// context, not from an activity.
					in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					
					try {
						// If no activity matches the component, the error is logged and the tap is
						// otherwise ignored.
						getApplication().startActivity(in);
					} catch (ActivityNotFoundException e) {
						Log.e("FavoriteAppWidget","Can't find activity to handle intent; ignoring", e );
					}
					mDbControll.close();
				}
				// Both the edit-mode path and the launch path end the debounce window after 500
				// ms.
				invalidateHandler.sendEmptyMessageDelayed(0, 500);
			}
		}

	}

	/**
	 * Opens PickActivity for the tapped slot, passing on the widget id and position; this service
	 * itself writes nothing to the table for an add.
	 */
	private void processActionAdd(Intent intent) {

		if (!FavoriteSettingManager.EndProgress) {
			if (FavoriteSettingManager.EditmodeCheck == true) {
				if (task == null) {
					task = new AddTask();
					task.execute();
				}
			} else {
				final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
				final int position = intent.getIntExtra("position", -1);
				FavoriteSettingManager.EditmodeCheck = true;

				Intent intentPick = new Intent(getBaseContext(),
						PickActivity.class);
				// NEW_TASK is required when starting an activity from the application context.
				intentPick.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intentPick.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
						appWidgetId);
				intentPick.putExtra("position", position);
				getApplication().startActivity(intentPick);
				invalidateHandler.sendEmptyMessageDelayed(0, 500);
			}
		}
	}

	/**
	 * Created with the service, so it is bound to the main looper; its delayed message closes the
	 * debounce window opened by an accepted event.
	 */
	Handler invalidateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			FavoriteSettingManager.EditmodeCheck = false;
			snedDelay = false;
		}
	};

	/**
	 * Builds the WHERE clause that selects one slot row; for widget 12 and slot 3 it returns
	 * "widget_id = '12' AND position = '3'".
	 */
	String stringbuild(int appWidgetId, int pos_id) {
		mStringBuilder.setLength(0);
		mStringBuilder.append(FavoriteAppDBHelper._WIDGET_ID);
		mStringBuilder.append(" = '");
		mStringBuilder.append(appWidgetId);
		mStringBuilder.append("' AND ");
		mStringBuilder.append("position");
		mStringBuilder.append(" = '");
		mStringBuilder.append(pos_id);
		mStringBuilder.append("'");

		return mStringBuilder.toString();
	}

	/**
	 * Returns true when the widget has no rows yet or when any of its first max_favorite_count
	 * rows has a package name, and false when every checked slot is empty. It opens and closes its
	 * own controller, replacing the mDbControll field.
	 */
	private boolean editEnableCheck(int appWidgetId) {
		boolean bEnableCheck = false;

		mDbControll = new FavoriteAppDBControll(getBaseContext());
		Cursor cursor = mDbControll.idQuery(FavoriteAppDBHelper._WIDGET_ID+ " = " + appWidgetId);
		
		if (cursor.getCount() != 0) {
			int nameIndex = cursor.getColumnIndex(FavoriteAppDBHelper._PACKAGE_NAME);

			for (int i = 0; i < getResources().getInteger(R.integer.max_favorite_count); i++) {
				if (cursor.moveToPosition(i) && cursor.getString(nameIndex) != null) {
					bEnableCheck = true;
					break;
				}
			}
			cursor.close();
			mDbControll.close();
			return bEnableCheck;
		} else {
			cursor.close();
			mDbControll.close();
			return true;
		}
	}

	/**
	 * Lockout task: doInBackground raises EndProgress so every handler ignores events.
	 * onPostExecute then clears EndProgress and EditmodeCheck and sets task to null, so a later
	 * burst of taps can start a new lockout.
	 */
	class AddTask extends AsyncTask<Void, String, Void> {
		RemoteViews rv = new RemoteViews(
				getBaseContext().getPackageName(),
				R.layout.favorite_grid_main);
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(getBaseContext());

		@Override
		protected Void doInBackground(Void... unused) {
			FavoriteSettingManager.EndProgress = true;
			Log.d("TEST1", "doInBackground :" + FavoriteSettingManager.EndProgress);
			// The 1500 ms sleep sets the length of the lockout; only the background thread waits.
			SystemClock.sleep(1500);
			return null;
		}

		@Override
		protected void onProgressUpdate(String... item) {
			rv.setProgressBar(R.id.progress, 0, Integer.parseInt(item[0]), false);
		}

		@Override
		protected void onPostExecute(Void unused) {
			Log.d("TEST1", "onProgressUpdate :" + FavoriteSettingManager.EndProgress);
			FavoriteSettingManager.EditmodeCheck = false;
			FavoriteSettingManager.EndProgress = false;
			task = null;
		}

		@Override
		protected void onCancelled() {
			// No-op
		}
	}
}
