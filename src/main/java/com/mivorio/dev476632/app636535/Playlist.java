package com.mivorio.dev476632.app636535;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with the current track and the shuffle and repeat modes that pick the
 * next one.
 */
public class Playlist
{
	private static final String TAG = "Playlist";

	enum CreationMode { AUTOMATIC }
	enum PlaylistMode { SEQUENTIAL, SHUFFLE }
	enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	/** Why the list moves on: the listener asked, or the track finished */
	enum AdvanceReason { MANUAL, COMPLETED }

	String id;
	String name;
	String path;
	/** Asset folder of the bundled tracks, or null when their URIs hold the whole path */
	String folder;
	CreationMode creationMode = CreationMode.AUTOMATIC;
	PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	/** Playback position in the current track, in milliseconds */
	int position;
	long timestamp;
	List<AudioItem> items = new ArrayList<>();
	/** Play order in shuffle mode, as indexes into items */
	List<Integer> shuffledItems;
	int currentIndex = -1;
	AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	Playlist()
	{
	}

	/** The playlist that storage has loaded */
	Playlist(Storage storage)
	{
		Playlist loaded = storage.playlist;
		id = loaded.id;
		name = loaded.name;
		path = loaded.path;
		folder = loaded.folder;
		creationMode = loaded.creationMode;
		playlistMode = loaded.playlistMode;
		repeatMode = loaded.repeatMode;
		position = loaded.position;
		timestamp = loaded.timestamp;
		items = loaded.items;
		shuffledItems = loaded.shuffledItems;
		currentIndex = loaded.currentIndex;
	}

	/** The playlist manager builds and saves the list; read from R.bool.playlist_expandable */
	static boolean isExpandable(Context context)
	{
		return context.getResources().getBoolean(R.bool.playlist_expandable);
	}

	static void logState()
	{
		Log.v(TAG, "Matching the service's playlist");
	}

	int size()
	{
		return items != null ? items.size() : 0;
	}

	boolean isValidIndex(int index)
	{
		return index >= 0 && index < size();
	}

	AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	String getItemUri(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	int getCurrentIndex()
	{
		return currentIndex;
	}

	void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	boolean isCurrentIndex(int index)
	{
		return index != -1 && index == currentIndex;
	}

	AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	/** The same list, though perhaps another copy of it */
	boolean isSame(Playlist other)
	{
		return other != null && ObjectUtils.areEqual(id, other.id);
	}

	/** A new play order, starting with the current track */
	void shuffle()
	{
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < size(); i++)
		{
			order.add(i);
		}
		Collections.shuffle(order);
		if (isValidIndex(currentIndex))
		{
			order.remove(Integer.valueOf(currentIndex));
			order.add(0, currentIndex);
		}
		shuffledItems = order;
	}

	private List<Integer> playOrder()
	{
		if (playlistMode != PlaylistMode.SHUFFLE)
		{
			return null;
		}
		if (shuffledItems == null || shuffledItems.size() != size())
		{
			shuffle();
		}
		return shuffledItems;
	}

	private int slotOf(int index)
	{
		List<Integer> order = playOrder();
		return order == null ? (isValidIndex(index) ? index : -1) : order.indexOf(index);
	}

	private int indexAt(int slot)
	{
		List<Integer> order = playOrder();
		return order == null ? slot : order.get(slot);
	}

	/**
	 * Moves to the next track in play order and returns its index. A finished track repeats under
	 * ONE_TRACK; past the end the list starts again unless repeat is off, when -1 is returned and
	 * the current track stays.
	 */
	int next(AdvanceReason reason)
	{
		if (size() == 0)
		{
			return -1;
		}
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
		{
			return currentIndex;
		}
		int slot = slotOf(currentIndex) + 1;
		if (slot >= size())
		{
			if (repeatMode == RepeatMode.OFF)
			{
				return -1;
			}
			slot = 0;
		}
		currentIndex = indexAt(slot);
		return currentIndex;
	}

	/** Moves to the previous track in play order; before the first, the last unless repeat is off */
	int previous()
	{
		if (size() == 0)
		{
			return -1;
		}
		int slot = slotOf(currentIndex) - 1;
		if (slot < 0)
		{
			slot = repeatMode == RepeatMode.OFF ? 0 : size() - 1;
		}
		currentIndex = indexAt(slot);
		return currentIndex;
	}

	/** Builds a playlist from fields set by the caller */
	static final class Builder
	{
		enum State { PENDING, LOADING, CANCELLED, DONE }

		State state = State.PENDING;
		String id;
		String path;
		ArrayList<AudioItem> items;
		long timestamp;
		CreationMode creationMode = CreationMode.AUTOMATIC;
		PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;

		Builder(Context context)
		{
		}

		Playlist build()
		{
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.path = path;
			playlist.timestamp = timestamp;
			playlist.creationMode = creationMode;
			playlist.playlistMode = playlistMode;
			playlist.repeatMode = repeatMode;
			if (items != null)
			{
				playlist.items = items;
			}
			return playlist;
		}
	}

	/** Builds a playlist's tracks from the track arrays; cancel stops it between tracks */
	static final class Expander
	{
		enum State { PENDING, RUNNING, CANCELLED, DONE }

