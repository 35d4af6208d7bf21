package com.mivorio.dev476632.app636535;

import android.content.Context;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: the record of each track by URI, and where its downloaded file is. Holds at
 * most maxSize records; past that the oldest one that is not pinned goes, with its file.
 */
public class AudioCacheMap
{
	/** Told when a record's file is deleted */
	public interface DeleteListener
	{
		void onDeleted(String from_uri, String to_path, boolean success);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	private static final int FILE_VERSION = 1;

	private final int maxSize;
	private final Map<String, CacheItem> items = new LinkedHashMap<>();
	DeleteListener deleteListener;
	CacheControl.StatusListener statusListener;

	AudioCacheMap()
	{
		this(AudioCacheService.defaultCacheSize(), null);
	}

	AudioCacheMap(int maxSize, DeleteListener deleteListener)
	{
		this.maxSize = maxSize;
		this.deleteListener = deleteListener;
	}

	/** The public folder the downloads go to */
	String getDirectory()
	{
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS), "Mivorio").getAbsolutePath();
	}

	/** A file in the cache folder for the URI, named after it */
	String generatePath(String uri)
	{
		String name = uri.replaceFirst("[?#].*$", "");
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return getDirectory() + "/" + Integer.toHexString(uri.hashCode()) + "_" + (name.length() > 0 ? name : "audio");
	}

	synchronized boolean hasItem(String uri)
	{
		return items.containsKey(uri);
	}

	synchronized CacheItem getItem(String uri)
	{
		CacheItem item = items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	/** Has a downloaded file */
	synchronized boolean isCached(String uri)
	{
		CacheItem item = items.get(uri);
		return item != null && item.cached && item.path.length() > 0;
	}

	synchronized String getPath(String uri)
	{
		CacheItem item = items.get(uri);
		return item != null ? item.path : "";
	}

	synchronized String getName(String uri)
	{
		String path = getPath(uri);
		return path.substring(path.lastIndexOf('/') + 1);
	}

	synchronized CacheItem.DownloadState getStatus(String uri)
	{
		CacheItem item = items.get(uri);
		return item != null ? item.status : CacheItem.DownloadState.NONE;
	}

	synchronized void setPath(String uri, String path)
	{
		obtain(uri).path = path != null ? path : "";
	}

	synchronized void setCached(String uri, boolean cached)
	{
		obtain(uri).cached = cached;
	}

	synchronized void setPinned(String uri, boolean pinned)
	{
		obtain(uri).pinned = pinned;
	}

	synchronized void setProgress(String uri, int progress)
	{
		obtain(uri).progress = progress;
	}

	void setProgressAndStatus(String uri, int progress, CacheItem.DownloadState status)
	{
		setProgress(uri, progress);
		setStatus(uri, status);
	}

	/** A download that ends DOWNLOADED marks the file cached */
	void setStatus(String uri, CacheItem.DownloadState status)
	{
		boolean changed;
		synchronized (this)
		{
			CacheItem item = obtain(uri);
			changed = item.status != status;
			item.status = status;
			if (status == CacheItem.DownloadState.DOWNLOADED)
			{
				item.cached = true;
			}
		}
		if (changed && statusListener != null)
		{
			statusListener.onStatusChanged(uri, status);
		}
	}

	/** Takes in the records of other that this map lacks, or whose files only other has */
	synchronized void merge(AudioCacheMap other)
	{
		List<CacheItem> theirs;
		synchronized (other)
		{
			theirs = new ArrayList<>();
			for (CacheItem item : other.items.values())
			{
				theirs.add(item.copy());
			}
		}
		for (CacheItem item : theirs)
		{
			CacheItem mine = items.get(item.fileName);
			if (mine == null || (!mine.cached && item.cached))
			{
				items.put(item.fileName, item);
			}
		}
		trim();
	}

	private CacheItem obtain(String uri)
	{
		CacheItem item = items.get(uri);
		if (item == null)
		{
			item = new CacheItem(uri);
			items.put(uri, item);
			trim();
		}
		return item;
	}

	/** Drops the oldest records that are not pinned while there are more than maxSize */
	private void trim()
	{
		Iterator<CacheItem> iterator = items.values().iterator();
		while (items.size() > maxSize && iterator.hasNext())
		{
			CacheItem item = iterator.next();
			if (!item.pinned)
			{
				iterator.remove();
				if (item.cached && item.path.length() > 0)
				{
					boolean deleted = new File(item.path).delete();
					if (deleteListener != null)
					{
						deleteListener.onDeleted(item.fileName, item.path, deleted);
					}
				}
			}
		}
	}

	/** Reads the map saved under filename in the app's files; stops early when cancelled */
	void load(Context context, String filename, CancelHandle cancelHandle) throws IOException
	{
		List<CacheItem> loaded = new ArrayList<>();
		DataInputStream in = new DataInputStream(context.openFileInput(filename));
		try
		{
			if (in.readInt() != FILE_VERSION)
			{
				throw new IOException("Unknown cache file version in " + filename);
			}
			int count = in.readInt();
			for (int i = 0; i < count; i++)
			{
				if (cancelHandle != null && cancelHandle.isCancelled())
				{
					return;
				}
				CacheItem item = new CacheItem(in.readUTF());
				item.path = in.readUTF();
				item.status = CacheItem.DownloadState.valueOf(in.readUTF());
				item.pinned = in.readBoolean();
				item.cached = in.readBoolean();
				item.progress = in.readInt();
				loaded.add(item);
			}
		}
		catch (EOFException | IllegalArgumentException e)
		{
			throw new IOException("Damaged cache file " + filename, e);
		}
		finally
		{
			in.close();
		}
		synchronized (this)
		{
			for (CacheItem item : loaded)
			{
				items.put(item.fileName, item);
			}
			trim();
		}
	}

	/** Writes the map under filename in the app's files; a cancelled save keeps the file before */
	void save(Context context, String filename, CancelHandle cancelHandle) throws IOException
	{
		List<CacheItem> snapshot = new ArrayList<>();
		synchronized (this)
		{
			for (CacheItem item : items.values())
			{
				snapshot.add(item.copy());
			}
		}
		File file = context.getFileStreamPath(filename);
		File temp = new File(file.getPath() + ".tmp");
		DataOutputStream out = new DataOutputStream(new FileOutputStream(temp));
		try
		{
			out.writeInt(FILE_VERSION);
			out.writeInt(snapshot.size());
			for (CacheItem item : snapshot)
			{
				if (cancelHandle != null && cancelHandle.isCancelled())
				{
					break;
				}
				out.writeUTF(item.fileName);
				out.writeUTF(item.path);
				out.writeUTF(item.status.name());
				out.writeBoolean(item.pinned);
				out.writeBoolean(item.cached);
				out.writeInt(item.progress);
			}
		}
		finally
		{
			out.close();
		}
		if (cancelHandle != null && cancelHandle.isCancelled())
		{
			temp.delete();
			return;
		}
		if (!temp.renameTo(file))
		{
			throw new IOException("Unable to write " + file);
		}
	}
}
