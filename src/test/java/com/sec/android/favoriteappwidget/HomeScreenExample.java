/*
 * Places a widget with three apps installed and one unread count, then prints the button text and
 * each slot's label and badge state, to show what a launcher would display; it asserts nothing.
 */
package com.sec.android.favoriteappwidget;

import android.view.View;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import com.sec.badge.BadgeProvider;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the widget as a launcher would and prints what it shows. Not a test: run it with
 * mvn -B test -Dtest=HomeScreenExample
 */
public class HomeScreenExample extends WidgetTestSupport {
	@Test
	public void placeTheWidgetAndShowItsSlots() {
		install(CONTACTS, CONTACTS_CLASS, "Contacts");
		install(BROWSER, BROWSER_CLASS, "Browser");
		install("com.example.notes", "com.example.notes.NotesActivity", "Notes");

		// The badge provider must be registered before unread() inserts into it.
		Robolectric.setupContentProvider(BadgeProvider.class, "com.sec.badge");
		unread(BROWSER, BROWSER_CLASS, 4);

		int id = placeWidget();
		System.out.println("Widget " + id + ", button: " + ((TextView) hosted(id, R.id.edit_text)).getText());
		RemoteViewsFactory grid = grid(id);
		for (int position = 0; position < grid.getCount(); position++) {
			// Draws each slot by applying getViewAt, as a launcher would, before its title and
			// badge are read.
			View slot = slot(grid, position);
			String title = ((TextView) slot.findViewById(R.id.port_grid_app_title)).getText().toString();
			boolean badge = slot.findViewById(R.id.port_showbadge).getVisibility() == View.VISIBLE;
			System.out.println("  slot " + position + ": " + title + (badge ? "  [unread badge]" : ""));
		}
	}
}
