/*
 * Keeps an in-memory store of audio cache items, keyed by source URI, and implements the store
 * interface by forwarding each call to that store. Downloads go to the FileDownloader service
 * through startService. Its result broadcasts come back to FileDownloaderReceiver, which updates
 * the item's status and rebroadcasts them under AudioCache actions. The whole store is written and
 * read by the AudioCacheSaver and AudioCacheLoader services. Their results arrive at the saver and
 * loader receivers, which clear the in-flight state, and a finished save triggers the load of any
 * pending cache file. onCreate registers the receivers and installs the store listener before any
 * result broadcast can be handled, and onDestroy unregisters them and saves the current cache.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import anwar.zahid.ceramah.offline.majelis.ulama.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;

/**
 * Every store method checks cacheStore for null, because onDestroy sets it to null and bound
 * clients may still call in afterwards.
 */
public class AudioCacheService extends Service implements AudioCacheStore
{
	/**
	 * These receivers are created and registered only in onCreate, and unregistered and nulled in
	 * onDestroy; the null checks there keep a receiver from being registered twice.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the cache file the loader was last asked to read; loader broadcasts whose FILENAME
	 * differs are dropped, and it is reset to empty once a result arrives.
	 */
	private String loadingFileName;
	
	private boolean loading;
	/**
	 * Name of the cache file currently being written; saver broadcasts for any other name are
	 * dropped, and a second saveCache for this same name is ignored.
	 */
	private String savingFileName;
	private boolean saving;
	/**
	 * File the in-memory store was loaded from, set only when a LOADED broadcast is accepted;
	 * empty means no cache is loaded, so requestFile loads directly instead of saving first.
	 */
	private String cacheFileName = "";
	/**
	 * Cache file waiting for the current one to be saved; the saver receiver loads it after any
	 * save result, whether saved, cancelled or error.
	 */
	private String pendingFileName = "";

	/**
	 * Starts as a fresh map, is replaced wholesale by the map a LOADED broadcast carries, and
	 * becomes null in onDestroy; saveCache casts it to AudioCacheMap, so it must keep that type.
	 */
	private AudioCacheStore cacheStore = new AudioCacheMap();
	/**
	 * Optional outside observer; it is told of each status change right after the STATUS_CHANGE
	 * broadcast is sent.
	 */
	private CacheListener listener;
	private final Handler handler = new Handler();
	
	@Override
	public final CacheItem getItem(final String fileName) {
		return cacheStore != null ? cacheStore.getItem(fileName) : CacheItem.empty();
	}
	
	@Override
	public final String getCacheDirectory() {
		return cacheStore != null ? cacheStore.getCacheDirectory() : "";
	}

	@Override
	public final void setListener(final CacheListener listener) {
		// Only stored here; it is read at call time by the store listeners installed in onCreate
		// and after a load, so a change takes effect for the next status change.
		this.listener = listener;
	}

	@Override
	public final void setPriority(final String fileName, final int priority) {
		// Like the other setters, this does nothing at all when the store is gone.
		if (cacheStore != null) {
			cacheStore.setPriority(fileName, priority);
		}
	}

	@Override
	public final void setPriorityAndStatus(final String fileName, 
			final int priority, final CacheStatus status) {
		if (cacheStore != null) {
			cacheStore.setPriorityAndStatus(fileName, priority, status);
		}
	}

	@Override
	public final void setStatus(final String fileName, final CacheStatus status) {
		if (cacheStore != null) {
			cacheStore.setStatus(fileName, status);
		}
	}

	@Override
	public final void setFilePath(final String fileName, final String filePath) {
		if (cacheStore != null) {
			cacheStore.setFilePath(fileName, filePath);
		}
	}

	@Override
	public final void setCached(final String fileName, final boolean cached) {
		if (cacheStore != null) {
			cacheStore.setCached(fileName, cached);
		}
	}

