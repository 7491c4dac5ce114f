/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching
 * through two bound services. onStart binds the audio and cache services and registers three
 * broadcast receivers; onStop saves the cache index, unbinds the services and unregisters the
 * receivers, so every service field can be null and each method checks it first. User actions
 * become direct service calls when a service is bound, or started intents otherwise. Service
 * broadcasts are filtered by the shown track's URI before they update the status text, seek bar,
 * progress bar and menus. The playlist and currentTrackIndex together define the shown track,
 * which is compared with the service's playlist and index to tell whether it is the one playing.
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

/**
 * Views are found lazily and kept in fields. onStop drops the status text and seek bar references
 * so they are looked up again after a restart.
 */
public class Podcast19165_Episode extends AndromoActivity {

    /**
     * Attached to the pause button and, while playing, to the button area. A tap pauses only when
     * the shown track is the service's current track.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View paramView) {
            Podcast19165_Episode.this.pausePlayback();
        }
    }


    /**
     * Starts the shown track in the play mode that onStart reads from preferences.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View paramView) {
            Podcast19165_Episode.this.playTrack(Podcast19165_Episode.this.playMode);
            Podcast19165_Episode.this.getActivityTitleForAnalytics();
        }
    }


    /**
     * Reacts to cache service broadcasts. Apart from LOADED, which matches on the cache file name,
     * every branch first checks that the broadcast's URI equals the shown track's URI, so events
     * for other episodes are ignored. An empty URI never matches.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent) {
            AudioService localAudioService = null;
            String action = paramIntent.getAction();
            String file;
            // LOADED is acted on only for this podcast's cache file name; any other file name is
            // ignored.
            if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.LOADED".equals(action)) {
                file = paramIntent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILENAME");
                if ((file != null) && (file.equals("Podcast19165_cache.dat"))) {
                    Podcast19165_Episode.this.updateDownloadMenuItems();
                }
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // The start of a download only changes which download menu entries apply.
                String fileUrl = paramIntent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
                if ((fileUrl != null) && (fileUrl.length() > 0) && (fileUrl.equals(Podcast19165_Episode.this.getCurrentFileUri()))) {
                    Podcast19165_Episode.this.updateDownloadMenuItems();
                }
            } else if (("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADED".equals(action))
                    || ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
                String fileUrl = paramIntent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
                if ((fileUrl != null) && (fileUrl.length() > 0) && (fileUrl.equals(Podcast19165_Episode.this.getCurrentFileUri()))) {
                    // The progress bar is looked up lazily because this receiver can run before
                    // any download progress has been drawn.
                    if (downloadProgress == null) {
                        downloadProgress = ((ProgressBar) findViewById(R.id.download_progress));
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    Podcast19165_Episode.this.updateDownloadMenuItems();
                    // With AUTOPLAY set, a finished download starts the shown track at once. The
                    // cache entry is first marked PLAYING and, when the audio service is bound,
                    // its position is stored as the entry's priority, which this screen also reads
                    // back as the saved playback position.
                    if (paramIntent.getBooleanExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", false)) {
                        Intent playIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PLAY", null,
                                Podcast19165_Episode.this.getApplicationContext(), AudioService.class);
                        Podcast19165_Episode.this.setCacheStatusText(CacheItem.CacheStatus.PLAYING);
                        if ((fileUrl != null) && (audioCacheService != null) && (playlist != null)) {
                            if (audioService != null)
                                localAudioService = audioService;
                            // -1 means no audio service is bound. In that case only the status
                            // changes and the stored position is left as it was.
                            int seekPosition = localAudioService != null ? localAudioService.getPosition() : -1;
                            if (seekPosition != -1) {
                                audioCacheService.setPriorityAndStatus(fileUrl, seekPosition, CacheItem.CacheStatus.PLAYING);
                            } else {
                                audioCacheService.setStatus(fileUrl, CacheItem.CacheStatus.PLAYING);
                            }
                        }
                        playIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", currentTrackIndex);
                        playIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
                        Podcast19165_Episode.this.startAndBindAudio(playIntent);
                    } else {
                        // Without AUTOPLAY the entry is marked DOWNLOADED in the same way, and the
                        // service position is stored when one is known.
                        Podcast19165_Episode.this.setCacheStatusText(CacheItem.CacheStatus.DOWNLOADED);
                        if ((fileUrl != null) && (audioCacheService != null) && (playlist != null)) {
                            if (audioService != null)
                                localAudioService = audioService;
                            int seekPosition = localAudioService != null ? localAudioService.getPosition() : -1;
                            if (seekPosition != -1) {
                                audioCacheService.setPriorityAndStatus(fileUrl, seekPosition, CacheItem.CacheStatus.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(fileUrl, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DELETED".equals(action)) {
                String fileUrl = paramIntent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
                if ((fileUrl != null) && (fileUrl.length() > 0) && (fileUrl.equals(Podcast19165_Episode.this.getCurrentFileUri()))) {
                    // The deleted notice shows first. After 4500 ms it is replaced by the live
                    // state: PLAYING or PAUSED from the audio service, otherwise whatever the
                    // cache reports for the URI.
                    Podcast19165_Episode.this.setStatusText(paramContext.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        Podcast19165_Episode.this.setCacheStatusText(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        Podcast19165_Episode.this.setCacheStatusText(CacheItem.CacheStatus.PAUSED);
                                    } else if (audioCacheService != null) {
                                        Podcast19165_Episode.this.setCacheStatusText(audioCacheService.getStatus(Podcast19165_Episode.this.getCurrentFileUri()));
                                    }
                                } else if (audioCacheService != null) {
                                    Podcast19165_Episode.this.setCacheStatusText(audioCacheService.getStatus(Podcast19165_Episode.this.getCurrentFileUri()));
                                }

                                Podcast19165_Episode.this.updateDownloadMenuItems();
                            }
                        }, 4500L);
                    }
                    Toast.makeText(Podcast19165_Episode.this, paramContext.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fileUrl = paramIntent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
                if ((fileUrl != null) && (fileUrl.length() > 0) && (fileUrl.equals(Podcast19165_Episode.this.getCurrentFileUri()))) {
                    Podcast19165_Episode.this.setCacheStatusText(CacheItem.CacheStatus.CANCELLED);
                    Podcast19165_Episode.this.updateDownloadMenuItems();
                }
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ERROR".equals(action)) {
                String fileUrl = paramIntent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
                if ((fileUrl != null) && (fileUrl.length() > 0) && (fileUrl.equals(Podcast19165_Episode.this.getCurrentFileUri()))) {
                    // A non-empty error message is shown inside the error template; otherwise the
                    // generic ERROR label is used.
                    String errorMessage = paramIntent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        Podcast19165_Episode.this.setStatusText(paramContext.getString(R.string.error_message, errorMessage));
                    } else {
                        Podcast19165_Episode.this.setCacheStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    Podcast19165_Episode.this.updateDownloadMenuItems();
                }
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Unlike the other branches, STATUS_CHANGE carries its URI in the FILE extra
                // rather than FROM_URI.
                String fileUrl = paramIntent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILE");
                if ((fileUrl != null) && (fileUrl.length() > 0) && (fileUrl.equals(Podcast19165_Episode.this.getCurrentFileUri()))) {
                    String status = paramIntent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.STATUS");
                    if (status != null) {
                        // The status string must be the exact name of a CacheStatus constant;
                        // valueOf throws IllegalArgumentException for any other text.
                        CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(status);
                        setCacheStatusText(cacheStatus);
                        Podcast19165_Episode.this.updateDownloadMenuItems();
                    }
                }
            }
        }
    }


    /**
     * Follows audio service broadcasts: playback state, position, track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent) {
            String action = paramIntent.getAction();
            if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateString = paramIntent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.STATE");
                int playerType = paramIntent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = paramIntent.getParcelableExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.CURRENT_ITEM");
                // A state change is applied only if it comes from player type 2, the type this
                // screen puts in its play intents. The screen must also have a playlist, the
                // playlist's current index must be the shown track, and the broadcast item must be
                // that same item. Any other state means something else is playing, so the else
                // branch resets the controls to the idle look.
                if ((playerType == 2) && (playlist != null) && (currentItem != null) && (playlist.getCurrentIndex() == currentTrackIndex) && (currentItem.isSameAs(playlist.getCurrentItem()))) {
                    // valueOf needs a PlaybackState name; a missing or unknown STATE extra makes
                    // it throw.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateString);
                    Podcast19165_Episode.this.updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        Podcast19165_Episode.this.syncPlaybackState();
                        Podcast19165_Episode.this.startStatusBlink();
                        // resolveCacheState prefers the cache's own status, so a playing track
                        // whose entry is, for example, DOWNLOADED shows that label instead of
                        // PLAYING.
                        Podcast19165_Episode.this.setCacheStatusText(Podcast19165_Episode.this.resolveCacheState(Podcast19165_Episode.this.getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        Podcast19165_Episode.this.stopStatusBlink();
                        Podcast19165_Episode.this.setCacheStatusText(CacheItem.CacheStatus.PAUSED);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        Podcast19165_Episode.this.resetSeekBar();
                        Podcast19165_Episode.this.startStatusBlink();
                        Podcast19165_Episode.this.setCacheStatusText(Podcast19165_Episode.this.resolveCacheState(Podcast19165_Episode.this.getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        Podcast19165_Episode.this.startStatusBlink();
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(currentTrackIndex);
                            // Buffering is shown only for a remote item that is not already in the
                            // cache.
                            if ((audioItem != null) && (audioItem.isRemote()) && ((audioCacheService == null) || (!audioCacheService.isCached(audioItem.uri)))) {
                                Podcast19165_Episode.this.setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                    if (AudioService.PlaybackState.valueOf(playbackStateString) == AudioService.PlaybackState.Playing)
                        updateGotoTrackItem();
                } else {
                    Podcast19165_Episode.this.resetSeekBar();
                    Podcast19165_Episode.this.updatePlayPauseButtons(false);
                    Podcast19165_Episode.this.startStatusBlink();
                }
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.POSITION_CHANGED".equals(action)) {
                String fileUrl = paramIntent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILE");
                // Position updates for other files are ignored. For the shown file, the seek bar,
                // the time text and the saved position in the cache all follow the service, so
                // reopening the screen can restore the position.
                if (Podcast19165_Episode.this.isCurrentFile(fileUrl)) {
                    int position = paramIntent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_POSITION", 0);
                    if (Podcast19165_Episode.this.getSeekBar() != null) {
                        Podcast19165_Episode.this.seekBar.setProgress(position);
                        Podcast19165_Episode.this.setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setPriority(fileUrl, position);
                    }
                }
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // ignored on this screen
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.TRACK_CHANGED".equals(action)) {
                int trackIndex = paramIntent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", -1);
                // The screen follows the service to its new track unless that track is already
                // shown.
                if (trackIndex != currentTrackIndex)
                    showTrack(trackIndex);
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the audio service is bound.
                if (audioService != null)
                    Podcast19165_Episode.this.setCacheStatusText(CacheItem.CacheStatus.ERROR);
            }
        }
    }



    /**
     * Handles downloader broadcasts for the shown URI: byte progress, cancellation and errors.
     * Cancellation and errors hide the progress bar, and every handled case refreshes the download
     * menu entries.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent)
        {
            String action = paramIntent.getAction();
            if ("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fileUrl = paramIntent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
                if ((fileUrl != null) && (fileUrl.length() > 0) && (fileUrl.equals(Podcast19165_Episode.this.getCurrentFileUri())))
                {
                    long progressBytes = paramIntent.getLongExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = paramIntent.getLongExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TOTAL_BYTES", 0L);
                    // A known total gives an "x of y" text and a determinate bar. A total of 0
                    // means the size is unknown, so only the bytes received are shown and the bar
                    // is not touched.
                    if (totalBytes > 0L)
                    {
                        Podcast19165_Episode.this.setStatusText(TimeFormatter.formatProgress(paramContext, progressBytes, totalBytes, paramContext.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both byte counts pass through the same scaling so the bar's int range
                        // holds them. The bar stays visible while progress is below max and hides
                        // once they are equal.
                        int progress = TimeFormatter.scaleBytes(progressBytes);
                        int max = TimeFormatter.scaleBytes(totalBytes);
                        if (Podcast19165_Episode.this.downloadProgress == null)
                            Podcast19165_Episode.this.downloadProgress = ((ProgressBar)Podcast19165_Episode.this.findViewById(R.id.download_progress));
                        if (Podcast19165_Episode.this.downloadProgress != null)
                        {
                            Podcast19165_Episode.this.downloadProgress.setMax(max);
                            Podcast19165_Episode.this.downloadProgress.setProgress(progress);
                            Podcast19165_Episode.this.downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        Podcast19165_Episode.this.setStatusText(TimeFormatter.formatProgress(paramContext, progressBytes, paramContext.getString(R.string.downloading_x_bytesize)));
                    }
                    Podcast19165_Episode.this.updateDownloadMenuItems();
                }
            }
            else if ("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fileUrl = paramIntent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
                if ((fileUrl != null) && (fileUrl.length() > 0) && (fileUrl.equals(Podcast19165_Episode.this.getCurrentFileUri())))
                {
                    // The CANCELLED label replaces any progress text still showing.
                    Podcast19165_Episode.this.setCacheStatusText(CacheItem.CacheStatus.CANCELLED);
                    if (Podcast19165_Episode.this.downloadProgress == null)
                        Podcast19165_Episode.this.downloadProgress = ((ProgressBar)Podcast19165_Episode.this.findViewById(R.id.download_progress));
                    if (Podcast19165_Episode.this.downloadProgress != null)
                        Podcast19165_Episode.this.downloadProgress.setVisibility(View.GONE);
                    Podcast19165_Episode.this.updateDownloadMenuItems();
                }
            }
            else if ("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fileUrl = paramIntent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
                if ((fileUrl != null) && (fileUrl.length() > 0) && (fileUrl.equals(Podcast19165_Episode.this.getCurrentFileUri())))
                {
                    String errorMessage = paramIntent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0))
                        Podcast19165_Episode.this.setStatusText(paramContext.getString(R.string.error_message, errorMessage));
                    else
                        Podcast19165_Episode.this.setCacheStatusText(CacheItem.CacheStatus.ERROR);
                    if (Podcast19165_Episode.this.downloadProgress == null)
                        Podcast19165_Episode.this.downloadProgress = ((ProgressBar)Podcast19165_Episode.this.findViewById(R.id.download_progress));
                    if (Podcast19165_Episode.this.downloadProgress != null)
                        Podcast19165_Episode.this.downloadProgress.setVisibility(View.GONE);
                    Podcast19165_Episode.this.updateDownloadMenuItems();
                }
            }
        }
    }


    /**
     * Flipped on each blink tick; decides whether the next tick shows or hides the current time
     * text.
     */
    private boolean blinkVisible;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private SeekBar seekBar;
    private TextView statusText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Shared by the receivers so progress, cancel, error and finish all change the same view.
     */
    private ProgressBar downloadProgress;
    /**
     * The episode list shown here, taken from the playlist manager or adopted from the audio
     * service. When it matches the service's playlist, the service's instance replaces it so both
     * see the same current index.
     */
    private Playlist playlist;
    /**
     * Index of the shown item in playlist; -1 means nothing is shown yet. It is saved under the
     * Track key across recreation.
     */
    private int currentTrackIndex = -1;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Bound turns true once a connection callback delivers the service. BindRequested is set when
     * bindService is called, so onStart does not bind twice while a connection is pending, and
     * onStop unbinds in either case.
     */
    private boolean audioServiceBound;
    private boolean cacheServiceBound;
    private boolean audioServiceBindRequested;
    private boolean cacheServiceBindRequested;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private boolean showShareOption = true;
    /**
     * Replaced in onStart with the preference value. The play button and the context menu's play
     * item pass it to playTrack.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Shared by all instances; asked in isParentReachable whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Looked up in onCreate while still -1, then used to build the app name in showTrack.
     */
    int podcastId = -1;
    /**
     * Gates the download entries in both the context menu and the options menu.
     */
    private static boolean downloadsEnabled = true;
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Created with the activity, so its posted Runnables run on that thread; used for the delayed
     * status refresh after a delete.
     */
    private final Handler handler = new Handler();
    /**
     * Tint for the player icons and header texts until applyToolbarColor replaces it with the
     * theme colour or a supplied colour.
     */
    private int tintColor = -536870913;
    /**
     * Last toolbar colour received that was not 0xffffffff; used as the background of the controls
     * and the header.
     */
    private int toolbarColor;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder) {
            // The binder holds a reference to the service. A null result leaves audioService null,
            // and the rest of this callback is skipped.
            audioService = (AudioService) ((ServiceBinder) paramIBinder).serviceReference.get();
            if (audioService != null) {
                audioServiceBound = true;
                syncPlaybackState();
                if (playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // An empty service takes this playlist and player type 2, and a matching
                    // playlist means the service's instance is adopted. A different playlist
                    // replaces the service's only when the service is not preparing, playing or
                    // paused, so playback started elsewhere is not cut off.
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    } else if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else if ((servicePlaylist.playbackState != AudioService.PlaybackState.Preparing)
                            && (servicePlaylist.playbackState != AudioService.PlaybackState.Playing)
                            && (servicePlaylist.playbackState != AudioService.PlaybackState.Paused)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // The options menu depends on the service's playlist, so it is rebuilt once
                    // the service is known.
                    supportInvalidateOptionsMenu();
                    // If the shown track is paused in the service, blinking stops so the paused
                    // position stays steady.
                    if ((audioService != null) && (playlist.getCurrentIndex() == currentTrackIndex) && (audioService.state == AudioService.PlaybackState.Paused)) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if ((audioItem != null) && (audioItem.isSameAs(audioService.getCurrentItem()))) {
                            stopStatusBlink();
                        }
                    }
                } else {
                    // With no playlist of its own, the screen adopts the service's playlist only
                    // if it belongs to player type 2 and its activity class name or name fragment
                    // matches this class. It then shows the service's current track.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist != null) && (servicePlaylist.size() > 0)) {
                        int i = audioService.getPlayerType();
                        if (i == 2) {
                            String className = Podcast19165_Episode.this.getClass().getName();
                            if ((className.equals(servicePlaylist.activityClassName)) || (className.contains(servicePlaylist.classNameFragment))) {
                                playlist = servicePlaylist;
                                showTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName paramComponentName) {
            // Android calls this when the service's process is lost. The bind request flag stays
            // set, so onStart does not bind again until onStop clears it.
            audioServiceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) paramIBinder).serviceReference.get();
            cacheServiceBound = true;
            AudioItem audioItem;
            if (audioCacheService != null) {
                // The cache file name passed here is the same name that LOADED broadcasts are
                // matched against and that onStop saves to.
                audioCacheService.requestFile("Podcast19165_cache.dat");
                if (playlist != null) {
                    audioItem = playlist.getItem(currentTrackIndex);
                    if (audioItem != null) {
                        Podcast19165_Episode.this.updateCacheStatus(audioItem.uri);
                        // The saved position goes into the seek bar only when the service is not
                        // already on this track. Otherwise the live state set by syncPlaybackState
                        // is kept.
                        if (audioService == null) {
                            Podcast19165_Episode.this.restoreCachedProgress(audioItem.uri);
                        } else {
                            boolean sameTrackLoaded = (playlist.isSameAs(audioService.getPlaylist()))
                                    && (audioService.currentIndex == currentTrackIndex);
                            if (!sameTrackLoaded) {
                                Podcast19165_Episode.this.restoreCachedProgress(audioItem.uri);
                            }
                        }
                    }
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName paramComponentName) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    // Toggles the current time text on each tick so it blinks
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Nothing toggles until the time text view has been found by one of the text setters.
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second and copies its position into the seek bar and time text.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if ((seekBar != null) && (audioService != null)) {
                boolean active = audioService.isPlaying() || audioService.isPaused();
                // When the service is neither playing nor paused, nothing is drawn and the loop
                // ends.
                if (active) {
                    boolean samePlaylist = (playlist != null)
                            && (playlist.isSameAs(audioService.getPlaylist()))
                            && (audioService.currentIndex == currentTrackIndex);
                    // Only the shown track's position is drawn. If another track is playing, the
                    // loop keeps running without touching the views.
                    if (samePlaylist) {
                        int position = audioService.getPosition();
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.formatTime(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                    // Re-posts itself every 1000 ms only while playing, so a pause ends the loop
                    // and syncPlaybackState starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };




    /**
     * True only when the cache service is bound and the URI is not QUEUED, DOWNLOADING, DOWNLOADED
     * or PLAYING. For example, a NONE, CANCELLED or ERROR entry can be downloaded again. A null
     * service gives false.
     */
    private boolean canStartDownload(String paramString) {
        boolean bool = false;
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(paramString);
            if ((status != CacheItem.CacheStatus.QUEUED) && (status
                    != CacheItem.CacheStatus.DOWNLOADING) && (status
                    != CacheItem.CacheStatus.DOWNLOADED)) {
                bool = status != CacheItem.CacheStatus.PLAYING;
            }
        }
        return bool;
    }

    /**
     * 0xffffffff, the -1 that onCreate passes, takes the colour from the theme's toolbar_theme
     * attribute; if the attribute is missing, the current tint is kept. Any other value is used
     * directly. The tint then goes to the play and pause icons and every header text, and any view
     * missing from the layout is skipped.
     */
    private void applyToolbarColor(int paramInt) {
        int themeResId;
        if (paramInt == 0xffffffff) {
            themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                tintColor = ThemeUtils.toColor(ThemeUtils.resolveTheme(this, themeResId));
            }
        } else {
            tintColor = paramInt;
        }
        ImageView palyView = (ImageView)findViewById(R.id.play);
        if (palyView != null)
            palyView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(tintColor);
        TextView statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setTextColor(tintColor);
        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setTextColor(tintColor);
        TextView trackcountView = (TextView)findViewById(R.id.track_text);
        if (trackcountView != null) {
            trackcountView.setTextColor(tintColor);
        }
        TextView dateTextView = (TextView)findViewById(R.id.date_text);
        if (dateTextView != null)
            dateTextView.setTextColor(tintColor);
    }

    /**
     * The service is started before binding so it keeps running after this screen unbinds in
     * onStop. If a binding already exists, only the on-screen state is
     * refreshed.
     */
    private void startAndBindAudio(Intent paramIntent) {
        startService(paramIntent);
        if (!audioServiceBound) {
            audioServiceBindRequested = true;
            bindService(paramIntent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            syncPlaybackState();
        }
    }

    /**
     * The context menu is rebuilt on each long press. Checking the id first stops an entry from
     * appearing twice when more than one condition adds it.
     */
    private static void addMenuItemIfMissing(ContextMenu paramContextMenu, int paramInt1, int paramInt2) {
        if (paramContextMenu.findItem(paramInt1) == null)
            paramContextMenu.add(0, paramInt1, 0, paramInt2);
    }

    /**
     * STOPPED and READY clear the text so an idle track shows no status; every other status shows
     * its label.
     */
    private void setCacheStatusText(CacheItem.CacheStatus paramCacheStatus) {
        if (statusText == null)
            this.statusText = ((TextView)findViewById(R.id.status_text));
        if (statusText != null) {
            if ((paramCacheStatus == CacheItem.CacheStatus.STOPPED) || (paramCacheStatus == CacheItem.CacheStatus.READY)) {
                statusText.setText("");
            } else {
                statusText.setText(paramCacheStatus.getLabel(this));
            }
        }
    }

    /**
     * Prefers what the cache knows about the URI. Only NONE, or an unbound cache service, falls
     * back to the given status. Example: a stopped track already DOWNLOADED shows DOWNLOADED, and
     * a track the cache does not know shows STOPPED, which setCacheStatusText draws as blank.
     */
    private CacheItem.CacheStatus resolveCacheState(String paramString, CacheItem.CacheStatus paramCacheStatus)
    {
        CacheItem.CacheStatus cacheStatus;
        if (audioCacheService != null)
            cacheStatus = audioCacheService.getStatus(paramString);
        else
            cacheStatus = CacheItem.CacheStatus.NONE;
        if (cacheStatus == CacheItem.CacheStatus.NONE)
            return paramCacheStatus;
        else
            return cacheStatus;
    }

    /**
     * Plays the shown track. Local files and bundled assets go straight to the service. Remote
     * items other than live streams either play from cache, stream when the mode is STREAM, or
     * start a background download.
     */
    private void playTrack(PlayMode paramPlayMode) {
        // A missing playlist or an invalid index makes the call do nothing.
        if ((playlist != null) && (playlist.isValidIndex(currentTrackIndex))) {
            // When bound, the service is given this playlist before the start intent arrives, so
            // the index in the intent refers to it.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem currentItem = playlist.getItem(currentTrackIndex);
            if (currentItem != null) {
                if ((currentItem.isLocalFile()) || (currentItem.isAsset())) {
                    Intent playIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                    playIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", currentTrackIndex);
                    playIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
                    // Playback starts from wherever the seek bar stands, and that position is also
                    // saved for the URI.
                    int seekPosition = getSeekPosition();
                    playIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setPriority(currentItem.uri, seekPosition);
                    }
                    setCacheStatusText(CacheItem.CacheStatus.PLAYING);
                    startAndBindAudio(playIntent);
                } else if ((!currentItem.isLiveStream()) && (currentItem.isRemote())) {
                    if (audioCacheService != null) {
                        if (audioCacheService.isCached(currentItem.uri)) {
                            Intent playIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", currentTrackIndex);
                            playIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            playIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_TO", seekPosition);
                            audioCacheService.setPriority(currentItem.uri, seekPosition);
                            // The status reads STREAMING when the service is already streaming
                            // this file, otherwise PLAYING.
                            if ((audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri)) && (audioService.isStreaming())) {
                                setCacheStatusText(CacheItem.CacheStatus.STREAMING);
                            } else {
                                setCacheStatusText(CacheItem.CacheStatus.PLAYING);
                            }
                            startAndBindAudio(playIntent);
                        } else if (paramPlayMode == PlayMode.STREAM) {
                            Intent playIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", currentTrackIndex);
                            playIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            playIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_TO", seekPosition);
                            audioCacheService.setPriority(currentItem.uri, seekPosition);
                            // In stream mode an uncached file shows STREAMING unless the service
                            // already plays it from cache.
                            if ((audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri)) && (audioService.isPlayingFromCache())) {
                                setCacheStatusText(CacheItem.CacheStatus.PLAYING);
                            } else {
                                setCacheStatusText(CacheItem.CacheStatus.STREAMING);
                            }
                            startAndBindAudio(playIntent);
                        } else
                        if (canStartDownload(currentItem.uri)) {
                            if ((currentItem.uri != null) && (currentItem.uri.length() > 0)) {
                                // Downloading needs external storage; without it only a toast is
                                // shown.
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    audioCacheService.setPriority(currentItem.uri, getSeekPosition());
                                    if (!audioCacheService.downloadAudio(currentItem.uri, false, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        // Remote items need the cache service in every mode; while it is unbound
                        // the user only gets a toast.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * true gives the playing look: pause shown, play hidden, and a tap on the button area pauses.
     * false reverses all three.
     */
    private void updatePlayPauseButtons(boolean paramBoolean) {
        if (playButton == null)
            playButton = ((ImageButton)findViewById(R.id.play));
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            buttonsView.setOnClickListener(paramBoolean ? pauseClickListener : playClickListener);
        if (playButton != null)
            playButton.setVisibility(paramBoolean ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(paramBoolean ? View.VISIBLE : View.GONE);
    }

    /**
     * The shown track is the service's current track: same playlist and same index.
     */
    private boolean isCurrentTrackActive() {
        return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (audioService.currentIndex == currentTrackIndex);
    }

    /**
     * Null or empty input never matches, so the empty string from getCurrentFileUri never counts
     * as the shown file.
     */
    private boolean isCurrentFile(String paramString) {
        return (paramString != null) && (paramString.length() > 0) && (paramString.equals(getCurrentFileUri()));
    }

    /**
     * QUEUED and DOWNLOADING count as pending. Any other status, or an unbound cache service,
     * gives false.
     */
    private boolean isDownloadPending(String paramString) {
        boolean bool = false;
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(paramString);
            if ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING))
                bool = true;
        }
        return bool;
    }

    /**
     * Looser than isCurrentTrackActive: the service holds this playlist, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
    }



    /**
     * Visible when the service is bound, a track is shown, the playlist is the service's and its
     * current track is a different one. The menu is invalidated only when visibility flips.
     */
    private void updateGotoTrackItem() {
        boolean currentVisibility;
        if (gotoCurrentTrackItem != null) {
            currentVisibility = gotoCurrentTrackItem.isVisible();
            boolean vis = (audioService != null)&& (currentTrackIndex != -1)
                    && isPlaylistActive() && (playlist.getCurrentIndex() != currentTrackIndex);
            if (currentVisibility != vis) {
                gotoCurrentTrackItem.setVisible(vis);
                this.supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Sets download, cancel and delete visibility from the cache state of the shown URI. The menu
     * is invalidated only if one of them changed, and onPrepareOptionsMenu then recomputes them.
     */
    private void updateDownloadMenuItems() {
        boolean menuChanged = false;
        if ((audioCacheService != null) && (playlist != null)) {
            String uri = getCurrentFileUri();
            AudioItem currentItem = playlist.getItem(currentTrackIndex);
            // Downloadable means a remote item not yet cached, so local and asset items never
            // offer download or cancel.
            boolean isDownloadable = (currentItem != null) && (currentItem.isRemote())
                    && (!audioCacheService.isCached(uri));
            if (downloadItem != null) {
                boolean visibility = downloadItem.isVisible();
                boolean shouldShow = (isDownloadable) && (canStartDownload(uri));
                if(visibility != shouldShow) {
                    downloadItem.setVisible(shouldShow);
                    menuChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visibility = cancelDownloadItem.isVisible();
                // Cancel appears only while the status is DOWNLOADING.
                boolean shouldShow = (isDownloadable)
                        && ((audioCacheService != null)
                        && (audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING));
                if(visibility != shouldShow) {
                    cancelDownloadItem.setVisible(shouldShow);
                    menuChanged = true;
                }
            }
            if (deleteItem != null) {
                boolean visibility = deleteItem.isVisible();
                // Delete appears for remote items that are already cached.
                boolean shouldShow = (currentItem != null) && (currentItem.isRemote()) && (audioCacheService.isCached(getCurrentFileUri()));
                if(visibility != shouldShow) {
                    deleteItem.setVisible(shouldShow);
                    menuChanged = true;
                }
            }
        } else {
            // Without a cache service or a playlist, all three entries are hidden.
            if ((downloadItem != null) && (downloadItem.isVisible())) {
                downloadItem.setVisible(false);
                menuChanged = true;
            }
            if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible())) {
                cancelDownloadItem.setVisible(false);
                menuChanged = true;
            }
            if ((deleteItem != null) && (deleteItem.isVisible())) {
                deleteItem.setVisible(false);
                menuChanged = true;
            }
        }
        if (menuChanged) {
            supportInvalidateOptionsMenu();
        }

    }

    /**
     * Used when playback stops or when another track takes over the service.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = ((SeekBar)findViewById(R.id.seekbar));
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Copies the service's state into the seek bar, time texts and buttons, and restarts the
     * progress loop while playing. When the service is not on the shown track, the saved position
     * from the cache is shown instead. The seek bar is looked up afresh on each call, and nothing
     * happens until both it and the service exist.
     */
    private void syncPlaybackState() {
        this.seekBar = ((SeekBar)this.findViewById(R.id.seekbar));
        if ((seekBar != null) && (audioService != null)) {
            // True only when the service is on this playlist at the shown index.
            boolean shouldDisplayPlaylist = (playlist == null)
                    || (!playlist.isSameAs(audioService.getPlaylist()))
                    || (audioService.currentIndex != currentTrackIndex) ? false : true;
            if (audioService.isActive() && shouldDisplayPlaylist) {
                // The max comes from the service here. showTrack sets it from the item's duration
                // × 1000, so an item with duration 90 gives 90000 until the service reports its
                // own value.
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int Duration = audioService.getDuration();
                if (Duration > 0) {
                    setTotalTimeText(TimeFormatter.formatTime(Duration));
                } else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    this.seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                // No active playback on this track: show the saved position, so 0 or a missing
                // entry displays 0:00.
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(currentTrackIndex);
                }
                if ((audioCacheService != null) && (item != null)) {
                    int priority = audioCacheService.getPriority(item.uri);
                    if (priority > 0) {
                        seekBar.setProgress(priority);
                        setCurrentTimeText(TimeFormatter.formatTime(priority));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // The listener is installed on every sync. A user drag seeks the service only when it
            // is on the shown track, but the time text and saved position always update, so a drag
            // while stopped sets where the next play starts.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if ((fromUser) && (audioService != null)) {
                        boolean shouldDisplayPlaylist = (playlist != null)
                                && (playlist.isSameAs(audioService.getPlaylist()))
                                && (audioService.currentIndex == currentTrackIndex);
                        if (shouldDisplayPlaylist) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setPriority(getCurrentFileUri(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            // The pause look is used only when the service is playing the shown track.
            boolean newValue = false;
            if (audioService != null) {
                if ((audioService.isPlaying())
                        && (!((playlist == null || !playlist.isSameAs(audioService.getPlaylist()))
                        || (audioService.currentIndex != currentTrackIndex)))) {
                    newValue = true;
                } else {
                    newValue = false;
                }
            } else {
                newValue = false;
            }
            updatePlayPauseButtons(newValue);
        }
    }

    /**
     * Does nothing unless the shown track is the service's current one. The cache entry is marked
     * PAUSED before the PAUSE action is delivered as a started-service intent.
     */
    private void pausePlayback() {
        if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (audioService.currentIndex == currentTrackIndex)) {
            if (audioCacheService != null)
                audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
            this.startService(new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class));
        }
    }


    /**
     * Like the other text setters, this looks the view up once and skips the update when the
     * layout lacks it.
     */
    private void setCurrentTimeText(String ct) {
        if (currentTimeText == null)
            this.currentTimeText = ((TextView)this.findViewById(R.id.time_current));
        if (currentTimeText != null) {
            this.currentTimeText.setText(ct);
        }
    }

    private void setTotalTimeText(String Tt) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)this.findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            this.totalTimeText.setText(Tt);
        }
    }

    private void setStatusText(String paramString) {
        if (statusText == null) {
            this.statusText = ((TextView)findViewById(R.id.status_text));
        }
        if (statusText != null) {
            this.statusText.setText(paramString);
        }
    }



    /**
     * Moves the seek bar to the saved position for the URI. A value of 0 or less leaves the bar
     * and text as they are.
     */
    private void restoreCachedProgress(String paramString) {
        int cachedPosition;
        if (audioCacheService != null) {
            cachedPosition = audioCacheService.getPriority(paramString);
            if (cachedPosition > 0)
                if (getSeekBar() != null) {
                    seekBar.setProgress(cachedPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(cachedPosition));
                }
        }
    }

    /**
     * With no cache service the status text is left unchanged.
     */
    private void updateCacheStatus(String pString) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(pString);
            setCacheStatusText(status);
        }
    }

    /**
     * Cached after the first lookup; onStop clears it.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null) {
            seekBar = ((SeekBar)this.findViewById(R.id.seekbar));
        }
        return this.seekBar;
    }


    /**
     * The seek bar's progress is the start position for the next play; 0 when there is no seek
     * bar.
     */
    private int getSeekPosition() {
        int seekPosition = 0;
        if (getSeekBar() != null) {
            seekPosition = seekBar.getProgress();
        }
        return seekPosition;
    }


    /**
     * Fills every header view from the playlist item at the index and makes it the shown track. It
     * then restores the saved position and applies the service's live state on top. An index with
     * no item leaves everything unchanged.
     */
    private void showTrack(int paramInt) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(paramInt);
            if (item != null) {
                String title = item.title;
                String description = item.description;
                String artist = item.artist != null ? item.artist : "";
                String dateText = "";
                // A date that DateParser can read is shown as an abbreviated relative span at
                // minute resolution; an unreadable date is shown as its raw text.
                if ((item.date != null) && (item.date.length() > 0)) {
                    dateText = item.date;
                    Date parsedDate = DateParser.parse(item.date);
                    Date currentDate = new Date();
                    if (parsedDate != null) {
                        dateText = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                }

                TextView titleTextView = (TextView)findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(title);
                }
                String trackcountForMenu;
                // The index becomes the shown track only after its item is known to exist. The
                // checks below and every later URI lookup depend on it.
                currentTrackIndex = paramInt;
                TextView trackcountView = (TextView)findViewById(R.id.track_text);
                if ((currentTrackIndex != -1) && (playlist != null)) {
                    // Displays the 1-based position: index 0 in a five-item list gives 1 of 5.
                    trackcountForMenu = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());
                    if (trackcountView != null) {
                        trackcountView.setText(trackcountForMenu);
                        if (trackcountView.getVisibility() != View.VISIBLE) {
                            trackcountView.setVisibility(View.VISIBLE);
                        }
                    }
                } else if (trackcountView != null) {
                    if (trackcountView.getVisibility() != View.GONE) {
                        trackcountView.setVisibility(View.GONE);
                    }
                }


                TextView dateTextView = (TextView)findViewById(R.id.date_text);
                // Empty date text hides the date view rather than leaving a blank line.
                if (dateText != null && dateText.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(dateText);
                        if (dateTextView.getVisibility() != View.VISIBLE) {
                            dateTextView.setVisibility(View.VISIBLE);
                        }
                    }
                } else if (dateTextView != null) {
                    if (dateTextView.getVisibility() != View.GONE) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }


                TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
                if (descriptionTextView != null) {
                    if (description != null) {
                        descriptionTextView.setText(description);
                    } else {
                        // A null description falls back to the no_description string.
                        descriptionTextView.setText(getString(R.string.no_description));
                    }
                }

                TextView artistTextView = (TextView)findViewById(R.id.artist_heading);
                View artistView = findViewById(R.id.artist_line);
                TextView artistTextView2 = (TextView)findViewById(R.id.artist_text);
                String artistForMenu;
                // The heading, divider line and artist text are shown or hidden together,
                // depending on whether the item has an artist.
                if (artist.length() > 0) {
                    artistForMenu = artist;
                    if (artistTextView != null) {
                        if (artistTextView.getVisibility() != View.VISIBLE) {
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView2 != null) {
                        artistTextView2.setText(artistForMenu);
                        if (artistTextView2.getVisibility() != View.VISIBLE) {
                            artistTextView2.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    if (artistTextView != null) {
                        if (artistTextView.getVisibility() != View.GONE) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                    if (artistTextView2 != null) {
                        if (artistTextView2.getVisibility() != View.GONE) {
                            artistTextView2.setVisibility(View.GONE);
                        }
                    }
                }


                updateCacheStatus(item.uri);
                // Items without a positive duration keep the previous total time and bar max.
                if (item.duration > 0)  {
                    setTotalTimeText(TimeFormatter.formatDuration(item.duration));
                    if (getSeekBar() != null)
                        seekBar.setMax(item.duration * 1000);
                }
                // The saved position is applied after the max. Live service state below overrides
                // it when this track is playing.
                restoreCachedProgress(item.uri);
                updateGotoTrackItem();
                updateDownloadMenuItems();
                // When bound, the service's state sets the buttons and status the same way the
                // STATE_CHANGED handling in AudioServiceReceiver does.
                if (audioService != null) {
                    updatePlayPauseButtons(audioService.isPlaying());
                    AudioService.PlaybackState playbackState = audioService.getState();
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        syncPlaybackState();
                        startStatusBlink();
                        setCacheStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        stopStatusBlink();
                        setCacheStatusText(CacheItem.CacheStatus.PAUSED);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startStatusBlink();
                        setCacheStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        startStatusBlink();
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(currentTrackIndex);
                            if ((audioItem != null) && (audioItem.isRemote()) && ((audioCacheService == null) || (!audioCacheService.isCached(audioItem.uri)))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                }

                getActivityTitleForAnalytics();
                StringBuilder builder = new StringBuilder("Podcast (");
                builder.append(AppUtils.getAppName(this, podcastId));
                builder.append(")");
            }
        }
    }



    /**
     * Empty string when there is no playlist or no item at the index.
     */
    private String getCurrentFileUri() {
        AudioItem item = playlist != null ? playlist.getItem(currentTrackIndex) : null;
        return item != null ? item.uri : "";
    }

    /**
     * Blinking needs the time text view to have been found; otherwise the call does nothing. The
     * view is shown at once so each cycle starts visible.
     */
    private void startStatusBlink() {
        if ((blinkTimer != null) && (currentTimeText != null)) {
            blinkTimer.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stopping always leaves the time text visible, whatever blink phase it was in.
     */
    private void stopStatusBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeText != null) {
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast19165_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability is decided by the shared checker with the material key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        this.finish();
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem paramMenuItem)
    {
        // Handles the numeric ids added in onCreateContextMenu: 11 download and play, 12 download,
        // 13 cancel, 14 stream, 15 play in the default mode, 16 pause, 17 stop, 18 rewind, 19
        // delete.
        switch (paramMenuItem.getItemId()) {
            default:
                return super.onContextItemSelected(paramMenuItem);
            case 14:
                playTrack(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case 15:
                playTrack(this.playMode);
                getActivityTitleForAnalytics();
                return true;
            // A direct call when bound; otherwise a DOWNLOAD intent starts the cache service with
            // the same URI and AUTOPLAY true.
            case 11:
                if (audioCacheService != null) {
                    audioCacheService.downloadAudio(getCurrentFileUri(), false, true);
                } else {
                    Intent downloadIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", getCurrentFileUri());
                    downloadIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", true);
                    startService(downloadIntent);
                }
                getActivityTitleForAnalytics();
                return true;
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.downloadAudio(getCurrentFileUri(), false, false);
                } else {
                    Intent downloadIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", getCurrentFileUri());
                    downloadIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteAudio(getCurrentFileUri());
                } else {
                    Intent deleteIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", getCurrentFileUri());
                    startService(deleteIntent);
                }
                return true;
            case 13:
                // Cancelling needs the bound service; while unbound the item does nothing.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            case 16:
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;
            case 17:
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case 18:

                // Seeks to 0 and clears the saved position of the playlist's current item. The bar
                // resets only when that item is the shown one.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem localAudioItem = playlist.getCurrentItem();
                        if (localAudioItem != null)
                            audioCacheService.setPriority(localAudioItem.uri, 0);
                    }
                    if ((getSeekBar() != null) && (isCurrentTrackActive())) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

        }

    }

    @Override
    public void onCreate(Bundle paramBundle)
    {
        // Wires up the controls, restores the shown index and applies the theme tint. A long press
        // on play, pause or the button area opens the menu built in onCreateContextMenu.
        super.onCreate(paramBundle);
        setToolbarTitle(R.string.Podcast19165_activity_title);
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);
        if (podcastId == -1) {
            podcastId = AppUtils.getPodcastId(this, "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19165");
        }
        // After recreation the saved Track index is restored. It is shown here only if a playlist
        // is already set; otherwise onStart shows it.
        if (paramBundle != null) {
            currentTrackIndex = paramBundle.getInt("Track");
            if ((playlist != null) && (currentTrackIndex != -1))
                showTrack(currentTrackIndex);
        }
        Intent intent;
        // With a playlist but no index, the launching intent's TRACK_INDEX picks the track and the
        // manager's playlist is taken.
        if ((playlist != null) && (currentTrackIndex == -1)) {
            intent = getIntent();
            if (intent != null) {
                int i = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast19165_PlaylistManager.getCurrentPlaylist();
                showTrack(i);
            }
        }
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 makes applyToolbarColor use the theme colour.
        applyToolbarColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu paramContextMenu, View paramView, ContextMenu.ContextMenuInfo paramContextMenuInfo) {
        super.onCreateContextMenu(paramContextMenu, paramView, paramContextMenuInfo);
        if (paramContextMenu != null) {
            paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            // Built from the current cache and playback state. Nothing beyond the title is added
            // until both the cache service and a playlist exist.
            if ((audioCacheService != null) && (playlist != null)) {
                AudioItem localAudioItem = playlist.getItem(currentTrackIndex);
                boolean bool;
                // Remote and not cached: download, cancel, stream, pause and stop are offered as
                // the cache and service state allow.
                if ((localAudioItem != null) && (localAudioItem.isRemote()) && (!audioCacheService.isCached(getCurrentFileUri()))) {
                    if ((downloadsEnabled) && (canStartDownload(getCurrentFileUri()))) {
                        addMenuItemIfMissing(paramContextMenu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItemIfMissing(paramContextMenu, 12, R.string.audio_context_menu_download);
                    }
                    if (isDownloadPending(getCurrentFileUri()))
                        addMenuItemIfMissing(paramContextMenu, 13, R.string.audio_context_menu_cancel_download);
                    bool = false;
                    String fileUri = getCurrentFileUri();
                    if (audioCacheService != null) {
                        CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(fileUri);
                        // Streaming is offered only when this URI is not streaming, downloading,
                        // downloaded, playing or paused.
                        if ((cacheStatus != CacheItem.CacheStatus.STREAMING) && (cacheStatus != CacheItem.CacheStatus.DOWNLOADING) && (cacheStatus != CacheItem.CacheStatus.DOWNLOADED) && (cacheStatus != CacheItem.CacheStatus.PLAYING) && (cacheStatus != CacheItem.CacheStatus.PAUSED))
                            bool = true;
                    }
                    if (bool)
                        addMenuItemIfMissing(paramContextMenu, 14, R.string.audio_context_menu_stream);
                    if ((isCurrentTrackActive()) && (audioService.isPlaying()))
                        addMenuItemIfMissing(paramContextMenu, 16, R.string.audio_context_menu_pause);
                    if ((isCurrentTrackActive()) && ((audioService.isPlaying()) || (audioService.isPaused())))
                        addMenuItemIfMissing(paramContextMenu, 17, R.string.audio_context_menu_stop);
                } else if (audioService != null) {
                    if ( (!isCurrentTrackActive()) || (!audioService.isPlaying()))
                        addMenuItemIfMissing(paramContextMenu, 15, R.string.audio_context_menu_play);
                    if ((isCurrentTrackActive()) && (audioService.isPlaying()))
                        addMenuItemIfMissing(paramContextMenu, 16, R.string.audio_context_menu_pause);
                    if ((isCurrentTrackActive()) && ((audioService.isPlaying()) || (audioService.isPaused())))
                        addMenuItemIfMissing(paramContextMenu, 17, R.string.audio_context_menu_stop);
                } else if ((!isCurrentTrackActive()) || (!audioService.isPlaying())) {
                    addMenuItemIfMissing(paramContextMenu, 15, R.string.audio_context_menu_play);
                }
                // Rewind needs the bar away from zero; delete needs the file in the cache.
                if ((seekBar != null) && (seekBar.getProgress() > 0))
                    addMenuItemIfMissing(paramContextMenu, 18, R.string.audio_context_menu_rewind);
                if (audioCacheService.isCached(getCurrentFileUri()))
                    addMenuItemIfMissing(paramContextMenu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu paramMenu)
    {
        MenuInflater localObject = getMenuInflater();
        localObject.inflate(R.menu.podcast_episode_options_menu, paramMenu);
        // Keeps the items whose visibility changes later so the update helpers and
        // onPrepareOptionsMenu can set it.
        gotoCurrentTrackItem = paramMenu.findItem(R.id.goto_current_track);
        downloadItem = paramMenu.findItem(R.id.download);
        cancelDownloadItem = paramMenu.findItem(R.id.cancel_download);
        deleteItem = paramMenu.findItem(R.id.delete);
        MenuItem share;
        // With sharing on, share is pinned to the toolbar with its icon; otherwise it is removed
        // from the menu.
        if (showShareOption) {
            share = paramMenu.findItem(R.id.share);
            if (share != null) {
                // Share always sits on the toolbar.
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            paramMenu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(localObject, paramMenu, true);

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent paramIntent)
    {
        // The new intent replaces the stored one so later getIntent calls see it. The manager's
        // playlist is adopted when present, and a TRACK_INDEX of -1 leaves the shown track
        // unchanged.
        if (paramIntent != null) {
            setIntent(paramIntent);
            Playlist managerPlaylist = Podcast19165_PlaylistManager.getCurrentPlaylist();
            if (managerPlaylist != null)
                playlist = managerPlaylist;
            int i = paramIntent.getIntExtra("TRACK_INDEX", -1);
            if (i != -1)
                showTrack(i);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
        String shareText;
        switch (paramMenuItem.getItemId()) {
            default:
                return super.onOptionsItemSelected(paramMenuItem);
            // Moves the screen to the track the playlist marks as current; -1 means none, and only
            // a toast appears.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int playlistCurrentIndex = playlist.getCurrentIndex();
                    if (playlistCurrentIndex != -1) {
                        showTrack(playlistCurrentIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.share:
                shareText = "";
                String track = getTitle().toString();
                if (playlist != null) {
                    AudioItem currentSelectedTrack = playlist.getItem(currentTrackIndex);
                    if (currentSelectedTrack != null) {
                        track = currentSelectedTrack.title;
                        String speaker = currentSelectedTrack.artist;
                        String location = currentSelectedTrack.album;
                        String date = currentSelectedTrack.date;
                        boolean hasSpeaker = speaker != null && speaker.length() > 0;
                        boolean hasLocation = location != null && location.length() > 0;
                        boolean hasDateText = date != null && date.length() > 0;
                        // Builds "title (speaker, location, date)" from the parts present. For
                        // example, title T, speaker S, location L and a readable date give "T (S,
                        // L, date)", and a date alone gives "T (date)". An item with none of the
                        // three shares just its title, and the URI follows after a space.
                        if (hasSpeaker || hasLocation || hasDateText) {
                            String dateAndLocation = "";
                            dateAndLocation = dateAndLocation + track + " (";
                            if (hasSpeaker) {
                                dateAndLocation = dateAndLocation + speaker;
                                if (hasLocation) {
                                    dateAndLocation = dateAndLocation + ", " + location;
                                }
                                if (hasDateText) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        dateAndLocation = dateAndLocation + ", " + DateUtils.formatDateTime(Podcast19165_Episode.this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasLocation) {
                                dateAndLocation = dateAndLocation + location;
                                if (hasDateText) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        dateAndLocation = dateAndLocation + ", " + DateUtils.formatDateTime(Podcast19165_Episode.this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDateText) {
                                Date parsedDate = DateParser.parse(date);
                                if (parsedDate != null) {
                                    dateAndLocation = dateAndLocation + DateUtils.formatDateTime(Podcast19165_Episode.this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            dateAndLocation = dateAndLocation + ")";
                            track = dateAndLocation;
                        }
                        shareText = track + " " + currentSelectedTrack.uri;
                    }
                }
                else {
                    // Without a playlist only the screen title is shared.
                    shareText = track;
                }
                // The text goes out through a plain-text SEND intent, wrapped in the listening_to
                // template.
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, shareText));
                this.startActivity(shareIntent);
                return true;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            case R.id.rewind:
                // Same rewind as context item 18: seek to 0, clear the saved position and reset
                // the bar when the shown track is active.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            audioCacheService.setPriority(currentItem.uri, 0);
                    }
                    if ((getSeekBar() != null) && (isCurrentTrackActive())) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case R.id.stop:
                // STOP is sent only when the service holds this playlist.
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case R.id.delete:
                // Like the context menu, delete and download fall back to intents when the cache
                // service is unbound; this download sets AUTOPLAY false.
                if (audioCacheService != null) {
                    audioCacheService.deleteAudio(getCurrentFileUri());
                } else {
                    Intent deleteIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", getCurrentFileUri());
                    startService(deleteIntent);
                }
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.downloadAudio(getCurrentFileUri(), false, false);
                } else {
                    Intent downloadIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", getCurrentFileUri());
                    downloadIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Recomputed each time the menu is shown: go-to-current-track needs the service on this
        // playlist with a current track that differs from the shown one.
        if (gotoCurrentTrackItem != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                int playlistCurrentIndex = playlist.getCurrentIndex();
                boolean hasCurrentIndex = playlistCurrentIndex != -1;
                boolean otherTrack = playlistCurrentIndex != currentTrackIndex;
                gotoCurrentTrackItem.setVisible(samePlaylist && hasCurrentIndex && otherTrack);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        // The download entries also need downloadsEnabled, and here cancel shows for QUEUED as
        // well as DOWNLOADING.
        if ((downloadsEnabled) && (audioCacheService != null) && (playlist != null)) {
            String uri = getCurrentFileUri();
            AudioItem currentItem = playlist.getItem(currentTrackIndex);
            boolean isDownloadable = (currentItem != null) && currentItem.isRemote()
                    && !audioCacheService.isCached(uri);
            if (downloadItem != null)
                downloadItem.setVisible(isDownloadable && canStartDownload(uri));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(isDownloadable && isDownloadPending(uri));
            if (deleteItem != null)
                deleteItem.setVisible((currentItem != null) && currentItem.isRemote() && audioCacheService.isCached(getCurrentFileUri()));
        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle paramBundle)
    {
        super.onRestoreInstanceState(paramBundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle paramBundle)
    {
        super.onSaveInstanceState(paramBundle);
        // Saves the shown index under Track, which onCreate reads back.
        paramBundle.putInt("Track", currentTrackIndex);
    }

    @Override
    protected void onStart()
    {
        // Binds both services, registers the three receivers and refreshes the view. Each step is
        // guarded so it runs once per start and stop cycle.
        super.onStart();
        Intent intent;
        // The playlist comes from the manager only when none is held yet.
        if (playlist == null) {
            this.playlist = Podcast19165_PlaylistManager.getCurrentPlaylist();
            playlist= Podcast19165_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null)
            if (currentTrackIndex != -1) {
                showTrack(currentTrackIndex);
            } else {
                intent = getIntent();
                if (intent != null) {
                    int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (intentTrackIndex != -1)
                        showTrack(intentTrackIndex);
                }
            }
        // Read on every start so a changed preference applies when the user returns to the screen.
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        if ( (!audioServiceBound) && (!audioServiceBindRequested) ) {
            audioServiceBindRequested = true;
            intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
            // Binding creates the service if needed without starting it.
            // It stops with the last unbind unless something started it.
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound the same way; its connection callback loads the cache file
        // and restores the saved position.
        if ( (!cacheServiceBound) && (!cacheServiceBindRequested) ) {
            cacheServiceBindRequested = true;
            intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when absent, and onStop unregisters and
        // clears it, so registrations do not pile up.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.STATE_CHANGED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.POSITION_CHANGED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.TRACK_CHANGED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.PROGRESS");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.CANCELLED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                registerReceiver(fileDownloaderReceiver, filter);
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.LOADED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DELETED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.CANCELLED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
                registerReceiver(audioCacheServiceReceiver, filter);
        }
        // Fills the seek bar if the service is already connected; otherwise audioService is still
        // null and the connection callback does it later.
        syncPlaybackState();
    }

    @Override
    protected void onStop() {
        // Saves the cache index, then releases the services and receivers so no callback reaches
        // this screen while it is stopped.
        super.onStop();
        if (audioCacheService != null) {
            // Saved directly when bound, else through a SAVE_CACHE intent carrying the same file
            // name that is used on load.
            audioCacheService.saveCache("Podcast19165_cache.dat");
        } else {
            Intent cacheService = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            cacheService.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILENAME", "Podcast19165_cache.dat");
            startService(cacheService);
        }
        // Unbinds when a bind was requested even if it never connected, then clears both flags so
        // the next onStart binds again.
        if (audioServiceBound || audioServiceBindRequested) {
            this.unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
            audioService = null;
        }
        if (cacheServiceBound || cacheServiceBindRequested) {
            this.unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            this.unregisterReceiver(this.fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            this.unregisterReceiver(this.audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Dropping these forces a fresh view lookup after a restart.
        this.statusText = null;
        this.seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int ToolbarColor, int TitleText)
    {
        // Use the toolbar colour as background of the player controls and episode header
        if (ToolbarColor != 0xffffffff) {
            // A value of 0xffffffff leaves the backgrounds and the stored toolbarColor unchanged.
            toolbarColor = ToolbarColor;
            LinearLayout layout = ((LinearLayout) findViewById(R.id.music_controls));
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
            LinearLayout headerLayout = ((LinearLayout) findViewById(R.id.episode_header));
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }
        // Set text color (either custom or theme default)
        applyToolbarColor(TitleText);
    }

    // Content

    @Override
    protected void setContentView()
    {
        // Every id looked up in this class comes from this layout, and each lookup tolerates a
        // view that is missing from it.
        setContentView(R.layout.audio_episode_main);
    }

}
