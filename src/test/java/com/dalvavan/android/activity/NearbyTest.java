/*
 * Checks the nearby list in three stages. Without a location fix, the drawer's nearby button shows
 * a toast, and the built nearby category has empty contents. A simulated fix then gives a count of
 * 2, the Harbour Cafe and the summer concert. Lighthouse Point is too far for its radius, and Boat
 * Shed has radius -1. A node's distance follows the config's unit, which is read again each time
 * the node is opened.
 */
package com.dalvavan.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.TextView;

import com.dalvavan.android.R;
import com.dalvavan.android.node.NodeKeys;
import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.service.TriggeringService;
import com.dalvavan.android.util.Prefs;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class NearbyTest extends AppTest {

	@Test
	public void aLocationGivesTheNodesWithinTheirRadiusAsNearbyWithDistancesInTheConfigsUnit() {
		// The permission is granted before launch, so the app can receive location updates.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		host.launch();
		onboard();
		// Before any location, nothing is nearby.
		host.click(app.getString(R.string.app_name));
		host.top().findViewById(R.id.navigation_drawer_triggering_button).performClick();
		host.idle();
		// No fix has arrived yet, so the button gives a toast instead of a screen.
		assertEquals(app.getString(R.string.triggering_no_nodes), ShadowToast.getTextOfLatestToast());
		// Back closes the drawer.
		host.back();
		// Built then all the same (by a drawer button from before the list emptied), the nearby list is empty.
		assertEquals("", TriggeringService.getCategoryNodeWithTriggeringNodes(app).getValue(NodeKeys.NODE_KEY.CONTENTS, ""));

		// By the Boat Shed, whose radius -1 never triggers; the Lighthouse (300 m) is 2 km away.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(45.5010);
		here.setLongitude(-73.5540);
		// The fix is stamped with the current wall clock and elapsed time.
		here.setTime(System.currentTimeMillis());
		here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// The shadow location manager delivers the fix, and idling lets the app handle it.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		host.idle();

		host.click(app.getString(R.string.app_name));
		TextView count = (TextView) host.top().findViewById(R.id.navigation_drawer_triggering_count);
		// The badge counts the two nodes inside their radius.
		assertEquals("2", count.getText().toString());
		host.top().findViewById(R.id.navigation_drawer_triggering_button).performClick();
		host.waitFor("Harbour Cafe", 30000);
		assertEquals(app.getString(R.string.nearby_locations), host.top().getTitle().toString());
		String nearby = host.screen();
		assertTrue(nearby.contains("Summer concert"));
		assertFalse(nearby.contains("Lighthouse Point"));
		assertFalse(nearby.contains("Boat Shed"));

		host.click("Harbour Cafe");
		host.waitFor("78 m", 30000);
		host.back();
		// 78 m is about 0.048 miles, and to two decimals that is 0.05. The new unit shows when the
		// node is opened again.
		Prefs.setPref(ConfigDumpService.CMS_CONFIG.DISTANCE_UNIT, "miles");
		host.click("Harbour Cafe");
		host.waitFor("0.05 mi", 30000);
	}
}