	/**
	 * Returns true when the file was already cached and is still on disk, or when a download
	 * request was sent; returns false for a missing store, a null or empty URI, or unavailable
	 * external storage.
	 */
	public final boolean downloadAudio(
			final String fromUri, 
			final boolean overwrite, 
			final boolean autoplay) {
		
		if (cacheStore == null || fromUri == null || fromUri.length() <= 0) {
			return false;
		}

		// The shortcut needs both the cached flag and the file on disk; if the file was removed,
		// control falls through and the item is downloaded again to a new path.
		if (!overwrite && cacheStore.isCached(fromUri)) {
			final String toPath = cacheStore.getFilePath(fromUri);
			final boolean exists = new File(toPath).exists();
			if (exists) {
				// The already-cached item goes back to READY, and ALREADY_IN_CACHE hands the
				// caller the same FROM_URI, TO_PATH and AUTOPLAY extras that a finished download
				// would carry.
				cacheStore.setStatus(fromUri, CacheStatus.READY);
				final Intent intent = new Intent();
				intent.setAction(
						"anwar.zahid.ceramah.offline.majelis.ulama" +
						".AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(
						"anwar.zahid.ceramah.offline." +
						"majelis.ulama.extra.FROM_URI", 
						fromUri);
				intent.putExtra(
						"anwar.zahid.ceramah.offline." +
						"majelis.ulama.extra.TO_PATH", 
						toPath);
				intent.putExtra(
						"anwar.zahid.ceramah.offline." +
						"majelis.ulama.extra.AUTOPLAY", 
						autoplay);
				sendBroadcast(intent);
				return true;
			}
		}

		boolean canDownload = StorageUtils.isExternalStorageAvailable();
		if (canDownload)
		{
			// QUEUED is set before the downloader starts; FileDownloaderReceiver later moves the
			// item to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
			cacheStore.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

			// mkdirs makes any missing parent folders; its result is not checked, and a folder
			// that already exists is fine.
			final File dir = new File(cacheStore.getCacheDirectory());
			dir.mkdirs();
			// The fresh path is stored on the item first, so the TO_PATH extra below is read back
			// from the store and matches what a later getFilePath returns.
			String toPath = cacheStore.getNewFilePath(fromUri);
			cacheStore.setFilePath(fromUri, toPath);

			final Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", fromUri);
			intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TO_PATH", cacheStore.getFilePath(fromUri));
			intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", autoplay);
			// The downloader always gets OVERWRITE false; this method's overwrite flag only
			// decides whether the cached-file shortcut above is taken.
			intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.OVERWRITE", false);

			ArrayList<String> invalidMimeTypes = new ArrayList<String>();
			invalidMimeTypes.add("text/html");
			intent.putStringArrayListExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.UNACCEPTABLE_MIME_TYPES", invalidMimeTypes);
			startService(intent);
			return true;
		}

		return false;
	}

