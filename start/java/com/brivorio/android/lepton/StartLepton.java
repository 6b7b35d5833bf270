// The start: runs the app as a user would, under Robolectric, against the content-server stand-in.
// Android's and the GL thread's parts are done here: the recorded service is built and started, the main
// looper idled, and the real renderer's onSurfaceCreated/onSurfaceChanged/onDrawFrame called a frame at a
// time. Log output goes to the console. Run: mvn -q test -Dtest=StartLepton -Dsurefire.failIfNoSpecifiedTests=false
package com.brivorio.android.lepton;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.brivorio.android.lepton.stubs.ContentServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartLepton {
	static final long SECONDS = Long.getLong("start.seconds", 20);

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		ContentServer server = new ContentServer(new File("start"));
		try {
			run("leptonqa://localhost:" + server.getPort() + "/content", SECONDS * 1000);
		} finally {
			server.stop();
		}
	}

	// Opens the activity with the link, starts the service it asks for, then draws frames until the deadline.
	static Lepton run(String link, long millis) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		ActivityController<Lepton> controller = Robolectric.buildActivity(Lepton.class, intent).setup();
		Lepton activity = controller.get();
		shadowOf(UI.webView).performSuccessfulPageLoadClientCallbacks(); // the WebView finishes the pages it loads
		Intent service = shadowOf(activity).getNextStartedService();
		if (service != null) {
			Robolectric.buildService(ContentManagerQS.class, service).create().startCommand(0, 1);
		}
		LeptonRenderer renderer = Lepton.renderer;
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 1080, 1920);
		long end = System.currentTimeMillis() + millis;
		int frames = 0;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing()) { // the user answers a dialog with its right-hand button
				System.out.println("Start: dialog '" + shadowOf(dialog).getMessage() + "' answered");
				dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
			}
			renderer.onDrawFrame(null);
			frames++;
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				break;
			}
		}
		System.out.println("Start: " + frames + " frames drawn; page " + UI.webView.getUrl() + " loading=" + UI.loading
				+ " model=" + (Lepton.MODEL != null));
		return activity;
	}
}
