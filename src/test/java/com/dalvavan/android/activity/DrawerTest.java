/*
 * Opens the side drawer from home after onboarding and checks that it lists ten entries, Links
 * among them. Choosing Sports opens that category under its own title.
 */
package com.dalvavan.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.dalvavan.android.R;

import org.junit.Test;

public class DrawerTest extends AppTest {

	@Test
	public void theDrawerListsTheSideMenuNodesItemsAndOpensThem() {
		host.launch();
		onboard();
		// The toolbar's drawer button, described by the app's name.
		host.click(app.getString(R.string.app_name));
		// The count comes from the list's adapter, so it includes rows that are not on screen.
		ListView items = (ListView) host.top().findViewById(R.id.drawer_listview);
		assertEquals(10, items.getAdapter().getCount());
		assertTrue(host.screen().contains("Links"));
		host.click("Sports");
		// A child of Sports appears once the category has loaded.
		host.waitFor("Harbour FC", 10000);
		assertEquals("Sports", host.top().getTitle().toString());
	}
}
