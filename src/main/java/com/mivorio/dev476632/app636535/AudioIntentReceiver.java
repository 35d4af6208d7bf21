/*
 * Receives broadcasts but ignores every intent, since onReceive is empty.
 */
package com.mivorio.dev476632.app636535;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
