/*
 * Tests of Playlist navigation under repeat and shuffle modes, of Playlist.Storage saving to and
 * loading from app files, and of Audio164692_PlaylistManager's load, save, expand and cancel
 * actions with the status and local broadcasts they produce. Each test starts with a new Host,
 * which resets the broadcast manager, the current playlist and the cache maps shared between runs.
 * The manager is driven by calling onHandleIntent directly and then idling the main looper, which
 * delivers its queued broadcasts to a Broadcasts recorder.
 */
package com.mivorio.dev476632.app636535;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	/**
	 * Actions and broadcasts use this prefix, which includes "Audio164692."; extras use EXTRA,
	 * which does not. Mixing them up leaves intents unmatched.
	 */
	private static final String PREFIX = "com.mivorio.dev476632.app636535.Audio164692.PlaylistManager.";
	private static final String EXTRA = "com.mivorio.dev476632.app636535.PlaylistManager.extra.";

	@Before
	public void setUp()
	{
		// Only the constructor's side effects matter, so the instance is discarded.
		new Host();
	}

	private static Playlist threeTracks()
	{
		// The id "list" is what the PLAYLIST_ID check in managerReportsEachOutcomeOfALoad expects.
		Playlist.Expander expander = new Playlist.Expander("list", "List");
		return expander.addTracks(new String[] { "a", "b", "c" }, new String[] { "A", "B", "C" },
				new String[] { "", "", "" }, new String[] { "LOCAL", "PODCAST", "LIVE_STREAM" }).build();
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode()
	{
		Playlist playlist = threeTracks();
		// On a fresh list both a manual next and previous give index 0.
		assertEquals(0, playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.previous());
		playlist.setCurrentIndex(2);
		// At the last track with no repeat, completion returns -1 and the index stays at 2.
		assertEquals(-1, playlist.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK replays the track when it completes, but a manual next still moves on and
		// wraps from 2 to 0.
		assertEquals(2, playlist.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, playlist.next(Playlist.AdvanceReason.MANUAL));

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// With ALL_TRACKS, previous wraps from 0 to 2 and completion wraps from 2 back to 0.
		assertEquals(2, playlist.previous());
		assertEquals(0, playlist.next(Playlist.AdvanceReason.COMPLETED));
	}

	@Test
	public void shufflePlaysEveryTrackOnceStartingAfterTheCurrentOne()
	{
		Playlist playlist = threeTracks();
		playlist.setCurrentIndex(1);
		playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
		playlist.shuffle();
		// Shuffling puts the current track (index 1) first in the shuffled order.
		assertEquals(Integer.valueOf(1), playlist.shuffledItems.get(0));
		HashSet<Integer> played = new HashSet<>(Arrays.asList(1, playlist.next(Playlist.AdvanceReason.MANUAL), playlist.next(Playlist.AdvanceReason.MANUAL)));
		assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), played);
		// After the end of the shuffled order, completion with no repeat gives -1 without moving.
		assertEquals(-1, playlist.next(Playlist.AdvanceReason.COMPLETED));
		// previous steps back in the shuffled order, not in list order.
		assertEquals(playlist.shuffledItems.get(1), Integer.valueOf(playlist.previous()));
	}

	@Test
	public void storageSavesAndLoadsTheListWithItsTime() throws Exception
	{
		Playlist playlist = threeTracks();
		playlist.setCurrentIndex(1);
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		new Playlist.Storage(playlist).save(Host.app(), "list.json");

		Playlist.Storage storage = new Playlist.Storage();
		storage.load(Host.app(), "list.json");
		Playlist loaded = new Playlist(storage);
		// The timestamp is stored, not set again on save.
		assertEquals(playlist.timestamp, storage.timestamp);
		assertEquals(playlist.items, loaded.items);
		assertEquals(1, loaded.getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);

		try
		{
			// A missing file throws FileNotFoundException, while unparsable content sets state
			// FAILED and throws nothing.
			new Playlist.Storage().load(Host.app(), "missing.json");
			fail();
		}
		catch (FileNotFoundException expected)
		{
		}
		// Mode 0 is Context.MODE_PRIVATE.
		try (FileOutputStream out = Host.app().openFileOutput("bad.json", 0))
		{
			out.write("not a playlist".getBytes());
		}
		Playlist.Storage bad = new Playlist.Storage();
		bad.load(Host.app(), "bad.json");
		assertEquals(Playlist.Storage.State.FAILED, bad.state);
	}

	/**
	 * A negative maxAge leaves the MAX_AGE_MILLISECS extra out, so the manager uses its default.
	 */
	private static Audio164692_PlaylistManager run(String action, String filename, long maxAge)
	{
		Intent intent = new Intent(PREFIX + "action." + action);
		intent.putExtra(EXTRA + "FILENAME", filename);
		if (maxAge >= 0)
		{
			intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		}
		// Calling onHandleIntent directly runs the work on the test thread instead of
		// IntentService's worker thread.
		Audio164692_PlaylistManager manager = Robolectric.buildService(Audio164692_PlaylistManager.class, intent).create().get();
		manager.onHandleIntent(intent);
		// Local broadcasts are posted to the main looper and reach the recorder only after it
		// idles.
		Host.idle();
		return manager;
	}

	@Test
	public void managerReportsEachOutcomeOfALoad() throws Exception
	{
		Broadcasts broadcasts = new Broadcasts(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
				PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");

		run("LOAD", "list.json", -1);
		// With no file yet, the status is NOT_FOUND and PLAYLIST_NOT_LOADED carries it as the
		// STATUS extra.
		assertEquals(PlaylistStatus.NOT_FOUND, Audio164692_PlaylistManager.readStatus(Host.app()));
		assertEquals("NOT_FOUND", broadcasts.last().getStringExtra(EXTRA + "STATUS"));

		Playlist playlist = threeTracks();
		Audio164692_PlaylistManager.setCurrentPlaylist(playlist);
		run("SAVE", "list.json", -1);
		assertEquals(PlaylistStatus.SAVED, Audio164692_PlaylistManager.readStatus(Host.app()));

		Audio164692_PlaylistManager.setCurrentPlaylist(null);
		run("LOAD", "list.json", -1);
		assertEquals(PlaylistStatus.FRESH, Audio164692_PlaylistManager.readStatus(Host.app()));
		assertEquals("list", broadcasts.last().getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(playlist.items, Audio164692_PlaylistManager.getCurrentPlaylist().items);

		// 2 * 86400000 ms is two days old, older than the default max age, so the next load
		// reports STALE.
		playlist.timestamp = System.currentTimeMillis() - 2 * 86400000L;
		new Playlist.Storage(playlist).save(Host.app(), "list.json");
		run("LOAD", "list.json", -1);
		assertEquals(PlaylistStatus.STALE, Audio164692_PlaylistManager.readStatus(Host.app()));
		// The same two-day-old file with a max age of 0 reports FRESH.
		run("LOAD", "list.json", 0);
		assertEquals(PlaylistStatus.FRESH, Audio164692_PlaylistManager.readStatus(Host.app()));

		run("LOAD", "", -1);
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio164692_PlaylistManager.readStatus(Host.app()));
		Audio164692_PlaylistManager.setCurrentPlaylist(null);
		run("SAVE", "list.json", -1);
		assertEquals(PlaylistStatus.ERROR_SAVING, Audio164692_PlaylistManager.readStatus(Host.app()));
		// Each of the seven runs sends exactly one of the recorded broadcasts. A STALE load sends
		// PLAYLIST_NOT_LOADED, while the max-age-0 load sends PLAYLIST_LOADED.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_LOADED", "ERROR", "ERROR"),
				broadcasts.actions());
	}

	/**
	 * Names the four resource arrays to expand and asks for the result to be saved to
	 * expanded.json.
	 */
	private static Intent expandIntent()
	{
		Intent intent = new Intent(PREFIX + "action.EXPAND");
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio164692_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio164692_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio164692_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio164692_track_types);
		intent.putExtra(EXTRA + "FILENAME", "expanded.json");
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return intent;
	}

	@Test
	public void managerExpandsTheTrackArraysKeepingTheModesAndSaves()
	{
		// The services are bound so audioService exists to receive the play request.
		Host host = new Host().bindServices();
		Playlist source = new Playlist();
		source.id = "source";
		source.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// The source list has no items, only an id, a repeat mode and an index that expansion must
		// keep.
		source.currentIndex = 2;
		Audio164692_PlaylistManager.setCurrentPlaylist(source);
		Intent intent = expandIntent();
		// The audio service waits for this list to play its third track
		host.audioService.onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 2)
				.putExtra(AudioService.EXTRA_PLAYLIST_ID, "source")
				.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(Host.app(), 1, new Intent(intent).setClass(Host.app(), Audio164692_PlaylistManager.class), 0)), 0, 1);
		Audio164692_PlaylistManager manager = Robolectric.buildService(Audio164692_PlaylistManager.class, intent).create().get();
		manager.onHandleIntent(intent);
		Host.idle();
		// "Live radio" is the third expanded track's title, so the audio service started index 2
		// once the list it was waiting for arrived.
		assertEquals("Live radio", host.audioService.getNowPlayingText());

		Playlist expanded = Audio164692_PlaylistManager.getCurrentPlaylist();
		assertEquals(3, expanded.size());
		assertEquals("Live radio", expanded.getCurrentItem().title);
		assertTrue(expanded.getCurrentItem().type.isLiveStream());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, expanded.repeatMode);
		assertEquals(PlaylistStatus.SAVED, Audio164692_PlaylistManager.readStatus(Host.app()));
		assertTrue(Host.app().getFileStreamPath("expanded.json").exists());
	}

	@Test
	public void cancelStopsALoad() throws Exception
	{
		new Playlist.Storage(threeTracks()).save(Host.app(), "list.json");
		Broadcasts broadcasts = new Broadcasts(PREFIX + "broadcast.ERROR", PREFIX + "broadcast.PLAYLIST_LOADED");
		Intent intent = new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", "list.json");
		Audio164692_PlaylistManager manager = Robolectric.buildService(Audio164692_PlaylistManager.class, intent).create().get();
		// CANCEL arrives through onStartCommand before the load runs, so the load is stopped from
		// the start.
		manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
		manager.onHandleIntent(intent);
		Host.idle();

		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio164692_PlaylistManager.readStatus(Host.app()));
		// Although list.json exists, the load sends only ERROR and no PLAYLIST_LOADED.
		assertEquals(Arrays.asList("ERROR"), broadcasts.actions());
	}
}
