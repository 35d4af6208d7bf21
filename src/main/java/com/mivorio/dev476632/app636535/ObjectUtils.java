/*
 * Equality test that accepts nulls; Playlist.isSame compares ids with it.
 */
package com.mivorio.dev476632.app636535;

final class ObjectUtils
{
	private ObjectUtils() { }

	/** Equal, or both null */
	static boolean areEqual(Object a, Object b)
	{
		return a == b || (a != null && a.equals(b));
	}
}
