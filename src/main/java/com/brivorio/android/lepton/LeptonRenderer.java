/*
 * Drives the 3D view's OpenGL ES rendering: the view is its own GLSurfaceView renderer and EGL
 * config chooser, and each onDrawFrame runs drawFrame, which clears the screen, draws the current
 * model through renderModel and render, and then carries out queued unload and load requests.
 * Other threads talk to it mostly through static flags such as MODEL_TO_LOAD, MODEL_TO_UNLOAD,
 * RENDERING_PAUSED and CAPTURE_SCREENSHOT, which the next frame reads and resets. Within a frame,
 * render() resets the translucent batch counts, the scene fills them through addAlphaBatch and
 * addFadingBatch, and renderModel then draws a fading pass and an alpha pass over the opaque
 * result. Floor reflection and shadow, hotspot detection by a separate render pass, double-tap hit
 * tests by pixel readback and the projection built from camera and clip planes all hang off this
 * same per-frame path.
 */
package com.brivorio.android.lepton;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.opengl.EGL14;
import android.opengl.ETC1Util;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * GL callbacks run on the render thread, so state that other threads change through the static
 * fields takes effect at the next frame boundary.
 */
public class LeptonRenderer extends GLSurfaceView implements GLSurfaceView.Renderer, GLSurfaceView.EGLConfigChooser {
    private static String TAG = "Lepton";
    /**
     * LeptonHotspot.readPixelBuffer fills this, and the code then wraps it in a Bitmap of
     * framebufferWidth by framebufferHeight, so its length must be at least their product.
     */
    public static int[] PIXEL_BUFFER;
    public static boolean DEFAULT_SCENE_UNLIT = false;
    public static float GLOBAL_MIN_Y = 0;
    public static float GLOBAL_MAX_Y = 0;
    /**
     * When false, checkGLError returns 0 at once, so the glGetError round trip is skipped at every
     * call site.
     */
    public static boolean CHECK_GL_ERROR = true;
    public static boolean shadersLoaded = false;
    private static boolean OPTIMIZED_VR_HOTSPOTS = true;
    private static boolean SHOW_VR_FPS = false;
    public static int VR_FPS = 0;
    public static boolean SHOW_VRCLIENT_DISPLAY = false;
    public static boolean INIT_RENDER_DEPTH = false;
    public static boolean RENDER_DEPTH = false;
    /**
     * Makes initRender pick texture compression on the first frame only, because the GL extension
     * queries need the render thread's context.
     */
    public static boolean firstDraw = true;

    /**
     * Set by load3DModel and cleared at the end of loadModel, so it spans the gap between request
     * and actual load.
     */
    public static boolean MODEL_LOADING = false;
	public static boolean MODEL_TO_UNLOAD = false;
	/**
	 * Cleared by unloadModel after it takes the page-transition snapshot; while false, unloadModel
	 * returns without unloading.
	 */
	public static boolean ALLOWED_TO_UNLOAD = true;
	
	public float thetaIncrement = 0;

    public static Hashtable<String, LeptonModel> modelsInMemory;

	private static double drawStartTime = 0;
	
	/**
	 * Pools of AlphaBatch objects reused across frames: only the first alphaBatchCount or
	 * fadingBatchCount entries are valid for the current pass, and the lists shrink only when
	 * unloadModel clears them.
	 */
	private static ArrayList<AlphaBatch> alphaBatches = new ArrayList<AlphaBatch>();
	private static ArrayList<AlphaBatch> fadingBatches = new ArrayList<AlphaBatch>();
	private static int alphaBatchCount = 0;
	private static int fadingBatchCount = 0;

	private Context context;
	public static int frameNo = 0;
	private long lastSecond = 0;
	private int FPS = 0;
	public static int touchEventCount = 0;
    private static int MODEL_TO_LOAD_NEXT_FRAME = 0;

    /**
     * -1 means not read yet; renderFading reads GL_DEPTH_FUNC into it once and restores that
     * function after its equal-depth pass.
     */
    public static int[] defaultDepthFunc = new int[] {-1};
	
	public static int modelNo = 0;


    public static float BGCOLOR_RED = 0;
	public static float BGCOLOR_GREEN = 0;
	public static float BGCOLOR_BLUE = 0;
	
	/**
	 * The last filename handed to load3DModel; MODEL_TO_LOAD holds the pending request until
	 * loadModel consumes it, after success or failure.
	 */
	public static String MODEL_LOADED = null;
	public static String MODEL_TO_LOAD = null;
	/**
	 * The Runnable in loadFromURL runs later on the UI thread, after Lepton.FILENAME_FROM_URL has
	 * already been set to null, so it reads the filename from here.
	 */
	private static String loadFileFromURL = null;
	/**
	 * Used for the viewport, pixel readback, tap coordinates and the projection aspect ratio.
	 */
	public static int framebufferWidth;
	public static int framebufferHeight;
	/**
	 * Frames per averaged benchmark run; 1000 frames in 20.5 s logs 1000/20.5 = 48.78 FPS after
	 * truncation to two decimals.
	 */
	private static final int benchmarkingRunLength = 1000;
	private static int benchmarkingFrameNo = 0;
	private static double benchmarkingRunStartTime = 0;

	
	private FloorShadow shadow = new FloorShadow();
	public static boolean CONTROLLER_MODEL = true;
	public static boolean VR_EMULATION = false;
	public static boolean VR_EMULATION_ORI = false;
	public static int TOOLBAR_HEIGHT = 0;
	
	public static int currentVBO = -1;
	public static boolean RENDERING_PAUSED = false;
	/**
	 * Measured in Lepton.getTime units; pause() only ever moves it later while a pause is active.
	 */
	public static double RENDERING_PAUSE_END_TIME = 0;
	public static int RENDERING_PAUSED_FRAME = 0;

	/**
	 * Null turns hotspot tracking off; otherwise initRender empties it each frame and renderModel
	 * turns its contents into a trackHotspots(...) event.
	 */
	public static StringBuilder trackedHotspotsList = null;
	public static int trackCount = 0;
	/**
	 * Keeps the last fired tracking event so an unchanged list does not fire again every frame.
	 */
	private static String lastTrackedEvent = "";

	public static boolean ALLOW_HOTSPOTS_BEHIND_TRANSLUCENT = false;

	/**
	 * Countdown decremented once per renderModel call: at 1 the scene is marked unstable, and at 0
	 * hotspot detection is forced even if the scene is not stable.
	 */
	public static int DETECT_HOTSPOTS_ON_FRAME = -1;
	/**
	 * Read by buildProjection: above 1 it is a distance divided by MODEL.mm, otherwise a fraction
	 * of the camera distance; 0 adds no limit.
	 */
	public static float CAMERA_NEAR_PLANE = 0;

	public static int CAPTURE_SCREENSHOT = 0;
	public static boolean CAPTURE_SCREEN = false;

	public static float reflectionFadingAlpha = 1.0f;
	public static float zoomReflectionFade = 1.0f;

	public static float FOG_ZNEAR;
	public static float FOG_ZFAR;

    public static boolean RENDER_SHADOW = false;

    /**
     * False means hotspots still need detecting once the scene settles; renderModel sets it true
     * after a detection pass.
     */
    static boolean HOTSPOTS_DETECTION_DONE = true;
    /**
     * Tap position as fractions of the framebuffer, with Y measured from the top; -1 means no
     * pending tap.
     */
    public static float DOUBLE_TAP_X = -1.0f;
    public static float DOUBLE_TAP_Y = -1.0f;

    public static boolean INITIATE_DOUBLE_TAP_ZOOM = false;

    /**
     * Slot 0 holds the tapped pixel read right after the background clear, slot 1 the same pixel
     * after the scene is drawn; isTapOnObject compares them.
     */
    public static int[][] DOUBLE_TAP_RGBA = new int[2][1];

    public static float[] TEMP_MATRIX = new float[16];

    public static boolean INIT_SCRIPT_RUNNING = false;
    public static boolean FLOOR_CHECK_DISABLED = false;

	public static boolean REFLECTION_PASS = false;

	public static float[] REFLECTION_PAR = new float[] {(float)Math.sqrt(0.5), 0f, .3f}; //sqrt of transparency, min alpha, max alpha
	/**
	 * Filled by calcReflectionPar and uploaded as a four-component uniform in
	 * setReflectionInternal.
	 */
	public static float[] reflectionPar = new float[4];
	/**
	 * Reset at the start of each render() so the reflection uniforms are uploaded at most once per
	 * pass.
	 */
	private static boolean reflectionParSet = false;

	
	public static int MATRIX_MULT_COUNT = 0;
	private static int AFTER_SCRIPT_FINISHED = 0;

	/**
	 * Whole-scene fade set by setSceneAlpha: at 0 renderModel stops after shadow preparation, and
	 * floor parameters are prepared only when it is exactly 1.
	 */
	public static float FADE_ALL_ALPHA = 1;

	public static float[] tempMatr = new float[16];
	public static float[] tempMatr1 = new float[16];

	public static boolean RENDERING_FOR_VR = false;
	public static boolean WAITING_FOR_DOWNLOAD_VR = false;
	public static boolean WAITING_FOR_CONNECTIVITY_VR = false;
	public static boolean WAITING_FOR_UPDATE_VR = false;
	public static boolean VERSION_MISMATCH_ERROR = false;

	/**
	 * Scratch matrices: buildProjection builds orientation (offset and aspect scale) and
	 * perspective, then multiplies them into Lepton.PROJECTION_MATRIX.
	 */
	public static float[] orientation = new float[16];
	private static float[] perspective = new float[16];
	/**
	 * Consecutive frames judged stable by isSceneStable; any unstable frame resets it to 0.
	 */
	private static int stableCount = 0;

    /**
     * Last matrix sent by sendModelViewToServer; it starts all zero, so the first call sends
     * unless the matrix is all zero too.
     */
    private static float[] prevModelViewMatrix = new float[16];
    private float[] PREV_MODELVIEW_MATRIX = new float[16];

	public static double drawStartTimeLimit = 1.0/20;

	public static boolean TRACKED_HOTSPOT_Z = false;
    public static double FRAME_START_TIME = 0;


    /**
     * Looper.prepare throws if called twice on one thread, so this guards the single call in
     * drawFrame.
     */
    private static boolean LOOPER_PREPARED = false;

