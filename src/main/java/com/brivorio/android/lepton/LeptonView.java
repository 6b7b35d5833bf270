package com.brivorio.android.lepton;

import java.util.*;
import java.io.IOException;
import java.security.MessageDigest;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.JsonReader;
import org.xml.sax.Attributes;

public class LeptonView {
	public LeptonView() {
	}

	// A view of the model file: its attributes are read by LeptonModel.getFloatValue/getStringValue.
	public LeptonView(Attributes attributes) {
	}

	public static LeptonView CAMERA;

	public static int CAMERA_MODE;

	public static boolean CAMERA_SNAPPED;

	public static float SCALE_PHI;

	public static float SCALE_THETA;

	public static boolean THETA_RANGE_SET;

	public float aspect;

	public float cx;

	public float cy;

	public float dist;

	public float fov;

	public float phi;

	public boolean snapAfterChange;

	public float theta;

	public float y;

	public void apply(float thetaIncrement, float cameraXShift) {
	}

	public void copy(LeptonView v) {
	}

	public void doubleTapZoom(float x, float y) {
	}

	public boolean isStable() {
		return false;
	}

	public void setCurrent(LeptonView v, boolean snap) {
	}

	public void setInterpolated(LeptonView from, LeptonView to, float fraction) {
	}

	public void snapCamera() {
	}
}
