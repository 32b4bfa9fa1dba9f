/*
 * Drives the settings screen from end to end. It turns analytics off, then opens the hidden screen
 * with two long presses on the version line and points content at the stub CMS. It opens node 10
 * by its id and checks that no log line under tag BAR-Z starts with "Analytics". Finally it turns
 * developer mode on and wipes the cache after a confirmation. The log flag is set through
 * reflection before the activity starts, so the log lines exist to be checked.
 */
package com.dalvavan.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.dalvavan.android.R;
import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.util.L;
import com.dalvavan.android.util.Prefs;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

public class ConfigActivityTest extends AppTest {

	@Test
	public void theVisibleAndHiddenSettingsWork() throws Exception {
		// The app's log, where its analytics provider writes, on as with the debug output setting.
		Field logEnabled = L.class.getDeclaredField("enabled");
		// The field is read by reflection, so access must be opened before it can be written.
		logEnabled.setAccessible(true);
		// The field is static, so the instance argument is null.
		logEnabled.set(null, true);
		// This address is stored before the activity starts, and the hidden screen later saves the
		// stub CMS's URL over it.
		Prefs.setPref(ConfigDumpService.CMS_CONFIG.CONTENT_SERVER, "http://localhost:1");
		host.start(new Intent(app, ConfigActivity.class));
		host.click(app.getString(R.string.config_enable_analytics));
		// After one click the analytics preference reads false, and the log check below depends on
		// this.
		assertFalse(Prefs.getBoolean(Prefs.KEYS.ENABLE_ANALYTICS));

		// Two long presses on the version open the hidden screen.
		View version = host.find(app.getString(R.string.version, app.getString(R.string.gitbranch)));
		version.performLongClick();
		version.performLongClick();
		// Idling lets the hidden screen start, so the top activity has the server field.
		host.idle();
		((EditText) host.top().findViewById(R.id.content_config_server)).setText(cms.getUrl());
		// The address is saved before the node is opened, so the lookup uses the stub CMS.
		host.click(app.getString(R.string.config_save));
		((EditText) host.top().findViewById(R.id.nid_to_open)).setText("10");
		host.click(app.getString(R.string.config_open_nid));
		host.waitFor("Coffee on the quay", 10000);
		// Analytics is off, so the screen shown is not passed on.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BAR-Z")) {
			// The log text is the assertion message, so a failure shows the line that was written.
			assertFalse(item.msg, item.msg.startsWith("Analytics"));
		}
		host.back();

		host.click(app.getString(R.string.config_enable_dev_mode));
		assertTrue(Prefs.getBoolean(Prefs.KEYS.ENABLE_DEV_MODE));
		host.click(app.getString(R.string.config_delete_cache));
		// Deleting asks for confirmation first, and the toast appears only after OK.
		host.click(app.getString(android.R.string.ok));
		assertEquals(app.getString(R.string.cache_data_wiped), ShadowToast.getTextOfLatestToast());
	}
}
