/*
 * Checks how Dates reads event times and how Sort orders nodes whose dates may be unreadable,
 * under the fr-rFR locale. An event that starts at local midnight today counts as today. A node
 * with an end but no start gives an empty detail text. Adding an event whose start cannot be read
 * opens the calendar with the title but no begin time.
 */
package com.dalvavan.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.CalendarContract;

import com.dalvavan.android.node.Node;
import com.dalvavan.android.node.NodeKeys.NODE_KEY;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/** Dates as the event screens, the calendar action and the list sorts read them, on a French phone. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class DatesAndSortTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private static Node node(NODE_KEY key, String value) {
		Node node = new Node();
		node.setValue(key, value);
		return node;
	}

	@Test
	public void anEventFromMidnightTodayIsTodayAndDetailsAndTheCalendarGoWithoutAReadableStart() {
		// Uses the device's default time zone, so the start is local midnight of the current day.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		assertTrue(Dates.isHappeningToday(node(NODE_KEY.ONE_TIME_START, today + "T00:00:00")));

		assertEquals("", Dates.getUserFriendlyStartAndEndForDetailView(app, node(NODE_KEY.ONE_TIME_END, "2030-08-16T03:00:00")));

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// No date format can read this start, so the calendar intent must be built without
		// EXTRA_EVENT_BEGIN_TIME.
		Node openDay = node(NODE_KEY.ONE_TIME_START, "to be announced");
		openDay.setValue(NODE_KEY.TITLE, "Open day");
		Dates.addEventToCalendar(activity, openDay);
		Intent calendar = shadowOf(activity).getNextStartedActivity();
		assertEquals("Open day", calendar.getStringExtra(CalendarContract.Events.TITLE));
		assertFalse(calendar.hasExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME));
	}

	@Test
	public void datedNodesComeBeforeUnreadableDatesInTheDateAndAuthoredSorts() {
		// Past events, every other one with a start that no format reads (enough for a merge sort).
		ArrayList<Node> events = new ArrayList<>();
		for (int i = 0; i < 32; i++) {
			// Odd i gives days 10 + (32 - i) % 11. For example, i = 1 gives 2001-01-19 and i = 21
			// gives 2001-01-10, so the 16 dated events span days 10 to 20.
			events.add(node(NODE_KEY.ONE_TIME_START, i % 2 == 0 ? "to be announced" : "2001-01-" + (10 + (32 - i) % 11)));
		}
		Sort.sort(app, events, Sort.SORT_ORDER.DATE);
		// The sort adds one node to the list, so the dated events sit at indices 1 to 16, oldest
		// first, and the unreadable ones follow from 17.
		assertEquals(33, events.size());
		assertEquals("2001-01-10", events.get(1).getValue(NODE_KEY.ONE_TIME_START));
		assertEquals("2001-01-20", events.get(16).getValue(NODE_KEY.ONE_TIME_START));
		assertEquals("to be announced", events.get(17).getValue(NODE_KEY.ONE_TIME_START));

		ArrayList<Node> posts = new ArrayList<>();
		for (String posted : new String[]{"2030-01-02", "last week", "2030-01-03"}) {
			posts.add(node(NODE_KEY.POST_DATE, posted));
		}
		// AUTHORED puts the newest date first and the unreadable "last week" last.
		Sort.sort(app, posts, Sort.SORT_ORDER.AUTHORED);
		assertEquals("2030-01-03", posts.get(0).getValue(NODE_KEY.POST_DATE));
		assertEquals("last week", posts.get(2).getValue(NODE_KEY.POST_DATE));
	}
}
