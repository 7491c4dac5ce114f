/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stream, download, rewind,
 * delete and share it. onStart binds to an audio playback service and an audio cache service and
 * registers three broadcast receivers, and onStop undoes these steps. While a service is bound its
 * methods are called directly; while it is not, the same requests go out as start-service intents.
 * trackIndex picks the playlist item on screen: loadTrack fills the views from it, and
 * syncPlaybackUi with a one-second progressUpdater keeps the seek bar in step with the service.
 * The cache service's per-URI "priority" holds the saved seek-bar position, and the cache status
 * of the current URI decides which menu items and status texts appear.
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

import anwar.zahid.ceramah.offline.majelis.ulama.AudioService.PlaybackState;
import anwar.zahid.ceramah.offline.majelis.ulama.CacheItem.CacheStatus;

/**
 * Detail activity for one playlist item. It takes its playlist from Podcast19153_PlaylistManager
 * or from the bound AudioService, and it reacts to broadcasts from the audio service, the file
 * downloader and the audio cache. Receiver callbacks, service callbacks and UI clicks all read and
 * write the same fields (playlist, trackIndex, audioService, cacheService, seekBar), so a change
 * to one field's lifecycle affects all of these paths.
 */
public class Podcast19153_Episode extends AndromoActivity {
    /**
     * -1 means not looked up yet. onCreate resolves it once through AppUtils.getPodcastId, and
     * loadTrack reads it when it builds its analytics text.
     */
    int podcastId = -1;

    /**
     * Index into playlist of the item on screen, or -1 before a track is loaded. loadTrack sets it
     * only when the playlist has an item at the new index. It is saved under "Track" and is
     * compared with audioService.currentIndex to decide whether the service's playback belongs to
     * this screen.
     */
    private int trackIndex = -1;

    /**
     * Set in onCreateOptionsMenu and null before that. It is shown when the service plays this
     * playlist and its current index is a valid track other than trackIndex.
     */
    private MenuItem gotoCurrentItem;
    /**
     * True keeps the share item as an always-shown action with a share icon; false removes it from
     * the inflated menu.
     */
    private boolean showShareItem = true;

    /**
     * onStop clears seekBar and statusText so that later code looks them up again. getSeekBar,
     * syncPlaybackUi and resetSeekBar each do that lookup before using the field.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Default mode for the play button and the context-menu Play item. It starts as STREAM and is
     * replaced in onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayMode playerType = PlayMode.STREAM;

    /**
     * Used only to delay the status refresh after a cached file is deleted, so the "deleted"
     * message stays on screen for a while.
     */
    private final Handler handler = new Handler();
    /**
     * Tint for the play and pause icons and the header texts. applyToolbarColor replaces this
     * starting value with the given status-bar color or the theme's toolbar color; it keeps the
     * value when the caller passes -1 and the theme attribute does not resolve.
     */
    private int toolbarColor = -536870913;
    /**
     * Last swatch color received in onToolbarSwatchReady, used as the background of the music
     * controls and the episode header.
     */
    private int headerColor;

    /**
     * Options-menu items cached in onCreateOptionsMenu. updateMenuItems and onPrepareOptionsMenu
     * switch their visibility from the cache status of the current URI; the code checks each one
     * for null because the menu may not exist yet.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Download bar, looked up lazily by the receivers the first time a download event for the
     * current URI arrives.
     */
    private ProgressBar downloadProgress;

    /**
     * Static switch shared by all instances. When false, the context menu offers no download
     * entries and onPrepareOptionsMenu hides download, cancel and delete.
     */
    private static boolean downloadsEnabled = true;

    /**
     * One listener instance each, so updatePlayPauseButtons can point the buttons view's click
     * handler at either play or pause as the state changes.
     */
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();


    // Parent Activity checker
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Taken from Podcast19153_PlaylistManager in onStart and onNewIntent. When the service holds
     * an equal playlist, or one this activity created, the service's instance replaces it, so its
     * current index and playback state come from the service.
     */
    private Playlist playlist;

