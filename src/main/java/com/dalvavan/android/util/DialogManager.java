/*
 * Builds and shows the app's alert, progress and choice dialogs on the activity behind a given
 * context. Every builder-based call goes through getBuilder, which walks the context wrappers to a
 * running activity. When there is none, the call shows nothing and returns null, so callers must
 * accept a null Dialog. Button callbacks are plain Runnables wrapped by click(), which ignores
 * null. Every dialog ends in show(), which applies the touch-outside rule and, for managed
 * dialogs, records it under a lock in the shared list that removeAllDialogs empties. The many
 * showOkDialog overloads all funnel into the ten-argument one.
 */
package com.dalvavan.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.dalvavan.android.R;

import java.util.ArrayList;

/**
 * Shows the app's dialogs. The trailing boolean "managed" of each call puts the dialog in a
 * static list that removeAllDialogs() dismisses; an unmanaged dialog (WebformFragment hands it to
 * its activity with code 6, since onPageFinished calls removeAllDialogs) stays until the user
 * closes it. "cancelOnTouchOutside" applies only to a cancelable dialog.
 */
public class DialogManager {

	/**
	 * Guarded by its own monitor, since show and removeAllDialogs may run from different call
	 * paths. Entries are pruned of closed dialogs on each managed show.
	 */
	private static final ArrayList<Dialog> managedDialogs = new ArrayList<Dialog>();

	public static void removeAllDialogs() {
		ArrayList<Dialog> dialogs;
		synchronized (managedDialogs) {
			// Copy and clear under the lock, then dismiss outside it. A managed dialog shown
			// during the loop goes into the fresh list and is not dismissed by this call.
			dialogs = new ArrayList<Dialog>(managedDialogs);
			managedDialogs.clear();
		}
		for (Dialog dialog : dialogs) {
			try {
				dialog.dismiss();
			} catch (Exception e) {  // its activity may be finished or gone
				L.p("Could not dismiss dialog: " + e.getMessage());
			}
		}
	}

	/**
	 * Defaults to a cancelable "loading" message that is managed, so removeAllDialogs closes it.
	 */
	public static Dialog showLoadingDialog(Context ctx) {
		return showLoadingDialog(ctx, true);
	}

	public static Dialog showLoadingDialog(Context ctx, boolean cancelable) {
		return showLoadingDialog(ctx, R.string.loading, cancelable, true);
	}

	public static Dialog showLoadingDialog(Context ctx, int msgRes, boolean cancelable, boolean managed) {
		Activity activity = getActivity(ctx);
		// A context without a running activity yields null, as with every builder-based method
		// here.
		if (activity == null) return null;
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setIndeterminate(true);
		dialog.setMessage(activity.getString(msgRes));
		dialog.setCancelable(cancelable);
		// Passes true, so the progress dialog keeps its own default touch-outside behaviour.
		return show(dialog, true, managed);
	}

	public static Dialog showOkDialog(Context ctx, int msgRes, boolean cancelable, Runnable onOk, boolean managed) {
		return showOkDialog(ctx, msgRes, cancelable, onOk, true, managed);
	}

	public static Dialog showOkDialog(Context ctx, int msgRes, boolean cancelable, DialogInterface.OnClickListener onOk, boolean managed) {
		// titleRes 0 makes getString return null, and getBuilder then sets no title.
		return showOkDialog(ctx, 0, msgRes, cancelable, onOk, managed);
	}

	public static Dialog showOkDialog(Context ctx, int msgRes, boolean cancelable, Runnable onOk, boolean cancelOnTouchOutside, boolean managed) {
		// No title and a null okText, so the button reads the platform "OK" and touching outside
		// may cancel when cancelable.
		return showOkDialog(ctx, null, getString(ctx, msgRes), cancelable, null, onOk, null, null, cancelOnTouchOutside, managed);
	}

	public static Dialog showOkDialog(Context ctx, int titleRes, int msgRes, boolean cancelable, DialogInterface.OnClickListener onOk, boolean managed) {
		return showOkDialog(ctx, getString(ctx, titleRes), getString(ctx, msgRes), cancelable, null, null, onOk, null, true, managed);
	}

	public static Dialog showOkDialog(Context ctx, int titleRes, int msgRes, boolean cancelable, Runnable onOk, boolean managed) {
		return showOkDialog(ctx, getString(ctx, titleRes), getString(ctx, msgRes), cancelable, null, onOk, null, null, true, managed);
	}

