package com.brivorio.android.lepton;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

// The app's dialogs, shown on the activity's UI thread from any thread. The *AndWait ones block the
// calling worker thread until the user answers; ContentManagerQS.BUTTON_PRESSED keeps the button.
public class TerminalError {
	private static final String TAG = "Lepton";

	private static AlertDialog dialog, progressDialog;

	private static int percent;

	private static void ui(Runnable run) {
		// Lepton.activity must be set. On the UI thread the runnable runs at once, otherwise
		// later.
		Lepton.activity.runOnUiThread(run);
	}

	public static void dismiss() {
		ui(() -> {
			// dialog is read and cleared only on the UI thread.
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
		});
	}

	public static void dismissAll() {
		dismiss();
		hideProgressDialog();
	}

	public static void hideProgressDialog() {
		ui(() -> {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		});
	}

	public static void show(String msg) {
		show(msg, "Error", true);
	}

	// An error the app can't go on from: with exit, OK ends the app. One such dialog at a time.
	public static void show(final String msg, final String title, final boolean exit) {
		Log.e(TAG, "TerminalError " + title + ": " + msg);
		ui(() -> {
			// A dialog already showing wins, and this message is then only logged.
			if (dialog != null && dialog.isShowing()) {
				return;
			}
			dialog = new AlertDialog.Builder(Lepton.activity).setTitle(title).setMessage(msg).setCancelable(false)
					.setPositiveButton("OK", (d, which) -> {
						if (exit) {
							Lepton.activity.terminate();
						}
					}).create();
			dialog.show();
		});
	}

	// A download error, with the details checkForErrors gathered (files, status codes); the app goes on.
	public static void show2(String msg) {
		show(msg + "\n\n" + ContentManagerQS.ERROR_MAIL_TEXT, "Error", false);
	}

	public static boolean showDialogAndWait(String title, String msg, String first, String second) {
		return showDialogAndWait(title, msg, first, second, false, false);
	}

	// The buttons read left to right: the first answers false, the second (Android's positive, right-hand one) true.
	public static boolean showDialogAndWait(final String title, final String msg, final String first, final String second, final boolean warningIcon, final boolean cancelable) {
		final CountDownLatch answered = new CountDownLatch(1);
		// Cleared before the dialog shows, so a dismiss with no button pressed (a cancel, when
		// cancelable) reads as false.
		ContentManagerQS.BUTTON_PRESSED = 0;
		ui(() -> {
			AlertDialog.Builder builder = new AlertDialog.Builder(Lepton.activity).setTitle(title).setMessage(msg).setCancelable(cancelable);
			DialogInterface.OnClickListener click = (d, which) -> ContentManagerQS.BUTTON_PRESSED = which;
			if (first != null) {
				builder.setNegativeButton(first, click);
			}
			builder.setPositiveButton(second, click);
			if (warningIcon) {
				builder.setIcon(android.R.drawable.ic_dialog_alert);
			}
			// The dismiss listener fires after either button or a cancel, so the wait ends
			// whenever the dialog closes.
			dialog = builder.setOnDismissListener(d -> answered.countDown()).create();
			dialog.show();
		});
		try {
			// Must not be called on the UI thread. The dialog is shown there, and its clicks could
			// never run while that thread waits.
			answered.await();
		} catch (InterruptedException e) {
			// After an interrupt, the button recorded so far decides the result: false if none was
			// pressed.
			Log.e(TAG, "TerminalError wait interrupted");
		}
		return ContentManagerQS.BUTTON_PRESSED == DialogInterface.BUTTON_POSITIVE;
	}

	// Called for each chunk downloaded: the dialog follows the percent as it changes.
	public static void showProgress() {
		final int p = ContentManagerQS.getTotalPercent();
		// Only a changed percent reaches the UI thread, so chunks that don't move it post nothing.
		if (p == percent) {
			return;
		}
		percent = p;
		ui(() -> {
			if (progressDialog != null) {
				progressDialog.setMessage(ContentManagerQS.DOWNLOAD_MESSAGE + " " + p + "%");
			}
		});
	}

	public static void showProgressDialog() {
		// -1 is never a percent, so the next showProgress always updates the message.
		percent = -1;
		ui(() -> {
			// Only one progress dialog: a second call keeps the one already showing.
			if (progressDialog == null) {
				progressDialog = new AlertDialog.Builder(Lepton.activity).setMessage(ContentManagerQS.DOWNLOAD_MESSAGE).setCancelable(false).create();
				progressDialog.show();
			}
		});
	}

	public static void showWarningAndWait(String title, String msg, String ok) {
		// No first button and no cancel, so this returns only after OK is pressed.
		showDialogAndWait(title, msg, null, ok, true, false);
	}
}
