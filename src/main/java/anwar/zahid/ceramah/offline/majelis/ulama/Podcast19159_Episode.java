package anwar.zahid.ceramah.offline.majelis.ulama;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import anwar.zahid.ceramah.offline.majelis.ulama.CacheItem.CacheStatus;

import java.util.Date;

// --- Episode activity ---

public class Podcast19159_Episode extends AndromoActivity 
{	
    // Permission control
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * When false, the download menu items and the download context items are never offered.
     */
    private static boolean canDownload = true;

    // Intent id for this activity
    int podcastId = -1;

    // Button click listener wrappers
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    
    // Callback for music streaming service
    private ServiceConnection audioConnection = new ServiceConnection()
	{
	    // On connect: keep the service reference, sync playlists in whichever direction applies,
	    // then refresh the UI and the menu.
	    @Override
	    public final void onServiceConnected(final ComponentName className, final IBinder service) 
	    {
			// We've bound to the audioService, cast the IBinder and get the audioService object
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			if (audioService != null)
			{
			    audioServiceBound = true;
			    
				// Makes sure the state of the player is correct in the UI
				updatePlaybackUi();
				
				// If we have a playlist then this activity is the source of the audioService
				// being bound.  Update the audioService's playlist.
				if (playlist != null)
				{
					// Fetch the new playlist from the audioService
					Playlist newList = audioService.getPlaylist();
					if ( (newList != null) && (newList.size() != 0) )
					{
						// For the same list, the service's instance is used, so the current index
						// and state read here match what the service is doing.
						if (playlist.isSameAs(newList))
						{
							// Lists are same, use the service's list
							playlist = newList;
						}
						else
						{
							// Only set the new list if we are not preparing or playing a file
							// from another list
							AudioService.PlaybackState playState = newList.playbackState;
		                    
		                    // Replace the service's playlist only while it is idle. A list that is
		                    // preparing, playing or paused keeps control, so opening another
		                    // episode screen never cuts into running playback.
		                    if ( (playState != AudioService.PlaybackState.Preparing) && 
		                    	 (playState != AudioService.PlaybackState.Playing) &&
		                    	 (playState != AudioService.PlaybackState.Paused) )
		                    {
		                    	audioService.setPlaylist(playlist); // Make new playlist current
		                    	// Player type 2 marks this screen as the owner. The state receiver
		                    	// ignores broadcasts that carry any other player type.
		                    	audioService.playerType = 2;
		                    }
						}
					}
					else
					{
						// The service has no list yet, so this one becomes current without further
						// checks.
						audioService.setPlaylist(playlist); // Make new playlist current
						audioService.playerType = 2;
					}
					
					// Force menu to display correct status
                    supportInvalidateOptionsMenu();
					
					if (audioService != null)
					{
						// The blink stops only when the service is paused on this same track; for
						// any other track the time keeps blinking.
						if (playlist.getCurrentIndex() == trackIndex)
						{
							if (audioService.state == AudioService.PlaybackState.Paused)
							{
		                        // If the items are the same, stop blinking
		                        AudioItem currentItem = playlist.getCurrentItem();
		                        if (currentItem != null)
		                        {
		                            if (currentItem.isSameAs(audioService.getCurrentItem()))
		                            {
		                                stopBlinking();
		                            }
		                        }
							}
						}
					}
				}
				else
				{
					// There is no playlist associated with this Activity so it
					// was brought up from the notification.  Let's see if there
					// is an active playlist.  If so retrieve it.
					Playlist newList = audioService.getPlaylist();
					// Without an own playlist the screen was opened from the notification. The
					// service's list is adopted only if it is non-empty, player type 2 is active
					// and the list was created by this class.
					if ( (newList != null) && (newList.size() > 0) )
					{
						if (audioService.getPlayerType() == 2)
						{
							// Make sure we came from the correct place
		                    String episodeClassName = Podcast19159_Episode.this.getClass().getName();
		                    
							// Either the full class name or the stored fragment must match, so a
							// list from another screen is never shown here.
							if ( (episodeClassName.equals(newList.activityClassName)) || (episodeClassName.contains(newList.classNameFragment)) )
							{							
								// Found a playlist so copy it
								playlist = newList;
								
								// Update values for newly picked up playlist
								displayTrack(playlist.getCurrentIndex());
							}
						}
					}
				}				
			}
	    }
	    
	    @Override
	    public final void onServiceDisconnected(final ComponentName arg0)
	    {
	    	// This runs only when the service goes away unexpectedly; a normal unbind in onStop
	    	// clears these fields itself.
	    	audioServiceBound = false;
	    	audioService = null;
	    }
	};
	
    /**
     * Binding to the cache service. On connect it loads the cache file, then refreshes status,
     * position and menu items for the shown track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            /* We've bound to the cacheService, cast the IBinder and get the cacheService object */
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            // Set before the null check, so onStart will not bind again and onStop will still
            // unbind even if the service reference is gone.
            cacheServiceBound = true;
            // The cache file is loaded on every connection, before any status or position is read
            // from it.
            if (cacheService != null)
            {
            	// Load cache
                cacheService.requestFile(CACHE_FILENAME);
                
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        updateCacheStatus(item.uri);

                        // Update slider/text to show last play position (only if this track is not loaded)
                        boolean loaded = false;
                        if (audioService != null)
                        {
                            Playlist pl = audioService.getPlaylist();
                            // The track counts as loaded only when the service holds the same list
                            // and the same index. In that case the service's live position wins
                            // over the stored one.
                            loaded = playlist.isSameAs(pl) && (audioService.currentIndex == trackIndex);
                        }
                        // For a track the service has not loaded, the seek bar shows the position
                        // last stored in the cache.
                        if (!loaded) restoreCachedPosition(item.uri);
                    }
                    
