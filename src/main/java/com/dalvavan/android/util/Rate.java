/*
 * Decides on each call whether to prompt the user to rate the app, and wires up the chain of
 * dialogs that follows their answer. showAppRateSequence passes several early exits, counts
 * qualifying calls in preferences and shows a three-option dialog when the count is high enough.
 * Each option's Runnable either opens a second dialog or sets a flag that stops all later prompts.
 * The feedback node id goes into a static field that the feedback Runnable reads later, so that
 * Runnable depends on the sequence having run in the same process.
 */
package com.dalvavan.android.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dalvavan.android.R;
import com.dalvavan.android.activity.BaseActivity;
import com.dalvavan.android.service.ConfigDumpService;

public class Rate {
	
	private static final int OPEN_COUNT_UNTIL_NEXT_DISPLAY = 5;
	private static final String COUNT_SINCE_LAST_DISPLAY_PREF = "countsincelastdisplaypref";
	private static final String ALREADY_WENT_TO_RATE_OR_DONT_ASK_AGAIN = "alreadywenttorateordontaskagain";
	
	public static void showAppRateSequence(Context pContext){
		// Don't show right after the welcome screen
		if (Prefs.getBoolean(Prefs.KEYS.BASE_ACTIVITY_AFTER_WELCOME_SCREEN, false)) return;
		// Check the app rating setting is enabled
		int app_rating_enabled_setting = Prefs.getInt(ConfigDumpService.CMS_CONFIG.APP_RATING_ENABLED, 0);
		if (app_rating_enabled_setting <= 0) return;
		// Check if we've already said to never ask again, or that they've already gone and followed the rate link
		if (Prefs.getBoolean(ALREADY_WENT_TO_RATE_OR_DONT_ASK_AGAIN, false)) return;
		// The value is also kept in the static field that getSendFeedbackRunnable uses; with no
		// configured node (-1) the whole prompt is skipped.
		feedbackWebformNid = Prefs.getInt(ConfigDumpService.CMS_CONFIG.FEEDBACK_WEBFORM_NID.backendName(), -1);
		if (feedbackWebformNid == -1) return;
		// Get count
		int count_since_last_display = Prefs.getInt(COUNT_SINCE_LAST_DISPLAY_PREF, 0);
		// Trace from an unset count: calls read 0 through 4 and store 1 through 5; the sixth call
		// reads 5, shows the dialog and stores 0, so the cycle repeats every six qualifying calls.
		if (count_since_last_display >= OPEN_COUNT_UNTIL_NEXT_DISPLAY){
			// Show the first dialog, reset count
			Prefs.setPref(COUNT_SINCE_LAST_DISPLAY_PREF, 0);
			DialogManager.showThreeOptionDialog(pContext, 0, R.string.rate_message, false, R.string.rate_like, R.string.rate_dont_like, R.string.rate_dont_ask_again, getLikeRunnable(pContext), getDontLikeRunnable(pContext), getDontAskRunnable(), true, true);
		} else {
			Prefs.setPref(COUNT_SINCE_LAST_DISPLAY_PREF, ++count_since_last_display);
		}
	}
	
	private static Runnable getLikeRunnable(final Context pContext){
		return new Runnable(){
			@Override
			public void run() {
				DialogManager.showOneOptionCancelDialog(pContext, 0, R.string.rate_likes_message, true, R.string.rate_go_to_play, getOpenGooglePlayRunnable(pContext), true);
			}
		};
	}
	
	private static Runnable getOpenGooglePlayRunnable(final Context pContext){
		return new Runnable(){
			@Override
			public void run() {
				Uri uri = Uri.parse("market://details?id=" + pContext.getPackageName());
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
						Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				// The flag is set only after the store app starts; on ActivityNotFoundException
				// the web store page opens instead and the flag stays unset.
				try {
				    pContext.startActivity(goToMarket);
					Prefs.setPref(ALREADY_WENT_TO_RATE_OR_DONT_ASK_AGAIN, true);
				} catch (ActivityNotFoundException e) {
				    pContext.startActivity(new Intent(Intent.ACTION_VIEW,
				        Uri.parse("http://play.google.com/store/apps/details?id=" + pContext.getPackageName())));
				}
			}
		};
	}
	
	private static Runnable getDontLikeRunnable(final Context pContext){
		return new Runnable(){
			@Override
			public void run() {
				DialogManager.showOkCancelDialog(pContext, 0, R.string.rate_dont_like_long, true, 0 , getSendFeedbackRunnable(pContext), true);
			}
		};
	}
	
	private static int feedbackWebformNid = -1;
	private static Runnable getSendFeedbackRunnable(final Context pContext){
		return new Runnable(){
			@Override
			public void run() {
				BaseActivity.startWithNodeId(pContext, feedbackWebformNid, false);
				Prefs.setPref(ALREADY_WENT_TO_RATE_OR_DONT_ASK_AGAIN, true);
			}
		};
	}
	
	private static Runnable getDontAskRunnable(){
		return new Runnable(){
			@Override
			public void run() {
				Prefs.setPref(ALREADY_WENT_TO_RATE_OR_DONT_ASK_AGAIN, true);
			}
		};
	}
}
