package anwar.zahid.ceramah.offline.majelis.ulama;

/**
 * Told of each status change in an audio cache.
 */
public interface CacheListener {
	void onStatusChanged(String fileName, CacheItem.CacheStatus status);
}
