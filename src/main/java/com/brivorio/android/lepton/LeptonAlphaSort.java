package com.brivorio.android.lepton;

import java.util.*;
import java.io.IOException;
import java.security.MessageDigest;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.JsonReader;
import org.xml.sax.Attributes;

public class LeptonAlphaSort {
	public static boolean ALPHA_RENDER_IN_PAR;

	public static boolean NEVER_USE_INDEX_BUFFER;

	public static boolean SKIP;

	public static boolean USE_INDEX_BUFFER;

	public static void alphaSort(ArrayList<LeptonRenderer.AlphaBatch> batches, int count) {
	}

	public static void release() {
	}

	public static void renderSorted() {
	}

	public static void stop() {
	}
}
