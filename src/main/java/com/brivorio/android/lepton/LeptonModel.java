/*
 * Loads one model into this object's tables and publishes it as Lepton.SCENE. load reads the scene
 * bytes through ContentManagerQS and runs the SAX Handler, which fills the materials, textures,
 * objects, views, sequences and scripts and builds the object tree under a root object. If any
 * object has a mesh, the vertex file is then uploaded into one buffer shared by every object;
 * after that each texture is loaded and decoded. Lepton.SCENE is set only after all of this
 * succeeds; any exception calls unload, which frees the GL resources and empties every table. The
 * static attribute readers are also used by the element constructors of other classes.
 */
package com.brivorio.android.lepton;

import java.util.*;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import javax.xml.parsers.SAXParserFactory;
import android.opengl.GLES20;
import android.util.Log;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A model: one XML scene file (read with SAX) and geometry_raw.bin beside it, little-endian float32,
 * 8 floats a vertex (x y z u v nx ny nz), 3 vertices a face. Element and attribute names are the
 * field names; the README describes the format.
 */
public class LeptonModel {
	private static final String TAG = "Lepton";

	public LeptonModel() {
	}

	public boolean currentScriptTimeDefined;

	public int hasDUDV;

	public boolean hasEHL;

	public int hasFilterMaterials;

	public boolean hasMirrors;

	public boolean is2D;

	public Vector<LeptonMaterial> materials = new Vector<LeptonMaterial>();

	public Hashtable<String,LeptonMaterial> materialsByName = new Hashtable<String,LeptonMaterial>();

	public float mm = 1;

	public int objectCount;

	public Hashtable<String,LeptonObject> objects = new Hashtable<String,LeptonObject>();

	public Vector<LeptonObject> objectsVector = new Vector<LeptonObject>();

	public Hashtable<String,LeptonScript> scripts = new Hashtable<String,LeptonScript>();

	public Hashtable<String,LeptonSequence> sequences = new Hashtable<String,LeptonSequence>();

	public Hashtable<String,LeptonTexture> textures = new Hashtable<String,LeptonTexture>();

	public Hashtable<String,LeptonView> views = new Hashtable<String,LeptonView>();

	public static float getFloatValue(Attributes attributes, String name, float def) {
		String v = attributes.getValue(name);
		// A value that is present but not numeric throws NumberFormatException; during load that
		// exception is caught and the model is unloaded.
		return v == null ? def : Float.parseFloat(v.trim());
	}

	public static int getIntValue(Attributes attributes, String name, int def) {
		String v = attributes.getValue(name);
		return v == null ? def : Integer.parseInt(v.trim());
	}

	public static String getStringValue(Attributes attributes, String name, String def) {
		String v = attributes.getValue(name);
		return v == null ? def : v;
	}

	/** Space-separated floats of an attribute into out; out keeps its values when it is absent. */
	static void getFloats(Attributes attributes, String name, float[] out) {
		String v = attributes.getValue(name);
		if (v == null) return;
		// Exactly out.length tokens are read, so extra tokens are ignored and too few throw
		// ArrayIndexOutOfBoundsException.
		String[] s = v.trim().split("\\s+");
		for (int i = 0; i < out.length; i++) out[i] = Float.parseFloat(s[i]);
	}

