/*
 * Lets the user choose which push topics to receive, showing one checkbox per subject from a
 * comma-separated CMS list stored in prefs. A box starts checked when its subject appears in a
 * second comma-separated list of the user's selections, also kept in prefs. Saving sends every box
 * to signupOrUnsignupForSubject, which subscribes or unsubscribes the matching Firebase Messaging
 * topic and rewrites the selection list. signUpForAllSubjects runs the same path with every
 * subject set to subscribed, without showing the screen.
 */
package com.dalvavan.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dalvavan.android.R;
import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.util.DialogManager;
import com.dalvavan.android.util.Intents;
import com.dalvavan.android.util.Prefs;
import com.dalvavan.android.util.Strings;
import com.dalvavan.android.util.UI.UI;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;

public class PushByTopicConfig extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Separator for both the CMS subject list and the stored selection list.
	 */
	private static final String DELIMITER = ",";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_node);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setTitle(R.string.title_push_by_topic);
		if (toolbar != null) {
			toolbar.setBackgroundColor(UI.getMainAppColor());
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(UI.getActionBarColorDrawable());
		}

		String pushBySubjectsStr = Prefs.getString(ConfigDumpService.CMS_CONFIG.PUSH_BY_SUBJECT.backendName());
		if (Strings.isEmpty(pushBySubjectsStr)) {
			// With no subjects configured, only this dialog is shown and the checkbox list and
			// save button are never built.
			DialogManager.showOkDialog(this, R.string.push_by_topic_none_found, false, Intents.getEndActivityRunnable(this), true);
			return;
		}

		ArrayList<String> pushBySubjects = getAllSubjects();
		ArrayList<String> pushBySubjectSelections = getSelectedSubjects();

		ViewGroup container = (ViewGroup) ViewGroup.inflate(this, R.layout.push_by_topic_config, null);
		FrameLayout wrapper = (FrameLayout) findViewById(R.id.fragment_wrapper);
		wrapper.addView(container);

		LinearLayout subscriptionWrapperLayout = (LinearLayout) container.findViewById(R.id.subscription_item_wrapper);
		for (String item : pushBySubjects) {
			// The subject is passed in here; onClick later reads each box's tag back as the
			// subject name.
			CheckBox subscriptionItemCb = UI.getCheckBox(this, item, item);
			// A box is checked only when its exact subject string is in the saved selection list.
			if (pushBySubjectSelections.contains(item)) {
				subscriptionItemCb.setChecked(true);
			} else {
				subscriptionItemCb.setChecked(false);
			}
			subscriptionWrapperLayout.addView(subscriptionItemCb);
		}

		Button saveSubscriptionsButton = (Button) container.findViewById(R.id.save_subscriptions);
		saveSubscriptionsButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.save_subscriptions) {
			ViewGroup subscriptionWrapperLayout = (ViewGroup) this.findViewById(R.id.subscription_item_wrapper);
			// Only CheckBox children count, and each one triggers its own topic call and rewrite
			// of the selection pref, so three boxes mean three reads and three writes.
			for (int i = 0; i < subscriptionWrapperLayout.getChildCount(); i++) {
				View child = subscriptionWrapperLayout.getChildAt(i);
				if (child instanceof CheckBox) {
					CheckBox childCb = ((CheckBox) child);
					signupOrUnsignupForSubject(PushByTopicConfig.this, childCb.getTag().toString(), childCb.isChecked());
				}
			}
			Toast.makeText(PushByTopicConfig.this, R.string.updated_subscriptions, Toast.LENGTH_SHORT).show();
			// This is the only place a result is set, so startForResult callers get RESULT_OK only
			// after a save.
			setResult(RESULT_OK);
			PushByTopicConfig.this.finish();
		}
	}

	private static void signupOrUnsignupForSubject(Context ctx, String subject, boolean signup) {
		// Drops each run of characters outside letters, digits, '-', '_', '.', '~' and '%'; for
		// example "Local News!" becomes "LocalNews" for the topic name.
		String targetRegex = "[^a-zA-Z0-9-_.~%]+";
		String preppedSubject = subject.replaceAll(targetRegex, "");
		// Firebase is initialized before FirebaseMessaging.getInstance is used, since this may run
		// from Splash before any other Firebase setup.
		FirebaseApp.initializeApp(ctx);
		if (signup) {
			FirebaseMessaging.getInstance().subscribeToTopic(preppedSubject);
		} else {
			FirebaseMessaging.getInstance().unsubscribeFromTopic(preppedSubject);
		}

		// The saved list is read fresh on each call, so successive calls from one save build on
		// each other's writes; the unstripped subject is stored, not the topic name.
		ArrayList<String> userSelections = getSelectedSubjects();
		if (signup) {
			// The contains checks keep the list free of duplicates and make repeated signups or
			// removals harmless.
			if (!userSelections.contains(subject)) {
				userSelections.add(subject);
			}
		} else {
			if (userSelections.contains(subject)) {
				userSelections.remove(subject);
			}
		}

		// An empty selection list is joined to an empty string, which getSelectedSubjects reads
		// back as no selections.
		String selectionsText = TextUtils.join(DELIMITER, userSelections);
		Prefs.setPref("push_by_subject_selected_items", selectionsText);
	}

	private static ArrayList<String> getAllSubjects() {
		ArrayList<String> toRet = new ArrayList<>();
		String pushBySubjectsStr = Prefs.getString(ConfigDumpService.CMS_CONFIG.PUSH_BY_SUBJECT.backendName());
		if (Strings.isNotEmpty(pushBySubjectsStr)) {
			// Each part is trimmed, so " news, sports" yields "news" and "sports".
			String[] subjs = pushBySubjectsStr.split(DELIMITER);
			for (String subj : subjs) {
				toRet.add(subj.trim());
			}
		}
		return toRet;
	}

	private static ArrayList<String> getSelectedSubjects() {
		ArrayList<String> toRet = new ArrayList<>();
		String pushBySubjectsUserSelectionsStr = Prefs.getString("push_by_subject_selected_items");
		if (Strings.isNotEmpty(pushBySubjectsUserSelectionsStr)) {
			// Parts are not trimmed here; they match because the stored values come from the
			// already trimmed subjects.
			String[] subjs = pushBySubjectsUserSelectionsStr.split(DELIMITER);
			for (String subj : subjs) {
				toRet.add(subj);
			}
		}
		return toRet;
	}

	/**
	 * This method is called when app first runs so user gets default subscriptions and doesn't have to opt into them.
	 */
	public static void signUpForAllSubjects(Context ctx) {
		ArrayList<String> allSubjects = getAllSubjects();
		for (String subject : allSubjects) {
			// Each subject is subscribed and added to the selection list one at a time.
			signupOrUnsignupForSubject(ctx, subject, true);
		}
	}

	public static void start(Context ctx) {
		Intent i = new Intent(ctx, PushByTopicConfig.class);
		ctx.startActivity(i);
	}

	public static void startForResult(Activity activity, int requestCode) {
		Intent i = new Intent(activity, PushByTopicConfig.class);
		activity.startActivityForResult(i, requestCode);
	}

}