	/**
	 * Turns FileDownloader broadcasts into store status changes and AudioCache broadcasts; a URI
	 * that the current store does not contain is ignored, for example after a different cache file
	 * was loaded.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			final String action = intent.getAction();

			if ("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.DOWNLOADING".equals(action)) 
			{
				final String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0)
					return;

				if (!cacheStore.containsItem(fromUri))
					return;

				final String toPath = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TO_PATH");

				// The status is updated before the DOWNLOADING broadcast, so a receiver that
				// queries the service on that broadcast already sees DOWNLOADING.
				cacheStore.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
				broadcastDownloading(fromUri, toPath); // announce downloading status
			} // if DOWNLOADING

			if ("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.DOWNLOADED".equals(action)) 
			{
				final String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0)
					return;

				if (!cacheStore.containsItem(fromUri))
					return;

				final String toPath = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TO_PATH");

				// Marked cached before the status change, so a later downloadAudio without
				// overwrite finds the item through isCached and takes the already-in-cache
				// shortcut.
				cacheStore.setCached(fromUri, true);
				cacheStore.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

				// AUTOPLAY is the value given to downloadAudio, passed through the downloader and
				// back; it defaults to false if the extra is absent.
				final boolean autoplay = 
						intent.getBooleanExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", false);
				broadcastDownloaded(fromUri, toPath, autoplay); // announce download completed status
			}
			else if ("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				// propagate cancellation status
				final String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0)
					return;

				if (!cacheStore.containsItem(fromUri))
					return;

				// Download cancellations are rebroadcast with FROM_URI only, unlike
				// broadcastCancelled, which carries FILENAME for save and load cancellations.
				cacheStore.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

				final Intent cancelled = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.CANCELLED");
				cancelled.addCategory(Intent.CATEGORY_DEFAULT);
				cancelled.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", fromUri);
				sendBroadcast(cancelled);
			}
			else if ("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.ERROR".equals(action))
			{
				// propagate error
				final String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0)
					return;

				if (!cacheStore.containsItem(fromUri))
					return;

				cacheStore.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

				// The message is forwarded as given and is null if the downloader sent no
				// ERROR_MESSAGE.
				final String errorMessage = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.ERROR_MESSAGE");
				broadcastError(fromUri, errorMessage);
			}
		} // onReceive()

	} // class FileDownloaderReceiver

	/**
	 * Each of the three outcomes clears the saving state and then loads any pending file, so a
	 * switch of cache file goes ahead even when the save failed or was cancelled.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			final String action = intent.getAction();

			if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCacheSaver.broadcast.SAVED".equals(action)) 
			{
				final String fileName = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILENAME");
				if (fileName == null || !fileName.equals(savingFileName))
					return;

				broadcastSaved(fileName); // announce saved status
				saving = false;
				savingFileName = "";

				if (pendingFileName != null && pendingFileName.length() > 0)
				{
					// Example: with a.dat loaded, requestFile("b.dat") sets pending to b.dat and
					// saves a.dat, and the SAVED broadcast for a.dat then calls
					// loadCache("b.dat"); the pending name is also cleared here in case loadCache
					// returned early.
					loadCache(pendingFileName);
					pendingFileName = "";
				}
			}
			else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				final String fileName = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILENAME");
				if (fileName == null || !fileName.equals(savingFileName))
					return;

				// propagate cancellation status
				broadcastCancelled(fileName);
				saving = false;
				savingFileName = "";

				if (pendingFileName != null && pendingFileName.length() > 0)
				{
					loadCache(pendingFileName);
					pendingFileName = "";
				}
			}
			else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				final String fileName = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILENAME");
				if (fileName == null || !fileName.equals(savingFileName))
					return;

				// propagate error
				broadcastError();
				saving = false;
				savingFileName = "";

				if (pendingFileName != null && pendingFileName.length() > 0)
				{
					loadCache(pendingFileName);
					pendingFileName = "";
				}
			}
		} // onReceive()

	} // class AudioCacheSaverReceiver

	/**
	 * Only results for loadingFileName are taken; a LOADED broadcast swaps the in-memory store for
	 * the one it carries.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			final String action = intent.getAction();

			if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCacheLoader.broadcast.LOADED".equals(action)) 
			{
				// propagate load completion status
				final String fileName = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILENAME");
				if (fileName == null || !fileName.equals(loadingFileName))
					return;

				// Recording the file name makes a later requestFile for the same name a no-op, and
				// makes onDestroy and cache switches save back to this file.
				cacheFileName = fileName;
				// The items held in memory until now are discarded; the new map comes without this
				// service's listener, so one is installed below.
				cacheStore = (AudioCacheMap) intent.getParcelableExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUDIO_CACHE");

				if (fileName.equals(pendingFileName))
					pendingFileName = "";

				// This matches the listener set in onCreate; without it, status changes on the
				// loaded map would produce no STATUS_CHANGE broadcast and would not reach the
				// outside listener.
				cacheStore.setListener(new CacheListener() 
				{
					@Override
					public final void onStatusChanged(final String fileName, final CacheStatus status) 
					{
						broadcastStatusChange(fileName, status);
						if (listener != null) {
							listener.onStatusChanged(fileName, status);
						}
					}
				});

				// LOADED is sent after the store and listener are in place, so clients that query
				// the service on this broadcast see the new items.
				broadcastLoaded(fileName);
				loading = false;
				loadingFileName = "";
			}
			else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				// propagate cancellation status
				final String fileName = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILENAME");
				if (fileName == null || !fileName.equals(loadingFileName))
					return;

				broadcastCancelled(fileName);
				loading = false;
				loadingFileName = "";
			}
			else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				// propagate error
				final String fileName = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILENAME");
				if (fileName == null || !fileName.equals(loadingFileName))
					return;

				broadcastError();
				loading = false;
				loadingFileName = "";
			}
		} // onReceive()

	} // class AudioCacheLoaderReceiver
	
	/**
	 * The name must not be null, since length() is called on it at once; an empty name is ignored.
	 * A different name from the loaded one is saved first and then loaded, while the same name
	 * drops any pending switch.
	 */
	public final void requestFile(final String absoluteFileName) {
		if (absoluteFileName.length() <= 0) {
			return;
		}
		if (cacheFileName == null || cacheFileName.length() == 0) {
			 // there's no cache in memory, so load this one straight up
			loadCache(absoluteFileName);
		}
		else {
			if (!absoluteFileName.equals(cacheFileName)) {
				// change current cache
				// first we save what's in memory to disk
				pendingFileName = absoluteFileName;
				saveCache(cacheFileName);	
			}
			else {
				pendingFileName = "";
			}
		}
	}
	
