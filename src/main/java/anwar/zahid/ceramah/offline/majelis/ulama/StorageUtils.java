package anwar.zahid.ceramah.offline.majelis.ulama;

import android.os.Environment;

/**
 * The state of external storage, where downloads are kept.
 */
public final class StorageUtils {
	private StorageUtils() {
	}

	/** Mounted and writable, so a download can be stored. */
	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Mounted, at least for reading, so downloaded files can be checked. */
	public static boolean isStorageAvailable() {
		return isExternalStorageAvailable()
				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
	}

	/** Queued downloads may start: storage is writable. */
	public static boolean isAutoDownloadEnabled() {
		return isExternalStorageAvailable();
	}
}
