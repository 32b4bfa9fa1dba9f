/*
 * Drives the app through one long session against the CMS server: ads in a category open their
 * page and log impressions, and a voting category keeps a single choice. Links and a place's
 * action buttons send the expected intents, and a search that matches only an ad finds nothing.
 * Intents collected by the host are compared as text, in the order they were sent.
 */
package com.dalvavan.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.dalvavan.android.R;
import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.util.L;
import com.dalvavan.android.util.Prefs;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AdsVotingAndLinksTest extends AppTest {

	/**
	 * One app run (the app starts once a process): category 172 with banner ad 23, interstitial ad
	 * 24 and inline ad 22, each leading to the welcome page; voting category 7 on 10, 11 and ad 22;
	 * the Links category and link 173 to node 10's page on the app's own server; a search that only
	 * ad 22 matches.
	 */
	@Test
	public void adsVotingWebLinksAndActions() throws Exception {
		// Analytics goes to the log, which shows with the debug output setting from the process start.
		Prefs.setPref(ConfigDumpService.CMS_CONFIG.SHOW_DEBUG_OUTPUT.backendName(), 1);
		Field logEnabled = L.class.getDeclaredField("enabled");
		logEnabled.setAccessible(true);
		logEnabled.set(null, null);
		// Every ad leads to this page, so waiting for its URL shows the ad was opened.
		String page = cms.getUrl() + "/pages/welcome.html";
		host.launch();
		onboard();
		host.scrollTo("Harbour tours");
		host.click("Harbour tours");
		host.waitFor("Museum night", 30000);
		host.waitFor("Harbour Cafe banner", 30000);
		host.click("Museum night");
		host.waitFor(page, 30000);
		host.back();
		host.click("Harbour Cafe banner");
		host.waitFor(page, 30000);
		host.back();
		// The inline ad is the category's first cell.
		((ViewGroup) host.top().findViewById(R.id.category_list)).getChildAt(0).performClick();
		host.waitFor(page, 30000);
		// Impressions are read from the BAR-Z log tag after all three ads were opened, and each is
		// matched by its title and node id.
		List<String> log = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BAR-Z")) {
			log.add(item.msg);
		}
		for (String ad : new String[]{"Harbour boat tours (22)", "Harbour Cafe banner (23)", "Museum night (24)"}) {
			assertTrue(ad, log.contains("Analytics event: IMPRESSION - ad: " + ad));
		}
		host.back();
		host.back();

		host.scrollTo("Best cafe of the year");
		host.click("Best cafe of the year");
		host.waitFor("Old Town Museum", 30000);
		// Two rows: the category's two nodes, without ad 22.
		assertEquals(2, ((ListView) host.top().findViewById(R.id.list)).getAdapter().getCount());
		check("Old Town Museum");
		check("Harbour Cafe");
		String screen = host.screen();
		// After both are checked, only the last one checked is marked: its title is followed by
		// Selected, and Selected appears only once on screen.
		assertTrue(screen, screen.contains("Harbour Cafe\n  Selected\n") && screen.indexOf("Selected") == screen.lastIndexOf("Selected"));
		host.back();

		host.scrollTo("Links");
		host.click("Links");
		host.scrollTo("Welcome page");
		host.click("Welcome page");
		host.waitFor(page, 30000);
		host.menu(app.getString(R.string.menu_open_in_browser));
		host.back();
		host.scrollTo("Harbour Cafe link");
		host.click("Harbour Cafe link");
		host.waitFor("Coffee on the quay", 30000);
		for (String action : new String[]{"Call", "Email", "Directions", "Share"}) {
			host.click(action);
		}
		host.scrollTo("Facebook");
		host.click("Instagram");
		host.click("Yelp");
		List<String> intents = new ArrayList<>();
		for (Intent intent : host.outside) {
			intents.add(describe(intent));
		}
		// The expected lines follow the click order, starting with the browser chooser. Facebook
		// is clicked only after this comparison, and its page is waited for on screen instead.
		assertEquals(String.join("\n",
				"chooser: android.intent.action.VIEW " + page,
				"android.intent.action.DIAL tel:5550102000",
				"chooser: android.intent.action.SENDTO mailto:hello@harbourcafe.example",
				"android.intent.action.VIEW google.navigation:q=45.5017,-73.5540 in com.google.android.apps.maps",
				"chooser: android.intent.action.SEND null Harbour Cafe - " + cms.getUrl() + "/10",
				"chooser: android.intent.action.VIEW http://instagram.com/_u/harbourcafe",
				"android.intent.action.VIEW https://www.yelp.com/biz/harbour-cafe"), String.join("\n", intents));
		host.click("Facebook");
		host.waitFor("http://facebook.com/harbourcafe", 30000);

		host.back();

		// The search results allow no ads.
		host.click("Search");
		((EditText) host.top().findViewById(R.id.search_text)).setText("boat tours");
		host.top().findViewById(R.id.search_button).performClick();
		// Ad 22 is the only match for "boat tours", so the nothing-found text appears.
		host.waitFor(app.getString(R.string.search_nothing_found), 30000);
	}

	/**
	 * Clicks the vote checkmark in the row holding the nominee's text, two parents up from the
	 * text view, then waits until the app is idle.
	 */
	private void check(String nominee) {
		((View) host.find(nominee).getParent().getParent()).findViewById(R.id.node_base_vote_checkmark).performClick();
		host.idle();
	}

	/**
	 * Turns an intent into one line. A chooser is unwrapped from EXTRA_INTENT and gets a "chooser:
	 * " prefix, followed by the action, the decoded data, the package if set and EXTRA_TEXT if
	 * present. A SEND with no data prints null.
	 */
	private static String describe(Intent intent) {
		Intent chosen = intent.getParcelableExtra(Intent.EXTRA_INTENT);
		if (chosen != null) {
			return "chooser: " + describe(chosen);
		}
		return intent.getAction() + " " + Uri.decode(intent.getDataString()) + (intent.getPackage() == null ? "" : " in " + intent.getPackage())
				+ (intent.hasExtra(Intent.EXTRA_TEXT) ? " " + intent.getStringExtra(Intent.EXTRA_TEXT) : "");
	}
}
