package com.mivorio.dev476632.app636535;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.MenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The part Android plays for the app under Robolectric: it binds the app's bound services, runs
 * the services the app starts, gives the simulated MediaPlayer its media and runs AsyncTasks in
 * order.
 */
final class Host
{
	private final Map<Class<?>, Service> running = new HashMap<>();
	AudioService audioService;
	AudioCacheService cacheService;

	Host()
	{
		// A new process: no receivers or playlists of an earlier run
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		Audio164692_PlaylistManager.setCurrentPlaylist(null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(65000, 0));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	/** Creates the two bound services and answers the app's bind requests with them */
	Host bindServices()
	{
		audioService = bound(AudioService.class, "com.mivorio.dev476632.app636535.audio.action.START", AudioService.ACTION_PLAY);
		cacheService = bound(AudioCacheService.class, "com.mivorio.dev476632.app636535.AudioCache.action.START");
		return this;
	}

	private <T extends Service> T bound(Class<T> type, String... actions)
	{
		T service = Robolectric.buildService(type).create().get();
		for (String action : actions)
		{
			Intent intent = new Intent(action, null, app(), type);
			shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app(), type), service.onBind(intent));
		}
		running.put(type, service);
		return service;
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Delivers every started service intent, and those they start in turn */
	void runServices()
	{
		idle();
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null)
		{
			deliver(intent);
			idle();
		}
	}

	void deliver(Intent intent)
	{
		try
		{
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			Service service = running.get(type);
			if (service != null)
			{
				service.onStartCommand(intent, 0, 1);
			}
			else if (IntentService.class.isAssignableFrom(type))
			{
				Service started = Robolectric.buildService(type, intent).create().get();
				Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(started, intent);
				started.onDestroy();
			}
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	/** The player's list, laid out as on a phone */
	static RecyclerView list(Activity activity)
	{
		RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 600);
		return list;
	}

	/** The player's row at index */
	static View row(Activity activity, int index)
	{
		return list(activity).findViewHolderForAdapterPosition(index).itemView;
	}

	/** Long-presses the row as a user does: the context menu that the window shows */
	static Menu longPress(Activity activity, View row)
	{
		row.performLongClick();
		return ReflectionHelpers.getField(activity.getWindow(), "mContextMenu");
	}

	/** The titles of the menu's items */
	static java.util.List<String> titles(Menu menu)
	{
		java.util.List<String> titles = new java.util.ArrayList<>();
		for (int i = 0; i < menu.size(); i++)
		{
			titles.add(menu.getItem(i).getTitle().toString());
		}
		return titles;
	}

	/** Chooses the menu's item of that title as a user does */
	static void choose(Menu menu, String title)
	{
		for (int i = 0; i < menu.size(); i++)
		{
			MenuItem item = menu.getItem(i);
			if (title.equals(item.getTitle().toString()))
			{
				((MenuBuilder)menu).performItemAction(item, 0);
				return;
			}
		}
		throw new AssertionError("No " + title + " in " + titles(menu));
	}

	/** Runs the main looper until the condition holds, for work on other threads */
	static void await(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("Timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
		}
	}
}
