package com.obneria.rivaljo;

/**
 * The state of one cache item. STATUS_CHANGE broadcasts carry it as name().
 */
public enum CacheStatus {
	NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
}
