package com.brivorio.android.lepton;

/** Post-processing shaders, used only when Lepton.POST_PROC_SHADERS; this flavour has none. */
public class ShaderPostProc {
	public static Object postShaders;

	public static boolean RELOAD_MAIN;

	// The shader source with the post shaders added: without post shaders it stays as it is.
	public static String addPostShaders(String shader) {
		// The source comes back unchanged.
		return shader;
	}

	public static void getUniforms() {
	}

	public static void handleCommands() {
	}

	/**
	 * Clears both fields; the other methods do nothing in this flavour.
	 */
	public static void release() {
		postShaders = null;
		RELOAD_MAIN = false;
	}

	public static void setPostShaderParams() {
	}
}
