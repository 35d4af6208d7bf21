package com.mivorio.dev476632.app636535;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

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

	/** The title, artist, album and year the retriever read */
	static AudioItem readMetadata(MediaMetadataRetriever retriever)
	{
		AudioItem.Builder builder = new AudioItem.Builder();
		builder.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		builder.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		builder.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		builder.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return builder.build();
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
