/*
 * Stamps the two-stamp pastry card by scan until it is full, then redeems its reward. Each stamp
 * is checked in two ways: in the progress text and in the count of stamp icons not drawn light
 * gray. On tap, the reward leaves the available list for the redeemed list.
 */
package com.dalvavan.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.dalvavan.android.R;

import org.junit.Test;

public class LoyaltyCardTest extends LoyaltyAppTest {

	@Test
	public void aScanAtTheLocationStampsTheCardAndTheLastStampOffersTheRewardRedeemedOnTap() {
		// Only location is granted, so the first tap on the stamp button raises the camera prompt
		// that answerPermissions(true) accepts.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		openCard("Pastry card");
		assertNotNull(host.find("0 of 2 stamps"));
		standAt(45.5017, -73.5540);
		// The camera is asked for first; once granted, the scan starts.
		host.click(app.getString(R.string.loyalty_card_stamp));
		host.answerPermissions(true);
		scan(PASTRY_CODE);
		host.waitFor(app.getString(R.string.loyalty_card_congrats), 30000);
		host.click(app.getString(android.R.string.ok));
		assertNotNull(host.find("1 of 2 stamps"));
		assertEquals(1, earnedStampIcons());

		// This stamp fills the card, so a reward dialog follows the answer and needs its own OK.
		stamp(PASTRY_CODE, "You now have 2 stamps.");
		host.waitFor(app.getString(R.string.loyalty_card_reward_title), 30000);
		host.click(app.getString(android.R.string.ok));
		assertNotNull(host.find("2 of 2 stamps"));
		assertEquals(2, earnedStampIcons());

		host.scrollTo("One free pastry");
		host.click("One free pastry");
		host.click(app.getString(android.R.string.ok));
		// With its only reward redeemed, the available rewards list is hidden.
		assertEquals(View.GONE, host.top().findViewById(R.id.loyalty_card_available_rewards).getVisibility());
		host.scrollTo(app.getString(R.string.loyalty_card_redeemed_rewards));
		assertNotNull(host.find("One free pastry"));
	}

	/**
	 * Counts the children of the stamps row whose background color isn't light gray; a child whose
	 * background isn't a ColorDrawable fails the cast. At 1 of 2 stamps, one colored icon and one
	 * gray icon give 1.
	 */
	private int earnedStampIcons() {
		ViewGroup stamps = (ViewGroup) host.top().findViewById(R.id.loyalty_card_stamps);
		int earned = 0;
		for (int i = 0; i < stamps.getChildCount(); i++) {
			earned += ((ColorDrawable) stamps.getChildAt(i).getBackground()).getColor() == Color.LTGRAY ? 0 : 1;
		}
		return earned;
	}
}