	/**
	 * The EGL setup must come before setRenderer, because GLSurfaceView rejects
	 * setEGLContextClientVersion and setEGLConfigChooser once a renderer is set.
	 */
	public LeptonRenderer(Context context) {
		super(context);
		this.context = context;

        if(Lepton.OCULUS_DEVICE) return;  //setEGLContextClientVersion is called by VRActivity

        setEGLContextClientVersion(3);

		// When the device model string matches, devices not flagged NEXUS_7_2013 use this class's
		// chooseConfig, while flagged ones get 8-bit RGBA, 24-bit depth, no stencil and an
		// RGBA_8888 surface.
		if(Build.MODEL.indexOf("Nexus 7") != -1) {
			if(!Lepton.NEXUS_7_2013) {
                Log.w(TAG, "Tegra-3 Nexus-7");
                setEGLConfigChooser(this);
            } else {
                Log.w(TAG, "Nexus-7 2013");
                setEGLConfigChooser(8, 8, 8, 8, 24, 0);
                getHolder().setFormat(PixelFormat.RGBA_8888);
            }
        } else {
            // Default path: 8 bits per color channel and alpha, 24-bit depth and 8-bit stencil.
            setEGLConfigChooser(8, 8, 8, 8, 24, 8);
            Log.w(TAG, "Depth: 24 bit, stencil: 8 bit");
		}


		if(!Lepton.PRODUCTION) {
			setDebugFlags(GLSurfaceView.DEBUG_CHECK_GL_ERROR);
		/*Note: The DEBUG_CHECK_GL_ERROR flag and the glGetError() function are very slow. glGetError() destroys the 
		 * client-server command pipelining for all commands. */
		}
		setRenderer(this);
		// Lets GLSurfaceView keep the EGL context, and with it textures and programs, across
		// onPause when the device allows it.
		setPreserveEGLContextOnPause(true);
		
		// In RENDERMODE_WHEN_DIRTY nothing draws until requested, so requestRender below forces
		// the first frame.
		if(Lepton.TEST_WEBGL) {
			setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		} else {
			Log.d(TAG, "leptonRenderer.setRenderMode(" + Lepton.RENDERMODE + ")");
			setRenderMode(Lepton.RENDERMODE);
			if(Lepton.RENDERMODE == GLSurfaceView.RENDERMODE_WHEN_DIRTY) {
				requestRender();
			}
			// A transparent view background lets content behind the surface show, matching the
			// zero-alpha clear that clear() uses in this mode.
			if(Lepton.CONTAINERVR) {
				setBackgroundColor(Color.TRANSPARENT);
			}
		}
    }
	
	/**
	 * Only flags the unload; the next drawFrame performs it on the render thread.
	 */
	public void stop() {
		STOPPED = true;
		if(Lepton.MODEL != null) {
            MODEL_TO_UNLOAD = true;
		}
	}
	
