package com.brivorio.android.lepton;

import java.util.*;
import java.io.IOException;
import java.security.MessageDigest;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.JsonReader;
import org.xml.sax.Attributes;

public class ScreenImageView extends android.widget.ImageView {
	public static boolean CAPTURE_3D;

	public static boolean PAGE_TRANSITION_STARTED;

	public static boolean PAGE_TRANSITIONS;

	public static ScreenImageView screenImageView;

	public Bitmap bitmap3D;

	public static void interruptDelay() {
	}

	public void setBitmap3D(Bitmap b) {
	}

	public ScreenImageView(Context context) {
		super(context);
	}
}
