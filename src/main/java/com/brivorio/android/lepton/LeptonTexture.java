package com.brivorio.android.lepton;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

/** A PNG or JPEG image of the content (url relative to ContentManagerQS.APP_DIR) as a GL texture; the null url only carries a video. */
public class LeptonTexture {
	public LeptonTexture(String url) {
		this.url = url;
		if (url != null) imageName = url.substring(url.lastIndexOf('/') + 1);
	}

	private String url;

	private byte[] data;

	private int[] texID = new int[1];

	public static double progressiveUpdateStartTime;

	public AlphaBitMap alphaBitmap;

	public int alphaHeight;

	public int alphaWidth;

	public boolean hasAlpha;

	public String imageName;

	public boolean isASTC;

	public VideoTexture videoTexture;

	/** Makes the GL texture; the pixels with alpha below 255 go to alphaBitmap for FakeAlpha. */
	public void decode() {
		Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
		// The file bytes are dropped either way, so decoding again needs load() first.
		data = null;
		if (bitmap == null) {
			Log.e("Lepton", "Texture " + url + " not decoded");
			return;
		}
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = new int[w*h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		AlphaBitMap alpha = new AlphaBitMap(w, h);
		for (int i = 0; i < pixels.length; i++) {
			// >>> 24 gives the ARGB alpha as 0..255. A signed >> would make alpha of 128 and above
			// negative.
			if ((pixels[i] >>> 24) < 255) {
				// Column and row of pixel i. Example: with w 4, i 9 is (1, 2).
				alpha.setBit(i % w, i / w);
				hasAlpha = true;
			}
		}
		// A fully opaque image leaves alphaBitmap null.
		if (hasAlpha) {
			alphaBitmap = alpha;
			alphaWidth = w;
			alphaHeight = h;
		}
		upload(texID, bitmap);
		// texImage2D has copied the pixels into GL, so the bitmap is not needed after this.
		bitmap.recycle();
	}

	/** The bitmap into the GL texture texID[0], made first when 0, linearly filtered. */
	static void upload(int[] texID, Bitmap bitmap) {
		// An existing texture is reused, so a new bitmap replaces its contents.
		if (texID[0] == 0) GLES20.glGenTextures(1, texID, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texID[0]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
	}

	public int getTexID() {
		return texID[0];
	}

	public void load() {
		data = ContentManagerQS.loadFileBytes(url);
	}

	void release() {
		if (texID[0] != 0) GLES20.glDeleteTextures(1, texID, 0);
		// Back to 0 so the next upload makes a new texture.
		texID[0] = 0;
	}
}