                    // Download item is based on the presence of the item in the cache and its current status
                    updateDownloadMenuItems();
                }                
            }
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheService = null;
        }
    };
    
    // Receiver to process updates from the audio streaming service
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles playback broadcasts from AudioService. Only updates for player type 2 and the
         * shown track change the controls; any other state change resets them.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	String action = intent.getAction();
	    	if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.STATE_CHANGED".equals(action))
	    	{
	    		int player = intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 0);
            	String state = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.STATE");
            	AudioItem item = (AudioItem)intent.getParcelableExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.CURRENT_ITEM");
            	// All five must hold before the controls follow this broadcast: player type 2, an
            	// own playlist, a current item, the list's current index equal to the shown track,
            	// and that item matching the broadcast one.
            	if ((player == 2) && 
            		(playlist != null) && 
            		(item != null) &&
            		(playlist.getCurrentIndex() == trackIndex) && 
            		(item.isSameAs(playlist.getCurrentItem())))
            	{
            		// The STATE extra must be present and name a PlaybackState constant, because
            		// Enum.valueOf throws for a null or unknown name.
            		updatePlayPauseButtons(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing);
            		
            		if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
            		{
            			updatePlaybackUi(); // Update the UI
            			
    					// Update playback status if we are currently loaded
    					startBlinking();
    					// A status stored in the cache, such as STREAMING, takes precedence.
    					// PLAYING is shown only when the cache reports NONE or is unbound.
    					showCacheStatus(resolveCacheStatus(getCurrentUri(), CacheStatus.PLAYING));
            		}
            		else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Paused)
            		{
    					stopBlinking();
    					showCacheStatus(CacheStatus.PAUSED);
            		}
            		else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Stopped)
            		{
						resetProgress(); // Update the UI
						startBlinking();
						showCacheStatus(resolveCacheStatus(getCurrentUri(), CacheStatus.STOPPED));
            		}
                    else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Preparing)
                    {
                        startBlinking();
                        
                        // Only display buffering message if we are not playing from the local cache
                        if (playlist != null)
                        {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if ( (currentItem != null) && currentItem.isRemote() )
                            {
                                // Cached files play locally, so "buffering" appears only for
                                // downloadable items that are not in the cache, or when the cache
                                // service is unbound.
                                if ( (cacheService == null) || !(cacheService.isCached(currentItem.uri)) )
                                {
                                    String msg = getString(R.string.buffering);
                                    setStatusMessage(msg);
                                }
                            }
                        }
                    }
            		
            		if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
            		{
                        // Update visibility of goto menu item (based on the current playing song)
                        updateGotoMenuItem();
            		}
            	}
            	else
            	{
            		// Ignore update because we are either playing from another playlist or the
            		// player state change was for another file
            		
            		// Make sure the UI updates on a file change
            		resetProgress();
            		// The broadcast is about another list or file, so the shown track is not
            		// playing: show the play button, zero the progress and blink the time.
            		updatePlayPauseButtons(false);
					startBlinking();
            	}
	    	}
            else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.POSITION_CHANGED".equals(action))
            {
                String uri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILE");
                // Only positions for the shown track's URI move the seek bar; other files are
                // ignored.
                if (isCurrentFile(uri))
                {
                    // The position is in the seek bar's unit. It is also stored with the cache as
                    // the item's priority, which getPriority later returns to restore the bar.
                    int position = intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_POSITION", 0);
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null)
                    {
                        seekBar.setProgress(position);
                        
                        // Update current time text
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    // Store the seek position with the cache
                    if (cacheService != null) cacheService.setPriority(uri, position);
                }
            }
            else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
	    	{
	    		// Nothing to update for now playing text changes
	    	}
	    	else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.TRACK_CHANGED".equals(action))
	    	{
				// Display data for new track
	    		int index = intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", -1);
				// The same index is skipped, so the shown track is not redrawn; -1 is passed on
				// when the extra is missing.
				if (index != trackIndex) displayTrack(index);
	    	}
            else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.ERROR".equals(action))
            {
                // Set error indicator
                if (audioService != null) showCacheStatus(CacheStatus.ERROR);
            }
        }
    }

    /**
     * Returns the cache status for uri. It falls back to defaultStatus when the cache is unbound
     * or reports NONE; for example, NONE with default STOPPED gives STOPPED.
     */
    private CacheStatus resolveCacheStatus(String uri, CacheStatus defaultStatus)
    {
        CacheStatus status = CacheStatus.NONE;
        if (cacheService != null) status = cacheService.getStatus(uri);
        if (status == CacheStatus.NONE) status = defaultStatus;
        return status;
    }
    
    // Receiver to process updates from the cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles cache broadcasts. Every branch except LOADED acts only when the URI equals the
         * shown track's URI.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILENAME");
                // LOADED counts only for this screen's cache file name, so loads of other files do
                // not touch these menus.
                if ( (fileName != null) && (fileName.equals(CACHE_FILENAME)) )
                {
                    // Set audio download menu items
                    updateDownloadMenuItems();
                }
            }
            else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String uri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
                if ( (uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri())) )
                {
                    // Reset audio menu items
                    updateDownloadMenuItems();
                }
            }
            else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADED".equals(action) || "anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String uri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
                if ( (uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri())) )
                {
                    // The view is looked up once and kept; a layout without the bar simply skips
                    // hiding it.
                    if (downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                    if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
                    
                    updateDownloadMenuItems();
                    
                    // Start playing the track if the auto play flag is set
                    if (intent.getBooleanExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", false))
                    {
                    	// The download finished with autoplay set: the entry is marked PLAYING and
                    	// the service is asked to play the shown track.
                    	Intent playIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                        showCacheStatus(CacheStatus.PLAYING);
                        
                        // Store the cache status (and the current position if known)
                        if (uri != null)
                        {
                            if (cacheService != null)
                            {
                                if (playlist != null)
                                {
                                    // -1 means no position is known, for example while the service
                                    // is unbound. Only the status is written then, and the stored
                                    // position stays.
                                    int seekPosition = -1;
                                    if (audioService != null) seekPosition = audioService.getPosition();
                                    if (seekPosition != -1) cacheService.setPriorityAndStatus(uri, seekPosition, CacheStatus.PLAYING);
                                    else cacheService.setStatus(uri, CacheStatus.PLAYING);
                                }
                            }
                        }
                        
                        playIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
                        // startAudioService also binds if not yet bound, so the UI picks up the
                        // new state on connect.
                        startAudioService(playIntent);
                    }
                    else
                    {
                        // Without autoplay the entry is left as DOWNLOADED, keeping any known
                        // position.
                        showCacheStatus(CacheStatus.DOWNLOADED);
                        
                        // Set cache status to DOWNLOADED
                        if (uri != null)
                        {
                            if (cacheService != null)
                            {
                                if (playlist != null)
                                {
                                    int seekPosition = -1;
                                    if (audioService != null) seekPosition = audioService.getPosition();
                                    if (seekPosition != -1) cacheService.setPriorityAndStatus(uri, seekPosition, CacheStatus.DOWNLOADED);
                                    else cacheService.setStatus(uri, CacheStatus.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            }
            else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DELETED".equals(action))
            {
                String uri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
                if ( (uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri())) )
                {
                	setStatusMessage(context.getString(R.string.status_deleted));
                	
                	if (handler != null)
                	{
	                    // The deletion notice stays on screen for 4500 ms, then the status line is
	                    // rebuilt from the live player and cache state.
	                    handler.postDelayed(new Runnable()
	                    {
	                        @Override
	                        public final void run()
	                        {
	                            // The service is checked when the runnable runs, not when it is
	                            // posted, because it may have been unbound in between.
	                            if (audioService != null)
	                            {
	                                if (audioService.isPlaying())
	                                {
	                                    showCacheStatus(CacheStatus.PLAYING);
	                                }
	                                else if (audioService.isPaused())
	                                {
	                                    showCacheStatus(CacheStatus.PAUSED);
	                                }
	                                else
	                                {
	                                    // When the file is neither playing nor paused, the status
	                                    // falls back to whatever the cache now reports for it.
	                                    if (cacheService != null) showCacheStatus(cacheService.getStatus(getCurrentUri()));
	                                }
	                            }
	                            else
	                            {
	                                if (cacheService != null) showCacheStatus(cacheService.getStatus(getCurrentUri()));
	                            }
	                            updateDownloadMenuItems();
	                        }
	                    }, 4500);
                	}
                	
                    // Notify user of file delete
                    Toast.makeText(Podcast19159_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
                if ( (uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri())) )
                {
                    showCacheStatus(CacheStatus.CANCELLED);
                    updateDownloadMenuItems();
                }
            }
            else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
                if ( (uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri())) )
                {
                    String errorMsg = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.ERROR_MESSAGE");
                    if ( (errorMsg != null) && (errorMsg.length() > 0) )
                    {
                        // A non-empty error message is shown inside error_message; otherwise the
                        // generic ERROR label is used.
                        setStatusMessage(context.getString(R.string.error_message, errorMsg));
                    }
                    else // Set generic error status
                    {
                        showCacheStatus(CacheStatus.ERROR);
                    }
                    
                    updateDownloadMenuItems();
                }
            }
            else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // fileName is the file that the message is for
                String fileName = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILE");
                // STATUS_CHANGE carries the file in the FILE extra, not in FROM_URI.
                if ( (fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentUri())) )
                {
                    String statusName = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.STATUS");
                    if (statusName != null)
                    {
                        // The STATUS extra must name a CacheStatus constant, because Enum.valueOf
                        // throws for an unknown name.
                        CacheStatus status = CacheStatus.valueOf(statusName);
                        showCacheStatus(status);
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }
    
    // Receiver to process updates from the FileDownloader
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * Handles download progress, cancel and error for the shown track's URI, and keeps the
         * progress bar and menu items in step.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	String action = intent.getAction();
        	if ("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.PROGRESS".equals(action))
        	{
	    		String uri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
	    		if ( (uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri())) )
	    		{
                    long currentPos = intent.getLongExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PROGRESS_BYTES", 0);
                    long totalSize = intent.getLongExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TOTAL_BYTES", 0);
                    
                    // A total of 0 or less means the length is unknown. Only the bytes received so
                    // far are shown, and the progress bar is left as it was.
                    if (totalSize > 0)
                    {
                    	// Show total bytes
                    	String message = context.getString(R.string.downloading_x_of_y_bytesize);
                        String statusMessage = TimeFormatter.formatProgress(context, currentPos, totalSize, message);
                        setStatusMessage(statusMessage);
                        
                        // Both counts go through the same scaleBytes conversion before use as
                        // ProgressBar values, which are ints, so max and progress stay on one
                        // scale.
                        int current = TimeFormatter.scaleBytes(currentPos);
                        int maximum = TimeFormatter.scaleBytes(totalSize);
                        
                        if (downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        
                        if (downloadProgress != null)
                        {
                            downloadProgress.setMax(maximum);
                            downloadProgress.setProgress(current);
                            // The bar hides once the converted current value reaches the converted
                            // maximum.
                            downloadProgress.setVisibility(current < maximum ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                    	// Length unknown (doesn't display progress or total bytes)
                    	String message = context.getString(R.string.downloading_x_bytesize);
                        String statusMessage = TimeFormatter.formatProgress(context, currentPos, message);
                        setStatusMessage(statusMessage);
                    }

                    // Set the visibility/availability of the menu items
	    			updateDownloadMenuItems();
	    		}
        	}
            else if ("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
                if ( (uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri())) )
                {
                    showCacheStatus(CacheStatus.CANCELLED);
                    
                    if (downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                    if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
                    
                	// Set the visibility/availability of the menu items
	    			updateDownloadMenuItems();
                }
            }
            else if ("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
                if ( (uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri())) )
                {
                    String errorMsg = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.ERROR_MESSAGE");
                    if ( (errorMsg != null) && (errorMsg.length() > 0) )
                    {
                        setStatusMessage(context.getString(R.string.error_message, errorMsg));
                    }
                    else // Set generic error status
                    {
                        showCacheStatus(CacheStatus.ERROR);
                    }

                    if (downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                    if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
                    
                	// Set the visibility/availability of the menu items
	    			updateDownloadMenuItems();
                }
            }
        }
    }
    
    // Seekbar support
    private SeekBar seekBar; // Seek bar object
    
    /**
     * Lookup on first use. onStop nulls seekBar, so it is found again here after a restart.
     */
    private SeekBar getSeekBar() // Return the seekbar object for this activity
    {
        if (seekBar == null)
        {
	        seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }
    
    
    // ******************************
    // ********* MAIN ***************
    // ******************************
    
	// Specific tags
	public static final boolean NEED_TOOLBAR = true;
	public final static boolean HANDLE_CUSTOM_WINDOW_COLOR = false;
	
	// Fields for storing current UI settings for the audioService
	private static final String CACHE_FILENAME = "Podcast19159_cache.dat";
	/**
	 * -1 means no track is shown. It is set by displayTrack once getItem returns an item, or from
	 * the saved "Track" value.
	 */
	private int trackIndex = -1;
    private Playlist playlist;// Current playlist (if loaded from a source that uses a playlist)
    private AudioService audioService; // Streaming audio service object
    private AudioCacheService cacheService; // Audio storage object
    private AudioServiceReceiver audioReceiver; // Receiver for messages from the Audio service
    private AudioCacheServiceReceiver cacheReceiver; // Receiver for messages from the Cache service
    private FileDownloaderReceiver downloadReceiver; // Receiver for messages from the file download service
	/**
	 * Set before bindService and cleared in onStop. While a bind is pending, onStart does not
	 * issue a second one.
	 */
	private boolean audioServiceBinding; // Waiting for connection to audioService flag
	private boolean audioServiceBound; // Connected to audioService flag
    private boolean cacheServiceBinding;
    private boolean cacheServiceBound;
    /**
     * True shows share as an always-visible action; false removes the item from the menu.
     */
    private boolean showShareOption = true;
    private ProgressBar downloadProgress;
    /**
     * onStart replaces this with the preferred default, so STREAM applies only until then.
     */
    private PlayMode playMode = PlayMode.STREAM;
    
    /**
     * Created with the activity, so delayed runnables such as the status reset after a delete run
     * on the activity's thread.
     */
    private final Handler handler = new Handler();
    
    private View buttonsView;
    private ImageButton playButton, pauseButton;
	/**
	 * Tint for the play and pause controls and the texts, until applyToolbarColor replaces it from
	 * the theme or the toolbar swatch.
	 */
	private int toolbarColor = -536870913; // Normal toolbar color
	private int swatchColor;
	/**
	 * Flipped on each blinker tick; true means the next tick shows the time.
	 */
	private boolean blinkOn;
	private TextView statusText, currentTimeText, totalTimeText;
	
	// Main menu item protectors
	private MenuItem gotoCurrentItem;
	/**
	 * Menu items are kept from onCreateOptionsMenu and stay null until the menu exists, so every
	 * user checks for null.
	 */
	private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
    /**
     * Recomputes the goto and download item visibility each time the menu is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
	    // Show the goto item only when another track of the service's playlist is current
	    if (gotoCurrentItem != null)
	    {
	        if ( (playlist != null) && (audioService != null) )
	        {
	        	boolean visible = true;
	        	// Goto shows only when the service plays this same list and its current index is
	        	// set and differs from the shown track.
	        	if (!(playlist.isSameAs(audioService.getPlaylist()))) visible = false;
	        	else
	        	{
	        		int currentIndex = playlist.getCurrentIndex();
	        		if ( (currentIndex == -1) || (currentIndex == trackIndex) ) visible = false;
	        	}
	            gotoCurrentItem.setVisible(visible);
	        }
	        else
	        {
	            gotoCurrentItem.setVisible(false);
	        }
	    }
    
        // Check to see if the current file (in playlist) is downloaded and set the menu item accordingly
        if (canDownload && (cacheService != null) && (playlist != null) )
        {
            // AudioCacheService is bound, check to see if the current track exists
            String currentUri = getCurrentUri();
            // Downloadable here means the item allows download and is not yet in the cache.
            boolean isDownloadable = false;
            
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) isDownloadable = item.isRemote() && !(cacheService.isCached(currentUri));
            
            // Download menu item
            if (downloadItem != null)
            {
            	// Download shows only when nothing is queued, downloading, downloaded or playing
            	// for the URI.
            	boolean visible = isDownloadable && canStream(currentUri);
            	downloadItem.setVisible(visible);
            }

            // Cancel download menu item
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(isDownloadable && isDownloading(currentUri));
            
            // Delete menu item
            if (deleteItem != null)
                deleteItem.setVisible(cacheService.isCached(currentUri));
        }
        else
        {
            // Downloads disabled or AudioCacheService not bound, hide all audio menu items
            if (downloadItem != null)
                downloadItem.setVisible(false);
            
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }
    
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Set the activity title
		setToolbarTitle(R.string.Podcast19159_activity_title);
		
        // Set up button listeners
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		// The play and pause buttons also open the context menu on a long press.
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
	        registerForContextMenu(playButton);
		}
		
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
	        registerForContextMenu(pauseButton);
		}
        
        if (buttonsView == null) buttonsView = (View)findViewById(R.id.buttons);
        // The button area gets the context menu too, and later a click listener that follows the
        // play state.
        if (buttonsView != null) registerForContextMenu(buttonsView);
    	
    	// Get unique podcast id
    	if (podcastId == -1) podcastId = AppUtils.getPodcastId(this, "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19159");
		
		// Restore the saved state from the bundle
		if (savedInstanceState != null)
		{
			// The track index comes from the saved "Track" value. If no playlist is set yet,
			// onStart draws this track, because it prefers a trackIndex other than -1.
			trackIndex = savedInstanceState.getInt("Track");
			if ( (playlist != null) && (trackIndex != -1)) displayTrack(trackIndex);
		}
		
		// Display current track item if we are still on the playlist it came from
		if ( (playlist != null) && (trackIndex == -1) )
		{
			// Get Intent that was used to call this activity
			Intent callerIntent = getIntent();
			
			// Get track index from the original call that started this activity
			if (callerIntent != null)
			{
				// TRACK_INDEX defaults to -1 when the caller passed none.
				int newTrack = callerIntent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast19159_PlaylistManager.getCurrentPlaylist();
				displayTrack(newTrack);
			}
		}
		
		// Load an ad into the contentAdLayout object defined in the layout XML for this activity
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// Volume buttons control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Reset control colors from the toolbar theme
		applyToolbarColor(-1);
	}   
    
    // Reset color scheme
    private void applyToolbarColor(int color)
    {
    	// Save the current toolbar color (so it can be reset when a new track is loaded/unloaded)
    	if (color == -1) 
        {
            // -1 asks for the theme's toolbar color. When the theme attribute is unset (0), the
            // previous toolbarColor stays.
            int toolbar_theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbar_theme != 0)
                toolbarColor = ThemeUtils.toColor(ThemeUtils.resolveTheme(this, toolbar_theme));
        }
        else
            toolbarColor = color;
    	
		// Set controls
		ImageView control = (ImageView)findViewById(R.id.play);
		// SRC_IN repaints the icon's shape in toolbarColor.
		if (control != null) control.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		control = (ImageView)findViewById(R.id.pause);
		if (control != null) control.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		
		// Set text views
		TextView textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(toolbarColor);
		textView = (TextView)findViewById(R.id.status_text);
		if (textView != null) textView.setTextColor(toolbarColor);
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) textView.setTextColor(toolbarColor);
		
		// Set other text elements
		textView = (TextView)findViewById(R.id.track_text);
		if (textView != null) textView.setTextColor(toolbarColor);
		textView = (TextView)findViewById(R.id.date_text);
		if (textView != null) textView.setTextColor(toolbarColor);
	}

    @Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
	
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Podcast19159_activity_title); }
	
	@Override
	protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }
	
	@Override
	protected boolean isToolbarEnabled() { return NEED_TOOLBAR; }

	@Override
	protected boolean getHandleCustomWindowColor() { return HANDLE_CUSTOM_WINDOW_COLOR; } 

	@Override
	protected boolean isDetailActivity() { return true; }

	@Override
	protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    @Override
    protected void onToolbarSwatchReady(int hexColor, int jbColor)
    {
        // -1 means no swatch: the backgrounds stay as they are, but text and controls still take
        // jbColor.
        if (hexColor != -1)
        {
        	// Set the control area for the music controls
        	swatchColor = hexColor; // Store the swatch color for later activity
            LinearLayout musicLayout = (LinearLayout)findViewById(R.id.music_controls); // Color the music audio control layout area
            if (musicLayout != null) musicLayout.setBackgroundColor(swatchColor);

            // Set the episode information area for the music screen
            LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);
            if (headerLayout != null) headerLayout.setBackgroundColor(swatchColor);
        }
        
        // Set text and control colors
        applyToolbarColor(jbColor);
	}
    
    private void setCurrentTime(String time)
    {
        if (currentTimeText == null) currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) currentTimeText.setText(time);
    }
    
    private void setTotalTime(String time)
    {
        if (totalTimeText == null) totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) totalTimeText.setText(time);
    }
    
    private void resetProgress()
    {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);

        setCurrentTime("0:00");
    }
    
    // Start the background audioService service
    private void startAudioService(Intent intent)
    {
        // The service is started before binding, so it keeps running after this screen unbinds in
        // onStop; the binding only gives the UI direct access.
        startService(intent);
        
        // Bind to the service if not already bound
        if (!audioServiceBound)
        {
        	audioServiceBinding = true;
        	bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            // Already bound means no connect callback will follow, so the controls are refreshed
            // right away.
            updatePlaybackUi();
        }
    }
    
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// Protect menu items
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		// With sharing off, the item is removed entirely rather than hidden.
		if (showShareOption)
		{
			// Set the share item
			MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem!= null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
		}
		else // Remove share item from menu
		{
			menu.removeItem(R.id.share);
		}
		
		// Trigger callback to change colors
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		// False means the item was not handled here, so the super class gets it.
		boolean result = false; // If result stays false (i.e. someone else didn't handle this click) then the parent will
		
		switch (item.getItemId())
		{
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                result = true;
                break;
                
            case R.id.download:
	            // A bound cache service downloads directly; otherwise a DOWNLOAD intent with
	            // AUTOPLAY false starts the service to do it.
	            if (cacheService != null) cacheService.downloadAudio(getCurrentUri(), false, false);
	            else
	            {
	                intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	                intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", getCurrentUri());
	                intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", false); // Don't play after download is complete
	                startService(intent);
	            }
	            result = true;
				break;
				
			case R.id.cancel_download:
	            if (cacheService != null) cacheService.cancelDownload(getCurrentUri());
	            result = true;
				break;
				
            case R.id.delete:
	            if (cacheService != null) cacheService.deleteAudio(getCurrentUri());
	            else
	            {
	                intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	                intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", getCurrentUri());
	                startService(intent);
	            }
	            result = true;
				break;
				
			case R.id.share:
	            // Send a text message with the details about what we're listening to
	            String dateString, msg = "";
	            String activityTitle = getTitle().toString();
	            if (playlist != null)
	            {
	                AudioItem item1 = playlist.getItem(trackIndex);
	            	if (item1 != null)
	            	{
		            	String speaker = item1.artist;
		            	String category = item1.album;
		            	String date = item1.date;

                        msg = item1.title;
		            	boolean hasSpeaker = ((speaker != null) && (speaker.length() > 0));
		            	boolean hasCategory = ((category != null) && (category.length() > 0));
		            	boolean hasDate = ((date != null) && (date.length() > 0));
		            	// The shared text is "title (speaker, category, date) uri", with missing
		            	// parts and their commas left out; only a category gives "title (category)
		            	// uri". Dates DateParser cannot parse are left out.
		            	if ( hasSpeaker || hasCategory || hasDate)
		            	{
		            		msg += " (";
			            	if (hasSpeaker)
			            	{
			            		msg += speaker;
			            		if (hasCategory) msg += ", " + category;
			            		if (hasDate)
			            		{
                                    Date d = DateParser.parse(date);
                                    if (d != null)
                                    {
                                        dateString = DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        msg += ", " + dateString;
                                    }
			            		}
			            	}
			            	else if (hasCategory)
			            	{
			            		msg += category;
			            		if (hasDate)
			            		{
                                    Date d = DateParser.parse(date);
                                    if (d != null)
                                    {
                                        dateString = DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        msg += ", " + dateString;
                                    }
			            		}
			            	}
			            	else if (hasDate)
			            	{
                                Date d = DateParser.parse(date);
                                if (d != null)
                                {
                                    dateString = DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    msg += dateString;
                                }
			            	}
		            		msg += ")";
		            	}
		            	// A space always separates the title part from the link.
		            	msg += " ";
	            
	                    // Append the episode link
	                    msg += item1.uri;
	            	}
	            }
	            else
	            {
	                // Without a playlist only the screen title is shared.
	                msg = activityTitle;
	            }
	            
	            intent = new Intent(Intent.ACTION_SEND);
	            intent.setType("text/plain");
	            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, msg));
	            startActivity(intent);
	            result = true;
	            break;
	        
	        case R.id.goto_current_track: // Return to the currently playing track location (in the track listing)
	            if (playlist != null)
	            {
	                int index = playlist.getCurrentIndex();
	                // -1 means the list has no current track.
	                if (index != -1)
	                {
	                    displayTrack(index);
	                    result = true;
	                }
	                else
	                {
	                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	                    result = true;
	                }
	            }
	            else
	            {
	                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	                result = true;
	            }
	            break;
			
            case R.id.rewind: // Start playback over from the beginning of track
                // Rewind acts only when the service plays this same list, and it seeks the
                // service's current track, which may differ from the shown one.
                if (isServicePlayingPlaylist())
                {
                    // Seek to 0
                	audioService.seekTo(0);
                    
                    // Get the file URI
	                if ( (cacheService != null) && (playlist != null) )
	                {
	                    // Set priority (to 0 so it starts playing from the beginning)
	                    AudioItem currentItem = playlist.getCurrentItem();
	                    // Stored as position 0, so the next play of that item starts from the
	                    // beginning.
	                    if (currentItem != null) cacheService.setPriority(currentItem.uri, 0);
	                }

	                // The seek bar is zeroed only if the shown track is the one loaded.
	                if ( (getSeekBar() != null) && isCurrentTrackLoaded() )
	                {
	                    seekBar.setProgress(0);
                        setCurrentTime("0:00");
	                }
                }
                result = true;
                break;
			
            case R.id.stop: // Stop playback
                if (isServicePlayingPlaylist())
                {
                    // Send stop intent to playlist service
                	Intent stopIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                result = true;
                break;

	    }
        if (!result) result = super.onOptionsItemSelected(item);
        return result;		
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
        // Starts true, so every id 11 to 19 counts as handled even when nothing was done, such as
        // a cancel while the cache is unbound.
        boolean result = true;
        
        switch (item.getItemId())
        {
	        // Ids 11 to 19 must match the items added in onCreateContextMenu.
	        case 11: // Download and play
	            if (cacheService != null)
	                cacheService.downloadAudio(getCurrentUri(), false, true);
	            else
	            {
	                Intent cacheIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	                cacheIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", getCurrentUri());
	                cacheIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", true);
	                startService(cacheIntent);
	            }
	            
	            getActivityTitleForAnalytics();
	            break;
	            
	        case 12: // Download
	        	if (cacheService != null)
	                cacheService.downloadAudio(getCurrentUri(), false, false);
	            else
	            {
	                Intent cacheIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	                cacheIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", getCurrentUri());
	                cacheIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", false);
	                startService(cacheIntent);
	            }
	            break;

	        case 13: // Cancel download
	            if (cacheService != null) cacheService.cancelDownload(getCurrentUri());
	            break;
	        
	        case 14: // Stream episode
	        	playItem(PlayMode.STREAM);
	            getActivityTitleForAnalytics();
	            break;
	            
	        // Uses the preferred playMode, while 14 always streams.
	        case 15: // Play
	        	playItem(playMode);
	            getActivityTitleForAnalytics();
	            break;
	            
	        // Pauses only when the shown track is the one in the service, so another track's
	        // playback is left alone.
	        case 16: // Pause
	    		// Make sure we're still on the same track
	            if (isCurrentTrackLoaded()) pausePlayback();
	            break;
	
	        case 17: // Stop playback
	            if (isServicePlayingPlaylist())
	            {
	                // Send stop intent to playlist service
	            	Intent stopIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.STOP", null, getApplicationContext(), AudioService.class);
	                startService(stopIntent);
	            }
	            break;
	            
	        case 18: // Start playback over from the beginning of track
	            if (isServicePlayingPlaylist())
	            {
	                // Seek to 0
	            	audioService.seekTo(0);
	                
                    // Get the file URI
		            if ( (cacheService != null) && (playlist != null) )
		            {
	                    // Set priority (to 0 so it starts playing from the beginning)
	                    AudioItem currentItem = playlist.getCurrentItem();
	                    if (currentItem != null) cacheService.setPriority(currentItem.uri, 0);
		            }
		            
	                if ( (getSeekBar() != null) && isCurrentTrackLoaded() )
	                {
	                    seekBar.setProgress(0);
                        setCurrentTime("0:00");
	                }
	            }
	            break;
	            
	        case 19: // Delete
	            if (cacheService != null)
	                cacheService.deleteAudio(getCurrentUri());
	            else
	            {
	                Intent cacheIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	                cacheIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", getCurrentUri());
	                startService(cacheIntent);
	            }
	            break;
	            
	        default:
	            result = super.onContextItemSelected(item);
        }
        return result;
	}
    
    // Context menu with the playback and download options for the current track
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        if (menu != null)
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            
            // Items are added only when both the cache service and a playlist are present;
            // otherwise the menu shows just its header.
            if ( (cacheService != null) && (playlist != null) )
            {
                boolean isDownloadable = false;
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) isDownloadable = item.isRemote() && !(cacheService.isCached(getCurrentUri()));
                // Downloadable, uncached items get the download, cancel, stream, pause and stop
                // choices; others get play, pause and stop.
                if (isDownloadable)
                {
                    // Show download options if enabled
                    if (canDownload && canStream(getCurrentUri()))
                    {
                    	addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                    	addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
                    }
                    
                    // Show cancel download option if downloading
                    if (isDownloading(getCurrentUri()))
                    {
                    	addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
                    }
                	
                    // Show the stream option if the file is not already in use
                    String uri = getCurrentUri();
                    
                    boolean showStream = false;
                    if (cacheService != null)
                    {
                        CacheStatus status = cacheService.getStatus(uri);
                        // Stream is offered only while the URI is in none of the states STREAMING,
                        // DOWNLOADING, DOWNLOADED, PLAYING or PAUSED.
                        showStream = (status != CacheStatus.STREAMING) && (status != CacheStatus.DOWNLOADING) &&
                        	 (status != CacheStatus.DOWNLOADED) && (status != CacheStatus.PLAYING) && (status != CacheStatus.PAUSED);
                    }
                    
                    if (showStream)
                    {
                    	addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
                    }
                    
                    // Add pause menu item (if this track is loaded and playing)
                    if ( isCurrentTrackLoaded() && audioService.isPlaying())
                    {
                    	addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                    }
                    
                    // Add stop menu item (if this track is loaded)
                    if ( isCurrentTrackLoaded() && (audioService.isPlaying() || audioService.isPaused()) )
                    {
                    	addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                else
                {
                    // Track is not downloadable so only add the play menu selection if AudioService is bound
                    if (audioService != null)
                    {
                        // Add play menu item (if this track is not loaded and playing)
                        if (!isCurrentTrackLoaded() || !audioService.isPlaying())
                        {
                            // Not currently playing, so enable play button
                        	addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                        }
                        
                        // Add pause menu item (if this track is loaded and playing)
                        if (isCurrentTrackLoaded() && audioService.isPlaying())
                        {
                        	addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                        }
                        
                        // Add stop menu item (if this track is loaded)
                        if (isCurrentTrackLoaded() && (audioService.isPlaying() || audioService.isPaused()) )
                        {
                            // Add stop menu item
                        	addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                    else
                    {
                        // Add play menu item (if this track is not loaded and playing)
                        if (!isCurrentTrackLoaded() || !audioService.isPlaying())
                        {
                        	addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                        }
                    }
                }
                
                // Add skip to beginning selection
                if (seekBar != null)
                {
                    // Rewind is offered only when the bar is past position 0.
                    if (seekBar.getProgress() > 0)
                    {
                        // Track is not at the beginning, add skip menu item
                    	addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
                    }
                }
                
                // Add delete menu item (if the current file is in the cache)
                if (cacheService.isCached(getCurrentUri()))
                {
                	addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }
        
    /**
     * Adds the item only if the menu has no item with that id yet, so each id appears once.
     */
    private static void addMenuItemIfAbsent(
    		final ContextMenu menu,
            final int id,
            final int label)
    {
        if (menu.findItem(id) == null) menu.add(0, id, 0, label);
    }
    
    // Handle any received intents for this activity
    @Override
    protected void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            // onStart reads getIntent later, so the new TRACK_INDEX is also used after a restart.
            setIntent(intent); // Set the activities' current intent
            
            // A current list from the playlist manager replaces ours; null keeps the existing one.
            Playlist newList = Podcast19159_PlaylistManager.getCurrentPlaylist();
            if (newList != null)
            {
                // A new playlist is being referenced.  Reset the current list.
                playlist = newList;
            }
            
            // -1 keeps the track already shown.
            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1)
            {
                // Display the desired track (this also sets the trackIndex member)
                displayTrack(track);
            }
        }
    }
    
    // Save/Load state
    @Override
	public void onSaveInstanceState(final Bundle savedInstanceState)
	{
	    // Super call fills in any information from View objects that have an id value.  All other data is our responsibility to save here.
		super.onSaveInstanceState(savedInstanceState);

		// Store the current track index
		savedInstanceState.putInt("Track", trackIndex);
	}
	
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
	    // Super call retrieves any information previously stored in the Views that have an id value.
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// The list is fetched only when none is set, so a list adopted from the service or a new
		// intent is kept.
		if (playlist == null)
		{
			/* Use the currently selected playlist */
			playlist = Podcast19159_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast19159_PlaylistManager.getCurrentPlaylist();
		}
				
		/* Get the track information.  Order of preference changes depending on whether we are resuming the activity or starting it for the first time */
		if (playlist != null)
		{
			// Show the last selected track if there is one
			if (trackIndex != -1) displayTrack(trackIndex);
			else
			{
                /* Get Intent that was used to call this activity */
				Intent callerIntent = getIntent();
				// The caller's TRACK_INDEX is used only when no track was shown before; a resumed
				// screen keeps its last track.
				if (callerIntent != null)
				{
					/* Get track index from the original call that started this activity */
					int newTrack = callerIntent.getIntExtra("TRACK_INDEX", -1);
					if (newTrack != -1) displayTrack(newTrack);
				}
			}
		}
        
        // Get the preferred play mode
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        
        /* Set up music streaming service callback */
		if (!audioServiceBound && !audioServiceBinding)
		{
        	// Both flags must be false, so an active or pending binding is never doubled.
        	audioServiceBinding = true;
        	
            Intent bindIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.START", null, getApplicationContext(), AudioService.class);
            // Player type 2 tags the requests as coming from this screen's player.
            bindIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
		
        /* Set up cache service connection */
        if (!cacheServiceBound && !cacheServiceBinding)
        {
            cacheServiceBinding = true;
            Intent cacheIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
		/* Set up audio service receiver */
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.STATE_CHANGED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.POSITION_CHANGED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.TRACK_CHANGED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            // Receivers are registered here and unregistered in onStop; nulling them there lets
            // the next onStart register them again.
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) registerReceiver(audioReceiver, filter);
		}

        /* Set up Downloader receiver */
        if (downloadReceiver == null)
        {
            IntentFilter filter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.PROGRESS");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.CANCELLED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) registerReceiver(downloadReceiver, filter);
        }
        
        /* Set up cache receiver */
        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.LOADED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DELETED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.CANCELLED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) registerReceiver(cacheReceiver, filter);
        }
        
        // Make sure the UI updates correctly
        updatePlaybackUi();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onStop()
	{
		// The cache is saved on every stop. When it is unbound, a SAVE_CACHE intent with the same
		// file name asks the service to save it.
		super.onStop();

        // Save the cache whenever we stop the activity.
        if (cacheService != null)
            cacheService.saveCache(CACHE_FILENAME);
        else
        {
            Intent cacheIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            cacheIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILENAME", CACHE_FILENAME);
            startService(cacheIntent);
        }
        
        // Unbind and clear both flags together, so the next onStart binds again.
        if (audioServiceBound || audioServiceBinding)
		{
        	unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
            audioService = null;
		}
        
        if (cacheServiceBound || cacheServiceBinding)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            cacheService = null;
        }
        
        if (audioReceiver != null)
        {
        	unregisterReceiver(audioReceiver);
        	audioReceiver = null;
        }
        
        if (downloadReceiver != null)
        {
            unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        
        if (cacheReceiver != null)
        {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        
    	// Clear the references to screen controls
		statusText = null;
		// Views kept in fields are dropped; the lookups find them again on next use.
		seekBar = null;
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	// ********************************************
	// ********* Playback functionality ***********
	// ********************************************
	
    private void updatePlaybackUi()
    {
    	// Make sure controls are present and the service is bound
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        // Syncs the seek bar, times, listener and buttons with the service. seekBar is found again
        // on every call because onStop clears it.
        if ( (seekBar != null) && (audioService != null) )
        {
            boolean loaded = false;
            if ( (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && (audioService.currentIndex == trackIndex) )
            {
                loaded = true;
            }
            
            // The live position is used only when the service is prepared and showing the loaded
            // track; otherwise the cached position is used.
            if (audioService.isPrepared() && loaded)
            {
                // Set duration for the file
                int duration = audioService.getDuration();
                // The max is set before the progress because ProgressBar clamps progress to the
                // current max; a position past the old max would otherwise be cut short.
                seekBar.setMax(duration);

                // Update position after duration is set
                int seekPos = audioService.getPosition();
                if (seekPos > 0)
                {
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.formatTime(seekPos));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                
                // Set total time if the duration is not 0
                duration = audioService.getDuration();
                // A duration of 0 shows "0:00" as the total.
                if (duration > 0)
                {
                    setTotalTime(TimeFormatter.formatTime(duration));
                }
                else
                {
                    setTotalTime("0:00");
                }
                
                // Update progress meter (if the audioService is playing)
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
                // Set the previous position from the cache
                AudioItem currentItem = null;
                if (playlist != null) currentItem = playlist.getItem(trackIndex);
                if ( (cacheService != null) && (currentItem != null) )
                {
                    int seekPos = cacheService.getPriority(currentItem.uri);
                    if (seekPos > 0)
                    {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.formatTime(seekPos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else
                    seekBar.setProgress(0);
            }

            // Attach the seekbar listener
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) { }
                
                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) { }
                
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Calls to setProgress from code arrive with fromUser false and are ignored
                    // here, so UI refreshes never trigger a seek in the service.
                    if (fromUser && (audioService != null) )
                    {
                        // User moved thumb so seek to the desired position
                        boolean loaded = false;
                        if ( (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && (audioService.currentIndex == trackIndex) )
                        {
                            loaded = true;
                        }
                        
                        // Only the loaded track is seeked in the service. For any other track the
                        // position is only stored in the cache and later sent as SEEK_TO when that
                        // track is played.
                        if (loaded) audioService.seekTo(progress);

                        // Update new current time
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        
                        // Store the seek position in the cache
                        if (cacheService != null) cacheService.setPriority(getCurrentUri(), progress);
                    }
                }
            });

            // Change the buttons so the pause button is in place of the play button
            updatePlayPauseButtons(audioService.isPlaying() && loaded);
        }
    }
    
    /**
     * Updates the bar once per second. It reposts itself only while the service is playing, so a
     * pause or stop ends the loop; updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if ( (seekBar != null) && (audioService != null) )
            {
                if (audioService.isPlaying() || audioService.isPaused())
                {
                    // Make sure the currently loaded playlist is the same one we are playing so we don't get another playlist's current position
                    boolean loaded = false;
                    // Same list and same index are required, so a position from another list or
                    // track never shows on this screen.
                    if ( (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && (audioService.currentIndex == trackIndex) )
                    {
                        loaded = true;
                    }
                    
                    // Only update the progress meter for the displayed track
                    if (loaded)
                    {
                    	// Track is loaded, update current position
                    	int seekPos = audioService.getPosition();
                        if (seekPos > 0)
                        {
	                        seekBar.setProgress(seekPos);
	                        setCurrentTime(TimeFormatter.formatTime(seekPos));
                        }
                        else
                        {
                        	seekBar.setProgress(0);
                        	setCurrentTime("0:00");
                        }
                    }
                    
                    // Update every second if audioService is playing
                    if (audioService.isPlaying()) seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    private void showCacheStatus(CacheStatus cacheStatus)
    {
        if (statusText == null)
        {
        	statusText = (TextView) findViewById(R.id.status_text);
        }
        
        if (statusText != null)
        {
        	// STOPPED and READY show an empty status line; every other status shows its label.
        	if ( (cacheStatus != CacheStatus.STOPPED) && (cacheStatus != CacheStatus.READY) )
        	{
        		statusText.setText(cacheStatus.getLabel(this));
        	}
        	else
        	{
        		// Stopped and ready states show no status text
        		statusText.setText("");
        	}
        }
    }
    
	private void pausePlayback()
	{
		if (audioService != null)
		{
			boolean loaded = false;
			if ( (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && (audioService.currentIndex == trackIndex) )
			{
				loaded = true;
			}
			
			// Pauses only the loaded track. The cache status is set to PAUSED before the service
			// is asked.
			if (loaded)
			{
                // Set the audio status to paused
                if (cacheService != null) cacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
                
				// Send pause intent to playlist service
				Intent pauseIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(pauseIntent);
			}
		}
	}
	
    /**
     * Order of checks: local or already active items play at once; stream-only or non-downloadable
     * items stop here; a bound cache service is then required; cached files play; STREAM mode
     * streams; otherwise the file is downloaded and played when done.
     */
    private void playItem(PlayMode mode)
    {
        Intent playIntent;
        
        // Don't attempt to play a index that isn't contained in the current playlist
    	if ( (playlist == null) || (!playlist.isValidIndex(trackIndex)) ) return;
        
        // Tell the audioService to play the specified item
        if (audioService != null)
        {
            // The service gets this list and autoplay before the PLAY intent goes out, so
            // TRACK_INDEX in the intent refers to this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }
        
        // Determine if we need to download or play the track
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) return;
        
        // Play it if it's local or it is playing already
        if (item.isLocalFile() || item.isAsset())
        {
            playIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
            
            // Set the seek position
            int seekPosition = getSeekPosition();
            // Playback resumes from the seek bar position, and the same value is stored as the
            // cache priority for the item.
            playIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_TO", seekPosition);
            if (cacheService != null) cacheService.setPriority(item.uri, seekPosition);
            
            // Set the cache status
            showCacheStatus(CacheStatus.PLAYING);
            
            // Start the audioService
            startAudioService(playIntent);
            return;
        }
        
        // Check to see if the item is downloadable
        if ( item.isLiveStream() || !item.isRemote())
        {
            // Can't download the file, so don't go any farther
            return;
        }
        
        // The cache service is needed to play or download the file
        if (cacheService == null)
        {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }
        
        // See if the file is in the cache and eventually start the downloader (or streamer) service
        if (cacheService.isCached(item.uri))
        {
            // Track is downloaded, so schedule it for playback
            playIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
            
            // Set the seek position
            int seekPosition = getSeekPosition();
            playIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_TO", seekPosition);
            cacheService.setPriority(item.uri, seekPosition);
            
            // The file is cached, but the service is still streaming that same file from the
            // network, so the status shows STREAMING rather than PLAYING.
            if ( (audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
            {
                showCacheStatus(CacheStatus.STREAMING);
            }
            else
            {
            	showCacheStatus(CacheStatus.PLAYING);
            }
            startAudioService(playIntent);
            
            // No need to download track (it is in the cache), so exit.
            return;
        }
        
        // If the file is not currently cached we need to see if the current play mode is Stream or Download and act accordingly
        if (mode == PlayMode.STREAM)
        {
            playIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
            
            // Set the seek position
            int seekPosition = getSeekPosition();
            playIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_TO", seekPosition);
            cacheService.setPriority(item.uri, seekPosition);
            
            // Set the cache status.  If the audioService is already playing the file from the cache, make sure we don't change
            // it to STREAMING
            if ( (audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache())
            {
            	showCacheStatus(CacheStatus.PLAYING);
            }
            else
            {
                showCacheStatus(CacheStatus.STREAMING);
            }
            
            startAudioService(playIntent);
            return;
        }
        
        // The download path is skipped when the URI is already queued, downloading, downloaded or
        // playing, so no second download starts.
        if (!(canStream(item.uri))) return;

        // Start downloading and play when done
        String uri = item.uri;
        if ( (uri != null) && (uri.length() > 0) )
        {
            // External storage is needed for the download. Without it a toast is shown and nothing
            // is queued.
            if (StorageUtils.isExternalStorageAvailable())
            {
                // The current seek position is stored with the cache entry before the download
                // begins.
                cacheService.setPriority(item.uri, getSeekPosition());
                // The same call the "Download and play" context item makes when the cache is
                // bound; a false result means the download could not start.
                if (!cacheService.downloadAudio(uri, false, true))
                {
                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            }
        }         
    }
    
    /**
     * True only when the cache is bound and the URI is not QUEUED, DOWNLOADING, DOWNLOADED or
     * PLAYING; an unbound cache gives false.
     */
    private boolean canStream(String uri)
    {
        boolean result = false;
        
        // Check cache to make sure there isn't a download in progress or that the file
        // has been downloaded
        if (cacheService != null)
        {
            CacheStatus status = cacheService.getStatus(uri);
            
            boolean isDownloading = (status == CacheStatus.QUEUED) || (status == CacheStatus.DOWNLOADING);
            boolean isDownloaded = (status == CacheStatus.DOWNLOADED) || (status == CacheStatus.PLAYING);
            
            result = !(isDownloading || isDownloaded);
        }
        
        return result;
	}

	private void startBlinking()
	{
		// Needs currentTimeText, which only setCurrentTime looks up; the time is forced visible
		// when blinking starts.
		if ( (blinker != null) && (currentTimeText != null) )
		{
			blinker.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	private void stopBlinking()
	{
		if (blinker != null)
		{
			blinker.stop();
		}
		if (currentTimeText != null)
		{
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
    
    /**
     * Goto shows while the service plays this list and its current index differs from the shown
     * track. The menu is invalidated only when visibility changes.
     */
    private void updateGotoMenuItem() 
    {
        if (gotoCurrentItem != null)
        {
        	boolean visible = gotoCurrentItem.isVisible();
        	boolean newVisible = false;
        	if ( (audioService != null) && (trackIndex != -1) && isServicePlayingPlaylist() )
        	{
        		if ( (playlist == null) || (playlist.getCurrentIndex() != trackIndex) ) newVisible = true;
        	}
        	
        	if (visible != newVisible)
        	{
        		gotoCurrentItem.setVisible(newVisible);
        		supportInvalidateOptionsMenu();
        	}
        }
    }
	
	private boolean isServicePlayingPlaylist()
	{
		return ( (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) );
	}
	
    /**
     * Each tick toggles the current time text; blinkOn true shows it, false hides it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
		@Override
		public final void run()
		{
            if (currentTimeText != null)
            {
                if (blinkOn) currentTimeText.setVisibility(View.VISIBLE);
                else currentTimeText.setVisibility(View.INVISIBLE);
                blinkOn = !(blinkOn);
            }
		}
	});
	
    // Display information about a new track in the playlist
    private void displayTrack(int index)
    {
    	// Shows the item at index. An index with no item leaves trackIndex and the screen
    	// unchanged.
    	if (playlist == null) return; // No playlist loaded
    	
        // Update track index
        AudioItem item = playlist.getItem(index);
        if (item == null) return;
        
        // Display values
        trackIndex = index;
        
    	// Set text
        String title = item.title;
        String description = item.description;
        
        // Convert date to relative
    	String date = item.date;
    	
    	String dateString = "";
    	if ( (date != null) && (date.length() > 0) )
    	{
    		// Parse date
            Date newDate = DateParser.parse(date);
            Date now = new Date();
    		if (newDate != null)
    		{
    			// The date is shown relative to now at minute resolution; dates that cannot be
    			// parsed are shown as given.
    			dateString = DateUtils.getRelativeTimeSpanString(newDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
    		}
    		else
    		{
    			dateString = date;
    		}
    	}
    	
    	// Set values on screen
    	TextView text = (TextView)findViewById(R.id.title_text);
    	if (text != null) text.setText(title);

    	text = (TextView)findViewById(R.id.track_text);
    	if ( (trackIndex != -1) && (playlist != null) )
    	{
	    	// One-based: index 0 of a 12-item list gives 1 and 12.
	    	String track = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
	    	if (text != null)
	    	{
		    	text.setText(track);
		    	text.setVisibility(View.VISIBLE);
	    	}
    	}
    	else
    	{
    		if (text != null) text.setVisibility(View.GONE);
    	}
    	
    	// Show/hide date text (based on whether there is a date or not)
    	text = (TextView)findViewById(R.id.date_text);
    	if ( (dateString != null) && (dateString.length() > 0) )
    	{
	    	if (text != null)
	    	{
		    	text.setText(dateString);
		    	text.setVisibility(View.VISIBLE);
	    	}
    	}
    	else
    	{
    		if (text != null) text.setVisibility(View.GONE);
    	}

    	// Reset the description field
		text = (TextView)findViewById(R.id.description_text);
		if (text != null)
		{
			if (description != null) text.setText(description);
			else text.setText(getString(R.string.no_description));
		}
    	
    	// Show artist (if it exists)
    	TextView textView = (TextView)findViewById(R.id.artist_heading);
    	View label = findViewById(R.id.artist_line); // Horizontal line separator
    	TextView artistView = (TextView)findViewById(R.id.artist_text);
    	String artist = (item.artist != null) ? item.artist : "";
    	if (artist.length() > 0)
    	{
    		if (textView != null) textView.setVisibility(View.VISIBLE);
    		if (label != null) label.setVisibility(View.VISIBLE);
    		if (artistView != null)
    		{
    			artistView.setText(artist);
    			artistView.setVisibility(View.VISIBLE);
    		}
    	}
    	else
    	{
    		if (textView != null) textView.setVisibility(View.GONE);
    		if (label != null) label.setVisibility(View.GONE);
    		if (artistView != null) artistView.setVisibility(View.GONE);
    	}
    	
    	// Request cache service status
        updateCacheStatus(item.uri);

    	// Set the total time to the duration of the track
    	if (item.duration > 0)
    	{
    		// Display track duration
    		setTotalTime(TimeFormatter.formatDuration(item.duration));
            
            // Seconds times 1000 gives the bar's range; a 95 s track gives a max of 95000.
            if (getSeekBar() != null) seekBar.setMax(item.duration * 1000);
    	}
    	
        // Pick up cached position from cache service
        restoreCachedPosition(item.uri);
    	
        // Set visibility/availability of the goto menu item
        updateGotoMenuItem();
        
        // Update the menu items
    	updateDownloadMenuItems();
        
        if (audioService != null)
        {
            updatePlayPauseButtons(audioService.isPlaying());
            
            // See if we are displaying a currently loaded item
            AudioService.PlaybackState state = audioService.getState();
            // The status line and the blink follow the service's current playback state.
            if (state == AudioService.PlaybackState.Playing) // Are we currently playing?
			{
            	updatePlaybackUi(); // Update the UI
            	
            	// Update playback status if we are currently loaded
                startBlinking();
                showCacheStatus(resolveCacheStatus(getCurrentUri(), CacheStatus.PLAYING));
			}
            else if (state == AudioService.PlaybackState.Paused) // Are we currently paused?
            {
                stopBlinking();
				showCacheStatus(CacheStatus.PAUSED);
            }
            else if (state == AudioService.PlaybackState.Stopped) // Are we stopped?
            {
            	resetProgress(); // Update the UI
				startBlinking();
				showCacheStatus(resolveCacheStatus(getCurrentUri(), CacheStatus.STOPPED));
            }
            else if (state == AudioService.PlaybackState.Preparing) // Are we preparing?
            {
                startBlinking();
                
                // Only display buffering message if we are not playing from the local cache
                if (playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if ( (currentItem != null) && currentItem.isRemote() )
                    {
                        if ( (cacheService == null) || !(cacheService.isCached(currentItem.uri)) )
                        {
                            String msg = getString(R.string.buffering);
                            setStatusMessage(msg);
                        }
                    }
                }
            }
        }
        
        // Build analytics labels
        String className = getActivityTitleForAnalytics();
        
        className = "Podcast (" + AppUtils.getAppName(Podcast19159_Episode.this, podcastId) + ")";
    }

    // Request a cache status update
    private void updateCacheStatus(String uri)
    {
        // Request current status of the audio file from the cache service
        if (cacheService != null)
        {
            CacheStatus status = cacheService.getStatus(uri);
            showCacheStatus(status);
        }
    }

    // Update the current position from the cache
    private void restoreCachedPosition(String uri)
    {
        // Pick up cached position from cache service
        if (cacheService != null)
        {
            // Set the seek bar to the last stored position
            int seekPosition = cacheService.getPriority(uri);
            // A stored position of 0 or less leaves the bar where it is.
            if (seekPosition > 0)
            {
                if (getSeekBar() != null)
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatTime(seekPosition));
                }
            }
        }
    }
	
    private void updateDownloadMenuItems()
    {
	    // The menu is invalidated only when some visibility actually changed.
	    boolean changed = false;
	    if ( (cacheService != null) && (playlist != null) )
	    {
	        String fileName = getCurrentUri();
	        boolean isDownloadable = false;
	        AudioItem item = playlist.getItem(trackIndex);
	        
	        if (item != null) isDownloadable = item.isRemote() && !(cacheService.isCached(fileName));
	    
	        // Download menu item
	        if (downloadItem != null)
	        {
	            boolean currentVisible = downloadItem.isVisible();
	            boolean newVisible = isDownloadable && canStream(fileName);
	            if (currentVisible != newVisible)
	            {
		            downloadItem.setVisible(newVisible);
		            changed = true;
	            }
	        }
	
	        // Cancel download menu item
	        if (cancelDownloadItem != null)
	        {
	            boolean currentVisible = cancelDownloadItem.isVisible();
	            // Here cancel shows only for DOWNLOADING; a QUEUED item does not count.
	            boolean newVisible = isDownloadable && ( (cacheService != null) && (cacheService.getStatus(fileName) == CacheStatus.DOWNLOADING) );
	            if (currentVisible != newVisible)
	            {
		            cancelDownloadItem.setVisible(newVisible);
		            changed = true;
	            }
	        }
	        
	        // Delete menu item
	        if (deleteItem != null)
	        {
	            boolean currentVisible = deleteItem.isVisible();
	            boolean newVisible = cacheService.isCached(fileName);
	            if (currentVisible != newVisible)
	            {
		            deleteItem.setVisible(newVisible);
		            changed = true;
	            }
	        }
	    }
	    else
	    {
	        if (downloadItem != null)
	        {
	        	if (downloadItem.isVisible())
	        	{
	        		downloadItem.setVisible(false);
	        		changed = true;
	        	}
	        }

	        if (cancelDownloadItem != null)
	        {
	        	if (cancelDownloadItem.isVisible())
	        	{
	        		cancelDownloadItem.setVisible(false);
	        		changed = true;
	        	}
	        }
	        
	        if (deleteItem != null)
	        {
	        	if (deleteItem.isVisible())
	        	{
	        		deleteItem.setVisible(false);
	        		changed = true;
	        	}
	        }
	    }
	    
	    if (changed) supportInvalidateOptionsMenu();
    }
    
    // Current seek bar position
    private int getSeekPosition()
    {
        // Returns 0 when the bar is missing.
        int seekPosition = 0;
        if (getSeekBar() != null) seekPosition = seekBar.getProgress();
        return seekPosition;
    }
    
    // See if this receiver should process the passed in fileName
    private boolean isCurrentFile(String fileName)
    {
        // A null or empty name never matches.
        return ( (fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentUri())) );
    }
    
    // True if the track shown in this UI is the one loaded in the service
    private boolean isCurrentTrackLoaded()
    {
        boolean result = false;
        if ( (audioService != null) && (playlist != null) )
        {
        	result = ( (playlist.isSameAs(audioService.getPlaylist()) && (audioService.currentIndex == trackIndex)) );
        }
        return result;
    }
    
    // Return true if the given file is queued or downloading
    private boolean isDownloading(String fileName)
    {
        boolean result = false;
        if (cacheService != null)
        {
            CacheStatus status = cacheService.getStatus(fileName);
            if ( (status == CacheStatus.QUEUED) || (status == CacheStatus.DOWNLOADING) )
            {
                result = true;
            }
        }
        return result;
    }
    
    private String getCurrentUri()
    {
        // Returns an empty string when there is no playlist, which the URI checks reject because
        // they require a non-empty value.
        AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
        return (item != null) ? item.uri : "";
    }

    private void setStatusMessage(String message)
    {
        if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) statusText.setText(message);
    }
    
    private void updatePlayPauseButtons(boolean exclusive)
    {
        // Find buttons
    	if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    	if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        
        // Add click listener overrides
        if (buttonsView == null) buttonsView = (View)findViewById(R.id.buttons);
        // exclusive true means playing: the pause button shows and a tap on the button area
        // pauses; false shows play.
        if (buttonsView != null) buttonsView.setOnClickListener( (exclusive) ? pauseClickListener : playClickListener);
        
        // Set appropriate button visible
	    if (playButton != null) playButton.setVisibility( (exclusive) ? View.GONE : View.VISIBLE);
	    if (pauseButton != null) pauseButton.setVisibility( (exclusive) ? View.VISIBLE : View.GONE);
    }

    
    // Onclick listeners
    private final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View arg0)
        {
        	playItem(playMode);
        	getActivityTitleForAnalytics();
        }
    }

    private final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View arg0)
        {
    		pausePlayback();
        }
    }
    
    @Override
    public void onBackPressed()
    {
        // finish is called before the super call.
        finish();
        super.onBackPressed();
    }
}
