/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a broadcast with the DEFAULT category. onHandleIntent
 * dispatches on the action: load reads a file through Playlist.PlaylistLoader and checks its age,
 * expand builds a new playlist from the static current playlist plus string-array resources, and
 * save writes the current playlist to a file. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so the static isLoading, isSaving and
 * isExpanding checks can read it from any context. A successful load or expand replaces the static
 * currentPlaylist, and expand and save read it, so they need an earlier load, expand or
 * setCurrentPlaylist. Cancel intents are caught in onStartCommand and set flags that the worker
 * checks.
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

/**
 * This is a helper class that manages long-running operations in the background 
 * via a service (i.e., loading, parsing, expanding, and saving playlists). 
 * 
 * Results of these operations are broadcast to interested receivers. This 
 * service should be started using startService(Intent).
 */
public class Podcast19165_PlaylistManager extends IntentService {

	/** Intent extras */
	public static final String EXTRA_FILENAME = "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME";
	/**
	 * Carries the PlaylistStatus name on error and not-loaded broadcasts, so receivers can tell
	 * why an operation ended.
	 */
	public static final String EXTRA_STATUS = "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.STATUS";
	/**
	 * Set on expanded broadcasts and on expand errors when the master playlist's id is known.
	 */
	public static final String EXTRA_PLAYLIST_ID = "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.PLAYLIST_ID";

	/** Intent actions */
	public static final String ACTION_LOAD = "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19165.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19165.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19165.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19165.PlaylistManager.action.CANCEL";

	/** Broadcast actions */
	public static final String ACTION_PLAYLIST_LOADED = "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19165.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19165.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED = "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19165.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Sent when a load ends without a playlist and without cancellation, for example when the file
	 * is stale, missing or unreadable.
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED = "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_ERROR = "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19165.PlaylistManager.broadcast.ERROR";

	/**
	 * Preferences file that holds the last status under PREF_STATUS, readable without a service
	 * instance.
	 */
	private static final String PREF_NAME = "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19165.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives each service instance; it is null until a load, expand or
	 * setCurrentPlaylist stores one.
	 */
	private static Playlist currentPlaylist;
/** Default maximum age of a playlist, in milliseconds (one day) */
private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	/**
	 * In-memory copy of the persisted status; broadcastError reads it, so callers set the status
	 * before broadcasting.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread; volatile makes
	 * the write visible there.
	 */
	private volatile boolean cancelled;

	/* (non-Javadoc)
	 * @see android.app.IntentService#IntentService(String)
	 */
	public Podcast19165_PlaylistManager() {
		super("Podcast19165_PlaylistManager");
		
		//initialize status
		this.status = PlaylistStatus.UNKNOWN;
	}

		static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only if the loader was neither cancelled nor failed and the saved
	 * timestamp is within the age limit; otherwise returns null with the reason stored as status.
	 * On a plain cancel the status is left at LOADING for the caller to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
			
