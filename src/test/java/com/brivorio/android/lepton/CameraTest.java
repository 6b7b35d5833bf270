/*
 * Robolectric tests of how touches and scripts move the camera around the sample model. setUp
 * opens SampleModel, clears global variables, touch state and double-tap state, then loads
 * model/scene.xml and draws three frames so the init script can set the "front" view. touch builds
 * multi-finger MotionEvents on the web view from positions given as fractions of 800 × 600, and
 * eye maps a model point through the original model-view matrix into eye space. The tests check
 * drag and pinch, a script that eases between views, and double-tap zoom followed by the renewed
 * hotspot detection.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
	@Before
	public void setUp() throws Exception {
		SampleModel.open();
		UI.GLOBAL_VAR = new Hashtable<String,String>();
		TouchController.initialize();
		LeptonRenderer.INITIATE_DOUBLE_TAP_ZOOM = false;
		// Both pixels start equal to the background, so a double tap counts as hitting the model
		// only where a test changes one of them.
		LeptonRenderer.DOUBLE_TAP_RGBA[0][0] = LeptonRenderer.DOUBLE_TAP_RGBA[1][0] = 0;
		LeptonRenderer.load3DModel("model/scene.xml");
		frames(3);
	}

	private static void frames(int n) {
		for (int i = 0; i < n; i++) Lepton.renderer.onDrawFrame(null);
	}

	// A touch event on the web view; xy: the fingers' positions, 0..1 of its size.
	private static void touch(int action, float... xy) {
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[xy.length/2];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[xy.length/2];
		for (int i = 0; i < pp.length; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = xy[2*i]*800;
			pc[i].y = xy[2*i + 1]*600;
		}
		long t = SystemClock.uptimeMillis();
		// pointerCount equals the number of xy pairs, and each finger's id is its index.
		UI.webView.dispatchTouchEvent(MotionEvent.obtain(t, t, action, pp.length, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	// The camera's matrix applied to the point (x, y, z).
	private static float[] eye(float x, float y, float z) {
		float[] m = Lepton.MODELVIEW_MATRIX_ORIG, e = new float[3];
		MatrUtil.multiplyByVec3(e, m, new float[] {x, y, z}, 0);
		return e;
	}

	@Test
	public void dragTurnsAndPinchZoomsTheModel() {
		LeptonView camera = LeptonView.CAMERA;
		assertEquals(-15, camera.phi, 0); // the init script's view "front"
		// The point at height 0.5 lies 4 units straight ahead, so the camera starts at distance 4
		// from that target.
		assertArrayEquals(new float[] {0, 0, -4}, eye(0, .5f, 0), 1e-5f);
		float[] side = eye(1, .5f, 0);

		touch(MotionEvent.ACTION_DOWN, .5f, .5f);
		frames(1);
		// A move of 0.2 of the width and 0.1 of the height gives theta 0.2 × 180 = 36 and phi -15
		// - 0.1 × 180 = -33.
		touch(MotionEvent.ACTION_MOVE, .7f, .6f);
		frames(1);
		assertEquals(36, camera.theta, 1e-4f);
		assertEquals(-33, camera.phi, 1e-4f);
		assertNotEquals(side[2], eye(1, .5f, 0)[2], 0.1f);

		// The action's pointer index field marks finger 1 as the one going down at (0.6, 0.6).
		touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, .7f, .6f, .6f, .6f);
		frames(1);
		// The gap between the fingers grows from 0.1 to 0.2 of the width, so the distance halves
		// from 4 to 2 while theta stays unchanged.
		touch(MotionEvent.ACTION_MOVE, .8f, .6f, .6f, .6f);
		frames(1);
		assertArrayEquals(new float[] {0, 0, -2}, eye(0, .5f, 0), 1e-5f);
		assertEquals(36, camera.theta, 1e-4f);
	}

	@Test
	public void scriptEasesTheCameraFromViewToView() throws Exception {
		LeptonView camera = LeptonView.CAMERA;
		UI.thisJSInterface.exec("playScript open false false", false);
		float last = 0;
		boolean between = false;
		// Each frame theta may only grow, and at least one frame must land strictly between 0 and
		// 30. The loop gives up after 200 frames.
		for (int i = 0; i < 200 && LeptonScript.isRunning(); i++) {
			Thread.sleep(20);
			frames(1);
			assertTrue(camera.theta >= last);
			between |= camera.theta > 0 && camera.theta < 30;
			last = camera.theta;
		}
		assertTrue(between);
		assertEquals(30, camera.theta, 0); // "top"
		assertEquals(5, camera.dist, 0);

		// quadio at a quarter of the time is an eighth of the way
		UI.thisJSInterface.exec("jumpToTime open 0.25 false false false", false);
		// At an eighth of the way, theta 0→30 gives 3.75, phi -15→-60 gives -15 - 45/8, and dist
		// 4→5 gives 4.125.
		assertEquals(3.75f, camera.theta, 1e-4f);
		assertEquals(-15 - 45/8f, camera.phi, 1e-4f);
		assertEquals(4.125f, camera.dist, 1e-4f);
	}

	@Test
	public void doubleTapZoomsTowardsThePointAndTheSceneSettles() throws Exception {
		UI.thisJSInterface.exec("hotspot h1 table 0 0.5 0 0.2 false false", false);
		// Forty frames give hotspot detection time to finish before the tap.
		frames(40);
		assertTrue(LeptonRenderer.HOTSPOTS_DETECTION_DONE);
		LeptonRenderer.DOUBLE_TAP_RGBA[0][0] = 1; // the pixel tapped differs from the background: the model
		for (int i = 0; i < 2; i++) {
			// Two down-up pairs at the same point make the double tap, at the upper right of the
			// view.
			touch(MotionEvent.ACTION_DOWN, .75f, .25f);
			touch(MotionEvent.ACTION_UP, .75f, .25f);
		}
		frames(3);
		// Detection is reset by the zoom and then polled up to 200 × 20 ms. The camera ends at
		// distance 2, its target moved right of and above the model's centre point.
		assertFalse(LeptonRenderer.HOTSPOTS_DETECTION_DONE);
		for (int i = 0; i < 200 && !LeptonRenderer.HOTSPOTS_DETECTION_DONE; i++) {
			Thread.sleep(20);
			frames(1);
		}
		assertTrue(LeptonRenderer.HOTSPOTS_DETECTION_DONE);
		LeptonView camera = LeptonView.CAMERA;
		assertEquals(2, camera.dist, 0);
		assertTrue(camera.x > 0 && camera.y > .5f);
	}
}
