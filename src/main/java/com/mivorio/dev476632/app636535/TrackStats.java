package com.mivorio.dev476632.app636535;

/**
 * A live stream's SHOUTcast statistics, as its server's /7.html gives them:
 * current listeners, status, peak, maximum, unique listeners, bitrate and the song title.
 */
final class TrackStats
{
	private static final TrackStats EMPTY = new TrackStats();

	int currentListeners;
	int status;
	int peakListeners;
	int maxListeners;
	int uniqueListeners;
	int bitrate;
	private String songTitle = "";

	static TrackStats empty()
	{
		return EMPTY;
	}

	String getSongTitle()
	{
		return songTitle;
	}

	/** The statistics in a /7.html answer, or null when it holds none */
	static TrackStats parse(String html)
	{
		if (html == null)
		{
			return null;
		}
		String body = html.replaceAll("(?is).*<body[^>]*>", "").replaceAll("(?is)</body>.*", "").trim();
		String[] fields = body.split(",", 7);
		if (fields.length < 7)
		{
			return null;
		}
		try
		{
			TrackStats stats = new TrackStats();
			stats.currentListeners = Integer.parseInt(fields[0].trim());
			stats.status = Integer.parseInt(fields[1].trim());
			stats.peakListeners = Integer.parseInt(fields[2].trim());
			stats.maxListeners = Integer.parseInt(fields[3].trim());
			stats.uniqueListeners = Integer.parseInt(fields[4].trim());
			stats.bitrate = Integer.parseInt(fields[5].trim());
			stats.songTitle = fields[6].trim();
			return stats;
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}
}
