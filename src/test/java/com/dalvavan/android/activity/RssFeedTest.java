/*
 * Opens the Links category through a deep link, then opens its RSS link node. The items must
 * appear in the feed's own order rather than sorted by title. Opening an item shows its page, with
 * its title and text.
 */
package com.dalvavan.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.dalvavan.android.R;

import org.junit.Test;

public class RssFeedTest extends AppTest {

	/** The Links category (nid 8) holds the RSS link node 31 on the feed stubs/cms-data/feeds/news.rss. */
	@Test
	public void anRssLinkShowsItsFeedItemsInFeedOrderAndAnItemOpensItsPage() {
		host.launch();
		onboard();
		// The deep link path opens category 8 directly, without going through the drawer.
		host.start(new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.deep_link_url) + "8/links/x")));
		host.waitFor("Harbour news", 30000);
		host.click("Harbour news");
		host.waitFor("Ferry timetable changes", 30000);
		assertEquals("Harbour news", host.top().getTitle().toString());
		// The feed's order, not the alphabetical one.
		assertTrue(host.screen(), host.screen().contains("Quay works finished\n  Ferry timetable changes\n"));

		host.click("Ferry timetable changes");
		host.waitFor("Website", 30000);
		assertEquals("Ferry timetable changes", host.top().getTitle().toString());
		assertTrue(host.screen(), host.screen().contains("The summer timetable starts on Monday."));
	}
}
