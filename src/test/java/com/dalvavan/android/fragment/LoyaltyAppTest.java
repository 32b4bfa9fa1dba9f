package com.dalvavan.android.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.dalvavan.android.R;
import com.dalvavan.android.activity.AppTest;
import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureActivity;

/** The Harbour Cafe's loyalty cards, stamped by a scan (the data's location 10, cards 15 and 140). */
public abstract class LoyaltyAppTest extends AppTest {
	/**
	 * The two cards' codes. A scan of one on the other card's screen is refused as another card's
	 * code.
	 */
	protected static final String COFFEE_CODE = "HARBOUR-CAFE-1";
	protected static final String PASTRY_CODE = "HARBOUR-PASTRY-1";

	/** From home to the card, through the location that lists it. */
	protected void openCard(String title) {
		// Each step waits up to 30000 ms for the next screen's text, so slow loads don't fail the
		// test.
		host.launch();
		onboard();
		host.click("Places");
		host.waitFor("Harbour Cafe", 30000);
		host.click("Harbour Cafe");
		host.waitFor("Coffee on the quay", 30000);
		host.scrollTo(title);
		host.click(title);
		host.waitFor(app.getString(R.string.loyalty_card_stamp), 30000);
	}

	/** A location fix, as the system's location manager hands it to the screen's listener. */
	protected void standAt(double latitude, double longitude) {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		here.setTime(System.currentTimeMillis());
		// Both the wall clock and the boot clock read now, so the fix is current by either
		// measure.
		here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		// Runs the listener before the caller's next step, so the screen already has the fix.
		host.idle();
	}

	/** The scanner, on top, reads the code and returns it as zxing's CaptureActivity does. */
	protected void scan(String code) {
		Activity scanner = host.top();
		// Fails with the whole screen's text when something other than the scanner is on top.
		assertTrue(host.screen(), scanner instanceof CaptureActivity);
		// The result uses zxing's own action and extras, the ones a real scan returns.
		scanner.setResult(Activity.RESULT_OK, new Intent(Intents.Scan.ACTION).putExtra(Intents.Scan.RESULT, code)
				.putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE"));
		scanner.finish();
		host.idle();
	}

	/** Taps the stamp button, scans the code and waits for the answer, then closes it with OK. */
	protected void stamp(String code, String answer) {
		host.click(app.getString(R.string.loyalty_card_stamp));
		scan(code);
		host.waitFor(answer, 30000);
		host.click(app.getString(android.R.string.ok));
	}
}
