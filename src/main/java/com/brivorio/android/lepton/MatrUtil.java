/*
 * Stateless math on caller-owned arrays. Load methods build a matrix from scratch, the Apply
 * methods fold a scale or translation into an existing matrix in place, and multiply combines two
 * matrices. The only side effect is that multiply bumps LeptonRenderer.MATRIX_MULT_COUNT.
 */
package com.brivorio.android.lepton;

/**
 * Column-major 4x4 matrices (float[16], as GL takes them) and vec3 helpers. The first argument is
 * the output; loadX overwrites it, xApply multiplies it on the right (m = m * X).
 */
public class MatrUtil {
	public static void loadIdentity(float[] m) {
		// i % 5 == 0 selects indices 0, 5, 10 and 15, which form the diagonal of a 4x4 matrix
		// stored with stride 4.
		for (int i = 0; i < 16; i++) m[i] = (i % 5 == 0) ? 1 : 0;
	}

	public static void loadOrthographic(float[] m, float left, float right, float bottom, float top, float near, float far) {
		loadIdentity(m);
		m[0] = 2/(right - left);
		m[5] = 2/(top - bottom);
		m[10] = -2/(far - near);
		m[12] = -(right + left)/(right - left);
		m[13] = -(top + bottom)/(top - bottom);
		m[14] = -(far + near)/(far - near);
	}

	public static void loadPerspective(float[] m, float fov, float aspect, float near, float far) {
		// fov is the full vertical angle in degrees, so fov*PI/360 is half of it in radians; for
		// example, fov 90 gives tan 45° = 1, so f = 1.
		float f = (float)(1/Math.tan(fov*Math.PI/360));
		for (int i = 0; i < 16; i++) m[i] = 0;
		m[0] = f/aspect;
		m[5] = f;
		m[10] = (far + near)/(near - far);
		m[11] = -1;
		m[14] = 2*far*near/(near - far);
	}

	public static void loadScale(float[] m, float x, float y, float z) {
		loadIdentity(m);
		m[0] = x; m[5] = y; m[10] = z;
	}

	public static void loadTranslate(float[] m, float x, float y, float z) {
		loadIdentity(m);
		m[12] = x; m[13] = y; m[14] = z;
	}

	public static void multiply(float[] result, float[] a, float[] b) {
		for (int c = 0; c < 4; c++) {
			for (int r = 0; r < 4; r++) {
				// Entry (row r, column c) is row r of a dotted with column c of b. result must be
				// a separate array, because writing into a or b while they are still being read
				// would corrupt later entries.
				result[c*4 + r] = a[r]*b[c*4] + a[4 + r]*b[c*4 + 1] + a[8 + r]*b[c*4 + 2] + a[12 + r]*b[c*4 + 3];
			}
		}
		LeptonRenderer.MATRIX_MULT_COUNT++;
	}

	/** result[0..2] = m * (v[offset..offset+2], 1) */
	public static void multiplyByVec3(float[] result, float[] m, float[] v, int offset) {
		float x = v[offset], y = v[offset + 1], z = v[offset + 2];
		for (int r = 0; r < 3; r++) result[r] = m[r]*x + m[4 + r]*y + m[8 + r]*z + m[12 + r];
	}

	public static void scaleApply(float[] m, float x, float y, float z) {
		for (int i = 0; i < 4; i++) {
			m[i] *= x; m[4 + i] *= y; m[8 + i] *= z;
		}
	}

	public static void translateApply(float[] m, float x, float y, float z) {
		// Adds m's first three columns, weighted by x, y and z, into its fourth column, which
		// equals m * translate(x, y, z); with m the identity and (1, 2, 3), m[12..14] becomes 1,
		// 2, 3.
		for (int i = 0; i < 4; i++) m[12 + i] += m[i]*x + m[4 + i]*y + m[8 + i]*z;
	}

	public static float vec3DotProduct(float[] a, float[] b) {
		return a[0]*b[0] + a[1]*b[1] + a[2]*b[2];
	}

	public static float vec3Length(float[] v) {
		return (float)Math.sqrt(vec3DotProduct(v, v));
	}

	public static void vec3Normalize(float[] result, float[] v) {
		float len = vec3Length(v);
		for (int i = 0; i < 3; i++) result[i] = v[i]/len;
	}

	public static void vec3Subtract(float[] result, float[] a, float[] b) {
		for (int i = 0; i < 3; i++) result[i] = a[i] - b[i];
	}
}
