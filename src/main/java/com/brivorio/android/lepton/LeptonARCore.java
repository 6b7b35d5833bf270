package com.brivorio.android.lepton;

import java.util.*;
import java.io.IOException;
import java.security.MessageDigest;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.JsonReader;
import org.xml.sax.Attributes;

public class LeptonARCore {
	public LeptonARCore() {
	}

	public static boolean isSupported() {
		return false;
	}

	public void animationEnded() {
	}

	public void animationStarted() {
	}

	public void deactivate(boolean a, boolean b) {
	}

	public void getModelViewMatrix(float[] m) {
	}

	public void getPerspectiveProjection(float[] m, float znear, float zfar) {
	}

	public boolean isActivated() {
		return false;
	}

	public boolean isInitializing() {
		return false;
	}

	public boolean isPositioned() {
		return false;
	}

	public void renderTexture(boolean b) {
	}

	public void resetScaleAR() {
	}

	public void setDisplayGeometry(int width, int height) {
	}

	public void update() {
	}
}
