package com.brivorio.android.lepton;

// The loading indicator's state: shown from the start until the first rendered frame (or the activity's end).
public class LoadingIndicator {
	private static boolean visible = true;

	/**
	 * Nothing in this class sets it back to true.
	 */
	public static void hide() {
		visible = false;
	}

	public static boolean isVisible() {
		return visible;
	}
}
