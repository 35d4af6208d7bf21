/*
 * Plays a playlist's tracks with one MediaPlayer at a time and reports every change by local
 * broadcast. onStartCommand dispatches the control actions. A play request for a playlist that is
 * not loaded is parked in pendingPlaylistId while a PendingIntent loads it, and the static
 * onPlaylistLoaded later finds this instance through current and resumes the request on the main
 * thread. play() replaces the player, sets its source from an asset, a cached file or the URI, and
 * prepares it asynchronously. onPrepared starts playback, onCompletion moves to the next track,
 * and onError stops. The prepared flag must be true before position, duration or seek calls touch
 * the player.
 */
package com.mivorio.dev476632.app636535;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. Clients bind to it for its state and start it
 * with the play, pause, stop, next and previous actions; it reports changes by local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	/**
	 * setState sends these names as the STATE extra, so receivers compare against them.
	 */
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String PREFIX = "com.mivorio.dev476632.app636535.";
	static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

	/** The running service, for the playlist manager's hand-over */
	private static volatile AudioService current;

	/** Where to start the next track, in milliseconds */
	int startPosition;
	/**
	 * onPrepared reads this flag together with startPosition and clears neither.
	 */
	private boolean restorePosition;
	private Playlist playlist;
	private MediaPlayer player;
	/**
	 * Guards every call that needs a prepared player; releasePlayer resets it.
	 */
	private boolean prepared;
	/**
	 * True only for a remote track with no usable downloaded file.
	 */
	private boolean streaming;
	private PlaybackState state = PlaybackState.Stopped;
	private String nowPlayingText = "";
	private AudioItem currentItem;
	/** A play request waiting for its playlist to load */
	private String pendingPlaylistId;
	/**
	 * The index the pending request asked for, kept as received, including -1.
	 */
	private int pendingTrackIndex = -1;
	private Handler handler;
	private LocalBroadcastManager broadcaster;

	/** The playlist manager has loaded a playlist; one a play request waits for is played */
	static void onPlaylistLoaded(Playlist playlist)
	{
		// Reads the volatile field once, so a concurrent onDestroy clearing it cannot cause a null
		// between the check and the call.
		final AudioService service = current;
		if (service != null && playlist != null)
		{
			service.handOver(playlist);
		}
	}

	static void onPlaylistExpanded(Playlist playlist)
	{
		onPlaylistLoaded(playlist);
	}

	private void handOver(final Playlist loaded)
	{
		// The work is posted to the main thread, where onStartCommand also runs, so
		// pendingPlaylistId and playlist are changed on one thread.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// A loaded playlist other than the awaited one is ignored; clearing the pending id
				// makes a second load of the same playlist do nothing.
				if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id))
				{
					pendingPlaylistId = null;
					playlist = loaded;
					play(pendingTrackIndex);
				}
			}
		});
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
		broadcaster = LocalBroadcastManager.getInstance(this);
		// onDestroy clears this only while it still points at this instance, so a newer service is
		// never unregistered.
		current = this;
	}

	@Override
	public void onDestroy()
	{
		releasePlayer();
		if (current == this)
		{
			current = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent or an unknown action changes nothing, and START_NOT_STICKY is still
		// returned.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action))
		{
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			// A load happens only when both extras are present and the requested playlist is not
			// the current one; for example, requesting "b" while "a" is loaded parks the request.
			if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id)))
			{
				// Load that playlist first; the manager hands it over through onPlaylistLoaded
				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				try
				{
					loadIntent.send();
				}
				catch (PendingIntent.CanceledException e)
				{
					// If the PendingIntent was cancelled, the request is dropped so that a later
					// load of that playlist does not start playback.
					pendingPlaylistId = null;
				}
			}
			else if (state == PlaybackState.Paused && (index == -1 || (playlist != null && AudioItem.isSameItem(playlist.getItem(index), currentItem))))
			{
				// Resumes without preparing again. Paused is set only from Playing, and each path
				// that releases the player sets another state, so the player exists here.
				player.start();
				setState(PlaybackState.Playing);
			}
			else
			{
				// An index of -1 starts the playlist from its first track.
				play(index == -1 ? 0 : index);
			}
		}
		else if (ACTION_PAUSE.equals(action))
		{
			pause();
		}
		else if (ACTION_STOP.equals(action))
		{
			stop();
		}
		else if (ACTION_NEXT.equals(action))
		{
			if (playlist != null)
			{
				playOrStop(playlist.next(Playlist.AdvanceReason.MANUAL));
			}
		}
		else if (ACTION_PREVIOUS.equals(action))
		{
			if (playlist != null)
			{
				playOrStop(playlist.previous());
			}
		}
		return START_NOT_STICKY;
	}

	private void playOrStop(int index)
	{
		// -1 from next or previous means there is no track to go to.
		if (index == -1)
		{
			stop();
		}
		else
		{
			play(index);
		}
	}

	/** Plays the playlist's track at index */
	void play(int index)
	{
		// Releasing first means a failed start never leaves the previous track playing.
		releasePlayer();
		if (playlist == null || !playlist.isValidIndex(index))
		{
			setState(PlaybackState.Stopped);
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		// Clients learn of the new track before its source is set, so they update even if the
		// source then fails.
		setNowPlayingText(currentItem.title);
		broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));

		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			String cachedPath = getCachedPath(currentItem);
			streaming = currentItem.isRemote() && cachedPath == null;
			if (currentItem.isAsset())
			{
				// The playlist folder is prefixed when one is set: folder "tracks" and uri "a.mp3"
				// give "tracks/a.mp3".
				String path = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + currentItem.uri : currentItem.uri;
				AssetFileDescriptor descriptor = getAssets().openFd(path);
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				// MediaPlayer lets the caller close the descriptor as soon as setDataSource
				// returns.
				descriptor.close();
			}
			else
			{
				player.setDataSource(cachedPath != null ? cachedPath : currentItem.uri);
			}
			setState(PlaybackState.Preparing);
			// The state stays Preparing until onPrepared starts playback.
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e)
		{
			releasePlayer();
			setState(PlaybackState.Stopped);
			broadcastError(getString(R.string.error_playing_track, currentItem.title));
		}
	}

	/** The downloaded file of the track in the player's cache, as Audio164692 loads it, or null when there is none */
	private static String getCachedPath(AudioItem item)
	{
		AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
		String path = cache != null && item.isDownloadable() && cache.isCached(item.uri) ? cache.getPath(item.uri) : "";
		// A path is used only if the file exists, so a record whose file is gone falls back to
		// streaming from the URI.
		return new File(path).isFile() ? path : null;
	}

	void pause()
	{
		// Pausing from Preparing, Paused or Stopped does nothing.
		if (state == PlaybackState.Playing)
		{
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	void stop()
	{
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	void seekTo(int millis)
	{
		// A seek before preparation is ignored; after it, the POSITION_CHANGED broadcast carries
		// the new position in milliseconds.
		if (prepared)
		{
			player.seekTo(millis);
			Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
			intent.putExtra(PREFIX + "extra.SEEK_POSITION", millis);
			broadcast(intent);
		}
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
		// Reset even when there was no player, so it is false whenever no player is held.
		prepared = false;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		prepared = true;
		// With restorePosition true and startPosition 30000, playback starts 30 seconds in.
		if (restorePosition && startPosition > 0)
		{
			mediaPlayer.seekTo(startPosition);
		}
		mediaPlayer.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer)
	{
		// Without a playlist, a finished track stops playback.
		playOrStop(playlist != null ? playlist.next(Playlist.AdvanceReason.COMPLETED) : -1);
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
	{
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion and skip to the next track.
		stop();
		broadcastError(getString(R.string.error_playing_track, currentItem != null ? currentItem.title : ""));
		return true;
	}

	private void setState(PlaybackState newState)
	{
		state = newState;
		Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
		intent.putExtra(PREFIX + "extra.STATE", newState.name());
		intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
		broadcast(intent);
	}

	private void setNowPlayingText(String text)
	{
		// A null title is kept and broadcast as an empty string.
		nowPlayingText = text != null ? text : "";
		Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText);
		broadcast(intent);
	}

	private void broadcastError(String message)
	{
		Intent intent = new Intent(PREFIX + "broadcast.ERROR");
		intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
		broadcast(intent);
	}

	private void broadcast(Intent intent)
	{
		// Each category on an intent must appear in a receiver's filter for the two to match, so
		// receivers of these broadcasts need CATEGORY_DEFAULT.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.sendBroadcast(intent);
	}

	Playlist getPlaylist() { return playlist; }
	void setPlaylist(Playlist playlist) { this.playlist = playlist; }
	AudioItem getCurrentItem() { return currentItem; }
	PlaybackState getPlaybackState() { return state; }
	String getNowPlayingText() { return nowPlayingText; }
	boolean isPrepared() { return prepared; }
	boolean isPlaying() { return state == PlaybackState.Playing; }
	boolean isPaused() { return state == PlaybackState.Paused; }
	boolean isStopped() { return state == PlaybackState.Stopped; }
	boolean isStreaming() { return streaming; }
	void setRestorePosition(boolean restorePosition) { this.restorePosition = restorePosition; }

	/** Position in the current track in milliseconds, or -1 before it is prepared */
	int getCurrentPosition() { return prepared ? player.getCurrentPosition() : -1; }
	/**
	 * Like the position, the duration is -1 until the player is prepared.
	 */
	int getDuration() { return prepared ? player.getDuration() : -1; }

	/**
	 * Without a playlist, the modes read as SEQUENTIAL and OFF.
	 */
	Playlist.PlaylistMode getPlaylistMode() { return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL; }
	Playlist.RepeatMode getRepeatMode() { return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF; }

	void setRepeatMode(Playlist.RepeatMode mode)
	{
		// Without a playlist, the new mode is discarded.
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
	}

	String getPlayAction() { return ACTION_PLAY; }
	String getPauseAction() { return ACTION_PAUSE; }
	String getStopAction() { return ACTION_STOP; }
	String getNextAction() { return ACTION_NEXT; }
	String getPreviousAction() { return ACTION_PREVIOUS; }
}
