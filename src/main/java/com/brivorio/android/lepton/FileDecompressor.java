package com.brivorio.android.lepton;

import java.util.*;
import java.io.IOException;
import java.security.MessageDigest;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.JsonReader;
import org.xml.sax.Attributes;

public class FileDecompressor {
	public static String TAG;

	public static void decompressAll(String filename) {
	}

	public static byte[] getData(String filename) {
		return null;
	}

	public static void remove(String filename) {
	}
}
