package com.mivorio.dev476632.app636535;

/** Callbacks of a track info lookup */
final class TrackInfoFetcher
{
	private TrackInfoFetcher() { }

	interface ResultCallback
	{
		void onResult(TrackStats result);
		void onError(String response, int errorCode);
	}
}
