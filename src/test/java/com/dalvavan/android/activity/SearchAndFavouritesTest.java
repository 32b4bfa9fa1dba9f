package com.dalvavan.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.dalvavan.android.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** A phone tall enough to show the whole side menu. One app run (a JVM) per class, so one test. */
@Config(qualifiers = "h760dp")
public class SearchAndFavouritesTest extends AppTest {

	@Test
	public void searchListsWhatMatchesAndTheStarKeepsTheBookmarks() {
		host.launch();
		onboard();
		String search = app.getString(R.string.menu_search);
		String ok = app.getString(android.R.string.ok);
		String favorites = app.getString(R.string.favorites);

		// Search: the toolbar action opens it; with no words, then with no match, the code's messages.
		host.click(search);
		assertEquals("Search", host.top().getTitle().toString());
		// Pressed again in the search screen, it searches the empty text.
		host.click(search);
		assertTrue(host.screen().contains(app.getString(R.string.search_no_search_text)));
		host.click(ok);
		((EditText) host.top().findViewById(R.id.search_text)).setText("zebra");
		host.click(search);
		host.waitFor(app.getString(R.string.search_nothing_found), 30000);
		host.click(ok);
		// Typed words list the matching nodes, which open.
		((EditText) host.top().findViewById(R.id.search_text)).setText("market");
		host.click(search);
		host.waitFor("Night market", 30000);
		// Only matching nodes are listed.
		assertFalse(host.screen().contains("Harbour Cafe"));
		host.click("Night market");
		host.waitFor("Food and crafts", 30000);

		// Favourites: the star marks the node, with the hint on the first tap of the run.
		host.click(favorites);
		assertTrue(host.screen().contains(app.getString(R.string.favorites_hint)));
		host.click(ok);
		host.click(app.getString(R.string.app_name));
		host.click("Favourites");
		host.waitFor("Night market", 30000);
		assertEquals(favorites, host.top().getTitle().toString());
		// Unmarked from there (no hint now), it leaves the list when the list comes back.
		host.click("Night market");
		host.waitFor("Food and crafts", 30000);
		host.click(favorites);
		// The hint shows once a run, so not on this second tap.
		assertFalse(host.screen().contains(app.getString(R.string.favorites_hint)));
		host.back();
		assertEquals(favorites, host.top().getTitle().toString());
		// The list is rebuilt on return, without the unmarked node.
		assertFalse(host.screen().contains("Night market"));
	}
}
