/*
 * Checks how FavoriteWidgetProvider draws the edit button when a widget is placed or updated,
 * empties slots whose apps are removed or disabled, queues delayed grid reloads on rotation, home
 * resume and resize broadcasts, and deletes a removed widget's rows. Widgets are placed through
 * the Robolectric AppWidgetManager shadow. grid() binds each widget's grid so that its rows exist.
 * Reloads are counted in Launcher.reloads, which @Before clears, along with the static flags and
 * orientations that these tests change.
 */
package com.sec.android.favoriteappwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class FavoriteWidgetProviderTest extends WidgetTestSupport {
	static final String MMS = "com.android.mms";
	static final String MMS_CLASS = "com.android.mms.ui.ConversationList";

	@Test
	public void placingTheWidgetShowsTheEditButtonAndResetsTheMove() {
		// Sets the move flag for widget 1 before that widget exists; the placed widget gets id 1,
		// and placing it must clear the flag and set the first-icon value to 99.
		FavoriteSettingManager.setMoveEditFlag(app, 1, true);
		int id = placeWidget();
		assertEquals(1, id);
		TextView edit = (TextView) hosted(id, R.id.edit_text);
		assertEquals("Edit", edit.getText().toString());
		assertEquals(View.VISIBLE, edit.getVisibility());
		assertEquals(View.GONE, hosted(id, R.id.edit_text_unable).getVisibility());
		assertFalse(FavoriteSettingManager.getMoveEditFlag(app, id, true));
		assertEquals(99, FavoriteSettingManager.getSaveFistIcon(app, id, 0));
	}

	@Test
	public void placingShowsDoneInEditModeAndTheDisabledButtonWhenEverySlotIsEmpty() {
		// Binding both grids with nothing installed leaves every slot empty; widget 1, in edit
		// mode, still shows Done, while widget 2 shows only the disabled button.
		grid(1);
		grid(2);
		FavoriteSettingManager.setEditFlag(app, 1, true);
		int[] ids = widgets.createWidgets(FavoriteWidgetProvider.class, R.layout.favorite_grid_main, 2);
		assertEquals("Done", ((TextView) hosted(ids[0], R.id.edit_text)).getText().toString());
		assertEquals(View.VISIBLE, hosted(ids[0], R.id.edit_text).getVisibility());
		assertEquals(View.GONE, hosted(ids[1], R.id.edit_text).getVisibility());
		assertEquals(View.VISIBLE, hosted(ids[1], R.id.edit_text_unable).getVisibility());
	}

	@Test
	public void removedOrDisabledAppsAreEmptiedInEveryWidgetThenAllGridsReloadOnce() {
		install(CONTACTS, CONTACTS_CLASS, "Contacts");
		install(MMS, MMS_CLASS, "Messages");
		install(BROWSER, BROWSER_CLASS, "Browser");
		int[] ids = widgets.createWidgets(FavoriteWidgetProvider.class, R.layout.favorite_grid_main, 2);
		grid(ids[0]);
		grid(ids[1]);
		shadowOf(app.getPackageManager()).removePackage(BROWSER);
		// Browser is removed and Contacts disabled, yet one PACKAGE_REMOVED broadcast that names
		// only Browser empties both slots in each widget, keeps all 8 rows, and reloads each grid
		// once, in id order.
		app.getPackageManager().setApplicationEnabledSetting(CONTACTS, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
		new FavoriteWidgetProvider().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + BROWSER)));
		for (int id : ids) {
			assertEquals(Arrays.asList("null/null", MMS + "/" + MMS_CLASS, "null/null"), rows(id).subList(0, 3));
			assertEquals(8, rows(id).size());
		}
		assertEquals(Arrays.asList(ids[0], ids[1]), Launcher.reloads);
	}

	@Test
	public void widgetWithFewerRowsThanSlotsKeepsItsAppsAndShowsTheDisabledButtonOnceEmpty() {
		install(CONTACTS, CONTACTS_CLASS, "Contacts");
		int id = placeWidget();
		grid(id);
		// Leaves only rows 0 and 1, with Contacts and an empty slot; the removal broadcast must
		// keep both and must not add rows back.
		keepRows(id, 2);
		Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + BROWSER));
		new FavoriteWidgetProvider().onReceive(app, removed);
		assertEquals(Arrays.asList(CONTACTS + "/" + CONTACTS_CLASS, "null/null"), rows(id));

		shadowOf(app.getPackageManager()).removePackage(CONTACTS);
		new FavoriteWidgetProvider().onReceive(app, removed);
		new FavoriteWidgetProvider().onUpdate(app, AppWidgetManager.getInstance(app), new int[] { id });
		assertEquals(View.VISIBLE, hosted(id, R.id.edit_text_unable).getVisibility());
		// Forces the enabled button visible, so only the loading view's redraw can hide it again.
		hosted(id, R.id.edit_text).setVisibility(View.VISIBLE);
		grid(id).getLoadingView();
		runStartedEventService();
		assertEquals(View.GONE, hosted(id, R.id.edit_text).getVisibility());
	}

	@Test
	public void rotationHomeResumeAndResizeEachQueueOneDelayedReload() {
		int id = placeWidget();
		StackRemoteViewsFactory.orientation = Configuration.ORIENTATION_LANDSCAPE;
		app.sendBroadcast(new Intent("com.android.onUpdate"));
		app.sendBroadcast(new Intent("com.sec.android.intent.action.HOME_RESUME"));
		// Two broadcasts in a row queue one reload, which fires at 700 ms and not at 699;
		// afterwards PROVIDER_RELOAD is clear.
		idleFor(699);
		assertTrue(Launcher.reloads.isEmpty());
		idleFor(1);
		assertEquals(Collections.singletonList(id), Launcher.reloads);
		assertFalse(FavoriteSettingManager.PROVIDER_RELOAD);

		app.sendBroadcast(new Intent("com.sec.android.intent.action.HOME_RESUME"));
		idleFor(700);
		assertEquals(2, Launcher.reloads.size());

		Intent resized = new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		// Two resize broadcasts back to back also give only one more reload.
		new FavoriteWidgetProvider().onReceive(app, resized);
		new FavoriteWidgetProvider().onReceive(app, resized);
		idleFor(700);
		assertEquals(3, Launcher.reloads.size());
	}

	@Test
	public void homeResumeDuringAnEventIsIgnoredAndAnyBroadcastAfterARotationReloads() {
		placeWidget();
		// While EditmodeCheck is set, a home resume queues no reload.
		FavoriteSettingManager.EditmodeCheck = true;
		app.sendBroadcast(new Intent("com.sec.android.intent.action.HOME_RESUME"));
		idleFor(700);
		assertTrue(Launcher.reloads.isEmpty());

		// After the provider's orientation is set to landscape, the next home resume reloads even
		// with EditmodeCheck still set, and the stored orientation is back to portrait.
		FavoriteWidgetProvider.orientation = Configuration.ORIENTATION_LANDSCAPE;
		app.sendBroadcast(new Intent("com.sec.android.intent.action.HOME_RESUME"));
		idleFor(700);
		assertEquals(1, Launcher.reloads.size());
		assertEquals(Configuration.ORIENTATION_PORTRAIT, FavoriteWidgetProvider.orientation);
	}

	@Test
	public void deletingAWidgetDeletesOnlyItsRows() {
		int[] ids = widgets.createWidgets(FavoriteWidgetProvider.class, R.layout.favorite_grid_main, 2);
		grid(ids[0]);
		grid(ids[1]);
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.setClass(app, FavoriteWidgetProvider.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[0]));
		// The DELETED broadcast is queued on the main looper, so idleFor(0) delivers it before the
		// rows are read.
		idleFor(0);
		assertTrue(rows(ids[0]).isEmpty());
		assertEquals(8, rows(ids[1]).size());
	}
}
