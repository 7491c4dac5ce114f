/*
 * Shows one podcast episode from a shared playlist, with its title, date, speaker, description,
 * playback controls and seek bar, and lets the user play, pause, stream, download or delete that
 * episode. On start it takes the playlist from Podcast24618_PlaylistManager, loads the track at
 * trackIndex, binds an AudioService for playback and an AudioCacheService for downloads and saved
 * resume positions, and registers three broadcast receivers. Those receivers and the two
 * connection callbacks keep the status line, seek bar and menu items in step with what the
 * services report. On stop it asks the cache to save, unbinds both services and unregisters the
 * receivers, so every service reference may be null at any moment and each use checks it first.
 */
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

import anwar.zahid.ceramah.offline.majelis.ulama.AudioService.PlaybackState;
import anwar.zahid.ceramah.offline.majelis.ulama.CacheItem.CacheStatus;

import java.util.Date;

/**
 * Detail screen for a single episode. The playlist, trackIndex and the two service references are
 * the state that the menus, listeners and receivers all read.
 */
public class Podcast24618_Episode extends AndromoActivity {
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
	 * under the "material" key.
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
	/**
	 * Static switch read by the context menu and onPrepareOptionsMenu. While it is false, no
	 * download items are offered and the download, cancel and delete option items stay hidden.
	 */
	private static boolean downloadsEnabled = true;

	// Context menu item ids.
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	/**
	 * Context menu ids. They only need to differ from each other, because onContextItemSelected
	 * switches on them and hands any other id to the superclass.
	 */
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;
	
    /**
     * Set by cacheConnection and cleared on disconnect or in onStop, so every caller checks it for
     * null before use.
     */
    private AudioCacheService cacheService;
    /**
     * cacheBound is true between the connection callback and onStop. cacheBindPending is true from
     * the bindService call in onStart until onStop. Together they stop onStart from binding a
     * second time while a bind is still outstanding.
     */
    private boolean cacheBound;
    private boolean cacheBindPending;
    /**
     * The three receivers are non-null only while registered, from onStart to onStop. onStop tests
     * them for null so it never unregisters one twice.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver downloadReceiver;
    
	/**
	 * Same bound and pending pair as for the cache service, but for the playback service.
	 * startAndBind also sets audioBindPending when it binds outside onStart.
	 */
	private boolean audioBound;
	private boolean audioBindPending;
	/**
	 * Index of the episode shown in the playlist, or -1 while none is loaded. It is saved under
	 * the "Track" key and compared with audioService.currentIndex to decide whether the service's
	 * live position belongs to this screen.
	 */
	private int trackIndex = -1;
	/**
	 * Flipped on each blink tick. It decides whether the next tick shows or hides the current-time
	 * view.
	 */
	private boolean blinkOn;
	private int swatchColor;
	/**
	 * -1 until onCreate looks it up by the podcast key. loadTrack reads it when it appends the app
	 * name.
	 */
	int podcastId = -1;

	// UI references.
	private SeekBar seekBar;
    private TextView statusView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private MenuItem gotoItem;
    private MenuItem downloadItem;
    private MenuItem deleteItem;
    private MenuItem cancelDownloadItem;
    private ProgressBar downloadProgress;
    private TextView timeCurrentView;
    private TextView timeTotalView;

