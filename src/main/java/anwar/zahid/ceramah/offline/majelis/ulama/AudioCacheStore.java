package anwar.zahid.ceramah.offline.majelis.ulama;

/**
 * The download state of remote tracks, by their URI: status, whether the file is downloaded, its
 * path, and an int slot the screens use for the saved play position (-1 for none).
 */
public interface AudioCacheStore {
	CacheItem getItem(String fileName);

	String getCacheDirectory();

	void setListener(CacheListener listener);

	void setPriority(String fileName, int priority);

	void setPriorityAndStatus(String fileName, int priority, CacheItem.CacheStatus status);

	void setStatus(String fileName, CacheItem.CacheStatus status);

	void setFilePath(String fileName, String filePath);

	void setCached(String fileName, boolean cached);

	boolean containsItem(String fileName);

	boolean isCached(String fileName);

	int getPriority(String fileName);

	CacheItem.CacheStatus getStatus(String fileName);

	String getFilePath(String fileName);

	String getFileName(String fromUri);

	String getNewFilePath(String fromUri);
}
