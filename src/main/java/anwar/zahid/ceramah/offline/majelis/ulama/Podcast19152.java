/*
 * Shows one podcast playlist in a RecyclerView and controls playback, downloads, sharing, ringtone
 * setting and track-info dialogs through two bound services, AudioService and AudioCacheService.
 * The playlist is either built from resource arrays or loaded and expanded by
 * Podcast19152_PlaylistManager. That manager's broadcasts are turned by PlaylistManagerReceiver
 * into a new playlist, a rebound adapter and an updated audio service. onStart binds both services
 * and registers four receivers, and onStop saves, cancels CacheSyncTask, unbinds and unregisters,
 * so the two stay paired. Connections, receivers, menus and dialogs all share the playlist and
 * service fields, hence the many null checks.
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
 * Handles the player buttons itself in onClick. PodcastListAdapter, created with this activity as
 * both listeners, sends it row taps and per-row context-menu requests.
 */
public class Podcast19152
    extends AndromoActivity
        implements
        View.OnClickListener, PodcastListAdapter.ItemClickListener, PodcastListAdapter.ContextMenuListener{
    /**
     * Name under which Podcast19152_PlaylistManager saves and loads this screen's playlist. The
     * load, save and expand intents all pass it as the FILENAME extra.
     */
    private static final String PLAYLIST_FILENAME = "Podcast19152_playlist.json";
    /**
     * Cache index file requested when the cache service connects. A LOADED broadcast only counts
     * when its filename equals this value.
     */
    private static final String CACHE_FILENAME = "Podcast19152_cache.dat";
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    @SuppressWarnings("FieldCanBeLocal")
    private int toolbarColor;

    /**
     * Last text given to showStatus. It is saved in onSaveInstanceState and shown again in
     * onCreate, so an error message survives recreation.
     */
    private String statusText;

    /**
     * Set when the audio connection is made and cleared only in onDestroy, so after a disconnect
     * it can still point at the old service; audioBound tells whether the binding is live.
     */
    private AudioService audioService;
    /**
     * The playlist this screen lists. It is replaced by loaded or expanded playlists. It is also
     * replaced by the service's own instance when onServiceConnected finds that both describe the
     * same playlist, so index and state are then shared with the service.
     */
    private Playlist playlist;
    private AudioCacheStore cacheStatusSource;

    /**
     * audioBinding is set as soon as bindService is called, and audioBound once connected.
     * bindAudioService refuses to bind while either is true. onStop unbinds when either is true,
     * because the binding exists from the bindService call on.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    /**
     * Receives the audio service binding. On connect it reconciles the service's playlist with
     * this screen's, starts a cache sync and refreshes the menu.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder carries a reference to the running service; the result is null-checked
            // below before any use.
            audioService =
                (AudioService) ((ServiceBinder)service).serviceReference.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // Three cases are handled. If the service has no playlist or an empty one, it
                // takes this one. If it holds a playlist isSameAs this one, this screen adopts the
                // service's instance and rebinds the adapter to it. If it holds another playlist,
                // that one is left playing untouched.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                else if (playlist.isSameAs(serviceList)) {
                    // Taking the service's instance rather than keeping ours keeps the current
                    // index and playback state in one object for both.
                    playlist = serviceList;
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                
                // Playback state is now known, so cache statuses are reconciled again. The field
                // keeps only the newest task, which is the one onStop cancels.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                
                // Runs once: the flag is cleared after track 0 starts, so a later reconnect does
                // not restart playback.
                if (needsInitialPlay) {
                    playTrack(0);
                    needsInitialPlay = false;
                }
            }
            
            // Rebuilds the options menu so onPrepareOptionsMenu can show the go-to-current-track
            // item now that the service's playlist is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps its old value, so code that tests
            // audioService for null can still reach it.
            audioBound = false;
        }
    };

    /**
     * Same bound and binding pair as for audio: onStart binds only when both are false, and onStop
     * unbinds when either is true.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService audioCacheService;
    /**
     * Receives the cache service binding. On connect it requests this screen's cache file, gives
     * the adapter the cache store and starts a cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder service) {
            audioCacheService =
                (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
            cacheBound = true;

            // Asks the cache service for this screen's cache file. AudioCacheServiceReceiver
            // reruns CacheSyncTask when a LOADED broadcast names that file.
            audioCacheService.requestFile(CACHE_FILENAME);
            
            // A service already playing this playlist is marked active again now that cache data
            // is available.
            if (audioService != null  && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // The adapter reads per-row download state from the cache store, so rows only gain
            // status once this connection exists.
            PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStore(audioCacheService);
            }
            
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // On disconnect the adapter is detached from the cache store so rows stop reading a
            // service that is gone; onStop does the same before unbinding.
            cacheBound = false;
            cacheStatusSource = null;

            PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStore((AudioCacheStore)null);
            }
        }
    };

    /**
     * Each receiver is created and registered in onStart only when its field is null, and
     * unregistered and nulled in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;


    /**
     * Newest sync task, cancelled in onStop. Each start replaces this reference without cancelling
     * the previous task.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Background pass over the playlist that brings cache records in line with what exists on disk
     * and with what the audio service is doing. It returns a Boolean telling whether any record
     * changed, and onPostExecute redraws the list only then. With an audio service it also resets
     * stale PLAYING or STREAMING marks and writes the current track's live status; without one it
     * only checks files.
     */
    final class CacheSyncTask
        extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object[] objects) {
            // Both fields are copied into locals at the start, so a new playlist or service
            // assigned on the main thread during the loop does not switch objects part way
            // through.
            final Playlist playlist = Podcast19152.this.playlist;
            final AudioService audioService = Podcast19152.this.audioService;
            boolean needUpdate = false;

            if (playlist != null && audioCacheService != null) {
                // If storage cannot be read, autoClean is false and the download records are left
                // as they are.
                boolean autoClean = StorageUtils.isStorageAvailable();
                // When set, rows left QUEUED start downloading here, with the same arguments as
                // the context menu's plain download.
                boolean autoDownload = StorageUtils.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean playlistOnService = playlist.isSameAs(audioService.getPlaylist());
                    // When the service holds another playlist, the empty item is compared instead.
                    // Every later use of isCurrentTrack is also gated by playlistOnService.
                    AudioItem currentItem = playlistOnService ? audioService.getCurrentItem() : AudioItem.empty();
                    
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked on every row so onStop's cancel(true) ends the loop early. A
                        // cancelled AsyncTask calls onCancelled instead of onPostExecute, so no
                        // redraw follows.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        
                        String uri = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentItem);
                            
                        // Only rows with a cache record are corrected; rows never queued or
                        // downloaded are skipped by this block.
                        if (audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            
                            if (cacheItem.cached) {
                                // Worked cases: with autoClean false, fileExists is true and the
                                // record stays cached. With autoClean true and the file missing on
                                // disk, the record is marked uncached and a redraw is requested.
                                boolean fileExists = !autoClean || cachedFileExists(uri);
                                if (!fileExists) {
                                    audioCacheService.setCached(uri, false);
                                    needUpdate = true;
                                }
                            }
                            
                            CacheItem.CacheStatus status = cacheItem.status;
                            if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                // Live streams and local items are never downloaded, even when
                                // queued.
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    audioCacheService.downloadAudio(uri, false, false);
                                }
                            }
                            else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                // A row still marked PLAYING or STREAMING that is not the
                                // service's current track is reset to STOPPED. This happens, for
                                // example, after the service moved to the next track or to another
                                // playlist.
                                if (!playlistOnService || !isCurrentTrack) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    needUpdate = true;
                                }
                            }
                        }
                        
                        // The current track's status follows the service. Playing while streaming
                        // gives STREAMING, playing from a file gives PLAYING, and paused gives
                        // PAUSED; any other state leaves the status as set above.
                        if (playlistOnService && isCurrentTrack) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    needUpdate = true;
                                }
                                else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    needUpdate = true;
                                }
                            }
                            else if (audioService.isPaused()) {
                                audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                needUpdate = true;
                            }
                        }
                    }
                }
                else {
                    // Without an audio service only file existence can be checked, using the same
                    // rule as above.
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        
                        String uri = item.uri;
                        if (audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                boolean fileExists = !autoClean || cachedFileExists(uri);
                                if (!fileExists) {
                                    audioCacheService.setCached(uri, false);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
            }
            
            // Boxed so it fits the Object result type; onPostExecute unboxes it.
            return new Boolean(needUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean needUpdate = (Boolean)result;
            
            // A full notifyDataSetChanged is used because any number of rows may have changed
            // during the pass.
            if (!isCancelled()) {
                if (needUpdate && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * False when the cache service is gone or the uri is null or empty. Otherwise true only if a
     * file exists at the path the cache service gives for that uri.
     */
    private boolean cachedFileExists(String uri) {
        return audioCacheService != null
            && uri != null && uri.length() > 0
            && new File(audioCacheService.getFilePath(uri)).exists();
    }


    /**
     * Gate the set-as ringtone, notification and alarm actions, which are context groups 1, 2 and
     * 3. When a flag is false, the selected item is still reported as handled but does nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareEnabled adds the per-row share item (group 4) and lets it run. showShareAction keeps
     * the toolbar share item pinned as an action, or removes it from the menu.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Passed to AppUtils.getAppName for the share text used when no track can be described.
     */
    int shareSourceId = -1;
    /**
     * When false, the download and download-and-play items are left out of the context menu for
     * remote uncached rows.
     */
    private static boolean showDownloadOptions = true;


    /**
     * Looked up lazily from the layout. onStop clears trackTitleView and seekBar so they are found
     * again after the activity returns.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;


    /**
     * Set only when the refresh item is kept in the menu; null means the spinner cannot be shown
     * yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that showRefreshSpinner was called before the menu existed. onCreateOptionsMenu
     * replays it, and it is kept in the saved instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Shared by all instances; isParentReachable delegates to it with the material key.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
    /**
     * Whether the refresh item stays in the options menu; true for expandable playlists and
     * restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resource arrays describe a playlist that the playlist manager must
     * expand, rather than one built directly. It decides load-or-build in onCreate, reload in
     * onRestart and saving in onStop.
     */
    private boolean playlistIsExpandable;
    private boolean needsInitialPlay;
    /**
     * True from onRetainCustomNonConfigurationInstance, which runs during a configuration change,
     * until the next onPause.
     */
    private boolean configurationChanging;
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so work posted from task callbacks runs there,
     * where dialogs and the track-info fields are touched.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation at creation, or -1 if no display was returned.
     */
    private int displayRotation = -1;
    /**
     * showingTrackInfo is true while dialog 2 shows track info. pendingTrack and pendingTask
     * describe a fetch that dialog 3 is waiting on. Both are cleared when results are shown, when
     * the dialog is cancelled or when the activity is destroyed.
     */
    boolean showingTrackInfo;
    AudioItem pendingTrack;
    TrackInfoTask pendingTask;
    /**
     * The last live-stream uri whose metadata fetch failed. isNewHtml makes dialog 3 skip fetching
     * it again, and it is kept in the saved instance state.
     */
    volatile String lastBadHtml;

    // Toggles the current time label on and off on each tick.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag is applied and then flipped, so starting from false the label is hidden
                // on the first tick, shown on the second, and so on.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time label to the service position; -1 from the service is shown as
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        showCurrentTime(TimeFormatter.formatTime(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        showCurrentTime("0:00");
                    }

                    // Reposts itself every 1000 ms only while the service is playing, so updates
                    // stop on their own when playback pauses or stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast19152.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Finds the time label on first use and caches it; does nothing if the layout has none.
     */
    private void showCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Player buttons. Play hands this playlist to the service and starts it at the playlist's
     * current index, or 0 with no playlist. Pause and stop send the service's own actions.
     * Previous and next go through the service only when it is on this playlist; otherwise they
     * just move the local index and redraw, without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Every button needs a bound service; without one the tap is ignored.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    // The action string and target class both come from the service, so the intent
                    // reaches whatever service class is bound.
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, Podcast19152.this, audioService.getClass());
                    intent.putExtra(
                            "anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra(
                                "anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE",
                                2);
                    startService(intent);
                    
                    analyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            Podcast19152.this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            Podcast19152.this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                if (isServiceOnPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                        null, Podcast19152.this, audioService.getClass());
                    startService(intent);
                }
                else {
                    // Without the service on this playlist the selection moves locally, so the
                    // next Play starts from the moved index.
                    if (playlist != null) {
                        playlist.previous();
                        
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(
                            Podcast19152.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next) {
                if (isServiceOnPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                        null, Podcast19152.this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(
                            Podcast19152.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                CharSequence toastText = null;
                
                Playlist.ShuffleMode currentShuffleMode = currentShuffleMode();
                if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    currentShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    toastText = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    currentShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastText = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                String toastText = null;

                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when there
                // is no playlist. For example, ONE_TRACK becomes ALL_TRACKS with the repeating-all
                // toast.
                Playlist.RepeatMode currentRepeatMode =
                    (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentRepeatMode) {
                case OFF:
                    currentRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    toastText = getString(R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    currentRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    toastText = getString(R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                    currentRepeatMode = Playlist.RepeatMode.OFF;
                    toastText = getString(R.string.repeat_is_off);
                    break;
                }

                setRepeatMode(currentRepeatMode, toastText);
            }
        }
    }

    /**
     * Opens the episode screen for the tapped row. The playlist travels through
     * Podcast19152_PlaylistManager's static current playlist, not through the intent, and only the
     * index is an extra. CLEAR_TOP brings an existing episode screen to the top instead of
     * stacking another. The start goes through AdLoader.showInterstitial with an ActivityStarter,
     * and negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast19152_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(
                "TRACK_INDEX", position);

            Podcast19152_PlaylistManager.setCurrentPlaylist(playlist);
            AdLoader.showInterstitial(
                this, new ActivityStarter(this, intent));
        }
    }

    private int unsetMarkerA = -536870913;
    private int unsetMarkerB = -536870913;
    /**
     * Builds the long-press menu for one row. Each item's group id names the action and its item
     * id is the row position, which onContextItemSelected reads back; for example, group 15 with
     * id 3 plays row 3. Groups: 11 download and play, 12 download, 13 cancel download, 14 stream,
     * 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share. Without a cache service only
     * share can be added.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                // Rows playable without downloading, because they are local or already cached, get
                // play, pause, stop, rewind and delete. Remote uncached rows get download, cancel,
                // stream and playback items instead.
                if (item == null
                    || !item.isRemote()
                    || item.isLocalFile()
                    || audioCacheService.isCached(item.uri)) {

                    boolean onPlaylistService =
                        (audioService != null)
                            && playlist.isSameAs(audioService.getPlaylist());

                    // A row counts as the current episode only when the service is on this
                    // playlist and the row is the playlist's current index.
                    boolean trackIsEpisode =
                        onPlaylistService && playlist.isCurrentIndex(position);
    
                    // This branch reads the state kept on the playlist object, which
                    // attachPlaylistToService copies from the service.
                    AudioService.PlaybackState playbackState
                        = playlist.playbackState;

                    // Play is offered everywhere except on the current episode while it plays.
                    if ((!trackIsEpisode || playbackState != AudioService.PlaybackState.Playing)) {
                        menu.add(
                            15,
                            position, 
                            android.view.Menu.NONE,
                            R.string.audio_context_menu_play);
                    }

                    if (trackIsEpisode) {
                        // Pause is offered while playing or preparing, stop in any state but
                        // Stopped, and rewind once the service position is past 0.
                        if (playbackState == AudioService.PlaybackState.Playing
                            || playbackState == AudioService.PlaybackState.Preparing) {

                            menu.add(
                                16,
                                position,
                                android.view.Menu.NONE,
                                R.string.audio_context_menu_pause);
                        }

                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(
                                17,
                                position,
                                android.view.Menu.NONE,
                                R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(
                                18,
                                position,
                                android.view.Menu.NONE,
                                R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        // For other rows getPriority gives the saved resume position, the same
                        // value playTrack sends as SEEK_TO, so rewind is offered when it is above
                        // 0.
                        if (audioCacheService.getPriority(item.uri) > 0) {
                            menu.add(
                                18,
                                position,
                                android.view.Menu.NONE,
                                R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete only applies to rows with a cached file, so a row that is not cached
                    // gets no delete.
                    if (item != null
                        && audioCacheService.isCached(item.uri)) {
    
                        menu.add(
                            19,
                            position,
                            android.view.Menu.NONE,
                            R.string.audio_context_menu_delete);
                    }
                }
                else {
                    if (showDownloadOptions) {
                        boolean downloadOption = canDownload(item);
                        if (downloadOption) {
                            // Download-and-play is hidden while the row streams, since it is
                            // already playing; the plain download stays.
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(
                                        11,
                                        position,
                                        android.view.Menu.NONE,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            
                            menu.add(
                                    12,
                                    position,
                                    android.view.Menu.NONE,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel appears only while the download is in progress.
                    boolean canCancel = (audioCacheService != null
                        && audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING);
                    if (canCancel) {
                        menu.add(
                                13,
                                position,
                                android.view.Menu.NONE,
                                R.string.audio_context_menu_cancel_download);
                    }

                    if (canStream(item)) {
                        menu.add(
                            14,
                            position,
                            android.view.Menu.NONE,
                            R.string.audio_context_menu_stream);
                    }

                    boolean onPlaylistService =
                            (audioService != null)
                                && playlist.isSameAs(audioService.getPlaylist());

                    boolean trackIsEpisode =
                            onPlaylistService && playlist.isCurrentIndex(position);

                    // The remote branch decides pause and stop from the service's live flags
                    // rather than from the playlist's stored state.
                    if (trackIsEpisode && audioService.isPlaying()) {
                        menu.add(
                            16,
                            position,
                            android.view.Menu.NONE,
                            R.string.audio_context_menu_pause);
                    }

                    if (trackIsEpisode && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(
                            17,
                            position,
                            android.view.Menu.NONE,
                            R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(
                                18,
                                position,
                                android.view.Menu.NONE,
                                R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        if (audioCacheService.getPriority(item.uri) > 0) {
                            menu.add(
                                18,
                                position,
                                android.view.Menu.NONE,
                                R.string.audio_context_menu_rewind);
                        }
                    }
                }
            }

            // Share is added for every valid row whatever its cache state, including when no cache
            // service is bound.
            if (shareEnabled) {
                menu.add(
                    4,
                    position,
                    android.view.Menu.NONE,
                    R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Supplies the shuffle mode for new playlists built here and for playlists adopted from the
     * playlist manager.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }
    
    /**
     * Applies a repeat mode to the service and to this playlist, and stores its enum name under
     * REPEAT_MODE; commit writes synchronously. One Toast is reused, so fast repeated taps replace
     * its text instead of queueing several toasts. Menu choices pass null and show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences appState = getSharedPreferences("anwar.zahid.ceramah.offline.majelis.ulama.SoundBoardActivity", Context.MODE_PRIVATE);
        if (appState != null) {
            SharedPreferences.Editor appStateEditor = appState.edit();
            if (appStateEditor != null) {
                appStateEditor.putString("REPEAT_MODE", repeatMode.name());
                appStateEditor.commit();
            }
        }
        
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            
            if (toast != null && toastText != null && toastText.length() > 0) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }
    
    /**
     * Stores the first fully visible row as listIndex, or 0 when none is fully visible, and
     * bindAdapter scrolls back to it. With a playlist it also stores the playback state name and
     * current track. Runs in onPause and before a refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences appState = getPreferences(MODE_PRIVATE);
            if (appState != null) {
                SharedPreferences.Editor appStateEditor = appState.edit();
                if (appStateEditor != null) {
                    appStateEditor.putInt("listIndex", position);
                        if (playlist != null) {
                            appStateEditor.putString("playerState", playlist.playbackState.name());
                            appStateEditor.putInt("currentTrack", playlist.getCurrentIndex());
                        }
                    appStateEditor.commit();
                }
            }
        }
    }

    /**
     * True only when the bound service holds the same playlist as this screen, compared with
     * isSameAs, not by instance.
     */
    private boolean isServiceOnPlaylist() {
        // Gates previous and next in onClick and every broadcast in AudioServiceReceiver.
        return (audioService != null)
            && (playlist != null)
            && (playlist.isSameAs(audioService.getPlaylist()));
    }
    
    /**
     * Before Android M apps could write system settings with the manifest permission alone, so the
     * runtime check only applies from M on.
     */
    private boolean canWriteSettings() {
        return 
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            ? true
            : Settings.System.canWrite(this);
    }

    /**
     * The set-as request code (1 ringtone, 2 notification, 3 alarm) and the row index waiting on a
     * permission step; -1 means nothing is pending. They survive the trip to the system settings
     * screen so onActivityResult can continue the request.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;
    private final static int requestSettingsChangeCode = 50;

    /**
     * First step for set-as actions when system settings cannot be written: it records the request
     * and asks the user. On yes it opens the write-settings screen for this package, and
     * onActivityResult picks up from there. No, any other button, or cancelling the dialog clears
     * the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int menuItem) {
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = menuItem;
        
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    switch (id) {
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                        break;
                    case Dialog.BUTTON_POSITIVE:
                        Intent writeSettings =
                            new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettings.setData(Uri.parse("package:anwar.zahid.ceramah.offline.majelis.ulama"));
                        startActivityForResult(writeSettings, requestSettingsChangeCode);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingPermissionRequest = -1;
                    pendingPermissionItem = -1;
                }
            });
    }

    /**
     * Second step. With storage permission already granted, the set-as action runs at once and the
     * pending request is cleared. Otherwise the permission is requested, after an explanation
     * dialog when Android says one should be shown, and onRequestPermissionsResult finishes the
     * action with the stored row index.
     */
    private void ensureStoragePermission(int requestCode, int menuItem) {
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = menuItem;
        
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            switch (id) {
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                    Podcast19152.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingPermissionRequest = -1;
                            pendingPermissionItem = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Request codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm.
            switch (requestCode) {
            case 1:
                setAsRingtone(menuItem, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(menuItem, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(menuItem, RingtoneManager.TYPE_ALARM);
                break;
            }
            
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }
    
    /**
     * Finishes a storage permission request for the matching set-as type, using the stored row
     * index. grantResults is empty when the request was interrupted, so that counts as a refusal.
     * Pending state is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Return from the write-settings screen. Permission is read again with canWriteSettings rather
     * than taken from resultCode. If it was granted and a request is pending, the flow moves on to
     * the storage permission step; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case requestSettingsChangeCode:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
                        ensureStoragePermission(pendingPermissionRequest, pendingPermissionItem);
                    }
                }
                else {
                    pendingPermissionRequest = -1;
                    pendingPermissionItem = -1;
                }
            default:
                super.onActivityResult(requestCode, resultCode, intent);
                break;
        }
    }
    
    /**
     * Stream is offered unless the cache says the row is already streaming, downloading,
     * downloaded or playing; false without a cache service.
     */
    private boolean canStream(AudioItem audioItem) {
        CacheItem.CacheStatus status;
        return 
            audioCacheService != null
                && (status = audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheStatus.STREAMING
                && status != CacheItem.CacheStatus.DOWNLOADING
                && status != CacheItem.CacheStatus.DOWNLOADED
                && status != CacheItem.CacheStatus.PLAYING;
    }
    
    /**
     * Same test as canStream, but QUEUED replaces STREAMING, so a streaming row can still be
     * downloaded while a queued one cannot be queued again.
     */
    private boolean canDownload(AudioItem audioItem) {
        CacheItem.CacheStatus status;
        return 
            audioCacheService != null
                && (status = audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheStatus.QUEUED
                && status != CacheItem.CacheStatus.DOWNLOADING
                && status != CacheItem.CacheStatus.DOWNLOADED
                && status != CacheItem.CacheStatus.PLAYING;
    }
    
    /**
     * Builds the listening-to share text for a track: the title, then artist, album and
     * publication date in parentheses, skipping empty parts, then the uri. For example, title
     * Lecture 1 with album Series and no artist or date gives Lecture 1 (Series), a space, then
     * the uri. With no title only the uri is used. With no item or uri the argument is empty,
     * which callers compare against to fall back to the app name.
     */
    private String describeTrack(AudioItem audioItem) {
        String audioTitle = "";
        
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String pubDate = audioItem.date;
                
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasPubDate = (pubDate != null && pubDate.length() > 0);
                
                if (hasArtist || hasAlbum || hasPubDate) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasPubDate) {
                            // Dates are parsed by DateParser and shown by DateUtils as a date with
                            // abbreviated words.
                            title += ", " + DateUtils.formatDateTime(
                                this,
                                DateParser.parse(pubDate).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasPubDate) {
                            title += ", " + DateUtils.formatDateTime(
                                this,
                                DateParser.parse(pubDate).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasPubDate){
                        title += DateUtils.formatDateTime(
                                this,
                                DateParser.parse(pubDate).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    
                    title += ")";
                }

                if (title.length() > 0) {
                    title += " ";
                }

                audioTitle = title + audioItem.uri;
            }
            else {
                String fileName = audioItem.uri;
                if (fileName != null && fileName.length() > 0) {
                    audioTitle = audioItem.uri;
                }
            }
        }
        
        return getString(R.string.listening_to, audioTitle);
    }

    /**
     * Stores the text for saved state and shows it in the track title view, finding that view on
     * first use.
     */
    private void showStatus(String status) {
        statusText = status;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayMode playbackMode = PlayMode.STREAM;
    /**
     * Makes index current. Then, if the service is bound and the adapter has an item there, it
     * gives the service this playlist and sends the play action for that index. Without a bound
     * service only the playlist's current index changes.
     */
    private void playTrack(int index) {
            if (playlist != null) {
                playlist.setCurrentIndex(index);
            }

            PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
            // The item comes from the adapter, so bindAdapter must have run first.
            AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
            if (item != null) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        Podcast19152.this,
                        audioService.getClass());
                    
                    intent.putExtra(
                        "anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", index);

                    if (audioCacheService != null) {
                        // getPriority returns the saved resume position. Zero or more is sent as
                        // SEEK_TO so playback continues where it stopped, and a negative value
                        // adds no SEEK_TO extra.
                        int playPosition = audioCacheService.getPriority(item.uri);
                        if (playPosition >= 0) {
                            intent.putExtra(
                                "anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_TO", playPosition);
                        }
                    }

                    startService(intent);
                    // Cleared so showStatus looks the view up again.
                    trackTitleView = null;
                    
                    // If the screen is not bound yet, the same play intent is used to bind, and
                    // audioBinding stops bindAudioService from binding twice.
                    if (!audioBound) {
                        audioBinding = true;
                        
                        bindService(
                            intent,
                            audioConnection,
                            Context.BIND_AUTO_CREATE);
                    }
                }
            }
    }

    /**
     * Checks each condition in order and reports the first failure by toast: external storage must
     * be mounted, the index must name an item, and the item must not be a live stream. Ringtones
     * also need a phone radio, so a device whose phone type is NONE is refused; notification and
     * alarm sounds are always allowed. SetRingtoneService does the work, receiving the item, the
     * playlist folder and the type.
     */
    private void setAsRingtone(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ){
            if (playlist != null) {
                AudioItem item =
                    playlist.isValidIndex(index)
                        ? playlist.getItem(index)
                        : null;
                
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                    R.string.unable_to_set_live_stream,
                                    ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        boolean allowSet = false;
                        switch (type) {
                        case RingtoneManager.TYPE_RINGTONE:
                            TelephonyManager telephonyManager =
                                (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
                            if (telephonyManager != null) {
                                allowSet = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
                            }
                            else {
                                allowSet = true;
                            }

                            if (!allowSet) {
                                Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            }
                            break;
                        case RingtoneManager.TYPE_NOTIFICATION:
                            allowSet = true;
                            break;
                        case RingtoneManager.TYPE_ALARM:
                            allowSet = true;
                            break;
                        }

                        if (allowSet) {
                            Intent intent = new Intent(
                                this,
                                SetRingtoneService.class);
                            intent.putExtra(
                                "anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.AUDIO_ITEM",
                                item);
                            intent.putExtra(
                                "anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                            intent.putExtra(
                                "anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.RINGTONE_TYPE",
                                type);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(
                this,
                getString(
                    R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Localized name of a RingtoneManager type for toasts. Any other type throws, and
     * setAsRingtone is only called with the three handled types.
     */
    private String ringtoneTypeName(int type) {
        String name;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        
        return name;
    }
    
    /**
     * The playlist manager reads the playlist from its static current playlist, so that must be
     * set before the save intent is started.
     */
    private void savePlaylist() {
        Intent savePlaylist =
            new Intent("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19152.PlaylistManager.action.SAVE",
                null,
                Podcast19152.this,
                Podcast19152_PlaylistManager.class);
        
        savePlaylist.putExtra(
            "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Podcast19152_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylist);
    }
    
    /**
     * Both buttons share one listener, which tells them apart by button id. Cancelling by back or
     * an outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.yes, listener)
            .setNegativeButton(android.R.string.no, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }
    
    @Override
    public void onBackPressed() {super.onBackPressed();}
    
    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. The
     * builder result carries only folder, source, modes and episode screen, and is published as
     * the manager's current playlist. The intent adds the resource ids, filename and a save-after
     * flag. The reply is PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent expandIntent =
            new Intent("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19152.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast19152_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.folder = "Podcast19152/podcast_playlist_574847_547916_19152";

        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;

        builder.activityClassName = "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19152_Episode";
        
        Podcast19152_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast19152_track_files);
        expandIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast19152_track_titles);
        expandIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast19152_track_descriptions);
        expandIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast19152_track_types);
        
        expandIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        showRefreshSpinner();
    }

    /**
     * Asks the playlist manager for the saved playlist no older than maxAgeMilliseconds. The reply
     * is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver expand from
     * resources instead.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent loadPlaylist =
            new Intent(
                "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19152.PlaylistManager.action.LOAD",
                null,
                Podcast19152.this,
                Podcast19152_PlaylistManager.class);
        
        loadPlaylist.putExtra(
            "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        loadPlaylist.putExtra(
            "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(loadPlaylist);
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist and cache store, so the
     * adapter instance survives a reload. It then scrolls to the row saved by savePlaybackState.
     */
    private void bindAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                    new PodcastListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast19152));
            } else {
                final PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);

                    if (audioCacheService != null) {
                        adapter.setCacheStore(audioCacheService);
                    }
                }
            }

            // listIndex defaults to 0, the top, when nothing was saved.
            SharedPreferences appState = getPreferences(MODE_PRIVATE);
            if (appState != null) {
                int listPosition = appState.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listPosition);
                }
            }

            // A pending first play starts track 0 only if the service is stopped, or paused on
            // another playlist. It is cleared only once a service is known; otherwise
            // onServiceConnected decides.
            if (needsInitialPlay) {
                if (playlist != null) {
                    if (audioService != null) {
                        boolean playlistOnService = playlist.isSameAs(audioService.getPlaylist());

                        // Example: a service paused on this same playlist is left alone, so the
                        // paused track is not replaced by track 0.
                        if (audioService.isStopped() || (audioService.isPaused() && !playlistOnService)) {
                            playTrack(0);
                        }

                        needsInitialPlay = false;
                    }
                }
            }
        }
    }

    /**
     * Binds with the start action and BIND_AUTO_CREATE, which creates the service if it is not
     * running. The guard and the early audioBinding flag stop a second bind between this call and
     * the connection.
     */
    private void bindAudioService() {
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            
            Intent intent =
                new Intent(
                    "anwar.zahid.ceramah.offline.majelis.ulama.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            
            intent.putExtra(
                "anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);

            bindService(
                intent,
                audioConnection,
                Context.BIND_AUTO_CREATE);
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    
    /**
     * Receives the playlist manager's replies and installs the playlist each one delivers.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19152.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced. The service is updated only if it has no
                // playlist or holds one isSameAs the old screen playlist, so a service busy with
                // another screen's playlist keeps it.
                boolean updatePlayback = (audioService == null)
                        ? false
                        : (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // A loaded playlist always starts with repeat off and takes the current shuffle
                // mode.
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffleMode = currentShuffleMode();

                Playlist loadedPlaylist = Podcast19152_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // Carries the service's current track over into the new instance before the
                    // adapter shows it.
                    attachPlaylistToService(playlist);
                    
                    bindAdapter();
                    // Writes the freshly loaded playlist back through the manager; the expanded
                    // case below passes SAVE_AFTER_EXPANDING in its request instead.
                    savePlaylist();
                    
                    if (updatePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19152.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so it is rebuilt from resources.
                expandPlaylist();
            }
            else if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19152.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19152.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updatePlayback = (audioService == null)
                        ? false
                        : (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffleMode = currentShuffleMode();

                Playlist loadedPlaylist = Podcast19152_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    attachPlaylistToService(playlist);

                    bindAdapter();

                    if (updatePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                
                // Hidden even if no playlist was delivered, so the spinner cannot stay on.
                hideRefreshSpinner();
            }
            else if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19152.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                        intent.getStringExtra(
                            "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // Enum valueOf throws on a name that is not a PlaylistStatus constant.
                    PlaylistStatus status =
                        PlaylistStatus.valueOf(statusString);

                    // Only an expansion failure has a visible effect here, ending the refresh
                    // spinner.
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshSpinner();
                        break;
                    }
                }
            }
        }

        /**
         * Hands a new playlist instance to the service while keeping the track the service is on.
         * If the service list already equals the new playlist, only the playback state is copied.
         * If it describes another playlist, nothing changes and the service keeps its list.
         * Otherwise the current index comes from the service list when its item there matches the
         * service's current item; failing that, it is looked up in the new playlist by item, then
         * by uri.
         */
        private void attachPlaylistToService(Playlist playlist) {
            if (audioService != null && playlist != null) {
                Playlist serviceList = Podcast19152.this.audioService.getPlaylist();
                if (serviceList != null) {
                    Playlist.checkState();
                    if (!serviceList.isEqualTo((Object) Podcast19152.this.playlist)) {
                        if (!serviceList.isSameAs(playlist)) {
                            return;
                        }

                        int serviceListCurrentIndex = serviceList.getCurrentIndex();
                        // Example: the service list says index 4, but the item at 4 is not what
                        // the service is playing; that item is found at 6 in the new playlist, so
                        // 6 becomes current. With no current item the index stays -1 and nothing
                        // is set.
                        if (serviceListCurrentIndex == -1
                                || !AudioItem.areSame(serviceList.getItem(serviceListCurrentIndex), audioService.getCurrentItem())) {
                            AudioItem currentItem = Podcast19152.this.audioService.getCurrentItem();
                            if (currentItem != null) {
                                serviceListCurrentIndex = playlist.indexOf(currentItem);

                                if (serviceListCurrentIndex == -1) {
                                    serviceListCurrentIndex = playlist.indexOfUri(currentItem.uri);
                                }
                            }
                            else {
                                serviceListCurrentIndex = -1;
                            }
                        }

                        if (playlist.isValidIndex(serviceListCurrentIndex)) {
                            playlist.setCurrentIndex(serviceListCurrentIndex);
                        }
                    }

                    // The state is copied so the context menu, which reads the playlist's state,
                    // matches the service.
                    playlist.playbackState = audioService.getState();
                }

                // Reached in every case except the other-playlist return, including when the
                // service had no list at all.
                Podcast19152.this.audioService.setPlaylist(playlist);
                Podcast19152.this.audioService.playerType = 2;
            }
        }
    }
    
    /**
     * Playback broadcasts are ignored unless the service is on this playlist, so another screen's
     * playback does not move this seek bar or status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (isServiceOnPlaylist()) {
                if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName =
                        intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.STATE");

                    int playerType =
                        intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 0);

                    // Any state change may alter several rows' icons, so the whole list is
                    // redrawn.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A broadcast without the extra moves the bar to 0.
                        int seekPosition = intent.getIntExtra(
                                "anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(seekPosition);

                        if (currentTimeView == null) {
                            currentTimeView =
                                    (TextView)findViewById(R.id.time_current);
                        }

                        if (currentTimeView != null) {
                            currentTimeView.setText(
                                    TimeFormatter.formatTime(seekPosition));
                        }
                    }
                }
                else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                }
                else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.ERROR".equals(action)) {
                    String errorMessage =
                        intent.getStringExtra(
                            "anwar.zahid.ceramah.offline.majelis.ulama.extra.ERROR_MESSAGE");
                    
                    if (errorMessage != null) {
                        // Shown in the track title and kept in statusText, so it survives
                        // recreation.
                        showStatus(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts. It redraws on status changes and autoplays finished
     * downloads that asked for it. It also reports deletions of this playlist's files, reruns
     * CacheSyncTask when this screen's cache file loads, and shows cache errors.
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
            }
            else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri =
                    intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    // Only downloads of a uri in this playlist are acted on.
                    int index =
                        playlist != null
                            ? playlist.indexOfUri(uri)
                            : -1;

                    // AUTOPLAY is true for download-and-play requests. A file that was already
                    // cached arrives as ALREADY_IN_CACHE and plays the same way.
                    if (index != -1
                        && intent.getBooleanExtra(
                            "anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY",
                            false)) {

                        // The service takes this playlist before PLAY, so TRACK_INDEX refers to
                        // the right list.
                        if (audioService != null) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                            audioService.setActive(true);
                        }

                        Intent playIntent =
                            new Intent(
                                "anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PLAY",
                                null,
                                Podcast19152.this,
                                AudioService.class);
            
                        playIntent.putExtra(
                            "anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX",
                            index);

                        playIntent.putExtra(
                            "anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE",
                            2);
                        startService(playIntent);
                        // Binding keeps the screen connected to the service that now plays;
                        // bindAudioService skips it when already bound or binding.
                        bindAudioService();
                    }
                }
            }
            else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DELETED".equals(action)) {
                String uri =
                    intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && playlist != null) {
                    int index = playlist.indexOfUri(uri);

                    if (index != -1) {
                        Toast.makeText(
                            Podcast19152.this,
                            R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.LOADED".equals(action)) {
                String filename =
                    intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILENAME");
                
                // Other screens' cache files are ignored; only this screen's file triggers a sync
                // and redraw.
                if (filename != null && filename.equals(CACHE_FILENAME)) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage =
                intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(
                        Podcast19152.this,
                        errorMessage, 
                        Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Delegates to the shared ParentChecker with the material key.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 means no color was found, and the previous color is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int titleTextColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast19152_activity_title);
    }
    
    /**
     * Lower-cases the type, giving podcast_event.
     */
    private static String analyticsEvent() {
        return "Podcast".toLowerCase()
            + "_event";
    }

    /**
     * Restores dialog, status and menu state, then obtains the playlist. If the playlist manager
     * is not already busy, expandable playlists are loaded through it and arrive later in
     * PlaylistManagerReceiver, while others are built from resources and bound at once. If it is
     * busy, its reply arrives through the receiver registered in onStart, and only the flags and
     * spinner are set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast19152_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        boolean showingTrackInfoDialog = false;
        if (savedInstanceState != null) {
            showingTrackInfo =
                savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml =
                savedInstanceState.getString("LastBad7Html");
            
            pendingTrack =
                (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            
            // True when the track info dialog was showing or a fetch for it was pending; it sets
            // the max age of the load below to 0.
            showingTrackInfoDialog = showingTrackInfo || (pendingTrack != null);
            
            trackInfoTitle =
                savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText =
                savedInstanceState.getString("StatusText");

            if (statusText != null) {
                showStatus(statusText);
            }

            startProgressWhenReady =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // Cleared on every create, so recreation never starts playback by itself.
        needsInitialPlay = false;

        if (!Podcast19152_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = 
                Playlist.isExpandable(
                    this,
                    R.array.Podcast19152_track_types,
                    R.array.Podcast19152_track_files);

            if (playlistIsExpandable) {
                needRefreshAction = true;

                // 1440 * 60 * 1000 is 86,400,000 ms, one day. When a track-info dialog is being
                // restored, the max age is 0 instead.
                loadPlaylist(
                    (!showingTrackInfo && !showingTrackInfoDialog)
                    ? 1440 * 60 * 1000
                    : 0);
            }
            else {
                // Non-expandable playlists need no background step: the builder reads the track
                // arrays directly and the adapter is bound right away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.folder = "Podcast19152/podcast_playlist_574847_547916_19152";

                builder = builder.fromResources(
                    this,
                    R.array.Podcast19152_track_files,
                    R.array.Podcast19152_track_titles,
                    R.array.Podcast19152_track_descriptions,
                    R.array.Podcast19152_track_types);

                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;

                builder.activityClassName = "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19152_Episode";

                playlist = builder.build();
                
                bindAdapter();
            }   
        }
        else {
            // On a fresh start the flags are computed here; after recreation the saved values
            // restored above are kept.
            if (savedInstanceState == null) {
                playlistIsExpandable =
                    Playlist.isExpandable(
                        this,
                        R.array.Podcast19152_track_types,
                        R.array.Podcast19152_track_files);
                
                needRefreshAction = playlistIsExpandable;
            }

            // An expansion already running shows the spinner now, or as soon as the menu exists.
            if (Podcast19152_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys then control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad is placed in the contentAdLayout container of audio_main.
        AdLoader.loadAd(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        // Rotation is recorded only when a display is returned.
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Managed dialogs shown by showDialog: 2 is the track info view, and 3 is the indeterminate
     * progress shown while info is fetched. Closing dialog 2 by its button or by cancelling clears
     * showingTrackInfo. Cancelling dialog 3 cancels the fetch, clears the pending state and
     * removes the dialog, so the next showDialog(3) builds and prepares it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        
        switch (id) {
        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);

            dialog = alertBuilder
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                })
                .create();
       break;
        case 3:
            ProgressDialog progDialog = new ProgressDialog(this);
            dialog = progDialog;
            progDialog.setMessage(getString(R.string.getting_track_info));
            progDialog.setIndeterminate(true);
            progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (pendingTask != null) {
                        // cancel(true) allows the running task's thread to be interrupted.
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingTrack = null;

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

    private Toast toast = null;
    /**
     * Share is pinned as an always-shown action with its icon, or removed when showShareAction is
     * false. The refresh item is kept only when the refresh action is needed, and a spinner
     * requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        
        if (showShareAction) {
            MenuItem shareMenuItem =
                menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        
        if (needRefreshAction) {
            // Kept so showRefreshSpinner and hideRefreshSpinner can change its action view.
            refreshMenuItem =
                menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Cancels a running info fetch with interruption and drops the service reference; the bindings
     * were already released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        
        audioService = null;
    }

    /**
     * Toolbar actions. Handled items return true. Anything left false, including the shuffle items
     * and repeat items without a playlist, goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        
        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        Podcast19152.this,
                        audioService.getClass());
                startService(intent);
            }
            result = true;
            break;
        case R.id.refresh:
            // The scroll position is saved first, then the playlist is rebuilt from resources with
            // the spinner running.
            savePlaybackState();
            expandPlaylist();
            
            analyticsEvent();
            getActivityTitleForAnalytics();

            result = true;
            break;
        case R.id.preferences:
            Intent intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            result = true;
            break;
        case R.id.share:

            // With an active service the text is its now-playing text plus the playing uri;
            // otherwise it describes the playlist's current item.
            String description = "";
            if (audioService != null && audioService.isActive()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    description = getString(R.string.listening_to, title);
                }

                // The playing uri is appended even without now-playing text, with a space between
                // them when both exist.
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null) {
                    if (description.length() > 0) {
                        description += " ";
                    }

                    description += item2.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                description =
                    describeTrack(playlist.getCurrentItem());
            }

            // Empty text, or the template with an empty track, falls back to listening to the app
            // name.
            if (description.length() == 0 || description.equals(getString(R.string.listening_to, ""))) {
                description = getString(R.string.listening_to, AppUtils.getAppName(this, shareSourceId));
            }

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, description);

            startActivity(share);

            result = true;
            break;
        case R.id.goto_current_track:
            // The episode screen opens only when the service is on this playlist and it has a
            // current index; otherwise a toast says there is no current track.
            if (playlist != null && audioService != null) {
                boolean playlistOnService = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                
                if (playlistOnService && currentIndex != -1) {
                    Intent gotoTrack = new Intent(this, Podcast19152_Episode.class);
                    gotoTrack.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    gotoTrack.putExtra(
                        "TRACK_INDEX", currentIndex);

                    Podcast19152_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(gotoTrack);
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }

            result = true;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                // Repeat modes chosen from the menu pass no toast text.
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
            break;
        case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            result = false;
            break;
        }
        case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            result = false;
            break;
        }
        }
        
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Runs the context item built in onCreateItemContextMenu: the group id picks the action and
     * the item id is the row index. Every known group reports success even when its action was
     * skipped; unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean success = false;
        int index = item.getItemId();
        if (index != -1) {
            int menuType = item.getGroupId();
            switch (menuType) {
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String description =
                                describeTrack(audioItem);

                            // describeTrack returns the bare template when the row has neither
                            // title nor uri.
                            if (description.equals(getString(R.string.listening_to, ""))) {
                                description = getString(R.string.listening_to, AppUtils.getAppName(this, shareSourceId));
                            }

                            Intent share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, description);

                            startActivity(share);
                        }
                        else {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
                success = true;
                break;
            case 1:
                // Set-as actions first go through write-settings permission when it is missing,
                // then storage permission, then setAsRingtone.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, index);
                    }
                    else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                success = true;
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, index);
                    }
                    else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                success = true;
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, index);
                    }
                    else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                success = true;
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        boolean isStream = audioItem.type.isLiveStream();
                        // Dialog 3's onPrepareDialog starts the info fetch for pendingTrack.
                        pendingTrack = audioItem;
                        showDialog(3);
                    }
                }
                success = true;
                break;
            // Group 11 downloads and then plays, 12 only downloads; the boolean third argument and
            // the AUTOPLAY extra carry that choice. Live streams and local rows are skipped.
            // Without a bound cache service, an intent starts it with the uri and AUTOPLAY.
            case 11:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadAudio(item2.uri, false, true);
                        }
                        else {
                            Intent intent = new Intent(
                                    "anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", item2.uri);
                            intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", true);
                            startService(intent);
                        }

                        analyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                }
                success = true;
                break;
            case 12:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadAudio(item2.uri, false, false);
                        }
                        else {
                            Intent intent = new Intent(
                                    "anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", item2.uri);
                            intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                success = true;
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }
                success = true;
                break;
            case 14:
            case 15:
                playTrack(index);
                
                analyticsEvent();
                getActivityTitleForAnalytics();

                success = true;
                break;
            // Pause and stop apply only when the row is the service's current track on this
            // playlist.
            case 16:
                if (audioService != null && playlist != null
                    && (playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    
                    Intent intent = new Intent(audioService.getPauseAction(),
                        null, Podcast19152.this, audioService.getClass());
                    startService(intent);
                }

                success = true;
                break;
            case 17:
                if (audioService != null && playlist != null
                    && (playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    
                    Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        Podcast19152.this,
                        audioService.getClass());
                    startService(intent);
                }

                success = true;
                break;
            // Rewind: on the current track the service seeks to 0. On any track the saved resume
            // position is reset to 0, so its next play starts from the beginning. The list is
            // redrawn when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean update = false;
                    if ((playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
    
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setPriority(
                                playlist.getUri(index), 0);
                        }
                        
                        update = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setPriority(
                            playlist.getUri(index), 0);
    
                        update = true;
                    }
    
                    if (update) {
                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                
                success = true;
                break;
            // Delete goes to the bound cache service, or through an intent that starts it.
            // AudioCacheServiceReceiver shows a toast when a DELETED broadcast names a uri in this
            // playlist.
            case 19:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteAudio(item2.uri);
                        }
                        else {
                            Intent intent = new Intent(
                                    "anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", item2.uri);
                            startService(intent);
                        }
                    }
                }
                success = true;
                break;
            }
        }

        return 
            success
                ? true
                : super.onContextItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position every time the screen leaves the foreground.
        savePlaybackState();
        configurationChanging = false;
    }

    /**
     * The inflated track info view of dialog 2 and the text it shows. The strings and scroll
     * offset are saved in onSaveInstanceState and restored in onCreate, so the dialog returns with
     * the same content after recreation.
     */
    View trackInfoView;
    
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Fills a dialog just before it shows. For dialog 2, each section's heading, separator and
     * text are shown when its value is non-empty and set to GONE otherwise; for example, an empty
     * artist hides all three artist views. For dialog 3, it starts the fetch that will replace it
     * with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                if (trackInfoView != null)
                {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            // An empty title shows the no-title string instead of a blank line.
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                }
                
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistSeparator != null)
                    {
                        artistSeparator.setVisibility(View.VISIBLE);
                    }
                    
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistSeparator != null)
                    {
                        artistSeparator.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumSeparator = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumSeparator != null)
                    {
                        albumSeparator.setVisibility(View.VISIBLE);
                    }
                    
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumSeparator != null)
                    {
                        albumSeparator.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearSeparator = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearSeparator != null)
                    {
                        yearSeparator.setVisibility(View.VISIBLE);
                    }
                    
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearSeparator != null)
                    {
                        yearSeparator.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastSeparator != null)
                    {
                        shoutcastSeparator.setVisibility(View.VISIBLE);
                    }
                    
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastSeparator != null)
                    {
                        shoutcastSeparator.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionSeparator != null)
                    {
                        descriptionSeparator.setVisibility(View.VISIBLE);
                    }
                    
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved offset is applied after the new text has been
                            // laid out and the view can scroll that far.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionSeparator != null)
                    {
                        descriptionSeparator.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem item = pendingTrack;
            if (item != null) {
                // Live streams fetch server metadata with MetadataFetchTask. Other items read
                // artist, album and year either from an asset file descriptor or from the remote
                // uri.
                if (item.type.isLiveStream()) {
                    String url = item.uri;
                    // A stream whose last fetch failed is not fetched again and shows empty info
                    // at once.
                    if (isNewHtml(url)) {
                        pendingTrack = item;

                        // Both outcomes end in showTrackInfo: success with the fetched info,
                        // failure with the empty info.
                        MetadataFetchTask.DownloadCallback listener = new MetadataFetchTask.DownloadCallback() {
                            public void onResult(TrackInfo2 trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }

                            // The write is posted to the handler, so lastBadHtml is set on the
                            // thread that created the handler, this activity's main thread. The
                            // dialog then shows empty info.
                            public void onError(final String html, int errorCode) {
                                if (handler != null) {
                                    handler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                lastBadHtml = html;
                                            }
                                        }
                                    );
                                }
                                showTrackInfo(item, TrackInfo2.empty());
                            }
                        };

                        // Stored in pendingTask so cancelling dialog 3 or destroying the activity
                        // can cancel it.
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        pendingTask = task;
                        task.execute(url);
                    }
                    else {
                        final TrackInfo2 trackInfo = TrackInfo2.empty();
                        showTrackInfo(item, trackInfo);
                    }
                }
                else {
                    pendingTrack = item;
                    
                    // Tag reads from assets and from remote files report through this same
                    // callback.
                    InfoCallback listener = new InfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            showTrackInfo(item, trackInfo);
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            // Assets live under the playlist folder: a uri of a.mp3 in folder F
                            // opens F/a.mp3, and with no folder the uri is used as is.
                            String filename = item.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            
                            AssetFileDescriptor fd =
                                getAssets().openFd(filename);
                            task.execute(fd);
                        } catch (IOException e) {
                            // If the asset cannot be opened, pending state is cleared and dialog 2
                            // opens with only the item's title and description.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;
                            
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        final TrackInfo2 trackInfo = null;
                                        showTrackInfo(item, trackInfo);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Remote non-stream items read their tags from the uri itself.
                        UrlInfoTask task = new UrlInfoTask(listener);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else {
                // Nothing is pending, for example after a cancelled fetch, so the progress dialog
                // is removed. The removal is posted so it runs after this prepare returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * True for a non-null string other than the last failed one, so only the most recent failure
     * is remembered.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Shows stream metadata. Pending fields are cleared at once, and the dialog work is posted so
     * it runs on the main thread whichever thread calls in.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 info) {
        pendingTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        
                        // A null info and the shared empty instance, compared by identity, both
                        // mean no metadata: the dialog gets the title only and an empty server
                        // section.
                        if (info == null || info == TrackInfo2.empty()) {
                            trackInfoTitle = audioItem.title;
                            
                            trackInfoShoutcast = "";
                        }
                        else {
                            String sep = System.getProperty("line.separator"); 
                            
                            // With a song title, the item title and the song title are separated
                            // by a blank line.
                            if (info.getSongTitle().length() > 0) {
                                trackInfoTitle = audioItem.title + sep + sep + info.getSongTitle();
                            }
                            else {
                                trackInfoTitle = audioItem.title;
                            }

                            // Server block, one value per line: online when status is non-zero,
                            // else offline; then current and unique listeners, peak, maximum and
                            // bitrate.
                            trackInfoShoutcast =
                                new StringBuilder()
                                    .append(
                                        (info.status != 0)
                                            ? getString(R.string.metadata_status_online)
                                            : getString(R.string.metadata_status_offline))
                                .append(sep)
                                .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                                .append(sep)
                                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                                .append(sep)
                                    .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                                .append(sep)
                                    .append(getString(R.string.metadata_bitrate, info.bitrate))
                                .toString(); 
                        }
                        // Streams have no tags, so onPrepareDialog hides these sections.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = audioItem.description;
                        
                        trackInfoScrollY = 0;

                        // The flag is set before showDialog so onPrepareDialog fills the view.
                        showingTrackInfo = true;
                        showDialog(2);
                        
                        isNewHtml(audioItem.uri);
                    }
                }
            );
        }
    }

    /**
     * Shows the tags an asset or URL task read, with the item's title and description; a null info
     * shows no tags. As above, pendingTask and pendingTrack are cleared first.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo info) {
        pendingTask = null;
        pendingTrack = null;

        handler.post(
            new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    trackInfoTitle = audioItem.title;
                    // A null info leaves artist, album and year empty, which hides those sections.
                    trackInfoArtist = info != null ? info.artist : "";
                    trackInfoAlbum = info != null ? info.album : "";
                    trackInfoYear = info != null ? info.year : "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                }
            }
        );
    }

    /**
     * Runs after each supportInvalidateOptionsMenu. The go-to-current-track item shows only while
     * the service plays this playlist and the playlist has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoItem =
            menu.findItem(R.id.goto_current_track);

        if (gotoItem != null) {
            if (playlist != null && audioService != null) {
                boolean playlistOnService =
                    playlist.isSameAs(audioService.getPlaylist());
                
                int currentIndex = playlist.getCurrentIndex();

                gotoItem.setVisible(
                    (playlistOnService && currentIndex != -1));
            }
            else {
                gotoItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * On return from the background, an expandable playlist is refreshed according to the
     * manager's stored status. EXPANDED expands again, SAVED loads the saved copy up to a day old,
     * and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdLoader.reset();

            PlaylistStatus expandStatus =
                Podcast19152_PlaylistManager.readStatus(this);

            if (expandStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (expandStatus == PlaylistStatus.SAVED) {
                loadPlaylist(1440 * 60 * 1000);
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
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back under the same keys. pendingTrack is stored so that a fetch
     * under way counts as an open dialog after recreation. The scroll offset is read from the live
     * dialog only while it shows; otherwise the last stored value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        if (pendingTrack != null) {
            savedState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedState.putString("StatusText", statusText);
    }

    /**
     * Binds both services, each guarded by its bound and binding flags, and registers each
     * receiver once. onStop unbinds, unregisters and nulls them, which lets the next onStart
     * register again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Play mode is read again on each start, so preference changes take effect.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        bindAudioService();

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            
            bindService(
                new Intent(
                    "anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.START",
                    null,
                    this,
                    AudioCacheService.class),
                cacheConnection,
                Context.BIND_AUTO_CREATE);
        }

        if (cacheReceiver == null) {
            // The cache filter matches all seven cache actions that AudioCacheServiceReceiver
            // tests, each with the default category.
            IntentFilter cacheBroadcaateIntentFilter = new IntentFilter(
                "anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADED");
            cacheBroadcaateIntentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.STATUS_CHANGE");
            cacheBroadcaateIntentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheBroadcaateIntentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DELETED");
            cacheBroadcaateIntentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.LOADED");
            cacheBroadcaateIntentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.CANCELLED");
            cacheBroadcaateIntentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ERROR");
            cacheBroadcaateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, cacheBroadcaateIntentFilter);
            }
        }
        if (audioReceiver == null) {
            // The playback filter matches the five AudioService broadcasts that
            // AudioServiceReceiver tests.
            IntentFilter playbackBroadcaastIntentFilter = new IntentFilter(
                "anwar.zahid.ceramah.offline.majelis.ulama.broadcast.STATE_CHANGED");
            playbackBroadcaastIntentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playbackBroadcaastIntentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.POSITION_CHANGED");
            playbackBroadcaastIntentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.TRACK_CHANGED");
            playbackBroadcaastIntentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.ERROR");
            playbackBroadcaastIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, playbackBroadcaastIntentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter saveRingtoneAction =
                new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.RINGTONE_SET");
            saveRingtoneAction.addAction("anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.ERROR");
            saveRingtoneAction.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, saveRingtoneAction);
            }
        }
        if (playlistReceiver == null)
        {
            // Playlist manager replies: loaded, not loaded, saved, expanded and error.
            IntentFilter saveAction = 
                new IntentFilter(
                    "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19152.PlaylistManager.broadcast.PLAYLIST_LOADED");

            saveAction.addAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19152.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            saveAction.addAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19152.PlaylistManager.broadcast.PLAYLIST_SAVED");
            saveAction.addAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19152.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            saveAction.addAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19152.PlaylistManager.broadcast.ERROR");
            saveAction.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, saveAction);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving it.
        if (playlistIsExpandable && !Podcast19152_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelled before the unbinding below; the loop checks isCancelled on each row.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A binding still in progress is also unbound, since bindService was already called.
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        // The adapter lets go of the cache store before the cache service is unbound.
        PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStore((AudioCacheStore)null);
        }

        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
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

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are dropped and found again lazily; the spinner is stopped and any pending spinner
        // request is cleared.
        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    /**
     * With the refresh item present, its action view becomes the progress layout. Without it the
     * request is stored, and onCreateOptionsMenu starts it once the item exists.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }
    
    /**
     * Removes the action view so the item shows its normal icon, and drops any stored request.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        
        startProgressWhenReady = false;
    }
}
