/*
 * Runs the app's single activity and keeps most process-wide state in static fields that other
 * classes read and write. onCreate measures the screen and settles the content base URL from the
 * built-in value, a saved file or the launching link. It then builds a Panel holding the GL
 * renderer and the web UI, and loads content either directly or by starting the ContentManagerQS
 * service. Lifecycle callbacks forward pause and resume to the renderer, web view, audio, video
 * and AR session. onDestroy stores the current page URL and time so the next onCreate can restore
 * the page and detect a rotation.
 */
package com.brivorio.android.lepton;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import javax.microedition.khronos.opengles.GL10;

import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;

public class Lepton extends Activity implements Runnable, SurfaceHolder.Callback {
	public static boolean BLUETOOTH_ENABLED;
	public static boolean CONTAINERVR;
	public static double CURRENT_TIME, LAST_TIME, CAMERA_MOTION_LAST_TIME;

	public static String BASE_DIR;
	public static String INIT_SCRIPT_NAME;
	public static String WEBGL_URL;

	public static int COMMON_VERTEX_BUFFER_INDEX;

	public static boolean INSTART_MODE;
	public static boolean REAL_OCCLUSION;
	public static boolean VR_ACTIVE;

	public static LeptonHotspot TRACK_HOTSPOT;

	public static float ambientLightIntensity;

	public static final boolean SUPPORT_RAW_GEOMETRY = true;

	public static LeptonARCore arcore;
	public static int tangoAndroidRotation;

	/**
	 * When set, the next onResume clears it and returns before resuming the renderer, web view or
	 * media.
	 */
	private boolean ON_PAUSE_IGNORED = false;

	public SurfaceView oculusView;
	public static float canvasWidth, canvasHeight, SCREEN_DIAGONAL;

	public static float touchAdjustment;

	public static int xdpi;
	public static int TRI_COUNT, REFL_TRI_COUNT, ALPHA_TRI_COUNT, BATCH_COUNT, ALPHA_BATCH_COUNT, ALPHA_SORT_COUNT, VRIMAGE_COUNT;

	public static boolean LEPTON_VIEWER;
	public static boolean LEPTONVR;

	public static WebSocket currentWebSocket;

	public static boolean gotURL;

	public static UI ui = null;
	public static LeptonRenderer renderer = null;
	public static Panel views = null;

	private PackageManager packageManager;

	public static float currAspectScale;
	public static GL10 gl;

	public static boolean isCullFaceEnabled = false;
	public static ArrayList<LeptonHotspot> hotspots = new ArrayList<LeptonHotspot> ();

	public static String loadedWebPageURL = null;

	public static boolean HAS_BEEN_RECREATED_AFTER_UPDATE = false;
	/**
	 * Set true at the end of onDestroy and false again near the end of onCreate.
	 */
	private static boolean HAS_BEEN_DESTROYED = false;

	public static boolean handleBackButtonInUI = false;

	public static boolean RUNNING_IN_BACKGROUND = false;

	public static boolean NEXUS_7_2013 = false;
	public static boolean KINDLE_FIRE = false;

	public static float scaledDensity = 1.0f;

	public static LeptonScript RUNNING;

	public static int REFLECTED_LIGHTMAP = 1;

	public static float DEG_TO_RAD = 0.017453292f;

	public final static String TAG = "Lepton";

	public static ViewGroup kindleView = null;

	public static int currentDeviceOrientation;


	/**
	 * True only when this onCreate sees a landscape/portrait flip against the previous instance
	 * and that instance was destroyed less than one second earlier. In that case an existing UI
	 * object is kept instead of being recreated.
	 */
	private static boolean ORIENTATION_CHANGED;
	/**
	 * Static, so it survives activity recreation and can be compared by the next onCreate.
	 */
	public static boolean LAST_ORIENTATION_LANDSCAPE;

	public static boolean dirtyMinY;

	public static float FLOOR_MIN_X, FLOOR_MAX_X;
	public static float FLOOR_MIN_Y, FLOOR_MAX_Y;
	public static float FLOOR_MIN_Z, FLOOR_MAX_Z;

	public static float GLOBAL_MIN_Z;
	public static float GLOBAL_MAX_Z;
	public static boolean CONSISTENT_Z;
	public static boolean CONSISTENT_Z_DEFAULT;

	/**
	 * Read by setRequiredOrientation outside LeptonQA; PORTRAIT_ONLY is checked first, so it wins
	 * if both are set.
	 */
	public static boolean LANDSCAPE_ONLY = false, PORTRAIT_ONLY = false; 

	/**
	 * Used only when neither forced flag is set; isAndroidPhone picks between the phone and tablet
	 * value.
	 */
	public static int PHONE_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, 
			TABLET_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

	/**
	 * getURLFromURI writes "Landscape" or "Portrait" here, and setRequiredOrientation reads it
	 * back in LeptonQA.
	 */
	private static String LEPTONQA_ORIENTATION_FILE = "$$$orientation.txt";

	public static boolean ANDROID_5 = false;

	/**
	 * Pending file-chooser callback; onActivityResult hands it one result and then clears it.
	 */
	public static ValueCallback<Uri> uploadMessage = null;

	/**
	 * Request code that onActivityResult matches to recognise a file-chooser result.
	 */
	public final static int FILECHOOSER_RESULTCODE=1;

	/**
	 * Volatile so writes are visible to other threads without locking; onCreate resets it to false
	 * on every creation.
	 */
	public static volatile boolean SERVICE_STARTED = false;
	public static volatile boolean KILL_AFTER_RELOAD = true;

	public static boolean SHADOW_ENABLED = true;
	public static boolean SHADOW_VISIBLE = true;
	public static boolean SELF_SHADOWS = true;
	public static boolean REFLECTION_ENABLED = true;
	public static boolean REFLECTION_VISIBLE = true;

	public static float thetaShadowIncrement = 0, phiShadowIncrement = 0;

	public static float REFLECTION_ANGLE_THRESHOLD = 5;

	public static boolean TANGO_2_ENABLED = false;
	public static boolean TANGO_DEVICE = false;

	public static boolean ARCORE_ENABLED = false;
	public static boolean ARCORE_DEVICE = false;

	public static AtomicBoolean TANGO_FRAME_UPDATED = new AtomicBoolean (false);

	public static String FILE_PROVIDER = "";

	public static boolean DAYDREAM_DEVICE = false;
	public static boolean ALLOW_DAYDREAM_DEVICE = false;
	public static boolean EMULATE_VR_ON_DAYDREAM_DEVICE = false;
	private static boolean ACTIVATE_VR_THREAD_STARTED = false;
	public static boolean POLARIS = false;

	public static int TEST_CASE = 0;

	private VR vrview;

	public static ImageBG imageBG = null;

	public static boolean VR_CLIENT = false;

	public static String INDEX_HTML = "index.html";
	public static String VRINDEX_HTML = "vrindex.html";

	public static String CDN_FOR_VRSERVER = "";

	public static boolean SET_DEFAULT_POINT_LIGHTS = false;

	public static boolean OCULUS_DEVICE = false;
	public static boolean HTC_DEVICE = false;

	public static boolean WEB_SERVER = false;

	public static boolean DONT_CHECK_FOR_INCREMENTAL_TOO_OFTEN;
	public static float CHECK_FOR_INCREMENTAL_UPDATE_EVERY_N_MINUTES = 0.5f;



	

