// The start: runs the app as a user would, under Robolectric, against the content-server stand-in.
// Android's and the GL thread's parts are done here: the recorded service is built and started, the main
// looper idled, and the real renderer's onSurfaceCreated/onSurfaceChanged/onDrawFrame called a frame at a
// time. Log output goes to the console. Run: mvn -q test -Dtest=StartLepton -Dsurefire.failIfNoSpecifiedTests=false
package com.brivorio.android.lepton;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;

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
	/**
	 * Run length in seconds, from the system property start.seconds, with 20 as the default. For
	 * example, -Dstart.seconds=5 runs for 5 s.
	 */
	static final long SECONDS = Long.getLong("start.seconds", 20);

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		ContentServer server = new ContentServer(new File("start"));
		try {
			run("leptonqa://localhost:" + server.getPort() + "/content", SECONDS * 1000);
		} finally {
			// The server is stopped in finally, so its port is freed even when run throws.
			server.stop();
		}
	}

	// Opens the activity with the link, starts the service it asks for, then draws frames until the deadline.
	static Lepton run(String link, long millis) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		ActivityController<Lepton> controller = Robolectric.buildActivity(Lepton.class, intent).setup();
		Lepton activity = controller.get();
		// Robolectric's WebView never finishes a load by itself, so this runs the page-finished
		// callbacks the app waits for.
		shadowOf(UI.webView).performSuccessfulPageLoadClientCallbacks(); // the WebView finishes the pages it loads
		// Robolectric only records a started service. It is built and started here by hand, and is
		// skipped when the activity started none.
		Intent service = shadowOf(activity).getNextStartedService();
		if (service != null) {
			Robolectric.buildService(ContentManagerQS.class, service).create().startCommand(0, 1);
		}
		LeptonRenderer renderer = Lepton.renderer;
		// Called once, in the GL thread's order (created, then sized), before the first frame.
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, Lepton.views.getWidth(), Lepton.views.getHeight());
		// The deadline is wall-clock time, so the frame count depends on the machine. With the 30
		// ms sleep, 20 s gives at most about 666 frames.
		long end = System.currentTimeMillis() + millis;
		int frames = 0, step = 0;
		while (System.currentTimeMillis() < end) {
			step = page(step, frames);
			// Runs the tasks posted to the main thread before the frame, so the results of the
			// page's calls are drawn in it.
			shadowOf(Looper.getMainLooper()).idle();
			android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
			// Only the latest dialog is checked, so at most one dialog is answered per frame.
			if (dialog != null && dialog.isShowing()) { // the user answers a dialog with its right-hand button
				System.out.println("Start: dialog '" + shadowOf(dialog).getMessage() + "' answered");
				dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
			}
			renderer.onDrawFrame(null);
			frames++;
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				// An interrupt ends the loop early, and the summary is still printed.
				break;
			}
		}
		System.out.println("Start: " + frames + " frames drawn; page " + UI.webView.getUrl() + " loading=" + UI.loading
				+ " model=" + (Lepton.MODEL != null) + (Lepton.MODEL == null ? "" : " objects=" + Lepton.MODEL.objectCount
				+ " camera theta=" + LeptonView.CAMERA.theta + " phi=" + LeptonView.CAMERA.phi + " dist=" + LeptonView.CAMERA.dist)
				+ " screenshot=" + new File(ContentManagerQS.APP_DIR, Screenshot.FILE_NAME).exists()
				+ " fog=" + Uniforms.uniform[0].value[21][0] + "," + Uniforms.uniform[0].value[22][0]
				+ " VR images drawn=" + Lepton.VRIMAGE_COUNT);
		return activity;
	}

	// What the page's script would do, a step at a time: once the local index.html has loaded it loads the
	// model, then plays a script, sets fog, adds a hotspot, drags the model and asks for a screenshot.
	static int page(int step, int frame) {
		String url = UI.webView.getUrl();
		// Step 0 waits for the local file: page to finish loading before loading the model.
		if (step == 0 && url != null && url.startsWith("file:") && !UI.loading) {
			exec("load3DModel model/scene.xml");
			return 1;
		}
		if (step == 1 && Lepton.SCENE != null && !LeptonScript.isRunning()) {
			exec("playScript open false false");
			exec("setFog true 2 10 1", true);
			exec("hotspot h1 lid 0 0 0 0.1 true false");
			exec("createVRImage badge hud media/badge.png media/badge.png 0.4 0.2 camera 0.6 -0.4 3");
			exec("createVRImage leaf hud model/leaf.png model/leaf.png 0.2 0.2 camera -0.6 -0.4 3");
			exec("createVRImage ghost hud media/missing.png media/missing.png 0.2 0.2 camera 0 0.4 3");
			return 2;
		}
		// Each later step waits for its condition or the next frame, so down, move and up arrive
		// in separate frames.
		if (step == 2 && !LeptonScript.isRunning()) {
			touch(MotionEvent.ACTION_DOWN, .5f, .5f);
			return 3;
		}
		if (step == 3) {
			touch(MotionEvent.ACTION_MOVE, .6f, .55f);
			return 4;
		}
		if (step == 4) {
			touch(MotionEvent.ACTION_UP, .6f, .55f);
			exec("captureScreenshot 2");
			for (LeptonVRImage image : LeptonVRImage.images) {
				System.out.println("Start: VR image " + image.name + " bitmap " + (image.bitmap == null ? "none"
						: image.bitmap.getWidth() + "x" + image.bitmap.getHeight()) + " texture " + image.texID[0]);
			}
			exec("deleteVRImage badge");
			return 5;
		}
		// Once step 5 is reached, no further calls are made.
		return step;
	}

	static void exec(String line) {
		exec(line, false);
	}

	static void exec(String line, boolean postpone) {
		System.out.println("Start: page calls " + line + (postpone ? " (postponed)" : ""));
		UI.thisJSInterface.exec(line, postpone);
	}

	// x, y: 0..1 of the screen
	static void touch(int action, float x, float y) {
		// Converts fractions of the view to pixels. For example, 0.5 of a 1080-wide view is 540.
		// The down time is 0 and the meta state is 0.
		MotionEvent e = MotionEvent.obtain(0, System.currentTimeMillis(), action, x*Lepton.views.getWidth(), y*Lepton.views.getHeight(), 0);
		UI.webView.dispatchTouchEvent(e);
		e.recycle();
	}
}
