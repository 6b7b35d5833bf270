package com.brivorio.android.lepton;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.FloatBuffer;
import java.util.Hashtable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Images placed in the 3D view, facing the camera (VR dialogs, menus, the FPS display). They are
 * created and changed from any thread; their textures are made and drawn on the GL thread.
 */
public class LeptonVRImage {
	private static String TAG = "Lepton";

	/** The heading (degrees) at which the current dialog stands; followTheta images keep it at the viewer's. */
	public static float currentDialogTheta;

	public static boolean RENDER_CUBEMAP;

	static CopyOnWriteArrayList<LeptonVRImage> images = new CopyOnWriteArrayList<LeptonVRImage>();

	/**
	 * -1 until bindQuad makes the buffer.
	 */
	private static int[] vboID = { -1 };

	// Unit quad centred on the origin: 18 position floats, then 12 uv floats (ImageBG's layout)
	private static float[] quad = {
		-.5f, -.5f, 0,  .5f, -.5f, 0,  .5f, .5f, 0,  -.5f, -.5f, 0,  .5f, .5f, 0,  -.5f, .5f, 0,
		0, 1,  1, 1,  1, 0,  0, 1,  1, 0,  0, 0 };

	private static float[] mv = new float[16], mvp = new float[16], proj = new float[16], uv = new float[16];

	public boolean active = true;

	public float alpha = 1;

	public boolean deleted;

	public boolean depthMask;

	public boolean followTheta;

	public Hashtable<String,LeptonVRImage.Sensor> sensors;

	public boolean VRDialog;

	String name, type;
	float width, height, x, y, distance;
	// units per bitmap pixel, fixed by the first bitmap so later bitmaps keep the text size
	private float scale;
	Bitmap bitmap;
	private volatile Bitmap newBitmap;
	int[] texID = { 0 };

