/*
 * Records a finished audio download in an on-disk cache map. A SET_DOWNLOADED intent loads the map
 * from the named file, marks the key downloaded at the given path and saves it, then reports
 * SAVED, ERROR or CANCELLED as a local broadcast carrying the request's extras. onStartCommand
 * runs on the main thread, entering the foreground and acting on CANCEL at once. onHandleIntent
 * handles queued intents one by one on a worker thread, and the two share canceller.
 */
package com.mivorio.dev476632.app636535;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService
{
	private static String channelId = "audio_cache";
	/**
	 * A resource id serves as a fixed integer id for the foreground notification.
	 */
	private static int notificationId = R.id.audio_cache_save_notification;

	private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because the worker thread sets and clears it while onStartCommand and onDestroy
     * read it on the main thread.
     */
    private volatile CancelHandle canceller;
	private boolean isForeground;

	public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

	/*
	 * Broadcasts
	 */

	private void broadcastCancelled(Intent sourceIntent)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev476632.app636535.AudioCacheUpdater.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null)
		{
			broadcastIntent.putExtras(sourceIntent.getExtras());
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(Intent sourceIntent)
    {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev476632.app636535.AudioCacheUpdater.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null)
		{
			broadcastIntent.putExtras(sourceIntent.getExtras());
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/*
	 * Lifecycle
	 */

	@Override
	public void onCreate()
	{
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// New in O.
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from O on; this quiet channel (low importance, hidden on the lock
		// screen, no badge, lights or vibration) carries the foreground notification.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// The user-visible name of the channel.
			CharSequence name = getString(R.string.audio_manager_notification_channel);

			NotificationChannel mChannel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			notificationManager.createNotificationChannel(mChannel);
		}
	}

	@Override
	public void onDestroy()
	{
		// Stops a load or save still in progress when the service is destroyed.
		if (canceller != null)
		{
			canceller.cancel();
			canceller = null;
		}
		if (isForeground)
		{
			stopForeground(true);
			isForeground = false;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// The label lets each outcome break straight to the foreground cleanup below after sending
		// its one broadcast.
		handleIntent:
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev476632.app636535.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev476632.app636535.extra.AUDIO_CACHE_FILENAME");
				// A missing or empty filename, key or path falls through the nested checks to the
				// error broadcast.
				if (filename != null && filename.length() > 0)
				{
					String key = intent.getStringExtra("com.mivorio.dev476632.app636535.extra.KEY");
					if (key != null && key.length() > 0)
					{
						String path = intent.getStringExtra("com.mivorio.dev476632.app636535.extra.PATH");
						if (path != null && path.length() > 0)
						{
							AudioCacheMap audioCacheMap = new AudioCacheMap();

							// Existing file. The handle is kept in a local too, since onDestroy may
							// clear canceller while the load or save still runs.
							CancelHandle handle = new CancelFlag();
							canceller = handle;
							try
							{
								// Fills the map from the named file; a cancel from the main thread
								// only sets the handle, so it is checked afterwards, before
								// anything is changed or saved.
								audioCacheMap.load(this, filename, handle);

								if (handle.isCancelled())
								{
									broadcastCancelled(intent);
									canceller = null;
									break handleIntent;
								}
								canceller = null;
							}
							catch (FileNotFoundException e)
							{
								// Ignored.
							}
							catch (IOException e)
							{
								// Other read failures end the request with ERROR and nothing is
								// saved.
								e.printStackTrace();
								broadcastError(intent);
								canceller = null;
								break handleIntent;
							}

							// A missing file leaves the map as newly constructed, so the key is
							// still recorded and saved to that file.
							audioCacheMap.setPath(key, path);

							audioCacheMap.setCached(key, true);
							audioCacheMap.setStatus(key, CacheItem.DownloadState.DOWNLOADED);
							// A fresh flag for the save, published so a CANCEL or onDestroy can
							// stop it.
							handle = new CancelFlag();
							canceller = handle;
							try
							{
								audioCacheMap.save(this, filename, handle);
								if (handle.isCancelled())
								{
									broadcastCancelled(intent);
									break handleIntent;
								}
								canceller = null;

								// Success!
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev476632.app636535.AudioCacheUpdater.broadcast.SAVED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								broadcastIntent.putExtras(intent.getExtras());
								localBroadcastManager.sendBroadcast(broadcastIntent);
								break handleIntent;
							}
							catch (IOException e)
							{
								e.printStackTrace();
							}
						}
					}
				}
				// Reached when an extra is missing or empty, or when the save threw an
				// IOException.
				broadcastError(intent);
			}
			else if ("com.mivorio.dev476632.app636535.AudioCacheUpdater.action.CANCEL".equals(action))
			{
				// Nothing to do here. Cancelling is handled in onStartCommand through the CancelHandle, which is passed into the lower-level methods.
			}
		}
		// Leaves the foreground once each intent has been handled, whatever its outcome.
		if (isForeground)
		{
			stopForeground(true);
			isForeground = false;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// On O and later each started intent shows the saving notification in the foreground;
			// isForeground is set first so the cleanup paths undo it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				String title = getString(R.string.audio_notification_saving);
				Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
						.setContentTitle(title)
						.setContentText("")
						.setCategory(Notification.CATEGORY_SERVICE)
						.setSmallIcon(R.drawable.ic_save_white_24dp)
						.setShowWhen(false)
						.build();
				isForeground = true;
				startForeground(notificationId, notification);
			}

			String action = intent.getAction();
			if (action != null)
			{
				// CANCEL is acted on here because queued intents run one at a time, so in
				// onHandleIntent it would only arrive after the work it should stop.
				if (action.equals("com.mivorio.dev476632.app636535.AudioCacheUpdater.action.CANCEL"))
				{
					if (canceller != null)
					{
						canceller.cancel();
					}
					stopForeground(true);
					isForeground = false;
					stopSelf();
				}
			}
		}
		// The superclass queues every intent, CANCEL included, for onHandleIntent on the worker
		// thread.
		return super.onStartCommand(intent, flags, startId);
	}
}
