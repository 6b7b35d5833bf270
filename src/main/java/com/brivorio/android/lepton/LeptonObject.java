package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.FloatBuffer;
import java.util.*;

import org.xml.sax.Attributes;

/**
 * A node of the model tree. A mesh is the slice of the shared buffer vboID that starts at
 * vertexIndex and holds faces*3 vertices.
 */
public class LeptonObject {
	/**
	 * One buffer for the whole model; null while no geometry is loaded.
	 */
	public static int[] vboID;

	// Data of the model file: transform (position, orientation in degrees x y z, scale) relative to parent.
	public LeptonObject parent;
	public Vector<LeptonObject> childList = new Vector<LeptonObject>();
	public float[] position = new float[3];
	public float[] orientation = new float[3];
	public float alpha = 1;

	public LeptonObject(String objID) {
		this.objID = objID;
		scaleX = scaleY = scaleZ = 1;
		effectiveAlpha = 1;
		worldTransform = new float[16];
		projectionModelViewMatrix = new float[16];
	}

	/** An object element of the model file; objIndex is 1 + its place in objectsVector (0: no object). */
	public LeptonObject(Attributes a, LeptonObject parent, int objIndex) {
		// objID is null when the element has none.
		this(LeptonModel.getStringValue(a, "objID", null));
		this.parent = parent;
		this.objIndex = objIndex;
		// Only childList holds it here; children is filled by createChildrenArrays.
		parent.childList.add(this);
		LeptonModel.getFloats(a, "position", position);
		LeptonModel.getFloats(a, "orientation", orientation);
		scaleX = LeptonModel.getFloatValue(a, "scaleX", 1);
		scaleY = LeptonModel.getFloatValue(a, "scaleY", 1);
		scaleZ = LeptonModel.getFloatValue(a, "scaleZ", 1);
		alpha = effectiveAlpha = LeptonModel.getFloatValue(a, "alpha", 1);
		vertexIndex = LeptonModel.getIntValue(a, "vertexIndex", 0);
		faces = LeptonModel.getIntValue(a, "faces", 0);
		// An object with no faces is a transform node only.
		hasMesh = faces > 0;
		du = LeptonModel.getFloatValue(a, "du", 0);
		dv = LeptonModel.getFloatValue(a, "dv", 0);
		isEHL = LeptonModel.getIntValue(a, "isEHL", 0) == 1;
		isDuplicate = LeptonModel.getIntValue(a, "isDuplicate", 0) == 1;
		noFakeAlphas = LeptonModel.getIntValue(a, "noFakeAlphas", 0) == 1;
		// Filled by addGroup, one mat element at a time.
		mat = new int[0];
		matCount = new int[0];
	}

	/** A material group: the next matCount faces use material matIndex. */
	void addGroup(int matIndex, int count) {
		// Both arrays grow by one per call and stay exactly matLen long.
		mat = Arrays.copyOf(mat, matLen + 1);
		matCount = Arrays.copyOf(matCount, matLen + 1);
		mat[matLen] = matIndex;
		matCount[matLen++] = count;
	}

