/*
 * The work runs in onHandleIntent on the IntentService's worker thread. It opens the source by the
 * item's kind (asset, local file or HTTP), streams it into a file named after the URI's last path
 * segment, indexes that file in the MediaStore and makes it the default. Any IOException or
 * RuntimeException along the way turns the broadcast into ERROR.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track (AUDIO_ITEM, with the playlist's asset folder AUDIO_FOLDER) to the app's
 * ringtone, notification or alarm folder (RINGTONE_TYPE, a RingtoneManager type), adds it to the
 * media store and makes it the default sound of that type. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// With no type extra the type is RINGTONE. Any value that is neither ALARM nor
		// NOTIFICATION also lands in the Ringtones folder below.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String result = "RINGTONE_SET";
		try {
			File dir = getExternalFilesDir(type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: Environment.DIRECTORY_RINGTONES);
			// An existing file of the same name is overwritten, because FileOutputStream truncates
			// it.
			File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
			// Assets are opened under the folder when one is given: folder "talks" and uri "a.mp3"
			// open "talks/a.mp3". A null or empty folder opens the uri alone.
			InputStream in = item.isAsset() ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
					: item.isLocalFile() ? new FileInputStream(item.uri)
					: HttpUtils.openConnection(item.uri, "audio/*", null, 30000, 60000).getInputStream();
			OutputStream out;
			// If the output cannot be opened, the input that is already open is closed before the
			// exception is rethrown.
			try {
				out = new FileOutputStream(file);
			} catch (IOException e) {
				in.close();
				throw e;
			}
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// For the three known types exactly one flag is true. For any other type all three are
			// false.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (IOException e) {
			result = "ERROR";
		} catch (RuntimeException e) {
			result = "ERROR";
		}
		// The action is the prefix plus the result, e.g. PREFIX + "ERROR".
		Intent done = new Intent(PREFIX + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(done);
	}
}
