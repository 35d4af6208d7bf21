package com.mivorio.dev476632.app636535;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the background lookups behind the track info dialog.
 */
abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
	/** Told the track with the metadata read, or of an error */
	interface StatusListener
	{
		void onResourceLoaded(AudioItem item);
		void onError();
	}

	/** Points a retriever at the track */
	interface Source
	{
		void applyTo(MediaMetadataRetriever retriever);
	}

	/** The title, artist, album and year of the track, or null when it can't be read */
	static AudioItem readMetadata(Source source)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			source.applyTo(retriever);
			AudioItem.Builder builder = new AudioItem.Builder();
			builder.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			builder.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			builder.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			builder.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			return builder.build();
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

	/** Reports a metadata lookup's result to its listener */
	static void deliver(StatusListener listener, AudioItem item)
	{
		if (item != null)
		{
			listener.onResourceLoaded(item);
		}
		else
		{
			listener.onError();
		}
	}
}