	/** Takes the object's faces from the model's vertex data, sets the bounding box and uploads them to vboID at vertexIndex. */
	void setVertices(float[] geometry) {
		// faces*3 vertices of 8 floats each; e.g. 10 faces at vertexIndex 100 copy 240 floats from
		// geometry[800]. Reading past the end throws and fails the load.
		VERTEX_BUFFER = new float[faces*3*8];
		System.arraycopy(geometry, vertexIndex*8, VERTEX_BUFFER, 0, VERTEX_BUFFER.length);
		float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
		float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
		for (int i = 0; i < VERTEX_BUFFER.length; i += 8) {
			for (int k = 0; k < 3; k++) {
				min[k] = Math.min(min[k], VERTEX_BUFFER[i + k]);
				max[k] = Math.max(max[k], VERTEX_BUFFER[i + k]);
			}
		}
		bb = new float[8][];
		for (int c = 0; c < 8; c++) {
			// Corner c takes the max on an axis when that axis's bit is set (bit 0 x, bit 1 y, bit
			// 2 z), so corner 0 is the min and corner 7 the max.
			bb[c] = new float[] {(c & 1) == 0 ? min[0] : max[0], (c & 2) == 0 ? min[1] : max[1], (c & 4) == 0 ? min[2] : max[2]};
		}
		// Writes into the buffer that LeptonModel.loadGeometry left bound, at byte offset
		// vertexIndex*32.
		GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, vertexIndex*8*4, VERTEX_BUFFER.length*4, FloatBuffer.wrap(VERTEX_BUFFER));
	}

	private static LeptonObject find(String objID, int objectIndex) {
		if (Lepton.MODEL == null) return null;
		// objectIndex here is 0-based, unlike objIndex. An index in range wins over objID;
		// anything else, e.g. -1, looks the object up by name.
		LeptonObject o = (objectIndex >= 0 && objectIndex < Lepton.MODEL.objectsVector.size()) ?
				Lepton.MODEL.objectsVector.get(objectIndex) : Lepton.MODEL.objects.get(objID);
		if (o == null) Log.e("Lepton", "Object " + objID + " not found");
		return o;
	}

	public int[] alphaCount;

	public float[][] bb;

	public LeptonObject[] children;

	public float du;

	public float dv;

	public float effectiveAlpha;

	public int faces;

	public boolean hasMesh;

	public boolean isDuplicate;

	public boolean isEHL;

	public int[] mat;

	public int[] matCount;

	public int matLen;

	public float mirrorScreenBB_X0;

	public float mirrorScreenBB_X1;

	public float mirrorScreenBB_Y0;

	public float mirrorScreenBB_Y1;

	public boolean noFakeAlphas;

	public String objID;

	public int objIndex;

	public float[] projectionModelViewMatrix;

	public float scaleX;

	public float scaleY;

	public float scaleZ;

	public Vector<LeptonHotspot> trackedHotspots;

	public float[] VERTEX_BUFFER;

	public int vertexIndex;

	public float[] worldTransform;

	// Drawing: the object's transform to the world (its parent's times its own), its box for culling
	private final float[] modelTransform = new float[16];
	private BoundingBox box;
	private static float minZ, maxZ;
	private static final float[] tempVec = new float[3], min = new float[3], max = new float[3];
	private static final float[] reflectionView = new float[16], reflectionMatrix = new float[16], temp = new float[16];
	private static final int[] white = new int[1];

	// World bounds of the visible meshes (not EHL), from their model transforms
	private static void bounds() {
		// Infinite starts, so with no visible mesh min stays +infinity and max stays -infinity.
		Arrays.fill(min, Float.POSITIVE_INFINITY);
		Arrays.fill(max, Float.NEGATIVE_INFINITY);
		for (LeptonObject o : Lepton.MODEL.objectsVector) {
			// Uses modelTransform from the last calculateAllTransforms, so that must have run
			// first.
			if (!o.hasMesh || o.isEHL || o.effectiveAlpha <= 0 || o.bb == null) continue;
			for (float[] corner : o.bb) {
				MatrUtil.multiplyByVec3(tempVec, o.modelTransform, corner, 0);
				for (int j = 0; j < 3; j++) {
					min[j] = Math.min(min[j], tempVec[j]);
					max[j] = Math.max(max[j], tempVec[j]);
				}
			}
		}
	}

	// The floor bounds and the Y extent (FLOOR_MIN_X stays +infinity when no mesh is visible)
	public static void getMinMaxXYZ() {
		bounds();
		Lepton.FLOOR_MIN_X = min[0]; Lepton.FLOOR_MAX_X = max[0];
		Lepton.FLOOR_MIN_Y = min[1]; Lepton.FLOOR_MAX_Y = max[1];
		Lepton.FLOOR_MIN_Z = min[2]; Lepton.FLOOR_MAX_Z = max[2];
		LeptonRenderer.GLOBAL_MIN_Y = min[1];
		LeptonRenderer.GLOBAL_MAX_Y = max[1];
	}

	public static void getMinMaxY() {
		bounds();
		LeptonRenderer.GLOBAL_MIN_Y = min[1];
		LeptonRenderer.GLOBAL_MAX_Y = max[1];
	}

	public static void setAlpha(String objID, float alpha, int objectIndex) {
		LeptonObject o = find(objID, objectIndex);
		if (o != null) o.alpha = alpha;
	}

	// The picking colour of index: 3 bits in each of red, green and blue (in alpha with an FBO), as
	// LeptonHotspot.numberFromColor decodes them.
	public static void setObjectColor(int index) {
		// Nine bits give 512 distinct colours; e.g. index 83 gives red 1*32/255, green 2*32/255,
		// blue 3*32/255.
		Uniforms.setUniform4f(2, ((index >> 6) & 7)*32/255f, ((index >> 3) & 7)*32/255f, (index & 7)*32/255f,
				LeptonHotspot.USE_FBO ? index/255f : 1);
	}

	public static void setOrientation(String objID, float x, float y, float z, int objectIndex) {
		LeptonObject o = find(objID, objectIndex);
		if (o != null) { o.orientation[0] = x; o.orientation[1] = y; o.orientation[2] = z; }
	}

	public static void setPosition(String objID, float x, float y, float z, int objectIndex) {
		LeptonObject o = find(objID, objectIndex);
		if (o != null) { o.position[0] = x; o.position[1] = y; o.position[2] = z; }
	}

	public static void setScale(String objID, float x, float y, float z, int objectIndex) {
		LeptonObject o = find(objID, objectIndex);
		if (o != null) { o.scaleX = x; o.scaleY = y; o.scaleZ = z; }
	}

	// Model, world (Lepton.MODELVIEW_MATRIX times model) and projection transforms and the effective
	// alpha, children under parents. On the scene it also sets the view-space Z bounds of the meshes.
	public void calculateAllTransforms(boolean recursive, boolean projection) {
		// The Z bounds reset only at the scene root, so the recursion must start there for them to
		// be complete.
		if (this == Lepton.SCENE) {
			minZ = Float.POSITIVE_INFINITY;
			maxZ = Float.NEGATIVE_INFINITY;
		}
		float[] m = modelTransform;
		MatrUtil.loadTranslate(m, position[0], position[1], position[2]);
		// Rotations are applied to the matrix in z, y, x order, so a vertex is scaled, then
		// rotated about x, y and z, then translated.
		android.opengl.Matrix.rotateM(m, 0, orientation[2], 0, 0, 1);
		android.opengl.Matrix.rotateM(m, 0, orientation[1], 0, 1, 0);
		android.opengl.Matrix.rotateM(m, 0, orientation[0], 1, 0, 0);
		MatrUtil.scaleApply(m, scaleX, scaleY, scaleZ);
		if (parent != null) {
			// Needs the parent's modelTransform from this same pass; the recursion computes
			// parents before their children.
			MatrUtil.multiply(temp, parent.modelTransform, m);
			System.arraycopy(temp, 0, m, 0, 16);
		}
		MatrUtil.multiply(worldTransform, Lepton.MODELVIEW_MATRIX, m);
		if (projection) MatrUtil.multiply(projectionModelViewMatrix, Lepton.PROJECTION_MATRIX, worldTransform);
		// For example, alpha 0.5 under a parent whose effective alpha is 0.5 gives 0.25.
		effectiveAlpha = parent == null ? alpha : alpha*parent.effectiveAlpha;
		if (hasMesh && effectiveAlpha > 0 && bb != null) {
			for (float[] c : bb) {
				// View-space z of the corner, as in LeptonAlphaSort.depth.
				float z = worldTransform[2]*c[0] + worldTransform[6]*c[1] + worldTransform[10]*c[2] + worldTransform[14];
				minZ = Math.min(minZ, z);
				maxZ = Math.max(maxZ, z);
			}
		}
		// Children are skipped while children is still null, before createChildrenArrays.
		if (recursive && children != null) {
			for (LeptonObject c : children) c.calculateAllTransforms(true, projection);
		}
		// With no visible mesh minZ > maxZ, and the previous global bounds are kept.
		if (this == Lepton.SCENE && minZ <= maxZ) {
			Lepton.GLOBAL_MIN_Z = minZ;
			Lepton.GLOBAL_MAX_Z = maxZ;
		}
	}

	/**
	 * A snapshot of childList; children added afterwards are not seen until this runs again.
	 */
	public void createChildrenArrays() {
		children = childList.toArray(new LeptonObject[childList.size()]);
		for (LeptonObject c : children) c.createChildrenArrays();
	}

	// The reflection pass (program 8): the meshes mirrored in the floor plane y = FLOOR_MIN_Y.
	public void render() {
		if (this == Lepton.SCENE) {
			// Mirrors y to 2*FLOOR_MIN_Y - y; e.g. with the floor at 1, y 3 maps to -1.
			MatrUtil.loadTranslate(reflectionView, 0, 2*Lepton.FLOOR_MIN_Y, 0);
			MatrUtil.scaleApply(reflectionView, 1, -1, 1);
			MatrUtil.multiply(temp, Lepton.MODELVIEW_MATRIX, reflectionView);
			MatrUtil.multiply(reflectionView, Lepton.PROJECTION_MATRIX, temp);
		}
		if (hasMesh && effectiveAlpha > 0 && !isEHL) {
			MatrUtil.multiply(reflectionMatrix, reflectionView, modelTransform);
			// Culled against the mirrored matrix, since that is where the mesh is drawn.
			if (!isCulled(reflectionMatrix)) {
				LeptonRenderer.setGlobalBufferObject(0, false);
				Uniforms.setUniformMatrix4x4(0, reflectionMatrix);
				Uniforms.setUniformMatrix4x4(1, modelTransform);
				Uniforms.setUniform1f(12, du);
				Uniforms.setUniform1f(13, dv);
				// Groups are consecutive: each starts matCount[n]*3 vertices after the previous
				// one.
				for (int n = 0, first = vertexIndex; n < matLen; first += matCount[n++]*3) {
					LeptonMaterial m = Lepton.MODEL.materials.get(mat[n]);
					setColor(m, effectiveAlpha*LeptonRenderer.FADE_ALL_ALPHA);
					// untextured materials sample a white texture here
					bindTexture(m.texture != null ? m.texture.getTexID() : whiteTexture());
					GLES20.glDrawArrays(GLES20.GL_TRIANGLES, first, matCount[n]*3);
					Lepton.REFL_TRI_COUNT += matCount[n];
				}
			}
		}
		if (children != null) {
			for (LeptonObject c : children) c.render();
		}
	}

	// One batch handed to LeptonRenderer: translucent (isTransparent) or the depth pass of a fading one.
	public void renderBatch(LeptonRenderer.AlphaBatch batch, boolean isTransparent) {
		LeptonRenderer.setGlobalBufferObject(0, false);
		// Uses the matrices from this frame's renderScene.
		setTransforms();
		setMaterial(batch.mat, batch.effectiveAlpha);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, batch.offset, batch.length);
		if (isTransparent) Lepton.ALPHA_TRI_COUNT += batch.length/3;
	}

	// The scene pass of the bound program: opaque groups are drawn, translucent groups (FakeAlpha's
	// real-alpha faces) and fading objects go to LeptonRenderer's batches. The shadow pass and the
	// picking pass (Lepton.DETECT_HOTSPOTS, in the objects' picking colours) draw every group.
	public void renderScene() {
		MatrUtil.multiply(projectionModelViewMatrix, Lepton.PROJECTION_MATRIX, worldTransform);
		boolean shadow = LeptonRenderer.RENDER_SHADOW, detect = Lepton.DETECT_HOTSPOTS;
		// EHL objects cast no shadow.
		if (hasMesh && effectiveAlpha > 0 && !(shadow && isEHL) && !isCulled(projectionModelViewMatrix)) {
			LeptonRenderer.setGlobalBufferObject(0, false);
			if (shadow) Uniforms.setUniformMatrix4x4(0, projectionModelViewMatrix);
			else setTransforms();
			if (detect) {
				setObjectColor(objIndex);
				Uniforms.setUniform1i(3, 0);
				Uniforms.setUniform1i(17, 0);
			}
			float alpha = effectiveAlpha*LeptonRenderer.FADE_ALL_ALPHA;
			for (int n = 0, first = vertexIndex; n < matLen; first += matCount[n++]*3) {
				LeptonMaterial m = Lepton.MODEL.materials.get(mat[n]);
				// The translucent faces are the group's first alphaCount vertices; the opaque ones
				// follow them.
				int count = matCount[n]*3, alphaCount = alphaFaces(n, m)*3;
				if (shadow || detect) {
					// Drawing only the opaque part lets hotspots behind translucent faces be hit.
					if (detect && LeptonRenderer.ALLOW_HOTSPOTS_BEHIND_TRANSLUCENT) draw(first + alphaCount, count - alphaCount);
					else draw(first, count);
				} else if (isEHL) {
					// EHL groups go whole into the translucent batches.
					LeptonRenderer.addAlphaBatch(this, m, first, count, alpha, true, false, false);
				} else {
					if (alphaCount > 0) LeptonRenderer.addAlphaBatch(this, m, first, alphaCount, alpha, false, false, false);
					// Nothing opaque is left in this group.
					if (count == alphaCount) continue;
					if (alpha < 1) {
						// A fading object's opaque faces are deferred as well, so they are not
						// drawn with the opaque scene.
						LeptonRenderer.addFadingBatch(this, m, first + alphaCount, count - alphaCount, alpha, false, false, false);
					} else {
						setMaterial(m, 1);
						draw(first + alphaCount, count - alphaCount);
					}
				}
			}
		}
		// Only in the normal pass; each entry appends id,x,y, and also z, when TRACKED_HOTSPOT_Z
		// is set.
		if (trackedHotspots != null && LeptonRenderer.trackedHotspotsList != null && !shadow && !detect) {
			for (LeptonHotspot h : trackedHotspots) {
				ScreenCoords s = screenCoords(h.x, h.y, h.z);
				LeptonRenderer.trackedHotspotsList.append(h.hotspotID).append(',').append(s.x).append(',').append(s.y).append(',');
				if (LeptonRenderer.TRACKED_HOTSPOT_Z) LeptonRenderer.trackedHotspotsList.append(s.z).append(',');
			}
		}
		if (children != null) {
			for (LeptonObject c : children) c.renderScene();
		}
	}

	// Faces of group n drawn translucent: FakeAlpha's real-alpha faces, else all when the material has alpha.
	private int alphaFaces(int n, LeptonMaterial m) {
		// A translucent material colour makes the whole group translucent.
		if (m.color[3] < 1) return matCount[n];
		if (m.texture == null || !m.texture.hasAlpha) return 0;
		// With no alphaCount, or a negative entry, all faces count as translucent.
		return alphaCount != null && alphaCount[n] >= 0 ? alphaCount[n] : matCount[n];
	}

	private boolean isCulled(float[] m) {
		if (bb == null) return false;
		// Built once from bb on first use.
		if (box == null) {
			box = new BoundingBox();
			for (int i = 0; i < 8; i++) box.put(i, bb[i][0], bb[i][1], bb[i][2]);
		}
		return box.isCulled(m);
	}

	private static void draw(int first, int count) {
		// An empty range, e.g. a group that is all translucent, draws and counts nothing.
		if (count <= 0) return;
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, first, count);
		Lepton.BATCH_COUNT++;
		Lepton.TRI_COUNT += count/3;
	}

	// The main program's per-object uniforms
	private void setTransforms() {
		Uniforms.setUniformMatrix4x4(0, projectionModelViewMatrix);
		Uniforms.setUniformMatrix4x4(1, worldTransform);
		Uniforms.setUniformMatrix4x4(10, modelTransform);
		Uniforms.setUniform1f(12, du);
		Uniforms.setUniform1f(13, dv);
		// Lighting is off while picking and for an unlit scene.
		Uniforms.setUniform1i(4, Lepton.DETECT_HOTSPOTS || LeptonMaterial.SCENE_UNLIT ? 0 : 1);
		if (Lepton.SELF_SHADOWS) Uniforms.setUniform1i(33, !Lepton.DETECT_HOTSPOTS && FloorShadow.shadowTexID[0] != 0 ? 1 : 0);
	}

	// Colour premultiplied by the material's alpha times alpha
	private static void setColor(LeptonMaterial m, float alpha) {
		// For example, colour (1, 0.5, 0, 0.8) at alpha 0.5 gives a = 0.4 and sends (0.4, 0.2, 0,
		// 0.4).
		float a = m.color[3]*alpha;
		Uniforms.setUniform4f(2, m.color[0]*a, m.color[1]*a, m.color[2]*a, a);
	}

	private static void setMaterial(LeptonMaterial m, float alpha) {
		setColor(m, alpha);
		Uniforms.setUniform1i(17, 0);
		Uniforms.setUniform1i(3, m.texture != null ? 1 : 0);
		if (m.texture == null) return;
		if (m.texture.videoTexture != null) m.texture.videoTexture.setVideoTexture();
		else bindTexture(m.texture.getTexID());
	}

	private static void bindTexture(int id) {
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id);
	}

	private static int whiteTexture() {
		// Made once and then reused: one opaque white texel. The NEAREST filter is needed because
		// the default minification filter wants mipmaps, and without them the texture would be
		// incomplete.
		if (white[0] == 0) {
			GLES20.glGenTextures(1, white, 0);
			bindTexture(white[0]);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 1, 1, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,
					java.nio.ByteBuffer.wrap(new byte[] {-1, -1, -1, -1}));
		}
		return white[0];
	}

	// Window pixels of the object-space point: x from the left, y from the top of the drawn area
	// (LeptonHotspot flips y for glReadPixels); z is its distance from the camera.
	public LeptonObject.ScreenCoords screenCoords(float x, float y, float z) {
		float[] m = projectionModelViewMatrix;
		float w = m[3]*x + m[7]*y + m[11]*z + m[15];
		ScreenCoords s = new ScreenCoords();
		// Maps NDC to pixels; e.g. NDC x 0 on a 1080-wide buffer gives 540.
		s.x = (int)(((m[0]*x + m[4]*y + m[8]*z + m[12])/w + 1)/2*LeptonRenderer.framebufferWidth);
		// The height leaves out TOOLBAR_HEIGHT; NDC y 1 maps to row 0.
		s.y = (int)((1 - (m[1]*x + m[5]*y + m[9]*z + m[13])/w)/2*(LeptonRenderer.framebufferHeight - LeptonRenderer.TOOLBAR_HEIGHT));
		s.z = w;
		return s;
	}

	public static class ScreenCoords {
		public int x;
		public int y;
		public float z;
	}
}
