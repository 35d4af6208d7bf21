package com.mivorio.dev476632.app636535;

/** The cache's record of one track, under its URI */
public final class CacheItem
{
	public enum DownloadState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
	}

	/** The key: the track's URI */
	final String fileName;
	String path = "";
	DownloadState status = DownloadState.NONE;
	boolean pinned;
	boolean cached;
	int progress;

	CacheItem(String fileName)
	{
		this.fileName = fileName;
	}

	static CacheItem empty()
	{
		return new CacheItem("");
	}

	CacheItem copy()
	{
		CacheItem copy = new CacheItem(fileName);
		copy.path = path;
		copy.status = status;
		copy.pinned = pinned;
		copy.cached = cached;
		copy.progress = progress;
		return copy;
	}
}
