/*
 * Checks how the grid behind FavoriteWidgetService fills and draws its slots. It covers seeding a
 * new widget from the installed default apps, keeping rows once they are stored, starting over
 * after a database upgrade, dividers, blanking a slot whose activity is gone, unread badges, and
 * the density that icons are loaded at. grid() builds each grid by binding the service and calling
 * onCreate. Slots are read by applying getViewAt to a throwaway layout.
 */
package com.sec.android.favoriteappwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViewsService.RemoteViewsFactory;

import com.sec.badge.BadgeProvider;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FavoriteWidgetServiceTest extends WidgetTestSupport {
	@Test
	public void newWidgetIsSeededOnceFromTheInstalledDefaults() {
		install(CONTACTS, CONTACTS_CLASS, "Contacts");
		install(BROWSER, BROWSER_CLASS, "Browser");
		RemoteViewsFactory grid = grid(5);
		// With two default apps installed, the new widget gets 8 rows: those two apps in order,
		// then empty rows, which read back as null/null and show the label Add.
		assertEquals(8, grid.getCount());
		assertEquals(Arrays.asList(CONTACTS + "/" + CONTACTS_CLASS, BROWSER + "/" + BROWSER_CLASS,
				"null/null", "null/null", "null/null", "null/null", "null/null", "null/null"), rows(5));
		assertEquals("Contacts", label(grid, 0));
		assertEquals("Browser", label(grid, 1));
		assertEquals("Add", label(grid, 2));

		FavoriteAppDBControll db = new FavoriteAppDBControll(app);
		// Deleting the last row and binding again leaves 7 rows, so a widget that already has rows
		// is not seeded again.
		db.delete("widget_id = 5 AND position = 7");
		db.close();
		grid(5);
		assertEquals(7, rows(5).size());

		install("com.android.mms", "com.android.mms.ui.ConversationList", "Messages");
		Intent adapter = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 6);
		// Built with only two slots while Messages is installed, widget 6 gets Contacts and
		// Messages, so Browser ranks after Messages among the defaults.
		new StackRemoteViewsFactory(withInteger(R.integer.max_favorite_count, 2), adapter);
		assertEquals(Arrays.asList(CONTACTS + "/" + CONTACTS_CLASS, "com.android.mms/com.android.mms.ui.ConversationList"), rows(6));
	}

	@Test
	public void upgradingTheDatabaseStartsBothTablesAfresh() {
		grid(5);
		FavoriteAppDBHelper helper = new FavoriteAppDBHelper(app);
		// Calling onUpgrade directly clears widget 5's rows, and the next bind seeds 8 again.
		helper.onUpgrade(helper.getWritableDatabase(), 1, 2);
		helper.close();
		assertTrue(rows(5).isEmpty());
		grid(5);
		assertEquals(8, rows(5).size());
	}

	@Test
	public void dividersEndEachRowAndTheLastSlot() {
		RemoteViewsFactory grid = grid(5);
		// Of the eight slots, slot 2 shows its divider while slots 3 and 7 hide it.
		assertEquals(View.VISIBLE, slot(grid, 2).findViewById(R.id.port_widget_divide).getVisibility());
		assertEquals(View.GONE, slot(grid, 3).findViewById(R.id.port_widget_divide).getVisibility());
		assertEquals(View.GONE, slot(grid, 7).findViewById(R.id.port_widget_divide).getVisibility());
	}

	@Test
	public void storedAppWhoseActivityIsGoneIsBlankedInItsRow() {
		install(CONTACTS, CONTACTS_CLASS, "Contacts");
		RemoteViewsFactory grid = grid(5);
		ContentValues gone = new ContentValues();
		gone.put("classname", CONTACTS + ".Removed");
		FavoriteAppDBControll db = new FavoriteAppDBControll(app);
		// Points slot 0 at a class that was never installed; drawing that slot shows Add and
		// rewrites its row to null/null, so the label must be read before the rows.
		db.update(gone, "widget_id = 5 AND position = 0");
		db.close();
		assertEquals("Add", label(grid, 0));
		assertEquals("null/null", rows(5).get(0));
	}

	@Test
	public void unreadCountShowsOnItsSlotOutsideEditModeAndReloadsOnChange() {
		Robolectric.setupContentProvider(BadgeProvider.class, "com.sec.badge");
		install(CONTACTS, CONTACTS_CLASS, "Contacts");
		install(BROWSER, BROWSER_CLASS, "Browser");
		RemoteViewsFactory grid = grid(5);
		unread(BROWSER, BROWSER_CLASS, 3);
		idleFor(0);
		assertEquals(Collections.singletonList(5), Launcher.reloads);

		assertEquals(View.GONE, slot(grid, 0).findViewById(R.id.port_showbadge).getVisibility());
		assertEquals(View.VISIBLE, slot(grid, 1).findViewById(R.id.port_showbadge).getVisibility());
		// In edit mode the Browser slot hides its badge and shows the delete button.
		FavoriteSettingManager.setEditFlag(app, 5, true);
		View inEdit = slot(grid, 1);
		assertEquals(View.GONE, inEdit.findViewById(R.id.port_showbadge).getVisibility());
		assertEquals(View.VISIBLE, inEdit.findViewById(R.id.port_delete_button).getVisibility());
	}

	@Test
	public void appIconIsLoadedAtGetIconDpiOrElseAtTheLauncherDensity() throws Exception {
		ActivityInfo info = install(CONTACTS, CONTACTS_CLASS, "Contacts");
		// With an icon id of 0, Browser must still get an icon drawable and its label.
		install(BROWSER, BROWSER_CLASS, "Browser").icon = 0;
		RemoteViewsFactory grid = grid(5);
		assertNotNull(((ImageView) slot(grid, 0).findViewById(R.id.port_grid_app_icon)).getDrawable());
		assertNotNull(((ImageView) slot(grid, 1).findViewById(R.id.port_grid_app_icon)).getDrawable());
		assertEquals("Browser", label(grid, 1));
		PackageManager pm = app.getPackageManager();
		ResolveInfo resolved = pm.resolveActivity(new Intent().setClassName(CONTACTS, CONTACTS_CLASS), 0);
		Resources appResources = pm.getResourcesForApplication(info.applicationInfo);
		int launcherDpi = ((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).getLauncherLargeIconDensity();
		int launcherWidth = ((BitmapDrawable) appResources.getDrawableForDensity(info.icon, launcherDpi)).getBitmap().getWidth();
		int xxhdpiWidth = ((BitmapDrawable) appResources.getDrawableForDensity(info.icon, 480)).getBitmap().getWidth();
		// First proves that the two densities give icons of different widths, so the asserts below
		// can tell which density was used.
		assertNotEquals(launcherWidth, xxhdpiWidth);
		Intent adapter = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5);

		// With the shipped resources the icon is loaded at the launcher's large-icon density.
		StackRemoteViewsFactory shipped = new StackRemoteViewsFactory(app, adapter);
		assertEquals(launcherWidth, ((BitmapDrawable) shipped.getIcon(pm, resolved)).getBitmap().getWidth());

		// With getIconDpi overridden to 480, the icon is loaded at 480 dpi.
		StackRemoteViewsFactory configured = new StackRemoteViewsFactory(withInteger(R.integer.getIconDpi, 480), adapter);
		assertEquals(xxhdpiWidth, ((BitmapDrawable) configured.getIcon(pm, resolved)).getBitmap().getWidth());
	}

	@Test
	public void startingTheServiceDirectlySeedsThatWidget() {
		install(CONTACTS, CONTACTS_CLASS, "Contacts");
		Intent start = new Intent(app, FavoriteWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 9);
		// Starting the service with a widget id, without binding a grid, also seeds that widget's
		// 8 rows.
		Robolectric.buildService(FavoriteWidgetService.class, start).create().startCommand(0, 1);
		assertEquals(8, rows(9).size());
		assertEquals(CONTACTS + "/" + CONTACTS_CLASS, rows(9).get(0));
	}
}
