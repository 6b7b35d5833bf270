package com.brivorio.android.lepton;

// VR support is gone (see Lepton.activateVR): the flags stay, off.
public class VR {
	/**
	 * Both flags stay false here; nothing in this class sets them.
	 */
	public static boolean ACTIVE = false;
	public static boolean PRODUCT_TOUR_MODE = false;
	public static int stereoPass = 0;
}
