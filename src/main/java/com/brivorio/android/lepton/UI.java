/*
 * Bridges the web page and the native engine in both directions. The page calls exec through the
 * leptonui interface with space-separated command lines; run dispatches each line by its first
 * word, either at once or after it is queued and later drained by execPostponed. In the other
 * direction, fireEvent and execute evaluate JavaScript in the single shared webView. Static state
 * is shared between the two directions: the command queue, properties written by setproperty, and
 * GLOBAL_VAR together with changedVars, whose notices wait until postGlobalVar. load sets loading
 * and DOCUMENT_BASE_URI; the view's client clears loading, and getFolder reads DOCUMENT_BASE_URI.
 */
package com.brivorio.android.lepton;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.io.File;
import java.net.URLDecoder;
import java.util.*;

public class UI {
	private static final String TAG = "Lepton";

	// A web view a UI when RECREATE_WEBVIEW (Lepton.onCreate then leaves it to us), else one kept across activities.
	public UI(Context context) {
		if (webView == null || Lepton.RECREATE_WEBVIEW) {
			// The old view is taken out of its layout before it is replaced, so it doesn't stay on
			// screen next to the new one.
			if (webView != null && webView.getParent() != null) {
				((android.view.ViewGroup) webView.getParent()).removeView(webView);
			}
			webView = new LeptonWebView(context);
			// The new view joins Lepton.views here only when recreating.
			if (Lepton.RECREATE_WEBVIEW && Lepton.views != null) {
				Lepton.views.addView(webView);
			}
		}
		// The newest UI becomes the JavaScript interface; the same object is registered under two
		// names, so the page can reach it as leptonui or leptontts.
		thisJSInterface = this;
		webView.addJavascriptInterface(this, "leptonui");
		webView.addJavascriptInterface(this, "leptontts");
	}

	public static String AUTH_PORTAL = "";

	public static String AUTH_TOKEN = "";

	public static boolean COMMAND_QUEUE_ON_REQUEST;

	public static String DOCUMENT_BASE_URI;

	public static Hashtable<String,String> GLOBAL_VAR = new Hashtable<String,String>();

	/**
	 * Names whose change notice is pending; setGlobalVar keeps each name in it at most once.
	 */
	private static Vector<String> changedVars = new Vector<String>();

	private static Hashtable<String,String> properties = new Hashtable<String,String>();

	private static Vector<String> queue = new Vector<String>();

	/**
	 * Set by getCommands and cleared in the page's callback, so it is read and written across
	 * threads.
	 */
	private static volatile boolean commandsRequested;

	public static boolean loading;

	public static boolean LOADING_VRCLIENT_SCENE;

	public static boolean sceneStable;

	public static boolean SINGLE_INTERACTION;

	public static UI thisJSInterface;

	public static boolean USE_COMMAND_QUEUE;

	public static UI.LeptonWebView webView;

	public static void clearGlobalVar() {
		GLOBAL_VAR.clear();
		changedVars.clear();
	}

	// Runs the queued command lines, in the order they came, on the GL thread; while a model loads or its init
	// script runs, they wait for that script's end (LeptonScript runs them then), unless every line is queued.
	public static void execPostponed() {
		// Returning here leaves the queue intact for a later drain.
		if (!USE_COMMAND_QUEUE && (LeptonRenderer.MODEL_TO_LOAD != null || LeptonRenderer.INIT_SCRIPT_RUNNING)) return;
		String[] lines;
		synchronized (queue) {
			// The snapshot and the clear happen under the queue's own lock, so a line that exec
			// adds meanwhile is neither lost nor run twice; the lines then run outside the lock.
			lines = queue.toArray(new String[0]);
			queue.clear();
		}
		for (String line : lines) {
			run(line);
		}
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
		// A call made on the main thread without later runs at once. Any other call is posted to
		// the view, so posted scripts run in the order they were posted.
		if (!later && android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
			run.run();
		} else {
			view.post(run);
		}
	}

	public static void fireEvent(String event) {
		// The event text is placed inside single quotes as it is; for example,
		// fireEvent("sceneStable(true)") runs lepton.fireEvent('sceneStable(true)').
		execute("lepton.fireEvent('" + event + "')");
	}