    /**
     * serviceBinding is set before bindService so that a second onStart or startAndBind does not
     * bind again before onServiceConnected runs. serviceBound is set in that callback, and onStop
     * clears both flags.
     */
    private boolean serviceBinding;
    private boolean serviceBound;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    /**
     * Same two-flag scheme for the cache service; here cacheBound is set as soon as the connection
     * callback runs, even when the binder yields no service.
     */
    private boolean cacheBinding;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Flipped on each blinker tick. While the blinker runs, the current-time text alternates
     * between visible and invisible.
     */
    private boolean blinkOn;
    /**
     * startBlinking runs for the Playing, Stopped and Preparing states and when the service plays
     * another track; stopBlinking runs for Paused and leaves the text visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        public void run() {
            if (currentTimeText != null) {
                // The text is shown when blinkOn is true and hidden when it is false, and then the
                // flag is inverted, so successive ticks alternate.
                if (blinkOn) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }});

    /**
     * Called periodically to update the current position of the seek bar
     * while the player is paused or playing.
     */
    private Runnable progressUpdater = new Runnable() {

        // Does nothing once the seek bar was cleared by onStop or the service is unbound. That
        // ends the self-rescheduling chain without any explicit cancel.
        public void run() {
            if ((seekBar != null) && (audioService != null)) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    // Only update the progress & time if the player is playing or paused and
                    // if the playlist matches the current stream
                    boolean playlistMatches = ((playlist != null) && playlist.isSameAs(audioService.getPlaylist()));

                    // Without both checks the bar would show the position of a different playlist
                    // or track that the service happens to be playing.
                    if (playlistMatches && (audioService.currentIndex == trackIndex)) {
                        int position = audioService.getPosition();

                        // Zero or negative positions are shown as 0 and "0:00" instead of being
                        // formatted.
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.formatTime(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00"); //$NON-NLS-1$
                        }
                    }

                    // If the player is playing, schedule this runnable again in a second, to keep
                    // the progress up-to-date
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar's own queue, so the update runs on the UI thread.
                        // A paused or stopped service is not rescheduled, and the chain stops
                        // after this pass.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }};

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The binder exposes the service through serviceReference. When get() yields null,
            // nothing below runs and serviceBound stays false.
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceReference.get();

            if (audioService != null) {
                serviceBound = true;
                // Runs before the playlist is reconciled below, so it compares the seek bar
                // against whatever playlist the activity held at connection time.
                syncPlaybackUi();

                if (playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // A service with no playlist, or an empty one, receives this activity's
                    // playlist and player type 2, the same value this class puts in every
                    // PLAYER_TYPE extra it sends.
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        // The service does not have any playlist; send it the current one.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    } else {
                        // For equal playlists the service's object is adopted, so later reads of
                        // playlist.getCurrentIndex and playbackState reflect the service.
                        if (playlist.isSameAs(servicePlaylist)) {
                            // Use the playlist from the service
                            playlist = servicePlaylist;
                        } else {
                            // A different playlist that is preparing, playing or paused is left in
                            // the service so that opening this screen does not interrupt it; in
                            // the other states it is replaced.
                            if ((servicePlaylist.playbackState == PlaybackState.Preparing) ||
                                (servicePlaylist.playbackState == PlaybackState.Playing) ||
                                (servicePlaylist.playbackState == PlaybackState.Paused)) {
                                // The service's playlist is preparing, playing or paused; leave it alone
                            } else {
                                // The service's playlist is not active, so send it the current playlist
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                            }
                        }
                    }

                    // Asks for the options menu to be prepared again, so the goto and download
                    // items are recomputed now that audioService is set.
                    supportInvalidateOptionsMenu();

                    if (audioService != null) {
                        // Blinking stops only when the service is paused on the same index and the
                        // same audio item as the one shown here.
                        if ((playlist.getCurrentIndex() == trackIndex) && (audioService.state == PlaybackState.Paused)) {
                            AudioItem audioItem = playlist.getCurrentItem();

                            if ((audioItem != null) && audioItem.isSameAs(audioService.getCurrentItem())) {
                                // Only stop blinking if the paused audio matches the
                                // currently selected playlist item
                                stopBlinking();
                            }
                        }
                    }
                } else {
                    // With no playlist of its own, the activity takes the service's playlist when
                    // the service's player type is 2 and the playlist records this class, either
                    // by its full name or by containing classNameFragment. It then shows the
                    // service's current track.
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if ((servicePlaylist != null) && (servicePlaylist.size() > 0)) {
                        // If a playlist was playing, does it match this activity?
                        if (audioService.getPlayerType() == 2) {
                            String activityClassName = Podcast19153_Episode.this.getClass().getName();

                            if (activityClassName.equals(servicePlaylist.activityClassName)
                                    || activityClassName.contains(servicePlaylist.classNameFragment)) {
                                // This activity created the playlist; load it and show the current track
                                playlist = servicePlaylist;
                                loadTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }
        }

        // Only the bound flag and the reference are cleared here; serviceBinding stays as it was
        // until onStop resets it.
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // Same binder pattern as the audio connection.
            cacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceReference.get();

            cacheBound = true;
            if (cacheService != null) {
                // Asks the cache service to load this podcast's cache file; the LOADED broadcast
                // carrying the same filename later makes the receiver refresh the menu items.
                cacheService.requestFile("Podcast19153_cache.dat"); //$NON-NLS-1$

                if (playlist != null) {
                    // Shows the cache status and the saved position of the track on screen as soon
                    // as the cache is reachable.
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        updateCacheStatus(audioItem.uri);

                        if (audioService != null) {
                            boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                            boolean playingCurrentTrack = (playlistMatches && (audioService.currentIndex == trackIndex));

                            // If the audio is not currently playing, try to restore its progress from cache
                            if (!playingCurrentTrack) {
                                restoreCachedProgress(audioItem.uri);
                            }
                        } else {
                            restoreCachedProgress(audioItem.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Plays in the preference-based mode stored in playerType.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playTrack(playerType);
            getActivityTitleForAnalytics();
        }
    }
    /**
     * pausePlayback acts only when the service is on this track.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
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
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material"); //$NON-NLS-1$
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast19153_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode"; //$NON-NLS-1$
    }


    /**
     * finish() runs first and the default back handling follows.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }


    /**
     * Handles the ids 11 to 19 that onCreateContextMenu adds through addMenuItem; every handled id
     * returns true and other ids go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean retValue;

        switch (item.getItemId()) {
            // Download and play. When the cache service is unbound, the same request goes out as a
            // DOWNLOAD intent with FROM_URI and AUTOPLAY=true. The DOWNLOADED/ALREADY_IN_CACHE
            // handler in AudioCacheServiceReceiver starts playback when the broadcast carries
            // AUTOPLAY true.
            case 11:
                // Download and play
                if (cacheService != null) {
                    // The third argument matches the AUTOPLAY extra used on the intent path: true
                    // here, false for download-only.
                    cacheService.downloadAudio(getCurrentUri(), false, true);
                } else {
                    Intent download = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    download.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", getCurrentUri());
                    download.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", true);
                    startService(download);
                }
                getActivityTitleForAnalytics();
                retValue = true;
                break;
            case 12:
                // Download only
                if (cacheService != null) {
                    cacheService.downloadAudio(getCurrentUri(), false, false);
                } else {
                    Intent download = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    download.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", getCurrentUri());
                    download.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", false);
                    startService(download);
                }
                retValue = true;
                break;
            // Cancel needs a bound cache service; there is no intent fallback, so the item does
            // nothing while unbound.
            case 13:
                // Cancel download
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                retValue = true;
                break;
            // Forces STREAM whatever the user's default mode is.
            case 14:
                // Stream (instead of downloading)
                playTrack(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                retValue = true;
                break;
            case 15:
                // Play
                playTrack(playerType);
                getActivityTitleForAnalytics();
                retValue = true;
                break;
            case 16:
                // Pause
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                retValue = true;
                break;
            // Stop is sent whenever the service's playlist matches, even if the service is on
            // another track of it.
            case 17:
                // Stop
                if (isPlaylistActive()) {
                    startService(new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class));
                }
                retValue = true;
                break;
            // Rewind seeks the service to 0 and clears the saved position of the playlist's
            // current item, which can differ from the item on screen. The seek bar is reset only
            // when the service is on this screen's track.
            case 18:
                // Rewind
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if ((cacheService != null) && (playlist != null)) {
                        AudioItem audioItem = playlist.getCurrentItem();

                        if (audioItem != null) {
                            cacheService.setPriority(audioItem.uri, 0);
                        }
                    }

                    if ((getSeekBar() != null) && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00"); //$NON-NLS-1$
                    }
                }
                retValue = true;
                break;
            // Delete works through the bound service or through a DELETE intent with FROM_URI; the
            // DELETED broadcast then updates the status text.
            case 19:
                // Delete
                if (cacheService != null) {
                    cacheService.deleteAudio(getCurrentUri());
                } else {
                    Intent download = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    download.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", getCurrentUri());
                    startService(download);
                }
                retValue = true;
                break;
                
            default:
                retValue = super.onContextItemSelected(item);
        }

        return retValue;
    }


    /**
     * Registering the play, pause and buttons views for context menus lets a long press open the
     * menu built in onCreateContextMenu, while a click uses the play/pause listeners.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast19153_activity_title);

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Find the ID of this podcast in the list of podcasts.
        if (podcastId == -1) {
            // Looked up once per instance, since the field keeps its value after it is set.
            podcastId = AppUtils.getPodcastId(this, "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19153"); //$NON-NLS-1$
        }

        // Restore state
        if (savedInstanceState != null) {
            // The restored index is kept even when playlist is still null here; onStart then loads
            // it once the playlist manager supplies a playlist.
            trackIndex = savedInstanceState.getInt("Track"); //$NON-NLS-1$
            if ((playlist != null) && (trackIndex != -1)) {
                loadTrack(trackIndex);
            }
        }
        if (playlist != null) {
            if (trackIndex == -1) {
                Intent intent = getIntent();

                if (intent != null) {
                    // TRACK_INDEX from the launching intent; -1 when absent, which loadTrack
                    // ignores if the playlist has no item there.
                    int newTrack = intent.getIntExtra("TRACK_INDEX", -1); //$NON-NLS-1$
                    playlist = Podcast19153_PlaylistManager.getCurrentPlaylist();
                    loadTrack(newTrack);
                }
            }
        }

        // Loads an ad into the contentAdLayout container.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Makes the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyToolbarColor fall back to the theme's toolbar color.
        applyToolbarColor(-1);
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            if ((cacheService != null) && (playlist != null)) {
                AudioItem audioItem = playlist.getItem(trackIndex);

                // This branch covers remote items that are not in the cache. Local, asset or
                // cached items go to the else branch.
                if ((audioItem != null) && audioItem.isRemote() && !cacheService.isCached(getCurrentUri())) {
                    // Only allow the user to download, play or stream audio
                    // that is not already downloaded

                    if (downloadsEnabled && isDownloadable(getCurrentUri())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                    if (isQueuedOrDownloading(getCurrentUri())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    // Streaming is offered unless the audio is already streaming, downloading,
                    // downloaded, playing or paused
                    String uri = getCurrentUri();
                    boolean canStream = false;
                    if (cacheService != null) {
                        CacheStatus status = cacheService.getStatus(uri);
                        // Example: a PAUSED status gives canStream=false, while NONE or QUEUED
                        // gives true.
                        canStream = ((status != CacheStatus.STREAMING) && (status != CacheStatus.DOWNLOADING) &&
                                     (status != CacheStatus.DOWNLOADED) && (status != CacheStatus.PLAYING) &&
                                     (status != CacheStatus.PAUSED));
                    }
                    if (canStream) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
                    // isCurrentTrackActive is checked first, so audioService is known to be
                    // non-null before isPlaying is called.
                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        // Don't show the "Pause" item unless the selected audio is the one playing
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        // Don't show the "Stop" item unless the selected audio is the one playing or paused
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    // The audio may not be downloadable, or it has been downloaded:
                    // let the user play it
                    if (audioService != null) {
                        // Even if the track has been downloaded, the audio service
                        // may be streaming instead of using downloaded file
                        if (!(isCurrentTrackActive() && audioService.isPlaying())) {
                            // Don't show the "Play" item if the selected audio is playing
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                        if (isCurrentTrackActive() && audioService.isPlaying()) {
                            // Don't show the "Pause" item unless the selected audio is the one playing
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }
                        if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                            // Don't show the "Stop" item unless the selected audio is the one playing or paused
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    } else {
                        // With no audio service, isCurrentTrackActive is false, so this branch
                        // adds Play every time.
                        if (!(isCurrentTrackActive() && audioService.isPlaying())) {
                            // Don't show the "Play" item if the selected audio is playing
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                    }
                }

                // Rewind is offered only when there is progress to undo.
                if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
                // Checked for both branches above, so a cached item gets Delete next to Play.
                if (cacheService.isCached(getCurrentUri())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }


    /**
     * The three download-related items and the goto item are kept in fields here, so later code
     * can change their visibility without the Menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Use a Share icon with the Action Bar
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Sharing is disabled; remove the corresponding menu item
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist currentPlaylist = Podcast19153_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }

            int newTrack = intent.getIntExtra("TRACK_INDEX", -1); //$NON-NLS-1$
            if (newTrack != -1) {
                loadTrack(newTrack);
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;

        switch (item.getItemId()) {
            case R.id.download:
                // Download
                if (cacheService != null) {
                    cacheService.downloadAudio(getCurrentUri(), false, false);
                } else {
                    Intent download = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    download.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", getCurrentUri());
                    download.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", false);
                    startService(download);
                }
                retValue = true;
                break;

            case R.id.cancel_download:
                // Cancel download
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                retValue = true;
                break;

            case R.id.delete:
                // Delete
                if (cacheService != null) {
                    cacheService.deleteAudio(getCurrentUri());
                } else {
                    Intent download = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    download.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", getCurrentUri());
                    startService(download);
                }
                retValue = true;
                break;

            // Jumps to the playlist's current index, or shows a toast when there is no current
            // track or no playlist.
            case R.id.goto_current_track:
                // Go to the current track
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        loadTrack(currentTrack);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                retValue = true;
                break;

            case R.id.preferences:
                // Settings
                startActivity(new Intent(this, PodcastPreferences.class));
                retValue = true;
                break;

            case R.id.rewind:
                // Rewind
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if ((cacheService != null) && (playlist != null)) {
                        AudioItem audioItem = playlist.getCurrentItem();

                        if (audioItem != null) {
                            cacheService.setPriority(audioItem.uri, 0);
                        }
                    }

                    if ((getSeekBar() != null) && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00"); //$NON-NLS-1$
                    }
                }
                retValue = true;
                break;
            case R.id.stop:
                // Stop
                if (isPlaylistActive()) {
                    startService(new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class));
                }
                retValue = true;
                break;

            // The share text is "title (details) uri" wrapped in the listening_to string. Example:
            // title "Ep 1", artist "Ali", album "Talks" and no date give "Ep 1 (Ali, Talks)"
            // followed by a space and the URI. Without a playlist the activity title is shared,
            // and with a playlist but no item at trackIndex the text stays empty.
            case R.id.share:
                String shareText = ""; //$NON-NLS-1$

                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        String itemTitle = audioItem.title;
                        String audioArtist = audioItem.artist;
                        String audioAlbum = audioItem.album;
                        String audioDate = audioItem.date;

                        boolean hasArtist = ((audioArtist != null) && (audioArtist.length() > 0));
                        boolean hasAlbum = ((audioAlbum != null) && (audioAlbum.length() > 0));
                        boolean hasDate = ((audioDate != null) && (audioDate.length() > 0));

                        // Parentheses are added only when at least one of artist, album or date is
                        // non-empty. A date that fails to parse adds nothing, so a date-only item
                        // can end up as "title ()".
                        if (hasArtist || hasAlbum || hasDate) {
                            StringBuilder builder = new StringBuilder();
                            builder.append(itemTitle);
                            builder.append(" ("); //$NON-NLS-1$

                            if (hasArtist) {
                                builder.append(audioArtist);
                                
                                if (hasAlbum) {
                                    builder.append(", "); //$NON-NLS-1$
                                    builder.append(audioAlbum);
                                }
                                if (hasDate) {
                                    // The date is parsed by DateParser and formatted as an
                                    // abbreviated date without time; a null parse result drops the
                                    // date and its leading comma.
                                    Date date = DateParser.parse(audioDate);
                                    if (date != null) {
                                        builder.append(", "); //$NON-NLS-1$
                                        builder.append(DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                    }
                                }
                            } else if (hasAlbum) {
                                builder.append(audioAlbum);
                                if (hasDate) {
                                    Date date = DateParser.parse(audioDate);
                                    if (date != null) {
                                        builder.append(", "); //$NON-NLS-1$
                                        builder.append(DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(audioDate);
                                if (date != null) {
                                    builder.append(DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                }
                            }

                            builder.append(")"); //$NON-NLS-1$
                            itemTitle = builder.toString();
                        }

                        StringBuilder builder = new StringBuilder();
                        builder.append(itemTitle);
                        builder.append(" "); //$NON-NLS-1$
                        builder.append(audioItem.uri);

                        shareText = builder.toString();
                    }
                } else {
                    shareText = title;
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain"); //$NON-NLS-1$
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(sendIntent);
                retValue = true;
                break;

            default:
                retValue = super.onOptionsItemSelected(item);
        }

        return retValue;
    }


    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentItem != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                // Example: service on index 3 of this playlist while index 1 is shown makes the
                // item visible; on index 1, or with a current index of -1, it is hidden.
                gotoCurrentItem.setVisible(playlistMatches && (currentTrackIndex != -1) &&
                        (currentTrackIndex != trackIndex));
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }
        if (downloadsEnabled && (cacheService != null) && (playlist != null)) {
            String uri = getCurrentUri();

            AudioItem audioItem = playlist.getItem(trackIndex);

            // Remote and not cached; local, asset or already downloaded items never get download
            // or cancel.
            boolean isDownloadable = ((audioItem != null) && audioItem.isRemote() && !cacheService.isCached(uri));

            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && isDownloadable(uri));
            }
            if (cancelDownloadItem != null) {
                // Here cancel covers both QUEUED and DOWNLOADING, unlike updateMenuItems, which
                // tests DOWNLOADING alone.
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(cacheService.isCached(getCurrentUri()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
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


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes
        super.onSaveInstanceState(savedInstanceState);

        // Read back under the same key in onCreate.
        savedInstanceState.putInt("Track", trackIndex); //$NON-NLS-1$
    }


    /**
     * Gets the playlist, shows the saved or requested track, reads the default play mode, binds
     * both services if needed, registers the receivers and then syncs the playback views. The
     * services connect later through their callbacks, so syncPlaybackUi here usually runs with
     * audioService still null.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (playlist == null) {
            // Get the playlist from the playlist manager
            playlist = Podcast19153_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast19153_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();

                if (intent != null) {
                    // This local variable hides the field; loadTrack assigns the field only when
                    // the index names an existing item.
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1); //$NON-NLS-1$

                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    }
                }
            }
        }

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Skipped while a bind is in flight or complete, so returning to the screen does not bind
        // twice.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // Bind to the audio service
            Intent audioServiceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            // Same player type value that the connection callback and playTrack set on the
            // service.
            audioServiceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
            bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;

            bindService(new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field, which keeps register and unregister calls paired.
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
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.PROGRESS");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.CANCELLED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerReceiver(downloaderReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.LOADED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DELETED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.CANCELLED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, filter);
            }
        }

        syncPlaybackUi();
    }


    @Override
    protected void onStop() {
        super.onStop();

        // Save the cache
        if (cacheService != null) {
            cacheService.saveCache("Podcast19153_cache.dat"); //$NON-NLS-1$
        } else {
            Intent intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.SAVE_CACHE", null,
                    getApplicationContext(), AudioCacheService.class);
            intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILENAME", "Podcast19153_cache.dat"); //$NON-NLS-1$
            startService(intent);
        }

        // Unbinding is needed even when only serviceBinding is set, because bindService was
        // already called and Android keeps the connection until unbindService.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);

            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);

            cacheBound = false;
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

        statusText = null;
        seekBar = null;
    }


    /**
     * The text is forced visible when blinking starts, so it begins from a shown state.
     */
    private void startBlinking() {
        if ((blinker != null) && (currentTimeText != null)) {
            blinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Leaves the text visible after stopping, whatever phase the blink was in.
     */
    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeText != null) {
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Looks up the seek bar again, because onStop cleared it. When the service is prepared and on
     * this track, the bar takes the service's duration and position and the one-second updater
     * starts. Otherwise the cached position is shown. It also installs the seek listener and picks
     * play or pause. Nothing happens while the service is unbound.
     */
    private void syncPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if ((seekBar != null) && (audioService != null)) {
            boolean playlistMatches = ((playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
            boolean playingCurrentTrack = (playlistMatches && (audioService.currentIndex == trackIndex));

            // isPrepared is required because duration and position are only read from the service
            // in that state.
            if (audioService.isPrepared() && playingCurrentTrack) {
                seekBar.setMax(audioService.getDuration());

                int currentPosition = audioService.getPosition();

                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00"); //$NON-NLS-1$
                }

                // Set the total audio duration text view
                int duration = audioService.getDuration();

                // A duration of 0 or less is shown as "0:00".
                if (duration > 0) {
                    setTotalTimeText(TimeFormatter.formatTime(duration));
                } else {
                    setTotalTimeText("0:00"); //$NON-NLS-1$
                }

                if (audioService.isPlaying()) {
                    // Each call posts another updater, which then reschedules itself once per
                    // second while playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Even if we are not currently playing this audio,
                // try to restore the saved time from the cache
                AudioItem audioItem = null;

                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if ((cacheService != null) && (audioItem != null)) {
                    int restoredPosition = cacheService.getPriority(audioItem.uri);
                    if (restoredPosition > 0) {
                        seekBar.setProgress(restoredPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(restoredPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00"); //$NON-NLS-1$
                    }
                } else {
                    // Without a cache service or an item the bar is zeroed but the time text keeps
                    // its old value.
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user count; programmatic setProgress calls also fire this
                    // listener, and the fromUser check keeps them from seeking. The whole body
                    // needs a bound audio service, so with none a drag just moves the bar.
                    if (fromUser) {
                        if (audioService != null) {
                            boolean playlistMatches = ((playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
                            boolean playingCurrentTrack = (playlistMatches && (audioService.currentIndex == trackIndex));

                            // The service is moved only when it is on this exact track; otherwise
                            // the new position is just remembered for the next play.
                            if (playingCurrentTrack) {
                                // If the audio player is currently playing, adjust its time
                                audioService.seekTo(progress);
                            }

                            // Remember the new position in the cache
                            setCurrentTimeText(TimeFormatter.formatTime(progress));
                            if (cacheService != null) {
                                // Saved under the current URI, so playTrack and
                                // restoreCachedProgress pick it up later.
                                cacheService.setPriority(getCurrentUri(), progress);
                            }
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar arg0) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar arg0) {
                }});

            // The pause button shows only while the service is playing this track; a paused or
            // foreign track shows play.
            updatePlayPauseButtons(audioService.isPlaying() && playingCurrentTrack);
        }
    }


    @Override
    protected void onToolbarSwatchReady(int headerColor, int statusBarColor) {
        if (headerColor != -1) {
            this.headerColor = headerColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(this.headerColor);
            }

            LinearLayout podcastHeader = (LinearLayout)findViewById(R.id.episode_header);
            if (podcastHeader != null) {
                podcastHeader.setBackgroundColor(this.headerColor);
            }
        }
        applyToolbarColor(statusBarColor);
    }


    /**
     * Picks the tint and applies it with SRC_IN to the play and pause icons and as text color to
     * the five header texts. With -1 it resolves the toolbar_theme attribute, and a resource id of
     * 0 keeps the current toolbarColor.
     */
    private void applyToolbarColor(int statusBarColor) {
        if (statusBarColor != -1) {
            toolbarColor = statusBarColor;
        } else {
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (resId != 0) {
                toolbarColor = ThemeUtils.toColor(ThemeUtils.resolveTheme(this, resId));
            }
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrentText = (TextView)findViewById(R.id.time_current);
        if (timeCurrentText != null) {
            timeCurrentText.setTextColor(toolbarColor);
        }
        TextView statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(toolbarColor);
        }
        TextView timeTotalText = (TextView)findViewById(R.id.time_total);
        if (timeTotalText != null) {
            timeTotalText.setTextColor(toolbarColor);
        }
        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(toolbarColor);
        }
        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(toolbarColor);
        }
    }


    /**
     * Looks up the view on first use. Unlike statusText and seekBar, onStop does not clear this
     * field.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(totalTime);
        }
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }


    /**
     * True when the service plays this activity's playlist, whatever track it is on;
     * isCurrentTrackActive below also requires the same index.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist());
    }


    private boolean isCurrentTrackActive() {
        return (audioService != null) && (playlist != null) &&
               playlist.isSameAs(audioService.getPlaylist()) && (audioService.currentIndex == trackIndex);
    }


    /**
     * Empty or null names never match, so broadcasts are ignored while the shown item has no URI.
     */
    private boolean isCurrentFile(String file) {
        return (file != null) && (file.length() > 0) && file.equals(getCurrentUri());
    }


    /**
     * False while the cache service is unbound. Statuses such as NONE, PAUSED, STREAMING or
     * CANCELLED allow a download.
     */
    private boolean isDownloadable(String file) {
        boolean retValue;

        if (cacheService != null) {
            CacheStatus status = cacheService.getStatus(file);

            retValue = ((status != CacheStatus.QUEUED) && (status != CacheStatus.DOWNLOADING) &&
                        (status != CacheStatus.DOWNLOADED) && (status != CacheStatus.PLAYING));
        } else {
            retValue = false;
        }

        return retValue;
    }


    /**
     * False while unbound; used for cancel entries in the context and options menus.
     */
    private boolean isQueuedOrDownloading(String file) {
        boolean retValue;

        if (cacheService != null) {
            CacheStatus status = cacheService.getStatus(file);

            retValue = ((status == CacheStatus.QUEUED) || (status == CacheStatus.DOWNLOADING));
        } else {
            retValue = false;
        }

        return retValue;
    }


    private String getCurrentUri() {
        // Returns "" without a playlist or without an item at trackIndex.
        AudioItem audioItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
        return (audioItem != null) ? audioItem.uri : ""; //$NON-NLS-1$
    }


    /**
     * Recomputes the download, cancel and delete items and asks for a menu redraw only if a
     * visibility actually changed, so frequent callers such as download progress do not redraw the
     * menu each time.
     */
    private void updateMenuItems() {
        boolean requestInvalidateOptionsMenu = false;

        if ((cacheService != null) && (playlist != null)) {
            String file = getCurrentUri();
            AudioItem audioItem = playlist.getItem(trackIndex);

            // Same rule as onPrepareOptionsMenu: remote and not yet cached.
            boolean isDownloadable = ((audioItem != null) && audioItem.isRemote() && !cacheService.isCached(file));

            if (downloadItem != null) {
                boolean oldValue = downloadItem.isVisible();
                boolean isVisible = isDownloadable && isDownloadable(file);

                if (oldValue != isVisible) {
                    downloadItem.setVisible(isVisible);
                    requestInvalidateOptionsMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean oldValue = cancelDownloadItem.isVisible();
                // Cancel appears here only during DOWNLOADING; a QUEUED item does not show it
                // until the download starts.
                boolean isVisible = isDownloadable && (cacheService != null) &&
                                    (cacheService.getStatus(file) == CacheStatus.DOWNLOADING);

                if (oldValue != isVisible) {
                    cancelDownloadItem.setVisible(isVisible);
                    requestInvalidateOptionsMenu = true;
                }
            }
            if (deleteItem != null) {
                boolean oldValue = deleteItem.isVisible();
                boolean isVisible = cacheService.isCached(getCurrentUri());

                if (oldValue != isVisible) {
                    deleteItem.setVisible(isVisible);
                    requestInvalidateOptionsMenu = true;
                }
            }
        } else {
            if ((downloadItem != null) && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                requestInvalidateOptionsMenu = true;
            }
            if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                requestInvalidateOptionsMenu = true;
            }
            if ((deleteItem != null) && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                requestInvalidateOptionsMenu = true;
            }
        }

        if (requestInvalidateOptionsMenu) {
            supportInvalidateOptionsMenu();
        }
    }


    /**
     * Adds an item to the context menu unless it is already there.
     */
    private static void addMenuItem(ContextMenu menu, int menuId, int stringResId) {
        if (menu.findItem(menuId) == null) {
            menu.add(0, menuId, 0, stringResId);
        }
    }


    private void setStatusMessage(String statusMessage) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(statusMessage);
        }
    }


    /**
     * STOPPED and READY clear the text; every other status shows its label from
     * CacheStatus.getLabel.
     */
    private void setStatusText(CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if ((status == CacheStatus.STOPPED) || (status == CacheStatus.READY)) {
                statusText.setText(""); //$NON-NLS-1$
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }


    /**
     * Start playing, streaming or downloading the current track, depending on
     * whether it is already downloaded and on the given player type.
     *
     * @param playerType PlayMode to use; PlayMode.STREAM streams the audio
     *     if it is not downloaded.
     */
    private void playTrack(PlayMode playerType) {
        // An invalid index or a missing playlist does nothing. Otherwise the service gets this
        // playlist first, so the TRACK_INDEX extra sent below refers to it.
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null) {
                // Bundled and local files are played directly, starting at the seek bar position.
                // That position is also stored under the item's URL in the cache service.
                if (audioItem.isAsset() || audioItem.isLocalFile()) {
                    // Play the audio immediately (no caching or downloading)
                    Intent playPodcastIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    playPodcastIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", trackIndex);
                    playPodcastIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);

                    // The bar position is sent as SEEK_TO and stored in the cache, so playback
                    // resumes where the bar shows.
                    int seekTo = getSeekPosition();
                    playPodcastIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_TO", seekTo);
                    if (cacheService != null) {
                        cacheService.setPriority(audioItem.uri, seekTo);
                    }

                    setStatusText(CacheStatus.PLAYING);
                    startAndBind(playPodcastIntent);
                } else if (audioItem.isLiveStream()) {
                    // Nothing to do for this kind of item
                } else if (audioItem.isRemote()) {
                    // Play from the cache, stream or download, depending on the cache and the player type
                    if (cacheService != null) {
                        // A cached copy is played whatever the requested mode, and its position is
                        // saved as well.
                        if (cacheService.isCached(audioItem.uri)) {
                            // Audio is already downloaded; just play it from its cache location
                            Intent playIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            playIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);

                            int seekTo = getSeekPosition();
                            playIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_TO", seekTo);
                            cacheService.setPriority(audioItem.uri, seekTo);

                            // When the service is already streaming this same file, the status
                            // says streaming instead of playing from the cache.
                            if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                setStatusText(CacheStatus.STREAMING);
                            } else {
                                setStatusText(CacheStatus.PLAYING);
                            }
                            startAndBind(playIntent);
                        } else {
                            // Not cached and STREAM mode: the service plays from the remote URI;
                            // the status says playing only if the service already plays this file
                            // from the cache.
                            if (playerType == PlayMode.STREAM) {
                                // Stream the audio
                                Intent streamIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                streamIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", trackIndex);
                                streamIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);

                                int seekTo = getSeekPosition();
                                streamIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_TO", seekTo);
                                cacheService.setPriority(audioItem.uri, seekTo);

                                if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
                                    setStatusText(CacheStatus.PLAYING);
                                } else {
                                    setStatusText(CacheStatus.STREAMING);
                                }
                                startAndBind(streamIntent);
                            } else {
                                // Download mode: the seek position is saved before the download
                                // starts with autoplay, so the later play can begin there. Missing
                                // external storage or a refused download shows a toast, and a
                                // status that blocks downloading does nothing.
                                if (isDownloadable(audioItem.uri)) {
                                    String download = audioItem.uri;

                                    // Audio is not downloaded; download it if a file is given
                                    if ((download != null) && (download.length() > 0)) {
                                        // Start download
                                        if (StorageUtils.isExternalStorageAvailable()) {
                                            cacheService.setPriority(audioItem.uri, getSeekPosition());
                                            if (!cacheService.downloadAudio(download, false, true)) {
                                                Toast.makeText(this, R.string.error_unable_to_start_download,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(this, R.string.error_external_storage_not_available,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Remote items need the cache service in every mode, so while it is
                        // unbound a toast is shown and nothing plays.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }


    /**
     * 0 when the seek bar cannot be found.
     */
    private int getSeekPosition() {
        return (getSeekBar() != null) ? seekBar.getProgress() : 0;
    }


    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        return seekBar;
    }


    /**
     * Acts only when the service is on this track. The cache status is set to PAUSED before the
     * PAUSE intent, so status readers see the change at once.
     */
    private void pausePlayback() {
        if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) &&
            (audioService.currentIndex == trackIndex)) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
            }
            startService(new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class));
        }
    }


    /**
     * Shows the item at newTrack; an index without an item leaves trackIndex and every view
     * unchanged. It fills title, track count, date, description and artist, then the cache status,
     * duration and saved position, the menus and the view state that matches the service's
     * playback state.
     */
    private void loadTrack(int newTrack) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(newTrack);

            if (audioItem != null) {
                trackIndex = newTrack;

                String title = audioItem.title;
                String description = audioItem.description;
                String date = audioItem.date;
                String singerName = (audioItem.artist != null) ? audioItem.artist : ""; //$NON-NLS-1$
                String dateText = ""; //$NON-NLS-1$

                if ((date != null) && (date.length() > 0)) {
                    Date newDate = DateParser.parse(date);
                    Date currentDate = new Date();

                    if (newDate != null) {
                        // A parseable date is shown relative to now at minute resolution with
                        // abbreviations; an unparseable one is shown as the raw string.
                        dateText = DateUtils.getRelativeTimeSpanString(newDate.getTime(),
                                currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateText = date;
                    }
                } else {
                    dateText = ""; //$NON-NLS-1$
                }

                TextView titleText = (TextView)findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                TextView trackTextView = (TextView)findViewById(R.id.track_text);
                if ((trackIndex != -1) && (playlist != null)) {
                    // The index is zero-based, so index 0 in a playlist of 5 is shown through
                    // x_of_y with 1 and 5.
                    String trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackTextView != null) {
                        trackTextView.setText(trackString);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }
                TextView dateTextView = (TextView)findViewById(R.id.date_text);
                if ((dateText != null) && (dateText.length() > 0)) {
                    if (dateTextView != null) {
                        dateTextView.setText(dateText);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }
                TextView descView = (TextView)findViewById(R.id.description_text);
                if (descView != null) {
                    if (description != null) {
                        descView.setText(description);
                    } else {
                        descView.setText(getString(R.string.no_description));
                    }
                }

                // Display the singer's name if one is defined for this audio
                TextView singerNameHeading = (TextView)findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView singerNameTextView = (TextView)findViewById(R.id.artist_text);

                // Show or hide the singer's name
                if (singerName.length() > 0) {
                    // Show the singer's name
                    if (singerNameHeading != null) {
                        singerNameHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (singerNameTextView != null) {
                        singerNameTextView.setText(singerName);
                        singerNameTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide the singer's name
                    if (singerNameHeading != null) {
                        singerNameHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (singerNameTextView != null) {
                        singerNameTextView.setVisibility(View.GONE);
                    }
                }

                updateCacheStatus(audioItem.uri);

                // The seek bar's maximum is duration times 1000, e.g. 90 gives 90000. Zero keeps
                // the previous maximum and total text.
                if (audioItem.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatDuration(audioItem.duration));

                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }
                // Runs after setMax, because SeekBar clamps setProgress to the current maximum and
                // a saved position would otherwise be cut to the old track's length.
                restoreCachedProgress(audioItem.uri);


                updateGotoMenu();
                updateMenuItems();

                // The play/pause buttons, blinking and status follow the service's state the same
                // way the STATE_CHANGED receiver handles it, so the screen is right even without a
                // new broadcast.
                if (audioService != null) {
                    updatePlayPauseButtons(audioService.isPlaying());

                    PlaybackState playbackState = audioService.getState();
                    if (playbackState == PlaybackState.Playing) {
                        syncPlaybackUi();
                        startBlinking();
                        setStatusText(resolveCacheStatus(getCurrentUri(), CacheStatus.PLAYING));
                    } else if (playbackState == PlaybackState.Paused) {
                        stopBlinking();
                        setStatusText(CacheStatus.PAUSED);
                    } else if (playbackState == PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlinking();
                        setStatusText(resolveCacheStatus(getCurrentUri(), CacheStatus.STOPPED));
                    } else if (playbackState == PlaybackState.Preparing) {
                        startBlinking();

                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
    
                            if ((currentItem != null) && currentItem.isRemote()) {
                                boolean isCached = ((cacheService != null) && cacheService.isCached(currentItem.uri));
    
                                if (!isCached) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }

                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(AppUtils.getAppName(this, podcastId)).append(")"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }


    /**
     * Prefers the cache's status for the file; NONE, or an unbound cache, falls back to the given
     * status, e.g. NONE with PLAYING yields PLAYING.
     */
    private CacheStatus resolveCacheStatus(String file, CacheStatus backupStatus) {
        CacheStatus tempStatus = ((cacheService != null) ? cacheService.getStatus(file) : CacheStatus.NONE);

        return (tempStatus == CacheStatus.NONE) ? backupStatus : tempStatus;
    }


    /**
     * Zeroes the bar and the time text.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00"); //$NON-NLS-1$
    }


    /**
     * startService keeps the service running on its own beyond this activity's binding. If not yet
     * bound, binding with the same intent lets onServiceConnected sync the views; if bound, they
     * are synced at once.
     */
    private void startAndBind(Intent playbackIntent) {
        startService(playbackIntent);
        if (!serviceBound) {
            serviceBinding = true;
            bindService(playbackIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            syncPlaybackUi();
        }
    }


    /**
     * Update the play/pause button pair.
     *
     * @param showPause false if the music is not playing and the Play button should be shown;
     *     true if the music is playing and the Pause button should be shown.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            // Clicks on the surrounding buttons view follow the visible button: pause while
            // playing, play otherwise.
            buttonsView.setOnClickListener((showPause ? pauseListener : playListener));
        }

        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * Same rule as onPrepareOptionsMenu, but it invalidates the menu only on a change, e.g. when
     * the service moves to another track.
     */
    private void updateGotoMenu() {
        if (gotoCurrentItem != null) {
            boolean visible = gotoCurrentItem.isVisible();
            boolean showGoto = ((audioService != null) &&
                    (trackIndex != -1) && isPlaylistActive() && (playlist.getCurrentIndex() != trackIndex));

            if (visible != showGoto) {
                gotoCurrentItem.setVisible(showGoto);
                supportInvalidateOptionsMenu();
            }
        }
    }


    /**
     * Does nothing while the cache service is unbound, so the status text keeps its last value.
     */
    private void updateCacheStatus(String uri) {
        if (cacheService != null) {
            setStatusText(cacheService.getStatus(uri));
        }
    }


    /**
     * Only positive saved positions are applied; 0 or less leaves the seek bar and time text as
     * they were.
     */
    private void restoreCachedProgress(String uri) {
        if (cacheService != null) {
            int timeMS = cacheService.getPriority(uri);

            if (timeMS > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(timeMS);
                    setCurrentTimeText(TimeFormatter.formatTime(timeMS));
                }
            }
        }
    }


    /**
     * Turns audio service broadcasts into view updates: state changes, position changes, track
     * changes and errors. NOW_PLAYING_TEXT_CHANGED is received but ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.STATE");
                int playerType = intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.CURRENT_ITEM");

                // Only update the UI if playback is occurring for this track
                if ((playerType == 2) && (playlist != null) && (audioItem != null) &&
                        (playlist.getCurrentIndex() == trackIndex) && audioItem.isSameAs(playlist.getCurrentItem())) {
                    // PlaybackState.valueOf throws if the STATE extra is missing or names no
                    // constant.
                    PlaybackState newState = PlaybackState.valueOf(stateStr);

                    updatePlayPauseButtons(newState == PlaybackState.Playing);

                    if (newState == PlaybackState.Playing) {
                        syncPlaybackUi();
                        startBlinking();
                        setStatusText(resolveCacheStatus(getCurrentUri(), CacheStatus.PLAYING));
                    } else if (newState == PlaybackState.Paused) {
                        stopBlinking();
                        setStatusText(CacheStatus.PAUSED);
                    } else if (newState == PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlinking();
                        setStatusText(resolveCacheStatus(getCurrentUri(), CacheStatus.STOPPED));
                    } else if (newState == PlaybackState.Preparing) {
                        startBlinking();

                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
    
                            if ((currentItem != null) && currentItem.isRemote()) {
                                boolean isCached = ((cacheService != null) && cacheService.isCached(currentItem.uri));
    
                                if (!isCached) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // The goto item is refreshed only when playback starts.
                    if (PlaybackState.valueOf(stateStr) == PlaybackState.Playing) {
                        updateGotoMenu();
                    }
                } else {
                    // The playback is not for this track; reset the seek bar and the buttons
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.POSITION_CHANGED".equals(action)) {
                // The stored position follows the service, so reopening the track restores the
                // last reported point.
                String uri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILE");

                if (isCurrentFile(uri)) {
                    int seekPosition = intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    }
                    if (cacheService != null) {
                        cacheService.setPriority(uri, seekPosition);
                    }
                }
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new index; loadTrack ignores an index without an
                // item.
                int newTrackIndex = intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", -1);

                if (newTrackIndex != trackIndex) {
                    // The track changed: load the new item
                    loadTrack(newTrackIndex);
                }
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.ERROR".equals(action)) {
                // Shown only while bound, so an error broadcast arriving before binding leaves the
                // status alone.
                if (audioService != null) {
                    setStatusText(CacheStatus.ERROR);
                }
            }
        }
    }


    /**
     * Shows raw download progress, cancellation and errors for the current URI; broadcasts for
     * other URIs are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
                    long progressBytes = intent.getLongExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TOTAL_BYTES", 0);

                    // With a known total, the text shows "x of y" and both byte counts are
                    // converted by scaleBytes into the int units the ProgressBar takes. The bar is
                    // hidden once progress reaches the total.
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)));

                        int progressMB = TimeFormatter.scaleBytes(progressBytes);
                        int totalMB = TimeFormatter.scaleBytes(totalBytes);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalMB);
                            downloadProgress.setProgress(progressMB);
                            downloadProgress.setVisibility((progressMB < totalMB) ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        // An unknown total (0 or less) shows only the bytes received, and the
                        // progress bar keeps its last state.
                        setStatusMessage(TimeFormatter.formatProgress(context, progressBytes,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
                    setStatusText(CacheStatus.CANCELLED);

                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }

                    updateMenuItems();
                }
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
                    String errorText = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.ERROR_MESSAGE");

                    if ((errorText != null) && (errorText.length() > 0)) {
                        setStatusMessage(context.getString(R.string.error_message, errorText));
                    } else {
                        setStatusText(CacheStatus.ERROR);
                    }

                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }

                    updateMenuItems();
                }
            }
        }
    }


    /**
     * Reacts to audio cache events: the cache file loading, download start, completion, deletion,
     * cancellation, errors and status changes for the current URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILENAME");

                // Refreshes only for this podcast's cache file, the one requested in
                // onServiceConnected.
                if ((filename != null) && filename.equals("Podcast19153_cache.dat")) { //$NON-NLS-1$
                    updateMenuItems();
                }
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
                    updateMenuItems();
                }
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                       "anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }

                    updateMenuItems();

                    // AUTOPLAY true marks the status PLAYING, stores the service's position when
                    // bound (otherwise only the status), and starts the service on this track. No
                    // SEEK_TO extra is sent on this path.
                    boolean autoplay = intent.getBooleanExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", false);

                    if (autoplay) {
                        Intent playIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);

                        setStatusText(CacheStatus.PLAYING);

                        if ((fromUri != null) && (cacheService != null) && (playlist != null)) {
                            // Use the service's current playback position
                            int newPosition = ((audioService != null) ? audioService.getPosition() : -1);

                            if (newPosition != -1) {
                                cacheService.setPriorityAndStatus(fromUri, newPosition, CacheStatus.PLAYING);
                            } else {
                                cacheService.setStatus(fromUri, CacheStatus.PLAYING);
                            }
                        }

                        playIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
                        startAndBind(playIntent);
                    } else {
                        // Without autoplay the item is marked DOWNLOADED and keeps the service's
                        // position when the service is bound.
                        setStatusText(CacheStatus.DOWNLOADED);

                        if ((fromUri != null) && (cacheService != null) && (playlist != null)) {
                            int newPosition = ((audioService != null) ? audioService.getPosition() : -1);

                            if (newPosition != -1) {
                                cacheService.setPriorityAndStatus(fromUri, newPosition, CacheStatus.DOWNLOADED);
                            } else {
                                cacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
                    setStatusMessage(context.getString(R.string.status_deleted));

                    // The "deleted" message stays for 4500 ms. Then the status is recomputed from
                    // the service's playing or paused state, or from the cache, and the menu items
                    // refresh.
                    if (handler != null) {
                        // Wait a few seconds before updating the UI, so "Deleted" can
                        // be seen by the user
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheStatus.PAUSED);
                                    } else if (cacheService != null) {
                                        setStatusText(cacheService.getStatus(getCurrentUri()));
                                    }
                                } else if (cacheService != null) {
                                    setStatusText(cacheService.getStatus(getCurrentUri()));
                                }

                                updateMenuItems();
                            }}, 4500);
                    }

                    Toast.makeText(Podcast19153_Episode.this,
                            context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
                    setStatusText(CacheStatus.CANCELLED);

                    updateMenuItems();
                }
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.ERROR_MESSAGE");

                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheStatus.ERROR);
                    }

                    updateMenuItems();
                }
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILE");

                if ((file != null) && (file.length() > 0) && file.equals(getCurrentUri())) {
                    String newStatusText = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.STATUS");

                    if (newStatusText != null) {
                        CacheStatus newStatus = CacheStatus.valueOf(newStatusText);
                        setStatusText(newStatus);
                        updateMenuItems();
                    }
                }
            }
        }
    }
}
