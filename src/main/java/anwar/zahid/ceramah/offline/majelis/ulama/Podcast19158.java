/*
 * Shows a podcast episode list in a RecyclerView and controls playback through a bound
 * AudioService and AudioCacheService. onCreate either builds the playlist from resource arrays or
 * asks the Podcast19158_PlaylistManager service to load or expand it. Results come back as
 * broadcasts to PlaylistManagerReceiver, which installs the playlist, syncs it with the audio
 * service and refreshes the list. onStart binds both services and registers four receivers; onStop
 * saves the playlist, unbinds, unregisters and drops view references. Context-menu entries carry
 * the track index as item id and the action as group id. Ringtone-type actions pass through a
 * write-settings step and then a storage-permission step, with the request held in
 * pendingPermissionType and pendingTrackPosition.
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
import java.util.Date;

/**
 * Implements the adapter's click and context-menu listener interfaces, so each PodcastListAdapter
 * row calls back into onItemClick and onCreateItemContextMenu on this activity.
 */
public class Podcast19158 extends AndromoActivity implements View.OnClickListener, PodcastListAdapter.ItemClickListener,
		PodcastListAdapter.ContextMenuListener
{
	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the "material"
	 * parent can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Gates the download entries in onCreateItemContextMenu; when false, remote uncached tracks
	 * offer only streaming and playback controls.
	 */
	private static boolean allowDownload = true;

	// ======================================================================================================
	// Menu stuff

	private static final int GROUP_SET_RINGTONE = 1;
	/**
	 * The ringtone, notification and alarm group ids (1, 2, 3) are also used as permission request
	 * codes, so onRequestPermissionsResult switches on the same constants; any other request code
	 * is passed to the superclass.
	 */
	private static final int GROUP_SET_NOTIFICATION = 2;
	private static final int GROUP_SET_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_GET_TRACK_INFO = 6;

	/**
	 * In context menus the group id selects the action and the item id carries the track index, so
	 * these values must not collide with each other or with -1, which onContextItemSelected hands
	 * to the superclass.
	 */
	private static final int GROUP_PLAY = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_REWIND = 18;
	private static final int GROUP_DELETE_CACHED_TRACK = 19;
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_STREAM = 14;

	/**
	 * Passed to AppUtils.getAppName to build the fallback share text when a track produces no
	 * description.
	 */
	int shareSourceId = -1;
	
	/**
	 * Reassigned from PodcastPreferences.getDefaultPlayMode on every onStart, so this initial
	 * value holds only until the first start.
	 */
	private PlayMode playerMode = PlayMode.STREAM;
	
	private int listTextColor = -536870913;
	private int listHighlightColor = -536870913;
	
	/**
	 * These flags gate the matching context-menu actions in onContextItemSelected; with the false
	 * defaults, choosing ringtone, notification or alarm does nothing, while sharing is enabled.
	 */
	private boolean canSaveRingtone = false;
	private boolean canSaveNotification = false;
	private boolean canSaveAlarm = false;
	private boolean canShare = true;
	
	// ======================================================================================================
	// Remembering things across invocations

	int trackInfoScrollY;

	/**
	 * The trackInfo* strings are filled by setTrackInfo, displayed by onPrepareDialog for dialog 2
	 * and written to and read from the instance state bundle, so an open info dialog keeps its
	 * content across recreation.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Track whose info is being fetched; set before showDialog(3), saved as "GettingTrackInfo" and
	 * cleared when the fetch finishes, fails or is cancelled.
	 */
	AudioItem pendingItem;

	/**
	 * The running info fetch; cancelling the progress dialog or destroying the activity cancels it
	 * with interruption.
	 */
	TrackInfoTask infoTask;

	/**
	 * True while the info dialog is open; onCreate uses it together with a pending fetch to pick
	 * the maximum playlist age.
	 */
	boolean showingTrackInfo;

	/**
	 * Compared against a live stream uri by isNewHtml; when they match, onPrepareDialog skips the
	 * metadata fetch and shows empty info. Saved under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays describe a playlist that the manager service must expand; it
	 * decides between loading and direct building in onCreate, reloading in onRestart and saving
	 * in onStop.
	 */
	private boolean playlistExpandable;

	/**
	 * When true, the next refreshList or audio-service connection starts track 0 and then clears
	 * it; onCreate always resets it to false.
	 */
	private boolean refreshPending;

	// ======================================================================================================
	// Miscellaneous

	private boolean retainingConfig;
	
	// ======================================================================================================
	// Views

	protected RecyclerView recyclerView;
	/**
	 * Used by savePreferences and refreshList to store and restore the first visible row under
	 * "listIndex".
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Null until onCreateOptionsMenu keeps the refresh item, and null again if the menu drops it;
	 * showRefreshProgress and hideRefreshProgress only touch the action view when it is set.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
	 * can start it; also saved across recreation.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;

	// ======================================================================================================
	// Dynamic data

	private Playlist playlist;

	/**
	 * Null until audioConnection connects and set back to null in onDestroy, so every use is
	 * guarded by a null check.
	 */
	private AudioService audioService;

	/**
	 * Set when cacheConnection connects; used both as a direct API and as the AudioCacheStore
	 * handed to the list adapter.
	 */
	private AudioCacheService cacheService;

	private AudioCacheStore cacheList;

	/**
	 * Each receiver field is null while unregistered; onStart registers only when null and onStop
	 * unregisters and nulls it, so registrations stay paired.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	private AudioCacheServiceReceiver cacheReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Holds the newest cache reconciliation task so onStop can cancel it.
	 */
	private CacheStatusTask cacheStatusTask;

	/**
	 * Bound flags turn true in onServiceConnected; together with the *BindRequested flags they
	 * make onStop unbind even when a connection is still pending.
	 */
	private boolean audioBound = false;
	private boolean cacheBound = false;

	/**
	 * Set as soon as bindService is called, before the connection arrives, so onStart and
	 * startAudioService do not bind twice.
	 */
	private boolean audioBindRequested;

	private boolean cacheBindRequested;
	
	/**
	 * Toggled by blinkTask on each tick to alternate the visibility of the time view.
	 */
	private boolean titleBlinkOn = false;

	// used to store selected position while waiting for permission from user
	private int pendingPermissionType = -1;
	/**
	 * A value of -1 means no save request is waiting for permission; every outcome path resets
	 * both fields to -1.
	 */
	private int pendingTrackPosition = -1;

	/**
	 * Lowercases "Podcast" and appends "_event", giving "podcast_event".
	 */
	private static String analyticsEventName()
	{
		return "Podcast".toLowerCase() + "_event";
	}

	// ======================================================================================================
	// View binding
	
	private String statusText;
	/**
	 * Inflated once in onCreateDialog(2) and filled in onPrepareDialog each time the dialog is
	 * shown; onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;

	/**
	 * Looked up lazily by setCurrentTime the first time a time is written.
	 */
	private TextView currentTimeView;

	/**
	 * Cleared in onStop; progressUpdater and the position broadcast skip their updates while it is
	 * null.
	 */
	private SeekBar seekBar;

	private TextView trackTitleView;

	/**
	 * Rotation of the default display captured in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	
	// ======================================================================================================
	// Toast

	private Toast toast = null;
	
	/**
	 * Applies a repeat mode in three places, the audio service, the current playlist and the
	 * shared preferences file under "REPEAT_MODE", then optionally shows msgText in a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msgText)
	{
		// tell the audio service
		if (audioService != null) audioService.setRepeatMode(mode);
		
		// tell the playlist
		if (playlist != null) playlist.repeatMode = mode;
		
		// save it in shared preferences
		SharedPreferences prefs = getSharedPreferences("anwar.zahid.ceramah.offline.majelis.ulama.SoundBoardActivity", Context.MODE_PRIVATE);
		// The preferences file name is fixed, so every activity using this name shares the same
		// REPEAT_MODE value.
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so the mode is on disk before the toast appears.
				editor.commit();
			}
		}

		// A null or empty message shows no toast; the options-menu repeat items pass null for this
		// reason.
		if (msgText != null && msgText.length() > 0)
		{
			// One Toast instance is created lazily and reused, so quick repeated taps replace the
			// shown text instead of queueing several toasts.
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(msgText);
				toast.show();
			}
		}
	}
	
	// ======================================================================================================
	// Utility methods
	
	private static Playlist.RepeatMode defaultRepeatMode()
	{
		// Used when there is no playlist and whenever a loaded or expanded playlist is installed,
		// so such playlists always start with repeat OFF.
		return Playlist.RepeatMode.OFF;
	}
	
	/**
	 * Returns SEQUENTIAL: mode is assigned before the null test, so the fallback to the playlist
	 * or the service is not reached.
	 */
	private Playlist.ShuffleMode currentPlayOrder()
	{
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private boolean canWriteSettings()
	{
		// On API 23 and later changing system sounds needs Settings.System.canWrite; earlier
		// versions grant it at install time, so the check returns true.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private boolean isNewHtml(String html)
	{
		// Null html gives false; otherwise true when it differs from lastBadHtml, including when
		// lastBadHtml is null.
		return html != null && !html.equals(lastBadHtml);
	}

	private boolean isCachedFileOnDisk(String filename)
	{
		// Short-circuits to false without a cache service or with an empty name, then tests
		// whether the file at the service's path for that name exists; CacheStatusTask calls this
		// from its background thread.
		return cacheService != null && filename != null && filename.length() > 0
				&& new File(cacheService.getFilePath(filename)).exists();
	}

	// ======================================================================================================
	// Description of playing track

	private String describeTrack(AudioItem item)
	{
		// Builds "title (album, artist, date) uri" from whichever parts are present; for title
		// "Talk", no album, artist "Host" and no date the text is "Talk (Host) uri". Without a
		// title only the uri is used, and a null item gives an empty string, so the result is
		// listening_to with an empty argument, which the share code detects.
		String text = "";
		if (item != null)
		{
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0)
			{
				String itemAlbum = item.album;
				String itemArtist = item.artist;
				String itemYearString = item.date;
				
				boolean haveAlbum = itemAlbum != null && itemAlbum.length() > 0;
				boolean haveArtist = itemArtist != null && itemArtist.length() > 0;
				boolean haveYear = itemYearString != null && itemYearString.length() > 0;
				
				text = itemTitle;
				// Parentheses are added only when at least one of album, artist or date is
				// present; the parts inside are joined with ", ".
				if (haveAlbum || haveArtist || haveYear)
				{
					text += " (";
					if (haveAlbum)
					{
						text += itemAlbum;
						if (haveArtist)
						{
							text += ", " + itemArtist;
						}
						if (haveYear)
						{
							// The date string is parsed by DateParser and formatted as an
							// abbreviated, locale-dependent date; the parsed Date is used without
							// a null check.
							Date itemDate = DateParser.parse(itemYearString);
							text += ", " + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (haveArtist)
					{
						text += itemArtist;
						if (haveYear)
						{
							Date itemDate = DateParser.parse(itemYearString);
							text += ", " + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (haveYear)
					{
						Date itemDate = DateParser.parse(itemYearString);
						text += DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					text += ")";
				}
				
				// Title is non-empty in this branch, so a single space always separates the
				// description from the uri.
				if (text.length() > 0) text += " ";
				text += item.uri;
			}
			else
			{
				String fileName = item.uri;
				if (fileName != null && fileName.length() > 0)
				{
					text = item.uri;
				}
			}
		}
		// Wraps the text in the listening_to format string, so even an empty description yields
		// that format's fixed words.
		return getString(R.string.listening_to, text);
	}

	// ======================================================================================================
	// Track info

	private void setTrackInfo(AudioItem item, TrackInfo2 info)
	{
		// The sentinel from TrackInfo2.empty() is detected by reference and treated the same as
		// null: title only and no stream block.
		if (info != null && info != TrackInfo2.empty())
		{
			String newline = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0)
			{
				// The song title reported by the stream is placed below the item title after a
				// blank line.
				trackInfoTitle = item.title + newline + newline + info.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}
			// Builds the stream block line by line: online when status is non-zero, else offline,
			// then current and unique listeners, peak, maximum and bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(info.status != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(newline)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(newline)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always cleared here, so onPrepareDialog hides those three
		// sections for any track shown this way.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called by the fetch callbacks, possibly off the UI thread, so the dialog work is posted to
	 * uiHandler. infoTask and pendingItem are cleared right away so a later save does not record a
	 * finished fetch as pending.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		infoTask = null;
		pendingItem = null;
		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The fields are set before showDialog(2) because onPrepareDialog reads them
					// while preparing that dialog; removing dialog 3 first drops the progress
					// dialog so it is not restored.
					removeDialog(3);
					setTrackInfo(item, info);
					// New info always starts scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	// ======================================================================================================
	// Track operations

	private void setRingtone(int position, int type)
	{
		// Checks run in order: external storage mounted, playlist present, valid index, not a live
		// stream, not a ringtone on a device without phone radio; only then is SetRingtoneService
		// started with the item, the playlist folder and the type. Each failure shows its own
		// toast.
		String extState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extState))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				// An out-of-range position leaves item null, which leads to the could-not-get-item
				// toast.
				if (playlist.isValidIndex(position)) item = playlist.getItem(position);
				if (item != null)
				{ 
					if (item.type.isLiveStream())
					{
						// live streams cannot be set
						int resId = R.string.unable_to_set_live_stream;
						Toast.makeText(this, getString(resId,  ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else
					{
						boolean isWifi = false;
						
						TelephonyManager tel = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
						if (tel != null)
						{
							// A phone type of NONE is treated as a Wi-Fi-only device; only the
							// ringtone type is refused there, notification and alarm sounds are
							// still allowed.
							isWifi = tel.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
						}
						
						if (isWifi && type == RingtoneManager.TYPE_RINGTONE)
						{
							int stringId = R.string.unable_to_set_ringtone_on_wifi;
							Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				}
				else
				{
					int error = R.string.error_could_not_get_selected_item;
					Toast.makeText(this, error, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				int error = R.string.error_no_playlist;
				Toast.makeText(this, error, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			int error = R.string.unable_to_set_no_external_storage;
			Toast.makeText(this, getString(error, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	private String ringtoneTypeName(int type)
	{
		// Maps the three RingtoneManager types to display names; any other value throws
		// IllegalArgumentException, so callers must pass one of these three.
		switch(type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	// ======================================================================================================
	// Handler for messages from our long-running tasks

	private final Handler uiHandler = new Handler();

	// ======================================================================================================
	// Permission handing

	private void requestSavePermission(int saveType, int position)
	{
		// Stores the request first because both the rationale dialog and the system permission
		// callback finish asynchronously and read these fields later.
		pendingPermissionType = saveType;
		pendingTrackPosition = position;

		// Three paths: already granted runs setRingtone now; if a rationale is due, a confirm
		// dialog asks first; otherwise the system dialog is requested with saveType as request
		// code, answered in onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// permission has NOT been granted.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// show a confirm dialog and ask for permission
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								// user decided not to grant permission
								pendingPermissionType = -1;
								pendingTrackPosition = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// user wants permission
								ActivityCompat.requestPermissions(Podcast19158.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							default:
								// user decided not to grant permission
								pendingPermissionType = -1;
								pendingTrackPosition = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// user decided not to grant permission
						pendingPermissionType = -1;
						pendingTrackPosition = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(Podcast19158.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, saveType);
			}
		}
		else
		{
			// Granted path: the group id picks the RingtoneManager type; any other saveType does
			// nothing but still clears the pending state.
			switch (saveType)
			{
				case GROUP_SET_RINGTONE:
					setRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
					break;
				case GROUP_SET_NOTIFICATION:
					setRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case GROUP_SET_ALARM:
					setRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingTrackPosition = -1;
		}
	}

	/**
	 * Request codes 1–3 run setRingtone only when the first result is granted; an empty results
	 * array, as when the request is interrupted, counts as denial. Pending state is cleared after
	 * every code, including those passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case GROUP_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case GROUP_SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case GROUP_SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		pendingPermissionType = -1;
		pendingTrackPosition = -1;
	}

	/**
	 * First step of the ringtone flow on devices where writing settings is not yet allowed: the
	 * confirm dialog opens the system write-settings screen, and onActivityResult continues with
	 * requestSavePermission.
	 */
	private void requestWriteSettings(int saveType, int position)
	{
		pendingPermissionType = saveType;
		pendingTrackPosition = position;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
						// user decided not to grant permission
						pendingPermissionType = -1;
						pendingTrackPosition = -1;
						break;

					case DialogInterface.BUTTON_POSITIVE:
						// user wants permission
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri makes the settings screen show this app's own toggle.
						intent.setData(Uri.parse("package:anwar.zahid.ceramah.offline.majelis.ulama"));
						// Request code 50 is what onActivityResult checks to resume the flow.
						startActivityForResult(intent, 50);
						break;
						
					default:
						// user decided not to grant permission
						pendingPermissionType = -1;
						pendingTrackPosition = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// user decided not to grant permission
				pendingPermissionType = -1;
				pendingTrackPosition = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// After returning from the settings screen the permission is checked again rather than
		// trusting resultCode; if granted and a request is still pending, the storage-permission
		// step runs next, otherwise the request is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionType != -1 && pendingTrackPosition != -1)
				{
					requestSavePermission(pendingPermissionType, pendingTrackPosition);
				}
			}
			else
			{
				pendingPermissionType = -1;
				pendingTrackPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons and tells them apart by the which argument; dismissing
		// by back or touch outside goes to the cancel listener instead.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(prompt).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
	}

	// ======================================================================================================
	// Blinking time display

	private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick flips the time view between visible and invisible; ticks do nothing until
			// the view has been looked up.
			if (currentTimeView != null)
			{
				if (titleBlinkOn) 
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/*
	 * Update progress-bar and time display with current audio position.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Reads the service position and reposts itself on the seek bar every 1000 ms only
			// while playing, so updates stop by themselves on pause or stop.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					else
					{
						// A position of -1 is written to the bar unchanged and the time reads
						// "0:00".
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					
					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	private void setCurrentTime(String text)
	{
		// The view is cached after the first successful lookup.
		if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(text);
	}

	@Override
	public void onBackPressed()
	{
		// Only defers to the superclass.
		super.onBackPressed();
	}

	/*****************************************************************************************************/
	/********************************* Android application lifecycle methods *****************************/
	/*****************************************************************************************************/

	// ======================================================================================================
	// UI callbacks

	@Override
	public void onClick(View view)
	{
		// Dispatches by view id; clicks on other ids, or on play, pause and stop while no audio
		// service is bound, do nothing.
		if (view != null)
		{
			int viewId = view.getId();
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					// The service gets this activity's playlist before the play intent, and the
					// intent is sent with startService so playback is a started service and
					// continues after the activity unbinds; the track index falls back to 0 with
					// no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
					startService(intent);
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev)
			{
				// If the service is playing this playlist it steps tracks itself; otherwise only
				// the playlist cursor moves and the list is redrawn to show the new current row.
				if (isPlaybackActive())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next)
			{
				if (isPlaybackActive())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode next = null;
				String toast = null;
				if (currentPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					next = Playlist.ShuffleMode.SHUFFLE;
					toast = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					next = Playlist.ShuffleMode.SEQUENTIAL;
					toast = getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; with no playlist the default OFF is
				// used, so the first tap selects ONE_TRACK.
				switch (playlist != null ? playlist.repeatMode : defaultRepeatMode())
				{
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
	public void onItemClick(int position)
	{
		// Negative positions are ignored. The episode screen receives only the index, so the
		// playlist is handed over through the manager's static setter before the interstitial;
		// ActivityStarter launches the intent after the ad.
		if (position >= 0)
		{
			Intent intent = new Intent(this, Podcast19158_Episode.class);
			// CLEAR_TOP brings an existing episode activity forward instead of stacking another
			// one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", position);

			Podcast19158_PlaylistManager.setCurrentPlaylist(playlist);

			AdLoader.showInterstitial(this, new ActivityStarter(this, intent));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean was_handled;

		// The item id is the track index set in onCreateItemContextMenu. An id of -1 is not one of
		// these track entries and goes to the superclass.
		int intValue = item.getItemId();
		if (intValue != -1)
		{
			Intent intent = null;
			switch (item.getGroupId())
			{
				// Play and stream share one path; playTrack selects the track, passes the playlist
				// to the service and supplies any stored resume position.
				case GROUP_PLAY:
				case GROUP_STREAM:
				{
					playTrack(intValue);
					analyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case GROUP_PAUSE:
				{
					// Pause and stop act only when the service holds this playlist and the chosen
					// row is its current track; otherwise the selection is ignored.
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(intValue))
					{
						audioService.playerType = 2;
						audioService.setActive(true);				
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case GROUP_STOP:
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(intValue))
					{
						audioService.playerType = 2;
						audioService.setActive(true);				
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				// For the current track the service seeks to 0 and the stored resume position,
				// kept as cache priority, is reset; for any other track only the stored position
				// is reset, so its next play starts at the beginning. The list is redrawn only if
				// something changed.
				case GROUP_REWIND:
				{
					boolean updateUI = false;
					if (audioService != null && playlist != null)
					{
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(intValue))
						{
							audioService.playerType = 2;
							audioService.setActive(true);					
							audioService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.setPriority(playlist.getUri(intValue), 0);
							}							
							updateUI = true;
						}
						else if (cacheService != null)
						{
							String fileName = playlist.getUri(intValue);
							cacheService.setPriority(fileName, 0);
							updateUI = true;
						}
					}					
					
					if (updateUI)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					
					break;
				}
				// Only remote, non-live items are downloaded. With a bound cache service the call
				// is direct; otherwise a DOWNLOAD intent starts the service. AUTOPLAY false means
				// the DOWNLOADED broadcast only updates rows.
				case GROUP_DOWNLOAD:
				{
					AudioItem item2 = null;
					if (playlist != null)
					{
						item2 = playlist.getItem(intValue);
						if (item2 != null
							&& item2.isRemote()
							&& !item2.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.downloadAudio(item2.uri, false, false);
							}
							else
							{
								intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", item2.uri);
								intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				// Same as download but with AUTOPLAY true, so AudioCacheServiceReceiver starts
				// playback of the row when the DOWNLOADED or ALREADY_IN_CACHE broadcast arrives.
				case GROUP_DOWNLOAD_AND_PLAY:
				{
					AudioItem item2 = null;
					if (playlist != null)
					{
						item2 = playlist.getItem(intValue);
						if (item2 != null
							&& item2.isRemote()
							&& !item2.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.downloadAudio(item2.uri, false, true);
							}
							else
							{
								intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", item2.uri);
								intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", true);
								startService(intent);
							}
							analyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				}
				// Cancelling needs a bound cache service; without one the selection is ignored.
				case GROUP_CANCEL_DOWNLOAD:
				{
					AudioItem item2 = null;
					if (playlist != null && cacheService != null)
					{
						item2 = playlist.getItem(intValue);
						if (item2 != null)
						{
							cacheService.cancelDownload(item2.uri);	
						}
					}
					break;
				}
				// Deleting works either directly or by a DELETE intent; the DELETED broadcast
				// shows a toast if the uri is in this playlist.
				case GROUP_DELETE_CACHED_TRACK:
				{
					AudioItem item2 = null;
					if (playlist != null)
					{
						item2 = playlist.getItem(intValue);
						if (item2 != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteAudio(item2.uri);
							}
							else
							{
								intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", item2.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				// When describeTrack yields only the bare listening_to text, the app name is used
				// instead, so the shared message always names something.
				case GROUP_SHARE:
				{
					if (canShare)
					{
						intent = null;
						AudioItem item2 = null;
						if (playlist != null)
						{
							item2 = playlist.getItem(intValue);
							if (item2 != null)
							{
								String text = describeTrack(item2);
								// Comparing with listening_to formatted with "" detects the case
								// where no track details were found.
								if (text.equals(getString(R.string.listening_to, ""))) text = getString(R.string.listening_to, AppUtils.getAppName(this, shareSourceId));
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, text);			
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) startActivity(intent);
					}
					break;
				}
				// Write-settings access is obtained first if missing, then storage permission;
				// only after both does setRingtone run.
				case GROUP_SET_RINGTONE:
				{
					if (canSaveRingtone)
					{
						if (canWriteSettings())
							requestSavePermission(GROUP_SET_RINGTONE, intValue);
						else
							requestWriteSettings(GROUP_SET_RINGTONE, intValue);						
					}
					break;
				}
				case GROUP_SET_NOTIFICATION:
				{
					if (canSaveNotification)
					{
						if (canWriteSettings())
							requestSavePermission(GROUP_SET_NOTIFICATION, intValue);
						else
							requestWriteSettings(GROUP_SET_NOTIFICATION, intValue);						
					}
					break;
				}
				case GROUP_SET_ALARM:
				{
					if (canSaveAlarm)
					{
						if (canWriteSettings())
							requestSavePermission(GROUP_SET_ALARM, intValue);
						else
							requestWriteSettings(GROUP_SET_ALARM, intValue);						
					}
					break;
				}
				// Only records the item and shows the progress dialog; onPrepareDialog(3) then
				// starts the fetch for pendingItem.
				case GROUP_GET_TRACK_INFO:
				{
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(intValue);
						if (item2 != null)
						{
							pendingItem = item2;
							showDialog(3);
						}
					}					
					break;
				}
				default:
					// Unknown groups return the superclass result directly, skipping the
					// was_handled assignment.
					return super.onContextItemSelected(item);
			}
			was_handled = true;							
		}
		else
		{
			was_handled = super.onContextItemSelected(item);
		}
		return was_handled;
	}

	@Override
	public void onCreate(Bundle bundle)
	{
		// The superclass sets the content view, so the recycler view below can be found; it must
		// exist before refreshList is called further down.
		super.onCreate(bundle);

		boolean isGettingTrackInfo = false;

		// Set the title for this activity's toolbar.
		setToolbarTitle(R.string.Podcast19158_activity_title);

		// Create a new RecyclerView and give it a layout manager that handles the positioning for us.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (bundle != null)
		{
			// Restoring state first matters: showingTrackInfo and a pending fetch decide the
			// maximum playlist age below.
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
			// A saved pending item means a fetch was running when the activity was destroyed;
			// onPrepareDialog restarts it when the managed dialog 3 is restored.
			if (pendingItem != null) isGettingTrackInfo = true;
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			// Puts a saved status or error message back in the title view.
			if (statusText != null) setTrackTitle(statusText);
			progressPending = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		refreshPending = false;

		// fix the playlist
		if (!Podcast19158_PlaylistManager.isLoadingOrExpanding(this))
		{
			// can only load if we have an expandable resource
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast19158_track_types, R.array.Podcast19158_track_files);
			// Expandable playlists are loaded from the saved json by the manager service; the
			// maximum age is 86,400,000 ms (24 hours) normally, and 0 when track info was showing
			// or being fetched.
			if (playlistExpandable)
			{
				needRefreshAction = true;
				loadPlaylist((!showingTrackInfo && !isGettingTrackInfo) ? 86400000L : 0L);
			}
			else
			{
				// no need to expand
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Non-expandable playlists are built directly from the four resource arrays and
				// shown at once; assets of this playlist are read under this folder.
				builder.folder = "Podcast19158/" + "podcast_playlist_574847_547916_19158";
				builder = builder.fromResources(this, R.array.Podcast19158_track_files,
										R.array.Podcast19158_track_titles,
										R.array.Podcast19158_track_descriptions,
										R.array.Podcast19158_track_types);
				builder.source = Playlist.PlaylistSource.MANUAL;
				builder.shuffleMode = currentPlayOrder();
				builder.repeatMode = defaultRepeatMode();
				// Class name of the episode screen, recorded in the playlist.
				builder.activityClassName = "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19158_Episode";
				playlist = builder.build();
				refreshList();
			}
		}
		else
		{
			// expect broadcast receiver to display list when ready
			if (bundle == null)
			{
				// can only expand from our resources if we have them
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast19158_track_types, R.array.Podcast19158_track_files);
				// On recreation these flags come from the bundle; only a first creation recomputes
				// them. PlaylistManagerReceiver installs the playlist when the running load or
				// expand finishes.
				needRefreshAction = playlistExpandable;	
			}
			// Starts the refresh spinner, or defers it until the menu exists, while an expand is
			// in progress.
			if (Podcast19158_PlaylistManager.isExpanding(this)) showRefreshProgress();
		}

		// let the android system handle the volume button keys
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// load ad in background
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	
		Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Rotation is read from the default display once per creation.
		if (d != null) displayRotation = d.getRotation();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 2 is the track info window and dialog 3 an indeterminate progress dialog; other
		// ids go to the superclass.
		Dialog dialog = null;
		switch (id)
		{
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Clearing the flag on OK or cancel stops onSaveInstanceState from
						// recording a scroll position and the dialog from being reopened with
						// stale info.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			case 3:
				ProgressDialog infoDialog = new ProgressDialog(this);
				dialog = infoDialog;
				infoDialog.setMessage(getString(R.string.getting_track_info));
				infoDialog.setIndeterminate(true);
				infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling interrupts the fetch and removes the dialog so it is not
						// restored; if no task is set, nothing happens.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Controls whether the share item is pinned to the toolbar or removed from the menu.
	 */
	private boolean showShareAction = true;

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		// Share is forced into the toolbar with its own icon. The refresh item is kept only when
		// needRefreshAction is set; it is captured so the spinner can replace it, and a deferred
		// spinner is started now.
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

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Calls the superclass overload that also takes the inflater.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Bindings were already released in onStop; here the fetch task is cancelled and the
		// service reference dropped.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items left unhandled, including the repeat items when no playlist exists, are passed to
		// the superclass.
		boolean was_handled = true;
		switch (item.getItemId())
		{
			case R.id.refresh:
				// Preferences are saved before expanding so the scroll position survives the list
				// reload.
				savePreferences();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Opens the episode screen for the playing track only when the service holds this
			// playlist and it has a current index; otherwise a toast explains there is no current
			// track.
			case R.id.goto_current_track:
				boolean fail = true;
				if (playlist != null && audioService != null)
				{
					boolean isMyself = playlist.isSameAs(audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();
					if (isMyself && currentIndex != -1)
					{
						Intent intent = new Intent(this, Podcast19158_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentIndex);

						Podcast19158_PlaylistManager.setCurrentPlaylist(playlist);

						startActivity(intent);
						fail = false;
					}
				}
				if (fail) Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.repeat_mode_off:
				// Menu repeat choices pass a null message, so no toast is shown.
				if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null); else was_handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null); else was_handled = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null); else was_handled = false;
				break;
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode next = Playlist.ShuffleMode.SHUFFLE;
				was_handled = false;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode next = Playlist.ShuffleMode.SEQUENTIAL;
				was_handled = false;
				break;
			}
			case R.id.preferences:
			{
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
			}
			// When the service is active its now-playing text is used, as it describes what is
			// really playing, plus the item uri; otherwise the playlist's current item is
			// described. An empty or bare result falls back to the app name.
			case R.id.share:
			{
				String message = "";
				if (audioService != null && audioService.isActive())
				{
					// use the string from the audio service because that describes
					// the track that's really playing.
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null
						&& nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, nowPlaying);
					}
					
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null) 
					{
						if (message.length() > 0) message += " ";
						message += item2.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					message = describeTrack(playlist.getCurrentItem());
				}
				
				if (message.length() == 0 || message.equals(getString(R.string.listening_to, "")))
				{
					message = getString(R.string.listening_to, AppUtils.getAppName(this, shareSourceId));
				}
				
				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(android.content.Intent.EXTRA_TEXT, message);			
				startActivity(share);
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					// Stop is sent as a service intent so the started service handles it even when
					// it is the service's own playlist that is stopped.
					startService(intent);
				}
				break;
			}
			default:
				was_handled = false;
		}
		return was_handled ? was_handled : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the scroll row and playback state each time the activity leaves the foreground.
		savePreferences();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// For dialog 2 each section (artist, album, year, stream info, description) shows its
		// heading, divider and text only when its string is non-empty, and is otherwise GONE so no
		// empty rows remain.
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView infoText;

				infoText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (infoText != null)
				{
					// A missing title shows the track_has_no_title string instead of a blank line.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) infoText.setText(trackInfoTitle); 
					else infoText.setText(getString(R.string.track_has_no_title));
				}

				View heading = null;
				View line = null;
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				infoText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (infoText != null)
					{
						infoText.setText(trackInfoArtist);
						infoText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (infoText != null)
					{
						infoText.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				infoText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (infoText != null)
					{
						infoText.setText(trackInfoAlbum);
						infoText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (infoText != null)
					{
						infoText.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				infoText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (infoText != null)
					{
						infoText.setText(trackInfoYear);
						infoText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (infoText != null)
					{
						infoText.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				infoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (infoText != null)
					{
						infoText.setText(trackInfoShoutcast);
						infoText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (infoText != null)
					{
						infoText.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				infoText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (infoText != null)
					{
						infoText.setText(trackInfoDescription);
						infoText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new text has been laid out;
						// scrolling earlier would be clamped by the old content height.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (infoText != null)
					{
						infoText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			// For dialog 3 the fetch type depends on the item: live streams, assets or remote
			// urls. A null pendingItem, for example after the fetch was cancelled before
			// recreation, posts the error runnable.
			AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// live streams
					if (isNewHtml(item.uri))
					{
						pendingItem = item;
						MetadataFetchTask.DownloadCallback listener = new Podcast19158_DownloadCallback(this, item);
						MetadataFetchTask remoteTask = new MetadataFetchTask(listener);
						infoTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
					}
					else
					{
						showTrackInfo(item, TrackInfo2.empty());
					}	
				}
				else
				{
					// assets, online or archived items
					pendingItem = item;
					InfoCallback listener = new Podcast19158_TrackInfoCallback(this, item);
					// Assets are read through a file descriptor; the playlist folder is prefixed
					// to the uri, so folder "F" and uri "a.mp3" open "F/a.mp3".
					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						infoTask = assetTask;
						try
						{
							String path = item.uri;
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) path = folder + "/" + path;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the pending state is cleared and a
							// runnable is posted to the UI handler instead of running a task.
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (uiHandler != null)
							{
								uiHandler.post(new Podcast19158_ShowTrackInfoRunnable(this, item));
							}
						}	
					}
					else
					{
						// Any other item is fetched by url in the background.
						UrlInfoTask urlTask = new UrlInfoTask(listener);
						infoTask = urlTask;
						urlTask.execute(new String[]{item.uri});
					}
				}
			}
			else
			{
				if (uiHandler != null)
				{
					uiHandler.post(new Podcast19158_TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item;

		item = menu.findItem(R.id.goto_current_track);
		if (item != null)
		{
			boolean isMyself = false;
			int currentIndex = -1;
			// The goto-current item is visible only while the service holds this playlist with a
			// current index; it stays hidden until the service is bound, and audioConnection
			// invalidates the menu to re-evaluate it.
			if (playlist != null && audioService != null)
			{
				isMyself = playlist.isSameAs(audioService.getPlaylist());
				currentIndex = playlist.getCurrentIndex();
				item.setVisible(isMyself && currentIndex != -1);
			}
			else
			{
				item.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// For expandable playlists a restart re-syncs with the manager: EXPANDED triggers a new
		// expand, SAVED reloads the file with a 24-hour maximum age, and other statuses do
		// nothing.
		if (playlistExpandable)
		{
			AdLoader.reset();
			PlaylistStatus status = Podcast19158_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle outState)
	{
		super.onRestoreInstanceState(outState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is in progress; onPause clears it again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Keys match those read in onCreate; the track info scroll offset is taken from the live
		// scroll view at save time so the dialog reopens at the same place.
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null)
			{
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		IntentFilter filter;

		// The play mode is reread on every start so preference changes apply when returning to
		// this screen.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// Both bindings are guarded by bound and requested flags, so repeated onStart calls do not
		// bind twice.
		startAudioService();
		if (!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			Intent intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// get broadcast messages from the cache service
		if (cacheReceiver == null)
		{
			// Cache broadcasts drive row updates, autoplay after download and cache file loading;
			// see AudioCacheServiceReceiver.
			filter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADED");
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

		// get broadcast messages from the audio service
		if (audioServiceReceiver == null)
		{
			// Audio broadcasts update rows, the seek bar and the title; they are ignored unless
			// this playlist is the active one.
			filter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.STATE_CHANGED");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.POSITION_CHANGED");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.TRACK_CHANGED");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		// get broadcast messages from the ringtone service
		if (ringtoneReceiver == null)
		{
			filter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.RINGTONE_SET");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		// get broadcast messages from the playlist manager service
		if (playlistReceiver == null)
		{
			// Playlist manager broadcasts deliver the results of loadPlaylist and expandPlaylist.
			filter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19158.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19158.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19158.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19158.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19158.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, filter);
			}
		}

	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// save the playlist
		if (playlistExpandable)
		{
			// The playlist is saved on stop unless the manager is already saving or expanding, to
			// avoid writing while it is busy.
			if (!Podcast19158_PlaylistManager.isSavingOrExpanding(this)) savePlaylistFile();
		}

		// time to say goodbye to our async task
		if (cacheStatusTask != null)
		{
			// The background task must not keep running against services that are about to be
			// unbound.
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		// close the connection to the audio service to free resources.
		if (audioBound || audioBindRequested)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}	

		// unregister interest in the adapter.
		PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
		if (adapter != null) adapter.setCacheStore((AudioCacheStore)null);

		// close the connection to the cache service to free resources.
		if (cacheBound || cacheBindRequested)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
		}	

		// get rid of the receivers
		if (cacheReceiver != null)
		{
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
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

		// don't leave references to views in member data
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	private int toolbarColor;

	@Override
	protected void onToolbarSwatchReady(int color, int index)
	{
		// A color of -1 is ignored and keeps the previous value.
		if (color != -1) toolbarColor = color;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/*****************************************************************************************************/
	/************************************** AndromoActivity members **************************************/
	/*****************************************************************************************************/

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast19158_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared checker whether the "material" parent is reachable from this activity.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		// The audio_main layout must contain the recycler, time and title views looked up by id in
		// this class.
		setContentView(R.layout.audio_main);
	}

	// ======================================================================================================
	// Broadcast messages from our long-running services

	/*
	 * Receiver for the ringtone service results.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/*
	 * Listen for updates from the audio service
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// we're only interested in the state display if the currently-active playlist is ours
			if (!isPlaybackActive()) return;
								
			if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.STATE");
				int playerType = intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 0);
				
				// A state change redraws all rows so the playing indicator moves.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.POSITION_CHANGED".equals(action))
			{
			    if (seekBar != null)
			    {
					int position = intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_POSITION", 0);
					// The position extra defaults to 0 when missing.
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
			    }
			}
			else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			    // ignored
			}
			else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.TRACK_CHANGED".equals(action))
			{
			    // ignored
			}
			else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					// Service errors replace the title text and are remembered in statusText
					// through setTrackTitle.
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	private void setTrackTitle(String message)
	{
		// Storing the text first lets onSaveInstanceState keep it even while the title view is not
		// attached.
		statusText = message;
		if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(message);
	}

	/*
	 * Listen for updates from the track downloader of the audio cache service
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// A status change redraws every row, since any track's cache state may have changed.
			if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();	
			}
			else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// The cache service broadcasts for every playlist, so only uris found in this
				// playlist are handled; indexOfUri returning -1 skips the rest.
				int rowToUpdate = -1;
				String fromuri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
				if (fromuri != null && fromuri.length() > 0)
				{
					if (playlist != null) rowToUpdate = playlist.indexOfUri(fromuri);
					if (rowToUpdate != -1)
					{
						boolean autoplay = intent.getBooleanExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", false);
						if (autoplay)
						{
							// With autoplay the service gets this playlist and is marked active
							// before the play intent names the row; startAudioService then binds
							// if no binding exists.
							if (audioService != null)
							{
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
								audioService.setActive(true);
							}
							
							Intent intent2 = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PLAY", null, Podcast19158.this, AudioService.class);
							intent2.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", rowToUpdate);
							intent2.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
							startService(intent2);
							startAudioService();
						}
					}
				}
			}
			else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromuri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
				if (fromuri != null && fromuri.length() > 0
						&& playlist != null
						&& playlist.indexOfUri(fromuri) != -1)
				{
					// The toast only appears for files of this playlist.
					Toast.makeText(Podcast19158.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
			else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.LOADED".equals(action))
			{
				// Only the LOADED broadcast for this screen's own cache file, requested in
				// cacheConnection, triggers a new status pass and a redraw.
				String filename = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILENAME");
				if (filename != null && filename.equals("Podcast19158_cache.dat"))
				{
					startCacheStatusTask();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();					
				}
			}
			else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.CANCELLED".equals(action))
			{
				// do nothing for now
			}
			else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ERROR".equals(action))
			{
				// Empty error messages are not shown.
				String errorMessage = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage .length() > 0)
				{
					Toast.makeText(Podcast19158.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/*****************************************************************************************************/
	/************************************* Creating the playlist *****************************************/
	/*****************************************************************************************************/

	/**
	 * Asks the playlist manager service to load the playlist from a file.
	 */
	private void loadPlaylist(long maxAge)
	{
		// The manager service loads the named json if it is newer than maxAge milliseconds; the
		// reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
		Intent expandIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19158.PlaylistManager.action.LOAD", null, this, Podcast19158_PlaylistManager.class);
		expandIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME", "Podcast19158_playlist.json");
		expandIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(expandIntent);
	}

	/**
	 * Expands our playlist in the playlist manager service.
	 */
	private void expandPlaylist()
	{
		// The empty manual-playlist template is placed in the manager's static slot before the
		// service starts, so the service can fill it from the resource arrays;
		// SAVE_AFTER_EXPANDING makes it write the json afterward. The spinner runs until
		// PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
		Intent expandIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19158.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast19158_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Podcast19158/" + "podcast_playlist_574847_547916_19158";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = currentPlayOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityClassName = "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19158_Episode";
		Podcast19158_PlaylistManager.setCurrentPlaylist(builder.build());

		// ask the PlaylistManager to expand it
		expandIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast19158_track_files);
		expandIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast19158_track_titles);
		expandIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast19158_track_descriptions);
		expandIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast19158_track_types);
		expandIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME", "Podcast19158_playlist.json");
		expandIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshProgress();
	}

	private void savePlaylistFile()
	{
		// The manager saves whatever playlist sits in its static slot, so the current playlist is
		// stored there before the intent is sent.
		Intent saveIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19158.PlaylistManager.action.SAVE", null, this, Podcast19158_PlaylistManager.class);
		saveIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME", "Podcast19158_playlist.json");
		Podcast19158_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void savePreferences()
	{
		if (layoutManager != null)
		{
			// Stores the first fully visible row; -1, as with an empty list, becomes 0. The
			// playback state and current track index are stored only when a playlist exists.
			int scrollPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (scrollPos == -1) scrollPos = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", scrollPos);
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

	private void showRefreshProgress()
	{
		// If the refresh item is not yet in the menu, the request is kept in progressPending and
		// onCreateOptionsMenu starts the spinner.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressPending = false;
		}
		else
		{
			// the menu item is not ready yet, so start the progress once it is
			progressPending = true;
		}
	}

	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			// Removing the action view brings the plain refresh icon back; the pending flag is
			// cleared in any case.
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressPending = false;
	}

	/**
	 * Takes over the current track and playback state from the playlist the audio service is using,
	 * then hands the new playlist to the service.
	 */
	private void syncWithAudioService(Playlist newPlaylist)
	{
		// Moves the service's current track and playback state onto a freshly loaded playlist. If
		// the service plays a different playlist it is left alone. Otherwise the service index is
		// kept when it still points at the playing item; if not, the item is searched in the new
		// list, first as the same item and then by uri. For example, if the playing item moved
		// from row 3 to row 4 after a refresh, the new index is 4.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkState();
				if (!servicePlaylist.isEqualTo((Object)playlist))
				{
					// Returning here skips setPlaylist, so a service playing another playlist
					// keeps it.
					if (!servicePlaylist.isSameAs(newPlaylist)) return;
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						// get the currently playing index from the audio service
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1) index = newPlaylist.indexOfUri(item.uri);
						}
						else
						{
							index = -1;
						}
					}
					// An index that is -1 or out of range leaves the new playlist's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
				}
				// Copying the playback state lets the context menu and rows reflect what the
				// service is doing.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/*
	 * Listen for updates from the playlist manager
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19158.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, because afterward isSameAs would compare
				// against the new playlist; a service without a playlist also counts as ours.
				boolean currentPlaylist = audioService != null
										&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
															
				// get the current playlist options to reapply afterward
				Playlist.RepeatMode repeatMode = defaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentPlayOrder();
				
				Playlist p = Podcast19158_PlaylistManager.getCurrentPlaylist();
				if (p != null) 
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithAudioService(playlist);
					
					refreshList();

					// A loaded playlist is saved again right away; the PLAYLIST_SAVED reply is not
					// waited for.
					savePlaylistFile();
					
					if (currentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					
					supportInvalidateOptionsMenu();
				}
			}
			else if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19158.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19158.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean currentPlaylist = audioService != null
										&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
															
				// get the current playlist options to reapply afterward
				Playlist.RepeatMode repeatMode = defaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentPlayOrder();
				
				Playlist p = Podcast19158_PlaylistManager.getCurrentPlaylist();
				if (p != null) 
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithAudioService(playlist);
					
					refreshList();
					
					if (currentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					
					supportInvalidateOptionsMenu();
				}
				// The spinner is hidden even if the manager slot was empty.
				hideRefreshProgress();
			}
			else if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19158.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// no need to do anything because we do not wait for this broadcast
			}
			else if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19158.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant; only ERROR_EXPANDING has an effect, hiding the
					// spinner.
					PlaylistStatus intValue = PlaylistStatus.valueOf(status);
					switch (intValue)
					{
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Refresh the list screen if it's current.
	 */
	private void refreshList()
	{
		// show it
		if (recyclerView != null)
		{
			// The first call creates the adapter with this activity as both click and context-menu
			// listener and with the cache service, which may still be null; later calls swap in
			// the new playlist and attach the cache only when bound.
			if (recyclerView.getAdapter() == null)
			{
				PodcastListAdapter adapter = new 
						PodcastListAdapter(Podcast19158.this,
								Podcast19158.this,
								Podcast19158.this,
								playlist,
								cacheService,
								R.layout.podcast_list_row_podcast19158
								);
				recyclerView.setAdapter(adapter);	
			}
			else
			{
				PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
					if (cacheService != null) adapter.setCacheStore(cacheService);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE); 
			if (prefs != null)
			{
				// The row saved by savePreferences is restored after every refresh; 0 when nothing
				// was saved.
				int scrollPos = prefs.getInt("listIndex", 0);
				if (layoutManager != null) layoutManager.scrollToPosition(scrollPos);		
			}
			if (refreshPending && playlist != null && audioService != null)
			{
				boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// A pending refresh starts track 0 only when the service is stopped, or paused on
				// another playlist, so a paused track of this playlist is not restarted.
				if (audioService.isStopped()
						|| (audioService.isPaused() && !currentPlaylist))
				{
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}

	/*****************************************************************************************************/
	/***************************************** Communicating with the cache ******************************/
	/*****************************************************************************************************/

	// ======================================================================================================
	// Interface to the audio cache service

	// connection to the cache service
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder baBinder)
		{
			// The service object is taken from the binder's reference; the cache file request is
			// answered by a LOADED broadcast that triggers another status pass.
			cacheService = (AudioCacheService)((ServiceBinder)baBinder).serviceReference.get();
			cacheBound = true;
			cacheService.requestFile("Podcast19158_cache.dat");
			
			// When the audio service is already playing this playlist it is marked active again.
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
				audioService.setActive(true);

			// make sure the adapter can use the service's cache
			PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setCacheStore(cacheService);
			
			// initial status
			startCacheStatusTask();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			// On an unexpected disconnect the adapter drops the store so rows stop querying the
			// old service.
			cacheBound = false;
			cacheList = null;

			// stop the adapter from talking to the previous service
			PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setCacheStore((AudioCacheStore)null);
		}
	};

	private void startCacheStatusTask()
	{
		// Each call starts a fresh task and keeps only the newest in cacheStatusTask, which onStop
		// cancels.
		cacheStatusTask = new CacheStatusTask();
		if (cacheStatusTask != null) cacheStatusTask.execute(new Void[0]);
	}
	
	/**
	 * Background reconciliation of the cache service's records with the files on disk and with the
	 * audio service's playback; doInBackground returns a Boolean telling onPostExecute whether to
	 * redraw the list.
	 */
	final class CacheStatusTask extends AsyncTask
	{
		public CacheStatusTask()
		{
		}

		@Override
		protected Object doInBackground(Object... objects) 
		{
			// Fields are copied into locals so the whole pass uses one playlist and one service
			// even if the fields change on the UI thread meanwhile.
			final Playlist playlist = Podcast19158.this.playlist;
			final AudioService audioService = Podcast19158.this.audioService;
			boolean structureChanged;
			
			if (playlist != null && cacheService != null)
			{
				// Files are only checked on disk when StorageUtils.isStorageAvailable returns
				// true; auto-download follows its own setting.
				boolean autoDeleteCache = StorageUtils.isStorageAvailable();
				boolean autoDownloadFiles = StorageUtils.isAutoDownloadEnabled();
				
				if (audioService != null)
				{
					boolean alreadyPlaying = playlist.isSameAs(audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is used, so no
					// row is treated as the current track.
					AudioItem item1 = alreadyPlaying ? audioService.getCurrentItem() : AudioItem.empty();
					
					// iterate through the track list and make sure all the known files are up-to-date.
					int count = playlist.size();
					structureChanged = false;
					// isCancelled is tested each iteration so a cancel in onStop ends the loop
					// early.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item2 = playlist.getItem(i);
						if (item2 != null)
						{
							String filename = item2.uri;
							boolean isCurrentTrack = item2.isSameAs(item1);
						
							// update the cache to reflect current information
							if (cacheService.containsItem(filename))
							{
								CacheItem item = cacheService.getItem(filename);
								
								// check and fix the downloaded flag
								if (item.cached && autoDeleteCache && !isCachedFileOnDisk(filename))
								{
									cacheService.setCached(filename, false);
									structureChanged = true;
								}
								
								CacheItem.CacheStatus currentStatus = item.status;
								
								// With auto-download on, queued remote non-live items are started
								// without autoplay.
								if (autoDownloadFiles && currentStatus == CacheItem.CacheStatus.QUEUED)
								{
									if (item2.isRemote() && !item2.type.isLiveStream())
									{
										cacheService.downloadAudio(item2.uri, false, false);
									}
								}
								else if ((currentStatus == CacheItem.CacheStatus.PLAYING
										|| currentStatus == CacheItem.CacheStatus.STREAMING)
										&& (!alreadyPlaying || !isCurrentTrack))
								{
									// not the current track, so clear the status
									cacheService.setStatus(filename, CacheItem.CacheStatus.STOPPED);
									structureChanged = true;
								}
							}
						
							// check and correct the playback status in the cache
							if (alreadyPlaying && isCurrentTrack)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										cacheService.setStatus(filename, CacheItem.CacheStatus.STREAMING);
										structureChanged = true;
									}
									else
									{
										cacheService.setStatus(filename, CacheItem.CacheStatus.PLAYING);
										structureChanged = true;
									}
								}
								else if (audioService.isPaused())
								{
									cacheService.setStatus(filename, CacheItem.CacheStatus.PAUSED);
									structureChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Without an audio service only the cached flags are checked against the disk.
					int count = playlist.size();
					structureChanged = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item2 = playlist.getItem(i);
						if (item2 != null)
						{
							String filename = item2.uri;
							if (cacheService.containsItem(filename)
									&& cacheService.getItem(filename).cached
									&& autoDeleteCache && !isCachedFileOnDisk(filename))
							{
								cacheService.setCached(filename, false);
								structureChanged = true;
							}
						}
					}
				}
			}
			else
			{
				structureChanged = false;
			}
			
			return new Boolean(structureChanged);
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean structureChanged = (Boolean)result;
			// No redraw happens after a cancel or when nothing changed.
			if (!isCancelled() && structureChanged && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();				      
			}
		}
	}

	/*****************************************************************************************************/
	/********************************************* Audio service *****************************************/
	/*****************************************************************************************************/

	private boolean isPlaybackActive()
	{
		// True only when both objects exist and the service holds this playlist.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Binds to the audio service if not already bound or requested.
	 */
	private void startAudioService()
	{
		if (!audioBound && !audioBindRequested)
		{
			// The requested flag is set before bindService so a second call before the connection
			// arrives does not bind again.
			audioBindRequested = true;
			Intent intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.START", null, this, AudioService.class);
			intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
	}

	// connection to the audio service
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder baBinder)
		{
			// If the service already holds this playlist, its object is adopted so both share one
			// current index and state; if it holds none or an empty one, this playlist is given to
			// it; a different non-empty playlist is left in place.
			audioService = (AudioService)((ServiceBinder)baBinder).serviceReference.get();
			audioBound = true;

			// make sure service has an initial playlist.
			if (playlist != null && audioService != null)
			{
				Playlist p = audioService.getPlaylist();
				if (p != null && p.size() != 0)
				{
					if (playlist.isSameAs(p))
					{
						// service is using the same playlist as this activity, so take it over
						playlist = p;
						audioService.playerType = 2;
						audioService.setActive(true);
						
						// make sure the adapter uses this playlist
						PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(p);
					}
				}
				else
				{
					// the service has not been using the list - go ahead and set it now
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}

				// Once the service is known a status pass runs, and a pending refresh starts track
				// 0.
				startCacheStatusTask();
				if (refreshPending)
				{
					playTrack(0); 
					refreshPending = false;
				}
			}
			
			// Rebuilds the options menu so the goto-current item reflects the new connection.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			audioBound = false;
		}
	};

	/**
	 * Starts playing a track.
	 * 
	 * @param position
	 */
	private void playTrack(int position)
	{
		// make sure the playlist is on the same index to ensure they both start on the same track.
		if (playlist != null) playlist.setCurrentIndex(position);

		// find the item
		AudioItem item = null;
		// The item is taken from the adapter, so without an adapter or with an invalid position
		// nothing plays, although the playlist index has already moved.
		PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
		if (adapter != null) item = (AudioItem)adapter.getItem(position);

		// now we can start playing
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);

			// set the intent's extras
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", position);
			if (cacheService != null)
			{
				// The cache priority doubles as the stored resume position; a negative value means
				// none and no seek extra is sent.
				int seekTo = cacheService.getPriority(item.uri);
				if (seekTo >= 0) intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_TO", seekTo);
			}
			startService(intent);
			
			// Dropping the cached title view makes setTrackTitle look it up again.
			trackTitleView = null;

			// if not bound, do it now
			if (!audioBound)
			{
				audioBindRequested = true;
				// If not yet bound, binding uses the same play intent.
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
	
	/**
	 * Populates the context menu.
	 * @param menu
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
	{
		// Adds only the entries valid for the track's cache and playback state; every entry's item
		// id is the track index so onContextItemSelected can find the track. Invalid indexes get
		// no header and no entries.
		boolean isCurrent = true;
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Without a bound cache service only the header and, if allowed, share appear.
			if (cacheService != null)
			{
				// Remote tracks not yet cached get download, cancel, stream and playback controls;
				// local or cached tracks use the branch below.
				if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isCached(item.uri))
				{
					if (allowDownload)
					{
						String fileName = item.uri;
						boolean shouldDownload = false;
						CacheItem.CacheStatus status2;
						// Download is offered unless the track is queued, downloading, downloaded
						// or playing; download-and-play is also hidden while streaming.
						if (cacheService != null
							&& (status2 = cacheService.getStatus(fileName)) != CacheItem.CacheStatus.QUEUED
							&& status2 != CacheItem.CacheStatus.DOWNLOADING
							&& status2 != CacheItem.CacheStatus.DOWNLOADED
							&& status2 != CacheItem.CacheStatus.PLAYING)
						{
							shouldDownload = true;
						}
						
						if (shouldDownload)
						{
							if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
							{ 
								menu.add(GROUP_DOWNLOAD_AND_PLAY, trackIndex, Menu.NONE, R.string.audio_context_menu_download_and_play);
							}
							menu.add(GROUP_DOWNLOAD, trackIndex, Menu.NONE, R.string.audio_context_menu_download);
						}
					}

					String fileName = item.uri;
					// Cancel appears only during an active download.
					if (cacheService != null && cacheService.getStatus(fileName) == CacheItem.CacheStatus.DOWNLOADING)
					{
						menu.add(GROUP_CANCEL_DOWNLOAD, trackIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);
					}

					boolean canStream = false;
					CacheItem.CacheStatus status3;
					// Streaming is offered unless the track is already streaming, downloading,
					// downloaded or playing.
					if (cacheService != null
						&& (status3 = cacheService.getStatus(fileName)) != CacheItem.CacheStatus.STREAMING
						&& status3 != CacheItem.CacheStatus.DOWNLOADING
						&& status3 != CacheItem.CacheStatus.DOWNLOADED
						&& status3 != CacheItem.CacheStatus.PLAYING)
					{
						canStream = true;
					}
					if (canStream)
					{
						menu.add(GROUP_STREAM, trackIndex, Menu.NONE, R.string.audio_context_menu_stream);
					}

					// isCurrent holds only when the service uses this playlist and the row is its
					// current index.
					if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist())) || !playlist.isCurrentIndex(trackIndex))
					{
						isCurrent = false;
					}
					if (isCurrent && audioService.isPlaying())
					{
						menu.add(GROUP_PAUSE, trackIndex, Menu.NONE, R.string.audio_context_menu_pause);
					}
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(GROUP_STOP, trackIndex, Menu.NONE, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0)
						{
							menu.add(GROUP_REWIND, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					}
					else if (cacheService.getPriority(item.uri) > 0)
					{
						menu.add(GROUP_REWIND, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					// Local or cached tracks: play is offered unless the row is current and
					// already Playing.
					if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist())) || !playlist.isCurrentIndex(trackIndex))
					{
						isCurrent = false;
					}
					// The state comes from the playlist, which syncWithAudioService and the
					// service keep updated.
					AudioService.PlaybackState playbackState = playlist.playbackState;
					if (!isCurrent || playbackState != AudioService.PlaybackState.Playing)
					{
						menu.add(GROUP_PLAY, trackIndex, Menu.NONE, R.string.audio_context_menu_play);
					}
					
					if (isCurrent)
					{
						// pause available only if we are playing or preparing
						if (playbackState == AudioService.PlaybackState.Playing
							|| playbackState == AudioService.PlaybackState.Preparing)
						{
							menu.add(GROUP_PAUSE, trackIndex, Menu.NONE, R.string.audio_context_menu_pause);
						}
						
						// set the stop item
						if (playbackState != AudioService.PlaybackState.Stopped)
						{
							menu.add(GROUP_STOP, trackIndex, Menu.NONE, R.string.audio_context_menu_stop);
						}
						
						// set the rewind item
						if (audioService != null && audioService.getPosition() > 0)
						{
							menu.add(GROUP_REWIND, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					}
					else if (cacheService.getPriority(item.uri) > 0)
					{
						menu.add(GROUP_REWIND, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
					}

					// add the delete item if it's cached
					if (item != null && cacheService.isCached(item.uri))
					{
						menu.add(GROUP_DELETE_CACHED_TRACK, trackIndex, Menu.NONE, R.string.audio_context_menu_delete);
					}
				}
			}
			
			// add the share option
			if (canShare)
			{
				// Share is added last for every valid track while sharing is enabled.
				menu.add(GROUP_SHARE, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

}
