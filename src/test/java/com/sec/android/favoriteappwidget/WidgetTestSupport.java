package com.sec.android.favoriteappwidget;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBitmapDrawable;

/**
 * Plays the launcher's part for the tests: installs apps, places widgets, shows partial updates
 * on the placed widget and records which grids were asked to reload.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { WidgetTestSupport.Launcher.class, WidgetTestSupport.IconAlpha.class })
public abstract class WidgetTestSupport {
	static final String CONTACTS = "com.android.contacts";
	static final String CONTACTS_CLASS = "com.android.contacts.activities.PeopleActivity";
	static final String BROWSER = "com.android.browser";
	static final String BROWSER_CLASS = "com.android.browser.BrowserActivity";
	static final Uri BADGES = Uri.parse("content://com.sec.badge/apps");

	Application app;
	ShadowAppWidgetManager widgets;

	/** Applies partial updates as a launcher does, and records every grid reload. */
	@Implements(AppWidgetManager.class)
	public static class Launcher extends ShadowAppWidgetManager {
		static final List<Integer> reloads = new ArrayList<>();

		@Implementation
		protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
			views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
		}

		@Implementation
		protected void notifyAppWidgetViewDataChanged(int[] appWidgetIds, int viewId) {
			for (int id : appWidgetIds) {
				reloads.add(id);
			}
		}

		@Implementation
		protected void notifyAppWidgetViewDataChanged(int appWidgetId, int viewId) {
			notifyAppWidgetViewDataChanged(new int[] { appWidgetId }, viewId);
		}
	}

	/** Remembers the alpha that the last app icon was drawn with. */
	@Implements(BitmapDrawable.class)
	public static class IconAlpha extends ShadowBitmapDrawable {
		static int drawn;
		@RealObject BitmapDrawable icon;

		@Override
		@Implementation
		protected void draw(Canvas canvas) {
			drawn = icon.getAlpha();
			super.draw(canvas);
		}
	}

	@Before
	public void resetHost() {
		app = RuntimeEnvironment.getApplication();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		Launcher.reloads.clear();
		FavoriteSettingManager.EditmodeCheck = false;
		FavoriteSettingManager.EndProgress = false;
		FavoriteSettingManager.PROVIDER_RELOAD = false;
		FavoriteWidgetProvider.orientation = Configuration.ORIENTATION_PORTRAIT;
		StackRemoteViewsFactory.orientation = Configuration.ORIENTATION_PORTRAIT;
	}

	/** Installs a launcher activity with a label and an icon. */
	ActivityInfo install(String packageName, String className, String label) {
		ComponentName component = new ComponentName(packageName, className);
		ActivityInfo info = shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
		info.nonLocalizedLabel = label;
		info.icon = android.R.drawable.ic_menu_camera;
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
		return info;
	}

	/** Gives an app an unread count in the badge stand-in, which must be set up first. */
	void unread(String packageName, String className, int count) {
		ContentValues badge = new ContentValues();
		badge.put("package", packageName);
		badge.put("class", className);
		badge.put("badgecount", count);
		app.getContentResolver().insert(BADGES, badge);
	}

	int placeWidget() {
		return widgets.createWidget(FavoriteWidgetProvider.class, R.layout.favorite_grid_main);
	}

	View hosted(int appWidgetId, int id) {
		return widgets.getViewFor(appWidgetId).findViewById(id);
	}

	/** The grid's factory, as the launcher binds FavoriteWidgetService for one widget. */
	RemoteViewsService.RemoteViewsFactory grid(int appWidgetId) {
		FavoriteWidgetService service = Robolectric.buildService(FavoriteWidgetService.class).create().get();
		Intent adapter = new Intent(app, FavoriteWidgetService.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(adapter);
		factory.onCreate();
		return factory;
	}

	View slot(RemoteViewsService.RemoteViewsFactory grid, int position) {
		return grid.getViewAt(position).apply(app, new FrameLayout(app));
	}

	String label(RemoteViewsService.RemoteViewsFactory grid, int position) {
		return ((TextView) slot(grid, position).findViewById(R.id.port_grid_app_title)).getText().toString();
	}

	/** A tap as the launcher sends it: the click template filled in with the slot's extras. */
	void tap(int appWidgetId, String mode, int position) {
		Intent click = new Intent(app, FavoriteWidgetProvider.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
				.putExtra("ACTION_MODE", mode)
				.putExtra("position", position);
		app.sendBroadcast(click);
		runStartedEventService();
	}

	/** Runs FavoriteEventProcessService on the intent the provider started it with. */
	void runStartedEventService() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull(started);
		Robolectric.buildIntentService(FavoriteEventProcessService.class, started).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
	}

	void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The app's context, but with one integer resource set to another value. */
	Context withInteger(final int id, final int value) {
		final Resources base = app.getResources();
		final Resources changed = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
			@Override
			public int getInteger(int asked) {
				return asked == id ? value : super.getInteger(asked);
			}
		};
		return new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return changed;
			}
		};
	}

	/** Keeps only the widget's first rows, as in a widget stored with fewer rows than slots. */
	void keepRows(int appWidgetId, int count) {
		FavoriteAppDBHelper helper = new FavoriteAppDBHelper(app);
		helper.getWritableDatabase().delete(FavoriteAppDBHelper.getTableName(), "widget_id = ? AND position >= ?",
				new String[] { String.valueOf(appWidgetId), String.valueOf(count) });
		helper.close();
	}

	/** package/class of each of the widget's rows, in slot order. */
	List<String> rows(int appWidgetId) {
		FavoriteAppDBControll db = new FavoriteAppDBControll(app);
		Cursor c = db.idQuery("widget_id = " + appWidgetId);
		List<String> rows = new ArrayList<>();
		while (c.moveToNext()) {
			rows.add(c.getString(1) + "/" + c.getString(2));
		}
		c.close();
		db.close();
		return rows;
	}
}
