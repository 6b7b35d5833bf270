/*
 * Holds the app's version string and a flag marking version ten or later.
 */
package com.brivorio.android.lepton;

public class Version {
	public static final String VERSION = "10.0";
	public static final boolean VERSION_10_OR_Later = true;
}
