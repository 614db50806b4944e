package com.obneria.rivaljo;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the map that AudioCacheSaver wrote to the app's private file FILENAME off the main thread,
 * and answers LOADED with it, or ERROR. A file never saved loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.obneria.rivaljo.extra.FILENAME");
		Intent result = new Intent("com.obneria.rivaljo.AudioCacheLoader.broadcast.ERROR");
		Parcel parcel = Parcel.obtain();
		try {
			AudioCacheMap map = new AudioCacheMap();
			File file = getFileStreamPath(filename);
			if (file.exists()) {
				byte[] data = new byte[(int) file.length()];
				DataInputStream in = new DataInputStream(new FileInputStream(file));
				try {
					in.readFully(data);
				} finally {
					in.close();
				}
				parcel.unmarshall(data, 0, data.length);
				parcel.setDataPosition(0);
				map = parcel.readParcelable(AudioCacheMap.class.getClassLoader());
			}
			if (map != null) {
				result.setAction("com.obneria.rivaljo.AudioCacheLoader.broadcast.LOADED");
				result.putExtra("com.obneria.rivaljo.extra.AUDIO_CACHE", map);
			}
		} catch (IOException | RuntimeException | AssertionError e) {
			// Not a map: ERROR. Robolectric's Parcel throws an AssertionError on data it did not write.
		} finally {
			parcel.recycle();
		}
		result.putExtra("com.obneria.rivaljo.extra.FILENAME", filename);
		sendBroadcast(result);
	}
}
