package com.dalvavan.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalvavan.android.R;

import org.junit.Test;

public class SplashTest extends AppTest {

	@Test
	public void newInstallDownloadsConfigAndOnboardsThenNextStartOpensHome() {
		host.launch();
		// A new install goes to onboarding first.
		assertTrue(host.top() instanceof WelcomeActivity);
		onboard();
		assertEquals("Port Ardent", host.top().getTitle().toString());
		assertTrue(host.screen().contains("What's on"));
		// Right after onboarding the launch prompts stay quiet.
		assertFalse(host.screen().contains(app.getString(R.string.update_dialog_title)));

		host.back();
		// Back from home leaves the app.
		assertEquals(null, host.top());
		host.launch();
		// The cached config opens home at once, and the launch prompts are back.
		host.waitFor(app.getString(R.string.update_dialog_title), 10000);
		host.waitFor("Places", 10000);
		assertTrue(host.top() instanceof BaseActivity);
	}
}
