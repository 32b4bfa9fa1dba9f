package com.dalvavan.android.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.dalvavan.android.R;

import org.junit.Test;

public class DeepLinkTest extends AppTest {

	@Test
	public void aDeepLinkOpensItsNodeAndBackLeadsHome() {
		host.launch();
		onboard();
		// Home is closed first, so the link's screen opens alone, and Back must bring home up.
		host.back();
		host.start(new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.deep_link_url) + "10/harbour-cafe/x")));
		host.waitFor("Coffee on the quay", 10000);
		assertEquals("Harbour Cafe", host.top().getTitle().toString());
		// Opened out of the hierarchy, so Back goes to home rather than out of the app.
		host.back();
		host.waitFor("Places", 10000);
		assertEquals("Port Ardent", host.top().getTitle().toString());
	}
}
