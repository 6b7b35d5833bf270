package com.brivorio.android.lepton;

import java.security.MessageDigest;

// One file line of the manifest and the state of its download (written by the download workers).
public class ContentManagerFile {
	/**
	 * liveSegment is null for a file outside any optional segment, and such a file is never
	 * blacklisted; md5 is the manifest's value.
	 */
	public ContentManagerFile(String filename, String md5, String liveSegment) {
		this.filename = filename;
		this.md5 = md5;
		this.liveSegment = liveSegment;
	}

	public String actualMD5;

	public MessageDigest digest;

	public boolean error;

	public String exception;

	public int fileLength;

	public int fileLengthFromManifest;

	public String filename;

	public boolean highPriority;

	public int httpStatusCode;

	public String httpStatusLine;

	public boolean inconsistentMD5;

	public boolean interrupted;

	public String liveSegment;

	public boolean loaded;

	public boolean loading;

	public String md5;

	public int retryCount;

	// A file of an optional segment (status -1) is not downloaded until the segment is asked for.
	public boolean isBlacklisted() {
		return liveSegment != null && LiveSegments.getSegmentStatus(liveSegment) == -1;
	}
}
