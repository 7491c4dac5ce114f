package anwar.zahid.ceramah.offline.majelis.ulama;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import anwar.zahid.ceramah.offline.majelis.ulama.Playlist.PlaylistBuilder;
import anwar.zahid.ceramah.offline.majelis.ulama.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A background intent service which is responsible for managing playlists.  This includes loading saved playlists, expanding them when needed and
 * saving them.  The PlaylistManager also needs to be able to determine status so it can inform clients if a passed intent to the PlaylistManager was
 * successfully processed.  This status is kept in a volatile field while an intent is being processed, and is also persisted in SharedPreferences so
 * it can be read from outside the service.
 */
public class Podcast19158_PlaylistManager extends IntentService {
	
	// intent actions
	private static final String ACTION_LOAD = "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19158.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19158.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19158.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19158.PlaylistManager.action.CANCEL";
	
	// intent broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19158.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19158.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19158.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19158.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19158.PlaylistManager.broadcast.ERROR";
	
	// intent extras
	public static final String EXTRA_STATUS = "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// shared preferences filename/keys
	private static final String PREFS_FILE_PLAYLIST_MANAGER = "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19158.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	// a static reference to the Playlist for the current podcast
	private static Playlist currentPlaylist = null;
	
	// volatile references to the tasks used to load/save and expand playlists
	private volatile PlaylistLoader fileTask;
	private volatile PlaylistBuilder expandTask;
	
	/**
	 * Set by onStartCommand on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled = false;
	
	// status is used to communicate between in-process clients and the playlist manager
	// this must be volatile so that all clients refer to the most recent version of status from working thread,
	// otherwise clients may use a cached copy and see a status that is stale and no longer correct
	// the status is also persisted in shared preferences (see readStatus/setStatus)
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Constructs a new PlaylistManager instance and gives the IntentService's worker thread a name for debugging purposes.
	 */
	public Podcast19158_PlaylistManager() {
		super("Podcast19158_PlaylistManager");
	}
	
