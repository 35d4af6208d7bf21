package com.mivorio.dev476632.app636535;

/** A cache whose items' download states can be followed */
interface CacheControl
{
	interface StatusListener
	{
		void onStatusChanged(String item, CacheItem.DownloadState state);
	}
}
