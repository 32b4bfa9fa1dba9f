/*
 * Asks for fine location permission for an activity, first showing an explanation dialog when
 * Android says a rationale is due. Nothing is asked once the welcome-screen preference is set. The
 * answer reaches the activity's permission callback under the given request code.
 */
package com.dalvavan.android.util;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

import com.dalvavan.android.R;

public class Permissions {

	public static void requestLocationPermissions(final AppCompatActivity baseActivity, final int requestCode){

		// With this flag true, no dialog or request is made, even if the permission is still
		// missing.
		if(Prefs.getBoolean(Prefs.KEYS.BASE_ACTIVITY_AFTER_WELCOME_SCREEN, false)){
			return;
		}

		if (!hasLocationPermission(baseActivity)) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(baseActivity,
					Manifest.permission.ACCESS_FINE_LOCATION)) {
				// Show an explanation to the user first; the permission is
				// requested once the dialog is confirmed.
				Runnable runnable = new Runnable() {
					public void run() {
						ActivityCompat.requestPermissions(baseActivity,
								new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
								requestCode);
					}
				};
				// The request is passed to the dialog as a runnable, so it is made from the
				// dialog.
				DialogManager.showOkDialog(baseActivity, R.string.permissions_explanation_gps, true, runnable, true, true);

			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(baseActivity,
						new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
						requestCode);
			}
		}
	}

	public static boolean hasLocationPermission(AppCompatActivity baseActivity){
		// Only fine location is checked, so a grant of coarse location alone counts as not
		// granted.
		return ActivityCompat.checkSelfPermission(baseActivity, Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED;
	}
}
