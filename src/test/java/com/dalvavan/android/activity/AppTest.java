package com.dalvavan.android.activity;

import android.app.Application;

import com.dalvavan.android.R;
import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.util.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.cms.CmsServer;
import stubs.host.Host;

/**
 * A new install pointed at the CMS stand-in (as the hidden settings screen does), run by the Host.
 * Each test class runs in a JVM of its own (surefire reuseForks=false), as each app start is a new
 * process on a device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
	protected final Application app = RuntimeEnvironment.getApplication();
	protected CmsServer cms;
	protected Host host;

	@Before
	public void startCms() throws Exception {
		// A new server per test; both server prefs point at it before the app starts.
		cms = new CmsServer(0);
		Prefs.setPref(ConfigDumpService.CMS_CONFIG.CONFIG_SERVER, cms.getUrl());
		Prefs.setPref(ConfigDumpService.CMS_CONFIG.CONTENT_SERVER, cms.getUrl());
		host = new Host(500);
	}

	@After
	public void stopCms() {
		// Stopped after every test, even a failing one.
		cms.stop();
	}

	/** Through onboarding ("Skip" to "Get started") to the home category. */
	protected void onboard() {
		// Skip is pressed while it shows, so the number of onboarding pages does not matter.
		while (host.find(app.getString(R.string.welcome_skip)) != null) {
			host.click(app.getString(R.string.welcome_skip));
		}
		host.click(app.getString(R.string.welcome_get_started_button));
		// The longest wait: the first content comes from the server.
		host.waitFor("Places", 90000);
	}
}
