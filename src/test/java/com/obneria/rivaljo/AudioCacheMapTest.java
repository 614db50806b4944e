/*
 * Checks AudioCacheMap on its own. Writing to a Parcel and reading back must restore every field
 * of each entry, including an entry made only by setStatus. Lookups of an id that was never set
 * must give the neutral values of CacheItem.empty().
 */
package com.obneria.rivaljo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

	@Test
	public void parcelRoundTripKeepsEveryItem() {
		AudioCacheMap map = new AudioCacheMap();
		map.setItemInfo("http://host/a.mp3", 1234, CacheStatus.DOWNLOADED);
		map.setProgress("http://host/a.mp3", 100);
		map.setItemFlag("http://host/a.mp3", true);
		map.setFilePath("http://host/a.mp3", "/cache/a");
		map.setStatus("http://host/b.mp3", CacheStatus.ERROR);
		Parcel parcel = Parcel.obtain();
		map.writeToParcel(parcel, 0);
		// Rewinds so that createFromParcel reads from the first field written.
		parcel.setDataPosition(0);
		AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		CacheItem a = copy.getItem("http://host/a.mp3");
		assertEquals(CacheStatus.DOWNLOADED, a.status);
		assertEquals(1234, a.size);
		assertEquals(100, a.progress);
		assertTrue(a.hasFile);
		assertEquals("/cache/a", a.filePath);
		assertEquals(CacheStatus.ERROR, copy.getStatus("http://host/b.mp3"));
		// B was created by setStatus alone, so its other fields keep CacheItem defaults through
		// the round trip.
		assertFalse(copy.hasFile("http://host/b.mp3"));
	}

	@Test
	public void unknownIdGivesNeutralValues() {
		AudioCacheMap map = new AudioCacheMap();
		map.setStatus("http://host/a.mp3", CacheStatus.READY);
		assertFalse(map.containsItem("http://host/b.mp3"));
		assertEquals(CacheStatus.NONE, map.getStatus("http://host/b.mp3"));
		assertEquals("", map.getFilePath("http://host/b.mp3"));
		assertFalse(map.hasFile("http://host/b.mp3"));
		assertEquals(CacheStatus.NONE, map.getItem("http://host/b.mp3").status);
		assertEquals("", map.getItemName("http://host/b.mp3"));
		// The name is the URL's last path segment, and it is given only because A is in the map.
		assertEquals("a.mp3", map.getItemName("http://host/a.mp3"));
	}
}
