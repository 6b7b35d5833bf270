/*
 * Draws text or a list of menu items onto a bitmap and shows it as a VR image placed relative to
 * the camera, or hands the text to Lepton's ContainerVR display when CONTAINERVR is set.
 * createVRDialog and createVRMenu fill the shared imagePars array, create the image through
 * LeptonVRImage and store it in dialog. Later calls to setVRDialogMessage, setPercent,
 * setVRDialogAlpha and renderVRDialog act on that stored image, and dismissVRDialog deletes it.
 * The font size and message of the last dialog are kept, so redraws match it. A small second image
 * shows the frame rate and is built through the same path under its own name.
 */
package com.brivorio.android.lepton;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Hashtable;

public class LeptonVRDialog
{
	private static String
	TAG = "Lepton";

	/**
	 * The image most recently made by createVRDialog or createVRMenu; null when none is shown,
	 * which most methods check before acting.
	 */
	public static LeptonVRImage
	dialog = null;

	/**
	 * Frame-rate image; showFPS recreates it when it is missing or marked deleted, because
	 * dismissVRDialog deletes it without clearing this field.
	 */
	private static LeptonVRImage
	fpsDialog = null;

	/**
	 * Last percentage drawn, truncated to a tenth; setPercent uses it with lastTime to limit
	 * redraws.
	 */
	private static float
	prevPercent = 0f;

	private static double
	lastTime = 0;

	private static int[]
	texID = { -1 };

	/**
	 * Font size of the last dialog or menu, reused by setVRDialogMessage and setPercent.
	 */
	public static int
	fontSize = 0;


	/**
	 * The two names are used by dismissVRDialog and showFPS to delete or position the images by
	 * name; message holds the last dialog text for setPercent.
	 */
	public static String
	dialogName = "$$$VRDialog",
	fpsDialogName = "$$$FPSDialog",
	message;

	/**
	 * Parameter list for LeptonVRImage.createVRImage, shared by every create call: the create
	 * methods overwrite the type, width, height and distance slots each time, and showFPS changes
	 * the name slot only for the duration of its call.
	 */
	private static String[]
	imagePars =
		{	"undefined",						//  0 name
			"hud", 								//  1 type of image
			"$$$VRDialog",						//  2 uri
			"$$$VRDialog",						//  3 bitmap
			"undefined",						//  4 imageWidth
			"undefined",						//  5 imageHeight
			"camera",							//  6 reference
			"0.0",								//  7 x in mm from center
			"0.0",								//  8 y in mm from center
			"undefined",						//  9 distance in mm
			"undefined",						// 10 shape
			"undefined",						// 11 shapePars
			"undefined",						// 12 lock
			"undefined",						// 13 placeOnSurface
			"undefined",						// 14 adjustZPosition
			"undefined",						// 15 applyHeight
			"undefined",						// 16 depthMask
			"undefined",						// 17 nearDistance
			"true"								// 18 orient active
		};


