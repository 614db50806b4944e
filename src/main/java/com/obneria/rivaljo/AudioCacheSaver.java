package com.obneria.rivaljo;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map, as its Parcelable writes it, to the app's private file FILENAME
 * off the main thread, and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.obneria.rivaljo.extra.FILENAME");
		Intent result = new Intent("com.obneria.rivaljo.AudioCacheSaver.broadcast.SAVED");
		Parcel parcel = Parcel.obtain();
		try {
			parcel.writeParcelable(intent.getParcelableExtra("com.obneria.rivaljo.extra.AUDIO_CACHE"), 0);
			FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
			try {
				out.write(parcel.marshall());
			} finally {
				out.close();
			}
		} catch (IOException | RuntimeException e) {
			result.setAction("com.obneria.rivaljo.AudioCacheSaver.broadcast.ERROR");
		} finally {
			parcel.recycle();
		}
		result.putExtra("com.obneria.rivaljo.extra.FILENAME", filename);
		sendBroadcast(result);
	}
}
