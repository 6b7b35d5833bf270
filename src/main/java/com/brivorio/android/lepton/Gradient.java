package com.brivorio.android.lepton;

import java.util.*;
import java.io.IOException;
import java.security.MessageDigest;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.JsonReader;
import org.xml.sax.Attributes;

public class Gradient {
	public static boolean animationInProgress;

	public static boolean IS_SET;

	public static void render() {
	}

	public static void setAnimatedGradient() {
	}
}
