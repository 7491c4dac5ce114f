/*
 * Shows a podcast's episodes in a RecyclerView and drives playback, download caching, sharing and
 * ringtone setting for them through two bound services and several started ones. onStart binds
 * AudioService and AudioCacheService and registers four broadcast receivers, and onStop undoes all
 * of it, so service references and receivers only exist between those calls. The playlist is built
 * from resource arrays, or, when the list is expandable, loaded or expanded by
 * Podcast24618_PlaylistManager, which reports back through PLAYLIST_* broadcasts. Each row's
 * context menu encodes the action as the group id and the list position as the item id, and
 * onContextItemSelected decodes both. A track info dialog is fetched asynchronously (dialog 3),
 * then shown (dialog 2) from fields that survive recreation.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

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
import android.support.v4.view.MenuItemCompat;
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
 * Acts as the click listener for the transport buttons and, through PodcastListAdapter, as both
 * item click and context menu listener; refreshList passes this activity to the adapter for all
 * three roles.
 */
public class Podcast24618
		extends AndromoActivity
		implements View.OnClickListener, PodcastListAdapter.ItemClickListener, PodcastListAdapter.ContextMenuListener {

	/**
	 * <b>true</b> to enable the "Download" and "Download and Play" options on any remote audio item that
	 * is not cached.
	 */
	private static boolean downloadOptionsEnabled = true;

	/**
	 * Decides whether the parent activity can be reached for the current theme.
	 */
	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from task
	 * callbacks run UI work such as showDialog and removeDialog on that thread.
	 */
	private final Handler handler = new Handler();

	// contents of the track info dialog
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Written as 0 whenever new info is fetched, captured from the dialog's scroll view in
	 * onSaveInstanceState, and applied by a posted scrollTo in onPrepareDialog, so the description
	 * keeps its scroll offset across recreation.
	 */
	int trackInfoScrollY;

	/**
	 * The view shown inside the track info dialog.
	 */
	private View trackInfoView;

	/**
	 * Indicates whether the activity is currently displaying the dialog box with track info.
	 */
	boolean showingTrackInfo;

	/**
	 * The audio item whose information is currently being fetched, or <b>null</b>.
	 */
	AudioItem pendingTrack;

	/**
	 * The task fetching information about {@link #pendingTrack}.
	 */
	TrackInfoTask infoTask;

	/**
	 * Stream metadata is only requested for a URL that differs from this value.
	 */
	volatile String lastBadHtml;

	/**
	 * Indicates whether the playlist is built by the playlist manager service.
	 */
	private boolean playlistExpandable;

	/**
	 * If set to <b>true</b>, the first track is played as soon as the playlist and the audio service are ready.
	 */
	private boolean refreshOnResume;

	/**
	 * Indicates whether the activity is in an explicit retain state and not just a pause.
	 */
	private boolean retainingInstance;

	/**
	 * The activity's main list.
	 */
	protected RecyclerView recycler;

	/**
	 * The layout manager for the main RecyclerView.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * The optional refresh menu item.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Set when the refresh spinner should start as soon as the refresh menu item is available.
	 */
	private boolean refreshSpinning;

	/**
	 * If set to <b>true</b>, the user needs an option in the action bar to refresh the playlist.
	 */
	private boolean needRefreshAction;

	/**
	 * The list shown in the recycler. It is replaced wholesale by the playlist manager broadcasts,
	 * and onServiceConnected may swap it for the service's own equivalent instance. For expandable
	 * lists it stays null until a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast arrives.
	 */
	private Playlist playlist;
	private AudioCacheStore playlistSource;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private int toolbarSwatch;
	/**
	 * Last text put in the track title view; kept here so onSaveInstanceState can store it even
	 * when the view was never found.
	 */
	private String statusText;

	/**
	 * Resource used to look up the app name shown to the user.
	 */
	int appNameRes = -1;

	/**
	 * As part of the permissions flow, this variable holds the pending request type.
	 */
	private int pendingPermRequest = -1;

	/**
	 * As part of the permissions flow, this variable holds the list position of the pending item.
	 */
	private int pendingPermGroup = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayMode playerMode = PlayMode.STREAM;

	/**
	 * Utility toast.
	 */
	private Toast toast = null;

	private int unsetValue = -536870913;
	private int unsetPosition = -536870913;
	/**
	 * True only between onServiceConnected and either onServiceDisconnected or onStop; together
	 * with serviceBindRequested it decides whether onStop must call unbindService.
	 */
	private boolean serviceBound = false;

	/**
	 * Whether the activity is trying to bind to the AudioService service. This flag ensures that
	 * we don't try to bind to the service twice.
	 */
	private boolean serviceBindRequested = false;

	/**
	 * The ringtone, notification and alarm flags gate context menu groups 1 to 3 in
	 * onContextItemSelected; with them false those selections are consumed and do nothing.
	 */
	private boolean ringtoneEnabledFlag = false;
	private boolean notificationEnabledFlag = false;
	private boolean alarmEnabledFlag = false;
	/**
	 * Gates both adding the Share row in onCreateItemContextMenu and acting on group 4 in
	 * onContextItemSelected.
	 */
	private boolean shareEnabledFlag = true;
	private boolean optionsShowShareFlag = true;
	/**
	 * Flipped by blinkTimer on every run to alternate the time view between visible and invisible.
	 */
	private boolean titleBlinkOn = false;

	/**
	 * The component backing this activity.
	 */
	private AudioService audioService;

	/**
	 * Non-null exactly while registered: onStart registers only when it is null, and onStop
	 * unregisters it and sets it back to null, so it is never registered twice.
	 */
	private AudioServiceReceiver audioReceiver;

	/**
	 * Cache-service counterparts of serviceBound and serviceBindRequested, with the same bind-once
	 * and unbind-in-onStop rules.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;

	/**
	 * A reference to a {@link AudioCacheService}.
	 */
	private AudioCacheService cacheService;

	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * The most recent reconciliation task. A new one replaces it after each service connection and
	 * after the cache's LOADED broadcast, and onStop cancels whichever is current.
	 */
	private CacheStateTask cacheTask;

	/**
	 * Display rotation recorded once in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * The activity's connection to the audio backend service.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName platypus, IBinder ape) {
			// The binder carries a reference to the service that is read through get();
			// audioService can still end up null, which the check below guards before any use.
			audioService = (AudioService) ((ServiceBinder) ape).serviceReference.get();
			serviceBound = true;

			// When the service already holds a non-empty playlist equivalent to ours, the activity
			// adopts the service's instance so its current index and playback state show in the
			// rows. If the service holds a different list, nothing is changed and that list keeps
			// playing. With no list or an empty one, ours is handed over.
			if (playlist != null && audioService != null) {
				Playlist playlist2 = audioService.getPlaylist();
				if (playlist2 != null && playlist2.size() != 0) {
					if (playlist.isSameAs(playlist2)) {
						// switch over to the audio service's version of this playlist
						playlist = playlist2;
						// The value 2 is the same player type used in every assignment and
						// PLAYER_TYPE extra in this class.
						audioService.playerType = 2;
						audioService.setActive(true);
						PodcastListAdapter adapter = (PodcastListAdapter)recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist2);
						}
					}

				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}

				// Started on connection so the rows' cache states (playing, streaming, paused) are
				// brought into line with what the newly bound service reports.
				cacheTask = new CacheStateTask();
				if (cacheTask != null) {
					cacheTask.execute();
				}

				// A pending auto-play request runs only once both the list and the service exist,
				// and is cleared so it cannot run a second time from refreshList.
				if (refreshOnResume) {
					playTrack(0);
					refreshOnResume = false;
				}
			}

			// Rebuilds the options menu so onPrepareOptionsMenu can now show or hide the "go to
			// current track" item using the bound service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName platypus) {
			// Only the flag is cleared; the audioService reference is left as it was.
			serviceBound = false;
		}
	};

	/**
	 * The activity's connection to the cache backend service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName platypus, IBinder ape) {
			// Same binder pattern as the audio connection; cacheService is used below without a
			// null check.
			cacheService = (AudioCacheService) ((ServiceBinder) ape).serviceReference.get();
			cacheBound = true;

			// Asks the cache to load this screen's cache file. Completion arrives as a LOADED
			// broadcast whose FILENAME extra AudioCacheServiceReceiver compares against the same
			// name before rechecking states.
			cacheService.requestFile("Podcast24618_cache.dat");

			// Marks the audio service active again only when it is already playing this screen's
			// playlist.
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
				audioService.setActive(true);
			}

			// Gives the adapter the cache store so rows can show download and playback state;
			// recycler is set in onCreate, before any binding happens in onStart.
			PodcastListAdapter adapter = (PodcastListAdapter)recycler.getAdapter();
			if (adapter != null) {
				adapter.setCacheStore(cacheService);
			}

			cacheTask = new CacheStateTask();
			if (cacheTask != null) {
				cacheTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName platypus) {
			// On a lost connection the adapter loses its cache store so rows stop querying it; the
			// cacheService field itself is kept.
			cacheBound = false;
			playlistSource = null;

			PodcastListAdapter adapter = (PodcastListAdapter)recycler.getAdapter();
			if (adapter != null) {
				adapter.setCacheStore((AudioCacheStore) null);
			}
		}
	};

	/**
	 * Each run shows the time view if the flag is set and hides it otherwise, then flips the flag.
	 * Starting from false, the first run hides it and the second shows it, so two runs make one
	 * full blink.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				int visibility;
				if (titleBlinkOn) {
					visibility = View.VISIBLE;
				} else {
					visibility = View.INVISIBLE;
				}
				timeCurrentView.setVisibility(visibility);
				titleBlinkOn = ! titleBlinkOn;
			}
		}
	});

	/**
	 * Reads the position from the service each second and reschedules itself only while the
	 * service reports playing, so the loop ends by itself on pause or stop.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int position = audioService.getPosition();
				// A position of -1 means the service has none; the bar is still given that value
				// while the text shows 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.formatTime(position));

				} else {
					seekBar.setProgress(position);
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekBarUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * @return the text to use when communicating the given track to other apps
	 */
	private String describeTrack(AudioItem audioItem) {
		// Builds "title (artist, album, date) uri", leaving out empty parts. For example, title
		// "Talk", artist "A", no album and a date gives "Talk (A, <formatted date>)" followed by a
		// space and the uri. With no title only the uri is used; with neither, an empty string.
		String sharedText;
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist, album = audioItem.album, year = audioItem.date;
				boolean hasArtist = artist != null && artist.length() > 0,
						hasAlbum = album != null && album.length() > 0,
						hasYear = year != null && year.length() > 0;

				// Parentheses appear only when at least one of artist, album or year is non-empty;
				// parts appear in the order artist, album, date, separated by ", ".
				if (hasArtist || hasAlbum || hasYear) {
					String text = title + " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							// The stored date string is parsed by DateParser and then formatted
							// with the locale's date formatting; only the date part of the item is
							// transformed.
							text += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), 524304);
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), 524304);
						}
					} else if (hasYear) {
						text += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), 524304);
					}
					title = text + ")";
				}

				sharedText = (title.length() > 0 ? title + " " : title) + audioItem.uri;

			} else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				sharedText = audioItem.uri;

			} else {
				sharedText = "";
			}
		} else {
			sharedText = "";
		}
		// For a null or empty item the result equals getString(listening_to, ""), which both share
		// handlers compare against to substitute the app name.
		return getString(R.string.listening_to, sharedText);
	}

	/**
	 * Either performs the pending request or asks for the WRITE_EXTERNAL_STORAGE permission first.
	 */
	private void startPermissionFlow(int pendingRequestType, int groupPosition) {
		// The pending type and position are stored first because the rationale dialog and
		// onRequestPermissionsResult both need them later. Types 1, 2 and 3 mean ringtone,
		// notification and alarm, and the type is also used as the permission request code so the
		// result can be mapped back.
		pendingPermRequest = pendingRequestType;
		pendingPermGroup = groupPosition;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// Permission has not been granted and must be requested
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface di, int selection) {
								switch (selection) {
									case Dialog.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Podcast24618.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermRequest);
										break;
									case Dialog.BUTTON_NEGATIVE:
									default:
										pendingPermRequest = -1;
										pendingPermGroup = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface di) {
								pendingPermRequest = -1;
								pendingPermGroup = -1;
							}
						});

			} else {
				// The grant or denial arrives in onRequestPermissionsResult with the request type
				// as its code.
				ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
			}

		} else {
			// Permissions have already been granted, so we can continue.
			switch (pendingRequestType) {
				case 1:
					setAsSound(groupPosition, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(groupPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(groupPosition, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingPermRequest = -1;
			pendingPermGroup = -1;
		}
	}

	/**
	 * Sends an asynchronous request to {@link Podcast24618_PlaylistManager} for a previously saved playlist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the
		// receiver expands the playlist on NOT_LOADED. Callers pass 86400000 ms (24 hours)
		// normally, and onCreate passes 0 while a track info dialog is showing or being fetched.
		Intent intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.Podcast24618.PlaylistManager.action.LOAD",
				null, this, Podcast24618_PlaylistManager.class);
		intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME", "Podcast24618_playlist.json");
		intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Displays the track info dialog once the data is available.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackInfo2 info) {
		// the fetching task is finished
		infoTask = null;
		pendingTrack = null;

		// UI work is posted because callers include background task callbacks. removeDialog(3)
		// followed by showDialog(2) swaps the progress dialog for the info dialog, whose views
		// onPrepareDialog fills from the trackInfo fields set here.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Dismiss the "fetching" dialog
					removeDialog(3);

					// When there is no data, or a failed fetch returned TrackInfo2.empty(), only
					// the item's title is kept and the stream section stays hidden.
					if (info != null && info != TrackInfo2.empty()) {
						// With a current song, the title becomes the item title, two line
						// separators, then the song, e.g. "Radio", blank line, "Song".
						String nl = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + nl + nl + info.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}

						// Five lines: online or offline by whether status is non-zero, current and
						// unique listeners, peak listeners, maximum listeners, and bitrate.
						trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + nl
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl
								+ getString(R.string.metadata_peak_listeners, info.peakListeners) + nl
								+ getString(R.string.metadata_max_listeners, info.maxListeners) + nl
								+ getString(R.string.metadata_bitrate, info.bitrate);

					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}

					// Only stream data or nothing is known here, so artist, album and year are
					// emptied, and onPrepareDialog hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewBadHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Sets the repeat mode, saves it, and displays a toast with the message if it is not
	 * <b>null</b> or empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
		// Updates the service and the local playlist, then persists the mode under REPEAT_MODE as
		// the enum's name(), so a reader must use valueOf with the same name. commit() writes
		// synchronously before returning.
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}

		// save the repeat mode value
		SharedPreferences prefs = getSharedPreferences("anwar.zahid.ceramah.offline.majelis.ulama.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString("REPEAT_MODE", newMode.name());
				prefsEdit.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			if (toastText != null && toastText.length() > 0) {
				// One Toast is created lazily and reused, so rapid changes replace its text
				// instead of queueing several toasts.
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(toastText);
					toast.show();
				}
			}
		}
	}

	/**
	 * Shows a dialog asking for a permission.
	 *
	 * @param message			the message to display to the user
	 * @param listener			the listener to notify when the user clicks an option
	 * @param cancelListener	the listener to notify when the user cancels the dialog
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener; its switch tells them apart by BUTTON_POSITIVE and
		// BUTTON_NEGATIVE.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * @param url		the stream URL to check
	 * @return			true if the URL differs from {@link #lastBadHtml}
	 */
	private boolean hasNewBadHtml(String url) {
		// False for a null url and for the url whose last metadata fetch failed. onPrepareDialog
		// uses this to skip refetching a stream that just failed and to show empty info instead; a
		// successful fetch clears lastBadHtml.
		return url != null && ! url.equals(lastBadHtml);
	}

	/**
	 * Shows the given status in the track title view.
	 */
	private void setStatusText(String status) {
		// The text is stored before the view lookup so it is saved and restored even when the view
		// is missing. The view reference is cached lazily; playTrack and onStop set it to null so
		// it is looked up again afterwards.
		statusText = status;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(status);
		}
	}

	/**
	 * Shows the given text in the current time view.
	 */
	private void setTimeText(String text) {
		// The time view reference is looked up once and then reused on each seek bar tick.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Asks the user to grant the WRITE_SETTINGS permission in the system settings.
	 */
	private void requestWriteSettingsPermission(int pendingRequestType, int groupPosition) {
		// Opens the system screen for granting WRITE_SETTINGS to this package. The return arrives
		// in onActivityResult with request code 50, which continues with startPermissionFlow using
		// the pending values stored here if writing is now allowed.
		pendingPermRequest = pendingRequestType;
		pendingPermGroup = groupPosition;

		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int selection) {
						switch (selection) {
							case Dialog.BUTTON_POSITIVE:
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:anwar.zahid.ceramah.offline.majelis.ulama"));
								startActivityForResult(intent, 50); // handled in onActivityResult
								break;

							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingPermRequest = -1;
								pendingPermGroup = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface di) {
						pendingPermRequest = -1;
						pendingPermGroup = -1;
					}
				});
	}

	/**
	 * Brings the audio service's playlist in line with a newly loaded playlist and hands it to the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Hands a newly loaded list to the service while keeping the service's track position.
		// When the service holds no list, the new one is given directly; when it holds an
		// unrelated list, the method returns without handing anything over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// Both receivers assign playlist before calling, so playlist and newPlaylist are
				// the same object here and this compares the service's list with the new one.
				if (! servicePlaylist.isEqualTo((Object) playlist)) {
					if (! servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service list's index is kept only if its item there is the service's
					// current item; otherwise the current item is searched in the new list, first
					// by equality and then by uri. For example, if it is found at 5, index 5 is
					// set; if not found, -1 fails isValidIndex and the new list's index stays as
					// it was.
					if (currentIndex == -1 || ! AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currentIndex = newPlaylist.indexOf(item);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The service's playback state is copied so rows built from the new list show the
				// same playing or paused state.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Plays the audio item at the given position.
	 * @param position		the position of the item in the list
	 */
	private void playTrack(int position) {
		// The item comes from the adapter, which refreshList keeps in step with playlist; recycler
		// must be non-null. Without a bound service only the current index moves and nothing
		// plays.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PodcastListAdapter adapter = (PodcastListAdapter)recycler.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", position);

			if (cacheService != null) {
				// The cache's stored priority for the uri is sent as SEEK_TO when it is zero or
				// more; the rewind action sets it back to 0 and the menu shows rewind only when it
				// is above 0.
				int priority = cacheService.getPriority(audioItem.uri);
				if (priority >= 0) {
					intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_TO", priority);
				}
			}

			// The service is started before binding, so under Android's rules it keeps running
			// after this activity unbinds in onStop.
			startService(intent);
			trackTitleView = null;

			// When not yet bound, binds with the same play intent and marks the request so onStop
			// knows to unbind.
			if (! serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Sets (or tries to set) the indicated audio item to the given sound type.
	 *
	 * @param groupPosition		the position of the item to set
	 * @param soundType			the sound to set it to - notification, ringtone, or alarm
	 */
	private void setAsSound(int groupPosition, int soundType) {
		// Requires mounted external storage, a valid index, an item that is not a live stream and,
		// for ringtones only, a phone radio; each failed check shows a toast. A device with
		// PHONE_TYPE_NONE may still set notification and alarm sounds, and a missing
		// TelephonyManager is treated as a phone.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem;
				if (playlist.isValidIndex(groupPosition)) {
					audioItem = playlist.getItem(groupPosition);
				} else {
					audioItem = null;
				}

				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						// Live streams can't be set as ringtones, alarms, etc.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();

					} else {
						boolean gsmTelephony;
						TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
						if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
							gsmTelephony = false;

						} else {
							gsmTelephony = true;
						}
						if (! gsmTelephony && soundType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

						} else {
							// Delegate the job of setting the sound to a service
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						}
					}

				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}

			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns the localized name of a sound type constant value.
	 *
	 * @param soundType		a {@link RingtoneManager} sound type constant value
	 * @return				the name for use in the user interface
	 */
	private String getSoundTypeName(int soundType) {
		// Any value other than the three RingtoneManager types throws IllegalArgumentException, so
		// callers must pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
		String typeName;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return typeName;
	}

	/**
	 * Returns the analytics event name.
	 */
	private static String getAnalyticsEventName() {
		// Yields "podcast_event".
		return ("Podcast".toLowerCase() + "_event");
	}

	/**
	 * Sends an asynchronous request to {@link Podcast24618_PlaylistManager} to expand the playlist data.
	 */
	private void expandPlaylist() {
		// A template playlist (folder, manual source, playback order, repeat off, episode
		// activity) is stored in the manager's static slot, and the track resource arrays are sent
		// as extras with a request to save after expanding. The result arrives as
		// PLAYLIST_EXPANDED, and the receivers read the list back with getCurrentPlaylist.
		Intent intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.Podcast24618.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast24618_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.folder = "Podcast24618/podcast_playlist_574847_547916_24618";
		playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
		playlistBuilder.shuffleMode = getPlaybackOrder();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.activityClassName = "anwar.zahid.ceramah.offline.majelis.ulama.Podcast24618_Episode";
		Podcast24618_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24618_track_files);
		intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24618_track_titles);
		intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24618_track_descriptions);
		intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24618_track_types);
		intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME", "Podcast24618_playlist.json");
		intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner stops on PLAYLIST_EXPANDED or on an ERROR broadcast whose status is
		// ERROR_EXPANDING.
		startRefreshSpinner();
	}

	/**
	 * Called after the list of audio items is available; sets up or updates the list adapter.
	 */
	private void refreshList() {
		// The first call creates the adapter, possibly with a null cache store that
		// cacheConnection supplies later; later calls swap in the current playlist and, when
		// bound, the cache store.
		if (recycler != null) {
			if (recycler.getAdapter() == null) {
				recycler.setAdapter(new PodcastListAdapter(this, this, this,
						playlist, cacheService, R.layout.podcast_list_row_podcast24618));

			} else {
				PodcastListAdapter adapter = (PodcastListAdapter)recycler.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (cacheService != null) {
						adapter.setCacheStore(cacheService);
					}
				}
			}

			// if a previously saved list position was remembered, apply it here
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int firstVisiblePosition = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(firstVisiblePosition);
				}
			}

			// Auto-play starts track 0 only while the service is stopped, or is paused on
			// another playlist. The request is consumed either way.
			if (refreshOnResume && playlist != null && audioService != null) {
				boolean playingSameAsList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! playingSameAsList)) {
					playTrack(0);
				}

				refreshOnResume = false;
			}
		}
	}

	/**
	 * Gets the playback order.
	 * @return the ShuffleMode; SEQUENTIAL is the default.
	 */
	private Playlist.ShuffleMode getPlaybackOrder() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Saves the list position and the playlist state in the preferences.
	 */
	private void savePosition() {
		// The first fully visible row is stored; when no row is fully visible (for example an
		// empty list) -1 becomes 0. The playlist's playback state name and current index are
		// stored alongside it in the same commit.
		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == -1) {
				firstVisiblePosition = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEdit = prefs.edit();
				if (prefsEdit != null) {
					prefsEdit.putInt("listIndex", firstVisiblePosition);
					if (playlist != null) {
						prefsEdit.putString("playerState", playlist.playbackState.name());
						prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEdit.commit();
				}
			}
		}
	}

	/**
	 * @return whether the audio service is playing this activity's playlist
	 */
	private boolean isCurrentPlaylistPlaying() {
		// True when the service holds a list equivalent to ours, whether it is playing, paused or
		// stopped; this decides whether prev and next go to the service and whether
		// AudioServiceReceiver reacts at all.
		return (audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Determines whether or not we are allowed to write to settings.
	 *
	 * @return  True if it is allowed.
	 */
	private boolean canWriteSettings() {
		// Below API 23 there is no runtime check for writing settings, so it is treated as
		// allowed.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Starts the refresh action menu spinner if it is available, or sets the refreshSpinning
	 * flag, which is used in {@link #onCreateOptionsMenu(android.view.Menu)} to run this method.
	 */
	private void startRefreshSpinner() {
		// Before the options menu exists there is no item to animate, so the request is only
		// remembered; onCreateOptionsMenu calls this method again, and the flag is saved across
		// recreation as StartProgressWhenActionReady.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshSpinning = false;

		} else {
			refreshSpinning = true;
		}
	}

	/**
	 * Stops the refresh action menu spinner if it is initialized.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}

		// Cleared even without a menu item so a deferred start does not fire later.
		refreshSpinning = false;
	}

	/**
	 * Sends the playlist to {@link Podcast24618_PlaylistManager} to be saved.
	 */
	private void savePlaylist() {
		// The playlist goes into the manager's static slot before the SAVE request is sent; the
		// manager answers with PLAYLIST_SAVED, which the receiver ignores.
		Intent intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.Podcast24618.PlaylistManager.action.SAVE",
				null, this, Podcast24618_PlaylistManager.class);
		intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME", "Podcast24618_playlist.json");
		Podcast24618_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Binds to the audio service unless it is bound or being bound.
	 */
	private void bindAudioService() {
		// Both flags are checked so a bind already in flight is not repeated; the START intent
		// carries player type 2.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.START", null, this, AudioService.class);
			intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * @return whether the cached file of the given URL exists
	 */
	private boolean cachedFileExists(String url) {
		// Needs a bound cache service and a non-empty url, then checks the file at the cache's
		// path for that url. It runs inside CacheStateTask on a background thread.
		return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
	}

	/**
	 * Opens the episode activity for the clicked list item.
	 */
	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a row no longer bound to the adapter, are ignored. The
		// playlist is published to the manager's slot for the episode screen, CLEAR_TOP reuses an
		// existing episode activity, and the start is handed to AdLoader.showInterstitial wrapped
		// in an ActivityStarter.
		if (position >= 0) {
			Intent intent = new Intent(this, Podcast24618_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", position);
			Podcast24618_PlaylistManager.setCurrentPlaylist(playlist);

			AdLoader.showInterstitial(this, new ActivityStarter(this, intent));
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// The group id encodes the action (4 share, 11 download and play, 12 download, 13 cancel,
		// 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete) and the item id carries the
		// list position, which onContextItemSelected reads back. Nothing is added for an invalid
		// position.
		boolean isCurrentPosition = true;

		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);

			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (cacheService != null) {
				// Remote items that are neither local files nor cached get download and streaming
				// options; everything else gets the play, pause and delete options in the else
				// branch.
				if (audioItem != null && audioItem.isRemote() && ! audioItem.isLocalFile() && ! cacheService.isCached(audioItem.uri)) {
					if (downloadOptionsEnabled) {
						String url = audioItem.uri;
						CacheItem.CacheStatus cacheStatus;
						boolean showDownload;
						// Download is offered unless the item is QUEUED, DOWNLOADING, DOWNLOADED
						// or PLAYING; "download and play" is additionally hidden while it is
						// STREAMING.
						if (cacheService != null && (cacheStatus = cacheService.getStatus(url)) != CacheItem.CacheStatus.QUEUED
								&& cacheStatus != CacheItem.CacheStatus.DOWNLOADING
								&& cacheStatus != CacheItem.CacheStatus.DOWNLOADED && cacheStatus != CacheItem.CacheStatus.PLAYING) {
							showDownload = true;
						} else {
							showDownload = false;
						}

						if (showDownload) {
							if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
								menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}

					if (cacheService != null && cacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING) {
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}

					CacheItem.CacheStatus streamStatus;
					boolean showStream;
					// Streaming is offered unless the item is already STREAMING, DOWNLOADING,
					// DOWNLOADED or PLAYING.
					if (cacheService != null && (streamStatus = cacheService.getStatus(audioItem.uri)) != CacheItem.CacheStatus.STREAMING
							&& streamStatus != CacheItem.CacheStatus.DOWNLOADING
							&& streamStatus != CacheItem.CacheStatus.DOWNLOADED && streamStatus != CacheItem.CacheStatus.PLAYING) {
						showStream = true;
					} else {
						showStream = false;
					}
					if (showStream) {
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					}

					// A row is current only when the service holds this playlist and the row is
					// its current index; a true isCurrentPosition therefore implies audioService
					// is non-null for the calls below.
					if (! (audioService != null && playlist.isSameAs(audioService.getPlaylist())) || ! playlist.isCurrentIndex(position)) {
						isCurrentPosition = false;
					}

					if (isCurrentPosition && audioService.isPlaying()) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}

					if (isCurrentPosition && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}

					} else if (cacheService.getPriority(audioItem.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}

				} else {
					// Check the play status of the current item
					if (! (audioService != null && playlist.isSameAs(audioService.getPlaylist())) || ! playlist.isCurrentIndex(position)) {
						isCurrentPosition = false;
					}
					AudioService.PlaybackState playbackState = playlist.playbackState;

					// Play is offered unless this row is current and Playing; pause while Playing
					// or Preparing; stop unless Stopped; rewind once the position is past 0.
					if (! isCurrentPosition || playbackState != AudioService.PlaybackState.Playing) {
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					}

					if (isCurrentPosition) {
						if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						}

						if (playbackState != AudioService.PlaybackState.Stopped) {
							menu.add(17, position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}

					} else if (cacheService.getPriority(audioItem.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}

					// Delete appears only for items the cache reports as cached.
					if (audioItem != null && cacheService.isCached(audioItem.uri)) {
						menu.add(19, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			// Share appears for any valid position, even without a bound cache service.
			if (shareEnabledFlag) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast24618_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The names of the classes allowed as parent screens come from the activity_000_classes
		// array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability of the parent is decided by the shared ParentChecker for the "material"
		// theme.
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 comes back from the write-settings screen. The permission is checked
		// directly rather than through resultCode; if it is now granted, the flow continues to the
		// storage permission step, otherwise the pending request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermRequest != -1 && pendingPermGroup != -1) {
					startPermissionFlow(pendingPermRequest, pendingPermGroup);
				}
			} else {
				pendingPermRequest = -1;
				pendingPermGroup = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			// Play hands this playlist to the service and starts the current index, or 0 with no
			// playlist; without a bound service the button does nothing.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				// When the service holds this list, prev and next go to the service. Otherwise
				// only the local current index moves and the rows are redrawn, and no audio
				// starts.
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));

				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));

				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode;
				String msg;
				if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					msg = getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					msg = getString(R.string.audio_shuffle_is_off);
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Each tap steps OFF, ONE_TRACK, ALL_TRACKS and back to OFF with a toast; without
				// a playlist the mode counts as OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the list position put there by onCreateItemContextMenu; -1 marks an item
		// not created by this screen and goes to the superclass.
		int itemId = item.getItemId();

		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case 1:
				// Groups 1 to 3 need WRITE_SETTINGS first (API 23 and above) and then the storage
				// permission before setAsSound runs. With the enabling flag off the selection is
				// consumed without effect.
				if (ringtoneEnabledFlag) {
					if (canWriteSettings()) {
						startPermissionFlow(1, itemId);

					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;

			case 2:
				if (notificationEnabledFlag) {
					if (canWriteSettings()) {
						startPermissionFlow(2, itemId);

					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;

			case 3:
				if (alarmEnabledFlag) {
					if (canWriteSettings()) {
						startPermissionFlow(3, itemId);

					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;

			case 4:
				if (shareEnabledFlag) {
					Intent intentShare = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String sharedText = describeTrack(audioItem);
							// describeTrack returns exactly the empty "listening to" text when the
							// item has no title or uri; the app name is used instead.
							if (sharedText.equals(getString(R.string.listening_to, ""))) {
								sharedText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameRes));
							}

							intentShare = new Intent(Intent.ACTION_SEND);
							intentShare.setType("text/plain");
							intentShare.putExtra(Intent.EXTRA_TEXT, sharedText);

						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}

					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intentShare != null) {
						startActivity(intentShare);
					}
				}
				break;

			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// pendingTrack is what onPrepareDialog reads for dialog 3, which starts
						// the info fetch.
						pendingTrack = audioItem;
						showDialog(3);
					}
				}
				break;

			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					// Only remote items that are not live streams are downloaded. With a bound
					// cache the download is requested directly; otherwise a DOWNLOAD intent with
					// AUTOPLAY true is started, and the resulting DOWNLOADED or ALREADY_IN_CACHE
					// broadcast plays the track.
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadAudio(audioItem.uri, false, true);
						} else {
							Intent downloadIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					// Same as download and play, but with autoplay false in both the direct call
					// and the intent, so the finished download is not played.
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadAudio(audioItem.uri, false, false);
						} else {
							Intent downloadIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;

			case 13:
				// Cancelling needs a bound cache service; without one nothing happens.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case 14:
				// Streaming and playing both go through playTrack with the row's position.
				playTrack(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case 15:
				playTrack(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// Pause and stop act only when the row is the current item of this playlist in the
				// service; the service is reactivated before the action intent is sent.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case 17:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			case 18:
				if (audioService != null && playlist != null) {
					boolean updateProgressBars;
					// On the current track the player seeks to 0 and the stored priority is reset;
					// on other rows only the priority is reset, which needs the cache. Rows are
					// redrawn so their progress bars show the reset.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setPriority(playlist.getUri(itemId), 0);
						}
						updateProgressBars = true;

					} else if (cacheService != null) {
						cacheService.setPriority(playlist.getUri(itemId), 0);
						updateProgressBars = true;

					} else {
						updateProgressBars = false;
					}

					if (updateProgressBars) {
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						// With a bound cache the file is deleted directly; otherwise a DELETE
						// intent is started. Either way a DELETED broadcast leads to a toast if
						// the uri is in this playlist.
						if (cacheService != null) {
							cacheService.deleteAudio(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		// Every handled group returns true, including those whose enabling flag was off.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast24618_activity_title);

		// recycler is used without a null check here and in many handlers, so the layout must
		// contain R.id.recycler.
		recycler = (RecyclerView)findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		boolean needInfoDialog = false;
		// Restores the track info dialog fields, status text and refresh state written by
		// onSaveInstanceState under the same keys.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// a track info request was interrupted, so it is restarted
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			// A saved pendingTrack means an info fetch was interrupted; it restarts when dialog 3
			// is shown again, and it forces a 0 max age for the playlist load below.
			needInfoDialog = (pendingTrack != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		refreshOnResume = false;

		// When the manager is idle, resource arrays decide whether the playlist is expandable: an
		// expandable list is loaded asynchronously and gets a refresh action, while a fixed list
		// is built synchronously from the four resource arrays and shown at once.
		if (! Podcast24618_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24618_track_types, R.array.Podcast24618_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(showingTrackInfo || needInfoDialog ? 0L : 86400000L);

			} else {
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.folder = "Podcast24618/podcast_playlist_574847_547916_24618";
				Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Podcast24618_track_files,
						R.array.Podcast24618_track_titles, R.array.Podcast24618_track_descriptions, R.array.Podcast24618_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
				resourceBuilder.shuffleMode = getPlaybackOrder();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.activityClassName = "anwar.zahid.ceramah.offline.majelis.ulama.Podcast24618_Episode";
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			// While the manager is still working, its result will arrive through the broadcast
			// receiver registered in onStart; on a fresh start expandability is recomputed, and
			// the spinner resumes if the manager is expanding.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24618_track_types, R.array.Podcast24618_track_files);
			}
			if (Podcast24618_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC); // the volume rocker controls media volume
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Records the display rotation at creation.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				// The inflated view is kept in trackInfoView because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset; closing the dialog either way
				// clears showingTrackInfo.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface di) {
						showingTrackInfo = false;
					}
				}).create();
				break;

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog interrupts the fetch task and removes the dialog,
				// so the next showDialog(3) creates it afresh and onPrepareDialog starts a new
				// fetch.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface di) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// Share is forced into the action bar with its own icon, or removed from the menu when the
		// flag is off.
		if (optionsShowShareFlag) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}

		} else {
			// eliminate the "Share" item
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists; a spinner requested before the
		// menu existed is started now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshSpinner();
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
		// An info fetch still running is cancelled so its callbacks have no task to report to.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingTrack = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// true means handled here; otherwise the item goes to the superclass.
		boolean full;

		switch (item.getItemId()) {
			// Opens the episode screen on the service's current track when the service holds this
			// playlist and it has a current index; otherwise shows a toast.
			case R.id.goto_current_track:
				if (playlist != null && audioService != null) {
					boolean sameAsPlaylist = playlist.isSameAs(audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();

					if (sameAsPlaylist && currentIndex != -1) {
						Intent intent = new Intent(this, Podcast24618_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentIndex);
						Podcast24618_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);

					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}

				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				full = true;
				break;
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				full = true;
				break;
			case R.id.refresh:
				// The list position is saved before re-expanding so refreshList can restore it
				// when the new list arrives.
				savePosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				full = true;
				break;
			case R.id.repeat_mode_all:
				// The repeat items are handled only with a playlist; otherwise they fall to the
				// superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					full = true;
					break;
				}
				full = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					full = true;
					break;
				}
				full = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					full = true;
					break;
				}
				full = false;
				break;
			case R.id.share:
				String sharedText = "";
				// When the service is active, the text is its now-playing text (unless it is the
				// "no track" text) followed by the current item's uri. For example, now-playing
				// "Talk" gives the listening-to sentence for "Talk", a space, then the uri.
				if (audioService != null && audioService.isActive()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& ! nowPlaying.equals(getString(R.string.no_track))) {
						sharedText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (sharedText.length() > 0) {
							sharedText += " ";
						}
						sharedText += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					sharedText = describeTrack(playlist.getCurrentItem());
				}

				if (sharedText.length() == 0 || sharedText.equals(getString(R.string.listening_to, ""))) {
					sharedText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameRes));
				}

				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, sharedText);
				startActivity(i);
				full = true;
				break;
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				full = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				full = false;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				full = true;
				break;
			default:
				full = false;
				break;
		}

		return full || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll position and playlist state each time the screen leaves the foreground.
		savePosition();
		retainingInstance = false;
	}

	/**
	 * Fills the track info dialog, or starts fetching the track info.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every showDialog call, so dialog 2 is refilled from the trackInfo fields each
		// time and dialog 3 starts a new fetch each time.
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				// Nothing is filled unless the dialog is meant to be showing and its view has been
				// inflated.
				if (! showingTrackInfo || trackInfoView == null) {
					return;
				}

				final TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);

					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				// Each section (artist, album, year, stream data, description) shows its heading,
				// divider and text only when its field is non-empty, and uses GONE otherwise so no
				// empty heading takes space.
				final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading),
						artistLineView = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}

				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading),
						albumLineView = trackInfoView.findViewById(R.id.album_line);
				final TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}

				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading),
						yearLineView = trackInfoView.findViewById(R.id.year_line);
				final TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}

				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading),
						shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}

				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading),
						descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// restore the saved scroll position of the dialog
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text has been laid
							// out; before layout the view has no content height to scroll within.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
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
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}

				break;

			case 3:
				// Start (or restart) the task that fetches the track info.
				final AudioItem audioItem = pendingTrack;
				// Live streams fetch stream metadata unless their url just failed; other items
				// read tags from an asset or a url. A null pendingTrack simply removes the
				// progress dialog.
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						if (hasNewBadHtml(audioItem.uri)) {
							pendingTrack = audioItem;
							MetadataFetchTask.DownloadCallback requestor = new MetadataFetchTask.DownloadCallback() {
								@Override
								public void onResult(TrackInfo2 result) {
									TrackInfo2 trackInfo;
									// A status of 0 is treated as no data and shown as empty info.
									if (result.status != 0) {
										trackInfo = result;

									} else {
										trackInfo = TrackInfo2.empty();
									}

									// Success clears the failed url; an error records it, so
									// reopening the dialog for the same stream shows empty info
									// without fetching again.
									lastBadHtml = null;
									showTrackInfo(audioItem, trackInfo);
								}

								@Override
								public void onError(String html, int errorCode) {
									lastBadHtml = audioItem.uri;
									showTrackInfo(audioItem, TrackInfo2.empty());
								}
							};

							MetadataFetchTask task = new MetadataFetchTask(requestor);
							infoTask = task;
							task.execute(audioItem.uri);

						} else {
							showTrackInfo(audioItem, TrackInfo2.empty());
						}

					} else {
						pendingTrack = audioItem;

						// For static URLs and local assets
						InfoCallback requestor = new InfoCallback() {
							@Override
							public void onTrackInfo(final TrackInfo info) {
								infoTask = null;
								pendingTrack = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											trackInfoTitle = audioItem.title;
											trackInfoAlbum = info != null ? info.album : "";
											trackInfoArtist = info != null ? info.artist : "";
											trackInfoYear = info != null ? info.year : "";
											trackInfoShoutcast = "";
											trackInfoDescription = audioItem.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						};

						if (audioItem.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(requestor);
							infoTask = task;
							try {
								String url = audioItem.uri;
								String folderName = playlist.folder;
								String assetName;
								// The asset path is the playlist folder, a slash, then the item
								// uri, e.g.
								// "Podcast24618/podcast_playlist_574847_547916_24618/a.mp3"; with
								// a null or empty folder the uri is used alone.
								if (folderName != null && ! "".equals(folderName)) {
									assetName = folderName + "/" + url;
								} else {
									assetName = url;
								}
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});

							} catch (IOException e) {
								e.printStackTrace();

								infoTask = null;
								pendingTrack = null;

								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(audioItem, TrackInfo2.empty());
										}
									});
								}
							}

						} else {
							UrlInfoTask task = new UrlInfoTask(requestor);
							infoTask = task;
							task.execute(audioItem.uri);
						}
					}

				} else if (handler != null) {
					// there is no item to get details about
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}

				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The item is visible only when the service holds this playlist and it has a current
		// index; the menu is invalidated on service connection and on playlist load so this is
		// rechecked.
		MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentTrack != null) {
			if (playlist != null && audioService != null) {
				boolean sameAsPlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();

				gotoCurrentTrack.setVisible(sameAsPlaylist && currentIndex != -1);

			} else {
				gotoCurrentTrack.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the type passed by startPermissionFlow, and pendingPermGroup still
		// holds the row position. Both pending values are cleared afterwards whether the
		// permission was granted or denied.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermGroup, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermGroup, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermGroup, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermRequest = -1;
		pendingPermGroup = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For expandable lists the manager's status decides the refresh: EXPANDED expands again,
		// SAVED reloads with a 24-hour max age, and any other status does nothing.
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Podcast24618_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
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
		// Set when the instance is retained across a configuration change and cleared again in
		// onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// save an interrupted track info request so it can be restarted
		if (pendingTrack != null) {
			// An interrupted fetch's item is saved so onCreate can restore it and the fetch
			// restarts.
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		// Saved under "LastBad7Html", the same key onCreate reads.
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Save the scroll position of the track info box; it is restored in onPrepareDialog.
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

		// The spinner request, the refresh action flag and expandability are saved so the menu
		// rebuilds the same way after recreation.
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the services and registers the receivers.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// The play mode is re-read from preferences on every start.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// Binding and registration are each guarded by their flags or by a null receiver, so an
		// extra onStart without onStop neither binds twice nor registers a receiver twice.
		bindAudioService();

		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			// Binding to the cache service leads to cacheConnection, which loads the cache file
			// and attaches the store to the adapter.
			bindService(new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache receiver hears all seven cache broadcasts; CATEGORY_DEFAULT is added to each
		// filter.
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
			IntentFilter filter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.Podcast24618.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast24618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast24618.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast24618.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast24618.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
	}

	/**
	 * Saves the playlist, unbinds the services and unregisters the receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// For expandable lists the playlist is saved on every stop unless the manager is already
		// saving.
		if (playlistExpandable && ! Podcast24618_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// unbindService is also called when a bind was only requested, since bindService registers
		// the connection when it is called; both flags reset so onStart binds again.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// The adapter drops the cache store before the cache service is unbound, so rows stop
		// querying it.
		PodcastListAdapter adapter = (PodcastListAdapter)recycler.getAdapter();
		if (adapter != null) {
			adapter.setCacheStore((AudioCacheStore) null);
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

		// View references are dropped and looked up again on next use; stopRefreshSpinner also
		// clears any deferred spinner request.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int mutedTextColor, int vibrantTextColor) {
		// -1 is treated as no color, leaving the previous swatch in place.
		if (mutedTextColor != -1) {
			toolbarSwatch = mutedTextColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Sets the content view to a layout appropriate for this activity.
	 */
	@Override
	protected void setContentView() {
		final int layoutId;
		layoutId = R.layout.audio_main;
		// The activity always uses the audio_main layout.
		setContentView(layoutId);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (! "anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * LOADED and EXPANDED adopt the manager's current playlist, NOT_LOADED starts an expansion,
	 * ERROR with status ERROR_EXPANDING stops the spinner, and SAVED is ignored.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast24618.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean resetPlaylist = true;
				// Computed before playlist is replaced, with && binding tighter than ||. It is
				// false with no service or when the service holds a different non-null list, and
				// true when the service has no list or the old one; true therefore implies
				// audioService is non-null below.
				if (audioService == null || audioService.getPlaylist() != null && ! audioService.getPlaylist().isSameAs(playlist)) {
					resetPlaylist = false;
				}

				// Every load resets repeat to OFF and takes the shuffle mode from
				// getPlaybackOrder.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

				Playlist loadedPlaylist = Podcast24618_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();
					// The loaded list is saved again right away through the manager.
					savePlaylist();

					if (resetPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

			} else if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast24618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();

			} else if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast24618.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean resetPlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null && ! audioService.getPlaylist().isSameAs(playlist)) {
					resetPlaylist = false;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

				Playlist expandedPlaylist = Podcast24618_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();

					if (resetPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				// The spinner stops on EXPANDED even when the manager returned no playlist.
				stopRefreshSpinner();

			} else if (! "anwar.zahid.ceramah.offline.majelis.ulama.Podcast24618.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "anwar.zahid.ceramah.offline.majelis.ulama.Podcast24618.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// A cache status change only needs the rows redrawn.
			if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Play the downloaded file if it is in this playlist and autoplay was requested.
				String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					int currentIndex;
					if (playlist != null) {
						currentIndex = playlist.indexOfUri(fromUri);
					} else {
						currentIndex = -1;
					}

					// Autoplay needs the uri to be in this playlist and the AUTOPLAY extra; the
					// PLAY action then starts that index, and bindAudioService binds if not
					// already bound or binding.
					if (currentIndex != -1
							&& intent.getBooleanExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", false)) {
						if (audioService != null) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
							audioService.setActive(true);
						}
						Intent startIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PLAY", null,
								Podcast24618.this, AudioService.class);
						startIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", currentIndex);
						startIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
						startService(startIntent);
						bindAudioService();
					}
				}

			} else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
				// Other screens' deletions reach this receiver too, so the toast only appears for
				// uris in this playlist.
				if (fromUri != null && fromUri.length() > 0 && playlist != null
						&& playlist.indexOfUri(fromUri) != -1) {
					// only show the toast if the deleted item is in this playlist
					Toast.makeText(Podcast24618.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}

			} else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.LOADED".equals(action)) {
				// After loading the cache, its status is checked immediately.
				String savedFileName = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILENAME");
				// Only this screen's cache file triggers the recheck; other screens' LOADED
				// broadcasts are ignored.
				if (savedFileName != null && savedFileName.equals("Podcast24618_cache.dat")) {
					cacheTask = new CacheStateTask();
					if (cacheTask != null) {
						cacheTask.execute();
					}
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}

			} else if (! "anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.CANCELLED".equals(action)
					&& "anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ERROR".equals(action)) {
				// Errors show their message as a toast; CANCELLED is ignored.
				String errorMessage = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast24618.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are dropped unless the service holds this playlist, since they describe
			// another list otherwise.
			if (! isCurrentPlaylistPlaying()) {
				// The service is playing a different playlist, so everything is ignored.
				return;
			}

			if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.STATE_CHANGED".equals(action)) {
				String curState = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.STATE");
				int curPlayerType = intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 0);

				// Any state change redraws the rows so their play state icons update.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.POSITION_CHANGED".equals(action)) {
				// The reported position moves the bar and the time text together; with no seek bar
				// nothing changes.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.formatTime(seekPosition));
				}

			} else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// nothing to do

			} else if (! "anwar.zahid.ceramah.offline.majelis.ulama.broadcast.TRACK_CHANGED".equals(action)
					&& "anwar.zahid.ceramah.offline.majelis.ulama.broadcast.ERROR".equals(action)) {
				// Errors go to the title view through setStatusText, so they persist across
				// recreation.
				String errorMessage = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Brings the cache status of the playlist items in line with the audio service and the files on disk.
	 */
	final class CacheStateTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			// playlist and audioService are copied once so the loop works on one list and one
			// service even if the main thread replaces the fields meanwhile.
			final Playlist playlist = Podcast24618.this.playlist;
			final AudioService audioService = Podcast24618.this.audioService;
			// true if the list needs to be refreshed
			boolean notifyAdapter;

			// Runs off the UI thread against the fields as read above. isCancelled is checked before
			// each item, so the cancel in onStop ends the loop early.
			if (playlist != null && cacheService != null) {
				// Missing files are marked uncached only when storage is reported available, and
				// queued items are downloaded only when auto download is enabled.
				boolean removeUnused = StorageUtils.isStorageAvailable();
				boolean downloadQueued = StorageUtils.isAutoDownloadEnabled();

				if (audioService != null) {
					boolean isSameAsPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// When the service holds another list, currentItem is AudioItem.empty(), so no
					// row counts as the current track.
					AudioItem currentItem = isSameAsPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					notifyAdapter = false;
					for (int i = 0, n = playlist.size(); i < n; ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem curItem = playlist.getItem(i);
						if (curItem != null) {
							String checkUrl = curItem.uri;
							boolean currentTrackAndMatch = curItem.isSameAs(currentItem);
							if (cacheService.containsItem(checkUrl)) {
								CacheItem cachedItem = cacheService.getItem(checkUrl);

								// a cached item whose file is missing is no longer cached
								if (cachedItem.cached && removeUnused && !cachedFileExists(checkUrl)) {
									cacheService.setCached(checkUrl, false);
									notifyAdapter = true;
								}

								CacheItem.CacheStatus tempStatus = cachedItem.status;
								// A QUEUED item is downloaded without autoplay when auto download
								// is on, but only if it is remote and not a live stream.
								if (downloadQueued && tempStatus == CacheItem.CacheStatus.QUEUED) {
									if (curItem.isRemote() && ! curItem.type.isLiveStream()) {
										cacheService.downloadAudio(curItem.uri, false, false);
									}

								} else if ((tempStatus == CacheItem.CacheStatus.PLAYING || tempStatus == CacheItem.CacheStatus.STREAMING)
										&& (! isSameAsPlaylist || ! currentTrackAndMatch)) {
									// only the current track may show as playing or streaming
									cacheService.setStatus(checkUrl, CacheItem.CacheStatus.STOPPED);
									// A PLAYING or STREAMING status on any row other than the
									// service's current track is reset to STOPPED; for example,
									// the previous track after a skip.
									notifyAdapter = true;
								}
							}

							// the current track's cache status reflects the player's state
							if (isSameAsPlaylist && currentTrackAndMatch) {
								// The current track's status follows the player: STREAMING or
								// PLAYING while playing, PAUSED while paused; a stopped player
								// leaves it unchanged.
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setStatus(checkUrl, CacheItem.CacheStatus.STREAMING);
										notifyAdapter = true;

									} else {
										cacheService.setStatus(checkUrl, CacheItem.CacheStatus.PLAYING);
										notifyAdapter = true;
									}

								} else if (audioService.isPaused()) {
									cacheService.setStatus(checkUrl, CacheItem.CacheStatus.PAUSED);
									notifyAdapter = true;
								}
							}
						}
					}

				} else {
					// Without a service only the missing-file check runs.
					notifyAdapter = false;
					for (int i = 0, n = playlist.size(); i < n; ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem curItem = playlist.getItem(i);
						if (curItem != null) {
							String checkUrl = curItem.uri;
							if (cacheService.containsItem(checkUrl) && cacheService.getItem(checkUrl).cached
									&& removeUnused && !cachedFileExists(checkUrl)) {
								cacheService.setCached(checkUrl, false);
								notifyAdapter = true;
							}
						}
					}
				}

			} else {
				notifyAdapter = false;
			}

			return new Boolean(notifyAdapter);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean notifyAdapter) {
			// onPostExecute runs on the main thread and redraws the rows only when the task was
			// not cancelled and at least one status changed.
			if (! isCancelled()
					&& notifyAdapter.booleanValue()
					&& recycler != null) {
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
