package com.mivorio.dev476632.app636535;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads a bundled track's metadata */
final class AssetLoadTask extends InfoTask<AssetFileDescriptor, AudioItem>
{
	private final StatusListener listener;

	AssetLoadTask(StatusListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected AudioItem doInBackground(AssetFileDescriptor... descriptors)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			AssetFileDescriptor descriptor = descriptors[0];
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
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
				descriptors[0].close();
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
