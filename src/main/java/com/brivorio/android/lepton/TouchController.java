package com.brivorio.android.lepton;

import java.util.*;
import java.io.IOException;
import java.security.MessageDigest;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.JsonReader;
import org.xml.sax.Attributes;

public class TouchController {
	public static int touchCount;

	public static float[] touchx;

	public static float[] touchy;

	public static void handleTouches() {
	}

	public static void initialize() {
	}

	public static boolean isMeasuring() {
		return false;
	}
}
