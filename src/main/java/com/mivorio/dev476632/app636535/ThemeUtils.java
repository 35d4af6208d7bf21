package com.mivorio.dev476632.app636535;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values from the current theme.
 */
final class ThemeUtils
{
	private ThemeUtils() { }

	/** The resource an attribute of the theme points at, or 0 */
	static int resolveResourceId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	static Context wrap(Context context, int themeId)
	{
		return new ContextThemeWrapper(context, themeId);
	}

	/** The theme's primary text color */
	static int getTextColor(Context context)
	{
		TypedArray values = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		int color = values.getColor(0, Color.WHITE);
		values.recycle();
		return color;
	}

	/** The active color at half its opacity */
	static int getInactiveColor(Context context, int activeColor)
	{
		return (activeColor & 0x00ffffff) | ((Color.alpha(activeColor) / 2) << 24);
	}
}
