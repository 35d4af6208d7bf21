/*
 * Loads a named audio cache on the IntentService worker thread and reports the outcome through
 * local broadcasts. A start intent carries the file name in EXTRA_FILENAME, and onHandleIntent
 * builds a fresh AudioCacheMap, loads it and hands it to AudioCacheService. The reply is LOADED,
 * CANCELLED, FILE_NOT_FOUND or ERROR. Cancellation reaches the running load through the shared
 * cancelHandle field, which onStartCommand and onDestroy can trigger from the main thread.
 */
package com.mivorio.dev476632.app636535;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {

    public static final String ACTION_CANCEL = "com.mivorio.dev476632.app636535.AudioCacheLoader.action.CANCEL";

    /**
     * Same string value as AudioCacheSaver.EXTRA_FILENAME, so one extra name serves both services.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev476632.app636535.extra.FILENAME";

    public static final String BROADCAST_LOADED = "com.mivorio.dev476632.app636535.AudioCacheLoader.broadcast.LOADED";

    public static final String BROADCAST_ERROR = "com.mivorio.dev476632.app636535.AudioCacheLoader.broadcast.ERROR";

    public static final String BROADCAST_CANCELLED = "com.mivorio.dev476632.app636535.AudioCacheLoader.broadcast.CANCELLED";

    public static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev476632.app636535.AudioCacheLoader.broadcast.FILE_NOT_FOUND";

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it in onHandleIntent while onStartCommand and
     * onDestroy read it on the main thread.
     */
    private volatile CancelHandle cancelHandle;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Tells a load that may still be running to stop before the service goes away; the worker
        // then sees the cancel through its local handle.
        if (cancelHandle != null) {
            cancelHandle.cancel();
            cancelHandle = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent responseIntent;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A missing or empty name skips loading and falls through to the ERROR broadcast at the
        // end.
        if (filename != null && filename.length() > 0) {
            // Kept in a local too, since onDestroy clears the field while the load may still run.
            final CancelHandle handle = new CancelFlag();
            cancelHandle = handle;
            try {
                // A new map is built for each request and published with putCacheMap only if the
                // load was not cancelled, so a partly loaded map never replaces a stored one.
                AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                cacheMap.load(this, filename, handle);
                if (!handle.isCancelled()) {
                    AudioCacheService.putCacheMap(filename, cacheMap);
                    responseIntent = new Intent();
                    responseIntent.setAction(BROADCAST_LOADED);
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
                    // Only the CANCELLED reply sets the file name explicitly on top of the copied
                    // request extras.
                    responseIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(responseIntent);
                }
                return;
            } catch (FileNotFoundException e) {
                responseIntent = new Intent();
                responseIntent.setAction(BROADCAST_FILE_NOT_FOUND);
                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    responseIntent.putExtras(intent.getExtras());
                }
                broadcastManager.sendBroadcast(responseIntent);
                return;
            } catch (IOException e) {
                // Any other I/O failure is only printed, then falls through to the ERROR reply
                // below.
                e.printStackTrace();
            }
        }
        responseIntent = new Intent();
        responseIntent.setAction(BROADCAST_ERROR);
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            responseIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(responseIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                // Cancel arrives on the main thread while the worker may be busy, so it flips the
                // handle of the running load directly and then stops the service.
                if (action.equals(ACTION_CANCEL)) {
                    if (cancelHandle != null) {
                        cancelHandle.cancel();
                    }
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
