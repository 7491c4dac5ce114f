/*
 * Shows a list of podcast episodes and lets the user play, pause, stop, rewind, stream, download,
 * delete and share them, and view track metadata in dialogs. In onStart it binds an audio playback
 * service and an audio cache service and registers four broadcast receivers, and onStop releases
 * all of them, so service callbacks and broadcasts reach the activity only between those two
 * calls. The playlist is either built directly from resource arrays or, when those arrays mark it
 * as expandable, loaded, expanded and saved as a JSON file by a playlist manager service that
 * reports back by broadcast and passes playlists through its static current-playlist slot. After a
 * service connects or the cache index file loads, a CacheSyncTask brings cache entries in line
 * with files on disk and with what the audio service is playing. Permission flows for setting a
 * track as a ringtone, notification or alarm sound keep the pending sound type and track index in
 * fields until the system result returns.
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
 * The activity is its own click listener for the transport buttons, and PodcastListAdapter calls
 * back into it through onItemClick for row taps and onCreateItemContextMenu for long presses.
 */
public class Podcast19153 extends AndromoActivity
        implements View.OnClickListener,
        PodcastListAdapter.ItemClickListener,
        PodcastListAdapter.ContextMenuListener
{
    /**
     * Each of these three codes is used both as the permission type kept in pendingPermissionType
     * and as the request code passed to requestPermissions, so onRequestPermissionsResult can map
     * the code straight back to a RingtoneManager sound type.
     */
    private static final int WRITE_EXTERNAL_STORAGE_RINGTONE_REQUEST = 1;
    private static final int WRITE_EXTERNAL_STORAGE_NOTIFICATION_REQUEST = 2;
    private static final int WRITE_EXTERNAL_STORAGE_ALARM_REQUEST = 3;
    /**
     * Request code for the system write-settings screen started with startActivityForResult;
     * onActivityResult matches it to resume the pending set-as-sound request.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; they live in a separate
     * namespace from the permission request codes, so sharing a value with one of them does not
     * clash.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Static, so every instance of this activity shares it; it gates the download entries added to
     * a row's context menu.
     */
    private static boolean downloadEnabled = true;

    /**
     * Static checker consulted by isParentReachable with the theme name passed there.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheServiceBound becomes true only when the connection callback runs, while
     * cacheServiceBindPending is set as soon as bindService is called; onStop unbinds when either
     * is set, so a bind still in flight is released as well.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBindPending;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask loadTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog; onSaveInstanceState reads it from the live view and
     * onPrepareDialog reapplies it with a posted scroll once the layout is done.
     */
    int trackInfoScrollY;
    /**
     * These strings are the text of TRACK_INFO_DIALOG; setTrackInfo or the non-stream info
     * callback fills them, and they are carried across recreation through the saved-state bundle
     * so the dialog can be rebuilt without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog shows; it is saved as a
     * parcelable so a recreated activity reopens the progress dialog and onPrepareDialog starts
     * the fetch again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch, whatever its concrete task class, kept so cancelling the progress dialog
     * or destroying the activity can stop it.
     */
    TrackInfoTask trackInfoTask;

    // URL compared against before requesting Shoutcast metadata again
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that the manager service must expand; it
     * decides whether onCreate loads from file, whether onStop saves and whether onRestart
     * reloads.
     */
    private boolean playlistIsExpandable;
    /**
     * When set, the first service connection or adapter update plays track 0 and clears it again.
     */
    private boolean autoPlayPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The options menu refresh item; null until the menu is created or when the menu removed it,
     * in which case showRefreshProgress records the request in startProgressWhenActionReady
     * instead.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenActionReady;
    /**
     * Keeps the refresh item in the options menu; it is set for expandable playlists and survives
     * recreation through the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be on screen; the dialog's button and cancel
     * listeners clear it, and onCreate uses it to decide the playlist file age limit.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheStore cacheSource;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private int toolbarSwatchColor;
    /**
     * Last text written to the track title view, saved and restored so the title survives
     * recreation.
     */
    private String statusText;

    /**
     * Passed to AppUtils.getAppName to build the fallback share text when nothing better describes
     * the track.
     */
    int defaultSourceId = -1;

    /**
     * -1 in either of these fields means no set-as-sound request is waiting for a permission
     * result.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Starts as STREAM and is replaced in every onStart with the default play mode from
     * PodcastPreferences.
     */
    private PlayMode playbackMode = PlayMode.STREAM;
    /**
     * A single toast is reused so repeated repeat-mode taps replace the shown text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    private int currentStatusFlags = -536870913;
    private int previousStatusFlags = -536870913;

    private boolean audioServiceBound = false;
    private boolean audioServiceBindPending = false;

    private boolean ringtoneRequested = false;
    private boolean notificationRequested = false;
    private boolean alarmRequested = false;

    private boolean contextShareEnabled = true;
    private boolean optionsShareEnabled = true;

    /**
     * Flipped on every blink tick; the visibility applied on a tick is the value before the flip.
     */
    private boolean blinkVisible = false;

    private final Handler handler = new Handler();
    /**
     * Stays -1 until onCreate reads the rotation of the default display.
     */
    private int displayRotation = -1;

    /**
     * Connection to the audio service; on connect it decides whose playlist wins, then syncs the
     * cache and honours a pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service instance; the null check further down
            // covers a reference that yields nothing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;
            isDebugMode();
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service that already holds a non-empty playlist keeps it; the activity only
                // adopts that instance when it is the same playlist, so a different podcast that
                // is playing is left alone. A service with no playlist or an empty one is handed
                // this activity's playlist instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's own instance means the current index and playback
                    // state the service updates are the ones the rows show, so the adapter is
                    // switched to that instance too.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Continue with the playlist instance the service is already using
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(isCacheEnabled());
                        isCacheEnabled();
                        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(isCacheEnabled());
                }
                isCacheEnabled();
                // The sync runs after the playlist decision so it compares cache entries against
                // the playlist and current item the service really uses.
                startCacheSync();
                // Playing track 0 is done only once; the flag is cleared right after so later
                // reconnects do not restart playback.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Recomputes the options menu so onPrepareOptionsMenu can show or hide the
            // go-to-current-track item now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays set until onDestroy nulls
            // it.
            audioServiceBound = false;
        }
    };

    /**
     * Connection to the cache service; on connect it loads the cache index file, gives the store
     * to the adapter and syncs cache entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // A LOADED broadcast naming this same file is what AudioCacheServiceReceiver matches
            // to run another sync and redraw the rows.
            cacheService.requestFile("Podcast19153_cache.dat");
            isCacheEnabled();
            // When the service is already playing this activity's playlist it is marked active.
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // Rows can read download and playback status only once the adapter holds the cache
                // store.
                adapter.setCacheStore(cacheService);
            }
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The adapter loses its store so rows stop reading cache state from a service that is
            // gone.
            cacheServiceBound = false;
            cacheSource = null;
            isCacheEnabled();
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStore((AudioCacheStore) null);
            }
        }
    };

    // Toggles the visibility of the current time text
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                // Successive ticks alternate visible and invisible because the flag is read before
                // it is flipped; nothing happens until the time view has been looked up.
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

    /**
     * Reads the playback position, moves the seek bar and time text, and reposts itself every 1000
     * ms while the service reports playing; the loop ends as soon as playback is not playing and
     * needs a new post to start again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // -1 means the service has no position; the bar is still given -1, which the
                    // SeekBar clamps to its minimum, and the text shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(formatTime(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    isDebugMode();
                }
            }
        }
    };

    /**
     * Builds the share sentence for one item as title, then artist, album and formatted date in
     * parentheses, then the URI, and wraps it in the listening_to string. For title "Ep 1", artist
     * "A", no album and a date, the inner text is "Ep 1 (A, <abbreviated date>) <uri>". With no
     * title only a non-empty URI is used, and with neither the inner text is empty, which the
     * share code detects by comparing against listening_to with an empty argument.
     */
    private String describeItem(AudioItem item) {
        String message = null;
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String dateString = item.date;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasDate = (dateString != null && dateString.length() > 0);
                // The opening parenthesis is added only when at least one detail exists, and the
                // same test further down closes it, so a title alone gets no empty brackets.
                if (hasArtist || hasAlbum || hasDate) {
                    message = title + " (";
                }
                else {
                    message = title;
                }

                if (hasArtist) {
                    message += artist;
                    if (hasAlbum) {
                        message += ", " + album;
                    }

                    if (hasDate) {
                        // The date string is parsed and formatted as an abbreviated date with no
                        // time, using this activity's locale settings.
                        Date date = DateParser.parse(dateString);
                        long timeMilliseconds = date.getTime();
                        message += ", " + DateUtils.formatDateTime(this, timeMilliseconds,
                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                }
                else if (hasAlbum) {
                    message += album;
                    if (hasDate) {
                        Date date = DateParser.parse(dateString);
                        long timeMilliseconds = date.getTime();
                        message += ", " + DateUtils.formatDateTime(this, timeMilliseconds,
                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                }
                else if (hasDate) {
                    Date date = DateParser.parse(dateString);
                    long timeMilliseconds = date.getTime();
                    message += DateUtils.formatDateTime(this, timeMilliseconds,
                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                }

                if (hasArtist || hasAlbum || hasDate) {
                    message += ")";
                }

                // The title is non-empty in this branch, so a space always separates the text from
                // the URI.
                if (message.length() > 0) {
                    message += " ";
                }

                String url = item.uri;
                message += url;
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    message = item.uri;
                }
            }
        }
        if (message == null) {
            message = "";
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * Stores the request, then checks WRITE_EXTERNAL_STORAGE. Without it, the user is either shown
     * a rationale dialog whose positive button asks for the permission, or asked directly, with
     * the permission type as request code so onRequestPermissionsResult finishes the job. With it,
     * the type is mapped to a RingtoneManager type, setAsSound runs at once and the pending pair
     * is cleared.
     */
    private void setAsSoundWithPermission(int permissionId, int fileIndex) {
        this.pendingPermissionType = permissionId;
        this.pendingTrackIndex = fileIndex;

        // First see if we have any access to write to storage
        int checkPermission = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The rationale branch is taken when the system reports the user denied the permission
        // earlier without choosing not to be asked again.
        if (checkPermission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission yet and should check if we need to explain why we need
            // access to read and write data
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                    this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRationale) {
                DialogInterface.OnClickListener onClickListener =
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // User canceled our dialog so "forget" about this request
                                Podcast19153.this.pendingPermissionType = -1;
                                Podcast19153.this.pendingTrackIndex = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE: {
                                // Ask for permission to write in the external storage
                                String[] permissions = new String[] {
                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                };
                                // The request code is read from the field when the button is
                                // pressed, which is the type stored at the start of this call
                                // unless another request replaced it in the meantime.
                                ActivityCompat.requestPermissions(Podcast19153.this, permissions,
                                        Podcast19153.this.pendingPermissionType);
                                break;
                            }

                            // Any other button clears the pending request, like the negative one.
                            default:
                                Podcast19153.this.pendingPermissionType = -1;
                                Podcast19153.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Podcast19153.this.pendingPermissionType = -1;
                        Podcast19153.this.pendingTrackIndex = -1;
                    }
                };

                // If we need to explain we will do that in an alert dialog
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        onClickListener, onCancelListener);
            }
            else {
                // We don't have permission yet but we don't need to explain why we want access
                // Must put permission string in a string array for the API call
                String[] permissions = new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
                // The result arrives later in onRequestPermissionsResult, which uses the stored
                // track index.
                ActivityCompat.requestPermissions(this, permissions, permissionId);
            }
        }
        else {
            // No need to explain something we already allow
            switch (permissionId) {
                case WRITE_EXTERNAL_STORAGE_RINGTONE_REQUEST:
                    setAsSound(fileIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case WRITE_EXTERNAL_STORAGE_NOTIFICATION_REQUEST:
                    setAsSound(fileIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case WRITE_EXTERNAL_STORAGE_ALARM_REQUEST:
                    setAsSound(fileIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Cleared after immediate handling so a later write-settings result does not run the
            // same request again.
            this.pendingPermissionType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist with the given age limit;
     * the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the receiver
     * answers NOT_LOADED by expanding the playlist from resources.
     */
    private void loadPlaylistFromFile(long maxAgeMilliseconds) {
        Intent intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19153.PlaylistManager.action.LOAD",
                null, this, Podcast19153_PlaylistManager.class);
        intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME",
                "Podcast19153_playlist.json");
        intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Clears the task and pending item before posting, so state saved after this point no longer
     * asks to refetch; the work is posted through the handler created with the activity, which
     * runs it on the main thread even when a background callback calls this.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (handler != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog so a later showDialog builds it
                    // again and onPrepareDialog starts a new fetch.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    differsFromLastHtml(item.uri);
                }
            };
            handler.post(runnable);
        }
    }

    /**
     * Applies the mode to the audio service and to the activity's playlist, stores the enum name
     * under REPEAT_MODE in a private preferences file and, when text is given, shows it in the
     * reused toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        AudioService audioService = this.audioService;
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getSharedPreferences(
                "anwar.zahid.ceramah.offline.majelis.ulama.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously on the calling thread, so the value is on disk
                // before the toast appears.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (this.toast != null) {
                    this.toast.setText(toastText);
                    this.toast.show();
                }
            }
        }
    }

    /**
     * With real metadata the title becomes the item title, two line breaks and the song title, and
     * the status text lists state, listeners, peak, maximum and bitrate on separate lines; for
     * status 1, listeners 3 and 2, peak 5, maximum 100 and bitrate 128 that gives five lines
     * filled from those numbers. Otherwise only the item title is kept and the status text is
     * empty, which makes onPrepareDialog hide that section. Artist, album and year are always
     * cleared, so their sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 result) {
        // TrackInfo2.empty() is compared by reference.
        if (result != null && result != TrackInfo2.empty()) {
            String systemNewLine = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title
                        + systemNewLine + systemNewLine
                        + result.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            // Any non-zero status picks the online string; zero picks offline.
            trackInfoShoutcast = (result.status != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                    + systemNewLine
                    + getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))
                    + systemNewLine
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))
                    + systemNewLine
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))
                    + systemNewLine
                    + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant it
     * receives; a back press or outside tap goes to the cancel listener instead.
     */
    private void showPermissionDialog(String reasonText,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(reasonText)
                .setPositiveButton(android.R.string.yes, onClickListener)
                .setNegativeButton(android.R.string.no, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Returns the constant false; its call sites do not change behaviour through it.
     */
    private static boolean isDebugMode() {
        return false;
    }

    /**
     * Maps the URL to the cache service's file path and checks that the file exists; false when
     * there is no cache service or the URL is null or empty. It reads the activity's current
     * cacheService field, not the copy a CacheSyncTask captured.
     */
    private boolean isCachedFileOnDisk(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * True for any non-null URL that is not the value stored in lastBadHtml, so a null lastBadHtml
     * makes every non-null URL differ; onPrepareDialog uses it to decide whether to fetch stream
     * metadata.
     */
    private boolean differsFromLastHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Delegates millisecond formatting to TimeFormatter for the seek bar time text.
     */
    private static String formatTime(int milliseconds) {
        return TimeFormatter.formatTime(milliseconds);
    }

    /**
     * Records the pending request and asks the user, in the same yes/no dialog, to open the system
     * screen that grants this package permission to modify system settings. The result comes back
     * in onActivityResult, which re-enters setAsSoundWithPermission with the stored pair when the
     * permission is now held.
     */
    private void requestWriteSettingsPermission(int permissionId, int fileIndex) {
        this.pendingPermissionType = permissionId;
        this.pendingTrackIndex = fileIndex;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        // User canceled our dialog so "forget" about this request
                        Podcast19153.this.pendingPermissionType = -1;
                        Podcast19153.this.pendingTrackIndex = -1;
                        break;
                    }

                    case DialogInterface.BUTTON_POSITIVE: {
                        // Open the system screen where the user can allow this app to modify
                        // system settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:"
                                + "anwar.zahid.ceramah.offline.majelis.ulama"));
                        Podcast19153.this.startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;
                    }

                    default:
                        Podcast19153.this.pendingPermissionType = -1;
                        Podcast19153.this.pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Podcast19153.this.pendingPermissionType = -1;
                Podcast19153.this.pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                onClickListener, onCancelListener);
    }

    /**
     * Hands a freshly loaded or expanded playlist to the audio service while keeping the service
     * on the track it is playing. When the service's playlist differs from the activity's old one
     * and is not the same as the new one, the service is playing something else and nothing is
     * handed over. Otherwise the current index is carried over: the service playlist's index is
     * kept if it points at the service's current item, else the new playlist is searched by item
     * and then by URI. Example: service index 4 matching its current item sets index 4; a mismatch
     * with the item found at 5 sets 5; not found gives -1, which is skipped.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service's playlist equals the activity's previous one, the index search
                // is skipped and only the playback state and the hand-over below happen.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so rows for the new playlist show the
                // right play or pause state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Records the text for saved state and writes it to the title view, looking the view up only
     * when the cached reference is null; playTrack and onStop null that reference so the next call
     * finds the view again.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Returns the constant false.
     */
    private static boolean isNowPlayingTextShown() {
        return false;
    }

    /**
     * Sets the playlist's current index, then, only if the adapter has an item at that row and the
     * service is connected, hands the playlist to the service and starts a play intent for that
     * index. When the cache service holds a getPriority value of zero or more for the URI, it is
     * sent as SEEK_TO so playback resumes there. The service is bound if this activity is not
     * bound yet.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PodcastListAdapter adapter = (PodcastListAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(trackIndex);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);

            Intent audioIntent = new Intent(this.audioService.getPlayAction(), null, this,
                    this.audioService.getClass());
            audioIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", trackIndex);
            if (this.cacheService != null) {
                int seekTime = this.cacheService.getPriority(item.uri);
                if (seekTime >= 0) {
                    audioIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_TO", seekTime);
                }
            }
            startService(audioIntent);

            // Nulled so the next setTrackTitle call looks the view up again.
            this.trackTitleView = null;

            if (!this.audioServiceBound) {
                this.audioServiceBindPending = true;
                bindService(audioIntent, this.audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in turn that external storage is mounted, a playlist exists, the index names an item,
     * the item is not a live stream and, for ringtones only, that the device has a phone radio;
     * each failed check shows its own toast. When all pass, SetRingtoneService receives the item,
     * the playlist folder and the sound type. Example: a device reporting PHONE_TYPE_NONE asked
     * for TYPE_RINGTONE gets the wifi message, while the same request for TYPE_ALARM is sent to
     * the service.
     */
    private void setAsSound(int trackIndex, int soundType) {
        boolean isExternalStorageAvailable = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            isExternalStorageAvailable = true;
        }

        if (isExternalStorageAvailable) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // The user can't set a live stream as a ringtone
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        boolean isGsmPhone = true;
                        TelephonyManager phoneManager = (TelephonyManager)
                                getSystemService(Context.TELEPHONY_SERVICE);
                        // Without a TelephonyManager the device is treated as having a phone
                        // radio.
                        if (phoneManager != null) {
                            isGsmPhone = (phoneManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                                    ? false : true;
                        }

                        if (isGsmPhone || soundType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.AUDIO_FOLDER",
                                    this.playlist.folder);
                            intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.RINGTONE_TYPE",
                                    soundType);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the constant true, so each setActive(isCacheEnabled()) call marks the service
     * active.
     */
    private static boolean isCacheEnabled() {
        return true;
    }

    /**
     * OFF is applied to every playlist that is loaded or expanded, replacing the mode it arrived
     * with.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException, and the callers in this class pass only the three handled types.
     */
    private String getSoundTypeName(int type) {
        String soundName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                soundName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return soundName;
    }

    /**
     * Returns the constant false.
     */
    private static boolean isAutoPlayEnabled() {
        return false;
    }

    /**
     * Yields "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Builds a playlist shell with folder, source, shuffle and repeat modes and the episode
     * activity class, stores it in the manager's static current-playlist slot, then starts the
     * manager with the resource array ids to expand from and a request to save the result to the
     * JSON file. The refresh spinner runs until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status, where it reads the result back from the same slot.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19153.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast19153_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Podcast19153/podcast_playlist_574847_547916_19153";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19153_Episode";
        Podcast19153_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast19153_track_files);
        intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast19153_track_titles);
        intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast19153_track_descriptions);
        intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast19153_track_types);
        intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME",
                "Podcast19153_playlist.json");
        intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Creates the adapter the first time, or else points the existing one at the current playlist
     * and cache store, then scrolls to the row index saved by saveListPosition (0 when none is
     * stored) and handles a pending auto-play.
     */
    private void updateAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                PodcastListAdapter adapter = new PodcastListAdapter(this, this, this,
                        this.playlist, this.cacheService, R.layout.podcast_list_row_podcast19153);
                this.recyclerView.setAdapter(adapter);
            }
            else {
                PodcastListAdapter adapter = (PodcastListAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                    if (this.cacheService != null) {
                        adapter.setCacheStore(this.cacheService);
                    }
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.autoPlayPending && this.playlist != null && this.audioService != null) {
                boolean isSame = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Track 0 starts only when the service is stopped, or paused on a different
                // playlist, so a track that is playing is never interrupted.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSame)) {
                    // (Re)start playback and play the first track from this playlist
                    playTrack(0);
                }

                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Returns SEQUENTIAL: the local starts with that value, so the lookup from the playlist or
     * service below runs only when that starting value is null.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, the playlist's playback state name and its current index
     * in this activity's private preferences; updateAdapter reads listIndex back to restore the
     * scroll position.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // The layout manager returns -1 when no row is fully visible, such as an empty list or
            // a row taller than the screen, so 0 is stored instead.
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks the time view up once and reuses it; nothing is written while the layout has no such
     * view.
     */
    private void setCurrentTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * True only when the service is connected and plays a playlist that isSameAs reports as this
     * one; transport buttons and audio broadcasts depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null
                && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 the write-settings permission is granted at install, so only newer releases ask
     * the system.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Replaces the refresh icon with a progress layout; before the menu exists the request is
     * remembered and onCreateOptionsMenu starts it.
     */
    private void showRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            this.startProgressWhenActionReady = false;
        }
        else {
            // The menu isn't ready yet, so start the progress once it is
            this.startProgressWhenActionReady = true;
        }
    }

    /**
     * Restores the refresh icon and drops any deferred start so the menu does not show progress
     * after the work ended.
     */
    private void hideRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }
        this.startProgressWhenActionReady = false;
    }

    /**
     * Puts the current playlist in the manager's static slot, then asks the manager to save it to
     * the JSON file; the PLAYLIST_SAVED broadcast that may follow is not acted on by the receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19153.PlaylistManager.action.SAVE",
                null, this, Podcast19153_PlaylistManager.class);
        intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME",
                "Podcast19153_playlist.json");
        Podcast19153_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * An AsyncTask can be executed only once, so each sync uses a new task; it captures the
     * playlist and both services at construction, and tasks run one after another on the default
     * serial executor.
     */
    private void startCacheSync() {
        this.loadTask = new CacheSyncTask();
        if (this.loadTask != null) {
            this.loadTask.execute(new Void[0]);
        }
    }

    /**
     * Binds only when neither bound nor a bind is in flight, so repeated calls from onStart and
     * the cache receiver cause a single binding; BIND_AUTO_CREATE creates the service when it is
     * not running.
     */
    private void bindAudioService() {
        if (!this.audioServiceBound && !this.audioServiceBindPending) {
            this.audioServiceBindPending = true;
            Intent intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
            bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * Negative positions, such as RecyclerView's -1 for no position, are ignored. For a real row
     * the playlist is put in the manager's static slot for the episode screen, and that screen is
     * started with the row index after an interstitial ad; CLEAR_TOP brings an existing episode
     * screen in the task to the front instead of stacking another.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast19153_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Podcast19153_PlaylistManager.setCurrentPlaylist(this.playlist);
            AdLoader.showInterstitial(this, new ActivityStarter(this, intent));
        }
    }

    /**
     * Builds a row's context menu: each group id names an action and each item id is the row
     * index, which onContextItemSelected reads back. Remote, non-local, uncached items get
     * download, cancel, stream, pause, stop and rewind entries; other items get play, pause, stop,
     * rewind and delete. Example: a remote uncached episode with status STOPPED that is not
     * playing gets download-and-play, download, stream and share. Without a cache service only the
     * header and share entry are added.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        boolean isCurrentTrack = true;
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {
                if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isCached(item.uri)) {
                    if (downloadEnabled) {
                        String url = item.uri;
                        CacheItem.CacheStatus status;
                        boolean canDownload;
                        // Downloading is offered unless the URL is already queued, downloading,
                        // downloaded or playing.
                        if (cacheService != null && (status = cacheService.getStatus(url)) != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING) {
                            canDownload = true;
                        }
                        else {
                            canDownload = false;
                        }
                        if (canDownload) {
                            // Download-and-play is left out while the URL is streaming, leaving
                            // plain download.
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    String url = item.uri;
                    if (cacheService != null && cacheService.getStatus(url) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    String streamUrl = item.uri;
                    CacheItem.CacheStatus streamStatus;
                    boolean canStream;
                    if (cacheService != null && (streamStatus = cacheService.getStatus(streamUrl)) != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING) {
                        canStream = true;
                    }
                    else {
                        canStream = false;
                    }
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // A row is the current track only when the service plays this playlist and the
                    // row is the playlist's current index.
                    if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(position)) {
                        isCurrentTrack = false;
                    }
                    // isCurrentTrack can stay true only when audioService is non-null, so these
                    // calls are reached with a connected service.
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getPriority(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(position)) {
                        isCurrentTrack = false;
                    }
                    // This branch reads the playlist's own playback state rather than asking the
                    // service.
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is offered unless this row is current and already playing.
                    if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getPriority(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Only items the cache reports as cached can be deleted.
                    if (item != null && cacheService.isCached(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is added whenever enabled, even without a cache service, using group 4.
            if (contextShareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast19153_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the static checker whether the parent activity is reachable, passing the theme
        // name.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the write-settings screen: if the permission is now held and a request is waiting,
     * the storage permission flow runs with the stored pair; otherwise the request is dropped. The
     * base class still sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setAsSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons by sending actions to the audio service; previous and next
     * fall back to moving the playlist cursor when the service plays another playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service and starts the playlist's current index, or
            // 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // With the service on this playlist the previous action goes to the service;
                // otherwise only the local cursor moves and the rows are redrawn to show the new
                // current row.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                // Same split as previous, with the move recorded as a manual advance.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                }
                else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The cycle starts from the playlist's current mode, or OFF without a playlist.
                Playlist.RepeatMode repeatMode = playlist != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Each tap moves one step through OFF, ONE_TRACK and ALL_TRACKS and back to OFF;
                // for example a playlist on ONE_TRACK switches to ALL_TRACKS and shows the
                // all-songs toast.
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

    /**
     * The item id is the row index set by onCreateItemContextMenu and the group id picks the
     * action. Items with id -1 and unknown groups go to the base class; every known group reports
     * handled, even when its checks let nothing happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent shareIntent = null;
        int itemId = menuItem.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                // Groups 1 to 3 set the row as a sound only when the matching requested flag is
                // set; without write-settings permission they first ask for it, otherwise they go
                // straight to the storage permission flow.
                case 1:
                    if (ringtoneRequested) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(WRITE_EXTERNAL_STORAGE_RINGTONE_REQUEST, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_RINGTONE_REQUEST, itemId);
                    }
                    break;
                case 2:
                    if (notificationRequested) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(WRITE_EXTERNAL_STORAGE_NOTIFICATION_REQUEST, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_NOTIFICATION_REQUEST, itemId);
                    }
                    break;
                case 3:
                    if (alarmRequested) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(WRITE_EXTERNAL_STORAGE_ALARM_REQUEST, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_ALARM_REQUEST, itemId);
                    }
                    break;
                case 4:
                    if (contextShareEnabled) {
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null) {
                                String message = describeItem(item);
                                // When describeItem found nothing to say, the share text names the
                                // app instead.
                                String shareText = message.equals(getString(R.string.listening_to, ""))
                                        ? getString(R.string.listening_to,
                                                AppUtils.getAppName(this, defaultSourceId))
                                        : message;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Group 6 stores the item and shows the progress dialog; onPrepareDialog then
                // starts the metadata fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            item.type.isLiveStream();
                            pendingTrackInfoItem = item;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                // Group 11 downloads and then plays: directly through the bound cache service, or
                // through a DOWNLOAD intent with AUTOPLAY true when it is not bound.
                // AudioCacheServiceReceiver starts playback when a DOWNLOADED or ALREADY_IN_CACHE
                // broadcast carries AUTOPLAY true.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadAudio(item.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", item.uri);
                                intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Group 12 downloads without playing, with the same direct or intent path as group
                // 11.
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadAudio(item.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", item.uri);
                            intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                // Group 13 cancels a running download; it needs a bound cache service, as there is
                // no intent path.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                // Groups 14 (stream) and 15 (play) both go through playTrack, which resumes at a
                // saved position when the cache holds one.
                case 14: {
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the row is still the service's current track, since
                // the menu may have been built before playback moved on.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Rewind seeks the playing track to 0 and resets the cache's saved value for the
                // URI; for other rows only that value is reset. Rows are redrawn so the rewind
                // entry disappears.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean rewound;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPriority(playlist.getUri(itemId), 0);
                            }
                            rewound = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setPriority(playlist.getUri(itemId), 0);
                            rewound = true;
                        }
                        else {
                            rewound = false;
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Group 19 deletes the cached file directly or through a DELETE intent; the
                // DELETED broadcast then shows a toast if the URI is in this playlist.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteAudio(item.uri);
                                break;
                            }
                            Intent intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Sets up the list, restores dialog and menu state from the bundle, then gets the playlist:
     * from the JSON file through the manager when expandable, straight from the resource arrays
     * otherwise, or by waiting for a load or expand already running. Finally it routes volume keys
     * to music, loads the banner ad and records the display rotation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast19153_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key matches the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info is pending when a fetch was running or the info dialog was showing.
            trackInfoPending = pendingTrackInfoItem != null ? true : wasShowingTrackInfo;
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
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        autoPlayPending = false;
        // A load or expand already running in the manager is not started again; its result arrives
        // by broadcast to the receiver registered in onStart.
        if (!Podcast19153_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast19153_track_types,
                    R.array.Podcast19153_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Reload a saved playlist that is up to a day old, unless track info is being restored
                loadPlaylistFromFile(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                // A non-expandable playlist is built here from the four resource arrays, so no
                // manager round trip is needed.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Podcast19153/podcast_playlist_574847_547916_19153";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Podcast19153_track_files,
                        R.array.Podcast19153_track_titles,
                        R.array.Podcast19153_track_descriptions,
                        R.array.Podcast19153_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = resolveShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.activityClassName = "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19153_Episode";
                playlist = resourceBuilder.build();
                updateAdapter();
            }
        }
        else {
            // With saved state the flags came from the bundle; without it they are recomputed from
            // the resource arrays.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Podcast19153_track_types, R.array.Podcast19153_track_files);
            }
            // The spinner shows at once if the refresh item exists, or as soon as
            // onCreateOptionsMenu creates it.
            if (Podcast19153_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Builds the two dialogs once per showDialog lifetime; the inflated info view is kept in
     * trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can read its scroll
     * position.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running fetch and forgets the pending
                // item; with no task running nothing is cleared.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu, forces share into the action bar, keeps refresh only when
     * needRefreshAction is set and starts a deferred spinner now that the refresh item exists. The
     * base class's three-argument overload finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (optionsShareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Stops any running metadata fetch and drops the service reference so no callback uses it
     * after destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Handles the options menu. Go-to-current-track opens the episode screen for the service's
     * current row, refresh saves the scroll position and expands again, the repeat items need a
     * playlist, and share prefers the service's now-playing text over the selected playlist item.
     * The shuffle items report not handled, and anything not handled goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (isSame && currentIndex != -1) {
                        Intent intent = new Intent(this, Podcast19153_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast19153_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String message = "";
                // With an active service the message is listening_to with the now-playing text,
                // plus a space and the current item's URI; for now-playing "Ep 3" and URI u the
                // text is listening_to("Ep 3") followed by " u".
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                }
                // An empty message or one with an empty listening_to argument falls back to the
                // app name.
                String shareText = message.length() == 0 || message.equals(getString(R.string.listening_to, ""))
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, defaultSourceId))
                        : message;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the scroll position and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For the info dialog, each of five sections (title, artist, album, year, stream status,
     * description) is filled or hidden; title falls back to a placeholder while the others hide
     * heading, divider and text when empty. For the progress dialog, the fetch matching the item
     * type is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out its text; it
                        // only happens when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the layout is done
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == GETTING_TRACK_INFO_DIALOG) {
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                // Live streams fetch stream metadata unless the URL is the one stored in
                // lastBadHtml, in which case the dialog opens at once with the empty result.
                if (item.type.isLiveStream()) {
                    if (differsFromLastHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        MetadataFetchTask.DownloadCallback listener = new MetadataFetchTask.DownloadCallback() {
                            @Override
                            public void onResult(TrackInfo2 result) {
                                showTrackInfo(item, result);
                            }

                            // Codes -3 and -1 keep the page in lastBadHtml, as Podcast19153_DownloadCallback
                            // does; the dialog then shows the empty result.
                            @Override
                            public void onError(String html, int code) {
                                if (code == -3 || code == -1) {
                                    lastBadHtml = html;
                                }
                                showTrackInfo(item, TrackInfo2.empty());
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                    else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else {
                    // Files and URLs have their tags read instead; the callback fills the dialog
                    // fields, removes the progress dialog and shows the info dialog.
                    this.pendingTrackInfoItem = item;
                    InfoCallback listener = new InfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                            // The tags hold no title, so the item title is shown; no tags show none.
                            trackInfoTitle = item.title;
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG);
                        }
                    };
                    // Asset items are opened under the playlist folder when one is set, as folder
                    // + "/" + uri; if openFd throws, the info dialog is posted with only the
                    // item's own details.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String url = item.uri;
                            String audioFolder = playlist.folder;
                            String assetPath = audioFolder != null && !"".equals(audioFolder)
                                    ? audioFolder + "/" + url : url;
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        }
                        catch (IOException exception) {
                            exception.printStackTrace();
                            trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        setTrackInfo(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Non-asset items have their tags read from the URI itself.
                        UrlInfoTask task = new UrlInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            }
            else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * Go-to-current-track is visible only when the service plays this playlist and a current index
     * exists, the same test onOptionsItemSelected applies.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            if (playlist != null && audioService != null) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoItem.setVisible(isSame && currentIndex != -1);
            }
            else {
                gotoItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps the request code back to its sound type and applies it to the stored track index when
     * the first result is a grant; a denial does nothing. The pending pair is cleared whatever the
     * result, and unknown codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_RINGTONE_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case WRITE_EXTERNAL_STORAGE_NOTIFICATION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case WRITE_EXTERNAL_STORAGE_ALARM_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists the ad state is reset and the manager's saved status decides the
     * next step: EXPANDED expands again from resources, SAVED reloads the file with the 24-hour
     * limit, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast19153_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(86400000L);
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

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info text, dialog flags, menu flags and status text; the scroll offset is
     * read from the live dialog view only while it shows, so a closed dialog keeps the last stored
     * offset.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers four receivers; each step is guarded by its flag or null
     * field, and onStop clears those, so every onStart after an onStop binds and registers again
     * exactly once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        bindAudioService();
        if (!cacheServiceBound && !cacheServiceBindPending) {
            cacheServiceBindPending = true;
            bindService(new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DELETED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.LOADED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.CANCELLED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ERROR");
            // Adding the default category does not stop broadcasts without categories from
            // matching, since an intent matches when each of its categories is in the filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.STATE_CHANGED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.POSITION_CHANGED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.TRACK_CHANGED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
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
            IntentFilter filter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19153.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19153.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19153.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19153.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19153.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Releases everything onStart acquired, in order: queue a playlist save, cancel the cache
     * sync, unbind the audio service, detach the cache store from the adapter before unbinding the
     * cache service, unregister the receivers, drop cached views and stop the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // No save is queued while the manager reports it is already saving or expanding.
        if (playlistIsExpandable && !Podcast19153_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        if (audioServiceBound || audioServiceBindPending) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBindPending = false;
        }

        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStore((AudioCacheStore) null);
        }

        if (cacheServiceBound || cacheServiceBindPending) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBindPending = false;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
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

        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * -1 means no swatch colour was found, so the previous colour is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
        }
    }

    /**
     * Empty override, so leaving via the home button triggers nothing here.
     */
    @Override
    protected void onUserLeaveHint() {}

    /**
     * Supplies the layout the base activity inflates during creation.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Applies the manager's results: a loaded or expanded playlist replaces the activity's, with
     * repeat and shuffle modes reset, is synced with the service and shown; a failed load triggers
     * an expand from resources; an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19153.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // The test runs against the old playlist before it is replaced; the service is
                // updated afterwards only when it was connected and either had no playlist or was
                // playing this one.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                // The manager leaves its result in the static slot, which is read here after the
                // broadcast.
                Playlist loadedPlaylist = Podcast19153_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    updateAdapter();
                    // A freshly loaded playlist is saved back to file right away.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isAutoPlayEnabled();
                    isDebugMode();
                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19153.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing usable was loaded, so the playlist is rebuilt from resources, which also
                // shows the spinner.
                expandPlaylist();
            }
            else if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19153.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist expandedPlaylist = Podcast19153_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    updateAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops even when no playlist was found in the slot.
                hideRefreshProgress();
            }
            else if (!"anwar.zahid.ceramah.offline.majelis.ulama.Podcast19153.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19153.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only ERROR broadcasts reach here; PLAYLIST_SAVED is ignored. valueOf throws
                // IllegalArgumentException for a name that is not a PlaylistStatus constant.
                String statusName = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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
     * Reacts to cache broadcasts: status changes redraw rows, DELETED shows a toast for URIs in
     * this playlist, LOADED for this activity's cache file resyncs, ERROR shows its message, and
     * DOWNLOADED or ALREADY_IN_CACHE with AUTOPLAY plays the track. CANCELLED is ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
            String action = intent.getAction();
            if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if (!"anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && !"anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DELETED".equals(action)) {
                    String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && playlist != null
                            && playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast19153.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
                else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.LOADED".equals(action)) {
                    String filename = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILENAME");
                    // Only the cache file this activity requested triggers a sync, so loads for
                    // other cache files are ignored.
                    if (filename != null && filename.equals("Podcast19153_cache.dat")) {
                        startCacheSync();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                else if (!"anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.CANCELLED".equals(action)
                        && "anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Toast.makeText(Podcast19153.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else {
                // Finished downloads are matched to a row by URI; when the broadcast asks for
                // autoplay and the row exists, the service is given this playlist and a PLAY
                // intent starts that row. Example: a URI at index 7 with AUTOPLAY true starts
                // track 7; a URI not in the playlist does nothing.
                String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    int trackIndex;
                    if (playlist != null) {
                        trackIndex = playlist.indexOfUri(fromUri);
                    }
                    else {
                        trackIndex = -1;
                    }
                    if (trackIndex != -1
                            && intent.getBooleanExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", false)) {
                        if (audioService != null) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                            audioService.setActive(isCacheEnabled());
                        }
                        Intent playIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PLAY", null,
                                Podcast19153.this, AudioService.class);
                        playIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
                        startService(playIntent);
                        // Binding afterwards lets a service started by this intent connect so the
                        // activity can track it.
                        bindAudioService();
                    }
                }
            }
        }
    }

    /**
     * Ignores every audio broadcast unless the service plays this playlist; state changes redraw
     * rows, position changes move the seek bar and time text, and errors replace the title text
     * with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.STATE");
                    intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra defaults to 0, so the bar and text show the
                        // start.
                        int seekPosition = intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_POSITION",
                                0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(formatTime(seekPosition));
                    }
                    else {
                        isDebugMode();
                    }
                }
                else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    isNowPlayingTextShown();
                }
                else if (!"anwar.zahid.ceramah.offline.majelis.ulama.broadcast.TRACK_CHANGED".equals(action)
                        && "anwar.zahid.ceramah.offline.majelis.ulama.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache entries in line with the files on disk and the service's playback state
    final class CacheSyncTask extends AsyncTask {
        // Captured on the activity's thread when the task is created
        private final Playlist playlist = Podcast19153.this.playlist;
        /**
         * The playlist and services are captured when the task is built, so later changes to the
         * activity's fields do not affect a pass that is running.
         */
        private final AudioCacheService cacheService = Podcast19153.this.cacheService;
        private final AudioService audioService = Podcast19153.this.audioService;

        public CacheSyncTask() {}

        /**
         * Walks every playlist item until the task is cancelled and records whether any cache
         * entry changed. Entries marked cached whose file is gone are unmarked when storage is
         * readable; queued downloads restart when auto-download is enabled; PLAYING or STREAMING
         * entries for items the service is not on become STOPPED; the service's current item gets
         * STREAMING, PLAYING or PAUSED. Without an audio service only the missing-file check runs.
         * Example: item 2 marked PLAYING while the service plays item 5 turns STOPPED and item 5
         * turns PLAYING.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed;
            if (playlist != null && cacheService != null) {
                boolean storageReadable = StorageUtils.isStorageAvailable();
                boolean storageWritable = StorageUtils.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist each item is compared against
                    // AudioItem.empty() to decide whether it is the current item.
                    AudioItem currentItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (cacheService.containsItem(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                // A cache entry marked downloaded is reset when external storage
                                // can be read and its file is gone from disk. The row then stops
                                // offering the missing file as local.
                                if (cacheItem.cached && storageReadable && !isCachedFileOnDisk(url)) {
                                    cacheService.setCached(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // A queued entry restarts its download only for remote items that
                                // are not live streams.
                                if (storageWritable && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.downloadAudio(item.uri, false, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!isSamePlaylist || !isCurrentItem)) {
                                    cacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status is written and counted as a change on
                            // every pass while the service plays or pauses, so such a pass always
                            // ends with a redraw.
                            if (isSamePlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        cacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without an audio service there is no playback state to apply, so only cached
                    // entries whose file is gone from disk are reset.
                    int count = playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (cacheService.containsItem(url) && cacheService.getItem(url).cached
                                    && storageReadable && !isCachedFileOnDisk(url)) {
                                cacheService.setCached(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                if (playlist != null) {
                    AudioCacheService service = cacheService;
                }
                changed = false;
            }
            // The flag is boxed because the task is declared with raw types, and onPostExecute
            // casts it back.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {}

        /**
         * Runs on the main thread; the rows are redrawn only when the pass changed something and
         * the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
