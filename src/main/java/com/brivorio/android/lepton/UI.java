package com.brivorio.android.lepton;

import java.util.*;
import java.io.IOException;
import java.security.MessageDigest;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.JsonReader;
import org.xml.sax.Attributes;

public class UI {
	public UI(Context context) {
	}

	public static String AUTH_PORTAL;

	public static String AUTH_TOKEN;

	public static boolean COMMAND_QUEUE_ON_REQUEST;

	public static String DOCUMENT_BASE_URI;

	public static Hashtable<String,String> GLOBAL_VAR;

	public static boolean loading;

	public static boolean LOADING_VRCLIENT_SCENE;

	public static boolean sceneStable;

	public static boolean SINGLE_INTERACTION;

	public static UI thisJSInterface;

	public static boolean USE_COMMAND_QUEUE;

	public static UI.LeptonWebView webView;

	public static void clearGlobalVar() {
	}

	public static void execPostponed() {
	}

	public static void execute(String js) {
	}

	public static void execute(String js, boolean b) {
	}

	public static void fireEvent(String event) {
	}

	public static boolean getBooleanProp(String name, boolean def) {
		return false;
	}

	public static void getCommands() {
	}

	public static float getFloatProp(String name, float def) {
		return 0;
	}

	public static void passPreconditions() {
	}

	public static void postGlobalVar() {
	}

	public static void postSceneChange() {
	}

	public static void printError(String msg) {
	}

	public static void reportVisibleHotspots() {
	}

	public static void sendSocial() {
	}

	public static void setGlobalVar(String var, String value, boolean b) {
	}

	public static void setSceneStable(boolean stable) {
	}

	public static void setSize() {
	}

	public void exec(String command, boolean b) {
	}

	public void load(String url) {
	}

	public static class LeptonWebView extends android.webkit.WebView {
			public LeptonWebView(Context context) {
				super(context);
			}

			public String getFolder() {
			return null;
		}
			public android.webkit.WebView getWebView() {
			return null;
		}
	}
}
