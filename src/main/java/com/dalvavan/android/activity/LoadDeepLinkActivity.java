package com.dalvavan.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dalvavan.android.R;
import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.util.DialogManager;
import com.dalvavan.android.util.Intents;
import com.dalvavan.android.util.Prefs;

import java.util.List;

/**
 * With this intermediary Activity, we can show a dialog with a loading spinner while we load content via deep link.
 */
public class LoadDeepLinkActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_load_deep_link);

		// Show a loading dialog while the content is loaded.
		DialogManager.showLoadingDialog(LoadDeepLinkActivity.this);

		Intent intent = getIntent();
		Uri data = intent.getData();
		// With no URI the loading dialog stays up and the activity is not finished.
		if (data == null)
			return;

		List<String> segments = data.getPathSegments();
		// A valid link needs at least three path segments, and only the first one, the node id, is
		// read.
		if (segments.size() < 3) {
			// Links with fewer than three path segments cannot be opened.
			DialogManager.removeAllDialogs();
			DialogManager.showOkDialog(LoadDeepLinkActivity.this,
					R.string.could_not_load_content,
					false, Intents.getEndActivityRunnable(this), true);
			return;
		}
		String nidStr = segments.get(0);

		try {
			Integer nid = Integer.parseInt(nidStr);
			// Compares the deep link id with the stored home node id, where -1 means none is
			// stored. The result goes to startWithNodeId in the same argument position that Splash
			// uses for loading the back stack.
			boolean hasUserChangedHierarchy = !Prefs.getInt(ConfigDumpService.CMS_CONFIG.HOME_NODE_ID.backendName(), -1).equals(nid);
			BaseActivity.startWithNodeId(LoadDeepLinkActivity.this, nid, false, false, true, hasUserChangedHierarchy);
		} catch (NumberFormatException e) {
			DialogManager.removeAllDialogs();
			DialogManager.showOkDialog(LoadDeepLinkActivity.this,
					R.string.could_not_load_content,
					false, Intents.getEndActivityRunnable(this), true);
			return;
		}

		// Only reached after a successful start; on an error the activity stays open until the
		// dialog's end runnable finishes it.
		LoadDeepLinkActivity.this.finish();
	}
}
