package anwar.zahid.ceramah.offline.majelis.ulama;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache map from the app file named FILENAME and broadcasts LOADED with it (an
 * empty map when there is no such file yet), or ERROR.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
		AudioCacheMap map = null;
		try {
			DataInputStream in = new DataInputStream(openFileInput(fileName));
			try {
				map = AudioCacheMap.readFrom(in);
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			map = new AudioCacheMap();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent done = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCacheLoader.broadcast."
				+ (map != null ? "LOADED" : "ERROR"));
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra(AudioCacheSaver.EXTRA_FILENAME, fileName);
		if (map != null) {
			done.putExtra(AudioCacheSaver.EXTRA_AUDIO_CACHE, map);
		}
		sendBroadcast(done);
	}
}
