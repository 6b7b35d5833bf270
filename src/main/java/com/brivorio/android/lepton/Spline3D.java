package com.brivorio.android.lepton;

/** 3D splines postponed to after the alpha pass. Nothing in this flavour creates one. */
public class Spline3D {
	/**
	 * Empty: no splines are created, so none are ever postponed.
	 */
	public static void renderPostponedSplines3D() {
	}
}