	// Binds a quad's buffer, made once: positions (x, y, z) to attribute 0, uvs from float uvStart on to 1.
	static void bindQuad(int[] vbo, float[] quad, int uvStart) {
		if (vbo[0] == -1) {
			GLES20.glGenBuffers(1, vbo, 0);
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo[0]);
			// 30 floats, 120 bytes.
			GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, quad.length*4, FloatBuffer.wrap(quad), GLES20.GL_STATIC_DRAW);
		}
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo[0]);
		// Stride 12 bytes is 3 floats per position.
		GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 12, 0);
		GLES20.glEnableVertexAttribArray(0);
		// Stride 8 bytes is 2 floats per uv. Here uvStart 18 puts the first uv at byte 72.
		GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 8, uvStart*4);
		GLES20.glEnableVertexAttribArray(1);
		// The quad feeds only attributes 0 and 1.
		GLES20.glDisableVertexAttribArray(2);
	}

	private static float value(String s, float def) {
		// null and "undefined" give def. Any other non-number throws NumberFormatException.
		return s == null || s.equals("undefined") ? def : Float.parseFloat(s);
	}

	private static LeptonVRImage find(String name) {
		for (LeptonVRImage image : images) {
			// Deleted images are skipped, so a replaced image is not found even before
			// renderImages removes it.
			if (!image.deleted && image.name.equals(name)) return image;
		}
		return null;
	}

	/** pars as LeptonVRDialog.imagePars: 0 name (the uri when undefined), 1 type, 2 uri (an image file), 4/5 size, 7/8 x/y, 9 distance, 16 depthMask. */
	public static LeptonVRImage createVRImage(String[] pars) {
		LeptonVRImage image = new LeptonVRImage();
		image.name = pars[0].equals("undefined") ? pars[2] : pars[0];
		image.type = pars[1];
		image.width = value(pars[4], 0);
		image.height = value(pars[5], 0);
		image.x = value(pars[7], 0);
		image.y = value(pars[8], 0);
		image.distance = value(pars[9], 0);
		image.depthMask = pars.length > 16 && pars[16].equals("true");
		// a file of the content, relative to the page's folder, is the image; "$$$" names an image the code draws
		if (!pars[2].startsWith("$$$")) {
			String folder = UI.webView.getFolder();
			// Example: folder "menu" turns "a.png" into "menu/a.png" and leaves "menu/a.png" as it
			// is.
			String file = folder.equals("") || pars[2].startsWith(folder + "/") ? pars[2] : folder + "/" + pars[2];
			byte[] data = ContentManagerQS.loadFileBytes(file);
			Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
			// On failure the image is still listed but has no texture, so render draws nothing for
			// it.
			if (bitmap != null) image.setVRImageBitmap(bitmap);
			else Log.e(TAG, "VR image file " + file + (data == null ? " not found" : " not decoded"));
		}
		// an image of the same name is replaced
		LeptonVRImage old = find(image.name);
		if (old != null) old.deleted = true;
		images.add(image);
		Log.d(TAG, "createVRImage " + image.name + " " + image.type + " " + image.width + "x" + image.height + " at " + image.distance);
		return image;
	}

	public static void deleteAllVRImages() {
		for (LeptonVRImage image : images) image.deleted = true;
	}

	/** pars: 1 name */
	public static void deleteVRImage(String[] pars) {
		LeptonVRImage image = find(pars[1]);
		if (image != null) image.deleted = true;
	}

	/** pars: 1 name, 2/3 x/y, 4 distance ("undefined" keeps the value) */
	public static void setVRImagePosition(String[] pars) {
		LeptonVRImage image = find(pars[1]);
		if (image == null) return;
		image.x = value(pars[2], image.x);
		image.y = value(pars[3], image.y);
		image.distance = value(pars[4], image.distance);
	}

	public void setVRImageBitmap(Bitmap bitmap) {
		// Example: width 2 and a 400 pixel bitmap give scale 0.005, so a 200 pixel height becomes
		// 1. A later 600 pixel bitmap then gets width 3. Width 0 means 1 unit per pixel.
		if (scale == 0) scale = width > 0 ? width/bitmap.getWidth() : 1;
		width = bitmap.getWidth()*scale;
		height = bitmap.getHeight()*scale;
		// Handed to the GL thread, which uploads it in render.
		newBitmap = bitmap;
	}

	/** The scene's clipping planes take in the images' distances. */
	public static void adjustClippingPlanes() {
		for (LeptonVRImage image : images) {
			if (image.deleted || !image.active) continue;
			// Images stand at -distance in view space.
			float z = -image.distance;
			if (z > Lepton.GLOBAL_MAX_Z) Lepton.GLOBAL_MAX_Z = z;
			if (z < Lepton.GLOBAL_MIN_Z) Lepton.GLOBAL_MIN_Z = z;
		}
	}

	/**
	 * Draws the active images; images with depthMask after the opaque pass (true), the others on
	 * top after the alpha pass (false); without a model the one call draws all. Deleted images
	 * give back their textures here.
	 */
	public static void renderImages(boolean afterOpaque) {
		if (images.isEmpty()) return;
		float heading = LeptonRenderer.VR_EMULATION_ORI ? LeptonVREmulation.angles[0] - LeptonVREmulation.ORIG_THETA : 0;
		boolean drawn = false;
		for (LeptonVRImage image : images) {
			if (image.deleted) {
				if (image.texID[0] != 0) GLES20.glDeleteTextures(1, image.texID, 0);
				// A CopyOnWriteArrayList iterator walks a snapshot, so removing during the loop is
				// allowed.
				images.remove(image);
			} else if (image.active && image.alpha > 0 && (Lepton.MODEL == null || image.depthMask == afterOpaque)) {
				image.render(heading);
				drawn = true;
			}
		}
		// GL state is restored only when something changed it.
		if (!drawn) return;
		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		GLES20.glDepthMask(true);
		Shaders.useProgram(0);
		if (Lepton.MODEL != null) LeptonRenderer.setGlobalBufferObject(0, true);
	}

	private void render(float heading) {
		// The volatile field is read once, so the upload and the stored bitmap are the same
		// object.
		Bitmap b = newBitmap;
		if (b != null) {
			newBitmap = null;
			LeptonTexture.upload(texID, b);
			bitmap = b;
		}
		if (texID[0] == 0) return;
		// With the angle difference 0, the image stays straight ahead of the viewer.
		if (followTheta) currentDialogTheta = heading;
		Shaders.useProgram(Shaders.IMAGEBG_SHADER);
		bindQuad(vboID, quad, 18);

		// turned about the viewer by the heading difference, placed at x, y and distance, facing the viewer
		double a = Math.toRadians(currentDialogTheta - heading);
		float c = (float)Math.cos(a), s = (float)Math.sin(a);
		MatrUtil.loadIdentity(mv);
		// A turn by a about the y axis.
		mv[0] = c; mv[2] = -s; mv[8] = s; mv[10] = c;
		MatrUtil.translateApply(mv, x, y, -distance);
		// The unit quad becomes width by height, centred on x, y.
		MatrUtil.scaleApply(mv, width, height, 1);
		if (Lepton.MODEL != null) {
			MatrUtil.multiply(mvp, Lepton.PROJECTION_MATRIX, mv);
		} else {
			// no scene projection without a model: a 60 degree view from 1 to 10000 units
			MatrUtil.loadPerspective(proj, 60, LeptonRenderer.framebufferWidth/(float)LeptonRenderer.framebufferHeight, 1, 10000);
			MatrUtil.multiply(mvp, proj, mv);
		}
		MatrUtil.loadIdentity(uv);
		Uniforms.setUniformMatrix4x4(0, mvp);
		Uniforms.setUniformMatrix4x4(1, uv);
		// Unit 11 must match the sampler value set just below.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE11);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texID[0]);
		Uniforms.setUniform1i(2, 11);
		Uniforms.setUniform1i(3, 0);  // not a video texture
		Uniforms.setUniform1f(4, alpha);

		// depthMask images are hidden by the scene and hide it. The others ignore depth and draw
		// over everything.
		if (depthMask) GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		else GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glDepthMask(depthMask);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);  // the shader premultiplies alpha
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
		Lepton.VRIMAGE_COUNT++;
	}

	/** A selectable part of an image: id over the rectangle x0,y0 - x1,y1 in 0..1 of the image. */
	public static class Sensor {
		final LeptonVRImage image;
		final String id;
		final float x0, y0, x1, y1;

		public Sensor(LeptonVRImage image, String id, float x0, float y0, float x1, float y1) {
			this.image = image;
			this.id = id;
			this.x0 = x0;
			this.y0 = y0;
			this.x1 = x1;
			this.y1 = y1;
		}
	}
}
