/*
 * Runs playlist load, expand and save jobs as queued intents on a background worker, reporting
 * each outcome through broadcasts and through a status name kept in private shared preferences. A
 * load reads a playlist file, rejects it as stale when its timestamp is older than a maximum age,
 * and publishes it as the static current playlist. An expand rebuilds the current playlist with
 * tracks taken from four string-array resources, replaces it, and can chain a save. Static helpers
 * let other components read the stored status, and a cancel intent flags running work from the
 * main thread.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast19152_PlaylistManager extends IntentService {

	/**
	 * The broadcast actions below share this prefix; each is sent with the default category, and
	 * the filename, playlist ID or status name ride along as extras.
	 */
	public static final String BROAD_CAST_ACTION = "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19152.PlaylistManager.broadcast";
	public static final String BROAD_CAST_PLAYLIST_LOADED = BROAD_CAST_ACTION
			+ ".PLAYLIST_LOADED";
	public static final String BROAD_CAST_PLAYLIST_EXPANDED = BROAD_CAST_ACTION
			+ ".PLAYLIST_EXPANDED";
	public static final String BROAD_CAST_PLAYLIST_SAVED = BROAD_CAST_ACTION
			+ ".PLAYLIST_SAVED";
	public static final String BROAD_CAST_PLAYLIST_NOT_LOADED = BROAD_CAST_ACTION
			+ ".PLAYLIST_NOT_LOADED";
	public static final String BROAD_CAST_ERROR = BROAD_CAST_ACTION
			+ ".ERROR";

	private static final String PACKAGE = "anwar.zahid.ceramah.offline.majelis.ulama";
	private static final String PREFERENCES_NAME = PACKAGE
			+ ".Podcast19152.PlaylistManager";
	public static final String EXTRA_FILENAME = PACKAGE
			+ ".PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = PACKAGE
			+ ".PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = PACKAGE
			+ ".PlaylistManager.extra.STATUS";
	/**
	 * Preference key under which setStatus stores the status enum name, so the last state is still
	 * readable after the service stops.
	 */
	private static final String KEY_STATUS = "STATUS";
	public static final String EXTRA_FILES_RES_ID = PACKAGE
			+ ".PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PACKAGE
			+ ".PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE
			+ ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE
			+ ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE
			+ ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Maximum playlist age in milliseconds for a load; when the extra is absent the default is one
     * day.
     */
    public static final String EXTRA_MAX_AGE = PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String ACTION_LOAD = PACKAGE
			+ ".Podcast19152.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = PACKAGE
			+ ".Podcast19152.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = PACKAGE
			+ ".Podcast19152.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = PACKAGE
			+ ".Podcast19152.PlaylistManager.action.CANCEL";

	/**
	 * The builder and loader are replaced per job on the worker thread but read from
	 * onStartCommand and onDestroy on the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader fileStore;

	/**
	 * Set only by a cancel intent and not cleared anywhere here, so once set it affects every
	 * later job handled by this service instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the loaded or expanded playlist outlives the service instance and is reachable
	 * through getCurrentPlaylist; load and expand write it, while expand and save read it.
	 */
	private static Playlist currentPlaylist;

	public Podcast19152_PlaylistManager() {
		super("Podcast19152_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is missing, unreadable, cancelled or stale, with the reason left
	 * in status; a limit of zero or less skips the age check.
	 */
	private Playlist loadPlaylist(String filename, long daysToMillisecsLimit) {
		Playlist playlist = null;
		fileStore = new Playlist.PlaylistLoader();
		if (fileStore == null) {
			return null;
		}
		try {
			long start = System.currentTimeMillis();
			fileStore.load(this, filename);
			// A cancel leaves the status unchanged here; the caller checks cancellation afterwards.
			// A failed read sets ERROR_LOADING.
			if (fileStore.isCancelled() || fileStore.hasFailed()) {
				if (fileStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			// Age is measured from the moment before loading began. Example: limit 86,400,000 and
			// a timestamp 90,000,000 ms before start gives an age of 90,000,000, above the limit,
			// so STALE. A negative age, meaning a timestamp later than the start, is also treated
			// as stale.
			long daysInMilliSecs = start - fileStore.timestamp;
			if (daysToMillisecsLimit > 0) {
				if (daysInMilliSecs < 0
						|| daysInMilliSecs > daysToMillisecsLimit) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			playlist = fileStore.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the status last written by setStatus from any context wrapper; UNKNOWN when nothing
	 * has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = ctx.getSharedPreferences(
				PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (preferences == null) {
			return currentStatus;
		}
		if (preferences.contains(KEY_STATUS)) {
			String defaultValue = PlaylistStatus.UNKNOWN.name();
			String status = preferences.getString(KEY_STATUS, defaultValue);
			currentStatus = PlaylistStatus.valueOf(status);
		}
		return currentStatus;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename sets ERROR_SAVING and broadcasts an error
	 * instead of writing; on success SAVED is stored before the saved broadcast goes out.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null
				|| "".equals(filename) == true) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		fileStore = new Playlist.PlaylistLoader(playlist);
		if (fileStore == null) {
			return;
		}
		try {
			fileStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent savedIntent = new Intent();
			savedIntent.setAction(BROAD_CAST_PLAYLIST_SAVED);
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			savedIntent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(savedIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates both the in-memory field used for broadcast extras and the stored copy; commit
	 * writes synchronously, so a status read right after sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(
				PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (preferences == null) {
			return;
		}
		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) {
			return;
		}
		editor.putString(KEY_STATUS, newStatus.name());
		editor.commit();
	}

	/**
	 * Carries the current status name so receivers can tell which failure occurred; filename and
	 * playlist ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROAD_CAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		sendBroadcast(errorIntent);
	}

	/**
	 * These three helpers read the stored status; EXPANDING counts as loading in isLoading and as
	 * saving in isSaving.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING ? true : false;
	}

	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING) ? true : false;
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING) ? true : false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel any running tasks
		if (status != PlaylistStatus.SAVING && fileStore != null) {
			if (fileStore.isPending() || fileStore.isRunning()) {
				fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on its single worker thread, one intent at a time, so load,
		// expand and save jobs never overlap within one instance.
		if (intent == null) {
			return;
		}
		Playlist playlist = null;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action) == true) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
             // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
             long daysToMillisecsLimit = intent.getLongExtra(EXTRA_MAX_AGE, 1000 * 60 * 60 * 24);
			if (filename == null || "".equals(filename) == true) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			playlist = loadPlaylist(filename, daysToMillisecsLimit);
			// Cancellation is checked before the result, so a cancel wins even if a playlist was
			// read, and that playlist is then not published.
			if (cancelled == true
					|| (fileStore != null && fileStore.isCancelled() == true)
					|| (expander != null && expander.isCancelled() == true)) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
				Intent loadedIntent = new Intent();
				loadedIntent.setAction(BROAD_CAST_PLAYLIST_LOADED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				loadedIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(loadedIntent);
			} else {
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(BROAD_CAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(notLoadedIntent);
			}
		} else if (ACTION_EXPAND.equals(action) == true) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist loadedPlaylist = currentPlaylist;
			if (loadedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Kept so error broadcasts after expanding still name the playlist the expansion
			// started from.
			String playlistID = loadedPlaylist.id;

			// Get the playlist builder parameters
			int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResID = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResID = intent
					.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename disables the follow-up save; a null filename passes this test, so
			// with the flag set savePlaylist then records ERROR_SAVING.
			final boolean saveAfterExpanding = "".equals(filename) == false
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// Expand the loaded playlist
			if (cancelled == true) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPlaylist.id);
				return;
			} else {
				final Resources r = getResources();
				if (r != null) {
					// The builder starts from the loaded playlist's ID and title and copies its
					// description, subtitle, author and category, so only the tracks come from
					// resources.
					expander = new Playlist.PlaylistBuilder(
							loadedPlaylist.id,
							loadedPlaylist.title);
					if (expander != null) {
						String[] files = r.getStringArray(filesResID);
						String[] titles = r.getStringArray(titlesResID);
						String[] descriptions = r
								.getStringArray(descriptionsResID);
						String[] trackTypes = r.getStringArray(trackTypesResID);
						expander.description =
								loadedPlaylist.description;
						expander.subtitle =
								loadedPlaylist.subtitle;
						expander.author =
								loadedPlaylist.author;
						expander.category =
								loadedPlaylist.category;
						playlist = expander
								.addTracks(files, titles, descriptions, trackTypes)
								.build();
					}
				}
			}
			if (expander != null && expander.isCancelled() == true) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				if (playlist != null) {
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(BROAD_CAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
							playlist.id);
					sendBroadcast(expandedIntent);
				}
				// The save runs after the expanded broadcast, so receivers see EXPANDED before
				// SAVING and then SAVED or ERROR_SAVING.
				if (saveAfterExpanding == true) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistID);
			}
		} else if (ACTION_SAVE.equals(action) == true) {
			// Saves whatever the static playlist holds, which is null until a load or expand has
			// succeeded; savePlaylist then records ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action) == true) {
			// Cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued for the worker, so a
		// cancel reaches running work instead of waiting behind it; the cancel intent itself still
		// reaches onHandleIntent, where it does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action) == true) {
				cancelled = true;
				if (fileStore != null) {
					fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
