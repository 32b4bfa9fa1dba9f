package com.dalvavan.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.dalvavan.android.R;
import com.dalvavan.android.fragment.CategoryFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

public class GamesAndPagesTest extends AppTest {

	/**
	 * One app run (the app starts once a process): game 16 (Harbour FC 1|0|2, City Rovers 0|1|0)
	 * in progress in the Sports category's scores display, its visitors without a team node; then
	 * the town map, whose link map is red over the top half (contents[0], Places) and orange below
	 * (contents[1], What's on), and once more with a link map that fails to load.
	 */
	@Test
	public void gamesAndCustomPages() {
		long now = System.currentTimeMillis();
		// A time span from an hour before now to an hour after, so game 16 counts as in progress.
		cms.changeNode(16, "time", gmt(now - 3600000) + " to " + gmt(now + 3600000));
		// Blanked so that the scores come from the periods, there is no winner and the visitors
		// have no node.
		for (String key : new String[]{"home_score", "visitor_score", "winner", "visitor_team_nid"}) {
			cms.changeNode(16, key, "");
		}
		// Node 5 is the Sports category, which is set to show scores.
		cms.changeNode(5, "default_display", "scores");
		host.launch();
		onboard();
		host.click("Sports");
		host.waitFor("3rd", 30000);
		// Scores summed from the periods, and the period being played.
		assertTrue(host.screen(), host.screen().contains("Harbour FC\n  3\n  @\n  1\n  3rd\n  City Rovers\n"));
		host.click("3rd");
		host.waitFor("Total", 30000);
		// The score card: periods, then the total; the home team's row first (config home_team_first 1).
		assertTrue(host.screen(), host.screen().contains("  1\n  2\n  3\n  Total\n  1\n  0\n  2\n  3\n  0\n  1\n  0\n  1\n"));
		// A team without a node opens nothing; one with a node opens it.
		host.click("City Rovers");
		// The title is unchanged, so nothing opened.
		assertEquals("Harbour FC vs City Rovers", host.top().getTitle().toString());
		host.click("Harbour FC");
		assertEquals("Harbour FC", host.top().getTitle().toString());
		host.back();
		host.back();
		host.back();

		host.click("Town map");
		View page = ((ViewGroup) host.top().findViewById(R.id.fragment_wrapper)).getChildAt(0);
		// A tap at three quarters of the height lands in the orange lower half, which is
		// contents[1], What's on.
		host.tap(page, page.getWidth() / 2f, page.getHeight() * 0.75f);
		host.waitFor("Night market", 30000);
		assertEquals("What's on", host.top().getTitle().toString());
		host.back();
		host.back();

		// Custom pages are fetched again each time they open.
		cms.changeNode(6, "custom_screen_portrait_map", cms.getUrl() + "/images/missing.png");
		host.click("Town map");
		host.waitFor("What's on", 30000);
		assertEquals("Town map", host.top().getTitle().toString());
		assertTrue(((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.fragment_wrapper) instanceof CategoryFragment);
	}

	/**
	 * CMS times in GMT with no zone suffix; Locale.US keeps the digits ASCII.
	 */
	private static String gmt(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(millis));
	}
}
