package com.brivorio.android.lepton;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.Robolectric;

// The app started with a start link, the sample model of start/content in its content folder (returned),
// no model loaded yet and the GL surface at 800x600.
class SampleModel {
	/**
	 * Creates and sizes the GL surface by hand at 800x600, and clears the model, scene and
	 * scripts, because these statics outlive the activity.
	 */
	static File open() throws Exception {
		Robolectric.buildActivity(Lepton.class, new Intent(Intent.ACTION_VIEW, Uri.parse("leptonqa://localhost:8765/content"))).setup();
		File dir = new File(ContentManagerQS.APP_DIR, "model");
		dir.mkdirs();
		// Replaces files left by an earlier test, such as an overwritten copy.
		for (File f : new File("start/content/model").listFiles()) Files.copy(f.toPath(), new File(dir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		Lepton.MODEL = null;
		Lepton.SCENE = null;
		LeptonScript.resetScripts();
		Lepton.views.layout(0, 0, 800, 600);
		Lepton.renderer.onSurfaceCreated(null, null);
		Lepton.renderer.onSurfaceChanged(null, 800, 600);
		return dir;
	}
}
