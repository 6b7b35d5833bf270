/*
 * Robolectric tests of the bridge between the web page and the engine. The page's lines go in
 * through the UI object registered as "leptonui", and the engine reports back as JavaScript that
 * the web view evaluates. setUp creates an 800 × 600 surface and resets the renderer, hotspot,
 * view box, queue, script and global-variable statics, so that no test inherits another's state.
 * lastScript idles the main looper before reading the last evaluated script, because replies to
 * the page are posted there. The tests cover immediate and queued lines, error reports, properties
 * with defaults, scripts with preconditions and global variables, events sent to the page, and the
 * text-to-speech object with its onend callbacks and queued audio.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
	UI page;

	@Before
	public void setUp() {
		Robolectric.buildActivity(Lepton.class).setup();
		// Creating the surface before the statics are reset means nothing the renderer sets at
		// creation survives into a test.
		Lepton.renderer.onSurfaceCreated(null, null);
		Lepton.renderer.onSurfaceChanged(null, 800, 600);
		LeptonRenderer.framebufferWidth = 800;
		LeptonRenderer.framebufferHeight = 600;
		Lepton.MODEL = null;
		Lepton.hotspots.clear();
		LeptonHotspot.hotspotCount = 0;
		ViewBox.VIEWBOX = null;
		UI.USE_COMMAND_QUEUE = false;
		LeptonRenderer.INIT_SCRIPT_RUNNING = false;
		LeptonRenderer.MODEL_TO_LOAD = null;
		UI.execPostponed();
		UI.clearGlobalVar();
		Lepton.renderer.setBGColor(0, 0, 0);
		// The test calls the same object the page would reach as window.leptonui, not a new UI.
		page = (UI) shadowOf(UI.webView).getJavascriptInterface("leptonui");
	}

	/**
	 * Evaluation is posted to the main looper, so without idle the last script would still be the
	 * previous one.
	 */
	String lastScript() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(UI.webView).getLastEvaluatedJavascript();
	}

	@Test
	public void pageLinesReachTheEngine() {
		assertSame(UI.thisJSInterface, page);
		page.exec("setBGColor 0.5 0.25 1", false);
		page.exec("setViewBox 0.25 0.25 0.5 0.5 undefined", false);
		page.exec("setFog true 2 8 0", false);
		page.exec("hotspot h1 door 1 2 3 0.5 false false", false);
		// The two frames let anything the renderer applies during a frame take effect. The near
		// plane asked as -3 is expected to come out as 0.
		page.exec("setCameraNearPlane -3", false);
		Lepton.renderer.onDrawFrame(null);
		Lepton.renderer.onDrawFrame(null);
		assertEquals(0.25f, LeptonRenderer.BGCOLOR_GREEN, 0);
		assertTrue(ViewBox.hasBeenChanged());
		assertTrue(Fog.FOG_ENABLED);
		assertEquals(1, LeptonHotspot.hotspotCount);
		assertEquals("door", Lepton.hotspots.get(0).objectID);
		assertEquals(0f, LeptonRenderer.CAMERA_NEAR_PLANE, 0);
	}

	@Test
	public void unknownOrBrokenLineIsReportedAndChangesNothing() {
		// Neither line throws to the caller. The unknown name is echoed in a console.error, and
		// the short argument list is reported with its exception, leaving the red channel at 0.
		page.exec("setBGColour 1 1 1", false);
		assertEquals("console.error(\"Unknown command: setBGColour 1 1 1\")", lastScript());
		page.exec("setBGColor 1 1", false);
		assertTrue(lastScript().startsWith("console.error(\"setBGColor 1 1: java.lang.ArrayIndexOutOfBounds"));
		assertEquals(0f, LeptonRenderer.BGCOLOR_RED, 0);
	}

	@Test
	public void queuedLinesRunOnTheNextFrameOrAfterTheInitScript() {
		// With true, the line waits for the next onDrawFrame instead of running at once.
		page.exec("setBGColor 1 0 0", true);
		assertEquals(0f, LeptonRenderer.BGCOLOR_RED, 0);
		Lepton.renderer.onDrawFrame(null);
		assertEquals(1f, LeptonRenderer.BGCOLOR_RED, 0);
		// While an init script runs, queued lines stay queued through frames and run on the first
		// frame after the flag clears.
		LeptonRenderer.INIT_SCRIPT_RUNNING = true;  // as after a model's load
		page.exec("setBGColor 0 0 1", true);
		Lepton.renderer.onDrawFrame(null);
		assertEquals(0f, LeptonRenderer.BGCOLOR_BLUE, 0);
		LeptonRenderer.INIT_SCRIPT_RUNNING = false;
		Lepton.renderer.onDrawFrame(null);
		assertEquals(1f, LeptonRenderer.BGCOLOR_BLUE, 0);
		// USE_COMMAND_QUEUE queues even lines sent with false.
		UI.USE_COMMAND_QUEUE = true;
		page.exec("setBGColor 0 1 0", false);
		assertEquals(0f, LeptonRenderer.BGCOLOR_GREEN, 0);
		Lepton.renderer.onDrawFrame(null);
		assertEquals(1f, LeptonRenderer.BGCOLOR_GREEN, 0);
	}

	@Test
	public void propertiesFallBackToTheCallersDefault() {
		// VR_HOTSPOT_VISIBLE is true until a property says otherwise. getFloatProp returns the
		// caller's default, here 0.3, when the property is unset.
		LeptonHotspot.getHotspotsProperties();
		assertTrue(LeptonHotspot.VR_HOTSPOT_VISIBLE);
		assertEquals(0.3f, UI.getFloatProp("vr-hotspot-alpha-max", 0.3f), 0);
		page.exec("setproperty vr-hotspots-visible false", false);
		page.exec("setproperty vr-hotspot-alpha-max 0.5", false);
		LeptonHotspot.getHotspotsProperties();
		assertFalse(LeptonHotspot.VR_HOTSPOT_VISIBLE);
		assertEquals(0.5f, UI.getFloatProp("vr-hotspot-alpha-max", 0.3f), 0);
	}

	@Test
	public void scriptsSetVariablesThatPreconditionsTest() throws Exception {
		Lepton.MODEL = new LeptonModel();
		LeptonView.CAMERA = new LeptonView();
		LeptonScript.resetScripts();
		LeptonScript.TRACE_PRECONDITIONS = true;
		// The JSON goes URL-encoded because a line's arguments are split on spaces. "close"
		// assigns door = closed, and "open" requires door == closed.
		page.exec("addScriptFromUI " + URLEncoder.encode("{\"id\":\"close\",\"assign\":[{\"variable\":\"door\",\"value\":\"closed\"}]}", "UTF-8"), false);
		page.exec("addScriptFromUI " + URLEncoder.encode("{\"id\":\"open\",\"pre\":[{\"variable\":\"door\",\"value\":\"closed\"}]}", "UTF-8"), false);
		// Playing "open" returns false while door is unset.
		assertFalse(LeptonScript.playScript("open", false, false));
		page.exec("playScript close false false", false);
		// Each performScript call sees 0.01 s more than LAST_TIME, and two such frames are what
		// the test lets "close" take to finish its assignment.
		for (int frame = 1; frame <= 2; frame++) {
			Lepton.CURRENT_TIME = Lepton.LAST_TIME + 0.01;
			LeptonScript.performScript();
		}
		assertEquals("closed", UI.GLOBAL_VAR.get("door"));
		// With TRACE_PRECONDITIONS set, the page is told which scripts now pass their
		// preconditions. The test accepts the two names in either order.
		assertTrue(lastScript().matches("lepton.fireEvent\\('passPreconditions\\((open,close|close,open)\\)'\\)"));
		UI.postGlobalVar();
		assertEquals("lepton.fireEvent('globalVarChanged(door,closed)')", lastScript());
		// A second postGlobalVar without a new change posts nothing, so the marker "x" stays the
		// last script.
		UI.execute("x");
		UI.postGlobalVar();
		assertEquals("x", lastScript());
		assertTrue(LeptonScript.playScript("open", false, false));
		LeptonScript.TRACE_PRECONDITIONS = false;
	}

	@Test
	public void scriptWithOtherKeysOrAVariableWithoutValueIsAdded() throws Exception {
		Lepton.MODEL = new LeptonModel();
		// The extra key "note" does not stop the script from being added, and a variable without a
		// value is stored as the empty string.
		page.exec("addScriptFromUI " + URLEncoder.encode("{\"id\":\"clear\",\"note\":\"resets\",\"assign\":[{\"variable\":\"door\"}]}", "UTF-8"), false);
		assertEquals("", Lepton.MODEL.scripts.get("clear").assign.get("door"));
	}

	@Test
	public void engineEventsReachThePage() {
		UI.sceneStable = true;
		// Changing the view box while the scene was stable posts sceneStable(false).
		page.exec("setViewBox 0 0 1 1 undefined", false);
		assertEquals("lepton.fireEvent('sceneStable(false)')", lastScript());
		// Setting the same state again posts no event, so the marker stays last.
		UI.execute("x");
		UI.setSceneStable(false);
		assertEquals("x", lastScript());
		Lepton.views.layout(0, 0, 640, 480);
		assertEquals("lepton.fireEvent('resize(640,480)')", lastScript());
		// Only h2 is marked visible, so the event lists h2 alone, followed by its screen x and y.
		page.exec("hotspot h1 door 0 0 0 1 false false", false);
		page.exec("hotspot h2 door 0 0 0 1 false false", false);
		LeptonHotspot h2 = Lepton.hotspots.get(1);
		h2.visible = true;
		h2.screenX = 10;
		h2.screenY = 20;
		UI.reportVisibleHotspots();
		assertEquals("lepton.fireEvent('visibleHotspots(h2,10,20)')", lastScript());
	}

	@Test
	public void pageSpeaksThroughTheTtsObject() throws Exception {
		LeptonTTS.shutdown();
		// The page must finish loading, with UI.loading false, before the text-to-speech engine's
		// success sets up leptontts on it.
		shadowOf(UI.webView).performSuccessfulPageLoadClientCallbacks();
		Lepton.ui.load("index.html");
		lastScript();
		assertFalse(UI.loading);
		ShadowTextToSpeech engine = Shadow.extract(LeptonTTS.tts);
		engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// The injection can arrive late, so the loop polls up to 30 × 100 ms.
		for (int i = 0; i < 30 && !lastScript().contains("leptontts.sayText"); i++) {
			Thread.sleep(100);
		}
		assertTrue(lastScript().contains("leptontts.sayText"));
		UI tts = (UI) shadowOf(UI.webView).getJavascriptInterface("leptontts");
		// onend keeps only a call to the function the page passed: "function done() ..." becomes
		// "done()".
		tts.sayText("Hello", "function done() { lepton.fireEvent('spoken'); }");
		assertEquals("Hello", engine.getLastSpokenText());
		assertEquals("done()", LeptonTTS.onend);
	}

	/**
	 * The fake engine below reads speaking and fills utterances, so the tests can steer isSpeaking
	 * and learn the IDs given to speak.
	 */
	boolean speaking;
	List<String> utterances = new ArrayList<>();

	// the device's engine: it tells when it is speaking and keeps the utterance IDs it is given
	LeptonTTS speechOnDevice() {
		LeptonTTS.shutdown();
		LeptonTTS speech = new LeptonTTS(Lepton.activity);
		// The subclass never synthesises anything. It only records the utterance ID and reports
		// SUCCESS, and ttsOK is set by hand because no init callback arrives.
		LeptonTTS.tts = new TextToSpeech(Lepton.activity, null) {
			@Override public boolean isSpeaking() { return speaking; }
			@Override public int speak(CharSequence text, int mode, Bundle params, String id) { utterances.add(id); return SUCCESS; }
		};
		LeptonTTS.ttsOK = true;
		return speech;
	}

	@Test
	public void speechOnendRunsOnceWhenInterruptedOrReplaced() {
		speechOnDevice();
		LeptonTTS.speak("One", "function one() {}", true);
		// checkForCompletion has to see the speech running before the interruption counts.
		// interrupt then runs one() once, and a later completion check must not run it again.
		speaking = true;
		LeptonTTS.checkForCompletion();
		LeptonTTS.interrupt();
		assertEquals("one()", lastScript());
		speaking = false;
		UI.execute("x");
		LeptonTTS.checkForCompletion();
		assertEquals("x", lastScript());
		LeptonTTS.speak("Two", "function two() {}", true);
		speaking = true;
		LeptonTTS.checkForCompletion();
		// Replacing speech that is running runs the replaced onend, two(). A check made before
		// "Three" starts must run neither two() again nor three().
		LeptonTTS.speak("Three", "function three() {}", true);
		assertEquals("two()", lastScript());
		speaking = false;  // until the new speech starts
		LeptonTTS.checkForCompletion();
		assertEquals("two()", lastScript());
		LeptonTTS.shutdown();
	}

	@Test
	public void queuedUtterancesAreAllPlayed() {
		LeptonTTS speech = speechOnDevice();
		List<byte[]> played = new ArrayList<>();
		// The listener collects each buffer written to an AudioTrack, so played counts the writes.
		ShadowAudioTrack.OnAudioDataWrittenListener track = (t, audio, format) -> played.add(audio);
		ShadowAudioTrack.addAudioDataListener(track);
		try {
			LeptonTTS.speak("One", "function one() {}", true);
			speech.onBeginSynthesis(utterances.get(0), 16000, AudioFormat.ENCODING_PCM_16BIT, 1);
			speech.onAudioAvailable(utterances.get(0), new byte[64]);
			// With false, "Two" is queued behind "One". The test expects audio still arriving for
			// "One", and then the audio of "Two" once its synthesis begins: three writes in all.
			LeptonTTS.speak("Two", "function two() {}", false);
			speech.onAudioAvailable(utterances.get(0), new byte[64]);
			speech.onBeginSynthesis(utterances.get(1), 16000, AudioFormat.ENCODING_PCM_16BIT, 1);
			speech.onAudioAvailable(utterances.get(1), new byte[64]);
			assertEquals(3, played.size());
		} finally {
			ShadowAudioTrack.removeAudioDataListener(track);
			LeptonTTS.shutdown();
		}
	}
}
