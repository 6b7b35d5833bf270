/*
 * Keeps fog settings in static state and pushes them to shader uniforms. setFog() either sets near
 * and far at once or starts a timed linear transition, and setFogPar() advances that transition
 * and uploads the values. After any setFog() call FOG_ENABLED stays true, so setFogPar() keeps
 * uploading, with near and far of 2 when fog is off.
 */
package com.brivorio.android.lepton;

import android.util.Log;

public class Fog {

	private static String TAG="Lepton";

	public static boolean FOG_ENABLED = false;
	/**
	 * FOG says whether the fog values are applied; FOG_ENABLED only records that setFog() was
	 * called.
	 */
	private static boolean FOG = false;
	private static boolean SHADERS_LOADED = false;

	private static float NEAR;
	private static float FAR;
	
	private static float ORIGIN_NEAR;
	private static float ORIGIN_FAR;
	private static float TARGET_NEAR;
	private static float TARGET_FAR;

	private static float ANIMATION_TIME;
	private static double ANIMATION_START_TIME=0;

	/////////////////////////////////////////////////////////////////////////////////////////////
	
	public static void setFog(boolean switcher, float near, float far, float time){
        Log.d(TAG,"setFog near="+near+" far="+far+" time="+time);
    	if (time > 0){
    		ANIMATION_TIME = time;
    		ANIMATION_START_TIME = Lepton.getTime();
    		// A transition starts from the current values, or from 1 when fog is off. Turning fog
    		// off targets 1, and FOG stays true until setFogPar() sees the transition end.
    		ORIGIN_NEAR = FOG ? NEAR : 1;
    		ORIGIN_FAR = FOG ? FAR : 1;
        	if (!switcher){
        		TARGET_NEAR=1;
        		TARGET_FAR=1;
        	}
        	else {
        		TARGET_NEAR=near;
        		TARGET_FAR=far;        		
        		FOG = true;
        	}
        }
    	else {
    		if (!switcher) {
    			FOG=false;
    			NEAR=2;
    		    FAR = 2;
    		}
        	else {
        		NEAR=near;
    		    FAR = far;        		
        		FOG = true;
        	}    		
    	}
    	FOG_ENABLED=true; // if fog is enabled once, it is enabled for app's life
	}
    
	public static void setFogPar(boolean skipTexelSize, boolean RTTenabled){
		if (FOG_ENABLED){
			Log.d(TAG,"FOG enabled");
			if (!SHADERS_LOADED){
				Shaders.loadProperProgram();
				SHADERS_LOADED = true;
			}
			
			if (ANIMATION_START_TIME > 0){
				double timeElapsed = Lepton.getTime() - ANIMATION_START_TIME;
				if (timeElapsed > ANIMATION_TIME){
					NEAR = TARGET_NEAR;
					FAR = TARGET_FAR;
					if (TARGET_NEAR == 1) FOG = false;
					ANIMATION_START_TIME = 0;
				}
				else {
					// Linear blend: with origin near 1, target 0.2, time 2 and 0.5 elapsed,
					// progress is 0.25 and near becomes 0.8.
					double progress = timeElapsed / ANIMATION_TIME;
					NEAR = (float)(ORIGIN_NEAR + (TARGET_NEAR - ORIGIN_NEAR) * progress);
					FAR = (float)(ORIGIN_FAR + (TARGET_FAR - ORIGIN_FAR)* progress);
				}
			}
			
	    	if (FOG){
	        	Uniforms.setUniform1f(21, NEAR); //fog near
	        	Uniforms.setUniform1f(22, FAR); //fog far       		
	    	}
	    	else {
	        	Uniforms.setUniform1f(21, 2); //fog near
	        	Uniforms.setUniform1f(22, 2); //fog far 
	    	}
	    	Uniforms.setUniform1f(23, LeptonRenderer.FOG_ZNEAR); //fog zNear
	    	Uniforms.setUniform1f(24, LeptonRenderer.FOG_ZFAR); //fog zFar

			if (!skipTexelSize) {
				if (RTTenabled){
					Uniforms.setUniform1i(28, 1);
				}
				else {
					Uniforms.setUniform1i(28, 0);
				}
				Uniforms.setUniform1f(26, (float) 1/ LeptonRenderer.framebufferWidth); //texel width
				Uniforms.setUniform1f(27, (float) 1/ LeptonRenderer.framebufferHeight); //texel height
			}

			Uniforms.setUniform1i(25, 6);          //fog uniform
		}
	}
}
