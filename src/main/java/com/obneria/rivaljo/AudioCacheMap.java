/*
 * Keeps an in-memory table of cache entries keyed by item id, and copies it through a Parcel.
 * Reads of an unknown id return a fresh neutral CacheItem and never add an entry. Every setter
 * goes through insert, which creates the entry on first use and reports the insertion to the
 * listener before the setter's own callback. setItemFlag and setFilePath change the entry without
 * any callback. The listener is not parceled, so a map read from a Parcel starts without one, and
 * createFromParcel puts entries in directly, raising no insert callbacks.
 */
package com.obneria.rivaljo;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The cache itself: one CacheItem per id. A setter on an id that the map does not hold inserts
 * the item first. The listener is not parceled.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * LinkedHashMap keeps insertion order, so writeToParcel emits, and createFromParcel rebuilds,
	 * the entries in the order they were first set.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private AudioCacheListener listener;

	public AudioCacheMap() {
	}

	private CacheItem insert(String itemId) {
		CacheItem item = items.get(itemId);
		if (item == null) {
			item = new CacheItem();
			items.put(itemId, item);
			if (listener != null) {
				List<String> idPath = Uri.parse(itemId).getPathSegments();
				listener.OnCacheItemInserted(this, itemId, idPath.toArray(new String[idPath.size()]));
			}
		}
		return item;
	}

	@Override
	public boolean containsItem(String itemId) {
		return items.containsKey(itemId);
	}
	@Override
	public boolean hasFile(String itemId) {
		return getItem(itemId).hasFile;
	}
	@Override
	public CacheStatus getStatus(String itemId) {
		return getItem(itemId).status;
	}
	@Override
	public String getFilePath(String itemId) {
		return getItem(itemId).filePath;
	}
	@Override
	public CacheItem getItem(String itemId) {
		CacheItem item = items.get(itemId);
		// Each call gives a new neutral item, so writing to it changes nothing in the map.
		return item != null ? item : CacheItem.empty();
	}
	@Override
	public String getItemName(String itemId) {
		// An unknown id gives an empty name even when it has a last path segment.
		if (!containsItem(itemId)) return "";
		String name = Uri.parse(itemId).getLastPathSegment();
		return name != null ? name : "";
	}
	@Override
	public String getPath() {
		// The folder is "AudioCache" on external storage. generatePath joins a random UUID under
		// it and ignores itemId, so two calls for the same id give different paths.
		return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
	}
	@Override
	public String generatePath(String itemId) {
		return new File(getPath(), UUID.randomUUID().toString()).getPath();
	}
	@Override
	public void setListener(AudioCacheListener listener) {
		this.listener = listener;
	}

	@Override
	public void setProgress(String itemId, int progress) {
		insert(itemId).progress = progress;
		if (listener != null) listener.OnCacheProgressChange(this, itemId, progress);
	}
	@Override
	public void setItemInfo(String itemId, int size, CacheStatus status) {
		CacheItem item = insert(itemId);
		item.size = size;
		item.status = status;
		if (listener != null) listener.OnCacheInfoChange(this, itemId, size, status);
	}
	@Override
	public void setItemFlag(String itemId, boolean flag) {
		insert(itemId).hasFile = flag;
	}
	@Override
	public void setStatus(String itemId, CacheStatus status) {
		insert(itemId).status = status;
		if (listener != null) listener.OnCacheStatusChange(this, itemId, status);
	}
	@Override
	public void setFilePath(String itemId, String fileName) {
		insert(itemId).filePath = fileName;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Each entry is written as id, status name, size, progress, hasFile as 0 or 1, then file
		// path. createFromParcel must read the same fields in the same order.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.status.name());
			out.writeInt(item.size);
			out.writeInt(item.progress);
			out.writeInt(item.hasFile ? 1 : 0);
			out.writeString(item.filePath);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			// The count comes first, and zero or a negative count gives an empty map.
			for (int count = in.readInt(); count > 0; count--) {
				CacheItem item = new CacheItem();
				String itemId = in.readString();
				// A name that is not a CacheStatus constant throws IllegalArgumentException, so
				// the whole read fails and no map is returned.
				item.status = CacheStatus.valueOf(in.readString());
				item.size = in.readInt();
				item.progress = in.readInt();
				item.hasFile = in.readInt() != 0;
				item.filePath = in.readString();
				map.items.put(itemId, item);
			}
			return map;
		}
		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
