/*
 * Screen size helpers based on the resource configuration and the display density.
 */
package com.mivorio.dev476632.app636535;

import android.content.Context;
import android.content.res.Configuration;

final class ScreenUtils
{
	/** A phone's width, in dp */
	private static final float REFERENCE_WIDTH_DP = 320f;

	private ScreenUtils() { }

	static boolean isLargeScreen(Context context)
	{
		// Masks screenLayout down to its size bits, so large and xlarge screens both pass.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** A phone's width in pixels */
	static int getReferenceWidth(Context context)
	{
		// Rounds to the nearest pixel: at density 1.5, 320 dp gives 480.5, which is cast to 480.
		return (int)(REFERENCE_WIDTH_DP * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
