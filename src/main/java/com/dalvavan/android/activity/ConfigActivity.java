/*
 * Shows one of two settings screens in a window that fills the width and wraps its content height,
 * chosen by a boolean intent extra that defaults to the visible screen. The visible screen shows
 * the app version, opens the push-topic screen and toggles the analytics preference; two long
 * presses on the version text reopen this activity with the hidden screen instead. The hidden
 * screen edits the content server URL, opens a node by numeric id, can crash or restart the app,
 * wipes caches and toggles dev mode. Each setting is read from and written straight to Prefs, and
 * the static helpers let other code wipe caches or open either screen from any Context.
 */
package com.dalvavan.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvavan.android.R;
import com.dalvavan.android.database.BarzDbAdapter;
import com.dalvavan.android.node.NodeCache;
import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.util.DialogManager;
import com.dalvavan.android.util.Prefs;

public class ConfigActivity extends Activity {

	/**
	 * Intent extra read in onCreate: true or absent shows the visible screen, false shows the
	 * hidden one.
	 */
	public static final String SHOULD_SHOW_VISIBLE_CONFIG_KEY = "visibleorhiddenconfig";
	private boolean shouldShowVisibleConfig = true;
	private EditText contentConfigUrlEditText;
	/**
	 * Counts long presses on the version text and is reset to zero each time it reaches two.
	 */
	private int secretDevScreenCounter = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hidden_config);
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

		Intent intent = getIntent();
		if (intent != null) {
			// A missing extra keeps the default true, so a plain launch of this activity shows the
			// visible screen.
			shouldShowVisibleConfig = intent.getBooleanExtra(SHOULD_SHOW_VISIBLE_CONFIG_KEY, true);
		}

		if (shouldShowVisibleConfig) {
			// Show visible config screen
			findViewById(R.id.hidden_config).setVisibility(View.GONE);
			findViewById(R.id.visible_config).setVisibility(View.VISIBLE);
			String gitBranch = getString(R.string.gitbranch);
			TextView t = (TextView) findViewById(R.id.app_version);
			t.setText(getString(R.string.version, gitBranch));
			t.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					secretDevScreenCounter++;
					// The second long press opens a new instance of this activity with the hidden
					// screen; for example, presses one and two trigger it and the count starts
					// again from zero.
					if (secretDevScreenCounter == 2) {
						secretDevScreenCounter = 0;
						showConfigDialog(ConfigActivity.this, false);
					}
					// Returning false leaves the long press unconsumed by this listener.
					return false;
				}
			});

			Button pushByTopicBtn = (Button) findViewById(R.id.pushbytopic);
			pushByTopicBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					PushByTopicConfig.start(ConfigActivity.this);
				}
			});
			CheckBox analyticsCheckbox = (CheckBox) findViewById(R.id.enable_analytics);
			// The box is checked only when the preference is true, which is also the result when
			// it was never set; otherwise the box keeps its layout state.
			if (Prefs.getBoolean(Prefs.KEYS.ENABLE_ANALYTICS, true)) {
				analyticsCheckbox.setChecked(true);
			}
			analyticsCheckbox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean checked = ((CheckBox) v).isChecked();
					if (checked) {
						Prefs.setPref(Prefs.KEYS.ENABLE_ANALYTICS, true);
					} else {
						Prefs.setPref(Prefs.KEYS.ENABLE_ANALYTICS, false);
					}
				}
			});
		} else {
			// Show hidden config screen
			findViewById(R.id.hidden_config).setVisibility(View.VISIBLE);
			findViewById(R.id.visible_config).setVisibility(View.GONE);
			contentConfigUrlEditText = (EditText) findViewById(R.id.content_config_server);

			String contentServerUrl = Prefs.getString(ConfigDumpService.CMS_CONFIG.CONTENT_SERVER, "");
			contentConfigUrlEditText.setText(contentServerUrl);

			Button button = (Button) findViewById(R.id.btn_save);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String newContentServerUrl = contentConfigUrlEditText.getText().toString();
					// The same URL is stored as both the content server and the config server, so
					// the two always match after a save.
					Prefs.setPref(ConfigDumpService.CMS_CONFIG.CONTENT_SERVER, newContentServerUrl);
					Prefs.setPref(ConfigDumpService.CMS_CONFIG.CONFIG_SERVER, newContentServerUrl);
					Toast.makeText(ConfigActivity.this, "Saved!", Toast.LENGTH_SHORT).show();
				}
			});

			Button openNodeViaNid = (Button) findViewById(R.id.btn_open_nid);
			openNodeViaNid.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EditText nid_to_open = (EditText) ConfigActivity.this.findViewById(R.id.nid_to_open);
					String nid = nid_to_open.getText().toString();
					try {
						// Text that is not an integer, such as "abc" or an empty field, fails
						// parseInt and shows a toast instead of opening a node.
						BaseActivity.startWithNodeId(ConfigActivity.this, Integer.parseInt(nid), false);
					} catch (NumberFormatException e) {
						Toast.makeText(ConfigActivity.this, "Not a node id: " + nid, Toast.LENGTH_SHORT).show();
					}
				}
			});

			Button causeCrashBtn = (Button) findViewById(R.id.btn_cause_crash);
			causeCrashBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The exception is not caught anywhere here, so tapping this button crashes
					// the app.
					throw new NullPointerException();
				}
			});

			Button wipeCacheBtn = (Button) findViewById(R.id.btn_delete_cache);
			wipeCacheBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					final Runnable posListener = new Runnable() {
						@Override
						public void run() {
							wipeCaches(ConfigActivity.this);
						}
					};
					// wipeCaches runs only from the dialog's positive action; choosing cancel
					// leaves all data in place.
					DialogManager.showOkCancelDialog(ConfigActivity.this,
							R.string.wipe_cache_data_warning_title,
							R.string.wipe_cache_data_warning,
							true, android.R.string.cancel, posListener, true);
				}
			});

			Button closeAppBtn = (Button) this.findViewById(R.id.btn_close_app);
			closeAppBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					// Hides the soft keyboard from the focused view before the app is torn down.
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
					Intent restartIntent = new Intent(ConfigActivity.this, Splash.class);
					restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					ConfigActivity.this.startActivity(restartIntent);
					// Finishes every activity in this task after requesting a fresh Splash in a
					// new task, then ends the process with exit(0).
					ConfigActivity.this.finishAffinity();
					Runtime.getRuntime().exit(0);
				}
			});

			CheckBox debugModeCheckbox = (CheckBox) findViewById(R.id.enable_dev_mode);
			debugModeCheckbox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean checked = ((CheckBox) v).isChecked();
					if (checked) {
						Prefs.setPref(Prefs.KEYS.ENABLE_DEV_MODE, true);
					} else {
						Prefs.setPref(Prefs.KEYS.ENABLE_DEV_MODE, false);
					}
					Toast.makeText(ConfigActivity.this, "Saved dev mode!", Toast.LENGTH_SHORT).show();
				}
			});
			// Set after the listener is attached; setChecked does not fire an OnClickListener, so
			// no pref write or toast happens while the screen opens.
			debugModeCheckbox.setChecked(Prefs.getBoolean(Prefs.KEYS.ENABLE_DEV_MODE, false));
		}
	}

	/**
	 * Clears the config, node cache, database and prefs in that order, then shows a confirmation
	 * toast.
	 */
	public static void wipeCaches(Context context) {
		ConfigDumpService.clearConfig();
		NodeCache.clear();
		BarzDbAdapter.clear(context);
		Prefs.clear();
		Toast.makeText(context, R.string.cache_data_wiped, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Passing true opens the visible screen and false the hidden one, as read back in onCreate.
	 */
	public static void showConfigDialog(Context ctx, boolean showNormalOptions) {
		Intent configIntent = new Intent(ctx, ConfigActivity.class);
		configIntent.putExtra(SHOULD_SHOW_VISIBLE_CONFIG_KEY, showNormalOptions);
		ctx.startActivity(configIntent);
	}
}
