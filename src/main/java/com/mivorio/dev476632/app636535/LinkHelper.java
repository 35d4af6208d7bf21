package com.mivorio.dev476632.app636535;

import android.net.Uri;

/**
 * Prepares links before they are handed on. The app sets no link options, so links pass as they
 * are.
 */
final class LinkHelper
{
	private LinkHelper() { }

	static Uri applyFlags(Uri uri, int flags)
	{
		return uri;
	}

	static Uri toExternalUri(Uri uri)
	{
		return uri;
	}
}