	@Override
	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
		int[] numConfigs = new int[1];
		EGLConfig configs[] = new EGLConfig[128];
		egl.eglChooseConfig(display, null, configs, 0, numConfigs);
		int[] configAttribs = {
                EGL10.EGL_RED_SIZE, 5,
                EGL10.EGL_GREEN_SIZE, 6,
                EGL10.EGL_BLUE_SIZE, 5,
                EGL10.EGL_DEPTH_SIZE, 16,
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, //EGL_RENDERABLE_TYPE: OpenGL ES 2
                0x30E0, 1, //EGL_COVERAGE_BUFFERS_NV
                0x30E1, 5, //EGL_COVERAGE_SAMPLES_NV
                EGL10.EGL_NONE };

	
		egl.eglChooseConfig(display, configAttribs, configs, 128, numConfigs);
		return configs[0];
	}
	
	@Override
	protected void onDraw(Canvas canvas) { Log.w(TAG, "onDraw"); }

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Log.w(TAG, "onSurfaceCreated gl=" + gl);
		if (Lepton.gl != gl) {
			Shaders.loadPrograms();
		}
		Lepton.gl = gl;
	}


    @Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		Log.w(TAG, "onSurfaceChanged gl=" + gl + " " + width + "x" + height);

		if(gl != Lepton.gl) {
			Shaders.loadPrograms();
		}
		Lepton.gl = gl;
		
		if(Lepton.KINDLE_FIRE) {
       		framebufferWidth = width;
       		framebufferHeight = height;
        	// View layout must run on the UI thread, so the re-layout and UI.setSize are posted
        	// there after the framebuffer size is stored.
        	Lepton.activity.runOnUiThread(new Runnable() {
        		  public void run() {
        			  Lepton.kindleView.requestLayout();
					UI.setSize();
        		  }
        		});
		}

		if(Lepton.ARCORE_ENABLED && Lepton.ARCORE_DEVICE) {
			if(Lepton.arcore != null) {
				Lepton.arcore.setDisplayGeometry(width, height);
			}
		}

	}

	@Override
	public void onDrawFrame(GL10 gl) {
		drawFrame(gl);
	}
	
	private boolean STOPPED = false;

	/**
	 * Runs one frame in a fixed order: per-frame setup, clear, tap readback, model drawing,
	 * page-transition snapshot, then unload before load, so a request to swap models unloads the
	 * old one and loads the new one within the same frame. Screenshots, postponed UI work and
	 * command polling come last.
	 */
	public void drawFrame(GL10 gl) {
        // Bluetooth work needs a Looper on this render thread; it is prepared once and the flag
        // prevents a second prepare.
        if(!LOOPER_PREPARED && Lepton.BLUETOOTH_ENABLED) {
            Looper.prepare(); //required by Bluetooth
            LOOPER_PREPARED = true;
        }
        if(CHECK_GL_ERROR) checkGLError("onDrawFrame 0");
        if(Lepton.ARCORE_ENABLED && Lepton.arcore != null && Lepton.arcore.isActivated()) {
            Lepton.arcore.update();
        }

        drawStartTime = FRAME_START_TIME = Lepton.getTime();
		// In stereo rendering drawFrame runs per eye, so pause handling, gradient animation,
		// post-processing commands and initRender run only on pass 0.
		if(!VR.ACTIVE || (VR.stereoPass == 0)) {
			// While paused, frames 1 and 2 still render; from the third paused frame the method
			// runs postponed UI work and returns before clearing or drawing.
			if(RENDERING_PAUSED) {
                if(!VR.ACTIVE && !Lepton.OCULUS_DEVICE) {
                    if (Lepton.getTime() > RENDERING_PAUSE_END_TIME) {
                        RENDERING_PAUSED = false;
                        // Resetting both timestamps to now keeps time-based animation and camera
                        // motion from jumping over the length of the pause.
                        Lepton.LAST_TIME = Lepton.CAMERA_MOTION_LAST_TIME = Lepton.getTime();
                        Log.w(TAG, "***** Rendering resumed");
                    } else {
                        RENDERING_PAUSED_FRAME++;
                        if (RENDERING_PAUSED_FRAME > 2) { //skip at least 2 frames
                            UI.execPostponed();
                            return;
                        }
                    }
                }
			}
			
			if(Gradient.animationInProgress) Gradient.setAnimatedGradient();

            if(CHECK_GL_ERROR) checkGLError("onDrawFrame 1");
            if(Lepton.POST_PROC_SHADERS) {
                ShaderPostProc.handleCommands();
                // The main shader is reloaded once and the flag cleared, so later frames do not
                // reload it again.
                if(ShaderPostProc.RELOAD_MAIN) {
                    Log.w(TAG, "LeptonRenderer calls Shaders.reloadMain");
                    Shaders.reloadMain();
                    ShaderPostProc.RELOAD_MAIN = false;
                }
                ShaderPostProc.setPostShaderParams();
            }

			initRender();
		}
		
		if(CHECK_GL_ERROR) checkGLError("onDrawFrame 2");
		clear(true);
		// Reads the tapped pixel right after the background clear into slot 0, before any model is
		// drawn, so renderModel can later tell whether the tap hit geometry.
		if(INITIATE_DOUBLE_TAP_ZOOM) {
			DOUBLE_TAP_X = TouchController.touchx[0];
			DOUBLE_TAP_Y = TouchController.touchy[0];
			getTapRGBA(0);
		}
		
		// A pending URL load while a model is shown requests an unload first; the load itself runs
		// further down after the unload step.
		if(Lepton.FILENAME_FROM_URL != null && !UI.loading && Lepton.MODEL != null) {
			MODEL_TO_UNLOAD = true;
            Log.w(TAG, "***** 0 MODEL_TO_UNLOAD = " + MODEL_TO_UNLOAD);
		}
		// Called here and again after loading; each call decrements the counter, so a value of 2
		// produces captures 1 and 0 within one frame.
		if(CAPTURE_SCREENSHOT > 0) captureScreenshot();

		if(CHECK_GL_ERROR) checkGLError("onDrawFrame 3");
        // While the arcore object is initializing, the frame ends here, skipping model drawing and
        // the unload and load steps.
        if(Lepton.ARCORE_ENABLED && Lepton.arcore != null && Lepton.arcore.isInitializing()) return;

        if(Lepton.MODEL != null && (!Lepton.OCULUS_DEVICE || !UI.LOADING_VRCLIENT_SCENE)) renderModel();
        // Sent after renderModel so the matrix reflects this frame's camera.
        if(TRACK_VR_CAMERA && Lepton.MODEL != null) sendModelViewToServer();
		// Without a model, or while a client scene is loading, the frame is cleared to opaque
		// black and only VR images are drawn.
		if(Lepton.MODEL == null || UI.LOADING_VRCLIENT_SCENE || (Lepton.OCULUS_DEVICE && RENDERING_PAUSED)) {
		    //no model to render
			if(Lepton.OCULUS_DEVICE) {
				if(!shadersLoaded) {
					Shaders.loadPrograms();
					shadersLoaded = true;
				}
				Shaders.useProgram(Shaders.MAIN_SHADER);
			}
			GLES20.glClearColor(0f, 0f, 0f, 1f);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
			LeptonVRImage.renderImages(true);
		}

		if(Lepton.ARCORE_ENABLED && Lepton.arcore != null && Lepton.arcore.isActivated()) {
			Lepton.arcore.renderTexture(true);
		}

        //create a snapshot for 3D page transition after all objects are rendered
		if(CHECK_GL_ERROR) checkGLError("onDrawFrame 4");
		// Takes a one-time snapshot of the finished 3D frame for the page transition, then clears
		// the request flag.
		if(ScreenImageView.PAGE_TRANSITIONS && ScreenImageView.CAPTURE_3D && CAPTURE_SCREEN) {
			if(Lepton.MODEL != null) {
				LeptonHotspot.readPixelBuffer();
				ScreenImageView.screenImageView.setBitmap3D(Bitmap.createBitmap(PIXEL_BUFFER, framebufferWidth, framebufferHeight, Bitmap.Config.ARGB_8888));	
			}
			CAPTURE_SCREEN = false;
		}

		
		// After unloading, the view box is dropped and the screen cleared again so the next
		// visible frame does not show the old scene.
		if(MODEL_TO_UNLOAD) {
            Log.w(TAG, "***** MODEL_TO_UNLOAD ");
			if(Lepton.MODEL != null) {
				unloadModel();
				LeptonVRImage.deleteAllVRImages(); //unloadModel does not do that. 
			}
            ViewBox.VIEWBOX = null;
			clear(true);
			if(Bluetooth.SHOW_INIT_MENU) {
				Bluetooth.connectionMenu();
				Bluetooth.SHOW_INIT_MENU = false;
			}
			MODEL_TO_UNLOAD = false;
		}
		if(CHECK_GL_ERROR) checkGLError("onDrawFrame 5");
		if(Lepton.FILENAME_FROM_URL != null && !UI.loading) {
			loadFromURL();
		}
		if(MODEL_TO_LOAD != null) Log.d(TAG, "MODEL_TO_LOAD=" + MODEL_TO_LOAD + " Lepton.INSTART_MODE=" + Lepton.INSTART_MODE + " UI.DOCUMENT_BASE_URI=" + UI.DOCUMENT_BASE_URI);
		// In INSTART_MODE the load waits until UI.DOCUMENT_BASE_URI is known; MODEL_TO_LOAD stays
		// set, so it is retried each frame.
		if(MODEL_TO_LOAD != null && !(Lepton.INSTART_MODE && UI.DOCUMENT_BASE_URI == null) ) loadModel();
		if(CHECK_GL_ERROR) checkGLError("onDrawFrame 6");
		
		if(CAPTURE_SCREENSHOT > 0) captureScreenshot();

        if(CHECK_GL_ERROR) checkGLError("onDrawFrame 7");
        UI.execPostponed();

        // Outside VR, queued commands are pulled every frame, either directly or by firing the
        // getCommands script event.
        if(!VR.ACTIVE && UI.COMMAND_QUEUE_ON_REQUEST) {
            if(UI.SINGLE_INTERACTION) {
                UI.getCommands();
            } else {
                UI.execute("lepton.getCommands();"); //fires the getCommands event
            }
        }

		if(CHECK_GL_ERROR) checkGLError("onDrawFrame 7");
    }
	
	
	/**
	 * Decrements first, so a counter of 1 captures with index 0 and leaves 0, which stops further
	 * captures.
	 */
	private void captureScreenshot() {
		CAPTURE_SCREENSHOT--;
		if(CAPTURE_SCREENSHOT >= 0) Screenshot.capture(CAPTURE_SCREENSHOT);
	}
	
	/**
	 * Resets per-frame statistics, advances frameNo and, on the first frame only, settles which
	 * texture compression to use.
	 */
	private void initRender() {
		AudioPlayers.timer();
		if(LoadingIndicator.isVisible()) LoadingIndicator.hide();
			
		if(INIT_RENDER_DEPTH) {
			RENDER_DEPTH = true;
			INIT_RENDER_DEPTH = false;
		}

		Lepton.VRIMAGE_COUNT = 0;
		Lepton.ALPHA_BATCH_COUNT = 0;
		Lepton.BATCH_COUNT = 0;
		Lepton.ALPHA_TRI_COUNT = 0;
		Lepton.REFL_TRI_COUNT = 0;
		Lepton.TRI_COUNT = 0;
		MATRIX_MULT_COUNT = 0;
        
		// loadModel and unloadModel set this back to 0, so frame-count thresholds such as 30 in
		// isSceneStable and 60 below restart per model.
		frameNo++;
		if(firstDraw) {
			// A manifest file wins over the hardware query: "astc" is checked before "ktx", so a
			// manifest naming both selects ASTC.
			if(Lepton.USE_COMPRESSED_TEXTURES) {
                byte[] manifestData = ContentManagerQS.loadFileBytes(ContentManagerQS.MANIFEST_NAME_FILE);
                if(manifestData != null) {
                	String manifest = new String(manifestData);
                	Log.w(TAG, "Using manifest: " + manifest);
                    if(manifest.contains("astc")) {
                        Lepton.ASTC_SUPPORTED = true;
                        Lepton.USE_ASTC_COMPRESSION = true;
                    } else
                    if(manifest.contains("ktx")) {
                        Lepton.ETC_SUPPORTED = true;
                        Lepton.USE_ETC_COMPRESSION = true;
                    }
                } else {
                    checkSupportedCompression();
                    boolean is_PVRTC_Supported = Lepton.PVR_SUPPORTED;
                    // When both ETC and DXT are reported, DXT is turned off so ETC takes
                    // precedence among those two.
                    if (Lepton.ETC_SUPPORTED && Lepton.DXT_SUPPORTED) {
                        Lepton.DXT_SUPPORTED = false;
                    }
                    // ASTC is used only when both enabled and supported; otherwise ETC use follows
                    // ETC support.
                    if(Lepton.ASTC_ENABLED && Lepton.ASTC_SUPPORTED) {
                        Lepton.USE_ASTC_COMPRESSION =  true;
                    } else {
                        Lepton.USE_ETC_COMPRESSION =  Lepton.ETC_SUPPORTED;
                    }

                    // With none of the three formats available, compressed textures are turned off
                    // entirely.
                    if(!Lepton.ETC_SUPPORTED && !Lepton.DXT_SUPPORTED && !Lepton.ASTC_SUPPORTED) {
                        Lepton.USE_COMPRESSED_TEXTURES = false;
                    }

                }
            }

			// Set even when compression is off, so other code can tell the decision has been made.
			Lepton.SUPPORTED_COMPRESSION_DETERMINED = true;

			Log.w(TAG, "USE_ASTC_COMPRESSION=" + Lepton.USE_ASTC_COMPRESSION);
			Log.w(TAG, "USE_ETC_COMPRESSION =" + Lepton.USE_ETC_COMPRESSION);

			firstDraw = false;
		}
		Lepton.CURRENT_TIME = Lepton.getTime();

        if(GlobeLattice.globeCascades != null)
            GlobeLatticeCascade.animateCascades();

		if(Lepton.BENCHMARKING) {
			thetaIncrement += 0.5f;
		}
		// The list is emptied at frame start so it collects only this frame's tracked hotspots.
		if(LeptonRenderer.trackedHotspotsList != null) {
			LeptonRenderer.trackedHotspotsList.delete(0, LeptonRenderer.trackedHotspotsList.length());
			TRACKED_HOTSPOT_Z = UI.getBooleanProp("tracked-hotspot-Z", false);
		}
		
		// Fires the vrDisplayOn event once, on frame 60 after a load or unload, in VR or on
		// OCULUS_DEVICE.
		if((VR.ACTIVE || Lepton.OCULUS_DEVICE) && frameNo == 60) {
			UI.fireEvent("vrDisplayOn(true,Daydream)");
			Log.d(TAG, "vrDisplayOn(true,Daydream) event fired");
		}
	}

	/**
	 * Takes the model from the in-memory cache when allowed, otherwise loads it from file, then
	 * starts the init script and resets per-model counters.
	 */
	private void loadModel() {
		double loadModelTime = Lepton.getTime();
		
		Log.d(TAG, "****** LeptonRenderer.loadModel called");
		UI.clearGlobalVar();
		// A cache miss returns null and falls through to the file load below, the same as when
		// caching is off.
		if(Lepton.KEEP_ALL_MODELS_IN_MEMORY && modelsInMemory != null) {
			//Load the model from memory instead of file
			Lepton.MODEL = modelsInMemory.get(MODEL_TO_LOAD);
			Log.w(TAG, "********** Got model " + MODEL_TO_LOAD + " from cache");
		} else {
            Lepton.MODEL = null;
        }

		if(Lepton.MODEL == null) {
			//Load from a file
			Lepton.MODEL = new LeptonModel();
			Lepton.MODEL.load(MODEL_TO_LOAD);
			// A failed load is detected by Lepton.SCENE being null; clearing MODEL_TO_LOAD as well
			// stops drawFrame from retrying every frame.
			if(Lepton.SCENE == null) { //load failed
				Lepton.MODEL = null;
				MODEL_TO_LOAD = null;
				return;
			}
			Log.d(TAG, "****** LeptonRenderer.loadModel ended");
			if(Lepton.DETECT_FAKE_ALPHA) {
				FakeAlpha.detectFakeAlpha();
			}
		}


		MODEL_TO_LOAD = null;
		
		// The init script starts before frameNo is reset, and frameNo 0 keeps isSceneStable false
		// for the first 30 frames of the new model.
		LeptonScript.playScript(Lepton.INIT_SCRIPT_NAME, false, false);
		INIT_SCRIPT_RUNNING = true;
		frameNo = 0;
		modelNo++;
		Lepton.SCENE.createChildrenArrays();
		Log.e(TAG, "********* MODEL LOADED ******** time = " + (int)((Lepton.getTime() - loadModelTime)*1000) + " msec");
		UI.setSize();

		if(Lepton.BENCHMARKING) {
			benchmarkingRunStartTime = Lepton.getTime();
			benchmarkingFrameNo = 0;
		}
		
		// The shader program is chosen only after the model and scene exist.
		Shaders.loadProperProgram();

        MODEL_LOADING = false;
		if(ScreenImageView.PAGE_TRANSITION_STARTED) ScreenImageView.interruptDelay();

		// A VR client asks for the current scene state over Bluetooth when enabled, otherwise
		// through VR_Client.
		if(Lepton.VR_CLIENT) {
			if(Lepton.BLUETOOTH_ENABLED) {
				Bluetooth.requestSceneState();
			} else {
                VR_Client.requestSceneState();
            }
		}
	} //loadModel

	
	/**
	 * With 3D page transitions and no snapshot yet, the first call only captures the current frame
	 * into bitmap3D and blocks unloading by clearing ALLOWED_TO_UNLOAD; while that flag is false,
	 * calls return without unloading.
	 */
	private void unloadModel() {
		if(ScreenImageView.PAGE_TRANSITIONS && ScreenImageView.CAPTURE_3D && ScreenImageView.screenImageView.bitmap3D == null) {
			Log.d(TAG, "**************unloadModel readPixelBuffer started");
			LeptonHotspot.readPixelBuffer();
			ScreenImageView.screenImageView.bitmap3D = Bitmap.createBitmap(PIXEL_BUFFER, framebufferWidth, framebufferHeight, Bitmap.Config.ARGB_8888);
			Log.d(TAG, "**************unloadModel readPixelBUffer ended");
			CAPTURE_SCREEN = false;
			ALLOWED_TO_UNLOAD = false;
			return;
		}
		if(!ALLOWED_TO_UNLOAD) {
			return;
		}
		
		Log.e(TAG, "******************** UNLOAD 3D MODEL *********************");
		// Alpha sorting is stopped before the model's data is released and released only after the
		// batch lists are cleared, so no sort touches freed objects.
		LeptonAlphaSort.stop();
		Lepton.MODEL.unload();
		Lepton.MODEL = null;
		alphaBatches.clear();
		fadingBatches.clear();
		LeptonAlphaSort.release();
		MODEL_TO_UNLOAD = false;
        Log.w(TAG, "***** 3 MODEL_TO_UNLOAD = " + MODEL_TO_UNLOAD);

		// Restores the full-scene fade, touch state, camera scaling and fog so the next model
		// starts from defaults.
		FADE_ALL_ALPHA = 1;
		TouchController.initialize();
		VideoTexture.releaseAll();
		frameNo = 0;
		LeptonView.SCALE_THETA = 1;
		LeptonView.THETA_RANGE_SET = false;
        ShaderPostProc.release();

        if(Fog.FOG_ENABLED) Fog.setFog(false, 0,0,0);
	}
	
	/**
	 * Draws one model frame: runs scripts, decides reflection visibility and hotspot detection,
	 * prepares shadows, calls render() for opaque geometry, then draws fading and alpha batches,
	 * VR images and hotspot markers, and handles taps, benchmarking, hotspot tracking and FPS
	 * logging.
	 */
	private synchronized void renderModel() {
		// For this one APP_NAME value the depth test passes on equal depth as well as nearer.
		if(Lepton.APP_NAME.equals("Dell")) {
			GLES20.glDepthFunc(GLES20.GL_LEQUAL);
		}

		// Scripts advance once per frame, not once per eye, and the modelview matrix is reset
		// afterwards for the camera transform in prepareTransforms.
		if(!VR.ACTIVE || VR.stereoPass == 0) {
			if(LeptonScript.isRunning()) {
				LeptonScript.performScript();
				if(LeptonScript.isRunning()) AFTER_SCRIPT_FINISHED = 2; //For the remaining 2 frames, recalc min/max Y
				MatrUtil.loadIdentity(Lepton.MODELVIEW_MATRIX);
			}
		}
		
		// Reflection and shadow visibility depend on camera angle and are decided only outside VR
		// and OCULUS_DEVICE.
		if(!Lepton.OCULUS_DEVICE && !VR.ACTIVE && (Lepton.SHADOW_ENABLED || Lepton.REFLECTION_ENABLED)) {
			isReflectionVisible();
		}


		DETECT_HOTSPOTS_ON_FRAME--;

        if(DETECT_HOTSPOTS_ON_FRAME == 1) {
            UI.setSceneStable(false);
        }

		// Detection is skipped while the scene is unstable unless the countdown has just hit 0,
		// and always in the two AR modes and in VR product-tour mode; the pending flag then makes
		// it run on the first stable frame.
		if(!isSceneStable() &&  DETECT_HOTSPOTS_ON_FRAME != 0 || Lepton.ARMode() || Lepton.ARCoreMode()
				|| VR.ACTIVE && VR.PRODUCT_TOUR_MODE) {
			Lepton.DETECT_HOTSPOTS = false;
			HOTSPOTS_DETECTION_DONE = false;
		} else { //do not detect hotspots when camera is transitioning
			// Detection runs only if hotspots exist and either a detection is pending with no
			// script running or the countdown has reached 0.
			if(LeptonHotspot.hotspotCount > 0 
					&& (!HOTSPOTS_DETECTION_DONE && !LeptonScript.isRunning() || DETECT_HOTSPOTS_ON_FRAME == 0)) {
				HOTSPOTS_DETECTION_DONE = true;
				LeptonView.CAMERA_SNAPPED = false;

				//render in default pass
				Shaders.useProgram(Shaders.MAIN_SHADER);
				renderHotspots();
				// Visualizing leaves the hotspot render on screen and keeps detection pending, so
				// it repeats every stable frame.
				if(Lepton.VISUALIZE_RENDERED_HOTSPOTS) {
					HOTSPOTS_DETECTION_DONE = false;
					return;
				}
			}
			UI.setSceneStable(true);
		}
		if(CHECK_GL_ERROR) checkGLError("onDrawFrame 3.0");

        if(!VR.ACTIVE && !Lepton.OCULUS_DEVICE) {
            if(RENDER_DEPTH) {
                DepthMap.renderDepthForMeasure();
                RENDER_DEPTH = false;
            }

            // Floor parameters are prepared only at full scene opacity, so they are not recomputed
            // during a fade.
            if (FADE_ALL_ALPHA == 1) Lepton.renderer.shadow.prepareFloorParameters();

            if (Lepton.SHADOW_ENABLED || Lepton.REFLECTION_ENABLED || Lepton.SELF_SHADOWS) {
                // The model's Y extent is recomputed while scripts run and for two frames after,
                // since scripted motion can move objects.
                if (LeptonScript.isRunning() || AFTER_SCRIPT_FINISHED > 0) {
                    LeptonObject.getMinMaxY();
                    AFTER_SCRIPT_FINISHED--;
                }

                if (Lepton.SHADOW_VISIBLE && !Lepton.RENDER_ALPHA_ONLY || Lepton.SELF_SHADOWS) {
                    Lepton.renderer.shadow.prepare();
                }
            }
        }
		
		// At zero fade nothing more is drawn this frame, though hotspot detection and shadow
		// preparation above have already run.
		if(FADE_ALL_ALPHA == 0) return;
		if(CHECK_GL_ERROR) checkGLError("onDrawFrame 3.1");
		
		Shaders.useProgram(Shaders.MAIN_SHADER);

		if(Fog.FOG_ENABLED) Fog.setFogPar(false, false);
		// Opaque geometry first, then fading batches, then alpha batches, so blended layers
		// depth-test against the finished opaque scene.
		render();
		if(CHECK_GL_ERROR) checkGLError("onDrawFrame 3.2");

		
		if(CHECK_GL_ERROR) checkGLError("onDrawFrame 3.3");

		if(fadingBatchCount > 0) renderFading();

		if(alphaBatchCount > 0) renderAlpha();

		if(CHECK_GL_ERROR) checkGLError("onDrawFrame 3.4");
		// VR images and postponed splines are skipped during depth or hotspot passes, since those
		// passes are not meant for display.
		if(!RENDER_DEPTH && !Lepton.DETECT_HOTSPOTS) {
			LeptonVRImage.renderImages(false);
			Spline3D.renderPostponedSplines3D();
		}

		//render hotspot balls after the alpha pass
		if((Lepton.VR_ENABLED && VR.ACTIVE || VR_EMULATION || Lepton.OCULUS_DEVICE) && !RENDER_DEPTH && !Lepton.DETECT_HOTSPOTS) {

            if (CHECK_GL_ERROR) checkGLError("onDrawFrame 3.5");
            if (Lepton.VR_HOTSPOTS_VISIBLE) {
                // The optimized path draws all markers in one call; the other path blends each
                // hotspot in turn with depth writes off so markers do not hide each other.
                if (OPTIMIZED_VR_HOTSPOTS) {
                    LeptonHotspot.renderHotspotsVR();
                } else {
                    GLES20.glEnable(GLES20.GL_BLEND);
                    GLES20.glDepthMask(false); //disable writing to depth buffer
                    if (VR.PRODUCT_TOUR_MODE) LeptonHotspot.recalcSize();
                    for (int k = 0; k < Lepton.hotspots.size(); k++) {
                        Lepton.hotspots.get(k).render(true);
                    }
                    GLES20.glDisable(GLES20.GL_BLEND);
                    GLES20.glDepthMask(true);
                }
            }

			if(CHECK_GL_ERROR) checkGLError("onDrawFrame 3.6");
		} //VR
		
		if(!VR.ACTIVE || VR.stereoPass == 0) {
			// isTapOnObject reads the pixel again after drawing; zoom happens only when it changed
			// from the background read, and the tap is then cleared either way.
			if (DOUBLE_TAP_X > 0) {
				if (isTapOnObject()) {
					LeptonView.CAMERA.doubleTapZoom(DOUBLE_TAP_X, DOUBLE_TAP_Y);
				}
				DOUBLE_TAP_Y = -1;
				DOUBLE_TAP_X = -1;
				INITIATE_DOUBLE_TAP_ZOOM = false;
			}
			
			if(Lepton.VISUALIZE_HOTSPOTS) {
				for(int i = 0; i < Lepton.hotspots.size(); i++) {
					Lepton.hotspots.get(i).render(false);
				}
			}
			if(Lepton.BENCHMARKING) { //calculate FPS
				benchmarkingFrameNo++;
				if(benchmarkingFrameNo == benchmarkingRunLength) {
					double runTime = Lepton.getTime();
					// Truncated to two decimals: 1000 frames over 20.5 s gives 4878.05, truncated
					// to 4878, then divided by 100 to log 48.78.
					double fps = (int)((double)benchmarkingRunLength/(runTime - benchmarkingRunStartTime)*100.0)/100.0;
					Log.e(TAG, "Average " + fps + " FPS");
					benchmarkingFrameNo = 0;
					benchmarkingRunStartTime = Lepton.getTime();
				}
			}
			if(trackedHotspotsList != null) {
				if(trackedHotspotsList.length() > 0) {
					// Drops the last character and wraps the rest, so a list holding "a,b,"
					// becomes the event trackHotspots(a,b).
					trackedHotspotsList = trackedHotspotsList.delete(trackedHotspotsList.length() - 1, trackedHotspotsList.length());
					trackedHotspotsList = trackedHotspotsList.insert(0, "trackHotspots(");
					trackedHotspotsList.append(")");
					String newEvent = trackedHotspotsList.toString();
					if(!newEvent.equals(lastTrackedEvent)) {
						UI.fireEvent(newEvent);
						lastTrackedEvent = newEvent;
					}
				}
				trackCount++;
			}
			UI.postGlobalVar();
		}

		if(Lepton.SHOW_FPS) {
			// Counted once per frame: on pass 1 in VR, otherwise every call; the total is logged
			// when the whole second from Lepton.getTimeSeconds changes.
			if(!VR.ACTIVE || VR.stereoPass == 1) {
				FPS++;
				long currentTime = Lepton.getTimeSeconds();
				if(currentTime != lastSecond) {
					if(Lepton.OCULUS_DEVICE) {
						FPS = FPS/2;
					}
					Log.e(TAG, FPS + " FPS. " + Lepton.TRI_COUNT + " triangles. " + Lepton.REFL_TRI_COUNT + " refl.tris. " + Lepton.ALPHA_TRI_COUNT + " alpha tris. "
							+ Lepton.BATCH_COUNT + " batches. " +
							Lepton.ALPHA_BATCH_COUNT + " alpha batches. " + 
							MATRIX_MULT_COUNT + " matr.mults. " +
							LeptonScript.runningCount() + " scr. " + Lepton.VRIMAGE_COUNT + " VR img " + framebufferWidth + "x" + framebufferHeight);
					Lepton.ALPHA_SORT_COUNT = 0;
					lastSecond = currentTime;
					touchEventCount = 0;
					FPS = VR_FPS = 0;
				}
			}
		}
		if(CHECK_GL_ERROR) checkGLError("onDrawFrame 3.8");
	}
	
	/**
	 * Hands the URL's filename to the UI thread to load and clears Lepton.FILENAME_FROM_URL, so
	 * drawFrame triggers this only once per request.
	 */
	private void loadFromURL()
	{
		Log.e(TAG, "Lepton.FILENAME_FROM_URL 0 =" + Lepton.FILENAME_FROM_URL);
		loadFileFromURL = Lepton.FILENAME_FROM_URL;
		Lepton.FILENAME_FROM_URL = null;
		Lepton.activity.runOnUiThread(new Runnable() {
			public void run() {
				Log.e(TAG, "loadFileFromURL =" + loadFileFromURL);
				Lepton.ui.load(loadFileFromURL);
			}
		});
	}

	/**
	 * Chooses what to clear: in CONTAINERVR both buffers to transparent; with an active arcore
	 * object the camera texture is drawn and only depth is cleared; otherwise a gradient or
	 * background color, with only depth cleared when a background image was drawn.
	 */
	public static void clear(boolean render3D) {//true: may render the background color or gradient, false: clear to black
		int buffers = GLES20.GL_DEPTH_BUFFER_BIT;
		int bgBuffers = GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT;
		if(Lepton.CONTAINERVR) {
			GLES20.glClearColor(0f, 0f, 0f, 0f);
			buffers = GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT;
		} else if(Lepton.ARCORE_ENABLED && Lepton.arcore != null && Lepton.arcore.isActivated()) {
			Lepton.arcore.renderTexture(false);
		} else {
			if(Lepton.imageBG == null || Lepton.imageBG.animating()) {
				if(render3D) {
					if(Gradient.IS_SET) {
						Gradient.render();
						//the gradient replaces the color clear
						bgBuffers = Lepton.CLEAR_DEPTH_ON_GRAD ? GLES20.GL_DEPTH_BUFFER_BIT : 0;
					} else {
						GLES20.glClearColor(BGCOLOR_RED, BGCOLOR_GREEN, BGCOLOR_BLUE, 1f);
					}
				} else {
					GLES20.glClearColor(0f, 0f, 0f, 1f);
				}
			}
			if(Lepton.imageBG == null || (Lepton.VR_ENABLED && VR.ACTIVE) || !Lepton.imageBG.renderImageBG()) {
				//no background image was rendered
				buffers = bgBuffers;
			}
        }
        if (buffers != 0) GLES20.glClear(buffers);

	}

    /**
     * Binds vertex buffer id with an interleaved layout of 8 floats (32 bytes) per vertex:
     * attribute 0 is 3 floats at byte 0, attribute 1 is 2 floats at byte 12, attribute 2 is 3
     * floats at byte 20.
     */
    public static void setGlobalBufferObject(int id, boolean enableAttribs) { //NOT set for rendering imposter, which uses Quad

        // A rebind is skipped only when the same buffer is current and attributes need not be
        // re-enabled.
        if(!enableAttribs && LeptonRenderer.currentVBO == id)
            return;
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, LeptonObject.vboID[id]);
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, Float.SIZE/8*8, 0);
        GLES20.glEnableVertexAttribArray(1);
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, Float.SIZE/8*8, 3*(Float.SIZE/8));
        GLES20.glEnableVertexAttribArray(2);
        GLES20.glVertexAttribPointer(2, 3, GLES20.GL_FLOAT, false, Float.SIZE/8*8, 5*(Float.SIZE/8));
        currentVBO = id;
    }

	
	/**
	 * Renders the scene with DETECT_HOTSPOTS set, into the FBO when LeptonHotspot.USE_FBO is set,
	 * then lets LeptonHotspot read which hotspots are visible and reports them to the UI.
	 */
	private void renderHotspots() {
		ALLOW_HOTSPOTS_BEHIND_TRANSLUCENT = UI.getBooleanProp("hotspots-behind-translucent", false);

		if(LeptonHotspot.USE_FBO) {
			LeptonHotspot.setFBO();
		}
		
		// Dithering is disabled before the detection render, and the buffers are cleared to black
		// rather than the background.
		GLES20.glDisable(GLES20.GL_DITHER);
		clear(false);
		Lepton.DETECT_HOTSPOTS = true;
		GLES20.glDepthMask(true);
		render();
		
		LeptonHotspot.getHotspotsObjects();
		Lepton.DETECT_HOTSPOTS = false;
		LeptonHotspot.renderHotspots(false);
		LeptonHotspot.findVisibleHotspots();
		UI.reportVisibleHotspots();
		
		if(LeptonHotspot.USE_FBO) {
			LeptonHotspot.resetFBO();
		}
		// The normal background clear afterwards hides the detection render, unless it is being
		// visualized.
		if(!Lepton.VISUALIZE_RENDERED_HOTSPOTS) {
			clear(true);
		}
	}	
	
	/**
	 * Logs GL version, renderer, every extension and several GL limits; the compression flags here
	 * are local and change nothing outside.
	 */
	private static void printInfo() {
		String glVersion   = GLES20.glGetString(GLES20.GL_VERSION);
		String device      = GLES20.glGetString(GLES20.GL_RENDERER);
		String glExtension = GLES20.glGetString(GLES20.GL_EXTENSIONS);
		Log.w(TAG, "Opengl ES version: " + glVersion);
		Log.w(TAG, "Device Name: " + device);

		String extensions[] = glExtension.split(" ");
		boolean DXT_SUPPORTED = false;
		boolean ASTC_SUPPORTED = false;
    	for(int i = 0; i < extensions.length; i++) {
    		Log.w(TAG, "Supported Extension: " + extensions[i]);
    		if(extensions[i].indexOf("texture_compression_dxt1") != -1) {
    			DXT_SUPPORTED = true;
    		}
    		if(extensions[i].indexOf("texture_compression_astc") != -1) {
    			ASTC_SUPPORTED = true;
    		}
    	}
    	boolean etc1Supported = ETC1Util.isETC1Supported();
    	Log.w(TAG, "DXT Supported: " + DXT_SUPPORTED);
		Log.w(TAG, "ETC1 Supported: " + etc1Supported);
		Log.w(TAG, "ASTC Supported: " + ASTC_SUPPORTED);
    	int[] param = new int[100];
     	GLES20.glGetIntegerv(GLES20.GL_MAX_VERTEX_UNIFORM_VECTORS, param, 0);
    	Log.w(TAG, "GL_MAX_VERTEX_UNIFORM_VECTORS: " + param[0]);
    	GLES20.glGetIntegerv(GLES20.GL_MAX_FRAGMENT_UNIFORM_VECTORS, param, 0);
    	Log.w(TAG, "GL_MAX_FRAGMENT_UNIFORM_VECTORS: " + param[0]);
    	GLES20.glGetIntegerv(GLES20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS, param, 0);
    	Log.w(TAG, "GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS: " + param[0]);
    	GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_IMAGE_UNITS, param, 0);
    	Log.w(TAG, "GL_MAX_TEXTURE_IMAGE_UNITS: " + param[0]);
    	GLES20.glGetTexParameteriv(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES11Ext.GL_REQUIRED_TEXTURE_IMAGE_UNITS_OES, param, 0);
    	Log.w(TAG, "GL_REQUIRED_TEXTURE_IMAGE_UNITS_OES: " + param[0]);
    	float[] fparam = new float[100];
    	GLES20.glGetFloatv(GLES20.GL_DEPTH_RANGE, fparam, 0);
    	Log.w(TAG, "GL_DEPTH_RANGE: " + fparam[0] + " .. " + fparam[1]);
    	GLES20.glGetIntegerv(GLES20.GL_RED_BITS, param, 0);
    	Log.w(TAG, "GL_RED_BITS: " + param[0]);
    	GLES20.glGetIntegerv(GLES20.GL_ALPHA_BITS, param, 0);
    	Log.w(TAG, "GL_ALPHA_BITS: " + param[0]);
    	GLES20.glGetIntegerv(GLES20.GL_DEPTH_BITS, param, 0);
    	Log.w(TAG, "GL_DEPTH_BITS: " + param[0]);
	}


	/**
	 * Scans the space-separated extension string by substring; flags are only ever set true here,
	 * except USE_INDEX_BUFFER, which starts false and stays false without element_index_uint or
	 * when NEVER_USE_INDEX_BUFFER is set.
	 */
	public static void checkSupportedCompression() {
		String glExtension = GLES20.glGetString(GLES20.GL_EXTENSIONS);
		String extensions[] = glExtension.split(" ");
		LeptonAlphaSort.USE_INDEX_BUFFER = false;
		for(int i = 0 ; i < extensions.length; i++ ) {
			if(Lepton.PRINT_EXTENSIONS) Log.d(TAG, "Supported Extension: " + extensions[i]);
			if(extensions[i].indexOf("texture_compression_dxt1") != -1 ||
               extensions[i].indexOf("texture_compression_s3tc") != -1) {
				Lepton.DXT_SUPPORTED = true;
			}
			if(extensions[i].indexOf("texture_compression_pvrtc") != -1) {
				Lepton.PVR_SUPPORTED = true;
			}
			if(extensions[i].indexOf("element_index_uint") != -1) {
				LeptonAlphaSort.USE_INDEX_BUFFER = true;
			}
			if(extensions[i].indexOf("texture_compression_astc") != -1) {
				Lepton.ASTC_SUPPORTED = true;
			}
		}

		if(LeptonAlphaSort.NEVER_USE_INDEX_BUFFER) LeptonAlphaSort.USE_INDEX_BUFFER = false;

		// ETC1 support comes from the platform check rather than the extension list.
		Lepton.ETC_SUPPORTED = ETC1Util.isETC1Supported();
        Log.w(TAG, "PVRTC Supported: " + Lepton.PVR_SUPPORTED);
    	Log.w(TAG, "DXT   Supported: " + Lepton.DXT_SUPPORTED);
		Log.w(TAG, "ETC1  Supported: " + Lepton.ETC_SUPPORTED);
		Log.w(TAG, "ASTC  Supported: " + Lepton.ASTC_SUPPORTED);
		Log.w(TAG, "Alpha Sort with Index Array: " + LeptonAlphaSort.USE_INDEX_BUFFER);
	}

	/**
	 * Draws queued translucent batches with premultiplied-alpha blending and, unless rendering
	 * depth, without depth writes, so translucent surfaces do not hide each other.
	 */
	private void renderAlpha() {
		if(LeptonAlphaSort.SKIP) return;
		if(Fog.FOG_ENABLED) {
            Fog.setFogPar(false, true);
        }
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		if(!RENDER_DEPTH) GLES20.glDepthMask(false);//disables writing to depth buffer
		
		boolean sorted = false;

		if(Lepton.USE_ALPHA_SORT) {
			// Sorting runs on stereo pass 0 only, and the second eye reuses that order; EHL
			// batches are drawn first, before the sort.
			if(!VR.ACTIVE || VR.stereoPass == 0) {//sort only once, not per stereo pass
				if(Lepton.MODEL.hasEHL) {
					for(int i = 0; i < alphaBatchCount; i++) {
						AlphaBatch batch = alphaBatches.get(i);
						if(batch.isEHL) {
							batch.object.renderBatch(batch, true);
						}
					}
				}
				LeptonAlphaSort.alphaSort(alphaBatches, alphaBatchCount);
			}
			sorted = true;
		}
		
		if(sorted) {
			LeptonAlphaSort.renderSorted();
		} else if(!Lepton.USE_ALPHA_SORT || !LeptonAlphaSort.ALPHA_RENDER_IN_PAR) {
			// Without alpha sorting, batches are drawn in the order they were queued.
			renderBatches(alphaBatchCount, alphaBatches, true, true);
		}
		
		// Depth writes and blending are restored for the passes that follow.
		GLES20.glDepthMask(true);
		GLES20.glDisable(GLES20.GL_BLEND);
	}
	
	/**
	 * Draws fading batches in two passes: depth only with color writes masked, then color with
	 * GL_EQUAL depth, so each pixel blends only the nearest fading surface once instead of every
	 * overlapping layer.
	 */
	private void renderFading() {
		Uniforms.setUniform4f(2, 1, 1, 1, 1f);

		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);

		//depth-only pass first
		GLES20.glColorMask(false, false, false, false);
		GLES20.glDepthMask(true);
		renderBatches(fadingBatchCount, fadingBatches, false, false);
		
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		GLES20.glColorMask(true, true, true, true);
		if(LeptonRenderer.defaultDepthFunc[0] == -1) {//initially -1
			GLES20.glGetIntegerv(GLES20.GL_DEPTH_FUNC, LeptonRenderer.defaultDepthFunc, 0);
		}
		GLES20.glDepthFunc(GLES20.GL_EQUAL);
		if(!RENDER_DEPTH) GLES20.glDepthMask(false);//disables writing to depth buffer
		renderBatches(fadingBatchCount, fadingBatches, true, false);
		GLES20.glDepthFunc(LeptonRenderer.defaultDepthFunc[0]);
		GLES20.glDepthMask(true);
		GLES20.glDisable(GLES20.GL_BLEND);
	}
	
