/*
 * Deletes each given path on a background thread, then passes one combined result to an optional
 * callback.
 */
package com.mivorio.dev476632.app636535;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files in the background and reports on the main thread whether all went */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	interface FileDeleteCallback
	{
		void onComplete(boolean result);
	}

	private final FileDeleteCallback callback;

	FileDeleteTask(FileDeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean deleted = true;
		for (String path : paths)
		{
			File file = new File(path);
			// A file that is already gone counts as deleted. &= keeps the loop going after a
			// failure, so every path is tried; an empty list gives true.
			deleted &= file.delete() || !file.exists();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		// With no callback, the result is discarded.
		if (callback != null)
		{
			callback.onComplete(deleted);
		}
	}
}
