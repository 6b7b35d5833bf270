/*
 * Supplies the head pose for emulated VR on a phone. initialize marks emulation in the renderer
 * and the JavaScript layer and starts the rotation vector listener on Daydream or ARCore devices.
 * On ARCore devices it also starts an ARCore session attached to an external camera texture.
 * getModelView then returns a view matrix from the ARCore camera while a session exists and
 * USE_ARCORE is set, and from the latest sensor reading otherwise; both paths update PSI_RAD and
 * record ORIG_THETA once. onSensorChanged and getModelView share the rotation array under a lock
 * on the listener instance, and adjustFOV narrows the field of view according to PSI_RAD.
 */
package com.brivorio.android.lepton;

import android.app.AlertDialog;
import android.app.Service;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import com.google.ar.core.Camera;
import com.google.ar.core.Config;
import com.google.ar.core.Frame;
import com.google.ar.core.Session;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.SessionPausedException;

import javax.microedition.khronos.opengles.GL10;

public class LeptonVREmulation implements SensorEventListener
{
	private static String
	TAG = "Lepton";

	private static SensorManager
	sensorManager = null;

	private static Sensor
	rotationSensor = null;

	/**
	 * Current listener, also the lock shared by onSensorChanged and getModelView, so start must
	 * run before getModelView.
	 */
	private static LeptonVREmulation
	thisVREmulation = null;

	/**
	 * Rotation matrix from the last sensor read; it starts as identity.
	 */
	private static float[]
	cameraModelView = new float[ 16 ];

	static
	{
		MatrUtil.loadIdentity( cameraModelView );
	}

	/**
	 * First three values of the last rotation vector event.
	 */
	static float[]
	rotation = new float[ 3 ];

	/**
	 * Orientation angles from the remapped matrix, in degrees once getModelView has converted
	 * them.
	 */
	public static float[]
	angles = new float[ 3 ];

	static float[]
	temp = new float[ 16 ];


	public static boolean
	USE_ARCORE = true;

	/**
	 * Angle read from the current view in radians: angles[2] on the sensor path and -atan2(m[4],
	 * m[5]) on the ARCore path; adjustFOV reads it.
	 */
	static float
	PSI_RAD = 0;

	/**
	 * -10000 marks the start angle as not yet captured; getModelView stores the first reading and
	 * reset restores the mark. The sensor path stores degrees, the ARCore path radians.
	 */
	static float
	ORIG_THETA = -10000;

	private static Session
	session = null;

	private static Frame
	frame;

	private static Config
	config;

	private static float[]
	frameModelView = new float[ 16 ];

	private static Camera
	arCamera;

	/**
	 * Camera texture name; its initial 0 is not a texture, so allocateTexture generates one on
	 * first use.
	 */
	private static int[]
	texID = new int[ 1 ];


	private static AlertDialog
	choiceDialog= null;


	public static void initialize()
	{
		LeptonRenderer.VR_EMULATION = true;
		VR.stereoPass = 0;
		VR.PRODUCT_TOUR_MODE = false;
		UI.execute( "var VR_EMULATION = true;" );
		Log.w( TAG, "VR_EMULATION = true" );		
		UI.fireEvent( "vrDisplayOn(true,EVR)" );
		// The sensor listener runs on ARCore devices too, so the sensor path is ready if the
		// session cannot start.
		if ( Lepton.DAYDREAM_DEVICE || Lepton.ARCORE_DEVICE )
		{
			LeptonRenderer.VR_EMULATION_ORI = true;
			start();
		}
		if( Lepton.ARCORE_DEVICE )
			startARCoreSession();
   		Log.w( TAG, "***** WebView removed from hierarchy" );
	}


	private static void startARCoreSession()
	{
		try
		{
			// If ARCore cannot create a session, session stays null and getModelView uses the
			// sensors.
			session = new Session( Lepton.activity );
		} catch( Exception e ) {
			Log.e( TAG, "ARCore refused to initialize AR!" );
			return;
		}
		config = new Config( session );
		session.configure( config );
		// Any failure while setting geometry or texture, or while resuming, drops the session and
		// falls back to the sensors in the same way.
		try
		{
			session.setDisplayGeometry( Lepton.tangoAndroidRotation, LeptonRenderer.framebufferWidth, LeptonRenderer.framebufferHeight );
			allocateTexture();
			session.setCameraTextureName( texID[0] );
			session.resume();
			Log.w( TAG, "***** ARCore session resumed!" );
		}
		catch( Exception e )
		{
		    System.err.println( e );
		    session = null;
		}
	}

	private static void allocateTexture()
	{
		// A name is generated only when none is held or the GL context no longer knows the held
		// one.
		if ( texID[0] == -1  ||  GLES20.glIsTexture( texID[0] ) == false )
		{
			GLES20.glGenTextures( 1, texID, 0 );
			// Bound on texture unit 8 as an external OES texture, with edge clamping and linear
			// filtering.
			GLES20.glActiveTexture( GLES20.GL_TEXTURE8 );
			GLES20.glBindTexture( GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texID[0] );
			GLES20.glTexParameteri( GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_S,      GL10.GL_CLAMP_TO_EDGE );
			GLES20.glTexParameteri( GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_T,      GL10.GL_CLAMP_TO_EDGE );
			GLES20.glTexParameteri( GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR );
			GLES20.glTexParameteri( GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR );
			session.setCameraTextureName( texID[0] );
		}
	}


