package com.obneria.rivaljo;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells its callback on the main thread.
 */
public class DeleteTask extends AsyncTask<String, Void, String> {

	public interface DeleteCallback {
		void onComplete();
		void onCancel();
		void onError(String message);
	}

	private final DeleteCallback callback;

	public DeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	/** Returns null when the file is gone, else why it is not. */
	@Override
	protected String doInBackground(String... paths) {
		File file = new File(paths[0]);
		if (file.delete() || !file.exists()) return null;
		return "Could not delete " + file.getPath();
	}

	@Override
	protected void onPostExecute(String errorMessage) {
		if (errorMessage == null) callback.onComplete();
		else callback.onError(errorMessage);
	}

	@Override
	protected void onCancelled(String errorMessage) {
		callback.onCancel();
	}
}
