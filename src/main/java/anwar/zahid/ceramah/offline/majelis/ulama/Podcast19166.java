/*
 * Shows one podcast's episode list, drives playback through a bound audio service and tracks
 * downloads through a bound cache service. onCreate either builds the playlist straight from
 * resource arrays or asks the playlist manager service to load or expand it. Those results come
 * back as broadcasts that replace the playlist field, hand it to the audio service and rebind the
 * list adapter. onStart binds both services and registers four broadcast receivers, and onStop
 * undoes all of it, so service and receiver calls only work between those two callbacks. A
 * background CacheSyncTask checks each track's cache record against the files on disk and against
 * what the audio service is playing.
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

public class Podcast19166 extends AndromoActivity
        implements View.OnClickListener, PodcastListAdapter.ItemClickListener,
            PodcastListAdapter.ContextMenuListener {

    /**
     * Static, so every instance shares it; when false, onCreateItemContextMenu adds no download
     * entries (groups 11 and 12).
     */
    private static boolean downloadMenuEnabled = true;

    /**
     * Shared checker that isParentReachable consults.
     */
    private static AndromoActivity.ParentChecker sHelper = new AndromoActivity.ParentChecker();

    /**
     * Set in audioServiceConnection.onServiceConnected and cleared in onDestroy. Binding finishes
     * asynchronously after onStart, so nearly every playback path checks it for null first.
     */
    private AudioService audioService;
    /**
     * Created and registered in onStart, unregistered and nulled in onStop; the null check in
     * onStart keeps at most one registration at a time, and the other three receivers follow the
     * same pattern.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound is true once the cache connection reports in, and cacheBinding marks a bind
     * request that has been sent. onStart checks both before binding, and onStop unbinds when
     * either is set, then clears both.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Bound cache service, also given to the list adapter as its cache store; null until the
     * connection completes.
     */
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Most recently started reconciliation task. A new one starts on each service connection and
     * on this screen's LOADED cache broadcast, and onStop cancels the current one.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated content of the track info dialog (id 2). onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog; it is saved across recreation and reset to 0
     * whenever new track info arrives.
     */
    int trackInfoScrollY;
    /**
     * These six strings are the track info dialog's text. setTrackInfo fills them,
     * onSaveInstanceState saves them and onCreate restores them so the dialog can be shown again
     * after recreation; a null or empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info the progress dialog (id 3) is fetching. Non-null means a fetch is pending,
     * and onCreate then passes an age limit of 0 to loadPlaylist.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch, cancelled in onDestroy and when the progress dialog is cancelled.
     */
    TrackInfoTask metadataTask;
    /**
     * Text kept from a failed station info fetch with error code -1 or -3; isNewShoutcastUrl
     * compares against it before a new fetch starts.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track arrays describe a playlist that the manager service must expand. It
     * chooses between the load/expand path and the direct resource path, and it decides whether
     * onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When set, the audio connection or refreshList plays track 0 once both the playlist and the
     * service are ready; onCreate clears it.
     */
    private boolean pendingAutoPlay;
    /**
     * Set when the activity hands over a non-configuration instance and cleared in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item captured in onCreateOptionsMenu; null when the action was removed or the
     * menu is not built yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * A spinner requested before the menu existed; onCreateOptionsMenu starts it once the item is
     * available. Saved under the key StartProgressWhenActionReady so the request survives
     * recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh action; onCreate sets it only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is on screen; its OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. It is replaced whole when the manager broadcasts a loaded or
     * expanded playlist, or by the audio service's own instance when that one isSameAs this.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheStore cacheSource;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Title view found lazily by setStatusText. playTrack and onStop null it so the next lookup
     * finds the current view.
     */
    private TextView trackTitleView;
    /**
     * Toolbar background from the swatch callback; a value of -1 leaves the previous colour.
     */
    private int toolbarColor;
    /**
     * Last text passed to setStatusText, saved and restored so it is shown again after recreation.
     */
    private String statusText;

    /**
     * Source id passed to AppUtils.getAppName when share text falls back to the app name.
     */
    int defaultSourceId = -1;

    // Pending request for more permissions:
    private int pendingRequestType = -1;
    /**
     * State of the permission flow: the request type (one of the constants below) and the playlist
     * index to act on once permission arrives. Both are -1 when nothing is pending, and every
     * refusal, cancel or completion resets them.
     */
    private int pendingRequestIndex = -1;

    /**
     * Each of these three values serves as both the request type and the request code passed to
     * requestPermissions, so onRequestPermissionsResult can switch on the code to know which sound
     * to set.
     */
    private static final int STORAGE_PERMISSION_REQUEST_TYPE_RINGTONE     = 1;
    private static final int STORAGE_PERMISSION_REQUEST_TYPE_NOTIFICATION = 2;
    private static final int STORAGE_PERMISSION_REQUEST_TYPE_ALARM        = 3;
    /**
     * Request code for the system write-settings screen. It differs from 1–3, so onActivityResult
     * can tell it apart from the permission codes.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE                  = 50;

    /**
     * Default play mode, read again from podcast preferences in every onStart.
     */
    private PlayMode playbackSource = PlayMode.STREAM;

    // Toast for status messages:
    private Toast statusToast = null;

    private int lastProgressValue = -536870913;
    private int lastPositionValue = -536870913;

    // Flags indicating whether we have bound the audio service:
    private boolean audioBound = false;
    /**
     * audioBinding is set when a bind request is sent and stays set until onStop, which unbinds
     * when either flag is set.
     */
    private boolean audioBinding = false;

    // Flags indicating whether the menu items are enabled:
    private boolean ringtoneMenuEnabled = false;
    /**
     * onContextItemSelected reads these flags: the ringtone, notification and alarm groups do
     * nothing unless their flag is set, and share entries are added and handled only when
     * shareMenuEnabled is set.
     */
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action.
     */
    private boolean shareMenuVisible = true;

    /**
     * Toggle state for the blink timer. It starts false, so the first tick hides the time view.
     */
    private boolean blinkState = false;

    /**
     * Created along with the activity, so runnables posted to it run on the main thread; task
     * callbacks use it to do their dialog work there.
     */
    private final Handler handler = new Handler();

    // Default to an invalid rotation, so that the first time we run, we will always store the current rotation.
    private int displayRotation = -1;

    // Define service connection for audio:
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Runs on the main thread when the bind completes. If the service's playlist isSameAs
        // ours, adopting it lets the list show the service's current index and state; if the
        // service has no tracks, ours is handed over. Either way a cache sync starts and the
        // options menu is rebuilt, so the go-to-current item reflects the new service.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance
            audioService = (AudioService) ( (ServiceBinder) service ).serviceReference.get();
            audioBound = true;

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();

                // A null or empty service playlist counts as nothing playing. A non-empty playlist
                // that is not the same as ours is left alone, so playback started from another
                // screen continues.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {

                    if (playlist.isSameAs(currentPlaylist)) {

                        // Currently playing audio uses the same playlist.
                        playlist = currentPlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        // Notify adapter of new playlist.
                        PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }

                } else {

                    // Audio service is not playing anything.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Always initialize cache sync task.
                cacheSyncTask = new CacheSyncTask();

                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // If auto-play is pending, start playback now.
                if (pendingAutoPlay) {
                    // Plays the first track now that the service exists; clearing the flag stops a
                    // later reconnect from restarting playback.
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared here; audioService keeps its current value.
            audioBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        // Asks the cache service for this screen's cache file; when the LOADED broadcast names the
        // same file, AudioCacheServiceReceiver starts another sync. The method also marks the
        // audio service active when it already plays this list, and gives the adapter the cache
        // store so rows can show download state.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance
            cacheService = (AudioCacheService) ( (ServiceBinder) service ).serviceReference.get();
            cacheBound = true;

            cacheService.requestFile("Podcast19166_cache.dat");

            if (audioService != null && playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();

                if (playlist.isSameAs(currentPlaylist)) {
                    audioService.setActive(true);
                }
            }

            PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setCacheStore(cacheService);
            }

            // Always initialize cache sync task.
            cacheSyncTask = new CacheSyncTask();

            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The adapter loses its cache store, so rows stop showing cache state until the next
            // connection.
            cacheBound = false;
            cacheSource = null;

            PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setCacheStore(null);
            }
        }
    };

    // Animates the play-time text view by toggling its visibility.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the time view between visible and invisible; nothing happens until the
        // view has been looked up.
        @Override
        public void run() {
            if (timeCurrentView != null) {

                if (blinkState) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    // Updates the seek bar and play time every second while audio is playing.
    private Runnable positionUpdater = new Runnable() {
        // Reads the service position, writes it to the seek bar and the time label, and reposts
        // itself after 1000 ms only while the service reports playing. The loop therefore ends on
        // pause or stop and must be posted again to restart. A position of -1 shows 0:00.
        @Override
        public void run() {
            if (audioService != null) {

                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Order matters here. The recycler view and its layout manager must exist before refreshList
     * runs, and saved fields must be restored before the playlist decision, because
     * showingTrackInfo and pendingItem change the age limit passed to loadPlaylist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast19166_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;

        // The keys read here must match the ones written in onSaveInstanceState, including the
        // LastBad7Html spelling.
        if (savedInstanceState != null) {
            // Restore the track info being retrieved, if app was recreated.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore status text:
            String status = savedInstanceState.getString("StatusText");

            statusText = status;

            // Restored status text is pushed into the title view right away.
            if (status != null) {
                setStatusText(status);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Initialize playlist:

        pendingAutoPlay = false;

        // While the manager is already loading or expanding, no new request is sent; the pending
        // broadcast will deliver the playlist.
        if (!Podcast19166_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast19166_track_types,
                    R.array.Podcast19166_track_files);

            if (playlistExpandable) {
                // Update playlist if too old.

                needRefreshAction = true;
                long maxAge;

                if (!showingTrackInfo && !gettingTrackInfo) {
                    // 24 * 60 * 60 * 1000 = 86,400,000 ms, so a saved playlist up to one day old
                    // is accepted. While track info is shown or being fetched, 0 is passed as the
                    // age limit instead.
                    maxAge = 24 * 60 * 60 * 1000;
                } else {
                    // Always get the latest playlist:
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            } else {

                // A non-expandable playlist is built directly from the four track arrays with no
                // manager round trip, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Podcast19166/podcast_playlist_574847_547916_19166";

                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Podcast19166_track_files,
                        R.array.Podcast19166_track_titles, R.array.Podcast19166_track_descriptions,
                        R.array.Podcast19166_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.activityClassName = "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19166_Episode";

                playlist = resourceBuilder.build();

                refreshList();
            }
        } else {
            // After recreation the restored flags stand. On a fresh start they are computed here,
            // so the menu keeps the refresh action for expandable lists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast19166_track_types,
                        R.array.Podcast19166_track_files);
                needRefreshAction = playlistExpandable;
            }

            // While an expand is running the spinner starts; if the menu does not exist yet,
            // startRefreshAnimation only records that it should spin.
            if (Podcast19166_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Raise or lower volume of phone's speaker. Handles music volume, not ringer volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdLoader.loadAd(this, linearLayout);

        final WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Writes everything that onCreate restores. The scroll position is read from the live dialog
     * view only while the dialog is showing; otherwise the key is absent and onCreate falls back
     * to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Preserve the track info currently being retrieved:
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Preserve scroll position of track info, if showing.

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that a configuration change is in progress; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Asks any running info fetch to stop, then drops the pending item and the service reference
     * before the activity goes away.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Stop metadata fetch:
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;

        audioService = null;
    }

    /**
     * Pairs with onStop. Each bind or registration is guarded by its flag or null check, so
     * calling onStart again without onStop does not bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackSource = PodcastPreferences.getDefaultPlayMode(this);

        // Start audio service and bind to it
        startAndBindAudioService();

        // Start cache service and bind to it.
        if (!cacheBound && !cacheBinding) {

            cacheBinding = true;

            // The START action with BIND_AUTO_CREATE creates the cache service if needed; the
            // connection callback sets cacheBound.
            Intent intent = new Intent( "anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.START", null, this, AudioCacheService.class );

            bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Covers the cache service's download, status, delete, load, cancel and error broadcasts;
        // AudioCacheServiceReceiver switches on the action.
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

        // Audio service broadcasts; AudioServiceReceiver ignores them while a different playlist
        // is active.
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

        // Playlist manager results, which answer the loadPlaylist, expandPlaylist and savePlaylist
        // requests.
        if (playlistReceiver == null) {

            IntentFilter filter = new IntentFilter(
                    "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19166.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19166.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19166.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19166.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19166.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * tears down in turn: the sync task, the audio binding, the adapter's cache store, the cache
     * binding, the receivers and the cached views. The cache store is cleared before unbinding so
     * rows stop reading from the cache service first.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast19166_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // In case sync task is still running, cancel it.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // If audio service is bound, unbind from it.
        if (audioBound || audioBinding) {

            // unbindService is called only when a bind was requested, because unbinding a
            // connection that was never bound throws IllegalArgumentException.
            unbindService(audioServiceConnection);
            audioBound = false;
            audioBinding = false;
        }

        PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();

        if (adapter != null) {
            adapter.setCacheStore(null);
        }

        // If cache service is bound, unbind from it.
        if (cacheBound || cacheBinding) {

            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBinding = false;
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

        // Remove unneeded resources:
        trackTitleView = null;
        seekBar = null;

        // The spinner is removed and refreshSpinning becomes false, so a restart does not bring it
        // back unless an expand asks again.
        stopRefreshAnimation();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {

        return sHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * A background of -1 is ignored, so the previous toolbar colour stays.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {

        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Return from the system write-settings screen. If writing is now allowed and a request is
     * pending, the storage-permission step runs with the saved type and index; otherwise the
     * pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestIndex != -1)
                    ensureStoragePermission(pendingRequestType, pendingRequestIndex);
            } else {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1–3 are the storage request types. On a grant the sound is set for
     * pendingRequestIndex; a denial or an empty result array does nothing. The pending state is
     * cleared after every code, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case STORAGE_PERMISSION_REQUEST_TYPE_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneOrSound(pendingRequestIndex, android.media.RingtoneManager.TYPE_RINGTONE);

                }
                break;
            }

            case STORAGE_PERMISSION_REQUEST_TYPE_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneOrSound(pendingRequestIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);

                }
                break;
            }

            case STORAGE_PERMISSION_REQUEST_TYPE_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneOrSound(pendingRequestIndex, android.media.RingtoneManager.TYPE_ALARM);

                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    /**
     * Second step of the permission flow, after write-settings access. It records the type and
     * index first, because the dialog listener and onRequestPermissionsResult read them from the
     * fields. With permission already held the sound is set at once; otherwise the system request
     * is made, preceded by a rationale dialog when the platform asks for one. Example: type 2 for
     * index 5 with permission held calls setRingtoneOrSound(5, TYPE_NOTIFICATION).
     */
    private void ensureStoragePermission(int requestType, int audioId) {

        pendingRequestType = requestType;
        pendingRequestIndex = audioId;

        // Check for permission to write:
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored type, so the result comes back to
                                // the matching case.
                                ActivityCompat.requestPermissions(Podcast19166.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                };

                // Dismissing the dialog without pressing a button also drops the pending request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {

                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                };

                showConfirmDialog(message, listener, cancelListener);

            } else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }

        } else {
            // Permission already granted.
            switch (requestType) {
                case STORAGE_PERMISSION_REQUEST_TYPE_RINGTONE:
                    setRingtoneOrSound(audioId, android.media.RingtoneManager.TYPE_RINGTONE);
                    break;

                case STORAGE_PERMISSION_REQUEST_TYPE_NOTIFICATION:
                    setRingtoneOrSound(audioId, android.media.RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case STORAGE_PERMISSION_REQUEST_TYPE_ALARM:
                    setRingtoneOrSound(audioId, android.media.RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Reset after handling; a type outside 1–3 matches no case and only resets.
            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, okListener).setNegativeButton(android.R.string.no, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Before API 23 there is no separate write-settings grant, so the check passes.
     */
    private boolean canWriteSettings() {

        if (Build.VERSION.SDK_INT >= 23)

            return Settings.System.canWrite(this);

        else
            return true;
    }

    /**
     * First step of the permission flow when writing system settings is not yet allowed. The
     * positive button opens the system settings screen for this package with request code 50, and
     * onActivityResult resumes the flow from there.
     */
    private void requestWriteSettingsPermission(int requestType, int audioId) {

        pendingRequestType = requestType;
        pendingRequestIndex = audioId;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:anwar.zahid.ceramah.offline.majelis.ulama"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                        break;

                    default:
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {

                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Show the given text in the track title view.
     */
    private void setStatusText(String text) {

        // Stored before the view update, so onSaveInstanceState keeps the text even when no view
        // is found.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {

        // Looks the time view up once and reuses it afterwards.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    // Return a string describing the track.
    // Used for sharing with other programs.
    private String getNowPlayingText(AudioItem item) {

        // Builds "title (artist, album, date) uri", leaving out empty parts, then wraps the result
        // in the listening_to resource. Example: title T, artist A, album B, no date and uri u
        // give "T (A, B) u". With no title only the uri is used. With no item, or with neither a
        // title nor a uri, an empty string is wrapped, and callers detect that by comparing
        // against listening_to with "".
        String nowPlaying = "";

        if (item != null) {

            String title = item.title;

            if (title != null && title.length() > 0) {

                nowPlaying = title;
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveDate = (date != null && date.length() > 0);

                if (haveArtist || haveAlbum || haveDate) {
                    // Add artist, album and/or date.

                    nowPlaying += " (";

                    if (haveArtist) {
                        nowPlaying += artist;

                        if (haveAlbum) {
                            nowPlaying += ", " + album;
                        }

                        if (haveDate) {
                            // Dates are parsed by DateParser and shown in abbreviated form, date
                            // only.
                            long time = DateParser.parse(date).getTime();
                            nowPlaying += ", " + DateUtils.formatDateTime(this, time, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }

                    } else if (haveAlbum) {
                        nowPlaying += album;

                        if (haveDate) {
                            long time = DateParser.parse(date).getTime();
                            nowPlaying += ", " + DateUtils.formatDateTime(this, time, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (haveDate) {
                        long time = DateParser.parse(date).getTime();
                        nowPlaying += DateUtils.formatDateTime(this, time, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }

                    nowPlaying += ")";
                }

                if (nowPlaying.length() > 0) {
                    nowPlaying += " ";
                }

                nowPlaying += item.uri; // play link

            } else {
                String playLink = item.uri;

                if (playLink != null && playLink.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        nowPlaying = getString(R.string.listening_to, nowPlaying );

        return nowPlaying;
    }

    /**
     * Play or restart the given track.
     */
    private void playTrack(int index) {

        // Moves the playlist to the index first, so the service that receives this playlist starts
        // from it. The item is read from the adapter rather than the playlist, and nothing is sent
        // unless both the item and the service exist.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null) {

            // Tell service to play the current track:
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            // The play intent is started and then reused for binding when the service is not bound
            // yet; the audioBound check avoids binding a second time.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass() );
            intent.putExtra( "anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", index );

            // Resume playback at the saved offset:
            if (cacheService != null) {
                // getPriority returns the saved resume position for the uri. A negative value
                // means none, so no SEEK_TO is sent; the rewind menu entry stores 0 here.
                int downloadOffset = cacheService.getPriority(item.uri);

                if (downloadOffset >= 0) {
                    intent.putExtra( "anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_TO", downloadOffset);
                }
            }

            startService(intent);

            // Track is starting.
            // Forget current status text view:
            trackTitleView = null;

            if (!audioBound) {
                audioBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * True only when the service is bound and its playlist isSameAs the one shown. The receivers
     * and the prev/next buttons use it to decide whether to address the service.
     */
    private boolean isPlaylistActive() {

        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) );
    }

    /**
     * Save Ringtone or notification sound.
     * Need to get permission to do this before calling.
     */
    private void setRingtoneOrSound(int index, int type) {

        // Make sure external storage is available:
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            // Checks run in order: external storage mounted, playlist present, index valid, item
            // found, not a live stream, and for ringtones a telephony device. Each failure shows a
            // toast naming the reason. Only when all pass does SetRingtoneService receive the
            // item, the playlist folder and the sound type; its reply comes back to
            // SetRingtoneReceiver.
            if (playlist != null) {

                AudioItem item = null;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {

                    if (item.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(type);

                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();

                    } else {
                        // Ringtones can only be set on a phone:
                        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

                        // Devices reporting PHONE_TYPE_NONE can still set notification and alarm
                        // sounds; only the ringtone type is refused.
                        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE
                                && type == android.media.RingtoneManager.TYPE_RINGTONE) {

                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();

                        } else {

                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {

            String typeName = getRingtoneTypeName(type);

            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {

        String typeName;

        switch (type) {
            case android.media.RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case android.media.RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case android.media.RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * Returns "podcast_event", the lower-cased type name plus a suffix.
     */
    private static String buildEventName() {
        String activityType = "Podcast";
        return activityType.toLowerCase() + "_event";
    }

    /**
     * Repeat mode applied to playlists the manager delivers; it is OFF.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Called from CacheSyncTask's background thread. True only when the cache service is bound,
     * the uri is non-empty and the file at the service's path for that uri exists.
     */
    private boolean isFileCached(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * False for null and for a value equal to lastBadHtml. In that case onPrepareDialog skips the
     * network fetch and shows empty info.
     */
    private boolean isNewShoutcastUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    // Show the track info dialog once the metadata has been retrieved.
    void onTrackInfoReceived(final AudioItem item, final TrackInfo2 info) {

        // Clears the fetch state first, then does the dialog work on the main thread through the
        // handler. The progress dialog is removed so the next request builds it fresh, the info
        // fields are filled, the scroll resets to the top, and the info dialog is shown.
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewShoutcastUrl(item.uri);
                }
            });
        }
    }

    /**
     * Fills only the title, station text and description. Artist, album and year are emptied, so
     * onPrepareDialog hides those sections. Example: item title E and song title S give E, a blank
     * line, then S. The station text puts online or offline (status 0 means offline), listener
     * counts, peak, maximum and bitrate on separate lines.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {

        // TrackInfo2.empty() is compared by reference. Only real station data fills the
        // listener and bitrate section.
        if (info != null && info != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            trackInfoShoutcast = new StringBuilder()
                    .append(info.status != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Keep the audio service's current track when it plays the same list as the new playlist.
    private void syncAudioServicePlaylist(Playlist newPlaylist) {

        // Nothing happens without a bound service or a new playlist. When the service holds a
        // playlist that isSameAs the new one, the new playlist takes the service's current index
        // and playback state, so the list marks the right row. A service playlist for a different
        // list returns early and is kept; in every other case the new playlist is handed to the
        // service.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();

            if (audioPlaylist != null) {
                Playlist.checkState();

                if (!audioPlaylist.isEqualTo((Object) playlist)) {

                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The playlist is the same list, so continue playing where we left off:
                    int index = audioPlaylist.getCurrentIndex();

                    // The service playlist's own index is trusted only when the item at that index
                    // matches the service's current item. Otherwise the current item is looked up
                    // in the new playlist, first by item and then by uri. If both lookups give -1,
                    // the new index stays as it was, because isValidIndex rejects -1.
                    if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            index = newPlaylist.indexOf(item);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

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
     * Negative indexes are ignored. The playlist is published through the manager's static holder
     * before the episode screen starts, and the launch goes through the interstitial helper, which
     * runs the ActivityStarter. FLAG_ACTIVITY_CLEAR_TOP brings an existing episode screen forward
     * instead of stacking another one.
     */
    @Override
    public void onItemClick(int index) {

        if (index >= 0) {
            Intent intent = new Intent(this, Podcast19166_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);

            Podcast19166_PlaylistManager.setCurrentPlaylist(playlist);

            AdLoader.showInterstitial(this, new ActivityStarter(this, intent));
        }
    }

    /**
     * Each entry's group id names its action and its item id is the playlist index, which
     * onContextItemSelected reads back. Only the header and the share entry are added without a
     * bound cache service. Remote items that are neither local files nor cached get the remote set
     * of entries; local or cached items get play controls driven by the playlist's stored playback
     * state.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {

        boolean isCurrentTrack = true;

        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {

                if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isCached(item.uri)) {

                    if (downloadMenuEnabled) {
                        String uri = item.uri;
                        CacheItem.CacheStatus status;
                        boolean canDownload;

                        // Download entries appear only when the uri is not queued, downloading,
                        // downloaded or playing. Example: a STREAMING uri passes this test, but
                        // the next check hides Download and Play, leaving only Download; the
                        // stream entry below is hidden too.
                        if (cacheService != null && (status = cacheService.getStatus(uri)) != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING) {
                            canDownload = true;
                        } else {
                            canDownload = false;
                        }

                        if (canDownload) {
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel is offered only while a download is in progress.
                    if (cacheService != null && cacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }

                    String streamUri = item.uri;
                    CacheItem.CacheStatus streamStatus;
                    boolean canStream;

                    if (cacheService != null && (streamStatus = cacheService.getStatus(streamUri)) != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING) {
                        canStream = true;
                    } else {
                        canStream = false;
                    }

                    if (canStream) {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }

                    // A row counts as the current track only when the service plays this same list
                    // and the row is its current index. The remote branch then asks the service
                    // whether it is playing or paused.
                    if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist())) || !playlist.isCurrentIndex(index)) {
                        isCurrentTrack = false;
                    }

                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getPriority(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }

                } else {

                    if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist())) || !playlist.isCurrentIndex(index)) {
                        isCurrentTrack = false;
                    }

                    // The local branch reads the state copied into the playlist instead of asking
                    // the service.
                    AudioService.PlaybackState state = playlist.playbackState;

                    if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrack) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }

                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getPriority(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only for items the cache holds.
                    if (item != null && cacheService.isCached(item.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids match the entries added above, and itemId is the playlist index. An item id of -1
     * or an unknown group goes to super. Each handled group returns true even when its guards skip
     * the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        Intent intent = null;
        int itemId = item.getItemId();

        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                // Groups 1–3 start the two-step permission flow: write-settings access first when
                // it is missing, then storage permission, then the sound is set.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(STORAGE_PERMISSION_REQUEST_TYPE_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(STORAGE_PERMISSION_REQUEST_TYPE_RINGTONE, itemId);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(STORAGE_PERMISSION_REQUEST_TYPE_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsPermission(STORAGE_PERMISSION_REQUEST_TYPE_NOTIFICATION, itemId);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(STORAGE_PERMISSION_REQUEST_TYPE_ALARM, itemId);
                    } else {
                        requestWriteSettingsPermission(STORAGE_PERMISSION_REQUEST_TYPE_ALARM, itemId);
                    }
                }
                break;

            case 4:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            String someTextToShare = getNowPlayingText(audioItem);

                            // An item with neither a title nor a uri yields bare listening_to
                            // text, so the app name is shared instead.
                            if (someTextToShare.equals(getString(R.string.listening_to, ""))) {
                                someTextToShare = getString(R.string.listening_to, AppUtils.getAppName(this, defaultSourceId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, someTextToShare);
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
                break;

            // Stores the item and shows the progress dialog; onPrepareDialog then starts the info
            // fetch for pendingItem.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Download and play. With the cache service bound the call is direct; otherwise a
            // DOWNLOAD intent carrying AUTOPLAY starts the service. The finished download returns
            // as a DOWNLOADED broadcast, and with autoplay set AudioCacheServiceReceiver starts
            // playback. Live streams and items that are not remote are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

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

                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Same as group 11, but autoplay is false in both the call and the intent, so the file
            // is only stored.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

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

            // Cancel needs the bound service; unlike download and delete, it has no intent
            // fallback.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both stream and play start the track through playTrack.
            case 14:
                playTrack(itemId);
                buildEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrack(itemId);
                buildEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only on the current track of this list; for any other row the
            // selection is consumed with no effect.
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

            // Rewind. For the current track the service seeks to 0 and the saved position is set
            // to 0. For other rows only the saved position is zeroed, which needs the cache
            // service. The list is redrawn when either happened.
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
                    } else if (cacheService != null) {
                        cacheService.setPriority(playlist.getUri(itemId), 0);
                        rewound = true;
                    } else {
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

            // Delete uses the bound service or a DELETE intent; the DELETED broadcast then shows a
            // toast.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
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

        return true;
    }

    /**
     * Id 2 is the track info dialog and id 3 the progress dialog shown while info is fetched. The
     * activity creates each dialog once and keeps it until removeDialog, so the content goes in
     * onPrepareDialog, which runs on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {
            case 2:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // inflated views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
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

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so a later request rebuilds
                // and prepares it again; with no running task, nothing is removed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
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
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For id 2, fills the info view from the stored strings. For id 3, starts the fetch for
     * pendingItem: station info for live streams and file metadata for other items. Results arrive
     * in onTrackInfoReceived or in the track info callback class. Dialog removal is posted to the
     * handler instead of done inline, because this method runs while the dialog is being shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == 2) {

            // Each section's heading, divider and text are shown only when its string is
            // non-empty; otherwise they are set to GONE, so absent fields take no space.
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleView != null) {
                    // A missing title shows the no-title text instead of an empty line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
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
                } else {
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
                } else {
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
                } else {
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
                } else {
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

                        // Restore the previous scroll position:
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        // Scrolling is posted so that it runs after the new text has been laid
                        // out.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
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

        } else if (id == 3) {

            final AudioItem item = pendingItem;

            if (item != null) {

                if (item.type.isLiveStream()) {

                    // A live stream whose uri equals lastBadHtml skips the network and shows empty
                    // info at once.
                    if (isNewShoutcastUrl(item.uri)) {
                        pendingItem = item;

                        MetadataFetchTask.DownloadCallback listener = new MetadataFetchTask.DownloadCallback() {
                            @Override
                            public void onResult(TrackInfo2 info) {
                                onTrackInfoReceived(item, info);
                            }

                            // Codes -1 and -3 keep the page in lastBadHtml; the dialog then shows
                            // empty info.
                            @Override
                            public void onError(String html, int code) {
                                if (code == -1 || code == -3) {
                                    lastBadHtml = html;
                                }
                                onTrackInfoReceived(item, TrackInfo2.empty());
                            }
                        };

                        // The task is kept in metadataTask so onDestroy and the progress dialog's
                        // cancel can stop it.
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        onTrackInfoReceived(item, TrackInfo2.empty());
                    }

                } else {
                    pendingItem = item;

                    // Results for non-stream items go to Podcast19166_TrackInfoCallback, which
                    // receives this activity and the item.
                    InfoCallback listener = new InfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            new Podcast19166_TrackInfoCallback(Podcast19166.this, item).onTrackInfo(info);
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        metadataTask = task;

                        try {
                            String uri = item.uri;
                            String folder = playlist.folder;
                            // Assets are read from under the playlist folder. Example: folder F
                            // and uri x.mp3 open F/x.mp3; a null or empty folder opens the uri as
                            // given.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});

                        } catch (IOException e) {
                            // When the asset cannot be opened, the fetch state is cleared and the
                            // dialog's removal is posted, so the spinner does not stay up.
                            e.printStackTrace();

                            metadataTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        UrlInfoTask task = new UrlInfoTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }

            } else if (handler != null) {
                // With no pending item, the progress dialog is removed on the next main-thread
                // turn.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Brings the cache service's record for each track in line with the disk and with playback,
     * off the main thread. It reads the playlist and the service into locals once, stops between
     * tracks when cancelled, and returns a Boolean saying whether any record changed, so
     * onPostExecute knows whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            final Playlist playlist = Podcast19166.this.playlist;
            final AudioService audioService = Podcast19166.this.audioService;

            boolean cacheStatusChanged = false;

            if (playlist != null && cacheService != null) {

                // When storage is unavailable the missing-file check is skipped, so an unmounted
                // card does not mark every download as gone.
                boolean storageAvailable = StorageUtils.isStorageAvailable();
                boolean autoDownload = StorageUtils.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
                    // When another list is playing, AudioItem.empty() is compared against instead,
                    // so no track here counts as current.
                    AudioItem currentAudio = playlistActive ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {

                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null) {

                            String playbackLink = audioItem.uri;

                            boolean isCurrentTrack = audioItem.isSameAs(currentAudio);

                            if (cacheService.containsItem(playbackLink)) {

                                CacheItem cacheItem = cacheService.getItem(playbackLink);

                                // A downloaded file must still exist:
                                if (cacheItem.cached && storageAvailable && !isFileCached(playbackLink)) {
                                    cacheService.setCached(playbackLink, false);
                                    cacheStatusChanged = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;

                                // With auto-download on, queued items that are remote and not live
                                // streams are started. Otherwise a PLAYING or STREAMING record is
                                // reset to STOPPED unless it belongs to the current track of an
                                // active list.
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    // If auto-download is set, queued items should be downloading:
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        cacheService.downloadAudio(audioItem.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!playlistActive || !isCurrentTrack)) {
                                    cacheService.setStatus(playbackLink, CacheItem.CacheStatus.STOPPED);
                                    cacheStatusChanged = true;
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while it plays and PAUSED while paused. A stopped service leaves the
                            // record as the steps above set it.
                            if (playlistActive && isCurrentTrack) {

                                if (audioService.isPlaying()) {

                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(playbackLink, CacheItem.CacheStatus.STREAMING);
                                        cacheStatusChanged = true;
                                    } else {
                                        cacheService.setStatus(playbackLink, CacheItem.CacheStatus.PLAYING);
                                        cacheStatusChanged = true;
                                    }
                                } else if (audioService.isPaused()) {

                                    cacheService.setStatus(playbackLink, CacheItem.CacheStatus.PAUSED);
                                    cacheStatusChanged = true;
                                }
                            }
                        }
                    }
                } else {

                    // Without the audio service, only the missing-file check runs.
                    int size = playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {

                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null) {

                            String playbackLink = audioItem.uri;

                            // A downloaded file must still exist:
                            if (cacheService.containsItem(playbackLink) && cacheService.getItem(playbackLink).cached
                                    && storageAvailable && !isFileCached(playbackLink)) {
                                cacheService.setCached(playbackLink, false);
                                cacheStatusChanged = true;
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService service = cacheService;
                }
            }

            return new Boolean(cacheStatusChanged);
        }

        /**
         * Runs on the main thread; a cancelled task or an unchanged cache leaves the list as it
         * is.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean cacheStatusChanged = (Boolean)result;

            if (!isCancelled()) {
                if (cacheStatusChanged && recyclerView != null) {
                    RecyclerView.Adapter adapter = null;

                    adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Handles broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Broadcasts about another list are ignored. A state change redraws every row, a position
         * change moves the seek bar and the time label, and an error message replaces the status
         * text.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // Always check to see that current playlist is the one playing:
            if (!isPlaylistActive()) {
                // Not our playlist.
                return;
            }

            if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.STATE");
                int playerType = intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_POSITION", 0);
                    // seekBar is null after onStop, so positions are dropped until a bar is set
                    // again.
                    seekBar.setProgress(seekPosition);

                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView)findViewById(R.id.time_current);
                    }

                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter.formatTime(seekPosition));
                    }
                }
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.ERROR".equals(action)) {

                String errorMessage = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Handles broadcasts from the ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing. Sound has been set as requested.
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported.
            }
        }
    }

    /**
     * Handles broadcasts from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * LOADED and EXPANDED adopt the manager's current playlist, NOT_LOADED falls back to an
         * expand, and ERROR stops the spinner when an expansion failed.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19166.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist field is replaced: the service is updated when it
                // has no playlist or holds the same list as the one shown until now.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Podcast19166_PlaylistManager.getCurrentPlaylist();

                if (pl != null) {

                    // The delivered playlist gets this screen's repeat mode (OFF) and shuffle mode
                    // before it is used.
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Adjust audio service:
                    syncAudioServicePlaylist(playlist);

                    // Menu option and adapter:
                    refreshList();

                    // A loaded playlist is saved again straight away. The expanded branch skips
                    // this step because the expand request already asked for a save.
                    savePlaylist();

                    if (updateService) {

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19166.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that no playlist was loaded, a fresh expand is
                // requested.
                expandPlaylist();

            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19166.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as the loaded branch except the save, followed by stopping the
                // spinner.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Podcast19166_PlaylistManager.getCurrentPlaylist();

                if (pl != null) {

                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Adjust audio service:
                    syncAudioServicePlaylist(playlist);

                    // Menu option and adapter:
                    refreshList();

                    if (updateService) {

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Done expanding:
                stopRefreshAnimation();

            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19166.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19166.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusText1 = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.STATUS");

                if (statusText1 != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING gets a reaction.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText1);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handles broadcasts from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Unlike the audio receiver, this one does not check that this list is active. Instead,
         * the uri-based actions look the uri up in this playlist and ignore it when it is absent
         * (index -1).
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String fromUri = null;

            final String action = intent.getAction();

            if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = null;

                adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {

                    int index = -1;

                    if (playlist != null) {
                        index = playlist.indexOfUri(fromUri);
                    }

                    if (index != -1) {

                        boolean autoplay = intent.getBooleanExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", false);

                        // Autoplay completes a download-and-play request: the service gets this
                        // playlist and a PLAY intent for the track's index, and binding is ensured
                        // so the screen can follow playback.
                        if (autoplay) {

                            if (audioService != null) {

                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setActive(true);
                            }

                            Intent intent1 = new Intent( "anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PLAY", null, Podcast19166.this, AudioService.class );

                            intent1.putExtra( "anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", index );
                            intent1.putExtra( "anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2 );

                            startService(intent1);

                            startAndBindAudioService();
                        }
                    }
                }
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DELETED".equals(action)) {

                fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {

                    int index = -1;

                    if (playlist != null) {
                        index = playlist.indexOfUri(fromUri);
                    }

                    if (index != -1) {

                        Toast.makeText(Podcast19166.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.LOADED".equals(action)) {

                // Has this activity's cache file been loaded?
                String filename = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILENAME");

                // Only this screen's cache file counts. A fresh sync starts because the records
                // have just changed.
                if (filename != null && filename.equals("Podcast19166_cache.dat")) {
                    cacheSyncTask = new CacheSyncTask();

                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }

                    RecyclerView.Adapter adapter = null;

                    adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Do nothing.
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ERROR".equals(action)) {

                String errorMessage = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.ERROR_MESSAGE");

                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast19166.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Share is pinned to the action bar or removed. The refresh item is kept only when
     * needRefreshAction is set, and a spinner deferred by startRefreshAnimation starts now that
     * the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuVisible) {

            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Runs after each supportInvalidateOptionsMenu. The go-to-current item is visible only when
     * this list is the service's list and has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Show the menu option for going to the current track only when there is one:

        MenuItem item = menu.findItem(R.id.goto_current_track);

        if (item != null) {

            boolean gotoCurrentEnabled = false;

            if (playlist != null && audioService != null) {
                boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();

                if (playlistActive && index != -1) {
                    gotoCurrentEnabled = true;
                }
            }

            item.setVisible(gotoCurrentEnabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items and passes the rest to super. Repeat entries need a playlist
     * and show no toast, because they pass a null message.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {

        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.goto_current_track:  // Open the episode screen of the current track

                boolean playlistActive = false;
                int index = -1;

                if (playlist != null && audioService != null) {

                    playlistActive = playlist.isSameAs(audioService.getPlaylist());
                    index = playlist.getCurrentIndex();
                }

                if (playlistActive && index != -1) {

                    Intent intent = new Intent(this, Podcast19166_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    intent.putExtra("TRACK_INDEX", index);

                    Podcast19166_PlaylistManager.setCurrentPlaylist(playlist);

                    startActivity(intent);

                } else {

                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                handled = true;
                break;

            case R.id.repeat_mode_off:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;

            case R.id.shuffle_mode_off: {

                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.shuffle_mode_on: {

                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            // Share text comes first from the active service's now-playing text plus its current
            // item's uri. With no active service it comes from the playlist's current item, and
            // when both give nothing, from the app name. Example: now-playing text N and uri u
            // give listening_to(N) followed by " u".
            case R.id.share:
                String someTextToShare = "";

                // When the audio service has a track, share what it is playing:
                if (audioService != null && audioService.isActive()) {
                    String annotation = audioService.getNowPlayingText();

                    if (annotation != null &&
                            annotation.length() > 0 &&
                            !annotation.equals(getString(R.string.no_track))) {
                        someTextToShare = getString(R.string.listening_to, annotation );
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null) {
                        if (someTextToShare.length() > 0) {
                            someTextToShare += " ";
                        }

                        someTextToShare += audioItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    AudioItem audioItem = playlist.getCurrentItem();

                    someTextToShare = getNowPlayingText(audioItem);
                }

                if (someTextToShare.length() == 0 || someTextToShare.equals(getString(R.string.listening_to, ""))) {
                    someTextToShare = getString(R.string.listening_to, AppUtils.getAppName(this, defaultSourceId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, someTextToShare);
                startActivity(intent);

                handled = true;
                break;

            // Saves the scroll position first so the rebuilt list returns to it, then asks the
            // manager to expand.
            case R.id.refresh:

                saveListState();

                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;

            case R.id.stop:
                // Let the audio service do the heavy lifting:

                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass() ));
                }

                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll position and playback state are saved on every pause; refreshList later restores
     * the scroll from them.
     */
    @Override
    protected void onPause() {

        super.onPause();

        saveListState();

        retainingConfig = false;
    }

    /**
     * Writes the first fully visible row (0 when no row is fully visible), the playlist's playback
     * state name and its current index to this activity's private preferences. commit writes
     * synchronously.
     */
    private void saveListState() {

        if (layoutManager != null) {

            // Save the scroll position.

            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {

                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    /**
     * For expandable playlists, reacts to the manager's last recorded status. EXPANDED expands
     * again; SAVED loads the saved file with a one-day limit of 86,400,000 ms; any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {

            AdLoader.reset();

            PlaylistStatus status = Podcast19166_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {

                // Max age is 24 hours.
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Publishes a playlist built only from this screen's folder, source and modes as the manager's
     * current playlist, then sends the track array ids and the save file name. The manager answers
     * with PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19166.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast19166_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Podcast19166/podcast_playlist_574847_547916_19166";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19166_Episode";

        Podcast19166_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast19166_track_files);
        intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast19166_track_titles);
        intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast19166_track_descriptions);
        intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast19166_track_types);
        intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME", "Podcast19166_playlist.json");

        intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time; later calls swap its playlist and cache store instead of
     * building a new one. It then restores the saved scroll row. When auto-play is pending, it
     * plays track 0 if the service is stopped, or paused on another list.
     */
    private void refreshList() {

        if (recyclerView != null) {

            if (recyclerView.getAdapter() == null) {

                PodcastListAdapter adapter = new PodcastListAdapter(this, this, this, playlist, cacheService,
                        R.layout.podcast_list_row_podcast19166);

                recyclerView.setAdapter(adapter);

            } else {
                PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);

                    if (cacheService != null) {
                        adapter.setCacheStore(cacheService);
                    }
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (pendingAutoPlay && playlist != null && audioService != null) {

                boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());

                if ((audioService.isStopped()) || (audioService.isPaused() && !playlistActive)) {
                    playTrack(0);
                }

                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Starts from SEQUENTIAL and returns it; the chain below runs only when that starting value is
     * null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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
     * Asks the manager to load the saved JSON file if it is no older than maxAge milliseconds. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to an expand.
     */
    private void loadPlaylist(long maxAge) {

        Intent intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19166.PlaylistManager.action.LOAD",
                null, this, Podcast19166_PlaylistManager.class);

        intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME", "Podcast19166_playlist.json");

        intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Starts the audio service if it is not already bound.
     */
    private void startAndBindAudioService() {

        // audioBinding stops a second bind while the first is still pending. Both flags are reset
        // in onStop.
        if (!audioBound && !audioBinding) {

            // START with BIND_AUTO_CREATE creates the service if needed; the connection callback
            // then sets audioBound.
            audioBinding = true;

            Intent intent = new Intent( "anwar.zahid.ceramah.offline.majelis.ulama.audio.action.START", null, this, AudioService.class );
            intent.putExtra( "anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2 );

            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * The manager reads the playlist to save from its static holder, so the playlist is published
     * before the SAVE intent is sent.
     */
    private void savePlaylist() {

        Intent intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19166.PlaylistManager.action.SAVE",
                null, this, Podcast19166_PlaylistManager.class);

        intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME", "Podcast19166_playlist.json");

        Podcast19166_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * When the refresh item exists, a progress view replaces its icon. Before the menu exists, the
     * request is kept in refreshSpinning and onCreateOptionsMenu carries it out.
     */
    private void startRefreshAnimation() {

        if (refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinning = false;

        } else {

            // Waiting for onCreateOptionsMenu:
            refreshSpinning = true;
        }
    }

    /**
     * Also clears a deferred request, so a menu built later does not spin.
     */
    private void stopRefreshAnimation() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        refreshSpinning = false;
    }

    /**
     * Player buttons. Play, pause and stop go through the bound service. Prev and next address the
     * service only when this list is active; otherwise they move this playlist's own index, so a
     * later play starts there.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {
            final int viewId = v.getId();

            if (viewId == R.id.play) {
                // Let the audio service do the heavy lifting:

                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Starts at the playlist's current index, or 0 when there is no playlist.
                    intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);

                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (viewId == R.id.pause) {
                // Let the audio service do the heavy lifting:

                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass() ));
                }

            } else if (viewId == R.id.stop) {
                // Let the audio service do the heavy lifting:

                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass() ));
                }

            } else if (viewId == R.id.prev) {

                if (isPlaylistActive()) {
                    // Let the audio service do the heavy lifting:
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass() ));

                } else if (playlist != null) {
                    // Move back in this playlist, so that the current track will start if requested:
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {

                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.next) {

                if (isPlaylistActive()) {
                    // Let the audio service do the heavy lifting:
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass() ));

                } else if (playlist != null) {
                    // Advance this playlist, so that the current track will start if requested:
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {

                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.indicator_shuffle) {
                String message;

                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }

            } else if (viewId == R.id.indicator_repeat) {
                // On click, toggle to the next state:
                // Off, Repeat One Track, Repeat All Tracks
                Playlist.RepeatMode repeatMode = (playlist != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast each time. Example:
                // ONE_TRACK becomes ALL_TRACKS and shows the repeating-all text.
                switch (repeatMode) {
                    case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
                    case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
                    case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE in a
     * named preferences file, and shows the message when one is given. A single toast is reused,
     * so quick taps replace its text instead of queueing new toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = super.getSharedPreferences("anwar.zahid.ceramah.offline.majelis.ulama.SoundBoardActivity", MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {

                editor.putString("REPEAT_MODE", repeatMode.name());

                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {

            if (statusMessage != null && statusMessage.length() > 0) {

                if (statusToast == null) {
                    statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (statusToast != null) {
                    statusToast.setText(statusMessage);
                    statusToast.show();
                }
            }
        }
    }

    /**
     * The analytics title is the activity title, and the analytics type is the fixed string
     * "Podcast".
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getResources().getString(R.string.Podcast19166_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }
}
