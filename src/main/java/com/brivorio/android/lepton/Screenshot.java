package com.brivorio.android.lepton;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

/** Saves the drawn frame as an image in the app's storage. */
public class Screenshot {
	private static final String TAG = "Lepton";
	public static final String FILE_NAME = "screenshot.png";

	// n: the steps left of LeptonRenderer's countdown; the last step (0) reads the frame drawn.
	public static void capture(int n) {
		// Earlier steps return at once, and only step 0 reads pixels.
		if (n > 0) return;
		LeptonHotspot.readPixelBuffer();
		int w = LeptonRenderer.framebufferWidth, h = LeptonRenderer.framebufferHeight;
		int[] rgba = LeptonRenderer.PIXEL_BUFFER, argb = new int[w*h];
		// GL rows run bottom-up with the bytes R G B A; a bitmap's run top-down as ARGB.
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int c = rgba[(h - 1 - y)*w + x];
				// Keeps A and G and swaps the other two bytes: 0x80112233 becomes 0x80332211. The
				// masks drop the sign bits that >> brings in.
				argb[y*w + x] = (c & 0xFF00FF00) | ((c << 16) & 0xFF0000) | ((c >> 16) & 0xFF);
			}
		}
		File file = new File(ContentManagerQS.APP_DIR, FILE_NAME);
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			Log.w(TAG, "Screenshot saved to " + file);
		} catch (Exception e) {
			Log.e(TAG, "Screenshot not saved: " + e);
		}
		// Played whether or not the file was saved.
		Lepton.shootSound();
	}
}
