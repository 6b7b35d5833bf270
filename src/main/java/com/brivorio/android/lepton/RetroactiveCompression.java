/*
 * A single low-priority worker walks APP_DIR recursively and replaces each eligible plain file in
 * place with its gzip form. compressAll and stop coordinate through the thread field and the
 * stopped flag under the class lock. The marker is written only when the walk ends without being
 * stopped, so a stopped run starts over on the next compressAll and skips files that already carry
 * a gzip header.
 */
package com.brivorio.android.lepton;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

// With KEEP_GZIPPED, gzips on a thread the .ktx and .bin files of the content that were kept plain
// (as write() keeps new ones), once: RETRO_COMPRESSION_FILE marks it done. stop() ends it (an update starts).
public class RetroactiveCompression {
	private static final String TAG = "Lepton";

	private static volatile boolean stopped;

	private static Thread thread;

	public static synchronized void compressAll() {
		// Nothing is started while a worker is still running or once the marker file exists.
		if (!Lepton.KEEP_GZIPPED || thread != null || new File(ContentManagerQS.APP_DIR, ContentManagerQS.RETRO_COMPRESSION_FILE).exists()) {
			return;
		}
		// Cleared so that a stop() from an earlier run doesn't end this one at once.
		stopped = false;
		final File root = new File(ContentManagerQS.APP_DIR);
		thread = new Thread(() -> {
			try {
				if (compress(root)) {
					ContentManagerQS.write(ContentManagerQS.RETRO_COMPRESSION_FILE, new byte[0]);
					Log.d(TAG, "RetroactiveCompression done");
				}
			} catch (Exception e) {
				Log.e(TAG, "RetroactiveCompression: " + e);
			}
			// Reached after success, after a stopped walk and after an exception, so that a later
			// compressAll can start a new thread.
			synchronized (RetroactiveCompression.class) {
				thread = null;
			}
		});
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	// False when stopped.
	private static boolean compress(File dir) throws Exception {
		File[] files = dir.listFiles();
		if (files == null) {
			// listFiles gives null when it can't list the directory; that directory is counted as
			// done.
			return true;
		}
		for (File f : files) {
			if (stopped) {
				return false;
			}
			String name = f.getName().toLowerCase();
			if (f.isDirectory()) {
				if (!compress(f)) {
					return false;
				}
			} else if ((name.endsWith(".ktx") || name.endsWith(".bin")) && !name.contains("*") && !isGzipped(f)) {
				File tmp = new File(dir, f.getName() + ".gz");
				try (InputStream in = new FileInputStream(f); OutputStream out = new GZIPOutputStream(new FileOutputStream(tmp))) {
					byte[] buf = new byte[64 * 1024];
					for (int n; (n = in.read(buf)) > 0; ) {
						out.write(buf, 0, n);
					}
				}
				// The gzip copy takes the original's name, so the same path now holds gzip data.
				tmp.renameTo(f);
			}
		}
		return true;
	}

	static boolean isGzipped(File f) throws Exception {
		try (InputStream in = new FileInputStream(f)) {
			// 31 and 0x8b are the two identifying bytes that open every gzip stream.
			return in.read() == 31 && in.read() == 0x8b;
		}
	}

	public static void stop() {
		Thread t;
		synchronized (RetroactiveCompression.class) {
			stopped = true;
			t = thread;
		}
		if (t != null) {
			try {
				// stopped is checked once per file, so join returns only after the file in
				// progress has been written.
				t.join();
			} catch (InterruptedException e) {
			}
		}
	}
}
