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
 * This service manages the loading and expansion of playlists in the background. It can save
 * and load playlists to files as well.
 *
 */
public class Podcast19153_PlaylistManager extends IntentService {
	/**
	 * Kept in step with the STATUS preference by setStatus. broadcastError reports this field, so
	 * set the error status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the current playlist lasts across intents and service instances for the life of
	 * the process. Other components read and replace it through the static accessors.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these, while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistIo = null;
	private volatile Playlist.PlaylistBuilder expander = null;

	/**
	 * Only ever set to true. After a CANCEL, every later LOAD on this instance reports cancelled.
	 */
	private volatile boolean cancelled = false;  // has the user requested cancellation?

	public Podcast19153_PlaylistManager() {  // constructor
		super("Podcast19153_PlaylistManager");
	}

	// allow other app components to read the static copy of this variable
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Load a Playlist from a file. If maxAge > 0 and it's older than that (in millisecs), ignore it.
	 * Returns null if the playlist is too old or if anything goes wrong, in which case the
	 * current status is set to NOT_FOUND, STALE, or ERROR_LOADING.
	 *
	 * @param filename the filename
	 * @param maxAge   the maximum age of the file (in millisecs as returned by System.currentTimeMillis())
	 * @return the Playlist (or null if there wasn't one or something went wrong)
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlistToLoad = null;

		playlistIo = new Playlist.PlaylistLoader();
		if (playlistIo != null) {
			try {
				long now = System.currentTimeMillis();
				playlistIo.load(this, filename);  // read file from disk
				// A cancelled read returns null and leaves the status at LOADING, and a failed read
				// sets ERROR_LOADING. The caller checks the loader itself to tell cancellation apart.
				if (!playlistIo.isCancelled() && !playlistIo.hasFailed()) {
					// A negative age means the file's timestamp is in the future, and it is
					// treated as stale too. For example, maxAge 86400000 (24 h) and a file written
					// 25 h ago gives age 90000000, so the result is STALE and null. maxAge <= 0
					// accepts any age.
					long age = now - playlistIo.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {  // too old -- don't return it
						setStatus(PlaylistStatus.STALE);
					} else {
						playlistToLoad = playlistIo.getPlaylist(this);  // create the Playlist
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (!playlistIo.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException eFNF) {  // we couldn't find it
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlistToLoad;
	}

	/**
	 * Uses the same preferences file and key as setStatus, so both must change together. Gives
	 * UNKNOWN if no status was ever written. A stored name that is not a PlaylistStatus constant
	 * makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19153.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			value = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return value;
	}

	/**
	 * Manually set a new Playlist as the new current Playlist.
	 *
	 * @param playlist the new Playlist (or null to clear the current version)
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save a Playlist to a file. If anything goes wrong, it changes status to ERROR_SAVING.
	 *
	 * @param filename the filename
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		// An empty filename counts as missing. The error broadcast carries the filename as given,
		// possibly null.
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistIo = new Playlist.PlaylistLoader(playlistToSave);
			if (playlistIo != null) {
				try {
					playlistIo.save(this, filename);  // write file to disk
					// SAVED is committed before the broadcast, so receivers that query the status
					// see it.
					setStatus(PlaylistStatus.SAVED);
					Intent intentdone = new Intent();
					intentdone.setAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19153.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intentdone.addCategory(Intent.CATEGORY_DEFAULT);
					intentdone.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intentdone);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Set the new status both in a class variable (for the duration of this service) and in a
	 * SharedPreferences variable (for use by other components)
	 *
	 * @param newStatus the new status
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;  // set class variable
		// set preference variable too
		SharedPreferences prefs = getSharedPreferences("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19153.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString("STATUS", newStatus.name());
				// commit() writes synchronously, so the static is* queries see the new status as
				// soon as this returns.
				prefsEdit.commit();
			}
		}
	}

	/**
	 * Send a broadcast intent indicating that something went wrong with this job. Pass the filename
	 * with the error for load or save operations, or pass the id of the Playlist for expand
	 * operations.
	 *
	 * @param filename   the filename (for load/save operations)
	 * @param playlistId id of the playlist (for expand operations)
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intentError = new Intent();
		intentError.setAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19153.PlaylistManager.broadcast.ERROR");
		intentError.addCategory(Intent.CATEGORY_DEFAULT);
		intentError.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intentError.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intentError.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intentError);
	}

	/**
	 * Am I currently expanding a Playlist? [static so we can query it without all the binding
	 * stuff]
	 *
	 * @return T/F
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Am I currently loading or expanding a Playlist? [static so we can query it without all the
	 * binding stuff]
	 *
	 * @param ctx the calling activity/service
	 * @return T/F
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus value = readStatus(ctx);
		return (value == PlaylistStatus.LOADING || value == PlaylistStatus.EXPANDING);
	}

	/**
	 * Am I currently saving or expanding a Playlist? [static so we can query it without all the
	 * binding stuff]
	 *
	 * @param ctx the calling activity/service
	 * @return T/F
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus value = readStatus(ctx);
		return (value == PlaylistStatus.SAVING || value == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is not cancelled. An expansion is cancelled whatever the
		// status.
		if (status != PlaylistStatus.SAVING) {
			// cancel current loading job
			if (playlistIo != null && (playlistIo.isPending() || playlistIo.isRunning())) {
				playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// cancel current expansion job
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19153.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// Load the Playlist from the file unless it's older than the time specified.
				String loadFilename = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME");
				// default: 24 hours
				long maxAge = intent.getLongExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
				if (loadFilename == null || "".equals(loadFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(loadFilename, null);
				} else {
					Playlist playlist = loadPlaylist(loadFilename, maxAge);
					// Checked after the read, because a CANCEL can arrive on the main thread while
					// it runs. A cancelled load discards any playlist it read, and that playlist
					// never becomes current.
					if (cancelled || (playlistIo != null && playlistIo.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(loadFilename, null);
					} else {
						if (playlist == null) {
							// Sent for STALE, NOT_FOUND, ERROR_LOADING or a failed read. The
							// STATUS extra tells receivers which.
							Intent intentdone = new Intent();
							intentdone.setAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19153.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							intentdone.addCategory(Intent.CATEGORY_DEFAULT);
							intentdone.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.STATUS",
									status.name());
							intentdone.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME",
									loadFilename);
							sendBroadcast(intentdone);
						} else {
							if (playlist != null) {
								Intent intentdoneload = new Intent();
								intentdoneload
										.setAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19153.PlaylistManager.broadcast.PLAYLIST_LOADED");
								intentdoneload.addCategory(Intent.CATEGORY_DEFAULT);
								// new Playlist is now current Playlist
								currentPlaylist = playlist;
								intentdoneload.putExtra(
										"anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME",
										loadFilename);
								sendBroadcast(intentdoneload);
							}
						}
					}
				}
			} else if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19153.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expand the current Playlist using the string-array resources named in the intent.
				Playlist toExpand = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (toExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String toExpandId = toExpand.id;
					// now that we know the current Playlist, let's load the lookup tables and expand this
					int titlesId = intent.getIntExtra(
							"anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.TITLES_RES_ID", 0);
					int urlsId = intent.getIntExtra(
							"anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILES_RES_ID", 0);
					int daysId = intent.getIntExtra(
							"anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesId = intent.getIntExtra(
							"anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveAsFilename = intent.getStringExtra(
							"anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off, but a missing (null) one does not, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpand = "".equals(saveAsFilename) ? false :
							intent.getBooleanExtra(
									"anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.id);
						return;
					} else if (toExpand != null) {
						Resources res = getResources();
						if (res != null) {
							// Only id and title go into the constructor. The other metadata is
							// copied field by field below, so new Playlist fields must be added
							// there too.
							expander = new Playlist.PlaylistBuilder(toExpand.id, toExpand.title);
							if (expander != null) {
								String[] titles = res.getStringArray(titlesId);
								String[] urls = res.getStringArray(urlsId);
								String[] days = res.getStringArray(daysId);
								String[] types = res.getStringArray(typesId);
								expander.description = toExpand.description;
								expander.link = toExpand.link;
								expander.author = toExpand.author;
								expander.imageUrl = toExpand.imageUrl;
								Playlist expandedPlaylistBuilt = expander.addTracks(urls, titles, days, types)
										.build();
								expandedPlaylist = expandedPlaylistBuilt;
							}
						}
					}
					// Cancellation is checked before the null result, so a cancelled expansion
					// reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpandId);
					} else {
						if (expandedPlaylist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, toExpandId);
						} else {
							setStatus(PlaylistStatus.EXPANDED);
							if (expandedPlaylist != null) {
                                Intent intentdoneexpand = new Intent();
                                intentdoneexpand.setAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19153.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                intentdoneexpand.addCategory(Intent.CATEGORY_DEFAULT);
                                // new Playlist is now current Playlist
                                currentPlaylist = expandedPlaylist;
                                intentdoneexpand.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                sendBroadcast(intentdoneexpand);
								// Runs after the EXPANDED broadcast. The status then moves on to
								// SAVING, and then to SAVED or ERROR_SAVING.
								if (saveAfterExpand) {
									savePlaylist(expandedPlaylist, saveAsFilename);
								}
							}
						}
					}
				}
			} else if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19153.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again. A null current playlist or filename ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String saveAsFilename = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME");
				// save the current Playlist to disk
				savePlaylist(currentPlaylist, saveAsFilename);
			} else if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19153.PlaylistManager.action.CANCEL".equals(action)) {
				// ignore it -- this is handled by onStartCommand
			}
		}
	}

	/**
	 * CANCEL is acted on here, on the main thread, because onHandleIntent takes intents one at a
	 * time and would only reach it after the running job ends.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null
				&& "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19153.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistIo != null) {
				playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();  // stop this service
		}
		// CANCEL is still passed to super, so it is also queued and reaches onHandleIntent, which
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