		if (playlistLoader != null) {
			try {
				// Taken before the load, so time spent reading the file does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					//stop
					if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// With the one-day default of 86,400,000 ms, a file saved 2 hours earlier
					// gives diff 7,200,000 and is FRESH; one saved 25 hours earlier, or with a
					// timestamp after now (negative diff), is STALE. A maxAge of zero or less
					// skips the check.
					long diff = now - playlistLoader.timestamp;
					if ((maxAgeMillisecs <= 0) || (diff >= 0 && diff <= maxAgeMillisecs)) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; the stored value can date from an earlier
	 * run of the process. valueOf throws IllegalArgumentException if the stored string names no
	 * constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		
		if (preferences != null && preferences.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

		static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename reports ERROR_SAVING at once; otherwise success
	 * ends in SAVED and a PLAYLIST_SAVED broadcast with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the shared loader field, so onDestroy sees this saver; onDestroy leaves it
			// running while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * commit writes synchronously, so the static status checks see the new value before the next
	 * step runs.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = this.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Filename and playlist id are added only when non-null; the status extra comes from the field
	 * set just before.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as saving here.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A loader is not cancelled during SAVING, so a save in progress is allowed to finish
		// while loads and expansions are stopped.
		if (status != PlaylistStatus.SAVING &&
				playlistLoader != null &&
				(playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// Stored before the filename is checked, so isLoading reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the sender gives no maximum age.
				long maxAgeMillisecs = intent.getLongExtra(Podcast19165_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				
				//the playlist to load
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Cancellation is checked before the result, so a playlist read before the
					// cancel arrived is discarded.
					if (cancelled || 
							(playlistLoader != null && playlistLoader.isCancelled()) || 
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent result = new Intent();
							result.setAction(ACTION_PLAYLIST_LOADED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting, so receivers calling getCurrentPlaylist
							// get the new playlist; the status stays FRESH from loadPlaylist.
							currentPlaylist = playlist;
							result.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(result);
						}
					} else {
						Intent result = new Intent();
						result.setAction(ACTION_PLAYLIST_NOT_LOADED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND, ERROR_LOADING or LOADING, whatever
						// loadPlaylist left.
						result.putExtra(EXTRA_STATUS, status.name());
						result.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(result);
					}
				} else {
					// Reached for a missing or empty filename, before any file access.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				
				//master playlist to expand
				Playlist primaryCollection = currentPlaylist;
				
				if (primaryCollection != null) {
					String primaryId = primaryCollection.id;
					// The extras are resource ids of string arrays, read later by getStringArray;
					// a missing extra yields 0.
					int localFiles = intent.getIntExtra(EXTRA_RESOURCE_FILES, 0);
					int localTitles = intent.getIntExtra(EXTRA_RESOURCE_TITLES, 0);
					int localDescriptions = intent.getIntExtra(EXTRA_RESOURCE_DESCRIPTIONS, 0);
					int localTracktypes = intent.getIntExtra(EXTRA_RESOURCE_TRACKTYPES, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean expandOnly = true;
					// Saving needs the extra set to true, since its default is false; an empty
					// filename blocks it, while a null filename passes and savePlaylist then
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = ! "".equals(filename) 
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, !expandOnly);
				
					// Snapshot of the cancel flag taken before building, so a cancel that came
					// earlier skips the build and is reported once.
					boolean cancelReported = cancelled;
					if (cancelReported) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, primaryCollection.id);
					} else if (primaryCollection != null) {
						Resources res = getResources();
						
						if (res != null) {
							// The builder takes the master's id and title and is kept in the field
							// so onStartCommand and onDestroy can cancel it.
							playlistExpander = new Playlist.PlaylistBuilder(primaryCollection.id, primaryCollection.title);
						
							if (playlistExpander != null) {
								String[] files = res.getStringArray(localFiles);
								String[] titles = res.getStringArray(localTitles);
								String[] descriptions = res.getStringArray(localDescriptions);
								String[] tracktypes = res.getStringArray(localTracktypes);
								// The expanded playlist keeps the master's id, name, description,
								// category, subtitle and author.
								playlistExpander.description = primaryCollection.description;
								playlistExpander.category = primaryCollection.category;
								playlistExpander.subtitle = primaryCollection.subtitle;
								playlistExpander.author = primaryCollection.author;
								// The four arrays are passed side by side to addTracks, which
								// receives them in this order.
								playlist = playlistExpander
										.addTracks(files, titles, descriptions, tracktypes)
									.build();
							}
						}
					}
					
					if (cancelReported) {
						// already reported above
					} else if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, primaryId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent result = new Intent();
							result.setAction(ACTION_PLAYLIST_EXPANDED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes the new master, so a later expand
							// starts from it and not from the loaded one.
							currentPlaylist = playlist;
							result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(result);
						}
						// Runs after the broadcast, so the status moves from EXPANDED to SAVING
						// and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, primaryId);
					}
				} else {
					// No playlist was loaded or set, so there is nothing to expand and no id to
					// report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches work already running instead of waiting behind it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null) playlistExpander.cancel();
				// stopSelf ends the service, which leads to onDestroy cancelling any loader or
				// builder still active.
				stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass; onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	/** Intent extras for expanding and loading */
	public static final String EXTRA_RESOURCE_FILES = "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Long value in milliseconds; zero or less turns off the age check in loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_RESOURCE_TITLES = "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_RESOURCE_DESCRIPTIONS = "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_RESOURCE_TRACKTYPES = "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Boolean that asks expand to save the result to EXTRA_FILENAME afterwards.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
