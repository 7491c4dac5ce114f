/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file, EXPAND
 * rebuilds the in-memory playlist with tracks from four string-array resources, and SAVE writes
 * the current playlist to a file. Results go out as broadcasts, and each step's status is written
 * both to a field and to SharedPreferences, so other components can poll it through the static
 * readStatus/isLoading/isExpanding/isSaving helpers. The static current playlist links the
 * actions: LOAD or setCurrentPlaylist must fill it before EXPAND, and SAVE writes whatever it
 * holds. CANCEL is handled on the main thread in onStartCommand and reaches the worker through the
 * volatile fields.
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

public class Podcast19163_PlaylistManager extends IntentService
{
	public static final String ACTION_LOAD = "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19163.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19163.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19163.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19163.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19163.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19163.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19163.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_ERROR = "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19163.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_TITLES_RES_ID = "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILES_RES_ID = "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILENAME = "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.STATUS";
	/**
	 * The status is kept under this one private preferences file and key, so helpers without a
	 * service instance can read the last status written by setStatus.
	 */
	private static final String PREFERENCES_NAME = "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19163.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * This is the default freshness window for LOAD when the intent carries no
	 * EXTRA_MAX_AGE_MILLISECS; a value of zero or less turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // 24 hours
	/**
	 * This field is static, so it is shared by every caller in the process. LOAD and EXPAND
	 * replace it only on success, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread. Once cancelled is set, it stays set for this
	 * service instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * When no status has ever been written, this returns UNKNOWN; otherwise it maps the stored
	 * name back to the enum.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if ((sp != null) && sp.contains(PREF_STATUS))
		{
			return PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * EXPANDING counts as loading here, and isSaving below also counts it, because an expand can
	 * end with a save.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	public Podcast19163_PlaylistManager()
	{
		super("Podcast19163_PlaylistManager");
	}
	
	@Override public void onCreate()
	{
		super.onCreate();
	}
	
	@Override public void onDestroy()
	{
		// abort loading of playlist, as long as we aren't saving it to file
		if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) &&
			(this.playlistLoader.isPending() || this.playlistLoader.isRunning()))
		{
			this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// abort expansion of playlist
		if ((this.playlistExpander != null) && (this.playlistExpander.isPending() || this.playlistExpander.isRunning()))
		{
			this.playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL stops the job that is
	 * running now instead of waiting behind it. The queued CANCEL then does nothing in
	 * onHandleIntent.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			this.cancelled = true;
			
			// abort loading of playlist
			if (this.playlistLoader != null)
			{
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			// abort expansion of playlist
			if (this.playlistExpander != null)
			{
				this.playlistExpander.cancel();
			}
			
			this.stopSelf();
		}
		
		// Every intent, CANCEL included, is still passed on, which puts it in the IntentService
		// work queue.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			/* LOAD A PLAYLIST FROM FILE */
			
			if (ACTION_LOAD.equals(action))
			{
				this.setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// For example, with the default of 86400000 a file stamped 10 hours ago (36000000
				// ms) counts as fresh, while one stamped 25 hours ago counts as stale.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				if ((filename == null) || "".equals(filename))
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}

