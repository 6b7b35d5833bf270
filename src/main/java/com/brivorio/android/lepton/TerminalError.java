package com.brivorio.android.lepton;

import java.util.*;
import java.io.IOException;
import java.security.MessageDigest;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.JsonReader;
import org.xml.sax.Attributes;

public class TerminalError {
	public static void dismiss() {
	}

	public static void dismissAll() {
	}

	public static void hideProgressDialog() {
	}

	public static void show(String msg) {
	}

	public static void show(String msg, String title, boolean b) {
	}

	public static void show2(String msg) {
	}

	public static boolean showDialogAndWait(String title, String msg, String yes, String no) {
		return false;
	}

	public static boolean showDialogAndWait(String title, String msg, String yes, String no, boolean a, boolean b) {
		return false;
	}

	public static void showProgress() {
	}

	public static void showProgressDialog() {
	}

	public static void showWarningAndWait(String title, String msg, String ok) {
	}
}
