/*
 * Drives save, load and cache switching through AudioCacheService under AudioCacheHost. The host
 * runs the AudioCacheSaver and AudioCacheLoader services that those actions start, and records the
 * service's own AudioCache broadcasts. Files go to the app's private storage, so a second host in
 * the same test reads what the first one wrote. The tests expect SAVED, LOADED or ERROR carrying
 * the file name. They also expect a saver result for a file the service did not ask for to be
 * ignored, and the saving and loading flags to clear when the work ends.
 */
package com.obneria.rivaljo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Saves, loads and switches through AudioCacheService. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheSaverTest {
	private static final String A = "http://host/a.mp3";
	private static final String B = "http://host/b.mp3";
	private final AudioCacheHost host = new AudioCacheHost();
	/**
	 * The service is created along with the host, so each test can call it directly before
	 * starting any action.
	 */
	private final AudioCacheService service = host.create();

	private static Intent cacheAction(String name, String filename) {
		return AudioCacheHost.action(name).putExtra("com.obneria.rivaljo.extra.FILENAME", filename);
	}

	@Test
	public void savedCacheLoadsInAFreshService() {
		service.setStatus(A, CacheStatus.DOWNLOADED);
		service.setFilePath(A, "/cache/a");
		service.setItemFlag(A, true);
		service.setStatus(B, CacheStatus.ERROR);
		host.start(cacheAction("SAVE_CACHE", "one.dat"));
		// Waits for the saver to finish and for its result to reach the service and be relayed as
		// SAVED.
		host.settle();
		assertEquals("one.dat", host.broadcast("SAVED").getStringExtra("com.obneria.rivaljo.extra.FILENAME"));

		// A second host and service use the same application files, so this checks the file on
		// disk, not memory.
		AudioCacheHost fresh = new AudioCacheHost();
		AudioCacheService loaded = fresh.create();
		fresh.start(cacheAction("LOAD_CACHE", "one.dat"));
		fresh.settle();
		assertEquals("one.dat", fresh.broadcast("LOADED").getStringExtra("com.obneria.rivaljo.extra.FILENAME"));
		assertEquals(CacheStatus.DOWNLOADED, loaded.getStatus(A));
		assertEquals("/cache/a", loaded.getFilePath(A));
		assertTrue(loaded.hasFile(A));
		assertEquals(CacheStatus.ERROR, loaded.getStatus(B));
		assertFalse(loaded.hasFile(B));
	}

	@Test
	public void switchCacheSavesTheLoadedFileThenLoadsTheNew() {
		// Loading a file that was never written gives an empty map, and makes one.dat the file
		// that switchCache later saves to.
		host.start(cacheAction("LOAD_CACHE", "one.dat"));
		host.settle();
		service.setStatus(A, CacheStatus.READY);
		service.switchCache("two.dat");
		host.settle();
		assertEquals("one.dat", host.broadcast("SAVED").getStringExtra("com.obneria.rivaljo.extra.FILENAME"));
		assertEquals("two.dat", host.broadcast("LOADED").getStringExtra("com.obneria.rivaljo.extra.FILENAME"));
		// two.dat did not exist, so the new cache is empty and A is gone.
		assertFalse(service.containsItem(A));
		service.switchCache("one.dat");
		host.settle();
		assertEquals(CacheStatus.READY, service.getStatus(A));
	}

	@Test
	public void destroySavesTheLoadedFile() {
		host.start(cacheAction("LOAD_CACHE", "one.dat"));
		host.settle();
		service.setStatus(A, CacheStatus.READY);
		// destroy settles before stopping the helper services, so the save that the service starts
		// on destroy completes first.
		host.destroy();

		AudioCacheHost fresh = new AudioCacheHost();
		AudioCacheService loaded = fresh.create();
		fresh.start(cacheAction("LOAD_CACHE", "one.dat"));
		fresh.settle();
		assertEquals(CacheStatus.READY, loaded.getStatus(A));
	}

	@Test
	public void noOrEmptyFilenameMeansTheDefaultFile() {
		service.setStatus(A, CacheStatus.READY);
		host.start(cacheAction("SAVE_CACHE", ""));
		host.settle();
		// An empty FILENAME extra is saved under the default name, and the broadcast reports that
		// name.
		assertEquals("com.obneria.thebest_cache.dat", host.broadcast("SAVED").getStringExtra("com.obneria.rivaljo.extra.FILENAME"));
		assertTrue(host.app.getFileStreamPath("com.obneria.thebest_cache.dat").exists());
		// Leaving out the FILENAME extra also falls back to the default name.
		host.start(AudioCacheHost.action("LOAD_CACHE"));
		host.settle();
		assertEquals("com.obneria.thebest_cache.dat", host.broadcast("LOADED").getStringExtra("com.obneria.rivaljo.extra.FILENAME"));
	}

	@Test
	public void savedResultForAnotherFileIsIgnored() {
		host.start(cacheAction("SAVE_CACHE", "one.dat"));
		// A saver result for another file arrives while one.dat is still pending. The service must
		// neither relay it nor clear saving.
		host.app.sendBroadcast(new Intent("com.obneria.rivaljo.AudioCacheSaver.broadcast.SAVED")
				.putExtra("com.obneria.rivaljo.extra.FILENAME", "other.dat"));
		// Runs only the main looper, which delivers the fake broadcast without running the queued
		// saver.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(host.broadcast("SAVED"));
		assertTrue(service.saving);
		host.settle();
		assertEquals("one.dat", host.broadcast("SAVED").getStringExtra("com.obneria.rivaljo.extra.FILENAME"));
		assertFalse(service.saving);
	}

	@Test
	public void fileThatIsNotAMapEndsInErrorAndKeepsTheCache() throws IOException {
		FileOutputStream out = host.app.openFileOutput("bad.dat", 0);
		// These bytes were not written by a Parcel, so the loader fails and answers ERROR.
		out.write("not a cache".getBytes("UTF-8"));
		out.close();
		service.setStatus(A, CacheStatus.READY);
		host.start(cacheAction("LOAD_CACHE", "bad.dat"));
		host.settle();
		assertNotNull(host.broadcast("ERROR"));
		assertNull(host.broadcast("LOADED"));
		assertEquals(CacheStatus.READY, service.getStatus(A));
		assertFalse(service.loading);
	}
}
