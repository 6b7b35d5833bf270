package com.brivorio.android.lepton;

import java.util.*;
import java.io.IOException;
import java.security.MessageDigest;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.JsonReader;
import org.xml.sax.Attributes;

public class LeptonModel {
	public LeptonModel() {
	}

	public boolean currentScriptTimeDefined;

	public int hasDUDV;

	public boolean hasEHL;

	public int hasFilterMaterials;

	public boolean hasMirrors;

	public boolean is2D;

	public Vector<LeptonMaterial> materials;

	public Hashtable<String,LeptonMaterial> materialsByName;

	public float mm;

	public int objectCount;

	public Hashtable<String,LeptonObject> objects;

	public Vector<LeptonObject> objectsVector;

	public Hashtable<String,LeptonScript> scripts;

	public Hashtable<String,LeptonSequence> sequences;

	public Hashtable<String,LeptonTexture> textures;

	public Hashtable<String,LeptonView> views;

	public static float getFloatValue(Attributes attributes, String name, float def) {
		return 0;
	}

	public static int getIntValue(Attributes attributes, String name, int def) {
		return 0;
	}

	public static String getStringValue(Attributes attributes, String name, String def) {
		return null;
	}

	public void load(String name) {
	}

	public void unload() {
	}
}
