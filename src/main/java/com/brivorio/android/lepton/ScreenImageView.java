package com.brivorio.android.lepton;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * An image over the page that shows the last 3D frame during a page transition. This flavour has
 * PAGE_TRANSITIONS off, so it is never made.
 */
public class ScreenImageView extends android.widget.ImageView {
	public static boolean CAPTURE_3D;

	public static boolean PAGE_TRANSITION_STARTED;

	public static boolean PAGE_TRANSITIONS = false;

	public static ScreenImageView screenImageView;

	public Bitmap bitmap3D;

	// Ends the wait of a page transition once the new model is loaded.
	public static void interruptDelay() {
		PAGE_TRANSITION_STARTED = false;
		// Posted because the view may be changed only on the UI thread, and callers may be on
		// another thread.
		if (screenImageView != null) screenImageView.post(() -> screenImageView.setVisibility(GONE));
	}

	// Shows the captured frame (from the GL thread).
	public void setBitmap3D(Bitmap b) {
		// Kept at once; the image shows later, on the UI thread.
		bitmap3D = b;
		post(() -> {
			setImageBitmap(b);
			setVisibility(VISIBLE);
		});
	}

	public ScreenImageView(Context context) {
		super(context);
	}
}
