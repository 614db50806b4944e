/*
 * Fetches a URL over HTTP into a file, one queued intent at a time on the IntentService worker
 * thread. It broadcasts DOWNLOADING before connecting, then one of DOWNLOADED, CANCELLED or ERROR,
 * each carrying FROM_URI. onStartCommand runs on the main thread and takes CANCEL intents before
 * they join the queue. It shares two volatile fields with the worker: currentUri names the
 * download in progress, and cancelledUri names the one asked to stop. The copy loop checks
 * cancelledUri before each read, so a cancel takes effect between buffers, and any failure deletes
 * the partly written file.
 */
package com.obneria.rivaljo;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, one intent at a time off the main thread, and answers with
 * broadcasts. A CANCEL intent is handled as it arrives, not queued, and stops the running download
 * of its FROM_URI.
 */
public class FileDownloader extends IntentService {
	private volatile String currentUri;
	private volatile String cancelledUri;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A CANCEL for a URI that is not running right now is dropped; it is not kept for a later
		// queued download of that URI.
		if (intent != null && "com.obneria.rivaljo.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			String uri = intent.getStringExtra("com.obneria.rivaljo.extra.FROM_URI");
			// The running download sees it before its next read
			if (uri != null && uri.equals(currentUri)) cancelledUri = uri;
			return START_NOT_STICKY;
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String uri = intent.getStringExtra("com.obneria.rivaljo.extra.FROM_URI");
		final String path = intent.getStringExtra("com.obneria.rivaljo.extra.TO_PATH");
		ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.obneria.rivaljo.extra.UNACCEPTABLE_MIME_TYPES");
		File file = new File(path);
		// This is cleared before currentUri is set, so a cancel left over from an earlier run does
		// not stop this one.
		cancelledUri = null;
		currentUri = uri;
		Intent downloading = new Intent("com.obneria.rivaljo.FileDownloader.broadcast.DOWNLOADING");
		downloading.putExtra("com.obneria.rivaljo.extra.FROM_URI", uri);
		downloading.putExtra("com.obneria.rivaljo.extra.TO_PATH", path);
		sendBroadcast(downloading);
		Intent result = new Intent("com.obneria.rivaljo.FileDownloader.broadcast.DOWNLOADED");
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.obneria.rivaljo.extra.ACCEPT_HEADER"));
			int code = connection.getResponseCode();
			// Any status outside 200 to 299 fails: 404 / 100 gives 4, while 204 / 100 gives 2 and
			// passes.
			if (code / 100 != 2) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			String type = connection.getContentType();
			// Only the lowercased media type before any ";" is compared, so "Audio/MPEG;
			// charset=x" is checked as "audio/mpeg". The list must hold lowercase types to match.
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
				throw new IOException("Unacceptable content type " + type);
			}
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				for (int n; !uri.equals(cancelledUri) && (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
			} finally {
				out.close();
				in.close();
			}
			// A cancel that lands after the last read still ends in CANCELLED, and the finished
			// file is deleted.
			if (uri.equals(cancelledUri)) throw new IOException("Cancelled");
			result.putExtra("com.obneria.rivaljo.extra.TO_PATH", path);
			result.putExtra("com.obneria.rivaljo.extra.AUTOPLAY", intent.getBooleanExtra("com.obneria.rivaljo.extra.AUTOPLAY", false));
		} catch (IOException | RuntimeException e) {
			file.delete();
			// Any failure after a cancel request is reported as CANCELLED, whatever the exception
			// was.
			if (uri.equals(cancelledUri)) {
				result.setAction("com.obneria.rivaljo.FileDownloader.broadcast.CANCELLED");
			} else {
				result.setAction("com.obneria.rivaljo.FileDownloader.broadcast.ERROR");
				result.putExtra("com.obneria.rivaljo.extra.ERROR_MESSAGE", uri + ": " + e);
			}
		} finally {
			// Cleared so that a CANCEL arriving after this run finds nothing running.
			currentUri = null;
		}
		result.putExtra("com.obneria.rivaljo.extra.FROM_URI", uri);
		sendBroadcast(result);
	}
}
