package com.brivorio.android.lepton;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.util.*;

public class UI {
	private static final String TAG = "Lepton";

	// A web view a UI when RECREATE_WEBVIEW (Lepton.onCreate then leaves it to us), else one kept across activities.
	public UI(Context context) {
		if (webView == null || Lepton.RECREATE_WEBVIEW) {
			if (webView != null && webView.getParent() != null) {
				((android.view.ViewGroup) webView.getParent()).removeView(webView);
			}
			webView = new LeptonWebView(context);
			if (Lepton.RECREATE_WEBVIEW && Lepton.views != null) {
				Lepton.views.addView(webView);
			}
		}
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
		execute(js, false);
	}

	// Runs script in the page on the UI thread, from any thread; "later" always posts it behind what is queued.
	public static void execute(final String js, boolean later) {
		final LeptonWebView view = webView;
		if (view == null || js == null) {
			return;
		}
		Runnable run = new Runnable() {
			public void run() {
				view.evaluateJavascript(js, null);
			}
		};
		if (!later && android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
			run.run();
		} else {
			view.post(run);
		}
	}

	public static void fireEvent(String event) {
		execute("lepton.fireEvent('" + event + "')");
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

	// A page of the downloaded content (relative to APP_DIR, or to BASE_URL while INSTART_MODE streams it), or a URL.
	public void load(String name) {
		final String url;
		if (name.indexOf("://") != -1) {
			url = name;
		} else if (Lepton.INSTART_MODE || Lepton.LEPTON_VIEWER) {
			url = ContentManagerQS.BASE_URL + "/" + name;
		} else {
			url = "file://" + ContentManagerQS.APP_DIR + File.separator + name;
		}
		loading = true;
		DOCUMENT_BASE_URI = url.substring(0, url.lastIndexOf('/'));
		Log.d(TAG, "UI.load " + url);
		final LeptonWebView view = webView;
		view.post(new Runnable() {
			public void run() {
				view.loadUrl(url);
			}
		});
	}

	public static class LeptonWebView extends WebView {
		public LeptonWebView(Context context) {
			super(context);
			getSettings().setJavaScriptEnabled(true);
			setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					Log.d(TAG, "UI page loaded " + url);
					loading = false;
				}
			});
		}

		// The loaded page's folder relative to APP_DIR (or BASE_URL), "" at the top.
		public String getFolder() {
			String base = DOCUMENT_BASE_URI;
			if (base == null) {
				return "";
			}
			String top = base.startsWith("file://") ? "file://" + ContentManagerQS.APP_DIR : ContentManagerQS.BASE_URL;
			if (top == null || !base.startsWith(top) || base.length() <= top.length()) {
				return "";
			}
			return base.substring(top.length() + 1);
		}

		public WebView getWebView() {
			return this;
		}
	}
}
