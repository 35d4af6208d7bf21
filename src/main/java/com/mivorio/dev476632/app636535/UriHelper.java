package com.mivorio.dev476632.app636535;

import android.net.Uri;

/**
 * Rules for the links a page follows.
 */
final class UriHelper
{
	private static final int MAX_DISPLAY_LENGTH = 64;

	private UriHelper() { }

	/** A link to a screen of this app */
	static boolean isAppLink(Uri uri)
	{
		return "mivorio".equals(uri.getScheme());
	}

	/** A page bundled with the app or on the device */
	static boolean isLocal(Uri uri)
	{
		String scheme = uri.getScheme();
		return scheme == null || "file".equals(scheme) || "content".equals(scheme);
	}

	/** The dialer's form of a tel link: the number alone */
	static Uri toDialUri(Uri uri)
	{
		return Uri.fromParts("tel", uri.getSchemeSpecificPart(), null);
	}

	static String getDisplayText(Uri uri)
	{
		return Uri.decode(uri.toString());
	}

	/** Shortens a long text for a message */
	static String formatDisplayText(String text)
	{
		if (text != null && text.length() > MAX_DISPLAY_LENGTH)
		{
			return text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
		}
		return text;
	}
}
