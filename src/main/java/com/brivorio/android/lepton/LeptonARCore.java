package com.brivorio.android.lepton;

import android.content.pm.PackageManager;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import com.google.ar.core.Config;
import com.google.ar.core.Frame;
import com.google.ar.core.Session;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.SessionPausedException;

/**
 * The model shown in the device camera's image (ARCore): the session runs from creation until
 * deactivate; the model is positioned once camera frames come with a model loaded.
 */
public class LeptonARCore {
	private static String TAG = "Lepton";

	private Session session;
	private Frame frame;
	private boolean activated, positioned, animating;
	private int width = 1, height = 1;
	/**
	 * texID 0 means no camera texture yet; update creates it on first use.
	 */
	private int[] texID = { 0 }, vboID = { -1 };
	private float[] view = new float[16];

	// full-screen quad at the far plane: 12 position floats (x, y, z), then 8 uv floats
	private static float[] quad = { -1, -1, 1,  1, -1, 1,  -1, 1, 1,  1, 1, 1,  0, 0,  1, 0,  0, 1,  1, 1 };

	/**
	 * When the start fails, session stays null and activated false; the session calls in update,
	 * setDisplayGeometry and deactivate are then skipped.
	 */
	public LeptonARCore() {
		try {
			session = new Session(Lepton.activity);
			session.configure(new Config(session));
			session.resume();
			activated = true;
		} catch (Exception e) {
			Log.e(TAG, "ARCore session not started: " + e);
		}
	}

	public static boolean isSupported() {
		return Lepton.activity != null && Lepton.activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AR);
	}

	public void animationStarted() {
		animating = true;
	}

	public void animationEnded() {
		animating = false;
	}

	/** pause: the session stops; unposition: the model is placed anew on the next activation */
	public void deactivate(boolean pause, boolean unposition) {
		activated = false;
		frame = null;
		if (pause && session != null) session.pause();
		if (unposition) positioned = false;
	}

	/** The camera's view, its translation from metres into model units (as LeptonVREmulation). */
	public void getModelViewMatrix(float[] m) {
		System.arraycopy(view, 0, m, 0, 16);
		// For example, with mm 10 the scale is 0.01, so a camera 0.5 m from the origin comes out
		// at 50 model units.
		float scale = Lepton.MODEL.mm/1000.0f;
		m[12] /= scale;
		m[13] /= scale;
		m[14] /= scale;
	}

	public void getPerspectiveProjection(float[] m, float znear, float zfar) {
		// The aspect comes from the last setDisplayGeometry; width and height start at 1, so it is
		// 1 before then, never 0/0.
		MatrUtil.loadPerspective(m, LeptonView.CAMERA.fov, width/(float)height, znear, zfar);
	}

	public boolean isActivated() {
		return activated;
	}

	/** Active, but no camera frame yet */
	public boolean isInitializing() {
		return activated && frame == null;
	}

	public boolean isPositioned() {
		return positioned;
	}

	/**
	 * Draws the camera image: from clear (false) as the background until the model is positioned,
	 * then after the model (true) behind it, where the depth buffer is still clear.
	 */
	public void renderTexture(boolean afterModel) {
		// Draws only in the pass that matches positioned, so the image is drawn once per frame.
		if (frame == null || afterModel != positioned) return;
		Shaders.useProgram(Shaders.TANGO_SHADER);
		LeptonVRImage.bindQuad(vboID, quad, 12);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE8);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texID[0]);
		Uniforms.setUniform1i(2, 8);
		Uniforms.setUniform1f(4, 1);
		GLES20.glDepthMask(false);
		// The quad lies at depth 1, so with LEQUAL it passes only where the model left the cleared
		// depth of 1.
		if (afterModel) GLES20.glDepthFunc(GLES20.GL_LEQUAL);
		else GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		// Puts depth back to LESS with test and writes on, whichever branch ran.
		GLES20.glDepthFunc(GLES20.GL_LESS);
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		GLES20.glDepthMask(true);
		Shaders.useProgram(0);
	}

	/** The next model is placed (and scaled) anew */
	public void resetScaleAR() {
		positioned = false;
	}

	public void setDisplayGeometry(int width, int height) {
		this.width = width;
		this.height = height;
		if (session != null) session.setDisplayGeometry(Lepton.tangoAndroidRotation, width, height);
	}

	/** Each frame while active: the camera image and view of the next frame. */
	public void update() {
		if (session == null) return;
		// Created once on the GL thread and handed to the session before its first update.
		if (texID[0] == 0) {
			GLES20.glGenTextures(1, texID, 0);
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texID[0]);
			session.setCameraTextureName(texID[0]);
		}
		try {
			// On either exception below, frame keeps its previous value.
			frame = session.update();
		} catch (CameraNotAvailableException e) {
			Log.e(TAG, "Camera not available");
			return;
		} catch (SessionPausedException e) {
			Log.e(TAG, "Session paused");
			return;
		}
		frame.getCamera().getViewMatrix(view, 0);
		// the model stands at the AR world's origin, where the camera was when the session started
		if (!positioned && Lepton.MODEL != null && !animating) positioned = true;
	}
}