	/**
	 * Sends the whole map to AudioCacheSaver and returns at once; the outcome arrives through
	 * AudioCacheSaverReceiver. Starting a save of a different file replaces savingFileName, so any
	 * result for the earlier save is then ignored.
	 */
	final void saveCache(final String absoluteFileName) {		
		if (absoluteFileName == null || absoluteFileName.length() <= 0) {
			return;
		}
		if (cacheStore == null) {
			return;
		}
		if (absoluteFileName.equals(savingFileName)) {
			// ignore a duplicate request
			return;	
		}
		final Intent intent = new Intent(this, AudioCacheSaver.class);
		intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUDIO_CACHE", (AudioCacheMap)cacheStore);
		intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILENAME", absoluteFileName);
		saving = true;
		savingFileName = absoluteFileName;
		startService(intent);	
	}

	/**
	 * AudioCacheLoader reads the file and returns the map in its LOADED broadcast. A store must
	 * still exist even though it will be replaced, so nothing loads after onDestroy has nulled it.
	 */
	final void loadCache(final String absoluteFileName) {
		if (absoluteFileName == null || absoluteFileName.length() <= 0) {
			return;
		}
		if (cacheStore == null) {
			return;
		}
		if (absoluteFileName.equals(loadingFileName)) {
			// ignore a duplicate request
			return;	
		}
		final Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILENAME", absoluteFileName);
		loading = true;
		loadingFileName = absoluteFileName;
		startService(intent);
		// Clearing the pending name here keeps the saver receiver from starting the same load
		// again.
		if (absoluteFileName.equals(pendingFileName))
			pendingFileName = "";	
	}

	/**
	 * A CANCEL request is sent only for an item that is DOWNLOADING; for any other status this
	 * does nothing. The store changes to CANCELLED only when FileDownloader broadcasts back.
	 */
	public final void cancelDownload(final String fromUri) {
		if (cacheStore == null || fromUri == null || fromUri.length() <= 0) {
			return;
		}
		
		final CacheStatus status = cacheStore.getStatus(fromUri);
		if (status == CacheStatus.QUEUED) {
			// queued downloads are left alone
		}
		else {
			if (status == CacheStatus.DOWNLOADING) {
				// tell the FileDownloader to cancel this download
				Intent intent  = new Intent(
						"anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.action.CANCEL", 
						null, 
						getApplicationContext(), 
						FileDownloader.class);
				intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", fromUri);
				startService(intent);
			}
		}
	}

