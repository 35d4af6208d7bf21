package com.mivorio.dev476632.app636535;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Builds and starts the intents that hand content or links to other apps.
 */
final class ShareHelper
{
	private ShareHelper() { }

	/** Shares the app: its name and its store page */
	static Intent createShareIntent(Context context)
	{
		String appName = MivorioActivity.ActivityHelper.getAppName(context, 0);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, appName);
		intent.putExtra(Intent.EXTRA_TEXT, appName + " " + context.getString(R.string.store_url, context.getPackageName()));
		return intent;
	}

	/** Opens the URL in the app that views it; throws ActivityNotFoundException when there is none */
	static void openUrl(Context context, String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof Activity))
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/** An sms or smsto link, sent to the messaging app */
	static Intent createSchemeIntent(Uri uri, String scheme)
	{
		return new Intent(Intent.ACTION_SENDTO, uri);
	}

	/**
	 * Starts the screen of this app that a mivorio: link names, as "mivorio:Audio164692". Returns
	 * false when the app has no such screen.
	 */
	static boolean openAppLink(Activity activity, Uri uri)
	{
		String name = uri.getSchemeSpecificPart();
		if (name == null)
		{
			return false;
		}
		name = name.replaceFirst("^/+", "").replaceFirst("[/?#].*$", "");
		if (name.length() == 0)
		{
			return false;
		}
		String packageName = activity.getPackageName();
		ComponentName component = new ComponentName(packageName, packageName + "." + name);
		try
		{
			activity.getPackageManager().getActivityInfo(component, 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
		activity.startActivity(new Intent().setComponent(component));
		return true;
	}
}