	public static Bitmap createBitmap( float backgroundR, float backgroundG, float backgroundB,
									   float textR, float textG, float textB,
									   String text, String fontName, int fontSize_ )
	{
		Typeface typeface = Typeface.create( fontName, Typeface.NORMAL );
		Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );
		paint.setTypeface( typeface );
		paint.setTextSize( fontSize_ );
		paint.setARGB( 0xFF, (int)(255*textR), (int)(255*textG), (int)(255*textB) );
		paint.measureText( text );
		Rect bounds = new Rect();
		paint.getTextBounds( text, 0, text.length(), bounds );
		// Text bounds are padded by 10 pixels, and each side is then passed through
		// LeptonMaterial.powerOfTwo.
		int width = bounds.width()+10;
		int height = bounds.height()+10;
		width = LeptonMaterial.powerOfTwo( width );
		height = LeptonMaterial.powerOfTwo( height );
		Bitmap bitmap = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
		Canvas canvas = new Canvas( bitmap );
		canvas.drawARGB( 0xFF, (int)(255*backgroundR), (int)(255*backgroundG), (int)(255*backgroundB) );
		// Text is centred in the bitmap: for 100 by 20 text bounds on a 128 by 32 bitmap, x is 14,
		// y is 6 and the baseline is drawn at 32 - 6 = 26.
		int x = (width - bounds.width()) /2;
		int y = (height - bounds.height()) /2;
		canvas.drawText( text, 0, text.length(), x, height-y, paint );
		return bitmap;
	}


	public static LeptonVRImage createVRDialog( float backgroundR, float backgroundG, float backgroundB,
			                                    float textR, float textG, float textB,
			                                    String text, String fontName, int fontSize_ )
	{
		Log.d(TAG,"createVRDialog for text:'"+text+"'");
		// In ContainerVR mode the text goes to Lepton and no image is created, so callers receive
		// null and dialog keeps its previous value.
		if ( Lepton.CONTAINERVR )
		{
			Lepton.showInContainerVR( text );
			return null;
		}
		Bitmap bitmap = createBitmap( backgroundR, backgroundG, backgroundB,
				                      textR, textG, textB,
				                      text, fontName, fontSize_ );
		int width = bitmap.getWidth(), height = bitmap.getHeight();
		imagePars[1] = "hud";
		// Without a model, width, height and a distance of 500 are passed as they are; with one,
		// each is divided by MODEL.mm.
		if( Lepton.MODEL == null )
		{
			imagePars[4] = Integer.toString( width );
			imagePars[5] = Integer.toString( height );	
			imagePars[9] = "500";
		} else {
			imagePars[4] = Float.toString( width / Lepton.MODEL.mm );
			imagePars[5] = Float.toString( height / Lepton.MODEL.mm );	
			imagePars[9] = Float.toString( 500 / Lepton.MODEL.mm );
		}
		dialog = LeptonVRImage.createVRImage( imagePars );
		dialog.VRDialog = true;
		dialog.setVRImageBitmap( bitmap );
		dialog.followTheta = true;
		// Stored so setPercent can prefix the progress text and showFPS can restore it.
		message = text;
		fontSize = fontSize_;
		return dialog;
	}


	public static String getMessage()
	{
		return message;
	}


	public static Bitmap createBitmapMenu( float backgroundR, float backgroundG, float backgroundB,
									       float textR, float textG, float textB,
									       String[] items, String fontName, int fontSize_ )
	{
		Typeface typeface = Typeface.create( fontName, Typeface.NORMAL );
		Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );
		paint.setTypeface( typeface );
		paint.setTextSize( fontSize_ );
		paint.setARGB( 0xFF, (int)(255*textR), (int)(255*textG), (int)(255*textB) );
		Rect bounds = new Rect();
		int width = 0;
		// Only the widest item's bounds are kept, and its height also sets the row height for
		// every item.
		for ( int i=0; i<items.length; i++ )
		{
			Rect bounds_ = new Rect();
			paint.getTextBounds( items[i], 0, items[i].length(), bounds_ );
			if ( bounds_.width() > width )
			{
				width = bounds_.width();
				bounds = bounds_;
			}
		}
		for ( int i=0; i<items.length; i++ )
			Log.w(TAG,""+i+": Item:"+items[i]+" length="+items[i].length());
		int count = items.length;
		// Each row is the widest item's size plus 30 pixels, and the total height is row height
		// times item count before powerOfTwo. items must not be empty, because count divides the
		// height below.
		int width_ = bounds.width()+30;
		int height = bounds.height()+30;
		width_ = LeptonMaterial.powerOfTwo( width_ );
		height = LeptonMaterial.powerOfTwo( height*count );
		Bitmap bitmap = Bitmap.createBitmap( width_, height, Bitmap.Config.ARGB_8888 );
		Canvas canvas = new Canvas( bitmap );
		canvas.drawARGB( 0xFF, (int)(255*backgroundR), (int)(255*backgroundG), (int)(255*backgroundB) );
		int x = (width_ - bounds.width()) /2;
		// Rows share the bitmap height evenly; dy starts at zero, so item 0 has its baseline in
		// the bottom row and each later item sits one row higher.
		int deltay = height/count;
		int y = (deltay - bounds.height()) /2;
		int dy = 0;
		for ( int i=0; i<count; i++ )
		{
			canvas.drawText( items[i], 0, items[i].length(), x, height-y-dy, paint );
			dy += deltay;
		}
		return bitmap;
	}


	public static LeptonVRImage createVRMenu( float backgroundR, float backgroundG, float backgroundB,
			                                  float textR, float textG, float textB,
			                                  String[] items, String fontName, int fontSize_ )
	{
		// As in createVRDialog, ContainerVR receives the items and the caller gets null.
		if ( Lepton.CONTAINERVR )
		{
			Lepton.showMenuInContainerVR( items );
			return null;
		}
		Bitmap bitmap = createBitmapMenu( backgroundR, backgroundG, backgroundB,
				                          textR, textG, textB,
				                          items, fontName, fontSize_ );
		int width = bitmap.getWidth(), height = bitmap.getHeight();
		// Slot 1 is left as "menu"; createVRDialog sets it back to "hud".
		imagePars[1] = "menu";
		if ( Lepton.MODEL == null )
		{
			imagePars[4] = Integer.toString( width );
			imagePars[5] = Integer.toString( height );	
			imagePars[9] = "500";
		} else {
			imagePars[4] = Float.toString( width / Lepton.MODEL.mm );
			imagePars[5] = Float.toString( height / Lepton.MODEL.mm );	
			imagePars[9] = Float.toString( 500 / Lepton.MODEL.mm );
		}
		dialog = LeptonVRImage.createVRImage( imagePars );
		dialog.VRDialog = true;
		dialog.setVRImageBitmap( bitmap );
		dialog.active = true;
		dialog.depthMask = true;
		// A fresh sensor table replaces any table from an earlier menu; its keys are the item
		// indexes as strings.
		dialog.sensors = new Hashtable<String,LeptonVRImage.Sensor>();
		dialog.followTheta = true;
		// Sensor i spans the band from 1-(i+1)/n to 1-i/n across the full width: with 4 items,
		// sensor "0" covers 0.75 to 1 and sensor "3" covers 0 to 0.25.
		float
		size = 1f/items.length,
		y0 = 1f;
		for ( int i=0; i<items.length; i++ )
		{
			String sensorID = ""+i;
			Log.w(TAG,"createVRMenu sensorID="+sensorID);
			float y_ = y0-size;
			LeptonVRImage.Sensor sensor = new LeptonVRImage.Sensor( dialog, sensorID, 0f, y_, 1f, y0 );
			dialog.sensors.put( sensorID, sensor );
			y0 = y_;
		}
		fontSize = fontSize_;
		return dialog;
	}


	public static void setVRDialogAlpha( float alpha )
	{
		// Requires a shown dialog, because dialog must not be null here.
		dialog.alpha = alpha;
	}


	public static void setVRDialogMessage( String text )
	{
		if ( Lepton.CONTAINERVR )
		{
			Lepton.showInContainerVR( text );
			return;
		}
		if ( dialog == null )
			return;
		Log.w(TAG,"setVRDialogMessage: "+text);
		// Redrawn white on black in Arial at the stored fontSize, not with the colours and font
		// the dialog was created with.
		Bitmap bitmap = createBitmap( 0, 0, 0, 1, 1, 1, text, "Arial", fontSize );
		dialog.setVRImageBitmap( bitmap );
	}


	public static void setPercent( float percent )
	{
		if ( dialog == null )
			return;
		// Truncates to one decimal: 42.37 gives (int)423.7 = 423, which becomes 42.3.
		float percent_ = ((int)(percent*10))/(float)10;
		// && binds tighter than ||, so 100 always redraws, while any other value redraws only when
		// its tenth has changed and more than .1 has passed on Lepton.getTime since the last
		// redraw.
		if (	percent == 100
		     || percent_ != prevPercent && Lepton.getTime() - lastTime > .1 ) 
		{
			Bitmap bitmap = createBitmap( 0, 0, 0, 1, 1, 1, message+": "+percent_+"%", "Arial", fontSize );
			dialog.setVRImageBitmap( bitmap );
			prevPercent = percent_;
			// Each progress redraw makes the dialog fully opaque again.
			dialog.alpha = 1;
			lastTime = Lepton.getTime();
		}
	}
	

	public static void renderVRDialog()
	{
		if ( dialog == null )
			return;
		// dialog only gates the call; renderImages itself is passed true.
		LeptonVRImage.renderImages( true );
	}


	public static void dismissVRDialog()
	{
		if ( Lepton.CONTAINERVR )
		{
			Lepton.showInContainerVR( "" );
			return;
		}
		// When LeptonRenderer reports a version mismatch, the dialog is left in place.
		if ( LeptonRenderer.VERSION_MISMATCH_ERROR )
			return;
		if ( dialog != null )
		{
			Log.e(TAG,"dismissVRDialog");
			// Both images are deleted by name, so the frame-rate image disappears with the dialog.
			LeptonVRImage.deleteVRImage( new String[]{ "", dialogName } );
			LeptonVRImage.deleteVRImage( new String[]{ "", fpsDialogName } );
			// fpsDialog stays set, and showFPS sees its deleted flag and creates a new one.
			dialog = null;
		}
	}


	public static void showFPS( int fps )
	{
		if ( dialog == null )
			return;
		String text = Integer.toString( fps );
		// The FPS image is created through createVRDialog under its own name; the shown dialog, its
		// message and font size are kept.
		if ( fpsDialog == null || fpsDialog.deleted == true )
		{
			Log.e(TAG,"**************** Create FPS dialog" );
			LeptonVRImage shown = dialog;
			String shownMessage = message;
			int shownFontSize = fontSize;
			imagePars[0] = fpsDialogName;
			fpsDialog = createVRDialog( 0, 0, 0, 1, 1, 1, text, "Arial", 25 );
			// Restoring the name slot keeps later dialogs from being created under the frame-rate
			// name.
			imagePars[0] = "undefined";
			dialog = shown; message = shownMessage; fontSize = shownFontSize;
			LeptonVRImage.setVRImagePosition( new String[] { "", fpsDialogName, "150", "150", "400", "undefined", "undefined" } );
		} else {
			// Later updates only redraw the existing image's bitmap, always at size 25.
			Bitmap bitmap = createBitmap( 0, 0, 0, 1, 1, 1, text, "Arial", 25 );
			fpsDialog.setVRImageBitmap( bitmap );
		}
	}

}
