/*
 * Renders a ground-plane shadow in two passes. prepare() draws the scene from a fixed light
 * direction into a 2048x2048 offscreen texture, which it creates the first time it runs. render()
 * then draws a flat floor mesh that samples that texture through textureProjectionModelView.
 * prepareFloorParameters() must run first so that calculateFloorParameters() sizes and places the
 * floor from the scene bounds and createFloorMesh() uploads it; until then render() returns at
 * once. prepare() changes global render flags, light angles, viewport and framebuffer for its pass
 * and puts them back before it returns.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.opengl.GLES30;
import android.util.Log;

import java.nio.FloatBuffer;

public class FloorShadow {

	private static final String TAG = "Lepton";
	/**
	 * Colour attachment of the shadow framebuffer, created once in setFBO() and bound by render()
	 * on texture unit 10 for the floor shader.
	 */
	public static int[] shadowTexID = new int[1];
	/**
	 * Bias times light projection times light modelview, rebuilt by each prepare(); it maps world
	 * positions to 0..1 shadow-texture coordinates in render().
	 */
	public static float[] textureProjectionModelView = new float[16];

	// SHADOWS
	private int[] fbo = new int[] {0};
	private int[] depthBuffer = new int[1];
	/**
	 * Floor vertex buffer; it stays 0 until createFloorMesh() uploads a mesh, and render() checks
	 * that to skip drawing.
	 */
	private int[] vbo = new int[1];
	/**
	 * Width and height in texels of both the shadow texture and its depth renderbuffer.
	 */
	private final int texSize = 2048;
	private float[] projectionModelView = new float[16];
	private float[] temp = new float[16];

	/**
	 * Fixed light angles, copied into Lepton's shadow increments only while prepare() runs.
	 */
	private float SHADOW_CASTING_LIGHT_THETA = 30;
	private float SHADOW_CASTING_LIGHT_PHI = -25;
	/**
	 * When true, prepare() fits an orthographic box to the caster bounds; otherwise it uses the
	 * renderer's normal projection.
	 */
	private static boolean ORTHOGRAPHIC = true;
	/**
	 * World-space bounds of the shadow-casting boxes, filled by getOrthographicParameters() and
	 * shared by all instances.
	 */
	private static float[] SHADOW_MIN = new float[3];
	private static float[] SHADOW_MAX = new float[3];
	private int frameNo = 0;
	private int vertexCount;
	/**
	 * Side of the square floor; 0 means not yet sized, and -1 is used as a flag by
	 * calculateFloorParameters().
	 */
	private float floorWidth;
	private float floorPosX;
	private float floorPosY;
	private float floorPosZ;
	/**
	 * Lowest Y captured when the floor was first sized.
	 */
	private float origFloorPosY;
    private float[] pixelBufferFloat;
    private int[] pixelBuffer;

	/**
	 * Clears the floor size and puts the X bounds back to the sentinel values that make
	 * prepareFloorParameters() recompute the floor.
	 */
	public void reset(){
		floorWidth = 0;
		Lepton.FLOOR_MIN_X = Float.POSITIVE_INFINITY;
		Lepton.FLOOR_MAX_X = 0;
	}

	public void prepareFloorParameters(){
		// Recomputes only while the X bounds still hold a sentinel: both zero, or min X infinite
		// after reset(). If they are still sentinels after the scene pass below, no mesh is built.
		if ((Lepton.FLOOR_MIN_X == 0 && Lepton.FLOOR_MAX_X == 0) || 
		    Lepton.FLOOR_MIN_X == Float.POSITIVE_INFINITY) {
			// Resets the modelview to identity before recomputing every transform and the global
			// bounds that the checks below read.
			MatrUtil.loadIdentity(Lepton.MODELVIEW_MATRIX);
		    Lepton.SCENE.calculateAllTransforms(true, true);
		    LeptonObject.getMinMaxXYZ(); //this globally calculates all object's min max XYZ
		    if (Lepton.FLOOR_MIN_X == Float.POSITIVE_INFINITY) { //+- is not enabled, do nothing
		    }
		    else if (Lepton.FLOOR_MIN_X == 0 && Lepton.FLOOR_MAX_X == 0) { //still nothing
		    }
		    else {
		        calculateFloorParameters();
			    createFloorMesh();
		    }
		}
	}

	/**
	 * Sets size and centre only while floorWidth is 0 and keeps them on later calls; the floor
	 * height is refreshed on every call.
	 */
	private void calculateFloorParameters() {
		if (floorWidth == 0) { //init
			if (Lepton.FLOOR_MIN_X == Float.POSITIVE_INFINITY){ //do nothing, +- is disabled
				floorWidth = -1; //just flag
				return;
			}
		    LeptonObject.getMinMaxXYZ();
		    floorPosX = (Lepton.FLOOR_MAX_X + Lepton.FLOOR_MIN_X) / 2;
		    floorPosZ = (Lepton.FLOOR_MAX_Z + Lepton.FLOOR_MIN_Z) / 2;
		    // The floor reaches three scene heights beyond half the larger horizontal span on each
		    // side. For X -1..1, Z -2..2 and Y 0..1: extLen = 3, halfExtent = 2, floorWidth = 10.
		    float extLen = 3 * (Lepton.FLOOR_MAX_Y - Lepton.FLOOR_MIN_Y);
		    float halfExtent = Math.max(Lepton.FLOOR_MAX_X - Lepton.FLOOR_MIN_X, Lepton.FLOOR_MAX_Z - Lepton.FLOOR_MIN_Z) / 2;
		    floorWidth = 2 * (extLen + halfExtent);
		    
		    origFloorPosY = Lepton.FLOOR_MIN_Y;
		}
		else if (floorWidth == -1) { //+- is disabled, restore
			floorWidth = 0;
		}
	    floorPosY = origFloorPosY;

		// Follows the current lowest Y, so the floor stays under objects that moved in Y after the
		// first sizing.
		if (Lepton.FLOOR_MIN_Y != floorPosY) { //object y transformations (e.g. open roof)
			floorPosY = Lepton.FLOOR_MIN_Y;
		}

		Log.d(TAG, "calculateFloorParameters this.floorWidth="+this.floorWidth+" this.floorPosX="+this.floorPosX+" this.floorPosZ="+this.floorPosZ+" this.floorPosY="+this.floorPosY);
    }
    
	/**
	 * Splits the floor into an 8x8 grid of cells with two triangles each, giving 384 vertices of
	 * (x, y, z, 1). Nothing is uploaded when floorWidth is not positive.
	 */
	private void createFloorMesh() {
        float divider = 8;
        float width = floorWidth / divider;
        
        vertexCount = (int) (2 * 3 * divider * divider);
        float[] floorVertices = new float[vertexCount * 4];
        
		float posY = floorPosY;
		
        if (floorWidth > 0) {
            // posX and posZ are the centre of the first cell, and each cell spans plus and minus
            // half a cell width. With floorWidth 10, cells are 1.25 wide and cover centre-5 to
            // centre+5.
            float posX = floorPosX - floorWidth / 2 + width / 2;
            float posZ = floorPosZ - floorWidth / 2 + width / 2;
            
            int h = 0;
            for (int z = 0; z < divider; z++) {
                for (int x = 0; x < divider; x++) {
                    // The first triangle is (-x,+z), (-x,-z), (+x,+z) and the second is (-x,-z),
                    // (+x,-z), (+x,+z); together they cover the cell.
                    floorVertices[h++] = posX + x * width - width / 2;
                    floorVertices[h++] = posY;
                    floorVertices[h++] = posZ + z * width + width / 2;
                    floorVertices[h++] = 1;

                    floorVertices[h++] = posX + x * width - width / 2;
                    floorVertices[h++] = posY;
                    floorVertices[h++] = posZ + z * width - width / 2;
                    floorVertices[h++] = 1;

                    floorVertices[h++] = posX + x * width + width / 2;
                    floorVertices[h++] = posY;
                    floorVertices[h++] = posZ + z * width + width / 2;
                    floorVertices[h++] = 1;
                    
                    floorVertices[h++] = posX + x * width - width / 2;
                    floorVertices[h++] = posY;
                    floorVertices[h++] = posZ + z * width - width / 2;
                    floorVertices[h++] = 1;
                    
                    floorVertices[h++] = posX + x * width + width / 2;
                    floorVertices[h++] = posY;
                    floorVertices[h++] = posZ + z * width - width / 2;
                    floorVertices[h++] = 1;
                    
                    floorVertices[h++] = posX + x * width + width / 2;
                    floorVertices[h++] = posY;
                    floorVertices[h++] = posZ + z * width + width / 2;
                    floorVertices[h++] = 1;
                }
            }
            
    		// Any earlier floor buffer is deleted before a new one is generated, so rebuilding the
    		// floor does not leave the old buffer allocated.
    		if (vbo[0] != 0) GLES20.glDeleteBuffers(1, vbo, 0);
    		GLES20.glGenBuffers(1, vbo, 0); 
    		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo[0]);
        	// Size in bytes is vertices times 4 floats times 4 bytes: 384 * 16 = 6144.
        	GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexCount * 4 * 4, FloatBuffer.wrap(floorVertices), GLES20.GL_STATIC_DRAW);
        	Log.d(TAG,"Floor mesh created and loaded floorPosY="+floorPosY);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////

    private void setFBO(){
		// The framebuffer, texture and depth renderbuffer are created only while fbo[0] is still
		// 0; later calls just bind the existing framebuffer.
		if (fbo[0] == 0){
			// Create a frame buffer object
			GLES20.glGenFramebuffers(1, fbo, 0); 	//Create The Framebuffer
			Log.d(TAG," Shadow FBO created "+fbo[0]);
			GLES20.glBindFramebuffer (GLES20.GL_FRAMEBUFFER, fbo[0]);	//Bind The Framebuffer
			//====================================================================================
			// Create the 2D texture for the FBO color attachment.
			GLES20.glGenTextures(1, shadowTexID, 0);
			Log.d(TAG," Shadow texture created "+shadowTexID[0]);
			GLES20.glActiveTexture (GLES20.GL_TEXTURE6);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, shadowTexID[0]);
			GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
			GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
			// With self shadows the colour target is one 32-bit float red channel, which is an ES
			// 3.0 format; otherwise it is an 8-bit RGBA texture.
			if (Lepton.SELF_SHADOWS) {
				GLES20.glTexImage2D (GLES20.GL_TEXTURE_2D, 0, GLES30.GL_R32F, texSize, texSize, 0, GLES30.GL_RED, GLES20.GL_FLOAT, null);
			} else {
				GLES20.glTexImage2D (GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, texSize, texSize, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
			}
			GLES20.glFramebufferTexture2D (GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, shadowTexID[0], 0);
			GLES20.glGenRenderbuffers(1, depthBuffer, 0);		// create render buffer and bind 24-bit depth buffer
			GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, depthBuffer[0]);
			GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES30.GL_DEPTH_COMPONENT24, texSize, texSize);
			GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, depthBuffer[0]);
			Log.d(TAG,"getError 0 0x"+Integer.toHexString(GLES20.glGetError()));
			//====================================================================================
		}
		GLES20.glBindFramebuffer (GLES20.GL_FRAMEBUFFER, fbo[0]);	//Bind The Framebuffer
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	private static float[]	tempVec0 = new float[3];

	/**
	 * Renders the shadow map. It binds the offscreen framebuffer, draws the scene with the shadow
	 * shader from the fixed light angles, and stores the matrix render() uses to look up the
	 * result.
	 */
	public void prepare(){
		if (LeptonRenderer.CHECK_GL_ERROR) LeptonRenderer.checkGLError("FloorShadow.prepare 0 ");

        LeptonRenderer.RENDER_SHADOW = true;
		
		setFBO();

		if (LeptonRenderer.CHECK_GL_ERROR) LeptonRenderer.checkGLError("FloorShadow.prepare 1 ");

        Shaders.useProgram(Shaders.SHADOW_SHADER);
        GLES20.glDisable(GLES20.GL_BLEND); 
        // Only the red channel is written, which matches the single-channel float target used for
        // self shadows.
        GLES20.glColorMask(true, false, false, false);
        GLES20.glDepthMask(true);
	    GLES20.glEnable(GLES20.GL_DEPTH_TEST);

		Lepton.thetaShadowIncrement = SHADOW_CASTING_LIGHT_THETA; //fixed light source for shadow
		Lepton.phiShadowIncrement = SHADOW_CASTING_LIGHT_PHI;

        MatrUtil.loadIdentity(Lepton.MODELVIEW_MATRIX);
        LeptonView.CAMERA.apply(Lepton.renderer.thetaIncrement, ORTHOGRAPHIC ? 1 : 2);

        Lepton.SCENE.calculateAllTransforms(true, true);

        if (ORTHOGRAPHIC) {
        	getOrthographicParameters(Lepton.SCENE);
		    // Near and far come from the caster Z range, scaled by 0.95 and 1.05. With Z from -10
		    // to -2, near = 1.9 and far = 10.5, slightly wider than the casters.
		    float maxDist = SHADOW_MAX[2] * 0.95f;
		    float minDist = SHADOW_MIN[2] * 1.05f;
			float nearVal = -1 * maxDist;
			float farVal = -1 * minDist;
			MatrUtil.loadOrthographic(Lepton.PROJECTION_MATRIX, SHADOW_MIN[0], SHADOW_MAX[0], SHADOW_MIN[1], SHADOW_MAX[1], nearVal, farVal);
        }
        else {
        	Lepton.renderer.buildProjection();
        }
                
        //////////////////////////////////////////////////////////////////////////////////////////
		
		if (LeptonRenderer.CHECK_GL_ERROR) LeptonRenderer.checkGLError("FloorShadow.prepare 2 ");

        //centre transformation matrix needs to scale & shift values onto the 0 to 1 range: scale 0.5f, loc 0.5f
    	MatrUtil.loadIdentity(textureProjectionModelView);
    	// Translate, then scale, gives the bias that maps clip coordinates -1..1 to 0..1.
    	// Multiplying by projection and modelview afterwards yields world-to-shadow-texture.
    	MatrUtil.translateApply(textureProjectionModelView, 0.5f, 0.5f, 0.5f);
    	MatrUtil.scaleApply(textureProjectionModelView, 0.5f, 0.5f, 0.5f); 
    	MatrUtil.multiply(temp, textureProjectionModelView, Lepton.PROJECTION_MATRIX);
    	MatrUtil.multiply(textureProjectionModelView, temp, Lepton.MODELVIEW_MATRIX);

    	// clean buffer bit before rendering
        GLES20.glViewport(1, 1, texSize-2, texSize-2);
		if (Lepton.SELF_SHADOWS) {
			GLES20.glClearColor(1f, 1f, 1f, 1f); //depth=1 (max distance)
		} else {
			GLES20.glClearColor(0f, 0f, 0f, 1f);
		}

	    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

		if (LeptonRenderer.CHECK_GL_ERROR) LeptonRenderer.checkGLError("FloorShadow.prepare 3 ");

		LeptonRenderer.setGlobalBufferObject(0,true);
		
		Lepton.SCENE.renderScene();
		
		// The clear colour goes back to black after the white depth clear, so later clears are not
		// white.
		if (Lepton.SELF_SHADOWS) {
			GLES20.glClearColor(0f, 0f, 0f, 1f);
		}
		
		//////////////////////////////////////////////////////////////////////////////////////////
		
		if (LeptonRenderer.CHECK_GL_ERROR) LeptonRenderer.checkGLError("FloorShadow.prepare 4 ");
		
		GLES20.glColorMask(true, true, true, true);
		// Returns to the default framebuffer; the viewport height below leaves out the toolbar.
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		LeptonRenderer.RENDER_SHADOW = false;

		GLES20.glViewport(0, 0, LeptonRenderer.framebufferWidth, LeptonRenderer.framebufferHeight-LeptonRenderer.TOOLBAR_HEIGHT); //back to normal everything	            

		// The shadow increments are zeroed so the fixed light angles apply only during this pass.
		Lepton.thetaShadowIncrement = 0;
		Lepton.phiShadowIncrement = 0;

	    GLES20.glDepthMask(true);
	    GLES20.glEnable(GLES20.GL_DEPTH_TEST);

		if (LeptonRenderer.CHECK_GL_ERROR) LeptonRenderer.checkGLError("FloorShadow.prepare 5 ");
	}

	///////////////////////////////////////////////////////////////////////////////////////////

	public void render(){
		// Draws nothing until createFloorMesh() has uploaded a buffer.
		if (vbo[0] == 0) return;

		Shaders.useProgram(Shaders.FLOOR_SHADER);

    	// The floor perspective puts near at a quarter of -GLOBAL_MAX_Z and far at ten times
    	// -GLOBAL_MIN_Z, with a square aspect. It is then premultiplied by the renderer
    	// orientation and the current modelview.
    	float near = -Lepton.GLOBAL_MAX_Z * 0.25f;
    	float far = -Lepton.GLOBAL_MIN_Z * 10f;
    	float aspect = 1f;
    	MatrUtil.loadPerspective(projectionModelView, LeptonView.CAMERA.fov, aspect, near, far);
    	MatrUtil.multiply(temp, LeptonRenderer.orientation, projectionModelView);
		MatrUtil.multiply(projectionModelView, temp, Lepton.MODELVIEW_MATRIX);
		if (ViewBox.VIEWBOX != null) ViewBox.VIEWBOX.applyTransform(projectionModelView);
		Uniforms.setUniformMatrix4x4(0, projectionModelView); //mvpMatrix (shadow camera)
    	Uniforms.setUniformMatrix4x4(1, textureProjectionModelView); //textureMatrix
    	// Sampler 2 reads unit 10, the unit the shadow texture is bound to just below.
    	Uniforms.setUniform1i(2, 10); //textureID
		if (Lepton.ARCoreMode()) {
			// Alpha is fixed at 8 in AR mode; otherwise it is the product of the two reflection
			// fade factors.
			Uniforms.setUniform1f(3, 8f);
		} else {
			Uniforms.setUniform1f(3, LeptonRenderer.reflectionFadingAlpha * LeptonRenderer.zoomReflectionFade); //alpha
		}
        GLES20.glActiveTexture (GLES20.GL_TEXTURE10); 
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, shadowTexID[0]);
        GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);

    	GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo[0]);
	   	GLES20.glEnableVertexAttribArray(0);
	   	// The mesh holds only 4-float positions with a 16-byte stride, so attributes 1 and 2 are
	   	// turned off.
	   	GLES20.glVertexAttribPointer(0, 4, GLES20.GL_FLOAT, false, 4*4, 0);
	   	GLES20.glDisableVertexAttribArray(1);
	   	GLES20.glDisableVertexAttribArray(2);
        GLES20.glEnable(GLES20.GL_BLEND); 
        // Premultiplied-alpha blending: the source is added as is and the destination is scaled by
        // one minus source alpha.
        GLES20.glBlendFunc (GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	    GLES20.glDisable(GLES20.GL_DEPTH_TEST); //make sure we overdraw
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount);
		
		// Restores the main program, blending, depth test and the global buffer binding for the
		// rest of the frame.
		Shaders.useProgram(Shaders.MAIN_SHADER);
        GLES20.glDisable(GLES20.GL_BLEND);
	    GLES20.glEnable(GLES20.GL_DEPTH_TEST); //back to normal
	    LeptonRenderer.setGlobalBufferObject(0,true);
	}

	/**
	 * Walks the object tree, growing SHADOW_MIN/MAX by the eight world-space corners of each
	 * qualifying mesh's bounding box; the extents reset only when it is called with the scene
	 * root. Objects with isEHL set, zero effective alpha or no box add nothing, but their children
	 * are still visited. tempVec0 is static scratch shared by every call.
	 */
	private static void getOrthographicParameters(LeptonObject object){		
		if (object == Lepton.SCENE){
			SHADOW_MIN[2] = SHADOW_MIN[1] = SHADOW_MIN[0] = Float.MAX_VALUE;
			SHADOW_MAX[2] = SHADOW_MAX[1] = SHADOW_MAX[0] = -Float.MAX_VALUE;
		}
		if (object.hasMesh && !object.isEHL && object.effectiveAlpha > 0 && object.bb != null){
			for (int i=0; i<8; i++){
				MatrUtil.multiplyByVec3(tempVec0, object.worldTransform, object.bb[i], 0);
				for (int j=0; j<3; j++){
					if (tempVec0[j] < SHADOW_MIN[j]) SHADOW_MIN[j] = tempVec0[j];
					if (tempVec0[j] > SHADOW_MAX[j]) SHADOW_MAX[j] = tempVec0[j];
				}
			}
		}

		if (object.children != null && object.children.length > 0)
			for (int i=0; i<object.children.length; i++){
				getOrthographicParameters(object.children[i]);
			}
	}
}
