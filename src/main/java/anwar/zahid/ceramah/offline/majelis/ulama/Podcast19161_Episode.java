/*
 * Drives the screen for one podcast episode. It shows the selected track's details, mirrors and
 * controls playback in a bound AudioService, and manages the track's offline copy through a bound
 * AudioCacheService. onStart fetches the shared playlist from Podcast19161_PlaylistManager, binds
 * both services and registers three broadcast receivers; onStop saves the cache file, unbinds and
 * unregisters them, so each service reference can be null and every use is guarded. The shown
 * track is trackIndex into playlist, and most checks compare it with the service's playlist and
 * current index to decide whether this screen's track is the one loaded. The cache service's
 * per-file priority doubles as the stored seek position, so a track reopened later puts its slider
 * back where it was left.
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

import java.util.Date;

public class Podcast19161_Episode extends AndromoActivity {
	/**
	 * Podcast id, looked up in onCreate only while it is still -1; showTrack passes it to
	 * AppUtils.getAppName.
	 */
	int categoryId = -1;

	/**
	 * Static and never reassigned in this class. When false, onPrepareOptionsMenu hides download,
	 * cancel and delete, and the context menu skips its two download entries.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
	 */
	private boolean shareEnabled = true;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private SeekBar seekBar;
	/**
	 * These options-menu items are captured in onCreateOptionsMenu and stay null until then, so
	 * updateGotoItem and updateMenuItems change nothing before the menu exists.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Looked up lazily by each receiver branch that touches it, because the broadcasts can arrive
	 * before anything else has needed the bar.
	 */
	private ProgressBar downloadProgress;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView statusTextView;
	
	private Playlist playlist;
	/**
	 * Index into playlist of the shown track, -1 until showTrack accepts one. It is saved under
	 * the key Track and compared with the service's current index to tell whether this track is
	 * the one loaded.
	 */
	private int trackIndex = -1;

	/**
	 * Shared by every instance; isParentReachable passes it this activity and the string material
	 * and returns its answer unchanged.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		boolean retValue;

		retValue = parentChecker.isReachable(this, "material");

		return retValue;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		// finish runs before the default back handling, so that handling acts on an activity that
		// is already finishing.
		this.finish();
		super.onBackPressed();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Adds an item only when the menu lacks that id, so building the context menu again cannot
	 * produce duplicate entries. The text resource becomes the title, and no group or order is
	 * set.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int menuItemId, int textResourceId) {
		MenuItem item = menu.findItem(menuItemId);
		if (item == null) {
			menu.add(Menu.NONE, menuItemId, Menu.NONE, textResourceId);
		}
	}

	/**
	 * Runs when the AudioService bind completes and reconciles this screen's playlist with the one
	 * the service already holds before restoring any paused state.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service. A null result leaves audioBound false
			// and skips everything below.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

			if (audioService != null) {
				audioBound = true;
				// The sync runs before the playlists are reconciled, so it compares the shown
				// track with whatever playlist the service held at bind time.
				syncPlayback();
				if (playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						// For the same playlist, the screen adopts the service's instance so that
						// current index and playback state are read from one shared object.
						if (playlist.isSameAs(servicePlaylist)) {
							playlist = servicePlaylist;
						} else {
							// Counts Paused as well as Preparing and Playing. A service in any of
							// these states keeps its own playlist and is not interrupted.
							boolean isPlayingOrPreparing =
									servicePlaylist.playbackState == AudioService.PlaybackState.Preparing ||
											servicePlaylist.playbackState == AudioService.PlaybackState.Playing ||
											servicePlaylist.playbackState == AudioService.PlaybackState.Paused;
							if (!isPlayingOrPreparing) {
								// Only a service in none of those states receives this screen's
								// playlist, tagged with player type 2 like every other hand-off in
								// this class.
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
							}
						}
					} else {
						// An empty or missing service playlist is replaced with ours.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					// Rebuilds the options menu so the goto-track and download items reflect the
					// newly bound service.
					supportInvalidateOptionsMenu();

					// Restarts the time blink when the service is paused on this exact track, for
					// example after returning to the screen during a pause. The item comparison
					// guards against matching indices that hold different items.
					if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
						if (audioService.state == AudioService.PlaybackState.Paused) {
							AudioItem currentAudioItem = playlist.getCurrentItem();
							if (currentAudioItem != null && currentAudioItem.isSameAs(audioService.getCurrentItem())) {
								startBlink();
							}
						}
					}
				} else {
					// With no playlist of its own, the screen adopts the service's playlist only
					// for player type 2. The activity class must also match the stored class name
					// in full or contain the stored name fragment. The service's current track is
					// then shown.
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() > 0) {
						if (audioService.getPlayerType() == 2) {
							String playerClassName = Podcast19161_Episode.this.getClass().getName();
							if (playerClassName.equals(servicePlaylist.activityClassName) || playerClassName.contains(servicePlaylist.classNameFragment)) {
								playlist = servicePlaylist;
								showTrack(playlist.getCurrentIndex());
							}
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Android calls this only when the service connection is lost unexpectedly. A normal
			// unbind happens in onStop, which clears the same fields itself.
			audioBound = false;
			audioService = null;
		}
	};
	private boolean audioBound;
	/**
	 * Stays true from bindService until onStop, so onStart does not bind again while a connection
	 * is still pending.
	 */
	private boolean audioBindRequested;
	private AudioService audioService;

	/**
	 * When the cache service binds, it is asked to load this podcast's cache file, and then the
	 * status, saved position and menu are filled in for the shown track.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			if (audioCacheService != null) {
				// A LOADED broadcast naming this same file refreshes the menu again in the cache
				// receiver.
				audioCacheService.requestFile("Podcast19161_cache.dat");
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(trackIndex);
					if (playlistItem != null) {
						updateCacheStatus(playlistItem.uri);

						boolean filePlaying = false;

						if (audioService != null) {
							// If the audio service is already on this track, its live position
							// wins and the stored position is not applied to the slider.
							filePlaying = playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
						}

						if (!filePlaying) {
							restoreDownloadProgress(playlistItem.uri);
						}
					}

					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	private boolean cacheBound;
	/**
	 * Same pending-bind pattern as the audio flags; onStop unbinds when either flag is set.
	 */
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;

	/**
	 * Flipped on each blinker run. The view takes the value from before the flip, so successive
	 * runs alternate visible and invisible.
	 */
	private boolean blinkVisible;
	/**
	 * Runnable driven by BlinkTimer between startBlink and stopBlink. Toggling the current-time
	 * view makes it blink while playback is paused.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Starts as STREAM until onStart reads the stored preference. The play button and context Play
	 * use it, while the context Stream entry always passes STREAM.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Created with the activity, so its delayed runnable, the status restore after a deletion,
	 * runs on the main thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Runs once a second while the service plays. It moves the slider only when this track is
	 * loaded, shows 0:00 for positions of 0 or less, and reposts itself only while playing, so a
	 * pause or stop ends the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null) {
				if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
					boolean isAudioLoadedForCurrentPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
					boolean isPlayingThisTrack = isAudioLoadedForCurrentPlaylist && audioService.currentIndex == trackIndex;
					if (isPlayingThisTrack) {
						int seekPos = audioService.getPosition();
						if (seekPos > 0) {
							seekBar.setProgress(seekPos);
							setCurrentTime(TimeFormatter.formatTime(seekPos));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Finds the slider lazily. onStop nulls the field, so it must be looked up again after a
	 * restart.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast19161_activity_title);

		// Besides getting a click listener, each control is registered for the context menu, so a
		// long press opens the audio menu.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (categoryId == -1) {
			categoryId = AppUtils.getPodcastId(this, "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19161");
		}

		// Restores the track saved by onSaveInstanceState. The playlist is normally still null
		// here, and onStart then shows the restored index once it has fetched the playlist.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		// Runs only when a playlist is already held and no track was restored. The local
		// trackIndex shadows the field, which showTrack sets itself when the index has an item.
		if (playlist != null && trackIndex == -1) {
			Intent intent = this.getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast19161_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout);

		// Hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Applies a theme-derived tint before any toolbar swatch arrives.
		applyToolbarTint(-1);
	}

	/**
	 * Last swatch applied to the header and controls backgrounds; stays 0 until
	 * onToolbarSwatchReady passes a value other than -1.
	 */
	private int toolbarSwatch;
	/**
	 * Colour for the control icons and texts. It keeps this initial value when the theme provides
	 * no toolbar theme.
	 */
	private int toolbarTint = 0xDFFFFFFF;

	// -1 means: take the text color from the toolbar theme
	private void applyToolbarTint(int tint) {
		// When the toolbar_theme attribute resolves to 0, toolbarTint keeps its previous value.
		if (tint == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				toolbarTint = ThemeUtils.toColor(ThemeUtils.resolveTheme(this, toolbarTheme));
			}
		} else {
			toolbarTint = tint;
		}

		// SRC_IN paints the tint only where the icon has alpha, so each button keeps its shape but
		// takes the tint's colour.
		ImageView playImageView = (ImageView)findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}

		TextView currentTextView = (TextView)findViewById(R.id.time_current);
		if (currentTextView != null) {
			currentTextView.setTextColor(toolbarTint);
		}

		TextView statusTextView = (TextView)findViewById(R.id.status_text);
		if (statusTextView != null) {
			statusTextView.setTextColor(toolbarTint);
		}

		TextView totalTextView = (TextView)findViewById(R.id.time_total);
		if (totalTextView != null) {
			totalTextView.setTextColor(toolbarTint);
		}

		TextView trackTextView = (TextView)findViewById(R.id.track_text);
		if (trackTextView != null) {
			trackTextView.setTextColor(toolbarTint);
		}

		TextView dateTextView = (TextView)findViewById(R.id.date_text);
		if (dateTextView != null) {
			dateTextView.setTextColor(toolbarTint);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int tint) {
		// A swatch of -1 leaves the backgrounds at their layout colours, but the tint is still
		// applied, and a tint of -1 again falls back to the theme.
		if (swatch != -1) {
			toolbarSwatch = swatch;

			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarSwatch);
			}

			LinearLayout episodeHeaderLayout = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeHeaderLayout != null) {
				episodeHeaderLayout.setBackgroundColor(toolbarSwatch);
			}
		}

		applyToolbarTint(tint);
	}

	/**
	 * Sends the command first, then binds if not yet bound so the screen can follow the service.
	 * When already bound, it only resyncs the slider and buttons.
	 */
	private void startAudio(Intent intent) {
		startService(intent);
		if (!audioBound) {
			audioBindRequested = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		} else {
			syncPlayback();
		}
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected void onNewIntent(Intent newIntent) {
		// Handles the activity being reused for a new launch. The new intent replaces getIntent
		// for later reads, and the shared playlist replaces ours when the manager has one. A
		// missing TRACK_INDEX keeps the current track.
		if (newIntent != null) {
			this.setIntent(newIntent);

			Playlist intentPlaylist = Podcast19161_PlaylistManager.getCurrentPlaylist();

			if (intentPlaylist != null) {
				this.playlist = intentPlaylist;
			}

			int trackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	/**
	 * Shared by the play button and by the buttons container in its play state. Both start the
	 * shown track in the preferred play mode.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		public void onClick(View v) {
			playTrack(playMode);
			getActivityTitleForAnalytics();
		}
	}

	private final class PauseClickListener implements View.OnClickListener {
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Reacts to FileDownloader broadcasts only when their FROM_URI is the shown track's URI, so
	 * progress from other downloads never touches this screen.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					long progressBytes = intent.getLongExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TOTAL_BYTES", 0);
					// With a known total, the text shows x of y and both values are scaled by
					// TimeFormatter.scaleBytes for the bar, which hides once progress reaches the
					// total. A total of 0 shows only the bytes so far and leaves the bar alone.
					if (totalBytes > 0) {
						setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						int downloadProgressInt = TimeFormatter.scaleBytes(progressBytes);
						int totalSize = TimeFormatter.scaleBytes(totalBytes);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(totalSize);
							downloadProgress.setProgress(downloadProgressInt);
							downloadProgress.setVisibility(downloadProgressInt < totalSize ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}

					updateMenuItems();
				}
			} else if ("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					setStatusText(CacheItem.CacheStatus.CANCELLED);
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}

					updateMenuItems();
				}
			} else if ("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					// A non-empty ERROR_MESSAGE is shown inside error_message; otherwise the
					// generic ERROR label is used.
					String errorMessage = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheItem.CacheStatus.ERROR);
					}

					if (downloadProgress == null) {
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}

					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Handles cache-service broadcasts. LOADED is matched by cache filename and STATUS_CHANGE by
	 * its FILE extra; every other action is matched by FROM_URI against the shown track.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILENAME");
				if (filename != null && filename.equals("Podcast19161_cache.dat")) {
					updateMenuItems();
				}
			} else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					updateMenuItems();
				}
			} else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADED".equals(action) || "anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateMenuItems();
					boolean autoPlay = intent.getBooleanExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", false);
					if (autoPlay) {
						Intent serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						setStatusText(CacheItem.CacheStatus.PLAYING);
						// Status is recorded together with the audio service's current position as
						// priority when that service is bound; otherwise only the status is set.
						if (fromUri != null && audioCacheService != null && playlist != null) {
							int seekPos = -1;
							if (audioService != null) {
								seekPos = audioService.getPosition();
							}
							if (seekPos != -1) {
								audioCacheService.setPriorityAndStatus(fromUri, seekPos, CacheItem.CacheStatus.PLAYING);
							} else {
								audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.PLAYING);
							}
						}
						// The URI check above makes the shown index the entry this file belongs
						// to.
						serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", trackIndex);
						serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
						startAudio(serviceIntent);
					} else {
						setStatusText(CacheItem.CacheStatus.DOWNLOADED);
						if (fromUri != null && audioCacheService != null && playlist != null) {
							int seekPos = -1;
							if (audioService != null) {
								seekPos = audioService.getPosition();
							}
							if (seekPos != -1) {
								audioCacheService.setPriorityAndStatus(fromUri, seekPos, CacheItem.CacheStatus.DOWNLOADED);
							} else {
								audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			} else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
				// Shows the deleted message for 4500 ms, then restores a status: PLAYING or PAUSED
				// from the service when it is in that state, otherwise the cache's own status for
				// the shown track.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheItem.CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusText(CacheItem.CacheStatus.PAUSED);
									} else {
										if (audioCacheService != null) {
											setStatusText(audioCacheService.getStatus(getCurrentUrl()));
										}
									}
								} else {
									if (audioCacheService != null) {
										setStatusText(audioCacheService.getStatus(getCurrentUrl()));
									}
								}
								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast19161_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					setStatusText(CacheItem.CacheStatus.CANCELLED);
					updateMenuItems();
				}
			} else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					String message = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, message));
					} else {
						setStatusText(CacheItem.CacheStatus.ERROR);
					}
					updateMenuItems();
				}
			} else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// STATUS_CHANGE names its file under FILE rather than FROM_URI. STATUS must be the
				// name of a CacheStatus constant, because valueOf throws for any other string; a
				// null status is skipped.
				String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILE");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					String statusName = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.STATUS");
					if (statusName != null) {
						CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
						setStatusText(status);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Follows AudioService broadcasts and applies state changes only when they concern this exact
	 * track.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override 
		public void onReceive(Context context, Intent intent) { 
			String action = intent.getAction();
			if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.STATE");
				int playerType = intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.CURRENT_ITEM");

				// A match needs player type 2, a non-null item, the playlist's current index equal
				// to the shown track, and the broadcast item equal to that entry. Any mismatch
				// means another track or player changed state, so the screen falls back to its
				// idle look.
				if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
					onPlaybackStateChanged(AudioService.PlaybackState.valueOf(state));
					// Goto-track visibility is rechecked only when playback starts.
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGotoItem();
					}
				} else {
					resetSeekBar();
					updateButtons(false);
					stopBlink();
				}
			} else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.POSITION_CHANGED".equals(action)) {
				String filePlaying = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILE");
				// Positions for the shown file move the slider and are saved as the file's
				// priority, so the spot survives leaving the screen.
				if (isCurrentFile(filePlaying)) {
					int seekPos = intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.formatTime(seekPos));
					}

					if (audioCacheService != null) {
						audioCacheService.setPriority(filePlaying, seekPos);
					}
				}
			} else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.TRACK_CHANGED".equals(action)) {
				// The default of -1, or any index with no playlist item, leaves the screen
				// unchanged because showTrack acts only when the item exists.
				int newTrack = intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", -1);
				if (newTrack != trackIndex) {
					showTrack(newTrack);
				}
			} else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.ERROR".equals(action)) {
				// Shown only while bound. The broadcast is not matched against the shown track.
				if (audioService != null) {
					setStatusText(CacheItem.CacheStatus.ERROR);
				}
			}
		} 
	};

	/**
	 * Maps a service state to buttons, blink and status text for the shown track; showTrack
	 * repeats the same mapping from the polled state.
	 */
	private void onPlaybackStateChanged(AudioService.PlaybackState state) {
		updateButtons(state == AudioService.PlaybackState.Playing);

		if (state == AudioService.PlaybackState.Playing) {
			syncPlayback();
			stopBlink();
			// cacheStatusOr prefers a cache status such as DOWNLOADED over the plain PLAYING
			// fallback.
			setStatusText(cacheStatusOr(getCurrentUrl(), CacheItem.CacheStatus.PLAYING));
		} else if (state == AudioService.PlaybackState.Paused) {
			startBlink();
			setStatusText(CacheItem.CacheStatus.PAUSED);
		} else if (state == AudioService.PlaybackState.Stopped) {
			resetSeekBar();
			stopBlink();
			setStatusText(cacheStatusOr(getCurrentUrl(), CacheItem.CacheStatus.STOPPED));
		} else if (state == AudioService.PlaybackState.Preparing) {
			stopBlink();
			if (playlist != null) {
				AudioItem playlistAudioItem = playlist.getItem(trackIndex);
				// Buffering shows only for remote items that are not cached. A missing cache
				// service counts as not cached.
				if (playlistAudioItem != null && playlistAudioItem.isRemote()
						&& (audioCacheService == null || !audioCacheService.isCached(playlistAudioItem.uri))) {
					setStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}

	private boolean isPlayingCurrent() {
		// True when the bound service holds this playlist and its current index is the shown
		// track.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
	}

	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex. Every URI
	 * comparison here rejects empty values, so an empty URI never matches a broadcast.
	 */
	private String getCurrentUrl() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			return item != null ? item.uri : "";
		} else {
			return "";
		}
	}
	private boolean isCurrentFile(String file) {
		if (file != null && file.length() > 0 && file.equals(getCurrentUrl())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Starts the shown track in one of three ways. Local and asset files play directly; remote
	 * files play from cache or stream; outside STREAM mode an uncached file is downloaded and
	 * played when done. Live streams start nothing here.
	 */
	private void playTrack(PlayMode playMode) {
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				// The playlist goes to the service first and the service is activated, so the play
				// intent's TRACK_INDEX indexes into this playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}

				AudioItem playlistItem = playlist.getItem(trackIndex);
				if (playlistItem != null) {
					if (playlistItem.isLocalFile() || playlistItem.isAsset()) {
						Intent serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", trackIndex);
						serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
						// The resume point is the slider's current position, which is also stored
						// as the file's priority.
						int seekPos = getSeekPosition();
						serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_TO", seekPos);
						if (audioCacheService != null) {
							audioCacheService.setPriority(playlistItem.uri, seekPos);
						}
						setStatusText(CacheItem.CacheStatus.PLAYING);
						startAudio(serviceIntent);
					} else if (playlistItem.isLiveStream()) 
					{
					} else if (playlistItem.isRemote()) {
						if (audioCacheService != null) {
							if (audioCacheService.isCached(playlistItem.uri)) {
								Intent serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", trackIndex);
								serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
								int seekPos = getSeekPosition();
								serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_TO", seekPos);
								audioCacheService.setPriority(playlistItem.uri, seekPos);
								// For a cached file, STREAMING shows only if the service is still
								// streaming this same file; otherwise PLAYING shows.
								boolean isPlayingFile = isCurrentFile(audioService != null ? audioService.getCurrentItem().uri : "");
								if (isPlayingFile && audioService.isStreaming()) {
									setStatusText(CacheItem.CacheStatus.STREAMING);
								} else {
									setStatusText(CacheItem.CacheStatus.PLAYING);
								}
								startAudio(serviceIntent);
							} else {
								// An uncached file in STREAM mode plays straight from its URI.
								// PLAYING shows only when the service reports playing this file
								// from cache.
								if (playMode == PlayMode.STREAM) {
									Intent serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
									serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", trackIndex);
									serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
									int seekPos = getSeekPosition();
									serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_TO", seekPos);
									audioCacheService.setPriority(playlistItem.uri, seekPos);
									boolean isPlayingFile = isCurrentFile(audioService != null ? audioService.getCurrentItem().uri : "");
									if (isPlayingFile && audioService.isPlayingFromCache()) {
										setStatusText(CacheItem.CacheStatus.PLAYING);
									} else {
										setStatusText(CacheItem.CacheStatus.STREAMING);
									}
									startAudio(serviceIntent);
								} else if (isStreamable(playlistItem.uri)) {
									String url = playlistItem.uri;
									if (url != null && url.length() > 0) {
										if (StorageUtils.isExternalStorageAvailable()) {
											audioCacheService.setPriority(playlistItem.uri, getSeekPosition());
											boolean isDownloadStarting = audioCacheService.downloadAudio(url, false, true);
											if (!isDownloadStarting) {
												Toast.makeText(Podcast19161_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
											}
										} else {
											Toast.makeText(Podcast19161_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
										}
									}
								}
							}
						} else {
							Toast.makeText(Podcast19161_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	/**
	 * Falls back to 0 when the slider is missing.
	 */
	private int getSeekPosition() {
		int seekPos = 0;
		if (getSeekBar() != null) {
			seekPos = seekBar.getProgress();
		}
		return seekPos;
	}

	/**
	 * Pauses only when this track is the one loaded. The cache status becomes PAUSED before the
	 * pause command is sent.
	 */
	private void pausePlayback() {
		if (audioService != null) {
			boolean isPlayingFile = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
			if (isPlayingFile) {
				if (audioCacheService != null) {
					audioCacheService.setStatus(getCurrentUrl(), CacheItem.CacheStatus.PAUSED);
				}

				Intent serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(serviceIntent);
			}
		}
	}

	/**
	 * Puts the file's stored priority on the slider as its position. A priority of 0 or less
	 * leaves the slider as it is.
	 */
	private void restoreDownloadProgress(String file) {
		if (audioCacheService != null) {
			int priority = audioCacheService.getPriority(file);
			if (priority > 0 && getSeekBar() != null) {
				seekBar.setProgress(priority);
				setCurrentTime(TimeFormatter.formatTime(priority));
			}
		}
	}

	private void updateCacheStatus(String file) {
		if (audioCacheService != null) {
			CacheItem.CacheStatus status = audioCacheService.getStatus(file);
			setStatusText(status);
		}
	}

	/**
	 * QUEUED or DOWNLOADING counts as queued; without a cache service the result is false.
	 */
	private boolean isQueued(String file) {
		boolean queued = false;

		if (audioCacheService != null) {
			CacheItem.CacheStatus status = audioCacheService.getStatus(file);
			if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
				queued = true;
			}
		}

		return queued;
	}

	/**
	 * True for any status except QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, such as NONE,
	 * CANCELLED or ERROR. False without a cache service. It gates the download entries and the
	 * download path of playTrack.
	 */
	private boolean isStreamable(String file) {
		boolean streamable = false;

		if (audioCacheService != null) {
			CacheItem.CacheStatus status = audioCacheService.getStatus(file);
			if (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING) {
				streamable = true;
			}
		}

		return streamable;
	}

	/**
	 * Shows exactly one of play and pause, and points the whole buttons container at the matching
	 * listener, so tapping that area toggles playback.
	 */
	private void updateButtons(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = (View)findViewById(R.id.buttons);
		}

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

	private void resetSeekBar() {
		if (getSeekBar() != null) {
			seekBar.setProgress(0);
		}

		// The time text resets even when the slider is missing.
		setCurrentTime("0:00");
	}

	private void startBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Leaves the time visible after stopping, since the blink may have ended on an invisible run.
	 * Does nothing before the time view has been found.
	 */
	private void stopBlink() {
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The goto item shows when the bound service holds this playlist on a track other than the
	 * shown one. The menu is invalidated only when the visibility flips.
	 */
	private void updateGotoItem() {
		if (gotoTrackItem != null) {
			boolean gotoItemShown = gotoTrackItem.isVisible();
			boolean gotoItemVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && (playlist == null || playlist.getCurrentIndex() != trackIndex);

			if (gotoItemShown != gotoItemVisible) {
				gotoTrackItem.setVisible(gotoItemVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Counterpart of onPrepareOptionsMenu that toggles the download, cancel and delete items and
	 * invalidates the menu only if one of them changed. Here cancel needs status DOWNLOADING,
	 * while onPrepareOptionsMenu also accepts QUEUED.
	 */
	private void updateMenuItems() {
		boolean showSupportInvalidateOptionsMenu = false;

		if (audioCacheService != null && playlist != null) {
			String currentUrl = getCurrentUrl();
			AudioItem item = playlist.getItem(trackIndex);
			// Download entries apply only to remote items not yet cached; a local file never shows
			// them.
			boolean showDownloadMenuItems = item != null && item.isRemote() && !audioCacheService.isCached(currentUrl);

			if (downloadItem != null) {
				boolean showDownloadItem = downloadItem.isVisible();
				boolean allowDownloadItem = showDownloadMenuItems && isStreamable(currentUrl);

				if (showDownloadItem != allowDownloadItem) {
					downloadItem.setVisible(allowDownloadItem);
					showSupportInvalidateOptionsMenu = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean showCancelDownloadItem = cancelDownloadItem.isVisible();
				boolean allowCancelDownloadItem = showDownloadMenuItems;

				if (allowCancelDownloadItem) {
					CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
					if (audioCacheService != null) {
						status = audioCacheService.getStatus(currentUrl);
					}

					allowCancelDownloadItem = status == CacheItem.CacheStatus.DOWNLOADING;
				}

				if (showCancelDownloadItem != allowCancelDownloadItem) {
					cancelDownloadItem.setVisible(allowCancelDownloadItem);
					showSupportInvalidateOptionsMenu = true;
				}
			}

			if (deleteItem != null) {
				boolean showDeleteItem = deleteItem.isVisible();
				boolean allowDeleteItem = item != null && item.isRemote() && audioCacheService.isCached(getCurrentUrl());

				if (showDeleteItem != allowDeleteItem) {
					deleteItem.setVisible(allowDeleteItem);
					showSupportInvalidateOptionsMenu = true;
				}
			}
		} else {
			// Without a cache service or a playlist, every download-related item is hidden.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				showSupportInvalidateOptionsMenu = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				showSupportInvalidateOptionsMenu = true;
			}

			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				showSupportInvalidateOptionsMenu = true;
			}
		}

		if (showSupportInvalidateOptionsMenu) {
			supportInvalidateOptionsMenu();
		}
	}

	private void setStatusText(CacheItem.CacheStatus status) {
		if (statusTextView == null) {
			statusTextView = (TextView)findViewById(R.id.status_text);
		}

		if (statusTextView != null) {
			// STOPPED and READY clear the status line; every other status shows its label.
			if ((status != CacheItem.CacheStatus.STOPPED) && (status != CacheItem.CacheStatus.READY)) {
				statusTextView.setText(status.getLabel(this));
			} else {
				statusTextView.setText("");
			}
		}
	}

	/**
	 * Shows free text in the status line until the next setStatusText or setStatusMessage call
	 * replaces it.
	 */
	private void setStatusMessage(String statusMessage) {
		if (statusTextView == null) {
			statusTextView = (TextView)findViewById(R.id.status_text);
		}

		if (statusTextView != null) {
			statusTextView.setText(statusMessage);
		}
	}

	private void setCurrentTime(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}

		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}

	/**
	 * Looks the slider up again on each call. It fills the slider from the service when the
	 * service has this track prepared, otherwise from the cache's stored position, then installs
	 * the drag listener and sets the buttons.
	 */
	private void syncPlayback() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null) {
			boolean isCurrentFile = false;
			boolean isAudioLoadedForCurrentPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
			isCurrentFile = isAudioLoadedForCurrentPlaylist && audioService.currentIndex == trackIndex;

			// If the service has not prepared this track, the saved priority is shown as the
			// position. Without a cache service or item, the slider goes to 0 and the time text is
			// left as it was.
			if (!(audioService.isPrepared() && isCurrentFile)) {
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}
				if (audioCacheService != null && item != null) {
					int seekPos = audioCacheService.getPriority(item.uri);
					if (seekPos > 0) {
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.formatTime(seekPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			} else {
				// When the track is prepared, the service's duration sets the slider range, and
				// the updater starts only while playing.
				seekBar.setMax(audioService.getDuration());
				int seekPos = audioService.getPosition();
				if (seekPos > 0) {
					seekBar.setProgress(seekPos);
					setCurrentTime(TimeFormatter.formatTime(seekPos));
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
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// User drags seek the service only when this track is loaded. The time text
					// and stored priority update in every case, so a drag before playback sets the
					// start point that playTrack reads.
					if (fromUser && audioService != null) {
						boolean isAudioLoadedForCurrentPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
						boolean isPlayingThisFile = isAudioLoadedForCurrentPlaylist && audioService.currentIndex == trackIndex;
						if (isPlayingThisFile) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatTime(progress));

						if (audioCacheService != null) {
							audioCacheService.setPriority(getCurrentUrl(), progress);
						}
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// Shows the pause button only while the service plays this track.
			updateButtons(audioService.isPlaying() && isCurrentFile);
		}
	}

	/**
	 * Switches the screen to playlist entry index. Indices without an item are ignored, and
	 * trackIndex keeps its old value.
	 */
	private void showTrack(int index) {
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				trackIndex = index;

				String title = audioItem.title;
				String description = audioItem.description;
				String artist = (audioItem.artist != null) ? audioItem.artist : "";
				String year = null;
				// A parsable date shows as an abbreviated span relative to now, an unparsable one
				// shows as the raw text, and an empty one hides the date view.
				if (audioItem.date != null && audioItem.date.length() > 0) {
					Date pubDate = DateParser.parse(audioItem.date);
					Date currentDate = new Date();
					if (pubDate != null) {
						year = (DateUtils.getRelativeTimeSpanString(pubDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)).toString();
					} else {
						year = audioItem.date;
					}
				} else {
					year = "";
				}

				TextView titleTextView = (TextView)findViewById(R.id.title_text);
				if (titleTextView != null) {
					titleTextView.setText(title);
				}

				TextView trackTextView = (TextView)findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// The position is one-based; for example, index 2 in a 10-item playlist passes
					// 3 and 10 to x_of_y.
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

				TextView dateTextView = (TextView)findViewById(R.id.date_text);
				if (year != null && year.length() > 0) {
					if (dateTextView != null) {
						dateTextView.setText(year);
						dateTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateTextView != null) {
						dateTextView.setVisibility(View.GONE);
					}
				}

				TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
				if (descriptionTextView != null) {
					if (description != null) {
						descriptionTextView.setText(description);
					} else {
						descriptionTextView.setText(this.getString(R.string.no_description));
					}
				}

				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistLine = (View)findViewById(R.id.artist_line);
				TextView smallArtistTextView = (TextView)findViewById(R.id.artist_text);
				if (artist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (smallArtistTextView != null) {
						smallArtistTextView.setText(artist);
						smallArtistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (smallArtistTextView != null) {
						smallArtistTextView.setVisibility(View.GONE);
					}
				}

				updateCacheStatus(audioItem.uri);

				// The item's duration fills the total time and sets the slider maximum scaled by
				// 1000, so 90 becomes 90000. A duration of 0 or less keeps the previous values.
				if (audioItem.duration > 0) {
					setTotalTime(TimeFormatter.formatDuration(audioItem.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(audioItem.duration * 1000);
					}
				}

				restoreDownloadProgress(audioItem.uri);

				updateGotoItem();
				updateMenuItems();

				// Buttons follow the service's isPlaying for whatever track it holds. The state
				// branches mirror onPlaybackStateChanged.
				if (audioService != null) {
					updateButtons(audioService.isPlaying());
					AudioService.PlaybackState state = audioService.getState();

					if (state == AudioService.PlaybackState.Playing) {
						syncPlayback();
						stopBlink();
						setStatusText(cacheStatusOr(getCurrentUrl(), CacheItem.CacheStatus.PLAYING));
					} else if (state == AudioService.PlaybackState.Paused) {
						startBlink();
						setStatusText(CacheItem.CacheStatus.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						stopBlink();
						setStatusText(cacheStatusOr(getCurrentUrl(), CacheItem.CacheStatus.STOPPED));
					} else if (state == AudioService.PlaybackState.Preparing) {
						stopBlink();
						if (playlist != null) {
							AudioItem playlistAudioItem = playlist.getItem(trackIndex);
							if (playlistAudioItem != null && playlistAudioItem.isRemote()
									&& (audioCacheService == null || !audioCacheService.isCached(playlistAudioItem.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}

				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(AppUtils.getAppName(this, categoryId)).append(")");
			}
		}
	}

	/**
	 * Returns the cache status for file, or the given status when the cache reports NONE or no
	 * cache service is bound. For example, DOWNLOADED stays DOWNLOADED, while NONE becomes the
	 * fallback.
	 */
	private CacheItem.CacheStatus cacheStatusOr(String file, CacheItem.CacheStatus status) {
		CacheItem.CacheStatus defaultStatus = CacheItem.CacheStatus.NONE;
		if (audioCacheService != null) {
			defaultStatus = audioCacheService.getStatus(file);
		}
		if (defaultStatus == CacheItem.CacheStatus.NONE) {
			defaultStatus = status;
		}
		return defaultStatus;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Podcast19161_activity_title);
	}

	/**
	 * Inflates the episode menu and keeps references to four of its items for later visibility
	 * updates.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = false;
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		result = super.onCreateOptionsMenu(inflater, menu, true);

		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Recomputes every item from scratch each time the menu is prepared. Here cancel shows for
		// remote uncached files that are QUEUED or DOWNLOADING.
		boolean isAudioLoadedForCurrentPlaylist = false;

		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				isAudioLoadedForCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				// Goto needs the shared playlist to have a current track that is not the shown
				// one.
				boolean allowGotoTrack = isAudioLoadedForCurrentPlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex;
				gotoTrackItem.setVisible(allowGotoTrack);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}

		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			String currentUrl = getCurrentUrl();
			AudioItem item = playlist.getItem(trackIndex);
			boolean showDownloadMenuItems = item != null && item.isRemote() && !audioCacheService.isCached(currentUrl);

			if (downloadItem != null) {
				boolean allowDownloadItem = showDownloadMenuItems && isStreamable(currentUrl);
				downloadItem.setVisible(allowDownloadItem);
			}

			if (cancelDownloadItem != null) {
				boolean allowCancelDownloadItem = showDownloadMenuItems && isQueued(currentUrl);
				cancelDownloadItem.setVisible(allowCancelDownloadItem);
			}

			if (deleteItem != null) {
				boolean allowDeleteItem = item != null && item.isRemote() && audioCacheService.isCached(getCurrentUrl());
				deleteItem.setVisible(allowDeleteItem);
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
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			// Jumps to the playlist's current index; -1 means nothing is current and shows a toast
			// instead.
			case R.id.goto_current_track: {
				if (playlist != null) {
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1) {
						showTrack(currentTrack);
					} else {
						Toast.makeText(Podcast19161_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Podcast19161_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				result = true;
				break;
			}

			// Without a bound cache service, the request goes out as a DOWNLOAD intent carrying
			// the shown URI and AUTOPLAY false.
			case R.id.download: {
				if (audioCacheService != null) {
					audioCacheService.downloadAudio(getCurrentUrl(), false, false);
				} else {
					Intent serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", getCurrentUrl());
					serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", false);
					startService(serviceIntent);
				}
				result = true;
				break;
			}

			case R.id.cancel_download: {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUrl());
				}
				result = true;
				break;
			}

			case R.id.delete: {
				if (audioCacheService != null) {
					audioCacheService.deleteAudio(getCurrentUrl());
				} else {
					Intent serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", getCurrentUrl());
					startService(serviceIntent);
				}
				result = true;
				break;
			}

			// Seeks the service to 0 and clears the stored priority of the playlist's current
			// item. The slider resets only if that item is the shown track.
			case R.id.rewind: {
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setPriority(currentItem.uri, 0);
						}
					}
					
					if (getSeekBar() != null && isPlayingCurrent()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				result = true;
				break;
			}

			case R.id.stop: {
				// Stop is sent only when the service holds this playlist, whichever track it is
				// playing.
				if (isPlaylistActive()) {
					Intent serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(serviceIntent);
				}
				result = true;
				break;
			}

			// share
			case R.id.share: {
				String shareText = "";
				String page_title = this.getTitle().toString();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String titleAuthorText = audioItem.title;
						String productTitle = audioItem.album;
						String productAuthors = audioItem.artist;
						String productYear = audioItem.date;
						boolean hasProductTitle = productTitle != null && productTitle.length() > 0;
						boolean hasProductAuthors = productAuthors != null && productAuthors.length() > 0;
						boolean hasProductYear = productYear != null && productYear.length() > 0;
						if (hasProductTitle || hasProductAuthors || hasProductYear) {
							titleAuthorText = titleAuthorText + " (";
						}
						if (hasProductTitle) {
							titleAuthorText = titleAuthorText + productTitle;
							if (hasProductAuthors) {
								titleAuthorText = titleAuthorText + ", " + productAuthors;
							}
							if (hasProductYear) {
								Date pubDate = DateParser.parse(productYear);
								// A date that fails to parse adds nothing to the text.
								if (pubDate != null) {
									titleAuthorText = titleAuthorText + ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else if (hasProductAuthors) {
							titleAuthorText = titleAuthorText + productAuthors;
							if (hasProductYear) {
								Date pubDate = DateParser.parse(productYear);
								if (pubDate != null) {
									titleAuthorText = titleAuthorText + ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
						} else if (hasProductYear) {
							Date pubDate = DateParser.parse(productYear);
							if (pubDate != null) {
								titleAuthorText = titleAuthorText + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
						if (hasProductTitle || hasProductAuthors || hasProductYear) {
							titleAuthorText = titleAuthorText + ")";
						}
						titleAuthorText = titleAuthorText + " ";
						titleAuthorText = titleAuthorText + audioItem.uri;
						shareText = titleAuthorText;
					}
				} else {
					shareText = page_title;
				}
				// Sends the text as plain text, wrapped in the listening_to string.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
				startActivity(intent);
				result = true;
				break;
			}
			case R.id.preferences: {
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				result = true;
				break;
			}
			default:
				result =  super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	/**
	 * Builds the long-press menu from cache and playback state using ids 11 to 19, each handled in
	 * onContextItemSelected. Nothing is added without a cache service and a playlist.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (audioCacheService != null && playlist != null) {
				String currentUrl = getCurrentUrl();
				AudioItem item = playlist.getItem(trackIndex);
				boolean showDownloadMenuItems = item != null && item.isRemote() && !audioCacheService.isCached(currentUrl);

				// Uncached remote files get the download, cancel and stream entries; cached or
				// local files get play, pause and stop.
				if (showDownloadMenuItems) {
					if (downloadsEnabled && isStreamable(currentUrl)) {
						addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
					}

					if (isQueued(currentUrl)) {
						addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
					}

					boolean canStream = false;

					if (audioCacheService != null) {
						CacheItem.CacheStatus status = audioCacheService.getStatus(currentUrl);
						// Stream is offered only when the file is not already streaming,
						// downloading, downloaded, playing or paused.
						canStream = status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING && status != CacheItem.CacheStatus.PAUSED;
					}

					if (canStream) {
						addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
					}

					if (isPlayingCurrent() && audioService.isPlaying()) {
						addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
					}

					if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
					}
				} else {
					if (audioService != null) {
						if (!isPlayingCurrent() || !audioService.isPlaying()) {
							addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
						}

						if (isPlayingCurrent() && audioService.isPlaying()) {
							addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
						}

						if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
							addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
						}
					} else {
						// With no audio service isPlayingCurrent is false, so Play is always added
						// and the right-hand test never runs.
						if (!isPlayingCurrent() || !audioService.isPlaying()) {
							addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
						}
					}
				}

				// Rewind appears whenever the slider is past 0, whether or not this track is
				// playing.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
				}

				if (audioCacheService.isCached(getCurrentUrl())) {
					addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	/**
	 * The ids match those added in onCreateContextMenu, and each handled id returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			// Download and play. A later DOWNLOADED or ALREADY_IN_CACHE broadcast carrying
			// AUTOPLAY true makes the cache receiver start playback.
			case 11: {
				result = true;

				if (audioCacheService != null) {
					audioCacheService.downloadAudio(getCurrentUrl(), false, true);
				} else {
					Intent serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", getCurrentUrl());
					serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", true);
					startService(serviceIntent);
				}

				getActivityTitleForAnalytics();

				break;
			}

			// Download only, with AUTOPLAY false on the fallback intent.
			case 12: {
				result = true;

				if (audioCacheService != null) {
					audioCacheService.downloadAudio(getCurrentUrl(), false, false);
				} else {
					Intent serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", getCurrentUrl());
					serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", false);
					startService(serviceIntent);
				}

				break;
			}

			case 13: {
				result = true;

				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUrl());
				}

				break;
			}

			case 14: {
				result = true;

				playTrack(PlayMode.STREAM);
				getActivityTitleForAnalytics();

				break;
			}

			case 15: {
				result = true;

				playTrack(playMode);
				getActivityTitleForAnalytics();

				break;
			}

			// Pauses only if this track is the one loaded.
			case 16: {
				result = true;

				if (isPlayingCurrent()) {
					pausePlayback();
				}

				break;
			}

			case 17: {
				result = true;

				if (isPlaylistActive()) {
					Intent serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(serviceIntent);
				}

				break;
			}

			// Same rewind as the options-menu entry.
			case 18: {
				result = true;

				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem audiotItem = playlist.getCurrentItem();
						if (audiotItem != null) {
							audioCacheService.setPriority(audiotItem.uri, 0);
						}
					}

					if (getSeekBar() != null && isPlayingCurrent()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				break;
			}

			case 19: {
				result = true;

				if (audioCacheService != null) {
					audioCacheService.deleteAudio(getCurrentUrl());
				} else {
					Intent serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", getCurrentUrl());
					startService(serviceIntent);
				}

				break;
			}

			default:
				result = super.onContextItemSelected(item);
				break;
		}

		return result;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Stored under Track and read back in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Takes the shared playlist if none is held and shows the saved or launching track. It then
	 * reads the play-mode preference, binds both services once, registers the receivers once and
	 * syncs the slider.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (playlist == null) {
			playlist = Podcast19161_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast19161_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = this.getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}

		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// bindService with BIND_AUTO_CREATE creates the service if needed; the START intent here
		// is not sent through startService.
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent audioServiceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.START", null, getApplicationContext(), AudioService.class);
			audioServiceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
			bindService(audioServiceIntent, audioConnection, BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			bindService(new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}


		// Receivers are created only while null. onStop unregisters and nulls them, pairing each
		// registration with one unregistration.
		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.STATE_CHANGED");
			audioFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.POSITION_CHANGED");
			audioFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.TRACK_CHANGED");
			audioFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				registerReceiver(audioReceiver, audioFilter);
			}
		}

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

		if (cacheReceiver == null) {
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
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, filter);
			}
		}
		// On a first start no audio service is bound yet, so this does nothing; the audio
		// connection syncs again once bound.
		syncPlayback();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		// Saves the cache file directly, or through a SAVE_CACHE intent when the cache service is
		// not bound, before unbinding.
		super.onStop();
		if (audioCacheService != null) {
			audioCacheService.saveCache("Podcast19161_cache.dat");
		} else {
			Intent serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILENAME", "Podcast19161_cache.dat");
			startService(serviceIntent);
		}

		// Unbinds when a bind was requested even if it never connected, then clears the flags so
		// the next onStart binds again.
		if (audioBound || audioBindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
			audioService = null;
		}

		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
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
		// Cached views are dropped so they are looked up again after the next start.
		statusTextView = null;
		seekBar = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
