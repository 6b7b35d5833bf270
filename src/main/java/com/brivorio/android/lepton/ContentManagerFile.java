package com.brivorio.android.lepton;

import java.util.*;
import java.io.IOException;
import java.security.MessageDigest;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.JsonReader;
import org.xml.sax.Attributes;

public class ContentManagerFile {
	public ContentManagerFile(String filename, String md5, String liveSegment) {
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

	public boolean isBlacklisted() {
		return false;
	}
}
