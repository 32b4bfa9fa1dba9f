package com.dalvavan.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.CalendarContract;
import android.widget.TextView;

import com.dalvavan.android.R;
import com.dalvavan.android.node.NodeCache;
import com.dalvavan.android.node.NodeKeys.NODE_KEY;

import java.time.Instant;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * Landscape, where lists are grids whose short event cells show start and end. The CMS sends GMT
 * times; in UTC they read as sent. One app run (a JVM) per class, so one test.
 */
@Config(qualifiers = "w800dp-h600dp-land")
public class DealsAndEventsTest extends AppTest {

	@Test
	public void aDealIsRedeemedOnceInItsDaysAndEventsShowTheirTimesAndGoToTheCalendar() {
		// Set before launch so that the app formats times in UTC, where 21:00Z reads as "9:00 PM"
		// in the asserted strings.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		host.launch();
		onboard();
		String ok = app.getString(android.R.string.ok);
		String redeemNow = app.getString(R.string.deal_redeem_now_label);

		// Deals: redeeming asks first, then shows a code.
		host.click("Deals and rewards");
		host.waitFor("Two coffees for one", 30000);
		host.click("Two coffees for one");
		host.waitFor(redeemNow, 30000);
		host.click(redeemNow);
		assertTrue(host.screen().contains(app.getString(R.string.deal_redeem)));
		host.click(ok);
		assertTrue(host.screen().contains("Code: "));
		host.click(ok);
		// The use is kept: opened again, the deal says when, and refuses a second go within 7 days.
		host.back();
		host.click("Two coffees for one");
		host.waitFor("Two coffees for one", 30000);
		String redeemed = ((TextView) host.top().findViewById(R.id.redeem_now)).getText().toString();
		assertTrue(redeemed, redeemed.startsWith("Redeemed on "));
		host.click(redeemed);
		assertTrue(host.screen().contains(app.getString(R.string.deal_cannot_redeem_title)));
		// Redeemed moments ago, so just under 7 days remain, and they are shown as "6 days".
		assertTrue(host.screen().contains(app.getString(R.string.deal_redeemed_too_soon, "6 days")));
		host.click(ok);
		// Eight days on, it can be redeemed again.
		host.back();
		// Moves the cached deal node's last use back 8 days (8 × 86 400 000 ms), which is beyond
		// the 7-day wait.
		NodeCache.getNodesUsingNid(14).get(0).setValue(NODE_KEY.DEAL_LAST_USE, String.valueOf(System.currentTimeMillis() - 8 * 86400000L));
		host.click("Two coffees for one");
		host.waitFor(redeemNow, 30000);
		host.click(redeemNow);
		assertTrue(host.screen().contains(app.getString(R.string.deal_redeem)));
		// Three steps back: the dialog, the deal, then the deals list.
		host.back();
		host.back();
		host.back();

		// Events: of the concert's three dates the one in 2020 is gone; cells show start and end.
		host.click("What's on");
		host.waitFor("Night market", 30000);
		String list = host.screen();
		assertTrue(list, list.contains("Jul 2 - 3, 2030") && list.contains("Jul 9 - 10, 2030"));
		// Splitting on the title gives one more piece than there are matches, so this counts two
		// concert cells.
		assertEquals(list, 2, list.split("Summer concert").length - 1);
		host.click("Night market");
		host.waitFor("August 15, 2030, 9:00 PM - August 16, 2030, 3:00 AM", 30000);
		host.click(app.getString(R.string.add_to_calendar_menu));
		// The first intent in host.outside is this calendar insert, and the second is the
		// fireworks one.
		Intent calendar = host.outside.get(0);
		assertEquals(Intent.ACTION_INSERT, calendar.getAction());
		assertEquals(CalendarContract.Events.CONTENT_URI, calendar.getData());
		assertEquals("Night market", calendar.getStringExtra(CalendarContract.Events.TITLE));
		assertEquals(Instant.parse("2030-08-15T21:00:00Z").toEpochMilli(), calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
		assertEquals(Instant.parse("2030-08-16T03:00:00Z").toEpochMilli(), calendar.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
		// An event with a start alone: the calendar gets the start only.
		host.back();
		host.click("Harbour fireworks");
		host.waitFor("December 31, 2030, 11:00 PM", 30000);
		host.click(app.getString(R.string.add_to_calendar_menu));
		calendar = host.outside.get(1);
		assertEquals(Instant.parse("2030-12-31T23:00:00Z").toEpochMilli(), calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
		// Read through getExtras, because getLongExtra's default of 0 could not tell an absent end
		// from a zero one.
		assertNull(calendar.getExtras().get(CalendarContract.EXTRA_EVENT_END_TIME));
	}
}
