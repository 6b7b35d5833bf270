package com.brivorio.android.lepton;

import java.util.*;
import java.io.IOException;
import java.security.MessageDigest;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.JsonReader;
import org.xml.sax.Attributes;

public class LiveSegments {
	public static void addFile(String segment, ContentManagerFile file) {
	}

	public static void cleanUp(HashSet<String> segmentsInManifest) {
	}

	public static void clearFileTable() {
	}

	public static int getSegmentStatus(String segment) {
		return 0;
	}

	public static boolean isSegmentDefined(String segment) {
		return false;
	}

	public static boolean isSegmentSecure(String segment) {
		return false;
	}

	public static void liveCheck() {
	}

	public static void load() {
	}

	public static void removeFile(String segment, String filename) {
	}

	public static void setSegmentSecure(String segment, boolean secure) {
	}

	public static void setSegmentStatus(String segment, int status, boolean a, boolean b) {
	}

	public static void updateSegmentStatus(String segment, boolean a, boolean b) {
	}
}