	/**
	 * When true, the share item is forced into the toolbar with its icon; when false it is removed
	 * from the menu.
	 */
	private boolean showShareButton = true;
    /**
     * Play mode for the play button and the Play context item. onStart replaces it with the user's
     * preference each time; the Stream context item ignores it and always streams.
     */
    private PlayMode streamMode = PlayMode.STREAM;
    /**
     * The episode list being shown. After the audio service connects it may become the very same
     * object the service holds, so index changes made by the service are then visible here.
     */
    private Playlist playlist;
	private AudioService audioService;
	/**
	 * Used only to post the delayed status refresh after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	/**
	 * Tint for the play and pause icons and the time and status text. applyToolbarColor replaces
	 * this starting value, first from onCreate.
	 */
	private int toolbarColor = -536870913;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * Each tick toggles the current-time view between visible and invisible, which makes the time
	 * blink while playback is stopped or preparing. The tick does nothing until timeCurrentView
	 * has been looked up.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkOn) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}});

	/**
	 * Adopts the playback service when the bind completes and reconciles this screen's playlist
	 * with the one the service already holds.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
        	// Takes the service from the binder's reference. Everything after this runs only if
        	// that reference still gives a service.
        	audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
        	if (audioService != null) {
        		audioBound = true;
                // The seek bar and buttons are synced first, using whatever playlist the service
                // has now; the reconciliation below may then replace either side's playlist.
                syncPlaybackUi();
                
        		// Three cases follow. If the service has no playlist or an empty one, it takes
        		// ours. If it holds an equivalent one, we adopt its object. If it holds a
        		// different one, it is replaced only when that playlist is not preparing, playing
        		// or paused.
        		if (playlist != null) {
        			// Check if the audio service already has an existing playlist.
                	Playlist audioServicePlaylist = audioService.getPlaylist();
                	// At this point, make sure we have the same object between the two.
                	if (audioServicePlaylist == null
                			|| audioServicePlaylist.size() == 0) {
                		// The audio service does not have a playlist yet. Use the playlist from this activity.
                		audioService.setPlaylist(playlist);
                		// Tags the service with player type 2. The restore branch below and the
                		// STATE_CHANGED receiver both check for this value before they treat the
                		// service's state as belonging to this screen.
                		audioService.playerType = 2;
                	} else if (playlist.isSameAs(audioServicePlaylist)) {
                		// Use the exact same object used by the audio service.
                		playlist = audioServicePlaylist;
                	} else {
	        			// A foreign playlist that is preparing, playing or paused is left
	        			// untouched, so opening this screen never interrupts other playback.
	        			if (audioServicePlaylist.playbackState == PlaybackState.Preparing
	        					|| audioServicePlaylist.playbackState == PlaybackState.Playing
	        					|| audioServicePlaylist.playbackState == PlaybackState.Paused) {
	    	        		// The audio service is busy with its own playlist; leave it alone.
	        			} else {
	        				// The audio service has a playlist, but it is not valid. Replace it with our playlist.
	                		audioService.setPlaylist(playlist);
	                		audioService.playerType = 2;
	        			}
                	}
        	        // Rebuilds the options menu, so onPrepareOptionsMenu recomputes the
        	        // go-to-current-track item against the now-known service.
        	        supportInvalidateOptionsMenu();
            		// If the service is paused on the same item this screen shows, the time stops
            		// blinking and stays visible, which marks a resumable paused track.
            		if (audioService != null
            				&& playlist.getCurrentIndex() == trackIndex 
                			&& audioService.state == PlaybackState.Paused) {
                		AudioItem playlistItem = playlist.getCurrentItem();
                		if (playlistItem != null) {
                			AudioItem audioServiceItem = audioService.getCurrentItem();
                			if (playlistItem.isSameAs(audioServiceItem)) {
                        		stopBlink();        				
                			}
                		}
                	}
        		} else {
        			// Attempt to restore.
                	Playlist audioServicePlaylist = audioService.getPlaylist();
                	// No playlist of our own yet, so the screen tries to adopt the service's
                	// playlist. This happens only when that playlist is non-empty, has player type
                	// 2 and was created by this activity class.
                	if (audioServicePlaylist != null) {
                		if (audioServicePlaylist != null
                				&& audioServicePlaylist.size() > 0
                				&& audioService.getPlayerType() == 2) {
                			String typeName = Podcast24618_Episode.this.getClass().getName();
                			// The playlist counts as ours when its stored class name matches
                			// exactly, or when this class name contains its stored fragment.
                			if (typeName.equals(audioServicePlaylist.activityClassName) || typeName.contains(audioServicePlaylist.classNameFragment)) {
                    			// Restore the playlist.
                    			playlist = audioServicePlaylist;
                    			// Shows the track the service is currently on. loadTrack also sets
                    			// trackIndex.
                    			loadTrack(playlist.getCurrentIndex());        				
                			}
                		}
                	}
        		}
        	}
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        	// Clears the service so later calls take their null-service paths until a new bind
        	// succeeds.
        	audioBound = false;
    		audioService = null;
        }
    };
    
    /**
     * Adopts the cache service, asks it to load this podcast's cache file, and then shows the
     * cached status and saved resume position of the displayed episode.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
        	cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
        	// Set before the null check, so a bind that yields no service still counts as bound
        	// and onStop will unbind it.
        	cacheBound = true;
        	if (cacheService != null) {
        		// Starts loading this podcast's cache file by name. The LOADED broadcast for the
        		// same file name later refreshes the download menu items.
        		cacheService.requestFile("Podcast24618_cache.dat"); 
        		if (playlist != null) {
        			// The saved position is applied only when the audio service is not already on
        			// this exact track, so a live playback position is never overwritten by the
        			// stored one.
        			AudioItem playlistItem = playlist.getItem(trackIndex);
        			if (playlistItem != null) {
        		        refreshCacheStatus(playlistItem.uri);
        		        
                		if (audioService != null) {
                			boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                			boolean isSameTrack = isSamePlaylist 
        							&& audioService.currentIndex == trackIndex;
                        	if (!isSameTrack) {
                        		restoreSavedProgress(playlistItem.uri);
                        	}
                		} else {
                    		restoreSavedProgress(playlistItem.uri);
                		}
        			}
        			// Runs whenever a playlist exists, even if the track lookup failed; with no
        			// item the download, cancel and delete items are simply hidden.
        			updateDownloadMenuItems();
        		}
        	}
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        	cacheBound = false;
    		cacheService = null;
        }
    };
    
	/**
	 * Polls the playback service once a second to move the seek bar and the current-time label. It
	 * reschedules itself only while the service is playing, so a pause or stop ends the loop until
	 * syncPlaybackUi posts it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean isPlaylistActive = playlist != null && playlist.isSameAs(audioService.getPlaylist());
					boolean isCurrentTrack = isPlaylistActive 
							&& audioService.currentIndex == trackIndex;
					// The bar is updated only when the service is on this playlist and this track.
					// The loop still keeps running while another track plays.
					if (isCurrentTrack) {
						int currentPosition = audioService.getPosition();
						// A position of 0 or less shows as 0:00, which covers the time before the
						// player reports any progress.
						if (currentPosition > 0) {
							// Show the current progress.
							seekBar.setProgress(currentPosition);
							setCurrentTime(TimeFormatter.formatTime(currentPosition));
						} else {
							// Playback has not started yet.
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					// A paused service gets one last update and no further polls.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

    /**
     * Looks the status view up lazily. The reference is dropped in onStop, so it is found again
     * after a restart.
     */
    private void setStatusMessage(String message) {
    	if (statusView == null) statusView = (TextView)findViewById(R.id.status_text);
		if (statusView != null) {
			statusView.setText(message);
		}
	}

	/**
	 * True only for QUEUED or DOWNLOADING. Gives false whenever the cache service is unbound,
	 * which hides the cancel items.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		boolean isQueuedOrDownloading = false;
		if (cacheService != null) {
			CacheStatus status = cacheService.getStatus(uri);
			isQueuedOrDownloading = status == CacheStatus.QUEUED
					|| status == CacheStatus.DOWNLOADING;
		}
		return isQueuedOrDownloading;
	}

	/**
	 * True for any status other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, and false while
	 * the cache is unbound. For example, NONE or STREAMING gives true, so a file that is only
	 * streaming can still be downloaded.
	 */
	private boolean canStream(String uri) {
		boolean canStream = false;
		if (cacheService != null) {
			CacheStatus status = cacheService.getStatus(uri);
			canStream = status != CacheStatus.QUEUED
					&& status != CacheStatus.DOWNLOADING
					&& status != CacheStatus.DOWNLOADED
					&& status != CacheStatus.PLAYING;
		}
		return canStream;
	}

    /**
     * Gives the seek bar's progress, or 0 when there is no bar. playCurrentTrack sends this value
     * as the start position and stores it as the resume point.
     */
    private int getSeekPosition() {
        int seekPosition = 0;
        SeekBar seekBar = getSeekBar();
        if (seekBar != null) {
            seekPosition = seekBar.getProgress();
        }
        return seekPosition;
    }

	/**
	 * Finds the seek bar lazily, because onStop clears the field.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	private void setCurrentTime(String time) {
    	if (timeCurrentView == null) timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	private void setTotalTime(String time) {
    	if (timeTotalView == null) timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}

	/**
	 * Title and type names reported to the base activity's analytics hooks.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast24618_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

    /**
     * Names of the screens that count as parents, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
		finish();
        super.onBackPressed();
    }
    
    /**
     * Adds an item only if its id is not already in the menu, so calling this twice with the same
     * id yields one entry.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleResourceId) {
        MenuItem menuItem = menu.findItem(id);
        if (menuItem == null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleResourceId);
        }
    }

    /**
     * Builds the long-press menu on the play, pause and button area. It offers download, cancel,
     * stream, pause and stop for a remote file that is not cached; play, pause and stop when the
     * file is cached or local and the player is bound; and play alone when the player is unbound.
     * Rewind and delete are added last, and nothing beyond the header is added until both the
     * cache service and a playlist exist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
        	menu.setHeaderTitle(R.string.audio_context_menu_title);
        	if (cacheService != null && playlist != null) {
	        	AudioItem playlistItem = playlist.getItem(trackIndex);
	        	if (playlistItem != null 
	        			&& playlistItem.isRemote() 
	        			&& !cacheService.isCached(getCurrentFileUrl())) {
		    		// Both download entries need downloads enabled and a status that canStream
		    		// accepts, so a file already queued, downloading, downloaded or playing offers
		    		// no second download.
		    		if (downloadsEnabled && canStream(getCurrentFileUrl())) {
			        	// Provide a download menu item if the file is not in the cache
			        	// and it is not already queued or currently being downloaded.
			        	addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
			        	addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
		    		}
	    			if (isQueuedOrDownloading(getCurrentFileUrl())) {
			        	addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
	    			}
	                // Stream is offered only while the status is none of streaming, downloading,
	                // downloaded, playing or paused. This keeps it hidden once playback of this
	                // file is underway.
	                CacheStatus status = cacheService.getStatus(getCurrentFileUrl());
	                boolean downloadedOrInProgress = status == CacheStatus.STREAMING 
	                		|| status == CacheStatus.DOWNLOADING
	                		|| status == CacheStatus.DOWNLOADED
	                		|| status == CacheStatus.PLAYING
	                		|| status == CacheStatus.PAUSED;
		        	if (!downloadedOrInProgress) {
			        	// Provide a stream menu item if the file is not in the cache
		    	        // and if it is not currently streaming, downloading, or downloaded.
		    	        // Also don't provide it if playback is already in progress.
		    	        addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);        		
		        	}
	    			// Pause needs the service to be playing this exact track. Stop also accepts
	    			// paused.
	    			if (isCurrentTrackActive()                            
    	    				&& audioService.isPlaying()) {
	    				addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
		        	}
    	    		if (isCurrentTrackActive()                            
    	    				&& (audioService.isPlaying()
    	    						|| audioService.isPaused())) {
    	    			addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
    	    		}
	        	} else if (audioService != null) {
                    // Provide a play menu item if the file is in the cache and is not currently
                    // being played.
    	    		if (!isCurrentTrackActive()                            
    	    				|| !audioService.isPlaying()) {
	    	            addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
	                }
    	    		if (isCurrentTrackActive()                            
    	    				&& audioService.isPlaying()) {
    	    			addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
		        	}
    	    		if (isCurrentTrackActive()                            
    	    				&& (audioService.isPlaying()
    	    						|| audioService.isPaused())) {
    	    			addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
    	    		}
	        	} else {
                    // Provide a play menu item if the file is in the cache and is not currently
                    // being played.
    	    		if (!isCurrentTrackActive()                            
    	    				|| !audioService.isPlaying()) {
	    	            addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
	    	        }
	        	}
	            // Rewind appears only when the bar has moved past 0. The check reads the field
	            // directly, so a bar not yet looked up gives no rewind item.
	            if (seekBar != null                       
	                    && seekBar.getProgress() > 0) {
	                addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
	            }
		    	// Delete is offered for any cached file, whether or not it is remote.
		    	if (cacheService.isCached(getCurrentFileUrl())) {
		    		// Provide a delete menu item if the file is in the cache.
		            addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
	        	}
        	}
        }
    }
    
    /**
     * Carries out the long-press menu choices. Download and delete fall back to starting the cache
     * service with an intent when it is not bound, so the request is not lost.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        switch(item.getItemId()) {
	        // The third argument of downloadAudio matches the AUTOPLAY extra of the fallback
	        // intent: false here, true for download-and-play.
	        case MENU_DOWNLOAD: {
		    	if (cacheService != null) {
		    		cacheService.downloadAudio(getCurrentFileUrl(), false, false);
		    	} else {
		    		Intent i = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		    		i.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", getCurrentFileUrl());
		    		i.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", false);
		    		startService(i);
		    	}
	        };
	        break;
	        case MENU_DOWNLOAD_AND_PLAY: {
		    	if (cacheService != null) {
		    		cacheService.downloadAudio(getCurrentFileUrl(), false, true);
		    	} else {
		    		Intent i = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		    		i.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", getCurrentFileUrl());
		    		i.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", true);
		    		startService(i);
		    	}
		    	getActivityTitleForAnalytics();
	        };
	        break;
	        // Cancel does nothing while the cache is unbound; unlike download there is no intent
	        // fallback.
	        case MENU_CANCEL_DOWNLOAD: {
	            if (cacheService != null) {
	            	cacheService.cancelDownload(getCurrentFileUrl());
	            }
	    	};
	    	break;
	        // Forces streaming whatever the default play mode preference says.
	        case MENU_STREAM: {
		    	playCurrentTrack(PlayMode.STREAM);
		    	getActivityTitleForAnalytics();
	        };
	        break;
	        case MENU_PLAY: {
		    	playCurrentTrack(streamMode);
		    	getActivityTitleForAnalytics();
	        };
	        break;
	        // Pause goes through pausePlayback, which also records PAUSED in the cache before the
	        // service is told.
	        case MENU_PAUSE: {
	        	if (isCurrentTrackActive()) { 
	        		pausePlayback();
	        	}
	    	};
	    	break;
	        // Stop is sent as a STOP intent to the audio service, and only when the service holds
	        // this screen's playlist.
	        case MENU_STOP: {
	        	if (isPlaylistActive()) { 
	        		Intent i = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(i);
	        	}
	        };
	        break;
	        // Seeks the service to 0 and stores 0 as the resume point of the playlist's current
	        // item. The bar and time reset only if this screen shows that same track.
	        case MENU_REWIND: {
	            if (isPlaylistActive()) {
	                audioService.seekTo(0);
	                if (cacheService != null && playlist != null) {
	                	AudioItem playlistItem = playlist.getCurrentItem();
	                	if (playlistItem != null) {
	                		cacheService.setPriority(playlistItem.uri, 0);
	                	}
	                }
	                if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
	                }
	            }        	
	        };
	        break;
	        case MENU_DELETE: {
	        	if (cacheService != null) {
	        		cacheService.deleteAudio(getCurrentFileUrl());
	        	} else {
	        		Intent i = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		    		i.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", getCurrentFileUrl());
	        		startService(i);
	        	}
	        };
	        break;
	        // Ids not built here, such as those added by the base class, go to the superclass, and
	        // its result becomes the return value.
	        default: {
	            handled = super.onContextItemSelected(item);
			};
			break;
        }
        return handled;
    }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
    protected boolean isToolbarEnabled() {
        return true;
	}

    /**
     * Wires the play and pause buttons and the button area to the click listeners and registers
     * them for the context menu, so a long press on any of them opens the episode menu.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast24618_activity_title);

		// Find UI references.

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
	        playButton.setOnClickListener(playClickListener);
	        registerForContextMenu(playButton);
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
	        pauseButton.setOnClickListener(pauseClickListener);
	        registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

		// Resolved once per instance; later onCreate calls keep the value already found.
		if (podcastId == -1) {
			podcastId = AppUtils.getPodcastId(this, "anwar.zahid.ceramah.offline.majelis.ulama.Podcast24618");
		}

        // Restore if possible.
        
        if (savedInstanceState != null) {
        	// Brings back the saved index. Bundle.getInt gives 0 when the key is missing, and
        	// onStart reloads whatever index ends up here once a playlist exists.
        	trackIndex = savedInstanceState.getInt("Track");
        	if (playlist != null && trackIndex != -1) {
        		// Reload the track if we have a valid playlist.
            	loadTrack(trackIndex);
        	}
        }

        // Falls back to the TRACK_INDEX extra of the launching intent, where -1 means none was
        // given.
        if (playlist != null && trackIndex == -1) {
	        // Attempt to read the track index from the intent.
	        Intent i = getIntent();
	        if (i != null) {
	        	int intentTrackIndex = i.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast24618_PlaylistManager.getCurrentPlaylist();
	        	loadTrack(intentTrackIndex);
	        }
        }

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 means no explicit colour, so the tint is taken from the theme's toolbar attribute.
		applyToolbarColor(-1);
	}

    /**
     * Keeps references to the go-to, download, cancel and delete items. They stay null until the
     * menu is first built, which is why every update method checks them.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShareButton) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				// Puts the share item in the toolbar and gives it the share icon.
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Lets the base class finish the menu with the same inflater; the final flag is passed
		// through unchanged.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }

    /**
     * A new launch intent can name another playlist and track. The playlist is replaced only when
     * the manager has one, and the track reloads only when the intent carries an index other than
     * -1.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            // Reload the playlist.
            Playlist reloadedPlaylist = Podcast24618_PlaylistManager.getCurrentPlaylist();
            if (reloadedPlaylist != null) {
            	playlist = reloadedPlaylist;
            }
            int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (intentTrackIndex != -1) {
            	loadTrack(intentTrackIndex);
            }
        }
    }
    
    /**
     * Handles the toolbar and overflow items. Rewind, download, cancel, delete and stop follow the
     * same rules as their context-menu twins.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch(item.getItemId()) {
        case R.id.rewind:
            if (isPlaylistActive()) {
                audioService.seekTo(0);
                if (cacheService != null && playlist != null) {
                	AudioItem playlistItem = playlist.getCurrentItem();
                	if (playlistItem != null) {
                		cacheService.setPriority(playlistItem.uri, 0);
                	}
                }
                if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
                }
            }        	
            break;
        case R.id.download:
	    	if (cacheService != null) {
	    		cacheService.downloadAudio(getCurrentFileUrl(), false, false);
	    	} else {
	    		Intent i = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	    		i.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", getCurrentFileUrl());
	    		i.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", false);
	    		startService(i);
	    	}
            break;	
        case R.id.cancel_download:
            if (cacheService != null) {
            	cacheService.cancelDownload(getCurrentFileUrl());
            }
            break;
        case R.id.delete:
        	if (cacheService != null) {
        		cacheService.deleteAudio(getCurrentFileUrl());
        	} else {
        		Intent i = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	    		i.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", getCurrentFileUrl());
        		startService(i);
        	}
            break;
        // Jumps the screen to the track the playlist marks as current. A toast is shown when that
        // index is -1 or there is no playlist at all.
        case R.id.goto_current_track:
            if (playlist != null) {
                int currentIndex = playlist.getCurrentIndex();
                if (currentIndex != -1) {
                    loadTrack(currentIndex);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.preferences:
            Intent i = new Intent(this, PodcastPreferences.class);
            startActivity(i);
            break;
        // Builds the share text as title, an optional parenthesised part and the file URI. For
        // example, title "T", speaker "S", no topic and a parseable date gives "T (S, <formatted
        // date>) <uri>". With no speaker the topic leads; with neither, the date stands alone. A
        // date that fails to parse is left out, but the parentheses stay.
        case R.id.share:
        	// Share text.
        	String shareText = "";
        	String activityTitle = getTitle().toString();
        	if (playlist != null) {
            	AudioItem playlistItem = playlist.getItem(trackIndex);
            	if (playlistItem != null) {
            		String title = playlistItem.title;
            		String speaker = playlistItem.artist;
            		String topic = playlistItem.album;
            		String date = playlistItem.date;
            		boolean hasSpeaker = speaker != null && speaker.length() > 0;
            		boolean hasTopic = topic != null && topic.length() > 0;
            		boolean hasDate = date != null && date.length() > 0;
            		if (hasSpeaker || hasTopic || hasDate) {
            			title = title + " (";
            			if (hasSpeaker) {
                			title += speaker;
                			if (hasTopic) {
                				title += ", " + topic;
                    		}
                    		if (hasDate) {
                    			Date d = DateParser.parse(date);
                    			if (d != null) {
                        			title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    			}
                    		}
            			} else if (hasTopic) {
                			title += topic;
                    		if (hasDate) {
                    			Date d = DateParser.parse(date);
                    			if (d != null) {
                        			title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    			}
                    		}
            			} else if (hasDate) {
                			Date d = DateParser.parse(date);
                			if (d != null) {
                    			title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                			}
                		}
            			title += ")";
            		}
            		title += " ";
               		shareText = title + playlistItem.uri;
            	}
        	} else {
        		// Without a playlist the text is just the screen title. With a playlist but no
        		// item at trackIndex, shareText stays empty.
        		shareText = activityTitle;
        	}
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            // The result is wrapped in the listening_to resource string and sent to any app that
            // accepts plain text.
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
            startActivity(shareIntent);
            break;
        case R.id.stop:
            if (isPlaylistActive()) {
        		Intent j = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(j);
            }
        	break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
	    return handled;
	}
    
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Recomputes the option items each time the menu is shown. Go-to is visible only when the
     * service plays this playlist, its current index is set, and that index differs from the track
     * shown here.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	if (gotoItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoItem.setVisible(isPlaylistActive
                        && currentIndex != -1
                        && currentIndex != trackIndex);
            } else {
                gotoItem.setVisible(false);
            }
    	}
    	// Download needs a remote, uncached file that canStream accepts. Cancel is shown while the
    	// file is queued or downloading. Delete is shown for a remote file that is cached.
    	if (downloadsEnabled && cacheService != null && playlist != null) {
        	AudioItem playlistItem = playlist.getItem(trackIndex);
            boolean isDownloadable = playlistItem != null 
            		&& playlistItem.isRemote() 
            		&& !cacheService.isCached(getCurrentFileUrl());
    		if (downloadItem != null) {
    			downloadItem.setVisible(isDownloadable && canStream(getCurrentFileUrl()));
    		}
    		if (cancelDownloadItem != null) {
    			cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(getCurrentFileUrl()));
    		}
    		if (deleteItem != null) {
    			deleteItem.setVisible(playlistItem != null && playlistItem.isRemote() && cacheService.isCached(getCurrentFileUrl()));
    		}
    	} else {
    		if (downloadItem != null) {
    			downloadItem.setVisible(false);
    		}
    		if (cancelDownloadItem != null) {
    			cancelDownloadItem.setVisible(false);
    		}
    		if (deleteItem != null) {
    			deleteItem.setVisible(false);
    		}
    	}
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
    protected void onResume() {
    	super.onResume();
    }

    /**
     * Stores the shown index under "Track" so onCreate can bring it back after re-creation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

	/**
	 * Reloads the playlist and track, reads the play mode preference, binds both services if no
	 * bind is active or pending, and registers the three receivers. onStop undoes every step, so a
	 * stop and start pair leaves one binding and one registration of each.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		if (playlist == null) {
			// Attempt to load the playlist. Otherwise we might not have a valid playlist yet if
			// this is fresh start.
			playlist = Podcast24618_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast24618_PlaylistManager.getCurrentPlaylist();
		}

        // An index already held wins over the intent's extra, so returning to this screen keeps
        // the track that was shown last.
        if (playlist != null) { 
        	if (trackIndex != -1) {
            	loadTrack(trackIndex);
        	} else {
    	        // Attempt to read the track index from the intent.
    	        Intent i = getIntent();
    	        if (i != null) {
    	        	int intentTrackIndex = i.getIntExtra("TRACK_INDEX", -1);
    	        	if (intentTrackIndex != -1) {
	    	        	loadTrack(intentTrackIndex);
    	        	}
    	        }
        	}
    	}
        
        streamMode = PodcastPreferences.getDefaultPlayMode(this);
        
        // The START intent tells the service which player type is binding. BIND_AUTO_CREATE
        // creates the service if it is not running yet.
        if (!audioBound && !audioBindPending) {
			audioBindPending = true;
			Intent audioIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.START", null, getApplicationContext(), AudioService.class);
	    	audioIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
		    bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
        
        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
		    Intent serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
		    bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
		
		// Register a receiver so we know when the playback state changes.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.STATE_CHANGED");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.POSITION_CHANGED");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.TRACK_CHANGED");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

        // Listens for download progress, completion, cancel and error broadcasts for individual
        // files.
        if (downloadReceiver == null) {
			IntentFilter filter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.PROGRESS");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.CANCELLED");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null) {
				registerReceiver(downloadReceiver, filter);
			}
        }

        // Listens for cache load, status and download lifecycle broadcasts. The handler filters
        // them down to the file shown here.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.STATUS_CHANGE");		
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DELETED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.LOADED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.CANCELLED");   
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, filter);
            }
        }

        // Services bound above usually connect later, in which case this call only looks up the
        // seek bar. The connection callbacks call it again once a service is available.
        syncPlaybackUi();
	}

	/**
	 * Asks the cache to save its state directly when bound, or by a SAVE_CACHE intent when not. It
	 * then unbinds both services, unregisters the receivers, and drops the views that are found
	 * lazily.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Ask the AudioCacheService to immediately save its contents.
		if (cacheService != null) {
			cacheService.saveCache("Podcast24618_cache.dat");
		} else {
    		Intent i = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
    		i.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILENAME", "Podcast24618_cache.dat");
    		startService(i);
		}

		// Pending binds are also unbound, because the connection was already handed to bindService
		// in onStart or startAndBind.
		if (audioBound || audioBindPending) {
			// Unbind so the service can be stopped when it is no longer needed.
			unbindService(audioConnection);
			audioBound = false;
			audioBindPending = false;
			audioService = null;
		}
		
		if (cacheBound || cacheBindPending) {
			// Unbind so the service can be stopped when it is no longer needed.
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			cacheService = null;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
        if (downloadReceiver != null) {
			unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;            
        }

		// Cleared so the next lookup happens against the current layout after a restart.
		statusView = null;
		seekBar = null;
	}

    /**
     * Shows the playlist item at the given index and makes it the current trackIndex. It then
     * pulls in cache status, total time, saved position, menu visibility and the playback state of
     * the service. Nothing changes when there is no playlist or no item at that index.
     */
    private void loadTrack(int newTrackIndex) {
    	if (playlist != null) {
	    	AudioItem item = playlist.getItem(newTrackIndex);
	    	if (item != null) {
	    		trackIndex = newTrackIndex;
		    	String titleText = item.title;
		    	String descriptionText = item.description;
		    	String dateText = "";
		    	String speakerText = item.artist != null ? item.artist : "";
		    	// A parseable date becomes a relative span from now, such as a number of minutes
		    	// or days ago. A date that does not parse is shown as raw text, and a missing date
		    	// hides the date view.
		    	if (item.date != null && item.date.length() > 0) {
		    		Date date = DateParser.parse(item.date);
		    		if (date != null) {
		    			Date now = new Date();
			    		dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
		    		} else {
		    			dateText = item.date;
		    		}
		    	}
		    	TextView titleView = findViewById(R.id.title_text);
		    	if (titleView != null) {
		    		titleView.setText(titleText);
		    	}
		    	TextView trackTextView = findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
		    		// Shown as one-based. For example, index 0 in a five-item playlist gives
		    		// x_of_y with 1 and 5.
		    		String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
		    		if (trackTextView != null) {
		    			trackTextView.setText(trackText);
		    			trackTextView.setVisibility(View.VISIBLE);
		    		}
				} else {
		    		if (trackTextView != null) {
		    			trackTextView.setVisibility(View.GONE);
		    		}
				}
		    	TextView dateTextView = findViewById(R.id.date_text);
				if (dateText != null && dateText.length() > 0) {
		    		if (dateTextView != null) {
			    		dateTextView.setText(dateText);
		    			dateTextView.setVisibility(View.VISIBLE);
		    		}
				} else {
		    		if (dateTextView != null) {
		    			dateTextView.setVisibility(View.GONE);
		    		}
				}
				TextView descriptionTextView = findViewById(R.id.description_text);
				if (descriptionTextView != null) {
			    	if (descriptionText != null) {
			    		descriptionTextView.setText(descriptionText);
			    	} else {
		    			descriptionTextView.setText(getString(R.string.no_description));
			    	}
				}
				TextView artistHeadingTextView = findViewById(R.id.artist_heading);
				View artistLineView = findViewById(R.id.artist_line);
				TextView artistTextView = findViewById(R.id.artist_text);
				// The heading, divider and speaker text are shown or hidden together, depending on
				// whether the item has an artist.
				if (speakerText.length() > 0) {
					if (artistHeadingTextView != null) {
						artistHeadingTextView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(speakerText);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingTextView != null) {
						artistHeadingTextView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
                // The cache status goes first, then the saved resume position once the bar maximum
                // is set. Both need the cache service and do nothing while it is unbound.
                refreshCacheStatus(item.uri);
		    	// The bar maximum is item.duration times 1000, so a duration of 90 gives 90000.
		    	// syncPlaybackUi later replaces it with the service's own duration once the player
		    	// is prepared on this track.
		    	if (item.duration > 0) {
			    	setTotalTime(TimeFormatter.formatDuration(item.duration));
			        if (getSeekBar() != null) {
			        	seekBar.setMax(item.duration * 1000);
			        }
		    	}
		    	restoreSavedProgress(item.uri);
		    	updateGotoMenuItem();
		    	updateDownloadMenuItems();	    	
		    	// Applies the service state to this track. Playing restarts polling and shows the
		    	// cached status, or PLAYING when the cache reports NONE. Paused stops the blink.
		    	// Stopped resets the bar. Preparing shows buffering only for a remote file that is
		    	// not cached.
		    	if (audioService != null) {
		    		updateControls(audioService.isPlaying());
			    	PlaybackState serviceState = audioService.getState();
					if (serviceState == PlaybackState.Playing) {
						syncPlaybackUi();
						startBlink();
						setStatusText(cacheStatusOr(getCurrentFileUrl(), CacheStatus.PLAYING));
					} else if (serviceState == PlaybackState.Paused) {
						stopBlink();
						setStatusText(CacheStatus.PAUSED);
					} else if (serviceState == PlaybackState.Stopped) {
						resetProgress();
						startBlink();
						setStatusText(cacheStatusOr(getCurrentFileUrl(), CacheStatus.STOPPED));
					} else if (serviceState == PlaybackState.Preparing) {
						startBlink();
						if (playlist != null) {
		    	        	AudioItem playlistItem = playlist.getItem(trackIndex);
		    	        	if (playlistItem != null) {
				                if (playlistItem.isRemote()) {
				                    if (cacheService == null || !cacheService.isCached(playlistItem.uri)) {
				                        setStatusMessage(getString(R.string.buffering));
				                    }
				                }
		    	        	}
						}
					}
		    	}
				getActivityTitleForAnalytics();
				new StringBuilder()
	            	.append("Podcast (")
	            	.append(AppUtils.getAppName(this, podcastId))
	            	.append(")");
			}
    	}
    }

    /**
     * Maps a broadcast playback state onto the buttons, blink and status line, using the same
     * rules as the state handling at the end of loadTrack.
     */
    private void applyPlaybackState(PlaybackState state) {
    	// The pause button shows only in the Playing state, and the play button shows in every
    	// other state.
    	updateControls(state == PlaybackState.Playing);
		if (state == PlaybackState.Playing) {
			syncPlaybackUi();
			startBlink();
			setStatusText(cacheStatusOr(getCurrentFileUrl(), CacheStatus.PLAYING));
		} else if (state == PlaybackState.Paused) {
			stopBlink();
			setStatusText(CacheStatus.PAUSED);
		} else if (state == PlaybackState.Stopped) {
			resetProgress();
			startBlink();
			setStatusText(cacheStatusOr(getCurrentFileUrl(), CacheStatus.STOPPED));
		} else if (state == PlaybackState.Preparing) {
			startBlink();
			if (playlist != null) {
	        	AudioItem playlistItem = playlist.getItem(trackIndex);
	        	if (playlistItem != null
	        			&& playlistItem.isRemote()
	        			&& (cacheService == null || !cacheService.isCached(playlistItem.uri))) {
	        		setStatusMessage(getString(R.string.buffering));
	        	}
			}
		}
    }

    /**
     * Gives the URI of the shown item, or an empty string when there is none.
     */
    private String getCurrentFileUrl() {
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        return item != null ? item.uri : "";
    }

    /**
     * An empty or null URL never counts as current, so broadcasts without a file name are ignored.
     */
    private boolean isCurrentFile(String fileUrl) {
        return fileUrl != null && fileUrl.length() > 0 
        		&& fileUrl.equals(getCurrentFileUrl());
    }

    /**
     * Starts the shown track. The service first gets this playlist, player type 2 and active mode.
     * Then local files, assets, cached remote files and streamed remote files get a PLAY intent
     * with the track index and the seek bar's position as SEEK_TO. An uncached remote file in
     * download mode is instead queued for download with autoplay.
     */
    private void playCurrentTrack(PlayMode mode) {
    	if (playlist != null && playlist.isValidIndex(trackIndex)) {
	    	if (audioService != null) {
		    	audioService.setPlaylist(playlist);
		    	audioService.playerType = 2;
		    	audioService.setActive(true);
	    	}	    	
	    	AudioItem item = playlist.getItem(trackIndex);
	    	if (item != null) {
	    		if (item.isLocalFile() || item.isAsset()) {
	    			// Play the file directly.
	        		Intent i = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
	    			i.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", trackIndex);
	    	    	i.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
	    	        // Whatever the bar shows becomes the start point and the saved resume point.
	    	        // For example, a bar at 30000 starts playback at 30000 and stores 30000 for
	    	        // this URI.
	    	        int seekPosition = getSeekPosition();
	    	        i.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_TO", seekPosition);
	    	        if (cacheService != null) {
	    	            cacheService.setPriority(item.uri, seekPosition);
	    	        }
	    	        setStatusText(CacheStatus.PLAYING);
	    			startAndBind(i);
	    		} else if (item.isLiveStream()) {
	    			
	            } else if (item.isRemote()) {
					if (cacheService != null) {
		            	if (cacheService.isCached(item.uri)) {
			        		Intent i = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			    			i.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", trackIndex);
			    	    	i.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
			                int seekPosition = getSeekPosition();
			                i.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_TO", seekPosition);
			                cacheService.setPriority(item.uri, seekPosition);
			                // The status says STREAMING if the service is already streaming this
			                // same file, and PLAYING otherwise.
			                if (audioService != null
			                        && isCurrentFile(audioService.getCurrentItem().uri)
			                        && audioService.isStreaming()) {
			                    setStatusText(CacheStatus.STREAMING);
			                } else {
			                    setStatusText(CacheStatus.PLAYING);
			                }
			                startAndBind(i);
		            	} else if (mode == PlayMode.STREAM) {
			                // Stream the audio. Save the resume position to the cache.
			        		Intent i = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			    			i.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", trackIndex);
			    	    	i.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
			                int seekPosition = getSeekPosition();
			                i.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_TO", seekPosition);
			                cacheService.setPriority(item.uri, seekPosition);
			                // The mirror case for streaming: if the service is already playing
			                // this file from the cache, the status shows PLAYING rather than
			                // STREAMING.
			                if (audioService != null
			                        && isCurrentFile(audioService.getCurrentItem().uri)
			                        && audioService.isPlayingFromCache()) {
			                    setStatusText(CacheStatus.PLAYING);
			                } else {
			                    setStatusText(CacheStatus.STREAMING);
			                }
			                startAndBind(i);
		            	} else {
			    			// The download-and-play path runs only for a status that canStream
			    			// accepts, a non-empty URI and available external storage; each
			    			// failure is reported with a toast.
			    			if (canStream(item.uri)) {
					            // Play and download the audio file. Save the resume position
					            // to the cache.
					            String fromUri = item.uri;
					            if (fromUri != null && fromUri.length() > 0) {
	                                // Perform download.
	                                boolean externalStorageIsAvailable = StorageUtils.isExternalStorageAvailable();
	                                if (externalStorageIsAvailable) {
	                                    int seekPosition = getSeekPosition();
	                                    cacheService.setPriority(item.uri, seekPosition);
	                                    // When downloadAudio gives false, the user is told the
	                                    // download could not start.
	                                    boolean downloading = cacheService.downloadAudio(fromUri, false, true);
	                                    if (!downloading) {
	                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
	                                    }
	                                } else {
	                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
	                                }
					            }
			    			}
		            	}
	    			} else {
						// A remote file cannot be played, streamed or downloaded while the cache
						// service is unbound.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
	    		}
	    	}
    	}
    }

    /**
     * Gives the cache's status for the file, or the fallback when the cache reports NONE or is
     * unbound. For example, an uncached file while playing gives PLAYING.
     */
    private CacheStatus cacheStatusOr(String fileUrl, CacheStatus defaultStatus) {
        CacheStatus status = cacheService != null ? cacheService.getStatus(fileUrl) : CacheStatus.NONE;
        if (status == CacheStatus.NONE) {
            status = defaultStatus;
        }
        return status;
    }
    
	/**
	 * A swatch of -1 leaves the background colours as they were. The text colour is passed on, and
	 * applyToolbarColor treats -1 there as "take the theme colour".
	 */
	@Override
	protected void onToolbarSwatchReady(int newSwatchColor, int textColor) {
		if (newSwatchColor != -1) {
			swatchColor = newSwatchColor;
			LinearLayout controlsView = findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(swatchColor);
			}
			LinearLayout p = findViewById(R.id.episode_header);
			if (p != null) { 
		        p.setBackgroundColor(swatchColor);
			}
		}
		applyToolbarColor(textColor);
	}

	/**
	 * Picks the tint, then applies it to the play and pause icons and to the time, status, track
	 * and date text.
	 */
	private void applyToolbarColor(int newToolbarColor) {
		if (newToolbarColor == -1) {
			int toolbar = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			// A zero result means the attribute was not found, and the previous toolbarColor is
			// kept.
			if (toolbar != 0) {
				// The attribute is probably a reference. Resolve it again to get to the color.
				toolbarColor = ThemeUtils.toColor(ThemeUtils.resolveTheme(this, toolbar));
			}
		} else {
			toolbarColor = newToolbarColor;
		}
        ImageView playButtonIcon = (ImageView)findViewById(R.id.play);
        if (playButtonIcon != null) {
			playButtonIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
        ImageView pauseButtonIcon = (ImageView)findViewById(R.id.pause);
        if (pauseButtonIcon != null) {
			pauseButtonIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
    	TextView timeCurrentChooser = (TextView)findViewById(R.id.time_current);
    	if (timeCurrentChooser != null) {
    		timeCurrentChooser.setTextColor(toolbarColor);
    	}
    	TextView statusTextChooser = (TextView)findViewById(R.id.status_text);
    	if (statusTextChooser != null) {
    		statusTextChooser.setTextColor(toolbarColor);
    	}
    	TextView timeTotalChooser = (TextView)findViewById(R.id.time_total);
    	if (timeTotalChooser != null) {
    		timeTotalChooser.setTextColor(toolbarColor);
    	}
    	TextView trackTextViewChooser = (TextView)findViewById(R.id.track_text);
    	if (trackTextViewChooser != null) {
    		trackTextViewChooser.setTextColor(toolbarColor);
    	}
    	TextView dateTextViewChooser = (TextView)findViewById(R.id.date_text);
    	if (dateTextViewChooser != null) {
    		dateTextViewChooser.setTextColor(toolbarColor);
    	}
	}

    @Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
    }

    /**
     * Starting the service as well as binding keeps it running after this screen unbinds in
     * onStop. When already bound, no new connection callback will come, so the UI is synced here
     * instead.
     */
    private void startAndBind(Intent playbackServiceIntent) {
		// Start the service. The service can run indefinitely.
    	startService(playbackServiceIntent); 
    	if (!audioBound) {
			audioBindPending = true;
		    bindService(playbackServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
    	} else {
	        syncPlaybackUi();
    	}
    }

    /**
     * STOPPED and READY leave the status line empty; every other status shows its label.
     */
    private void setStatusText(CacheStatus status) {
    	if (statusView == null) statusView = (TextView)findViewById(R.id.status_text);
		if (statusView != null) {
            if (status == CacheStatus.STOPPED
                    || status == CacheStatus.READY) {
                statusView.setText("");
            } else {
			    statusView.setText(status.getLabel(this));
            }
		}
	}

    /**
     * Does nothing until timeCurrentView has been found, which happens on the first setCurrentTime
     * call. The view is made visible at once so each blink cycle starts from the shown state.
     */
    private void startBlink() {
		if (blinkController != null && timeCurrentView != null) {
			blinkController.start();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
    }

    /**
     * The time ends visible whatever phase the blink was in.
     */
    private void stopBlink() {
		if (blinkController != null) {
			blinkController.stop();
		}
		if (timeCurrentView != null) {
			timeCurrentView.setVisibility(View.VISIBLE);
		}
    }

    /**
     * Looks the seek bar up again and fills it from the playback service. If the player is
     * prepared on this playlist and track, it uses the live position and duration and restarts
     * polling while playing. Otherwise it uses the resume point saved in the cache. It then
     * attaches the drag listener and updates the buttons, all only while the service is bound.
     */
    private void syncPlaybackUi() {
    	seekBar = findViewById(R.id.seekbar);
    	if (seekBar != null) {
    		if (audioService != null) {
	    		boolean isPlaylistActive = playlist != null && playlist.isSameAs(audioService.getPlaylist());
	    		boolean isCurrentTrack = isPlaylistActive 
						&& audioService.currentIndex == trackIndex;
				if (audioService.isPrepared() && isCurrentTrack) {
					// From here the bar is scaled to the service's duration, replacing the
					// item-based maximum set in loadTrack.
					seekBar.setMax(audioService.getDuration());
					int currentPosition = audioService.getPosition();
					if (currentPosition > 0) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.formatTime(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime > 0) {
				    	setTotalTime(TimeFormatter.formatTime(totalTime));
					} else {
				    	setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					// Not the live track, so the bar shows the stored resume position, or 0 when
					// none is stored or the cache is unbound.
					AudioItem playlistItem = playlist != null ? playlist.getItem(trackIndex) : null;
                    if (cacheService != null && playlistItem != null) {
                        // Attempt to resume in-progress playback of this item if this
						// playlist is not already playing.
                        int priority = cacheService.getPriority(playlistItem.uri);
                        if (priority > 0) {
						    seekBar.setProgress(priority);
						    setCurrentTime(TimeFormatter.formatTime(priority));
                        } else {
						    seekBar.setProgress(0);
						    setCurrentTime("0:00");
                        }
					} else {
						seekBar.setProgress(0);
					}
		    	}
				// A new listener is attached on every sync. It reacts only to user drags while the
				// service is bound.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		            	if (audioService != null) {
		            		if (fromUser) {
								boolean isPlaylistActive = playlist != null && playlist.isSameAs(audioService.getPlaylist());
								boolean isCurrentTrack = isPlaylistActive 
										&& audioService.currentIndex == trackIndex;
		            			// A drag moves playback only when this screen's track is the live
		            			// one. The displayed time and the stored resume point are updated
		            			// in every case, so dragging while another track plays sets where
		            			// this one will start.
		            			if (isCurrentTrack) {
			            			audioService.seekTo(progress);
		            			}
				            	setCurrentTime(TimeFormatter.formatTime(progress));
		            			if (cacheService != null) {
	                                cacheService.setPriority(getCurrentFileUrl(), progress);
	                            }
		            		}
		            	}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});	    				
		    	// The pause button shows only when the service is playing this exact track.
		    	updateControls(audioService.isPlaying()
	    				&& isCurrentTrack);
    		}
    	}
    }

    /**
     * Swaps the play and pause buttons and points taps on the button area at the matching action,
     * so the area pauses while playing and plays otherwise.
     */
    private void updateControls(boolean playing) {
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

	/**
	 * Shows go-to only when this screen's playlist is live but the service is on another track.
	 * The menu is rebuilt only when the visibility actually changes.
	 */
	private void updateGotoMenuItem() {
		if (gotoItem != null) {
			boolean wasVisible = gotoItem.isVisible();
			boolean visible = audioService != null 
					&& trackIndex != -1
					&& isPlaylistActive() 
					&& (playlist != null && playlist.getCurrentIndex() != trackIndex);
			if (wasVisible != visible) {
				gotoItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}

    /**
     * True only when the service plays this playlist and is on the shown track. isPlaylistActive
     * below drops the track check.
     */
    private boolean isCurrentTrackActive() {
    	return audioService != null
				&& playlist != null 
				&& playlist.isSameAs(audioService.getPlaylist())
				&& audioService.currentIndex == trackIndex;
    }

    private boolean isPlaylistActive() {
        return audioService != null 
                && playlist != null 
                && playlist.isSameAs(audioService.getPlaylist());
    }

	/**
	 * Puts the bar and the current-time label back to zero, for example when playback stops or
	 * another player takes over.
	 */
	private void resetProgress() {
		if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
        setCurrentTime("0:00");
	}

	/**
	 * Brings the download, cancel and delete items in line with the cache and rebuilds the menu
	 * only if one of them changed. Here cancel shows only while the status is DOWNLOADING, not
	 * while queued, and all three hide when the cache or the playlist is missing.
	 */
	private void updateDownloadMenuItems() { 
    	if (cacheService != null && playlist != null) {
        	AudioItem playlistItem = playlist.getItem(trackIndex);
            boolean isDownloadable = playlistItem != null 
            		&& playlistItem.isRemote()
                    && !cacheService.isCached(getCurrentFileUrl());
    		boolean needsUpdate = false;
            if (downloadItem != null) {
                boolean wasVisible = downloadItem.isVisible();
                boolean isVisible = isDownloadable && canStream(getCurrentFileUrl());
                if (wasVisible != isVisible) {
                    downloadItem.setVisible(isVisible);
                    needsUpdate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean wasVisible = cancelDownloadItem.isVisible();
                boolean isVisible = isDownloadable
                		&& cacheService.getStatus(getCurrentFileUrl()) == CacheStatus.DOWNLOADING;
                if (wasVisible != isVisible) {
                	cancelDownloadItem.setVisible(isVisible);
                	needsUpdate = true;
                }
            }
            if (deleteItem != null) {
                boolean wasVisible = deleteItem.isVisible();
                boolean isVisible = playlistItem != null && playlistItem.isRemote()
                		&& cacheService.isCached(getCurrentFileUrl());
                if (wasVisible != isVisible) {
                	deleteItem.setVisible(isVisible);
                	needsUpdate = true;
                }
            }
            if (needsUpdate) supportInvalidateOptionsMenu();
        } else {
    		boolean needsUpdate = false;
            if (downloadItem != null) {
            	if (downloadItem.isVisible()) {
            		downloadItem.setVisible(false);
            		needsUpdate = true;
            	}
            }
            if (cancelDownloadItem != null) {
            	if (cancelDownloadItem.isVisible()) {
            		cancelDownloadItem.setVisible(false);
            		needsUpdate = true;
            	}
            }
            if (deleteItem != null) {
            	if (deleteItem.isVisible()) {
	            	deleteItem.setVisible(false);
	            	needsUpdate = true;
            	}
            }
            if (needsUpdate) supportInvalidateOptionsMenu();
        }
    }

    /**
     * Acts only when the service is on this exact track. The cache is marked PAUSED first, then
     * the PAUSE intent goes to the audio service.
     */
    private void pausePlayback() {
        if (audioService != null 
                && playlist != null 
                && playlist.isSameAs(audioService.getPlaylist())
                && audioService.currentIndex == trackIndex) { 
            if (cacheService != null) {
                cacheService.setStatus(getCurrentFileUrl(), CacheStatus.PAUSED);
            }
            Intent i = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(i);
        }
    }

    /**
     * Does nothing while the cache is unbound, leaving the previous status text in place.
     */
    private void refreshCacheStatus(String fileUrl) {
        if (cacheService != null) {
            setStatusText(cacheService.getStatus(fileUrl));
        }
    }

    /**
     * Applies a stored position only when it is above 0, so an unplayed file leaves the bar where
     * it was.
     */
    private void restoreSavedProgress(String fileUrl) {
        if (cacheService != null) {
            // Attempt to resume in-progress playback of this item if this
            // playlist is not already playing.
            int priority = cacheService.getPriority(fileUrl);
            if (priority > 0 && getSeekBar() != null) {
                seekBar.setProgress(priority);
                setCurrentTime(TimeFormatter.formatTime(priority));
            }
        }
    }

    /**
     * Plays the shown track in the preferred play mode.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
        	playCurrentTrack(streamMode);
        	getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses, but only when the shown track is the one playing.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Updates this screen from cache broadcasts. Each one except LOADED is acted on only when its
     * URI equals the shown file, so activity on other episodes is ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) { 
        	String action = intent.getAction();
        	// Only the load of this podcast's own cache file triggers the menu refresh.
        	if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.LOADED".equals(action)) {
        		String filename = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILENAME");
        		if (filename != null && filename.equals("Podcast24618_cache.dat")) {
        	        // Finished loading.
        			updateDownloadMenuItems();
        		}
        	} else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // Get the download start URL.
        		String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
        		if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
        			updateDownloadMenuItems();
        		}
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADED".equals(action)
            		|| "anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        		String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                	// Hide the progress view.
                	if (downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                	if (downloadProgress != null) {
		                downloadProgress.setVisibility(View.GONE);
                	}
		        	updateDownloadMenuItems();
                    // With autoplay the finished file is played at once. The cache records
                    // PLAYING, plus the service's current position when the player is bound; -1
                    // marks an unbound player, and then only the status is set.
                    boolean autoplay = intent.getBooleanExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", false);
                	if (autoplay) {
                		Intent i = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			            setStatusText(CacheStatus.PLAYING);
		                if (fromUri != null 
		                        && cacheService != null
		                        && playlist != null) {
			                int seekPosition = audioService != null ? audioService.getPosition() : -1;
			                if (seekPosition != -1) {
                                cacheService.setPriorityAndStatus(fromUri, 
                                        seekPosition, CacheStatus.PLAYING);
			                } else {
			                    cacheService.setStatus(fromUri, CacheStatus.PLAYING);
			                }
		                }
		            	// No SEEK_TO extra is sent on this path.
		            	i.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", trackIndex);
		    	    	i.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
			        	startAndBind(i);
                	} else {
			            // Without autoplay the file is marked DOWNLOADED, with the service's
			            // position stored alongside when the player is bound.
			            setStatusText(CacheStatus.DOWNLOADED);
                        if (fromUri != null 
                                && cacheService != null 
                                && playlist != null) {
			                int seekPosition = audioService != null ? audioService.getPosition() : -1;
			                if (seekPosition != -1) {
                                cacheService.setPriorityAndStatus(fromUri, 
                                        seekPosition, CacheStatus.DOWNLOADED);
			                } else {
			                    cacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
			                }
                        }
			        }
        		}
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DELETED".equals(action)) {
        		String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
        			// Show status text.
        			setStatusMessage(context.getString(R.string.status_deleted));
			        if (handler != null) {
			        	// Temporarily update the UI with a status, then display the current
			        	// playback status.
			        	handler.postDelayed(new Runnable() {
			                @Override
			                public void run() {
			                	if (audioService != null) {
				                    if (audioService.isPlaying()) {
			                            setStatusText(CacheStatus.PLAYING);
				                    } else if (audioService.isPaused()) {
			                            setStatusText(CacheStatus.PAUSED);				                    	
				                    } else if (cacheService != null) {
			                            setStatusText(cacheService.getStatus(getCurrentFileUrl()));
				        	        }
			                	} else if (cacheService != null) {
		                            setStatusText(cacheService.getStatus(getCurrentFileUrl()));
			                	}
            		        	updateDownloadMenuItems();
			                }
			            }, 4500L);
			        }
		        	Toast.makeText(Podcast24618_Episode.this, 
                            context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();                    
                }            
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.CANCELLED".equals(action)) {
        		String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 
                        && fromUri.equals(getCurrentFileUrl())) {
                    setStatusText(CacheStatus.CANCELLED);
                    
		        	updateDownloadMenuItems();
        		}               
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ERROR".equals(action)) {
        		String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 
                        && fromUri.equals(getCurrentFileUrl())) {
                    String errorMessage = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                    	setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
				        setStatusText(CacheStatus.ERROR);
                    }
        			updateDownloadMenuItems();
        		}
        	} else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        		String fileUrl = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILE");
                if (fileUrl != null && fileUrl.length() > 0 
                        && fileUrl.equals(getCurrentFileUrl())) {
	                String statusLabel = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.STATUS");
	                if (statusLabel != null) {
                        CacheStatus status = CacheStatus.valueOf(statusLabel);   
	                    setStatusText(status);  
	                    updateDownloadMenuItems();
	                }
	            }
	        }
		}
	}

    /**
     * Reacts to playback broadcasts for state changes, position ticks, track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) { 
            final String action = intent.getAction();
            if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.STATE");
                int playerType = intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 0);
                AudioItem intentCurrentItem = intent.getParcelableExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.CURRENT_ITEM");
                // A state change applies to this screen only when it comes from player type 2 for
                // this playlist's current item and that item is the one shown. Any other state
                // change means some other playback owns the player, so the controls are reset.
                if (playerType == 2 
                        && playlist != null
                        && intentCurrentItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && intentCurrentItem.isSameAs(playlist.getCurrentItem())) {
	                // The STATE extra must be the exact name of a PlaybackState constant.
	                PlaybackState state = PlaybackState.valueOf(stateName);		                
	                applyPlaybackState(state);
	                // Only a Playing state refreshes the go-to item, because only then has the
	                // service settled on a track.
	                if (state == PlaybackState.Playing) {
			            updateGotoMenuItem();
	                }
                } else {
					resetProgress();
		    		updateControls(false);
					startBlink();
                }
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.POSITION_CHANGED".equals(action)) {
                final String fileUrl = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILE");
                if (isCurrentFile(fileUrl)) {
                	int currentPosition = intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_POSITION", 0);
                	if (getSeekBar() != null) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.formatTime(currentPosition));
                	}
                    // Update the time in the cache so we can resume at this
                    // point the next time the user wants to play this file.
                    if (cacheService != null) {
                        cacheService.setPriority(fileUrl, currentPosition);
                    }
                }
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.TRACK_CHANGED".equals(action)) {
            	// Follows the service to its new track, for example after it advances at the end
            	// of a track.
            	int newTrackIndex = intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", -1);
            	if (newTrackIndex != trackIndex) {
            		// Use the updated track index.
	            	loadTrack(newTrackIndex);
            	}
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.ERROR".equals(action)) {
                // A playback error shows the ERROR label only while the service is bound.
                if (audioService != null) {             
			        setStatusText(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Shows byte progress for the shown file's download, and hides the progress bar when the
     * download is cancelled or fails.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) { 
        	String action = intent.getAction();
			if ("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
                if (fromUri != null 
                        && fromUri.length() > 0 
                        && fromUri.equals(getCurrentFileUrl())) {
                    long progressBytes = intent.getLongExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TOTAL_BYTES", 0);
                    // With a known total, the status shows the downloaded and total sizes, and the
                    // bar gets both scaled by scaleBytes. The bar stays visible while progress is
                    // below total and hides once they meet. With an unknown total, only the
                    // downloaded size is shown.
                    if (totalBytes > 0) {
					    setStatusMessage(TimeFormatter.formatProgress(context, 
                                progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progress = TimeFormatter.scaleBytes(progressBytes);
                        int total = TimeFormatter.scaleBytes(totalBytes);
				    	if (downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
				    	if (downloadProgress != null) {
		                    downloadProgress.setMax(total);
		                    downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
				    	}
                    } else {
					    setStatusMessage(TimeFormatter.formatProgress(context, 
                                progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateDownloadMenuItems();
                }
        	} else if ("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
                if (fromUri != null 
                        && fromUri.length() > 0
                        && fromUri.equals(getCurrentFileUrl())) {
				    setStatusText(CacheStatus.CANCELLED);
				    if (downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
	                if (downloadProgress != null) {
		                downloadProgress.setVisibility(View.GONE);
	                }
		        	updateDownloadMenuItems();
			    }
        	} else if ("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 
                        && fromUri.equals(getCurrentFileUrl())) {
                    String errorMessage = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                    	setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheStatus.ERROR);
                    }
		        	if (downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
	                if (downloadProgress != null) {
		                downloadProgress.setVisibility(View.GONE);
	                }
		        	updateDownloadMenuItems();
        		}        		
			}
        }
    }
}
