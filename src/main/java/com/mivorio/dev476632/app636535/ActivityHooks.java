package com.mivorio.dev476632.app636535;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Hooks the screens call at fixed points. With no ad network set, the content-ad layout is hidden.
 */
final class ActivityHooks
{
	private ActivityHooks() { }

	static void setupContentAd(Activity activity, LinearLayout contentAdLayout)
	{
		showContentAd(activity, contentAdLayout);
	}

	static void showContentAd(Activity activity, LinearLayout contentAdLayout)
	{
		if (contentAdLayout != null)
		{
			contentAdLayout.setVisibility(View.GONE);
		}
	}

	static void onCreateFinished() { }

	static void onActivityRestart() { }
}
