// Stand-in for ARCore's Session (com.google.ar.core), which no registry serves: a plain AR device
// with only the members Lepton calls. Its camera stays at the origin, looking down -z.
package com.google.ar.core;

import android.content.Context;

import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.SessionPausedException;

public class Session {
	private boolean resumed;
	private int textureName;

	public Session(Context context) {
	}

	public void configure(Config config) {
	}

	public void setDisplayGeometry(int rotation, int widthPx, int heightPx) {
	}

	public void setCameraTextureName(int textureId) {
		textureName = textureId;
	}

	/**
	 * Never throws here, whereas ARCore can when the camera is unavailable.
	 */
	public void resume() throws CameraNotAvailableException {
		resumed = true;
	}

	public void pause() {
		resumed = false;
	}

	public Frame update() throws CameraNotAvailableException {
		if (!resumed) {
			throw new SessionPausedException();
		}
		return new Frame();
	}
}