/**
 * Draws the first alphaBatchCount entries with the given transparency flag and adds that count to
 * Lepton.ALPHA_BATCH_COUNT.
 */
private void renderBatches(int alphaBatchCount, ArrayList<AlphaBatch> alphaBatches, boolean isTransparent, boolean resetColorMask) {
			for(int i = 0; i < alphaBatchCount; i++) {
				AlphaBatch batch = alphaBatches.get(i);
				batch.object.renderBatch(batch, isTransparent);
			}
			Lepton.ALPHA_BATCH_COUNT += alphaBatchCount;
	}

	/**
	 * Components are used by clear() and, when no gradient is set, by the reflection shader's
	 * background uniform.
	 */
	public void setBGColor(float red, float green, float blue) {
		BGCOLOR_RED = red;
		BGCOLOR_GREEN = green;
		BGCOLOR_BLUE = blue;
		Log.e(TAG, "setBGColor " + red + " "+ green + " " + blue);
	}



	/**
	 * Records a load request for the render thread: relative names are prefixed with the web
	 * view's folder, so "car" in folder "docs" becomes sanitize("docs/car"), then any current
	 * model is marked for unload and camera scaling reset.
	 */
	public static void load3DModel(String filename) {
		MODEL_LOADING = true;
		if(Lepton.VR_CLIENT) {
			VR_Client.resetWating();
		}
		Log.e(TAG, "*******************************************************");
		Log.e(TAG, "********* LOAD 3D MODEL " + filename + "*****");
		Log.e(TAG, "*******************************************************");
		String folder = UI.webView.getFolder();
        // A name starting with "../" or not already under the folder gets the prefix; names
        // already under the folder, or any name when the folder is empty, pass unchanged.
        if(!folder.equals("") && filename.startsWith("../")) {
            filename = ContentManagerQS.sanitize(folder + "/" + filename);
            Log.e(TAG, "********* LOAD 3D MODEL " + filename + "*****");
            Log.e(TAG, "*******************************************************");
        } else if(!folder.equals("") && !filename.startsWith(folder + "/")) {
            filename = ContentManagerQS.sanitize(folder + "/" + filename);
            Log.e(TAG, "********* LOAD 3D MODEL " + filename + "*****");
            Log.e(TAG, "*******************************************************");
        }
		unload3DModel();
		MODEL_LOADED = filename;
		MODEL_TO_LOAD = filename;
		LeptonView.CAMERA_MODE = 0;
		LeptonView.SCALE_PHI = 1;
		LeptonView.SCALE_THETA = 1;  //restore the scaling after rotating the model

		// Setting sceneStable true before calling setSceneStable(false) makes that call see a
		// change from stable to unstable.
		UI.sceneStable = true;
		UI.setSceneStable(false);
		if(Lepton.SHADOW_ENABLED && Lepton.renderer.shadow != null) Lepton.renderer.shadow.reset();
		// Continuous rendering is forced so the load actually runs on the next frames even in
		// RENDERMODE_WHEN_DIRTY.
		if(Lepton.renderer != null  && !Lepton.OCULUS_DEVICE) Lepton.renderer.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        if(Lepton.USE_SOCIAL_NETWORKS) {
			UI.sendSocial();
		}
		  Log.e(TAG, "********* LOAD 3D MODEL " + filename + " ended *****");
    }
	
	
	/**
	 * Clears the pause and scripts, and when a model is shown marks it for unload, fires
	 * sceneUnloaded and drops the background image, depth settings, diggers and mirrors.
	 */
	public static void unload3DModel() {
		RENDERING_PAUSED = false;
		LeptonScript.resetScripts();
		if(Lepton.MODEL != null) {
			MODEL_TO_UNLOAD = true;
            Log.w(TAG, "***** MODEL_TO_UNLOAD = " + MODEL_TO_UNLOAD);
			Log.w(TAG, "***** sceneUnloaded fired");
			UI.fireEvent("sceneUnloaded");
            if(Lepton.ARCORE_DEVICE && Lepton.arcore != null) Lepton.arcore.resetScaleAR();
            ImageBG.hide();
            Lepton.imageBG = null;
            Lepton.CONSISTENT_Z = false;
            LeptonRenderer.CAMERA_NEAR_PLANE = 0f;
            if(Digger.HAS_DIGGER) Digger.releaseAll();
            LeptonMirror.deleteMirrors();  //to delete old mirrors
        }
	}

	/**
	 * Builds Lepton.PROJECTION_MATRIX from the viewport aspect, the camera's aspect and centre,
	 * and near and far planes derived from the scene's Z range; needs Lepton.MODEL, since mirrors
	 * and mm are read.
	 */
	public void buildProjection() {
        if(LeptonView.CAMERA == null) return;
        // Example: 1080x1920 with no toolbar gives ratio 0.5625; a camera aspect of 0.5 is
        // smaller, so scale = 0.5/0.5625 ≈ 0.889.
        float ratio = (float) (framebufferWidth)/(framebufferHeight - TOOLBAR_HEIGHT);
        float scale = 1;

        if(LeptonView.CAMERA.aspect < ratio) {
            scale = LeptonView.CAMERA.aspect/ratio; //fit vertical
        } else {
            // When the camera aspect is not smaller, the scale becomes 1/aspect by default and
            // stays 1 only when the aspect-bug-compat property is set false.
            if(UI.getBooleanProp("aspect-bug-compat", true)) scale = 1/LeptonView.CAMERA.aspect;
        }
		// Camera centre offsets from 0.5 are corrected for aspect and doubled into clip units: cy
		// 0.6 at ratio 0.5625 gives 0.1*0.5625*2 = 0.1125.
		float movex = LeptonView.CAMERA.cx - .5f;
		if(ratio > 1) movex = movex/ratio; //fit horizontal
		float movey = LeptonView.CAMERA.cy - .5f;
		if(ratio < 1) movey = movey*ratio; //fit vertical

        movex *= 2; movey *= 2;
        if(!RENDER_SHADOW && !VR_EMULATION) {
            MatrUtil.loadIdentity(orientation);
            MatrUtil.translateApply(orientation, movex, movey, 0);
        } else {
            MatrUtil.loadIdentity(orientation);
        }

		MatrUtil.scaleApply(orientation, scale, scale, 1);
		MatrUtil.scaleApply(orientation, 1, ratio, 1);

		Lepton.currAspectScale = scale;
		LeptonVRImage.adjustClippingPlanes();

		boolean arcorePositioned = Lepton.ARCORE_ENABLED && Lepton.arcore != null && Lepton.arcore.isPositioned();
		// Planes come from the Z extent with 5% margin, or 10% when positioned in AR: GLOBAL_MAX_Z
		// -10 and GLOBAL_MIN_Z -100 give znear 9.5 and zfar 105.
		float znear = Lepton.GLOBAL_MAX_Z*-0.95f;
		float zfar = Lepton.GLOBAL_MIN_Z*-1.05f;
		if(arcorePositioned) {
			znear = Lepton.GLOBAL_MAX_Z*-0.9f;
			zfar = Lepton.GLOBAL_MIN_Z*-1.1f;
		}
		if(Lepton.MODEL.hasMirrors) zfar += (Lepton.GLOBAL_MAX_Z - Lepton.GLOBAL_MIN_Z)*2;
		// znear is at least 1/mm, and a non-positive zfar falls back to 1000.
		if(znear < 1/Lepton.MODEL.mm) znear = 1/Lepton.MODEL.mm;
		if(zfar <= 0) zfar = 1000;
		if(!arcorePositioned) {
			// A near plane above 1 is divided by mm (50 with mm 1000 gives 0.05, capped at 200/mm
			// on OCULUS_DEVICE); otherwise it scales the camera distance (0.1 at distance 20 gives
			// 2).
			if(CAMERA_NEAR_PLANE > 1) {
				znear = Math.max(znear, CAMERA_NEAR_PLANE/Lepton.MODEL.mm);
				if(Lepton.OCULUS_DEVICE && znear > 200/Lepton.MODEL.mm) znear = 200/Lepton.MODEL.mm;
			} else {
				znear = Math.max(znear, CAMERA_NEAR_PLANE*LeptonView.CAMERA.dist);
			}
		}
		if(LeptonVRImage.RENDER_CUBEMAP) zfar *= 2;
		FOG_ZNEAR = znear;
		FOG_ZFAR = zfar;

		float fov = LeptonView.CAMERA.fov;
		// In active VR rendering and on OCULUS_DEVICE the existing projection is kept; with a
		// positioned AR session it comes from the arcore object.
		if(Lepton.VR_ENABLED && (VR.ACTIVE && RENDERING_FOR_VR || Lepton.OCULUS_DEVICE)) {
			//the projection matrix is not rebuilt here in VR
		} else if(arcorePositioned && !VR_EMULATION) {
			Lepton.arcore.getPerspectiveProjection(Lepton.PROJECTION_MATRIX, znear, zfar);
		} else {
			float adjustedFov = VR_EMULATION ? LeptonVREmulation.adjustFOV(fov) : fov;
			MatrUtil.loadPerspective(perspective, adjustedFov, 1, znear, zfar);
			MatrUtil.multiply(Lepton.PROJECTION_MATRIX, orientation, perspective);
		}
		if(ViewBox.VIEWBOX != null) {
			ViewBox.VIEWBOX.applyTransform(Lepton.PROJECTION_MATRIX);
		}
	}

	/**
	 * Applies the camera to a fresh modelview matrix, optionally replaces it with the AR view,
	 * computes every scene transform and keeps a copy in MODELVIEW_MATRIX_ORIG.
	 */
	private void prepareTransforms() {
        MatrUtil.loadIdentity(Lepton.MODELVIEW_MATRIX);
        if(LeptonView.CAMERA == null) return;

        float cameraXShift = 1;
        if (Lepton.OCULUS_DEVICE) cameraXShift = 0.7f;

        LeptonView.CAMERA.apply(thetaIncrement, cameraXShift);
        if(Lepton.ARCoreMode()) {
            Lepton.arcore.getModelViewMatrix(Lepton.MODELVIEW_MATRIX);
        }
        Lepton.SCENE.calculateAllTransforms(true, true);
        System.arraycopy(Lepton.MODELVIEW_MATRIX, 0, Lepton.MODELVIEW_MATRIX_ORIG, 0, 16);

        if(Lepton.POINT_LIGHTS_ENABLED) {
            // Point-light uniforms belong to the point-light program, so it is bound just for the
            // upload and the main program restored.
            Shaders.useProgram(Shaders.POINT_LIGHT_SHADER);
            PointLights.setPointLightUniforms();
            Shaders.useProgram(Shaders.MAIN_SHADER);
        }
	}
	
	/**
	 * Draws the opaque frame: viewport, touches, transforms, projection, optional VR images,
	 * mirrored floor reflection, shadow, mirrors and scene; MODEL_TO_UNLOAD is rechecked between
	 * steps because other code can set it while the pass runs.
	 */
	public void render() {
        if(MODEL_TO_UNLOAD) return;
		checkGLError("render() enter");
		reflectionParSet = false;
		GLES20.glViewport(0, 0, framebufferWidth, framebufferHeight - TOOLBAR_HEIGHT);
        // Touches are handled once per frame, on pass 0 in stereo, before the camera transform
        // uses them.
        if(!VR.ACTIVE && !Lepton.OCULUS_DEVICE || VR.stereoPass == 0) TouchController.handleTouches();
		prepareTransforms();
		checkGLError("render() 0");

		if(Digger.HAS_DIGGER) {
			for(Enumeration<Digger> e = Digger.diggers.elements(); e.hasMoreElements();) {
				e.nextElement().renderDigger();
			}
		}
		
		// Must follow prepareTransforms, which applies the camera and its current zoom that the
		// planes depend on.
		buildProjection(); //after prepareTransforms, which applies the camera and its current zoom
		checkGLError("render() 1");
		if(MODEL_TO_UNLOAD) return;
		boolean render_vrimage_behind = UI.getBooleanProp("render-vrimages-behind-opaque", false);
		
		if(!RENDER_DEPTH && !Lepton.DETECT_HOTSPOTS && render_vrimage_behind) {
            LeptonVRImage.renderImages(true);
        }
		if(MODEL_TO_UNLOAD) return;

		if(Lepton.REFLECTION_ENABLED && Lepton.REFLECTION_VISIBLE && !RENDER_DEPTH && !Lepton.DETECT_HOTSPOTS && !VR.ACTIVE
                && !LeptonMirror.MIRROR_PASS) {
			Shaders.useProgram(Shaders.REFLECTION_SHADER);
			setReflectionInternal(true);
			REFLECTION_PASS = true;
			// The reflection pass culls back faces instead of front faces, and front-face culling
			// is restored before the main pass.
			GLES20.glCullFace(GLES20.GL_BACK);
			Lepton.SCENE.render();
			REFLECTION_PASS = false;
			GLES20.glCullFace(GLES20.GL_FRONT);
		}
		if(CHECK_GL_ERROR) checkGLError("onDrawFrame 3.1.1");
		
		if(MODEL_TO_UNLOAD) return;
        if(Lepton.SHADOW_ENABLED && Lepton.SHADOW_VISIBLE && !RENDER_DEPTH && !Lepton.DETECT_HOTSPOTS && !VR.ACTIVE &&
                !Lepton.OCULUS_DEVICE && !LeptonMirror.MIRROR_PASS) {
            Lepton.renderer.shadow.render();
        }
		if(CHECK_GL_ERROR) checkGLError("onDrawFrame 3.1.2");

		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glColorMask(true, true, true, true);
		GLES20.glFrontFace(GLES20.GL_CCW);
		GLES20.glCullFace(GLES20.GL_FRONT);
		
		// Batch counts reset here so this pass starts with empty queues; renderModel draws
		// whatever they hold after render() returns.
		fadingBatchCount = 0;
		alphaBatchCount = 0;
		if(MODEL_TO_UNLOAD) return;
		if(Lepton.MODEL.hasMirrors && !LeptonMirror.MIRROR_PASS) LeptonMirror.renderMirrors();
		Lepton.SCENE.renderScene();
		
		if(!RENDER_DEPTH && !Lepton.DETECT_HOTSPOTS && !render_vrimage_behind) {
            LeptonVRImage.renderImages(true);
        }
		if(CHECK_GL_ERROR) checkGLError("onDrawFrame 3.1.3");
	}

    /**
     * Reuses a pooled AlphaBatch when one exists at the current count, otherwise appends a new
     * one, so steady frames allocate nothing.
     */
    public static void addAlphaBatch(LeptonObject object, LeptonMaterial mat, int firstIndex, int batchSize, float alpha, boolean isEHL, boolean noBackfaceCull, boolean noBackfaceCullRef) {
		if(alphaBatchCount >= alphaBatches.size()) {
			alphaBatches.add(new AlphaBatch(object, mat, firstIndex, batchSize, alpha, isEHL, noBackfaceCull, noBackfaceCullRef));
		} else {
			AlphaBatch newBatch = alphaBatches.get(alphaBatchCount);
			newBatch.copy(object, mat, firstIndex, batchSize, alpha, isEHL, noBackfaceCull, noBackfaceCullRef);
		}
		alphaBatchCount++;
	}

	/**
	 * Same pooling as addAlphaBatch, for the fading queue that renderFading draws.
	 */
	public static void addFadingBatch(LeptonObject object, LeptonMaterial mat, int firstIndex, int batchSize, float alpha, boolean isEHL, boolean noBackfaceCull, boolean noBackfaceCullRef) {
		if(fadingBatchCount >= fadingBatches.size()) {
			fadingBatches.add(new AlphaBatch(object, mat, firstIndex, batchSize, alpha, isEHL, noBackfaceCull, noBackfaceCullRef));
		} else {
			AlphaBatch newBatch = fadingBatches.get(fadingBatchCount);
			newBatch.copy(object, mat, firstIndex, batchSize, alpha, isEHL, noBackfaceCull, noBackfaceCullRef);
		}
		fadingBatchCount++;
	}

	/**
	 * A frame counts as stable only with no benchmark, script, pending tap, touch, measurement or
	 * view-box change, at least 30 frames since load, and a stable camera; true is returned only
	 * from the 6th consecutive stable frame on.
	 */
	public static boolean isSceneStable() {
		boolean stable = !Lepton.BENCHMARKING;
		if(LeptonScript.isRunning()) stable = false;
		
		if(INITIATE_DOUBLE_TAP_ZOOM || DOUBLE_TAP_X >= 0) stable = false;

		if(TouchController.touchCount > 0)
			stable = false;
		if(TouchController.isMeasuring()) stable = false;

        if(ViewBox.hasBeenChanged()) stable = false;

        if(frameNo < 30) stable = false;

        if(stable && LeptonView.CAMERA != null) stable = LeptonView.CAMERA.isStable();

		if(stable) stableCount++;
		else stableCount = 0;
		
		//stable only after more than 5 consecutive stable frames
		stable = stableCount <= 5 ? false : true;
		return stable;
	}

	/**
	 * Converts the tap fractions to GL pixel coordinates, whose origin is bottom-left: tap (0.5,
	 * 0.25) on 1080x1920 reads pixel (540, 1440).
	 */
	public static void getTapRGBA(int readBufferNo) {
		GLES20.glReadPixels((int)(DOUBLE_TAP_X*framebufferWidth), (int)((1 - DOUBLE_TAP_Y)*framebufferHeight), 
                1, 1, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, IntBuffer.wrap(DOUBLE_TAP_RGBA[readBufferNo]));
	}
	
	/**
	 * A different color after drawing than after the clear means geometry covers the tapped pixel.
	 */
	public static boolean isTapOnObject() {
        getTapRGBA(1);
		return DOUBLE_TAP_RGBA[0][0] != DOUBLE_TAP_RGBA[1][0];
	}
	
	/**
	 * Starts a pause ending seconds from now and pauses scripts, or, if already paused, only
	 * extends the end time when the new one is later.
	 */
	public static void pause(double seconds) {
        double endTime = Lepton.getTime() + seconds;
		if(RENDERING_PAUSED) { //prolong the rendering pause
			if(endTime > RENDERING_PAUSE_END_TIME) {
				RENDERING_PAUSE_END_TIME = endTime;
			}
		} else {
			RENDERING_PAUSED = true;
			RENDERING_PAUSE_END_TIME = endTime;
			RENDERING_PAUSED_FRAME = 0;
			LeptonScript.pauseScript(false);
			Log.w(TAG, "***** Rendering paused");
		}
	}
	
	/**
	 * Scripts and timestamps are touched only if a pause was active; the flag is cleared either
	 * way.
	 */
	public static void resume() {
		if(RENDERING_PAUSED) {
			Lepton.LAST_TIME = Lepton.CAMERA_MOTION_LAST_TIME = Lepton.getTime();
			LeptonScript.continueScript(false);
		}
		RENDERING_PAUSED = false;
		Log.w(TAG, "***** Rendering resumed");
	}

    /**
     * Negative values clamp to 0, which buildProjection treats as no extra near-plane limit.
     */
    public static void setCameraNearPlane(float cameraNearPlane) {
		CAMERA_NEAR_PLANE = cameraNearPlane;
        if(cameraNearPlane < 0) CAMERA_NEAR_PLANE = 0;
	}
	
	/**
	 * The angle from the camera height above the floor is compared with the camera's phi; only a
	 * negative difference makes reflection and shadow visible, and both are turned off for 2D
	 * scenes or when the scene's lowest point is more than 0.1 away from the floor.
	 */
	public static void isReflectionVisible() {
		if(Lepton.MODEL.is2D) {
			Lepton.REFLECTION_VISIBLE = false;
			Lepton.SHADOW_VISIBLE = false;
			return; //no shadow or reflection for 2D scenes
		}
		float thetaShift = (float)Math.atan(Math.abs(LeptonView.CAMERA.y - Lepton.FLOOR_MIN_Y)/LeptonView.CAMERA.dist)/Lepton.DEG_TO_RAD;
		float diff = LeptonView.CAMERA.phi - thetaShift;
		Lepton.REFLECTION_VISIBLE = (diff < 0) && zoomReflectionFade > 0;
		Lepton.SHADOW_VISIBLE = Lepton.REFLECTION_VISIBLE;
		
		if(Lepton.REFLECTION_VISIBLE) {
            if(Math.abs(GLOBAL_MIN_Y - Lepton.FLOOR_MIN_Y) > .1 && !FLOOR_CHECK_DISABLED) {
                Lepton.REFLECTION_VISIBLE = false;
                Lepton.SHADOW_VISIBLE = false;
            } else {
				reflectionFadingAlpha = 1.0f;
				if(Lepton.REFLECTION_VISIBLE || Lepton.SHADOW_VISIBLE) {
					// Within the threshold the reflection fades linearly: threshold 10 and
					// difference -4 give 1 - (10 - 4)/10 = 0.4.
					if(diff > -Lepton.REFLECTION_ANGLE_THRESHOLD) {
						reflectionFadingAlpha = (1.0f - (Lepton.REFLECTION_ANGLE_THRESHOLD - Math.abs(diff))/Lepton.REFLECTION_ANGLE_THRESHOLD);
					}
					calcReflectionPar();
				}
			}
		}
	}
	
	/**
	 * "false" turns reflection off; otherwise the three strings are parsed, where invalid numbers
	 * throw NumberFormatException, and transparency is stored as its square root, so "0.5" is
	 * stored as about 0.707.
	 */
	public static void setReflectionFromUI(String transparency, String minAlpha, String maxAlpha) {
		if(transparency.equals("false")) {
			setReflectionEnabled(false);
			return;
		}
		Log.d(TAG, "***** setReflectionFromUI " + transparency + " " + minAlpha + " " + maxAlpha);
		REFLECTION_PAR[0] = (float)Math.sqrt(Float.parseFloat(transparency));
		REFLECTION_PAR[1] = Float.parseFloat(minAlpha);
		REFLECTION_PAR[2] = Float.parseFloat(maxAlpha);
		
		// A maximum alpha of 0 or less disables reflection even though the other values were
		// stored.
		if(REFLECTION_PAR[2] <= 0) setReflectionEnabled(false);
		else setReflectionEnabled(true);
	}
	
	private static void setReflectionEnabled(boolean reflectionEnabled) {
		Lepton.REFLECTION_ENABLED = reflectionEnabled;
        if(reflectionEnabled) {
            Log.d(TAG, "***** Floor reflection is enabled from the UI");
        } else {
            Log.d(TAG, "***** Floor reflection is disabled from the UI");
        }
	}
	
	/**
	 * Coefficients of the line a*x + b that equals f0 at minAlpha and 0 at maxAlpha: with the
	 * defaults, f0 ≈ 0.707 gives a ≈ -2.357 and b ≈ 0.707.
	 */
	private static void calcReflectionPar() {
		float f0 = (REFLECTION_PAR[0]*reflectionFadingAlpha);
		reflectionPar[0] = -f0/(REFLECTION_PAR[2] - REFLECTION_PAR[1]);
		reflectionPar[1] = f0/(REFLECTION_PAR[2] - REFLECTION_PAR[1])*REFLECTION_PAR[1] + f0;
		reflectionPar[2] = f0;
	}

	/**
	 * Returns false without uploading when the zoom fade is below 0.1; otherwise uploads floor
	 * position, size, background color, fog and reflection parameters once per render() pass.
	 */
	private static boolean setReflectionInternal(boolean on) {
		if(on) {
			if(zoomReflectionFade < 0.1f) return false;

			if(!reflectionParSet) {//set on the first pass only
				Uniforms.setUniform1f(15, Lepton.FLOOR_MIN_Y);
				Uniforms.setUniform1f(16, Lepton.FLOOR_MAX_Y - Lepton.FLOOR_MIN_Y); //size
				Uniforms.setUniform1i(25, 6);
				if(!Gradient.IS_SET) Uniforms.setUniform4f(14, BGCOLOR_RED, BGCOLOR_GREEN, BGCOLOR_BLUE, 1f);
				if(Fog.FOG_ENABLED) Fog.setFogPar(true, false);
				Uniforms.setUniform4f(17, reflectionPar[0], reflectionPar[1], reflectionPar[2]*zoomReflectionFade, reflectionPar[3]);
				Uniforms.setUniform1i(8, Gradient.IS_SET ? 1 : 0);
				reflectionParSet = true;
			}
			return true;
		}
		return false;
	}

	/**
	 * Drains every queued GL error, logging each by name, and returns the first one, or 0 when
	 * there were none or checking is off.
	 */
	public static int checkGLError(String headerString) {
		if(!CHECK_GL_ERROR) return 0;
		int error = GLES20.glGetError();
		int ret_error = error;

		while(error != GLES20.GL_NO_ERROR) {
			if(error == GLES20.GL_INVALID_ENUM) {
	        	Log.e(TAG, headerString + " GL Error GL_INVALID_ENUM 0x" + Integer.toHexString(error));
			} else
			if(error == GLES20.GL_INVALID_VALUE) {
	        	Log.e(TAG, headerString + " GL Error GL_INVALID_VALUE 0x" + Integer.toHexString(error));
			} else
			if(error == GLES20.GL_INVALID_OPERATION) {
	        	Log.e(TAG, headerString + " GL Error GL_INVALID_OPERATION 0x" + Integer.toHexString(error));
			} else
			if(error == GLES20.GL_OUT_OF_MEMORY) {
	        	Log.e(TAG, headerString + " GL Error GL_OUT_OF_MEMORY 0x" + Integer.toHexString(error));
			} else
			if(error == GLES20.GL_INVALID_FRAMEBUFFER_OPERATION) {
	        	Log.e(TAG, headerString + " GL Error GL_INVALID_FRAMEBUFFER_OPERATION 0x" + Integer.toHexString(error));
			} else
	        	Log.e(TAG, headerString + " GL Error 0x" + Integer.toHexString(error));

			error = GLES20.glGetError();
		}
		return ret_error;
	}
	
	/**
	 * Fades the scene in, or out when inverted: with start 10, delay 1 and duration 2, time 12
	 * gives (2 - 1)/2 = 0.5, and from time 13 on it clamps to 1; a zero duration jumps to 1 after
	 * the delay.
	 */
	public static void setSceneAlpha(double startTime, double timeDelay, double duration, boolean alphaInverse) {
		if(Lepton.MODEL == null) {
			FADE_ALL_ALPHA = 1;
			return;
		}
		double alpha = 0;
		double liveTime = Lepton.getTime()-startTime;
		if(liveTime < timeDelay) alpha = 0;
		else { //>= timeDelay
			if(duration != 0) {
				alpha = (liveTime - timeDelay)/duration;
				if(alpha > 1) alpha=1;
			} else alpha = 1;
		}
		
		if(alphaInverse) alpha=1-alpha;
		FADE_ALL_ALPHA = (float) alpha;
		Log.w(TAG, "setSceneAlpha FADE_ALL_ALPHA=" + FADE_ALL_ALPHA);
	}

    private static boolean TRACK_VR_CAMERA;

    /**
     * Boolean.parseBoolean is true only for "true" in any case, so any other string or null turns
     * tracking off.
     */
    public static void trackVRCamera(String str) {
        TRACK_VR_CAMERA = Boolean.parseBoolean(str);
    }

	//sends the model view matrix to the server when it has changed
	private void sendModelViewToServer() {
		// Compares all 16 entries with the last sent copy; an unchanged matrix sends nothing.
		float[] matrix = Lepton.MODELVIEW_MATRIX;
		boolean static_camera = true;
		for(int i = 0; i < 16; i++) {
			if(matrix[i] != prevModelViewMatrix[i]) {
				static_camera = false;
				break;
			}
		}
		if(static_camera) return;
		if(Lepton.BLUETOOTH_ENABLED) {
			Bluetooth.sendClientModelView(matrix);
		} else {
			// Sends the 16 values as a comma-separated list inside a script call for the server.
			String data = matrix[0] + "," + matrix[1] + "," + matrix[2] + "," + matrix[3] + "," + matrix[4] + "," + matrix[5] + "," + matrix[6] + ","+ matrix[7] 
                    + "," + matrix[8] + "," + matrix[9] + "," + matrix[10] + "," + matrix[11] + "," + matrix[12] + "," + matrix[13] + "," + matrix[14] + "," + matrix[15];
			String event = "lepton.sendToServer('lepton.setClientModelView(" + data + ")')";
			UI.execute(event, true);
		}
		System.arraycopy(matrix, 0, prevModelViewMatrix, 0, 16);
	}

	/**
	 * One queued translucent draw: an object, its material, an index range given by offset and
	 * length, its alpha and culling flags.
	 */
	static class AlphaBatch {
		float[] projectionModelViewMatrix = new float[16];
		LeptonObject object;
		LeptonMaterial mat;
		int offset;
		int length;
		float effectiveAlpha;
		boolean isEHL;
		boolean noBackfaceCull;
		boolean noBackfaceCullRef;

		public AlphaBatch(LeptonObject object, LeptonMaterial mat, int offset, int length, float effectiveAlpha,
				boolean isEHL, boolean noBackfaceCull, boolean noBackfaceCullRef) {
			this.object = object;
			this.mat = mat;
			this.offset = offset;
			this.length = length;
			this.effectiveAlpha = effectiveAlpha;
			this.isEHL = isEHL;
			this.noBackfaceCull = noBackfaceCull;
			this.noBackfaceCullRef = noBackfaceCullRef;
		}

		/**
		 * Overwrites every field set by the constructor, so a pooled batch carries nothing over
		 * from an earlier frame's draw.
		 */
		public void copy(LeptonObject object, LeptonMaterial mat, int offset, int length, float effectiveAlpha,
				boolean isEHL, boolean noBackfaceCull, boolean noBackfaceCullRef) {
			this.object = object;
			this.mat = mat;
			this.offset = offset;
			this.length = length;
			this.effectiveAlpha = effectiveAlpha;
			this.isEHL = isEHL;
			this.noBackfaceCull = noBackfaceCull;
			this.noBackfaceCullRef = noBackfaceCullRef;
		}
	}
}
