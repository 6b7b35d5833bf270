package com.brivorio.android.lepton;

import java.util.*;
import java.io.IOException;
import java.security.MessageDigest;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.JsonReader;
import org.xml.sax.Attributes;

public class LeptonObject {
	public static int[] vboID;

	public int[] alphaCount;

	public float[][] bb;

	public LeptonObject[] children;

	public float du;

	public float dv;

	public float effectiveAlpha;

	public int faces;

	public boolean hasMesh;

	public boolean isDuplicate;

	public boolean isEHL;

	public int[] mat;

	public int[] matCount;

	public int matLen;

	public float mirrorScreenBB_X0;

	public float mirrorScreenBB_X1;

	public float mirrorScreenBB_Y0;

	public float mirrorScreenBB_Y1;

	public boolean noFakeAlphas;

	public String objID;

	public int objIndex;

	public float[] projectionModelViewMatrix;

	public float scaleX;

	public float scaleY;

	public float scaleZ;

	public Vector<LeptonHotspot> trackedHotspots;

	public float[] VERTEX_BUFFER;

	public int vertexIndex;

	public float[] worldTransform;

	public static void getMinMaxXYZ() {
	}

	public static void getMinMaxY() {
	}

	public static void setAlpha(String objID, float alpha, int objectIndex) {
	}

	public static void setObjectColor(int index) {
	}

	public static void setOrientation(String objID, float x, float y, float z, int objectIndex) {
	}

	public static void setPosition(String objID, float x, float y, float z, int objectIndex) {
	}

	public static void setScale(String objID, float x, float y, float z, int objectIndex) {
	}

	public void calculateAllTransforms(boolean a, boolean b) {
	}

	public void createChildrenArrays() {
	}

	public void render() {
	}

	public void renderBatch(LeptonRenderer.AlphaBatch batch, boolean isTransparent) {
	}

	public void renderScene() {
	}

	public LeptonObject.ScreenCoords screenCoords(float x, float y, float z) {
		return null;
	}

	public static class ScreenCoords {
			public int x;
			public int y;
	}
}
