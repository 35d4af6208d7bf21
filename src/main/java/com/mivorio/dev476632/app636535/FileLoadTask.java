package com.mivorio.dev476632.app636535;

import android.media.MediaMetadataRetriever;

/** Reads the metadata of a track on the device or at a URL */
final class FileLoadTask extends InfoTask<String, AudioItem>
{
	private final StatusListener listener;

	FileLoadTask(StatusListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected AudioItem doInBackground(final String... paths)
	{
		return readMetadata(new Source()
		{
			@Override
			public void applyTo(MediaMetadataRetriever retriever)
			{
				retriever.setDataSource(paths[0]);
			}
		});
	}

	@Override
	protected void onPostExecute(AudioItem item)
	{
		deliver(listener, item);
	}
}
