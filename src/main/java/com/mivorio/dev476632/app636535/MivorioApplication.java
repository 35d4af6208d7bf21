package com.mivorio.dev476632.app636535;

import android.app.Application;

/**
 * Hands the application's Context to the helpers that need one without a caller's Context.
 */
public class MivorioApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		ConnectivityUtils.init(this);
	}
}
