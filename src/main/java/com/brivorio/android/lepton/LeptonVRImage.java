package com.brivorio.android.lepton;

import java.util.*;
import java.io.IOException;
import java.security.MessageDigest;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.JsonReader;
import org.xml.sax.Attributes;

public class LeptonVRImage {
	public static float currentDialogTheta;

	public static boolean RENDER_CUBEMAP;

	public boolean active;

	public float alpha;

	public boolean deleted;

	public boolean depthMask;

	public boolean followTheta;

	public Hashtable<String,LeptonVRImage.Sensor> sensors;

	public boolean VRDialog;

	public static void adjustClippingPlanes() {
	}

	public static LeptonVRImage createVRImage(String[] pars) {
		return null;
	}

	public static void deleteAllVRImages() {
	}

	public static void deleteVRImage(String[] pars) {
	}

	public static void renderImages(boolean b) {
	}

	public static void setVRImagePosition(String[] pars) {
	}

	public void setVRImageBitmap(Bitmap bitmap) {
	}

	public static class Sensor {
			public Sensor(LeptonVRImage image, String id, float x0, float y0, float x1, float y1) {
		}
	}
}
