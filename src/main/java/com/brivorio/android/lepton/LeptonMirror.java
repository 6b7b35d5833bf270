package com.brivorio.android.lepton;

/** Mirror frames of a model. The model format names none, so there is no mirror pass to render. */
public class LeptonMirror {
	public static boolean MIRROR_PASS;

	public static void deleteMirrors() {
		MIRROR_PASS = false;
	}

	/**
	 * Draws nothing, as there are no mirrors.
	 */
	public static void renderMirrors() {
	}
}
