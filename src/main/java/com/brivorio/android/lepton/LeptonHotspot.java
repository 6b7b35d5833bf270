/*
 * Draws spherical hotspot markers attached to model objects with OpenGL ES 2.0 and works out which
 * of them can be seen or pointed at. A hotspot is built from a string array and finds its object
 * by id the first time it is used. It is drawn either from one shared unit-sphere buffer placed by
 * a per-draw matrix, or from its own sphere baked at its position. In normal mode, visibility
 * takes two picking passes that read 3x3 pixels around the hotspot's screen point:
 * getHotspotsObjects runs after objects are drawn in index colors, and findVisibleHotspots runs
 * after render draws hotspots in their own colors; numberFromColor decodes both. In VR,
 * renderHotspotsVR sets shared GL state and renderVR draws each hotspot as a pulsing translucent
 * sphere, and rayIntersectsSphere tests controller rays against the centre saved during drawing.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Vector;

public class LeptonHotspot {
	
	private static boolean VR_HOTSPOT_POINTING_NEW = true;
	
	/**
	 * When true, numberFromColor reads the index from a single byte instead of the rounded
	 * 3-bit-per-channel packing; setFBO and resetFBO switch drawing to and from an offscreen
	 * target.
	 */
	public static boolean USE_FBO = false;
	/**
	 * When true, every hotspot shares the unit sphere in commonVboID and is placed by a matrix at
	 * draw time; when false, each hotspot bakes its own sphere at x, y, z with its radius.
	 */
	public static boolean USE_COMMON_VBO = true;
	
	/**
	 * Picking number counted from 1; render adds the model's object count to it so hotspot colors
	 * come after object colors, and numberFromColor with hotspot=true subtracts it again.
	 */
	private int hotspotIndex;
	
	public String hotspotID, objectID;
	public float x, y, z, radius;
	public boolean alwaysVisible = false;
	public boolean updateEveryFrame = false;
	public LeptonObject object;
	public int objectIndex;
	public int screenX, screenY, screenRadius;
	/**
	 * Projected screen point cached by getHotspotsObjects and reused by findVisibleHotspots, so
	 * the second pass depends on the first having run.
	 */
	private LeptonObject.ScreenCoords scrP;
	public boolean visible;
	public float[] worldTransform = new float[16];
    /**
     * object.worldTransform times a translation to x, y, z, refreshed by each render or renderVR;
     * rayIntersectsSphere reads its elements 12 to 14 as the hotspot centre.
     */
    private float[] worldTransformForController = new float[16];
	/**
	 * Set when objectID names no model object; render and renderVR then return without drawing.
	 */
	private boolean wrongObjectID = false;
	
	public float[] vert, mesh;
	/**
	 * vcnt counts vertices written to mesh (three per triangle); fCount counts triangles.
	 */
	private int vcnt, fCount;
	
	/**
	 * Single-element array so it can go straight to glGenBuffers; -1 means no buffer yet. When the
	 * shared mesh is used it is the same array as commonVboID.
	 */
	private int[] vboID = new int[]{ -1 };
	/**
	 * 3x3 RGBA samples read around the screen point in the object pass; the static hotspotPixel
	 * serves the hotspot pass and is shared by every instance.
	 */
	private int[] objectPixel = new int[9];
	private static int[] hotspotPixel = new int[9];
	public float[] resXY = new float[3];
	
	public static int hotspotCount;
	
	// Framebuffer objects & arrays necessary for their rendering
	private static int[] fbo = new int[1];            // Frame buffer object
	private static int[] rb = new int[2];             // Render buffer
	private static int[] tex = new int[1];
	/**
	 * Size the offscreen target was built for; setFBO rebuilds it when the framebuffer size
	 * differs.
	 */
	private static int fboWidth, fboHeight;

	/**
	 * period is the length of one pulse cycle in Lepton.getTime() units; the start time is offset
	 * at random so hotspots pulse out of step.
	 */
	private double period, hotspotsAnimationStartTime;
	
	// Global hotspot appearance properties
	
	private static float VR_HOTSPOT_SIZE_MAX_MM = 200.0f;
	/**
	 * Sizes are in millimetres and are turned into model units by dividing by Lepton.MODEL.mm; the
	 * DEG values are used only by recalcSize.
	 */
	private static float VR_HOTSPOT_SIZE_MIN_MM = 50.0f;
	private static float VR_HOTSPOT_SIZE_MAX_DEG = 0.5f;
	private static float VR_HOTSPOT_SIZE_MIN_DEG = 0.25f;
	private static float VR_HOTSPOT_ALPHA_MAX = 0.3f;
	private static float VR_HOTSPOT_ALPHA_MIN = 0.0f;
	/**
	 * Derived in getHotspotsProperties as ALPHA_MAX minus ALPHA_MIN and stays 0 until that runs.
	 */
	private static float VR_HOTSPOT_ALPHA_RANGE;
	private static float VR_HOTSPOT_PERIOD = 2.0f;
	private static float VR_HOTSPOT_FREQ_MULTIPLIER = 8.0f;
	private static float VR_HOTSPOT_DELAY_TIME = 1.5f;
	private static float VR_HOTSPOT_R = 0.0f;
	private static float VR_HOTSPOT_G = 0.3f;
	private static float VR_HOTSPOT_B = 0.8f;
	
	/**
	 * Model-unit forms of the minimum size and size span, recomputed by renderHotspotsVR each
	 * frame before renderVR reads them.
	 */
	private static float VR_HOTSPOT_SIZE_MIN_UNITS, VR_HOTSPOT_SIZE_RANGE;

	public static int[] commonVboID = new int[]{ -1 };
	/**
	 * Vertex and triangle counts of commonMesh, filled in by whichever constructor call builds it.
	 */
	private static int commonHotspotVCNT, commonHotspotFCNT;
	private static float[] commonMesh;

	private static boolean propertiesAreSet = false;
	
	private static String TAG = "Lepton";
	
	public static boolean VR_HOTSPOT_VISIBLE = true;
	

	public LeptonHotspot() {
	}

	/**
	 * Expects at least nine entries: index 0 is not read, 1 is the hotspot id, 2 the object id, 3
	 * to 5 the position with z stored negated, 6 the radius, and 7 and 8 the "true" flags. A short
	 * array or bad number is caught and printed, leaving the fields set so far.
	 */
	public LeptonHotspot(String[] params) {
		try {
			hotspotID = params[1];
			objectID = params[2];
			x = Float.parseFloat(params[3]);
			y = Float.parseFloat(params[4]);
			z = -Float.parseFloat(params[5]);
			radius = Float.parseFloat(params[6]);
			alwaysVisible = params[7].equals("true");
			updateEveryFrame = params[8].equals("true");
			object = null;
			objectIndex = 0;
			visible = false;
			screenX = screenY = 0;
			screenRadius = 0;
			vert = null;
			mesh = null;
			vcnt = 0;

			if (USE_COMMON_VBO) {
				// The shared unit sphere (13 latitude and 14 longitude bands, radius 1 at the
				// origin) is built by the first hotspot constructed and kept in commonMesh; later
				// hotspots only copy its counts.
				if (commonMesh == null) { 
					sphericalMesh(13, 14, 0, 0, 0, 1.0f);
					commonHotspotFCNT = fCount;
					commonHotspotVCNT = vcnt;
					commonMesh = this.mesh;
				}
				vboID = commonVboID;
				fCount = commonHotspotFCNT;
			}
			else {
				sphericalMesh(6, 7, x, y, z, radius);
			}
	
			// This index should count from 1 (hotspotIndex == 1)
			this.hotspotIndex = hotspotCount+1;

			// Starting the clock up to one period in the past gives each hotspot a random phase.
			hotspotsAnimationStartTime = Lepton.getTime() - Math.random()*LeptonHotspot.VR_HOTSPOT_PERIOD;
			period = LeptonHotspot.VR_HOTSPOT_PERIOD;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void getHotspotsProperties() {
		// Hotspots are visible only if both keys are true; the second key is read only when the
		// first is. Missing keys fall back to the defaults given, and the period comes from the
		// "vr-hotspot-freq" key.
		VR_HOTSPOT_VISIBLE = UI.getBooleanProp("vr-hotspot-visible", true);
	    if (VR_HOTSPOT_VISIBLE)
	    	VR_HOTSPOT_VISIBLE = UI.getBooleanProp("vr-hotspots-visible", true);
			
		VR_HOTSPOT_SIZE_MAX_MM = UI.getFloatProp("vr-hotspot-max-size-mm", 200.0f);
		VR_HOTSPOT_SIZE_MIN_MM = UI.getFloatProp("vr-hotspot-min-size-mm", 50.0f);
		VR_HOTSPOT_SIZE_MAX_DEG = UI.getFloatProp("vr-hotspot-max-size-deg", 0.5f);
		VR_HOTSPOT_SIZE_MIN_DEG = UI.getFloatProp("vr-hotspot-min-size-deg", 0.25f);
		VR_HOTSPOT_ALPHA_MAX = UI.getFloatProp("vr-hotspot-alpha-max", 0.3f);
		VR_HOTSPOT_ALPHA_MIN = UI.getFloatProp("vr-hotspot-alpha-min", 0.0f);
	    VR_HOTSPOT_ALPHA_RANGE = VR_HOTSPOT_ALPHA_MAX - VR_HOTSPOT_ALPHA_MIN;
	    VR_HOTSPOT_PERIOD = UI.getFloatProp("vr-hotspot-freq", 2.0f);
	    VR_HOTSPOT_FREQ_MULTIPLIER = UI.getFloatProp("vr-hotspot-freq-multiplier", 8.0f);
	    VR_HOTSPOT_R = UI.getFloatProp("vr-hotspot-r", 0.0f);
		VR_HOTSPOT_G = UI.getFloatProp("vr-hotspot-g", 0.3f);
		VR_HOTSPOT_B = UI.getFloatProp("vr-hotspot-b", 0.8f);
		VR_HOTSPOT_DELAY_TIME = UI.getFloatProp("vr-hotspot-delay-time", 1.5f);
		
	    propertiesAreSet = true;
	}
	
	/**
	 * Copies the position of point i into the next 8-float slot of mesh; the other five floats,
	 * read as attributes 1 and 2 by render, stay zero.
	 */
	private void addVertex(int i) {
		mesh[8*vcnt] = vert[3*i];
		mesh[8*vcnt+1] = vert[3*i+1];
		mesh[8*vcnt+2] = vert[3*i+2];
		vcnt++;
	}
	
	/**
	 * Builds an unindexed triangle list: vert holds a north pole, latitudeBands rings of
	 * longitudeBands points, and a south pole. The first ring is fanned to the north pole, each
	 * later ring is joined to the one before, and the last ring is also fanned to the south pole.
	 * For (13, 14): 184 points, fCount = 28 + 2*14*12 = 364 triangles, vcnt = 1092, mesh = 8736
	 * floats.
	 */
	public void sphericalMesh(int latitudeBands, int longitudeBands, float x, float y, float z, float radius) {
	    fCount = 2 * longitudeBands + 2 * longitudeBands * (latitudeBands - 1);
	    int vCount = latitudeBands * longitudeBands + 2;
	    int i, j;
	    vert = new float[3 * vCount];
	    mesh = new float[3 * fCount * 8];
	    int k = 0;
	    vert[k++] = x; vert[k++] = y + radius; vert[k++] = z;
	    for (i = 0; i < latitudeBands; i++) {
	        // theta stays strictly between 0 and pi; the poles are added separately.
	        double theta = (i + 1) * Math.PI / (latitudeBands + 1);
	        double sinTheta = Math.sin(theta);
	        double cosTheta = Math.cos(theta);
	        for (j = 0; j < longitudeBands; j++) {
	            double phi = j * 2 * Math.PI / -longitudeBands;
	            double sinPhi = Math.sin(phi);
	            double cosPhi = Math.cos(phi);
	            vert[k++] = (float)(x + cosPhi * radius * sinTheta);
	            vert[k++] = (float)(y + cosTheta * radius);
	            vert[k++] = (float)(z - sinPhi * radius * sinTheta);
	        }
	    }
	    
	    vert[k++] = x + 0.0f; vert[k++] = y - radius; vert[k++] = z + 0.0f;
	    
	    vcnt = 0;
	    
	    for (i = 0; i < latitudeBands; i++) {
	    	// b is the vert index of the first point of ring i, since index 0 is the north pole.
	    	int b = i * longitudeBands + 1;
	    	for (j = 0; j < longitudeBands; j++) {
	        	// Wraps the last column back to column 0 so the ring closes.
	        	int j1 = (j+1) % longitudeBands;
	    		if (i == 0) {
	    			addVertex(0);
	    			addVertex(j1+b);
	    			addVertex(j+b);
	    		}
	    		else {
	    	    	// a1 and c1 are the points of the previous ring matching b1 and d1; the quad
	    	    	// between the rings becomes two triangles.
	    	    	int a1 = j1+b-longitudeBands;
	    	    	int b1 = j1+b;
	    	    	int c1 = j+b-longitudeBands;
	    	    	int d1 = j+b;
	    			addVertex(d1);
	    			addVertex(a1);
	    			addVertex(b1);
	    			addVertex(d1);
	    			addVertex(c1);
	    			addVertex(a1);
	    			// The last ring is also fanned to the south pole at vCount-1.
	    			if (i == latitudeBands-1) {
	        	    	addVertex(vCount-1);
	        	    	addVertex(d1);
	        	    	addVertex(b1);
	    			}
	    		}
	    	}
		}
	    // Only the triangle list is kept; the point array is released.
	    vert = null;
	}

	/**
	 * Loops to hotspotCount rather than the list size and draws only hotspots the picking passes
	 * marked visible.
	 */
	public static void renderHotspots(boolean VR) {
		Shaders.useProgram(Shaders.MAIN_SHADER);

		for (int i = 0; i < hotspotCount; i++) {
			LeptonHotspot h = Lepton.hotspots.get(i);
			if (h.visible) {
				h.render(VR);
			}
		}
	}

	public void render(boolean VR) {
		// Hotspots on objects that are not fully opaque are skipped.
		if (this.object != null && this.object.effectiveAlpha < 1.0f) return;
		
		if (USE_COMMON_VBO) {
			// The shared buffer is uploaded on first use, so a GL context must be current; the
			// default sphere takes 1092 * 8 * 4 = 34944 bytes.
			if (commonVboID[0] == -1) {
				GLES20.glGenBuffers(1, commonVboID, 0);
				GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, commonVboID[0]);
				GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, commonHotspotVCNT*8*4, FloatBuffer.wrap(commonMesh), GLES20.GL_STATIC_DRAW);
			}
			vboID = commonVboID;
			fCount = commonHotspotFCNT;
		}
		else {
			if (vboID[0] == -1) {
				GLES20.glGenBuffers(1, vboID, 0);
				GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboID[0]);
				GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vcnt*8*4, FloatBuffer.wrap(mesh), GLES20.GL_STATIC_DRAW);
				// The per-hotspot mesh is dropped once uploaded, so that buffer cannot be rebuilt
				// from it later.
				mesh = null;
			}
		}
		
		if (USE_COMMON_VBO) GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, commonVboID[0]);
		else GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboID[0]);

		// Each 32-byte vertex: attribute 0 is three floats of position at offset 0, attribute 1
		// two floats at 12, attribute 2 three floats at 20.
		GLES20.glEnableVertexAttribArray(0); 
		GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT,
                false,
                4*8, 0);
		GLES20.glEnableVertexAttribArray(1); 
		GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT,
                false,
                4*8, 12);
		GLES20.glEnableVertexAttribArray(2); 
		GLES20.glVertexAttribPointer(2, 3, GLES20.GL_FLOAT,
                false,
                4*8, 20);

        // The lookup happens once; a missing id is remembered in wrongObjectID, so later frames
        // return without looking up or logging again.
        if (this.object == null && !this.wrongObjectID) {
        	this.object = Lepton.MODEL.objects.get(this.objectID);
        	Log.d(TAG, "Object assigned to hotspot " + this.hotspotID + " this.objectID=" + this.objectID + "  " + ((this.object != null) ? true : false));
        	if (this.object == null) {
        		Log.d(TAG, "Object NOT assigned to hotspot " + this.hotspotID);
        		this.wrongObjectID = true;
        		return;
        	}
        	else this.objectIndex = this.object.objIndex;
        }
        if (this.wrongObjectID) return;
        
        if (USE_COMMON_VBO) {
	        // tempMatr starts as a translation to the hotspot point and is scaled in place;
	        // dividing out the object's scale keeps the sphere round and sized in the object's
	        // unscaled units.
	        MatrUtil.loadTranslate(LeptonRenderer.tempMatr, x, y, z);
	        MatrUtil.multiply(worldTransformForController, object.worldTransform, LeptonRenderer.tempMatr);
			
	        if (VR) {
	        	double period = this.period;
				double t = (Lepton.getTime() - hotspotsAnimationStartTime) % period;
				// Sawtooth over one period: alpha falls from MAX to MIN while size grows from
				// MIN_MM to MAX_MM; at a quarter period with defaults, alpha = 0.225 and size =
				// 87.5 mm.
				double alpha = VR_HOTSPOT_ALPHA_MAX - (t/period) * (VR_HOTSPOT_ALPHA_MAX - VR_HOTSPOT_ALPHA_MIN);
				double sca = ((VR_HOTSPOT_SIZE_MIN_MM + (t/period) * (VR_HOTSPOT_SIZE_MAX_MM-VR_HOTSPOT_SIZE_MIN_MM))/Lepton.MODEL.mm);
	        	MatrUtil.scaleApply(LeptonRenderer.tempMatr, (float)sca, (float)sca, (float)sca);
	        	Uniforms.setUniform4f(2, (float)(alpha*LeptonHotspot.VR_HOTSPOT_R), (float)(alpha*LeptonHotspot.VR_HOTSPOT_G), (float)(alpha*LeptonHotspot.VR_HOTSPOT_B), (float)alpha);
	        }
	        else MatrUtil.scaleApply(LeptonRenderer.tempMatr, radius, radius, radius);
	        MatrUtil.scaleApply(LeptonRenderer.tempMatr, 1.0f/object.scaleX, 1.0f/object.scaleY, 1.0f/object.scaleZ);
	        MatrUtil.multiply(worldTransform, object.worldTransform, LeptonRenderer.tempMatr);
	        Uniforms.setUniformMatrix4x4(1, worldTransform);
	        MatrUtil.multiply(LeptonRenderer.tempMatr1, object.projectionModelViewMatrix, LeptonRenderer.tempMatr);
	        Uniforms.setUniformMatrix4x4(0, LeptonRenderer.tempMatr1);
        }
        else {
	        // The per-hotspot mesh is already placed at x, y, z, so the object's own matrices are
	        // used unchanged.
	        Uniforms.setUniformMatrix4x4(0, object.projectionModelViewMatrix);
	        Uniforms.setUniformMatrix4x4(1, object.worldTransform);
        }
        
        if (!VR) {
	        // findVisibleHotspots only works if this picking color was written; with
	        // VISUALIZE_HOTSPOTS the sphere is plain blue and carries no index.
	        if (Lepton.VISUALIZE_HOTSPOTS) Uniforms.setUniform4f(2, 0.0f, 0.0f, 1.0f, 1.0f);
	        else LeptonObject.setObjectColor(hotspotIndex+Lepton.MODEL.objectCount);
        }

		Uniforms.setUniform1i(3, 0);
		Uniforms.setUniform1i(5, 0);
		Uniforms.setUniform1i(4, 0);

        // The shadow flag in slot 33 is turned off for the draw and restored afterwards from
        // whether a floor shadow texture exists.
        boolean hasShadow = (FloorShadow.shadowTexID[0] != 0);
        Uniforms.setUniform1i(33, 0);

		LeptonMaterial.enableCullFace(false);
		// Depth is tested but not written, so hotspots do not hide geometry drawn after them;
		// blending is off in the picking case so colors reach the framebuffer unmixed.
		GLES20.glDepthMask(false);
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		if (!VR) GLES20.glDisable(GLES20.GL_BLEND);
		
		if (USE_COMMON_VBO) GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, commonHotspotVCNT);
		else GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vcnt);

		GLES20.glDepthMask(true);
		LeptonMaterial.enableCullFace(true);
        
        Uniforms.setUniform1i(33, hasShadow ? 1 : 0);
        
		// Rebinds the buffer the object renderer expects to find bound.
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, LeptonObject.vboID[LeptonRenderer.currentVBO]);		
	}
	
	/**
	 * Does nothing while Lepton.RUNNING is set or when there are no hotspots or no model. Sets GL
	 * state once for all hotspots: shared buffer, attributes, blending on, depth writes and
	 * culling off, then restores them. Time is read once so every hotspot in the frame animates
	 * from the same clock.
	 */
	public static void renderHotspotsVR() {
		if (Lepton.RUNNING != null) return;
		if (Lepton.hotspots.size() == 0) return;
		if (Lepton.MODEL == null) return;
        if (!propertiesAreSet) getHotspotsProperties();

		if (VR.PRODUCT_TOUR_MODE) recalcSize();
        // Converted from mm each frame because recalcSize may have changed the sizes.
        VR_HOTSPOT_SIZE_MIN_UNITS = VR_HOTSPOT_SIZE_MIN_MM/Lepton.MODEL.mm;
        VR_HOTSPOT_SIZE_RANGE = (VR_HOTSPOT_SIZE_MAX_MM-VR_HOTSPOT_SIZE_MIN_MM)/Lepton.MODEL.mm;
        
		if (commonVboID[0] == -1) {
			GLES20.glGenBuffers(1, commonVboID, 0);
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, commonVboID[0]);
			GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, commonHotspotVCNT*8*4, FloatBuffer.wrap(commonMesh), GLES20.GL_STATIC_DRAW);
		}

		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, commonVboID[0]);

		GLES20.glEnableVertexAttribArray(0); 
		GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT,
                false,
                4*8, 0);
		GLES20.glEnableVertexAttribArray(1); 
		GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT,
                false,
                4*8, 12);
		GLES20.glEnableVertexAttribArray(2); 
		GLES20.glVertexAttribPointer(2, 3, GLES20.GL_FLOAT,
                false,
                4*8, 20);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		GLES20.glDepthMask(false);
		LeptonMaterial.enableCullFace(false);

		Uniforms.setUniform1i(3, 0);
		Uniforms.setUniform1i(5, 0);
		Uniforms.setUniform1i(4, 0);
		
		double newTime = Lepton.getTime();

		// Uses the list size and skips null entries, unlike renderHotspots.
		for (int i = 0; i < Lepton.hotspots.size(); i++) {
			LeptonHotspot h = Lepton.hotspots.get(i);
			if (h != null) h.renderVR(newTime);
		}

		GLES20.glDepthMask(true);
		LeptonMaterial.enableCullFace(true);
		GLES20.glDisable(GLES20.GL_BLEND);

		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, LeptonObject.vboID[LeptonRenderer.currentVBO]);		
	}
	
	/**
	 * Relies on renderHotspotsVR for the bound buffer, attributes, blend state and current size
	 * units.
	 */
	public void renderVR(double newTime) {
		LeptonRenderer.checkGLError("renderHotspotsVR enter");

		Shaders.useProgram(Shaders.MAIN_SHADER);

		// While the object is missing the lookup is retried on each call, but the log lines print
		// only before the first failure.
		if (this.object == null) {
			this.object = Lepton.MODEL.objects.get(this.objectID);
        	if (!wrongObjectID) Log.d(TAG, "Object assigned to hotspot " + this.hotspotID + " this.objectID=" + this.objectID + "  " + ((this.object != null) ? true : false));
			if (this.object == null) {
				if (!wrongObjectID) Log.d(TAG, "Wrong Object assigned to hotspot " + this.hotspotID + " this.objectID=" + this.objectID);
				wrongObjectID = true;
				return;
			}
            else this.objectIndex = this.object.objIndex;
		}

        if (this.wrongObjectID) return;
        // Unlike render, only a fully transparent object hides the hotspot here.
        if (this.object.effectiveAlpha == 0) return;
        
        MatrUtil.loadTranslate(LeptonRenderer.tempMatr, x, y, z);
        MatrUtil.multiply(worldTransformForController, this.object.worldTransform, LeptonRenderer.tempMatr);

    	double period = this.period;
		// Example with period 2 and 5.5 elapsed: t = 1.5, phase = 0.75, alpha = 0.3 - 0.3*0.75 =
		// 0.075, size = 50 + 150*0.75 = 162.5 mm before conversion; the color is multiplied by
		// alpha.
		double t = ((newTime - hotspotsAnimationStartTime) % period);
		double phase = t / period;
		double alpha = VR_HOTSPOT_ALPHA_MAX - VR_HOTSPOT_ALPHA_RANGE * phase;
		double sc = VR_HOTSPOT_SIZE_MIN_UNITS + VR_HOTSPOT_SIZE_RANGE * phase;
		// The object's scale is divided out per axis so the pulse keeps a round shape.
		MatrUtil.scaleApply(LeptonRenderer.tempMatr, (float)sc/object.scaleX, (float)sc/object.scaleY, (float)sc/object.scaleZ);
		MatrUtil.multiply(LeptonRenderer.tempMatr1, object.projectionModelViewMatrix, LeptonRenderer.tempMatr);
    	Uniforms.setUniformMatrix4x4(0, LeptonRenderer.tempMatr1);
		Uniforms.setUniform4f(2, (float)(alpha*LeptonHotspot.VR_HOTSPOT_R), (float)(alpha*LeptonHotspot.VR_HOTSPOT_G), (float)(alpha*LeptonHotspot.VR_HOTSPOT_B), (float)alpha);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, commonHotspotVCNT);
		LeptonRenderer.checkGLError("renderHotspotsVR done");
	}

	/**
	 * Tests a ray from o along d against a sphere at the centre saved by the latest render or
	 * renderVR, so it reflects the last drawn frame.
	 */
	public boolean rayIntersectsSphere(float[] o, float[] d) {
		if (worldTransformForController == null) return false;
		if (object == null) return false;
		if (object.effectiveAlpha <= 0) return false;
		if (Lepton.MODEL == null) return false;
		
		// The pick radius is twice the largest pulse size in model units, so it is larger than any
		// drawn sphere.
		float r = 2*VR_HOTSPOT_SIZE_MAX_MM/Lepton.MODEL.mm;
		tempVec0[0] = worldTransformForController[12];
		tempVec0[1] = worldTransformForController[13];
		tempVec0[2] = worldTransformForController[14];
		MatrUtil.vec3Subtract(tempVec1, o, tempVec0);
		float right = MatrUtil.vec3Length(tempVec1); 
		MatrUtil.vec3Normalize(tempVec2, d);
		float left = MatrUtil.vec3DotProduct(tempVec2, tempVec1);
		// A positive dot product means the centre lies behind the ray origin.
		if (left > 0) return false;
		// right² - left² is the squared distance from the centre to the ray line, so a hit needs
		// it below r². Example: origin 5 units away with d pointing at the centre gives left = -5
		// and right = 5, so the discriminant is r² and it hits.
		float discriminant = left*left - right*right + r*r;
		return (discriminant > 0.0f ? true : false);
	}
	
	public double angularDistance(float[] vector1, float[] vector2) {
		return 0.0;
	}
	
	public static LeptonHotspot pointingToHotspot(float[] p, float[] t) {
		return null;
	}	
	
	/**
	 * Copies the current framebuffer into LeptonRenderer.PIXEL_BUFFER in strips of four rows,
	 * reallocating when the size changed; rows are stored bottom-up as glReadPixels returns them.
	 * With H = 10, strips start at rows 0, 4 and 8 with heights 4, 4 and 2.
	 */
	public static void readPixelBuffer() {
		final int W = LeptonRenderer.framebufferWidth, H = LeptonRenderer.framebufferHeight;

		if (LeptonRenderer.PIXEL_BUFFER == null || LeptonRenderer.PIXEL_BUFFER.length != W*H) LeptonRenderer.PIXEL_BUFFER = new int[W*H];

		int bsize = 4; // number of rows to read at time

		double time = Lepton.getTime();
		int[] line = new int[W*bsize];
		for (int i = 0; i < H; i += bsize) {
			int hsize = (i + bsize < H) ? bsize : H - i; 
			GLES20.glReadPixels(0, i, W, hsize, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, IntBuffer.wrap(line));
			System.arraycopy(line, 0, LeptonRenderer.PIXEL_BUFFER, i * W, hsize * W);
		}
		Log.e(TAG, "***** readPixelBuffer() ***** time=" + (Lepton.getTime()-time));
	}
	

	private static boolean LOG = false;
	
	/**
	 * First picking pass, meant to run after objects are drawn in their index colors; glFinish
	 * makes that drawing complete before pixels are read.
	 */
	public static void getHotspotsObjects() {
		if (LOG) Log.e(TAG, "***** getHotspotsObjects() NEW ***** Lepton.MODEL.objectCount=" + Lepton.MODEL.objectCount);
		if (hotspotCount == 0) return;
	    GLES20.glFinish();
	   
		for (int i = 0; i < hotspotCount; i++) {
			LeptonHotspot h = Lepton.hotspots.get(i);
			if (h.object == null) {
	        	h.object = Lepton.MODEL.objects.get(h.objectID);
	        	
	        	if (h.object == null) {
	        		// objectIndex -1 marks an error already reported, so each bad id is printed
	        		// once.
	        		if (h.objectIndex != -1) {
		        		h.visible = false;
		        		UI.printError("Wrong object ID " + h.objectID + " of hotspot " + h.hotspotIndex);
		        		h.objectIndex = -1;
		    		}
		        	continue;
	        	}
	        	else h.objectIndex = h.object.objIndex;
	        }
			if (!h.alwaysVisible && h.object.effectiveAlpha == 0) {
				h.visible = false;
				continue;
			}
			
			h.scrP = h.object.screenCoords(h.x, h.y, h.z);

			// Always-visible hotspots skip the pixel test and take the projected point directly.
			if (h.alwaysVisible) {
				h.screenX = h.scrP.x;
				h.screenY= h.scrP.y;
				h.visible = true;
				continue;
			}
			
			if (LOG) Log.d(TAG, "getHotspotsObjects " + h.hotspotIndex + " scrP.x=" + h.scrP.x + " scrP.y=" + h.scrP.y);
	
	    	// The one-pixel margin keeps the 3x3 read inside the framebuffer, and the last
	    	// TOOLBAR_HEIGHT rows of the screen y range are excluded.
	    	if (h.scrP.x < 1 || h.scrP.x >= LeptonRenderer.framebufferWidth-1 || h.scrP.y < 1 || h.scrP.y >= LeptonRenderer.framebufferHeight-LeptonRenderer.TOOLBAR_HEIGHT-1) {
	    		h.visible = false;
	    		if (LOG) Log.d(TAG, "getHotspotsObjects scrP.x=" + h.scrP.x + " scrP.y=" + h.scrP.y + " OUT OF SCREEN");
	    		continue;
	    	}

	    	// Converts the top-down screen y into GL's bottom-up rows: with height 1000 and y = 10
	    	// the block covers rows 988 to 990 and columns x-1 to x+1.
	    	GLES20.glReadPixels(h.scrP.x-1, LeptonRenderer.framebufferHeight-h.scrP.y-1-1, 3, 3, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, IntBuffer.wrap(h.objectPixel));

	    	// Checking with all pixel samples of the 9 pixels
	    	h.visible = false;
			// One of nine samples matching the object index is enough, so a point on an edge still
			// counts.
			for (int pi = 0; pi < 9; pi++) {
				int objind = numberFromColor(h.objectPixel[pi], false);
				if (LOG) Log.w(TAG, "Hotspot " + h.hotspotIndex +" objectPixel=" + Integer.toHexString(h.objectPixel[pi]) + " objind=" + objind + " h.objectIndex=" + h.objectIndex);
		    	if (objind == h.objectIndex) {
		    		h.visible = true;
		    		break;
		    	}
			}
	    	if (LOG) Log.w(TAG, "Hotspot " + h.hotspotIndex + " h.visible=" + h.visible);
		}
	}
	
	/**
	 * Second pass, meant to run after render draws visible hotspots in picking colors; it rechecks
	 * only hotspots that passed the first pass and are not always visible, using the cached scrP.
	 */
	public static void findVisibleHotspots() {
		if (LOG) Log.e(TAG, "***** findVisibleHotspots() hotspotCount=" + hotspotCount + " ***** ");
    	GLES20.glFinish();

		for (int i = 0; i < hotspotCount; i++) {
			LeptonHotspot h = Lepton.hotspots.get(i);
			if (h.alwaysVisible || !h.visible) continue;
	    	GLES20.glReadPixels(h.scrP.x-1, LeptonRenderer.framebufferHeight-h.scrP.y-1-1, 3, 3, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, IntBuffer.wrap(hotspotPixel));
			h.visible = false;
			for (int pi = 0; pi < 9; pi++) {
				int hotspotIndex = numberFromColor(hotspotPixel[pi], true);
	    		boolean hotspotSelected = (hotspotIndex == h.hotspotIndex);
				if (LOG) Log.d(TAG, "findVisibleHotspots hotspotPixel[0]=" + Integer.toHexString(hotspotPixel[pi]) + " hotspotIndex=" + hotspotIndex + " h.hotspotIndex=" + h.hotspotIndex + " awaiting=0x" + Integer.toHexString(h.hotspotIndex + Lepton.MODEL.objectCount));

				if (hotspotSelected) {
					h.screenX = h.scrP.x;
					h.screenY = h.scrP.y;
					h.screenRadius = 1;
		    		h.visible = true;
					break;
				}
			}
		}
	}

	
	// Decodes an object (or hotspot) index from a picking color
	public static int numberFromColor(int color, boolean hotspot) {
		int number;
		// In FBO mode the index is the top byte of the int. Otherwise each low byte is rounded to
		// the nearest multiple of 32 and kept as 3 bits: byte 0 gives bits 6 to 8, byte 1 bits 3
		// to 5, byte 2 bits 0 to 2. Example: bytes 0x20, 0xE0, 0x00 give 64 | 56 | 0 = 120.
		if (USE_FBO) number = ((color >> 24) & 0x000000FF);
		else number = (((((color >> 0) & 0x000000FF)+16) >> 5) & 0x00000007) << 6 | (((((color >> 8) & 0x000000FF)+16) >> 5) & 0x00000007) << 3 | (((((color >> 16) & 0x000000FF)+16) >> 5) & 0x00000007);
		// Removes the object-count offset that render adds to hotspot colors.
		if (hotspot) return number-Lepton.MODEL.objectCount;
		return number;
	}

	public void release() {
		// A shared buffer is left for releaseCommonVBO to free.
		if (vboID != commonVboID) GLES20.glDeleteBuffers(1, vboID, 0);
	}
	
	public static void releaseCommonVBO() {
		if (commonVboID[0] != -1) {
			GLES20.glDeleteBuffers(1, commonVboID, 0);
			// Resetting to -1 makes the next draw upload commonMesh again.
			commonVboID[0] = -1;
		}
	}

	/**
	 * Fast mode divides the period by FREQ_MULTIPLIER, 2.0 / 8.0 = 0.25 with defaults; the start
	 * time is kept, so the phase is taken modulo the new period.
	 */
	public void blinkFast(boolean enableFastAnimation) {
		if (enableFastAnimation) {
			period = VR_HOTSPOT_PERIOD/VR_HOTSPOT_FREQ_MULTIPLIER;
		}
		else {
			period = VR_HOTSPOT_PERIOD; 
		}
	}

	/**
	 * Makes an offscreen framebuffer at the current size with an RGBA texture on unit 7 as color
	 * and a 16-bit depth renderbuffer in rb[1], rebuilding it when the size changes, then binds it
	 * so later draws go offscreen until resetFBO. An incomplete status is only logged.
	 */
	public static void setFBO() {
		
		if (fbo[0] == 0 || fboWidth != LeptonRenderer.framebufferWidth || fboHeight != LeptonRenderer.framebufferHeight) {
			if (fbo[0] != 0) {
				GLES20.glDeleteFramebuffers(1, fbo, 0);
				GLES20.glDeleteRenderbuffers(2, rb, 0);
				GLES20.glDeleteTextures(1, tex, 0);
			}
			
			GLES20.glGenFramebuffers ( 1, fbo, 0);
			GLES20.glGenRenderbuffers(2, rb, 0);
			
			GLES20.glBindFramebuffer ( GLES20.GL_FRAMEBUFFER, fbo[0] );
			
			// Create a texture object
			GLES20.glGenTextures ( 1, tex, 0 );
			
		    // Bind the texture to specify that we are working with this texture, and allocate memory
			GLES20.glActiveTexture(GLES20.GL_TEXTURE7);
		    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[0]);

		    // Allocate the texture at framebuffer size
		    GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 
		    		LeptonRenderer.framebufferWidth, LeptonRenderer.framebufferHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
		    
		    // Attach the texture to the FBO at color attachment 0, that is where the color will go
		    GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, tex[0], 0 );
		    fboWidth = LeptonRenderer.framebufferWidth;
		    fboHeight = LeptonRenderer.framebufferHeight;
		    
			GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, rb[1]);
		
			GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, LeptonRenderer.framebufferWidth, LeptonRenderer.framebufferHeight);
		    // Attach the depth renderbuffer to the framebuffer
			GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, rb[1]);
			
			// Check whether the framebuffer is complete
			int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
			Log.e(TAG, "***** Framebuffer status=" + status);
			
			if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
				if(status == GLES20.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT)
					Log.e(TAG, "***** Framebuffer status=GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT");
				if(status == GLES20.GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS)
					Log.e(TAG, "***** Framebuffer status=GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS");
				if(status == GLES20.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT)
					Log.e(TAG, "***** Framebuffer status=GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT");
				if(status == GLES20.GL_FRAMEBUFFER_UNSUPPORTED)
					Log.e(TAG, "***** Framebuffer status=GL_FRAMEBUFFER_UNSUPPORTED");
			}
		}

		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0]);
		
    }
	
	public static void resetFBO() {
    	// Reset framebuffer binding (drawing to display)
	    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
	}
	
	/**
	 * Takes comma-separated hotspot ids and first clears all earlier tracking; null or "null"
	 * leaves nothing tracked. One id sets Lepton.TRACK_HOTSPOT to the first hotspot with that id.
	 * Several ids add each matching hotspot to its object's trackedHotspots, adding duplicates
	 * again, and start an empty trackedHotspotsList.
	 */
	public static void trackHotspot(String hotspotHex) {
		Lepton.TRACK_HOTSPOT = null;
		for (int i = 0; i < Lepton.MODEL.objectsVector.size(); i++) {
			LeptonObject object = Lepton.MODEL.objectsVector.get(i);
			if (object.trackedHotspots != null) object.trackedHotspots.clear();
		}
		LeptonRenderer.trackedHotspotsList = null;
		if (hotspotHex == null || hotspotHex.equals("null")) return;
		String[] hotspots = hotspotHex.split(",");
		if (hotspots.length == 1) {
			for (int i = 0; i < Lepton.hotspots.size(); i++) {
				LeptonHotspot hspt = Lepton.hotspots.get(i);
				if (hspt.hotspotID.equals(hotspotHex)) {
					Lepton.TRACK_HOTSPOT = hspt;
					Log.d(TAG, "lepton.TRACK_HOTSPOT=" + Lepton.TRACK_HOTSPOT.hotspotID);
					for (int j = 0; j < Lepton.MODEL.objectsVector.size(); j++) {
						LeptonObject object = Lepton.MODEL.objectsVector.get(j);
					}
					return;
				}
			}
		}
		else {
			LeptonRenderer.trackedHotspotsList = new StringBuilder(1024);
			for (int h = 0; h < hotspots.length; h++) {
				for (int i = 0; i < Lepton.hotspots.size(); i++) {
					LeptonHotspot hspt = Lepton.hotspots.get(i);
					if (hspt.hotspotID.equals(hotspots[h])) {
						LeptonObject object = Lepton.MODEL.objects.get(hspt.objectID);
						if (object != null) {
							if (object.trackedHotspots == null) object.trackedHotspots = new Vector<LeptonHotspot>();
							object.trackedHotspots.add(hspt);
						}
					}
				}
			}
		}
		
	}

	/**
	 * Scratch vectors for rayIntersectsSphere, shared by all instances, so its calls must not
	 * overlap.
	 */
	private static float[] tempVec0 = new float[4];
	private static float[] tempVec1 = new float[4];
	private static float[] tempVec2 = new float[4];

	private static float[] zeroVec = new float[]{ 0, 0, 0, 1 };

	/**
	 * Runs only in product tour mode and not on a VR client. Each size becomes the width that
	 * spans the set angle at camera distance, 2 * dist * tan(deg / 2): at 2000 mm, 0.5 degrees
	 * gives about 17.45 mm and 0.25 degrees about 8.73 mm.
	 */
	public static void recalcSize() {
		if (!VR.PRODUCT_TOUR_MODE || Lepton.VR_CLIENT) return;
		
		double dist = LeptonView.CAMERA.dist * Lepton.MODEL.mm;
		VR_HOTSPOT_SIZE_MAX_MM = (float)(Math.tan(VR_HOTSPOT_SIZE_MAX_DEG/180.0*Math.PI/2.0) * dist * 2.0);
		VR_HOTSPOT_SIZE_MIN_MM = (float)(dist * Math.tan(VR_HOTSPOT_SIZE_MIN_DEG/180.0*Math.PI/2.0) * 2.0);
	}
}
