/*
 * Reads the metadata of a track bundled in the app's assets, off the calling thread, and hands the
 * resulting AudioItem to the listener once done.
 */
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
		// Only the first descriptor is read; any further ones are neither read nor closed.
		final AssetFileDescriptor descriptor = descriptors[0];
		AudioItem item = readMetadata(new Source()
		{
			@Override
			public void applyTo(MediaMetadataRetriever retriever)
			{
				// The offset and length keep the retriever to this asset's bytes, because an asset
				// descriptor can point into a larger file.
				retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			}
		});
		// A failed close is ignored, so the metadata already read is still returned.
		try
		{
			descriptor.close();
		}
		catch (IOException ignored)
		{
		}
		return item;
	}

	@Override
	protected void onPostExecute(AudioItem item)
	{
		deliver(listener, item);
	}
}
