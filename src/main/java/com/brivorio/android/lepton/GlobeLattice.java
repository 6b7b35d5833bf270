package com.brivorio.android.lepton;

/** Globe lattices: nothing in this flavour creates cascades, so globeCascades stays null. */
public class GlobeLattice {
	/**
	 * Nothing here assigns it, so it stays null.
	 */
	public static Object globeCascades;
}
