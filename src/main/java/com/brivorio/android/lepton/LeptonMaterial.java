package com.brivorio.android.lepton;

import java.util.*;
import java.io.IOException;
import java.security.MessageDigest;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.JsonReader;
import org.xml.sax.Attributes;

public class LeptonMaterial {
	public LeptonMaterial(String matID) {
	}

	public static boolean SCENE_UNLIT;

	public LeptonMaterial.Composite composite;

	public boolean hasSwaps;

	public String matID;

	public LeptonTexture texture;

	public boolean wrapU;

	public boolean wrapV;

	public static void enableCullFace(boolean enable) {
	}

	public static int powerOfTwo(int v) {
		return 0;
	}

	public enum Composite { GREEN }
}
