/*
 * Starts the app with its config marked as present but without a home node id. Onboarding still
 * shows, and it ends on home.
 */
package com.dalvavan.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvavan.android.util.Prefs;

import org.junit.Test;

public class SplashCachedConfigTest extends AppTest {

	@Test
	public void aCachedConfigWithoutTheHomeNodeStillOnboardsAndTheRefreshedConfigLeadsHome() {
		// Marked present, but the home node id never arrived.
		Prefs.setPref(Prefs.KEYS.APP_HAS_REMOTE_CONFIG, true);
		host.launch();
		assertTrue(host.screen(), host.top() instanceof WelcomeActivity);
		onboard();
		assertEquals("Port Ardent", host.top().getTitle().toString());
	}
}
