package com.dalvavan.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvavan.android.R;
import com.dalvavan.android.activity.AppTest;
import com.dalvavan.android.activity.WelcomeActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.annotation.Config;

@Config(qualifiers = "h1400dp")
public class RegformTest extends AppTest {

	@Test
	public void sendingTheRegistrationFormFromOnboardingDropsItsPage() {
		host.launch();
		// If neither the button nor a skip link is shown, click throws an AssertionError that
		// prints the screen.
		while (host.find(app.getString(R.string.welcome_regform_button)) == null) {
			host.click(app.getString(R.string.welcome_skip));
		}
		host.click(app.getString(R.string.welcome_regform_button));
		host.waitFor("Submit", 10000);
		host.type("Name *", "Ada");
		host.type("Email *", "ada@example.com");
		host.click("Sports");
		host.click("Submit");
		host.waitFor(app.getString(R.string.webform_post_success), 10000);
		host.click("OK");

		assertTrue(host.top() instanceof WelcomeActivity);
		host.waitFor(app.getString(R.string.welcome_get_started_button), 10000);
		assertEquals(1, cms.getWebformSubmissions().size());
		JsonObject sent = cms.getWebformSubmissions().get(0);
		assertEquals(21, sent.get("nid").getAsInt());
		// The checkbox labelled "Sports" is sent as the lower-case value "sports".
		assertEquals("sports", sent.getAsJsonObject("webform_fields").get("interest").getAsString());
	}
}
