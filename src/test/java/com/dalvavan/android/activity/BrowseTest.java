/*
 * Checks that a category node opens CategoryFragment with the category's title, that back returns
 * to the home title, and that a custom page node opens CustomPageFragment.
 */
package com.dalvavan.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;

import com.dalvavan.android.R;
import com.dalvavan.android.fragment.CategoryFragment;
import com.dalvavan.android.fragment.CustomPageFragment;

import org.junit.Test;

public class BrowseTest extends AppTest {

	@Test
	public void tappingAContentNodeOpensItWithTheFragmentItsTypeNamesAndBackReturns() {
		host.launch();
		onboard();
		host.click("Places");
		host.waitFor("Harbour Cafe", 10000);
		assertEquals("Places", host.top().getTitle().toString());
		assertTrue(fragment() instanceof CategoryFragment);

		host.back();
		assertEquals("Port Ardent", host.top().getTitle().toString());
		host.click("Town map");
		assertTrue(fragment() instanceof CustomPageFragment);
	}

	private Object fragment() {
		// Reads the current fragment from the top activity, which must be a FragmentActivity or
		// the cast fails.
		return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.fragment_wrapper);
	}
}
