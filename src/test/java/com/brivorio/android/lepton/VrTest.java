/*
 * Tests the VR overlay: dialogs and menus drawn as images, image files named relative to the
 * loaded page, power-of-two bitmap sizes, the rotation sensor turning the camera, and pausing and
 * resuming media with the activity. The setup starts the activity without a start link, creates an
 * 800x600 surface, and clears the model, the image list and the dialog, because all three are
 * static. frame draws one frame and returns Lepton.VRIMAGE_COUNT, which the tests compare with the
 * number of images they expect on screen.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VrTest {
	private ActivityController<Lepton> activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Lepton.class).setup();
		Lepton.renderer.onSurfaceCreated(null, null);
		Lepton.renderer.onSurfaceChanged(null, 800, 600);
		// Static state from earlier tests would otherwise leak in; no model is loaded here.
		Lepton.MODEL = null;
		LeptonVRImage.images.clear();
		LeptonVRDialog.dialog = null;
	}

	private static int frame() {
		Lepton.renderer.onDrawFrame(null);
		return Lepton.VRIMAGE_COUNT;
	}

	@Test
	public void dialogAndMenuAreRenderedUpdatedAndDismissed() {
		// The first frame uploads the dialog bitmap, so afterwards it has a nonzero texture ID.
		LeptonVRImage dialog = LeptonVRDialog.createVRDialog(0, 0, 0, 0, 1, 0, "Loading", "Arial", 20);
		assertEquals(1, frame());
		assertNotEquals(0, dialog.texID[0]);
		Bitmap shown = dialog.bitmap;

		// On the next frame the new percent and alpha produce a fresh bitmap, and the dialog width
		// follows that bitmap's width.
		UI.thisJSInterface.exec("setPercent 42.37", false);
		UI.thisJSInterface.exec("setVRDialogAlpha 0.5", false);
		assertEquals(1, frame());
		assertNotSame(shown, dialog.bitmap);
		assertEquals(.5f, dialog.alpha, 0);
		assertTrue(dialog.width > 0 && dialog.width == dialog.bitmap.getWidth());

		// The FPS display is a second image; the dialog stays in place and undeleted, so two
		// images are drawn.
		UI.thisJSInterface.exec("showFPS 60", false);
		assertTrue(dialog == LeptonVRDialog.dialog && !dialog.deleted);
		assertEquals("Loading", LeptonVRDialog.getMessage());
		assertEquals(2, frame());

		// The connection menu replaces the dialog with a three-row menu, and the count stays at
		// two with the FPS image.
		Bluetooth.connectionMenu();
		LeptonVRImage menu = LeptonVRDialog.dialog;
		assertEquals(3, menu.sensors.size());
		assertEquals(2, frame());

		// Dismissing marks the menu deleted; after the next frame no images remain at all.
		LeptonVRDialog.dismissVRDialog();
		assertTrue(menu.deleted);
		assertEquals(0, frame());
		assertTrue(LeptonVRImage.images.isEmpty());
	}

	@Test
	public void pageImagesShowTheFilesTheyNameRelativeToThePage() throws Exception {
		File pages = new File(ContentManagerQS.APP_DIR, "pages");
		pages.mkdirs();
		ImageIO.write(new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB), "png", new File(pages, "badge.png"));
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(pages, "logo.png"));
		// Loading the page sets the base folder, so "badge.png" and "pages/logo.png" both resolve
		// under pages, while the missing file is logged as pages/missing.png.
		Lepton.ui.load("pages/index.html");
		UI.thisJSInterface.exec("createVRImage badge hud badge.png badge.png 1.6 0.8 camera 0 0 50", false);
		UI.thisJSInterface.exec("createVRImage logo hud pages/logo.png pages/logo.png 1 1 camera 1 1 50", false);
		UI.thisJSInterface.exec("createVRImage ghost hud missing.png missing.png 1 1 camera 0 0 50", false);
		// The missing image gets no bitmap or texture and is not counted.
		assertEquals(2, frame());
		LeptonVRImage badge = LeptonVRImage.images.get(0), logo = LeptonVRImage.images.get(1), ghost = LeptonVRImage.images.get(2);
		assertEquals(32, badge.bitmap.getWidth());
		assertEquals(.8f, badge.height, 1e-6);
		assertEquals(8, logo.bitmap.getHeight());
		assertTrue(badge.texID[0] != 0 && logo.texID[0] != 0);
		assertTrue(ghost.bitmap == null && ghost.texID[0] == 0);
		assertTrue(ShadowLog.getLogsForTag("Lepton").stream().anyMatch(l -> l.msg.equals("VR image file pages/missing.png not found")));
		UI.thisJSInterface.exec("deleteVRImage badge", false);
		assertEquals(1, frame());
	}

	@Test
	public void dialogBitmapsArePowersOfTwo() {
		// text bounds are empty here: the dialog has its 10 pixels of margin, each menu row 30
		Bitmap dialog = LeptonVRDialog.createBitmap(0, 0, 0, 1, 1, 1, "Scanning", "Arial", 20);
		assertEquals(16, dialog.getWidth());
		assertEquals(16, dialog.getHeight());
		// Menu rows of 30 px give 30, 60, 90, 120 and 150, rounded up to the next power of two:
		// 32, 64, 128, 128 and 256.
		int[] heights = {32, 64, 128, 128, 256};
		for (int n = 1; n <= heights.length; n++) {
			String[] items = new String[n];
			Arrays.fill(items, "Item");
			Bitmap menu = LeptonVRDialog.createBitmapMenu(0, 0, 0, 1, 1, 1, items, "Arial", 32);
			assertEquals(32, menu.getWidth());
			assertEquals(heights[n - 1], menu.getHeight());
		}
	}

	@Test
	public void rotationSensorTurnsTheCameraAfterInitialize() {
		SensorManager sensors = (SensorManager) Lepton.activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
		shadowOf(sensors).addSensor(rotation);
		// A minimal model, scene, VBO array and camera so that frames can run without a loaded
		// file.
		Lepton.MODEL = new LeptonModel();
		Lepton.SCENE = new LeptonObject("scene");
		LeptonObject.vboID = new int[1];
		LeptonView.CAMERA = new LeptonView();
		Lepton.DAYDREAM_DEVICE = true;  // a device whose rotation sensor serves VR
		try {
			UI.thisJSInterface.exec("initialize", false);
			// A second initialize must not register the sensor listener again.
			UI.thisJSInterface.exec("initialize", false);
			assertEquals(1, shadowOf(sensors).getListeners().size());
			frame();
			float[] before = Lepton.MODELVIEW_MATRIX_ORIG.clone();
			// The quaternion (0, .7071, 0, .7071) is a 90° turn about y.
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, new float[] {0, .7071f, 0, .7071f}).build());
			frame();
			assertFalse(Arrays.equals(before, Lepton.MODELVIEW_MATRIX_ORIG));
		} finally {
			Lepton.DAYDREAM_DEVICE = false;
			LeptonObject.vboID = null;
			// Restores the static flags this test changes so later tests start from false.
			LeptonRenderer.VR_EMULATION = LeptonRenderer.VR_EMULATION_ORI = false;
		}
	}

	@Test
	public void pausingTheActivityPausesAudioAndVideoResumingResumesThem() throws Exception {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("video.mp4"), new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("audio.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
		MediaPlayer[] video = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((player, shadow) -> video[0] = player);
		// The create listener captures this texture's player so the test can check its state
		// later.
		new VideoTexture("screen", "video.mp4", true);
		ShadowMediaPlayer.setCreateListener(null);
		// a video that fails to open is left out
		ShadowMediaPlayer.addException(DataSource.toDataSource("broken.mp4"), new IOException("unreadable"));
		new VideoTexture("wall", "broken.mp4", true);
		MediaPlayer audio = new MediaPlayer();
		audio.setDataSource("audio.mp3");
		audio.prepare();
		audio.start();
		// Registered in AudioPlayers so that pausing the activity reaches it.
		AudioPlayers.players.add(audio);
		try {
			activity.pause();
			assertFalse(audio.isPlaying() || video[0].isPlaying());
			frame();  // the players' timer keeps what pausing stopped
			activity.resume();
			assertTrue(audio.isPlaying() && video[0].isPlaying());
		} finally {
			// Releases the players so that none keeps playing into other tests.
			VideoTexture.releaseAll();
			AudioPlayers.players.clear();
		}
	}
}