	public static boolean getBooleanProp(String name, boolean def) {
		String value = properties.get(name);
		// Only the exact string "true" counts as true; "TRUE" or "1" give false.
		return value == null ? def : value.equals("true");
	}

	// Asks the page for its commands, one request at a time: the next goes once the page has answered.
	public static void getCommands() {
		final LeptonWebView view = webView;
		if (view == null || commandsRequested) {
			return;
		}
		// Set before posting and cleared only when the page returns a value, so calls made in
		// between return at once.
		commandsRequested = true;
		view.post(new Runnable() {
			public void run() {
				view.evaluateJavascript("lepton.getCommands();", new ValueCallback<String>() {
					public void onReceiveValue(String value) {
						commandsRequested = false;
					}
				});
			}
		});
	}

	public static float getFloatProp(String name, float def) {
		String value = properties.get(name);
		// A value that doesn't parse throws NumberFormatException to the caller.
		return value == null ? def : Float.parseFloat(value);
	}

	// Tells the page which scripts' preconditions hold now.
	public static void passPreconditions() {
		StringBuilder ids = new StringBuilder();
		for (LeptonScript script : Lepton.MODEL.scripts.values()) {
			if (script.testPreconditions()) {
				// For example, scripts with IDs 3 and 7 produce the event passPreconditions(3,7).
				ids.append(ids.length() > 0 ? "," : "").append(script.scriptID);
			}
		}
		fireEvent("passPreconditions(" + ids + ")");
	}

	// Sends the variables changed since the last frame.
	public static void postGlobalVar() {
		while (!changedVars.isEmpty()) {
			// Notices go out in the order the names were first marked, with values unquoted: var a
			// with value 1 gives globalVarChanged(a,1).
			String var = changedVars.remove(0);
			fireEvent("globalVarChanged(" + var + "," + GLOBAL_VAR.get(var) + ")");
		}
	}

	public static void postSceneChange() {
		fireEvent("sceneChanged");
	}

	public static void printError(String msg) {
		Log.e(TAG, msg);
		execute("console.error(" + JSONObject.quote(msg) + ")");
	}

	public static void reportVisibleHotspots() {
		StringBuilder list = new StringBuilder();
		// Bounded by hotspotCount, which run raises with each hotspot it adds; the result is a
		// flat list of id,x,y triples.
		for (int i = 0; i < LeptonHotspot.hotspotCount; i++) {
			LeptonHotspot h = Lepton.hotspots.get(i);
			if (h.visible) {
				list.append(list.length() > 0 ? "," : "").append(h.hotspotID + "," + h.screenX + "," + h.screenY);
			}
		}
		fireEvent("visibleHotspots(" + list + ")");
	}

	public static void sendSocial() {
		fireEvent("sendSocial(" + LeptonRenderer.MODEL_LOADED + ")");
	}

	public static void setGlobalVar(String var, String value, boolean post) {
		GLOBAL_VAR.put(var, value);
		// With post false, the value changes without a notice to the page.
		if (post && !changedVars.contains(var)) {
			changedVars.add(var);
		}
	}

	public static void setSceneStable(boolean stable) {
		// The event fires only on a change, not on every call.
		if (stable != sceneStable) {
			sceneStable = stable;
			fireEvent("sceneStable(" + stable + ")");
		}
	}

	public static void setSize() {
		fireEvent("resize(" + LeptonRenderer.framebufferWidth + "," + LeptonRenderer.framebufferHeight + ")");
	}

	// A command line from the page (or a VR server): the command's name, then its arguments, separated by spaces.
	@JavascriptInterface
	public void exec(String command, boolean postpone) {
		// A line is queued when the page asks for that or when queue mode is on; otherwise it runs
		// on the calling thread.
		if (postpone || USE_COMMAND_QUEUE) {
			queue.add(command);
		} else {
			run(command);
		}
	}

	@JavascriptInterface
	public String getMatchedDevices() {
		return Bluetooth.getMatchedDevices();
	}

	@JavascriptInterface
	public String getBondedDevices() {
		return Bluetooth.getBondedDevices();
	}

	@JavascriptInterface
	public String getEaseList() {
		return "['" + String.join("','", Ease.getEaseList()) + "']";
	}

	@JavascriptInterface
	public void sayText(String text, String onend) {
		LeptonTTS.speak(text, onend, true);
	}

