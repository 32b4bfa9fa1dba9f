/*
 * With the stub CMS stopped, the splash screen shows its load error. OK closes the app.
 */
package com.dalvavan.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvavan.android.R;

import org.junit.Test;

public class SplashNoServerTest extends AppTest {

	@Test
	public void withoutTheServerSplashSaysItCannotLoadAndCloses() {
		// The server is stopped before launch, so the first config download fails.
		cms.stop();
		host.launch();
		host.waitFor(app.getString(R.string.splash_unable_to_load_app_config_data), 20000);
		assertTrue(host.screen().contains(app.getString(R.string.splash_unable_to_load_app_config_data_title)));
		host.click(app.getString(android.R.string.ok));
		// No top activity means the app has closed.
		assertEquals(null, host.top());
	}
}
