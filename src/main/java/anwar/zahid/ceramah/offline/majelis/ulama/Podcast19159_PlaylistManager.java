/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, one request at a
 * time, and keeps the result in a static field that LOAD and EXPAND write and EXPAND and SAVE
 * read. Each step records its progress as a status name in private SharedPreferences, so other
 * components can poll it through the static readers. It also announces results with broadcasts.
 * EXPAND builds on whatever LOAD or setCurrentPlaylist last stored, and its optional save runs
 * only after expansion succeeds. CANCEL is handled on the calling thread in onStartCommand, which
 * sets flags that the worker checks between steps.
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

public class Podcast19159_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives one service instance and is shared with callers of getCurrentPlaylist
	 * and setCurrentPlaylist in the same process.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Mirror of the last status written to preferences; broadcastError and the not-loaded
	 * broadcast copy it into their status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	/**
	 * Set only by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before
	 * building.
	 */
	private volatile boolean cancelled;

	public Podcast19159_PlaylistManager() {
		super("Podcast19159_PlaylistManager");
	}	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;		
	}
	
	/**
	 * Returns a playlist only when the loader finishes neither cancelled nor failed and the age
	 * check passes, writing STALE, FRESH, NOT_FOUND or ERROR_LOADING along the way. For example,
	 * with a max age of 86400000 and a loader timestamp two days old, the age is 172800000, which
	 * exceeds the limit, so STALE is written and null is returned. A max age of zero or less skips
	 * the check.
	 */
	private Playlist loadPlaylist(String playListFileName, long maxAgeMilliseconds) {	
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
			
		if (null != loader) {
			try {
				// The clock is read before loading, so the age is measured from when the load
				// started.
				long timeStamp = System.currentTimeMillis();
				
				loader.load(this, playListFileName);

				// A cancelled load writes no status here; onHandleIntent detects the cancellation
				// afterwards.
				if (!loader.isCancelled() && !loader.hasFailed()) {								
					long age = timeStamp - loader.timestamp;
					
					// a positive maximum age rejects playlists that are too old or dated in the future
					if (maxAgeMilliseconds > 0 && ( age < 0 || age > maxAgeMilliseconds )) {
						writeStatus(PlaylistStatus.STALE);				
					}
					else {
						playlist = loader.getPlaylist(this);
						writeStatus(PlaylistStatus.FRESH);				
					}
				}
				else if (loader.hasFailed()) {
					writeStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnf) {
				writeStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException io) {
				io.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the same preferences file and key that writeStatus uses, and returns UNKNOWN if
	 * nothing has been written yet. Enum valueOf throws if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;	

        SharedPreferences preferences = contextWrapper.getSharedPreferences(
        		"anwar.zahid.ceramah.offline.majelis.ulama.Podcast19159.PlaylistManager", 
        		Context.MODE_PRIVATE);

        if (null != preferences && preferences.contains("STATUS")) {
        	status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }      
			
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;		
	}
	
	/**
	 * A null playlist or a null or empty filename writes ERROR_SAVING and broadcasts an error
	 * before anything is written to disk.
	 */
	private void savePlaylist(Playlist playlist, String playListFileName) {
		if (null == playlist || null == playListFileName || "".equals(playListFileName)) {
			writeStatus(PlaylistStatus.ERROR_SAVING);	
			broadcastError(playListFileName, null);
			return;
		}
	
		writeStatus(PlaylistStatus.SAVING);
		
		// Stored in the field so onDestroy and CANCEL can see it, though onDestroy leaves it alone
		// while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (null == loader) {
			return;
		}
		
		try {
			loader.save(this, playListFileName);
			writeStatus(PlaylistStatus.SAVED);
			
        	Intent savedIntent = new Intent();
        	savedIntent.setAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19159.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	savedIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME", playListFileName);        	
        	
        	sendBroadcast(savedIntent);   	        	

		} catch (IOException e) {
			e.printStackTrace();
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playListFileName, null);
		}
	}
	
	/**
	 * commit writes synchronously, so a readStatus call from another component sees the new value
	 * as soon as this returns.
	 */
	private void writeStatus(PlaylistStatus status) {
		
		this.status = status;
		
        SharedPreferences preferences = getSharedPreferences(
        		"anwar.zahid.ceramah.offline.majelis.ulama.Podcast19159.PlaylistManager",
        		Context.MODE_PRIVATE);
			
		if (null != preferences) {
			SharedPreferences.Editor editor = preferences.edit();
			
			if (null != editor) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}						
		}
	}	
	
	/**
	 * The status extra comes from the status field, so callers write the status first, as each
	 * call site here does.
	 */
	private void broadcastError(String filename, String playlistId) {
    	Intent playlistExpandedIntent = new Intent();
    	playlistExpandedIntent.setAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19159.PlaylistManager.broadcast.ERROR");
    	playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	playlistExpandedIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.STATUS", status.name());
    	    	    	
    	if (null != filename) {
        	playlistExpandedIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME",  filename);        	    	    		
    	}
    	
    	if (null != playlistId) {
        	playlistExpandedIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.PLAYLIST_ID", playlistId);        	    	    		        		
    	}
    	
    	sendBroadcast(playlistExpandedIntent);   		
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return ( PlaylistStatus.EXPANDING == readStatus(contextWrapper) );		
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		
		// EXPANDING counts as loading here and also as saving in isSaving.
		return ( PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status );		
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		
		return ( PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status );		
	}
	
    @Override
    public void onCreate() {
        super.onCreate();        
    }	
    
    /**
     * A loader that is still running or pending is cancelled unless a save is in progress, so an
     * active save is left to finish.
     */
    @Override
    public void onDestroy() {   	
    	if (PlaylistStatus.SAVING != status && null != loader && (loader.isRunning() || loader.isPending() )) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	
    	if (null != expander && (expander.isRunning() || expander.isPending() )){
    		expander.cancel();
    	}
    	
        super.onDestroy();    	
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19159.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is written before the filename is validated, so an empty name moves
				// straight from LOADING to ERROR_LOADING.
				writeStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME");
					final long maxAgeMilliseconds = intent.getLongExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // up to one day old
					
					if (null == filename || "".equals(filename)) {
						writeStatus(PlaylistStatus.ERROR_LOADING);	
						broadcastError(filename, null);
					}
					else {
						Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
						
						// Cancellation is checked after the load returns and wins even if a
						// playlist was obtained, producing CANCELLED_LOADING and an error
						// broadcast.
						if (cancelled 
								|| (loader != null && loader.isCancelled())
								|| (expander != null && expander.isCancelled())) {		
							writeStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
							return;
						}
						else if (null != playlist) {
							if (null != playlist) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19159.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced only on a successful,
								// non-cancelled load; FRESH was already written by loadPlaylist.
								currentPlaylist = playlist;
				        		
				        		loadedIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME", filename);        	        	        
				        	
				        		sendBroadcast(loadedIntent);   	        	
							}
						}
						else {
				        	// The status extra holds whatever loadPlaylist last wrote: STALE,
				        	// NOT_FOUND or ERROR_LOADING.
				        	Intent loadedIntent = new Intent();
				        	loadedIntent.setAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				        	loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        	loadedIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.STATUS", status.name());
				        	loadedIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME", filename);        	        	
				        	
				        	sendBroadcast(loadedIntent);   
						}	
					}
			}                	
			else if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19159.PlaylistManager.action.EXPAND".equals(action)) {
				writeStatus(PlaylistStatus.EXPANDING);
				
				boolean savePlaylist = false;				
				Playlist playlist = null;
				String filename = null;
				// The shared field is read once here, so a later setCurrentPlaylist call does not
				// change the playlist this expansion is built from.
				final Playlist oldPlaylist = currentPlaylist;

				String playlistId = null;
				
					if (null == oldPlaylist) {
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
						return;
					}
					else {
						playlistId = oldPlaylist.id;
						final Resources resources = getResources();
						// The four ids default to 0 when absent, and getStringArray throws for an
						// id that does not exist, so callers must supply all of them.
						final int filesResourceId = intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILES_RES_ID", 0);
						final int titlesResourceId = intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.TITLES_RES_ID", 0);
						final int descriptionsResourceId = intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
						final int trackTypesResourceId = intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
						
						filename = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME");
						
						// A null filename passes this test, so the save flag can still be read;
						// savePlaylist then rejects the null name with ERROR_SAVING.
						if (!"".equals(filename)) {
							savePlaylist = intent.getBooleanExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
						}
						
						if (cancelled) {
							writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, oldPlaylist.id);
							return;
						}
						else if (null != oldPlaylist && null != resources) {
							// The new playlist keeps the old id, title and metadata, and adds
							// tracks from four parallel string arrays.
							expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
							
							if (null != expander) {
								String[] urls = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);						
								
								expander.description = oldPlaylist.description;
								expander.author = oldPlaylist.author;
								expander.link = oldPlaylist.link;
								expander.imageUrl = oldPlaylist.imageUrl;
								
								playlist = expander.addTracks(urls,
										titles,
										descriptions,
										trackTypes)
										.build();					
							}
						}
					}

				// Cancellation of the builder takes precedence over a playlist that was already
				// built.
				if (null != expander && expander.isCancelled()) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				else if (null != playlist) {
						writeStatus(PlaylistStatus.EXPANDED);
						
						if (null != playlist) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19159.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expandedIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(expandedIntent);   	        	
						}
						
						// The save comes after EXPANDED and the expanded broadcast, and moves the
						// status on to SAVING and then SAVED or ERROR_SAVING.
						if (savePlaylist) {
							savePlaylist(playlist, filename);
						}
				}
				else {							
					writeStatus(PlaylistStatus.ERROR_EXPANDING);	
					broadcastError(null, playlistId);
				}
				}
			else if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19159.PlaylistManager.action.SAVE".equals(action)) {
				writeStatus(PlaylistStatus.SAVING);	
				final String filename = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME");		
				// Saves whatever the shared field holds at this moment; if it is null, the result
				// is ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);							
			}			
			else if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19159.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL can flag a task the worker is
	 * still running. The CANCEL intent is still passed to super, which queues it for
	 * onHandleIntent, where it has no effect.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((null != intent)
				&& "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19159.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;			
			
			if (null != loader) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;										
			}
			
			if (null != expander) {
				expander.cancel();
			}
			
			stopSelf();										
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