	/**
	 * The one dialog with a single button. okText null means "OK"; the button runs onOk and then
	 * onOkListener, either may be null.
	 */
	public static Dialog showOkDialog(Context ctx, String title, String msg, boolean cancelable, String okText, final Runnable onOk,
			final DialogInterface.OnClickListener onOkListener, DialogInterface.OnDismissListener onDismiss, boolean cancelOnTouchOutside, boolean managed) {
		AlertDialog.Builder builder = getBuilder(ctx, title, msg, cancelable);
		if (builder == null) return null;
		// Both callbacks run inside the button handler, onOk first, before the dialog closes.
		builder.setPositiveButton(okText != null ? okText : ctx.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (onOk != null) onOk.run();
				if (onOkListener != null) onOkListener.onClick(dialog, which);
			}
		});
		builder.setOnDismissListener(onDismiss);
		return show(builder.create(), cancelOnTouchOutside, managed);
	}

	/** OK, or cancelling, finishes the activity. */
	public static void showOkDialogAndClose(Context ctx, int msgRes, boolean cancelable, boolean managed) {
		final Activity activity = getActivity(ctx);
		// getBuilder returns null exactly when no running activity exists, so the finish listeners
		// below never hold a null activity.
		AlertDialog.Builder builder = getBuilder(ctx, null, getString(ctx, msgRes), cancelable);
		if (builder == null) return;
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
			}
		});
		// Back or an outside touch cancels a cancelable dialog, and that also finishes the
		// activity, so every way out closes it.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				activity.finish();
			}
		});
		show(builder.create(), true, managed);
	}

	/** titleRes 0 = no title, cancelTextRes 0 = "Cancel". */
	public static Dialog showOkCancelDialog(Context ctx, int titleRes, int msgRes, boolean cancelable, int cancelTextRes, Runnable onOk, boolean managed) {
		AlertDialog.Builder builder = getBuilder(ctx, getString(ctx, titleRes), getString(ctx, msgRes), cancelable);
		if (builder == null) return null;
		builder.setPositiveButton(android.R.string.ok, click(onOk));
		// A null listener means Cancel only closes the dialog.
		builder.setNegativeButton(cancelTextRes != 0 ? cancelTextRes : android.R.string.cancel, null);
		return show(builder.create(), true, managed);
	}

	public static Dialog showOneOptionCancelDialog(Context ctx, int titleRes, int msgRes, boolean cancelable, int optionTextRes, Runnable onOption, boolean managed) {
		AlertDialog.Builder builder = getBuilder(ctx, getString(ctx, titleRes), getString(ctx, msgRes), cancelable);
		if (builder == null) return null;
		builder.setPositiveButton(optionTextRes, click(onOption));
		builder.setNegativeButton(android.R.string.cancel, null);
		return show(builder.create(), true, managed);
	}

	public static Dialog showTwoOptionDialog(Context ctx, String title, String msg, boolean cancelable, String option1, String option2,
			Runnable onOption1, Runnable onOption2, boolean managed) {
		AlertDialog.Builder builder = getBuilder(ctx, title, msg, cancelable);
		if (builder == null) return null;
		builder.setPositiveButton(option1, click(onOption1));
		// The second option sits in the negative slot; either button closes the dialog after its
		// Runnable.
		builder.setNegativeButton(option2, click(onOption2));
		return show(builder.create(), true, managed);
	}

	public static Dialog showThreeOptionDialog(Context ctx, int titleRes, int msgRes, boolean cancelable, int option1Res, int option2Res, int option3Res,
			Runnable onOption1, Runnable onOption2, Runnable onOption3, boolean cancelOnTouchOutside, boolean managed) {
		AlertDialog.Builder builder = getBuilder(ctx, getString(ctx, titleRes), getString(ctx, msgRes), cancelable);
		if (builder == null) return null;
		builder.setPositiveButton(option1Res, click(onOption1));
		builder.setNegativeButton(option2Res, click(onOption2));
		// The third option takes the neutral slot, so all three button positions are used.
		builder.setNeutralButton(option3Res, click(onOption3));
		return show(builder.create(), cancelOnTouchOutside, managed);
	}

	/** Register now / remind me later / never; the user has to pick one. */
	public static void showRegformDialog(Context ctx, Runnable onRegister, Runnable onLater, Runnable onNever, boolean managed) {
		// Passing false for both cancelable and cancelOnTouchOutside leaves the three buttons as
		// the only way to close it.
		showThreeOptionDialog(ctx, R.string.regform_dialog_title, R.string.regform_dialog_message, false,
				R.string.regform_dialog_register, R.string.regform_dialog_later, R.string.regform_dialog_never,
				onRegister, onLater, onNever, false, managed);
	}

	/**
	 * "Update" opens the store page. When dismissible, "Later" waits AppUpdate.REMINDER_DELAY_MS
	 * and "Skip this version" waits for a version above newVersion (both read by AppUpdate).
	 */
	public static void showUpdateDialog(final Context ctx, final int newVersion, boolean allowDismiss) {
		AlertDialog.Builder builder = getBuilder(ctx, getString(ctx, R.string.update_dialog_title), getString(ctx, R.string.update_dialog_message), allowDismiss);
		if (builder == null) return;
		builder.setPositiveButton(R.string.update_dialog_update, click(new Runnable() {
			@Override
			public void run() {
				openStorePage(ctx);
			}
		}));
		if (allowDismiss) {
			builder.setNeutralButton(R.string.update_dialog_later, click(new Runnable() {
				@Override
				public void run() {
					// Stores an absolute time, now plus the delay, rather than the delay itself.
					Prefs.setPref(Prefs.KEYS.REMIND_USER_DATE, System.currentTimeMillis() + AppUpdate.REMINDER_DELAY_MS);
				}
			}));
			builder.setNegativeButton(R.string.update_dialog_skip, click(new Runnable() {
				@Override
				public void run() {
					// Stores the version offered now; a later check compares new versions against
					// it.
					Prefs.setPref(Prefs.KEYS.REMIND_VERSION_GREATER_THAN, newVersion);
				}
			}));
		}
		// A non-dismissible dialog is neither cancelable nor closed by an outside touch, leaving
		// Update as its only button. It is always managed, so removeAllDialogs can still close it.
		show(builder.create(), allowDismiss, true);
	}

	/** Favorites counts the taps on favourite stars; the hint shows on the first one. */
	public static void showFavoritesHintDialog(Context ctx, int followingCount) {
		// Only a count of exactly 1 shows the hint; 0, 2 and more do nothing.
		if (followingCount == 1) {
			// The cast picks the Runnable overload, since a bare null would match the
			// OnClickListener one as well.
			showOkDialog(ctx, R.string.favorites_hint_title, R.string.favorites_hint, true, (Runnable) null, true);
		}
	}

	private static void openStorePage(Context ctx) {
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ctx.getPackageName()));
		// NO_HISTORY keeps the store screen out of the back stack, and MULTIPLE_TASK lets it open
		// in a task of its own.
		goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		try {
			ctx.startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			// When no app handles market: links, the same package page opens as a web URL instead.
			ctx.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id=" + ctx.getPackageName())));
		}
	}

	/** The activity behind ctx, or null when there is none or it is finishing. */
	private static Activity getActivity(Context ctx) {
		// Unwraps wrappers until an activity appears; for example, a theme wrapper around an
		// activity yields that activity. An application context ends on a non-activity base and
		// gives null.
		while (ctx instanceof ContextWrapper && !(ctx instanceof Activity)) {
			ctx = ((ContextWrapper) ctx).getBaseContext();
		}
		// A finishing activity is treated like none, so no dialog is attached to it.
		if (ctx instanceof Activity && !((Activity) ctx).isFinishing()) {
			return (Activity) ctx;
		}
		L.p("DialogManager - no running activity to show a dialog on");
		return null;
	}

	private static AlertDialog.Builder getBuilder(Context ctx, String title, String msg, boolean cancelable) {
		Activity activity = getActivity(ctx);
		if (activity == null) return null;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(msg).setCancelable(cancelable);
		// Title is set only when non-empty, so both null and "" mean no title.
		if (Strings.isNotEmpty(title)) builder.setTitle(title);
		return builder;
	}

	private static String getString(Context ctx, int res) {
		// Resource 0, or a null context, gives null instead of a lookup.
		return res == 0 || ctx == null ? null : ctx.getString(res);
	}

	private static DialogInterface.OnClickListener click(final Runnable runnable) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A null Runnable makes the button just close the dialog.
				if (runnable != null) runnable.run();
			}
		};
	}

	private static Dialog show(Dialog dialog, boolean cancelOnTouchOutside, boolean managed) {
		// Only turns touch-outside off; true leaves the dialog's default untouched.
		if (!cancelOnTouchOutside) dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		if (managed) {
			synchronized (managedDialogs) {
				// Walks backwards so removing an entry does not shift the ones still to check.
				for (int i = managedDialogs.size() - 1; i >= 0; i--) {  // forget the ones already closed
					if (!managedDialogs.get(i).isShowing()) managedDialogs.remove(i);
				}
				managedDialogs.add(dialog);
			}
		}
		return dialog;
	}
}
