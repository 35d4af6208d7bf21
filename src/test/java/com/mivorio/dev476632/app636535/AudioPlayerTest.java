/*
 * Drives the player screen Audio164692 with its services bound by the host: the three-row playlist
 * and its saved JSON copy, taps and buttons against the audio service's state, rotation, a start
 * request naming a track, shuffle and repeat toggles with their toasts, sharing, the long-press
 * menu and track completion. Services run only when a test calls runServices or idle, so each
 * action is followed by one before its effect is checked. The saved playlist is edited as raw text
 * between opens to tell a freshly expanded list from one read back from disk.
 */
package com.mivorio.dev476632.app636535;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest
{
	private Host host;

	@Before
	public void setUp()
	{
		host = new Host().bindServices();
	}

	private ActivityController<Audio164692> open()
	{
		// setup takes the activity through create, start and resume; runServices then lets the
		// playlist load and the services act.
		ActivityController<Audio164692> controller = Robolectric.buildActivity(Audio164692.class).setup();
		host.runServices();
		return controller;
	}

	private static RecyclerView list(Audio164692 activity)
	{
		return Host.list(activity);
	}

	private static String rowTitle(Audio164692 activity, int row)
	{
		return ((TextView)list(activity).findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.title)).getText().toString();
	}

	private static String text(Audio164692 activity, int id)
	{
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	private static File savedPlaylist()
	{
		return Host.app().getFileStreamPath("Audio164692_playlist.json");
	}

	/**
	 * Plain text replace on the saved JSON, used to mark the saved copy, as "Silence" to "Saved
	 * silence", so the next open shows where its list came from.
	 */
	private static void editSavedPlaylist(String from, String to) throws Exception
	{
		String json = new String(Files.readAllBytes(savedPlaylist().toPath()), StandardCharsets.UTF_8);
		Files.write(savedPlaylist().toPath(), json.replace(from, to).getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void firstOpenExpandsAndSavesTheListAndTheNextOpenLoadsIt() throws Exception
	{
		Audio164692 activity = open().get();
		// A first open with no saved file shows three rows with nothing playing and saves the
		// expanded list with status SAVED.
		assertEquals(3, list(activity).getAdapter().getItemCount());
		assertEquals("Silence", rowTitle(activity, 0));
		assertEquals("No track", text(activity, R.id.track_title));
		assertTrue(savedPlaylist().exists());
		assertEquals(PlaylistStatus.SAVED, Audio164692_PlaylistManager.readStatus(activity));

		editSavedPlaylist("\"Silence\"", "\"Saved silence\"");
		// The second open must read the saved file, since it shows the edited title.
		Audio164692 second = open().get();
		assertEquals("Saved silence", rowTitle(second, 0));
	}

	@Test
	public void aStaleSavedListAndTheRefreshItemExpandTheListAgain() throws Exception
	{
		open();
		editSavedPlaylist("\"Silence\"", "\"Saved silence\"");
		// Putting a 1 before the saved timestamp's digits must make the player discard the saved
		// list and expand it again, showing "Silence".
		editSavedPlaylist("\"timestamp\":", "\"timestamp\":1");
		Audio164692 stale = open().get();
		assertEquals("Silence", rowTitle(stale, 0));

		editSavedPlaylist("\"Silence\"", "\"Saved silence\"");
		Audio164692 fresh = open().get();
		assertEquals("Saved silence", rowTitle(fresh, 0));
		// The refresh item expands the list again even though the saved copy is current.
		fresh.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		host.runServices();
		assertEquals("Silence", rowTitle(fresh, 0));
	}

	@Test
	public void tapPlaysATrackAndTheControlsFollowTheService()
	{
		Audio164692 activity = open().get();
		list(activity).findViewHolderForAdapterPosition(0).itemView.performClick();
		host.runServices();
		assertEquals("Silence", text(activity, R.id.track_title));
		assertTrue(host.audioService.isPlaying());
		// "1:05" means a track length of 65 seconds, as m:ss.
		assertEquals("1:05", text(activity, R.id.time_total));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

		// Next moves to row 1, the episode, which plays as a stream.
		activity.findViewById(R.id.next).performClick();
		host.runServices();
		assertEquals("Podcast episode 1", text(activity, R.id.track_title));
		assertTrue(host.audioService.isStreaming());

		activity.findViewById(R.id.prev).performClick();
		host.runServices();
		assertEquals("Silence", text(activity, R.id.track_title));

		// The seek goes straight to the service; idle lets the new position reach the screen as
		// "0:30".
		host.audioService.seekTo(30000);
		Host.idle();
		assertEquals("0:30", text(activity, R.id.time_current));

		activity.findViewById(R.id.pause).performClick();
		host.runServices();
		assertTrue(host.audioService.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		activity.findViewById(R.id.play).performClick();
		host.runServices();
		assertTrue(host.audioService.isPlaying());
		// Resuming continues from the seek point rather than restarting.
		assertTrue(host.audioService.getCurrentPosition() >= 30000);

		activity.findViewById(R.id.pause).performClick();
		host.runServices();
		// A tap on another row while paused starts that row playing.
		list(activity).findViewHolderForAdapterPosition(2).itemView.performClick();
		host.runServices();
		assertEquals("Live radio", text(activity, R.id.track_title));
		assertTrue(host.audioService.isPlaying());

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		host.runServices();
		// Stop from the options menu stops the service and brings back the play button.
		assertTrue(host.audioService.isStopped());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void aRotationKeepsTheListAndTheTitle()
	{
		ActivityController<Audio164692> controller = open();
		list(controller.get()).findViewHolderForAdapterPosition(0).itemView.performClick();
		host.runServices();
		// recreate rebuilds the activity as a rotation does; title and list must return and
		// playback must go on.
		controller.recreate();
		host.runServices();
		assertEquals("Silence", text(controller.get(), R.id.track_title));
		assertEquals("Silence", rowTitle(controller.get(), 0));
		assertTrue(host.audioService.isPlaying());
	}

	@Test
	public void aStartTrackDoesNotInterruptThisListPlaying()
	{
		Audio164692 activity = open().get();
		list(activity).findViewHolderForAdapterPosition(1).itemView.performClick();
		host.runServices();
		// A start intent asking for track 0 arrives while row 1 of this list is already playing;
		// the episode must keep playing.
		Audio164692_PlaylistManager manager = Robolectric.buildService(Audio164692_PlaylistManager.class).create().get();
		Intent start = new Intent(Host.app(), Audio164692.class).putExtra("AutoPlayTrack", 0);
		ActivityController<Audio164692> controller = Robolectric.buildActivity(Audio164692.class, start).create().start();
		// The list arrives before the service connects
		manager.onHandleIntent(shadowOf(Host.app()).getNextStartedService());
		// Delivers the queued local broadcasts now, so the loaded list reaches the new activity
		// before resume connects the service.
		ReflectionHelpers.callInstanceMethod(LocalBroadcastManager.getInstance(Host.app()), "executePendingBroadcasts");
		controller.resume();
		host.runServices();
		assertEquals("Podcast episode 1", host.audioService.getNowPlayingText());
	}

	@Test
	public void shuffleAndRepeatChangeSayAndLastAcrossRestarts()
	{
		Audio164692 activity = open().get();
		// Repeat cycles from off to current song to all songs, each click announced by a toast.
		activity.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.indicator_repeat).performClick();
		assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.indicator_repeat).performClick();
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));

		// After reopening, repeat steps from all songs back to off and shuffle turns on again, so
		// both settings were kept across the restart.
		Audio164692 restarted = open().get();
		restarted.findViewById(R.id.indicator_repeat).performClick();
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		restarted.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsWhatIsPlayingElseTheHighlightedTrackElseTheApp()
	{
		Audio164692 activity = open().get();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		// With nothing playing or highlighted, share sends the app's own line.
		assertEquals("Listening to Mivorio", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		RoboMenuItem shareTrack = new RoboMenuItem(1);
		shareTrack.setGroupId(4);
		// A context share for the highlighted row sends its title and URL.
		activity.onContextItemSelected(shareTrack);
		assertEquals("Listening to Podcast episode 1 https://audio.example.com/podcast/episode1.mp3",
				shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		list(activity).findViewHolderForAdapterPosition(1).itemView.performClick();
		host.runServices();
		// Once row 1 plays, the menu share sends the playing track.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		assertEquals("Listening to Podcast episode 1 https://audio.example.com/podcast/episode1.mp3",
				shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void theLongPressMenuPausesRewindsAndStopsOnlyThePlayingRow()
	{
		Audio164692 activity = open().get();
		View liveRadio = list(activity).findViewHolderForAdapterPosition(2).itemView;
		Menu menu = Host.longPress(activity, liveRadio);
		assertEquals(Arrays.asList("Track info", "Share", "Play"), Host.titles(menu));
		Host.choose(menu, "Play");
		host.runServices();
		assertEquals("Live radio", text(activity, R.id.track_title));
		assertTrue(host.audioService.isPlaying());
		// Rows other than the playing one do not gain Pause.
		assertFalse(Host.titles(Host.longPress(activity, list(activity).findViewHolderForAdapterPosition(0).itemView)).contains("Pause"));

		menu = Host.longPress(activity, liveRadio);
		// The playing row gains Pause, Stop and Rewind after its standard items.
		assertEquals(Arrays.asList("Track info", "Share", "Play", "Pause", "Stop", "Rewind"), Host.titles(menu));
		Host.choose(menu, "Pause");
		host.runServices();
		assertTrue(host.audioService.isPaused());

		// Rewind must bring the position from 20000 ms back to 0.
		host.audioService.seekTo(20000);
		Host.choose(Host.longPress(activity, liveRadio), "Rewind");
		Host.idle();
		assertEquals(0, host.audioService.getCurrentPosition());

		Host.choose(Host.longPress(activity, liveRadio), "Stop");
		host.runServices();
		assertTrue(host.audioService.isStopped());
	}

	@Test
	public void aFinishedTrackAdvancesByTheRepeatMode()
	{
		Audio164692 activity = open().get();
		// One click sets repeat to the current song, so completion of Live radio plays it again.
		activity.findViewById(R.id.indicator_repeat).performClick();
		list(activity).findViewHolderForAdapterPosition(2).itemView.performClick();
		host.runServices();
		host.audioService.onCompletion(null);
		Host.idle();
		assertEquals("Live radio", text(activity, R.id.track_title));

		// With repeat off, completion of the last row stops playback.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
		host.audioService.onCompletion(null);
		Host.idle();
		assertTrue(host.audioService.isStopped());
	}

	@Test
	public void aPlayRequestForAnotherPlaylistLoadsItFirst()
	{
		open();
		// The service holds no playlist; the play intent carries a PendingIntent that loads it,
		// which must run before track 1 plays.
		host.audioService.setPlaylist(null);
		Intent play = new Intent(AudioService.ACTION_PLAY, null, Host.app(), AudioService.class);
		play.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
		play.putExtra(AudioService.EXTRA_PLAYLIST_ID, Audio164692.class.getName());
		play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, android.app.PendingIntent.getService(Host.app(), 1,
				Audio164692_PlaylistManager.createLoadIntent(Host.app(), "Audio164692_playlist.json"), 0));
		host.audioService.onStartCommand(play, 0, 1);
		host.runServices();
		// The playlist was loaded and track 1, the episode, is playing.
		assertNotNull(host.audioService.getPlaylist());
		assertEquals("Podcast episode 1", host.audioService.getNowPlayingText());
		assertFalse(host.audioService.isStopped());
	}
}
