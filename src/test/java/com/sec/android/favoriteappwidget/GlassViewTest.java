/*
 * Builds GlassView for widget 7 and checks that it reloads grid 7 exactly 700 ms after creation,
 * not at 699 ms, and that it finishes at that moment.
 */
package com.sec.android.favoriteappwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GlassViewTest extends WidgetTestSupport {
	@Test
	public void reloadsThatGridAfter700msAndFinishes() {
		GlassView glass = Robolectric.buildActivity(GlassView.class, new Intent().putExtra("appWidgetId", 7)).create().get();
		idleFor(699);
		assertFalse(glass.isFinishing());
		idleFor(1);
		assertEquals(Collections.singletonList(7), Launcher.reloads);
		assertTrue(glass.isFinishing());
	}
}