	/**
	 * Returns a reference to the current playlist for the podcast, which may be null if a playlist has not been loaded or expanded.  To ensure
	 * currentPlaylist from static field doesn't point to stale data, this method should only be called if !isLoadingOrExpanding is true.
	 * @return
	 * 		a reference to the current playlist for the podcast
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so the playlist outlives any single service instance and is shared with
		// in-process callers through this getter and setCurrentPlaylist.
		return currentPlaylist;
	}
	
	/**
	 * Creates a loader task and uses it to load a playlist from the provided filename.
	 * @param filename
	 * 		the name of the file from which the playlist should be loaded
	 * @param expirationMillis
	 * 		the age in millis after which the playlist is considered stale, which determines if a loaded playlist should be returned to the caller
	 * @return
	 * 		<ul>
	 *       <li>a reference to the playlist loaded from the provided filename</li>
	 *       <li>null if the playlist could not be loaded or is stale</li>
	 *     </ul>
	 */
	private Playlist loadPlaylist(String filename, long expirationMillis) {
		// load playlist object from the file
		Playlist playlist = null;
		fileTask = new PlaylistLoader();
		if (fileTask != null) {
			try {
				// if loading the file fails, the status is updated and a null
				// playlist is returned
				long now = System.currentTimeMillis();
				// load will fail if the playlist filename has a bad path or the
				// file could not be read e.g. nonexistent, corrupted, etc
				fileTask.load(this, filename);
				// Neither status nor playlist is set on cancel; the status keeps the value it had
				// before the load and null is returned. A failure sets ERROR_LOADING.
				if (fileTask.isCancelled()) {
					// do nothing
				} else if (fileTask.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// The age is measured from the time taken before the file was read. For
					// example, saved at 1,000 and read at 5,000 gives an age of 4,000 ms.
					long ageMillis = now - fileTask.timestamp;
					// a negative age or an age above the limit makes the saved playlist stale
					if (expirationMillis > 0 && (ageMillis < 0 || ageMillis > expirationMillis)) {
						// An expirationMillis of zero or less accepts any age. Otherwise a future
						// timestamp (negative age) or an age above the limit gives STALE and a
						// null playlist.
						setStatus(PlaylistStatus.STALE);
					} else {
						// extract the playlist from the loader
						playlist = fileTask.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException must be caught before IOException because it is a
				// subclass; the reverse order does not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Fetches the shared preferences of the playlist manager and then checks if they have the status key.  If so, returns the stored enumerated 
	 * value as a <code>PlaylistStatus</code> by first fetching the string value and then converting it to its enumerated 
	 * value equivalent.  If the key doesn't exist, returns <code>PlaylistStatus.UNKNOWN</code>
	 * @param context
	 * 		the Context holding the shared preferences that should be checked for the status key of the playlist manager for this app
	 * @return
	 * 		<ul>
	 *       <li> <code>PlaylistStatus</code> value for the provided key if it is saved in the preferences</li>
	 *       <li> <code>PlaylistStatus.UNKNOWN</code> if no value is present in the preferences for the provided key</li>
	 *     </ul>
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Same file and key as setStatus, so readers in other components see what the worker
		// thread last committed.
		SharedPreferences playlistPrefs = context.getSharedPreferences(PREFS_FILE_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if ((playlistPrefs != null) && playlistPrefs.contains(PREFS_KEY_STATUS)) {
			// The default only applies to a missing key, which contains() has already ruled out.
			// valueOf throws IllegalArgumentException for a stored string that is not a
			// PlaylistStatus name.
			result = PlaylistStatus.valueOf(playlistPrefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * Sets the current playlist which the PlaylistManager uses
	 * @param playlist
	 * 		the new playlist to set as the current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Takes a playlist and filename for the location to save the playlist and saves it
	 * @param playlist
	 * 		the playlist data to save
	 * @param filename
	 * 		the name of the file the playlist should be saved to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename writes nothing and ends as
		// ERROR_SAVING with an error broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// create a task holding the playlist to save to the disk
			setStatus(PlaylistStatus.SAVING);
			fileTask = new PlaylistLoader(playlist);
			if (fileTask == null) {
				return;
			}
			try {
				// try to save the provided playlist to disk
				fileTask.save(this, filename);
				// SAVED is set only after save returns without an IOException.
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				this.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Checks the intent action and based on the action loads, expands or saves the playlist.
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// IntentService hands intents to one worker thread one at a time, so load, expand and
			// save never overlap with each other.
			if (ACTION_LOAD.equals(action)) {
				// update status to loading
				setStatus(PlaylistStatus.LOADING);
				
				// read data from intent needed to load previously saved playlist from disk
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is one day: 24 * 3600 * 1000 = 86,400,000 ms.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
				Playlist playlist = null;
				if ((filename != null) && !"".equals(filename)) {
					// try to load the playlist from the disk
					playlist = this.loadPlaylist(filename, maxAgeMillis);
					
					// handle cancellation while loading
					if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
						// intent was cancelled and loading was interrupted
						// update status to cancelled and broadcast the error
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// A cancel arriving on the main thread during the load wins over any
						// result; the loaded playlist is dropped and currentPlaylist is left
						// unchanged.
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							// if playlist was loaded, broadcast playlist was loaded
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only on a successful load and before
								// the broadcast, so receivers calling getCurrentPlaylist see the
								// new playlist.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								this.sendBroadcast(broadcast);
							}
						} else {
							// or if the playlist wasn't loaded, broadcast that the playlist wasn't loaded
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status carries the reason set by loadPlaylist, e.g. STALE,
							// NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							this.sendBroadcast(broadcast);
						}
					}
				} else {
					// something was wrong with the provided filename, so set appropriate status and broadcast the error
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// update status to expanding
				setStatus(PlaylistStatus.EXPANDING);
				// The static playlist is read once into a local, so the whole expansion works on
				// one snapshot even if currentPlaylist is reassigned meanwhile.
				final Playlist findFrom = currentPlaylist;
				String playlistId = null;
				if (findFrom != null) {
					playlistId = findFrom.id;
					
					// read data from intent that is needed to expand the playlist
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					final boolean shouldSaveAfterExpanding;
					// Only an empty string turns saving off. A null filename with the save flag
					// set reaches savePlaylist, which reports ERROR_SAVING.
					if (!"".equals(filename)) {
						final boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						shouldSaveAfterExpanding = (saveAfterExpanding) ? true : false;
					} else {
						shouldSaveAfterExpanding = false;
					}

					// get Resources object and use it to expand the playlist
					Playlist playlist = null;
					
					// A cancel received before this point skips the resource reads and the build
					// entirely.
					if (cancelled) {
						// if expanding was cancelled before it was started, broadcast that the operation was cancelled and don't attempt
						// to expand the playlist
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, findFrom.id);
					} else if (findFrom != null) {
						Resources playlistRes = this.getResources();
						if (playlistRes != null) {
							// build the expanded playlist from the string array resources
							expandTask = new PlaylistBuilder(findFrom.id, findFrom.title);
						
							if (expandTask != null) {
								String[] files = playlistRes.getStringArray(filesResId);
								String[] titles = playlistRes.getStringArray(titlesResId);
								String[] descriptions = playlistRes.getStringArray(descriptionsResId);
								String[] trackTypes = playlistRes.getStringArray(trackTypesResId);
								
								// copy playlist data from the old playlist to the new one
								expandTask.author = findFrom.author;
								expandTask.description = findFrom.description;
								expandTask.link = findFrom.link;
								expandTask.imageUrl = findFrom.imageUrl;
								// The result keeps the id and title of the old playlist and copies
								// author, description, link and image URL; only the tracks come
								// from the four string arrays.
								playlist = expandTask.addTracks(files, titles, descriptions, trackTypes).build(); // build the expanded playlist
							}
						}
					}
					
					// handle cancellation while expanding
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// cancellation before expanding has already been reported above
					} else if (expandTask != null && expandTask.isCancelled()) {
						// intent was cancelled and expanding was interrupted, so update status to cancelled and broadcast the error
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, findFrom.id);
					} else {
						if (playlist != null) {
							// if the playlist was expanded, update status to expanded and broadcast that playlist was updated
							setStatus(PlaylistStatus.EXPANDED);
							
							
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast is sent, so receivers see the
								// expanded playlist.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								this.sendBroadcast(broadcast);
							}
							
							
							// Saving runs after the EXPANDED broadcast, so the status moves from
							// EXPANDED to SAVING and then SAVED or ERROR_SAVING, and receivers get
							// both broadcasts.
							if (shouldSaveAfterExpanding) {
								// the savePlaylist method takes care of updating the status and broadcasting the result
								savePlaylist(playlist, filename);
							}
						} else {
							// expanding the playlist failed, so update status to error expanding and broadcast the error
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// there isn't a reference to a currently loaded playlist, so return with an error expanding
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// update status to saving
				setStatus(PlaylistStatus.SAVING);
				
				// get the playlist filename that should be saved
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// save the currently loaded playlist to the specified file
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Checks whether the passed <code>Intent</code> is the cancel intent.  If so, sets the cancelled flag, tells the running tasks to cancel and stops
	 * the service by calling {@link android.app.IntentService#stopSelf()}.  Then calls the
	 * {@link android.app.IntentService#onStartCommand(Intent, int, int)} method with the passed arguments.
	 * @see android.app.IntentService#onStartCommand(Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread while onHandleIntent may be busy on the
				// worker, so the cancel takes effect here instead of waiting in the queue behind
				// the running intent.
				cancelled = true;
				
				// tell running tasks to stop
				if (fileTask != null) {
					// The loader is marked cancelled by setting its state directly; the worker
					// sees this through isCancelled.
					fileTask.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				
				// stop the service
				this.stopSelf();
			}
		}
		// Every intent, including cancel, is still passed on so IntentService queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Cancels the running tasks before the service is destroyed.  A file task is not cancelled while a playlist is being saved, so the saving can
	 * finish for data consistency reasons.
	 */
	@Override
	public void onDestroy() {
		// tell tasks to stop
		if ((status != PlaylistStatus.SAVING) && (fileTask != null) && (fileTask.isPending() || fileTask.isRunning())) {
			// A file task is left running while the status is SAVING, so a save in progress is not
			// interrupted.
			fileTask.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expandTask != null) && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Sets the status of the manager to specified value and stores it in the <code>PlaylistManager</code>'s shared preferences.
	 * @param status
	 * 		the PlaylistStatus to store in the manager and its shared preferences
	 */
	private void setStatus(PlaylistStatus status) {
		// in-memory field is used when being queried while a command thread is running
		this.status = status;
		SharedPreferences playlistPrefs = this.getSharedPreferences(PREFS_FILE_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (playlistPrefs != null) {
			SharedPreferences.Editor playlistEditor = playlistPrefs.edit();
			if (playlistEditor != null) {
				// persistent status can be read from outside the service
				playlistEditor.putString(PREFS_KEY_STATUS, status.name());
				// commit writes before returning, so readStatus in another component sees the new
				// value as soon as setStatus returns.
				playlistEditor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts <code>BROADCAST_ERROR</code> with a new Intent containing the status, the filename and the playlist ID (if present) so broadcast
	 * receivers are made aware of action errors in <code>PlaylistManager</code>.
	 * @param filename
	 * 		(optional) the filename the failed action was working on, otherwise null
	 * @param playlistId
	 * 		(optional) the ID of the current playlist, otherwise null
	 */
	private void broadcastError(String filename, String playlistId) {
		// send broadcast with the status of the failed action
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read at send time, so callers set the failure status before calling this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.sendBroadcast(broadcast);
	}
	
	/**
	 * Returns whether or not the playlist manager is in an expanding state
	 * @param context
	 * 		the Context that should be used in checking
	 * @return
	 * 		<code>true</code> if the playlist manager for the provided <code>ContextWrapper</code>'s application is in an expanding state, otherwise
	 * 		<code>false</code>
	 */
	static boolean isExpanding(ContextWrapper context) {
		// These checks read the persisted value, so they work without a reference to the service;
		// a status left from an earlier run is read the same way.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns whether or not the {@link Podcast19158_PlaylistManager} has a status of <code>LOADING</code> or <code>EXPANDING</code> by checking if
	 * {@link #readStatus(ContextWrapper)} is either <code>LOADING</code> or <code>EXPANDING</code>
	 * @param context
	 * 		the Context that should be used in checking
	 * @return
	 * 		<code>true</code> if the PlaylistManager for the provided <code>ContextWrapper</code>'s application is in the process of loading or expanding
	 * 		a playlist, otherwise <code>false</code>
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Returns whether or not the <code>PlaylistManager</code> has a status of <code>SAVING</code> or <code>EXPANDING</code> by checking if
	 * {@link #readStatus(ContextWrapper)} is either <code>SAVING</code> or <code>EXPANDING</code>
	 * @param context
	 * 		the Context that should be used in checking
	 * @return
	 * 		 <ul>
	 *       <li><code>true</code> if the <code>PlaylistManager</code> for the provided <code>ContextWrapper</code>'s application is in the process of 
	 * 			saving or expanding a playlist</li>
	 *       <li><code>false</code> otherwise</li>
	 *     </ul>
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
}
