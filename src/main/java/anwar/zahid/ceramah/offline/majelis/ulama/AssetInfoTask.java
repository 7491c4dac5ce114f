/*
 * Reads the tags of a track packed in the app's assets: doInBackground points a
 * MediaMetadataRetriever at the asset's byte range and builds a TrackInfo from it, and
 * onPostExecute hands that result to the callback, as null when the retriever cannot read the
 * track.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	private final InfoCallback callback;

	public AssetInfoTask(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first descriptor is read; its start offset and length pick the track's
			// bytes out of the packed asset file.
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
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
