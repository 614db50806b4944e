/*
 * Exercises deleting a downloaded item's file through AudioCacheService, with AudioCacheHost
 * running the delete work off the main thread. The constructor makes a real empty file at a
 * generated path and records it on the entry as DOWNLOADED with hasFile set, so each test starts
 * from a cached item. After a delete, whether or not the file is still there, the entry is
 * expected to be READY with hasFile cleared. With no active network, deleteItem returns false and
 * touches neither the file nor the entry.
 */
package com.obneria.rivaljo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Deletes through AudioCacheService. */
@RunWith(RobolectricTestRunner.class)
public class DeleteTaskTest {
	private static final String ITEM = "http://host/a.mp3";
	private final AudioCacheHost host = new AudioCacheHost();
	private final AudioCacheService service = host.create();
	private final File file;

	public DeleteTaskTest() throws IOException {
		file = new File(service.generatePath(ITEM));
		// generatePath points under external storage, whose AudioCache folder may not exist yet.
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		service.setStatus(ITEM, CacheStatus.DOWNLOADED);
		service.setFilePath(ITEM, file.getPath());
		service.setItemFlag(ITEM, true);
	}

	@Test
	public void deleteActionRemovesTheFile() {
		host.start(AudioCacheHost.action("DELETE").putExtra("com.obneria.rivaljo.extra.FROM_URI", ITEM));
		host.settle();
		assertEquals(file.getPath(), host.broadcast("DELETED").getStringExtra("com.obneria.rivaljo.extra.TO_PATH"));
		assertFalse(file.exists());
		assertFalse(service.hasFile(ITEM));
		assertEquals(CacheStatus.READY, service.getStatus(ITEM));
	}

	@Test
	public void fileAlreadyGoneOnlyResetsTheEntry() {
		assertTrue(file.delete());
		assertTrue(service.deleteItem(ITEM));
		host.settle();
		assertNull(host.broadcast("DELETED"));
		assertFalse(service.hasFile(ITEM));
		assertEquals(CacheStatus.READY, service.getStatus(ITEM));
	}

	@Test
	public void offlineKeepsTheFile() {
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(service.deleteItem(ITEM));
		host.settle();
		assertTrue(file.exists());
		assertTrue(service.hasFile(ITEM));
	}
}
