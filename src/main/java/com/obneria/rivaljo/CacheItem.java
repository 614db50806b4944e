package com.obneria.rivaljo;

/**
 * One item's entry in the cache.
 */
public class CacheItem {
	CacheStatus status = CacheStatus.NONE;
	int size;
	int progress;
	boolean hasFile;
	String filePath = "";

	/** The neutral entry, given for an id that the cache does not hold. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
