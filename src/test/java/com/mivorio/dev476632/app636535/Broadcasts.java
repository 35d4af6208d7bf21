package com.mivorio.dev476632.app636535;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/** Records the app's local broadcasts of the given actions, in order */
final class Broadcasts extends BroadcastReceiver
{
	final List<Intent> received = new ArrayList<>();

	Broadcasts(String... actions)
	{
		IntentFilter filter = new IntentFilter();
		for (String action : actions)
		{
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(Host.app()).registerReceiver(this, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		received.add(intent);
	}

	/** The actions received, without the common prefix up to the last dot */
	List<String> actions()
	{
		List<String> names = new ArrayList<>();
		for (Intent intent : received)
		{
			names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
		return names;
	}

	Intent last()
	{
		return received.get(received.size() - 1);
	}
}
