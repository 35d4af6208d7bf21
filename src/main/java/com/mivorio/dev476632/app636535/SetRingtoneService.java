/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the item,
 * asset folder and sound type from extras. copyToPublicFolder copies the track through openTrack
 * and returns a media store URI, which becomes the system default for that type. Every outcome
 * ends in one local broadcast carrying the type.
 */
package com.mivorio.dev476632.app636535;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies a track to the public Ringtones, Notifications or Alarms folder and makes it the default
 * sound of that type. Reports RINGTONE_SET or ERROR by local broadcast.
 */
public class SetRingtoneService extends IntentService
{
	private static final String PREFIX = "com.mivorio.dev476632.app636535.SetRingtoneService.";
	static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type means TYPE_RINGTONE; any type that is neither notification nor alarm is
		// also filed under Ringtones below.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent result;
		try
		{
			if (item == null || item.uri == null)
			{
				throw new IOException(getString(R.string.error_could_not_get_selected_item));
			}
			Uri uri = copyToPublicFolder(item, folder, type);
			// Any RuntimeException from the copy or from this call is reported as ERROR rather
			// than ending the service.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = new Intent(PREFIX + "RINGTONE_SET");
		}
		catch (IOException | RuntimeException e)
		{
			result = new Intent(PREFIX + "ERROR");
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers of either action get the type back, so they can tell which sound was meant.
		result.putExtra(EXTRA_RINGTONE_TYPE, type);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * Copies the bundled asset under folder, or the file, into the public folder for the sound
	 * type and adds it to the media store as a sound of that type. Returns its media store URI.
	 */
	private Uri copyToPublicFolder(AudioItem item, String folder, int type) throws IOException
	{
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		// Only the last path segment is kept, both as the file name and for the MIME guess, so
		// a/b/tone.mp3 becomes tone.mp3.
		String name = new File(item.uri).getName();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		ContentResolver resolver = getContentResolver();
		Uri uri;
		// The input is opened before the try, so a failed open throws before any media store row
		// is made; once it is open, the finally closes it.
		InputStream in = openTrack(item, folder);
		OutputStream out = null;
		try
		{
			// From Q onward, the row is inserted first and the media store supplies the output
			// stream. Before Q, the file is opened directly in the public folder, and the row is
			// inserted pointing at it through DATA before copying.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				// The media store writes the public folders
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				out = uri != null ? resolver.openOutputStream(uri) : null;
			}
			else
			{
				File targetDirectory = Environment.getExternalStoragePublicDirectory(directory);
				targetDirectory.mkdirs();
				File target = new File(targetDirectory, name);
				out = new FileOutputStream(target);
				values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
				uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
			}
			// Either branch can leave uri null when the insert fails; this turns that into an
			// IOException and so an ERROR broadcast.
			if (uri == null || out == null)
			{
				throw new IOException("Unable to add " + name + " to the media store");
			}
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; )
			{
				out.write(buffer, 0, n);
			}
		}
		finally
		{
			if (out != null)
			{
				out.close();
			}
			in.close();
		}
		return uri;
	}

	private InputStream openTrack(AudioItem item, String folder) throws IOException
	{
		if (item.isAsset())
		{
			// With folder "tones" and uri "bell.mp3" the asset opened is tones/bell.mp3; with no
			// folder it is bell.mp3.
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		}
		if (item.uri.startsWith("/"))
		{
			return new FileInputStream(item.uri);
		}
		// Only absolute file paths are read here; other URIs end in this IOException.
		throw new IOException("Only a track on the device can be copied: " + item.uri);
	}
}
