/*
 * Checks that getClassName drops spaces and underscores, capitalises each word, maps null to an
 * empty string, and leaves an already mapped name unchanged.
 */
package com.dalvavan.android.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** CMS type strings pick node and fragment classes through getClassName (see Reflection). */
public class StringsTest {

	@Test
	public void getClassNameMapsCmsTypesToClassNames() {
		assertEquals("CustomPage", Strings.getClassName("Custom Page"));
		assertEquals("Search", Strings.getClassName("SEARCH"));
		assertEquals("Category", Strings.getClassName("category"));
		assertEquals("WebformMap", Strings.getClassName("Webform Map"));
		assertEquals("LoyaltyCard", Strings.getClassName("loyalty_card"));
		assertEquals("", Strings.getClassName(null));
		assertEquals("CustomPage", Strings.getClassName(Strings.getClassName("Custom Page")));
	}
}
