/*
 * Shows a podcast episode list in a RecyclerView and drives playback through a bound audio service
 * and a bound audio cache service. The playlist is either built at once from resource arrays or,
 * when those arrays make it expandable, requested from a playlist manager service, which answers
 * through broadcasts handled by PlaylistManagerReceiver. That receiver swaps in the new playlist,
 * reconciles it with the audio service and redraws the adapter. onStart binds both services and
 * registers four receivers, and onStop saves, unbinds and unregisters them in the reverse role.
 * The fields playlist, audioService and audioCacheService are shared by the click handlers, menus,
 * receivers and the background CacheRefreshTask. A permission flow keeps a pending ringtone type
 * and track index across dialogs, the system settings screen and the permission result.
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
import android.support.v7.app.AlertDialog;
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
 * The class listens to the transport buttons through onClick and to row clicks and row context
 * menus through the adapter's two listener interfaces.
 */
@SuppressWarnings("synthetic-access")
public class Podcast19164 extends AndromoActivity implements View.OnClickListener, PodcastListAdapter.ItemClickListener, PodcastListAdapter.ContextMenuListener
{
	/**
	 * Builds the lowercase event name by lowercasing the single appended word and adding a suffix,
	 * giving "podcast_event".
	 */
	private static String buildEventName()
	{
		StringBuilder name = new StringBuilder();

		name.append("Podcast");

		String behaviorString = name.toString();
		return (behaviorString.toLowerCase() + "_event");
	}

	/**
	 * Passed as the FILENAME extra to every LOAD, SAVE and EXPAND request, so all three manager
	 * actions read and write the same stored playlist.
	 */
	private static final String PLAYLIST_FILE = "Podcast19164_playlist.json";

	/**
	 * Requested from the cache service when it connects; a LOADED broadcast naming this same file
	 * triggers a cache refresh and a redraw.
	 */
	private static final String CACHE_FILE = "Podcast19164_cache.dat";

	private static final String ACTIVITY_TYPE = "Podcast";

	/**
	 * Becomes the playlist folder; metadata lookups for asset items prefix each item URI with this
	 * folder.
	 */
	private static final String PLAYLIST_ID = "Podcast19164/podcast_playlist_574847_547916_19164";

	/**
	 * Gates the download and download-and-play entries in the row context menu.
	 */
	private static boolean downloadEnabled = true;

	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

	/**
	 * The playlist currently listed. It can be null until a load or expansion finishes, it is
	 * replaced by manager broadcasts, and it is swapped for the service's own object when the
	 * service already holds the same playlist.
	 */
	private Playlist playlist;

	/**
	 * Each receiver field is non-null only between its registration in onStart and its
	 * unregistration in onStop, so a second onStart does not register it twice.
	 */
	private AudioCacheServiceReceiver cacheReceiver;

	private AudioServiceReceiver audioReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	protected RecyclerView recyclerView;

	private TextView currentTimeView;

	private SeekBar seekBar;

	private TextView titleView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Menu item for refresh; null before the options menu is built and whenever the refresh action
	 * is removed, in which case spinner requests are only remembered.
	 */
	private MenuItem refreshItem;

	/**
	 * Set when a spinner was requested while no refresh item existed; onCreateOptionsMenu replays
	 * it once the item exists, and it is saved across recreation.
	 */
	private boolean refreshSpinning;

	/**
	 * Whether the options menu keeps the refresh action; true for expandable playlists.
	 */
	private boolean refreshVisible;

	/**
	 * Track info layout inflated with dialog 2 and filled in onPrepareDialog; its scroll view also
	 * supplies the saved scroll offset.
	 */
	private View infoView;

	/**
	 * True while the track info dialog is open; reset by the dialog's OK button or by cancelling
	 * it, and saved across recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * Vertical scroll of the info dialog. It is saved from the live view, reapplied after the
	 * description is set, and reset to 0 whenever new info is filled in.
	 */
	int infoScrollY;

	/**
	 * The info strings feed the rows of the track info dialog; a null or empty value hides that
	 * row's heading, divider and text.
	 */
	String infoTitle;

	String infoAlbum;

	String infoArtist;

	String infoYear;

	String infoShoutcast;

	String infoDescription;

	/**
	 * Item whose info is being fetched. It is set before dialog 3 opens, read by onPrepareDialog
	 * to start the fetch, cleared when the result arrives or the fetch is cancelled, and parcelled
	 * into saved state so a fetch can resume after recreation.
	 */
	AudioItem pendingItem;

	/**
	 * The running metadata fetch, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	TrackInfoTask metadataTask;

	/**
	 * Written from the fetch error callback and compared in hasNewHtml; volatile makes a write
	 * from one thread visible to reads on another.
	 */
	volatile String lastHtml;

	/**
	 * Last text put into the title view; restored from saved state so an error message survives
	 * rotation.
	 */
	private String statusText;

	private int toolbarColor;

	/**
	 * True when the resource arrays describe a playlist that the manager must expand. It decides
	 * between loading and building in onCreate, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * When true, the next refreshAdapter or audio service connection starts track 0 and clears the
	 * flag.
	 */
	private boolean needsRefresh;

	private AudioCacheStore cacheListing;

	/**
	 * Refreshed from the podcast preferences on every onStart.
	 */
	private PlayMode downloadMode = PlayMode.STREAM;

	/**
	 * Passed to AppUtils.getAppName when share text would otherwise be empty.
	 */
	int fallbackSourceId = -1;

	/**
	 * pendingRequestCode holds the ringtone kind (1 ringtone, 2 notification, 3 alarm) and
	 * pendingGrantCode the track index while a dialog, the settings screen or a permission request
	 * is open; -1 in both means nothing is pending, and every exit path resets them together.
	 */
	private int pendingRequestCode = -1;

	private int pendingGrantCode = -1;

	private int accentColor = -536870913;

	private int textColor = -536870913;

	/**
	 * Flipped on each blink run to alternate the time view between visible and invisible.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created during construction on the main thread, so posted runnables run there; task
	 * callbacks use it to switch dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Rotation read in onCreate; stays -1 when no default display is available.
	 */
	private int displayRotation = -1;

