package com.brivorio.android.lepton;

import android.opengl.GLES20;

/**
 * Uniforms by slot number. Each shader program (Shaders' program indices) has a table from the slot
 * numbers the callers pass to the uniform names of that program's source; the setters set the slot
 * of the active program through its location and keep the value set.
 */
public class Uniforms {
	/**
	 * One more than the highest slot named below (33).
	 */
	public static final int SLOTS = 34;

	/**
	 * -1 means no program is active, and the setters then do nothing.
	 */
	public static int activePrIndex = -1;

	// The greenscreen program's STMatrixGS
	public static int STMatrixGS = 20;

	public static Uniforms[] uniform;

	// "slot name" pairs per program index
	private static final String[] NAMES = new String[Shaders.NUM_SHADERS];
	static {
		String main = "0 modelViewProjectionMatrix 1 modelViewMatrix 2 color 3 isTextured 4 isLit 5 hasAlphaTexture 6 tex 7 filterTex "
				+ "8 gradient 10 modelMatrix 11 alphaTex 12 du 13 dv 14 bgcolor 16 cubeMap 17 isVideo 18 videoTex 19 STMatrix "
				+ "21 fogNear 22 fogFar 23 fogZNear 24 fogZFar 25 gradientTex 26 frameWidthInv 27 frameHeightInv 28 isDLDP "
				+ "29 texW 30 texH 31 shadowTransform 32 shadowMap 33 hasSelfShadows";
		// The main and video shaders share one set of names.
		NAMES[Shaders.MAIN_SHADER] = main;
		NAMES[Shaders.VIDEO_SHADER] = main;
		NAMES[Shaders.DEPTH_SHADER] = "0 modelViewProjectionMatrix 1 modelViewMatrix 21 minZ 22 maxZ";
		NAMES[Shaders.TEXTURE_SHADER] = "0 modelViewProjectionMatrix 2 texColor 6 textureTex 12 texDU 13 texDV";
		NAMES[Shaders.SHADOW_SHADER] = "0 modelViewProjectionMatrix";
		NAMES[Shaders.FLOOR_SHADER] = "0 modelViewProjectionMatrix 1 shadowTransformMatrix 2 shadowMap 3 shadowFadingAlpha";
		NAMES[Shaders.REFLECTION_SHADER] = "0 reflectionModelViewProjectionMatrix 1 modelViewMatrix 2 color 6 tex 7 filterTex 8 gradient "
				+ "12 du 13 dv 14 bgcolor 15 minY 16 rangeY 17 reflectionPar 21 fogNear 22 fogFar 23 fogZNear 24 fogZFar "
				+ "25 gradientTex 26 frameWidthInv 27 frameHeightInv";
		NAMES[Shaders.TANGO_SHADER] = "2 tangoTexture 4 alpha";
		NAMES[Shaders.TANGO_DEPTH_SHADER] = "2 depthTexture 21 near 22 far";
		NAMES[Shaders.ARCORE_FEATURE_SHADER] = "0 modelViewProjectionMatrix 2 color";
		NAMES[Shaders.IMAGEBG_SHADER] = "0 modelViewProjectionMatrix 1 uvTransform 2 primaryTex 3 video 4 alpha 5 videoBGTex";
		NAMES[Shaders.POINT_LIGHT_SHADER] = "0 modelViewProjectionMatrix 1 modelViewMatrix 2 color 3 isTextured 4 tex";
		NAMES[Shaders.CONTROLLER_SHADER] = "0 modelViewProjectionMatrix 2 primaryTex";
		NAMES[Shaders.LATTICE_SHADER] = "0 modelViewProjectionMatrix 2 color 6 latticeTex 12 du 13 dv";
		NAMES[Shaders.SPLINE_SHADER] = "0 modelViewProjectionMatrix 2 color 6 tex 12 du 13 dv";
		NAMES[Shaders.GREENSCREEN_SHADER] = "0 modelViewProjectionMatrix 18 videoTexGS 20 STMatrixGS";
		// Runs after the names are in. Calling init() again drops all locations and kept values.
		init();
	}

	// This program's uniform name, location and last value per slot
	final String[] name = new String[SLOTS];
	final int[] location = new int[SLOTS];
	final float[][] value = new float[SLOTS][];

	public static void init() {
		uniform = new Uniforms[Shaders.NUM_SHADERS];
		for (int p = 0; p < uniform.length; p++) {
			uniform[p] = new Uniforms();
			String[] s = NAMES[p] == null ? new String[0] : NAMES[p].split(" ");
			// Read in pairs. A slot outside 0..SLOTS-1 throws, which fails the class's static
			// init.
			for (int i = 0; i + 1 < s.length; i += 2) uniform[p].name[Integer.parseInt(s[i])] = s[i + 1];
		}
		// New tables have no locations, so no program is active until getUniformLocations.
		activePrIndex = -1;
	}

	// The active program's record of slot index (n floats), or null when the program has no such uniform.
	private static float[] slot(int index, int n) {
		if (activePrIndex < 0) return null;
		Uniforms u = uniform[activePrIndex];
		// Slots the program doesn't name are skipped, so callers may set any slot whatever program
		// is active.
		if (u.name[index] == null) return null;
		// Made anew when the size differs, e.g. slot 2 set with one float on one program and four
		// on another.
		if (u.value[index] == null || u.value[index].length != n) u.value[index] = new float[n];
		return u.value[index];
	}

	private static int location(int index) {
		// -1 for a name the linked program lacks or drops as unused; GL ignores uniform calls at
		// location -1.
		return uniform[activePrIndex].location[index];
	}

	public static void setUniform1f(int index, float v) {
		float[] s = slot(index, 1);
		if (s == null) return;
		s[0] = v;
		GLES20.glUniform1f(location(index), v);
	}

	public static void setUniform1i(int index, int v) {
		float[] s = slot(index, 1);
		if (s == null) return;
		// Kept as a float.
		s[0] = v;
		GLES20.glUniform1i(location(index), v);
	}

	public static void setUniform4f(int index, float a, float b, float c, float d) {
		float[] s = slot(index, 4);
		if (s == null) return;
		s[0] = a; s[1] = b; s[2] = c; s[3] = d;
		GLES20.glUniform4f(location(index), a, b, c, d);
	}

	public static void setUniformMatrix4x4(int index, float[] m) {
		float[] s = slot(index, 16);
		if (s == null) return;
		System.arraycopy(m, 0, s, 0, 16);
		// No transpose, since m is already column-major.
		GLES20.glUniformMatrix4fv(location(index), 1, false, m, 0);
	}

	// Looks the slots' names up in the bound program, which becomes the active one.
	public void getUniformLocations(int program, int prIndex) {
		// The setters write to the program in use, so program should be the one bound with
		// glUseProgram.
		for (int i = 0; i < SLOTS; i++) {
			location[i] = name[i] == null ? -1 : GLES20.glGetUniformLocation(program, name[i]);
		}
		// Values kept earlier stay; only the locations are looked up again.
		activePrIndex = prIndex;
	}
}
