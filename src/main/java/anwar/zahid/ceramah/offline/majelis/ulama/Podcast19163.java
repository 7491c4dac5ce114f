/*
 * Shows a podcast playlist in a RecyclerView and drives playback and downloads through two bound
 * services: an audio service that plays tracks and a cache service that keeps a download status
 * per track URI. On start it binds both services and registers four broadcast receivers. On stop
 * it saves the playlist and the list position, then unbinds the services and unregisters the
 * receivers. The playlist is either built at once from resource arrays or, when expandable,
 * loaded, expanded and saved by a playlist manager service. That service reports back by broadcast
 * and hands the result over through its static current playlist. Context menu groups map to cache
 * or playback actions, and ringtone groups first pass through write-settings and storage
 * permission steps.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Main activity for podcasts.
 */

public class Podcast19163 extends AndromoActivity implements View.OnClickListener,
															  PodcastListAdapter.ItemClickListener,
															  PodcastListAdapter.ContextMenuListener {

	/**
	 * Dialog ids for showDialog and removeDialog. DIALOG_GETTING_TRACK_INFO is the progress dialog
	 * shown while a track info task runs; showTrackInfo removes it and opens DIALOG_TRACK_INFO
	 * once a result arrives.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;

	/** Indicates which kind of contextual menu item group must be processed when a permission is granted. */
	private int pendingPermissionGroup = -1;

	/** Indicates which item must be processed when a permission is granted. */
	private int pendingPermissionId = -1;
	
	// Playback mode
	private PlayMode playbackMode = PlayMode.STREAM;

	/**
	 * One Toast is kept and reused by showMessage, so a new message replaces the text of the toast
	 * on screen instead of queueing another toast behind it.
	 */
	private Toast toast = null;

	// Audio service binding
	private AudioService audioService;
	private int savedPosition = -536870913;
	private int savedDuration = -536870913;
	/**
	 * audioBound turns true only in onServiceConnected. audioBindRequested is set just before
	 * bindService, so startAudioService and playTrack do not bind a second time while a connection
	 * is pending. onStop calls unbindService when either flag is set, then clears both.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;

	// Audio service receiver
	private AudioServiceReceiver audioReceiver;

	// Audio cache service binding
	private AudioCacheService cacheService;
	/**
	 * Same pair of flags as for the audio service, used by onStart and onStop for the cache
	 * service binding.
	 */
	private boolean cacheBound = false;
	private boolean cacheBindRequested = false;

	// Audio cache service receiver
	private AudioCacheServiceReceiver cacheReceiver;

	// Set ringtone service receiver
	private SetRingtoneReceiver ringtoneReceiver;

	// Playlist manager service receiver
	private PlaylistManagerReceiver playlistReceiver;

	// Flags for contextual menu actions (require write settings & external storage permissions)
	private boolean ringtoneRequested = false;
	private boolean notificationRequested = false;
	private boolean alarmRequested = false;

	// Flag for share contextual menu action
	private boolean shareEnabled = true;

	// Toolbar share menu item
	private boolean shareMenuVisible = true;

	/**
	 * Shared by the list adapter, the context menu, the click handlers and the audio service. It
	 * is replaced as a whole when the playlist manager broadcasts a load or an expansion, and the
	 * adapter only sees the new instance after refreshList runs.
	 */
	private Playlist playlist;
	
	private AudioCacheStore playlistSource;

	/**
	 * The seek bar and time view are only updated while they are non-null; onStop sets seekBar to
	 * null, so position updates stop until it is assigned again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private boolean timeBlinkOn = false;
	/**
	 * Created on the main thread, so the Runnables posted to it (dialog swaps, track info display)
	 * run on the UI thread after the current callback returns.
	 */
	private final Handler handler = new Handler();

	/**
	 * The most recent cache status sync. A new task is started on each service connection and on
	 * the cache LOADED broadcast for this activity's file, and onStop cancels the current one.
	 */
	private CacheStatusSyncTask loadTask;

	/**
	 * Static, so it applies to every instance of this activity; when false, the Download and
	 * Download-and-play entries are left out of the context menu.
	 */
	private static boolean downloadEnabled = true;
	
	/**
	 * Set only from onToolbarSwatchReady, and only when a swatch colour other than -1 arrives.
	 */
	private int toolbarColor;

	// Refresh action menu item
	private MenuItem refreshMenuItem;

	// Refresh progress indicator flags
	private boolean refreshPending, needRefreshAction;

	// Flag to indicate whether playlist can be loaded or expanded
	private boolean playlistExpandable;

	// Checks whether parent activity is available
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Dialogs
	boolean showingTrackInfo;
	/**
	 * Inflated once in onCreateDialog for DIALOG_TRACK_INFO and filled from the trackInfo fields
	 * in onPrepareDialog each time the dialog is shown.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog's ScrollView. onSaveInstanceState reads it from the live
	 * view, onCreate restores it, onPrepareDialog applies it after layout, and showTrackInfo
	 * resets it to 0 for a new track.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched. It stays non-null while the progress dialog is up and
	 * is saved in the bundle, so after recreation onPrepareDialog can start the fetch again for
	 * the same item.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and cleared by showTrackInfo when a result arrives.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Holds the html passed to the error callback for codes -3 and -1. isNewHtml compares a live
	 * stream's URI against it, and a match skips the metadata fetch. It is volatile so that a
	 * write made on one thread is seen by reads on another.
	 */
	volatile String lastHtml;

	/**
	 * Passed to AppUtils.getAppName to build the fallback share text when no track text is
	 * available.
	 */
	int fallbackTitleId = -1;

	// Flag to start the first track once the list and the audio service are ready
	private boolean refreshOnResume;

	// Toggles the visibility of the current playback time
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {

		// Each run flips timeBlinkOn after applying it, so consecutive runs alternate. Starting
		// from false, the first run hides the time, the second shows it, and so on. Nothing
		// happens while currentTimeView is null.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (timeBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkOn = !timeBlinkOn;
			}
		}
		
	});

	/**
	 * Last text shown in the track title view. It is saved in the bundle and reapplied in
	 * onCreate, so an error message survives rotation.
	 */
	private String statusText;
	private TextView trackTitleView;
	/**
	 * Display rotation recorded at creation; -1 until onCreate reads it from the default display.
	 */
	private int lastRotation = -1;
	
	// Stores service binder
	private ServiceConnection audioConnection = new ServiceConnection() {
		
		// The binder is expected to be a ServiceBinder whose serviceReference yields the service;
		// the null check below covers an empty reference. If the service already holds a non-empty
		// playlist, this activity adopts that instance only when isSameAs matches. Otherwise the
		// activity's playlist is handed to the service. After that a cache sync runs, because the
		// service now says which item is current.
		@Override
        public final void onServiceConnected(ComponentName className, IBinder baseBinder) {
			audioService = (AudioService) ((ServiceBinder) baseBinder).serviceReference.get();
			audioBound = true;
			
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
					
				if (audioPlaylist != null && audioPlaylist.size() != 0) {
					// Adopting the service's own instance means the list, the context menu and the
					// service share one object, so current index and playback state need no
					// copying.
					if (playlist.isSameAs(audioPlaylist)) {
						playlist = audioPlaylist;
						audioService.playerType = 2;
			        	audioService.setActive(true);
						PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				} else {
		        	// Service has no playlist yet, so give it this one
		        	audioService.setPlaylist(playlist);
		        	audioService.playerType = 2;
		        	audioService.setActive(true);
				}
				
				// A fresh sync per connection lets the cache statuses reflect the item the service
				// is playing right now.
				loadTask = new CacheStatusSyncTask();
				if (loadTask != null) {
					loadTask.execute();
				}

				// Starts track 0 once, then clears the flag so a later reconnection does not
				// restart playback.
				if (refreshOnResume) {
					playTrack(0);
					refreshOnResume = false;
				}
			}
			
			// Rebuilds the options menu so onPrepareOptionsMenu can show or hide the
			// go-to-current-track item for the newly connected service.
			supportInvalidateOptionsMenu();
		}
		
		@Override
        public final void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared here; the audioService reference stays set until onDestroy.
			audioBound = false;
		}

	};
	
	// Stores service binder
	private ServiceConnection cacheConnection = new ServiceConnection() {
		
		@Override
        public final void onServiceConnected(ComponentName className, IBinder baseBinder) {
			// requestFile asks the cache service to load this activity's cache data file.
			// Completion comes back as a LOADED broadcast naming the same file, which triggers
			// another sync in AudioCacheServiceReceiver.
			cacheService = (AudioCacheService) ((ServiceBinder) baseBinder).serviceReference.get();
			cacheBound = true;
			cacheService.requestFile("Podcast19163_cache.dat");
			// When the audio service is already playing this playlist, it is marked active again
			// now that download status can be tracked.
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			// The adapter needs the cache store to draw each row's download status; it is detached
			// again on disconnect and in onStop.
			PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheStore(cacheService);
			}
			
			loadTask = new CacheStatusSyncTask();
			if (loadTask != null) {
				loadTask.execute();
			}
		}
		
		@Override
        public final void onServiceDisconnected(ComponentName arg0) {
			// Detaching the store on disconnect keeps the adapter from querying a service that is
			// gone.
			cacheBound = false;
			playlistSource = null;
			PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheStore(null);
			}
		}

	};
	
	// Seek bar timer handler.
    private Runnable seekUpdater = new Runnable() {

        // Reschedules itself every 1000 ms only while the service reports playing, so once
        // playback stops, the updates stop until something posts this Runnable again. A position
        // of -1 is still written to the seek bar, but the time text shows 0:00 instead of
        // formatting -1.
        @Override
        public final void run() {
        	if (audioService != null) {
	    		if (seekBar != null) {
		    		int position = audioService.getPosition();
		        	if (position != -1) {
			        	// Seek bar
			        	seekBar.setProgress(position);
			        	
			        	// Time display
			        	if (currentTimeView == null) {
							// The time view is looked up lazily and cached in the field, so later
							// ticks skip findViewById.
							currentTimeView = (TextView)findViewById(R.id.time_current);
			        	}
						if (currentTimeView != null) {
							currentTimeView.setText(TimeFormatter.formatTime(position));
			        	}
		        	} else {
			        	// Seek bar
			        	seekBar.setProgress(position);
			        	
			        	// Time display
			        	if (currentTimeView == null) {
							currentTimeView = (TextView)findViewById(R.id.time_current);
			        	}
						if (currentTimeView != null) {
							currentTimeView.setText("0:00");
			        	}
		        	}
					if (audioService.isPlaying()) {
				        seekBar.postDelayed(seekUpdater, 1000);
					}
	    		}
        	}
        }

    };
	
	// Plays track associated with context menu
	private void playTrack(int pos) {
		// The playlist's current index is moved first so the list and the service agree on the
		// current track. The play intent carries the track index. A stored priority of 0 or more
		// from the cache service goes along as SEEK_TO, so the service itself seeks after it
		// starts the track; for example, a priority of 45000 is sent as SEEK_TO 45000, and -1
		// sends no seek.
		if (playlist != null) {
			playlist.setCurrentIndex(pos);
		}
		
		PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
		
		AudioItem item = null;
		
		if (adapter != null) {
			// The item comes from the adapter, so with no adapter set nothing is played, even
			// though the playlist index has already moved.
			item = (AudioItem) adapter.getItem(pos);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
	        	audioService.setActive(true);
				Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				audioIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", pos);
				if (cacheService != null) {
					int bookmarkPos = cacheService.getPriority(item.uri);
					if (bookmarkPos >= 0) {
						audioIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_TO", bookmarkPos); // Let audio service do seeking
					}
				}
				startService(audioIntent);
				// Clearing the cached view makes the next setTrackTitle look the view up again.
				trackTitleView = null;
				// When the service is not bound yet, it is bound with the same play intent;
				// setting audioBindRequested first stops startAudioService from binding a second
				// time.
				if (!audioBound) {
					// Create audio service if it hasn't been bound yet
					audioBindRequested = true;
					bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}
	
	/**
	 * Checks run in a fixed order, each failure ending with a toast: external storage mounted,
	 * playlist present, index valid, item not a live stream, and for ringtones only, a device with
	 * a phone. The actual work is done by SetRingtoneService, which reports back through
	 * broadcasts handled by SetRingtoneReceiver.
	 */
	private void setAsSound(int pos, int type) {
		// Check that external storage is available
		boolean externalStorageAvailable = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
    		// We can read and write the media
			externalStorageAvailable = true;
		} else {
			externalStorageAvailable = false;
		}

		if (externalStorageAvailable) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(pos)) {
					item = playlist.getItem(pos);
				}
				if (item != null) {
					// Only allow setting ringtone if stream is not live
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						// Allow setting ringtone only if phone type is not "none"
						TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
						// A missing TelephonyManager counts as available. Only PHONE_TYPE_NONE
						// blocks, and only for TYPE_RINGTONE, so notification and alarm sounds
						// pass this check on any device.
						boolean cellNetworkIsAvailable = (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
						if (cellNetworkIsAvailable || type != RingtoneManager.TYPE_RINGTONE) {
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.AUDIO_ITEM", item);
							serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.RINGTONE_TYPE", type);
							startService(serviceIntent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws IllegalArgumentException for any value other than the three RingtoneManager types;
	 * every caller here passes one of those three constants.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			// Buttons are told apart by view id. Play, pause and stop act only when the audio
			// service is connected; without it, the click does nothing.
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Plays the playlist's current index, or 0 when there is no playlist.
					serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
					startService(serviceIntent);
					String eventName = buildEventName();
					String activityName = getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service is playing this playlist, previous and next are sent to the
				// service. Otherwise only the local playlist index moves and the list is redrawn
				// to show the new current row.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				} else {
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat) {
				// Each press moves to the next mode in the cycle OFF → ONE_TRACK → ALL_TRACKS →
				// OFF. With no playlist the mode counts as OFF, so the first press selects
				// ONE_TRACK.
				Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
					case OFF:
						applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set the toolbar title
		setToolbarTitle(R.string.Podcast19163_activity_title);
		
		// Set up list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Restores dialog contents, the status text and the refresh-action flags written by
		// onSaveInstanceState. The status text is reapplied at once so the title view shows it
		// again.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		refreshOnResume = false;
		boolean createPlaylist = false;
		
		// Create playlist if it hasn't been loaded yet
		if (!Podcast19163_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast19163_track_types, R.array.Podcast19163_track_files);
			if (playlistExpandable) {
				if (showingTrackInfo || pendingItem != null) {
					loadPlaylist(0);
				} else {
					// 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before being
					// widened to long.
					long maxAge = 24 * 60 * 60 * 1000; // 1 day
					loadPlaylist(maxAge);
				}
				needRefreshAction = true;
			} else {
				// Create playlist here (not asynchronously or with intents)
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Podcast19163/podcast_playlist_574847_547916_19163";
				builder = builder.fromResources(this, R.array.Podcast19163_track_files, R.array.Podcast19163_track_titles, R.array.Podcast19163_track_descriptions, R.array.Podcast19163_track_types);
				builder.source = Playlist.PlaylistSource.MANUAL;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.activityClassName = "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19163_Episode";
				playlist = builder.build();
				refreshList();
			}					
		} else {
			// Load hasn't finished yet
			if (savedInstanceState == null) {
				createPlaylist = Playlist.isExpandable(this, R.array.Podcast19163_track_types, R.array.Podcast19163_track_files);
				playlistExpandable = createPlaylist;
				needRefreshAction = createPlaylist;
			}
			if (Podcast19163_PlaylistManager.isExpanding(this)) {
				// If the menu is not created yet, showRefreshIndicator only sets refreshPending,
				// and onCreateOptionsMenu applies it later.
				showRefreshIndicator();
			}
		}		
		
		// Ensure media volume is used
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layout);
		
		// Record screen rotation
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// Rotation at creation time, kept in lastRotation.
			lastRotation = display.getRotation();
        }
	}
	
	private void refreshList() {
		// The adapter is created once; later calls reuse it and swap in the current playlist, and
		// the cache store when it is bound. Afterwards the list scrolls to the listIndex saved by
		// savePosition, or to 0 when none is saved.
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PodcastListAdapter(this, this, this, playlist, cacheService,
																	R.layout.podcast_list_row_podcast19163));
			} else {
				PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (cacheService != null) {
						adapter.setCacheStore(cacheService);
					}
				}
			}
	    	SharedPreferences settings = getPreferences(MODE_PRIVATE);
	    	if (settings != null) {
	    		int listIndex = settings.getInt("listIndex", 0);
	    		if (layoutManager != null) {
	    			layoutManager.scrollToPosition(listIndex);
	    		}
			}

	    	// Auto-start only plays track 0 when the service is stopped, or is paused on a
	    	// different playlist. The flag is cleared either way, so the check runs at most once.
	    	if (refreshOnResume && playlist != null && audioService != null) {
				boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(0);
				}
				refreshOnResume = false;
			}
		}
	}
	
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
		// The mode is written to the service, the playlist and shared preferences. The preference
		// stores the enum name under REPEAT_MODE, so it can be read back with valueOf. commit
		// writes synchronously. A null or empty message, as the options menu passes, shows no
		// toast.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences settings = getSharedPreferences("anwar.zahid.ceramah.offline.majelis.ulama.SoundBoardActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showMessage(message);
		}
	}

	private void showMessage(String message) {
		// Empty or null messages are ignored; otherwise the single kept toast gets the new text
		// and is shown again.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
		// Menu entries use the group id for the action and the item id for the list position,
		// which onContextItemSelected reads back with getItemId. Groups: 11 download and play, 12
		// download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19
		// delete, 4 share. Invalid positions get no menu at all.
		if (playlist != null) {
			if (playlist.isValidIndex(pos)) {
				AudioItem item = playlist.getItem(pos);
				
				// Set header title
				if (item != null) {
		        	menu.setHeaderTitle(item.title);				
				} else {
		        	menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
			
				// Without a bound cache service only the Share entry can be added, because every
				// other entry depends on cache status.
				if (cacheService != null) {
					boolean playingThisPlaylist = isPlayingThisPlaylist();
					// First branch: a remote, non-local track that is not cached yet. The second
					// branch covers cached or local tracks.
					if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isCached(item.uri)) {
						if (downloadEnabled) {
							if (isDownloadable(item.uri)) {
								// Add "Download and play now"
								if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
									menu.add(11, pos, Menu.NONE, R.string.audio_context_menu_download_and_play);
								}
								// Add "Download"
								menu.add(12, pos, Menu.NONE, R.string.audio_context_menu_download);
							}
						}
	
						// If item is downloading, add "Cancel download"
						if (isDownloading(item.uri)) {
							menu.add(13, pos, Menu.NONE, R.string.audio_context_menu_cancel_download);
						}
						
						// If item is not streaming, downloading, downloaded or playing, add "Stream"
						if (isPlayableStatus(item.uri)) {
							menu.add(14, pos, Menu.NONE, R.string.audio_context_menu_stream);
						}	

						// A row counts as current only when the service is playing this playlist
						// and the row's position is the playlist's current index.
						boolean isCurrentItem = playingThisPlaylist && playlist.isCurrentIndex(pos);
						if (isCurrentItem) {
							if (audioService.isPlaying()) {
								// Add "Pause"
								menu.add(16, pos, Menu.NONE, R.string.audio_context_menu_pause);
							}
							if (audioService.isPlaying()
									|| audioService.isPaused()) {
								// Add "Stop"
								menu.add(17, pos, Menu.NONE, R.string.audio_context_menu_stop);
	
								// Add "Rewind" (only if position is greater than zero)
								if (audioService != null) {
									if (audioService.getPosition() > 0) {
										menu.add(18, pos, Menu.NONE, R.string.audio_context_menu_rewind);
									}
								}
							} else {
								// Add "Rewind" (only if position is greater than zero)
								if (cacheService.getPriority(item.uri) > 0) {
									menu.add(18, pos, Menu.NONE, R.string.audio_context_menu_rewind);
								}
							}
						} else {
							// Add "Rewind" (only if position is greater than zero)
							if (cacheService.getPriority(item.uri) > 0) {
								menu.add(18, pos, Menu.NONE, R.string.audio_context_menu_rewind);
							}
						}
					} else {
						// Add "Play"
						boolean isCurrentItem = playingThisPlaylist && playlist.isCurrentIndex(pos);
						// The playlist's own playbackState is read here instead of querying the
						// service. That value is kept in line by adopting the service's instance
						// or by syncWithAudioService.
						AudioService.PlaybackState playerState = playlist.playbackState;
						// For example, a current row in the Paused state gets Play and Stop but
						// not Pause, and Rewind when the service position is above 0.
						if ((!isCurrentItem || playerState != AudioService.PlaybackState.Playing)) {
							menu.add(15, pos, Menu.NONE, R.string.audio_context_menu_play);
            			}

						if (isCurrentItem) {
							// Add "Pause"
							if (playerState == AudioService.PlaybackState.Playing
									|| playerState == AudioService.PlaybackState.Preparing) {
            					menu.add(16, pos, Menu.NONE, R.string.audio_context_menu_pause);
            				}
							// Add "Stop"
							if (playerState != AudioService.PlaybackState.Stopped) {
            					menu.add(17, pos, Menu.NONE, R.string.audio_context_menu_stop);
            				}
							// Add "Rewind" (only if position is greater than zero)
							if (audioService != null) {
                				if (audioService.getPosition() > 0) {
            						menu.add(18, pos, Menu.NONE, R.string.audio_context_menu_rewind);
            					}
                			}
						} else {
							// Add "Rewind" (only if position is greater than zero)
							if (cacheService.getPriority(item.uri) > 0) {
								menu.add(18, pos, Menu.NONE, R.string.audio_context_menu_rewind);
							}
						}
						// Add "Delete" if track is downloaded
						if (item != null && cacheService.isCached(item.uri)) {
							menu.add(19, pos, Menu.NONE, R.string.audio_context_menu_delete);
						}
					}
				}

	 			// Share is added whenever sharing is enabled, with or without a cache service.
	 			if (shareEnabled) {
	 				menu.add(4, pos, Menu.NONE, R.string.audio_context_menu_share);
				}
			}
		}
	}
	
	private void loadPlaylist(long maxAge) {
		// Asks the playlist manager to load the saved JSON file, passing maxAge in milliseconds.
		// The outcome comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to
		// expandPlaylist.
		Intent serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19163.PlaylistManager.action.LOAD", null, this, Podcast19163_PlaylistManager.class);
		serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME", "Podcast19163_playlist.json");
		serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(serviceIntent);
	}
	
	private void savePlaylist() {
		Intent serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19163.PlaylistManager.action.SAVE", null, this, Podcast19163_PlaylistManager.class);
		serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME", "Podcast19163_playlist.json");
		// The playlist is handed to the manager through its static slot before the service starts,
		// because the SAVE intent carries only the file name.
		Podcast19163_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}
	
	private void expandPlaylist() {
		// The application context is used for the intent. An empty playlist with the same folder
		// and settings is placed in the manager's static slot for the service to fill from the
		// resource ids. SAVE_AFTER_EXPANDING asks it to save the result, so the expanded path does
		// not call savePlaylist. The result arrives as PLAYLIST_EXPANDED or as an ERROR broadcast.
		Intent serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19163.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast19163_PlaylistManager.class);
		
		// Store the new playlist in the playlist manager service so the service can expand it
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Podcast19163/podcast_playlist_574847_547916_19163";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityClassName = "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19163_Episode";
		Podcast19163_PlaylistManager.setCurrentPlaylist(builder.build());

		serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast19163_track_files);
		serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast19163_track_titles);
		serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast19163_track_descriptions);
		serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast19163_track_types);
		serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME", "Podcast19163_playlist.json");
		serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(serviceIntent);
		// The indicator is hidden again by PLAYLIST_EXPANDED, by an ERROR_EXPANDING error, or in
		// onStop.
		showRefreshIndicator();
	}	

	private boolean isPlayableStatus(String uri) {
		// True for any status other than STREAMING, DOWNLOADING, DOWNLOADED or PLAYING, such as
		// QUEUED, PAUSED or STOPPED. Always false while the cache service is unbound.
		boolean result = false;
		if (cacheService != null) {
			CacheItem.CacheStatus status = cacheService.getStatus(uri);
			if (status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING
					&& status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING) {
				result = true;
			}
		}
		return result;
	}

	private boolean isDownloading(String uri) {
		// Used to decide whether the Cancel download entry is offered; false without a cache
		// service.
		boolean result = false;
		if (cacheService != null) {
			if (cacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING) {
				result = true;
			}
		}
		return result;
	}

	private boolean isDownloadable(String uri) {
		// Excludes QUEUED, DOWNLOADING, DOWNLOADED and PLAYING. A STREAMING track still counts as
		// downloadable, which is why Download remains while Download-and-play is hidden.
		boolean result = false;
		if (cacheService != null) {
			CacheItem.CacheStatus status = cacheService.getStatus(uri);
			if (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING
					&& status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING) {
				result = true;
			}
		}
		return result;
	}

	// Checks that the cached file of the given track still exists (user may have deleted it)
	private boolean isCachedFilePresent(String uri) {
		// A null or empty URI, or no cache service, gives false without touching the file system;
		// otherwise the path the cache service reports for the URI is checked on disk.
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}
	
	@Override
	public final void onItemClick(int pos) {
		// Negative positions are ignored. The episode screen gets the track index in the intent
		// and the playlist through the manager's static slot. CLEAR_TOP reuses an existing episode
		// activity in the task, and the launch is passed to AdLoader.showInterstitial inside an
		// ActivityStarter.
		if (pos >= 0) {
			Intent intent = new Intent(this, Podcast19163_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", pos);
			Podcast19163_PlaylistManager.setCurrentPlaylist(playlist);
			AdLoader.showInterstitial(this, new ActivityStarter(this, intent));
		}
	}
	
	private static String buildEventName() {
		// Always yields "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	private boolean isPlayingThisPlaylist() {
		// False when either side is missing; otherwise the result depends on Playlist.isSameAs.
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	private void showRefreshIndicator() {
		// When the refresh item exists, its action view becomes the progress layout. Otherwise
		// refreshPending records the request, and onCreateOptionsMenu applies it once the item is
		// found.
		if (refreshMenuItem != null) {
			// Menu item is ready
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshPending = false;
		} else {
			// Menu isn't created yet; will start progress when it's ready
			refreshPending = true;
		}
	}

	private void hideRefreshIndicator() {
		// Restores the plain refresh action when the item exists and always clears refreshPending,
		// so a deferred request is dropped.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshPending = false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Both track info paths end in a dismissal that clears showingTrackInfo, so a later
		// rotation does not reopen the dialog. Cancelling the progress dialog cancels the running
		// task, and removeDialog discards the cached dialog so the next showDialog builds it
		// again. That only happens when a task is pending.
		switch (id) {
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	
					@Override
					public final void onCancel(DialogInterface dlg) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					
				});
				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast19163_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from the activity_000_classes string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Share is forced onto the toolbar when visible and removed otherwise. The refresh item is
		// kept only when the playlist can be refreshed; refreshMenuItem is stored so
		// showRefreshIndicator and hideRefreshIndicator can reach it, and a deferred indicator
		// request is applied now.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// Show share action in the toolbar
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
	        	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        		item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// Show refresh button only when the playlist can be refreshed
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshIndicator();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}		
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels any pending track info task and drops the service reference once the activity is
		// destroyed.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		int pos;
		boolean result = false;
		// The group id picks the action and the item id is the list position set in
		// onCreateItemContextMenu. Every known group sets result to true even when nothing could
		// be done, so only unknown groups reach the superclass.
		int menuItemId = item.getItemId();
		if (menuItemId != -1) {
			int setId = item.getGroupId();
			String activityName;
			String eventName;
			switch (setId) {
				case 1:
					// Ringtone
					if (ringtoneRequested) {
						if (canWriteSettings()) {
							requestStoragePermission(1, menuItemId);
						} else {
							requestWriteSettingsPermission(1, menuItemId);
						}
					}
					result = true;
					break;
				case 2:
					// Notification sound
					if (notificationRequested) {
						if (canWriteSettings()) {
							requestStoragePermission(2, menuItemId);
						} else {
							requestWriteSettingsPermission(2, menuItemId);
						}
					}
					result = true;
					break;
				case 3:
					// Alarm sound
					if (alarmRequested) {
						if (canWriteSettings()) {
							requestStoragePermission(3, menuItemId);
						} else {
							requestWriteSettingsPermission(3, menuItemId);
						}
					}
					result = true;
					break;		
	            case 4: {
					// Share
					if (shareEnabled) {
						// Builds the share text from describeTrack for the selected row, shows a
						// toast when the row or the playlist is missing, and starts ACTION_SEND
						// only when an intent was built.
						pos = menuItemId;
						intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(pos);
							if (audioItem != null) {
								String text = describeTrack(audioItem);
								// describeTrack wraps its text in listening_to; this fallback
								// covers an empty track text.
								if (text.equals(getString(R.string.listening_to, ""))) {
									text = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackTitleId));
								}
								intent = new Intent(android.content.Intent.ACTION_SEND); 
								intent.setType("text/plain"); 
								intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					result = true;
					break;
				}
				case 6: {
					// Show track info
					if (playlist != null) {
						// Only pendingItem is stored here. onPrepareDialog for the progress dialog
						// reads it and starts the matching fetch task.
						AudioItem audioItem = playlist.getItem(menuItemId);
						if (audioItem != null) {
							audioItem.type.isLiveStream();

							// Store audio item so we can access it again if screen rotation causes activity to restart
							pendingItem = audioItem;
								
							// Show dialog
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					result = true;
					break;
				}
				case 11: {
					// Download and play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(menuItemId);
						if (audioItem != null) {
							if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
								if (cacheService != null) {
									// The third argument is true here and false for plain
									// Download, matching the AUTOPLAY extra sent in the intent
									// fallback. AudioCacheServiceReceiver starts playback when a
									// DOWNLOADED or ALREADY_IN_CACHE broadcast carries AUTOPLAY
									// true for a track in this playlist.
									cacheService.downloadAudio(audioItem.uri, false, true);
								} else {
									// Use intent to ensure cache service is started
									Intent serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", audioItem.uri);
									serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", true);
									startService(serviceIntent);										
								}
								eventName = buildEventName();
								activityName = getActivityTitleForAnalytics();
							}
						}
					}
					result = true;
					break; 
				}
				case 12: {
					// Download
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(menuItemId);
						if (audioItem != null) {
							if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
								if (cacheService != null) {
									cacheService.downloadAudio(audioItem.uri, false, false);
								} else {
									// Use intent to ensure cache service is started
									Intent serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", audioItem.uri);
									serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", false);
									startService(serviceIntent);										
								}
							}
						}
					}
					result = true;
					break; 
				}
				case 13: {
					// Cancel download
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(menuItemId);
						if (audioItem != null) {
							// Cancel needs the bound cache service; without it the selection does
							// nothing.
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					result = true;
					break;
				}
				case 14: {
					// Stream
					pos = menuItemId;
					// Stream and Play both go through playTrack; the choice between the cached
					// file and streaming is left to the audio service.
					playTrack(pos);
					eventName = buildEventName();
					activityName = getActivityTitleForAnalytics();
					result = true;
					break; 
				}
				case 15: {
					// Play
					pos = menuItemId;
					playTrack(pos);
					eventName = buildEventName();
					activityName = getActivityTitleForAnalytics();
					result = true;
					break; 
				}
				case 16: {
					// Pause
					pos = menuItemId;
					if (audioService != null) {
						if (playlist != null) {
							// Pause and Stop only act when the service holds this playlist and the
							// row is its current track, so an entry from an outdated menu does
							// nothing.
							boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
							if (playingThisPlaylist) {
								if (playlist.isCurrentIndex(pos)) {
									audioService.playerType = 2;
									audioService.setActive(true);
									startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
								}
							}
						}
					}
					result = true;
					break; 
				}
				case 17: {
					// Stop - only if playing current track
					pos = menuItemId;
					if (audioService != null) {
						if (playlist != null) {
							boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
							if (playingThisPlaylist) {
								if (playlist.isCurrentIndex(pos)) {
									audioService.playerType = 2;
									audioService.setActive(true);
									startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
								}
							}
						}
					}
					result = true;
					break; 
				}
				case 18: {
					// Rewind
					pos = menuItemId;
					if (audioService != null && playlist != null) {
						boolean didRewind = false;
						// For the current track, the service seeks to 0 and the cache priority is
						// reset. For any other track, only the priority is set to 0, and that
						// needs the cache service. The list is redrawn only when one of these
						// happened.
						boolean shouldRewind = playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(pos);
						if (shouldRewind) {
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setPriority(playlist.getUri(pos), 0);
							}
							didRewind = true;
						} else if (cacheService != null) {
							cacheService.setPriority(playlist.getUri(pos), 0);
							didRewind = true;
						}
						if (didRewind) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					result = true;
					break; 
				}
				case 19: {
					// Delete
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(menuItemId);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteAudio(audioItem.uri);
							} else {
								// Use intent to ensure cache service is started
								Intent serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", audioItem.uri);
								startService(serviceIntent);										
							}
						}
					}
					result = true;
					break; 
				}
				default:
					// Unknown action
					break;
			}
		}
		if (!result) {
			// Unknown action
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		String name;
		String text;
		
        // Share builds its text from the active service's now-playing text plus the current item's
        // URI, or from describeTrack for the playlist's current item. For example, "X" playing
        // from "u" gives listening_to("X") + " u".
        switch (item.getItemId()) {
	        case R.id.share: {
	        	text = "";
	        	if (audioService != null && audioService.isActive()) {
		 			name = audioService.getNowPlayingText();
		 			// An empty now-playing text or the no_track placeholder is left out, so the
		 			// share text then holds only the URI.
		 			if (name != null && name.length() > 0
		 					&& !name.equals(getString(R.string.no_track))) {
			 			text = getString(R.string.listening_to, name);
		 			}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + item2.uri;
					}
	        	} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = describeTrack(playlist.getCurrentItem());
				}
				// Empty text, or the wrapper around an empty track text, falls back to the app
				// name.
				if (text.length() == 0 || text.equals(getString(R.string.listening_to, ""))) {
					text = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackTitleId));
				}
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		 		intent.setType("text/plain");
		 		intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
	    		startActivity(intent);
	        	handled = true;
	        	break;
	        }
        	case R.id.preferences: {
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
	        	handled = true;
	        	break;
        	}
	        case R.id.stop: {
	        	if (audioService != null) {
	        		startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	        	}
				handled = true;
	        	break;
	        }
        	case R.id.shuffle_mode_off: {
        		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        		break;
        	}
	        case R.id.shuffle_mode_on: {
        		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
	        	break;
	        }
            case R.id.repeat_mode_off: {
				// Repeat choices are handled only when a playlist exists; otherwise handled stays
				// false and the item goes to the superclass.
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
        		break;
        	}
        	case R.id.repeat_mode_all: {
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
        		break;
        	}
	        case R.id.repeat_mode_single: {
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
	        	break;
	        }
	        case R.id.refresh: {
	        	// Save list item position in case playlist is reloaded
	        	savePosition();

				// Expand playlist again
				expandPlaylist();

				buildEventName();
				getActivityTitleForAnalytics();

				handled = true;

				break;
	        }
            case R.id.goto_current_track: {
            	// The same condition as in onPrepareOptionsMenu: the service plays this playlist
            	// and a current index exists; otherwise a toast explains there is no current
            	// track.
            	if (playlist != null && audioService != null) {
            		boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
            		int pos = playlist.getCurrentIndex();
            		if (playingThisPlaylist && pos != -1) {
    					Intent intent = new Intent(this, Podcast19163_Episode.class);
    					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    					intent.putExtra("TRACK_INDEX", pos);
    					Podcast19163_PlaylistManager.setCurrentPlaylist(playlist);
    					startActivity(intent);
            		} else {
            			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            		}
            	} else {
            		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            	}
	        	handled = true;
	        	break;
	        }
	        default:
	        	break;
        }
        return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// Saves the first fully visible row and the playback state each time the screen loses
		// focus.
		super.onPause();

		// Position and state
		savePosition();

		// Retaining instance flag
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
        		// Each section (artist, album, year, stream details, description) shows its
        		// heading, divider and text only when its field is non-empty, and hides all three
        		// otherwise. An empty title falls back to the track_has_no_title string.
        		if (showingTrackInfo && trackInfoView != null) {
		            TextView titleView = ((TextView) trackInfoView.findViewById(R.id.title_text));
		            if (titleView != null) {
		            	if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
		            		titleView.setText(trackInfoTitle);
		            	} else {
		            		titleView.setText(getString(R.string.track_has_no_title));
		            	}
		            }
		            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
		            View artistLineView = (View) trackInfoView.findViewById(R.id.artist_line);
		            TextView artistView = ((TextView) trackInfoView.findViewById(R.id.artist_text));
		            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
		            	if (artistHeadingView != null) {
		            		artistHeadingView.setVisibility(View.VISIBLE);
		            	}
		            	if (artistLineView != null) {
		            		artistLineView.setVisibility(View.VISIBLE);
		            	}
		            	if (artistView != null) {
		            		artistView.setText(trackInfoArtist);
		            		artistView.setVisibility(View.VISIBLE);
		            	}
		            } else {
		            	if (artistHeadingView != null) {
		            		artistHeadingView.setVisibility(View.GONE);
		            	}
		            	if (artistLineView != null) {
		            		artistLineView.setVisibility(View.GONE);
		            	}
		            	if (artistView != null) {
		            		artistView.setVisibility(View.GONE);
		            	}
		            }
		            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
		            View albumLineView = (View) trackInfoView.findViewById(R.id.album_line);
		            TextView albumView = ((TextView) trackInfoView.findViewById(R.id.album_text));
		            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
		            	if (albumHeadingView != null) {
		            		albumHeadingView.setVisibility(View.VISIBLE);
		            	}
		            	if (albumLineView != null) {
		            		albumLineView.setVisibility(View.VISIBLE);
		            	}
		            	if (albumView != null) {
		            		albumView.setText(trackInfoAlbum);
		            		albumView.setVisibility(View.VISIBLE);
		            	}
		            } else {
		            	if (albumHeadingView != null) {
		            		albumHeadingView.setVisibility(View.GONE);
		            	}
		            	if (albumLineView != null) {
		            		albumLineView.setVisibility(View.GONE);
		            	}
		            	if (albumView != null) {
		            		albumView.setVisibility(View.GONE);
		            	}
		            }
		            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
		            View yearLineView = (View) trackInfoView.findViewById(R.id.year_line);
		            TextView yearView = ((TextView) trackInfoView.findViewById(R.id.year_text));
		            if (trackInfoYear != null && trackInfoYear.length() > 0) {
		            	if (yearHeadingView != null) {
		            		yearHeadingView.setVisibility(View.VISIBLE);
		            	}
		            	if (yearLineView != null) {
		            		yearLineView.setVisibility(View.VISIBLE);
		            	}
		            	if (yearView != null) {
		            		yearView.setText(trackInfoYear);
		            		yearView.setVisibility(View.VISIBLE);
		            	}
		            } else {
		            	if (yearHeadingView != null) {
		            		yearHeadingView.setVisibility(View.GONE);
		            	}
		            	if (yearLineView != null) {
		            		yearLineView.setVisibility(View.GONE);
		            	}
		            	if (yearView != null) {
		            		yearView.setVisibility(View.GONE);
		            	}
		            }
		            final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
		            View shoutcastLineView = (View) trackInfoView.findViewById(R.id.shoutcast_line);
		            TextView shoutcastView = ((TextView) trackInfoView.findViewById(R.id.shoutcast_text));
		            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
		            	if (shoutcastHeadingView != null) {
		            		shoutcastHeadingView.setVisibility(View.VISIBLE);
		            	}
		            	if (shoutcastLineView != null) {
		            		shoutcastLineView.setVisibility(View.VISIBLE);
		            	}
		            	if (shoutcastView != null) {
		            		shoutcastView.setText(trackInfoShoutcast);
		            		shoutcastView.setVisibility(View.VISIBLE);
		            	}
		            } else {
		            	if (shoutcastHeadingView != null) {
		            		shoutcastHeadingView.setVisibility(View.GONE);
		            	}
		            	if (shoutcastLineView != null) {
		            		shoutcastLineView.setVisibility(View.GONE);
		            	}
		            	if (shoutcastView != null) {
		            		shoutcastView.setVisibility(View.GONE);
		            	}
		            }
		            final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
		            final View descriptionLineView = (View) trackInfoView.findViewById(R.id.description_line);
		            final TextView descriptionView = ((TextView) trackInfoView.findViewById(R.id.description_text));
		            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
		            	if (descriptionHeadingView != null) {
		            		descriptionHeadingView.setVisibility(View.VISIBLE);
		            	}
		            	if (descriptionLineView != null) {
		            		descriptionLineView.setVisibility(View.VISIBLE);
		            	}
		            	if (descriptionView != null) {
		            		descriptionView.setText(trackInfoDescription);
		            		descriptionView.setVisibility(View.VISIBLE);

		            		// Restore scroll position
		        			final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
		        			if (scrollView != null) {
		        				// Scroll once the layout has been done
		        				scrollView.post(new Runnable() {

									@Override
		        			        public final void run() {
		        			            scrollView.scrollTo(0, trackInfoScrollY);
		        			        }

		        			    });
		        			}
		            	}
		            } else {
		            	if (descriptionHeadingView != null) {
		            		descriptionHeadingView.setVisibility(View.GONE);
		            	}
		            	if (descriptionLineView != null) {
		            		descriptionLineView.setVisibility(View.GONE);
		            	}
		            	if (descriptionView != null) {
		            		descriptionView.setVisibility(View.GONE);
		            	}
		            }
		        }

            	break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
            	// Picks a fetch by item kind. A live stream uses MetadataFetchTask, but only when
            	// its URI differs from lastHtml; otherwise empty info is shown at once. An asset
            	// uses AssetInfoTask on an opened AssetFileDescriptor, and anything else uses
            	// UrlInfoTask on the URI. Every task reports through TrackInfoCallback into
            	// showTrackInfo.
            	final AudioItem audioItem = pendingItem;
            	if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						if (isNewHtml(audioItem.uri)) {
							pendingItem = audioItem;
							TrackInfoCallback callback = new TrackInfoCallback(audioItem);
							MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
							pendingTask = metadataTask;
							metadataTask.execute(new String[]{audioItem.uri});
						} else {
							showTrackInfo(audioItem, TrackInfo2.empty());
						}
					} else {
						pendingItem = audioItem;
						TrackInfoCallback callback = new TrackInfoCallback(audioItem);
						if (audioItem.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							pendingTask = assetTask;
							try {
								String uri = audioItem.uri;
								String folder = playlist.folder;
								// A non-empty folder is prefixed to the asset path; for example,
								// folder "F" and URI "a.mp3" open "F/a.mp3".
								if (folder != null && !"".equals(folder)) {
									uri = folder + "/" + uri;
								}
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
							} catch (IOException e) {
								// When the asset cannot be opened, the pending state is cleared
								// and empty info is shown from a posted Runnable, after
								// onPrepareDialog has returned.
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											showTrackInfo(audioItem, TrackInfo2.empty());
										}
									});
								}
							}
						} else {
							UrlInfoTask urlTask = new UrlInfoTask(callback);
							pendingTask = urlTask;
							urlTask.execute(new String[]{audioItem.uri});
						}
					}
				} else {
					// With no item to fetch, the progress dialog is swapped for the info dialog
					// built from the fields already held.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								showDialog(DIALOG_TRACK_INFO);
							}
						});
					}
				}


            	break;
            }
        }
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Goto current podcastItem
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			// The go-to-current-track item is visible only when the service plays this playlist
			// and the playlist has a current index other than -1.
			if (playlist != null && audioService != null) {
				boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				int pos = playlist.getCurrentIndex();
				item.setVisible(playingThisPlaylist && pos != -1);
			} else {
				item.setVisible(false);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	private boolean canWriteSettings() {
		// Before API 23, writing system settings is granted at install time, so no runtime check
		// exists and true is returned.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		// The pending state is cleared at once; the dialog swap and field updates run later on the
		// handler's thread. Artist, album and year are always cleared here. onTrackInfo in
		// TrackInfoCallback takes a separate path for tag results.
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String property = System.getProperty("line.separator");
					// The comparison with TrackInfo2.empty() is by reference. With real info, a
					// non-empty song title is added below the item title after two line
					// separators.
					if (info != null && info != TrackInfo2.empty()) {
		            	if (info.getSongTitle().length() > 0) {
		            		trackInfoTitle = item.title + property + property + info.getSongTitle();
		            	} else {
		            		trackInfoTitle = item.title;
		            	}
		            	// A status of 0 shows the offline string and any other value the online
		            	// one, followed by lines for current and unique listeners, peak and
		            	// maximum listeners, and bitrate.
		            	trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
		            			+ property
		            			+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + property
		            			+ getString(R.string.metadata_peak_listeners, info.peakListeners) + property
		            			+ getString(R.string.metadata_max_listeners, info.maxListeners) + property
		            			+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
		            	trackInfoShoutcast = "";
					}
	            	trackInfoArtist = "";
	            	trackInfoAlbum = "";
	            	trackInfoYear = "";
	            	trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// Request codes are the menu groups 1 to 3. When the first result is granted, setAsSound
		// runs with the stored position and the matching sound type. The pending fields are
		// cleared after every result: granted, denied or unknown.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionId, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingPermissionGroup = -1;
		pendingPermissionId = -1;
	}	
	
	private void requestStoragePermission(final int group, final int position) {
		// Remember which permission group and item is to be processed when permission is granted
		pendingPermissionGroup = group;
		pendingPermissionId = position;

		// Check if we have the permission to write to external storage
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // If the storage permission is missing and a rationale is due, a dialog is shown
            // first, and its positive button requests the permission using the stored group as the
            // request code. Declining or cancelling clears the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show message then request permission
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
	
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
				                // Request permission
				                ActivityCompat.requestPermissions(Podcast19163.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionGroup);
				                break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
				            	pendingPermissionGroup = -1;
				            	pendingPermissionId = -1;
				            	break;
						}
					}
                	
                }, new DialogInterface.OnCancelListener() {
	
					@Override
					public final void onCancel(DialogInterface dialog) {
	                	pendingPermissionGroup = -1;
	                	pendingPermissionId = -1;
					}
                	
                });
            } else {
	            // Directly ask for the permission.
	            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, group);                
            }
        } else {
			// Permission is already granted, so we can just go ahead and set the sound
			switch (group) {
				// With the permission already granted, the sound is set at once and the pending
				// state is cleared.
				case 1:
					// Ringtone
					setAsSound(pendingPermissionId, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					// Notification sound
					setAsSound(pendingPermissionId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					// Alarm sound
					setAsSound(pendingPermissionId, RingtoneManager.TYPE_ALARM);
					break;
				default:
					// Unknown action
					break;
			}
			pendingPermissionGroup = -1;
	        pendingPermissionId = -1;
        }
	}
	
	private void requestWriteSettingsPermission(final int group, final int position) {
		// Remember which permission group and item is to be processed when permission is granted
		pendingPermissionGroup = group;
		pendingPermissionId = position;

		// Show message then request permission
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the system screen where this app can be allowed to modify system
						// settings, with the package URI pointing at this app.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				        intent.setData(Uri.parse("package:anwar.zahid.ceramah.offline.majelis.ulama"));
				        startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
		            	pendingPermissionGroup = -1;
		            	pendingPermissionId = -1;
		            	break;
				}
			}
    	
        }, new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialog) {
            	pendingPermissionGroup = -1;
            	pendingPermissionId = -1;
			}
    	
        });
	}
	
	/**
	 * Called when the user returns from the system settings screen where the write-settings permission can be granted.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Code 50 matches the settings screen request. If writing is now allowed and a group and
		// position are still remembered, the flow continues to the storage permission step;
		// otherwise the pending state is cleared.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// User has allowed writing settings, so continue
				if (pendingPermissionGroup != -1 && pendingPermissionId != -1) {
					requestStoragePermission(pendingPermissionGroup, pendingPermissionId);
	            }
			} else {
				pendingPermissionGroup = -1;
			    pendingPermissionId = -1;
			}
		}
        super.onActivityResult(requestCode, resultCode, intent);
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonClickListener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons and tells them apart by the which argument; back
		// or outside taps go to the cancel listener.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
			   .setPositiveButton(android.R.string.yes, buttonClickListener)
			   .setNegativeButton(android.R.string.no, buttonClickListener)
			   .setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable playlists are reloaded on restart. EXPANDED status starts a new
		// expansion, SAVED loads the file with a one-day max age, and any other status does
		// nothing.
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Podcast19163_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 24 * 60 * 60 * 1000; // 1 day
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained across a configuration change; onPause resets
		// it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// pendingItem is written only when non-null, so getParcelable returns null after a restore
		// when no fetch was pending.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the info dialog is
		// showing; otherwise the field keeps its last value, which is not written to the bundle.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		// These keys mirror the ones read back in onCreate.
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// Supplies the layout containing the recycler, the ad container, the time view and the
		// track title view looked up elsewhere.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onStart() {
		// Reads the default play mode, binds the audio and cache services, and registers the four
		// receivers. Each step is guarded by its flag or a null receiver, so a second onStart
		// without an onStop does not bind or register twice. onStop undoes each step.
		super.onStart();
		
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// Create audio service if it hasn't been bound yet
		startAudioService();

		// Bind to the service
		if (!cacheBound && !cacheBindRequested) {
			// The flag is set before bindService, so a second onStart during a pending connection
			// does not bind again.
			cacheBindRequested = true;
			bindService(new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DELETED");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.LOADED");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.CANCELLED");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, filter);
			}
		}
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
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.RINGTONE_SET");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19163.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19163.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19163.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19163.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
	}

	private void startAudioService() {
		// BIND_AUTO_CREATE creates the audio service if it is not running. The START intent
		// carries player type 2, the value this activity writes to the service's playerType
		// everywhere.
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent audioIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onStop() {
		// Steps run in this order: save the playlist, cancel the sync task, unbind the audio
		// service, detach the cache store from the adapter, unbind the cache service, unregister
		// the receivers, drop cached views and hide the refresh indicator. The store is detached
		// before unbinding so list rows stop querying the cache service.
		super.onStop();

		// Save playlist
		if (playlistExpandable && !Podcast19163_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

		if (audioBound || audioBindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}
		PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheStore(null);
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		trackTitleView = null;
		seekBar = null;

		hideRefreshIndicator();
	}

	private void savePosition() {
		// The first fully visible row is stored as listIndex, with -1 for no such row replaced by
		// 0; refreshList scrolls back to it. The playback state name and current index are saved
		// too. commit writes synchronously.
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == -1) {
				pos = 0;
			}
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
	    	if (settings != null) {
	    		SharedPreferences.Editor editor = settings.edit();
	    		if (editor != null) {
	    			editor.putInt("listIndex", pos);
	    			if (playlist != null) {
		    			editor.putString("playerState", playlist.playbackState.name());
		    			editor.putInt("currentTrack", playlist.getCurrentIndex());
	    			}
	    			editor.commit();
				}
			}
		}
	}

	// Carries the audio service's current track and state over to the given playlist and hands it to the service
	private void syncWithAudioService(Playlist newPlaylist) {
		// If the service's playlist is not equal to the activity's playlist and not the same as
		// the new one, the method returns without handing anything over. Otherwise the current
		// index is carried across, the service's state is copied, and the new playlist goes to the
		// service. With no service playlist, the new one is simply handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.checkState();
				if (!audioPlaylist.isEqualTo(playlist)) {
					if (!audioPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = audioPlaylist.getCurrentIndex();
					// The service playlist's index is trusted only while it still points at the
					// service's current item. For example, index 3 matching the current item stays
					// 3, but a mismatch searches the new playlist, first by item and then by URI,
					// so a URI found at position 5 gives 5.
					if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							index = newPlaylist.indexOf(audioItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// A -1 or out-of-range index leaves the new playlist's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Runs off the UI thread to reconcile cache entries with the playlist and the service, and
	 * returns whether any cache state changed, so onPostExecute redraws the list only once.
	 * Cancellation is checked before each item, and fields are read once at the start.
	 */
	final class CacheStatusSyncTask extends AsyncTask {

		public CacheStatusSyncTask() {}

		@Override
		protected final Object doInBackground(Object[] args) {
			final Playlist playlist = Podcast19163.this.playlist;
			final AudioService audioService = Podcast19163.this.audioService;
			boolean needsChangedBroadcast = false;
			if (playlist == null || cacheService == null) {
				return new Boolean(needsChangedBroadcast);
			}

    		// File existence is checked only when storage is available, so unavailable storage
    		// does not mark every cached entry as uncached. Queued downloads start only when
    		// auto-download is enabled.
    		boolean removeExtraneousFiles = StorageUtils.isStorageAvailable();
    		boolean startQueuedDownloads = StorageUtils.isAutoDownloadEnabled();

			if (audioService != null) {
				boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				AudioItem currentItem;
				if (playingThisPlaylist) {
					currentItem = audioService.getCurrentItem();
				} else {
					// When another playlist is playing, the empty item serves as the current item
					// for the comparisons below.
					currentItem = AudioItem.empty();
				}
				int count = playlist.size();
				for (int i = 0; i < count; i++) {
					if (isCancelled()) {
						break;
					}
					AudioItem item = playlist.getItem(i);
					if (item != null) {
						String uri = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);
						if (cacheService.containsItem(uri)) {
							CacheItem cacheItem = cacheService.getItem(uri);
							// Mark item as not cached when its file can be checked and is missing
							if (cacheItem.cached && removeExtraneousFiles && !isCachedFilePresent(uri)) {
								cacheService.setCached(uri, false);
								needsChangedBroadcast = true;
							}
							CacheItem.CacheStatus status = cacheItem.status;
							// The else branch runs for every status other than QUEUED, and also
							// for QUEUED items when auto-download is off. It resets a PLAYING or
							// STREAMING status left on an item that is no longer current to
							// STOPPED.
							if (startQueuedDownloads && status == CacheItem.CacheStatus.QUEUED) {
								// Start queued downloads of non-live remote items
								if (item.isRemote() && !item.type.isLiveStream()) {
									cacheService.downloadAudio(item.uri, false, false);
								}
							} else {
								// If item is playing or streaming, but not the current item, stop it
								boolean isPlaying = (status == CacheItem.CacheStatus.PLAYING);
								boolean isStreaming = (status == CacheItem.CacheStatus.STREAMING);
								if (isPlaying || isStreaming) {
									if (!playingThisPlaylist || !isCurrentItem) {
										cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
										needsChangedBroadcast = true;
									}
								}
							}
						}
						// If item is current item, update its status
						if (playingThisPlaylist && isCurrentItem) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
									needsChangedBroadcast = true;
								} else {
									cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
									needsChangedBroadcast = true;
								}
							} else if (audioService.isPaused()) {
								cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
								needsChangedBroadcast = true;
							}
						}
					}
				}
			} else {
				// Without an audio service, only the missing-file check runs.
				int count = playlist.size();
				for (int i = 0; i < count; i++) {
					if (isCancelled()) {
						break;
					}
					AudioItem item = playlist.getItem(i);
					if (item != null) {
						String uri = item.uri;
						if (cacheService.containsItem(uri) && cacheService.getItem(uri).cached
								&& removeExtraneousFiles && !isCachedFilePresent(uri)) {
							// Mark item as not cached when its file can be checked and is missing
							cacheService.setCached(uri, false);
							needsChangedBroadcast = true;
						}
					}
				}
			}
			return new Boolean(needsChangedBroadcast);
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean needsChangedBroadcast = (Boolean)result;
			// A cancelled task never redraws, even if it changed cache entries before stopping.
			if (!isCancelled()) {
				if (needsChangedBroadcast && recyclerView != null) {
					// Refresh the list once at the end of synchronization
		            RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    		if (adapter != null) {
		            	adapter.notifyDataSetChanged();
					}
				}
			}
		}
		
		@Override
		protected final void onCancelled() {
		}

	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast is ignored unless the service is playing this playlist. A state
			// change redraws the list, a position change moves the seek bar and time text, and an
			// error message becomes the track title text.
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.STATE_CHANGED".equals(action)) {
					intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.STATE");
					intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 0);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// A missing position extra reads as 0.
						int seekPos = intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPos);
						if (currentTimeView == null) {
							currentTimeView = (TextView)findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(TimeFormatter.formatTime(seekPos));
						}
					}
				} else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				} else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Reacts to cache broadcasts. A status change redraws the list. DOWNLOADED or
			// ALREADY_IN_CACHE may start playback, DELETED shows a toast for tracks in this
			// playlist, and LOADED for this activity's cache file starts a sync. An error shows
			// its message.
			String action = intent.getAction();
			if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    		if (adapter != null) {
	    			adapter.notifyDataSetChanged();
				}
			} else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// If track is in playlist and autoplay was requested, start playing it
					int pos = -1;
					if (playlist != null) {
						pos = playlist.indexOfUri(fromUri);
					}
					// Playback starts only when the URI is in this playlist and AUTOPLAY was
					// requested; the playlist is handed to the service first so the track index
					// refers to the right list.
					if (pos != -1 && intent.getBooleanExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", false)) {
						if (audioService != null) {
							// Make sure correct playlist is loaded in service
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
		    				audioService.setActive(true);
						}
						// Send play request
						Intent playIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PLAY", null, Podcast19163.this, AudioService.class);
						playIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", pos);
						playIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
						startService(playIntent);
						// After the play request, startAudioService binds the service if this
						// activity is not already bound or binding.
						startAudioService();
					}
				}
			} else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DELETED".equals(action)) {
				// If track is in playlist, show toast to say it was deleted
				String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						if (playlist.indexOfUri(fromUri) != -1) {
							Toast.makeText(Podcast19163.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.LOADED".equals(action)) {
				// Track loading of cache data by service
				String targetFileName = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILENAME");
				if (targetFileName != null) {
					// Only the cache file this activity requested in cacheConnection counts;
					// LOADED broadcasts for other files are ignored.
					if (targetFileName.equals("Podcast19163_cache.dat")) {
						loadTask = new CacheStatusSyncTask();
						if (loadTask != null) {
							loadTask.execute();
						}
			            RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    		if (adapter != null) {
			            	adapter.notifyDataSetChanged();
						}
					}
				}
			} else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ERROR".equals(action)) {
				// Show the error message
				String errorMessage = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
		    		Toast.makeText(Podcast19163.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// For both LOADED and EXPANDED, the check against the service is made before the field
			// is replaced, because afterwards it would compare against the new playlist. The new
			// playlist comes from the manager's static slot, gets repeat OFF and the current
			// shuffle mode, is synced with the service and shown, and goes to the service when the
			// service had no playlist or the old one.
			String action = intent.getAction();
			if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19163.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean playingThisPlaylist = false;
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();				
				if (audioService != null) {
					playingThisPlaylist = (audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSameAs(playlist));
				}
				Playlist playlist = Podcast19163_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Podcast19163.this.playlist = playlist;
					Podcast19163.this.playlist.repeatMode = repeatMode;
					Podcast19163.this.playlist.shuffleMode = shuffleMode;
					syncWithAudioService(Podcast19163.this.playlist);
					refreshList();
					// Only the loaded path saves here; the expanded path already asked the manager
					// to save through SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (playingThisPlaylist) {
						audioService.setPlaylist(Podcast19163.this.playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Start a new expand operation
				expandPlaylist();
			} else if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19163.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingThisPlaylist = false;
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();				
				if (audioService != null) {
					playingThisPlaylist = (audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSameAs(playlist));
				}
				Playlist playlist = Podcast19163_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Podcast19163.this.playlist = playlist;
					Podcast19163.this.playlist.repeatMode = repeatMode;
					Podcast19163.this.playlist.shuffleMode = shuffleMode;
					syncWithAudioService(Podcast19163.this.playlist);
					refreshList();
					if (playingThisPlaylist) {
						audioService.setPlaylist(Podcast19163.this.playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}

				hideRefreshIndicator();
			} else if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19163.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19163.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant. Only ERROR_EXPANDING gets handling, which hides the
					// refresh indicator.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshIndicator();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	private void setTrackTitle(String text) {
		// The text is stored first so onSaveInstanceState can keep it even when the view cannot be
		// found.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private String describeTrack(AudioItem item) {
		// Builds "title (artist, album, date) uri", leaving out missing parts and the parentheses
		// when all three are missing, then wraps the result in listening_to. For example, title
		// "T" and album "A" give "T (A) uri". With no title, only the URI is used, and with
		// neither, the wrapper holds an empty string, which callers detect.
		String trackInfo = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.date;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (!hasArtist && !hasAlbum && !hasYear) {
					trackInfo = title;
				} else {
					trackInfo = title + " (";
					if (hasArtist) {
						trackInfo += artist;
						if (hasAlbum) {
							trackInfo += ", " + album;
						}
						if (hasYear) {
							// The date string goes through DateParser and is formatted as an
							// abbreviated date in the device locale.
							trackInfo += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasAlbum) {
						trackInfo += album;
						if (hasYear) {
							trackInfo += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasYear) {
						trackInfo += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					trackInfo += ")";
				}
				if (trackInfo.length() > 0) {
					trackInfo += " ";
				}
				trackInfo += item.uri;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					trackInfo = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackInfo);
	}

	// Receives the result of a track info task and shows it
	final class TrackInfoCallback implements MetadataFetchTask.DownloadCallback, InfoCallback {
		/**
		 * The item the fetch was started for; each callback route passes it on, so the dialog
		 * shows that item's title and description.
		 */
		final AudioItem topItem;

		public TrackInfoCallback(AudioItem item) {
			topItem = item;
		}

		@Override
		public final void onResult(TrackInfo2 info) {
			// A successful fetch goes straight to showTrackInfo with the received info.
			showTrackInfo(topItem, info);
		}

		// Only error codes -3 and -1 keep the returned html in lastHtml. The dialog then shows no
		// stream details.
		@Override
		public final void onError(String html, int errorCode) {
			if (errorCode == -3 || errorCode == -1) {
				lastHtml = html;
			}
			showTrackInfo(topItem, null);
		}

		// A tag task's result fills the artist, album and year.
		@Override
		public final void onTrackInfo(TrackInfo info) {
			// A new Podcast19163_TrackInfoCallback, built with this activity and the item, handles
			// each tag result.
			new Podcast19163_TrackInfoCallback(Podcast19163.this, topItem).onTrackInfo(info);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int mutedLight, int vibrantLight) {
		// -1 means no muted-light swatch colour, so the previous toolbar colour is kept.
		if (mutedLight != -1) {
			toolbarColor = mutedLight;
		}
	}

	private boolean isNewHtml(String html) {
		// Null gives false. The caller passes a stream URI, so a fetch is skipped when lastHtml
		// holds exactly that URI.
		return html != null && !html.equals(lastHtml);
	}

}
