package com.brivorio.android.lepton;

import java.util.*;
import java.io.IOException;
import java.security.MessageDigest;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.JsonReader;
import org.xml.sax.Attributes;

public class Digger {
	public static HashSet<String> diggerImages;

	public static HashSet<String> diggerPlanes;

	public static Hashtable<String,Digger> diggers;

	public static boolean HAS_DIGGER;

	public static void releaseAll() {
	}

	public void renderDigger() {
	}
}
