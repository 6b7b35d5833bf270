package com.brivorio.android.lepton;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.*;
import java.util.zip.GZIPInputStream;

// Unzips, on a thread of its own, the other gzipped files (.ktx, .bin kept by KEEP_GZIPPED) of the folder
// whose first one is read, so that ContentManagerQS.loadFileBytes finds them ready. TAG is the lock.
// They are held under their full path, so bytes unzipped from one root are never handed out for another.
public class FileDecompressor {
	public static final String TAG = "LeptonFD";

	private static final Vector<String> pending = new Vector<String>();

	private static final Hashtable<String,byte[]> data = new Hashtable<String,byte[]>();

	private static Thread thread;

	private static String current;

	// filename is relative to APP_DIR; the caller unzips it itself.
	public static void decompressAll(String filename) {
		int idx = filename.lastIndexOf('/');
		// dir keeps its trailing slash so that dir + name can be compared with filename; e.g.
		// "a/b.ktx" gives "a/", a bare name gives "".
		String dir = idx == -1 ? "" : filename.substring(0, idx + 1);
		File folder = new File(ContentManagerQS.APP_DIR, dir);
		String[] names = folder.list();
		// list() gives null when the folder is missing or unreadable; then nothing is queued.
		if (names == null) {
			return;
		}
		synchronized (TAG) {
			for (String name : names) {
				String lower = name.toLowerCase();
				String f = new File(folder, name).getPath();
				// Skips the file the caller is reading itself, names with '*', and files already
				// queued or already unzipped.
				if ((lower.endsWith(".ktx") || lower.endsWith(".bin")) && !name.contains("*") && !(dir + name).equals(filename)
						&& !pending.contains(f) && !data.containsKey(f)) {
					pending.add(f);
				}
			}
			// One worker at most: a running thread takes the new entries from pending itself.
			if (thread == null && !pending.isEmpty()) {
				thread = new Thread(FileDecompressor::run);
				thread.setPriority(Thread.MIN_PRIORITY);
				thread.start();
			}
		}
	}

	private static void run() {
		while (true) {
			String f;
			synchronized (TAG) {
				if (pending.isEmpty()) {
					// Cleared under the lock together with the empty check, so a decompressAll
					// after this starts a new thread.
					thread = null;
					return;
				}
				f = current = pending.remove(0);
			}
			File file = new File(f);
			try {
				if (!RetroactiveCompression.isGzipped(file)) {
					continue; // kept plain
				}
			} catch (Exception e) {
				continue;
			}
			try (InputStream in = new GZIPInputStream(new FileInputStream(file))) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[64 * 1024];
				for (int n; (n = in.read(buf)) > 0; ) {
					out.write(buf, 0, n);
				}
				synchronized (TAG) {
					// remove() cleared current while this file was being unzipped; the caller read
					// it itself, so these bytes are dropped.
					if (f.equals(current)) {
						data.put(f, out.toByteArray());
					}
				}
			} catch (Exception e) {
				Log.e("Lepton", "FileDecompressor " + f + ": " + e);
			}
		}
	}

	// The unzipped bytes, once (then dropped), or null when not unzipped (yet).
	public static byte[] getData(String filename) {
		String root = ContentManagerQS.APP_DIR + File.separator;
		data.keySet().removeIf(f -> !f.startsWith(root)); // left from a root that an update replaced
		return data.remove(new File(ContentManagerQS.APP_DIR, filename).getPath());
	}

	// The caller unzips filename itself.
	public static void remove(String filename) {
		filename = new File(ContentManagerQS.APP_DIR, filename).getPath();
		synchronized (TAG) {
			pending.remove(filename);
			if (filename.equals(current)) {
				current = null;
			}
		}
	}
}
