/*
 * Checks the add-app path. Tapping an empty slot starts PickActivity in a new task; PickActivity
 * asks the system picker for a launcher app and writes the chosen component into the tapped slot.
 * pickFor performs the tap and builds the activity from the intent that the tap started, so the
 * activity receives the widget id and the position carried in that intent.
 */
package com.sec.android.favoriteappwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PickActivityTest extends WidgetTestSupport {
	/** Taps the empty slot and opens the picker that the tap starts. */
	PickActivity pickFor(int id, int position) {
		tap(id, "ITEM_ADD", position);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(PickActivity.class.getName(), started.getComponent().getClassName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		return Robolectric.buildActivity(PickActivity.class, started).create().get();
	}

	@Test
	public void pickedAppIsWrittenIntoTheTappedSlot() {
		install(BROWSER, BROWSER_CLASS, "Browser");
		int id = placeWidget();
		grid(id);
		PickActivity pick = pickFor(id, 2);
		// The picker request is ACTION_PICK_ACTIVITY, and its EXTRA_INTENT asks for launcher
		// activities.
		Intent request = shadowOf(pick).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK_ACTIVITY, request.getAction());
		Intent listed = request.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(listed.hasCategory(Intent.CATEGORY_LAUNCHER));

		// An OK result that names Browser fills slot 2, shows a toast, starts
		// FavoriteWidgetService for this widget, reloads its grid once and finishes.
		shadowOf(pick).receiveResult(request, Activity.RESULT_OK, new Intent().setComponent(new ComponentName(BROWSER, BROWSER_CLASS)));
		assertEquals(BROWSER + "/" + BROWSER_CLASS, rows(id).get(2));
		assertEquals("Shortcut added", ShadowToast.getTextOfLatestToast());
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(FavoriteWidgetService.class.getName(), service.getComponent().getClassName());
		assertEquals(id, service.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertEquals(Collections.singletonList(id), Launcher.reloads);
		assertTrue(pick.isFinishing());
	}

	@Test
	public void cancelledPickOnlyFinishes() {
		int id = placeWidget();
		grid(id);
		PickActivity pick = pickFor(id, 0);
		// A cancelled result with no data leaves slot 0 empty, reloads nothing and only finishes.
		shadowOf(pick).receiveResult(shadowOf(pick).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals("null/null", rows(id).get(0));
		assertTrue(pick.isFinishing());
		assertTrue(Launcher.reloads.isEmpty());
	}
}
