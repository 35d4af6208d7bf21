package com.mivorio.dev476632.app636535;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the metadata of a track on the device or at a URL */
final class FileLoadTask extends InfoTask<String, AudioItem>
{
	private final StatusListener listener;

	FileLoadTask(StatusListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected AudioItem doInBackground(String... paths)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(paths[0]);
			return readMetadata(retriever);
		}
		catch (RuntimeException e)
		{
			return null;
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch (IOException | RuntimeException ignored)
			{
			}
		}
	}

	@Override
	protected void onPostExecute(AudioItem item)
	{
		deliver(listener, item);
	}
}
