/*
 * Saves an audio cache that AudioCacheService already holds under a file name, on the
 * IntentService worker thread, and reports SAVED, CANCELLED or ERROR through local broadcasts.
 * onCreate registers a quiet notification channel on Android 8+. onStartCommand then puts the
 * service in the foreground with a saving notification before the queued save runs. The foreground
 * flag tracks whether that notification is up, so every exit path of onHandleIntent, a cancel, and
 * onDestroy can drop it. A cancel request flips the shared cancelHandle that the running save
 * checks.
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

import java.io.IOException;

public class AudioCacheSaver extends IntentService {

    public static final String ACTION_CANCEL = "com.mivorio.dev476632.app636535.AudioCacheSaver.action.CANCEL";

    public static final String EXTRA_FILENAME = "com.mivorio.dev476632.app636535.extra.FILENAME";

    public static final String BROADCAST_SAVED = "com.mivorio.dev476632.app636535.AudioCacheSaver.broadcast.SAVED";

    public static final String BROADCAST_ERROR = "com.mivorio.dev476632.app636535.AudioCacheSaver.broadcast.ERROR";

    public static final String BROADCAST_CANCELLED = "com.mivorio.dev476632.app636535.AudioCacheSaver.broadcast.CANCELLED";

    /**
     * The same id is used to create the channel in onCreate and to build the notification in
     * onStartCommand; the two must match or the notification has no channel.
     */
    private static String channelId = "audio_cache";

    private static int notificationId = R.id.audio_cache_save_notification;

    /**
     * True only between startForeground in onStartCommand and the matching stopForeground, so
     * stopForeground is not issued when the service never went to the foreground.
     */
    private boolean foreground;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread sets it while onStartCommand and onDestroy read it on the
     * main thread.
     */
    private volatile CancelHandle cancelHandle;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; this one is low importance, hidden on the
        // lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            manager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Signals a save that may still be running, then removes the foreground notification if it
        // is still shown.
        if (cancelHandle != null) {
            cancelHandle.cancel();
            cancelHandle = null;
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent responseIntent;

        final String filename = intent.getStringExtra(EXTRA_FILENAME);

        // The map must already be stored in AudioCacheService, for example by AudioCacheLoader
        // after a load; with no map, nothing is saved and ERROR is sent.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);

        if (cacheMap != null && filename != null && filename.length() > 0) {
            // Kept in a local too, since onDestroy clears the field while the save may still run.
            final CancelHandle handle = new CancelFlag();
            cancelHandle = handle;
            try {
                cacheMap.save(this, filename, handle);
                // Cancellation is checked only after save returns, so a cancelled save still
                // reaches this point and replies CANCELLED instead of SAVED.
                if (!handle.isCancelled()) {
                    responseIntent = new Intent();
                    responseIntent.setAction(BROADCAST_SAVED);
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        responseIntent.putExtras(intent.getExtras());
                    }
                    broadcastManager.sendBroadcast(responseIntent);
                } else {
                    responseIntent = new Intent();
                    responseIntent.setAction(BROADCAST_CANCELLED);
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        responseIntent.putExtras(intent.getExtras());
                    }
                    broadcastManager.sendBroadcast(responseIntent);
                }
                // Leaves the foreground after either reply, so the saving notification does not
                // outlive the work.
                if (foreground) {
                    stopForeground(true);
                    foreground = false;
                }
                return;
            } catch (IOException e) {
                // The failure is printed and control falls through to the ERROR reply, which also
                // clears the foreground state.
                e.printStackTrace();
            }
        }
        // Reached when the map is missing, the name is null or empty, or save threw an
        // IOException.
        responseIntent = new Intent();
        responseIntent.setAction(BROADCAST_ERROR);
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            responseIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(responseIntent);
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Android 8+ needs a foreground notification while saving
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // This runs before the action is inspected, so even a cancel intent briefly enters
                // the foreground before the branch below removes it.
                Notification notification =
                        new NotificationCompat.Builder(getApplicationContext(), channelId)
                                .setContentTitle(getString(R.string.audio_notification_saving))
                                .setContentText("")
                                .setCategory(Notification.CATEGORY_SERVICE)
                                .setSmallIcon(R.drawable.ic_save_white_24dp)
                                .setShowWhen(false)
                                .build();
                foreground = true;
                startForeground(notificationId, notification);
            }
            final String action = intent.getAction();
            if (action != null) {
                // Stops the running save through its handle, drops the notification at once, and
                // stops the service.
                if (action.equals(ACTION_CANCEL)) {
                    if (cancelHandle != null) {
                        cancelHandle.cancel();
                    }
                    stopForeground(true);
                    foreground = false;
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
