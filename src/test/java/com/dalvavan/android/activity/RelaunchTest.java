package com.dalvavan.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.dalvavan.android.R;
import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.service.UpdatedNodeService;
import com.dalvavan.android.util.AppUpdate;
import com.dalvavan.android.util.Prefs;

import org.junit.Test;

import java.lang.reflect.Field;
import java.time.Duration;

/** Each start of the app: the sync with the CMS, the config refresh and the prompts, one at a time. */
public class RelaunchTest extends AppTest {

	@Test
	public void eachStartSyncsAtMostOnceAMinuteAndAsksOnePromptUntilItIsAnswered() throws Exception {
		host.launch();
		onboard();
		// No location request on the first run right after onboarding.
		assertNull(shadowOf(host.top()).getLastRequestedPermission());
		host.click("Places");
		host.waitFor("Old Town Museum", 30000);
		// Server changes and a local preference that the starts below must handle.
		cms.changeNode(10, "subtitle", "Espresso on the quay");
		cms.deleteNode(11);
		Prefs.setPref(ConfigDumpService.CMS_CONFIG.DISTANCE_UNIT, "miles");

		// Within the minute: no sync; the config is downloaded again; the update prompt and the
		// location request, not the sign-up form.
		relaunch();
		// The local "miles" is replaced by the downloaded config's "km".
		assertEquals("km", Prefs.getString(ConfigDumpService.CMS_CONFIG.DISTANCE_UNIT));
		assertTrue(host.screen().contains(app.getString(R.string.update_dialog_title)));
		assertFalse(host.screen().contains(app.getString(R.string.regform_dialog_message)));
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(host.top()).getLastRequestedPermission().requestedPermissions[0]);
		host.click(app.getString(R.string.update_dialog_later));
		// A minute of slack for the time the test takes between the click and this check.
		assertTrue(Prefs.getLong(Prefs.KEYS.REMIND_USER_DATE, 0L) > System.currentTimeMillis() + AppUpdate.REMINDER_DELAY_MS - 60000);
		host.click("Places");
		host.waitFor("Old Town Museum", 30000);
		// Still the old subtitle, because no sync ran within the minute.
		assertTrue(host.screen().contains("Coffee on the quay"));

		// A minute later the sync applies the changes; the update waits its 48 hours, so the
		// sign-up form asks; location was granted, so it is not asked for.
		Field lastUpdateMs = UpdatedNodeService.class.getDeclaredField("lastUpdateMs");
		lastUpdateMs.setAccessible(true);
		// Moves the static time of the last sync back a minute instead of waiting one.
		lastUpdateMs.setLong(null, lastUpdateMs.getLong(null) - 60000);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		relaunch();
		assertFalse(host.screen().contains(app.getString(R.string.update_dialog_title)));
		assertNull(shadowOf(host.top()).getLastRequestedPermission());
		host.click(app.getString(R.string.regform_dialog_never));
		host.click("Places");
		host.waitFor("Espresso on the quay", 30000);
		// The deleted node 11 has gone with the sync.
		assertFalse(host.screen().contains("Old Town Museum"));

		// After the 48 hours the update asks again, until this version is skipped.
		Prefs.setPref(Prefs.KEYS.REMIND_USER_DATE, System.currentTimeMillis() - 1);
		relaunch();
		host.click(app.getString(R.string.update_dialog_skip));

		// The rating prompt waits for its fifth quiet start.
		Prefs.setPref("countsincelastdisplaypref", 4);
		relaunch();
		// No dialog of any kind on this start.
		assertFalse(host.screen().contains("[dialog]"));
		relaunch();
		host.click(app.getString(R.string.rate_dont_ask_again));

		// Nothing more, but location: declined before, so the reason comes first.
		Prefs.setPref("countsincelastdisplaypref", 5);
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// With the rationale due, the request waits until the reason has been seen and OK pressed.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
		relaunch();
		assertFalse(host.screen().contains(app.getString(R.string.rate_message)));
		assertNull(shadowOf(host.top()).getLastRequestedPermission());
		host.click(app.getString(android.R.string.ok));
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(host.top()).getLastRequestedPermission().requestedPermissions[0]);
	}

	/** Out of the app, and in again from the launcher, until home shows and its prompts are up. */
	private void relaunch() {
		// Closes every screen, so the next launch starts from the launcher.
		while (host.top() != null) {
			host.back();
		}
		host.launch();
		host.waitFor("Places", 30000);
		// The update prompt comes two seconds after home.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		host.idle();
	}
}