	@JavascriptInterface
	public void abortSpeech() {
		LeptonTTS.interrupt();
	}

	private static float f(String[] args, int i) {
		return Float.parseFloat(args[i]);
	}

	private static boolean b(String[] args, int i) {
		return args[i].equals("true");
	}

	// An argument that may hold spaces arrives URL-encoded.
	private static String text(String[] args, int i) throws Exception {
		return URLDecoder.decode(args[i], "UTF-8");
	}

	private static int objectIndex(String objID) {
		return Lepton.MODEL.objectsVector.indexOf(Lepton.MODEL.objects.get(objID));
	}

	private static void run(String line) {
		// Arguments are split at single spaces, so any argument that contains spaces must arrive
		// URL-encoded and be read through text().
		String[] args = line.split(" ");
		try {
			switch (args[0]) {
			case "load3DModel": LeptonRenderer.load3DModel(args[1]); break;
			case "unload3DModel": LeptonRenderer.unload3DModel(); break;
			case "setBGColor": Lepton.renderer.setBGColor(f(args, 1), f(args, 2), f(args, 3)); break;
			case "setCameraNearPlane": LeptonRenderer.setCameraNearPlane(f(args, 1)); break;
			case "setReflectionFromUI": LeptonRenderer.setReflectionFromUI(args[1], args[2], args[3]); break;
			case "setSceneAlpha": LeptonRenderer.setSceneAlpha(Double.parseDouble(args[1]), Double.parseDouble(args[2]), Double.parseDouble(args[3]), b(args, 4)); break;
			case "pause": LeptonRenderer.pause(Double.parseDouble(args[1])); break;
			case "resume": LeptonRenderer.resume(); break;
			case "trackVRCamera": LeptonRenderer.trackVRCamera(args[1]); break;
			// The renderer counts this number down, and Screenshot.capture reads the frame when it
			// reaches 0.
			case "captureScreenshot": LeptonRenderer.CAPTURE_SCREENSHOT = Integer.parseInt(args[1]); break;
			case "addScriptFromUI": LeptonScript.addScriptFromUI(text(args, 1)); break;
			case "playScript": LeptonScript.playScript(args[1], b(args, 2), b(args, 3)); break;
			case "jumpToTime": LeptonScript.jumpToTime(args[1], args[2], args[3], args[4], args[5]); break;
			case "playInstantly": LeptonScript.playInstantly(args[1]); break;
			case "interruptScript": LeptonScript.interruptScript(args[1]); break;
			case "pauseScript": LeptonScript.pauseScript(b(args, 1)); break;
			case "continueScript": LeptonScript.continueScript(b(args, 1)); break;
			case "setViewBox": ViewBox.setViewBox(args); break;
			case "setFog": Fog.setFog(b(args, 1), f(args, 2), f(args, 3), f(args, 4)); break;
			case "setImageBG": ImageBG.setImageBG(args[1], args[2]); break;
			case "setImageBGUV": ImageBG.setImageBGUV(args); break;
			case "playVideoTexture": VideoTexture.playVideoTexture(args[1], args[2], b(args, 3), false); break;
			case "pauseVideoTexture": VideoTexture.pauseVideoTexture(args[1], args[2]); break;
			case "setVideoVolume": VideoTexture.setVideoVolume(args[1], args[2]); break;
			case "hotspot":
				// The list and the count grow together, because reportVisibleHotspots walks the
				// list up to hotspotCount.
				Lepton.hotspots.add(new LeptonHotspot(args));
				LeptonHotspot.hotspotCount++;
				break;
			case "trackHotspot": LeptonHotspot.trackHotspot(args[1]); break;
			case "setPosition": LeptonObject.setPosition(args[1], f(args, 2), f(args, 3), f(args, 4), objectIndex(args[1])); break;
			case "setOrientation": LeptonObject.setOrientation(args[1], f(args, 2), f(args, 3), f(args, 4), objectIndex(args[1])); break;
			case "setScale": LeptonObject.setScale(args[1], f(args, 2), f(args, 3), f(args, 4), objectIndex(args[1])); break;
			case "setAlpha": LeptonObject.setAlpha(args[1], f(args, 2), objectIndex(args[1])); break;
			// Values are stored as strings and parsed only when getBooleanProp or getFloatProp
			// reads them.
			case "setproperty": properties.put(args[1], args[2]); break;
			case "setVRDialogAlpha": LeptonVRDialog.setVRDialogAlpha(f(args, 1)); break;
			case "setVRDialogMessage": LeptonVRDialog.setVRDialogMessage(text(args, 1)); break;
			case "setPercent": LeptonVRDialog.setPercent(f(args, 1)); break;
			case "showFPS": LeptonVRDialog.showFPS(Integer.parseInt(args[1])); break;
			case "createVRImage": LeptonVRImage.createVRImage(Arrays.copyOfRange(args, 1, args.length)); break;
			case "deleteVRImage": LeptonVRImage.deleteVRImage(args); break;
			case "setVRImagePosition": LeptonVRImage.setVRImagePosition(args); break;
			case "initialize": LeptonVREmulation.initialize(); break;
			case "reset": LeptonVREmulation.reset(); break;
			case "downloadAPI": ContentManagerQS.downloadAPI(args); break;
			case "initiateUpdate": ContentManagerQS.initiateUpdate(); break;
			case "checkForIncrementalUpdate": ContentManagerQS.thisContentManager.checkForIncrementalUpdate(); break;
			case "livePriority": ContentManagerQS.thisContentManager.livePriority(args[1]); break;
			case "setHighPriority": ContentManagerQS.thisContentManager.setHighPriority(args[1]); break;
			case "setHighPriorityDir": ContentManagerQS.thisContentManager.setHighPriorityDir(args[1]); break;
			case "liveSegmentsPause": ContentManagerQS.liveSegmentsPause(); break;
			case "liveSegmentsResume": ContentManagerQS.liveSegmentsResume(); break;
			case "liveStop": ContentManagerQS.thisContentManager.liveStop(); break;
			case "resetLiveCheck": ContentManagerQS.thisContentManager.resetLiveCheck(); break;
			case "saveAuth":
				AUTH_TOKEN = args[1];
				AUTH_PORTAL = args[2];
				ContentManagerQS.saveAuth();
				break;
			case "init": Bluetooth.init(); break;
			case "handleMenuItem": Bluetooth.handleMenuItem(Integer.parseInt(args[1])); break;
			case "connect": Bluetooth.connect(Integer.parseInt(args[1])); break;
			case "connectBonded": Bluetooth.connectBonded(Integer.parseInt(args[1])); break;
			case "sendToServer": Bluetooth.sendToServer(text(args, 1)); break;
			case "disconnect": Bluetooth.disconnect(); break;
			default: printError("Unknown command: " + line);
			}
		} catch (Exception e) {
			// A missing argument, an unparseable number or a failing command all end here. The
			// line is dropped and reported to the log and the page console.
			printError(line + ": " + e);
		}
	}

