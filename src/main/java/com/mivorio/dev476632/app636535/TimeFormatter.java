/*
 * Turns milliseconds into "m:ss", clamping negatives to zero; 65000 gives 65 seconds, shown as
 * "1:05".
 */
package com.mivorio.dev476632.app636535;

import java.util.Locale;

final class TimeFormatter
{
	private TimeFormatter() { }

	/** Milliseconds as "m:ss" */
	static String format(int millis)
	{
		int seconds = Math.max(millis, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
