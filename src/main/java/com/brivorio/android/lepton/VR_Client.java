package com.brivorio.android.lepton;

import java.util.*;
import java.io.IOException;
import java.security.MessageDigest;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.JsonReader;
import org.xml.sax.Attributes;

public class VR_Client {
	public VR_Client() {
	}

	public static boolean VR_MENU_MODE;

	public static void connect() {
	}

	public static void requestSceneState() {
	}

	public static void resetWating() {
	}
}
