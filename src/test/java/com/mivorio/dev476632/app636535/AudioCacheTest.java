package com.mivorio.dev476632.app636535;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
	/**
	 * Prefix of the cache service's action and broadcast names; each command and each expected
	 * broadcast is this plus a suffix such as action.DOWNLOAD or broadcast.SAVED.
	 */
	private static final String CACHE = "com.mivorio.dev476632.app636535.AudioCache.";
	/**
	 * Prefix of every intent extra key the services exchange, as FROM_URI, TO_PATH or FILENAME.
	 */
	private static final String EXTRA = "com.mivorio.dev476632.app636535.extra.";
	/**
	 * Body of both audio endpoints; the bytes only have to survive the round trip so the stored
	 * file can be compared exactly.
	 */
	private static final byte[] AUDIO = "ID3 not really audio, but bytes to keep".getBytes();

	private HttpServer server;
	/**
	 * The slow endpoint waits on this between its two halves; counting it down lets that response
	 * finish. JUnit builds a new instance per test, so each test gets a fresh latch.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private Host host;
	/**
	 * Thread on which downloadInBackground runs the downloader's handler; the tests that start it
	 * join it before checking results.
	 */
	private Thread worker;

	@Before
	public void setUp() throws Exception
	{
		// Port 0 lets the system pick a free port, which url() reads back, so no fixed port is
		// needed; backlog 0 takes the default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/episode.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			// The declared length matches the body, so the client sees a complete fixed-length
			// response.
			exchange.sendResponseHeaders(200, AUDIO.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(AUDIO);
			}
		});
		server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			// Declares twice the payload but sends only the first half before waiting, so a reader
			// sees a download in progress with bytes still owed; the second half follows only
			// after release or the ten second timeout.
			exchange.sendResponseHeaders(200, AUDIO.length * 2);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(AUDIO);
				// Flushing pushes the first half out now, so the downloader can start reading and
				// broadcast DOWNLOADING while the handler waits.
				out.flush();
				release.await(10, TimeUnit.SECONDS);
				out.write(AUDIO);
			}
			catch (InterruptedException e)
			{
				// Keeps the interrupt flag set; the body then closes short of its declared length.
				Thread.currentThread().interrupt();
			}
		});
		// A four-byte text/html answer, used to check that a page is refused where audio is
		// expected.
		server.createContext("/page", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, 4);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write("<p/>".getBytes());
			}
		});
		server.start();
		// The host's cacheService and audioService fields are the bound service instances the
		// tests drive directly.
		host = new Host().bindServices();
	}

	@After
	public void tearDown()
	{
		// Frees any slow handler still waiting, so server.stop(0) does not leave its thread parked
		// until the timeout.
		release.countDown();
		server.stop(0);
	}

	private String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * Hands one cache command straight to the bound service with start id 1, then runs whatever
	 * services it started, so its broadcasts are recorded by the time this returns.
	 */
	private void command(String action, String uri)
	{
		Intent intent = new Intent(CACHE + "action." + action, null, Host.app(), AudioCacheService.class);
		intent.putExtra(EXTRA + "FROM_URI", uri);
		host.cacheService.onStartCommand(intent, 0, 1);
		host.runServices();
	}

	/**
	 * Records the cache's six broadcasts; actions() gives each received one's suffix in arrival
	 * order, the form the assertions compare against.
	 */
	private static Broadcasts cacheBroadcasts()
	{
		return new Broadcasts(CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.SAVED",
				CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.DELETED", CACHE + "broadcast.ERROR");
	}

	@Test
	public void downloadCachesTheFileSavesTheCacheAndDeleteRemovesIt() throws Exception
	{
		AudioCacheService cache = host.cacheService;
		// The cache file must be loaded before a download so the new entry has a map to go into;
		// runServices lets the load finish.
		cache.loadCache("audio_cache.dat", false);
		host.runServices();
		Broadcasts broadcasts = cacheBroadcasts();

		command("DOWNLOAD", url("/episode.mp3"));
		// The cache chooses where the file goes; getItemPath reports the path it used for this
		// URL.
		File file = new File(cache.getItemPath(url("/episode.mp3")));
		assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
		// Expected order: the transfer starts, the file is complete, then the cache file is
		// written with the new entry.
		assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "SAVED"), broadcasts.actions());
		// The DOWNLOADED broadcast, the second one received, carries the stored file's path under
		// TO_PATH.
		assertEquals(file.getPath(), broadcasts.received.get(1).getStringExtra(EXTRA + "TO_PATH"));
		// An entry made by an explicit DOWNLOAD command is expected to be pinned.
		assertTrue(cache.getItem(url("/episode.mp3")).pinned);

		// Downloading a URL already cached must answer ALREADY_IN_CACHE as the fourth broadcast,
		// and the service must leave the foreground.
		command("DOWNLOAD", url("/episode.mp3"));
		assertEquals("ALREADY_IN_CACHE", broadcasts.actions().get(3));
		assertTrue(shadowOf(cache).isForegroundStopped());

		new Host();
		// A newly built service given LOAD_CACHE for the same file must report the episode as
		// DOWNLOADED, so the state was written to disk by the earlier SAVED step.
		AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
		restarted.onStartCommand(new Intent(CACHE + "action.LOAD_CACHE").putExtra(EXTRA + "FILENAME", "audio_cache.dat"), 0, 1);
		host.runServices();
		assertEquals(CacheItem.DownloadState.DOWNLOADED, AudioCacheService.getCacheMap("audio_cache.dat").getStatus(url("/episode.mp3")));

		// The service may end before the file is gone
		cache.onStartCommand(new Intent(CACHE + "action.DELETE").putExtra(EXTRA + "FROM_URI", url("/episode.mp3")), 0, 1);
		// The service is destroyed right after DELETE; after idle the delete must still have
		// broadcast DELETED as the fifth action and removed the file.
		cache.onDestroy();
		Host.idle();
		assertEquals("DELETED", broadcasts.actions().get(4));
		assertFalse(file.exists());
	}

	@Test
	public void refusedContentHttpErrorsAndNoNetworkGiveNoFile()
	{
		// A loaded cache is needed here too, so the failed URLs have a map to be recorded in.
		host.cacheService.loadCache("audio_cache.dat", false);
		host.runServices();
		Broadcasts broadcasts = cacheBroadcasts();
		// The page is refused for its type and the missing path fails with an HTTP error; each
		// gives DOWNLOADING then ERROR, and the cache is saved after each.
		command("DOWNLOAD", url("/page"));
		command("DOWNLOAD", url("/missing.mp3"));
		assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "SAVED", "DOWNLOADING", "ERROR", "SAVED"), broadcasts.actions());
		// A failed download stays in the map with state ERROR rather than being dropped.
		assertEquals(CacheItem.DownloadState.ERROR, host.cacheService.currentCache.getStatus(url("/missing.mp3")));

		ConnectivityManager connectivity = (ConnectivityManager)Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, download must return false at once, start no service and take
		// the cache service out of the foreground.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(host.cacheService.download(url("/episode.mp3"), false, false, null));
		assertNull(shadowOf(Host.app()).getNextStartedService());
		assertTrue(shadowOf(host.cacheService).isForegroundStopped());
	}

	/** Runs the download on a worker thread of its own; the test hands the downloader each later intent */
	private FileDownloader downloadInBackground(final Intent download)
	{
		// The downloader's own looper is quit so the intent is handled only by the worker thread,
		// while the test thread stays free to pass it cancel intents through onStartCommand.
		final FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
		((Looper)ReflectionHelpers.getField(downloader, "mServiceLooper")).quit();
		// onHandleIntent blocks inside the slow response, so it must run off the test thread.
		worker = new Thread(() -> downloader.onHandleIntent(download));
		worker.start();
		return downloader;
	}

	@Test
	public void cancelStopsTheMatchingDownloadOnly() throws Exception
	{
		// Only the downloader's own start, cancel and completion broadcasts are recorded here.
		Broadcasts broadcasts = new Broadcasts("com.mivorio.dev476632.app636535.FileDownloader.broadcast.DOWNLOADING",
				"com.mivorio.dev476632.app636535.FileDownloader.broadcast.CANCELLED",
				"com.mivorio.dev476632.app636535.FileDownloader.broadcast.DOWNLOADED");
		File target = new File(Host.app().getCacheDir(), "slow.mp3");
		Intent download = new Intent(Host.app(), FileDownloader.class);
		download.putExtra(FileDownloader.EXTRA_FROM_URI, url("/slow.mp3"));
		download.putExtra(FileDownloader.EXTRA_TO_PATH, target.getPath());
		// This timestamp marks the request; the cancels below show that a cancel must match both
		// the URI and this value to stop it.
		download.putExtra(FileDownloader.EXTRA_TIMESTAMP, 1000L);
		FileDownloader downloader = downloadInBackground(download);
		// Waits until the downloader has broadcast DOWNLOADING, so the cancels arrive while the
		// transfer is blocked on the slow body.
		Host.await(() -> broadcasts.actions().contains("DOWNLOADING"));

		// A cancel for another URI and one with the right URI but timestamp 900 instead of 1000
		// must both be ignored, leaving DOWNLOADING as the only broadcast.
		downloader.onStartCommand(cancel(url("/other.mp3"), 1000L), 0, 2);
		downloader.onStartCommand(cancel(url("/slow.mp3"), 900L), 0, 3);
		Host.idle();
		assertEquals(Arrays.asList("DOWNLOADING"), broadcasts.actions());
		// URI and timestamp now both match; once the server sends the rest, the downloader must
		// report CANCELLED instead of DOWNLOADED and leave no target file.
		downloader.onStartCommand(cancel(url("/slow.mp3"), 1000L), 0, 4);
		release.countDown();
		worker.join(10000);
		Host.idle();
		assertEquals(Arrays.asList("DOWNLOADING", "CANCELLED"), broadcasts.actions());
		assertFalse(target.exists());
	}

	/**
	 * Builds a cancel carrying the two values the downloader compares against the running request.
	 */
	private static Intent cancel(String uri, long timestamp)
	{
		Intent intent = new Intent(FileDownloader.ACTION_CANCEL);
		intent.putExtra(FileDownloader.EXTRA_FROM_URI, uri);
		intent.putExtra(FileDownloader.EXTRA_TIMESTAMP, timestamp);
		return intent;
	}

	@Test
	public void downloaderNamesTheFileInAFolderAndKeepsAnExistingOne() throws Exception
	{
		File folder = Host.app().getCacheDir();
		Intent download = new Intent(Host.app(), FileDownloader.class);
		download.putExtra(FileDownloader.EXTRA_FROM_URI, url("/episode.mp3"));
		// When TO_PATH is a folder, the file inside it is named after the URL's last path segment,
		// here episode.mp3.
		download.putExtra(FileDownloader.EXTRA_TO_PATH, folder.getPath());
		host.deliver(download);
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(folder, "episode.mp3").toPath()));

		File existing = new File(folder, "kept.mp3");
		Files.write(existing.toPath(), "old".getBytes());
		download.putExtra(FileDownloader.EXTRA_TO_PATH, existing.getPath());
		// With OVERWRITE false, an existing target keeps its content; the file still reads "old"
		// afterwards.
		download.putExtra(FileDownloader.EXTRA_OVERWRITE, false);
		host.deliver(download);
		assertEquals("old", new String(Files.readAllBytes(existing.toPath())));
	}

	@Test
	public void transferRefusesListedTypesAndStopsWhenCancelled() throws Exception
	{
		// The four-byte page arrives as text/html, which is on the refused list, so its type
		// counts as unacceptable.
		HttpURLConnection page = FileTransfer.openConnection(url("/page"), null, null, 5000, 5000);
		assertTrue(FileTransfer.hasUnacceptableContentType(page, Collections.singletonList("text/html")));
		page.disconnect();
		try
		{
			// An HTTP 404 must surface as FileNotFoundException, the exception HttpURLConnection
			// raises when reading an error response's body, and openConnection lets it escape.
			FileTransfer.openConnection(url("/missing"), null, null, 5000, 5000);
			throw new AssertionError("An HTTP error must throw");
		}
		catch (FileNotFoundException expected)
		{
		}

		File file = new File(Host.app().getCacheDir(), "cancelled.mp3");
		// The episode arrives as audio/mpeg, which is not on the refused list.
		HttpURLConnection episode = FileTransfer.openConnection(url("/episode.mp3"), "audio/*", null, 5000, 5000);
		assertFalse(FileTransfer.hasUnacceptableContentType(episode, Collections.singletonList("text/html")));
		// With a 4-byte buffer, progress is reported every 4 bytes; the listener's answers end the
		// transfer before the payload is complete, so download returns false and must leave no
		// file behind.
		assertFalse(FileTransfer.download(episode, file, new FileTransfer.TransferListener()
		{
			@Override public int getBufferSize() { return 4; }
			@Override public boolean onProgress(long transferred) { return transferred >= 8; }
			@Override public void setTotalBytes(long totalBytes) { }
		}));
		assertFalse(file.exists());
	}

	@Test
	public void aChangeMadeWhileTheCacheIsSavedIsSavedLater() throws Exception
	{
		AudioCacheService cache = host.cacheService;
		cache.loadCache("audio_cache.dat", false);
		host.runServices();
		cache.currentCache.setStatus("a", CacheItem.DownloadState.QUEUED);
		// saveCache starts the saver; getNextStartedService takes that intent so deliver runs it
		// now.
		cache.saveCache("audio_cache.dat");
		host.deliver(shadowOf(Host.app()).getNextStartedService());
		// Changed after the saver wrote the file, before its SAVED arrives
		Thread.sleep(5);
		// The status changes after the saver wrote QUEUED but before its SAVED broadcast is
		// handled by idle.
		cache.currentCache.setStatus("a", CacheItem.DownloadState.DOWNLOADED);
		Host.idle();
		// Ending the service and running what it then starts must write the later change: reading
		// the file back gives DOWNLOADED, not QUEUED.
		cache.onDestroy();
		host.runServices();
		AudioCacheMap saved = new AudioCacheMap();
		saved.load(Host.app(), "audio_cache.dat", new CancelFlag());
		assertEquals(CacheItem.DownloadState.DOWNLOADED, saved.getStatus("a"));
	}

	/** A named pipe: the service's load or save waits at it until the test opens its other end */
	private static File pipe(String name) throws Exception
	{
		// getFileStreamPath places the pipe where the services open their cache files by name;
		// mkfifo must exit 0, so the run needs that command.
		File file = Host.app().getFileStreamPath(name);
		file.getParentFile().mkdirs();
		assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
		return file;
	}

	/** Cancels and ends the service while its work waits at a pipe inside the named AudioCacheMap method */
	private static void cancelWhileWaiting(IntentService service, Intent work, String method, Intent cancel, Callable<?> openPipe) throws Exception
	{
		((Looper)ReflectionHelpers.getField(service, "mServiceLooper")).quit();
		// Errors on the handler thread would not fail the test by themselves, so they are gathered
		// and asserted empty at the end.
		final List<Throwable> thrown = new ArrayList<>();
		Thread thread = new Thread(() -> {
			try
			{
				// The handler is called reflectively; opening a FIFO blocks until its other end is
				// opened, so the call parks inside the load or save.
				ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, work));
			}
			catch (Throwable e)
			{
				thrown.add(e);
			}
		});
		thread.start();
		// Polls the thread's stack until it is inside the named AudioCacheMap method, meaning it
		// now waits at the pipe.
		Host.await(() -> Arrays.toString(thread.getStackTrace()).contains("AudioCacheMap." + method));
		// Cancel and destroy arrive while the work is blocked; opening the pipe's other end then
		// lets the work resume, notice the cancel and finish.
		service.onStartCommand(cancel, 0, 2);
		service.onDestroy();
		openPipe.call();
		thread.join(10000);
		Host.idle();
		assertEquals(Collections.emptyList(), thrown);
	}

	@Test
	public void aCancelWhileTheCacheFileIsReadOrWrittenIsReported() throws Exception
	{
		// An empty map saved once gives the bytes of a valid empty cache file, which the test
		// writes into each load pipe so the load can complete.
		new AudioCacheMap().save(Host.app(), "empty.dat", new CancelFlag());
		final byte[] empty = Files.readAllBytes(Host.app().getFileStreamPath("empty.dat").toPath());
		// Four CANCELLED broadcasts are expected: the loader's, the saver's and two from the
		// updater, with no updater SAVED among them.
		Broadcasts broadcasts = new Broadcasts(AudioCacheLoader.BROADCAST_CANCELLED, AudioCacheSaver.BROADCAST_CANCELLED,
				"com.mivorio.dev476632.app636535.AudioCacheUpdater.broadcast.CANCELLED", "com.mivorio.dev476632.app636535.AudioCacheUpdater.broadcast.SAVED");
		final File loaded = pipe("load.dat");
		cancelWhileWaiting(Robolectric.buildService(AudioCacheLoader.class).create().get(), new Intent().putExtra(EXTRA + "FILENAME", "load.dat"),
				"load", new Intent(AudioCacheLoader.ACTION_CANCEL), () -> { Files.write(loaded.toPath(), empty); return null; });

		AudioCacheService.putCacheMap("save.dat", new AudioCacheMap());
		// The saver writes through the file name plus .tmp, so the pipe takes that name; the test
		// reading it releases the write.
		final File saved = pipe("save.dat.tmp");
		cancelWhileWaiting(Robolectric.buildService(AudioCacheSaver.class).create().get(), new Intent().putExtra(EXTRA + "FILENAME", "save.dat"),
				"save", new Intent(AudioCacheSaver.ACTION_CANCEL), () -> Files.readAllBytes(saved.toPath()));

		// SET_DOWNLOADED for key a first loads update.dat and then saves it; the updater is
		// cancelled once while loading and, with a fresh service, once while saving.
		Intent update = new Intent("com.mivorio.dev476632.app636535.AudioCacheUpdater.action.SET_DOWNLOADED")
				.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "update.dat").putExtra(EXTRA + "KEY", "a").putExtra(EXTRA + "PATH", "/music/a.mp3");
		Intent cancelUpdate = new Intent("com.mivorio.dev476632.app636535.AudioCacheUpdater.action.CANCEL");
		final File updateLoaded = pipe("update.dat");
		cancelWhileWaiting(Robolectric.buildService(AudioCacheUpdater.class).create().get(), update,
				"load", cancelUpdate, () -> { Files.write(updateLoaded.toPath(), empty); return null; });
		// The load pipe is deleted so the second run's load does not wait there and goes on to its
		// save, where the .tmp pipe waits.
		updateLoaded.delete();
		final File updateSaved = pipe("update.dat.tmp");
		cancelWhileWaiting(Robolectric.buildService(AudioCacheUpdater.class).create().get(), update,
				"save", cancelUpdate, () -> Files.readAllBytes(updateSaved.toPath()));
		assertEquals(Arrays.asList("CANCELLED", "CANCELLED", "CANCELLED", "CANCELLED"), broadcasts.actions());
	}

	@Test
	public void cacheMapSavesLoadsMergesAndHonoursCancel() throws Exception
	{
		AudioCacheMap map = new AudioCacheMap();
		map.setPath("a", "/music/a.mp3");
		map.setStatus("a", CacheItem.DownloadState.DOWNLOADED);
		map.setPinned("a", true);
		// Saved with an uncancelled flag, so the whole map is written.
		map.save(Host.app(), "map.dat", new CancelFlag());

		AudioCacheMap loaded = new AudioCacheMap();
		loaded.load(Host.app(), "map.dat", new CancelFlag());
		assertTrue(loaded.isCached("a"));
		assertTrue(loaded.getItem("a").pinned);
		assertEquals("/music/a.mp3", loaded.getPath("a"));

		AudioCacheMap other = new AudioCacheMap();
		other.setStatus("b", CacheItem.DownloadState.QUEUED);
		other.setStatus("a", CacheItem.DownloadState.ERROR);
		// Merging adds b, which is new, but keeps a's DOWNLOADED over the other map's ERROR.
		loaded.merge(other);
		assertEquals(CacheItem.DownloadState.QUEUED, loaded.getStatus("b"));
		assertEquals(CacheItem.DownloadState.DOWNLOADED, loaded.getStatus("a"));

		CancelFlag cancelled = new CancelFlag();
		cancelled.cancel();
		// A flag cancelled beforehand stops this save, so the file still holds the earlier map
		// without b.
		loaded.save(Host.app(), "map.dat", cancelled);
		AudioCacheMap again = new AudioCacheMap();
		again.load(Host.app(), "map.dat", new CancelFlag());
		assertFalse(again.hasItem("b"));
		AudioCacheMap stopped = new AudioCacheMap();
		// The same flag stops a load too, leaving the map without a even though the file holds it.
		stopped.load(Host.app(), "map.dat", cancelled);
		assertFalse(stopped.hasItem("a"));
	}

	@Test
	public void aDownloadForAnotherCacheFileIsWrittenIntoThatFile() throws Exception
	{
		host.cacheService.loadCache("audio_cache.dat", false);
		host.runServices();
		Broadcasts broadcasts = cacheBroadcasts();
		// A DOWNLOADED broadcast naming another cache file, old_cache.dat, must be written into
		// that file rather than into the loaded one.
		Intent downloaded = new Intent("com.mivorio.dev476632.app636535.FileDownloader.broadcast.DOWNLOADED");
		downloaded.addCategory(Intent.CATEGORY_DEFAULT);
		downloaded.putExtra(EXTRA + "FROM_URI", url("/episode.mp3"));
		downloaded.putExtra(EXTRA + "TO_PATH", "/music/episode.mp3");
		downloaded.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "old_cache.dat");
		LocalBroadcastManager.getInstance(Host.app()).sendBroadcast(downloaded);
		host.runServices();

		AudioCacheMap other = new AudioCacheMap();
		other.load(Host.app(), "old_cache.dat", new CancelFlag());
		assertEquals(CacheItem.DownloadState.DOWNLOADED, other.getStatus(url("/episode.mp3")));
		assertEquals("/music/episode.mp3", other.getPath(url("/episode.mp3")));
		assertEquals(Arrays.asList("DOWNLOADED"), broadcasts.actions());
		// The loaded cache does not gain the entry, and the service rebroadcasts only DOWNLOADED,
		// with no SAVED for its own file.
		assertFalse(host.cacheService.hasItem(url("/episode.mp3")));
	}

	@Test
	public void thePlayerMergesItsOwnCacheFileIntoTheSharedOneAndDeletesIt() throws Exception
	{
		// A per-player cache file holding one downloaded entry; opening the player must merge it
		// into audio_cache.dat, delete it and mark it as not found.
		AudioCacheMap old = new AudioCacheMap();
		old.setPath(url("/episode.mp3"), "/music/episode.mp3");
		old.setStatus(url("/episode.mp3"), CacheItem.DownloadState.DOWNLOADED);
		old.save(Host.app(), "Audio164692_cache.dat", new CancelFlag());

		Robolectric.buildActivity(Audio164692.class).setup();
		host.runServices();
		assertEquals("audio_cache.dat", host.cacheService.currentFilename);
		assertTrue(host.cacheService.isCached(url("/episode.mp3")));
		assertFalse(Host.app().getFileStreamPath("Audio164692_cache.dat").exists());
		assertTrue(AudioCacheService.wasNotFound(Host.app(), "Audio164692_cache.dat"));
	}

	/** Opens the player with the saved playlist's episode pointed at the test server's episode */
	private Audio164692 openWithEpisode(String episode) throws Exception
	{
		// The first open writes the saved playlist; the episode's URL is then swapped in its JSON,
		// with slashes escaped as the JSON stores them, and the player is opened again to load the
		// edited list.
		Robolectric.buildActivity(Audio164692.class).setup();
		host.runServices();
		File saved = Host.app().getFileStreamPath("Audio164692_playlist.json");
		String json = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
		Files.write(saved.toPath(), json.replace("https:\\/\\/audio.example.com\\/podcast\\/episode1.mp3", episode.replace("/", "\\/")).getBytes("UTF-8"));
		Audio164692 activity = Robolectric.buildActivity(Audio164692.class).setup().get();
		host.runServices();
		return activity;
	}

	@Test
	public void theEpisodesMenuOffersADownloadWhoseFileThenOffersDelete() throws Exception
	{
		String episode = url("/episode.mp3");
		Audio164692 activity = openWithEpisode(episode);
		// Row 2, the live radio row, offers no download items, while row 1, the episode, offers
		// both.
		assertEquals(Arrays.asList("Track info", "Share", "Play"), Host.titles(Host.longPress(activity, Host.row(activity, 2))));
		Menu menu = Host.longPress(activity, Host.row(activity, 1));
		assertEquals(Arrays.asList("Track info", "Share", "Download and play", "Download", "Play"), Host.titles(menu));
		Host.choose(menu, "Download");
		host.runServices();
		File file = new File(host.cacheService.getItemPath(episode));
		assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));

		menu = Host.longPress(activity, Host.row(activity, 1));
		// Once the episode is cached, the download items give way to Delete download.
		assertEquals(Arrays.asList("Track info", "Share", "Play", "Delete download"), Host.titles(menu));
		Host.choose(menu, "Delete download");
		host.runServices();
		assertFalse(file.exists());
		// Deleting the file brings the Download item back.
		assertTrue(Host.titles(Host.longPress(activity, Host.row(activity, 1))).contains("Download"));
	}

	@Test
	public void downloadAndPlayPlaysTheEpisodeFromItsFileAlsoOffline() throws Exception
	{
		String episode = url("/episode.mp3");
		Audio164692 activity = openWithEpisode(episode);
		Host.choose(Host.longPress(activity, Host.row(activity, 1)), "Download and play");
		host.runServices();
		assertTrue(new File(host.cacheService.getItemPath(episode)).exists());
		// Download and play must end with the episode playing from the stored file, not streaming.
		assertEquals("Podcast episode 1", host.audioService.getNowPlayingText());
		assertTrue(host.audioService.isPlaying());
		assertFalse(host.audioService.isStreaming());

		Host.choose(Host.longPress(activity, Host.row(activity, 1)), "Stop");
		host.runServices();
		// With the network gone, the cached episode still plays locally.
		ConnectivityManager connectivity = (ConnectivityManager)Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Host.choose(Host.longPress(activity, Host.row(activity, 1)), "Play");
		host.runServices();
		assertTrue(host.audioService.isPlaying());
		assertFalse(host.audioService.isStreaming());
	}

	@Test
	public void cancelShowsWhileTheEpisodeDownloadsAndStopsIt() throws Exception
	{
		final String episode = url("/slow.mp3");
		Audio164692 activity = openWithEpisode(episode);
		Host.choose(Host.longPress(activity, Host.row(activity, 1)), "Download");
		// The downloader the menu started runs on the worker, so the menu can be read while the
		// slow body is pending.
		FileDownloader downloader = downloadInBackground(shadowOf(Host.app()).getNextStartedService());
		Host.await(() -> host.cacheService.currentCache.getStatus(episode) == CacheItem.DownloadState.DOWNLOADING);

		Menu menu = Host.longPress(activity, Host.row(activity, 1));
		// Cancel download is offered only while the episode's state is DOWNLOADING.
		assertEquals(Arrays.asList("Track info", "Share", "Download and play", "Download", "Cancel download", "Play"), Host.titles(menu));
		Host.choose(menu, "Cancel download");
		// The menu's cancel starts the downloader with a cancel intent; it is handed over here
		// because the downloader's looper was quit.
		downloader.onStartCommand(shadowOf(Host.app()).getNextStartedService(), 0, 2);
		release.countDown();
		worker.join(10000);
		host.runServices();
		assertFalse(new File(host.cacheService.getItemPath(episode)).exists());
		assertFalse(Host.titles(Host.longPress(activity, Host.row(activity, 1))).contains("Cancel download"));
	}
}
