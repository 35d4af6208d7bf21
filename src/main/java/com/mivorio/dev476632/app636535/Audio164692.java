/*
 * Shows a list of audio tracks with play, pause, seek, previous, next, shuffle and repeat
 * controls. It drives a bound AudioService by sending it intents and mirrors the service's state
 * from local broadcasts. The playlist is either built at once from four parallel resource arrays
 * or, when expandable, loaded, expanded and saved by a playlist manager service, which hands it
 * back through a static slot plus a broadcast caught by PlaylistManagerReceiver. onStart binds the
 * audio and cache services and registers three receivers, and onStop undoes each step, so code
 * that uses audioService or audioCacheService has to expect null. When the cache service connects,
 * CacheSyncTask reconciles each track's cache entry with the files on storage and with the playing
 * state, while context menu entries carry their action in the group id and the track index in the
 * item id.
 */
package com.mivorio.dev476632.app636535;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as the click listener for the media control buttons and as the PlaylistAdapter's
 * context-menu and item-click listener. refreshList passes this activity to the adapter
 * constructor, so list taps reach onItemClick and long presses reach createContextMenu.
 */
public class Audio164692 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    private static boolean firstRun = true;
    /**
     * -1 means not resolved yet; onCreate fills it from ActivityHelper, and the share actions use
     * it to look up the app name when there is nothing better to share.
     */
    int themeId = -1;

    /** Ad manager */
    private static MivorioActivity.AdManager adManager = new MivorioActivity.AdManager();

    /**
     * The track list. refreshList installs or updates the PlaylistAdapter, and many methods call
     * notifyDataSetChanged on its adapter after cache, playback or selection changes so rows are
     * redrawn.
     */
    protected RecyclerView recyclerView;
    /**
     * Used by saveListPosition and restoreListPosition to store the first fully visible row and
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    /** Handle for the refresh menu item */
    private MenuItem refreshMenuItem;
    /** Flag indicating we tried to show the progress indicator before the menu was loaded */
    private boolean startProgressWhenReady;
    /** Flag indicating there is a refresh action on the options menu */
    private boolean needRefreshAction;

    /** The current playlist */
    private Playlist playlist;

    /** Track info dialog is visible */
    boolean showingTrackInfo;
    /** The view for the track info dialog */
    private View trackInfoView;
    /** Scroll Y coordinate of the track info dialog */
    int trackInfoScrollY;
    /** Track info dialog title */
    String trackInfoTitle;
    /** Track album */
    String trackInfoAlbum;
    /** Track artist */
    String trackInfoArtist;
    /** Track year */
    String trackInfoYear;
    /** Track's Shoutcast metadata */
    String trackInfoShoutcast;
    /** Track info dialog content */
    String trackInfoDescription;
    /** Current item being loaded */
    AudioItem pendingTrackItem;
    /** Working task for loading track info */
    InfoTask pendingTask;
    /** Last bad HTML encountered while loading track info */
    volatile String lastBadHtml;

    private CacheControl infoLoader;

    /** App is bound to the audio service? */
    private boolean serviceBound = false;
    /** Remember if we have already tried to bind the audio service */
    private boolean bindRequested = false;
    /** Play the first track once the playlist and the service are ready */
    private boolean resumePending;
    /** The playlist can be expanded and saved by the playlist manager */
    private boolean playlistExpandable;
    /** Text currently shown as the track title */
    private String statusText;
    /** The current audio service */
    private AudioService audioService;
    /** Receiver used to get messages from the audio service */
    private AudioServiceReceiver audioServiceReceiver;

    /** Song title */
    private TextView trackTitleView;
    /** Current time of the song (blinks while paused) */
    private TextView timeCurrentView;
    /** Total time of the song */
    private TextView timeTotalView;
    /** The play button */
    private ImageButton playButton;
    /** The pause button */
    private ImageButton pauseButton;
    /** The seek bar */
    private SeekBar seekBar;

    /** Type of music player we are using */
    private PlayerType playerType = PlayerType.STREAM;

    /** Toast, so if it spams a lot they appear right away */
    private Toast toast = null;

    /** Color used on the control buttons */
    private int activeColor = 0xdfffffff;
    /** Color used on the repeat and shuffle buttons */
    private int inactiveColor = 0xdfffffff;
    /** Color used on the background of the main media controls */
    private int controlsColor;

    /** App supports setting the ringtone */
    private boolean ringtoneEnabled = false;
    /** App supports setting the notification sound */
    private boolean notificationEnabled = false;
    /** App supports setting the alarm sound */
    private boolean alarmEnabled = false;
    /** App currently supports sharing track info */
    private boolean shareEnabled = true;
    /** Share menu is currently visible */
    private boolean shareMenuVisible = true;

    /** Current visibility state of the blinking time text */
    private boolean blinkOn = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it from background task
     * callbacks, such as removeDialog and showDialog in showTrackInfo, run on the UI thread.
     */
    private final Handler myHandler = new Handler();

    /** Pending permission request type and context item, or -1 if not set */
    private int pendingRequestType = -1;
    /**
     * Together with pendingRequestType this carries a context-menu request across the asynchronous
     * permission prompts. Every path that ends a request sets both back to -1, and
     * onActivityResult continues only when both are set.
     */
    private int pendingRequestItemId = -1;

    /** Receiver for events from the audio cache service */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** Receiver for events from the playlist manager */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Dispatches on the action. LOADED and EXPANDED adopt the playlist the manager left in its
         * static slot while keeping the user's repeat and shuffle modes. NOT_LOADED falls back to
         * expanding from resources, ERROR stops the refresh spinner after a failed expansion, and
         * SAVED is ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev476632.app636535.Audio164692.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Stays true unless the service is unbound or already holds a different list. A
                // bound service that holds no playlist at all still counts as playing this list,
                // so the new list is handed to it below.
                boolean isCurrentListPlaying = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)) {
                    isCurrentListPlaying = false;
                }

                // The modes are read before playlist is replaced, because getRepeatMode and
                // getShuffleMode fall back to the current playlist's values. Reading them
                // afterwards could pick up modes stored in the loaded file instead of the ones in
                // use.
                final Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                final Playlist.PlaylistMode oldPlaylistMode = getShuffleMode();

                // The manager shares the list through a static rather than inside the intent. Null
                // means nothing usable came back, and the current list is kept unchanged.
                final Playlist tempList = Audio164692_PlaylistManager.getCurrentPlaylist();
                if (tempList != null) {
                    playlist = tempList;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.playlistMode = oldPlaylistMode;
                    // Runs after playlist has been replaced, so updateServicePlaylist compares the
                    // new list with the service's list and, when the two describe the same list,
                    // reselects the track the service is playing.
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the loaded list back through the manager so the reapplied repeat and
                    // shuffle modes are stored with it.
                    savePlaylist();
                    // isCurrentListPlaying is only true with a bound service, so audioService is
                    // not null here. The service's start position is reset to 0 along with the
                    // hand-over.
                    if (isCurrentListPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();

                    // A service paused on this list gets the blinking time display, the same as
                    // when the service connects while paused.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.mivorio.dev476632.app636535.Audio164692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The stored file could not be used, so the list is rebuilt from the resource
                // arrays through the manager, which answers later with EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.mivorio.dev476632.app636535.Audio164692.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Mirrors the LOADED branch but skips savePlaylist, because expandPlaylist already
                // asks the manager to save after expanding. It also does not resync the controls,
                // and it stops the refresh animation even when no list came back.
                boolean isCurrentListPlaying = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)) {
                    isCurrentListPlaying = false;
                }

                final Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                final Playlist.PlaylistMode oldPlaylistMode = getShuffleMode();

                final Playlist tempList = Audio164692_PlaylistManager.getCurrentPlaylist();
                if (tempList != null) {
                    playlist = tempList;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.playlistMode = oldPlaylistMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isCurrentListPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev476632.app636535.Audio164692.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev476632.app636535.Audio164692.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum name. valueOf throws IllegalArgumentException for
                // a name that is not a PlaylistStatus constant, and only ERROR_EXPANDING has any
                // effect.
                final String rawStatus = intent.getStringExtra("com.mivorio.dev476632.app636535.PlaylistManager.extra.STATUS");
                if (rawStatus != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(rawStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Registered in onStart and unregistered and nulled in onStop. The null check in onStart keeps
     * it from being registered twice.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts, but its
     * onReceive does nothing with them, so no success or failure message appears here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    private SetRingtoneReceiver ringtoneReceiver;

    /** Display rotation when the activity was created */
    private int rotation = -1;
    /** App is bound to the audio cache service? */
    private boolean cacheBound;
    /** The Audio Cache Service */
    private AudioCacheService audioCacheService;
    /** Android local broadcast manager */
    private LocalBroadcastManager broadcastManager;
    /** Track to play once the playlist is available, or -1 */
    private int autoPlayTrack = -1;

    /** Task for updating list items for currently-cached tracks */
    private CacheSyncTask syncTask;

    /**
     * Either argument may be -1 to keep the current value. A controls color of -1 leaves the bar
     * background alone, and an active color of -1 makes applyThemeColors take the color from the
     * toolbar theme.
     */
    @Override
    protected final void applyColors(int controlsColor, int activeColor) {
        if (controlsColor != -1) {
            this.controlsColor = controlsColor;

            // The controls bar is inflated from a ViewStub in onCreate and may be missing, hence
            // the null check.
            final LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.controlsColor);
            }
        }

        applyThemeColors(activeColor);
    }

    /**
     * Applies the control colors, taking them from the toolbar theme when no color is given
     * @param color  Active color, or -1 to use the theme
     */
    private void applyThemeColors(int color) {
        // -1 means no explicit color. When the toolbar theme attribute does not resolve (0),
        // activeColor keeps its previous value instead of being changed.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.wrap(this, toolbarTheme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        // The inactive color starts equal to the active one and is derived from the toolbar theme
        // only when that theme resolves. The shuffle and repeat buttons use it so their off states
        // can be drawn differently from their on states.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrap(this, toolbarTheme), activeColor);
        }

        // Every lookup is null-checked because the controls come from a ViewStub that may not have
        // been inflated.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat start in the inactive color; updateShuffleIndicator and
        // updateRepeatIndicator switch them to activeColor when a mode is on.
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio164692_activity_title);
    }

    @Override
    protected final boolean isAdSupported() {
        return adManager.shouldShowAds(this, "none");
    }

    @Override
    protected final void setupContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Updates the additional content ad
     */
    @Override
    public final void updateAds()
    {
        // Refreshes the base class ads first, then the content ad in this layout's container.
        super.updateAds();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        ActivityHooks.showContentAd(this, contentAdLayout);
    }

    /**
     * Ensures the permission used to save music files to the device is granted, prompting the user if needed
     * @param action Call type
     * @param id Context item ID
     */
    private void ensureStoragePermission(int action, int id)
    {
        // Stored first so that onRequestPermissionsResult and the dialog listeners can find the
        // request later. The action doubles as the permission request code, so 1, 2 and 3 mean
        // ringtone, notification and alarm both here and in onRequestPermissionsResult.
        pendingRequestType = action;
        pendingRequestItemId = id;

        // If we have permission to write to external storage, we are all set
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, a confirm dialog explains the need first;
            // otherwise the system prompt is shown straight away.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show a more detailed message first, then ask...
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog wires this same listener to both the OK and
                                // Cancel buttons, so the negative case clears the pending request
                                // and only the positive case asks the system.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingRequestItemId = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestType is used as the request code here, not
                                        // the action parameter; the two are equal unless another
                                        // request replaced the field while the dialog was open.
                                        ActivityCompat.requestPermissions(Audio164692.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestItemId = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestItemId = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            }
        }
        else {
            // Perform the individual action
            switch (action)
            {
                // Permission is already granted, so the action runs at once. For example action 2
                // with item 5 sets track 5 as the notification sound, and then both pending fields
                // are reset.
                case 1:
                    setAsSound(id, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(id, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestType = -1;
            pendingRequestItemId = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the action numbers from ensureStoragePermission, and the track
        // comes from pendingRequestItemId, which is read before the reset at the end. A denied
        // result, or an empty one from an interrupted request, sets no sound.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Codes other than 1 to 3 belong to the base activity.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared in every case, including codes handled by the superclass.
        pendingRequestType = -1;
        pendingRequestItemId = -1;
    }


    /**
     * Requests the write settings permission used to set ringtones
     * @param action Call type
     * @param id Context item ID
     */
    private void requestWriteSettingsPermission(int action, int id)
    {
        // Unlike the storage path this always shows the explanation first, because the
        // write-settings grant is given on a system settings screen rather than in a runtime
        // permission prompt.
        pendingRequestType = action;
        pendingRequestItemId = id;

        // Show a more detailed message first, then ask...
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingRequestItemId = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen for this package's permission to modify
                                // system settings; onActivityResult checks canWriteSettings when
                                // the user returns.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev476632.app636535"));

                                // The result arrives in onActivityResult
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingRequestItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestItemId = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored: the settings screen is judged only by whether
        // canWriteSettings now returns true. If it does, the saved request continues to the
        // storage permission step; if not, it is dropped.
        switch(requestCode) {
            case 50:
                // See if we got the needed permission to write settings
                if (canWriteSettings()) {
                    // Now we can show the next step in permission for storage
                    if (pendingRequestType != -1 && pendingRequestItemId != -1) {
                        ensureStoragePermission(pendingRequestType, pendingRequestItemId);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingRequestItemId = -1;
                }
                break;
            default:
                break;
        }
        // The superclass gets every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Checks whether this device has a phone radio (or the phone type is unknown)
     */
    private boolean hasTelephony()
    {
        // A missing TelephonyManager is treated as having telephony, so only a reported
        // PHONE_TYPE_NONE rules the phone out. createContextMenu uses this to hide the ringtone
        // entry and setAsSound uses it to refuse ringtones.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Synchronizes the cache states of the playlist items with the file system and the player
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        //! Activity we belong to
        Audio164692 activity;

        /**
         * Runs on a worker thread and reads the activity's fields directly. It walks the playlist
         * once, repairs cache entries whose files have gone, and returns whether anything changed
         * so onPostExecute can redraw the list. The loop checks isCancelled on each track, so
         * cancelling in onStop stops it between tracks.
         */
        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean anythingChanged = false;

            // Without a playlist or a bound cache service there is nothing to check and false is
            // returned.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Check storage state and network availability
                boolean storageAvailable = false;

                final String state = Environment.getExternalStorageState();

                // Read-only media still counts as available, since the checks below only test that
                // cached files exist.
                if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    storageAvailable = true;
                }
                // Network state only decides whether queued downloads are started.
                final boolean networkAvailable = ConnectivityUtils.isConnected();

                // With the audio service bound, the pass also syncs play states; the else branch
                // only checks files.
                if (activity.audioService != null) {
                    // Determine if we have a currently selected item
                    final boolean currentlyPlaying = activity.playlist.isSame(activity.audioService.getPlaylist());
                    AudioItem selectedItem;
                    if (currentlyPlaying) {
                        selectedItem = activity.audioService.getCurrentItem();
                    } else {
                        selectedItem = AudioItem.empty();
                    }

                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        final AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            // Cache entries are keyed by the track's uri.
                            final String itemId = track.uri;

                            boolean isNowPlayingItem = false;

                            if (selectedItem != null && track.uri != null && selectedItem.uri != null) {
                                // The uris are compared after normalizeUri and ignoring case, so
                                // two spellings of the same uri still match.
                                isNowPlayingItem = AudioItem.normalizeUri(track.uri).equalsIgnoreCase(AudioItem.normalizeUri(selectedItem.uri));
                            }

                            // Check item in cache, and update file status
                            if (activity.audioCacheService.hasItem(itemId)) {
                                CacheItem item = activity.audioCacheService.getItem(itemId);
                                // A pinned entry whose file is gone, or whose storage is not
                                // mounted, loses its pin. For example, with storage unmounted
                                // every pinned track is unpinned in this pass.
                                if (item.pinned) {
                                    // A pinned file, make sure the file still exists, otherwise unpin it
                                    boolean itemOkay = false;

                                    if (storageAvailable && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(item.fileName)).exists()) {
                                        itemOkay = true;
                                    }

                                    if (!itemOkay) {
                                        activity.audioCacheService.setItemPinned(itemId, false);
                                        anythingChanged = true;
                                    }
                                }
                                else if (item.status == CacheItem.DownloadState.DOWNLOADED) {
                                    boolean itemOkay = false;

                                    if (storageAvailable && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(item.fileName)).exists()) {
                                        itemOkay = true;
                                    }

                                    // If file exists, pin it, or reset its state to NONE
                                    if (itemOkay)  {
                                        activity.audioCacheService.setItemPinned(itemId, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemId, CacheItem.DownloadState.NONE);
                                    }
                                    anythingChanged = true;
                                }

                                // Start queued downloads, stop items that are no longer playing
                                final CacheItem.DownloadState itemStatus = item.status;

                                // item.status comes from the object fetched before the pin changes
                                // above. A queued entry starts downloading only when the network
                                // is up and the track is downloadable and not a live stream.
                                if (networkAvailable && itemStatus == CacheItem.DownloadState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(track.uri);
                                    }
                                } else if (itemStatus == CacheItem.DownloadState.PLAYING || itemStatus == CacheItem.DownloadState.STREAMING) {
                                    if (!currentlyPlaying || !isNowPlayingItem) {
                                        activity.audioCacheService.setItemStatus(itemId, CacheItem.DownloadState.STOPPED);
                                        anythingChanged = true;
                                    }
                                }
                            }

                            // Update current item with playback status
                            if (currentlyPlaying && isNowPlayingItem) {
                                // Runs whether or not the track had a cache entry above. Playing
                                // gives STREAMING or PLAYING depending on isStreaming, paused
                                // gives PAUSED, and any other service state leaves the entry
                                // alone.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(itemId, CacheItem.DownloadState.STREAMING);
                                        anythingChanged = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemId, CacheItem.DownloadState.PLAYING);
                                        anythingChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(itemId, CacheItem.DownloadState.PAUSED);
                                    anythingChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Sync cache states with the file system
                    final int count = activity.playlist.size();
                    // Service not bound: the same pin and DOWNLOADED checks as above, without play
                    // states or download starts.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        final AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            final String itemId = track.uri;

                            if (activity.audioCacheService.hasItem(itemId)) {
                                boolean itemOkay = false;

                                CacheItem item = activity.audioCacheService.getItem(itemId);
                                if (item.pinned) {
                                    if (storageAvailable && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(item.fileName)).exists()) {
                                        itemOkay = true;
                                    }

                                    if (!itemOkay) {
                                        activity.audioCacheService.setItemPinned(itemId, false);
                                        anythingChanged = true;
                                    }
                                }
                                else if (item.status == CacheItem.DownloadState.DOWNLOADED) {
                                    if (storageAvailable && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(item.fileName)).exists()) {
                                        itemOkay = true;
                                    }

                                    if (itemOkay)  {
                                        activity.audioCacheService.setItemPinned(itemId, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemId, CacheItem.DownloadState.NONE);
                                    }
                                    anythingChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            return anythingChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean anythingChanged) {
            // Runs on the UI thread. A cancelled task or an unchanged pass leaves the list alone,
            // and the recyclerView check covers an activity without its list.
            if (!isCancelled() && anythingChanged && activity.recyclerView != null) {
                // UI was changed, update list view
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained before anything else because onStart registers all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setupActionBar(R.string.Audio164692_activity_title);

        // The controls bar is a ViewStub. Setting NO_ID as the inflated id lets the inflated
        // layout keep its own root id, and a failed inflate hides the stub.
        final ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
        // their visibility; the other buttons only need this activity as their click listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view is used without a null check, so the layout must contain it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = ActivityHelper.getThemeId(this);
        }

        // Track info dialog is showing or being loaded
        boolean trackInfoActive;
        // Restores the track info state and the menu and title flags saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            // lastBadHtml holds the uri of the last stream whose metadata failed to load, so a
            // recreated activity does not retry it.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a track info load was in progress. That also counts as
            // active and changes the max age passed to loadPlaylist below.
            if (pendingTrackItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle also stores statusText, so the title shown before recreation comes
            // back.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack from the launching intent names a track index to start once both the
            // playlist and the service are ready; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        resumePending = false;

        // If the manager is still loading from an earlier instance, its broadcast will deliver the
        // list, so only the flags and the spinner are restored in the else branch.
        if (!Audio164692_PlaylistManager.isLoading(this)) {
            // Expandable playlists go through the manager service; others are built here from four
            // parallel resource arrays.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Passes a max age of 86400000 ms (24 hours) normally, but 0 while the track info
                // dialog is showing or loading.
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
            } else {
                // Build the playlist directly from the resources
                final Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio164692/playlist_1";
                builder.state = Playlist.Builder.State.LOADING;
                final Resources resources = getResources();
                final String[] files = resources.getStringArray(R.array.Audio164692_track_files);
                final String[] titles = resources.getStringArray(R.array.Audio164692_track_titles);
                final String[] descriptions = resources.getStringArray(R.array.Audio164692_track_descriptions);
                final String[] types = resources.getStringArray(R.array.Audio164692_track_types);
                builder.items = null;
                // The labelled block lets a cancelled build skip the timestamp and DONE state. The
                // four arrays must be non-null and the same length; otherwise items stays null.
                expand: {
                    if (files != null && titles != null && descriptions != null && types != null
                            && files.length == titles.length && files.length == descriptions.length
                            && files.length == types.length) {
                        builder.items = new ArrayList<>(files.length);
                        for (int index = 0; index < files.length; index++) {
                            if (builder.state == Playlist.Builder.State.CANCELLED) {
                                break expand;
                            }
                            // Entry i of each array together forms track i: files[i] is the uri,
                            // titles[i] the title, descriptions[i] the description and types[i]
                            // the type. valueOf throws IllegalArgumentException if a types entry
                            // is not an AudioItem.Type name.
                            final AudioItem.Type type = AudioItem.Type.valueOf(types[index]);
                            final AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = files[index];
                            itemBuilder.title = titles[index];
                            itemBuilder.description = descriptions[index];
                            itemBuilder.type = type;
                            builder.items.add(itemBuilder.build());
                        }
                    }
                    builder.timestamp = System.currentTimeMillis();
                    builder.state = Playlist.Builder.State.DONE;
                }
                builder.creationMode = Playlist.CreationMode.AUTOMATIC;
                // The saved shuffle and repeat modes apply from the start. playlist is still null
                // here, so without a stored preference these modes come from the service or the
                // defaults.
                builder.playlistMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // expandPlaylist uses the same path, id and creation mode, so both routes build
                // the same list.
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // Without saved state the expandable flag is recomputed; with saved state the restored
            // values stand.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            // An expansion already running gets its spinner back; the spinner stops when the
            // EXPANDED or ERROR broadcast arrives.
            if (Audio164692_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityHooks.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Applies the theme-derived colors now that the control views exist.
        applyThemeColors(-1);
    }

    /**
     * Create an options menu on the activity bar if there is one
     * @param menu   The options menu in which you place your items
     * @return       True if options menu will be displayed
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // refreshMenuItem is captured here because startRefreshAnimation needs it. If an animation
        // was asked for before the menu existed, startProgressWhenReady makes it start now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Non-expandable playlists have nothing to refresh, so the item is removed and the
            // handle cleared.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Adjust the menu prior to display
     * @param menu   Menu to be modified
     * @return       True if should display new menu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current modes each time the menu opens; any
        // shuffle mode other than SEQUENTIAL shows as on.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;

        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistMode currentMode = getShuffleMode();
                if (currentMode == Playlist.PlaylistMode.SEQUENTIAL) {
                    menuItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    menuItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                // OFF and any mode not listed in the switch keep the off entry checked.
                int repeatId = R.id.repeat_mode_off;

                switch (currentMode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(repeatId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles clicks in the options menu on the activity bar
     * @param item  Item that was clicked
     * @return      False allows normal menu processing to proceed, true consumes it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    // Playback commands are sent as intents to the service's class with the action
                    // the service reports, rather than as direct method calls.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            // The shuffle entries leave handled false, so the superclass also sees them; the
            // repeat entries set it only when a playlist exists.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.share:
                {
                    // Share text is chosen in order of priority: what the prepared service reports
                    // as now playing, followed by a space and the uri for a remote track; else the
                    // track highlighted in the list; else the app name.
                    String title = "";

                    if (audioService != null && audioService.isPrepared()) {
                        // Share currently playing content
                        final String nowPlaying = audioService.getNowPlayingText();
                        // The placeholder no-track text is not shared.
                        if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                            title = getString(R.string.listening_to, nowPlaying);
                        }

                        final AudioItem track = audioService.getCurrentItem();
                        if (track != null && track.isRemote()) {
                            if (title.length() > 0) {
                                title += " ";
                            }
                            title += track.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // A track was highlighted
                        title = describeItem(playlist.getCurrentItem());
                    }

                    // Reached with empty text when, for example, the service is prepared but
                    // reports no usable now-playing text and its track is not remote, or when
                    // nothing is highlighted.
                    if (title.length() == 0) {
                        // Just share the app
                        title = getString(R.string.listening_to, ActivityHelper.getAppName(this, themeId));
                    }

                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                    startActivity(sendIntent);
                }
                handled = true;
                break;

            // Always answers with a no-current-track toast, whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is stored first, so refreshList can restore it when the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();

                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Create a context menu for the given item
     * @param menu        Context menu
     * @param index       Index of item for click
     */
    @Override
    public final void createContextMenu(ContextMenu menu, int index) {
        // Each entry's group id selects the action handled in onContextItemSelected and its item
        // id carries the track index, so one menu entry knows both what to do and which track it
        // applies to.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone option needs a phone
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }

            // Groups 11 to 19 are added only when their handler in onContextItemSelected would act
            if (item != null) {
                // A track counts as downloaded only when the cache holds it and the file at its
                // cache path exists. This decides between the download entries and the delete
                // entry.
                final boolean downloaded = audioCacheService != null && audioCacheService.isCached(item.uri) && new File(audioCacheService.getItemPath(item.uri)).exists();
                if (item.isDownloadable() && !item.type.isLiveStream() && !downloaded) {
                    menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, index, 0, R.string.audio_context_menu_download);
                }
                // Without a cache service or a loaded cache the state is NONE, so no cancel entry
                // appears.
                final CacheItem.DownloadState state = audioCacheService != null && audioCacheService.currentCache != null ? audioCacheService.currentCache.getStatus(item.uri) : CacheItem.DownloadState.NONE;
                if (state == CacheItem.DownloadState.QUEUED || state == CacheItem.DownloadState.DOWNLOADING) {
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                }
                // Play uses group 15 for a remote track that is not downloaded and 14 otherwise;
                // both groups lead to playTrack.
                menu.add(item.isRemote() && !downloaded ? 15 : 14, index, 0, R.string.audio_context_menu_play);
                // Pause, stop and rewind appear only for the current index of this list while the
                // service holds the same list.
                if (audioService != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    menu.add(17, index, 0, R.string.audio_context_menu_stop);
                    menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                }
                if (downloaded) {
                    menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    /**
     * Handle clicks in the context menu
     * @param item          Item that was clicked
     * @return True if handled
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in createContextMenu; -1 goes straight to the
        // superclass.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone
                    if (ringtoneEnabled) {
                        // Android 6.0 M and up have to explicitly ask permission to write settings
                        if (canWriteSettings()) {
                            // With settings access the chain moves on to the storage check.
                            // Without it, requestWriteSettingsPermission shows the system screen
                            // first, and onActivityResult resumes at ensureStoragePermission.
                            ensureStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    // Notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    // Alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    // Share track info
                    if (shareEnabled) {
                        Intent intent = null;
                        String description = "";

                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                description = describeItem(audioItem);

                                // Falls back to the app name when the description comes back
                                // empty.
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, ActivityHelper.getAppName(this, themeId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    // Track Info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // The item is stored before dialog 3 is shown, because onPrepareDialog
                            // for that dialog reads pendingTrackItem to start the load.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Download a podcast episode and play it afterwards
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // The play intent is wrapped in a PendingIntent that the finished
                            // download can fire later. UniqueIds.next gives distinct request codes
                            // so this pending intent and the load one below do not replace each
                            // other.
                            final int requestCode = UniqueIds.next();
                            final Playlist currentList = playlist;
                            final String autoPlayTitle = audioItem.title;
                            final Intent playIntent = new Intent("com.mivorio.dev476632.app636535.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev476632.app636535.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev476632.app636535.extra.PLAYER_TYPE", 0);
                            if (currentList != null) {
                                playIntent.putExtra("com.mivorio.dev476632.app636535.extra.PLAYLIST_ID", currentList.id);
                            }
                            playIntent.putExtra("com.mivorio.dev476632.app636535.extra.PLAYLIST_MANAGER_PREFIX", Audio164692_PlaylistManager.getActionPrefix());
                            if (autoPlayTitle != null && !autoPlayTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev476632.app636535.extra.TITLE", autoPlayTitle);
                            }

                            // A pending intent that loads the saved playlist file travels inside
                            // the play intent as an extra.
                            final Intent loadIntent = Audio164692_PlaylistManager.createLoadIntent(this, "Audio164692_playlist.json");
                            playIntent.putExtra("com.mivorio.dev476632.app636535.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));

                            final PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (autoPlayIntent != null) {
                                // With the cache service bound the download starts directly;
                                // otherwise the same request is sent as a DOWNLOAD intent with
                                // AUTOPLAY set and the pending play intent attached.
                                if (audioCacheService != null) {
                                    boolean overwriteIfExist = false;
                                    boolean ignoreQueue = true;

                                    audioCacheService.download(audioItem.uri, overwriteIfExist, ignoreQueue, autoPlayIntent);
                                } else {
                                    final Intent downloadIntent = new Intent("com.mivorio.dev476632.app636535.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev476632.app636535.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev476632.app636535.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev476632.app636535.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Download a podcast episode
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // The same bound or unbound split as above, but without autoplay.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev476632.app636535.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev476632.app636535.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev476632.app636535.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.startDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel a queued or running podcast episode download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            final AudioCacheService service = audioCacheService;
                            final String uri = audioItem.uri;
                            // The cancel is sent only while the entry is still queued or
                            // downloading, checked again because it may have finished since the
                            // menu was built.
                            if (service.currentCache != null && uri != null && uri.length() > 0) {
                                final CacheItem.DownloadState state = service.currentCache.getStatus(uri);
                                if (state == CacheItem.DownloadState.QUEUED || state == CacheItem.DownloadState.DOWNLOADING) {
                                    final Intent cancelIntent = new Intent("com.mivorio.dev476632.app636535.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.mivorio.dev476632.app636535.extra.FROM_URI", uri);
                                    cancelIntent.putExtra("com.mivorio.dev476632.app636535.extra.TIMESTAMP", System.currentTimeMillis());
                                    // The downloader is told which cache file the entry belongs
                                    // to.
                                    cancelIntent.putExtra("com.mivorio.dev476632.app636535.extra.AUDIO_CACHE_FILENAME", service.currentFilename);
                                    service.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Play a local track or podcast episode
                    playTrack(index);
                    break;
                case 16:
                    // Pause the selected track, if it is the one playing
                    if (audioService != null && playlist != null) {
                        boolean playingMatchingTrack = false;

                        // Checked again because the service may have moved to another track since
                        // the menu was built.
                        if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            playingMatchingTrack = true;
                        }

                        if (playingMatchingTrack) {
                            // The service's start position and restore flag are cleared before the
                            // pause command is sent.
                            audioService.startPosition = 0;
                            audioService.setRestorePosition(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    // Stop the selected track, if it is the one playing
                    if (audioService != null && playlist != null) {
                        boolean playingMatchingTrack = false;

                        if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            playingMatchingTrack = true;
                        }

                        if (playingMatchingTrack) {
                            audioService.startPosition = 0;
                            audioService.setRestorePosition(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case 18:
                    // Rewind the selected track to the start
                    if (audioService != null && playlist != null) {
                        boolean playingMatchingTrack = false;

                        if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            playingMatchingTrack = true;
                        }

                        if (playingMatchingTrack) {
                            audioService.startPosition = 0;
                            audioService.setRestorePosition(false);

                            // Rewind seeks the service to 0 and also zeroes the stored progress in
                            // the cache, then redraws the list.
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                            }

                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(index), 0);

                                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;

                case 19:
                    // Delete podcast episode
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Same split as for downloads: a DELETE intent goes to the cache
                            // service when it is not bound.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev476632.app636535.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev476632.app636535.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            // Every listed group returns true, even when its flag or checks stopped the action.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * User has clicked a list item to start playing that track
     * @param index   The list item index that we want to play
     */
    @Override
    public final void onItemClick(int index) {
        // Negative indices are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);
    }

    /**
     * Play track using the audio service
     * @param index  The index of track in the current playlist
     */
    private void playTrack(final int index) {
        // The index becomes current in the activity's list even without a bound service, so the
        // selection stays until play is possible.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item is fetched through the adapter; without an adapter, or with a null item,
        // nothing is sent.
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            // The service gets this list object and plays the index through a PLAY intent.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setRestorePosition(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev476632.app636535.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Clearing the cached title view makes updateControls take the title from the service
            // again.
            trackTitleView = null;
            // When not bound yet, the play intent is also used to bind; serviceConnection then
            // syncs the controls, so the call below is skipped.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * Handles track progress updates presented in the seek bar UI, and also updates the track time
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself every 1000 ms while the service plays, so the seek bar and time
            // text move once a second. When playback stops the chain ends until updateControls or
            // a Playing broadcast posts it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int playbackPosition = audioService.getCurrentPosition();
                    if (playbackPosition != -1) {
                        seekBar.setProgress(playbackPosition);
                        setCurrentTimeText(TimeFormatter.format(playbackPosition));
                    } else {
                        // No playback yet
                        seekBar.setProgress(playbackPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Updates the controls with the current states of the playing audio
     */
    private void updateControls() {
        // The seek bar is looked up on every call because onStop clears the field. With the
        // service on this list the bar is enabled and synced; otherwise everything is reset to
        // zero and the no-track text.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The bar's range is the track duration, so progress values are positions in
                    // the same units getCurrentPosition returns.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached, no text has been set, or
                    // the placeholder shows, so a message already set by the receiver is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int playbackPosition = audioService.getCurrentPosition();
                    if (playbackPosition != -1) {
                        seekBar.setProgress(playbackPosition);
                        setCurrentTimeText(TimeFormatter.format(playbackPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int playbackDuration = audioService.getDuration();
                    if (playbackDuration != -1) {
                        setTotalTimeText(TimeFormatter.format(playbackDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Seek when the user drags the seek bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // The time text follows the drag even if another list started playing
                            // meanwhile, but then no seek is sent.
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // No current connection to the audio service
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                // Stop title blinking
                resetTitleBlink();

                // The list is redrawn so the rows reflect the lost connection.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Saves the current playlist through the playlist manager
     */
    private void savePlaylist()
    {
        // The manager reads the list from its static slot, so setCurrentPlaylist has to happen
        // before startService.
        final Intent intent = new Intent("com.mivorio.dev476632.app636535.Audio164692.PlaylistManager.action.SAVE", null, this, Audio164692_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev476632.app636535.PlaylistManager.extra.FILENAME", "Audio164692_playlist.json");
        // Stash the playlist in a static so we don't have to parcel it
        Audio164692_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Preference key for the playlist's player state, written by saveListPosition.
     */
    private static final String PLAYER_STATE_NAME = "playerState";

    /**
     * Blinks the current time while playback is paused
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        // Each tick flips timeCurrentView between visible and invisible; blinkOn holds the state
        // the next tick applies.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /** Start blinking the current time */
    private void startTitleBlink() {
        // Posts the first tick itself and marks the blinker running, so repeated calls, as from
        // Paused broadcasts and reconnects, do not post extra first ticks.
        if (titleBlinker != null) {
            final BlinkTimer blinker = titleBlinker;
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /** Stop the current time from blinking */
    private void resetTitleBlink() {
        // Needs the time view to exist. After stopping, the view is forced visible because the
        // blink may have left it hidden.
        if (titleBlinker != null && timeCurrentView != null) {
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the share text describing an item
     * @param item   Item to describe
     * @return       Text description of the track
     */
    private String describeItem(AudioItem item) {
        // Builds "title (artist, album, year)" from the non-empty parts, appends the uri for
        // remote tracks, and uses the bare uri when there is no title. For example title T, artist
        // B and year Y give "T (B, Y)".
        String description = "";
        if (item != null) {
            String text = item.title;
            if (text != null && text.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;

                boolean haveArtist = false;
                boolean haveAlbum = false;
                boolean haveYear = false;
                if (artist != null && artist.length() > 0) {
                    haveArtist = true;
                }
                if (album != null && album.length() > 0) {
                    haveAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    haveYear = true;
                }

                if (haveArtist || haveAlbum || haveYear) {
                    text += " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += ", " + album;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveAlbum) {
                        text += album;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                }
                description = text;
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = uri;
                }
            }
        }

        // Applied in every case, including a null item, which formats the template with an empty
        // argument.
        description = getString(R.string.listening_to, description);

        return description;
    }

    /** Handler for changes to the audio service */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are dropped unless the service is playing this activity's list, so
            // playback of another list never changes these controls.
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev476632.app636535.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev476632.app636535.extra.STATE");
                // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                switch(AudioService.PlaybackState.valueOf(state)) {
                    // Preparing already shows the pause button and a zeroed position before sound
                    // starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // The seek bar may have been cleared by onStop, so it is looked up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();

                        // A real title is blanked on stop, but the placeholder text is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing resyncs all the controls, which also restarts the once-a-second
                        // progress updates.
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;

                    default:
                        break;
                }

                // Update playlist to show currently playing item
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws the list.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev476632.app636535.broadcast.POSITION_CHANGED".equals(action)) {
                // The service reports a new position, for example after a seek, and the bar and
                // time follow it.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev476632.app636535.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev476632.app636535.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev476632.app636535.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. Non-empty text that arrives while the service
                // is stopped clears the title instead, unless the placeholder is already showing.
                if (message == null || message.length() == 0) {
                    // Display generic status text
                    message = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Clear text
                    message = "";
                }

                setTrackTitle(message);
            }
            else if ("com.mivorio.dev476632.app636535.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev476632.app636535.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.mivorio.dev476632.app636535.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /** Starts the animation on the refresh icon, or remembers to start it once the menu exists */
    private void startRefreshAnimation()
    {
        // Before onCreateOptionsMenu runs there is no item, so the request is kept in
        // startProgressWhenReady and carried out there.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /** Stops the animation on the refresh icon */
    private void stopRefreshAnimation()
    {
        // Clearing startProgressWhenReady as well keeps a waiting request from starting the
        // spinner after the work is done.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /** Expands the playlist from the resources */
    private void expandPlaylist() {
        // Gives the manager a skeleton list with this list's path, id, modes and creation mode
        // through the static slot, plus the resource ids of the four arrays, and asks it to save
        // afterwards. The result arrives as an EXPANDED or ERROR broadcast.
        final Intent expandIntent = new Intent("com.mivorio.dev476632.app636535.Audio164692.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio164692_PlaylistManager.class);
        final Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio164692/playlist_1";
        builder.creationMode = Playlist.CreationMode.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        // Stash the playlist in a static so we don't have to parcel it
        Audio164692_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev476632.app636535.PlaylistManager.extra.FILES_RES_ID", R.array.Audio164692_track_files);
        expandIntent.putExtra("com.mivorio.dev476632.app636535.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio164692_track_titles);
        expandIntent.putExtra("com.mivorio.dev476632.app636535.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio164692_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev476632.app636535.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio164692_track_types);
        expandIntent.putExtra("com.mivorio.dev476632.app636535.PlaylistManager.extra.FILENAME", "Audio164692_playlist.json");
        expandIntent.putExtra("com.mivorio.dev476632.app636535.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    /** Resets the currently-visible list contents to match the stored list */
    private void refreshList() {
        // Creates the adapter on first use and afterwards only swaps its playlist, then scrolls
        // back to the saved position.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Autoplay needs both a list and a service. An explicit autoPlayTrack wins over
        // resumePending, and either plays only when the service is stopped or paused on another
        // list, so an ongoing session is not cut off.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matchesList = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matchesList)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared after one attempt whether or not it played.
                autoPlayTrack = -1;
            } else if (resumePending) {
                boolean matchesList = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matchesList)) {
                    playTrack(0);
                }
            } else {
                // Nothing pending: returns without touching resumePending.
                return;
            }

            resumePending = false;
        }
    }

    /**
     * Handles dialog creation
     * @param id  Dialog Id
     * @return Dialog to use
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        // Dialog 2 is the track info view and dialog 3 the progress dialog shown while info loads;
        // their contents are filled in onPrepareDialog.
        Dialog dialog;

        switch(id) {
            case 2:
                // trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or by cancelling marks the dialog as gone, so it
                                // is not restored after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the load and clears its state.
                        // removeDialog discards the dialog so the next request builds a fresh one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Fills in the track info dialog, or starts loading the track info
     * @param id  Dialog ID
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case 2:
                // Each section (artist, album, year, stream metadata, description) shows its
                // heading, line and text only when its value is non-empty; otherwise all three are
                // GONE.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows the no-title string.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }


                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }


                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }


                    View streamHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View streamLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView streamText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (streamHeading != null) {
                            streamHeading.setVisibility(View.VISIBLE);
                        }
                        if (streamLine != null) {
                            streamLine.setVisibility(View.VISIBLE);
                        }
                        if (streamText != null) {
                            streamText.setText(trackInfoShoutcast);
                            streamText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (streamHeading != null) {
                            streamHeading.setVisibility(View.GONE);
                        }
                        if (streamLine != null) {
                            streamLine.setVisibility(View.GONE);
                        }
                        if (streamText != null) {
                            streamText.setVisibility(View.GONE);
                        }
                    }


                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout, restoring the position
                            // saved across recreation; it only happens when there is a
                            // description.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }

                }
                break;

            case 3:
                // Starts the background load for pendingTrackItem. Each task callback ends in
                // showTrackInfo, which removes this dialog and opens dialog 2.
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;

                    // Live streams fetch metadata unless the same uri failed last time, in which
                    // case the dialog opens at once with empty stats.
                    if (item.type.isLiveStream()) {
                        // Live stream: load the Shoutcast metadata, unless it failed before
                        if (isNewHtml(item.uri)) {
                            // Store current item in order to survive a screen rotation
                            pendingTrackItem = item;

                            final MetadataTask.StatusListener listener = new MetadataTask.StatusListener() {
                                @Override
                                public void onMetadataLoaded(TrackStats trackStats) {
                                    showTrackInfo(item, trackStats);
                                }

                                @Override
                                public void onMetadataError() {
                                    // The failing uri is remembered so the next request for it
                                    // skips the network.
                                    lastBadHtml = item.uri;
                                    showTrackInfo(item, TrackStats.empty());
                                }
                            };

                            final MetadataTask metadataTask = new MetadataTask(listener);
                            pendingTask = metadataTask;
                            metadataTask.execute(item.uri);
                            return;
                        }
                        showTrackInfo(item, TrackStats.empty());
                        return;
                    }

                    // Local file or asset
                    pendingTrackItem = item;
                    final InfoTask.StatusListener listener = new InfoTask.StatusListener() {
                        @Override
                        public void onResourceLoaded(AudioItem loadedItem) {
                            // A new item keeps the playlist's uri, title, description and type and
                            // takes artist, album and year from the loaded file.
                            showTrackInfo(new AudioItem(item.uri, item.title, item.description, loadedItem.artist, loadedItem.album, loadedItem.year, item.type), null);
                        }

                        @Override
                        public void onError() {
                            // On error the dialog still opens, with the item's own fields only.
                            showTrackInfo(item, null);
                        }
                    };

                    if (item.isAsset()) {
                        final AssetLoadTask assetTask = new AssetLoadTask(listener);
                        pendingTask = assetTask;

                        try {
                            String assetPath = item.uri;
                            // Assets sit under the playlist folder when one is set. For example,
                            // folder "music" and uri "a.mp3" give "music/a.mp3".
                            // After a rotation the playlist may not be back yet.
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }

                            // openFd throws IOException when the path is not in the assets; then
                            // the task is dropped and dialog 3 removed.
                            assetTask.execute(getAssets().openFd(assetPath));
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();

                            pendingTask = null;
                            pendingTrackItem = null;
                            // The removal is posted, so it runs after onPrepareDialog has
                            // returned.
                            if (myHandler != null) {
                                myHandler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        // Dismiss the getting info dialog
                                        removeDialog(3);
                                    }
                                });
                            }
                            return;
                        }
                    }

                    // Non-asset items go to FileLoadTask with their uri.
                    final FileLoadTask fileTask = new FileLoadTask(listener);
                    pendingTask = fileTask;
                    fileTask.execute(item.uri);
                    return;
                }

                // No pending item, for example after recreation with nothing in progress, closes
                // the progress dialog right away.
                if (myHandler != null) {
                    myHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            // Dismiss the getting info dialog
                            removeDialog(3);
                        }
                    });
                }
                break;

            default:
                break;
        }
    }

    /** Scrolls the list back to the saved position */
    private void restoreListPosition() {
        // Uses the activity's own preferences, where saveListPosition writes listIndex; 0 when
        // nothing was saved.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /** Determine what repeat mode should be active right now */
    private Playlist.RepeatMode getRepeatMode()
    {
        // The stored preference wins. readSavedRepeatMode returns null only when getPrefs returns
        // null, and then the playlist, the service and OFF are tried in that order.
        Playlist.RepeatMode mode = readSavedRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    /** Determine what shuffle mode should be active right now */
    private Playlist.PlaylistMode getShuffleMode() {
        // Same order as getRepeatMode: stored preference, then playlist, then service, then
        // SEQUENTIAL.
        Playlist.PlaylistMode mode = readSavedShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playlistMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getPlaylistMode();
                } else {
                    mode = Playlist.PlaylistMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /** Read the saved repeat mode */
    private Playlist.RepeatMode readSavedRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        final SharedPreferences settings = getPrefs();
        if (settings != null) {
            // Defaults to OFF when nothing is stored; valueOf throws if the stored text is not a
            // RepeatMode name.
            String existingPlaylistMode = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(existingPlaylistMode);
        }

        return mode;
    }

    /** Read the saved shuffle mode */
    private Playlist.PlaylistMode readSavedShuffleMode()
    {
        Playlist.PlaylistMode mode = null;

        final SharedPreferences settings = getPrefs();
        if (settings != null) {
            // Defaults to SEQUENTIAL when nothing is stored; valueOf throws for an unknown name.
            String existingPlaylistMode = settings.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
            mode = Playlist.PlaylistMode.valueOf(existingPlaylistMode);
        }

        return mode;
    }

    /**
     * Gets the preferences for this activity
     * @return  Activity's saved preferences
     */
    private SharedPreferences getPrefs()
    {
        // A named preferences file, separate from getPreferences where the list position lives;
        // the shuffle and repeat modes are stored here.
        return getSharedPreferences("com.mivorio.dev476632.app636535.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Check whether the given HTML is not the last bad one
     * @param html    HTML to check (this can be null)
     * @return true if it is non-null and differs from the last bad HTML
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /** Display track info */
    void showTrackInfo(final AudioItem item, final TrackStats metadata)
    {
        // Called from task callbacks. The pending state is cleared at once, and the UI work is
        // posted to myHandler so the dialog calls run on the main thread.
        pendingTask = null;
        pendingTrackItem = null;

        if (myHandler != null) {
            myHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    // Dismiss the getting info dialog
                    removeDialog(3);

                    String title;
                    String shoutcastMetadata;

                    // Stream stats add the current song after two line separators, then a block of
                    // status, listener counts and bitrate. For example a stream titled S playing
                    // song X gets S, a blank line, then X.
                    if (metadata != null && metadata != TrackStats.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            title = item.title + lineSep + lineSep + metadata.getSongTitle();
                        } else {
                            title = item.title;
                        }

                        // A status of 0 reads as offline, anything else as online.
                        shoutcastMetadata = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        title = item.title;
                        shoutcastMetadata = "";
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcastMetadata;
                    trackInfoArtist = item.artist;
                    trackInfoAlbum = item.album;
                    trackInfoYear = item.year;
                    trackInfoDescription = item.description;
                    // A freshly loaded dialog starts scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** Activity had its state saved */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves what onCreate reads back: the pending item, the track info texts and scroll, the
        // menu flags and the title.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll position is written only while the dialog shows; otherwise onCreate
                // falls back to 0.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /** Activity had its existing state restored */
    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /** The activity is about to become visible */
    @Override
    public void onStart() {
        super.onStart();
        // Binding, receivers and the control sync happen on every start and are undone in onStop;
        // the flags and null checks keep each from being done twice.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !bindRequested) {
            // bindRequested is set before the connection arrives, so later starts and playTrack do
            // not bind again while it is pending.
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev476632.app636535.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev476632.app636535.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound is set when the bind is requested, and onStop unbinds whenever it is true.
        if (!cacheBound) {
            cacheBound = true;
            bindService(new Intent("com.mivorio.dev476632.app636535.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when null, and onStop nulls them, so each start registers one
        // of each.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev476632.app636535.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev476632.app636535.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev476632.app636535.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev476632.app636535.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev476632.app636535.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev476632.app636535.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev476632.app636535.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev476632.app636535.Audio164692.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev476632.app636535.Audio164692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev476632.app636535.Audio164692.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev476632.app636535.Audio164692.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev476632.app636535.Audio164692.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        // The controls are synced right away, usually before the service connects;
        // serviceConnection syncs them again when it does.
        updateControls();
    }

    /** The activity is no longer visible */
    @Override
    public void onStop() {
        super.onStop();

        // Expandable lists are saved unless the manager is already saving.
        if (playlistExpandable && !Audio164692_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            // Cancelling stops the sync loop at the next track, and onPostExecute then does
            // nothing.
            syncTask.cancel(true);
            syncTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // audioCacheService is cleared here because onServiceDisconnected is not called for an
            // unbind.
            audioCacheService = null;
        }

        // A binding still waiting for its connection is released too.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reloads or re-expands the playlist when the activity comes back
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed: an EXPANDED status re-expands from resources, SAVED
        // reloads the file with the 24-hour limit, and any other status leaves the list as it is.
        if (playlistExpandable) {
            ActivityHooks.onActivityRestart();
            PlaylistStatus status = Audio164692_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Load the playlist from a stored file
     * @param maxAge  Maximum age of the stored file in milliseconds
     */
    private void loadPlaylist(long maxAge) {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        final Intent intent = new Intent("com.mivorio.dev476632.app636535.Audio164692.PlaylistManager.action.LOAD", null, this, Audio164692_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev476632.app636535.PlaylistManager.extra.FILENAME", "Audio164692_playlist.json");
        intent.putExtra("com.mivorio.dev476632.app636535.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Activity has been destroyed
     */
    @Override
    public void onDestroy() {
        // Stops a running track info load and drops the references to it before the activity goes
        // away.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The position is saved on every pause, so restoreListPosition finds it after recreation
        // or a reload.
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Saves the list position and the playlist state in the preferences
     */
    private void saveListPosition()
    {
        if (layoutManager != null) {
            // -1 when no row is fully visible, stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);

                    if (playlist != null) {
                        // The playlist's player state and current index are stored alongside the
                        // scroll position.
                        ed.putString(PLAYER_STATE_NAME, playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously and returns only after the write.
                    ed.commit();
                }
            }
        }
    }

    /** Is retaining instance */
    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Signal to other methods that the activity is being recreated
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Shows either the play or the pause button
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // A playing flag while another list holds the service counts as not playing, so the play
        // button shows then. Exactly one of the two buttons is visible afterwards.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the shuffle mode on both playlists and saves it
     * @param playlistMode  New mode
     * @param toastMessage  Message to show, or null
     */
    private void setShuffleMode(final Playlist.PlaylistMode playlistMode, final String toastMessage) {
        // Applies the mode to the activity's list and to the service's list, keeping their shuffle
        // orders in step, then updates the button and stores the mode in getPrefs.
        if (playlist != null) {
            playlist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                // Reuse the activity's shuffle order when the lists match
                boolean shuffled = false;
                if (playlist != null && playlist.shuffledItems != null) {
                    // The activity's order is copied only when the sizes match or the service list
                    // has no items. For example 12 shuffled items against a 12-item service list
                    // are copied; against 10 items the service list shuffles on its own.
                    if (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffledItems.size() == servicePlaylist.items.size()) {
                        // A new ArrayList is made, so later changes to one list's shuffle order do
                        // not alter the other.
                        servicePlaylist.shuffledItems = new ArrayList<>(playlist.shuffledItems);
                        shuffled = true;
                    }
                }
                if (!shuffled) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistMode);

        SharedPreferences playerSettings = getPrefs();
        if (playerSettings != null) {
            SharedPreferences.Editor editor = playerSettings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Updates the shuffle button
     * @param mode  Current shuffle mode
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode)
    {
        // SHUFFLE keeps the current drawable and only switches to the active color; the other
        // cases reset the drawable and use the inactive color.
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the repeat button
     * @param repeatMode  Current repeat mode
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            // ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS uses the plain repeat
            // drawable in the active color, so only the color tells it apart from OFF.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and the playlist and saves it
     * @param repeatMode  New mode
     * @param toastMessage  Message to show, or null
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage)
    {
        // Unlike shuffle, the service gets the mode through its own setRepeatMode rather than
        // through its playlist's field.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences playerSettings = getPrefs();
        if (playerSettings != null) {
            SharedPreferences.Editor editor = playerSettings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Displays a message to the user
     * @param message  Message to display
     */
    private void showToast(String message) {
        // A single Toast is reused, so rapid messages replace the text on screen instead of
        // queuing up.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Handles the media control buttons
     * @param view   View that received click
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play gives the service this list and starts at the list's current index,
                        // or 0 without a list.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        playIntent.putExtra("com.mivorio.dev476632.app636535.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.mivorio.dev476632.app636535.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    // Previous and next go to the service only when it plays this list; otherwise
                    // they just move the current index in the activity's list and redraw it.
                    if (isPlayingThisPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                {
                    // The shuffle mode is a toggle between off and on
                    final Playlist.PlaylistMode playlistMode = getShuffleMode();
                    if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;

                case R.id.indicator_repeat:
                {
                    // The repeat mode cycles through off, one track and all tracks
                    final Playlist.RepeatMode playlistMode = getRepeatMode();

                    // Cycles on each tap, for example OFF becomes ONE_TRACK, ONE_TRACK becomes
                    // ALL_TRACKS and ALL_TRACKS wraps back to OFF, each with its own toast.
                    switch (playlistMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }
                }
                break;

                default:
                    break;
            }
        }
    }

    /**
     * Checks whether this app may change system settings
     * @return Whether user has allowed app to change settings (from Android 6 onwards)
     */
    private boolean canWriteSettings() {
        // Below M there is no separate grant to check, so the answer is true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /** Checks whether external storage is mounted */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Sets the track title in the media controls */
    private void setTrackTitle(String message)
    {
        // statusText is stored even when the view is missing, so onSaveInstanceState and
        // updateControls still see the latest title.
        this.statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * Set the track times for the display in the media controls
     * @param message  Text of the song's total time
     */
    private void setTotalTimeText(String message)
    {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(message);
        }
    }

    /**
     * Set the track times for the display in the media controls
     * @param message  Text of the elapsed time in the song
     */
    private void setCurrentTimeText(String message)
    {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(message);
        }
    }

    /**
     * Sets the given item as ringtone, notification or alarm sound
     * @param id    Index of item selected
     * @param type  Ringtone type
     */
    private void setAsSound(final int id, final int type) {
        // The checks run in order: storage mounted, playlist present, valid index, not a live
        // stream, and a phone for ringtones. Any failure shows a toast naming the sound type
        // instead of setting it.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(id)) {
                    selectedItem = playlist.getItem(id);
                }

                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service copies the file and sets the sound in the background
                        Intent setIntent = new Intent(this, SetRingtoneService.class);
                        // The item, the playlist folder and the sound type go to
                        // SetRingtoneService, whose broadcasts SetRingtoneReceiver is registered
                        // for.
                        setIntent.putExtra("com.mivorio.dev476632.app636535.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        setIntent.putExtra("com.mivorio.dev476632.app636535.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setIntent.putExtra("com.mivorio.dev476632.app636535.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gets the localized name of the given sound type
     * @param type  Ringtone type
     * @return String to display to the user
     */
    private String getSoundTypeName(final int type) {
        // Only the three RingtoneManager types used by setAsSound are accepted; any other throws
        // IllegalArgumentException.
        final int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /** Check if the audio service is playing the current playlist */
    private boolean isPlayingThisPlaylist() {
        // Compares by isSame, not by identity, so a reloaded copy of the same list still counts.
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Hands the given playlist to the audio service, keeping the playing track selected when the list was replaced
     * @param newPlaylist  Playlist to give to the service
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Compares the activity's list with the service's list field by field. When they differ
        // but the service list isSame as newPlaylist, the service's playing track is found and
        // selected in newPlaylist before the hand-over. When they are not the same list, nothing
        // is handed over.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                final Playlist current = playlist;
                boolean unchanged = true;
                // Identical objects count as unchanged; a null current fails instanceof and counts
                // as changed.
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        if (!ObjectUtils.areEqual(servicePlaylist.path, current.path)
                                || !ObjectUtils.areEqual(servicePlaylist.id, current.id)
                                || !ObjectUtils.areEqual(servicePlaylist.creationMode, current.creationMode)
                                || !ObjectUtils.areEqual(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.areEqual(servicePlaylist.playlistMode, current.playlistMode)
                                || !ObjectUtils.areEqual(servicePlaylist.position, current.position)
                                || !ObjectUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.areEqual(servicePlaylist.timestamp, current.timestamp)
                                || !ObjectUtils.areEqual(servicePlaylist.items, current.items)
                                || !ObjectUtils.areEqual(servicePlaylist.shuffledItems, current.shuffledItems)) {
                            unchanged = false;
                        }
                    } else {
                        unchanged = false;
                    }
                }

                if (!unchanged) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }

                    // Find the track the service is playing in the new list
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's stored index is trusted only while it still points at the item
                    // being played. Otherwise the search tries equals, then the uri ignoring case;
                    // for example a playing track moved from index 3 to 5 in the new list is found
                    // at 5.
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        index = -1;
                        final AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            if (newPlaylist.items != null) {
                                final int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (playingItem.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                final String uri = playingItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    final int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index newPlaylist does not accept, such as the -1 left by a failed
                    // search, leaves its current index untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the list, and saveListPosition later
                // stores it.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    // Connect to the audio service using a ServiceConnection
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service object comes from the binder's serviceRef; the steps below null-check
            // it.
            audioService = (AudioService)((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updateControls();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            // Take over the service's playlist if it is the same one we show
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service list that isSame as ours replaces our object, so both share
                // one instance and its current index. An empty or missing service list is replaced
                // by ours, and a different non-empty list is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSame(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.startPosition = 0;
                        audioService.setRestorePosition(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setRestorePosition(false);
                }

                // Launch autoplay plays only when the service is stopped or paused on another
                // list, and both autoplay flags are then cleared. A pending resume plays track 0
                // here without that check.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSame(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    resumePending = false;
                } else if (resumePending) {
                    playTrack(0);
                    resumePending = false;
                }
            }

            // The indicators are refreshed because the modes may now come from the service's list.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here; audioService keeps its reference.
            serviceBound = false;
        }
    };

    /**
     * Connection to the audio cache service
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Loads the shared cache file, starts a merge of this screen's own cache file into it,
            // then starts a CacheSyncTask to reconcile the list with the files.
            audioCacheService = (AudioCacheService)((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // Load the shared audio cache file
            {
                final AudioCacheService service = audioCacheService;
                String cacheFilename = "audio_cache.dat";
                if (cacheFilename.length() > 0) {
                    if (service.currentCache != null) {
                        // When a different file is open, it is stored with putCacheMap and saved
                        // before the shared file is loaded.
                        if (!cacheFilename.equals(service.currentFilename)) {
                            if (service.currentFilename == null || service.currentFilename.length() <= 0) {
                                // Just load the new file, as there was no open file
                                service.loadCache(cacheFilename, true);
                            } else {
                                // Save current cache, then load the new one
                                AudioCacheService.putCacheMap(service.currentFilename, service.currentCache);
                                service.saveCache(service.currentFilename);
                                service.loadCache(cacheFilename, false);
                            }
                        }
                    } else {
                        // No cache loaded, load the file
                        service.loadCache(cacheFilename, false);
                    }
                }
            }

            // Merge this activity's own cache file into the shared one and delete it
            {
                final AudioCacheService service = audioCacheService;
                String oldCacheFilename = "Audio164692_cache.dat";
                // The merge runs only when that file is neither loaded nor the open file, and
                // AudioCacheLoader receives it with MERGE_AND_DELETE set.
                if (oldCacheFilename.length() > 0 && !AudioCacheService.isCacheLoaded(service, oldCacheFilename)
                        && !oldCacheFilename.equals(service.currentFilename)) {
                    final Intent intent = new Intent(service, AudioCacheLoader.class);
                    intent.putExtra("com.mivorio.dev476632.app636535.extra.FILENAME", oldCacheFilename);
                    intent.putExtra("com.mivorio.dev476632.app636535.extra.MERGE_AND_DELETE", true);
                    service.startService(intent);
                }
            }

            // A new task for each connection, which onStop cancels. The activity reference is set
            // before execute because doInBackground reads it.
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio164692.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            infoLoader = null;
        }
    };

    /** Shows a confirmation prompt before asking for a permission */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // okListener is attached to both buttons, so callers tell OK from Cancel by the which
        // argument; dismissing with back or an outside touch goes to cancelListener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }
}
