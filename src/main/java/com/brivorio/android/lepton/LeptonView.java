package com.brivorio.android.lepton;

import java.util.Arrays;
import android.opengl.Matrix;
import org.xml.sax.Attributes;

/**
 * A view of the model (Lepton.MODEL.views) or the live camera (CAMERA): it orbits its target (x, y, z) at
 * dist, theta and phi in degrees (phi below 0 looks from above, as isReflectionVisible and FloorShadow's light take it). The live camera glides towards the view last set by setCurrent unless
 * it is snapped.
 */
public class LeptonView {
	public LeptonView() {
	}

	// A view of the model file: its attributes are read by LeptonModel.getFloatValue/getStringValue.
	public LeptonView(Attributes attributes) {
		// Field initializers run before this body, so a missing attribute keeps its default: fov
		// 45, dist 1, cx and cy .5.
		theta = LeptonModel.getFloatValue(attributes, "theta", theta);
		phi = LeptonModel.getFloatValue(attributes, "phi", phi);
		dist = LeptonModel.getFloatValue(attributes, "dist", dist);
		fov = LeptonModel.getFloatValue(attributes, "fov", fov);
		aspect = LeptonModel.getFloatValue(attributes, "aspect", aspect);
		cx = LeptonModel.getFloatValue(attributes, "cx", cx);
		cy = LeptonModel.getFloatValue(attributes, "cy", cy);
		x = LeptonModel.getFloatValue(attributes, "x", x);
		y = LeptonModel.getFloatValue(attributes, "y", y);
		z = LeptonModel.getFloatValue(attributes, "z", z);
	}

	public static LeptonView CAMERA;

	public static int CAMERA_MODE;

	public static boolean CAMERA_SNAPPED;

	// Factors on the turn of a drag (180 degrees a view's width or height)
	public static float SCALE_PHI = 1;

	public static float SCALE_THETA = 1;

	public static boolean THETA_RANGE_SET;

	// Speed (1/s) of the glide towards the view set
	private static final float GLIDE_RATE = 8;

	// Share of the distance kept by a double tap
	private static final float DOUBLE_TAP_ZOOM = 0.5f;

	private static final float[] rotation = new float[16], temp = new float[16];

	public float aspect = 1;

	public float cx = .5f;

	public float cy = .5f;

	public float dist = 1;

	public float fov = 45;

	public float phi;

	public boolean snapAfterChange;

	public float theta;

	// the target
	public float x, y, z;

	// Where the live camera is heading; null until a view is set
	private LeptonView goal;

	private float[] lastState;

	private float[] get() {
		return new float[] {theta, phi, dist, fov, aspect, cx, cy, x, y, z};
	}

	private void set(float[] s) {
		theta = s[0]; phi = s[1]; dist = s[2]; fov = s[3]; aspect = s[4]; cx = s[5]; cy = s[6]; x = s[7]; y = s[8]; z = s[9];
	}

	// Moves the camera towards its goal by the time passed since the last call.
	private void glide() {
		double now = Lepton.getTime();
		// Example: a 1/60 s frame gives k ≈ 0.125 and 0.5 s gives ≈ 0.98. Two steps of dt move as
		// far as one of 2·dt, so the glide does not depend on frame rate.
		float k = (float)(1 - Math.exp(-(now - Lepton.CAMERA_MOTION_LAST_TIME)*GLIDE_RATE));
		// The time is taken even without a goal, so the first glide after setCurrent does not jump
		// over a long gap.
		Lepton.CAMERA_MOTION_LAST_TIME = now;
		if (goal == null) return;
		float[] s = get(), g = goal.get();
		for (int i = 0; i < s.length; i++) {
			s[i] += (g[i] - s[i])*k;
			// The exponential never reaches the goal, so values within 1e-4 (relative) are set to
			// it. Otherwise isStable could never be true.
			if (Math.abs(g[i] - s[i]) < 1e-4f*(1 + Math.abs(g[i]))) s[i] = g[i];
		}
		set(s);
	}

	public void apply(float thetaIncrement, float cameraXShift) {
		glide();
		float[] m = Lepton.MODELVIEW_MATRIX;
		if (LeptonRenderer.VR_EMULATION_ORI) {
			LeptonVREmulation.getModelView(rotation);
			MatrUtil.multiply(temp, m, rotation);
			System.arraycopy(temp, 0, m, 0, 16);
		}
		MatrUtil.translateApply(m, 0, 0, -dist*cameraXShift);
		// rotateM post-multiplies, so points are first moved by -target, then turned by theta
		// about y, then by phi about x.
		Matrix.rotateM(m, 0, -(phi + Lepton.phiShadowIncrement), 1, 0, 0);
		Matrix.rotateM(m, 0, theta + thetaIncrement + Lepton.thetaShadowIncrement, 0, 1, 0);
		MatrUtil.translateApply(m, -x, -y, -z);
	}

	// Copies v into this view.
	public void copy(LeptonView v) {
		set(v.get());
	}

	// x, y: the tapped point, 0..1 of the framebuffer, y down. The target moves so that the point
	// stays under the finger while the distance shrinks.
	public void doubleTapZoom(float x, float y) {
		float[] p = Lepton.PROJECTION_MATRIX;
		float h = LeptonRenderer.framebufferHeight, t = LeptonRenderer.TOOLBAR_HEIGHT;
		float ex = (2*x - 1 + p[8])*dist/p[0];
		// The toolbar height t is cut off the top before y is mapped to -1..1.
		float ey = (1 - 2*(y*h - t)/(h - t) + p[9])*dist/p[5];
		Matrix.setRotateM(rotation, 0, -phi, 1, 0, 0);
		Matrix.rotateM(rotation, 0, theta, 0, 1, 0);
		LeptonView to = new LeptonView();
		// During a glide the tap builds on the goal, so quick taps compound.
		to.copy(goal != null ? goal : this);
		// The target moves half-way toward the tapped point while dist halves, which keeps the
		// point in place.
		float move = 1 - DOUBLE_TAP_ZOOM;
		to.x += (rotation[0]*ex + rotation[1]*ey)*move;
		to.y += (rotation[4]*ex + rotation[5]*ey)*move;
		to.z += (rotation[8]*ex + rotation[9]*ey)*move;
		to.dist *= DOUBLE_TAP_ZOOM;
		setCurrent(to, false);
	}

	// True when the camera has not moved since the last call and has reached its goal.
	public boolean isStable() {
		float[] s = get();
		// The first call is always false, since lastState is still null.
		boolean stable = Arrays.equals(s, lastState) && (goal == null || Arrays.equals(s, goal.get()));
		lastState = s;
		return stable;
	}

	// Sets the view the camera glides to; the first view set, or a snap, puts it there at once.
	public void setCurrent(LeptonView v, boolean snap) {
		if (goal == null) {
			goal = new LeptonView();
			snap = true;
		}
		goal.copy(v);
		if (snap || snapAfterChange) snapCamera();
	}

	// Puts the camera at fraction (0..1) of the way from one view to the other.
	public void setInterpolated(LeptonView from, LeptonView to, float fraction) {
		float[] a = from.get(), b = to.get();
		for (int i = 0; i < a.length; i++) a[i] += (b[i] - a[i])*fraction;
		set(a);
		// The goal becomes this state, so glide does not pull the camera back.
		setCurrent(this, false);
	}

	public void snapCamera() {
		if (goal != null) copy(goal);
		// Set even when there is no goal.
		CAMERA_SNAPPED = true;
	}
}
