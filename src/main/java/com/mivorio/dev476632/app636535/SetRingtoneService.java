package com.mivorio.dev476632.app636535;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
	static final String EXTRA_URI = PREFIX + "URI";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent result;
		try
		{
			if (item == null || item.uri == null)
			{
				throw new IOException(getString(R.string.error_could_not_get_selected_item));
			}
			File target = copyToPublicFolder(item, folder, type);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(target.getName()));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
			if (uri == null)
			{
				throw new IOException("Unable to add " + target + " to the media store");
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = new Intent(PREFIX + "RINGTONE_SET");
			result.putExtra(EXTRA_URI, uri.toString());
		}
		catch (IOException | RuntimeException e)
		{
			result = new Intent(PREFIX + "ERROR");
			result.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_RINGTONE_TYPE, type);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/** Copies the bundled asset under folder, or the file, into the folder for the sound type */
	private File copyToPublicFolder(AudioItem item, String folder, int type) throws IOException
	{
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		File targetDirectory = Environment.getExternalStoragePublicDirectory(directory);
		if (!targetDirectory.isDirectory() && !targetDirectory.mkdirs())
		{
			throw new IOException("Unable to create " + targetDirectory);
		}
		File target = new File(targetDirectory, new File(item.uri).getName());
		InputStream in;
		if (item.isAsset())
		{
			in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		}
		else if (item.uri.startsWith("/"))
		{
			in = new FileInputStream(item.uri);
		}
		else
		{
			throw new IOException("Only a track on the device can be copied: " + item.uri);
		}
		try (InputStream source = in; OutputStream out = new FileOutputStream(target))
		{
			byte[] buffer = new byte[8192];
			for (int n; (n = source.read(buffer)) != -1; )
			{
				out.write(buffer, 0, n);
			}
		}
		return target;
	}
}
