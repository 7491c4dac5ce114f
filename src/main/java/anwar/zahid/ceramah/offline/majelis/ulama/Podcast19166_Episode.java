/*
 * Shows one episode of a podcast playlist and controls its playback and offline download through
 * two bound services. An audio service plays playlist tracks, and a cache service downloads files,
 * reports their status and keeps a saved position per file. onStart takes the playlist from
 * Podcast19166_PlaylistManager, shows the track from saved state or the TRACK_INDEX extra, binds
 * both services and registers three broadcast receivers; onStop saves the cache file and undoes
 * all of that. User actions reach the services as direct calls or started intents, and the
 * receivers apply the services' broadcasts only when they concern the displayed file or track.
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

import anwar.zahid.ceramah.offline.majelis.ulama.AudioService.PlaybackState;
import anwar.zahid.ceramah.offline.majelis.ulama.CacheItem.CacheStatus;

import java.util.Date;

public class Podcast19166_Episode extends AndromoActivity {
    /**
     * Name of the cache file this screen uses. The cache service is asked for it on connect and
     * told to write it in onStop. LOADED broadcasts are matched against it, so a cache load for
     * some other file does not refresh this screen's menu items.
     */
    private static final String CACHE_FILENAME = "Podcast19166_cache.dat";
    /**
     * Gates the Download and Download-and-play entries of the context menu, and in
     * onPrepareOptionsMenu the download, cancel and delete options. It is static, so every
     * instance of this activity sees the same value.
     */
    private static boolean downloadEnabled = true;
    /**
     * Shared by all instances. isParentReachable passes it this activity and the key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Resolved in onCreate from this podcast's key and read only in loadTrack to build the podcast
     * name. -1 means it has not been resolved yet.
     */
    int podcastId = -1;
    /**
     * The playlist shown on screen. Once the audio service connects, this may be replaced by the
     * service's own playlist object when both hold the same items, so both sides then read the
     * same current index.
     */
    private Playlist playlist;
    /**
     * Index of the displayed episode. It stays -1 until loadTrack accepts an index that has an
     * item. It is compared with the service's currentIndex to decide whether the on-screen track
     * is the one loaded in the player, and it is saved as "Track" when the activity is recreated.
     */
    private int currentTrack = -1;
    /**
     * Options menu items captured in onCreateOptionsMenu. They stay null until the menu is built,
     * which is why every method that updates them checks for null first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * When false, onCreateOptionsMenu removes the share action instead of pinning it to the
     * toolbar.
     */
    private boolean shareEnabled = true;
    /**
     * Mode used by the play button and the context menu's Play entry, reread from
     * PodcastPreferences in every onStart. In playTrack, STREAM streams uncached remote items; any
     * other mode starts a full download with autoplay instead.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Set only from the binder in audioConnection and cleared on disconnect or in onStop. Binding
     * is asynchronous, so every use checks for null.
     */
    private AudioService audioService;
    /**
     * audioBound turns true once the connection arrives. audioBinding marks that bindService was
     * already called, so onStart does not bind twice, and onStop still unbinds a binding whose
     * connection has not arrived yet.
     */
    private boolean audioBound;
    private boolean audioBinding;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    /**
     * Same pair of flags as for the audio service, guarding the bind in onStart and the unbind in
     * onStop for the cache service.
     */
    private boolean cacheConnected;
    private boolean cacheBinding;
    /**
     * Each receiver is non-null exactly while it is registered. onStart creates and registers any
     * that are missing, and onStop unregisters them and sets them back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Looked up lazily on the first download broadcast for the current file, then reused to show
     * or hide download progress.
     */
    private ProgressBar downloadProgress;
    /**
     * Handler created with the activity, used to restore the status text 4500 ms after a "file
     * deleted" message.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Tint applied to the play/pause icons and the player texts. applyToolbarColor replaces this
     * starting value with the toolbar theme's color or the swatch accent.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * These views are found lazily with findViewById and cached. onStop clears seekBar and
     * statusText, so they are found again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Toolbar swatch color kept by onToolbarSwatchReady and painted on the controls and the
     * header.
     */
    private int swatchColor;
    /**
     * updatePlayPauseButtons puts one of these two listeners on the buttons container, so a tap
     * anywhere on it plays or pauses according to the state shown.
     */
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();
    /**
     * Connection to the audio service. On connect it syncs the UI and reconciles playlists. It
     * hands over its own playlist when the service has none or is idle, adopts the service's
     * playlist when both hold the same items, and leaves the service alone while it prepares,
     * plays or pauses something else. Without a playlist of its own, it adopts the service's
     * playlist if that one was set for player type 2 and for this activity class.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            // The binder holds a reference to the service that can come back null. In that case
            // nothing else happens and audioBound stays false.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService != null) {
                audioBound = true;

                // Sync playback UI
                syncPlaybackUi();

                // Handle playlist
                if (playlist != null) {
                    Playlist otherPlaylist = audioService.getPlaylist();
                    if (otherPlaylist == null || otherPlaylist.size() == 0) {
                        // No playlist loaded in service, assign ours
                        audioService.setPlaylist(playlist);
                        // 2 is the player type this activity sends in every PLAYER_TYPE extra. It
                        // is the same value checked by getPlayerType() on a later connection and
                        // by the STATE_CHANGED receiver.
                        audioService.playerType = 2;
                    } else if (playlist.isSameAs(otherPlaylist)) {
                        // Service has a playlist with same items
                        playlist = otherPlaylist;
                    } else if (otherPlaylist.playbackState == PlaybackState.Preparing ||
                        otherPlaylist.playbackState == PlaybackState.Playing ||
                        otherPlaylist.playbackState == PlaybackState.Paused) {
                        // Service is already playing something
                    } else {
                        // Service is not yet playing, set our playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Whether this playlist is active in the service decides the go-to-track item,
                    // so the options menu is rebuilt after the reconciliation.
                    supportInvalidateOptionsMenu();
                    if (audioService != null) {
                        // Blink the current time if the displayed track is paused in the service
                        if (playlist.getCurrentIndex() == currentTrack) {
                            if (audioService.state == PlaybackState.Paused) {
                                AudioItem audioItem = playlist.getCurrentItem();
                                if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem()))
                                    startBlinking();
                            }
                        }
                    }
                } else {
                    // If we don't have a playlist assigned, check if the service has one
                    // and display the episode if it's the one we want
                    Playlist otherPlaylist = audioService.getPlaylist();
                    // Requires a non-empty playlist set with player type 2 and a class-name match,
                    // either exact or by containing the stored fragment. A playlist recorded for
                    // another activity class is left alone.
                    if (otherPlaylist != null && otherPlaylist.size() > 0 &&
                            audioService.getPlayerType() == 2) {
                        // Service has a playlist assigned
                        String className = Podcast19166_Episode.this.getClass().getName();
                        if (className.equals(otherPlaylist.activityClassName) ||
                            className.contains(otherPlaylist.classNameFragment)) {
                            // Take the playlist from the service
                            playlist = otherPlaylist;
                            // Shows the service's current track, which also sets currentTrack and
                            // refreshes status, times and menu items.
                            Podcast19166_Episode.this.loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Runs when the service connection is lost. audioBinding is not reset here, so onStop
        // still calls unbindService.
        @Override
        public final void onServiceDisconnected(ComponentName component) {
            audioBound = false;
            audioService = null;
        }
    };
    private boolean blinkOn;
    /**
     * Connection to the cache service. On connect it requests this screen's cache file, shows the
     * cache status of the displayed file and moves the seek bar to that file's saved position. The
     * saved position is skipped when the displayed track is the one loaded in the audio service,
     * because syncPlaybackUi shows the live position then.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            // Set even when the reference comes back null, so onStop still unbinds.
            cacheConnected = true;
            if (cacheService != null) {
                // The cache service later sends a LOADED broadcast carrying this file name, which
                // AudioCacheServiceReceiver answers by refreshing the download items.
                cacheService.requestFile(CACHE_FILENAME);
                // Show the status and the saved position of the current file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrack);
                    if (audioItem != null) {
                        updateStatusForFile(audioItem.uri);
                        if (audioService != null) {
                            // If the audio service is bound and already holds this track, its live
                            // position wins over the saved one.
                            boolean isLoadedTrack = (playlist.isSameAs(audioService.getPlaylist()) &&
                                    audioService.currentIndex == currentTrack);
                            if (!isLoadedTrack)
                                restoreProgress(audioItem.uri);
                        } else {
                            restoreProgress(audioItem.uri);
                        }
                    }
                    // Refresh the download menu items
                    updateDownloadItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            cacheConnected = false;
            cacheService = null;
        }
    };
    /**
     * Each tick flips the current-time text. blinkOn starts false, so the first tick hides the
     * text, the second shows it, and so on. stopBlinking makes the text visible again, so a stop
     * never leaves it hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                if (blinkOn)
                    currentTimeText.setVisibility(View.VISIBLE);
                else
                    currentTimeText.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Polls the audio service every 1000 ms while it plays. The seek bar and time text move only
     * when the displayed track is the loaded one. The runnable reschedules itself only while
     * playing, so a pause or stop ends the loop, and a position of 0 or less resets the bar and
     * time to zero.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean isLoadedTrack = (playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            audioService.currentIndex == currentTrack);
                    if (isLoadedTrack) {
                        int position = audioService.getPosition();
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.formatTime(position));
                        } else
                            resetProgress();
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Finds the seek bar on first use and caches it. Callers still check for null in case the
     * layout lacks it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Returns the cache service's status for the file, or fallback when there is none. Example: a
     * DOWNLOADED file with fallback PLAYING gives DOWNLOADED. An unknown file, reported as NONE,
     * gives PLAYING, and so does any file when the cache service is unbound.
     */
    private CacheStatus resolveCacheStatus(String filename, CacheStatus fallback) {
        CacheStatus status = (cacheService != null) ? cacheService.getStatus(filename) : CacheStatus.NONE;
        return (status == CacheStatus.NONE) ? fallback : status;
    }

    /**
     * Returns the seek bar's progress, which is in the same units as the audio service's
     * getPosition and getDuration. playTrack sends it as SEEK_TO. Without a seek bar it returns 0,
     * so playback starts from the beginning.
     */
    private int getSeekPosition() {
        int seekTo = 0;
        if (getSeekBar() != null)
            seekTo = seekBar.getProgress();
        return seekTo;
    }

    /**
     * URI of the displayed item, or an empty string when there is no playlist or no item at
     * currentTrack (for example while it is -1). Broadcast receivers compare incoming file names
     * with this value.
     */
    private String getCurrentFile() {
        String currentFile = "";
        if (playlist != null && playlist.getItem(currentTrack) != null)
            currentFile = playlist.getItem(currentTrack).uri;
        return currentFile;
    }

    /**
     * Null and empty names are rejected before comparing, so when nothing is displayed no
     * POSITION_CHANGED broadcast can match.
     */
    private boolean isCurrentFile(String filename) {
        return (filename != null && filename.length() > 0) && (filename.equals(getCurrentFile()));
    }

    /**
     * True only when the service holds a playlist with the same items and its current index equals
     * the displayed track. This decides whether pause, seek and progress updates act on the
     * service.
     */
    private boolean isCurrentTrackLoaded() {
        boolean result = false;
        if (audioService != null && playlist != null)
            if (playlist.isSameAs(audioService.getPlaylist()))
                if (audioService.currentIndex == currentTrack)
                    result = true;
        return result;
    }

    /**
     * Weaker than isCurrentTrackLoaded: it only requires the service to hold this playlist,
     * whatever track it is on. Rewind and Stop use it.
     */
    private boolean isPlaylistActive() {
        boolean result = false;
        if (audioService != null && playlist != null)
            if (playlist.isSameAs(audioService.getPlaylist()))
                result = true;
        return result;
    }

    /**
     * Shows go-to-current-track when the service holds this playlist at a different index than the
     * one on screen. For example, service at 3 and screen at 1 shows it; both at 3 hides it. The
     * menu is invalidated only when visibility actually changes.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean currentVisibility = gotoTrackItem.isVisible();
            boolean visible = (audioService != null &&
                    currentTrack != -1 &&
                    isPlaylistActive() &&
                    playlist.getCurrentIndex() != currentTrack);
            if (currentVisibility != visible) {
                gotoTrackItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes download, cancel and delete visibility from the cache service. All three are
     * hidden when the cache service or playlist is missing. The menu is rebuilt once at the end,
     * and only if some visibility changed.
     */
    private void updateDownloadItems() {
        boolean needsInvalidate = false;
        if (cacheService != null && playlist != null) {
            String filename = getCurrentFile();
            AudioItem audioItem = playlist.getItem(currentTrack);
            // remote means a remote item that is not yet in the cache. Download and cancel require it.
            boolean remote = (audioItem != null) &&
                             audioItem.isRemote() &&
                             !cacheService.isCached(filename);
            if (downloadItem != null) {
                boolean currentVisibility = downloadItem.isVisible();
                // Download needs an uncached remote item whose status canDownload accepts, such as
                // NONE or CANCELLED.
                boolean visible = remote && canDownload(filename);
                if (currentVisibility != visible) {
                    downloadItem.setVisible(visible);
                    needsInvalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean currentVisibility = cancelDownloadItem.isVisible();
                // Cancel is shown here only for DOWNLOADING. onPrepareOptionsMenu also shows it
                // for QUEUED.
                boolean visible = remote && (cacheService != null) &&
                                  (cacheService.getStatus(filename) == CacheStatus.DOWNLOADING);
                if (currentVisibility != visible) {
                    cancelDownloadItem.setVisible(visible);
                    needsInvalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean currentVisibility = deleteItem.isVisible();
                // Delete is shown for remote items already in the cache, the opposite case from
                // download.
                boolean visible = (audioItem != null) && audioItem.isRemote() &&
                                  cacheService.isCached(getCurrentFile());
                if (currentVisibility != visible) {
                    deleteItem.setVisible(visible);
                    needsInvalidate = true;
                }
            }
        } else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    needsInvalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    needsInvalidate = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    needsInvalidate = true;
                }
            }
        }

        if (needsInvalidate)
            supportInvalidateOptionsMenu();
    }

    /**
     * False whenever the cache service is unbound, so cancel entries stay hidden then.
     */
    private boolean isQueuedOrDownloading(String filename) {
        boolean result = false;
        if (cacheService != null) {
            CacheStatus status = cacheService.getStatus(filename);
            if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING)
                result = true;
        }
        return result;
    }

    /**
     * False for QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, true for any other status. Always
     * false while the cache service is unbound.
     */
    private boolean canDownload(String filename) {
        boolean result = false;
        if (cacheService != null) {
            CacheStatus status = cacheService.getStatus(filename);
            if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING ||
                    status == CacheStatus.DOWNLOADED || status == CacheStatus.PLAYING) {
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Does nothing without a cache service, so the status text keeps its previous value until the
     * service connects.
     */
    private void updateStatusForFile(String filename) {
        if (cacheService != null) {
            CacheStatus status = cacheService.getStatus(filename);
            updateStatusText(status);
        }
    }

    /**
     * Looks up and caches the total-time view on first use. If the layout lacks it, the text is
     * dropped.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(text);
    }

    /**
     * Same lazy lookup for the current-time text, which the blinker and the progress updates also
     * use.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(text);
    }

    /**
     * true shows pause, hides play and routes container taps to pauseListener; false does the
     * reverse. The container listener and both buttons are changed together, so a tap on the
     * container always matches the button shown.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Update both play and pause buttons
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        // Update the click listener on the buttons container
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            buttonsView.setOnClickListener((playing) ? pauseListener : playListener);
        if (playButton != null)
            playButton.setVisibility((playing) ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility((playing) ? View.VISIBLE : View.GONE);
    }

    /**
     * Aligns the seek bar, time texts and play/pause buttons with the service. Live duration and
     * position are used only when the service is prepared and the displayed track is loaded.
     * Otherwise the file's saved position from the cache service is shown, or zero. It also
     * installs the seek listener and starts the progress poll when playing, and returns early
     * without a seek bar or an audio service.
     */
    private void syncPlaybackUi() {
        // Looked up afresh each time, because onStop clears the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null)
            return;
        boolean isLoadedTrack = false;
        if (playlist != null && playlist.isSameAs(audioService.getPlaylist()))
            if (audioService.currentIndex == currentTrack)
                isLoadedTrack = true;
        // Load track duration and position from service if available, otherwise
        // from the cache service
        if (audioService.isPrepared() && isLoadedTrack) {
            // We need to use seekBar.setProgress to sync the seekBar to the service
            // audio player This should ONLY be called if the loaded track is the
            // current track
            seekBar.setMax(audioService.getDuration());
            int position = audioService.getPosition();
            if (position > 0) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.formatTime(position));
            } else
                resetProgress();
            // A duration of 0 or less, for example before the player knows it, shows "0:00".
            int duration = audioService.getDuration();
            if (duration > 0)
                setTotalTimeText(TimeFormatter.formatTime(duration));
            else
                setTotalTimeText("0:00");
            // Schedule UI update if playing
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        } else {
            // Get the saved position of the audio item from the cache service
            AudioItem audioItem = (playlist != null) ? playlist.getItem(currentTrack) : null;
            if (cacheService != null && audioItem != null) {
                // getPriority returns the value stored through setPriority, which this class
                // writes as the file's playback position.
                int position = cacheService.getPriority(audioItem.uri);
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                } else
                    resetProgress();
            } else {
                // If none of the above is available, reset the seekBar to zero
                seekBar.setProgress(0);
            }
        }
        // Only user drags act. The service seeks only when the displayed track is the loaded one,
        // but the time text and the saved position change either way. A later play then starts
        // from the dragged point through getSeekPosition.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                if (fromUser && audioService != null) {
                    boolean isLoadedTrack = (playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            audioService.currentIndex == currentTrack);
                    if (isLoadedTrack)
                        audioService.seekTo(progress);
                    setCurrentTimeText(TimeFormatter.formatTime(progress));
                    // Save the position in the cache service
                    if (cacheService != null)
                        cacheService.setPriority(getCurrentFile(), progress);
                }
            }
        });
        // Pause is shown only when the service is playing the displayed track. If the service
        // plays another track, this screen keeps the play button.
        updatePlayPauseButtons((audioService.isPlaying() && isLoadedTrack));
    }

    /**
     * Puts the seek bar and the current-time text back to zero. Also called when a non-positive
     * position arrives.
     */
    private void resetProgress() {
        // Sets both the seekBar and the current time TextView to zero
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Shows free text, such as buffering, download progress or error messages, instead of a
     * CacheStatus label.
     */
    private void showStatus(String status) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(status);
    }

    /**
     * Starting the service before binding keeps it running after onStop unbinds. When already
     * bound, onServiceConnected will not run again, so the UI is synced right here.
     */
    private void startAudioService(Intent serviceIntent) {
        // Start the playback service, bind to it if required and sync
        // the playback UI if already bound
        startService(serviceIntent);
        if (!audioBound) {
            audioBinding = true;
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        } else {
            syncPlaybackUi();
        }
    }

    /**
     * Only positive saved positions move the bar. A position of 0 leaves whatever the bar already
     * shows.
     */
    private void restoreProgress(String filename) {
        if (cacheService != null) {
            int position = cacheService.getPriority(filename);
            if (position > 0 && getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.formatTime(position));
            }
        }
    }

    /**
     * STOPPED and READY blank the status line. Every other status shows its label.
     */
    private void updateStatusText(CacheStatus status) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            if (status != CacheStatus.STOPPED && status != CacheStatus.READY)
                statusText.setText(status.getLabel(this));
            else
                statusText.setText("");
        }
    }

    /**
     * BlinkTimer drives the blinker runnable, which toggles the current-time text.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Does nothing when the current-time text has not been looked up yet, since there is nothing
     * to make visible.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts playback of the displayed track, choosing a path by item kind. Local files, assets
     * and cached remote items go to the audio service with the track index and the seek bar
     * position. An uncached remote item is streamed in STREAM mode and otherwise downloaded with
     * autoplay. A live stream does nothing here.
     */
    private void playTrack(PlayMode playMode) {
        if (playlist != null && playlist.isValidIndex(currentTrack)) {
            if (audioService != null) {
                // Gives the service this playlist before the PLAY intent, so TRACK_INDEX refers to
                // this playlist. This happens only when the service is already bound.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem audioItem = playlist.getItem(currentTrack);
            if (audioItem != null) {
                // Local and bundled items go straight to the service.
                if (audioItem.isLocalFile() || audioItem.isAsset()) {
                    // Just start the service
                    Intent serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PLAY", null,
                        this.getApplicationContext(), AudioService.class);
                    serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", currentTrack);
                    serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
                    // Pass current position to queue/playback service
                    int position = getSeekPosition();
                    serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_TO", position);
                    if (cacheService != null) {
                        cacheService.setPriority(audioItem.uri, position);
                    }
                    updateStatusText(CacheStatus.PLAYING);
                    startAudioService(serviceIntent);
                } else if (audioItem.isLiveStream()) {
                    // Live streams are not handled here
                } else if (audioItem.isRemote()) {
                    if (cacheService != null) {
                        if (cacheService.isCached(audioItem.uri)) {
                            // Use service player
                            Intent serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PLAY", null,
                                this.getApplicationContext(), AudioService.class);
                            serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", currentTrack);
                            serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
                            int position = getSeekPosition();
                            serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_TO", position);
                            cacheService.setPriority(audioItem.uri, position);
                            // The status reads STREAMING while the service is still streaming this
                            // same file, and PLAYING otherwise.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                                    audioService.isStreaming())
                                updateStatusText(CacheStatus.STREAMING);
                            else
                                updateStatusText(CacheStatus.PLAYING);
                            startAudioService(serviceIntent);
                        } else if (playMode == PlayMode.STREAM) {
                            // Stream the file
                            Intent serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PLAY", null,
                                this.getApplicationContext(), AudioService.class);
                            serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", currentTrack);
                            serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
                            int position = getSeekPosition();
                            serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_TO", position);
                            cacheService.setPriority(audioItem.uri, position);
                            // The opposite test from the cached branch: the status reads PLAYING
                            // if the service already plays this file from the cache, and STREAMING
                            // otherwise.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                                    audioService.isPlayingFromCache())
                                updateStatusText(CacheStatus.PLAYING);
                            else
                                updateStatusText(CacheStatus.STREAMING);
                            startAudioService(serviceIntent);
                        } else if (canDownload(audioItem.uri)) {
                            // Use download service to download complete file first
                            String url = audioItem.uri;
                            if (url != null && url.length() > 0) {
                                // Downloads need external storage. Without it the user gets a
                                // toast and nothing is queued.
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    cacheService.setPriority(audioItem.uri, getSeekPosition());
                                    boolean result = cacheService.downloadAudio(url, false, true);
                                    if (!result) {
                                        // Unable to start download
                                        Toast.makeText(this, R.string.error_unable_to_start_download,
                                            Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available,
                                        Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Adds an entry only if its id is not already in the menu, so the same id never appears twice.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int stringId) {
        // Only add the menu item if it is not already present
        MenuItem menuItem = menu.findItem(itemId);
        if (menuItem == null)
            menu.add(0, itemId, 0, stringId);
    }

    /**
     * Pauses only when the displayed track is the one loaded in the service. The file is marked
     * PAUSED in the cache service before the PAUSE intent goes out.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            if (playlist.isSameAs(audioService.getPlaylist()) &&
                    audioService.currentIndex == currentTrack) {
                // Mark the file as paused in the cache service
                if (cacheService != null)
                    cacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
                Intent serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PAUSE", null,
                    this.getApplicationContext(), AudioService.class);
                startService(serviceIntent);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String activityTitle = getString(R.string.Podcast19166_activity_title);
        return activityTitle;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Paints the controls and the header with the swatch color when one exists, then tints the
     * icons and texts with the accent color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        // -1 means no swatch background color is available
        if (toolbarColor != -1) {
            swatchColor = toolbarColor;
            LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
            if (container != null)
                container.setBackgroundColor(swatchColor);
            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null)
                header.setBackgroundColor(swatchColor);
        }
        applyToolbarColor(accentColor);
    }

    /**
     * Asks the shared ParentChecker with this activity and the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Calls finish before the default back handling.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Handles the ids 11 to 19 that onCreateContextMenu adds. Download, download-and-play and
     * delete fall back to started intents when the cache service is not bound. Cancel and Rewind
     * act only through bound services.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case 15: // Play
                // Play uses the preferred playMode. Stream (14) forces STREAM even if the
                // preference would download first.
                playTrack(playMode);
                getActivityTitleForAnalytics();
                return true;
            case 14: // Stream
                playTrack(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case 12: // Download
                // Download without autoplay. The third argument and the AUTOPLAY extra both carry
                // false.
                if (cacheService != null)
                    cacheService.downloadAudio(getCurrentFile(), false, false);
                else {
                    Intent serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DOWNLOAD", null,
                        this.getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", getCurrentFile());
                    serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                return true;
            case 11: // Download and play
                // Download and play. The autoplay flag is true, so AudioCacheServiceReceiver
                // starts playback on DOWNLOADED.
                if (cacheService != null)
                    cacheService.downloadAudio(getCurrentFile(), false, true);
                else {
                    Intent serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DOWNLOAD", null,
                        this.getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", getCurrentFile());
                    serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", true);
                    startService(serviceIntent);
                }
                getActivityTitleForAnalytics();
                return true;
            case 13: // Cancel download
                if (cacheService != null)
                    cacheService.cancelDownload(getCurrentFile());
                return true;
            case 19: // Delete
                if (cacheService != null)
                    cacheService.deleteAudio(getCurrentFile());
                else {
                    Intent serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DELETE", null,
                        this.getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", getCurrentFile());
                    startService(serviceIntent);
                }
                return true;
            case 16: // Pause
                if (isCurrentTrackLoaded())
                    pausePlayback();
                return true;
            case 18: // Rewind
                // Seeks the service to 0 whenever this playlist is active, even if the service is
                // on another track. It clears the saved position of the service's current item,
                // but moves the bar only when the displayed track is loaded.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                            cacheService.setPriority(audioItem.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackLoaded()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case 17: // Stop
                // Stop goes to the service as a started intent, and only while this playlist is
                // active there.
                if (isPlaylistActive()) {
                    Intent serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.STOP", null,
                        this.getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Wires the buttons and their context menus, resolves the podcast id and tries to show the
     * saved or requested track, then loads the ad and sets the tint.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast19166_activity_title);
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);
        if (podcastId == -1)
            podcastId = AppUtils.getPodcastId(this, "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19166");
        // currentTrack is restored from the key written in onSaveInstanceState. onStart displays
        // it again once a playlist is present.
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            currentTrack = savedInstanceState.getInt("Track");
            if (playlist != null && currentTrack != -1)
                loadTrack(currentTrack);
        }
        // This runs only when a playlist is already set. Otherwise onStart fetches the playlist
        // and loads the TRACK_INDEX track.
        if (playlist != null && currentTrack == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast19166_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }

        // Ads
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Tint the controls with the toolbar theme's color
        applyToolbarColor(-1);
    }

    /**
     * Tints the play/pause buttons and the player texts.
     *
     * @param accentColor the color to use, or -1 to use the toolbar theme's color
     */
    private void applyToolbarColor(int accentColor) {
        // With -1 the tint comes from the theme named by the toolbar_theme attribute. If that
        // resolves to 0, the previous tintColor stays.
        if (accentColor == -1) {
            int toolbarThemeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0)
                tintColor = ThemeUtils.toColor(ThemeUtils.resolveTheme(this, toolbarThemeRes));
        } else {
            tintColor = accentColor;
        }
        // SRC_IN keeps each icon's shape and replaces its colors with the tint.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(tintColor);
        TextView statusTextCurrent = (TextView) findViewById(R.id.status_text);
        if (statusTextCurrent != null)
            statusTextCurrent.setTextColor(tintColor);
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(tintColor);
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null)
            trackText.setTextColor(tintColor);
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null)
            dateText.setTextColor(tintColor);
    }

    /**
     * Builds the entries from the current state every time the menu opens, and adds none without
     * both a cache service and a playlist. Uncached remote items get download, cancel and stream
     * choices. Other items get play or pause. Rewind and delete depend on the seek position and on
     * whether the file is cached.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (cacheService != null && playlist != null) {
                AudioItem audioItem = playlist.getItem(currentTrack);
                boolean remote = (audioItem != null) &&
                                 audioItem.isRemote() &&
                                 !cacheService.isCached(getCurrentFile());
                if (remote) {
                    // Download and play, download
                    if (downloadEnabled && canDownload(getCurrentFile())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                    if (isQueuedOrDownloading(getCurrentFile())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    // Check the status of the current file on the cache service
                    boolean allowStream = false;
                    if (cacheService != null) {
                        CacheStatus status = cacheService.getStatus(getCurrentFile());
                        allowStream = ((status != CacheStatus.STREAMING) &&
                            (status != CacheStatus.DOWNLOADING) &&
                            (status != CacheStatus.DOWNLOADED) &&
                            (status != CacheStatus.PLAYING) &&
                            (status != CacheStatus.PAUSED));
                    }
                    if (allowStream)
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    if (isCurrentTrackLoaded() && audioService.isPlaying())
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    if (isCurrentTrackLoaded() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                } else if (audioService != null) {
                    if (!isCurrentTrackLoaded() || !audioService.isPlaying())
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    if (isCurrentTrackLoaded() && audioService.isPlaying())
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    if (isCurrentTrackLoaded() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                } else {
                    if (!isCurrentTrackLoaded() || !audioService.isPlaying())
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                // Rewind only makes sense once the bar is past 0.
                if (seekBar != null && seekBar.getProgress() > 0)
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                // Delete is offered for any cached current file, whatever the branch above chose.
                if (cacheService.isCached(getCurrentFile()))
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Inflates the menu and keeps the four items that later state changes show or hide. The share
     * action is either pinned to the toolbar or removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Show the share action in the toolbar
        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the share action
            menu.removeItem(R.id.share);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, true);
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reuses this instance for a new request. It adopts the manager's current playlist if there is
     * one and shows the TRACK_INDEX track. setIntent makes later getIntent calls in onStart see
     * the new extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            // Check if we have a new playlist
            Playlist newPlaylist = Podcast19166_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
                this.playlist = newPlaylist;
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1)
                loadTrack(trackIndex);
        }
    }

    /**
     * Toolbar and overflow actions. Download and delete fall back to started intents when the
     * cache service is unbound, as the context menu does.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.download:
                if (cacheService != null)
                    cacheService.downloadAudio(getCurrentFile(), false, false);
                else {
                    Intent serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DOWNLOAD", null,
                        this.getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", getCurrentFile());
                    serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                return true;
            case R.id.cancel_download:
                if (cacheService != null)
                    cacheService.cancelDownload(getCurrentFile());
                return true;
            case R.id.delete:
                if (cacheService != null)
                    cacheService.deleteAudio(getCurrentFile());
                else {
                    Intent serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DELETE", null,
                        this.getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", getCurrentFile());
                    startService(serviceIntent);
                }
                return true;
            case R.id.preferences:
                Intent preferences = new Intent(this, PodcastPreferences.class);
                startActivity(preferences);
                return true;
            case R.id.share:
                // Builds "title (artist, speaker, date) uri" from the non-empty parts, where
                // speaker is the item's album. Example: no artist, speaker S and a parseable date
                // give "T (S, short date) uri". None of the three gives "T uri". Without a
                // playlist the activity title is shared.
                String shareText = "";
                String activityTitle = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrack);
                    if (audioItem != null) {
                        String trackTitle = audioItem.title;
                        String artist = audioItem.artist;
                        String speaker = audioItem.album;
                        String dateText = audioItem.date;
                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasSpeaker = (speaker != null && speaker.length() > 0);
                        boolean hasDate = (dateText != null && dateText.length() > 0);
                        if (hasArtist || hasSpeaker || hasDate) {
                            String extraInfo = trackTitle + " (";
                            if (hasArtist) {
                                extraInfo += artist;
                                if (hasSpeaker)
                                    extraInfo += ", " + speaker;
                                if (hasDate) {
                                    // Dates are shortened with abbreviated date formatting. A date
                                    // that does not parse is left out.
                                    Date parsed = DateParser.parse(dateText);
                                    if (parsed != null) {
                                        extraInfo += ", " + DateUtils.formatDateTime(this, parsed.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasSpeaker) {
                                extraInfo += speaker;
                                if (hasDate) {
                                    Date parsed = DateParser.parse(dateText);
                                    if (parsed != null) {
                                        extraInfo += ", " + DateUtils.formatDateTime(this, parsed.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date parsed = DateParser.parse(dateText);
                                if (parsed != null) {
                                    extraInfo += DateUtils.formatDateTime(this, parsed.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            trackTitle = extraInfo + ")";
                        }
                        shareText = trackTitle + " " + audioItem.uri;
                    }
                } else {
                    shareText = activityTitle;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is wrapped in the listening_to string before going to the system share
                // chooser.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(intent);
                return true;
            case R.id.goto_current_track:
                if (playlist != null) {
                    // Jumps the screen to the track the playlist reports as current. With no
                    // current index (-1) a toast explains that instead.
                    int playlistTrackIndex = playlist.getCurrentIndex();
                    if (playlistTrackIndex != -1) {
                        loadTrack(playlistTrackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.rewind:
                // Same rewind as the context menu: seek to 0, clear the saved position of the
                // service's current item, and reset the bar only for the loaded track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                            cacheService.setPriority(audioItem.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackLoaded()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.STOP", null,
                        this.getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Sets the final visibility of the captured items before the menu is shown. Go-to-track needs
     * this playlist active in the service at another index. Download items follow the cache state:
     * cancel also covers QUEUED here, and all three are hidden when downloads are disabled or the
     * cache service is unbound.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean inTrack = playlist.isSameAs(audioService.getPlaylist());
                int playlistTrackIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(inTrack &&
                                         playlistTrackIndex != -1 &&
                                         playlistTrackIndex != currentTrack);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        if (downloadEnabled && cacheService != null && playlist != null) {
            String filename = getCurrentFile();
            AudioItem audioItem = playlist.getItem(currentTrack);
            boolean remote = (audioItem != null) &&
                             audioItem.isRemote() &&
                             !cacheService.isCached(filename);
            if (downloadItem != null)
                downloadItem.setVisible(remote && canDownload(filename));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(remote && isQueuedOrDownloading(filename));
            if (deleteItem != null)
                deleteItem.setVisible(audioItem != null && audioItem.isRemote() &&
                                      cacheService.isCached(getCurrentFile()));
        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible((false));
        }
        return super.onPrepareOptionsMenu(menu);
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
     * Stores the displayed index under "Track", read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("Track", currentTrack);
    }

    /**
     * Fetches the playlist if none is set, shows the saved track or the TRACK_INDEX track, rereads
     * the play mode, binds both services, registers the receivers and syncs the UI.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast19166_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast19166_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // A currentTrack other than -1 comes from saved state or an earlier start, and it
            // takes priority over the intent extra.
            if (currentTrack != -1) {
                // Restore current track from saved instance, call loadTrack
                loadTrack(currentTrack);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int playlistTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (playlistTrackIndex != -1)
                        loadTrack(playlistTrackIndex);
                }
            }
        }
        // Make sure the latest playMode is taken from preferences
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        // Connect to audio service
        if (!audioBound && !audioBinding) {
            // The flag is set before bindService, so a second onStart before the connection
            // arrives does not bind again.
            audioBinding = true;
            Intent serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.START", null,
                this.getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }
        // Connect to cache service
        if (!cacheConnected && !cacheBinding) {
            cacheBinding = true;
            Intent serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.START", null,
                this.getApplicationContext(), AudioCacheService.class);
            bindService(serviceIntent, cacheConnection, BIND_AUTO_CREATE);
        }
        // Register broadcast receivers
        if (audioReceiver == null) {
            // The audio receiver covers state, now-playing text, position, track-change and error
            // broadcasts. Receivers are created only when absent, so repeated starts never
            // register twice.
            IntentFilter audioServiceFilter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, audioServiceFilter);
        }
        if (downloaderReceiver == null) {
            // Download progress, completion, cancel and error broadcasts for files being
            // downloaded.
            IntentFilter downloadFilter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter
                .addAction("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.PROGRESS");
            downloadFilter
                .addAction("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerReceiver(downloaderReceiver, downloadFilter);
        }
        if (cacheReceiver == null) {
            // Cache-service broadcasts about downloads, status changes, cache loading, deletion,
            // cancellation and errors.
            IntentFilter cacheServiceFilter = new IntentFilter(
                "anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADED");
            cacheServiceFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.STATUS_CHANGE");
            cacheServiceFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.LOADED");
            cacheServiceFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADING");
            cacheServiceFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheServiceFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DELETED");
            cacheServiceFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.CANCELLED");
            cacheServiceFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ERROR");
            cacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                registerReceiver(cacheReceiver, cacheServiceFilter);
        }
        // Right after the bind calls the services are usually not connected yet, so this returns
        // early. onServiceConnected syncs again once the audio service arrives.
        syncPlaybackUi();
    }

    /**
     * Saves the cache file first: through the bound cache service, or else by a SAVE_CACHE intent
     * carrying the file name. Then it unbinds both services, unregisters the receivers and drops
     * cached views, so nothing calls back into a stopped activity.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (cacheService != null)
            cacheService.saveCache(CACHE_FILENAME);
        else {
            Intent serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.SAVE_CACHE", null,
                this.getApplicationContext(), AudioCacheService.class);
            serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILENAME", CACHE_FILENAME);
            startService(serviceIntent);
        }
        // Disconnect from services and unregister broadcast receivers
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
            audioService = null;
        }
        if (cacheConnected || cacheBinding) {
            unbindService(cacheConnection);
            cacheConnected = false;
            cacheBinding = false;
            cacheService = null;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Dropped so the next start looks the views up again.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_episode_main);
    }

    /**
     * Shows item trackNumber and makes it currentTrack. An index with no item changes nothing. It
     * fills title, track number, date, description and artist, then status, total time, saved
     * position and menu items. Finally it matches play/pause, blinking and status to the service's
     * state.
     */
    private void loadTrack(int trackNumber) {
        // Show the given track of the playlist
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackNumber);
            if (audioItem != null) {
                currentTrack = trackNumber;
                String trackTitle = audioItem.title;
                String description = audioItem.description;
                String dateText = "";
                if (audioItem.date != null && audioItem.date.length() > 0) {
                    // A parseable date is shown relative to now with minute resolution and
                    // abbreviated units. A date that does not parse is shown as its raw text.
                    Date parsedDate = DateParser.parse(audioItem.date);
                    Date now = new Date();
                    if (parsedDate != null)
                        dateText = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(),
                            DateUtils.MINUTE_IN_MILLIS,
                            DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    else
                        dateText = audioItem.date;
                }
                // Set views text: title, track number, date and description
                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null)
                    titleView.setText(trackTitle);
                TextView trackTextView = (TextView) findViewById(R.id.track_text);
                if (currentTrack != -1 && playlist != null) {
                    // The count is 1-based. For example, currentTrack 0 in a 12-item playlist
                    // passes 1 and 12 to x_of_y.
                    String trackStringFormat = getString(R.string.x_of_y,
                        currentTrack + 1, playlist.size());
                    if (trackTextView != null) {
                        trackTextView.setText(trackStringFormat);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackTextView != null)
                        trackTextView.setVisibility(View.GONE);
                }
                TextView dateTextView = (TextView) findViewById(R.id.date_text);
                if (dateText != null && dateText.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(dateText);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateTextView != null)
                        dateTextView.setVisibility(View.GONE);
                }
                TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
                if (descriptionTextView != null) {
                    // A missing description shows the no_description string, so old text never
                    // stays on screen.
                    if (description != null)
                        descriptionTextView.setText(description);
                    else
                        descriptionTextView.setText(getString(R.string.no_description));
                }
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistView = (TextView) findViewById(R.id.artist_text);
                // A null artist counts as empty, which hides the heading, the divider line and the
                // text together.
                String artist = audioItem.artist != null ? audioItem.artist : "";
                if (artist.length() > 0) {
                    // Set artist text view
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(artist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide artist text view
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }
                updateStatusForFile(audioItem.uri);

                // The item's duration is in seconds and the bar works in thousandths. For example,
                // 90 shows the formatted duration and sets the bar's max to 90000. A duration of 0
                // leaves the previous max and total time.
                if (audioItem.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatDuration(audioItem.duration));
                    if (getSeekBar() != null)
                        seekBar.setMax(audioItem.duration * 1000);
                }
                // When the service is playing, syncPlaybackUi below replaces this saved position
                // with the live one.
                restoreProgress(audioItem.uri);
                // Update the state of the goto_current_track item
                updateGotoTrackItem();
                updateDownloadItems();
                if (audioService != null) {
                    updatePlayPauseButtons(audioService.isPlaying());
                    PlaybackState state = audioService.getState();
                    // Playing resyncs and shows the cache status, falling back to PLAYING. Paused
                    // blinks. Stopped resets progress and shows the cache status, falling back to
                    // STOPPED, which blanks the line.
                    if (state == PlaybackState.Playing) {
                        syncPlaybackUi();
                        stopBlinking();
                        updateStatusText(resolveCacheStatus(getCurrentFile(), CacheStatus.PLAYING));
                    } else if (state == PlaybackState.Paused) {
                        startBlinking();
                        updateStatusText(CacheStatus.PAUSED);
                    } else if (state == PlaybackState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        updateStatusText(resolveCacheStatus(getCurrentFile(), CacheStatus.STOPPED));
                    } else if (state == PlaybackState.Preparing) {
                        stopBlinking();
                        // While preparing, "buffering" appears only for remote items not in the
                        // cache, since cached and local files load without network.
                        if (playlist != null) {
                            audioItem = playlist.getItem(currentTrack);
                            if (audioItem != null) {
                                if (audioItem.isRemote()) {
                                    if (cacheService == null || !cacheService.isCached(audioItem.uri)) {
                                        showStatus(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }
                }
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(AppUtils.getAppName(this, podcastId)).append(")");
            }
        }
    }

    /**
     * Plays with the preferred mode. The container gets this listener whenever the play button is
     * shown.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            playTrack(playMode);
            getActivityTitleForAnalytics();
        }
    }

    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }
    /**
     * Applies audio service broadcasts to the screen. State changes refresh buttons, blinking and
     * status only for player type 2 and when the service's item is the displayed track. Position
     * changes move the bar and save the position for the current file. A track change shows the
     * new track. Errors set the ERROR status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.STATE");
                int playerType = intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.CURRENT_ITEM");
                // Refresh the UI only if the state change is for the displayed track
                if (playerType == 2 && playlist != null &&
                        audioItem != null &&
                        playlist.getCurrentIndex() == currentTrack &&
                        audioItem.isSameAs(playlist.getCurrentItem())) {
                    // valueOf throws for a name that is not a PlaybackState and for a missing
                    // STATE extra.
                    PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    updatePlayPauseButtons(playbackState == PlaybackState.Playing);
                    if (playbackState == PlaybackState.Playing) {
                        syncPlaybackUi();
                        stopBlinking();
                        updateStatusText(resolveCacheStatus(getCurrentFile(), CacheStatus.PLAYING));
                    } else if (playbackState == PlaybackState.Paused) {
                        startBlinking();
                        updateStatusText(CacheStatus.PAUSED);
                    } else if (playbackState == PlaybackState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        updateStatusText(resolveCacheStatus(getCurrentFile(), CacheStatus.STOPPED));
                    } else if (playbackState == PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            audioItem = playlist.getItem(currentTrack);
                            if (audioItem != null) {
                                if (audioItem.isRemote()) {
                                    if (cacheService == null || !cacheService.isCached(audioItem.uri)) {
                                        showStatus(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }
                    // Only entering Playing can change which track the service is on relative to
                    // the screen, so only then is the go-to item recomputed.
                    if  (AudioService.PlaybackState.valueOf(state) ==
                        AudioService.PlaybackState.Playing)
                        updateGotoTrackItem();
                } else {
                    // A state change for another player type, playlist or track clears the
                    // displayed progress, shows the play button and stops blinking.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.POSITION_CHANGED".equals(action)) {
                // The service playback position has changed: save it in the
                // cache service and update the seekBar position if it matches
                // the current file
                String audioFile = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILE");
                // Only a broadcast for the displayed file moves the bar. Its position is also
                // stored as that file's saved position, so the bar resumes there later.
                if (isCurrentFile(audioFile)) {
                    int seekPosition = intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    }
                    if (cacheService != null)
                        cacheService.setPriority(audioFile, seekPosition);
                }
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for the now playing text
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.TRACK_CHANGED".equals(action)) {
                // A missing index reads as -1. Only an index different from the displayed one
                // reloads the screen.
                int trackIndex = intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", -1);
                // A different track is now playing
                if (trackIndex != currentTrack)
                    loadTrack(trackIndex);
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.ERROR".equals(action)) {
                // The ERROR status is shown only while the audio service is bound.
                if (audioService != null) {
                    updateStatusText(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Applies cache service broadcasts that name the displayed file. They update the status line,
     * the download progress bar and the menu items. A completed download can start playback right
     * away when its AUTOPLAY extra asks for it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.LOADED".equals(action)) {
                // Check if it's our cache file
                String filename = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILENAME");
                if (filename != null && filename.equals(CACHE_FILENAME)) {
                    // Cache was loaded
                    updateDownloadItems();
                }
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // Check if FROM_URI matches this file
                String filename = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentFile())) {
                        // Update download items
                        updateDownloadItems();
                    }
                }
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                       "anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Check if FROM_URI matches this file, hide download progress if so
                String filename = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentFile())) {
                        // Hide download progress and update download items
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        if (downloadProgress != null)
                            downloadProgress.setVisibility(View.GONE);
                        updateDownloadItems();
                        // Play right away if requested
                        boolean autoPlay = intent.getBooleanExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", false);
                        // Autoplay marks the file PLAYING and starts the audio service on the
                        // displayed track. No SEEK_TO is sent here.
                        if (autoPlay) {
                            // Start the client service to play the item
                            Intent serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PLAY", null,
                                Podcast19166_Episode.this.getApplicationContext(), AudioService.class);
                            updateStatusText(CacheStatus.PLAYING);
                            // Save the position and status in the cache service
                            if (filename != null && cacheService != null && playlist != null) {
                                // -1 stands for no bound audio service. Then only the status is
                                // stored and the saved position stays as it was.
                                int progress = (audioService != null) ? audioService.getPosition() : -1;
                                if (progress != -1) {
                                    cacheService.setPriorityAndStatus(filename, progress, CacheStatus.PLAYING);
                                } else {
                                    cacheService.setStatus(filename, CacheStatus.PLAYING);
                                }
                            }
                            serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", currentTrack);
                            serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
                            startAudioService(serviceIntent);
                        } else {
                            updateStatusText(CacheStatus.DOWNLOADED);
                            // Save the position and status in the cache service
                            if (filename != null && cacheService != null && playlist != null) {
                                int progress = (audioService != null) ? audioService.getPosition() : -1;
                                if (progress != -1) {
                                    cacheService.setPriorityAndStatus(filename, progress, CacheStatus.DOWNLOADED);
                                } else {
                                    cacheService.setStatus(filename, CacheStatus.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DELETED".equals(action)) {
                String filename = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentFile())) {
                        // Show "File deleted" in the status text view, set it back to the correct
                        // value after 4500 milliseconds (playing, paused or the cache status)
                        showStatus(context.getString(R.string.status_deleted));
                        if (uiHandler != null) {
                            // After 4500 ms the status line goes back to PLAYING or PAUSED if the
                            // service reports so, otherwise to the file's cache status. The menu
                            // items are then refreshed.
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying())
                                            updateStatusText(CacheStatus.PLAYING);
                                        else if (audioService.isPaused())
                                            updateStatusText(CacheStatus.PAUSED);
                                        else if (cacheService != null)
                                            updateStatusText(cacheService.getStatus(getCurrentFile()));
                                    } else if (cacheService != null) {
                                        updateStatusText(cacheService.getStatus(getCurrentFile()));
                                    }
                                    updateDownloadItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast19166_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Check if FROM_URI matches this file
                String filename = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentFile())) {
                        // Show the status and update download items
                        updateStatusText(CacheStatus.CANCELLED);
                        updateDownloadItems();
                    }
                }
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ERROR".equals(action)) {
                // Check if FROM_URI matches this file, and show error
                String filename = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentFile())) {
                        String errorMessage =
                            intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // Show error
                            showStatus(context.getString(R.string.error_message, errorMessage));
                        } else {
                            // Show the generic error status
                            updateStatusText(CacheStatus.ERROR);
                        }
                        updateDownloadItems();
                    }
                }
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Status has just changed, update the UI
                String file = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILE");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        String statusString = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.STATUS");
                        if (statusString != null) {
                            // valueOf throws if the service sends a name that is not a
                            // CacheStatus.
                            CacheStatus status = CacheStatus.valueOf(statusString);
                            updateStatusText(status);
                            updateDownloadItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies file downloader broadcasts for the displayed file. Progress updates the status text
     * and the progress bar, while cancel and error hide the bar and show the outcome. Menu items
     * are refreshed after each.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Check if FROM_URI matches this file, show download progress if so
                String filename = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentFile())) {
                        // Show download progress and update download items
                        long downloadedBytes = intent.getLongExtra(
                            "anwar.zahid.ceramah.offline.majelis.ulama.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra(
                            "anwar.zahid.ceramah.offline.majelis.ulama.extra.TOTAL_BYTES", 0);
                        String progressText = null;
                        // With a known total the text shows "x of y" and the bar is scaled by
                        // scaleBytes. With total 0 only the downloaded amount is shown and the bar
                        // is left alone.
                        if (totalBytes > 0) {
                            progressText = TimeFormatter.formatProgress(context,
                                downloadedBytes, totalBytes, context.getString(
                                R.string.downloading_x_of_y_bytesize));
                            showStatus(progressText);
                            // Update progress bar
                            int progress = TimeFormatter.scaleBytes(downloadedBytes);
                            int max = TimeFormatter.scaleBytes(totalBytes);
                            if (downloadProgress == null)
                                downloadProgress = (ProgressBar)
                                                   findViewById(R.id.download_progress);
                            if (downloadProgress != null) {
                                downloadProgress.setMax(max);
                                downloadProgress.setProgress(progress);
                                // The bar stays visible while progress is below max and hides once
                                // they meet, for example at 100 of 100.
                                downloadProgress.setVisibility((progress < max) ?
                                    View.VISIBLE : View.GONE);
                            }
                        } else {
                            progressText = TimeFormatter.formatProgress(context,
                                downloadedBytes, context.getString(
                                R.string.downloading_x_bytesize));
                            showStatus(progressText);
                        }
                        updateDownloadItems();
                    }
                }
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Check if FROM_URI matches this file, hide download progress if so
                String filename = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentFile())) {
                        // Hide download progress and update download items
                        updateStatusText(CacheStatus.CANCELLED);
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar)
                                               findViewById(R.id.download_progress);
                        if (downloadProgress != null)
                            downloadProgress.setVisibility(View.GONE);
                        updateDownloadItems();
                    }
                }
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.ERROR".equals(action)) {
                // Check if FROM_URI matches this file, and show error
                String filename = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentFile())) {
                        String errorMessage =
                            intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // Show error
                            showStatus(context.getString(R.string.error_message, errorMessage));
                        } else {
                            // Show the generic error status
                            updateStatusText(CacheStatus.ERROR);
                        }
                        // The progress bar is hidden on error so an unfinished bar does not stay
                        // on screen.
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar)
                                               findViewById(R.id.download_progress);
                        if (downloadProgress != null)
                            downloadProgress.setVisibility(View.GONE);
                        updateDownloadItems();
                    }
                }
            }
        }
    }
}
