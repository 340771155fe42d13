/*
 * Drives FavoriteEventProcessService with taps as the launcher sends them, and checks launches,
 * edit mode, deletes, slot swaps and the debounce lockout. Each tap() broadcasts the click to
 * FavoriteWidgetProvider and then runs the service on the intent the provider started, so each
 * test relies on the provider starting one service per event. Results are read back from the
 * stored rows, the FavoriteSettingManager flags, the hosted widget views and Launcher.reloads.
 */
package com.sec.android.favoriteappwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class FavoriteEventProcessServiceTest extends WidgetTestSupport {
	/**
	 * Reads the edit button's text from the view the launcher shadow keeps for the widget, which
	 * partial updates rewrite; the tests expect "Edit" or "Done".
	 */
	String editText(int id) {
		return ((TextView) hosted(id, R.id.edit_text)).getText().toString();
	}

	@Test
	public void tapOutsideEditModeLaunchesTheSlotsApp() {
		install(CONTACTS, CONTACTS_CLASS, "Contacts");
		int id = placeWidget();
		grid(id);
		// The seeded grid puts Contacts in slot 0, so a plain tap outside edit mode starts it with
		// a MAIN, LAUNCHER intent in a new task.
		tap(id, "ITEM_VIEW", 0);
		Intent launched = shadowOf(app).getNextStartedActivity();
		assertEquals(new ComponentName(CONTACTS, CONTACTS_CLASS), launched.getComponent());
		assertEquals(Intent.ACTION_MAIN, launched.getAction());
		assertTrue(launched.hasCategory(Intent.CATEGORY_LAUNCHER));
		assertTrue((launched.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void launchOfAMissingActivityIsIgnored() {
		install(CONTACTS, CONTACTS_CLASS, "Contacts");
		int id = placeWidget();
		grid(id);
		shadowOf(app.getPackageManager()).removePackage(CONTACTS);
		// With checkActivities on, Robolectric throws instead of recording a start when no
		// activity resolves, so the tap takes the failure path; 500 ms later EditmodeCheck must be
		// clear.
		shadowOf(app).checkActivities(true);
		tap(id, "ITEM_VIEW", 0);
		assertNull(shadowOf(app).getNextStartedActivity());
		idleFor(500);
		assertFalse(FavoriteSettingManager.EditmodeCheck);
	}

	@Test
	public void editButtonEntersAndLeavesEditModeDroppingAHalfDoneMove() {
		install(CONTACTS, CONTACTS_CLASS, "Contacts");
		int id = placeWidget();
		grid(id);
		// Leaves a move half done before the click; entering edit mode must clear the move flag
		// and set the first-icon value back to 99.
		FavoriteSettingManager.setMoveEditFlag(app, id, true);
		FavoriteSettingManager.setSaveFistIcon(app, id, 0);
		hosted(id, R.id.edit_text).performClick();
		runStartedEventService();
		assertTrue(FavoriteSettingManager.getEditFlag(app, id, false));
		assertEquals("Done", editText(id));
		assertFalse(FavoriteSettingManager.getMoveEditFlag(app, id, true));
		assertEquals(99, FavoriteSettingManager.getSaveFistIcon(app, id, 0));
		assertEquals(Collections.singletonList(id), Launcher.reloads);

		// Waits 700 ms before the second click, because an event that arrives right after another
		// is locked out, as the last test shows.
		idleFor(700);
		hosted(id, R.id.edit_text).performClick();
		runStartedEventService();
		assertFalse(FavoriteSettingManager.getEditFlag(app, id, true));
		assertEquals("Edit", editText(id));
		assertEquals(View.VISIBLE, hosted(id, R.id.edit_text).getVisibility());
	}

	@Test
	public void deleteEmptiesTheSlotAndKeepsItsRow() {
		install(CONTACTS, CONTACTS_CLASS, "Contacts");
		install(BROWSER, BROWSER_CLASS, "Browser");
		int id = placeWidget();
		grid(id);
		FavoriteSettingManager.setEditFlag(app, id, true);
		tap(id, "DELETE", 0);
		assertEquals(Arrays.asList("null/null", BROWSER + "/" + BROWSER_CLASS), rows(id).subList(0, 2));
		assertEquals(8, rows(id).size());
		assertEquals(Collections.singletonList(id), Launcher.reloads);
	}

	@Test
	public void twoTapsInEditModeSwapTwoSlots() {
		install(CONTACTS, CONTACTS_CLASS, "Contacts");
		install(BROWSER, BROWSER_CLASS, "Browser");
		int id = placeWidget();
		RemoteViewsFactory grid = grid(id);
		FavoriteSettingManager.setEditFlag(app, id, true);
		// The first edit-mode tap only marks slot 0 as the move source, with a toast and a stored
		// value of 0; drawing slot 0 again then paints its icon at alpha 50.
		tap(id, "ITEM_VIEW", 0);
		assertEquals("Tap another slot to move the app there", ShadowToast.getTextOfLatestToast());
		assertEquals(0, FavoriteSettingManager.getSaveFistIcon(app, id, 99));
		grid.getViewAt(0);
		assertEquals(50, IconAlpha.drawn);

		// The second tap swaps rows 0 and 1, sets the stored value back to 99 and launches
		// nothing.
		idleFor(500);
		tap(id, "ITEM_VIEW", 1);
		assertEquals(Arrays.asList(BROWSER + "/" + BROWSER_CLASS, CONTACTS + "/" + CONTACTS_CLASS), rows(id).subList(0, 2));
		assertEquals(99, FavoriteSettingManager.getSaveFistIcon(app, id, 0));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void loadingViewRedrawsTheEditButtonFromTheStoredFlag() {
		int id = placeWidget();
		RemoteViewsFactory grid = grid(id);
		// With nothing installed every slot is empty, and getLoadingView starts the event service,
		// which hides the enabled button and shows the disabled one.
		grid.getLoadingView();
		runStartedEventService();
		assertEquals(View.GONE, hosted(id, R.id.edit_text).getVisibility());
		assertEquals(View.VISIBLE, hosted(id, R.id.edit_text_unable).getVisibility());

		FavoriteSettingManager.setEditFlag(app, id, true);
		grid.getLoadingView();
		runStartedEventService();
		assertEquals("Done", editText(id));
	}

	@Test
	public void secondTapInsideTheDebounceWindowLocksEventsOut() {
		// Queues background AsyncTask work here instead of running it, so the test decides when
		// the lockout task runs.
		List<Runnable> background = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		int id = placeWidget();
		tap(id, "EDIT", -1);
		// Two EDIT taps back to back leave edit mode on, so the second one changed nothing.
		tap(id, "EDIT", -1);
		assertTrue(FavoriteSettingManager.getEditFlag(app, id, false));
		Intent edit = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("ACTION_MODE", "EDIT");
		IntentServiceController<FavoriteEventProcessService> duringLockout =
				Robolectric.buildIntentService(FavoriteEventProcessService.class, edit).create();
		long start = SystemClock.uptimeMillis();
		// Running the queued task moves the clock on by 1500 ms and leaves EndProgress set; an
		// intent handled while it is set changes nothing, as the unchanged edit flag shows.
		background.get(0).run();
		assertEquals(1500, SystemClock.uptimeMillis() - start);
		assertTrue(FavoriteSettingManager.EndProgress);
		duringLockout.handleIntent();
		assertTrue(FavoriteSettingManager.getEditFlag(app, id, false));

		// After the main looper runs another 1500 ms, EndProgress is clear and a third EDIT tap
		// leaves edit mode.
		idleFor(1500);
		assertFalse(FavoriteSettingManager.EndProgress);
		tap(id, "EDIT", -1);
		assertFalse(FavoriteSettingManager.getEditFlag(app, id, true));
	}
}
