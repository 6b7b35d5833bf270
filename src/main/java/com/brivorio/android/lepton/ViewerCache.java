package com.brivorio.android.lepton;

import java.util.HashMap;

// Bytes of files already fetched, by sanitized file name.
public class ViewerCache {
	/**
	 * Every access is synchronized so threads can share one cache; the arrays are stored as given.
	 */
	private final HashMap<String,byte[]> cache = new HashMap<String,byte[]>();

	public synchronized void clear() {
		cache.clear();
	}

	public synchronized byte[] get(String key) {
		return cache.get(key);
	}

	public synchronized void put(String key, byte[] data) {
		cache.put(key, data);
	}
}
