/*
 * Takes the coffee card's stamp button through each refusal in turn. The refusals are no location
 * fix yet, a fix about 2 km north of where later scans succeed, the pastry card's code, and a
 * second scan on the same day as an accepted one. The progress text shows that no refusal adds a
 * stamp.
 */
package com.dalvavan.android.fragment;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.dalvavan.android.R;

import org.junit.Test;

public class LoyaltyCardScanErrorsTest extends LoyaltyAppTest {

	@Test
	public void aScanWithNoFixAwayFromTheLocationWithAnotherCardsCodeOrTooSoonAddsNoStamp() {
		// Both permissions are granted up front, so the first refusal comes from the absent fix
		// and not from a prompt.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
		openCard("Coffee card");
		stamp(COFFEE_CODE, app.getString(R.string.loyalty_card_error_no_gps_fix));
		standAt(45.5200, -73.5540);
		stamp(COFFEE_CODE, app.getString(R.string.loyalty_card_error_user_not_at_location));
		standAt(45.5017, -73.5540);
		stamp(PASTRY_CODE, app.getString(R.string.loyalty_card_error_code_for_another_card));
		assertNotNull(host.find("0 of 5 stamps"));

		// Once a day: the second scan the same day is turned away.
		stamp(COFFEE_CODE, "You now have 1 stamps.");
		stamp(COFFEE_CODE, app.getString(R.string.loyalty_card_error_stamp_frequency));
		assertNotNull(host.find("1 of 5 stamps"));
	}
}
