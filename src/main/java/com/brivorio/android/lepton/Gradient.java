package com.brivorio.android.lepton;

/** The background gradient. Nothing in this flavour sets one, so the clear colour stays the background. */
public class Gradient {
	public static boolean animationInProgress;

	public static boolean IS_SET;

	/**
	 * Draws nothing; the clear colour shows as background.
	 */
	public static void render() {
	}

	// An animation ends at once: there is no gradient to animate.
	public static void setAnimatedGradient() {
		animationInProgress = false;
	}
}