	public static void start()
	{
		Log.w(TAG,"***** Start LeptonVREmulation(Gravity) session for emulated VR");
		// Unregistering the previous listener keeps a restart from leaving two listeners writing
		// rotation.
		if ( thisVREmulation != null )
			sensorManager.unregisterListener( thisVREmulation );
		sensorManager = (SensorManager) Lepton.activity.getSystemService( Service.SENSOR_SERVICE );
		Log.w(TAG,"***** sensorManager created");
		rotationSensor = sensorManager.getDefaultSensor( Sensor.TYPE_ROTATION_VECTOR );		// rotation vector sensor
		thisVREmulation = new LeptonVREmulation();
		// Sampling period of 1000 microseconds with no batching latency.
		sensorManager.registerListener( thisVREmulation, rotationSensor, 1000, 0 );
	}


	/**
	 * Fills modelView with the current view; when the ARCore camera is unavailable or the session
	 * is paused, it returns without writing, so the caller's previous contents remain.
	 */
	public static void getModelView( float[] modelView )
	{
		boolean noFrame = true;
		synchronized( thisVREmulation )
		{
			if ( USE_ARCORE  &&  Lepton.ARCORE_DEVICE  &&  session != null )
			{
				try
				{
					frame = session.update();
					noFrame = false;
				}
				catch ( CameraNotAvailableException e )
				{
					Log.e(TAG,"Camera not available" );
					return;
				}
				catch (SessionPausedException e)
				{
					Log.e(TAG,"Session paused" );
				}
				if ( ! noFrame )
				{
					arCamera = frame.getCamera();
					arCamera.getViewMatrix( modelView, 0 );
					// ARCore translations are in metres; dividing by MODEL.mm/1000 rescales them,
					// so with mm = 2 the scale is 0.002 and 0.5 m becomes 250. MODEL must be set
					// on this path.
					float scale = Lepton.MODEL.mm/1000.0f;
					modelView[12] /= scale;
					modelView[13] /= scale;
					modelView[14] /= scale;
					PSI_RAD = -(float)Math.atan2( modelView[4], modelView[5] );
					Math.atan2( modelView[6], modelView[10] );
					if ( ORIG_THETA <= - 9999 )
						ORIG_THETA = (float)Math.atan2( - modelView[2], Math.sqrt(modelView[6]*modelView[6] + modelView[10]*modelView[10]) );
				}
				return;
			}
			// rotation is read under the same lock onSensorChanged writes it with, so all three
			// values come from one event.
			SensorManager.getRotationMatrixFromVector( cameraModelView, rotation );
			// The two axis codes remap the device frame; the rotation matrix is copied out
			// unremapped.
			SensorManager.remapCoordinateSystem( cameraModelView, SensorManager.AXIS_X, SensorManager.AXIS_MINUS_Z, temp );
			SensorManager.getOrientation( temp, angles );
			// Roll is taken in radians before the angles are converted to degrees.
			PSI_RAD = angles[2];
			for ( int i=0; i<3; i++ )
				angles[i] *= 180/(float)Math.PI;
			if ( ORIG_THETA <= - 9999 )
				ORIG_THETA = angles[0];
			System.arraycopy( cameraModelView, 0, modelView, 0, 16 );
		}
	}


	public void onSensorChanged( SensorEvent event )
  	{
		synchronized( thisVREmulation )
		{
			System.arraycopy( event.values, 0, rotation, 0, 3 );
		}
	}


	public void onAccuracyChanged( Sensor sensor, int accuracy )
	{
		
	}

	public static void reset()
	{
		// Clears the captured start angle so the next getModelView records a new one.
		ORIG_THETA = - 10000;
	}


	public static float adjustFOV( float fovRad )
	{
		// The ease input is 1 when PSI_RAD is 0 and 0 at plus or minus 90 degrees; the result
		// gives the unchanged field of view the weight ease.
		float ease = Ease.easeInOutCubic(	Math.abs(
										 (float)Math.abs(PSI_RAD/Math.PI*180)
										 - 90
									   ) / 90
								);
		int width = LeptonRenderer.framebufferWidth, height = LeptonRenderer.framebufferHeight;
		float aspection = (float)width/(float)height;
		// Aspect is kept at least 1 in either orientation.
		if ( aspection < 1 )
			aspection = 1/aspection;
		// For 1920 by 1080 the aspect is about 1.778 and the divisor about 1.389, so a 1.2 rad
		// field of view shrinks to about 0.864.
		float fovRad1 = fovRad/(1+(aspection-1)/2);
		return fovRad*ease + (1-ease)*fovRad1;
	}
}
