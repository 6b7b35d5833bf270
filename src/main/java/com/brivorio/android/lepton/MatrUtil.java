package com.brivorio.android.lepton;

import java.util.*;
import java.io.IOException;
import java.security.MessageDigest;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.JsonReader;
import org.xml.sax.Attributes;

public class MatrUtil {
	public static void loadIdentity(float[] m) {
	}

	public static void loadOrthographic(float[] m, float left, float right, float bottom, float top, float near, float far) {
	}

	public static void loadPerspective(float[] m, float fov, float aspect, float near, float far) {
	}

	public static void loadScale(float[] m, float x, float y, float z) {
	}

	public static void loadTranslate(float[] m, float x, float y, float z) {
	}

	public static void multiply(float[] result, float[] a, float[] b) {
	}

	public static void multiplyByVec3(float[] result, float[] m, float[] v, int offset) {
	}

	public static void scaleApply(float[] m, float x, float y, float z) {
	}

	public static void translateApply(float[] m, float x, float y, float z) {
	}

	public static float vec3DotProduct(float[] a, float[] b) {
		return 0;
	}

	public static float vec3Length(float[] v) {
		return 0;
	}

	public static void vec3Normalize(float[] result, float[] v) {
	}

	public static void vec3Subtract(float[] result, float[] a, float[] b) {
	}
}
