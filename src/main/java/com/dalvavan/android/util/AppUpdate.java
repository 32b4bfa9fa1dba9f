package com.dalvavan.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

public class AppUpdate {
	/**
	 * 48 h = 48 × 3600 × 1000 = 172800000 ms.
	 */
	public final static long REMINDER_DELAY_MS = 172800000;  // 48 hrs

	private static int getAppVersion(Context ctx) {
		// Integer.MIN_VALUE is used when the package cannot be found. Any stored newVersion above
		// it then counts as an update.
		int appVer = Integer.MIN_VALUE;
		try {
			PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			appVer = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {  // keep the default version
		}
		return appVer;
	}

	public static boolean showUpdateOptions(final Context ctx) {
		// No update prompt is shown while this flag is set.
		if (Prefs.getBoolean(Prefs.KEYS.BASE_ACTIVITY_AFTER_WELCOME_SCREEN, false)) {
			return false;
		}
		// The default -1 is never greater than a real versionCode, so a missing value means no
		// prompt.
		final int newVersion = Prefs.getInt("barzapp_version_android", -1);
		if (newVersion <= getAppVersion(ctx)) {  // if the version is same or lower that what the user has
			return false;   // no update required
		}

		// Check if we should remind the user
		boolean shouldRemindTheUser;
		// With the MIN_VALUE default, every newVersion passes, so a dismissal only blocks versions
		// up to the one recorded.
		int remindVersionGreaterThan = Prefs.getInt(Prefs.KEYS.REMIND_VERSION_GREATER_THAN, Integer.MIN_VALUE);
		// First check if we got a higher version since the last time they dismissed the message
		if (newVersion > remindVersionGreaterThan) {
			long reminderDate = Prefs.getLong(Prefs.KEYS.REMIND_USER_DATE, Long.MIN_VALUE);
			long currentDate = System.currentTimeMillis();
			// The default Long.MIN_VALUE makes this true the first time.
			shouldRemindTheUser = currentDate > reminderDate;  // If enough time has passed, then yes
		} else {  // If we've already seen this version, then we don't want to show them again.
			shouldRemindTheUser = false;
		}

		if (shouldRemindTheUser) {
			// new Handler() binds to the calling thread's Looper. The caller must be on a Looper
			// thread, normally the UI thread. The dialog shows 2 s later.
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					DialogManager.showUpdateDialog(ctx, newVersion, true);  // Can allow dismiss
				}
			}, 2000);
			return true;
		}
		return false;
	}
}
