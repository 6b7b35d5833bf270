package com.brivorio.android.lepton;

/** Cascades of a globe lattice, animated each frame while GlobeLattice.globeCascades is set. */
public class GlobeLatticeCascade {
	/**
	 * Does nothing, since there are no cascades.
	 */
	public static void animateCascades() {
	}
}
