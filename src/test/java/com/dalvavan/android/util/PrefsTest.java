package com.dalvavan.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;

/** The typed prefs the app keeps its config and state in, read back as the app reads them. */
@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

	/** Forgets the values kept in memory, as a new process does; storage keeps them. */
	public static void restart() throws Exception {
		// mPrefValues is the static map Prefs reads first; clearing it sends the next read to
		// storage.
		Field values = Prefs.class.getDeclaredField("mPrefValues");
		values.setAccessible(true);
		((Map<?, ?>) values.get(null)).clear();
	}

	@Test
	public void aRemovedPrefIsGoneAndAValueIsReadUnderAnotherTypeWithoutThrowing() throws Exception {
		Prefs.setPref(Prefs.KEYS.OPEN_THIS_NID_ON_LAUNCH, "12");
		assertEquals("12", Prefs.getString(Prefs.KEYS.OPEN_THIS_NID_ON_LAUNCH));
		Prefs.removePref(Prefs.KEYS.OPEN_THIS_NID_ON_LAUNCH);
		assertNull(Prefs.getString(Prefs.KEYS.OPEN_THIS_NID_ON_LAUNCH));

		// A null set reads as not there.
		Prefs.setPref("nothing", null);
		assertEquals("none", Prefs.getString("nothing", "none"));
		assertEquals(Integer.valueOf(5), Prefs.getInt("nothing", 5));

		// An int read as a long or a boolean, from memory and then from storage.
		Prefs.setPref("count", 42);
		assertEquals(Long.valueOf(42), Prefs.getLong("count", 0L));
		assertFalse(Prefs.getBoolean("count"));
		restart();
		assertEquals(Long.valueOf(42), Prefs.getLong("count", 0L));
		// Restarted again, since the long read may have put the value back in memory.
		restart();
		assertFalse(Prefs.getBoolean("count"));

		// A float or a boolean in storage read as an int.
		Prefs.setPref("ratio", 1.5f);
		Prefs.setPref("flag", true);
		restart();
		// A float or a boolean read as an int gives the default.
		assertEquals(Integer.valueOf(7), Prefs.getInt("ratio", 7));
		assertEquals(Integer.valueOf(7), Prefs.getInt("flag", 7));
	}
}
