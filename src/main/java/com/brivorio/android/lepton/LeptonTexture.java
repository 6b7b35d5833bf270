package com.brivorio.android.lepton;

import java.util.*;
import java.io.IOException;
import java.security.MessageDigest;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.JsonReader;
import org.xml.sax.Attributes;

public class LeptonTexture {
	public LeptonTexture(String url) {
	}

	public static double progressiveUpdateStartTime;

	public AlphaBitMap alphaBitmap;

	public int alphaHeight;

	public int alphaWidth;

	public boolean hasAlpha;

	public String imageName;

	public boolean isASTC;

	public VideoTexture videoTexture;

	public void decode() {
	}

	public int getTexID() {
		return 0;
	}

	public void load() {
	}
}
