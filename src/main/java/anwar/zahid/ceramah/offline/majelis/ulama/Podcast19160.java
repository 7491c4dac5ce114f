/*
 * Shows a podcast playlist in a RecyclerView and controls playback and downloads through two bound
 * services: AudioService plays tracks and AudioCacheService stores them. Most commands go to those
 * services as startService intents, and their replies come back as broadcasts to inner receivers
 * that redraw the list, move the seek bar or start playback. The playlist is either built at once
 * from resource arrays or loaded, expanded and saved by Podcast19160_PlaylistManager, and every
 * result arrives as a broadcast handled by PlaylistManagerReceiver. onStart binds both services
 * and registers four receivers, and onStop undoes all of it, so the service fields and receivers
 * are only valid between those two calls. Context menu actions, the track-info dialogs and the
 * write-settings and storage permission flow share state in pendingTrack, pendingPermissionGroup
 * and pendingPermissionItem.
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

import anwar.zahid.ceramah.offline.majelis.ulama.Playlist.AdvanceReason;
import anwar.zahid.ceramah.offline.majelis.ulama.Playlist.PlaylistBuilder;
import anwar.zahid.ceramah.offline.majelis.ulama.Playlist.PlaylistSource;
import anwar.zahid.ceramah.offline.majelis.ulama.Playlist.RepeatMode;
import anwar.zahid.ceramah.offline.majelis.ulama.Playlist.ShuffleMode;

/**
 * Acts as the adapter's click and context-menu listener: PodcastListAdapter calls onItemClick and
 * onCreateItemContextMenu with a row index, and that index becomes the menu item id read back in
 * onContextItemSelected.
 */
