package com.brivorio.android.lepton;

import android.opengl.GLES20;
import org.xml.sax.Attributes;

public class LeptonMaterial {
	public LeptonMaterial(String matID) {
		this.matID = matID;
	}

	/** A material element of the model file (its texture is set by LeptonModel). */
	public LeptonMaterial(Attributes a) {
		this(LeptonModel.getStringValue(a, "matID", null));
		// Wrapping stays on unless the attribute is present and is not 1.
		wrapU = LeptonModel.getIntValue(a, "wrapU", 1) == 1;
		wrapV = LeptonModel.getIntValue(a, "wrapV", 1) == 1;
		hasSwaps = LeptonModel.getIntValue(a, "hasSwaps", 0) == 1;
		String c = LeptonModel.getStringValue(a, "composite", null);
		// valueOf throws for any name but GREEN, which makes LeptonModel.load fail and unload.
		if (c != null) composite = Composite.valueOf(c);
		// The attribute needs at least four values; fewer throw and the load fails.
		LeptonModel.getFloats(a, "color", color);
	}

	public static boolean SCENE_UNLIT;

	public LeptonMaterial.Composite composite;

	public boolean hasSwaps;

	public String matID;

	public LeptonTexture texture;

	public boolean wrapU = true;

	public boolean wrapV = true;

	/** r g b and the material's alpha */
	public float[] color = {1, 1, 1, 1};

	public static void enableCullFace(boolean enable) {
		if (enable) GLES20.glEnable(GLES20.GL_CULL_FACE);
		else GLES20.glDisable(GLES20.GL_CULL_FACE);
	}

	/** The smallest power of two not below v. */
	public static int powerOfTwo(int v) {
		int p = 1;
		while (p < v) p <<= 1;
		return p;
	}

	public enum Composite { GREEN }
}
