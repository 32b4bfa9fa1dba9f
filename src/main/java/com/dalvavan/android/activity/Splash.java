package com.dalvavan.android.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.dalvavan.android.R;
import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.service.DataFetchService;
import com.dalvavan.android.util.DialogManager;
import com.dalvavan.android.util.Images;
import com.dalvavan.android.util.L;
import com.dalvavan.android.util.Prefs;
import com.dalvavan.android.util.Strings;
import com.squareup.picasso.Callback;

import java.lang.ref.WeakReference;

/**
 * Entry screen. It starts the app with the cached config, or waits for the first config download
 * before going on.
 */
public class Splash extends AppCompatActivity {

	ImageView splashScreenIv;
	private boolean shouldLoadBackStack = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		splashScreenIv = (ImageView) findViewById(R.id.splash);

		// With a cached config the app starts right away while ConfigDumpService refreshes it in
		// the background.
		if (Prefs.hasRemoteConfig()) {
			// Runs the ConfigDumpService in background to refresh the cached config.
			ConfigDumpService.start(this);

			// Run the app with the config already stored in the prefs
			L.p("isConfigAvailable() is true. Using existing config data.");
			startApp();
		} else {
			L.p("isConfigAvailable() is false. Need to fetch online config.");
			// If the user hasn't downloaded the config yet, we start the splash screen progress bar.
			splashScreenIv.setImageResource(R.color.splash_screen_background_color);
			DialogManager.showLoadingDialog(this, R.string.splash_loading_app_config_data, false, true);
			// When it finishes downloading, it will pass a message back to the handler.
			ConfigDumpService.start(this, new SplashHandler(this), 2);
		}
	}

	void startApp() {
		final String splashImageUrl = Prefs.getString(ConfigDumpService.CMS_CONFIG.SPLASH_SCREEN_IMAGE);

		// On the first run, all topics are subscribed, onboarding is started, and home node data
		// and the splash image are prefetched before this screen closes.
		if (!WelcomeActivity.hasCompletedOnboarding()) {
			PushByTopicConfig.signUpForAllSubjects(this);
			Intent welcomeIntent = new Intent(this, WelcomeActivity.class);
			startActivity(welcomeIntent);
			DataFetchService.start(this, null, null, Prefs.getInt(ConfigDumpService.CMS_CONFIG.HOME_NODE_ID), 1);
			if (Strings.isNotEmpty(splashImageUrl)) {
				Images.loadCmsImage(this, null, splashImageUrl);
			}
			finish();
		} else {
			L.p("Starting first activity!");
			if (Strings.isNotEmpty(splashImageUrl)) {
				Callback onCompleteCallback = new Callback() {
					@Override
					public void onSuccess() {
						// The delay only applies once the splash image has actually loaded; on
						// error or with no image, the next screen opens at once.
						countdownToNextActivity(true);
						Images.loadCmsImage(Splash.this, null, splashImageUrl);
					}

					@Override
					public void onError() {
						countdownToNextActivity(false);
					}
				};
				Images.loadCmsImage(this, splashScreenIv, splashImageUrl, onCompleteCallback, true, false);
			} else {
				countdownToNextActivity(false);
			}
		}
	}

	private void countdownToNextActivity(boolean shouldWait) {
		// Opens the entry node, after the configured splash duration if shouldWait is set.
		final long pendingMilliseconds = 1000 * Prefs.getLong(ConfigDumpService.CMS_CONFIG.SPLASH_SCREEN_DURATION, 0L);
		L.p("In countdownToNextActivity, pendingMilliseconds is " + pendingMilliseconds);

		// normally we'd open the user on home. however if a notification has been clicked that wants to open a specific
		// node in the app, we let the push handler put the nid in the prefs so we know which node is the new entry point.
		final Integer homeNodeId;
		String nid = Prefs.getString(Prefs.KEYS.OPEN_THIS_NID_ON_LAUNCH, "");
		if (Strings.isNotEmpty(nid)) {
			// A nid from the push handler is used only once. It is removed from prefs, and the
			// back stack is loaded for it.
			homeNodeId = Integer.parseInt(nid);
			shouldLoadBackStack = true;
			Prefs.removePref(Prefs.KEYS.OPEN_THIS_NID_ON_LAUNCH);
		} else {
			homeNodeId = Prefs.getInt(ConfigDumpService.CMS_CONFIG.HOME_NODE_ID);
		}

		// A missing home node id means the config cannot be used, so the app shows an error and
		// closes.
		if (homeNodeId == null) {
			DialogManager.removeAllDialogs();
			DialogManager.showOkDialogAndClose(this, R.string.splash_unable_to_load_app_config_data, false, true);
		} else {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					DialogManager.removeAllDialogs();
					BaseActivity.startWithNodeId(Splash.this, homeNodeId, false, true, true, shouldLoadBackStack);
					Splash.this.finish();
				}
			}, shouldWait ? pendingMilliseconds : 0);
		}
	}

	private void showCannotContinueDialog() {
		DialogInterface.OnClickListener posBtnListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DialogManager.removeAllDialogs();
				Splash.this.finish();
			}
		};
		DialogManager.showOkDialog(this, R.string.splash_unable_to_load_app_config_data_title, R.string.splash_unable_to_load_app_config_data, false, posBtnListener, true);
	}

	private static class SplashHandler implements Handler.Callback {

		/**
		 * A weak reference, so a late message does not keep a finished Splash in memory; in that
		 * case the message is ignored.
		 */
		final WeakReference<Splash> activityWr;

		SplashHandler(Splash activity) {
			this.activityWr = new WeakReference<>(activity);
		}

		@Override
		public boolean handleMessage(Message msg) {
			// The loading dialog is dismissed before the activity is checked, so it goes away even
			// when the activity is gone.
			DialogManager.removeAllDialogs();
			L.p("In SplashHandler handleMessage(), thread: " + Thread.currentThread().getName());
			Splash activity = this.activityWr.get();
			if (activity == null)
				return false;

			if (msg.arg1 == 0) {
				L.p("Message from ConfigDumpService service is SUCCESS!");
				activity.startApp();
			} else {
				L.p("Message from ConfigDumpService service is FAIL!");
				activity.showCannotContinueDialog();
			}
			return true;
		}
	}
}
