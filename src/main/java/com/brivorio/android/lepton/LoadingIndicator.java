package com.brivorio.android.lepton;

import java.util.*;
import java.io.IOException;
import java.security.MessageDigest;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.JsonReader;
import org.xml.sax.Attributes;

public class LoadingIndicator {
	public static void hide() {
	}

	public static boolean isVisible() {
		return false;
	}
}