				final Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillisecs);
				
				// Cancellation is checked again after loading, because the service flag or the
				// loader state may have been set while the loader was working. If either is set,
				// the loaded playlist is dropped.
				if ((!this.cancelled) &&
					((this.playlistLoader == null) || !this.playlistLoader.isCancelled()) &&
					((this.playlistExpander == null) || !this.playlistExpander.isCancelled()))
				{
					if (loadedPlaylist != null)
					{
						// broadcast result
						if (loadedPlaylist != null)
						{
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only when the load is fresh and was
							// not cancelled.
							currentPlaylist = loadedPlaylist;
							localIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(localIntent);
						}
					}
					else
					{
						// broadcast result
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// A null result covers the STALE, NOT_FOUND and ERROR_LOADING outcomes
						// from loadPlaylist. Receivers tell them apart by this status extra, not
						// by a separate error broadcast.
						localIntent.putExtra(EXTRA_STATUS, this.status.name());
						localIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(localIntent);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
				}
			}
			
			/* EXPAND A PLAYLIST FROM STRING ARRAY RESOURCES */
			
			else if (ACTION_EXPAND.equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);
								
				// The playlist is taken as a snapshot once, so a concurrent setCurrentPlaylist
				// does not change which playlist is expanded.
				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				Playlist expandedPlaylist = null;
				Resources resources = null;
				Intent localIntent;
				
				if (playlist != null)
				{
					playlistId = playlist.id;
					
					// Each resource id defaults to 0 when its extra is missing, so the caller must
					// supply all four array ids for getStringArray to find them.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, because "".equals(null) is false. With the
					// flag set, the save then fails inside savePlaylist and reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) &&
					                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (this.cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
					}
					else if (playlist != null)
					{
						if ((resources = this.getResources()) != null)
						{
							// The builder is stored in the field before tracks are added, so
							// CANCEL and onDestroy can call cancel() on it while addTracks runs.
							this.playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							
							if (this.playlistExpander != null)
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								final Playlist.PlaylistBuilder expander = this.playlistExpander;
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.link = playlist.link;
								// The new playlist copies the source playlist's id, title,
								// description, image, author and link. Only the tracks come from
								// the resource arrays.
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					if (this.status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// already reported when the cancel was seen
					}
					else if ((this.playlistExpander != null) && this.playlistExpander.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						this.setStatus(PlaylistStatus.EXPANDED);
						
						if (expandedPlaylist != null)
						{
							localIntent = new Intent();
							localIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one before any save, so a
							// failed save still leaves the expanded version in memory.
							currentPlaylist = expandedPlaylist;
							localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(localIntent);
						}

						// save the playlist to file
						if (saveAfterExpanding)
						{
							this.savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			
			/* SAVE THE CURRENT PLAYLIST TO FILE */
			
			else if (ACTION_SAVE.equals(action))
			{
				this.setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Whether the current playlist is null or the filename is empty is checked inside
				// savePlaylist, which broadcasts ERROR_SAVING in that case.
				this.savePlaylist(currentPlaylist, filename);
			}
			
			/* CANCEL LOADING / EXPANDING PLAYLIST */
			
			else if (ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Returns null when cancelled, failed, stale or missing. On cancel the status stays LOADING,
	 * on failure it is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		// The new loader is stored in the field so that a cancel can set its state while load() is
		// still working.
		this.playlistLoader = new Playlist.PlaylistLoader();
		
		if (this.playlistLoader != null)
		{
			try
			{				
				// The time is taken before reading the file, so the time spent loading is not
				// counted in the playlist's age.
				final long timeNowMillisecs = System.currentTimeMillis();
							
				this.playlistLoader.load(this, filename);
				
				if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed())
				{
					// no playlist loaded
					if (this.playlistLoader.hasFailed())
					{
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				
				// check age of playlist
				final long playlistAgeMillisecs = timeNowMillisecs - this.playlistLoader.timestamp;
				// A timestamp in the future gives a negative age and also counts as stale. For
				// example, if now is 1000 and the timestamp is 1500, the age is -500, so the
				// status is STALE and the method returns null.
				if ((maxAgeMillisecs > 0) && ((playlistAgeMillisecs < 0) || (playlistAgeMillisecs > maxAgeMillisecs)))
				{
					// playlist is just too old
					this.setStatus(PlaylistStatus.STALE);
				}
				else
				{
					playlist = this.playlistLoader.getPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
				}
			}
			catch (FileNotFoundException eE)
			{
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException eE)
			{
				eE.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			this.setStatus(PlaylistStatus.SAVING);
			
			// The save reuses the playlistLoader field. onDestroy skips cancelling the loader
			// while the status is SAVING, so an in-progress save is not aborted.
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (this.playlistLoader == null)
			{
				return;
			}
			try
			{
				this.playlistLoader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				Intent localIntent = new Intent();
				localIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(localIntent);
				return;
			}
			catch (IOException eE)
			{
				eE.printStackTrace();
			}
		}
		
		// The method reaches this point when the playlist is null, the filename is null or empty,
		// or the save throws an IOException.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	/**
	 * The status must be set before any broadcast, because broadcastError and the NOT_LOADED
	 * broadcast read this.status for EXTRA_STATUS.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null)
			{
				spe.putString(PREF_STATUS, status.name());
				// commit() writes synchronously, so a component that calls readStatus right after
				// a broadcast sees this status, not the previous one.
				spe.commit();
			}
		}
	}
	
	/**
	 * The filename and the playlist id are optional. Each is added only when it is non-null, so
	 * receivers must check for the extra before using it.
	 */
	private void broadcastError(String filename, String uniqueId)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ACTION_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
		{
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (uniqueId != null)
		{
			localIntent.putExtra(EXTRA_PLAYLIST_ID, uniqueId);
		}
		sendBroadcast(localIntent);
	}
}
