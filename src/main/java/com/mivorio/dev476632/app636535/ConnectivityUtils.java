/*
 * Reports whether the device has a connected active network, answering false until init has stored
 * a Context.
 */
package com.mivorio.dev476632.app636535;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the device's connectivity. MivorioApplication hands it the application's Context.
 */
final class ConnectivityUtils
{
	private static Context appContext;

	private ConnectivityUtils() { }

	static void init(Context context)
	{
		// Storing the application Context, not the caller's, keeps a short-lived Activity from
		// being held by this static field.
		appContext = context.getApplicationContext();
	}

	static boolean isConnected()
	{
		if (appContext == null)
		{
			return false;
		}
		ConnectivityManager manager = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
		// No ConnectivityManager or no active network also yields false.
		return info != null && info.isConnected();
	}
}
