package com.brivorio.android.lepton;

import java.util.*;
import java.io.IOException;
import java.security.MessageDigest;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.JsonReader;
import org.xml.sax.Attributes;

public class LeptonMirror {
	public static boolean MIRROR_PASS;

	public static void deleteMirrors() {
	}

	public static void renderMirrors() {
	}
}
