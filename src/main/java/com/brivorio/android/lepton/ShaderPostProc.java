package com.brivorio.android.lepton;

import java.util.*;
import java.io.IOException;
import java.security.MessageDigest;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.JsonReader;
import org.xml.sax.Attributes;

public class ShaderPostProc {
	public static Object postShaders;

	public static boolean RELOAD_MAIN;

	public static String addPostShaders(String shader) {
		return null;
	}

	public static void getUniforms() {
	}

	public static void handleCommands() {
	}

	public static void release() {
	}

	public static void setPostShaderParams() {
	}
}
