/*
 * Shows a podcast episode list and drives playback, downloads and playlist loading through three
 * started or bound services. onStart binds AudioService and AudioCacheService and registers four
 * broadcast receivers, and onStop saves the playlist, unbinds both services and unregisters the
 * receivers. The shared playlist field is built from resources, or is sent by
 * Podcast19161_PlaylistManager in its LOADED and EXPANDED broadcasts. It is then handed to the
 * audio service so the list and the player agree on the current track. Row context menus and
 * toolbar buttons turn into service intents keyed by track index, and a track-info dialog is
 * filled by background tasks.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import android.Manifest;
import android.app.Activity;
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

public class Podcast19161 extends AndromoActivity implements View.OnClickListener, PodcastListAdapter.ItemClickListener, PodcastListAdapter.ContextMenuListener
{
    /**
     * Gates the Download and Download-and-play entries in the row context menu; because it is
     * static, it is shared by every instance of this activity.
     */
    private static boolean downloadOptionsEnabled = true;
    /**
     * Used only by isParentReachable, which asks it whether a parent screen can be reached under
     * the "material" theme.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
    /**
     * Builds the analytics event name: "Podcast" lowercased gives "podcast", so the result is
     * "podcast_event".
     */
    private static String getEventName()
    {
        return "Podcast".toLowerCase() + "_event";
    }
    /**
     * Resource id handed to AppUtils.getAppName when a share text falls back to the app name; -1
     * is passed through as is.
     */
    int shareTitleResId = -1;

    /**
     * These codes are both runtime-permission request codes and the values kept in
     * pendingPermissionType. requestStoragePermission and onRequestPermissionsResult map 1 to the
     * ringtone, 2 to the notification sound and 3 to the alarm sound.
     */
    private static final int REQUEST_FILE_PERMISSION = 1;
    private static final int REQUEST_RINGTONE_PERMISSION = 2;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 3;

    /**
     * Request code for the system write-settings screen started by requestWriteSettingsPermission.
     * It is kept apart from 1 to 3 so onActivityResult can tell it from the permission codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids passed to showDialog and removeDialog, and switched on in onCreateDialog and
     * onPrepareDialog. The info dialog shows results, and the getting-info dialog is the
     * indeterminate progress dialog shown while a fetch runs.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu groups
    private static final int SET_AS_RINGTONE = 1;
    /**
     * Each row menu entry is added with one of these as its group and the track index as its item
     * id. onContextItemSelected therefore switches on the group and reads the index back from
     * getItemId.
     */
    private static final int SET_AS_NOTIFICATION_SOUND = 2;
    private static final int SET_AS_ALARM_SOUND = 3;
    private static final int SHARE = 4;
    private static final int TRACK_INFO = 6;
    private static final int DOWNLOAD_AND_PLAY = 11;
    private static final int DOWNLOAD = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int STREAM = 14;
    private static final int PLAY = 15;
    private static final int PAUSE = 16;
    private static final int STOP = 17;
    private static final int REWIND = 18;
    private static final int DELETE_FROM_CACHE = 19;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day and fits in an int before being
     * widened to long. It is passed as the playlist's maximum cache age in onCreate and onRestart.
     */
    private static final long CACHE_CLEANUP_INTERVAL_MILLISEC = 24 * 60 * 60 * 1000;
    /**
     * Name of the cache state file. It is requested from the cache service when it connects, and
     * matched against the FILENAME extra of the LOADED broadcast.
     */
    private static final String CACHE_FILENAME = "Podcast19161_cache.dat";
    /**
     * File name given to the playlist manager for every load, expand and save intent, so all three
     * use the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Podcast19161_playlist.json";

    /**
     * Bundle keys for the track-info dialog contents, written in onSaveInstanceState and read back
     * in onCreate so the dialog survives recreation.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Bundle key for lastBadHtml; the key text differs from the field name but only has to match
     * between save and restore.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";
    /**
     * True while the track-info dialog is open; both of its dismiss paths clear it. onCreate uses
     * it to pick a zero maximum age when reloading, and onPrepareDialog fills the views only while
     * it is set.
     */
    boolean showingTrackInfo;
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Bundle keys for the refresh-animation flag, the refresh-menu flag, playlist expandability
     * and the status text, saved together in onSaveInstanceState.
     */
    private static final String PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String REFRESH_PENDING = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Last text given to setStatusText. It is kept here so onSaveInstanceState can store it and
     * onCreate can put it back into the title view.
     */
    private String statusText;

    /**
     * Non-null only when onCreateOptionsMenu kept the refresh item, that is, when needRefresh is
     * set. The refresh animation is shown as this item's action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Views looked up lazily with findViewById on first use. onStop nulls trackTitleView and
     * seekBar so the next use looks them up again.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;

    /**
     * Each service has a "requested" flag set when bindService is called and a "bound" flag set in
     * onServiceConnected. onStart binds only when both are false, which avoids a second bind, and
     * onStop unbinds when either is true, so a bind still pending is released as well.
     */
    private boolean audioServiceBound = false;
    private boolean audioBindRequested = false;
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;

    /**
     * needRefresh decides whether the refresh menu item stays in the menu. progressPending records
     * a refresh animation asked for before the menu existed; onCreateOptionsMenu starts it later.
     */
    private boolean needRefresh;
    private boolean progressPending;

    /**
     * When set, the first of onServiceConnected or updateAdapter that finds both the playlist and
     * the service starts track 0, then clears the flag. onCreate sets it to false.
     */
    private boolean needsPlaybackSync;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfiguration;

    /**
     * Track whose info is being fetched. onPrepareDialog reads it to start a task,
     * showTrackInfoDialog clears it, and onSaveInstanceState stores it so onCreate can tell that a
     * fetch was under way.
     */
    AudioItem pendingItem;

    /**
     * Service objects taken from the binder's serviceReference in the connection callbacks; both
     * are null until the matching connection arrives.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Each receiver is created and registered in onStart, then unregistered and nulled in onStop;
     * null means not registered.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The SET_AS_RINGTONE, SET_AS_NOTIFICATION_SOUND and SET_AS_ALARM_SOUND cases in
     * onContextItemSelected act only when the matching flag is true. shareEnabled adds Share to
     * each row menu, and shareMenuVisible keeps or removes the toolbar share item.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    private int savedSeekPosition = -536870913;
    private int savedSeekDuration = -536870913;
    /**
     * Ringtone type code and track index waiting on a permission answer, with -1 meaning nothing
     * is pending. Every dialog answer, activity result and permission result resets both values.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Main toolbar color from onToolbarSwatchReady; the value -1 is ignored there.
     */
    private int toolbarColor;

    /**
     * One toast reused by setRepeatMode, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Latest cache reconciliation task. A new one is created on each service connection and on
     * each LOADED cache broadcast, and onStop cancels the current one.
     */
    private CacheCleanupTask cacheCleanupTask;

    /**
     * Text shown in the track-info dialog. showTrackInfoDialog writes it, onPrepareDialog hides
     * any section whose string is null or empty, and it is saved across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared with a live stream's uri in isNewHtml; when they match, no metadata fetch is
     * started. Because the field is volatile, a write from any thread is seen by the next read.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll of the description in the track-info dialog: saved from the live view in
     * onSaveInstanceState and applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Running track-info task, cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared when results are shown.
     */
    TrackInfoTask pendingLoadTask;

    /**
     * Content view of the track-info dialog. It is inflated once in onCreateDialog and refilled
     * each time onPrepareDialog runs for that dialog.
     */
    private View trackInfoView;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * This page's playlist. It is replaced by the manager's broadcasts and built from resources in
     * onCreate. When it matches the service's playlist it may be swapped for the service's own
     * instance.
     */
    private Playlist playlist;

    private AudioCacheStore cacheListener;
    /**
     * True when the track resources describe a playlist that must be expanded by the manager. It
     * chooses loading over direct building in onCreate, triggers saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Default play mode read from PodcastPreferences on each onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    private boolean timeBlinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread. Task callbacks
     * use it to touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Receives the audio service once bindService succeeds and reconciles this page's playlist
     * with the one the service already holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder binder)
        {
            // The binder must be a ServiceBinder; its serviceReference yields the service object,
            // which may be null, so the checks below test audioService again.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            AudioService service = (AudioService)serviceBinder.serviceReference.get();
            audioService = service;
            audioServiceBound = true;

            // With no page playlist there is nothing to reconcile, and only the menu is refreshed.
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean serviceInitialized = (servicePlaylist != null) &&
                        (servicePlaylist.size() != 0);
                // A service holding a non-empty playlist is already in use. Its playlist is
                // adopted only when it is the same playlist, so the list shows the service's live
                // current index; a different playlist is left playing untouched.
                if (serviceInitialized)
                {
                    // Audio service already set up
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // The current playlist is the same as the one the
                        //  service is using, so use the service's playlist
                        playlist = servicePlaylist;

                        // Keep playing
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        PodcastListAdapter adapter =
                                (PodcastListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // Set this page's playlist in the service
                    audioService.setPlaylist(playlist);

                    // Keep playing
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Cleanup starts only after the service is known, so the task can mark the playing
                // item's cache status as PLAYING, STREAMING or PAUSED.
                cacheCleanupTask = new CacheCleanupTask();
                if (cacheCleanupTask != null)
                    cacheCleanupTask.execute();

                // A sync requested before the service existed is done here by starting the first
                // track.
                if (needsPlaybackSync)
                {
                    playTrack(0);
                    needsPlaybackSync = false;
                }
            }

            // Makes onPrepareOptionsMenu run again, since whether "go to current track" is shown
            // depends on the service's playlist.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy
            // nulls it.
            audioServiceBound = false;
        }
    };

    /**
     * Receives the cache service, loads its state file and lets the list show download status.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            AudioCacheService service = (AudioCacheService)serviceBinder.serviceReference.get();
            cacheService = service;
            cacheServiceBound = true;
            // The service answers with a LOADED broadcast for this file name, and that broadcast
            // starts another cleanup once the cache state is in memory.
            cacheService.requestFile(CACHE_FILENAME);

            // Reactivates the audio service when it is playing this page's playlist, so both
            // services are live when the cache connects second.
            if ((audioService != null) && (playlist != null) &&
                    playlist.isSameAs(audioService.getPlaylist()))
            {
                audioService.setActive(true);
            }

            // The adapter reads per-row cache status from this store; onStop and disconnection set
            // it back to null.
            PodcastListAdapter adapter =
                    (PodcastListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheStore(cacheService);

            // Runs a first reconciliation as soon as the cache service is present; the task does
            // nothing if the playlist is still null.
            cacheCleanupTask = new CacheCleanupTask();
            if (cacheCleanupTask != null)
                cacheCleanupTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Drops the listener and the adapter's store so rows stop reading a service that is
            // gone; cacheService itself keeps its reference.
            cacheServiceBound = false;
            cacheListener = null;

            PodcastListAdapter adapter =
                    (PodcastListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheStore((AudioCacheStore)null);
        }
    };

    /**
     * Each tick flips the current-time label. timeBlinkVisible starts false, so the first tick
     * hides the label and sets the flag, and the second tick shows it again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (timeBlinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time label from the service's position, then reposts itself on the
     * seek bar every 1000 ms while the service reports playing. The chain ends on the first run
     * that finds playback stopped or paused.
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
                    int seekPosition = audioService.getPosition();
                    seekBar.setProgress(seekPosition);

                    String timeString = "0:00";
                    // A position of -1 keeps the "0:00" text instead of formatting it.
                    if (seekPosition != -1)
                    {
                        timeString = TimeFormatter.formatTime(seekPosition);
                    }
                    if (currentTimeView == null)
                    {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null)
                        currentTimeView.setText(timeString);

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying)
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text "title (album, artist, date) uri" inside the listening_to string,
     * leaving out any part that is null or empty. For example, a title "Ep 1" with artist "A", no
     * album, no date and uri "u" gives "Ep 1 (A) u". An item without a title falls back to its uri
     * alone, and a null item gives the empty string.
     */
    private String describeItem(AudioItem item)
    {
        String itemDescription = "";
        if (item != null)
        {
            itemDescription = item.title;
            if ((itemDescription != null) && (itemDescription.length() > 0))
            {
                String album = item.album;
                String artist = item.artist;
                String date = item.date;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasDate = (date != null) && (date.length() > 0);
                if (hasAlbum || hasArtist || hasDate)
                {
                    itemDescription += " (";
                    if (hasAlbum)
                    {
                        itemDescription += album;
                        if (hasArtist)
                            itemDescription += (", " + artist);
                        if (hasDate)
                        {
                            // The date string is parsed by DateParser and formatted for the device
                            // locale with an abbreviated month.
                            itemDescription += (", " +
                                    DateUtils.formatDateTime(this,
                                            DateParser.parse(date).getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_MONTH));
                        }
                    }
                    else if (hasArtist)
                    {
                        itemDescription += artist;
                        if (hasDate)
                        {
                            itemDescription += (", " +
                                    DateUtils.formatDateTime(this,
                                            DateParser.parse(date).getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_MONTH));
                        }
                    }
                    else if (hasDate)
                    {
                        itemDescription += DateUtils.formatDateTime(this,
                                DateParser.parse(date).getTime(),
                                DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_ABBREV_MONTH);
                    }
                    itemDescription += ")";
                }
                // This branch runs only when the title is non-empty, so the description is never
                // empty here and a space always separates it from the uri.
                if (itemDescription.length() > 0)
                    itemDescription += " ";
                itemDescription += item.uri;
            }
            else
            {
                String itemUri = item.uri;
                if ((itemUri != null) && (itemUri.length() > 0))
                {
                    itemDescription = item.uri;
                }
                else
                {
                    itemDescription = "";
                }
            }
        }

        // An item with no title and no uri yields listening_to with an empty argument; the Share
        // handler compares against exactly that text to detect an empty description.
        return getString(R.string.listening_to, itemDescription);
    }

    /**
     * Second step of setting a ringtone, after the write-settings check. It remembers the type and
     * track, asks for storage permission when needed, showing a rationale dialog first if the
     * platform says so, and otherwise sets the sound at once.
     */
    private void requestStoragePermission(final int type, final int index)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener actionListener =
                        new DialogInterface.OnClickListener()
                        {

                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored type, so
                                        // onRequestPermissionsResult knows which ringtone type was
                                        // meant.
                                        ActivityCompat
                                                .requestPermissions(Podcast19161.this,
                                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                        pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // No and neutral, like cancel below, drop the pending
                                        // request so a later result cannot act on it.
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener()
                        {

                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        };
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        actionListener, cancelListener);
            }
            else
            {
                // No rationale is needed, so the system dialog is shown directly; its answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat
                        .requestPermissions(this,
                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                type);
            }
        }
        else
        {
            // Permission is already held, so the sound is set now. The mapping here must match
            // onRequestPermissionsResult: 1 is the ringtone, 2 the notification sound and 3 the
            // alarm sound.
            switch (type)
            {
                case REQUEST_FILE_PERMISSION:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_RINGTONE_PERMISSION:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_NOTIFICATION_PERMISSION:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Below API 23 the write-settings permission comes with installation, so the method returns
     * true; from API 23 it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Asks the playlist manager service to load the stored playlist file, passing the maximum age
     * in milliseconds. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent loadPlaylistIntent = new Intent(
                "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19161.PlaylistManager.action.LOAD",
                null, this, Podcast19161_PlaylistManager.class);
        loadPlaylistIntent.putExtra(
                "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        loadPlaylistIntent.putExtra(
                "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(loadPlaylistIntent);
    }

    /**
     * Turns a fetch result into dialog text and shows the info dialog. Task callbacks may call it
     * off the main thread, so the dialog work is posted to the handler. The pending task and item
     * are cleared first, which stops a later cancel of the progress dialog from affecting a
     * finished fetch.
     */
    void showTrackInfoDialog(final AudioItem item,
                                     final TrackInfo2 result)
    {
        pendingLoadTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    // Removes the progress dialog before the result dialog is shown.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Compared by reference, so only the exact instance returned by
                    // TrackInfo2.empty() counts as no result.
                    if ((result != null) && (result != TrackInfo2.empty()))
                    {
                        String newline = System.getProperty("line.separator");
                        // A non-empty song title is placed under the item title after a blank
                        // line.
                        if (result.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title
                                    + newline + newline
                                    + result.getSongTitle();
                        }
                        else
                            trackInfoTitle = item.title;
                        // Status, listener counts, peak, maximum and bitrate are joined line by
                        // line; a status of 0 reads as offline and any other value as online.
                        trackInfoShoutcast =
                                (result.status != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) +
                                        newline +
                                        getString(R.string.metadata_current_listeners,
                                                result.currentListeners,
                                                result.uniqueListeners) + newline +
                                        getString(
                                                R.string.metadata_peak_listeners,
                                                result.peakListeners) + newline +
                                        getString(R.string.metadata_max_listeners,
                                                result.maxListeners) + newline +
                                        getString(R.string.metadata_bitrate,
                                                result.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are set empty, so onPrepareDialog hides those three
                    // sections for every result shown here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reuses the dialog built in onCreateDialog; onPrepareDialog copies
                    // the fields above into its views each time.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Returns true for a non-null value that differs from lastBadHtml; while lastBadHtml is null,
     * any non-null uri counts as new.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * The conditions short-circuit, so getFilePath is called only with a connected service and a
     * non-empty uri. The existence check touches storage, which is why CacheCleanupTask calls this
     * from its background thread.
     */
    private boolean cachedFileExists(String uri)
    {
        return (cacheService != null) && (uri != null) && (uri.length() > 0) &&
                new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Yes and No share one click listener that switches on the button, and the cancel listener
     * covers dismissal by back or outside touch.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener actionListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.yes, actionListener).setNegativeButton(android.R.string.no, actionListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * First step of setting a ringtone when the app may not change system settings. It remembers
     * the type and track, then offers to open the system write-settings screen; onActivityResult
     * picks up from there.
     */
    private void requestWriteSettingsPermission(final int ringtoneType,
                                                final int index)
    {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = index;
        DialogInterface.OnClickListener actionListener =
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package URI names this app, so the settings screen opens on
                                // its own write-settings switch.
                                intent.setData(Uri.parse(
                                        "package:anwar.zahid.ceramah.offline.majelis.ulama"));
                                // The result returns through onActivityResult with
                                // REQUEST_WRITE_SETTINGS, which then continues with
                                // requestStoragePermission.
                                startActivityForResult(intent,
                                        REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener()
                {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                actionListener, cancelListener);
    }

    /**
     * Hands newPlaylist to the audio service while keeping the service's place in it. When the
     * service's playlist differs from the page's current one, the index is copied only if it is
     * the same playlist; otherwise the method returns and the service keeps its own list. The
     * service's playback state is copied in either case before setPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null)
            {
                Playlist.checkState();
                if (!audioServicePlaylist.isEqualTo((Object)playlist))
                {
                    // The playlist has been changed
                    if (!audioServicePlaylist.isSameAs(newPlaylist))
                        return;
                    // The service's own index is trusted only when it points at the item the
                    // service reports as current. Otherwise the current item is looked up in the
                    // new list, first as an item and then by uri.
                    int index = audioServicePlaylist.getCurrentIndex();
                    if ((index == -1) ||
                            !AudioItem.areSame(
                                    audioServicePlaylist.getItem(index),
                                    audioService.getCurrentItem()))
                    {
                        // Look up the item the service is playing
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // Only an index valid for the new list is applied; -1, or an item missing from
                    // the new list, leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Stores the text for state saving and shows it in the track title view, looking the view up
     * once and reusing it until it is nulled.
     */
    private void setStatusText(final String statusText)
    {
        this.statusText = statusText;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(statusText);
    }

    /**
     * Sets the current index, then, when the adapter has an item there and the service is
     * connected, gives the service this playlist and starts it with a play intent carrying the
     * index. Without a service, only the index changes.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PodcastListAdapter adapter =
                (PodcastListAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null)
            selectedItem = (AudioItem)adapter.getItem(index);
        if ((selectedItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent playIntent =
                    new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
            playIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", index);
            if (cacheService != null)
            {
                // The cache service's priority for the uri is sent as the seek position when it is
                // 0 or more. A value of 0 seeks to the start; a negative value adds no extra, so
                // the service chooses.
                int pos = cacheService.getPriority(selectedItem.uri);
                if (pos >= 0)
                    playIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_TO", pos);
            }
            startService(playIntent);

            // Forces setStatusText to look the view up again, since playback may change the
            // layout.
            trackTitleView = null;
            if (!audioServiceBound)
            {
                audioBindRequested = true;
                // The play intent also serves as the bind intent, so a service started here gets
                // connected and onServiceConnected can finish syncing.
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Asks SetRingtoneService to install a track as ringtone, notification or alarm sound. It
     * first checks, in order, for mounted external storage, a playlist, a valid item and a track
     * that is not a live stream, showing a toast for the first check that fails.
     */
    private void setAsRingtone(int index, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String ringtoneTypeName = ringtoneTypeName(ringtoneType);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName),
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // A device whose phone type is NONE has no telephony, so only the ringtone
                        // type is refused there. For example, on such a tablet the alarm type
                        // still goes ahead.
                        boolean onCellular = true;
                        TelephonyManager telephonyManager =
                                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                        if (telephonyManager != null)
                        {
                            int phoneType = telephonyManager.getPhoneType();
                            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
                                onCellular = false;
                        }
                        if (onCellular || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
                        {
                            Intent setRingtoneIntent =
                                    new Intent(this, SetRingtoneService.class);
                            // The service gets the item itself and the playlist folder so it can
                            // locate the file; it reports back through RINGTONE_SET or ERROR
                            // broadcasts.
                            setRingtoneIntent.putExtra(
                                    "anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            setRingtoneIntent.putExtra(
                                    "anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            setRingtoneIntent
                                    .putExtra(
                                            "anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.RINGTONE_TYPE",
                                            ringtoneType);
                            startService(setRingtoneIntent);
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String ringtoneTypeName = ringtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Returns the display name of a RingtoneManager type and throws IllegalArgumentException for
     * any other value; callers pass only the three constants above.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        String ringtoneTypeName;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    /**
     * Rebuilds the playlist from the track resources through the manager's EXPAND action and saves
     * it afterwards. The manager's current playlist is first seeded with this page's folder,
     * order, repeat mode and episode activity, and the result arrives as PLAYLIST_EXPANDED, or as
     * ERROR with status ERROR_EXPANDING.
     */
    private void refreshPlaylist()
    {
        Intent expandPlaylistIntent =
                new Intent("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19161.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(),
                        Podcast19161_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.folder = "Podcast19161/podcast_playlist_574847_547916_19161";
        playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
        playlistBuilder.shuffleMode = getPlaybackOrder();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.activityClassName = "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19161_Episode";
        Podcast19161_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        expandPlaylistIntent.putExtra(
                "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast19161_track_files);
        expandPlaylistIntent.putExtra(
                "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast19161_track_titles);
        expandPlaylistIntent.putExtra(
                "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast19161_track_descriptions);
        expandPlaylistIntent.putExtra(
                "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast19161_track_types);

        expandPlaylistIntent.putExtra(
                "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        expandPlaylistIntent
                .putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);

        // The animation runs until the EXPANDED broadcast or an ERROR_EXPANDING status stops it;
        // onStop stops it too.
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist in the list, creating the adapter on first use and updating it
     * later. It scrolls to the index that savePlaybackState stored under "listIndex", then runs
     * any pending playback sync.
     */
    private void updateAdapter()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(
                        new PodcastListAdapter(this, this,
                                this, playlist, cacheService,
                                R.layout.podcast_list_row_podcast19161));
            }
            else
            {
                PodcastListAdapter adapter =
                        (PodcastListAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                    if (cacheService != null)
                        adapter.setCacheStore(cacheService);
                }
            }

            SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);

            // Scroll to the saved position
            if (preferences != null)
            {
                // Defaults to the top when no position was saved.
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }

            // Playback starts only when the service is stopped, or paused on another playlist, so
            // a pause on this playlist is kept.
            if (needsPlaybackSync && (playlist != null) &&
                    (audioService != null))
            {
                boolean samePlaylist =
                        playlist.isSameAs(audioService.getPlaylist());

                // Start playing if the service is stopped, or paused on
                //  another playlist
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
                needsPlaybackSync = false;
            }
        }
    }

    /**
     * Returns SEQUENTIAL; mode is set before the null test, so the value given to every builder
     * and loaded playlist is sequential order.
     */
    private Playlist.ShuffleMode getPlaybackOrder()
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
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Applies a repeat mode to the service and to the page's playlist, and stores its name under
     * REPEAT_MODE in the SoundBoardActivity preferences. A non-empty text is shown in the reused
     * toast; the menu handlers pass null, so they show nothing.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getSharedPreferences(
                "anwar.zahid.ceramah.offline.majelis.ulama.SoundBoardActivity",
                Activity.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0))
        {
            if ((toastText != null) && (toastText.length() > 0))
            {
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null)
                {
                    toast.setText(toastText);

                    toast.show();
                }
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (-1). With a
     * playlist, it also stores its playback state and current track; this runs in onPause and
     * before a refresh.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int position =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;
            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is connected and holds the same playlist as this page. Controls and
     * receivers use it to decide whether to address the service or only the local list.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before the menu exists there is no item to animate, so the request is remembered and
     * onCreateOptionsMenu starts it once the item is created.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        }
        else
            progressPending = true;
    }

    /**
     * Clears the pending flag even without a menu item, so a later menu creation does not restart
     * the animation.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        progressPending = false;
    }

    /**
     * Puts this page's playlist in the manager's static slot before sending SAVE, so it is already
     * in place when the save intent goes out; completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19161.PlaylistManager.action.SAVE",
                null, this,
                Podcast19161_PlaylistManager.class);
        intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Podcast19161_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Binds once, with an intent carrying player type 2; the requested flag blocks a second bind
     * until onStop resets it.
     */
    private void bindAudioService()
    {
        if (!audioServiceBound && !audioBindRequested)
        {
            audioBindRequested = true;
            Intent audioServiceIntent =
                    new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.START", null,
                            this, AudioService.class);
            audioServiceIntent.putExtra(
                    "anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE",
                    2);
            bindService(audioServiceIntent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Opens the episode screen for a tapped row. The playlist is shared through the manager's
     * static slot, and the start goes through AdLoader.showInterstitial. CLEAR_TOP reuses an
     * existing episode screen, and negative indexes are ignored.
     */
    @Override
    public void onItemClick(int index)
    {
        // Open the episode page for the index
        if (index >= 0)
        {
            Intent intent = new Intent(this, Podcast19161_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);

            Podcast19161_PlaylistManager.setCurrentPlaylist(
                    playlist);
            ActivityStarter intentStarter =
                    new ActivityStarter(this, intent);
            AdLoader.showInterstitial(this, intentStarter);
        }
    }

    /**
     * Builds a row's menu from its cache status and from whether the service is playing this exact
     * row. Remote items that are neither local nor cached get download, stream and transport
     * entries; other items get play controls and, if cached, Delete. Without a cache service, only
     * the header and Share are added.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if ((playlist != null) && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);

            if (item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (cacheService != null)
            {
                if ((item != null) && item.isRemote() && !item.isLocalFile() &&
                        !cacheService.isCached(item.uri))
                {
                    if (downloadOptionsEnabled)
                    {
                        CacheItem.CacheStatus status;
                        // Download entries are offered only while the status is none of QUEUED,
                        // DOWNLOADING, DOWNLOADED or PLAYING, and Download-and-play is also
                        // dropped for STREAMING. For example, a row that is streaming shows
                        // Download but not Download-and-play.
                        boolean addDownloadOptions = (cacheService != null) &&
                                ((status = cacheService.getStatus(item.uri)) != CacheItem.CacheStatus.QUEUED) &&
                                (status != CacheItem.CacheStatus.DOWNLOADING) &&
                                (status != CacheItem.CacheStatus.DOWNLOADED) &&
                                (status != CacheItem.CacheStatus.PLAYING);
                        if (addDownloadOptions)
                        {
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
                            {
                                menu.add(DOWNLOAD_AND_PLAY,
                                        index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(DOWNLOAD, index, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel appears only while the status reads DOWNLOADING.
                    boolean isDownloading = (cacheService != null) &&
                            (cacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING);
                    if (isDownloading)
                    {
                        menu.add(CANCEL_DOWNLOAD, index, 0,
                                R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus streamStatus;
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean addStreamOption = (cacheService != null) &&
                            ((streamStatus = cacheService.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING) &&
                            (streamStatus != CacheItem.CacheStatus.DOWNLOADING) &&
                            (streamStatus != CacheItem.CacheStatus.DOWNLOADED) &&
                            (streamStatus != CacheItem.CacheStatus.PLAYING);
                    if (addStreamOption)
                    {
                        menu.add(STREAM, index, 0,
                                R.string.audio_context_menu_stream);
                    }
                    // The row counts as current only when the service holds this playlist and the
                    // row is the current index.
                    boolean isThisItemPlaying = (audioService != null) &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    if (isThisItemPlaying && audioService.isPlaying())
                    {
                        menu.add(PAUSE, index, 0,
                                R.string.audio_context_menu_pause);
                    }
                    if (isThisItemPlaying &&
                            (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(STOP, index, 0,
                                R.string.audio_context_menu_stop);
                        if ((audioService != null) && (audioService.getPosition() > 0))
                        {
                            menu.add(REWIND, index, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getPriority(item.uri) > 0)
                    {
                        menu.add(REWIND, index, 0,
                                R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    boolean isThisItemPlaying =
                            (audioService != null) &&
                                    playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(index);
                    // State comes from the page's playlist, which onServiceConnected may have
                    // swapped for the service's live instance.
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is offered unless this row is the one currently playing.
                    if (!isThisItemPlaying || (state != AudioService.PlaybackState.Playing))
                    {
                        menu.add(PLAY, index, 0,
                                R.string.audio_context_menu_play);
                    }
                    if (isThisItemPlaying)
                    {
                        if ((state == AudioService.PlaybackState.Playing) ||
                                (state == AudioService.PlaybackState.Preparing))
                        {
                            menu.add(PAUSE, index, 0,
                                    R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped)
                        {
                            menu.add(STOP, index, 0,
                                    R.string.audio_context_menu_stop);
                        }
                        if ((audioService != null) && (audioService.getPosition() > 0))
                        {
                            menu.add(REWIND, index, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getPriority(item.uri) > 0)
                    {
                        menu.add(REWIND, index, 0,
                                R.string.audio_context_menu_rewind);
                    }
                    // Only items that the cache reports as cached can be deleted.
                    if ((item != null) && cacheService.isCached(item.uri))
                        menu.add(DELETE_FROM_CACHE, index, 0,
                                R.string.audio_context_menu_delete);
                }
            }
            if (shareEnabled)
                menu.add(SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Analytics hooks: the localized activity title and the fixed type name "Podcast".
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast19161_activity_title);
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

    /**
     * Class names from a string-array resource that the base activity uses to find parent screens.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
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
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Handles the return from the write-settings screen. If writing is now allowed and a type and
     * track are still pending, it moves on to the storage-permission step; otherwise it drops the
     * request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if ((pendingPermissionType != -1) &&
                        (pendingPermissionTrack != -1))
                {
                    requestStoragePermission(pendingPermissionType,
                            pendingPermissionTrack);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the transport and indicator buttons. Play, pause and stop are sent to the service as
     * intents; previous and next go to the service only when it plays this playlist, and otherwise
     * only move the list's current index.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // The service receives this playlist before the play intent, and the intent
                    // uses the current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent playIntent =
                            new Intent(audioService.getPlayAction(), null, this,
                                    audioService.getClass());
                    playIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE",
                            2);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Only the highlighted row changes here; nothing is played until the user
                    // starts it.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Each tap moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode; without a playlist the mode counts as OFF, so the first tap
                // sets ONE_TRACK.
                Playlist.RepeatMode mode = (playlist != null) ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode)
                {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs the row-menu action whose group was chosen, with the track index taken from the item
     * id. An id of -1 and any unknown group go to the superclass; every handled group returns
     * true, even when its guard prevents any action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result;
        Intent intent;
        final int index = item.getItemId();
        if (index != -1)
        {
            switch (item.getGroupId())
            {
                // Each sound type first needs write-settings access and then storage permission;
                // the write-settings screen is shown first when the check fails.
                case SET_AS_RINGTONE:
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                            requestStoragePermission(REQUEST_FILE_PERMISSION,
                                    index);
                        else
                            requestWriteSettingsPermission(
                                    REQUEST_FILE_PERMISSION, index);
                    }
                    break;

                case SET_AS_NOTIFICATION_SOUND:
                    if (notificationSoundAllowed)
                    {
                        if (canWriteSettings())
                            requestStoragePermission(
                                    REQUEST_RINGTONE_PERMISSION, index);
                        else
                            requestWriteSettingsPermission(
                                    REQUEST_RINGTONE_PERMISSION, index);
                    }
                    break;

                case SET_AS_ALARM_SOUND:
                    if (alarmSoundAllowed)
                    {
                        if (canWriteSettings())
                            requestStoragePermission(
                                    REQUEST_NOTIFICATION_PERMISSION, index);
                        else
                            requestWriteSettingsPermission(
                                    REQUEST_NOTIFICATION_PERMISSION, index);
                    }
                    break;

                case SHARE:
                    if (shareEnabled)
                    {
                        intent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                String description = describeItem(audioItem);
                                // An empty description leaves only the listening_to frame, which
                                // is replaced by the app's name so the shared text is not blank.
                                if (description.equals(getString(R.string.listening_to, "")))
                                {
                                    description = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, shareTitleResId));
                                }
                                intent = new Intent(
                                        android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                            }
                            else
                            {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                // Stream and Play both start the row through playTrack; the service chooses
                // between streaming and playing a cached file.
                case STREAM:
                {
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case PLAY:
                {
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause and Stop act only on the row the service is currently on, so a stale menu
                // for another row does nothing.
                case PAUSE:
                    if ((audioService != null) && (playlist != null) &&
                            (playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(index)))
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case STOP:
                    if ((audioService != null) && (playlist != null) &&
                            (playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(index)))
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Rewinds the current row in the service and resets its saved priority to 0; for
                // any other row, only the saved priority is reset. The list is then redrawn so the
                // resume mark goes away.
                case REWIND:
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean handledLocally = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index))
                        {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            handledLocally = true;
                            if (cacheService != null)
                                cacheService.setPriority(playlist.getUri(index), 0);
                        }
                        if (!handledLocally && (cacheService != null))
                        {
                            cacheService.setPriority(playlist.getUri(index), 0);
                            handledLocally = true;
                        }
                        if (handledLocally)
                        {
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Queues a download with autoplay, through the bound service when present and
                // otherwise through a DOWNLOAD intent that starts it. The DOWNLOADED broadcast
                // then plays the track in AudioCacheServiceReceiver. Live streams and non-remote
                // items are skipped.
                case DOWNLOAD_AND_PLAY:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isRemote() &&
                                !audioItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService
                                        .downloadAudio(audioItem.uri, false,
                                                true);
                            }
                            else
                            {
                                intent = new Intent(
                                        "anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra(
                                        "anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Same as Download-and-play but with autoplay false, so the file is only cached.
                case DOWNLOAD:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isRemote() &&
                                !audioItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService
                                        .downloadAudio(audioItem.uri, false,
                                                false);
                            }
                            else
                            {
                                intent = new Intent(
                                        "anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra(
                                        "anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case CANCEL_DOWNLOAD:
                    if ((playlist != null) && (cacheService != null))
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Storing the item and showing the progress dialog is enough: onPrepareDialog for
                // that dialog reads pendingItem and starts the fetch.
                case TRACK_INFO:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            boolean remote = audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Deletes the cached file through the service, or through a DELETE intent when it
                // is not bound; the DELETED broadcast then shows a toast.
                case DELETE_FROM_CACHE:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteAudio(audioItem.uri);
                            }
                            else
                            {
                                intent = new Intent(
                                        "anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            result = true;
        }
        else
        {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Sets up the list, restores the dialog and refresh state, and obtains the playlist. While the
     * manager is idle, an expandable playlist is loaded from its saved file and any other playlist
     * is built straight from the track resources. While the manager is busy, its broadcast
     * delivers the playlist later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast19161_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo =
                    savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);

            // A saved pending item means a fetch was under way, so the playlist is reloaded with
            // no age limit.
            if (pendingItem != null)
            {
                showTrackInfo = true;
            }

            trackInfoTitle =
                    savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum =
                    savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist =
                    savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear =
                    savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast =
                    savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription =
                    savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY =
                    savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Puts the saved error or status text back into the title view.
            if (statusText != null)
                setStatusText(statusText);
            progressPending =
                    savedInstanceState.getBoolean(PROGRESS_PENDING);
            needRefresh = savedInstanceState.getBoolean(REFRESH_PENDING);

            playlistExpandable =
                    savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }
        needsPlaybackSync = false;
        if (!Podcast19161_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast19161_track_types,
                    R.array.Podcast19161_track_files);
            if (playlistExpandable)
            {
                // Reload at most once a day, unless track info is being restored
                long maxCacheAgeMillisec = showingTrackInfo ||
                        showTrackInfo ?
                        0 : CACHE_CLEANUP_INTERVAL_MILLISEC;
                // Keeps the refresh item in the menu, since an expandable playlist can be
                // refreshed.
                needRefresh = true;
                loadPlaylist(maxCacheAgeMillisec);
            }
            else
            {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.folder = "Podcast19161/podcast_playlist_574847_547916_19161";
                Playlist.PlaylistBuilder trackBuilder = playlistBuilder.fromResources(this,
                        R.array.Podcast19161_track_files,
                        R.array.Podcast19161_track_titles,
                        R.array.Podcast19161_track_descriptions,
                        R.array.Podcast19161_track_types);
                trackBuilder.source = Playlist.PlaylistSource.MANUAL;
                trackBuilder.shuffleMode = getPlaybackOrder();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.activityClassName = "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19161_Episode";
                // A non-expandable playlist is ready at once, so the adapter is filled here
                // instead of waiting for a broadcast.
                playlist = trackBuilder.build();
                updateAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // On a fresh start during a manager operation, expandability decides both flags;
                // after recreation the restored values stand.
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast19161_track_types,
                        R.array.Podcast19161_track_files);
            }
            // An expansion already running keeps the refresh animation going, or leaves it pending
            // until the menu exists.
            if (Podcast19161_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad banner
        LinearLayout contentLayout =
                (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentLayout);

        Display display =
                ((WindowManager)getSystemService(
                        Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
    }

    /**
     * Builds the two dialogs once; onPrepareDialog refills them on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener actionListener =
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both dismiss paths clear the flag, so onSaveInstanceState
                                // records the dialog as closed and onPrepareDialog stops refilling
                                // it.
                                showingTrackInfo = false;
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        };
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.yes, actionListener)
                        .setOnCancelListener(cancelListener)
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                // Cancelling the progress dialog cancels the running task and
                                // forgets the item; with no task pending, nothing is done.
                                if (pendingLoadTask != null)
                                {
                                    pendingLoadTask.cancel(true);
                                    pendingLoadTask = null;
                                    pendingItem = null;

                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        };
                progressDialog.setOnCancelListener(onCancelListener);
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Inflates the options menu, then keeps or removes the share and refresh items. A refresh
     * animation left pending is started once the refresh item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // Without needRefresh the refresh item is removed, and refreshMenuItem is nulled so the
        // animation is only recorded as pending.
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Cancels any track-info fetch and drops the service reference after the superclass has
     * finished destroying.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (pendingLoadTask != null)
        {
            pendingLoadTask.cancel(true);
            pendingLoadTask = null;
        }
        pendingItem = null;

        audioService = null;
    }

    /**
     * Handles the toolbar items. Items that set result to true are consumed; any other item,
     * including repeat choices made without a playlist, goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        int itemId = item.getItemId();
        if (itemId == R.id.refresh)
        {
            // The list position is saved first, so updateAdapter can scroll back to it once
            // expansion is done.
            savePlaybackState();
            refreshPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            result = true;
        }
        else if (itemId == R.id.goto_current_track)
        {
            // Opens the episode screen for the service's current track only when the service plays
            // this playlist and has a current index; otherwise a toast says there is no current
            // track.
            if ((playlist != null) && (audioService != null))
            {
                boolean isCurrentPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (isCurrentPlaylist && (index != -1))
                {
                    Intent intent = new Intent(this, Podcast19161_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", index);

                    Podcast19161_PlaylistManager.setCurrentPlaylist(
                            playlist);
                    startActivity(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
            }
            result = true;
        }
        else if (itemId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            result = true;
        }
        else if (itemId == R.id.shuffle_mode_off)
        {
            Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }
        else if (itemId == R.id.shuffle_mode_on)
        {
            Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
        }
        else if (itemId == R.id.repeat_mode_off)
        {
            // Repeat choices from the menu need a playlist and pass no toast text.
            Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
            if (playlist != null)
            {
                setRepeatMode(mode, null);
                result = true;
            }
        }
        else if (itemId == R.id.repeat_mode_single)
        {
            Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
            if (playlist != null)
            {
                setRepeatMode(mode, null);
                result = true;
            }
        }
        else if (itemId == R.id.repeat_mode_all)
        {
            Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
            if (playlist != null)
            {
                setRepeatMode(mode, null);
                result = true;
            }
        }
        else if (itemId == R.id.share)
        {
            // Shares what is playing: the service's now-playing text plus the item's uri while the
            // service is active, otherwise a description of the page's current item. An empty
            // result, or one equal to the empty listening_to text, becomes the app name.
            String shareString = "";
            if ((audioService != null) && audioService.isActive())
            {
                String title = audioService.getNowPlayingText();
                // The service's "no track" placeholder is not shared as a title.
                if ((title != null) && (title.length() > 0) &&
                        !title.equals(
                                getString(R.string.no_track)))
                {
                    shareString = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null)
                {
                    if (shareString.length() > 0)
                    {
                        shareString += " ";
                    }
                    shareString += currentItem.uri;
                }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
            {
                shareString = describeItem(playlist.getCurrentItem());
            }
            if (shareString.length() == 0 || shareString.equals(getString(R.string.listening_to, "")))
            {
                shareString = getString(R.string.listening_to,
                        AppUtils.getAppName(this, shareTitleResId));
            }
            Intent shareIntent =
                    new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareString);
            startActivity(shareIntent);
            result = true;
        }
        else if (itemId == R.id.preferences)
        {
            Intent intent =
                    new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            result = true;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the list position and current track each time the screen goes to the background.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingConfiguration = false;
    }

    /**
     * Fills the track-info dialog from the trackInfo fields, or starts the fetch when the progress
     * dialog is prepared. Each section's heading, divider and text are shown together when its
     * string is non-empty and hidden otherwise. For example, after showTrackInfoDialog only title,
     * stream data and description can appear.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView textView =
                        (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty or null title is replaced by the "track has no title" text.
                    if ((trackInfoTitle != null) &&
                            (trackInfoTitle.length() > 0))
                    {
                        textView.setText(trackInfoTitle);
                    }
                    else
                    {
                        textView.setText(
                                getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView line2 = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (line2 != null)
                    {
                        line2.setText(trackInfoArtist);
                        line2.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (line2 != null)
                        line2.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                line2 = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (line2 != null)
                    {
                        line2.setText(trackInfoAlbum);
                        line2.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (line2 != null)
                        line2.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                line2 = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (line2 != null)
                    {
                        line2.setText(trackInfoYear);
                        line2.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (line2 != null)
                        line2.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                line2 = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) &&
                        (trackInfoShoutcast.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (line2 != null)
                    {
                        line2.setText(trackInfoShoutcast);
                        line2.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (line2 != null)
                        line2.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                line2 = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) &&
                        (trackInfoDescription.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (line2 != null)
                    {
                        line2.setText(trackInfoDescription);
                        line2.setVisibility(View.VISIBLE);
                        // Scroll to the saved position
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the dialog lays out its
                            // content; an immediate scrollTo would act before the text is
                            // measured.
                            scrollView.post(new Runnable()
                            {
                                public void run()
                                {
                                    scrollView.scrollTo(0,
                                            trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (line2 != null)
                        line2.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // The info source depends on the track. A live stream uses MetadataFetchTask, an
            // asset uses AssetInfoTask on its file descriptor, and anything else uses
            // UrlInfoTask. The tags these read are ignored, and the dialog opens with
            // an empty result.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A live stream whose uri equals lastBadHtml skips the fetch and shows the
                    // dialog with an empty result.
                    boolean isNewHtml = isNewHtml(item.uri);
                    if (isNewHtml)
                    {
                        pendingItem = item;
                        MetadataFetchTask.DownloadCallback onCompletion =
                                new MetadataFetchTask.DownloadCallback()
                                {
                                    public void onResult(TrackInfo2 result)
                                    {
                                        showTrackInfoDialog(item, result);
                                    }

                                    public void onError(String html, int errorCode)
                                    {
                                        showTrackInfoDialog(item, null);
                                    }
                                };
                        // The task is kept in pendingLoadTask so cancelling the progress dialog or
                        // destroying the activity can cancel it.
                        MetadataFetchTask task =
                                new MetadataFetchTask(onCompletion);
                        pendingLoadTask = task;
                        task.execute(new String[] { item.uri });
                    }
                    else
                        showTrackInfoDialog(item, TrackInfo2.empty());
                }
                else
                {
                    pendingItem = item;
                    // Asset and URL fetches both report through this callback, which hands the
                    // info to Podcast19161_TrackInfoCallback together with the item.
                    InfoCallback onCompletion =
                            new InfoCallback()
                            {
                                public void onTrackInfo(TrackInfo info)
                                {
                                    new Podcast19161_TrackInfoCallback(Podcast19161.this, item).onTrackInfo(info);
                                }
                            };
                    if (item.isAsset())
                    {
                        AssetInfoTask task =
                                new AssetInfoTask(onCompletion);
                        pendingLoadTask = task;
                        try
                        {
                            // Assets are stored under the playlist's folder, so a non-empty folder
                            // is joined with "/": for example, folder "F" and uri "a.mp3" open
                            // "F/a.mp3".
                            String uri = item.uri;
                            String folder = playlist.folder;
                            if ((folder != null) && !"".equals(folder))
                                uri = folder + "/" + uri;
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            task.execute(new AssetFileDescriptor[] { afd });
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the pending state is cleared and the
                            // dialog shows the item's title and description with no fetched data.
                            e.printStackTrace();
                            pendingLoadTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfoDialog(item, null);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        UrlInfoTask task =
                                new UrlInfoTask(onCompletion);
                        pendingLoadTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            }
            else if (handler != null)
            {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // closed.
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }

        }
    }

    /**
     * Shows "go to current track" only when the service plays this playlist and that playlist has
     * a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem gotoCurrentTrackItem =
                menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackItem != null)
        {
            if ((playlist != null) && (audioService != null))
            {
                boolean isCurrentPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(
                        isCurrentPlaylist && (index != -1));
            }
            else
                gotoCurrentTrackItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage-permission request using the track remembered in pendingPermissionTrack,
     * mapping request codes 1, 2 and 3 to ringtone, notification and alarm. An empty or denied
     * result does nothing, and the pending values are reset whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_FILE_PERMISSION:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingPermissionTrack,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_RINGTONE_PERMISSION:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingPermissionTrack,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_NOTIFICATION_PERMISSION:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingPermissionTrack,
                            RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * When the user comes back to the screen, an expandable playlist is brought up to date.
     * EXPANDED status triggers a full re-expansion, SAVED a reload limited to one day's age, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdLoader.reset();
            PlaylistStatus status =
                    Podcast19161_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                refreshPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Only expand once a day
                long maxCacheAgeMillisec = CACHE_CLEANUP_INTERVAL_MILLISEC;
                loadPlaylist(maxCacheAgeMillisec);
            }

        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Records that the instance is being kept across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info fetch, the dialog contents, the refresh flags and the status text. The
     * dialog's scroll offset is read from its live view so onPrepareDialog can restore it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(PROGRESS_PENDING, progressPending);
        outState.putBoolean(REFRESH_PENDING, needRefresh);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds both services and registers the receivers each time the screen becomes visible,
     * guarded by flags and null checks so repeated starts add nothing twice. Every filter adds
     * CATEGORY_DEFAULT alongside its actions.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The default play mode is reread on every start, so preference changes take effect on
        // return.
        playerType =
                PodcastPreferences.getDefaultPlayMode(this);

        bindAudioService();

        if (!cacheServiceBound && !cacheBindRequested)
        {
            cacheBindRequested = true;
            Intent cacheServiceIntent =
                    new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.START", null, this,
                            AudioCacheService.class);
            bindService(cacheServiceIntent, cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DELETED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.LOADED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.CANCELLED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                registerReceiver(cacheReceiver, filter);
        }
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.STATE_CHANGED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.POSITION_CHANGED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.TRACK_CHANGED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.RINGTONE_SET");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction(
                    "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19161.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19161.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19161.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19161.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }
    }

    /**
     * Undoes onStart in reverse. An expandable playlist is saved unless the manager is busy, the
     * cleanup task is cancelled, both services are unbound and all receivers are unregistered.
     * Views are dropped so they are looked up again next time.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Podcast19161_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheCleanupTask != null)
        {
            cacheCleanupTask.cancel(true);
            cacheCleanupTask = null;
        }

        if (audioServiceBound || audioBindRequested)
        {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
        }

        // The adapter lets go of the cache store before the cache service is unbound, so rows do
        // not query a released service.
        PodcastListAdapter adapter =
                (PodcastListAdapter)recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCacheStore((AudioCacheStore)null);
        if (cacheServiceBound || cacheBindRequested)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Keeps the toolbar's main color unless the swatch reports -1.
     */
    @Override
    protected void onToolbarSwatchReady(int mainColor, int accentColor)
    {
        if (mainColor != -1)
            toolbarColor = mainColor;
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Intentionally left empty
    }

    /**
     * The base class calls this to set the layout; audio_main supplies the recycler, track title
     * and time views.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Takes playlists from the manager service. A loaded or expanded playlist replaces the page's
     * copy and is synced with the audio service; a failed load starts an expansion, and an
     * expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19161.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // Worked out before the playlist is replaced: true when the service has no
                // playlist or holds the same one as this page.
                boolean playlistWasPlaying =
                        (audioService != null) && ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist newPlaylist = Podcast19161_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    // Update playlist
                    playlist = newPlaylist;
                    // A loaded playlist always gets repeat OFF and the order from
                    // getPlaybackOrder, whatever its file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing before the adapter update lets the service keep its current track in
                    // the new list before the rows are drawn.
                    syncServicePlaylist(playlist);

                    updateAdapter();

                    // Loaded playlists are saved again right away; expanded ones skip this because
                    // the expand intent already asked for saving afterwards.
                    savePlaylist();

                    if (playlistWasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // With no saved playlist to load, the playlist is built from resources through
                // expansion instead.
                refreshPlaylist();
            }
            else if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19161.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                boolean playlistWasPlaying =
                        (audioService != null) && ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist newPlaylist = Podcast19161_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    // Update playlist
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();

                    if (playlistWasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                stopRefreshAnimation();
            }
            else if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19161.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
            }
            else if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19161.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                String statusString = intent.getStringExtra(
                        "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws IllegalArgumentException for a status name unknown to
                    // PlaylistStatus.
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Keeps the list in step with the cache service: status changes redraw rows, a finished
     * download may start playback, deletions and errors show toasts, and a loaded cache file
     * triggers reconciliation.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ALREADY_IN_CACHE"
                            .equals(action))
            {
                String fromUri = intent.getStringExtra(
                        "anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    // Only a uri found in this page's playlist is acted on; other pages' downloads
                    // are ignored.
                    int index =
                            playlist != null ?
                                    playlist.indexOfUri(fromUri) :
                                    -1;
                    if (index != -1)
                    {
                        // Start playing the downloaded item if autoplay was requested
                        boolean autoplay = intent.getBooleanExtra(
                                "anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            if (audioService != null)
                            {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setActive(true);
                            }
                            // The play intent uses the literal action and class rather than the
                            // service's getters because audioService may be null here;
                            // bindAudioService then connects the service.
                            Intent playIntent =
                                    new Intent(
                                            "anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PLAY",
                                            null,
                                            Podcast19161.this,
                                            AudioService.class);
                            playIntent.putExtra(
                                    "anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX",
                                    index);
                            playIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE",
                                    2);
                            startService(playIntent);

                            bindAudioService();
                        }
                    }
                }
            }
            else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra(
                        "anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if ((playlist != null) && (playlist.indexOfUri(fromUri) != -1))
                    {
                        Toast.makeText(Podcast19161.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra(
                        "anwar.zahid.ceramah.offline.majelis.ulama.extra.FILENAME");
                // Only this page's cache file starts a cleanup, since the service may load files
                // for other pages.
                if ((filename != null) && filename.equals(CACHE_FILENAME))
                {
                    cacheCleanupTask = new CacheCleanupTask();
                    if (cacheCleanupTask != null)
                        cacheCleanupTask.execute();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ERROR".equals(action))
            {
                String errorMessage =
                        intent.getStringExtra(
                                "anwar.zahid.ceramah.offline.majelis.ulama.extra.ERROR_MESSAGE");
                if ((errorMessage != null) && (errorMessage.length() > 0))
                {
                    Toast.makeText(Podcast19161.this, errorMessage,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reacts to playback broadcasts only while the service plays this page's playlist, so a
     * different player's position and errors never reach these views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingThisPlaylist())
            {
                if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateString =
                            intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.STATE");
                    int playerType = intent.getIntExtra(
                            "anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE",
                            0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Positions arrive here as broadcasts, in addition to the self-scheduling
                    // progressUpdater; both write the same seek bar and time label.
                    if (seekBar != null)
                    {
                        int seekPosition = intent.getIntExtra(
                                "anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        String timeString = TimeFormatter.formatTime(seekPosition);
                        if (currentTimeView == null)
                            currentTimeView =
                                    (TextView)findViewById(R.id.time_current);
                        if (currentTimeView != null)
                            currentTimeView.setText(timeString);
                    }
                }
                else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action))
                {
                }
                else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.ERROR".equals(action))
                {
                    String errorMessage =
                            intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        // Errors from the player are shown in the track title view and kept in
                        // statusText for state saving.
                        setStatusText(errorMessage);

                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reconciles cache records with the playlist in the background. It marks missing files as
     * uncached, starts queued downloads when auto-download is on, and sets stale PLAYING or
     * STREAMING records to STOPPED. It then stamps the current track's status from the audio
     * service and returns whether anything changed, which onPostExecute uses to redraw.
     */
    final class CacheCleanupTask extends AsyncTask
    {

        @Override
        protected final void onCancelled()
        {

        }

        @Override
        protected final Object doInBackground(Object[] arg0)
        {
            // The fields are copied to locals once, so the loop works against fixed references
            // even if the UI thread replaces them while it runs.
            AudioService boundAudioService = audioService;
            Playlist playlist = Podcast19161.this.playlist;
            boolean playlistChanged;
            if ((playlist != null) && (cacheService != null))
            {
                boolean verifyCachedFiles =
                        StorageUtils.isStorageAvailable();
                boolean cacheQueueEnabled =
                        StorageUtils.isAutoDownloadEnabled();
                if (boundAudioService != null)
                {
                    boolean playlistWasPlaying =
                            playlist.isSameAs(boundAudioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is the comparison
                    // item and playlistWasPlaying is false, so no row is treated as playing.
                    AudioItem currentItem = playlistWasPlaying ?
                            boundAudioService.getCurrentItem() : AudioItem.empty();
                    int numItems = playlist.size();
                    playlistChanged = false;
                    // The loop checks isCancelled on every item, so onStop's cancel ends the scan
                    // early.
                    for (int item = 0; (item < numItems) && !isCancelled();
                         item += 1)
                    {
                        AudioItem audioItem = playlist.getItem(item);
                        if (audioItem != null)
                        {
                            String fileUri = audioItem.uri;
                            boolean isPlaying = audioItem.isSameAs(currentItem);
                            if (cacheService.containsItem(fileUri))
                            {
                                CacheItem cacheItem =
                                        cacheService.getItem(fileUri);
                                // File checks run only when storage is available; otherwise a
                                // cached flag is left as it is rather than cleared because the
                                // files cannot be checked.
                                if (cacheItem.cached &&
                                        verifyCachedFiles && !cachedFileExists(fileUri))
                                {
                                    cacheService.setCached(fileUri,
                                            false);
                                    playlistChanged = true;
                                }
                                CacheItem.CacheStatus status =
                                        cacheItem.status;
                                if (cacheQueueEnabled &&
                                        (status == CacheItem.CacheStatus.QUEUED))
                                {
                                    if (audioItem.isRemote() &&
                                            !audioItem.type.isLiveStream())
                                    {
                                        cacheService.downloadAudio(
                                                audioItem.uri,
                                                false, false);
                                    }
                                }
                                else if (((status == CacheItem.CacheStatus.PLAYING) ||
                                        (status == CacheItem.CacheStatus.STREAMING)) &&
                                        (!playlistWasPlaying || !isPlaying))
                                {
                                    cacheService.setStatus(fileUri,
                                            CacheItem.CacheStatus.STOPPED);
                                    playlistChanged = true;
                                }
                            }
                            // The current item's record is set from the live player: STREAMING or
                            // PLAYING while playing, depending on isStreaming, and PAUSED while
                            // paused.
                            if (playlistWasPlaying && isPlaying)
                            {
                                if (boundAudioService.isPlaying())
                                {
                                    if (boundAudioService.isStreaming())
                                    {
                                        cacheService.setStatus(fileUri,
                                                CacheItem.CacheStatus.STREAMING);
                                        playlistChanged = true;
                                    }
                                    else
                                    {
                                        cacheService.setStatus(fileUri,
                                                CacheItem.CacheStatus.PLAYING);
                                        playlistChanged = true;
                                    }
                                }
                                else if (boundAudioService.isPaused())
                                {
                                    cacheService.setStatus(fileUri,
                                            CacheItem.CacheStatus.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service no playback status is known, so only missing cached
                    // files are corrected.
                    int numItems = playlist.size();
                    playlistChanged = false;
                    for (int item = 0; (item < numItems) && !isCancelled();
                         item += 1)
                    {
                        AudioItem audioItem = playlist.getItem(item);
                        if (audioItem != null)
                        {
                            String fileUri = audioItem.uri;
                            if (cacheService.containsItem(fileUri) &&
                                    cacheService.getItem(fileUri).cached &&
                                    verifyCachedFiles && !cachedFileExists(fileUri))
                            {
                                cacheService.setCached(fileUri,
                                        false);
                                playlistChanged = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if (playlist != null)
                {
                    AudioCacheService service = cacheService;
                }
                playlistChanged = false;
            }
            return new Boolean(playlistChanged);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean boolResult = (Boolean)result;
            // Rows are redrawn only when the task finished uncancelled and reported a change.
            if (!isCancelled() && boolResult && (recyclerView != null))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
