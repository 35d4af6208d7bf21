/*
 * Reads the player type stored by name under player_type in the default shared preferences.
 */
package com.mivorio.dev476632.app636535;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences
{
	static final String PLAYER_TYPE = "player_type";

	private PodcastPreferences() { }

	/** The stored player type, STREAM when none is stored */
	static PlayerType getPlayerType(Context context)
	{
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, PlayerType.STREAM.name());
		// A stored name that matches no PlayerType makes valueOf throw IllegalArgumentException.
		return PlayerType.valueOf(name);
	}
}