@SuppressWarnings("unused")
public class Podcast19160 extends AndromoActivity
		implements
			View.OnClickListener,
			PodcastListAdapter.ItemClickListener,
			PodcastListAdapter.ContextMenuListener {

	/** Dialog ID for the track info box. */
	private static final int DIALOG_TRACK_INFO = 2;

	/** Dialog ID for the progress dialog box. */
	private static final int DIALOG_PROGRESS = 3;

	/** Context menu group ID for "Set As Ringtone". */
	private static final int CONTEXT_MENU_SET_RINGTONE = 1;

	/** Context menu group ID for "Set As Notification Sound". */
	private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;

	/** Context menu group ID for "Set As Alarm Sound". */
	private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;

	/** Context menu group ID for "Share". */
	private static final int CONTEXT_MENU_SHARE = 4;

	/** Context menu group ID for "Info". */
	private static final int CONTEXT_MENU_INFO = 6;

	/** Context menu group ID for "Download and Play". */
	private static final int CONTEXT_MENU_CACHE = 11;

	/** Context menu group ID for "Download". */
	private static final int CONTEXT_MENU_DOWNLOAD = 12;

	/** Context menu group ID for "Cancel Download". */
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;

	/** Context menu group ID for "Stream". */
	private static final int CONTEXT_MENU_STREAM = 14;

	/** Context menu group ID for "Play". */
	private static final int CONTEXT_MENU_PLAY = 15;

	/** Context menu group ID for "Pause". */
	private static final int CONTEXT_MENU_PAUSE = 16;

	/** Context menu group ID for "Stop". */
	private static final int CONTEXT_MENU_STOP = 17;

	/** Context menu group ID for "Rewind". */
	private static final int CONTEXT_MENU_REWIND = 18;

	/** Context menu group ID for "Delete". */
	private static final int CONTEXT_MENU_DELETE = 19;

	/**
	 * Static, so one value is shared by every instance; onCreateItemContextMenu offers the two
	 * download entries only while it is true.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Shared checker that isParentReachable asks with the "material" key.
	 */
	private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

	// helper methods
	private String buildTrackTitle(AudioItem audioItem) {
		// Builds share text as "title (artist, album, date) uri", leaving out empty parts and
		// their commas. For example, title "Talk", artist "Ali" and no album or date give "Talk
		// (Ali) " followed by the uri. With no title, only the uri is used, and with neither, the
		// bare listening_to text is returned, which the share handlers detect and replace with the
		// app name.
		String result = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String dateString = audioItem.date;
				String items = "";
				boolean bArtist = (artist != null && artist.length() > 0);
				boolean bAlbum = (album != null && album.length() > 0);
				boolean bDateString = (dateString != null && dateString.length() > 0);
				if (bArtist || bAlbum || bDateString) {
					items += title + " (";
					if (bArtist) {
						items += artist;
						if (bAlbum) {
							items += ", " + album;
						}
						if (bDateString) {
							// DateParser turns the raw date string into a Date; formatDateTime
							// with FORMAT_ABBREV_ALL and FORMAT_SHOW_DATE then renders only an
							// abbreviated date, with no time part.
							long msecs = DateParser.parse(dateString).getTime();
							items += ", " + DateUtils.formatDateTime(this, msecs,
									DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (bAlbum) {
						items += album;
						if (bDateString) {
							long msecs = DateParser.parse(dateString).getTime();
							items += ", " + DateUtils.formatDateTime(this, msecs,
									DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else {
						// With no artist or album, the date follows the opening parenthesis
						// directly, as in "Talk (<date>)", so no leading comma is added here.
						if (bDateString) {
							long msecs = DateParser.parse(dateString).getTime();
							items += DateUtils.formatDateTime(this, msecs,
									DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					}
					items += ")";
				} else {
					items = title;
				}
				result += items;
				if (result.length() > 0)
					result += " ";
				result += audioItem.uri;
			} else {
				// Title missing or empty: the track's uri alone stands in, and an empty uri leaves
				// the result as "".
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0)
					result = audioItem.uri;
			}
		}
		// Callers compare this against getString(R.string.listening_to, "") to tell when no track
		// details were found.
		return getString(R.string.listening_to, result);
	}

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayMode streamMode = PlayMode.STREAM;

	// core data

	// flag for when we're binding to (or are bound to) the music service
	private boolean audioServiceBound = false;
	/**
	 * bindAudioService and onStart check this flag together with audioServiceBound so a second
	 * bindService is never issued while one is pending or open; only onStop clears both after
	 * unbindService.
	 */
	private boolean audioServiceBinding = false;
	/**
	 * Taken from the binder in audioConnection and set to null in onDestroy; every use in this
	 * class checks it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Passed to AppUtils.getAppName to build fallback share text when no track details exist.
	 */
	int fallbackSourceId = -1;
	/**
	 * Both hold -1 when no request is pending; otherwise they carry the context-menu group and
	 * track index across the write-settings screen and the runtime permission dialog, and are
	 * reset once the outcome is known.
	 */
	private int pendingPermissionGroup = -1;
	private int pendingPermissionItem = -1;
	/**
	 * Each of these three flags gates its "Set As" branch in onContextItemSelected; while a flag
	 * is false, selecting that item only consumes the event.
	 */
	private boolean ringtonePermitted = false;
	private boolean notificationPermitted = false;
	private boolean alarmPermitted = false;
	/**
	 * shareEnabled gates the Share context entry, and showShareAction decides whether the toolbar
	 * share item is shown as an action icon or removed.
	 */
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Replaced by the service's own instance when both represent the same list, and by the
	 * manager's playlist after a load or expand broadcast.
	 */
	private Playlist playlist;
	private AudioCacheStore cacheSource;
	/**
	 * Recreated on each service connection and cache LOADED broadcast, and cancelled in onStop.
	 */
	private CacheSyncTask cacheUpdateTask;
	/**
	 * Kept so setRepeatMode reuses one toast, and quick repeated taps replace its text instead of
	 * queueing several toasts.
	 */
	private Toast toast = null;
	private int primaryTextColor = -536870913;
	private int secondaryTextColor = -536870913;

	// ListView stuff
	private View trackInfoView;
	/**
	 * True while the info dialog is up; it is cleared by the dialog's OK button or cancel and
	 * saved across recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll offset of the description, written in onSaveInstanceState and applied again
	 * in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * These strings are the info dialog's content; loadTrackInfo fills them, onPrepareDialog
	 * displays them and onSaveInstanceState keeps them.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. It is set before showDialog(DIALOG_PROGRESS), read by
	 * onPrepareDialog, cleared when loading ends or is cancelled, and saved so a recreated
	 * activity reopens the progress dialog.
	 */
	AudioItem pendingTrack;
	/**
	 * Running info fetch, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * isNewHtml compares a stream uri against this value and skips the metadata fetch on a match;
	 * volatile makes a write from another thread visible to the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Decided by Playlist.isExpandable from the track types and files arrays; it selects the
	 * manager's load and expand path over building the playlist directly.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first track is played once both the service and the playlist exist;
	 * refreshAdapter and audioConnection both consume it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Only non-null after onCreateOptionsMenu has kept the refresh item; showRefreshing and
	 * hideRefreshing swap its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show the refresh spinner made before the menu existed, so
	 * onCreateOptionsMenu can replay it; it is also saved in instance state.
	 */
	private boolean refreshProgressPending;
	/**
	 * Whether the options menu keeps the refresh item, true only for expandable playlists.
	 */
	private boolean needRefreshAction;

	// Ticker stuff
	private boolean indicatorVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted here run
	 * on the UI thread, including those posted from task callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * Stays -1 unless onCreate finds a default display to read the rotation from.
	 */
	private int displayRotation = -1;

	/** Keeping a reference to the progress seek bar */
	private SeekBar seekBar;

	/** Time current TextView. */
	private TextView timeCurrentView;

	/** Track title TextView, also used to show status and error text. */
	private TextView trackTitleView;

	/** The toolbar color. */
	private int toolbarColor;

	/** Text describing the current status of playback or player. */
	private String statusText;

	// Executed when the Audio Service is bound or unbound.
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service0) {
			// The binder exposes the service through serviceReference; the result of get() is
			// tested for null below before use.
			audioService = (AudioService) ((ServiceBinder) service0).serviceReference.get();

			// Marked bound even if the reference was empty, so bindAudioService will not bind
			// again until onStop resets the flags.
			audioServiceBound = true;

			if ((playlist != null) && (audioService != null)) {

				Playlist servicePlaylist = audioService.getPlaylist();

				// An idle service, or one with an empty playlist, simply takes ours.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Service has no active playlist: assign the current one
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				} else {

					// When both hold the same list, the service's instance is adopted so its
					// current index and playback state drive the rows. If the service holds a
					// different list, it keeps it and ours is left alone.
					if (playlist.isSameAs(servicePlaylist)) {
						// Our playlist matches the Service's one
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);

						PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// Once connected, cache statuses are reconciled with the service's current item.
				cacheUpdateTask = new CacheSyncTask();
				if (cacheUpdateTask != null)
					cacheUpdateTask.execute();

				// Auto-play waits for the connection because playTrack does nothing without
				// audioService.
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Rebuilds the menu so onPrepareOptionsMenu can show or hide "go to current track" for
			// the new service state.
			supportInvalidateOptionsMenu(); // Update with current playlist
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			audioServiceBound = false;
		}
	};

	/**
	 * Connection to the {@link AudioCacheService}, used to communicate with the
	 * Service about the cached audio files.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service0) {
			// Same binder pattern as the audio connection.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service0).serviceReference.get();

			cacheServiceBound = true;
			// Loads this list's cache file; the LOADED broadcast for that file name triggers
			// another sync in AudioCacheServiceReceiver.
			audioCacheService.requestFile("Podcast19160_cache.dat");

			// Reactivates the audio service when it is already playing this activity's playlist.
			if ((audioService != null) && (playlist != null)) {
				if (playlist.isSameAs(audioService.getPlaylist())) {
					audioService.setActive(true);
				}
			}
			// With the cache store attached, rows can show download and play status.
			PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheStore(audioCacheService);
			}
			cacheUpdateTask = new CacheSyncTask();
			if (cacheUpdateTask != null)
				cacheUpdateTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Detaching the store stops rows from reading statuses of a service that is gone.
			cacheServiceBound = false;
			cacheSource = null;
			PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheStore((AudioCacheStore) null);
			}
		}
	};

	/**
	 * Toggles the visibility of the current time view.
	 */
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			// The visibility comes from the value before the flip, so consecutive runs alternate
			// between shown and hidden; the timing is left to BlinkTimer.
			if (timeCurrentView != null) {
				if (indicatorVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				indicatorVisible = !indicatorVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and current time while playing, once a second.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			// Reads the service position; -1 means no position is known, and the label then shows
			// "0:00".
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();

					if (pos != -1) {
						seekBar.setProgress(pos);

						if (timeCurrentView == null) {
							// Looked up lazily because onStop and other paths may run before the
							// view has been found.
							timeCurrentView = (TextView) findViewById(R.id.time_current);
						}
						if (timeCurrentView != null) {
							String text = TimeFormatter.formatTime(pos);
							timeCurrentView.setText(text);
						}
					} else {
						seekBar.setProgress(pos);

						if (timeCurrentView == null) {
							timeCurrentView = (TextView) findViewById(R.id.time_current);
						}
						if (timeCurrentView != null) {
							timeCurrentView.setText("0:00");
						}
					}

					// The runnable re-posts itself every 1000 ms only while audio plays, so the
					// loop ends by itself once playback stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	// events

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Views below are looked up after super.onCreate.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast19160_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean showInfo;
		// Restores dialog, status and refresh state saved by onSaveInstanceState, using the same
		// keys, including the "LastBad7Html" spelling.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// The info dialog counts as showing if it was open or if a fetch for it was still
			// running.
			showInfo = pendingTrack != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			showInfo = false;
		}

		autoPlayPending = false;

		// Decides how the playlist is obtained only when the manager has no load or expand already
		// running.
		if (!Podcast19160_PlaylistManager.isLoadingOrExpanding(this)) {

			// No ongoing load or expand operations.
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast19160_track_types,
					R.array.Podcast19160_track_files);

			if (playlistExpandable) {

				needRefreshAction = true;

				// Load the playlist from disk. A PLAYLIST_NOT_LOADED broadcast
				// leads to expanding it.
				loadPlaylist(!showingTrackInfo && !showInfo ? 86400000L : 0L);
			} else {

				// Playlist is not expandable. Just load it at once.
				PlaylistBuilder builder = new PlaylistBuilder(this);
				// The same folder is joined with asset file names in onPrepareDialog and passed to
				// SetRingtoneService by setSoundAs.
				builder.folder = "Podcast19160/podcast_playlist_574847_547916_19160";
				builder = builder.fromResources(this, R.array.Podcast19160_track_files,
						R.array.Podcast19160_track_titles, R.array.Podcast19160_track_descriptions,
						R.array.Podcast19160_track_types);
				// Built in one pass from the resource arrays, with repeat off and the order from
				// getPlaybackOrder.
				builder.source = PlaylistSource.MANUAL;
				builder.shuffleMode = getPlaybackOrder();
				builder.repeatMode = RepeatMode.OFF;
				// Class name of the episode screen, stored in the playlist.
				builder.activityClassName = "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19160_Episode";
				playlist = builder.build();
				refreshAdapter();
			}
		} else {
			// With saved state, playlistExpandable and needRefreshAction already came from the
			// bundle, so they are recomputed only on a fresh start.
			if (savedInstanceState == null) {

				// A load or expand op is underway.
				playlistExpandable = Playlist
						.isExpandable(this, R.array.Podcast19160_track_types, R.array.Podcast19160_track_files);
				needRefreshAction = playlistExpandable;
			}

			// If the menu is not built yet, showRefreshing only sets refreshProgressPending.
			if (Podcast19160_PlaylistManager.isExpanding(this))
				showRefreshing();
		}

		// Volume keys then adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adContainer);

		// Save the default device rotation.
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		// getDefaultDisplay can be null here, in which case displayRotation stays -1.
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
	}

	// dialogs

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs: each id is created once and then reused, and onPrepareDialog runs
		// before every show to fill in or start work.
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO : {
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();

				break;
			}

			// Indeterminate progress shown while a track-info task runs.
			case DIALOG_PROGRESS : {
				ProgressDialog prog = new ProgressDialog(this);
				dialog = prog;
				prog.setMessage(getString(R.string.getting_track_info));
				prog.setIndeterminate(true);
				prog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the dialog aborts the fetch, clears pendingTrack and discards
						// the dialog, so no info dialog follows.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							Podcast19160.this.removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				break;
			}

			default : {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast19160_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Parent class names come from the activity_000_classes array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return Podcast19160.this.getResources()
				.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared reachabilityChecker with the "material" key.
		return Podcast19160.reachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Result of the write settings permission request
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingPermissionGroup != -1) && (pendingPermissionItem != -1)) {
					ensureStoragePermission(pendingPermissionGroup, pendingPermissionItem);
				}
			} else {
				pendingPermissionGroup = -1;
				pendingPermissionItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the player buttons. Play, pause and stop go to the service as intents, while
	 * previous and next move the local playlist when the service is playing a different list.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				// Play always pushes this playlist to the service first, so it starts this list at
				// our current index (0 when there is no playlist).
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					String action = audioService.getPlayAction();
					Intent msg = new Intent(action, null, this, audioService.getClass());
					int i = 0;
					if (playlist != null)
						i = playlist.getCurrentIndex();
					msg.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", i);
					msg.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
					// If the Activity was killed, this call will restart the
					// Service.
					startService(msg);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					String action = audioService.getPauseAction();
					Intent msg = new Intent(action, null, this, audioService.getClass());
					startService(msg);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					String action = audioService.getStopAction();
					Intent msg = new Intent(action, null, this, audioService.getClass());
					startService(msg);
				}
			} else if (id == R.id.prev) {
				// When the service holds this list it moves the track itself; otherwise only our
				// playlist's index moves and the rows are redrawn to mark the new current track.
				if (isCurrentPlaylistPlaying()) {
					String action = audioService.getPreviousAction();
					Intent msg = new Intent(action, null, this, audioService.getClass());
					startService(msg);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					String action = audioService.getNextAction();
					Intent msg = new Intent(action, null, this, audioService.getClass());
					startService(msg);
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				ShuffleMode shuffleMode = getPlaybackOrder();
				String mess;
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					shuffleMode = ShuffleMode.SHUFFLE;
					mess = getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = ShuffleMode.SEQUENTIAL;
					mess = getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat) {
				RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : RepeatMode.OFF;
				String repeat_message = null;
				switch (repeatMode) {
					case OFF :
						repeat_message = getString(R.string.repeating_current_song);
						setRepeatMode(RepeatMode.ONE_TRACK, repeat_message);
						break;
					case ONE_TRACK :
						repeat_message = getString(R.string.repeating_all_songs);
						setRepeatMode(RepeatMode.ALL_TRACKS, repeat_message);
						break;
					case ALL_TRACKS :
						repeat_message = getString(R.string.repeat_is_off);
						setRepeatMode(RepeatMode.OFF, repeat_message);
						break;
					default :
						break;
				}
			}

		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index, as onCreateItemContextMenu passes index as the item id,
		// and the group id selects the action. Each handled group returns true even when nothing
		// could be done.
		boolean result = false;
		Intent intent = null;
		int itemId = item.getItemId();
		if (itemId != -1) {

			// processing for group-specific context menu items

			switch (item.getGroupId()) {
				// The "Set As" flow needs write-settings access first, then storage permission,
				// and only then calls setSoundAs; both waits are bridged by pendingPermissionGroup
				// and pendingPermissionItem.
				case CONTEXT_MENU_SET_RINGTONE :
					if (ringtonePermitted) {
						if (canWriteSettings()) {
							ensureStoragePermission(CONTEXT_MENU_SET_RINGTONE, itemId);
						} else {
							requestWriteSettingsPermission(CONTEXT_MENU_SET_RINGTONE, itemId);
						}
					}
					result = true;
					break;

				case CONTEXT_MENU_SET_NOTIFICATION_SOUND :
					if (notificationPermitted) {
						if (canWriteSettings()) {
							ensureStoragePermission(CONTEXT_MENU_SET_NOTIFICATION_SOUND, itemId);
						} else {
							requestWriteSettingsPermission(CONTEXT_MENU_SET_NOTIFICATION_SOUND, itemId);
						}
					}
					result = true;
					break;

				case CONTEXT_MENU_SET_ALARM_SOUND :
					if (alarmPermitted) {
						if (canWriteSettings()) {
							ensureStoragePermission(CONTEXT_MENU_SET_ALARM_SOUND, itemId);
						} else {
							requestWriteSettingsPermission(CONTEXT_MENU_SET_ALARM_SOUND, itemId);
						}
					}
					result = true;
					break;

				// If buildTrackTitle found nothing beyond the bare listening_to text, the app name
				// is used instead.
				case CONTEXT_MENU_SHARE :
					if (shareEnabled) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null) {
								String text = buildTrackTitle(audioItem);
								if (text.equals(getString(R.string.listening_to, "")))
									text = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackSourceId));
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
										.show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
							startActivity(intent);
					}
					result = true;
					break;

				// Both branches store the track and show the progress dialog; onPrepareDialog then
				// picks a stream metadata fetch or a file info fetch from the track type.
				case CONTEXT_MENU_INFO :
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							if (!audioItem.type.isLiveStream()) {

								// Start task to get track info (will show a
								// progress dialog)
								pendingTrack = audioItem;
								showDialog(DIALOG_PROGRESS);
							} else {

								// Start task to get audio stream metadata (will
								// show a progress dialog)
								pendingTrack = audioItem;
								showDialog(DIALOG_PROGRESS);
							}
						}
					}
					result = true;
					break;

				// Download and play applies only to remote, non-live tracks. A bound cache service
				// is called directly; otherwise a DOWNLOAD intent with AUTOPLAY true starts it,
				// and the DOWNLOADED broadcast later starts playback.
				case CONTEXT_MENU_CACHE :

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {

								boolean handledInService = false;
								if (audioCacheService != null) {
									handledInService = true;
									audioCacheService.downloadAudio(audioItem.uri, false, true);
								}

								if (!handledInService) {

									Intent msg = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									msg.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", audioItem.uri);
									msg.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", true);
									startService(msg);
								}

								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					result = true;
					break;

				// Same as the case above except for the last downloadAudio argument, just as the
				// intent path differs only in its AUTOPLAY extra.
				case CONTEXT_MENU_DOWNLOAD :

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {

								boolean handledInService = false;
								if (audioCacheService != null) {
									handledInService = true;
									audioCacheService.downloadAudio(audioItem.uri, false, false);
								}

								if (!handledInService) {
									Intent msg = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									msg.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", audioItem.uri);
									msg.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", false);
									// If the Activity was killed, this call
									// will restart the Service.
									startService(msg);
								}
							}
						}
					}
					result = true;
					break;

				// Cancelling needs a bound cache service; there is no intent path for it.
				case CONTEXT_MENU_CANCEL_DOWNLOAD :

					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					result = true;
					break;

				// Stream and play both go through playTrack, which lets the service decide how to
				// reach the file.
				case CONTEXT_MENU_STREAM :
					playTrack(itemId);
					result = true;

					getAnalyticsEventName();
					getActivityTitleForAnalytics();

					break;

				case CONTEXT_MENU_PLAY :

					playTrack(itemId);

					result = true;

					getAnalyticsEventName();
					getActivityTitleForAnalytics();

					break;

				// Pause and stop act only when the service plays this playlist and the chosen row
				// is its current track; otherwise the item is just consumed.
				case CONTEXT_MENU_PAUSE :
					if (audioService != null) {
						if (playlist != null) {
							boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
							if (isCurrent && playlist.isCurrentIndex(itemId)) {
								audioService.playerType = 2;
								audioService.setActive(true);
								String action = audioService.getPauseAction();
								Intent msg = new Intent(action, null, this, audioService.getClass());
								// If the Activity was killed, this call will
								// restart the Service.
								startService(msg);
							}
						}
					}
					result = true;

					break;

				case CONTEXT_MENU_STOP :
					if (audioService != null) {
						if (playlist != null) {
							boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
							if (isCurrent && playlist.isCurrentIndex(itemId)) {
								audioService.playerType = 2;
								audioService.setActive(true);
								String action = audioService.getStopAction();
								Intent msg = new Intent(action, null, this, audioService.getClass());
								// If the Activity was killed, this call will
								// restart the Service.
								startService(msg);
							}
						}
					}
					result = true;

					break;

				// The cache service's priority for a track is what playTrack sends as the SEEK_TO
				// start, so resetting it to 0 rewinds a track that is not playing. The current
				// track is also seeked to 0 directly.
				case CONTEXT_MENU_REWIND :
					if (audioService != null) {
						if (playlist != null) {
							boolean needRefresh = false;
							boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
							if (isCurrent && playlist.isCurrentIndex(itemId)) {
								audioService.playerType = 2;
								audioService.setActive(true);
								audioService.seekTo(0);

								if (audioCacheService != null) {
									audioCacheService.setPriority(playlist.getUri(itemId), 0);
								}

								needRefresh = true;
							} else {
								if (audioCacheService != null) {
									audioCacheService.setPriority(playlist.getUri(itemId), 0);
									needRefresh = true;
								}
							}
							if (needRefresh) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					result = true;

					break;

				// Deletes the stored copy, directly when the cache service is bound and through a
				// DELETE intent otherwise.
				case CONTEXT_MENU_DELETE :

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							boolean handledInService = false;
							if (audioCacheService != null) {
								handledInService = true;
								audioCacheService.deleteAudio(audioItem.uri);
							}
							if (!handledInService) {

								Intent msg = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								msg.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", audioItem.uri);
								// If the Activity was killed, this call will
								// restart the Service.
								startService(msg);
							}
						}
					}
					result = true;
					break;

				default :
					result = super.onContextItemSelected(item);
					break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	public final void onItemClick(int index) {
		// The intent carries only the index, so the playlist is shared through the manager's
		// static setter before the episode screen opens. ActivityStarter launches it after the
		// interstitial from AdLoader.
		if (index >= 0) {
			Intent intent = new Intent(this, Podcast19160_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", index);
			Podcast19160_PlaylistManager.setCurrentPlaylist(playlist);
			AdLoader.showInterstitial(this, new ActivityStarter(this, intent));
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Adds entries only for a valid index, grouping each by action with the index as item id.
		// Remote tracks not yet cached get download and stream actions; local or cached ones get
		// play controls.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile()
						&& !audioCacheService.isCached(audioItem.uri)) {
					if (downloadEnabled) {
						CacheItem.CacheStatus status = audioCacheService.getStatus(audioItem.uri);
						// Download entries are offered only when the item is not queued,
						// downloading, downloaded or playing; "download and play" is also hidden
						// while it streams.
						boolean canDownload = status != CacheItem.CacheStatus.QUEUED
								&& status != CacheItem.CacheStatus.DOWNLOADING
								&& status != CacheItem.CacheStatus.DOWNLOADED
								&& status != CacheItem.CacheStatus.PLAYING;
						if (canDownload) {
							if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
								menu.add(CONTEXT_MENU_CACHE, index, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(CONTEXT_MENU_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
						}
					}
					if (audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING) {
						menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheStatus streamStatus = audioCacheService.getStatus(audioItem.uri);
					// Streaming is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					boolean canStream = streamStatus != CacheItem.CacheStatus.STREAMING
							&& streamStatus != CacheItem.CacheStatus.DOWNLOADING
							&& streamStatus != CacheItem.CacheStatus.DOWNLOADED
							&& streamStatus != CacheItem.CacheStatus.PLAYING;
					if (canStream) {
						menu.add(CONTEXT_MENU_STREAM, index, 0, R.string.audio_context_menu_stream);
					}
					// A row is current only when the service holds this playlist and that row is
					// its current index.
					boolean isCurrent = audioService != null && playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index);
					if (isCurrent && audioService.isPlaying()) {
						menu.add(CONTEXT_MENU_PAUSE, index, 0, R.string.audio_context_menu_pause);
					}
					// Stop appears while playing or paused, and rewind when the position is past
					// 0. A non-current track gets rewind only when it has a stored priority,
					// meaning a saved start point.
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(CONTEXT_MENU_STOP, index, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(CONTEXT_MENU_REWIND, index, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getPriority(audioItem.uri) > 0) {
						menu.add(CONTEXT_MENU_REWIND, index, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					boolean isCurrent = audioService != null && playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index);
					// This branch reads the playback state copied into the playlist by
					// syncServicePlaylist instead of asking the service.
					AudioService.PlaybackState state = playlist.playbackState;
					if (!isCurrent || state != AudioService.PlaybackState.Playing) {
						menu.add(CONTEXT_MENU_PLAY, index, 0, R.string.audio_context_menu_play);
					}
					if (isCurrent) {
						// Pause is offered while preparing as well as while playing.
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
							menu.add(CONTEXT_MENU_PAUSE, index, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(CONTEXT_MENU_STOP, index, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(CONTEXT_MENU_REWIND, index, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getPriority(audioItem.uri) > 0) {
						menu.add(CONTEXT_MENU_REWIND, index, 0, R.string.audio_context_menu_rewind);
					}
					if (audioItem != null && audioCacheService.isCached(audioItem.uri)) {
						menu.add(CONTEXT_MENU_DELETE, index, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			// Share is added whenever the index is valid, even without a bound cache service.
			if (shareEnabled) {
				menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The refresh item stays only when needRefreshAction is set, and a spinner requested
		// before the menu existed is shown now.
		boolean result = false;

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		MenuItem shareItem;
		if (showShareAction) {
			shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressPending) {
				showRefreshing();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		result = super.onCreateOptionsMenu(inflater, menu, true);
		return result;
	}

	@Override
	protected void onDestroy() {
		// The service binding itself is released in onStop; here only the fetch and references are
		// dropped.
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;

		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		Intent msg;
		switch (item.getItemId()) {
			// Saves the list position and playback state, then asks the manager to rebuild the
			// playlist.
			case R.id.refresh : {
				savePlaybackState();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				res = true;
				break;
			}

			case R.id.stop :
				if (audioService != null) {
					String action = audioService.getStopAction();
					msg = new Intent(action, null, this, audioService.getClass());
					// If the Activity was killed, this call will restart the
					// Service.
					startService(msg);
				}
				res = true;
				break;

			// Opens the episode screen for the service's current track, sharing the playlist
			// through the manager the same way onItemClick does but with no interstitial.
			case R.id.goto_current_track : {
				String errorMessage = null;
				if (playlist != null && audioService != null) {
					boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
					int index = playlist.getCurrentIndex();
					if (!isCurrent || index == -1) {
						errorMessage = getString(R.string.no_current_track);
					} else {

						// Start the Track Activity passing the track number
						Intent intent2 = new Intent(this, Podcast19160_Episode.class);
						intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent2.putExtra("TRACK_INDEX", index);

						// Save the playlist in the PlaylistManager
						Podcast19160_PlaylistManager.setCurrentPlaylist(playlist);

						startActivity(intent2);
					}
				} else {
					errorMessage = getString(R.string.no_current_track);
				}
				// Any failure shows the same no_current_track message.
				if (errorMessage != null)
					Toast.makeText(this, getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
				res = true;
				break;
			}

			case R.id.preferences : {
				msg = new Intent(this, PodcastPreferences.class);
				startActivity(msg);
				res = true;
				break;
			}

			case R.id.shuffle_mode_on : {
				ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
				break;
			}

			case R.id.shuffle_mode_off : {
				ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
				break;
			}

			// Menu choices set the repeat mode without a toast, because the message is null.
			case R.id.repeat_mode_off : {
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					res = true;
				}
				break;
			}

			case R.id.repeat_mode_single : {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					res = true;
				}
				break;
			}

			case R.id.repeat_mode_all : {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					res = true;
				}
				break;
			}

			// While the service is active, the text is the now-playing text (unless empty or equal
			// to no_track) followed by the current item's uri. Otherwise it comes from our
			// playlist's current item through buildTrackTitle.
			case R.id.share : {
				String text;
				if (audioService != null && audioService.isActive()) {

					text = "";

					// Get current track info
					String s = audioService.getNowPlayingText();
					if ((s != null) && s.length() > 0 && (!s.equals(getString(R.string.no_track)))) {
						s = getString(R.string.listening_to, s);
						text = s;
					}

					// Get current track filename
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (text.length() > 0)
							text += " ";
						text += audioItem.uri;
					}
				} else {
					text = "";
					if (playlist != null) {
						int trackIndex = playlist.getCurrentIndex();
						if (trackIndex != -1) {
							AudioItem audioItem = playlist.getCurrentItem();
							text = buildTrackTitle(audioItem);
						}
					}
				}
				// An empty result or the bare listening_to text is replaced by the app name, so
				// the share text is never blank.
				if (text.length() == 0 || text.equals(getString(R.string.listening_to, "")))
					text = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackSourceId));
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				res = true;
				break;
			}
		}
		if (!res) {
			res = super.onOptionsItemSelected(item);
		}
		return res;
	}

	@Override
	protected void onPause() {
		// Each pause stores the list scroll position and playback state for refreshAdapter to
		// restore.
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	// other stuff

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// For the info dialog, each section (artist, album, year, stream details, description)
		// shows its heading, divider and text only when its text is non-empty, and is set to GONE
		// otherwise.
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView nowPlayingText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (nowPlayingText != null) {
					// An empty title falls back to the track_has_no_title text.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						nowPlayingText.setText(trackInfoTitle);
					} else {
						nowPlayingText.setText(getString(R.string.track_has_no_title));
					}
				}

				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Restore description scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting defers the scroll until the dialog has laid out the restored
							// text, so the saved offset has content to land on.
							scrollView.post(new Runnable() {

								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_PROGRESS) {
			// Starts the fetch each time the progress dialog is prepared. A live stream whose uri
			// equals lastBadHtml skips the network and shows the dialog at once with empty
			// metadata.
			final AudioItem track = pendingTrack;
			if (track != null) {

				if (track.type.isLiveStream()) {
					if (isNewHtml(track.uri)) {
						this.pendingTrack = track;

						// Callback for the stream metadata task
						MetadataFetchTask.DownloadCallback callback = new MetadataFetchTask.DownloadCallback() {

							@Override
							public void onResult(TrackInfo2 downLoadResult) {
								loadTrackInfo(track, downLoadResult);
							}

							// On a fetch error the dialog still opens, with only the track's own
							// title and description.
							@Override
							public void onError(String html, int errorCode) {
								loadTrackInfo(track, null);
							}
						};

						MetadataFetchTask task = new MetadataFetchTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{track.uri});
					} else {
						loadTrackInfo(track, TrackInfo2.empty());
					}
				} else {

					this.pendingTrack = track;

					// Callback for the file info tasks
					InfoCallback callback = new InfoCallback() {

						@Override
						public void onTrackInfo(TrackInfo trackInfo) {
							// File info results are handed to Podcast19160_TrackInfoCallback
							// together with this activity and the track.
							new Podcast19160_TrackInfoCallback(Podcast19160.this, track).onTrackInfo(trackInfo);
						}
					};

					if (!track.isAsset()) {

						UrlInfoTask task = new UrlInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{track.uri});
					} else {
						// local asset track
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
							// Get path and filename
							String filename = track.uri;
							String path = playlist.folder;
							String pathFilename = (path != null && !"".equals(path)) ? path + "/"
									+ filename : filename;
							AssetFileDescriptor fd = getAssets().openFd(pathFilename);
							task.execute(new AssetFileDescriptor[]{fd});
						} catch (IOException e1) {
							// If the asset cannot be opened, state is cleared and the dialog is
							// shown from a posted runnable with no extra info.
							e1.printStackTrace();
							trackInfoTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										loadTrackInfo(track, null);
									}
								});
							}
						}
					}
				}
			} else {
				// With no pending track, such as after a cancelled fetch, the dialog is removed
				// from a posted runnable once preparation has finished.
				if (handler != null) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							removeDialog(DIALOG_PROGRESS);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = false;

		// "Go to current track" is visible only when the service holds this playlist and has a
		// current index.
		MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentItem != null) {
			boolean itemVisible = false;
			if (playlist != null && audioService != null) {
				boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				if (isCurrent && index != -1) {
					itemVisible = true;
				}
			}
			if (itemVisible)
				gotoCurrentItem.setVisible(itemVisible);
			else
				gotoCurrentItem.setVisible(itemVisible);
		}

		result = super.onPrepareOptionsMenu(menu);

		return result;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request codes are the context-menu group ids that ensureStoragePermission passes. A
		// grant applies the stored track index, and an empty result array means the request was
		// cancelled.
		switch (requestCode) {
			case CONTEXT_MENU_SET_RINGTONE : {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundAs(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case CONTEXT_MENU_SET_NOTIFICATION_SOUND : {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundAs(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case CONTEXT_MENU_SET_ALARM_SOUND : {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundAs(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default : {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending fields are cleared after every result, including codes handled by the
		// superclass.
		pendingPermissionGroup = -1;
		pendingPermissionItem = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are rechecked: EXPANDED reruns the expansion, SAVED reloads
		// with a one-day maximum age, and any other status does nothing.
		if (playlistExpandable) {

			AdLoader.reset();

			// Check playlist status
			PlaylistStatus playlistStatus = Podcast19160_PlaylistManager.readStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
		// Marks that the instance is being retained across a configuration change; onPause clears
		// the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is written only while the dialog is showing; otherwise onCreate reads
		// the default 0.
		if (showingTrackInfo && (trackInfoView != null)) {

			// Save scroll position for description view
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

		outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Binding and receiver registration happen here and are undone in onStop, so they match
		// the visible lifetime.
		streamMode = PodcastPreferences.getDefaultPlayMode(this);

		bindAudioService();

		// Cache service binding uses the same two-flag guard as bindAudioService.
		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;
			Intent msg = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.START", null, this,
					AudioCacheService.class);
			bindService(msg, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null; onStop unregisters it and sets
		// it back to null, so every start registers exactly once.
		if (audioCacheReceiver == null) {

			IntentFilter listIntentFilter = new IntentFilter(
					"anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADED");
			listIntentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.STATUS_CHANGE");
			listIntentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ALREADY_IN_CACHE");
			listIntentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DELETED");
			listIntentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.LOADED");
			listIntentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.CANCELLED");
			listIntentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ERROR");
			listIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				registerReceiver(audioCacheReceiver, listIntentFilter);
		}

		if (audioServiceReceiver == null) {

			// Broadcasts about player state, now playing text, position,
			// track changes and errors.
			IntentFilter playerIntentFilter = new IntentFilter(
					"anwar.zahid.ceramah.offline.majelis.ulama.broadcast.STATE_CHANGED");
			playerIntentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playerIntentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.POSITION_CHANGED");
			playerIntentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.TRACK_CHANGED");
			playerIntentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.ERROR");
			playerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, playerIntentFilter);
		}

		if (ringtoneReceiver == null) {

			IntentFilter listIntentFilter = new IntentFilter(
					"anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.RINGTONE_SET");
			listIntentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.ERROR");
			listIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, listIntentFilter);
		}

		// Manager results (loaded, not loaded, saved, expanded, error) for this list.
		if (playlistReceiver == null) {

			IntentFilter listIntentFilter = new IntentFilter(
					"anwar.zahid.ceramah.offline.majelis.ulama.Podcast19160.PlaylistManager.broadcast.PLAYLIST_LOADED");
			listIntentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			listIntentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19160.PlaylistManager.broadcast.PLAYLIST_SAVED");
			listIntentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19160.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			listIntentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19160.PlaylistManager.broadcast.ERROR");
			listIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, listIntentFilter);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved unless the manager is already saving or expanding, which would
		// write the same file.
		if (playlistExpandable && !Podcast19160_PlaylistManager.isSavingOrExpanding(this)) {
			// Save playlist on disk for later
			savePlaylist();
		}

		// Cancelling lets the sync loop stop at its next isCancelled check and makes onPostExecute
		// skip the redraw.
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		// A completed or pending binding is unbound. Both flags reset so onStart binds again.
		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}

		// The cache store is detached before the cache service is unbound, so rows stop querying
		// it.
		PodcastListAdapter adapter = (PodcastListAdapter) recyclerView
				.getAdapter();
		if (adapter != null) {
			adapter.setCacheStore((AudioCacheStore) null);
		}

		if (cacheServiceBound || cacheServiceBinding) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
		}

		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// These views are looked up again lazily after the next start.
		trackTitleView = null;
		seekBar = null;

		// Clears the spinner and any pending spinner request.
		hideRefreshing();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// -1 is treated as "no color", keeping the previous toolbar color.
		if (color != -1)
			toolbarColor = color;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// Layout used for this screen.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Applies cache service events to the list: redraws it, auto-plays finished downloads, and
	 * reports deletions, loads and errors.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Only uris present in our playlist are acted on; indexOfUri returns -1 for the
				// rest.
				String uri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					int index = -1;
					if (playlist != null)
						index = playlist.indexOfUri(uri);
					if (index != -1) {
						boolean autoPlay = intent.getBooleanExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", false);
						// AUTOPLAY is set by "download and play"; the service gets our playlist
						// and a PLAY intent for that index.
						if (autoPlay) {

							if (audioService != null) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
								audioService.setActive(true);
							}

							// We need to start and bind to the AudioService
							Intent msg = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PLAY", null,
									Podcast19160.this, AudioService.class);
							msg.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", index);
							msg.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
							startService(msg);
							// Makes sure the activity is bound after starting playback;
							// bindAudioService does nothing if already bound or binding.
							bindAudioService();
						}
					}
				}
			} else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (playlist != null) {
						int index = playlist.indexOfUri(uri);
						if (index != -1) {
							Toast.makeText(Podcast19160.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG)
									.show();
						}
					}
				}
			} else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILENAME");
				// Only the cache file this screen requested triggers a resync and redraw.
				if (filename != null && filename.equals("Podcast19160_cache.dat")) {
					cacheUpdateTask = new CacheSyncTask();
					if (cacheUpdateTask != null)
						cacheUpdateTask.execute();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			} else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.CANCELLED".equals(action)) {

			} else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast19160.this, errorMessage, Toast.LENGTH_LONG)
							.show();
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Player broadcasts are ignored unless the service holds our playlist, so events from
			// another list never touch this screen.
			boolean needProcess = isCurrentPlaylistPlaying();
			if (needProcess) {
				if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.STATE_CHANGED".equals(action)) {

					String stateExtraString = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.STATE");
					int playerType = intent
							.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 0);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPos = intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_POSITION", 0);
						// The seek bar and time label follow the position sent with the broadcast.
						seekBar.setProgress(seekPos);

						if (timeCurrentView == null) {
							timeCurrentView = (TextView) findViewById(R.id.time_current);
						}
						if (timeCurrentView != null) {
							String text = TimeFormatter.formatTime(seekPos);
							timeCurrentView.setText(text);
						}
					}
				} else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				} else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.ERROR".equals(action)) {

					String errorMessage = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						// Errors are shown in the title view and, through setTrackTitle, saved as
						// statusText.
						setTrackTitle(errorMessage);
					}
				}

			}
		}
	}

	/**
	 * Syncs the cache states with the playlist and the current playback.
	 */
	final class CacheSyncTask extends AsyncTask {

		public CacheSyncTask() {
		}

		/**
		 * Runs on a background thread and copies the shared fields into locals first, so a
		 * playlist or service swap on the UI thread cannot change them mid-loop. It returns
		 * whether any cache entry changed, which onPostExecute uses to decide on a redraw.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			final Playlist playlist = Podcast19160.this.playlist;
			final AudioService audioService = Podcast19160.this.audioService;
			boolean changed;
			if (playlist != null && audioCacheService != null) {
				boolean removeMissing = StorageUtils.isStorageAvailable();
				boolean autoDownload = StorageUtils.isAutoDownloadEnabled();
				if (audioService != null) {
					boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// When the service plays another list, comparing against AudioItem.empty()
					// means no row counts as current.
					AudioItem currentAudioItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();
					changed = false;
					// The loop checks isCancelled on each item so onStop can end it early.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentAudioItem);
							if (audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								// A cached entry whose file is gone is unmarked, but only while
								// StorageUtils reports storage as available.
								if (cacheItem.cached && removeMissing && !isCachedFileExisting(uri)) {
									audioCacheService.setCached(uri, false);
									changed = true;
								}
								CacheItem.CacheStatus status = cacheItem.status;
								// Queued remote, non-live items start downloading when
								// auto-download is on; this does not count as a change.
								if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
									if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
										audioCacheService.downloadAudio(audioItem.uri, false, false);
									}
								} else if ((status == CacheItem.CacheStatus.PLAYING
										|| status == CacheItem.CacheStatus.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentItem)) {
									audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}
							// The current item's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED when paused, and unchanged otherwise.
							if (isCurrentPlaylist && isCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
										changed = true;
									} else {
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
										changed = true;
									}
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// With no audio service bound, only the missing-file check runs.
					int size = playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (audioCacheService.containsItem(uri) && audioCacheService.getItem(uri).cached
									&& removeMissing && !isCachedFileExisting(uri)) {
								audioCacheService.setCached(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				if (playlist != null) {
					AudioCacheService service = audioCacheService;
				}
				changed = false;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object changed) {
			// Runs on the UI thread and redraws only when something changed and the task was not
			// cancelled.
			Boolean result = (Boolean) changed;
			if (!isCancelled() && result && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Applies PlaylistManager results: a loaded or expanded playlist replaces ours and is pushed
	 * to the service, an unloaded one triggers expansion, and expansion errors stop the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19160.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {

				// playNow is decided before the playlist is replaced, by comparing the service's
				// list with the old one.
				boolean playNow = false;
				if (audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist))) {
					playNow = true;
				}

				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaybackOrder();
				// The manager's static current playlist carries the result; repeat is reset to OFF
				// and the order is set from getPlaybackOrder.
				Playlist loaded = Podcast19160_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					// A freshly loaded playlist is saved again through the manager.
					savePlaylist();
					if (playNow) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19160.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {

				// Same as the loaded case but without saving, since the EXPAND intent already asks
				// the manager to save after expanding; the spinner is hidden at the end.
				boolean playNow = false;
				if (audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist))) {
					playNow = true;
				}

				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist expanded = Podcast19160_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					if (playNow) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				hideRefreshing();
			} else if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19160.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19160.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// STATUS carries a PlaylistStatus name; valueOf throws IllegalArgumentException
				// for a name the enum does not have.
				String status = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING :
							hideRefreshing();
							break;
						default :
							break;
					}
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

	/**
	 * Records the request, then asks for WRITE_EXTERNAL_STORAGE when it is missing, optionally
	 * after an explanation, using the group as the request code so onRequestPermissionsResult can
	 * route it. When already granted, the sound is set at once and the pending request is cleared.
	 */
	private void ensureStoragePermission(int group, int item) {
		pendingPermissionGroup = group;
		pendingPermissionItem = item;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Explain to the user asynchronously, then request the
				// permission if confirmed.
				String message = getString(R.string.file_save_permission_request);

				showConfirmDialog(message, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE : {
								// The stored group equals the group argument at this point, since
								// it was set at the top of this method.
								ActivityCompat.requestPermissions(Podcast19160.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionGroup);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE : {
								pendingPermissionGroup = -1;
								pendingPermissionItem = -1;
								break;
							}
							default : {
								pendingPermissionGroup = -1;
								pendingPermissionItem = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionGroup = -1;
						pendingPermissionItem = -1;
					}
				});
			} else {

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Podcast19160.this, new String[]{
						Manifest.permission.WRITE_EXTERNAL_STORAGE},
						group);
			}
		} else {

			// Permission has already been granted
			switch (group) {
				case CONTEXT_MENU_SET_RINGTONE :
					setSoundAs(item, RingtoneManager.TYPE_RINGTONE);
					break;
				case CONTEXT_MENU_SET_NOTIFICATION_SOUND :
					setSoundAs(item, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CONTEXT_MENU_SET_ALARM_SOUND :
					setSoundAs(item, RingtoneManager.TYPE_ALARM);
					break;
				default :
					break;
			}

			pendingPermissionGroup = -1;
			pendingPermissionItem = -1;
		}
	}

	private void loadPlaylist(long maxAge) {
		// Asks the manager to read the playlist JSON if it is no older than maxAge; the answer is
		// a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		Intent msg = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19160.PlaylistManager.action.LOAD",
				null, this, Podcast19160_PlaylistManager.class);
		msg.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME",
				"Podcast19160_playlist.json");
		msg.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(msg);
	}

	void loadTrackInfo(final AudioItem audioItem, final TrackInfo2 result) {
		// Cleared at once so a later save no longer restores the progress dialog; the UI work is
		// posted so task callbacks can call this from any thread.
		trackInfoTask = null;
		pendingTrack = null;

		// Show Track Info dialog box
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					Podcast19160.this.removeDialog(DIALOG_PROGRESS);
					// With metadata, the title gains the song title after a blank line; for
					// example, "Live" plus "Song X" becomes "Live", an empty line, then "Song X".
					if (result != null && result != TrackInfo2.empty()) {

						String newLine = System.getProperty("line.separator");

						// Get stream description
						String description = result.getSongTitle();
						if (description.length() > 0) {
							trackInfoTitle = audioItem.title + newLine + newLine
									+ result.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						String metadataStatus;

						// The stream details are five lines: online or offline status, current and
						// unique listeners, peak, maximum and bitrate.
						metadataStatus = (result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
						trackInfoShoutcast = metadataStatus + newLine
								+ getString(R.string.metadata_current_listeners,
										result.currentListeners, result.uniqueListeners)
								+ newLine
								+ getString(R.string.metadata_peak_listeners, result.peakListeners)
								+ newLine
								+ getString(R.string.metadata_max_listeners, result.maxListeners)
								+ newLine
								+ getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						// Without metadata only the item's title is shown and the stream section
						// is hidden, because its text is empty.
						trackInfoTitle = audioItem.title;

						trackInfoShoutcast = "";
					}

					// Artist, album and year are blank for these tracks, so onPrepareDialog hides
					// those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and the playlist, then stores its enum name under
	 * REPEAT_MODE in a private preferences file; commit writes synchronously.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {

		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences prefs = getSharedPreferences(
				"anwar.zahid.ceramah.offline.majelis.ulama.SoundBoardActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// An empty or null message updates the mode silently.
		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * True only for a non-null value that differs from lastBadHtml; while lastBadHtml is null, any
	 * non-null uri counts as new.
	 */
	private boolean isNewHtml(String newHtml) {
		boolean result;
		if (newHtml != null && !newHtml.equals(lastBadHtml))
			result = true;
		else
			result = false;
		return result;
	}

	private boolean isCachedFileExisting(String uri) {
		// The short-circuit order calls getFilePath only when the cache service is bound and the
		// uri is non-empty.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Hands the given playlist to the AudioService, keeping the current track
	 * position if the Service already plays a matching playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service already has a list: if it is a different list, nothing is handed over;
		// if it is the same list in another instance, its current track carries over first.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's own index is kept while it still points at the item being
					// played. Otherwise the item is searched in the new list, first as an item,
					// then by uri. For example, a mismatched index 3 with the playing item found
					// at 5 in the new list gives 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's state is copied so onCreateItemContextMenu can read it from the
				// playlist.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	private void showConfirmDialog(String question, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the button id.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(question).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void requestWriteSettingsPermission(int group, int item) {
		// Records the request, then after confirmation opens the system write-settings screen for
		// this package with request code 50, which onActivityResult handles.
		pendingPermissionGroup = group;
		pendingPermissionItem = item;

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int button) {
				switch (button) {
					case DialogInterface.BUTTON_POSITIVE : {
						Intent permissionIntent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permissionIntent.setData(Uri
								.parse("package:anwar.zahid.ceramah.offline.majelis.ulama"));
						startActivityForResult(permissionIntent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE : {
						pendingPermissionGroup = -1;
						pendingPermissionItem = -1;
						break;
					}
					default : {
						pendingPermissionGroup = -1;
						pendingPermissionItem = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionGroup = -1;
				pendingPermissionItem = -1;
			}
		});
	}

	private void setTrackTitle(String trackTitle) {
		// Also kept in statusText so the message survives recreation.
		statusText = trackTitle;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}

	/**
	 * Marks the index as current, then needs both the adapter row and a live audioService to start
	 * playback. The play intent carries the index and, when the cache service knows a priority of
	 * 0 or more, that value as SEEK_TO; negative values leave the extra out.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(index);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			String action = audioService.getPlayAction();
			Intent msg = new Intent(action, null, this, audioService.getClass());
			msg.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", index);
			if (audioCacheService != null) {
				int seekTo = audioCacheService.getPriority(audioItem.uri);
				if (seekTo >= 0)
					msg.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_TO", seekTo);
			}
			// If the Activity was killed, this call will restart the Service.
			startService(msg);

			// Dropped so the next title update finds the view again.
			trackTitleView = null;
			// Binding reuses the play intent when the connection is not open yet.
			if (!audioServiceBound) {
				audioServiceBinding = true;
				bindService(msg, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Needs mounted external storage, a valid index and a non-live track. It then hands the item,
	 * folder and type to SetRingtoneService; on devices without a phone radio, only the ringtone
	 * type is refused.
	 */
	private void setSoundAs(int index, int ringtoneType) {
		String extraStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extraStorageState)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(index))
					audioItem = playlist.getItem(index);
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {

						String type = getSoundTypeName(ringtoneType);
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, type),
								Toast.LENGTH_LONG).show();
					} else {
						// A device without a phone radio cannot take a ringtone
						boolean usingWiFi = false;
						TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						if (manager != null) {
							if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
								usingWiFi = true;
							}
						}
						if (usingWiFi && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
									.show();
						} else {
							// Start Set Ringtone service
							Intent msg = new Intent(this, SetRingtoneService.class);
							msg.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.AUDIO_ITEM", audioItem);
							msg.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							msg.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(msg);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String type = getSoundTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, type), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display names; any other value throws
	 * IllegalArgumentException, and every caller here passes one of the three.
	 */
	private String getSoundTypeName(int ringtoneType) {
		String s = null;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM :
				s = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION :
				s = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE :
				s = getString(R.string.ringtone);
				break;
			default :
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return s;
	}

	private static String getAnalyticsEventName() {
		// Gives "podcast_event".
		String app = "Podcast".toLowerCase();
		return app + "_" + "event";
	}

	private void expandPlaylist() {

		// Refresh playlist (via service)
		Intent msg = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19160.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast19160_PlaylistManager.class);

		// Before EXPAND is sent, an empty playlist with folder, order, repeat and activity
		// settings is stored as the manager's current playlist.
		PlaylistBuilder builder = new PlaylistBuilder(this);
		builder.folder = "Podcast19160/podcast_playlist_574847_547916_19160";
		builder.source = PlaylistSource.MANUAL;
		builder.shuffleMode = getPlaybackOrder();
		builder.repeatMode = RepeatMode.OFF;
		builder.activityClassName = "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19160_Episode";
		Podcast19160_PlaylistManager.setCurrentPlaylist(builder.build());

		// The manager gets resource ids, not contents, so it reads the arrays itself; the result
		// is a PLAYLIST_EXPANDED or ERROR broadcast.
		msg.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast19160_track_files);
		msg.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast19160_track_titles);
		msg.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast19160_track_descriptions);
		msg.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast19160_track_types);

		msg.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME",
				"Podcast19160_playlist.json");
		msg.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(msg);

		// Start refresh on the action bar
		showRefreshing();
	}

	/**
	 * Creates the adapter the first time and otherwise swaps its playlist and cache store. It then
	 * scrolls to the "listIndex" row saved by savePlaybackState.
	 */
	private void refreshAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PodcastListAdapter(this, this, this, playlist,
						audioCacheService, R.layout.podcast_list_row_podcast19160));
			} else {
				PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null)
						adapter.setCacheStore(audioCacheService);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(index);
			}
			// Auto-play starts only when the service is stopped, or paused on another list. The
			// flag is cleared only when both playlist and service exist, so otherwise the service
			// connection handles it later.
			if (autoPlayPending) {
				if (playlist != null && audioService != null) {
					boolean match = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !match)) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}
	}

	private void bindAudioService() {

		// The binding flag is set before bindService so repeated calls cannot bind twice.
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent msg = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.START", null, this,
					AudioService.class);
			msg.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
			bindService(msg, audioConnection, Context.BIND_AUTO_CREATE);
		}
	}

	private ShuffleMode getPlaybackOrder() {
		ShuffleMode playbackOrder = ShuffleMode.SEQUENTIAL;
		if (playbackOrder == null) {
			if (playlist != null)
				playbackOrder = playlist.shuffleMode;
			else if (audioService != null)
				playbackOrder = audioService.getShuffleMode();
			else
				playbackOrder = ShuffleMode.SEQUENTIAL;
		}
		return playbackOrder;
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, as with an empty list, and is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						// Playback state name and current track index are stored alongside the
						// scroll row; commit writes synchronously.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isCurrentPlaylistPlaying() {
		// True whenever the bound service holds a playlist that isSameAs ours, whether or not
		// audio is actually playing.
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		boolean result = true;
		// Before Android 6.0 there is no runtime check for writing system settings, so it counts
		// as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	private void showRefreshing() {
		// Swaps in the progress layout as the refresh item's action view; before the menu exists
		// it only records the request.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshProgressPending = false;
		} else {
			refreshProgressPending = true;
		}
	}

	private void hideRefreshing() {
		// Restores the normal refresh icon and drops any pending spinner request.
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		refreshProgressPending = false;
	}

	private void savePlaylist() {
		// The playlist travels through the manager's static setter; the intent carries only the
		// file name, and the result is a PLAYLIST_SAVED broadcast.
		Intent msg = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19160.PlaylistManager.action.SAVE",
				null, Podcast19160.this, Podcast19160_PlaylistManager.class);
		msg.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME",
				"Podcast19160_playlist.json");
		Podcast19160_PlaylistManager.setCurrentPlaylist(playlist);
		startService(msg);
	}
}
