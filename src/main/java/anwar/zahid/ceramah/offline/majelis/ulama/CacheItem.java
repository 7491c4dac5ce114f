package anwar.zahid.ceramah.offline.majelis.ulama;

import android.content.Context;

/**
 * The cache record of one remote track.
 */
public class CacheItem {
	public enum CacheStatus {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STREAMING, PLAYING, PAUSED, STOPPED;

		/** The text a screen shows for the status (R.array.cache_status_labels, in this order). */
		public String getLabel(Context context) {
			return context.getResources().getStringArray(R.array.cache_status_labels)[ordinal()];
		}
	}

	public CacheStatus status = CacheStatus.NONE;
	/** True once the file is downloaded. */
	public boolean cached;
	/** The saved play position in milliseconds, -1 for none. */
	public int priority = -1;
	public String filePath = "";

	/** A record for a track the cache does not know. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
