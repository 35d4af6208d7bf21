/*
 * Tests the player's track info dialog and the ringtone service, driving both through Robolectric
 * with Host running the services and draining queued work. Each dialog test launches Audio164692,
 * selects a context item by list index, and reads the visible text sections of the newest dialog.
 * Bundled tracks get their tags from Robolectric's metadata retriever. Live stream tests put a
 * local HttpServer address into the saved playlist, either answering with a statistics page or
 * with nothing listening. The ringtone test sends two intents in turn and checks the broadcasts in
 * the order they arrived.
 */
package com.mivorio.dev476632.app636535;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	/**
	 * Created in setUp before each test. Tests call runServices after each launch so the services'
	 * work is done before they assert, and deliver to hand intents to the ringtone service.
	 */
	private Host host;

	@Before
	public void setUp()
	{
		host = new Host().bindServices();
	}

	/** Opens the player with the live stream's URI pointed at streamUri */
	private Audio164692 openWithStream(String streamUri) throws Exception
	{
		// This first launch has to run before the playlist is read, since readAllBytes throws if
		// the saved file does not exist.
		Robolectric.buildActivity(Audio164692.class).setup();
		host.runServices();
		File saved = Host.app().getFileStreamPath("Audio164692_playlist.json");
		String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
		Files.write(saved.toPath(), json.replace("http:\\/\\/stream.example.com:8000\\/", streamUri).getBytes(StandardCharsets.UTF_8));
		// The second player is launched after the edit so that the rewritten file is on disk
		// before it starts.
		Audio164692 activity = Robolectric.buildActivity(Audio164692.class).setup().get();
		host.runServices();
		return activity;
	}

	private static Dialog showTrackInfo(Audio164692 activity, int index)
	{
		// The item's id is the list index and its group is 6. Index 0 is the bundled track here
		// and index 2 is the live stream.
		RoboMenuItem trackInfo = new RoboMenuItem(index);
		trackInfo.setGroupId(6);
		activity.onContextItemSelected(trackInfo);
		Host.idle();
		return ShadowDialog.getLatestDialog();
	}

	private static String section(Dialog dialog, int id)
	{
		TextView view = (TextView)dialog.findViewById(id);
		// A hidden section returns null, so assertNull means the dialog left that section out, not
		// that its text was empty.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void trackInfoOfABundledTrackShowsItsPlaylistTextsAndItsTags() throws Exception
	{
		// Robolectric looks up metadata by data source. Mapping every file descriptor to "bundled
		// track" makes the tags below answer for whatever asset the player opens.
		DataSource.setFileDescriptorTransform((descriptor, offset) -> "bundled track");
		DataSource bundled = DataSource.toDataSource("bundled track");
		ShadowMediaMetadataRetriever.addMetadata(bundled, MediaMetadataRetriever.METADATA_KEY_TITLE, "Quiet");
		ShadowMediaMetadataRetriever.addMetadata(bundled, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nobody");
		ShadowMediaMetadataRetriever.addMetadata(bundled, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Rests");
		ShadowMediaMetadataRetriever.addMetadata(bundled, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		Audio164692 activity = Robolectric.buildActivity(Audio164692.class).setup().get();
		host.runServices();

		Dialog dialog = showTrackInfo(activity, 0);
		// The title and description come from the playlist, not from the "Quiet" tag, while
		// artist, album and year come from the tags.
		assertEquals("Silence", section(dialog, R.id.title_text));
		assertEquals("A short bundled track", section(dialog, R.id.description_text));
		assertEquals("Nobody", section(dialog, R.id.artist_text));
		assertEquals("Rests", section(dialog, R.id.album_text));
		assertEquals("2020", section(dialog, R.id.year_text));
		assertNull(section(dialog, R.id.shoutcast_text));
	}

	@Test
	public void aRotationWhileTheInfoLoadsShowsItOnceTheListIsBack()
	{
		ActivityController<Audio164692> controller = Robolectric.buildActivity(Audio164692.class).setup();
		host.runServices();
		RoboMenuItem trackInfo = new RoboMenuItem(0);
		trackInfo.setGroupId(6);
		controller.get().onContextItemSelected(trackInfo);
		// The recreate happens while the info is still loading, so the new activity must take over
		// the pending result.
		controller.recreate();
		// Android brings the progress dialog back with the activity, before the list is back
		controller.get().showDialog(3);
		// Only once the services run does the restored dialog get the track's text.
		host.runServices();
		assertEquals("Silence", section(ShadowDialog.getLatestDialog(), R.id.title_text));
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsServersStatistics() throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			// From the assertions: 12 listeners, 1 meaning online, 40 peak, 100 maximum, 9 unique
			// and 128 kbps. The rest, comma included, is the song title.
			byte[] body = "<html><body>12,1,40,100,9,128,Band - Song, live</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		try
		{
			Audio164692 activity = openWithStream("http:\\/\\/127.0.0.1:" + server.getAddress().getPort() + "\\/stream");
			Dialog dialog = showTrackInfo(activity, 2);
			// The dialog's lines are joined with the platform line separator.
			String lineSep = System.getProperty("line.separator");
			assertEquals("Live radio" + lineSep + lineSep + "Band - Song, live", section(dialog, R.id.title_text));
			assertEquals("Stream is online" + lineSep + "Listeners: 12 (9 unique)" + lineSep + "Peak listeners: 40" + lineSep
					+ "Maximum listeners: 100" + lineSep + "Bitrate: 128 kbps", section(dialog, R.id.shoutcast_text));
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void aStreamWhoseServerIsDownShowsNoStatisticsAndIsNotAskedAgain() throws Exception
	{
		// Creating the server binds a free port and stopping it releases the port, leaving nothing
		// listening there, so the connection fails.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		int port = server.getAddress().getPort();
		server.stop(0);
		Audio164692 activity = openWithStream("http:\\/\\/127.0.0.1:" + port + "\\/stream");
		Dialog dialog = showTrackInfo(activity, 2);
		assertEquals("Live radio", section(dialog, R.id.title_text));
		assertEquals("A live stream", section(dialog, R.id.description_text));
		assertNull(section(dialog, R.id.shoutcast_text));
		// The failing address is recorded in lastBadHtml in plain, unescaped form.
		assertEquals("http://127.0.0.1:" + port + "/stream", activity.lastBadHtml);
	}

	@Test
	public void statisticsThatAreNotSevenNumbersAndATitleAreRefused()
	{
		// Null means refused: a body with no fields, or a non-number among the six leading fields
		// (here "x" in the third). Commas after the sixth field stay in the title, giving "a,b".
		assertNull(TrackStats.parse("<html><body>Invalid resource</body></html>"));
		assertNull(TrackStats.parse("<html><body>1,1,x,4,5,128,Song</body></html>"));
		assertEquals("a,b", TrackStats.parse("<body>1,1,3,4,5,128,a,b</body>").getSongTitle());
	}

	private static Intent ringtoneIntent(AudioItem item, int type)
	{
		Intent intent = new Intent(Host.app(), SetRingtoneService.class);
		intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
		intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
		return intent;
	}

	private static byte[] readAll(InputStream in) throws Exception
	{
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// read returns -1 only at the end of the stream, and each pass writes just the n bytes
		// read, so short reads still copy exactly.
		for (int n; (n = in.read(buffer)) != -1; )
		{
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}

	@Test
	public void ringtoneServiceCopiesTheTrackAndMakesItTheDefault() throws Exception
	{
		// Both action names are listened for. actions() is checked by index in the order the
		// broadcasts arrive.
		Broadcasts broadcasts = new Broadcasts("com.mivorio.dev476632.app636535.SetRingtoneService.RINGTONE_SET",
				"com.mivorio.dev476632.app636535.SetRingtoneService.ERROR");
		AudioItem.Builder bundled = new AudioItem.Builder();
		// An asset path, the same one opened below to compare against the copy.
		bundled.uri = "Audio164692/silence.wav";
		bundled.title = "Silence";
		host.deliver(ringtoneIntent(bundled.build(), RingtoneManager.TYPE_RINGTONE));
		Host.idle();

		assertEquals("RINGTONE_SET", broadcasts.actions().get(0));
		// The new default ringtone must open to the same bytes as the asset, which shows the
		// service copied the track.
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(Host.app(), RingtoneManager.TYPE_RINGTONE);
		try (InputStream copy = Host.app().getContentResolver().openInputStream(ringtone);
				InputStream original = Host.app().getAssets().open("Audio164692/silence.wav"))
		{
			assertTrue(Arrays.equals(readAll(original), readAll(copy)));
		}

		AudioItem.Builder remote = new AudioItem.Builder();
		// A remote podcast set as the alarm ends in ERROR, second in the list after the earlier
		// RINGTONE_SET.
		remote.uri = "https://audio.example.com/podcast/episode1.mp3";
		remote.type = AudioItem.Type.PODCAST;
		host.deliver(ringtoneIntent(remote.build(), RingtoneManager.TYPE_ALARM));
		Host.idle();
		assertEquals("ERROR", broadcasts.actions().get(1));
	}
}