	// A page of the downloaded content (relative to APP_DIR, or to BASE_URL while INSTART_MODE streams it), or a URL.
	public void load(String name) {
		final String url;
		// A name containing "://" is taken as a complete URL.
		if (name.indexOf("://") != -1) {
			url = name;
		} else if (Lepton.INSTART_MODE || Lepton.LEPTON_VIEWER) {
			url = ContentManagerQS.BASE_URL + "/" + name;
		} else {
			url = "file://" + ContentManagerQS.APP_DIR + File.separator + name;
		}
		// Stays true until the client's onPageFinished clears it.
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
					// For each finished page, a LeptonTTS runnable starts on a new thread.
					loading = false;
					new Thread(new LeptonTTS(view.getContext())).start();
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
			// "" is returned when there is no top, when the base lies outside it, or when the base
			// is the top itself.
			if (top == null || !base.startsWith(top) || base.length() <= top.length()) {
				return "";
			}
			// The +1 skips the slash after top; for example, base top + "/pages/sub" gives
			// "pages/sub".
			return base.substring(top.length() + 1);
		}

		public WebView getWebView() {
			return this;
		}

		// The page covers the renderer: its touches also move the camera.
		@Override
		public boolean onTouchEvent(android.view.MotionEvent event) {
			// The camera controller records the touch first; the event then passes on to the
			// WebView, so the page still receives it.
			TouchController.onTouchEvent(event);
			return super.onTouchEvent(event);
		}
	}
}