	/**
	 * Deletion runs in the background, so true means the request was accepted, not that the file
	 * is gone. The result is false when storage is unavailable or the item is not cached, and true
	 * without a state change when the stored path is empty.
	 */
	public final boolean deleteAudio(final String fromUri) {
		if (cacheStore == null || fromUri == null || fromUri.length() <= 0) {
			return false;
		}
		boolean canDelete = StorageUtils.isExternalStorageAvailable();
		if (canDelete) {
			if (cacheStore.isCached(fromUri)) {
				final String filePath = cacheStore.getFilePath(fromUri);
				if (filePath != null && filePath.length() > 0) {
					if (new File(filePath).exists()) {
						(new FileDeleter(new FileDeleter.DeleteListener() 
						{
							@Override
							public final void onDeleted(boolean deleted) { 
								if (deleted) {	
									cacheStore.setCached(fromUri, false);	
									cacheStore.setStatus(fromUri, CacheStatus.READY);
									broadcastDeleted(fromUri, filePath);
								}
								else {
									final String errorMessage = 
											getString(R.string.unable_to_delete_file, filePath);
									broadcastError(fromUri, errorMessage);
								}
							}}
							)).execute(new String[]{ filePath });
					}
					else {
						// The file is already gone from disk, so the item is only marked uncached
						// and READY, with no DELETED broadcast.
						cacheStore.setCached(fromUri, false);
						cacheStore.setStatus(fromUri, CacheStatus.READY);
					}
				}
				return true;
			}
		}		
		return false;
	}

	/**
	 * The status travels as the enum constant's name, so a receiver can turn it back with
	 * CacheStatus.valueOf; the item key goes in the FILE extra.
	 */
	void broadcastStatusChange(
			final String fileName, 
			final CacheStatus status) 
	{
		final Intent intent = new Intent();
		intent.setAction(
				"anwar.zahid.ceramah.offline.majelis.ulama" +
				".AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"anwar.zahid.ceramah.offline.majelis.ulama" +
				".extra.STATUS", status.name());
		intent.putExtra(
				"anwar.zahid.ceramah.offline.majelis.ulama" +
				".extra.FILE", fileName);
		sendBroadcast(intent);
	}

	/**
	 * DELETED carries the source URI and the path of the removed file, matching the pair of extras
	 * the download broadcasts use.
	 */
	void broadcastDeleted(
			final String fromUri, 
			final String filePath) {
		final Intent intent2 = new Intent();
		intent2.setAction(
				"anwar.zahid.ceramah.offline.majelis.ulama" +
				".AudioCache.broadcast.DELETED");
		intent2.addCategory(Intent.CATEGORY_DEFAULT);
		intent2.putExtra(
				"anwar.zahid.ceramah.offline.majelis.ulama" +
				".extra.FROM_URI", fromUri);
		intent2.putExtra(
				"anwar.zahid.ceramah.offline.majelis.ulama" +
				".extra.TO_PATH", filePath);
		sendBroadcast(intent2);
	}

	/**
	 * SAVED and LOADED carry only the cache file name, in the FILENAME extra.
	 */
	void broadcastSaved(final String absoluteFileName) {
		final Intent intent2 = new Intent();
		intent2.setAction(
				"anwar.zahid.ceramah.offline.majelis.ulama" +
				".AudioCache.broadcast.SAVED");
		intent2.addCategory(Intent.CATEGORY_DEFAULT);
		intent2.putExtra(
				"anwar.zahid.ceramah.offline.majelis.ulama" +
				".extra.FILENAME", absoluteFileName);
		sendBroadcast(intent2);
	}

	void broadcastLoaded(
			final String absoluteFileName) {
		final Intent intent2 = new Intent();
		intent2.setAction(
				"anwar.zahid.ceramah.offline.majelis.ulama" +
				".AudioCache.broadcast.LOADED");
		intent2.addCategory(Intent.CATEGORY_DEFAULT);
		intent2.putExtra(
				"anwar.zahid.ceramah.offline.majelis.ulama" +
				".extra.FILENAME", absoluteFileName);
		sendBroadcast(intent2);
	}
	
