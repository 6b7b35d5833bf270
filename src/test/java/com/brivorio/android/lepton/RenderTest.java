package com.brivorio.android.lepton;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.opengl.Matrix;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RenderTest {
	private LeptonObject table, lid, leaf;

	/**
	 * These statics outlive a test, so they are cleared before each one to keep counts and screen
	 * positions comparable.
	 */
	@Before
	public void setUp() throws Exception {
		SampleModel.open();
		Lepton.hotspots.clear();
		LeptonHotspot.hotspotCount = 0;
		LeptonRenderer.FADE_ALL_ALPHA = 1;
		LeptonRenderer.trackedHotspotsList = null;
		ViewBox.VIEWBOX = null;
		LeptonRenderer.load3DModel("model/scene.xml");
		frames(1);
		// Lets the init script finish, for at most about 2 s.
		for (int i = 0; i < 100 && LeptonScript.isRunning(); i++) {
			Thread.sleep(20);
			frames(1);
		}
		table = Lepton.MODEL.objects.get("table");
		lid = Lepton.MODEL.objects.get("lid");
		leaf = Lepton.MODEL.objects.get("leaf");
	}

	private static void frames(int n) {
		for (int i = 0; i < n; i++) Lepton.renderer.onDrawFrame(null);
	}

	private static void exec(String command) {
		UI.thisJSInterface.exec(command, false);
	}

	private static float[] uniform(int program, int slot) {
		return Uniforms.uniform[program].value[slot];
	}

	private static float[] times(float[] a, float[] b) {
		float[] r = new float[16];
		Matrix.multiplyMM(r, 0, a, 0, b, 0);
		return r;
	}

	@Test
	public void aFrameComputesTransformsBoundsAndBatches() {
		frames(1);
		// lid sits 0.5 above the table at the origin; leaf at x 1, scaled by 0.5
		float[] lidModel = new float[16], leafModel = new float[16];
		Matrix.setIdentityM(lidModel, 0);
		Matrix.translateM(lidModel, 0, 0, 0.5f, 0);
		Matrix.setIdentityM(leafModel, 0);
		Matrix.translateM(leafModel, 0, 1, 0, 0);
		Matrix.scaleM(leafModel, 0, 0.5f, 0.5f, 0.5f);
		assertArrayEquals(times(Lepton.MODELVIEW_MATRIX_ORIG, lidModel), lid.worldTransform, 1e-5f);
		assertArrayEquals(times(Lepton.MODELVIEW_MATRIX_ORIG, leafModel), leaf.worldTransform, 1e-5f);
		assertArrayEquals(times(Lepton.PROJECTION_MATRIX, leaf.worldTransform), leaf.projectionModelViewMatrix, 1e-5f);

		// world bounds: table -0.5..0.5 (y 0..0.5), leaf x 1..1.5, y 0.5..1
		assertArrayEquals(new float[] {-0.5f, 1.5f, 0, 1, -0.5f, 0.5f}, new float[] {Lepton.FLOOR_MIN_X, Lepton.FLOOR_MAX_X,
				Lepton.FLOOR_MIN_Y, Lepton.FLOOR_MAX_Y, Lepton.FLOOR_MIN_Z, Lepton.FLOOR_MAX_Z}, 1e-6f);
		assertEquals(0, LeptonRenderer.GLOBAL_MIN_Y, 1e-6);
		assertEquals(1, LeptonRenderer.GLOBAL_MAX_Y, 1e-6);

		// translucent: lid's 2 leaf faces and the leaf's 1 real-alpha face, farthest first;
		// opaque: 12 + 2 + 1 faces, after the shadow pass's 18
		assertEquals(2, LeptonAlphaSort.sorted.size());
		LeptonRenderer.AlphaBatch a = LeptonAlphaSort.sorted.get(0), b = LeptonAlphaSort.sorted.get(1);
		assertSame(lid, a.object);
		// Table's 12 faces take vertices 0..35 and lid's 2 paint faces 36..41, so lid's
		// translucent faces start at 42 and span 2 × 3 = 6; the leaf's follow at 48 = 42 + 6, one
		// face of 3.
		assertEquals(42, a.offset);
		assertEquals(6, a.length);
		assertSame(leaf, b.object);
		assertEquals(48, b.offset);
		assertEquals(3, b.length);
		// 33 = 18 shadow-pass triangles + 15 opaque; the 3 translucent ones are lid's 2 and the
		// leaf's 1.
		assertEquals(33, Lepton.TRI_COUNT);
		assertEquals(3, Lepton.ALPHA_TRI_COUNT);
	}

	@Test
	public void aTrackedCameraGoesToTheServerOnlyWhenItMoves() {
		exec("trackVRCamera true");
		frames(1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(shadowOf(UI.webView).getLastEvaluatedJavascript().startsWith(
				"lepton.sendToServer('lepton.setClientModelView(" + Lepton.MODELVIEW_MATRIX[0] + "," + Lepton.MODELVIEW_MATRIX[1] + ","));
		// The camera did not move on the next frame, so nothing is sent and "x" stays the last
		// evaluated script.
		UI.execute("x");
		frames(1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		exec("trackVRCamera false");
		assertEquals("x", shadowOf(UI.webView).getLastEvaluatedJavascript());
	}

	@Test
	public void hotspotDetectionReportsTheVisibleHotspotsAndAScreenshotIsSaved() throws Exception {
		// Forty frames let the scene settle before hotspots are read.
		frames(40);
		exec("hotspot h1 lid 0 0 0 0.1 true false");
		exec("hotspot h2 table 0.5 0.5 0 0.1 false false");
		frames(1);
		// the scene is stable: h1 (always visible) on lid's origin, in the middle of the view; h2 would
		// be seen through picking pixels, which the stand-in does not draw
		assertEquals("lepton.fireEvent('visibleHotspots(h1,400,300)')", shadowOf(UI.webView).getLastEvaluatedJavascript());
		// tracked hotspots: each frame's screen positions, table's before its child lid's
		exec("trackHotspot h1,h2");
		frames(1);
		assertEquals("lepton.fireEvent('trackHotspots(h2,490,300,h1,400,300)')", shadowOf(UI.webView).getLastEvaluatedJavascript());

		exec("captureScreenshot 2");
		frames(1);
		File shot = new File(ContentManagerQS.APP_DIR, Screenshot.FILE_NAME);
		assertEquals(800, BitmapFactory.decodeFile(shot.getPath()).getWidth());
	}

	@Test
	public void projectionFitsTheSceneDepthAndTheViewBox() {
		frames(1);
		float[] p = Lepton.PROJECTION_MATRIX;
		// near and far planes: the scene's view-space depth range widened by 5%
		assertEquals(-0.95f*Lepton.GLOBAL_MAX_Z, p[14]/(p[10] - 1), 1e-4);
		assertEquals(-1.05f*Lepton.GLOBAL_MIN_Z, p[14]/(p[10] + 1), 1e-4);
		float f = (float)(1/Math.tan(Math.toRadians(45/2.0)));
		// 800x600: the width is fitted, y stretched by the ratio
		assertEquals(f*0.75f, p[0], 1e-5);
		assertEquals(f, p[5], 1e-5);

		exec("setViewBox 0.25 0.25 0.5 0.5 undefined");
		frames(1);
		// With the 0.5 × 0.5 box both scales are halved: 0.375f and 0.5f.
		assertEquals(f*0.375f, p[0], 1e-5);
		assertEquals(f*0.5f, p[5], 1e-5);

		// a decaying change of the zoom alone, about the same centre, does not jump to its end
		ViewBox.INTERPOLATE_VIEWBOX = true;
		// The interpolation flag is static, so it is reset in finally.
		try {
			exec("setViewBox 0 0 1 1 1");
			frames(1);
			// After one frame the value lies strictly between the start and the end.
			assertTrue(p[0] > f*0.375f && p[0] < 0.99f*f*0.75f);
		} finally {
			ViewBox.INTERPOLATE_VIEWBOX = false;
		}
	}

	@Test
	public void replacedVideosAreReleasedAndTheBackgroundWindowCanBeTurnedOff() throws Exception {
		for (String clip : new String[] {"model/a.mp4", "model/b.mp4"}) {
			new File(ContentManagerQS.APP_DIR, clip).createNewFile();
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ContentManagerQS.APP_DIR + File.separator + clip), new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		try {
			// a material's video replaced by another; a background video replaced at once by an image
			exec("playVideoTexture leaf model/a.mp4 true");
			exec("playVideoTexture leaf model/b.mp4 true");
			exec("setImageBG model/a.mp4 0");
			exec("setImageBG model/leaf.png 0");
			// Three players: a and b for the material and a for the background; the image needs
			// none. The two replaced ones must be released.
			assertEquals(3, players.size());
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
			assertTrue(players.get(1).isPlaying());
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(2)).getState());
		} finally {
			ShadowMediaPlayer.setCreateListener(null);
			// Releases every video so no player outlives the test.
			VideoTexture.releaseAll();
		}

		// the image's UV window, then none: the whole image again
		exec("setImageBGUV 0.25 0.25 0.5 0.5 undefined");
		frames(1);
		assertEquals(0.5f, uniform(12, 1)[0], 1e-6);
		exec("setImageBGUV undefined undefined undefined undefined undefined");
		frames(1);
		float[] identity = new float[16];
		Matrix.setIdentityM(identity, 0);
		assertArrayEquals(identity, uniform(12, 1), 0);
	}

	@Test
	public void translucentOrderCullingAndFading() {
		exec("setPosition leaf 0 0 -3");
		frames(1);
		assertSame(leaf, LeptonAlphaSort.sorted.get(0).object);
		assertSame(lid, LeptonAlphaSort.sorted.get(1).object);

		exec("setPosition leaf 100 0 0");
		frames(1);
		// With the leaf at x 100 and out of view, only lid's batch is left; 32 = 18 shadow + 12
		// table + 2 lid paint.
		assertEquals(1, LeptonAlphaSort.sorted.size());
		assertEquals(18 + 14, Lepton.TRI_COUNT);

		// The fade is given a start 1.5 s in the past, so it is already part way through when this
		// frame is drawn.
		LeptonRenderer.setSceneAlpha(Lepton.getTime() - 1.5, 1, 1, false);
		frames(1);
		// table and lid's paint drawn twice (depth, then colour), lid's leaf faces once
		assertEquals(2*2 + 1, Lepton.ALPHA_BATCH_COUNT);
		assertEquals(0.5f, uniform(0, 2)[3], 1e-3);
	}

	@Test
	public void pickingColourEncodesTheIndex() {
		Shaders.useProgram(0);
		for (int i = 1; i < 512; i++) {
			LeptonObject.setObjectColor(i);
			int rgba = 0;
			// Packs the four channels into an int with red in the lowest byte; rounding × 255
			// recovers each byte.
			for (int c = 0; c < 4; c++) rgba |= Math.round(uniform(0, 2)[c]*255) << (8*c);
			assertEquals(i, LeptonHotspot.numberFromColor(rgba, false));
			// With true the decoded number is 3 lower.
			assertEquals(i - 3, LeptonHotspot.numberFromColor(rgba, true));
		}
	}

	@Test
	public void fogAndReflectionParameters() throws Exception {
		exec("setFog true 0.2 0.8 0");
		LeptonView v = new LeptonView();
		v.copy(LeptonView.CAMERA);
		// phi 0 puts the camera level with its target.
		v.phi = 0;
		LeptonView.CAMERA.setCurrent(v, true);
		frames(1);
		assertArrayEquals(new float[] {0.2f, 0.8f, LeptonRenderer.FOG_ZNEAR, LeptonRenderer.FOG_ZFAR},
				new float[] {uniform(0, 21)[0], uniform(0, 22)[0], uniform(0, 23)[0], uniform(0, 24)[0]}, 1e-6f);
		assertEquals(0.2f, uniform(8, 21)[0], 1e-6);
		// an animated change ends at the fog it was asked for
		exec("setFog true 0.4 0.6 0.05");
		frames(1);
		// Waits past the 0.05 animation time so the next frame shows its end values.
		Thread.sleep(80);
		frames(1);
		assertArrayEquals(new float[] {0.4f, 0.6f}, new float[] {uniform(0, 21)[0], uniform(0, 22)[0]}, 1e-6f);

		// seen from level with the target, the floor reflects: every mesh mirrored in y = 0
		assertTrue(Lepton.REFLECTION_VISIBLE);
		assertEquals(18, Lepton.REFL_TRI_COUNT);
		assertEquals(0, uniform(8, 15)[0], 0);
		assertEquals(1, uniform(8, 16)[0], 0);
		float f0 = (float)Math.sqrt(0.5);
		assertArrayEquals(new float[] {-f0/0.3f, f0, f0, 0}, uniform(8, 17), 1e-5f);
		float[] mirror = new float[16];
		Matrix.setIdentityM(mirror, 0);
		Matrix.scaleM(mirror, 0, 1, -1, 1);
		float[] leafModel = times(Lepton.MODELVIEW_MATRIX_ORIG, mirror);
		Matrix.translateM(leafModel, 0, 1, 0, 0);
		Matrix.scaleM(leafModel, 0, 0.5f, 0.5f, 0.5f);
		assertArrayEquals(times(Lepton.PROJECTION_MATRIX, leafModel), uniform(8, 0), 1e-5f);
	}
}