	//******************* Master switches *************************************************
	public static boolean INSTART_ENABLED = true;

	public static boolean PRODUCTION = true;
	
	
	public static boolean RECREATE_WEBVIEW = true;
	public static boolean TELEPORT_ANYWHERE = true;

	public static boolean USE_APPS_KAONADN_NET = true;

	/**
	 * These flags take their value from Version.VERSION_10_OR_Later once, at class initialization.
	 */
	public static boolean PROGRESSIVE_TEXTURES = Version.VERSION_10_OR_Later;	 
	public static volatile int IS_PROGRESSIVE_UPDATE = 0;
	public static boolean LOADING_PROGRESSBAR = false;
	public static boolean KEEP_GZIPPED = Version.VERSION_10_OR_Later;
	public static boolean KEEP_GZIPPED_IN_PAR = Version.VERSION_10_OR_Later;
	/**
	 * Copies KEEP_GZIPPED at class initialization, so changing KEEP_GZIPPED later does not change
	 * this flag.
	 */
	public static boolean KEEP_GZIPPED_ASTC = KEEP_GZIPPED;


	public static boolean KEEP_ALL_MODELS_IN_MEMORY;

	public static boolean POINT_LIGHTS_ENABLED, POINT_LIGHTS_AUTO;

	public static boolean POST_PROC_SHADERS = false;

	public static boolean PRELOAD;

	public static boolean PRINT_EXTENSIONS = true;
	//*****************************************************************************************************************


	//******************* Debugging switches **************************************************************************
	public static boolean TEST_WEBGL = false;

	public static boolean ACTUAL_MD5 = true;

	public static boolean CAN_HAVE_DYNAMIC_URL = true; 	

	public static boolean USE_SOCIAL_NETWORKS = false; 	 


	public static boolean FORCE_USE_PRIMARY_MANIFEST = false; 
	public static boolean TRACE = false; 

	public static int RENDERMODE = GLSurfaceView.RENDERMODE_CONTINUOUSLY;

	public static boolean USE_COMPRESSED_TEXTURES = true; 
	public static boolean USE_ETC_COMPRESSION = false; 
	public static boolean USE_ASTC_COMPRESSION = false; 

	public static boolean IGNORE_LIVE_SEGMENTS;

	public static boolean SUPPORTED_COMPRESSION_DETERMINED = false;

	public static boolean USE_ALPHA_SORT = true;

	public static boolean RENDER_ALPHA_ONLY = false;
	public static boolean RENDER_OPAQUE_ONLY = false;
	public static boolean RENDER_EHL = true;

	public static boolean RENDER_FOR_DIGGER = false;

	public static boolean USE_GRADIENT = true; 

	public static boolean USE_BACK_BUTTON_TO_TOGGLE_XXX = false; 
	public static boolean XXX = false; 

	public static boolean BENCHMARKING = false; 

	public static boolean SHOW_FPS = true;

	public static boolean VISUALIZE_HOTSPOTS = false;
	public static boolean VR_HOTSPOTS_VISIBLE = true;
	public static boolean VISUALIZE_RENDERED_HOTSPOTS = false;
	public static boolean CLEAR_DEPTH_ON_GRAD = true;

	public static boolean SIMULATE_CONTENT_CHANGES = false;

	public static boolean SIMULATE_ERRONEOUS_FILES = false;


	public static boolean SIMULATE_3G = false;

	public static boolean DETECT_HOTSPOTS;


	/**
	 * The static block below sets this to null whenever PRODUCTION is true.
	 */
	public static Vector<String> SIMULATE_ERROR_ON_DOWNLOAD = new Vector<String>();

	public static boolean DETECT_FAKE_ALPHA = true;

	public static boolean ACCU_MEASURE = true;

	public static boolean USE_ISLIT_UNIFORM = true;  	

	public static boolean DIFFUSE_IN_LIGHTMAP = true;

	public static boolean OM_CULL = true;

	public static boolean SPHERICAL_NORMALS = false;

	public static boolean ALPHA_UNSORTED_ALWAYS = false;
	//*****************************************************************************************************************

	public static String APP_NAME = "LeptonQA";

	public static String FILENAME_FROM_URL = null;

	public static boolean DXT_SUPPORTED = false;
	public static boolean ETC_SUPPORTED = false;
	public static boolean PVR_SUPPORTED = false;

	public static boolean ASTC_ENABLED = true;
	public static boolean ASTC_SUPPORTED = false;

	public static String UUID = null;

	/**
	 * Seconds from getTime recorded at the end of onDestroy; the next onCreate uses it to tell a
	 * quick rotation apart from a fresh start.
	 */
	private static double DESTROY_TIME;

	public static LeptonModel MODEL = null;
	public static LeptonObject SCENE = null;

	/**
	 * Each array holds sixteen floats, one 4x4 matrix.
	 */
	public static float[] MODELVIEW_MATRIX = new float [16];
	public static float[] MODELVIEW_MATRIX_ORIG = new float [16];
	public static float[] PROJECTION_MATRIX = new float [16];

	/**
	 * Application context set in onCreate; activity is reassigned to the newest instance there
	 * too.
	 */
	public static Context context;
	public static Lepton activity;


	static {

		// Static initializers run in textual order, so with PRODUCTION true these assignments
		// override the debugging defaults declared above.
		if (PRODUCTION) {
			ACTUAL_MD5 = true;

			FORCE_USE_PRIMARY_MANIFEST = false;
			TRACE = false;

			USE_COMPRESSED_TEXTURES = true;
			USE_ETC_COMPRESSION = false;
			USE_ASTC_COMPRESSION = false;



			USE_ALPHA_SORT = true;
			RENDER_ALPHA_ONLY = false;
			RENDER_OPAQUE_ONLY = false;
			RENDER_EHL = true;

			USE_GRADIENT = true; 

			USE_BACK_BUTTON_TO_TOGGLE_XXX = false;
			XXX = false;

			BENCHMARKING = false;
			SHOW_FPS = true;
			VISUALIZE_HOTSPOTS = false;

			VR_HOTSPOTS_VISIBLE = true;
			CLEAR_DEPTH_ON_GRAD = true;

			SIMULATE_CONTENT_CHANGES = false;
			SIMULATE_ERROR_ON_DOWNLOAD = null;

			DETECT_FAKE_ALPHA = true;
			DIFFUSE_IN_LIGHTMAP = true;

			USE_ISLIT_UNIFORM = true;
			OM_CULL = true;

			SPHERICAL_NORMALS = false;

			SIMULATE_3G = false;
			DONT_CHECK_FOR_INCREMENTAL_TOO_OFTEN = true;
			CHECK_FOR_INCREMENTAL_UPDATE_EVERY_N_MINUTES = 1f; 

			TEST_WEBGL = false;
			SHADOW_ENABLED = true;
			SHADOW_VISIBLE = true;

			REFLECTION_ENABLED = true;
			REFLECTION_VISIBLE = true;

			ALPHA_UNSORTED_ALWAYS = false;

		}

	}


