/*
 * Checks the push topics across their lifecycle. The first launch subscribes every topic before
 * onboarding. Unchecking Sports on the onboarding topics screen and saving leaves three topics,
 * and onboarding then resumes on the sign-up page. Reopened later through the Links category's
 * Settings node, the checkboxes still reflect that choice. With the topics config emptied, the
 * screen shows a message and returns to the settings activity.
 */
package com.dalvavan.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.dalvavan.android.R;
import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.util.Prefs;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;

import java.util.Arrays;
import java.util.TreeSet;

public class PushTopicsTest extends AppTest {

	@Test
	public void theFirstRunSubscribesEveryTopicAndTheChoicesMadeInOnboardingAreKept() {
		host.launch();
		// Each side is a set, so the comparison ignores the order in which the topics were
		// subscribed.
		assertEquals(new TreeSet<>(Arrays.asList("Deals", "Events", "News", "Sports")), FirebaseMessaging.getSubscribedTopics());
		host.click(app.getString(R.string.welcome_skip));
		host.click(app.getString(R.string.welcome_push_subscriptions_button));
		assertEquals(app.getString(R.string.title_push_by_topic), host.top().getTitle().toString());
		// Sports starts checked, so this click unchecks it.
		host.click("Sports");
		host.click(app.getString(R.string.config_save));
		// Saving unsubscribes Sports right away.
		assertEquals(new TreeSet<>(Arrays.asList("Deals", "Events", "News")), FirebaseMessaging.getSubscribedTopics());
		// Back in onboarding, on the page after the topics.
		host.waitFor(app.getString(R.string.welcome_regform), 30000);
		onboard();

		// The Settings link, then the topics again: the choices are as left.
		host.click(app.getString(R.string.app_name));
		// The Settings entry is a node inside the Links category.
		host.click("Links");
		host.waitFor("Settings", 30000);
		host.click("Settings");
		host.click(app.getString(R.string.config_push_topics));
		assertFalse(((CheckBox) host.find("Sports")).isChecked());
		assertTrue(((CheckBox) host.find("News")).isChecked());
		host.back();

		// With no topics in the config, the screen says so and closes.
		Prefs.setPref(ConfigDumpService.CMS_CONFIG.PUSH_BY_SUBJECT, "");
		host.click(app.getString(R.string.config_push_topics));
		assertTrue(host.screen().contains(app.getString(R.string.push_by_topic_none_found)));
		host.click(app.getString(android.R.string.ok));
		assertTrue(host.top() instanceof ConfigActivity);
	}
}
