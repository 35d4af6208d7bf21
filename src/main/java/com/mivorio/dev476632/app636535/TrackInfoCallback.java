package com.mivorio.dev476632.app636535;

/** Told the metadata found for a track */
interface TrackInfoCallback
{
	void onTrackInfo(AudioItem metadata);
}