		volatile State state = State.PENDING;
		private final String id;
		private final String name;
		private final List<AudioItem> items = new ArrayList<>();
		PlaylistMode shuffle = PlaylistMode.SEQUENTIAL;
		RepeatMode repeat = RepeatMode.OFF;
		int currentIndex = -1;
		int position;

		Expander(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		boolean isCancelled()
		{
			return state == State.CANCELLED;
		}

		void cancel()
		{
			state = State.CANCELLED;
		}

		/** Adds one track per entry; arrays of different lengths add none */
		Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			if (state == State.PENDING)
			{
				state = State.RUNNING;
			}
			if (files.length == titles.length && files.length == descriptions.length && files.length == types.length)
			{
				for (int i = 0; i < files.length && !isCancelled(); i++)
				{
					AudioItem.Builder builder = new AudioItem.Builder();
					builder.uri = files[i];
					builder.title = titles[i];
					builder.description = descriptions[i];
					builder.type = AudioItem.Type.valueOf(types[i]);
					items.add(builder.build());
				}
			}
			return this;
		}

		Playlist build()
		{
			if (state != State.CANCELLED)
			{
				state = State.DONE;
			}
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = name;
			playlist.items = new ArrayList<>(items);
			playlist.playlistMode = shuffle;
			playlist.repeatMode = repeat;
			playlist.position = position;
			playlist.timestamp = System.currentTimeMillis();
			playlist.currentIndex = playlist.isValidIndex(currentIndex) ? currentIndex : -1;
			if (shuffle == PlaylistMode.SHUFFLE)
			{
				playlist.shuffle();
			}
			return playlist;
		}
	}

	/**
	 * Saves a playlist as JSON in the app's files and loads it back with the time it was built.
	 * Content that is not a playlist leaves the state FAILED.
	 */
	static final class Storage
	{
		enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		volatile State state = State.PENDING;
		long timestamp;
		private Playlist playlist;

		Storage()
		{
		}

		Storage(Playlist playlist)
		{
			this.playlist = playlist;
		}

		boolean isCancelled()
		{
			return state == State.CANCELLED;
		}

		/** Throws FileNotFoundException when no playlist was saved under filename */
		void load(Context context, String filename) throws IOException
		{
			state = State.RUNNING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = context.openFileInput(filename);
			try
			{
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; )
				{
					bytes.write(buffer, 0, n);
				}
			}
			finally
			{
				in.close();
			}
			try
			{
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				Playlist loaded = new Playlist();
				loaded.id = json.optString("id", null);
				loaded.name = json.optString("name", null);
				loaded.path = json.optString("path", null);
				loaded.folder = json.optString("folder", null);
				loaded.creationMode = CreationMode.valueOf(json.getString("creationMode"));
				loaded.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				loaded.position = json.optInt("position");
				loaded.currentIndex = json.optInt("currentIndex", -1);
				loaded.timestamp = json.getLong("timestamp");
				JSONArray items = json.getJSONArray("items");
				for (int i = 0; i < items.length(); i++)
				{
					if (isCancelled())
					{
						return;
					}
					loaded.items.add(AudioItem.fromJson(items.getJSONObject(i)));
				}
				JSONArray order = json.optJSONArray("shuffledItems");
				if (order != null)
				{
					loaded.shuffledItems = new ArrayList<>();
					for (int i = 0; i < order.length(); i++)
					{
						loaded.shuffledItems.add(order.getInt(i));
					}
				}
				playlist = loaded;
				timestamp = loaded.timestamp;
				if (!isCancelled())
				{
					state = State.DONE;
				}
			}
			catch (JSONException | IllegalArgumentException e)
			{
				Log.w(TAG, "Not a playlist: " + filename, e);
				state = State.FAILED;
			}
		}

		/** Writes the whole file or, on failure, leaves the one before */
		void save(Context context, String filename) throws IOException
		{
			state = State.RUNNING;
			try
			{
				JSONObject json = new JSONObject()
						.put("id", playlist.id).put("name", playlist.name).put("path", playlist.path)
						.put("folder", playlist.folder).put("creationMode", playlist.creationMode.name())
						.put("playlistMode", playlist.playlistMode.name()).put("repeatMode", playlist.repeatMode.name())
						.put("position", playlist.position).put("currentIndex", playlist.currentIndex)
						.put("timestamp", playlist.timestamp != 0 ? playlist.timestamp : System.currentTimeMillis());
				JSONArray items = new JSONArray();
				for (AudioItem item : playlist.items)
				{
					items.put(item.toJson());
				}
				json.put("items", items);
				if (playlist.shuffledItems != null)
				{
					json.put("shuffledItems", new JSONArray(playlist.shuffledItems));
				}
				File file = context.getFileStreamPath(filename);
				File temp = new File(file.getPath() + ".tmp");
				FileOutputStream out = new FileOutputStream(temp);
				try
				{
					out.write(json.toString().getBytes("UTF-8"));
				}
				finally
				{
					out.close();
				}
				if (!temp.renameTo(file))
				{
					throw new IOException("Unable to write " + file);
				}
				state = State.DONE;
			}
			catch (JSONException e)
			{
				state = State.FAILED;
				throw new IOException(e);
			}
		}
	}
}
