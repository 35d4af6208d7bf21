/*
 * Fetches a stream host's statistics page in the background and hands the parsed TrackStats to a
 * listener on the main thread. doInBackground builds the page address from the first URI, reads
 * the body and parses it. Any failure yields null, which onPostExecute turns into onMetadataError.
 */
package com.mivorio.dev476632.app636535;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Fetches a live stream's statistics from /7.html on the stream's host and port */
final class MetadataTask extends InfoTask<String, TrackStats>
{
	interface StatusListener
	{
		void onMetadataLoaded(TrackStats trackStats);
		void onMetadataError();
	}

	private final StatusListener listener;

	MetadataTask(StatusListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackStats doInBackground(String... uris)
	{
		Uri stream = Uri.parse(uris[0]);
		String address = stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html";
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection)new URL(address).openConnection();
			// Both timeouts are 10 seconds, so a silent host ends in a timeout exception, caught
			// below and returned as null.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// SHOUTcast servers answer /7.html to browsers only
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				return null;
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = connection.getInputStream();
			try
			{
				byte[] buffer = new byte[4096];
				// Reading stops once the task is cancelled; a cancelled AsyncTask then gets
				// onCancelled instead of onPostExecute.
				for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); )
				{
					body.write(buffer, 0, n);
				}
			}
			finally
			{
				in.close();
			}
			return TrackStats.parse(body.toString("UTF-8"));
		}
		catch (IOException | RuntimeException e)
		{
			return null;
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackStats stats)
	{
		if (stats != null)
		{
			listener.onMetadataLoaded(stats);
		}
		else
		{
			listener.onMetadataError();
		}
	}
}