	/**
	 * Sent after the item's status is already DOWNLOADING, with the destination path taken from
	 * the downloader's broadcast.
	 */
	final void broadcastDownloading(
			final String fromUri,
			final String toPath) 
	{
		final Intent intent = new Intent();
		intent.setAction(
				"anwar.zahid.ceramah.offline.majelis.ulama" +
				".AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"anwar.zahid.ceramah.offline.majelis.ulama" +
				".extra.FROM_URI", fromUri);
		intent.putExtra(
				"anwar.zahid.ceramah.offline.majelis.ulama" +
				".extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}

	final void broadcastDownloaded(
			final String fromUri, 
			final String toPath,
			boolean autoplay) 
	{
		final Intent intent2 = new Intent();
		intent2.setAction(
				"anwar.zahid.ceramah.offline.majelis.ulama" +
				".AudioCache.broadcast.DOWNLOADED");
		intent2.addCategory(Intent.CATEGORY_DEFAULT);
		intent2.putExtra(
				"anwar.zahid.ceramah.offline.majelis.ulama" +
				".extra.FROM_URI", fromUri);
		intent2.putExtra(
				"anwar.zahid.ceramah.offline.majelis.ulama" +
				".extra.TO_PATH", toPath);
		intent2.putExtra(
				"anwar.zahid.ceramah.offline.majelis.ulama" +
				".extra.AUTOPLAY", autoplay);
		sendBroadcast(intent2);
	}

	/**
	 * Used for cancelled saves and loads; the name in FILENAME is the cache file, not a source
	 * URI.
	 */
	final void broadcastCancelled(final String absoluteFileName) {
		final Intent intent2 = new Intent();
		intent2.setAction(
				"anwar.zahid.ceramah.offline.majelis.ulama" +
				".AudioCache.broadcast.CANCELLED");
		intent2.addCategory(Intent.CATEGORY_DEFAULT);
		intent2.putExtra(
				"anwar.zahid.ceramah.offline.majelis.ulama" +
				".extra.FILENAME", absoluteFileName);
		sendBroadcast(intent2);
	}

	/**
	 * The three ERROR variants share one action but differ in extras: an empty FILE, a given FILE,
	 * or FROM_URI with ERROR_MESSAGE, so receivers must check which extras are present.
	 */
	final void broadcastError() {
		final Intent intent2 = new Intent();
		intent2.setAction(
				"anwar.zahid.ceramah.offline.majelis.ulama" +
				".AudioCache.broadcast.ERROR");
		intent2.addCategory(Intent.CATEGORY_DEFAULT);
		intent2.putExtra(
				"anwar.zahid.ceramah.offline.majelis.ulama" +
				".extra.FILE", "");
		sendBroadcast(intent2);
	}

	final void broadcastError(final String file) {
		final Intent intent2 = new Intent();
		intent2.setAction(
				"anwar.zahid.ceramah.offline.majelis.ulama" +
				".AudioCache.broadcast.ERROR");
		intent2.addCategory(Intent.CATEGORY_DEFAULT);
		intent2.putExtra(
				"anwar.zahid.ceramah.offline.majelis.ulama" +
				".extra.FILE", file);
		sendBroadcast(intent2);
	}
	
	final void broadcastError(
			final String fromUri,
			final String errorMessage) 
	{
		final Intent intent2 = new Intent();
		intent2.setAction(
				"anwar.zahid.ceramah.offline.majelis.ulama" +
				".AudioCache.broadcast.ERROR");
		intent2.addCategory(Intent.CATEGORY_DEFAULT);
		intent2.putExtra(
				"anwar.zahid.ceramah.offline.majelis.ulama" +
				".extra.ERROR_MESSAGE", errorMessage);
		intent2.putExtra(
				"anwar.zahid.ceramah.offline.majelis.ulama" +
				".extra.FROM_URI", fromUri);
		sendBroadcast(intent2);
	}
	
	@Override
	public final boolean containsItem(String fileName) {
		return cacheStore != null ? cacheStore.containsItem(fileName) : false;
	}

	@Override
	public final boolean isCached(String fileName) {
		return cacheStore != null ? cacheStore.isCached(fileName) : false;
	}

	@Override
	public final int getPriority(String fileName) {
		// The defaults used when the store is gone are -1 for priority, NONE for status and an
		// empty string for paths and names.
		return cacheStore != null ? cacheStore.getPriority(fileName) : -1;
	}

	@Override
	public final CacheStatus getStatus(String fileName) {
		return cacheStore != null ? cacheStore.getStatus(fileName) : CacheItem.CacheStatus.NONE;
	}

	@Override
	public final String getFilePath(String fileName) {
		return cacheStore != null ? cacheStore.getFilePath(fileName) : "";
	}

	@Override
	public final String getFileName(String fromUri) {
		return cacheStore != null ? cacheStore.getFileName(fromUri) : "";
	}

	@Override
	public final String getNewFilePath(String fromUri) {
		return cacheStore != null ? cacheStore.getNewFilePath(fromUri) : "";
	}

	// service lifecycle
	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients receive a binder that wraps this service, so they can call its public
		// methods directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the platform to call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	@Override
	public void onCreate() {
		// A new map replaces a null store or the EMPTY constant, so that later edits go into a map
		// of this service's own.
		if (cacheStore == null || cacheStore == AudioCacheMap.EMPTY) {
			cacheStore = new AudioCacheMap();
		}
		
		// Every status change in the store becomes a STATUS_CHANGE broadcast and is then passed to
		// the outside listener, if one is set.
		cacheStore.setListener(new CacheListener() {
			@Override
			public final void onStatusChanged(final String fileName, final CacheStatus status) {
				broadcastStatusChange(fileName, status);
				if (listener != null) {
					listener.onStatusChanged(fileName, status);
				}
			}
		});

		if (downloaderReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.CANCELLED");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)				
				registerAppReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null)
		{
			final IntentFilter filter = 
					new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				// The in-flight state is reset together with registration, so a new instance
				// starts with no save or load pending.
				saving = false;
				savingFileName = "";
			}
		}

		if (loaderReceiver == null)
		{
			final IntentFilter filter = 
					new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFileName = "";
			}
		}

	} // onCreate()

