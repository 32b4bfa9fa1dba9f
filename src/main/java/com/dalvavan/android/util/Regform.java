/*
 * Decides, each time show is called, whether to offer a configured registration form, and keeps
 * the user's choice as a state number in preferences. No stored state shows the dialog at once,
 * SHOW_LATER waits on a call counter, and both DONT_SHOW states suppress it. The dialog's three
 * Runnables open the form node, pick later or decline, and wasThisTheRegformSubmit marks the state
 * as submitted when its node id matches the configured form.
 */
package com.dalvavan.android.util;

import android.content.Context;

import com.dalvavan.android.activity.BaseActivity;
import com.dalvavan.android.service.ConfigDumpService;

import org.json.JSONObject;

public class Regform {
	
	private static final int DONT_SHOW_AGAIN_ALREADY_SUBMITTED = 3;
	private static final int DONT_SHOW_AGAIN = 2;
	private static final int SHOW_LATER = 1;
	private static final int NO_SETTING = 0;
	
	private static final String SHOW_REGFORM_STATE = "com.dalvavan.android.util.Regform.SHOW_REGFORM_STATE";
	private static final String SHOW_REGFORM_APP_START_COUNT = "com.dalvavan.android.util.Regform.SHOW_REGFORM_APP_START_COUNT";
	
	public static boolean show(final Context pContext){
		return show(pContext,false);
	}
	
	public static boolean show(final Context pContext, boolean pForceShow){
		// First don't show right after the welcome screen
		if (Prefs.getBoolean(Prefs.KEYS.BASE_ACTIVITY_AFTER_WELCOME_SCREEN, false)) return false;
		// Check we can find a regform to show
		final int regformId = Prefs.getInt(ConfigDumpService.CMS_CONFIG.REGFORM_NODE_ID, -1);
		if (regformId != -1){
			// pForceShow treats the stored state as NO_SETTING, but the welcome-screen and
			// missing-form checks still apply.
			int status = pForceShow ? NO_SETTING : Prefs.getInt(SHOW_REGFORM_STATE, NO_SETTING);
			switch (status){
				case DONT_SHOW_AGAIN:
					// Do nothing, the user doesn't want to see this
					break;
				case DONT_SHOW_AGAIN_ALREADY_SUBMITTED:
					// Do nothing, the user has already submitted the form
					break;
				case SHOW_LATER:
					return checkIfShouldShowDialog(pContext, regformId);
				default:
					// Show now
					showDialog(pContext, regformId);
					return true;
			}
		}
		return false;
	}
	
	private static final int APP_STARTS_TO_WAIT = 5;
	private static boolean checkIfShouldShowDialog(Context pContext, final int pRegformId){
		// Defaulting to APP_STARTS_TO_WAIT - 1 makes the first check with no stored count reach 5
		// and show at once; after the reset to 0 the dialog returns on every fifth check (1, 2, 3,
		// 4, then 5).
		int appStartCount = Prefs.getInt(SHOW_REGFORM_APP_START_COUNT, APP_STARTS_TO_WAIT - 1);
		++appStartCount;
		if (appStartCount == APP_STARTS_TO_WAIT){
			Prefs.setPref(SHOW_REGFORM_APP_START_COUNT, 0);
			showDialog(pContext, pRegformId);
			return true;
		} else {
			Prefs.setPref(SHOW_REGFORM_APP_START_COUNT, appStartCount);
			return false;
		}
	}
	
	private static void showDialog(final Context pContext, final int pRegformId){
		DialogManager.showRegformDialog(pContext, new Runnable(){
			@Override
			public void run() {
				BaseActivity.startWithNodeId(pContext, pRegformId, false);
			}}, new Runnable(){
			@Override
			public void run() {
				Prefs.setPref(SHOW_REGFORM_STATE, SHOW_LATER);
			}}, new Runnable(){
			@Override
			public void run() {
				Prefs.setPref(SHOW_REGFORM_STATE, DONT_SHOW_AGAIN);
			}}, true);
	}
	
	public static void wasThisTheRegformSubmit(final int pNodeId, final JSONObject pParams){
		if (Prefs.getInt(ConfigDumpService.CMS_CONFIG.REGFORM_NODE_ID.backendName(), -1) == pNodeId){
			Prefs.setPref(SHOW_REGFORM_STATE, DONT_SHOW_AGAIN_ALREADY_SUBMITTED);
		}
	}
	
	public static boolean regformHasBeenSubmitted(){
		// Integer.MAX_VALUE matches no state, so an unset preference reads as not submitted.
		return Prefs.getInt(SHOW_REGFORM_STATE, Integer.MAX_VALUE) == DONT_SHOW_AGAIN_ALREADY_SUBMITTED;
	}
}
