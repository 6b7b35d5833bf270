package com.brivorio.android.lepton;

import java.util.HashSet;
import java.util.Hashtable;

/** Diggers of a model, their planes (object ids) and images; HAS_DIGGER is set by nothing in this flavour. */
public class Digger {
	public static HashSet<String> diggerImages = new HashSet<String>();

	public static HashSet<String> diggerPlanes = new HashSet<String>();

	public static Hashtable<String,Digger> diggers = new Hashtable<String,Digger>();

	public static boolean HAS_DIGGER;

	/**
	 * Empties all three tables and clears the flag, so the next model starts with no diggers.
	 */
	public static void releaseAll() {
		diggers.clear();
		diggerImages.clear();
		diggerPlanes.clear();
		HAS_DIGGER = false;
	}

	public void renderDigger() {
	}
}
