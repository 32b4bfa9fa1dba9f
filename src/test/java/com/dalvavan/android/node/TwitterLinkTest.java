/*
 * Opens node 39 from the home screen after onboarding and taps its two Twitter links. Each link
 * must load the feed page of its handle or list in the page's web view. host.back() returns to the
 * node between the two taps.
 */
package com.dalvavan.android.node;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import com.dalvavan.android.activity.AppTest;
import com.dalvavan.android.activity.BaseActivity;

import org.junit.Test;

import im.delight.android.webview.AdvancedWebView;

public class TwitterLinkTest extends AppTest {

	/**
	 * Depth-first search of the view tree for the first AdvancedWebView, or null if there is none.
	 */
	private static AdvancedWebView webView(View view) {
		if (view instanceof AdvancedWebView) {
			return (AdvancedWebView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			AdvancedWebView found = webView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private String feedPage() {
		// Reads the URL last given to the web view, through Robolectric's shadow.
		return shadowOf(webView(host.top().getWindow().getDecorView())).getLastLoadedUrl();
	}

	@Test
	public void twitterLinkOpensTheFeedPageOfItsHandleOrList() {
		host.launch();
		onboard();
		// "Out and about": links to a handle ("@portardent") and to a list ("portardent/events").
		BaseActivity.startWithNodeId(host.top(), 39, false);
		host.waitFor("Port Ardent on Twitter", 30000);
		host.click("Port Ardent on Twitter");
		host.waitFor("@portardent", 30000);
		// A handle link opens the handle's own page, and a list link opens that list under the
		// handle.
		assertEquals("https://twitter.com/portardent", feedPage());
		host.back();
		host.click("Harbour events on Twitter");
		host.waitFor("@portardent", 30000);
		assertEquals("https://twitter.com/portardent/lists/events", feedPage());
	}
}