	/**
	 * From Android 13 on, a receiver registered at runtime must state whether it is exported;
	 * RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
	 */
	private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// The receivers are unregistered before the final save, so the result of that save is not
		// handled by this instance.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}

		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		
		// saveCache returns early when cacheFileName is empty, so the final save happens only if a
		// cache was loaded.
		saveCache(cacheFileName);

		if (cacheStore != null) {
			// The listener is detached and the store dropped, so any later call gets the defaults
			// instead of touching the old map.
			cacheStore.setListener(null);
		}
		cacheStore = null;
		
	} // onDestroy()

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// A missing action becomes an empty string, which matches no branch and goes straight to
		// the return.
		final String action = intent.getAction() != null ? intent.getAction() : "";

		if (action.equals("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.START")) {
			// nothing to do
		}
		else
		if (action.equals("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				// Without a FILENAME extra, both save and load fall back to the same default cache
				// file name.
				fileName = "anwar.zahid.ceramah.offline.majelis.ulama_cache.dat";
			}
			saveCache(fileName);
		}
		else
		if (action.equals("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				fileName = "anwar.zahid.ceramah.offline.majelis.ulama_cache.dat";
			}
			loadCache(fileName);
		}
		else
		if (action.equals("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.SET_ITEM")) {
			// nothing to do
		}
		else // download an item from the given URI into the cache directory
		if (action.equals("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DOWNLOAD"))
		{
			final String fromUri = 
					intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
			final boolean overwrite = 
					intent.getBooleanExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.OVERWRITE", false);
			final boolean autoplay = 
					intent.getBooleanExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", false);
			downloadAudio(fromUri, overwrite, autoplay);
		}
		else // delete a cached item
		if (action.equals("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DELETE"))
		{
			final String fromUri = 
					intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
			deleteAudio(fromUri);
		}

		// START_NOT_STICKY means the system does not recreate the service after killing it unless
		// there are start intents still waiting to be delivered.
		return Service.START_NOT_STICKY;

	} // onStartCommand()

}
