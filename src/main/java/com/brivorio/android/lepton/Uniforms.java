package com.brivorio.android.lepton;

import java.util.*;
import java.io.IOException;
import java.security.MessageDigest;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.JsonReader;
import org.xml.sax.Attributes;

public class Uniforms {
	public static int activePrIndex;

	public static int STMatrixGS;

	public static Uniforms[] uniform;

	public static void init() {
	}

	public static void setUniform1f(int index, float v) {
	}

	public static void setUniform1i(int index, int v) {
	}

	public static void setUniform4f(int index, float a, float b, float c, float d) {
	}

	public static void setUniformMatrix4x4(int index, float[] m) {
	}

	public void getUniformLocations(int program, int prIndex) {
	}
}
