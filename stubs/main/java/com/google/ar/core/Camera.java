// Stand-in for ARCore's Camera (com.google.ar.core): the device camera's view matrix, the identity
// (a device that does not move).
package com.google.ar.core;

public class Camera {
	public void getViewMatrix(float[] viewMatrix, int offset) {
		// Identity on every update, whereas ARCore's follows the tracked pose.
		android.opengl.Matrix.setIdentityM(viewMatrix, offset);
	}
}