	/** Loads the scene file name (relative to ContentManagerQS.APP_DIR); Lepton.SCENE is its root, or null on failure. */
	public void load(String name) {
		// Lepton.SCENE stays null until every step below has succeeded.
		Lepton.SCENE = null;
		InstartProgressbar.showLoading();
		byte[] xml = ContentManagerQS.loadFileBytes(name);
		if (xml == null) {
			Log.e(TAG, "Model file " + name + " not found");
			InstartProgressbar.hideLoading();
			return;
		}
		// For example, "models/car.xml" gives "models/" and "car.xml" gives "", so texture and
		// geometry files are looked up beside the scene file.
		String folder = name.lastIndexOf('/') == -1 ? "" : name.substring(0, name.lastIndexOf('/') + 1);
		LeptonObject root = new LeptonObject(name);
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(xml), new Handler(root, folder));
			for (LeptonObject o : objectsVector) {
				// One geometry file serves all meshes, so it is loaded at most once.
				if (o.hasMesh) { loadGeometry(folder + "geometry_raw.bin"); break; }
			}
			int count = 0;
			for (LeptonTexture t : textures.values()) {
				t.load();
				t.decode();
				// The progress is shown as a count, for example 2 of 5 after the second texture.
				InstartProgressbar.setLoading(++count, textures.size());
			}
		} catch (Exception e) {
			Log.e(TAG, "Model " + name + " not loaded: " + e);
			InstartProgressbar.hideLoading();
			unload();
			return;
		}
		// hideLoading runs here only when the loop above made no setLoading call.
		if (textures.size() == 0) InstartProgressbar.hideLoading();
		Lepton.SCENE = root;
		Log.d(TAG, "Model " + name + " loaded: " + objectCount + " objects, " + materials.size() + " materials, " + textures.size() + " textures");
		VideoTexture.playPostponedVideoTextures();
	}

	private void loadGeometry(String name) {
		byte[] b = ContentManagerQS.loadFileBytes(name);
		// Any trailing bytes beyond a multiple of four are dropped; a missing file leaves b null,
		// and the resulting exception makes load unload the model.
		float[] geometry = new float[b.length/4];
		ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(geometry);
		LeptonObject.vboID = new int[1];
		GLES20.glGenBuffers(1, LeptonObject.vboID, 0);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, LeptonObject.vboID[0]);
		// The buffer is allocated at full size without data and stays bound, because each
		// setVertices call writes its own range at vertexIndex*8*4 bytes with glBufferSubData.
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, geometry.length*4, null, GLES20.GL_STATIC_DRAW);
		// Reset so that no cached binding is taken to be the newly created buffer.
		LeptonRenderer.currentVBO = -1;
		for (LeptonObject o : objectsVector) {
			if (o.hasMesh) o.setVertices(geometry);
		}
	}

	public void unload() {
		if (LeptonObject.vboID != null) GLES20.glDeleteBuffers(1, LeptonObject.vboID, 0);
		LeptonObject.vboID = null;
		LeptonRenderer.currentVBO = -1;
		for (LeptonTexture t : textures.values()) t.release();
		for (LeptonHotspot h : Lepton.hotspots) h.release();
		Lepton.hotspots.clear();
		LeptonHotspot.hotspotCount = 0;
		LeptonHotspot.releaseCommonVBO();
		objects.clear();
		objectsVector.clear();
		objectCount = 0;
		materials.clear();
		materialsByName.clear();
		textures.clear();
		views.clear();
		sequences.clear();
		scripts.clear();
		Lepton.SCENE = null;
	}

	/** Builds the model as the SAX elements arrive. */
	private class Handler extends DefaultHandler {
		/**
		 * The object that new object elements become children of; endElement moves it back to the
		 * parent.
		 */
		private LeptonObject current;
		private LeptonSequence sequence;
		private LeptonAt at;
		private String folder;

		Handler(LeptonObject root, String folder) {
			current = root;
			this.folder = folder;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes a) {
			switch (qName) {
				case "model":
					mm = getFloatValue(a, "mm", 1);
					is2D = getIntValue(a, "is2D", 0) == 1;
					hasFilterMaterials = getIntValue(a, "hasFilterMaterials", 0);
					// When the attribute is absent, the renderer's default is used.
					LeptonMaterial.SCENE_UNLIT = getIntValue(a, "SCENE_UNLIT", LeptonRenderer.DEFAULT_SCENE_UNLIT ? 1 : 0) == 1;
					Lepton.INIT_SCRIPT_NAME = getStringValue(a, "INIT_SCRIPT_NAME", "init");
					LeptonView.CAMERA = new LeptonView();
					break;
				case "material":
					LeptonMaterial m = new LeptonMaterial(a);
					String image = getStringValue(a, "texture", null);
					if (image != null) {
						m.texture = textures.get(image);
						// Materials that name the same image share one LeptonTexture, keyed by the
						// bare image name but loaded from folder + image.
						if (m.texture == null) textures.put(image, m.texture = new LeptonTexture(folder + image));
					}
					materials.add(m);
					materialsByName.put(m.matID, m);
					break;
				case "object":
					// The pre-increment makes object indices start at 1, leaving 0 to mean no
					// object.
					current = new LeptonObject(a, current, ++objectCount);
					objects.put(current.objID, current);
					objectsVector.add(current);
					if (current.isEHL) hasEHL = true;
					if (current.du != 0 || current.dv != 0) hasDUDV = 1;
					break;
				case "mat":
					// An unknown or missing matID makes requireNonNull throw, which fails the
					// whole load.
					current.addGroup(materials.indexOf(Objects.requireNonNull(materialsByName.get(getStringValue(a, "matID", "")))), getIntValue(a, "matCount", 0));
					break;
				case "view":
					views.put(getStringValue(a, "id", null), new LeptonView(a));
					break;
				case "sequence":
					sequence = new LeptonSequence(a);
					sequences.put(sequence.id, sequence);
					break;
				case "key":
					sequence.addKey(a);
					break;
				case "script":
					LeptonScript.addScript(a);
					break;
				case "at":
					LeptonScript.addAt(a);
					// Read right after addAt, which builds the LeptonAt, so that later assign
					// elements go to this at.
					at = LeptonAt.parsed;
					break;
				case "before":
					LeptonScript.addBefore(a);
					break;
				case "pre":
					LeptonScript.addPre(a);
					break;
				case "assign":
					// An assign outside any at is passed to the current script.
					if (at == null) {
						LeptonScript.addAssign(a);
					} else {
						if (at.assign == null) at.assign = new Hashtable<String,String>();
						at.assign.put(getStringValue(a, "variable", null), getStringValue(a, "value", null));
					}
					break;
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			// Only object, at and script elements carry state that has to be closed.
			if (qName.equals("object")) current = current.parent;
			else if (qName.equals("at")) at = null;
			else if (qName.equals("script")) LeptonScript.endScript();
		}
	}
}
