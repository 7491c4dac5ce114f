/*
 * Keeps one download record per URI in a HashMap and saves and restores that map in two forms with
 * the same fields in the same order, count first. The stream form (writeTo, readFrom) is the file
 * that AudioCacheSaver and AudioCacheLoader write and read; the Parcel form lets the map travel in
 * their intents. Setters add a record through record(), while getters fall back to
 * CacheItem.empty() and add nothing. The listener is kept by neither form, so a restored map has
 * none until setListener is called.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache held in memory: one CacheItem per URI. Setting a status or a position creates
 * the record, and each status change is told to the listener. Downloads go to the app's external
 * files folder "audio_cache".
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheListener listener;

	public AudioCacheMap() {
	}

	/**
	 * Returns the existing record or puts in a fresh one, so no setter needs a containsItem check
	 * first.
	 */
	private CacheItem record(String fileName) {
		CacheItem item = items.get(fileName);
		if (item == null) {
			item = new CacheItem();
			items.put(fileName, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(String fileName) {
		CacheItem item = items.get(fileName);
		// An unknown URI yields CacheItem.empty() instead of null, so the getters below read its
		// fields directly without adding a record.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCacheDirectory() {
		File dir = AndromoApplication.getInstance().getExternalFilesDir("audio_cache");
		// Gives an empty string when getExternalFilesDir returns null, which happens when external
		// storage is not available.
		return dir != null ? dir.getAbsolutePath() : "";
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public void setPriority(String fileName, int priority) {
		record(fileName).priority = priority;
	}

	@Override
	public void setPriorityAndStatus(String fileName, int priority, CacheItem.CacheStatus status) {
		setPriority(fileName, priority);
		setStatus(fileName, status);
	}

	@Override
	public void setStatus(String fileName, CacheItem.CacheStatus status) {
		CacheItem item = record(fileName);
		// The listener hears only real changes: setting the same status twice notifies it once.
		if (item.status != status) {
			item.status = status;
			if (listener != null) {
				listener.onStatusChanged(fileName, status);
			}
		}
	}

	@Override
	public void setFilePath(String fileName, String filePath) {
		record(fileName).filePath = filePath;
	}

	@Override
	public void setCached(String fileName, boolean cached) {
		record(fileName).cached = cached;
	}

	@Override
	public boolean containsItem(String fileName) {
		return items.containsKey(fileName);
	}

	@Override
	public boolean isCached(String fileName) {
		return getItem(fileName).cached;
	}

	@Override
	public int getPriority(String fileName) {
		return getItem(fileName).priority;
	}

	@Override
	public CacheItem.CacheStatus getStatus(String fileName) {
		return getItem(fileName).status;
	}

	@Override
	public String getFilePath(String fileName) {
		return getItem(fileName).filePath;
	}

	/** The URL's file name, prefixed with a hash of the URL so two URLs never share a file. */
	@Override
	public String getFileName(String fromUri) {
		return Integer.toHexString(fromUri.hashCode()) + "_" + URLUtil.guessFileName(fromUri, null, null);
	}

	/** A path for the URI's file in the cache directory that no file takes yet. */
	@Override
	public String getNewFilePath(String fromUri) {
		String name = getFileName(fromUri);
		// A name without an extension takes its number at the end rather than before a dot.
		int dot = name.lastIndexOf('.') < 0 ? name.length() : name.lastIndexOf('.');
		File file = new File(getCacheDirectory(), name);
		// For example, if "h_talk.mp3" exists the loop tries "h_talk-1.mp3", then "h_talk-2.mp3",
		// and so on until a name is free.
		for (int i = 1; file.exists(); i++) {
			file = new File(getCacheDirectory(), name.substring(0, dot) + "-" + i + name.substring(dot));
		}
		return file.getAbsolutePath();
	}

	/** Writes the records, as AudioCacheSaver stores them. */
	void writeTo(DataOutputStream out) throws IOException {
		// The count comes first so that readFrom knows how many records follow.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			out.writeUTF(entry.getKey());
			out.writeUTF(entry.getValue().status.name());
			out.writeBoolean(entry.getValue().cached);
			out.writeInt(entry.getValue().priority);
			out.writeUTF(entry.getValue().filePath);
		}
	}

	/** Reads what writeTo wrote. */
	static AudioCacheMap readFrom(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		// Fields must be read in exactly writeTo's order; changing one method without the other
		// breaks every file saved before.
		for (int n = in.readInt(); n > 0; n--) {
			CacheItem item = map.record(in.readUTF());
			// valueOf throws IllegalArgumentException when a stored name is not a CacheStatus
			// constant.
			item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
			item.cached = in.readBoolean();
			item.priority = in.readInt();
			item.filePath = in.readUTF();
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			out.writeString(entry.getKey());
			out.writeString(entry.getValue().status.name());
			// The boolean is written as 1 or 0, and createFromParcel takes any nonzero value as
			// true.
			out.writeInt(entry.getValue().cached ? 1 : 0);
			out.writeInt(entry.getValue().priority);
			out.writeString(entry.getValue().filePath);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			for (int n = in.readInt(); n > 0; n--) {
				// Reads the fields in writeToParcel's order, building each record through
				// record().
				CacheItem item = map.record(in.readString());
				item.status = CacheItem.CacheStatus.valueOf(in.readString());
				item.cached = in.readInt() != 0;
				item.priority = in.readInt();
				item.filePath = in.readString();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
