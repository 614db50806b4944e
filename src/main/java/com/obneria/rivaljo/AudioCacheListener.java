/*
 * Callbacks a cache store makes as items change: insertion with the id's URL path segments,
 * removal, size with status, status alone, and download progress.
 */
package com.obneria.rivaljo;

/**
 * Hears the changes of an AudioCacheStore.
 */
public interface AudioCacheListener {
	void OnCacheInfoChange(AudioCacheStore cache, String itemId, int size, CacheStatus status);
	void OnCacheItemInserted(AudioCacheStore cache, String itemId, String[] idPath);
	void OnCacheItemRemoved(AudioCacheStore cache, String itemId);
	void OnCacheStatusChange(AudioCacheStore cache, String itemId, CacheStatus status);
	void OnCacheProgressChange(AudioCacheStore cache, String itemId, int progress);
}
