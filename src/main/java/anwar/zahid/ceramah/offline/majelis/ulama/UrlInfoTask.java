/*
 * Reads tags from the first URL off the main thread with MediaMetadataRetriever. The resulting
 * TrackInfo, or null when reading throws, goes to the InfoCallback on the main thread.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URL.
 */
public class UrlInfoTask extends TrackInfoTask<String, TrackInfo> {
	private final InfoCallback callback;

	public UrlInfoTask(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// An empty header map is passed. Only urls[0] is read, and any others are ignored.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// nothing is left to free
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
