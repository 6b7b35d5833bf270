package com.brivorio.android.lepton;

import android.util.Log;

import java.util.*;

// The live and optional segments of the manifest (folders downloaded after the required files) by name:
// status -1 optional (not downloaded), 0 downloaded, 1 always updated; secure; its files. The statuses
// are kept in SEGMENTS_FILE beside the content. ContentManagerQS.loadManifest holds the class lock.
public class LiveSegments {
	private static final String TAG = "Lepton";

	public static String SEGMENTS_FILE = "$$$segments.txt";

	private static class Segment {
		int status;
		boolean secure;
		Vector<ContentManagerFile> files = new Vector<ContentManagerFile>();
	}

	private static HashMap<String,Segment> segments = new HashMap<String,Segment>();

	private static Segment segment(String name) {
		// Created on demand, so addFile, setSegmentStatus and setSegmentSecure define a segment.
		Segment s = segments.get(name);
		if (s == null) {
			s = new Segment();
			segments.put(name, s);
		}
		return s;
	}

	public static synchronized void addFile(String segment, ContentManagerFile file) {
		segment(segment).files.add(file);
	}

	// Forgets the segments the manifest no longer has.
	public static synchronized void cleanUp(HashSet<String> segmentsInManifest) {
		// Removing keys from the keySet removes their map entries.
		segments.keySet().retainAll(segmentsInManifest);
	}

	public static synchronized void clearFileTable() {
		for (Segment s : segments.values()) {
			s.files.clear();
		}
	}

	public static synchronized int getSegmentStatus(String segment) {
		Segment s = segments.get(segment);
		// An unknown segment reports 0, downloaded.
		return s == null ? 0 : s.status;
	}

	public static synchronized boolean isSegmentDefined(String segment) {
		return segments.containsKey(segment);
	}

	public static synchronized boolean isSegmentSecure(String segment) {
		Segment s = segments.get(segment);
		return s != null && s.secure;
	}

	// Tells the page whether a segment that is downloaded still has files to load.
	public static synchronized void liveCheck() {
		boolean updates = false;
		for (Segment s : segments.values()) {
			for (ContentManagerFile f : s.files) {
				// Optional segments (-1) are not counted.
				if (s.status != -1 && !f.loaded) {
					updates = true;
				}
			}
		}
		UI.execute("lepton.fireEvent(\"hasLiveUpdates(" + updates + ")\");");
	}

	// Reads the saved statuses: one line "name status secure" a segment.
	public static synchronized void load() {
		byte[] b = ContentManagerQS.loadFileBytes(SEGMENTS_FILE);
		if (b == null) {
			return;
		}
		// Lines without exactly three words are skipped. A status that is not a number throws
		// NumberFormatException.
		for (String line : new String(b).split("\n")) {
			String[] w = line.split(" ");
			if (w.length == 3) {
				Segment s = segment(w[0]);
				s.status = Integer.parseInt(w[1]);
				s.secure = Boolean.parseBoolean(w[2]);
			}
		}
	}

	public static synchronized void removeFile(String segment, String filename) {
		Segment s = segments.get(segment);
		if (s == null) {
			return;
		}
		for (int i = 0; i < s.files.size(); i++) {
			if (s.files.elementAt(i).filename.equals(filename)) {
				s.files.removeElementAt(i);
				return;
			}
		}
	}

	public static synchronized void setSegmentSecure(String segment, boolean secure) {
		segment(segment).secure = secure;
	}

	public static synchronized void setSegmentStatus(String segment, int status, boolean tellPage, boolean save) {
		segment(segment).status = status;
		updateSegmentStatus(segment, tellPage, save);
	}

	// The segment's progress (bytes of its files loaded so far), sent to the page as liveSegment(name,percent).
	public static synchronized void updateSegmentStatus(String segment, boolean tellPage, boolean save) {
		Segment s = segments.get(segment);
		if (s == null) {
			return;
		}
		if (tellPage) {
			long loaded = 0, total = 0;
			for (ContentManagerFile f : s.files) {
				total += f.fileLengthFromManifest;
				// A file in progress counts its bytes so far, capped at the manifest length.
				// Example: three 100 byte files, one loaded, one at 50, one at 0, give 150/300 =
				// 50.
				loaded += f.loaded ? f.fileLengthFromManifest : Math.min(f.fileLength, f.fileLengthFromManifest);
			}
			// A segment with no bytes reports 100 rather than dividing by zero. The long product
			// cannot overflow int.
			UI.fireEvent("liveSegment(" + segment + "," + (total == 0 ? 100 : (int) (loaded * 100 / total)) + ")");
		}
		if (save) {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String,Segment> e : segments.entrySet()) {
				// Same "name status secure" line format that load reads.
				sb.append(e.getKey()).append(' ').append(e.getValue().status).append(' ').append(e.getValue().secure).append('\n');
			}
			try {
				ContentManagerQS.write(SEGMENTS_FILE, sb.toString().getBytes());
			} catch (Exception e) {
				// A failed write is only logged; the statuses stay in memory.
				Log.e(TAG, "LiveSegments not saved: " + e);
			}
		}
	}
}
