/*
 * Runs as an IntentService, so intents are handled one at a time off the main thread. Each intent
 * carries a parcelled AudioCacheMap; writeTo stores it in the named private app file, replacing
 * what was there. The broadcast carries the file name so that receivers can tell which save
 * finished, matching the extras that AudioCacheLoader uses.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map of each intent to the app file named FILENAME, then broadcasts
 * SAVED or ERROR with that name.
 */
public class AudioCacheSaver extends IntentService {
	static final String EXTRA_AUDIO_CACHE = "anwar.zahid.ceramah.offline.majelis.ulama.extra.AUDIO_CACHE";
	static final String EXTRA_FILENAME = "anwar.zahid.ceramah.offline.majelis.ulama.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
		// The result stays ERROR unless writeTo returns; the stream is closed in finally even when
		// the write fails.
		String result = "ERROR";
		try {
			DataOutputStream out = new DataOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE));
			try {
				map.writeTo(out);
				result = "SAVED";
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent done = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCacheSaver.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra(EXTRA_FILENAME, fileName);
		sendBroadcast(done);
	}
}
