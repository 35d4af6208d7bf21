package com.mivorio.dev476632.app636535;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheControl {

    /**
     * Passed as the first constructor argument to every AudioCacheMap made here, and returned by
     * defaultCacheSize.
     */
    private static final int MAX_SIZE = 1024;

    /**
     * Shared across the process by filename and outlives any one service instance. Created lazily
     * on the first put.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Turns a map's delete results into DELETED or ERROR broadcasts. Attached to every map made
     * current.
     */
    private final AudioCacheMap.DeleteListener deleteCallback
            = new AudioCacheMap.DeleteListener() {
                @Override
                public void onDeleted(String from_uri, String to_path, boolean success) {
                    if (success) {
                        // Broadcast that we've successfully deleted the file
                        broadcastDeleted(from_uri, to_path);
                    } else {
                        // Broadcast that we've failed to delete the file
                        broadcastErrorMessage(from_uri, getString(R.string.unable_to_delete_file, to_path));
                    }
                }
            };

    AudioCacheMap currentCache = new AudioCacheMap(MAX_SIZE, deleteCallback);
    String currentFilename = "";
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private String savingFile;
    private String loadingFile;
    private String pendingLoadFilename = "";
    private long lastSaveTime;
    private long lastChangeTime;
    LocalBroadcastManager broadcaster;
    private Set<String> pendingDownloads;
    private int downloadCount;

    static int defaultCacheSize() {
        return MAX_SIZE;
    }

    private void startForegroundNotification(Notification notification)
    {
        // Each call counts one outstanding download. The downloader and updater receivers lower
        // the count when a download ends, and the foreground state is dropped only when it reaches
        // zero. Every call uses the same notification id, so a later download replaces the
        // notification instead of adding one.
        ++downloadCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registers the map for filename, or unregisters it when map is null. Null or empty filenames
     * are ignored.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) return;

        // If this is the first cacheMap then init the static map
        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();

        if (map != null) {
            // If a map is supplied then associate it with the given filename
            cacheMaps.put(filename, map);
        } else {
            // Otherwise remove any map associated with the given filename
            cacheMaps.remove(filename);
        }
    }

    /**
     * Reads the flag markNotFound writes to the private "AudioCacheService" preferences. filename
     * must not be null, and an empty name returns false.
     */
    static boolean wasNotFound(Context context, String filename) {
        if (filename.length() <= 0) return false;

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs == null) return false;

        String key = "notfound_" + filename;
        return prefs.getBoolean(key, false);
    }

    private void startSave(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) return;
        if (cache == null) return;
        // Only one save per filename runs at a time. savingFile is cleared again when the saver
        // reports SAVED, CANCELLED or ERROR for it. A save requested meanwhile for the same file
        // is dropped, not queued.
        if (filename.equals(this.savingFile)) return;

        // Create the intent
        Intent saveCacheIntent = new Intent(this, AudioCacheSaver.class);

        // Make sure the serialised map is accessible
        putCacheMap(filename, cache);

        // Initialise the parts
        saveCacheIntent.putExtra("com.mivorio.dev476632.app636535.extra.FILENAME", filename);
        // The SAVED broadcast carries this back, so a change made while the save runs still counts.
        saveCacheIntent.putExtra("com.mivorio.dev476632.app636535.extra.TIMESTAMP", System.currentTimeMillis());
        // The intent carries only the filename. The map itself is handed over through the static
        // registry filled just above, keyed by the same name.
        this.savingFile = filename;

        // From Android O on, a service started this way must call startForeground soon after
        // starting, or the system stops it.
        ContextCompat.startForegroundService(this, saveCacheIntent);
    }

    /**
     * True when a map is registered for filename.
     */
    static boolean isCacheLoaded(AudioCacheService service, String filename) {
        return getCacheMap(filename) != null;
    }

    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cacheMap = null;

        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            cacheMap = cacheMaps.get(filename);
        }

        return cacheMap;
    }

    /**
     * Sets a lasting flag for filename that wasNotFound reads back. This class never clears it.
     * apply() updates the in-memory preferences at once and writes to disk later.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        String key = "notfound_" + filename;
        editor.putBoolean(key, true);
        editor.apply();
    }

    /**
     * Starts a save only when a status change or load happened after the last confirmed save.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            // Save the cache
            startSave(currentFilename, currentCache);
        }
    }

    /**
     * All broadcasts go through LocalBroadcastManager and reach only receivers in this process.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        // Broadcast that the file is already in the cache
        Intent broadcast = new Intent();

        broadcast.setAction("com.mivorio.dev476632.app636535.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev476632.app636535.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev476632.app636535.extra.TO_PATH", toPath);

        broadcaster.sendBroadcast(broadcast);
    }

    private boolean hasChangedSinceSave() {
        // lastChangeTime is stamped by every status change and after each load. lastSaveTime moves
        // only when the saver reports SAVED for the file in savingFile. A cancelled or failed save
        // therefore leaves the cache counted as changed.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so the title, icon and flags set here persist and callers change only
     * text and progress. The channel id must match the one created in onCreate. setOnlyAlertOnce
     * keeps progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }

        return notificationBuilder;
    }

    /**
     * Created on first use. The receivers set it back to null when it empties, and isPending
     * treats null as empty.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(fromUri);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients receive a ServiceBinder holding this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only from Android O on, and this one must exist before any "audio_cache"
        // notification is posted. It has low importance, no lights, vibration or badge, and stays
        // hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Initialise the cache
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(MAX_SIZE, deleteCallback);
        }
        // The field initializer creates currentCache without a status listener. Attaching one here
        // makes its changes stamp lastChangeTime and go out as broadcasts.
        currentCache.statusListener = statusHandler;

        // Initialise and register the downloader receiver
        if (downloaderReceiver == null) {
            // Set up the filter for any FileDownloader broadcast intents
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app636535.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev476632.app636535.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev476632.app636535.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev476632.app636535.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app636535.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register this receiver to get any FileDownloader intents
            downloaderReceiver = new FileDownloaderReceiver();
            // Registered with LocalBroadcastManager, so only broadcasts sent within this
            // process reach it.
            broadcaster.registerReceiver(downloaderReceiver, filter);
        }

        // Initialise and register the audio cache saver receiver
        if (saverReceiver == null) {
            // Set up the filter for any AudioCacheSaver broadcast intents
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app636535.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev476632.app636535.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app636535.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register this receiver to get any AudioCacheSaver intents
            saverReceiver = new AudioCacheSaverReceiver();
            broadcaster.registerReceiver(saverReceiver, filter);
            // Starts empty so no incoming broadcast matches until a save is started.
            savingFile = "";
        }

        // Initialise and register the audio cache loader receiver
        if (loaderReceiver == null) {
            // Set up the filter for any AudioCacheLoader broadcast intents
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app636535.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev476632.app636535.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev476632.app636535.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app636535.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register this receiver to get any AudioCacheLoader intents
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcaster.registerReceiver(loaderReceiver, filter);
            loadingFile = "";
        }

        // Initialise and register the audio cache updater receiver
        if (updaterReceiver == null) {
            // Set up the filter for any AudioCacheUpdater broadcast intents
            IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app636535.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev476632.app636535.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app636535.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register this receiver to get any AudioCacheUpdater intents
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcaster.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Deregister and forget the downloader receiver
        if (downloaderReceiver != null) {
            // Receivers are removed first, so no later broadcast can reach currentCache after it
            // is cleared below.
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // Deregister and forget the audio cache saver receiver
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        // Deregister and forget the audio cache loader receiver
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        // Deregister and forget the audio cache updater receiver
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save the cache if it requires saving
        saveIfChanged();

        // Forget the stuff we don't need anymore
        if (currentCache != null) {
            // The map can still be held in the static registry, for instance by the save just
            // started. Its listeners are detached so it no longer calls back into this destroyed
            // service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action, since a null action throws here. With
        // START_NOT_STICKY the system never restarts the service with a null intent.
        String action = intent.getAction();

        // If the intent is to start
        if (action.equals("com.mivorio.dev476632.app636535.AudioCache.action.START")) {
            // Nothing to do
        }

        // If the intent is to save the cache
        else if (action.equals("com.mivorio.dev476632.app636535.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev476632.app636535.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current cache file. If both are empty,
            // the save returns without doing anything.
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null
                    && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev476632.app636535.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped unless a change happened after the
            // last confirmed save.
            if (!onlyIfChanged || hasChangedSinceSave()) saveCache(filename);
        }

        // If the intent is to load the cache
        else if (action.equals("com.mivorio.dev476632.app636535.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev476632.app636535.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null
                    && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // This only starts the loader. A LOADED result for a normal load is acted on only when
            // its filename equals currentFilename.
            loadFile(filename);
        }

        // If the intent is to add a file to the cache
        else if (action.equals("com.mivorio.dev476632.app636535.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        }

        // If the intent is to download a file
        else if (action.equals("com.mivorio.dev476632.app636535.AudioCache.action.DOWNLOAD")) {
            String fromURI = intent.getStringExtra("com.mivorio.dev476632.app636535.extra.FROM_URI");
            boolean force = intent.getBooleanExtra("com.mivorio.dev476632.app636535.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev476632.app636535.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev476632.app636535.extra.AUTOPLAY_INTENT");

            download(
                    fromURI,
                    force,
                    autoPlay,
                    playIntent
            );
        }

        // If the intent is to delete a file
        else if (action.equals("com.mivorio.dev476632.app636535.AudioCache.action.DELETE")) {
            String fromURI = intent.getStringExtra("com.mivorio.dev476632.app636535.extra.FROM_URI");

            deleteCachedFile(fromURI);
        }

        // We don't care what the result is but we want it to die if killed
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind instead of onBind when clients bind again.
        return true;
    }

    final void saveCache(String filename) {
        startSave(filename, currentCache);
    }

    public final void setItemProgress(String from_uri, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(from_uri, progress);
        }
    }

    public final void setItemProgressAndStatus(String from_uri, int progress, CacheItem.DownloadState status) {
        if (currentCache != null) {
            currentCache.setProgressAndStatus(from_uri, progress, status);
        }
    }

    public final void setItemStatus(String from_uri, CacheItem.DownloadState status) {
        if (currentCache != null) {
            currentCache.setStatus(from_uri, status);
        }
    }

    final void broadcastDownloaded(String fromURI, String toURI) {
        // Now broadcast that we have downloaded and saved the file
        Intent broadcast = new Intent();

        broadcast.setAction("com.mivorio.dev476632.app636535.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev476632.app636535.extra.FROM_URI", fromURI);
        broadcast.putExtra("com.mivorio.dev476632.app636535.extra.TO_PATH", toURI);

        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Makes filename the current cache. With no registered map, it starts from an empty map
     * registered under filename and asks the loader to fill it. Otherwise it takes the registered
     * map, re-attaches this service's listeners and, if pinning, merges the current cache into it
     * first.
     */
    final void loadCache(String filename, boolean pinning) {

        // If there is no cache map for this file yet
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            // Initialise the current cache
            currentCache = new AudioCacheMap(MAX_SIZE, deleteCallback);
            currentCache.statusListener = statusHandler;
            // Swap it in
            putCacheMap(filename, currentCache);

            // Load it
            loadFile(filename);
        } else {
            // Swap the feedback mechanism to whatever interested parties currently want to see it
            cacheMap.deleteListener = deleteCallback;
            cacheMap.statusListener = statusHandler;

            // If requested then merge the current cache into the loaded cache
            if (pinning && currentCache != null && cacheMap != currentCache) {
                cacheMap.merge(currentCache);
            }

            // Swap in the cache we've loaded
            currentCache = cacheMap;
        }

        // Mark this as the current filename
        currentFilename = filename;
    }

    /**
     * Returns true when the download was started, is already pending, or its file is already
     * cached on disk. Returns false when there is no cache, the URI is null or empty, or there is
     * no connectivity. A repeat request for a pending URI starts nothing and leaves downloadCount
     * unchanged.
     */
    public final boolean download(String fromUri, boolean force, boolean autoPlay, final PendingIntent playIntent) {
        // If we are already downloading then don't start another download
        if (isPending(fromUri)) return true;

        // Are we set up correctly?
        if ((currentCache == null)
                || (fromUri == null)
                || (fromUri.length() <= 0)) {
            return false;
        }

        // A cached entry whose file has gone from disk falls through and is downloaded again. With
        // force the cache check is skipped entirely.
        if ((!force) && currentCache.isCached(fromUri)) {
            String filePath = currentCache.getPath(fromUri);
            if ((new File(filePath)).exists()) {
                currentCache.setStatus(fromUri, CacheItem.DownloadState.READY);
                broadcastAlreadyInCache(fromUri, filePath);
                return true;
            }
        }

        // Do we have connectivity?
        if (!ConnectivityUtils.isConnected()) {
            return false;
        }

        // Show foreground download indicator. It counts one download, so it is shown only once a
        // download really starts; the receivers count it down when it ends.
        startForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build());

        // We are to download the file
        currentCache.setStatus(fromUri, CacheItem.DownloadState.QUEUED);

        // Make sure the file directory exists
        (new File(currentCache.getDirectory())).mkdirs();

        // Generate a name for the file to be downloaded
        String pathName = currentCache.generatePath(fromUri);

        // Store the path
        currentCache.setPath(fromUri, pathName);

        // Start the FileDownloader to get the file and pass in our filename
        Intent download = new Intent(this, FileDownloader.class);
        download.putExtra("com.mivorio.dev476632.app636535.extra.FROM_URI", fromUri);
        download.putExtra("com.mivorio.dev476632.app636535.extra.TO_PATH", currentCache.getPath(fromUri));
        download.putExtra("com.mivorio.dev476632.app636535.extra.ACCEPT_HEADER", "audio/*");
        download.putExtra("com.mivorio.dev476632.app636535.extra.AUTOPLAY", autoPlay);
        // The cache filename travels with the download. The receiver uses it to tell whether the
        // cache the download was started for is still current when it ends.
        download.putExtra("com.mivorio.dev476632.app636535.extra.AUDIO_CACHE_FILENAME", currentFilename);
        download.putExtra("com.mivorio.dev476632.app636535.extra.TIMESTAMP", System.currentTimeMillis());

        if (playIntent != null) {
            download.putExtra("com.mivorio.dev476632.app636535.extra.AUTOPLAY_INTENT", playIntent);
        }

        download.putExtra("com.mivorio.dev476632.app636535.extra.OVERWRITE", false);

        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        download.putStringArrayListExtra("com.mivorio.dev476632.app636535.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        startService(download);

        // Recorded after the downloader is started. The DOWNLOADING broadcast adds the same URI
        // again, which the set absorbs.
        addPendingDownload(fromUri);

        return true;
    }

    public final String getCacheDirectory() {
        // Empty when there is no cache, as after onDestroy.
        return (currentCache == null)? "" : currentCache.getDirectory();
    }

    /**
     * Starts the loader for filename unless that file is already loading. loadingFile is cleared
     * when the loader reports back for it. Null or empty names are ignored.
     */
    final void loadFile(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        if (filename.equals(loadingFile)) {
            return;
        }

        // Create the intent
        Intent loadCacheIntent = new Intent(this, AudioCacheLoader.class);

        // Initialise the parts
        loadCacheIntent.putExtra("com.mivorio.dev476632.app636535.extra.FILENAME", filename);
        loadingFile = filename;
        startService(loadCacheIntent);

        // If this is the file that we want to load as soon as possible
        if (filename.equals(pendingLoadFilename)) pendingLoadFilename = "";
    }

    final void broadcastDeleted(String fromURI, String toURI) {
        // Now broadcast that we have deleted the file
        Intent broadcast = new Intent();

        broadcast.setAction("com.mivorio.dev476632.app636535.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev476632.app636535.extra.FROM_URI", fromURI);
        broadcast.putExtra("com.mivorio.dev476632.app636535.extra.TO_PATH", toURI);

        broadcaster.sendBroadcast(broadcast);
    }

    public final void setItemPinned(String from_uri, boolean pinned) {
        if (currentCache != null) {
            currentCache.setPinned(from_uri, pinned);
        }
    }

    /**
     * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE, for failures not tied to one
     * file.
     */
    final void broadcastError() {
        // send error broadcast
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev476632.app636535.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.mivorio.dev476632.app636535.extra.FILE", "");

        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Unlike broadcastError, this carries the message and the file it concerns.
     */
    final void broadcastErrorMessage(String filename, String errorMessage) {
        // send error broadcast
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev476632.app636535.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.mivorio.dev476632.app636535.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("com.mivorio.dev476632.app636535.extra.FILE", filename);

        broadcaster.sendBroadcast(broadcast);
    }

    final boolean isPending(String fromUri) {
        // False for a null URI or when nothing is pending, since the set is null then.
        return
                (pendingDownloads != null)
                && (fromUri != null)
                && pendingDownloads.contains(fromUri);
    }

    public final boolean startDownload(String fromURI) {
        return download(fromURI, false, false, null);
    }

    /**
     * Returns false without effect when offline, when there is no cache, or when the key is empty
     * or not cached. Otherwise it returns true. An existing file is deleted asynchronously and
     * reported by a DELETED or ERROR broadcast. A file already gone is unpinned and set READY at
     * once with no broadcast. An empty stored path does nothing.
     */
    public final boolean deleteCachedFile(final String filename) {
        // Make sure the item is in the cache and we can proceed
        if (currentCache == null
                || filename == null
                || filename.length() <= 0
                || !ConnectivityUtils.isConnected()
                || !currentCache.isCached(filename)) {
            return false;
        }

        // Ok, at least we have it in the cache
        final String pathname = currentCache.getPath(filename);
        if (pathname != null && pathname.length() > 0) {
            boolean performed = new File(pathname).exists();
            if (performed) {
                // onDestroy clears currentCache, so the callback keeps the map it started with
                final AudioCacheMap cache = currentCache;
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onComplete(boolean succeeded) {
                        if (succeeded) {
                            cache.setPinned(filename, false);
                            cache.setStatus(filename, CacheItem.DownloadState.READY);
                            broadcastDeleted(filename, pathname);
                        } else {
                            broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, pathname));
                        }
                    }
                }).execute(pathname);
            } else {
                currentCache.setPinned(filename, false);
                currentCache.setStatus(filename, CacheItem.DownloadState.READY);
            }
        }

        return true;
    }

    /**
     * Without a cache, CacheItem.empty() is returned instead of null.
     */
    public final CacheItem getItem(String from_uri) {
        return (currentCache != null)? currentCache.getItem(from_uri) : CacheItem.empty();
    }

    public final boolean hasItem(String from_uri) {
        return (currentCache != null) && currentCache.hasItem(from_uri);
    }

    public final boolean isCached(String from_uri) {
        return (currentCache != null) && currentCache.isCached(from_uri);
    }

    public final String getItemPath(String from_uri) {
        return (currentCache != null)? currentCache.getPath(from_uri) : "";
    }

    public final String getItemName(String from_uri) {
        return (currentCache != null)? currentCache.getName(from_uri) : "";
    }

    public class FileDownloaderReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Work out whether or not this is the current cache
            String filename = intent.getStringExtra("com.mivorio.dev476632.app636535.extra.AUDIO_CACHE_FILENAME");
            // False when the broadcast carries no cache filename. Such downloads are then handled
            // only if the current cache holds the URI.
            boolean isCurrent = (filename != null) && filename.equals(currentFilename);

            // If this is a DOWNLOADING intent
            if ("com.mivorio.dev476632.app636535.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Retrieve the from_uri
                String from_uri = intent.getStringExtra("com.mivorio.dev476632.app636535.extra.FROM_URI");
                // currentCache is non-null here. Receivers are unregistered in onDestroy before it
                // is cleared, and every other assignment stores a map.
                if ((from_uri != null)
                          && (from_uri.length() > 0)
                        && (isCurrent || currentCache.hasItem(from_uri))){
                    // Get the pathname for this item
                    String pathName = intent.getStringExtra("com.mivorio.dev476632.app636535.extra.TO_PATH");

                    currentCache.setStatus(from_uri, CacheItem.DownloadState.DOWNLOADING);

                    addPendingDownload(from_uri);

                    // Broadcast that the file is downloading
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev476632.app636535.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev476632.app636535.extra.FROM_URI", from_uri);
                    broadcast.putExtra("com.mivorio.dev476632.app636535.extra.TO_PATH", pathName);
                    broadcaster.sendBroadcast(broadcast);
                }
            }

            // If this is a DOWNLOADED intent
            if ("com.mivorio.dev476632.app636535.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Retrieve the from_uri
                String from_uri = intent.getStringExtra("com.mivorio.dev476632.app636535.extra.FROM_URI");
                if ((from_uri != null)
                        && (from_uri.length() > 0)) {
                    if (isCurrent || currentCache.hasItem(from_uri)) {
                        String pathName = intent.getStringExtra("com.mivorio.dev476632.app636535.extra.TO_PATH");
                        currentCache.setPinned(from_uri, true);
                        currentCache.setStatus(from_uri, CacheItem.DownloadState.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev476632.app636535.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev476632.app636535.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // We were unable to run what looked like a pending intent but there really
                                    // isn't anything sensible to do about it...?
                                }
                            }
                        }

                        // Taken before the pending entry is removed below, because isPending is
                        // false afterwards. A download for the current cache always counts down.
                        // Others count only while this service still lists them as pending.
                        boolean shouldDecrement = isCurrent || isPending(from_uri);

                        if (isPending(from_uri)) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }

                        }

                        broadcastDownloaded(from_uri, pathName);

                        if (shouldDecrement) {
                            --downloadCount;
                            // Clamped so extra end-of-download broadcasts cannot drive the count
                            // below zero. At zero the cache is saved if it changed and the
                            // foreground notification is removed.
                            if (downloadCount <= 0) {
                                downloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to a cache file that is not current, so its record is
                    // written into that file by AudioCacheUpdater. That updater's SAVED, CANCELLED
                    // or ERROR broadcast later releases the pending entry if it is still listed.
                    if (!isCurrent) {
                        // Update the cache file that this download belongs to
                        String pathName = intent.getStringExtra("com.mivorio.dev476632.app636535.extra.TO_PATH");

                        // Make sure we've got all the required stuff before proceeding
                        if (filename == null
                                || filename.isEmpty()
                                || from_uri == null
                                || from_uri.isEmpty()
                                || pathName == null
                                || pathName.isEmpty()
                                ) {
                            return;
                        }

                        Intent updateCacheIntent = new Intent(
                                "com.mivorio.dev476632.app636535.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class
                        );
                        // Add the intent that we received before everything else in case
                        // the other parameters overwrite their counterparts
                        if (intent != null) {
                            updateCacheIntent.putExtras(intent.getExtras());
                        }
                        updateCacheIntent.putExtra("com.mivorio.dev476632.app636535.extra.AUDIO_CACHE_FILENAME", filename);
                        updateCacheIntent.putExtra("com.mivorio.dev476632.app636535.extra.KEY", from_uri);
                        updateCacheIntent.putExtra("com.mivorio.dev476632.app636535.extra.PATH", pathName);

                        ContextCompat.startForegroundService(AudioCacheService.this, updateCacheIntent);
                    }
                }
            }

            // If this is a PROGRESS intent
            if ("com.mivorio.dev476632.app636535.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Retrieve the from_uri
                String from_uri = intent.getStringExtra("com.mivorio.dev476632.app636535.extra.FROM_URI");
                if ((from_uri != null)
                        && (from_uri.length() > 0)
                        && (isCurrent || currentCache.hasItem(from_uri))) {
                    // Retrieve the progress bytes
                    long progressBytes = intent.getLongExtra("com.mivorio.dev476632.app636535.extra.PROGRESS_BYTES", 0);

                    // Retrieve the total bytes
                    long totalBytes = intent.getLongExtra("com.mivorio.dev476632.app636535.extra.TOTAL_BYTES", 0);

                    String name = "";
                    // For example, a TO_PATH of "/sdcard/cache/track.mp3" shows "track.mp3". A
                    // path with no '/' splits at the last backslash, and a name without separators
                    // is shown whole.
                    String toPath = intent.getStringExtra("com.mivorio.dev476632.app636535.extra.TO_PATH");
                    if (toPath != null) {
                        name = toPath;
                        int index = name.lastIndexOf('/');
                        if (index < 0) index = name.lastIndexOf('\\');
                        if (index >= 0) name = name.substring(index + 1);
                    }

                    // Show the download progress in our foreground notification
                    Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Posting under the foreground notification's id updates that notification in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // If this is a CANCELLED intent
            if ("com.mivorio.dev476632.app636535.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Retrieve the from_uri
                String from_uri = intent.getStringExtra("com.mivorio.dev476632.app636535.extra.FROM_URI");
                if ((from_uri != null)
                        && (from_uri.length() > 0)
                        && (isCurrent || currentCache.hasItem(from_uri))){
                    // Mark the item as cancelled
                    currentCache.setStatus(from_uri, CacheItem.DownloadState.CANCELLED);

                    boolean shouldDecrement = isCurrent || isPending(from_uri);

                    if (isPending(from_uri)) {
                        pendingDownloads.remove(from_uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }

                    }

                    if (shouldDecrement) {
                        // Reduce the download count and remove the foreground notification if we reach zero
                        --downloadCount;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // If this is an ERROR intent
            if ("com.mivorio.dev476632.app636535.FileDownloader.broadcast.ERROR".equals(action)) {
                // Retrieve the from_uri
                String from_uri = intent.getStringExtra("com.mivorio.dev476632.app636535.extra.FROM_URI");
                if ((from_uri != null)
                      && (from_uri.length() > 0)
                     && (isCurrent || currentCache.hasItem(from_uri))){
                    // Set the status to error
                    currentCache.setStatus(from_uri, CacheItem.DownloadState.ERROR);

                    String errorMessage = intent.getStringExtra("com.mivorio.dev476632.app636535.extra.ERROR_MESSAGE");
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        broadcastError();
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev476632.app636535.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev476632.app636535.extra.ERROR_MESSAGE", errorMessage);
                        broadcast.putExtra("com.mivorio.dev476632.app636535.extra.FILE", from_uri);
                        broadcaster.sendBroadcast(broadcast);
                    }

                    boolean shouldDecrement = isCurrent || isPending(from_uri);

                    if (isPending(from_uri)) {
                        pendingDownloads.remove(from_uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }

                    }

                    if (shouldDecrement) {
                        --downloadCount;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts only to broadcasts for the file in savingFile, so results of older saves are ignored.
     * Whatever the outcome, savingFile is cleared and any load held in pendingLoadFilename is
     * started.
     */
    public class AudioCacheSaverReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If this is a SAVED intent
            if ("com.mivorio.dev476632.app636535.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Retrieve the filename
                String filename = intent.getStringExtra("com.mivorio.dev476632.app636535.extra.FILENAME");
                if ((filename != null)
                        && filename.equals(savingFile)){
                    // Only a successful save moves lastSaveTime, to the time the save was asked for,
                    // which is what makes hasChangedSinceSave false again.
                    lastSaveTime = intent.getLongExtra("com.mivorio.dev476632.app636535.extra.TIMESTAMP", 0L);
                    broadcastSaved(filename);
                    savingFile = "";
                    // If there is a pending load then load it
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }

            // If this a CANCELLED intent
            if ("com.mivorio.dev476632.app636535.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Retrieve the filename
                String filename = intent.getStringExtra("com.mivorio.dev476632.app636535.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFile)){
                    broadcastCancelled(filename);
                    savingFile = "";
                    // If there is a pending load then load it
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }

            // If this is an ERROR intent
            if ("com.mivorio.dev476632.app636535.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Retrieve the filename that errored
                String filename = intent.getStringExtra("com.mivorio.dev476632.app636535.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    // If there is a pending load then load it
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    private void broadcastSaved(String filename) {
        // Broadcast that we've saved the cache
        Intent broadcast = new Intent();

        broadcast.setAction("com.mivorio.dev476632.app636535.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev476632.app636535.extra.FILENAME", filename);

        broadcaster.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String filename) {
        // Broadcast that we've loaded the cache
        Intent broadcast = new Intent();

        broadcast.setAction("com.mivorio.dev476632.app636535.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev476632.app636535.extra.FILENAME", filename);

        broadcaster.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String filename) {
        // Broadcast that the operation was cancelled
        Intent broadcast = new Intent();

        broadcast.setAction("com.mivorio.dev476632.app636535.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev476632.app636535.extra.FILENAME", filename);

        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Handles loader results. MERGE_AND_DELETE results fold another cache file into the current
     * one. Other results act only for currentFilename or the file in loadingFile.
     */
    public class AudioCacheLoaderReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If this is a LOADED intent
            if ("com.mivorio.dev476632.app636535.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Retrieve the filename
                String filename = intent.getStringExtra("com.mivorio.dev476632.app636535.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    // If we're to treat this as a merge update
                    boolean mergeOnly = intent.getBooleanExtra("com.mivorio.dev476632.app636535.extra.MERGE_AND_DELETE", false);
                    // Merge mode: the map registered for filename takes in the current cache. It
                    // is then registered under currentFilename, and the source file is deleted,
                    // flagged not found and unregistered. Nothing happens when filename is the
                    // current one or no map is registered for it.
                    if (mergeOnly) {
                        boolean loadedMap = false;

                        // If this isn't the current filename then load it
                        if (!filename.equals(currentFilename)) {
                            // Try to get a cache map
                            AudioCacheMap cacheMap = getCacheMap(filename);
                            if (cacheMap != null) {
                                // Swap the feedback mechanism to whatever interested parties currently want to see it
                                cacheMap.deleteListener = deleteCallback;
                                cacheMap.statusListener = statusHandler;

                                // Merge the current cache into the loaded one
                                if (cacheMap != currentCache && currentCache != null) {
                                    cacheMap.merge(currentCache);
                                }

                                // Swap in the cache we've loaded
                                currentCache = cacheMap;

                                // Replace the existing entry for the old filename with this one
                                putCacheMap(currentFilename, currentCache);

                                // Need to also delete the temporary file
                                File oldFile = getFileStreamPath(filename);
                                final String oldPath = oldFile.getAbsolutePath();
                                if (oldFile.exists()) {
                                    new FileDeleteTask(new MergeDeleteCallback(AudioCacheService.this, oldPath))
                                            .execute(oldPath);
                                }

                                // Flag the file so that it isn't looked for again
                                markNotFound(AudioCacheService.this, filename);
                                // Remove the invalid cache map for the file as this has
                                // now been moved over to the current filename
                                if (cacheMaps != null && filename.length() > 0) cacheMaps.remove(filename);

                                loadedMap = true;
                            }
                        }

                        // lastChangeTime was stamped so the merged map counts as changed and is
                        // written under currentFilename by the next saveIfChanged.
                        if (loadedMap) {
                            // Broadcast and return
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // If this is the loading file
                        if (filename.equals(currentFilename)) {
                            // Make the loaded cache current, merging the current cache into it
                            loadCache(filename, true);

                            // Clear any pending load
                            if (filename.equals(pendingLoadFilename)) pendingLoadFilename = "";

                            // Broadcast and return
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);

                            loadingFile = "";
                        }
                    }
                }
            }

            // If this is a CANCELLED intent
            if ("com.mivorio.dev476632.app636535.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Retrieve the filename
                String filename = intent.getStringExtra("com.mivorio.dev476632.app636535.extra.FILENAME");
                if ((filename != null)
                        && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }

            // If this is a FILE_NOT_FOUND intent
            if ("com.mivorio.dev476632.app636535.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // Retrieve the filename
                String filename = intent.getStringExtra("com.mivorio.dev476632.app636535.extra.FILENAME");

                // If we're to treat this as a merge update
                boolean mergeOnly = intent.getBooleanExtra("com.mivorio.dev476632.app636535.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is only flagged, so it is not looked for again, and
                // no error is broadcast.
                if (mergeOnly) {
                    // Cache the flag to not bother trying to find a file again
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    // If this is the loading file
                    if ((filename != null)
                            && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }

            // If this is an ERROR intent
            if ("com.mivorio.dev476632.app636535.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Retrieve the filename
                String filename = intent.getStringExtra("com.mivorio.dev476632.app636535.extra.FILENAME");

                // If we're to treat this as a merge update
                boolean mergeOnly = intent.getBooleanExtra("com.mivorio.dev476632.app636535.extra.MERGE_AND_DELETE", false);
                // Errors from merge-mode loads are dropped. Only a failure of the load in
                // loadingFile is broadcast.
                if (!mergeOnly) {
                    if ((filename != null)
                            && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads forwarded by FileDownloaderReceiver. SAVED
     * completes the download the same way the downloader receiver does, while CANCELLED and ERROR
     * only release the pending entry and the count.
     */
    public class AudioCacheUpdaterReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If this is a SAVED intent
            if ("com.mivorio.dev476632.app636535.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Retrieve the cache item and path
                String item = intent.getStringExtra("com.mivorio.dev476632.app636535.extra.KEY");
                if (item == null || item.length() <= 0) return;
                String path = intent.getStringExtra("com.mivorio.dev476632.app636535.extra.PATH");

                // Start playback if requested
                boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev476632.app636535.extra.AUTOPLAY", false);
                if (autoPlay) {
                    PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev476632.app636535.extra.AUTOPLAY_INTENT");
                    if (playIntent != null) {
                        try {
                            playIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // We were unable to run what looked like a pending intent but there really
                            // isn't anything sensible to do about it...?
                        }
                    }
                }

                // Only items still pending are counted down here. If the downloader receiver
                // already handled this item, it removed the pending entry and decremented. So
                // across both receivers the same download lowers the count once.
                boolean shouldDecrement = isPending(item);

                if (isPending(item)) {
                    pendingDownloads.remove(item);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }

                }

                // Now broadcast that we're complete
                broadcastDownloaded(item, path);

                if (shouldDecrement) {
                    --downloadCount;
                    if (downloadCount <= 0) {
                        downloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            // If this is a CANCELLED intent
            if ("com.mivorio.dev476632.app636535.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Retrieve the item
                String item = intent.getStringExtra("com.mivorio.dev476632.app636535.extra.KEY");
                if (item == null || item.length() <= 0) return;

                // Check to see if we're still waiting on this item
                if (isPending(item)) {
                    pendingDownloads.remove(item);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }

                    --downloadCount;
                    if (downloadCount <= 0) {
                        downloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }}

            // If this is an ERROR intent
            if ("com.mivorio.dev476632.app636535.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Retrieve the item
                String item = intent.getStringExtra("com.mivorio.dev476632.app636535.extra.KEY");
                if (item == null || item.length() <= 0) return;

                if (isPending(item)) {
                    pendingDownloads.remove(item);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }

                    --downloadCount;
                    if (downloadCount <= 0) {
                        downloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    private CacheControl.StatusListener statusListener;

    /**
     * Attached to every map made current. Each change stamps lastChangeTime, so the next
     * saveIfChanged writes the cache. The change is then broadcast as STATUS_CHANGE with the
     * state's enum name and relayed to statusListener.
     */
    private CacheControl.StatusListener statusHandler = new CacheControl.StatusListener() {
        @Override
        public void onStatusChanged(String item, CacheItem.DownloadState state) {
            // Record the time of the last change
            lastChangeTime = System.currentTimeMillis();

            // Broadcast the status change
            broadcastStatusChange(item, state);

            // Relay the status change
            if (statusListener != null) {
                statusListener.onStatusChanged(item, state);
            }
        }

        private void broadcastStatusChange(String item, CacheItem.DownloadState state) {
            // Broadcast that the item's status has changed
            Intent broadcast = new Intent();

            broadcast.setAction("com.mivorio.dev476632.app636535.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.mivorio.dev476632.app636535.extra.STATUS", state.name());
            broadcast.putExtra("com.mivorio.dev476632.app636535.extra.FILE", item);

            broadcaster.sendBroadcast(broadcast);

        }
    };

}
