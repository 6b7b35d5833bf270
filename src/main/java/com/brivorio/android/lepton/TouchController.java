package com.brivorio.android.lepton;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Touches on the web view (which covers the renderer) are recorded as they arrive on the UI thread;
 * handleTouches turns them into camera motion once a frame on the GL thread.
 */
public class TouchController {
	public static int touchCount;

	// Positions 0..1 of the framebuffer (which the web view covers), y down
	public static float[] touchx = new float[2];

	public static float[] touchy = new float[2];

	// Counts the changes of the fingers down, so that a frame moves the camera only by the
	// fingers it saw the frame before
	private static int gesture, lastGesture;

	private static float[] lastx = new float[2], lasty = new float[2];

	private static float aspect = 1;

	private static boolean doubleTap;

	/**
	 * Far in the past, so the first DOWN can't count as a double tap. Half of MIN_VALUE keeps
	 * eventTime minus it from overflowing.
	 */
	private static long lastDownTime = Long.MIN_VALUE/2;

	private static float downx, downy;

	// Records an event of the web view.
	public static synchronized void onTouchEvent(MotionEvent e) {
		int w = LeptonRenderer.framebufferWidth, h = LeptonRenderer.framebufferHeight;
		int action = e.getActionMasked();
		int n = 0;
		// At most two fingers are kept. The finger lifting in POINTER_UP is left out, and the rest
		// move down a slot.
		for (int i = 0; i < e.getPointerCount() && n < touchx.length; i++) {
			if (action == MotionEvent.ACTION_POINTER_UP && i == e.getActionIndex()) continue;
			touchx[n] = e.getX(i)/w;
			touchy[n] = e.getY(i)/h;
			n++;
		}
		aspect = (float)w/h;
		// UP and CANCEL end all touches, even though the event still carries the last finger.
		touchCount = (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) ? 0 : n;
		// Every event but MOVE changes the set of fingers. handleTouches then moves nothing for
		// one frame, so lastx and lasty never mix fingers.
		if (action != MotionEvent.ACTION_MOVE) gesture++;
		if (action == MotionEvent.ACTION_DOWN) {
			doubleTap = e.getEventTime() - lastDownTime < ViewConfiguration.getDoubleTapTimeout()
					&& Math.abs(touchx[0] - downx) < .05f && Math.abs(touchy[0] - downy) < .05f;
			// Reset after a double tap, so a third tap starts over instead of making another.
			lastDownTime = doubleTap ? Long.MIN_VALUE/2 : e.getEventTime();
			downx = touchx[0];
			downy = touchy[0];
		}
	}

	private static float spread(float[] x, float[] y) {
		// x is scaled by the aspect so that both axes are in units of the height.
		return (float)Math.hypot((x[1] - x[0])*aspect, y[1] - y[0]);
	}

	// One finger orbits the camera, two fingers pinch its distance, a double tap starts the
	// renderer's double-tap zoom at touchx[0], touchy[0].
	public static synchronized void handleTouches() {
		if (doubleTap) {
			doubleTap = false;
			LeptonRenderer.INITIATE_DOUBLE_TAP_ZOOM = true;
		}
		LeptonView camera = LeptonView.CAMERA;
		if (camera != null && gesture == lastGesture && touchCount > 0) {
			if (touchCount == 1) {
				camera.theta += (touchx[0] - lastx[0])*180*LeptonView.SCALE_THETA;
				// phi stays within -90..90.
				camera.phi = Math.max(-90, Math.min(90, camera.phi - (touchy[0] - lasty[0])*180*LeptonView.SCALE_PHI));
			} else {
				// Spreading the fingers shrinks dist: a spread going from .2 to .4 halves it.
				camera.dist *= spread(lastx, lasty)/spread(touchx, touchy);
			}
			camera.setCurrent(camera, false);
		}
		lastGesture = gesture;
		System.arraycopy(touchx, 0, lastx, 0, 2);
		System.arraycopy(touchy, 0, lasty, 0, 2);
	}

	public static synchronized void initialize() {
		touchCount = 0;
		doubleTap = false;
		// Bumping gesture makes the next handleTouches skip movement.
		gesture++;
	}

	public static boolean isMeasuring() {
		return false;
	}
}