	/**
	 * Most recent cache refresh, cancelled in onStop.
	 */
	private CacheRefreshTask cacheTask;

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared ParentChecker with the "material" key.
		return (themeHelper.isReachable(this, "material"));
	}

	/**
	 * With the ringtone, notification and alarm flags false, context-menu groups 1 to 3 take no
	 * action; share stays available both in the row menu and as a toolbar action.
	 */
	private boolean notificationGroupEnabled = false;

	private boolean ringtoneGroupEnabled = false;

	private boolean alarmGroupEnabled = false;

	private boolean shareEnabled = true;

	private boolean showShareAction = true;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Restores state, then chooses how to obtain the playlist based on whether the manager is
		// busy, and finally sets audio volume routing, the ad and the display rotation.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast19164_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Becomes true when saved state shows a metadata fetch in progress or the info dialog
		// open.
		boolean restoringTrackInfo;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = (pendingItem != null) || showingTrackInfo;

			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Pushes a restored status message straight back into the title view.
			if (statusText != null)
			{
				setStatusText(statusText);
			}

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshVisible = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		// Cleared on every creation, so no track autostarts from a previous instance.
		needsRefresh = false;

		// While the manager loads or expands, only its spinner is shown. Otherwise an expandable
		// playlist is loaded from file, and a fixed one is built from the resource arrays.
		if (!Podcast19164_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Expandability is recomputed from the resource arrays whenever the manager is idle.
			playlistExpandable =
					Playlist.isExpandable(Podcast19164.this, R.array.Podcast19164_track_types, R.array.Podcast19164_track_files);
			if (playlistExpandable)
			{
				refreshVisible = true;

				// The maximum age is 24*60*60*1000 = 86,400,000 ms, one day, on a normal start;
				// when the info dialog is open or being restored, 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 24 * 60 * 60 * 1000 : 0);
			}
			else
			{
				// A fixed playlist is built synchronously from the title, description, file and
				// type arrays, in manual order with repeat off, and opens episodes in the episode
				// activity.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = PLAYLIST_ID;
				builder = builder.fromResources(this, R.array.Podcast19164_track_files, R.array.Podcast19164_track_titles,
						R.array.Podcast19164_track_descriptions, R.array.Podcast19164_track_types);
				builder.source = Playlist.PlaylistSource.MANUAL;
				builder.shuffleMode = currentShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.activityClassName = "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19164_Episode";

				playlist = builder.build();

				refreshAdapter();
			}
		}
		else
		{
			// On a fresh start while the manager is busy, expandability and the refresh action are
			// derived here; after recreation the values restored from the bundle stand.
			if (savedInstanceState == null)
			{
				playlistExpandable =
						Playlist.isExpandable(Podcast19164.this, R.array.Podcast19164_track_types, R.array.Podcast19164_track_files);
				refreshVisible = playlistExpandable;
			}
			// While an expansion runs, the spinner is shown (or deferred until the menu exists) so
			// the user sees the refresh in progress.
			if (Podcast19164_PlaylistManager.isExpanding(this))
			{
				showRefreshSpinner();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayoutContainer =
				(LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(Podcast19164.this, contentAdLayoutContainer);

		Display display =
				((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Caches the title view lookup. The view reference is nulled in onStop and after playTrack, so
	 * the next call looks it up again; a missing view only records the text.
	 */
	private void setStatusText(String text)
	{
		statusText = text;

		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	/**
	 * Same lazy lookup as setStatusText, for the elapsed-time label.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * True only when both the service and the playlist exist and the service's playlist isSameAs
	 * this one; it decides whether prev/next go to the service and whether audio broadcasts are
	 * handled.
	 */
	private boolean isPlaylistPlaying()
	{
		return (audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist()));
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int viewId = v.getId();

			// Play hands this playlist to the service and sends its play action with the current
			// index, or 0 without a playlist, and player type 2.
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					Intent intent = new Intent(audioService.getPlayAction(), null, Podcast19164.this, audioService.getClass());
					intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
					startService(intent);
					buildEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, Podcast19164.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, Podcast19164.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev)
			{
				// When the service is playing this playlist it moves the track itself; otherwise
				// only the local cursor moves and every row is redrawn so the highlight follows.
				if (isPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, Podcast19164.this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Podcast19164.this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.next)
			{
				if (isPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, Podcast19164.this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Podcast19164.this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;

					String message = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

					String message = getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Cycles repeat OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist
				// the mode counts as OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode newRepeatMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);

				switch (newRepeatMode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default:
					{
						break;
					}
				}
			}
		}
	}

	/**
	 * Replaces the refresh item's view with the progress layout when the item exists; otherwise
	 * records the request for onCreateOptionsMenu.
	 */
	private void showRefreshSpinner()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			refreshSpinning = false;
		}
		else
		{
			refreshSpinning = true;
		}
	}

	/**
	 * Clears both the action view and the deferred flag, so a spinner requested before the menu
	 * existed is not shown later.
	 */
	private void hideRefreshSpinner()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		refreshSpinning = false;
	}

	/**
	 * The pending codes are stored first because the dialog answer and the permission result
	 * arrive later and need the ringtone kind and track index.
	 */
	private void requestFileSavePermission(int ringtoneType, int index)
	{
		pendingRequestCode = ringtoneType;
		pendingGrantCode = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Permission is missing and must be requested.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);

				showPermissionDialog(message, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_NEGATIVE:
									{
										pendingRequestCode = -1;
										pendingGrantCode = -1;
										break;
									}
									case DialogInterface.BUTTON_POSITIVE:
									{
										// Request the permission again.
										ActivityCompat.requestPermissions(Podcast19164.this,
												new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
										break;
									}
									default:
									{
										pendingRequestCode = -1;
										pendingGrantCode = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingGrantCode = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
			}
		}
		else
		{
			// With permission already granted the kind is mapped straight to a RingtoneManager
			// type; for example, kind 2 on track 5 calls setAsRingtone(5, TYPE_NOTIFICATION).
			// Unknown kinds do nothing.
			switch (ringtoneType)
			{
				case 1:
				{
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
				{
					break;
				}
			}

			pendingRequestCode = -1;
			pendingGrantCode = -1;
		}
	}

	/**
	 * Asks for the system write-settings permission before storage permission. The positive button
	 * opens the settings screen for this package with request code 50, and onActivityResult
	 * continues the flow.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int index)
	{
		pendingRequestCode = ringtoneType;
		pendingGrantCode = index;

		String message = getString(R.string.write_settings_permission_request);

		showPermissionDialog(message, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingRequestCode = -1;
								pendingGrantCode = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:anwar.zahid.ceramah.offline.majelis.ulama"));
								startActivityForResult(intent, 50);
								break;
							}
							default:
							{
								pendingRequestCode = -1;
								pendingGrantCode = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingGrantCode = -1;
					}
				});
	}

	/**
	 * Supplies the shuffle mode placed on every playlist this activity builds or receives.
	 */
	private Playlist.ShuffleMode currentShuffleMode()
	{
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return (mode);
	}

	/**
	 * Seeds the manager with an empty playlist carrying this screen's folder, modes and episode
	 * activity, then sends EXPAND with the resource array ids, the playlist file and the
	 * save-after-expanding flag. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status hides it.
	 */
	private void expandPlaylist()
	{
		Context context = getApplicationContext();
		Intent intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19164.PlaylistManager.action.EXPAND", null, context, Podcast19164_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = PLAYLIST_ID;
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityClassName = "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19164_Episode";
		// The seed playlist is handed over before the service starts, so the playlist is already
		// in place when the EXPAND request is sent.
		Podcast19164_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra(
				"anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast19164_track_files);
		intent.putExtra(
				"anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast19164_track_titles);
		intent.putExtra(
				"anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast19164_track_descriptions);
		intent.putExtra(
				"anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast19164_track_types);

		intent.putExtra(
				"anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILE);
		intent.putExtra(
				"anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(intent);

		showRefreshSpinner();
	}

	/**
	 * Sends LOAD with the playlist file and the maximum age. The answer comes back as
	 * PLAYLIST_LOADED, which installs the playlist, or PLAYLIST_NOT_LOADED, which falls back to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilliSecs)
	{
		Intent intent =
				new Intent("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19164.PlaylistManager.action.LOAD", null,
						this, Podcast19164_PlaylistManager.class);
		intent.putExtra(
				"anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra(
				"anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * Creates the adapter the first time, even while the cache service is null, and afterwards
	 * only swaps its playlist. A null cache service is not pushed, so a store detached in onStop
	 * stays detached until the service reconnects.
	 */
	private void refreshAdapter()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PodcastListAdapter(this, this, this, playlist,
						audioCacheService, R.layout.podcast_list_row_podcast19164));
			}
			else
			{
				PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
					if (audioCacheService != null)
					{
						adapter.setCacheStore(audioCacheService);
					}
				}
			}

			// Restores the first fully visible row saved under "listIndex" by saveListPosition, or
			// 0 when none was saved.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (needsRefresh && playlist != null && audioService != null)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				// && binds tighter than ||, so playback of track 0 starts when the service is
				// stopped, or when it is paused on a different playlist; a pause on this playlist
				// is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(0);
				}

				needsRefresh = false;
			}
		}
	}

	/**
	 * The playlist is published through the manager's static slot before SAVE is sent, so the
	 * manager has the list to write under the same file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19164.PlaylistManager.action.SAVE", null, this, Podcast19164_PlaylistManager.class);

		intent.putExtra(
				"anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILE);
		Podcast19164_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * One listener serves both buttons and tells them apart through the which argument; the cancel
	 * listener covers back presses and outside taps.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener dialogClickListener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

		builder.setMessage(message);

		builder.setPositiveButton(android.R.string.yes, dialogClickListener);
		builder.setNegativeButton(android.R.string.no, dialogClickListener);
		builder.setOnCancelListener(cancelListener);

		builder.create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 comes from the write-settings screen. If writing is now allowed and a request is
		// pending, the flow continues to the storage permission; otherwise the pending request is
		// dropped.
		if (requestCode == 50) // Write settings permission request
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingGrantCode != -1)
				{
					requestFileSavePermission(pendingRequestCode, pendingGrantCode);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingGrantCode = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			// Dialog 2 shows track info; both its OK button and cancelling it clear
			// showingTrackInfo, so the dialog is not reopened after recreation.
			case 2:
			{
				infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(infoView).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int which)
							{
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								showingTrackInfo = false;
							}
						}).create();
				break;
			}
			// Dialog 3 is the indeterminate progress shown during a fetch. Cancelling it stops the
			// task and forgets the item, but only when a task exists.
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								if (metadataTask != null)
								{
									metadataTask.cancel(true);
									metadataTask = null;
									pendingItem = null;
									removeDialog(3);
								}
							}
						});
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return (dialog);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			// Fills the info dialog from the info fields each time it is shown. Every section is
			// shown with its text or hidden entirely, and an empty title falls back to the
			// no-title string.
			case 2:
			{
				if (showingTrackInfo)
				{
					if (infoView != null)
					{
						TextView titleView = (TextView) infoView.findViewById(R.id.title_text);
						if (titleView != null)
						{
							if (infoTitle != null && infoTitle.length() > 0)
							{
								titleView.setText(infoTitle);
							}
							else
							{
								titleView.setText(getString(R.string.track_has_no_title));
							}
						}

						TextView infoText;
						View infoHeading;
						View infoLine;

						// artist (text)
						infoHeading = infoView.findViewById(R.id.artist_heading);
						infoLine = infoView.findViewById(R.id.artist_line);
						infoText = (TextView) infoView.findViewById(R.id.artist_text);
						if (infoArtist != null && infoArtist.length() > 0)
						{
							if (infoHeading != null)
							{
								infoHeading.setVisibility(View.VISIBLE);
							}
							if (infoLine != null)
							{
								infoLine.setVisibility(View.VISIBLE);
							}
							if (infoText != null)
							{
								infoText.setText(infoArtist);
								infoText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (infoHeading != null)
							{
								infoHeading.setVisibility(View.GONE);
							}
							if (infoLine != null)
							{
								infoLine.setVisibility(View.GONE);
							}
							if (infoText != null)
							{
								infoText.setVisibility(View.GONE);
							}
						}

						// album (text)
						infoHeading = infoView.findViewById(R.id.album_heading);
						infoLine = infoView.findViewById(R.id.album_line);
						infoText = (TextView) infoView.findViewById(R.id.album_text);
						if (infoAlbum != null && infoAlbum.length() > 0)
						{
							if (infoHeading != null)
							{
								infoHeading.setVisibility(View.VISIBLE);
							}
							if (infoLine != null)
							{
								infoLine.setVisibility(View.VISIBLE);
							}
							if (infoText != null)
							{
								infoText.setText(infoAlbum);
								infoText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (infoHeading != null)
							{
								infoHeading.setVisibility(View.GONE);
							}
							if (infoLine != null)
							{
								infoLine.setVisibility(View.GONE);
							}
							if (infoText != null)
							{
								infoText.setVisibility(View.GONE);
							}
						}

						// year (text)
						infoHeading = infoView.findViewById(R.id.year_heading);
						infoLine = infoView.findViewById(R.id.year_line);
						infoText = (TextView) infoView.findViewById(R.id.year_text);
						if (infoYear != null && infoYear.length() > 0)
						{
							if (infoHeading != null)
							{
								infoHeading.setVisibility(View.VISIBLE);
							}
							if (infoLine != null)
							{
								infoLine.setVisibility(View.VISIBLE);
							}
							if (infoText != null)
							{
								infoText.setText(infoYear);
								infoText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (infoHeading != null)
							{
								infoHeading.setVisibility(View.GONE);
							}
							if (infoLine != null)
							{
								infoLine.setVisibility(View.GONE);
							}
							if (infoText != null)
							{
								infoText.setVisibility(View.GONE);
							}
						}

						// shoutcast (text)
						infoHeading = infoView.findViewById(R.id.shoutcast_heading);
						infoLine = infoView.findViewById(R.id.shoutcast_line);
						infoText = (TextView) infoView.findViewById(R.id.shoutcast_text);
						if (infoShoutcast != null && infoShoutcast.length() > 0)
						{
							if (infoHeading != null)
							{
								infoHeading.setVisibility(View.VISIBLE);
							}
							if (infoLine != null)
							{
								infoLine.setVisibility(View.VISIBLE);
							}
							if (infoText != null)
							{
								infoText.setText(infoShoutcast);
								infoText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (infoHeading != null)
							{
								infoHeading.setVisibility(View.GONE);
							}
							if (infoLine != null)
							{
								infoLine.setVisibility(View.GONE);
							}
							if (infoText != null)
							{
								infoText.setVisibility(View.GONE);
							}
						}

						// description (text)
						infoHeading = infoView.findViewById(R.id.description_heading);
						infoLine = infoView.findViewById(R.id.description_line);
						infoText = (TextView) infoView.findViewById(R.id.description_text);
						if (infoDescription != null && infoDescription.length() > 0)
						{
							if (infoHeading != null)
							{
								infoHeading.setVisibility(View.VISIBLE);
							}
							if (infoLine != null)
							{
								infoLine.setVisibility(View.VISIBLE);
							}
							if (infoText != null)
							{
								infoText.setText(infoDescription);
								infoText.setVisibility(View.VISIBLE);
								// The scroll is posted so it runs after the new text has been laid
								// out, otherwise the saved offset could exceed the content height
								// and be clamped.
								final ScrollView scrollView =
										(ScrollView) infoView.findViewById(R.id.scrollview);
								if (scrollView != null)
								{
									scrollView.post(new Runnable()
											{
												@Override
												public void run()
												{
													scrollView.scrollTo(0, infoScrollY);
												}
											});
								}
							}
						}
						else
						{
							if (infoHeading != null)
							{
								infoHeading.setVisibility(View.GONE);
							}
							if (infoLine != null)
							{
								infoLine.setVisibility(View.GONE);
							}
							if (infoText != null)
							{
								infoText.setVisibility(View.GONE);
							}
						}
					}
				}
			}
			break;
			// Preparing dialog 3 starts the fetch for pendingItem, so showing the dialog is what
			// launches the work.
			case 3:
			{
				final AudioItem item = pendingItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// A live-stream fetch runs only when hasNewHtml finds the item URI
						// non-null and different from lastHtml; otherwise the dialog opens with
						// empty info at once.
						if (hasNewHtml(item.uri))
						{
							pendingItem = item;

							MetadataFetchTask.DownloadCallback callback = new MetadataFetchTask.DownloadCallback()
							{
								@Override
								public void onResult(TrackInfo2 info)
								{
									showTrackInfo(item, info);
								}

								// Only codes -3 and -1 keep the returned html on lastHtml. The
								// dialog then opens with empty info.
								@Override
								public void onError(String html, int errorCode)
								{
									if (errorCode == -3 || errorCode == -1)
									{
										lastHtml = html;
									}
									showTrackInfo(item, TrackInfo2.empty());
								}
							};

							MetadataFetchTask task = new MetadataFetchTask(callback);
							metadataTask = task;
							task.execute(new String[]{ item.uri });
						}
						else
						{
							showTrackInfo(item, TrackInfo2.empty());
						}
					}
					else
					{
						pendingItem = item;
						// A tag task's result fills the artist, album and year.
						InfoCallback callback = new InfoCallback()
								{
									@Override
									public void onTrackInfo(TrackInfo info)
									{
										new Podcast19164_TrackInfoCallback(Podcast19164.this, item).onTrackInfo(info);
									}
								};

						// Asset items are read from the APK assets; a non-empty playlist folder is
						// prefixed, so folder "a" and URI "b.mp3" open "a/b.mp3". Other items are
						// read by URL.
						if (item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(callback);
							metadataTask = task;

							try
							{
								String fileName = item.uri;
								String audioFolder = playlist.folder;
								if (audioFolder != null && !"".equals(audioFolder))
								{
									fileName = audioFolder + "/" + fileName;
								}

								AssetFileDescriptor afd = getAssets().openFd(fileName);
								task.execute(new AssetFileDescriptor[]{ afd });
							}
							catch (IOException e)
							{
								// When the asset cannot be opened, the fetch state is cleared and
								// the info dialog opens with empty info; the switch is posted so
								// it runs after this prepare call returns.
								e.printStackTrace();
								metadataTask = null;
								pendingItem = null;

								if (handler != null)
								{
									handler.post(new Runnable()
											{
												@Override
												public void run()
												{
													removeDialog(3);

													fillTrackInfo(item, TrackInfo2.empty());
													infoScrollY = 0;

													showingTrackInfo = true;
													showDialog(2);
												}
											});
								}
							}
						}
						else
						{
							UrlInfoTask task = new UrlInfoTask(callback);
							metadataTask = task;
							task.execute(new String[]{ item.uri });
						}
					}
				}
				else if (handler != null)
				{
					handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(3);
								}
							});
				}
			}
			break;
		}
	}

	/**
	 * Returns false for null; otherwise true when the string differs from the last stored html.
	 */
	private boolean hasNewHtml(String lastHtmlFromService)
	{
		return lastHtmlFromService != null && !lastHtmlFromService.equals(lastHtml);
	}

	/**
	 * True only with a cache service and a non-empty URI whose cache path exists on storage; the
	 * refresh task uses this to clear stale cached flags.
	 */
	private boolean cachedFileExists(String fileUri)
	{
		return (audioCacheService != null && fileUri != null && fileUri.length() > 0
				&& new File(audioCacheService.getFilePath(fileUri)).exists());
	}

	/**
	 * Called from the fetch callbacks. The task state is cleared at once, while the dialog swap
	 * from progress (3) to info (2) is posted to the handler's thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		metadataTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);

							fillTrackInfo(item, info);
							infoScrollY = 0;

							showingTrackInfo = true;
							showDialog(2);

							hasNewHtml(item.uri);
						}
					});
		}
	}

	/**
	 * Real info is detected by reference against TrackInfo2.empty(). The title then becomes the
	 * item title, two line breaks and the song title, and the server block lists status (online
	 * when status is non-zero), listeners, peak, maximum and bitrate one per line. Artist, album
	 * and year are always emptied, and the description comes from the item.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo2 info)
	{
		if (info != null && info != TrackInfo2.empty())
		{
			String lineSeparator = System.getProperty("line.separator");

			if (info.getSongTitle().length() > 0)
			{
				infoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
			}
			else
			{
				infoTitle = item.title;
			}

			String statusText;
			if (info.status != 0)
			{
				statusText = getString(R.string.metadata_status_online);
			}
			else
			{
				statusText = getString(R.string.metadata_status_offline);
			}

			StringBuilder stringBuilder = new StringBuilder();

			stringBuilder.append(statusText).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, info.bitrate));

			infoShoutcast = stringBuilder.toString();
		}
		else
		{
			infoTitle = item.title;
			infoShoutcast = "";
		}

		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = item.description;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Cancels a running fetch and drops the service reference; unbinding has already happened in
	 * onStop.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;

		audioService = null;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The list position is stored on every pause so that refreshAdapter can scroll back to it.
		saveListPosition();

		retaining = false;
	}

	boolean retaining;

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is retaining state; onPause resets it.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * On returning to an expandable playlist, ads are reset and the playlist is refreshed from the
	 * manager's last status: an EXPANDED status expands again, a SAVED status reloads with a
	 * one-day age limit.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdLoader.reset();

			PlaylistStatus status = Podcast19164_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Keys mirror the reads in onCreate. The scroll offset is read from the live view only while
	 * the info dialog is open; otherwise the previous value is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && infoView != null)
		{
			final View scrollView = infoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				infoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", refreshVisible);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the play-mode preference, binds the audio service, binds the cache service once
	 * (cacheBinding blocks duplicates until connected) and registers the cache, audio, ringtone
	 * and playlist receivers.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		downloadMode = PodcastPreferences.getDefaultPlayMode(this);

		startAudioService();

		if (!cacheBound && !cacheBinding)
		{
			cacheBinding = true;

			Intent cacheIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DELETED");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.LOADED");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.CANCELLED");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
			{
				registerReceiver(cacheReceiver, filter);
			}
		}

		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.STATE_CHANGED");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.POSITION_CHANGED");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.TRACK_CHANGED");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.RINGTONE_SET");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19164.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19164.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19164.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19164.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19164.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, filter);
			}
		}
	}

	/**
	 * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
	 * expanding, the refresh task is cancelled, both services are unbound even if a bind is still
	 * pending, and the adapter drops its cache store before the cache service goes away.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is written back on stop unless the manager is saving or
		// expanding it.
		if (playlistExpandable && !Podcast19164_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (audioBound || audioBindRequested)
		{
			unbindService(audioServiceConnection);
			audioBound = false;
			audioBindRequested = false;
		}

		PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			adapter.setCacheStore((AudioCacheStore) null);
		}

		if (cacheBound || cacheBinding)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBinding = false;
		}

		if (cacheReceiver != null)
		{
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// View references are dropped so the next use looks them up again.
		titleView = null;
		seekBar = null;

		hideRefreshSpinner();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * A swatch value of -1 leaves the previous toolbar colour in place.
	 */
	@Override
	protected void onToolbarSwatchReady(int rgb, int titleTextColor)
	{
		if (rgb != -1)
		{
			toolbarColor = rgb;
		}
	}

	/**
	 * Applies the repeat mode to the service and the playlist, stores the mode name under
	 * REPEAT_MODE in a private preferences file, and shows the message only when one is given;
	 * menu choices pass null and show nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getSharedPreferences("anwar.zahid.ceramah.offline.majelis.ulama.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0 && message != null && message.length() > 0)
		{
			if (toast == null)
			{
				// One Toast is reused, so rapid taps replace its text instead of queueing several
				// messages.
				toast = Toast.makeText(Podcast19164.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Hands the freshly loaded playlist to the audio service, keeping the current track if it is still present.
	private void syncWithServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkState();
				// When the service holds something other than the old playlist object and it is
				// not the same as the new list, the method returns without handing anything over,
				// so unrelated playback is left alone.
				if (!servicePlaylist.isEqualTo((Object) playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is kept when it still points at the playing item.
					// Otherwise the item is looked up in the new list, first as an item and then
					// by URI; for example, an index of -1 with the playing item at position 4 of
					// the new list gives 4.
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1)
							{
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new playlist takes the service's playback state so row highlights match what
				// is actually playing.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * audioBindRequested is set before bindService and audioBound on connection; either one blocks
	 * another bind, and onStop clears both.
	 */
	private boolean audioBound = false;

	private boolean audioBindRequested = false;

	private AudioService audioService;

	/**
	 * On connection, a non-empty service playlist that isSameAs ours replaces our object so
	 * indices and state follow the service. An empty or missing one receives ours, and a different
	 * non-empty one is left untouched.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

			audioBound = true;

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);

						PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}

				// The cache refresh needs the audio service to mark the playing row, so it runs
				// again once the service is known; the menu is invalidated so the go-to-current
				// item updates.
				startCacheRefresh();

				if (needsRefresh)
				{
					playTrack(0);
					needsRefresh = false;
				}
			}

			supportInvalidateOptionsMenu();
		}

		// Only the flag changes; audioService keeps its last reference until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			audioBound = false;
		}
	};

	/**
	 * Binds with the START action and player type 2; BIND_AUTO_CREATE creates the service if it is
	 * not already running.
	 */
	private void startAudioService()
	{
		if (audioBound || audioBindRequested)
		{
			return;
		}

		audioBindRequested = true;

		Intent serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.START", null, Podcast19164.this, AudioService.class);

		serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);

		bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Starts a fresh task each time, replacing the field's reference.
	 */
	private void startCacheRefresh()
	{
		cacheTask = new CacheRefreshTask();
		if (cacheTask != null)
		{
			cacheTask.execute(new Void[0]);
		}
	}

	/**
	 * The playlist index is set first and the item read from the adapter at the same index;
	 * nothing is sent unless both the item and the service exist.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
		{
			item = (AudioItem) adapter.getItem(index);
		}

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);

			Intent intent = new Intent(audioService.getPlayAction(), null, Podcast19164.this, audioService.getClass());
			intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", index);

			if (audioCacheService != null)
			{
				// The cache priority serves as a resume point: a value of 0 or more becomes
				// SEEK_TO. Rewind resets it to 0, and the menu treats a value above 0 as a saved
				// position.
				int seekTo = audioCacheService.getPriority(item.uri);
				if (seekTo >= 0)
				{
					intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_TO", seekTo);
				}
			}

			startService(intent);
			titleView = null;

			// The play intent doubles as the bind intent when the service is not bound yet.
			if (!audioBound)
			{
				audioBindRequested = true;

				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Opens the episode screen at the tapped row, sharing the playlist through the manager's
	 * static slot, with an interstitial ad shown before the activity starts.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position >= 0)
		{
			Intent intent = new Intent(Podcast19164.this, Podcast19164_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", position);

			Podcast19164_PlaylistManager.setCurrentPlaylist(playlist);

			ActivityStarter intentStarter = new ActivityStarter(this, intent);
			AdLoader.showInterstitial(this, intentStarter);
		}
	}

	/**
	 * Ignores every broadcast unless the service is playing this playlist. A state change redraws
	 * all rows, a position change moves the seek bar and the time label when the bar exists, and
	 * an error message goes to the title view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver()
		{
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			boolean playlistPlaying = isPlaylistPlaying();

			if (!playlistPlaying)
			{
				return;
			}

			if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.STATE_CHANGED".equals(action))
			{
				final String state = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.STATE");
				final int type = intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra(
							"anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				}
			}
			else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.ERROR_MESSAGE");
				if (error != null)
				{
					setStatusText(error);
				}
			}
		}
	}

	/**
	 * cacheBound turns true on connection; cacheBinding covers the gap between bindService and
	 * connection, and onStop clears both.
	 */
	private AudioCacheService audioCacheService;

	private boolean cacheBound;

	private boolean cacheBinding;

	/**
	 * On connection the cache file load is requested (its LOADED broadcast triggers another
	 * refresh), playback is marked active if the service holds our playlist, the adapter gets the
	 * store, and a refresh runs.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

			cacheBound = true;

			audioCacheService.requestFile(CACHE_FILE);

			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
			{
				audioService.setActive(true);
			}

			PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCacheStore(audioCacheService);
			}

			startCacheRefresh();
		}

		// Detaches the store from the adapter so rows stop reading cache state from a disconnected
		// service.
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheListing = null;

			PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCacheStore((AudioCacheStore) null);
			}
		}
	};

	/**
	 * Runs off the main thread and reconciles cache entries with storage and playback, returning
	 * whether any entry changed so onPostExecute knows whether to redraw.
	 */
	final class CacheRefreshTask extends AsyncTask
	{
		public CacheRefreshTask()
		{
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed;
			// The three fields are copied into locals once, so a swap on the main thread does not
			// change them partway through a pass.
			final Playlist playlist = Podcast19164.this.playlist;
			final AudioCacheService audioCacheService = Podcast19164.this.audioCacheService;
			final AudioService audioService = Podcast19164.this.audioService;

			if (playlist != null && audioCacheService != null)
			{
				boolean haveStorage = StorageUtils.isStorageAvailable();
				boolean haveInternet = StorageUtils.isAutoDownloadEnabled();

				if (audioService != null)
				{
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

					// When the service holds another playlist, AudioItem.empty() is used as the
					// current item, so sameItem is false for every row.
					AudioItem currentItem = (samePlaylist ? audioService.getCurrentItem() : AudioItem.empty());
					int items = playlist.size();
					changed = false;
					for (int i = 0; i < items && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);

						if (item != null)
						{
							String fileUri = item.uri;
							boolean sameItem = item.isSameAs(currentItem);

							// Drop the cached flag for files that are no longer on storage.
							if (audioCacheService.containsItem(fileUri))
							{
								CacheItem cacheItem = audioCacheService.getItem(fileUri);

								// A cached flag is cleared only if storage is available and the
								// cached file is missing from it.
								if (cacheItem.cached && haveStorage && !cachedFileExists(fileUri))
								{
									audioCacheService.setCached(fileUri, false);
									changed = true;
								}

								CacheItem.CacheStatus status = cacheItem.status;

								// Queued entries start downloading when auto-download is allowed,
								// but only for remote items that are not live streams.
								if (haveInternet && status == CacheItem.CacheStatus.QUEUED)
								{
									if (item.isRemote() && !item.type.isLiveStream())
									{
										audioCacheService.downloadAudio(item.uri, false, false);
									}
								}
								else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
										&& (!samePlaylist || !sameItem))
								{
									audioCacheService.setStatus(fileUri, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}

							// The current row gets STREAMING, PLAYING or PAUSED from the service
							// state; a stopped service leaves it as it is.
							if (samePlaylist && sameItem)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										audioCacheService.setStatus(fileUri, CacheItem.CacheStatus.STREAMING);
										changed = true;
									}
									else
									{
										audioCacheService.setStatus(fileUri, CacheItem.CacheStatus.PLAYING);
										changed = true;
									}
								}
								else if (audioService.isPaused())
								{
									audioCacheService.setStatus(fileUri, CacheItem.CacheStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					int items = playlist.size();
					changed = false;
					for (int i = 0; i < items && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);

						if (item != null)
						{
							String fileUri = item.uri;

							if (audioCacheService.containsItem(fileUri) && audioCacheService.getItem(fileUri).cached
									&& haveStorage && !cachedFileExists(fileUri))
							{
								audioCacheService.setCached(fileUri, false);
								changed = true;
							}
						}
					}
				}
			}
			else
			{
				if (playlist != null)
				{
					AudioCacheService apc = audioCacheService;
				}
				changed = false;
			}

			return (new Boolean(changed));
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Redraws only when the pass changed something and was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			boolean changed = (Boolean) result;

			if (!isCancelled() && changed && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Keeps rows in step with cache events. DOWNLOADED and ALREADY_IN_CACHE can start playback,
	 * DELETED and ERROR show toasts, and LOADED for this screen's cache file triggers a refresh.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					int index = -1;
					if (playlist != null)
					{
						index = playlist.indexOfUri(fromUri);
					}

					// Only a URI found in this playlist with AUTOPLAY set starts playback: the
					// service gets this playlist, PLAY is sent with the row index, and the service
					// is bound if it is not yet. This completes the download-and-play entry.
					if (index != -1)
					{
						boolean autoPlay = intent.getBooleanExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", false);
						if (autoPlay)
						{
							if (audioService != null)
							{
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
								audioService.setActive(true);
							}

							Intent playIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PLAY", null, Podcast19164.this, AudioService.class);
							playIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", index);
							playIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);

							startService(playIntent);
							startAudioService();
						}
					}
				}
			}
			else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					int index = -1;
					if (playlist != null)
					{
						index = playlist.indexOfUri(fromUri);
					}

					// The deletion toast appears only for files belonging to this playlist.
					if (index != -1)
					{
						Toast.makeText(Podcast19164.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILENAME");
				if (filename != null && filename.equals(CACHE_FILE))
				{
					startCacheRefresh();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.CANCELLED".equals(action))
			{
				// Ignore...
			}
			else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0)
				{
					Toast.makeText(Podcast19164.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the ringtone kind set in requestFileSavePermission and
		// pendingGrantCode holds the track index. An empty grant array means the request was
		// cancelled, and the pending pair is cleared on every path, including the default one.
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingGrantCode, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingGrantCode, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingGrantCode, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingGrantCode = -1;
	}

	/**
	 * Requires mounted external storage, a playlist and a valid index. Live streams are refused,
	 * and on a device without telephony only the ringtone type is refused while notification and
	 * alarm still go to SetRingtoneService with the item, folder and type.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType)
	{
		final int TEXT_DURATION = Toast.LENGTH_LONG;

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;

				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						String text = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));

						Toast.makeText(Podcast19164.this, text, TEXT_DURATION).show();
					}
					else
					{
						// With no TelephonyManager, noTelephony stays false, so the request goes
						// ahead.
						TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
						boolean noTelephony = (telephonyManager != null
								&& telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);

						if (noTelephony && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(Podcast19164.this, R.string.unable_to_set_ringtone_on_wifi, TEXT_DURATION).show();
						}
						else
						{
							Intent serviceIntent = new Intent(Podcast19164.this, SetRingtoneService.class);
							serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.AUDIO_ITEM", item);
							serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(serviceIntent);
						}
					}
				}
				else
				{
					Toast.makeText(Podcast19164.this, R.string.error_could_not_get_selected_item, TEXT_DURATION).show();
				}
			}
			else
			{
				Toast.makeText(Podcast19164.this, R.string.error_no_playlist, TEXT_DURATION).show();
			}
		}
		else
		{
			String text = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
			Toast.makeText(Podcast19164.this, text, TEXT_DURATION).show();
		}
	}

	/**
	 * Every row menu entry uses the track index as its item id and the action as its group id,
	 * matching the constants in onCreateItemContextMenu; an id of -1 goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = true;

		int index = item.getItemId();
		if (index != -1)
		{
			switch (item.getGroupId())
			{
				case 1:
				{
					if (ringtoneGroupEnabled)
					{
						// When system settings are already writable the flow goes straight to the
						// storage permission; otherwise the write-settings dialog comes first.
						if (canWriteSettings())
						{
							requestFileSavePermission(1, index);
						}
						else
						{
							requestWriteSettingsPermission(1, index);
						}
					}
					break;
				}
				case 2:
				{
					if (notificationGroupEnabled)
					{
						if (canWriteSettings())
						{
							requestFileSavePermission(2, index);
						}
						else
						{
							requestWriteSettingsPermission(2, index);
						}
					}
					break;
				}
				case 3:
				{
					if (alarmGroupEnabled)
					{
						if (canWriteSettings())
						{
							requestFileSavePermission(3, index);
						}
						else
						{
							requestWriteSettingsPermission(3, index);
						}
					}
					break;
				}
				case 4:
				{
					if (shareEnabled)
					{
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null)
							{
								String message = describeItem(audioItem);
								// A description that is only the "listening to" prefix with empty
								// text is replaced with the app name.
								if (message.equals(getString(R.string.listening_to, "")))
								{
									message = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackSourceId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else
							{
								Toast.makeText(Podcast19164.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
										.show();
							}
						}
						else
						{
							Toast.makeText(Podcast19164.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				}
				case 6:
				{
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null)
						{
							boolean isSecure = item2.type.isLiveStream();

							// Storing the item and opening dialog 3 starts the metadata fetch in
							// onPrepareDialog.
							pendingItem = item2;
							showDialog(3);
						}
					}
					break;
				}
				case 11:
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream())
						{
							// With the cache service bound the download starts directly with
							// autoplay on; otherwise a DOWNLOAD intent carries AUTOPLAY true, and
							// the later DOWNLOADED broadcast starts playback.
							if (audioCacheService != null)
							{
								audioCacheService.downloadAudio(selectedItem.uri, false, true);
							}
							else
							{
								Intent intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", true);
								startService(intent);
							}

							buildEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				}
				case 12:
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream())
						{
							// Same as download-and-play with autoplay off, so the file is only
							// cached.
							if (audioCacheService != null)
							{
								audioCacheService.downloadAudio(selectedItem.uri, false, false);
							}
							else
							{
								Intent intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				case 13:
				{
					if (playlist != null && audioCacheService != null)
					{
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null)
						{
							audioCacheService.cancelDownload(selectedItem.uri);
						}
					}
					break;
				}
				case 14:
				{
					playTrack(index);

					buildEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 15:
				{
					playTrack(index);

					buildEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 16:
				{
					if (audioService != null && playlist != null)
					{
						// Pause and stop apply only when the chosen row is the current track of
						// the playlist the service holds.
						boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
						if (samePlaylist && playlist.isCurrentIndex(index))
						{
							audioService.playerType = 2;
							audioService.setActive(true);

							Intent intent = new Intent(audioService.getPauseAction(), null, Podcast19164.this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case 17:
				{
					if (audioService != null && playlist != null)
					{
						boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
						if (samePlaylist && playlist.isCurrentIndex(index))
						{
							audioService.playerType = 2;
							audioService.setActive(true);

							Intent intent = new Intent(audioService.getStopAction(), null, Podcast19164.this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case 18:
				{
					if (audioService != null && playlist != null)
					{
						boolean updated = false;

						boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
						// On the current track, rewind seeks the player to 0 and resets the saved
						// position; on any other row it only resets the saved position, which
						// needs the cache service. Rows are redrawn when something changed.
						if (samePlaylist && playlist.isCurrentIndex(index))
						{
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);

							if (audioCacheService != null)
							{
								audioCacheService.setPriority(playlist.getUri(index), 0);
							}

							updated = true;
						}
						else
						{
							if (audioCacheService != null)
							{
								audioCacheService.setPriority(playlist.getUri(index), 0);
								updated = true;
							}
						}

						if (updated)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19:
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null)
						{
							// Deletes through the bound cache service, or by a DELETE intent when
							// it is not bound; the DELETED broadcast then shows the toast.
							if (audioCacheService != null)
							{
								audioCacheService.deleteAudio(selectedItem.uri);
							}
							else
							{
								Intent intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", selectedItem.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				default:
				{
					handled = super.onContextItemSelected(item);
				}
			}
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}

		return (handled);
	}

	/**
	 * Shows share as an always-visible icon or removes it. The refresh item is kept only for
	 * expandable playlists and replays a deferred spinner; otherwise refreshItem becomes null so
	 * later spinner calls are only remembered.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (refreshVisible)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
			{
				showRefreshSpinner();
			}
		}
		else
		{
			refreshItem = null;

			menu.removeItem(R.id.refresh);
		}

		return (super.onCreateOptionsMenu(inflater, menu, true));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The go-to-current item is visible only when the service holds this playlist and the
		// playlist has a current index.
		MenuItem gotoItem = menu.findItem(R.id.goto_current_track);

		if (gotoItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				boolean isCurrent = samePlaylist && currentIndex != -1;
				gotoItem.setVisible(isCurrent);
			}
			else
			{
				gotoItem.setVisible(false);
			}
		}

		return (super.onPrepareOptionsMenu(menu));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			// Opens the episode screen at the current index with the playlist shared through the
			// manager, or shows a toast when there is no current track.
			case R.id.goto_current_track:
			{
				if (playlist != null && audioService != null)
				{
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();
					boolean isCurrent = samePlaylist && currentIndex != -1;
					if (isCurrent)
					{
						Intent intent = new Intent(Podcast19164.this, Podcast19164_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentIndex);

						Podcast19164_PlaylistManager.setCurrentPlaylist(playlist);

						startActivity(intent);
					}
					else
					{
						Toast.makeText(Podcast19164.this, R.string.no_current_track,
								Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(Podcast19164.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}
			// The list position is saved before expanding so the list can return to it once the
			// new playlist is installed.
			case R.id.refresh:
			{
				saveListPosition();

				expandPlaylist();

				buildEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, Podcast19164.this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			case R.id.preferences:
			{
				startActivity(new Intent(this, PodcastPreferences.class));
				handled = true;
				break;
			}
			// With an active service the text is the now-playing title, unless it is the no-track
			// string, followed by the item URI; otherwise the current playlist item is described.
			// An empty text, or one that is only the prefix, falls back to the app name.
			case R.id.share:
			{
				StringBuilder builder = new StringBuilder();

				if (audioService != null && audioService.isActive())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						builder.append(getString(R.string.listening_to, title));
					}

					AudioItem currentMediaItem = audioService.getCurrentItem();
					if (currentMediaItem != null)
					{
						if (builder.length() > 0)
						{
							builder.append(" ");
						}
						builder.append(currentMediaItem.uri);
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					builder.append(describeItem(playlist.getCurrentItem()));
				}

				if (builder.length() == 0 || builder.toString().equals(getString(R.string.listening_to, "")))
				{
					builder.append(getString(R.string.listening_to, AppUtils.getAppName(this, fallbackSourceId)));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, builder.toString());
				startActivity(intent);
				handled = true;
				break;
			}
		}

		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}

		return (handled);
	}

	/**
	 * Stores the first fully visible row, using 0 when no row is fully visible (for example, with
	 * rows 0 to 2 partly scrolled off and row 3 fully shown, 3 is saved), together with the
	 * playlist's playback state name and current index.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleIndex == -1)
			{
				firstVisibleIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisibleIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Below API 23 the permission does not exist, so writing counts as allowed.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= 23)
		{
			canWrite = Settings.System.canWrite(this);
		}

		return (canWrite);
	}

	/**
	 * Maps the three RingtoneManager types to their display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type)
	{
		String typeName;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				typeName = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				typeName = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				typeName = getString(R.string.alarm_sound);
				break;
			}
			default:
				throw (new IllegalArgumentException("Invalid type: " + type));
		}

		return (typeName);
	}

	/**
	 * Builds the row menu with the track index as item id and the action as group id. Without a
	 * cache service only share is offered. Remote, non-live, uncached rows get download, cancel,
	 * stream and transport entries; all other rows get play, transport and delete entries.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist == null)
		{
			return;
		}

		if (playlist.isValidIndex(index))
		{
			final int GROUP_0 = 0;
			final int GROUP_SHARE = 4;

			final int GROUP_DOWNLOAD = 11;
			final int GROUP_DOWNLOAD_ONLY = 12;
			final int GROUP_CANCEL_DOWNLOAD = 13;
			final int GROUP_STREAM_AND_PLAY = 14;
			final int GROUP_PLAY_ONLY = 15;
			final int GROUP_PAUSE = 16;
			final int GROUP_STOP = 17;
			final int GROUP_REWIND = 18;
			final int GROUP_DELETE = 19;

			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null)
			{
				boolean serviceTrack = (item != null && item.isRemote() && !item.isLiveStream() && !audioCacheService.isCached(item.uri));
				if (serviceTrack)
				{
					if (downloadEnabled)
					{
						String fileUri = item.uri;
						boolean isDownloadGroupVisible = false;
						if (audioCacheService != null)
						{
							CacheItem.CacheStatus status = audioCacheService.getStatus(fileUri);
							// Download entries are hidden while the file is queued, downloading,
							// downloaded or playing, and download-and-play is also hidden while it
							// is streaming.
							isDownloadGroupVisible = (
								status != CacheItem.CacheStatus.QUEUED &&
								status != CacheItem.CacheStatus.DOWNLOADING &&
								status != CacheItem.CacheStatus.DOWNLOADED &&
								status != CacheItem.CacheStatus.PLAYING);
						}
						if (isDownloadGroupVisible)
						{
							boolean streaming = audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.STREAMING;
							if (!streaming)
							{
								menu.add(GROUP_DOWNLOAD, index, GROUP_0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(GROUP_DOWNLOAD_ONLY, index, GROUP_0, R.string.audio_context_menu_download);
						}
					}

					boolean isCancelGroupVisible = false;
					if (audioCacheService != null)
					{
						String fileUri = item.uri;
						CacheItem.CacheStatus status = audioCacheService.getStatus(fileUri);
						isCancelGroupVisible = (status == CacheItem.CacheStatus.DOWNLOADING);
					}
					if (isCancelGroupVisible)
					{
						menu.add(GROUP_CANCEL_DOWNLOAD, index, GROUP_0,
								R.string.audio_context_menu_cancel_download);
					}

					boolean isStreamGroupVisible = false;
					if (audioCacheService != null)
					{
						String fileUri = item.uri;
						CacheItem.CacheStatus status = audioCacheService.getStatus(fileUri);
						// Streaming is offered unless the file is already streaming, downloading,
						// downloaded or playing.
						isStreamGroupVisible =
								(status != CacheItem.CacheStatus.STREAMING &&
									status != CacheItem.CacheStatus.DOWNLOADING &&
									status != CacheItem.CacheStatus.DOWNLOADED &&
									status != CacheItem.CacheStatus.PLAYING);
					}
					if (isStreamGroupVisible)
					{
						menu.add(GROUP_STREAM_AND_PLAY, index, GROUP_0,
								R.string.audio_context_menu_stream);
					}

					{
						boolean samePlaylist = (audioService != null && playlist.isSameAs(audioService.getPlaylist()));
						boolean isPlayGroupVisible = (samePlaylist && playlist.isCurrentIndex(index));

						// For the current track, pause needs active playback and stop needs
						// playing or paused. Rewind appears when the player position is above 0,
						// or when the player is idle and a saved position above 0 exists; other
						// rows use the saved position alone.
						if (isPlayGroupVisible)
						{
							if (audioService.isPlaying())
							{
								menu.add(GROUP_PAUSE, index, GROUP_0,
										R.string.audio_context_menu_pause);
							}

							if (audioService.isPlaying() || audioService.isPaused())
							{
								menu.add(GROUP_STOP, index, GROUP_0,
										R.string.audio_context_menu_stop);

								if (audioService != null)
								{
									int currentPosition = audioService.getPosition();
									if (currentPosition > 0)
									{
										menu.add(GROUP_REWIND, index, GROUP_0,
												R.string.audio_context_menu_rewind);
									}
								}
							}
							else if (audioCacheService.getPriority(item.uri) > 0)
							{
								menu.add(GROUP_REWIND, index, GROUP_0,
										R.string.audio_context_menu_rewind);
							}
						}
						else
						{
							if (audioCacheService.getPriority(item.uri) > 0)
							{
								menu.add(GROUP_REWIND, index, GROUP_0,
										R.string.audio_context_menu_rewind);
							}
						}
					}
				}
				else
				{
					boolean samePlaylist = (audioService != null && playlist.isSameAs(audioService.getPlaylist()));
					boolean isPlayGroupVisible = (samePlaylist && playlist.isCurrentIndex(index));

					// The playlist's own playback state decides these entries. For example, a
					// cached row 4 that is not current and has a saved position of 120 shows Play,
					// Rewind, Delete and Share.
					AudioService.PlaybackState state = playlist.playbackState;

					if (!isPlayGroupVisible || state != AudioService.PlaybackState.Playing)
					{
						menu.add(GROUP_PLAY_ONLY, index, GROUP_0,
								R.string.audio_context_menu_play);
					}

					if (isPlayGroupVisible)
					{
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
						{
							menu.add(GROUP_PAUSE, index, GROUP_0,
									R.string.audio_context_menu_pause);
						}

						if (state != AudioService.PlaybackState.Stopped)
						{
							menu.add(GROUP_STOP, index, GROUP_0, R.string.audio_context_menu_stop);
						}

						if (audioService != null)
						{
							int currentPosition = audioService.getPosition();
							if (currentPosition > 0)
							{
								menu.add(GROUP_REWIND, index, GROUP_0,
										R.string.audio_context_menu_rewind);
							}
						}
					}
					else if (audioCacheService.getPriority(item.uri) > 0)
					{
						menu.add(GROUP_REWIND, index, GROUP_0, R.string.audio_context_menu_rewind);
					}

					if (item != null && audioCacheService.isCached(item.uri))
					{
						menu.add(GROUP_DELETE, index, GROUP_0, R.string.audio_context_menu_delete);
					}
				}
			}

			if (shareEnabled)
			{
				menu.add(GROUP_SHARE, index, GROUP_0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activity class names come from a string array resource.
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	protected boolean isDetailActivity()
	{
		return (false);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return (getString(R.string.Podcast19164_activity_title));
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		// The analytics type resolves to "Podcast".
		String activityType = ACTIVITY_TYPE;

		{
			activityType = "Podcast";
		}

		return (activityType);
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public SetRingtoneReceiver()
		{
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String broadcast = intent.getAction();

			if (!"anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.RINGTONE_SET".equals(broadcast))
			{
				"anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.ERROR".equals(broadcast);
			}
		}
	}

	/**
	 * Installs playlists that the manager finishes loading or expanding, falls back to expansion
	 * when loading fails, and hides the spinner when expansion errors.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public PlaylistManagerReceiver()
		{
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String broadcast = intent.getAction();

			if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19164.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(broadcast))
			{
				// Computed before the swap: true when the service has no playlist or holds one
				// that isSameAs the old list, so it should follow the replacement.
				boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();

				Playlist newPlaylist = Podcast19164_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					// The new list always gets repeat OFF and the shared shuffle mode. It is
					// reconciled with the service, shown, and saved back under the same file name.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					refreshAdapter();

					savePlaylist();

					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19164.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(broadcast))
			{
				// A failed load falls back to a full expansion, which also saves the result.
				expandPlaylist();
			}
			else if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19164.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(broadcast))
			{
				// Same steps as a load except that expansion already saves, and the spinner is
				// hidden even when no playlist came back.
				boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();

				Playlist newPlaylist = Podcast19164_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					refreshAdapter();

					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				hideRefreshSpinner();
			}
			else if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19164.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(broadcast))
			{
			}
			else if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19164.PlaylistManager.broadcast.ERROR".equals(broadcast))
			{
				String statusString = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.STATUS");

				if (statusString != null)
				{
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant; only ERROR_EXPANDING changes the screen.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshSpinner();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Alternates the time label between visible and invisible on each run; the flag flips only
	 * while the label exists.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Copies the player position into the seek bar and time label, showing "0:00" for -1, and
	 * reposts itself every 1000 ms while the service is playing; the chain stops when playback
	 * stops or the bar is gone.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(Podcast19164.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds "title (artist, album, year) uri", skipping missing parts and the parentheses when
	 * all three are missing; for example, title "Ep 1", artist "A" and album "B" give "Ep 1 (A, B)
	 * " followed by the URI. Without a title only the URI is used, and the result is always
	 * wrapped in the "listening to" string.
	 */
	private String describeItem(AudioItem audioItem)
	{
		String text;

		if (audioItem != null)
		{
			String title = (audioItem.title);
			if (title != null && title.length() > 0)
			{
				String artist = (audioItem.artist);
				String album = (audioItem.album);
				String year = (audioItem.date);

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear)
				{
					StringBuilder builder = new StringBuilder();
					builder.append(title);
					builder.append(" (");

					if (hasArtist)
					{
						builder.append(artist);

						if (hasAlbum)
						{
							builder.append(", ");
							builder.append(album);
						}

						if (hasYear)
						{
							builder.append(", ");
							builder.append(formatYear(year));
						}
					}
					else if (hasAlbum)
					{
						builder.append(album);

						if (hasYear)
						{
							builder.append(", ");
							builder.append(formatYear(year));
						}
					}
					else if (hasYear)
					{
						// Only year
						builder.append(formatYear(year));
					}

					builder.append(")");
					title = builder.toString();
				}

				text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
			}
			else
			{
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0)
				{
					text = audioItem.uri;
				}
				else
				{
					text = "";
				}
			}
		}
		else
		{
			text = "";
		}
		return (getString(R.string.listening_to, text));
	}

	/**
	 * Parses the stored date text with DateParser and formats it as a date with an abbreviated
	 * month in the device's locale.
	 */
	private String formatYear(String year)
	{
		return (DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));
	}

	private Toast toast = null;
}