	/**
	 * Called on every onResume. It does nothing unless Bluetooth or ContainerVR is enabled. Only
	 * coarse location is checked, but when it is missing all three permissions are requested
	 * together under request code 9. onRequestPermissionsResult handles the outcome.
	 */
	private void requstMyPermissions() {

		if (!BLUETOOTH_ENABLED && !CONTAINERVR) {
			return;
		}
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			Log.w("Lepton", "Permission ACCESS_COARSE_LOCATION not granted, request permission");
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION},
					9);
		} else {
			Log.w("Lepton", "Permission ACCESS_COARSE_LOCATION is already granted");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "*************************************");
		Log.d(TAG, "*              onCreate             *");
		Log.d(TAG, "*************************************");

		if (CONTAINERVR) {
			beep();
		}

		SERVICE_STARTED = false;

		packageManager = getPackageManager();

		super.onCreate(savedInstanceState);

		// Detects one headset by manufacturer and model strings. When true, lifecycle callbacks
		// leave the renderer running and the orientation is forced to landscape.
		OCULUS_DEVICE = (Build.MANUFACTURER.equals("Oculus") || Build.MANUFACTURER.equals("Meta")) && Build.MODEL.equals("Quest");

		HTC_DEVICE = Build.MANUFACTURER.equals("HTC");


		if (ContentManagerQS.BASE_URL != null && ContentManagerQS.BASE_URL.startsWith("http://") && ContentManagerQS.BASE_URL.indexOf("10.10.0") == -1 && ContentManagerQS.BASE_URL.indexOf("localhost") == -1  && ContentManagerQS.BASE_URL.indexOf("192.168.1.178") == -1) {
			ContentManagerQS.BASE_URL = "https://" + ContentManagerQS.BASE_URL.substring(7);
			Log.e(TAG, "**** http BASE_URL converted to https");
		}

		context = getApplicationContext();

		ContentManagerQS.setContext(context);

		activity = this;


		ContentManagerQS.setCurrentDir();


		// Swaps the first occurrence of the storage host for the app host. replaceBASE_URL runs
		// only when the string actually changed.
		if (USE_APPS_KAONADN_NET && ContentManagerQS.BASE_URL != null) {
			String newURL = ContentManagerQS.BASE_URL.replaceFirst("content.storage.example", "apps.vendor.example");
			if (!newURL.equals(ContentManagerQS.BASE_URL)) {
				ContentManagerQS.BASE_URL = newURL;
				ContentManagerQS.replaceBASE_URL();
				Log.w(TAG, "***** Use cloud URL " + ContentManagerQS.BASE_URL);
			}
		}

		// Captured before getURLFromURI or the saved QA file can replace BASE_URL, so it keeps the
		// built-in URL. onResume compares the two to detect a preview build.
		ContentManagerQS.BASE_CLOUD_URL = ContentManagerQS.BASE_URL;


		// getURLFromURI also sets the three hasBeenStartedByCustomURL flags used further down and
		// clears the intent data.
		gotURL = getURLFromURI();

		if (!KINDLE_FIRE) {
			// requestWindowFeature has to run before setContentView, which comes later in this
			// method.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING) ;

		// Lifts StrictMode limits for the main thread, so disk and network work done on it does
		// not raise policy violations.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		try {
			PackageInfo manifest = packageManager.getPackageInfo(getPackageName(), 0);

			POLARIS = Build.MODEL.equals("polaris");


			String appVersion = manifest.versionName;

			// A mismatch between the manifest version name and Version.VERSION shows an error
			// dialog and leaves onCreate early, so no views are built. ContainerVR builds skip
			// this check.
			if (appVersion != null && !CONTAINERVR && !appVersion.equals(Version.VERSION)) {
				Log.d(TAG, "****************************************************");
				Log.d(TAG, "* Version in manifest:" + appVersion + " In source code:" + Version.VERSION);
				Log.d(TAG, "* Device:  " + Build.MANUFACTURER + "/" + Build.MODEL + " SDK: " + Build.VERSION.SDK_INT);
				Log.d(TAG, "* Hardware:  " + Build.DEVICE + "/" + Build.HARDWARE + " ID: " + Build.ID);
				Log.d(TAG, "****************************************************");

				ContentManagerQS.DOWNLOAD_MESSAGE = "* Build error: Version in manifest:" + appVersion + " In source code:" + Version.VERSION + " *";

				Log.e (TAG, ContentManagerQS.DOWNLOAD_MESSAGE);

				ContentManagerQS.showDialog();

				return;
			}

			Log.d(TAG, "*****************************************************");
			Log.d(TAG, "* Lepton started. Version " + Version.VERSION + " Application " + APP_NAME);
			Log.d(TAG, "* Manufacturer/Device:  " + Build.MANUFACTURER + "/" + Build.MODEL + " SDK: " + Build.VERSION.SDK_INT);
			Log.d(TAG, "* Hardware:  " + Build.DEVICE + "/" + Build.HARDWARE + " ID: " + Build.ID);
			Log.d(TAG, "* Serial No.:  " + Build.SERIAL);
			Log.d(TAG, "* Screen size: " + activity.getWindowManager().getDefaultDisplay().getWidth() +  "x" + activity.getWindowManager().getDefaultDisplay().getHeight());

			// Distinguishes the later model of one tablet by a shorter screen side of at least
			// 1000 pixels.
			if (Build.MODEL.equals("Nexus 7") && Math.min(activity.getWindowManager().getDefaultDisplay().getWidth(), activity.getWindowManager().getDefaultDisplay().getHeight()) >= 1000) {
				NEXUS_7_2013 = true;
			}

			// True on any SDK level above KitKat (19).
			ANDROID_5 = Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT;

			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Each side is truncated to tenths of an inch, and so is the diagonal. For example,
			// 1080 px at 400 dpi gives 2.7 and 2340 px at 400 dpi gives 5.8; sqrt(7.29 + 33.64) =
			// 6.397, which is stored as 6.3.
			double x = (int)(metrics.widthPixels / metrics.xdpi * 10)/10.0;
			double y = (int)(metrics.heightPixels / metrics.ydpi * 10)/10.0;

			SCREEN_DIAGONAL = ((int) (10.0f*(float) Math.sqrt(x*x + y*y)))/10.0f;
			Log.d(TAG, "Screen diagonal is " + SCREEN_DIAGONAL + " inches" + " x=" + x + " y=" + y);

			canvasWidth = metrics.widthPixels;
			Log.d(TAG, "Width =" + canvasWidth + " xdpi=" + metrics.xdpi);
			canvasHeight = metrics.heightPixels;
			Log.d(TAG, "Height =" + canvasHeight + " ydpi=" + metrics.ydpi);
			scaledDensity = metrics.scaledDensity;
			Log.d(TAG, "Scaled Density =" + scaledDensity);

			// Holds the density bucket metrics.densityDpi, not the physical horizontal dpi used
			// above.
			xdpi = metrics.densityDpi;

			boolean debuggable = (0 != ( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

			// getRealMetrics overwrites metrics with the full screen size including system bars,
			// while canvasHeight keeps the app area height.
			activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
			Log.d(TAG, "Real screen " + metrics.widthPixels + "x" + metrics.heightPixels);

			// Worked example: a real height of 2400 and an app height of 2280 give 120 / 2.5 /
			// 2400 = 0.02.
			touchAdjustment = (metrics.heightPixels - canvasHeight) / 2.5f / metrics.heightPixels;

			Log.d(TAG, "Touch adjustment " + touchAdjustment);
	

			Log.d(TAG, "Is debuggable =" + debuggable);

			Log.d(TAG, "Display Refresh Rate =" + (((int) (0.5f + activity.getWindowManager().getDefaultDisplay().getRefreshRate()))));


			boolean orientLandscape;

			// Uses the real metrics just loaded, so system bars do not affect the choice.
			if (metrics.widthPixels > metrics.heightPixels) {
				orientLandscape = true;
			} else {
				orientLandscape = false;
			}

			Log.e (TAG, " orientLandscape=" + orientLandscape + " LAST_ORIENTATION_LANDSCAPE=" + LAST_ORIENTATION_LANDSCAPE + " getTime()=" + getTime() + " DESTROY_TIME=" + DESTROY_TIME);

			// Example: the last instance was landscape, this one is portrait, and onDestroy ran
			// 0.4 s ago, so the result is true. Had it run 3 s ago, the result would be false.
			ORIENTATION_CHANGED = (orientLandscape != LAST_ORIENTATION_LANDSCAPE) && (getTime() - DESTROY_TIME < 1);

			LAST_ORIENTATION_LANDSCAPE = orientLandscape;

		} catch (Exception exception) {
			exception.printStackTrace();
		}

		// AR is allowed only where isAndroidPhone holds.
		if (!isARAllowed()) {
			ARCORE_ENABLED = false;
		}

		Log.d(TAG, "Lepton.context=" + context);

		// After a QA link start, BASE_URL already comes from the link and is written to the URL
		// file. For other starts, except VR clients, a URL saved earlier replaces the built-in
		// BASE_URL.
		if (hasBeenStartedByCustomURL_QA) {
			ContentManagerQS.loadFileBytes(ContentManagerQS.LEPTONQA_URL_FILE);
			ContentManagerQS.saveBASE_URL();
		} else if (!VR_CLIENT){
			byte[] oldURLBytes = ContentManagerQS.loadFileBytes(ContentManagerQS.LEPTONQA_URL_FILE);
			Log.d(TAG, "Old URL from LEPTONQA_URL_FILE=" + (oldURLBytes != null));
			if (oldURLBytes != null) {
				ContentManagerQS.BASE_URL = new String (oldURLBytes);
				Log.d(TAG, "BASE_URL restored from LEPTONQA_URL_FILE=" + ContentManagerQS.BASE_URL);
			}
		}

		Log.d(TAG, "BASE_CLOUD_URL = " + ContentManagerQS.BASE_CLOUD_URL + "\nBASE_URL=" + ContentManagerQS.BASE_URL);

		// ContainerVR stops here, with no views built and no content loaded.
		if (CONTAINERVR) {
			return;
		}

		boolean uiCreated;
		// On this device path the renderer is the content view itself, and addKindleWebView is
		// told whether a new UI is being made.
		if (KINDLE_FIRE) {
			renderer = new LeptonRenderer (this);
			setContentView(renderer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			// uiCreated false means the UI kept from the previous instance is reused after a quick
			// rotation.
			if (ui != null && ORIENTATION_CHANGED) {
				uiCreated = false;
			} else {
				uiCreated = true;
			}

			addKindleWebView (uiCreated);

			if (uiCreated) {
				ui = new UI (this);
			}
		} else {
			// views is static and may still hold children of a previous instance, so they are
			// detached before a new Panel replaces it.
			if (views != null) {
				views.removeAllViews();
			}

			views = new Panel (context);

			setContentView(views);

			// Reset so the new renderer treats its next frame as the first one.
			LeptonRenderer.firstDraw = true;

			renderer = new LeptonRenderer (context);
			views.addView(renderer);

			if (ui != null && ORIENTATION_CHANGED) {
				uiCreated = false;
			} else {
				ui = new UI (context);
				uiCreated = true;
			}

			if (!RECREATE_WEBVIEW && !CONTAINERVR) {
				// When web views are not recreated, the shared web view is added after the
				// renderer, so it is drawn on top of it.
				views.addView(UI.webView.getWebView());
			}

			views.requestLayout();
		}


		// Must follow the screen measurement, because it depends on SCREEN_DIAGONAL.
		checkForSpecialDevices();


		if (PRELOAD) {
			// Loads a tiny placeholder HTML page into the web view before any real content.
			String emptyPage = "<!DOCTYPE html>\n" +
					"<html>\n" +
					"  <body bgcolor=#ff0000><div id=\"body\">\n" +
					"  </div></body>\n" +
					"</html>";
			Log.d(TAG, "Empty page loaded");

			UI.webView.loadData(emptyPage, "text/html", null);
		}

		Shaders.setAllPreprocessorVariables();

		HAS_BEEN_DESTROYED = false;

		// The viewer reloads the page saved by onDestroy if there is one, otherwise index.html
		// under the base URL.
		if (LEPTON_VIEWER) {
			Log.d(TAG, "***** LeptonViewer loads " + ContentManagerQS.BASE_URL + File.separator + INDEX_HTML);
			if (loadedWebPageURL != null) {
				ui.load(loadedWebPageURL);
			} else {
				ui.load(ContentManagerQS.BASE_URL + File.separator + INDEX_HTML);
			}
		} else if (!LEPTONVR) {
			LiveSegments.load();
			
			Log.e(TAG, "***** LOAD from URL: " + FILENAME_FROM_URL);

			// Without a running content manager, or after any link start, the service is started
			// and handles loading itself.
			if (ContentManagerQS.thisContentManager == null || hasBeenStartedByCustomURL_QA || hasBeenStartedByCustomURL_LeptonQA) {
				Log.e(TAG,"NO CM service");
				startService(new Intent(this, ContentManagerQS.class));
			} else {
				String url = null;

				// FILENAME_FROM_URL is used once and then cleared. Otherwise the last page URL is
				// trimmed from its last "product" onward, so ".../x/product/a.html" becomes
				// "product/a.html".
				if (FILENAME_FROM_URL != null) {
					url = new String(FILENAME_FROM_URL);
					FILENAME_FROM_URL = null;
				} else if (loadedWebPageURL != null) {
					url = loadedWebPageURL;
					int r = url.lastIndexOf("product");
					if (r != -1) {
						url = url.substring(r);
					}
				}

				Log.e(TAG, "***** Try to reload url=" + url);

				// A remembered url is loaded only for a plain link start. Otherwise index.html is
				// loaded when the UI is new, or in LeptonQA with no base URL; && binds before ||.
				if (url != null && hasBeenStartedByCustomURL) {
					ui.load(url);
				} else {
					if (uiCreated || isLeptonQA() && ContentManagerQS.BASE_URL == null) {	
						ContentManagerQS.loadIndexHtml(false);
					}
				}
			}
		}

		// Runs after content loading starts and again on every resume and restart.
		setRequiredOrientation();

		if (ANDROID_5) {
			setTheme(android.R.style.Theme_Light_Panel);
		} else {
			setTheme(android.R.style.Theme_DeviceDefault);
		}

		// Only AR devices listen for display changes, which refresh tangoAndroidRotation. The
		// listener is kept in displayListener so onDestroy can unregister it.
		if (ARCORE_DEVICE) {
			DisplayManager dm = (DisplayManager) getSystemService(DISPLAY_SERVICE);

			if (dm != null) {
				Log.d(TAG, "DisplayManager registers DisplayListener");

				dm.registerDisplayListener(displayListener = new DisplayManager.DisplayListener() {


					@Override
					public void onDisplayChanged(int displayId) {

						synchronized (this) {
							setAndroidOrientation();
						}
					}

					@Override
					public void onDisplayAdded(int displayId) {}

					@Override
					public void onDisplayRemoved(int displayId) {}

				}, null);
			} 
		}


		Log.d(TAG, "*************************************");
		Log.d(TAG, "*  onCreate ended VR_ENABLED=" + VR_ENABLED + " *");
		Log.d(TAG, "*************************************");
	}

	/**
	 * Null unless an AR device registered a listener in onCreate.
	 */
	private DisplayManager.DisplayListener displayListener;

	private void activateVR() {
		Log.e(TAG, "activateVR VR support eliminated");
	}

	/**
	 * Skipped on screens of 7 inches or more. On smaller screens it turns VR off, may turn AR off,
	 * probes AR support and asks for AR permissions. Panel.onLayout calls it again on every layout
	 * while AR is enabled.
	 */
	private void checkForSpecialDevices() {
		if (SCREEN_DIAGONAL >= 7) {
			return;
		}

		Log.w(TAG, "***** checkForSpecialDevices() 2");

		VR_ENABLED = false;

		// AR is turned off on SDK level 23 and below.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
			ARCORE_ENABLED = false;
		}

		if (ARCORE_ENABLED && !DAYDREAM_DEVICE) {
			ARCORE_DEVICE = LeptonARCore.isSupported();
		}

		try {
			
			Log.w(TAG, "***** Request permissions");

			// The result comes back with request code 7; a granted CAMERA permission creates the
			// AR session object there.
			if (ARCORE_DEVICE) {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE}, 
						7);
			}

		} catch (Exception e) {
			System.err.println(e);
		} catch (NoSuchMethodError e) {
			System.err.println(e);
		}

	}

	public void setVRView(VR vr) {
		vrview = vr;
	}


	@Override
	public void surfaceCreated(final SurfaceHolder surfaceHolder) {
	}

	@Override
	public void surfaceChanged(final SurfaceHolder holder, int format, int width, int height) {
		Log.e(TAG, "Lepton surfaceChanged called " + width + "x" + height);

	}


	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Log.w(TAG, "**** onRequestPermissionsResult requestCode=" + requestCode + " length=" + grantResults.length);

		// Each permission is handled separately, so one request can both create the AR session and
		// end the app.
		for (int i = 0; i < grantResults.length; i++) {
			Log.w(TAG, "Permission " + permissions[i] + " = " + (grantResults[i] == PackageManager.PERMISSION_GRANTED));

			if (permissions[i].equals(Manifest.permission.CAMERA)) {
				if (ARCORE_DEVICE) {
					if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
						// The AR object is created only once per process; a camera denial clears
						// ARCORE_DEVICE instead.
						if (arcore == null) {
							arcore = new LeptonARCore();
							Log.w(TAG, "ARCore created " + arcore);
						}
					} else {
						ARCORE_DEVICE = false;
					}
				}
			}  else {
				// Outside ContainerVR, denying any non-camera permission ends the app. Coarse
				// location ends it after a 4 s delay. The Handler is created inside runOnUiThread,
				// so it posts to the main looper.
				if (!CONTAINERVR && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					if (permissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								new Handler().postDelayed(new Runnable() {

									@Override
									public void run() {
										Log.e (TAG, "***** Application has been terminated as the user denied neccessary permissions 0");
										activity.terminate();
									}
								}, 4000);
							}
						});
					} else {
						Log.e (TAG, "***** Application has been terminated as the user denied neccessary permissions 1");
						terminate();
					}
				} else {
					Log.w(TAG, "onRequestPermissions");
				}
			}
		}

	}


	/**
	 * Rounds the diagonal and treats anything that rounds to 7 or less as a phone. For example,
	 * 7.4 rounds to 7 and counts as a phone, while 7.5 rounds to 8 and does not.
	 */
	public static boolean isAndroidPhone() {
		if (CONTAINERVR) {
			return false;
		}
		int diagonal = Math.round(Lepton.SCREEN_DIAGONAL);
		return diagonal - 0.01f < 7;
	}

	public static boolean isARAllowed() {
		return isAndroidPhone();
	}

	public static boolean ARMode() {
		return false;
	}

	/**
	 * The headset always gets landscape. Other apps follow the forced flags or the phone/tablet
	 * default, and LeptonQA follows its saved orientation file.
	 */
	public void setRequiredOrientation() {

		if (OCULUS_DEVICE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			return;
		} 

		if (!isLeptonQA()) {
			if (PORTRAIT_ONLY) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else if (LANDSCAPE_ONLY) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				if (isAndroidPhone()) {
					setRequestedOrientation(PHONE_ORIENTATION);
				} else {
					setRequestedOrientation(TABLET_ORIENTATION);
				}
			}
		} else {	// LeptonQA
			// A missing file leaves the orientation unchanged, and any content other than
			// "Landscape" selects portrait.
			byte[] orBytes = ContentManagerQS.loadFileBytes(LEPTONQA_ORIENTATION_FILE);

			String orientation;

			if (orBytes == null) {
				return;
			} else {
				orientation = new String (orBytes);
			}

			Log.e(TAG, "setRequestedOrientation ori file=" + orientation);

			if (orientation.equals("Landscape")) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
	}


	/**
	 * Reads one meta-data entry of this activity from the package manager. It returns null when
	 * the bundle is absent or any exception occurs, including a non-String value failing the cast.
	 */
	private String getMetaData (String key) {
		try {
			Bundle bundle = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES).metaData;
			if (bundle != null) {
				Object result = bundle.get(key);
				return (String) result;
			} else {
				Log.e(TAG, "metaData is null. Unable to get meta data for " + key);
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onDestroy() {
		Log.d(TAG, "*************************************");
		Log.d(TAG, "*              onDestroy            *");
		Log.d(TAG, "*************************************");

		// The page URL saved here is reloaded by the next onCreate, unless a launch link clears it
		// first.
		if (UI.webView != null) {
			loadedWebPageURL = UI.webView.getUrl();
		}

		Log.d(TAG, "onDestroy loadedWebPageURL=" + loadedWebPageURL);

		// On the headset the renderer is left running.
		if (renderer != null && !OCULUS_DEVICE) {
			renderer.stop();
		} 

		if (displayListener != null) {
			((DisplayManager) getSystemService(DISPLAY_SERVICE)).unregisterDisplayListener(displayListener);
		}

		// Set to null so the next onCreate builds a fresh Panel.
		if (views != null) {
			views.removeAllViews();
			views = null;
		}

		LoadingIndicator.hide();

		HAS_BEEN_DESTROYED = true;

		super.onDestroy();

		// Clearing this after super.onDestroy stops a killer thread started by onStop from
		// terminating the process.
		killTheApp = false;

		TerminalError.dismiss();

		// Read by the next onCreate to decide whether a rotation just happened.
		DESTROY_TIME = getTime();
	}


	@Override
	public void onStop() {
		Log.d(TAG, "*************************************");
		Log.d(TAG, "*              onStop               *");
		Log.d(TAG, "*************************************");
		super.onStop();

		// On the headset while rendering VR, onStop skips view removal and the kill timer.
		if (VR_ENABLED && LeptonRenderer.RENDERING_FOR_VR && OCULUS_DEVICE) {
			return;
		}

		// On one tablet model with no model loaded, the views are dropped here, and onRestart
		// rebuilds them under the same condition.
		if (Build.MODEL.equals("Nexus 7") && renderer != null && MODEL == null) {
			views.removeAllViews();
		}

		// Sessions started from a link end 500 ms after stopping, unless onDestroy runs first.
		if (KILL_AFTER_RELOAD && (hasBeenStartedByCustomURL || hasBeenStartedByCustomURL_QA || hasBeenStartedByCustomURL_LeptonQA)) {
			startKillerThread();
		}

		TerminalError.dismissAll();
	}

	@Override
	public void onPause() {
		Log.d(TAG, "*************************************");
		Log.d(TAG, "*              onPause              *");
		Log.d(TAG, "*************************************");

		if (TRACE) {
			Debug.stopMethodTracing();
		}

		// The UI is told before the web view and renderer pause.
		UI.fireEvent("goingBackground");

		if (ui != null) {
			UI.webView.onPause ();
		}

		if (renderer != null && !OCULUS_DEVICE) {
			renderer.onPause();
		}

		AudioPlayers.pauseAll();
		// Stays false on the headset, whose renderer keeps running.
		if (!OCULUS_DEVICE) {
			RUNNING_IN_BACKGROUND = true;
		}

		VideoTexture.pauseAll();
		super.onPause();

		// Deactivates the AR session only when ARCoreMode reports a positioned session.
		if (ARCoreMode()) {
			arcore.deactivate(true, true);
		}

	}


	@Override
	public void onResume() {

		super.onResume();
		Log.d(TAG, "*************************************");
		Log.d(TAG, "*              onResume             *");
		Log.d(TAG, "*************************************");
		Log.d(TAG, "*       requstMyPermissions()            *");
		// Permissions are checked again on every resume, before the early returns below.
		requstMyPermissions();

		if (CONTAINERVR) {
			Log.e("Lepton", "ContainerVR ignores on Resume()");
			return;
		}

		if (ON_PAUSE_IGNORED) {
			ON_PAUSE_IGNORED = false;
			Log.w("Lepton", "onResume event ignored");
			return;
		}

		if (renderer != null && !OCULUS_DEVICE) {

			renderer.onResume();
		}

		UI.fireEvent("goingForeground");


		if (ui != null) {
			UI.webView.onResume ();
		}

		AudioPlayers.resumeAll();
		RUNNING_IN_BACKGROUND = false;

		VideoTexture.resumeAll();

		setRequiredOrientation();

		LeptonRenderer.resume(); 
		Log.e(TAG, "ContentManagerQS.BASE_URL=" + ContentManagerQS.BASE_URL + " ContentManagerQS.BASE_CLOUD_URL=" + ContentManagerQS.BASE_CLOUD_URL);

		// A BASE_URL that differs from the built-in cloud URL means a preview build, which shows
		// the warning dialog except in LeptonQA, VR and ContainerVR builds.
		if (!LEPTONVR && !isLeptonQA() && !ContentManagerQS.BASE_URL.equals(ContentManagerQS.BASE_CLOUD_URL) && !VR_CLIENT && !CONTAINERVR) {
			showQAMessage();
		}


		// Refreshes the display rotation for AR, since it may have changed while paused.
		if (ARCORE_DEVICE) {
			setAndroidOrientation();
		}
	}

	/**
	 * Allows only one warning dialog at a time; it is reset when the dialog thread ends, so a
	 * later resume can show it again.
	 */
	static boolean QA_MESSAGE_SHOWN = false;

	private void showQAMessage() {

		if (QA_MESSAGE_SHOWN) {
			return;
		} else {
			QA_MESSAGE_SHOWN = true;
		}

		(new Thread(new Runnable() {

			@Override
			public void run() {

				// Waits 500 ms and then shows the dialog from this background thread, not from the
				// main thread.
				try {
					Thread.sleep(500);
				} catch (Exception e) {}

				// A false answer returns to the released content. It restores and saves the cloud
				// URL, unloads the model and restarts the content manager thread, stopping the old
				// one first.
				if (!TerminalError.showDialogAndWait("", QAMessage(), "Use Released Version", "Use Preview version", true, false)) {	// restore BASE_CLOUD_URL
					hasBeenStartedByCustomURL_QA = true;
					ContentManagerQS.BASE_URL = ContentManagerQS.BASE_CLOUD_URL;
					Log.e(TAG, "***** BASE_URL restored to BASE_CLOUD_URL");				
					ContentManagerQS.saveBASE_URL();
					LeptonRenderer.unload3DModel();
					if (ContentManagerQS.thisContentManager != null) {
						if (ContentManagerQS.thisContentManagerThread != null) {
							ContentManagerQS.stopThreads();
						}
						ContentManagerQS.thisContentManager.startThread();
					}
				}

				QA_MESSAGE_SHOWN = false;
			}
		})).start();						

	}


	/**
	 * Strips up to four dot-separated prefixes from BASE_URL. If all four dots exist and more than
	 * 12 characters remain, characters 0-5 and 7-12 are shown as AB/CD/EF@GH:IJ:KL; otherwise only
	 * a blank is inserted.
	 */
	public static String QAMessage() {
		String versioning_date = ContentManagerQS.BASE_URL;	// this should have date somewhere in it

		int i;

		for (i = 0; i < 4; i++) {
			int s = versioning_date.indexOf(".");
			if (s == -1) {
				break;
			} else {
				versioning_date = versioning_date.substring(s+1);
			}
		}

		String date = " ";

		if (i > 3 && versioning_date.length() > 12) {
			char chars[] = versioning_date.toCharArray();
			date = " " + chars[0] + chars[1] + "/" + chars[2] + chars[3] + "/" + chars[4] + chars[5]  + "@" + chars[7] + chars[8] + ":" + chars[9] + chars[10] + ":" + chars[11] + chars[12] + " ";
		}

		String message = "WARNING: Running" + date + "preview version on platform version " + Version.VERSION;

		return message;
	}

	@Override
	public void onRestart() {

		super.onRestart();
		Log.d(TAG, "*************************************");
		Log.d(TAG, "*              onRestart            *");
		Log.d(TAG, "*************************************");

		if (Build.MODEL.equals("Nexus 7") && MODEL == null) {

			// Rebuilds the views dropped by onStop for the same device and condition.
			views = new Panel (this);
			setContentView(views);
			renderer = new LeptonRenderer(this);
			LeptonRenderer.firstDraw = true;
			if (!CONTAINERVR) {
				views.addView(renderer);
				views.addView(UI.webView);
			}
		}

		setRequiredOrientation();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
		// Requests a 32-bit RGBA window surface once the window exists.
		window.setFormat(PixelFormat.RGBA_8888);
	}

	/**
	 * Root ViewGroup stacking the renderer, the web view and any screen image view, all laid out
	 * to the panel's full size.
	 */
	class Panel extends ViewGroup {
		boolean firstCall = true;

		Panel(Context c) {
			super(c);
		}

		@Override
		public void onLayout(boolean changed, int xleft, int ytop, int xright, int ybottom) {
			Log.e(TAG, "Lepton.onLayout " + changed + " " + xleft + " " + ytop + " " + xright + " " + ybottom);

			int width = xright-xleft;
			int height = ybottom-ytop;

			firstCall = false;

			if (ui != null) {
				UI.webView.getWebView().layout(xleft, ytop, width, height);
			}

			if (renderer != null) {
				renderer.layout(xleft, ytop, width, height);

				// The renderer's framebuffer size follows the panel size on every layout, and
				// UI.setSize is updated afterwards.
				LeptonRenderer.framebufferWidth = width;
				LeptonRenderer.framebufferHeight = height;

				if (ui != null) {
					UI.setSize();
				}

				Log.w(TAG, "WebView getPaddingLeft()=" + UI.webView.getWebView().getPaddingLeft());
				Log.w(TAG, "WebView getPaddingTop()=" + UI.webView.getWebView().getPaddingTop());
				Log.w(TAG, "WebView getPaddingRight()=" + UI.webView.getWebView().getPaddingRight());
				Log.w(TAG, "WebView getPaddingBottom()=" + UI.webView.getWebView().getPaddingBottom());
			}

			if (ScreenImageView.screenImageView != null) {
				ScreenImageView.screenImageView.layout(xleft, ytop, width, height);
			}

			// Re-runs the AR device check on every layout while AR is enabled.
			if (ARCORE_ENABLED) {
				checkForSpecialDevices();
			}

		}
	}




	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.w (TAG, "************************** onActivityResult");

		if(requestCode==FILECHOOSER_RESULTCODE)
		{
			if (null == uploadMessage) {
				return;
			}
			Uri result=null;

			// A cancelled or empty result is passed on as null, so the callback is always answered
			// before being cleared.
			if (intent == null || resultCode != RESULT_OK) {
				result = null;
			} else {
				result = intent.getData();
			}

			uploadMessage.onReceiveValue(result);
			uploadMessage = null;
		}

	}

	/**
	 * Set by startKillerThread and cleared by onDestroy; run() reads it after its sleep.
	 */
	private static boolean killTheApp;

	private void startKillerThread() {

		// Returns without starting the killer when APP_NAME compares as "ContainerVR".
		if (APP_NAME == "ContainerVR") {
			return;
		}
		killTheApp = true;
		// Runs this activity's own run() method on a new thread.
		new Thread(this).start();
	}

	@Override
	public void run() {  // sleep 500 ms, then terminate unless onDestroy has cleared killTheApp in the meantime

		Log.w(TAG, "Killer thread started");
		try {
			Thread.sleep(500);
		} catch (Exception e) {}

		if (killTheApp) {
			terminate();
			Log.w(TAG, "*********************** Activity terminated ***************************************");
		}

	}


	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.e(TAG , "************* onConfigurationChanged ******** newConfig=" + newConfig.orientation);
		super.onConfigurationChanged(newConfig);

		currentDeviceOrientation = newConfig.orientation;
	}


	/**
	 * nanoTime has an arbitrary origin, so only differences between these values mean anything;
	 * getTimeSeconds truncates to whole seconds.
	 */
	public static long getTimeMicros() {
		return System.nanoTime() / 1000;
	}
	public static long getTimeSeconds() {
		return System.nanoTime() / 1000000000;
	}

	public static boolean VR_ENABLED; 

	public static double getTime() {
		return System.nanoTime()/1000000000.0;
	}

	/**
	 * Toggles method tracing: the first call starts it, and the next call stops it and writes a
	 * heap dump to APP_DIR/hprof.
	 */
	public static void trace() {
		if (TRACE_STARTED) {
			Debug.stopMethodTracing();
			File profile = new File(ContentManagerQS.APP_DIR, "hprof");
			profile.setReadable(true, false);

			try {
				Debug.dumpHprofData(profile.getAbsolutePath());
				Log.e(TAG,"Hprof data saved in " + profile.getAbsolutePath());
			} catch (Exception e) {
				e.printStackTrace();
			}

			TRACE_STARTED = false;
		} else {
			startTracing();
			TRACE_STARTED = true;
		}
	}

	private static boolean TRACE_STARTED = false; 

	@Override
	public void onBackPressed() {

		// When the UI handles the back button, a plain link start ends the app and otherwise the
		// UI receives systemBack(). With TRACE on, the button toggles tracing instead, and with
		// the XXX toggle enabled it flips XXX.
		if (handleBackButtonInUI) {
			if (!USE_BACK_BUTTON_TO_TOGGLE_XXX && !TRACE) {

				if (hasBeenStartedByCustomURL) {
					terminate();
				} else {
					UI.fireEvent("systemBack()");
				}

			} else {
				if (TRACE) {
					if (TRACE_STARTED) {
						Debug.stopMethodTracing();
						File profile = new File(ContentManagerQS.APP_DIR, "hprof");
						profile.setReadable(true, false);

						try {
							Debug.dumpHprofData(profile.getAbsolutePath());
							Log.e(TAG,"Hprof data saved in " + profile.getAbsolutePath());
						} catch (Exception e) {
							e.printStackTrace();
						}

						TRACE_STARTED = false;
					} else {
						startTracing();
						TRACE_STARTED = true;
					}
				} else {
					XXX = !XXX;
				}

			}
		} else {
			super.onBackPressed();
		}


	}

	public static void startTracing() {
		Debug.startMethodTracing("trace2");
	}

	public static boolean isLeptonQA() {
		return APP_NAME.equals("LeptonQA");
	}

	/**
	 * Set by getURLFromURI: a plain link, a QA link to a normal build, or a link opening a
	 * LeptonQA build.
	 */
	public static boolean hasBeenStartedByCustomURL;
	public static boolean hasBeenStartedByCustomURL_QA;
	public static boolean hasBeenStartedByCustomURL_LeptonQA;



	/**
	 * Reads the launching intent's URI and clears all three start flags first. It returns true
	 * only when a URI was present; onCreate stores this in gotURL.
	 */
	private boolean getURLFromURI() {
		hasBeenStartedByCustomURL = false;
		hasBeenStartedByCustomURL_QA = false;
		hasBeenStartedByCustomURL_LeptonQA = false;

		Uri data = this.getIntent().getData();

		Log.e(TAG, "******* URL from link : " + (data == null ? "null" : data.toString()) );

		FILENAME_FROM_URL = null;

		if (data != null) {
			// The position of the first ':' is used to cut off the scheme name.
			int start = data.toString().indexOf(":");


			if (isLeptonQA()) {

				// This branch always sets the LeptonQA flag and clears the QA flag.
				hasBeenStartedByCustomURL_LeptonQA = isLeptonQA();
				hasBeenStartedByCustomURL_QA = !isLeptonQA();

				if (data.toString().indexOf("192.168.1.178") != -1 || data.toString().indexOf("localhost") != -1) {
					ContentManagerQS.BASE_URL = "http" + data.toString().substring(start);
				} else {
					ContentManagerQS.BASE_URL = "https" + data.toString().substring(start);
				}

				byte[] oldURLBytes = ContentManagerQS.loadFileBytes (ContentManagerQS.LEPTONQA_URL_FILE);

				if (oldURLBytes != null) {
					Log.w(TAG, "Old URL=" + new String(oldURLBytes));
				}

				Log.w(TAG, "New URL=" + ContentManagerQS.BASE_URL);

				// A new URL is saved, the model is unloaded, content threads are stopped, and in
				// LeptonQA all downloaded content is erased.
				if (oldURLBytes == null || !ContentManagerQS.BASE_URL.equals(new String(oldURLBytes))) {
					Log.w(TAG, "***** ContentManagerQS.saveBASE_URL()");
					ContentManagerQS.saveBASE_URL();


					LeptonRenderer.unload3DModel();

					if (ContentManagerQS.thisContentManager != null) {
						if (ContentManagerQS.thisContentManagerThread != null) {
							ContentManagerQS.stopThreads();
						}
						if (isLeptonQA()) {
							ContentManagerQS.thisContentManager.eraseAll();
						}

					}
				}

				try {
					// Records the current orientation so setRequiredOrientation restores it on
					// later starts.
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						Log.e(TAG,"Saved orientation: landscape");
						ContentManagerQS.write (LEPTONQA_ORIENTATION_FILE, "Landscape".getBytes());
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					} else {
						Log.e(TAG,"Saved orientation: portrait");
						ContentManagerQS.write (LEPTONQA_ORIENTATION_FILE, "Portrait".getBytes());
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}

				} catch(Exception e) {
					System.err.println(e);
				}			

			} else {
				// The suffix starts after "://", three characters past the colon.
				String suffix = data.toString().substring(start + 3);
				Log.e(TAG, "filename=" + suffix);
				// A scheme ending in "qa" switches the base URL; an empty suffix returns to the
				// built-in cloud URL.
				if (data.toString().substring(0, start).endsWith("qa")) {

					hasBeenStartedByCustomURL_QA = true;
					if (suffix.equals("")) {	
						ContentManagerQS.BASE_URL = ContentManagerQS.BASE_CLOUD_URL;
					} else {
						ContentManagerQS.BASE_URL = "https" + data.toString().substring(start);
					}

					// Discards the stored manifest: the in-memory bytes in the viewer, the
					// manifest-name file otherwise.
					if (LEPTON_VIEWER) {
						if (ContentManagerQS.thisContentManager != null) {
							ContentManagerQS.thisContentManager.manifestBytes = null;
						}
					} else {
						ContentManagerQS.deleteManifestNameFile();
					}


				} else {
					// Each '*' becomes ':' before the check. For example, "page.html#a*b" becomes
					// "page.html#a:b" and matches; a non-matching suffix falls back to index.html.
					suffix = suffix.replace('*', ':');
					Pattern p = Pattern.compile("([A-Za-z0-9/._$@ -]+.html)?(#.+)?");

					if (!p.matcher(suffix).matches()) {
						Log.e(TAG, "Invalid URL: " + suffix);
						suffix = INDEX_HTML;
					}
					hasBeenStartedByCustomURL = true;
				}

				// Plain links pass the page name to onCreate through FILENAME_FROM_URL.
				if (!hasBeenStartedByCustomURL_QA) {
					Log.e(TAG, "Load page from URL: " + suffix);
					FILENAME_FROM_URL = suffix;
					hasBeenStartedByCustomURL = true;
				}

			}

			if (!hasBeenStartedByCustomURL_QA && !LEPTON_VIEWER) {
				// Dropped so the linked page wins over the page remembered from the last
				// onDestroy.
				loadedWebPageURL = null;
			}

			// Cleared so a recreated activity does not process the same link again.
			this.getIntent().setData(null);

			if (LEPTON_VIEWER) {
				ContentManagerQS.viewerCache.clear();
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Finishes the activity, moves the task back, waits 500 ms and then kills the whole process,
	 * so nothing after this call runs.
	 */
	public void terminate() {
		this.finish();			// finishes this activity
		this.moveTaskToBack(true);
		SystemClock.sleep(500);

		android.os.Process.killProcess(android.os.Process.myPid());

	}

	/**
	 * True only when AR is enabled and the session exists and is positioned.
	 */
	public static boolean ARCoreMode() {
		return ARCORE_ENABLED && Lepton.arcore != null && Lepton.arcore.isPositioned();
	}


	public void setAndroidOrientation() {
		Display display = getWindowManager().getDefaultDisplay();
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(0, info);
		// Stores the display's rotation constant for use by AR code.
		tangoAndroidRotation = display.getRotation();

	}

	public void setDefaultPointLights() {
		Log.w(TAG, "Default point lights are not set");
	}

	/**
	 * Maps a display orientation in degrees (90, 180, 270, otherwise 0) to a quarter-turn index
	 * and returns the camera orientation relative to it, in the range 0..3.
	 */
	private int getColorCameraToDisplayAndroidRotation(int cameraDisplayOrientation, int dispOrientation) {

		int cameraDispOrientationInEnum;

		switch (dispOrientation) {
		case 270:
			dispOrientation=3;
			break;
		case 180:
			dispOrientation=2;
			break;
		case 90:
			dispOrientation=1;
			break;
		default:
			dispOrientation=0;
			break;
		}

		// Example: a camera value of 1 and a display of 270 degrees (3) give 1 - 3 = -2, wrapped
		// to 2.
		cameraDispOrientationInEnum = cameraDisplayOrientation - dispOrientation;
		if (cameraDispOrientationInEnum < 0) {
			cameraDispOrientationInEnum += 4;
		}

		return cameraDispOrientationInEnum;
	}


	public void addKindleWebView (boolean create) {}

	public void requestVideoRecordingPermission (int requestCode) {}

	public void setDefaultPageTransition () {}

	public static void beep() {
		// Plays a 1.5 s tone and releases the generator after the same delay through a Handler on
		// the calling thread's looper.
		final ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
		toneG.startTone(ToneGenerator.TONE_CDMA_PIP, 1500);
		new Handler().postDelayed(new Runnable() {
			public void run() { toneG.release(); }
		}, 1500);
	}

	static private MediaPlayer shootMP;

	/**
	 * Plays the click only when notification volume is above zero. The player is created lazily
	 * once, and a null from MediaPlayer.create skips playback.
	 */
	public static void shootSound() {

		AudioManager meng = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int volume = meng.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

		if (volume != 0)
		{
			if (shootMP == null)
				shootMP = MediaPlayer.create(context, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));

			if (shootMP != null)
				shootMP.start();
		}
	}

	public static void showInContainerVR(String text) {
		
		// Without an open socket the text is only logged; a socket that closed meanwhile is
		// ignored silently.
		if (currentWebSocket == null) {
			Log.e(TAG, "showInContainerVR, WebSocket is not open. ");
			return;
		}
		
		Log.e(TAG, "showInContainerVR " + text);
		// The text is kept in LeptonVRDialog.message as well as sent as a "show " command.
		LeptonVRDialog.message = text;
		try {
			currentWebSocket.send("show " + text);
		} catch (WebsocketNotConnectedException e) {
			
		}
	}
	
	public static void showMenuInContainerVR(String[] entries) {
		
		if (currentWebSocket == null) {
			Log.e(TAG, "VR Menu ignored, WebSocket is not open. ");
			return;
		}

		String menu = "";
		
		// Each button sends "connect k", where k is the entry index plus 100 if the entry ends
		// with '*'. For example, the third entry "X*" sends "connect 102" and still shows the '*'.
		for (int i=0; i<entries.length;i++) {
			int k = i;
			if (entries[i].endsWith("*")) {
				k+= 100;
			}
			menu += entries[i] + "<button onclick='lepton.sendToBluetoothServer(\"connect " + k + "\")'> Connect </button><br><br>";
		}
		
		try {
			currentWebSocket.send("show " + menu);
		} catch (WebsocketNotConnectedException e) {
			
		}
	}
	
}
