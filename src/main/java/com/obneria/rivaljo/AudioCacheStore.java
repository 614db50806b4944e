package com.obneria.rivaljo;

/**
 * The audio cache: one item per id, the id being the item's URL.
 */
public interface AudioCacheStore {
	boolean containsItem(String itemId);
	boolean hasFile(String itemId);
	CacheStatus getStatus(String itemId);
	String getFilePath(String itemId);
	CacheItem getItem(String itemId);
	String getItemName(String itemId);
	/** The folder that downloaded files go to. */
	String getPath();
	/** A fresh file path in getPath() for the item. */
	String generatePath(String itemId);
	void setListener(AudioCacheListener listener);

	void setProgress(String itemId, int progress);
	void setItemInfo(String itemId, int size, CacheStatus status);
	void setItemFlag(String itemId, boolean flag);
	void setStatus(String itemId, CacheStatus status);
	void setFilePath(String itemId, String fileName);
}
