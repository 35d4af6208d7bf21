/*
 * Holds one track as a fixed set of strings and a type, made through Builder or the constructor.
 * The item is stored as JSON and passed between components as a Parcel, each writing the fields in
 * one order and reading them back in that order. equals checks every field, while isSameItem
 * matches two items by URI alone, after trimming, dropping trailing slashes and ignoring case.
 */
package com.mivorio.dev476632.app636535;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist: a bundled asset, a file on the device, a remote episode or a live
 * stream.
 */
public final class AudioItem implements Parcelable
{
	/** Track kinds; their names are the values of R.array.Audio164692_track_types */
	public enum Type
	{
		/**
		 * fromJson and createFromParcel turn these names back with valueOf, so renaming a constant
		 * makes saved or parcelled items with the old name fail to load.
		 */
		LOCAL, PODCAST, LIVE_STREAM;

		boolean isLiveStream()
		{
			return this == LIVE_STREAM;
		}
	}

	/**
	 * Shared by every caller of empty(): all strings are null and the type is LOCAL.
	 */
	private static final AudioItem EMPTY = new Builder().build();

	public final String uri;
	public final String title;
	public final String description;
	public final String artist;
	public final String album;
	public final String year;
	public final Type type;

	AudioItem(String uri, String title, String description, String artist, String album, String year, Type type)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.type = type;
	}

	static AudioItem empty()
	{
		return EMPTY;
	}

	/** The URI without surrounding spaces or a trailing slash, for comparing */
	static String normalizeUri(String uri)
	{
		String normalized = uri.trim();
		while (normalized.endsWith("/"))
		{
			normalized = normalized.substring(0, normalized.length() - 1);
		}
		return normalized;
	}

	/** Both items name the same track */
	static boolean isSameItem(AudioItem a, AudioItem b)
	{
		return a != null && b != null && a.uri != null && b.uri != null
				&& normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}

	boolean isRemote()
	{
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/** A remote track that is not a live stream can be saved to the device */
	boolean isDownloadable()
	{
		return isRemote() && !type.isLiveStream();
	}

	/** Bundled with the app: a relative path under the assets */
	boolean isAsset()
	{
		return uri != null && uri.length() > 0 && !uri.startsWith("/") && !uri.contains(":");
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof AudioItem))
		{
			return false;
		}
		AudioItem other = (AudioItem)o;
		// hashCode uses only the URI, which stays consistent because equal items always share it.
		return ObjectUtils.areEqual(uri, other.uri) && ObjectUtils.areEqual(title, other.title)
				&& ObjectUtils.areEqual(description, other.description) && ObjectUtils.areEqual(artist, other.artist)
				&& ObjectUtils.areEqual(album, other.album) && ObjectUtils.areEqual(year, other.year) && type == other.type;
	}

	@Override
	public int hashCode()
	{
		return uri != null ? uri.hashCode() : 0;
	}

	JSONObject toJson() throws JSONException
	{
		// org.json drops a key whose value is null, so missing fields come back as null through
		// fromJson.
		return new JSONObject().put("uri", uri).put("title", title).put("description", description)
				.put("artist", artist).put("album", album).put("year", year).put("type", type.name());
	}

	static AudioItem fromJson(JSONObject json)
	{
		Builder builder = new Builder();
		// A missing key falls back to null for the strings and to LOCAL for the type; an unknown
		// type name makes valueOf throw.
		builder.uri = json.optString("uri", null);
		builder.title = json.optString("title", null);
		builder.description = json.optString("description", null);
		builder.artist = json.optString("artist", null);
		builder.album = json.optString("album", null);
		builder.year = json.optString("year", null);
		builder.type = Type.valueOf(json.optString("type", Type.LOCAL.name()));
		return builder.build();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// The write order must match the read order in createFromParcel.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			// Java evaluates arguments left to right, so the seven reads follow the write order in
			// writeToParcel.
			return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
					in.readString(), Type.valueOf(in.readString()));
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};

	static final class Builder
	{
		String uri;
		String title;
		String description;
		String artist;
		String album;
		String year;
		Type type = Type.LOCAL;

		AudioItem build()
		{
			return new AudioItem(uri, title, description, artist, album, year, type);
		}
	}
}
