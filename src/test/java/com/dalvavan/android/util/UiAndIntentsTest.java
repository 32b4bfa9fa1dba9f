/*
 * Checks three screen helpers under the xhdpi density. Short hex colours expand each digit, with
 * or without a leading '#'. A padding given as a dimension resource equals its pixel size, scaled
 * from dp once, not twice. A link opened through Intents reaches the browser chooser exactly as
 * written, and a map field with no point yet previews a fixed default centre.
 */
package com.dalvavan.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;

import com.dalvavan.android.R;
import com.dalvavan.android.util.UI.UI;
import com.dalvavan.android.util.webforms.GmapFormElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;

/** Colours and paddings the screens are built with, and links handed to the browser. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class UiAndIntentsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void shortHexColoursStandForTheirDoubledDigitsAndPaddingsAreScaledOnce() {
		assertEquals(Color.WHITE, UI.getColorIntFromString("#fff", Color.BLACK));
		// "123" has no '#', and each digit still doubles, giving 0x11, 0x22, 0x33.
		assertEquals(Color.rgb(0x11, 0x22, 0x33), UI.getColorIntFromString("123", Color.BLACK));

		// xhdpi scales dp by 2. Scaling twice would make the padding below four times its dp value
		// instead of two.
		int padding = app.getResources().getDimensionPixelSize(R.dimen.activity_padding);
		assertEquals(padding, UI.getLinearLayout(app, R.dimen.activity_padding, true).getPaddingTop());
		assertEquals(padding, UI.getScrollViewWithLinearLayout(app, R.dimen.activity_padding).getPaddingTop());
	}

	@Test
	public void theBrowserGetsTheLinkAsWritten() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Intents.openUrlRunnable(activity, "https://example.org/Guide?Page=Two", null, null, true, false).run();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// Robolectric records only the chooser; the browser intent it wraps, in EXTRA_INTENT, must
		// keep the capitals in both the path and the query.
		assertEquals("https://example.org/Guide?Page=Two", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
	}

	@Test
	public void aMapFieldWithNoPointYetPreviewsTheDefaultCentre() throws Exception {
		GmapFormElement where = new GmapFormElement(new JSONObject("{'form_key':'where','name':'Where','required':'0','value':'','weight':'6','lat':'','lon':''}"));
		// getMiniMapUrl is private, so the test calls it by reflection, passing an empty latitude
		// and longitude.
		Method preview = GmapFormElement.class.getDeclaredMethod("getMiniMapUrl", android.content.Context.class, String.class, String.class);
		preview.setAccessible(true);
		String url = (String) preview.invoke(where, Robolectric.buildActivity(Activity.class).setup().get(), "", "");
		// With no point given, the URL's center must be the fixed default pair asserted here.
		assertTrue(url, url.contains("&center=9.9328081,-84.0796131"));
	}
}
