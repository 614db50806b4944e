/*
 * Checks AudioCacheService through AudioCacheHost. A client binding after START must get the very
 * instance the host created. A listener set through the bound service must hear map changes in
 * order, while the service also broadcasts each status change with the item id and the status
 * name.
 */
package com.obneria.rivaljo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private final AudioCacheHost host = new AudioCacheHost();
	private final AudioCacheService service = host.create();

	@Test
	public void startThenBindReachesTheService() {
		host.start(AudioCacheHost.action("START"));
		// assertSame, not equals: the binder must hand back the running instance.
		assertSame(service, host.bind());
	}

	@Test
	public void listenerHearsInsertAndStatusAndStatusIsBroadcast() {
		final List<String> heard = new ArrayList<String>();
		host.bind().setListener(new AudioCacheListener() {
			@Override
			public void OnCacheInfoChange(AudioCacheStore cache, String itemId, int size, CacheStatus status) {
				heard.add("info " + size + " " + status);
			}
			@Override
			public void OnCacheItemInserted(AudioCacheStore cache, String itemId, String[] idPath) {
				heard.add("inserted " + itemId + " " + Arrays.toString(idPath));
			}
			@Override
			public void OnCacheItemRemoved(AudioCacheStore cache, String itemId) {
				heard.add("removed " + itemId);
			}
			@Override
			public void OnCacheStatusChange(AudioCacheStore cache, String itemId, CacheStatus status) {
				heard.add("status " + status);
			}
			@Override
			public void OnCacheProgressChange(AudioCacheStore cache, String itemId, int progress) {
				heard.add("progress " + progress);
			}
		});
		// This is the first setter on a new id, so the insert callback fires before the status
		// callback.
		service.setStatus("http://host/music/a.mp3", CacheStatus.QUEUED);
		service.setProgress("http://host/music/a.mp3", 40);
		// setItemInfo reports only an info change, with no separate status callback, even though
		// it sets the status.
		service.setItemInfo("http://host/music/a.mp3", 1000, CacheStatus.READY);
		assertEquals(Arrays.asList("inserted http://host/music/a.mp3 [music, a.mp3]", "status QUEUED", "progress 40", "info 1000 READY"), heard);
		// STATUS_CHANGE broadcasts are delivered through the main looper, so settle runs before
		// reading them. The last one delivered must carry READY from setItemInfo.
		host.settle();
		Intent statusChange = host.broadcast("STATUS_CHANGE");
		assertEquals("READY", statusChange.getStringExtra("com.obneria.rivaljo.extra.STATUS"));
		assertEquals("http://host/music/a.mp3", statusChange.getStringExtra("com.obneria.rivaljo.extra.FILE"));
	}
}
