package com.mivorio.dev476632.app636535;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** HTTP downloads into files */
final class FileTransfer
{
	/** Sizes the buffer, is told the total and the progress after each buffer, and can cancel */
	interface TransferListener
	{
		int getBufferSize();
		/** Returns true to cancel the transfer */
		boolean onProgress(long transferred);
		void setTotalBytes(long totalBytes);
	}

	private FileTransfer() { }

	/** Connects; an HTTP error answer throws FileNotFoundException */
	static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		if (acceptHeader != null)
		{
			connection.setRequestProperty("Accept", acceptHeader);
		}
		if (userAgent != null)
		{
			connection.setRequestProperty("User-Agent", userAgent);
		}
		int code = connection.getResponseCode();
		if (code >= 400)
		{
			connection.disconnect();
			throw new FileNotFoundException("HTTP " + code + " for " + url);
		}
		return connection;
	}

	/** The answer's content type, without parameters, is one of the given ones */
	static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableMimeTypes)
	{
		String contentType = connection.getContentType();
		if (contentType == null)
		{
			return false;
		}
		String mimeType = contentType.split(";", 2)[0].trim().toLowerCase(Locale.US);
		for (String unacceptable : unacceptableMimeTypes)
		{
			if (mimeType.equals(unacceptable.toLowerCase(Locale.US)))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes the answer's body to file. A cancel leaves no file behind; false is then returned.
	 */
	static boolean download(HttpURLConnection connection, File file, TransferListener listener) throws IOException
	{
		listener.setTotalBytes(connection.getContentLengthLong());
		long transferred = 0;
		boolean cancelled = false;
		InputStream in = null;
		OutputStream out = null;
		try
		{
			in = connection.getInputStream();
			out = new FileOutputStream(file);
			byte[] buffer = new byte[listener.getBufferSize()];
			int filled = 0;
			for (int n; (n = in.read(buffer, filled, buffer.length - filled)) != -1; )
			{
				filled += n;
				if (filled == buffer.length)
				{
					out.write(buffer, 0, filled);
					transferred += filled;
					filled = 0;
					if (listener.onProgress(transferred))
					{
						cancelled = true;
						break;
					}
				}
			}
			if (!cancelled && filled > 0)
			{
				out.write(buffer, 0, filled);
				transferred += filled;
				cancelled = listener.onProgress(transferred);
			}
		}
		finally
		{
			if (out != null)
			{
				out.close();
			}
			if (in != null)
			{
				in.close();
			}
			connection.disconnect();
		}
		if (cancelled)
		{
			file.delete();
		}
		return !cancelled;
	}
}
