package com.brivorio.android.lepton;

/** The depth render for measuring, run when LeptonRenderer.INIT_RENDER_DEPTH is set; nothing in this flavour sets it. */
public class DepthMap {
	/**
	 * Does nothing, so a call renders no depth.
	 */
	public static void renderDepthForMeasure() {
	}
}
