/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stream, download, rewind,
 * share or delete it. In onStart the screen binds to two services. The first is a playback
 * service: its playlist is reconciled with this screen's own, and it is driven by PLAY, PAUSE and
 * STOP intents. The second is a cache service that keeps each URL's download status and a saved
 * playback position (stored with setPriority and read back with getPriority). Three broadcast
 * receivers, for playback state, file-download progress and cache events, keep the seek bar, time
 * texts, status line, play/pause buttons and menu items in step with both services. onStop saves
 * the cache, unbinds both services and unregisters the receivers, so all service-dependent state
 * lives only between onStart and onStop.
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

import java.util.Date;

/**
 * The base class calls back into the hooks below for the layout, toolbar colours, analytics labels
 * and parent navigation; the rest of the class wires the episode view to the two services.
 */
public class Podcast19164_Episode extends AndromoActivity {
    /**
     * Stays -1 until onCreate resolves it from the podcast class name string; it is resolved only
     * once per instance.
     */
    int podcastId = -1;
    /**
     * Shared gate for the download entries in both the context menu and the options menu; when
     * false, neither menu offers a download.
     */
    private static boolean canDownload = true;
    /**
     * audioBinding is set just before bindService and audioBound once the connection delivers a
     * non-null service. onStart checks both so it never binds twice, and onStop unbinds if either
     * is set, which also releases a bind still in progress.
     */
    private boolean audioBound;
    private boolean audioBinding;
    /**
     * Same pairing as the audio flags, but cacheBound is set as soon as the connection arrives,
     * even when the service reference turns out empty.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Flipped on every blinker tick, so the current-time text alternates between visible and
     * invisible.
     */
    private boolean blinkVisible;
    /**
     * Static, so all instances share one helper for the parent-reachability check.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    /**
     * Last non-default background colour from the toolbar swatch; it also paints the controls bar
     * and the episode header.
     */
    private int toolbarColor;

    // Data variables
    private Playlist playlist;
    /**
     * Index of the shown item in playlist, or -1 when none is loaded. It is saved under "Track"
     * and restored in onCreate.
     */
    private int trackIndex = -1;

    // Menu items
    private boolean shareEnabled = true;
    /**
     * These four references are filled by onCreateOptionsMenu and stay null until the menu is
     * inflated, so every method that toggles them checks for null first.
     */
    private MenuItem gotoItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    // Views
    private ProgressBar downloadProgress;
    /**
     * Looked up lazily by getSeekBar and the other helpers, and set back to null in onStop so the
     * next use finds it again.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    /**
     * The play and pause buttons are never both visible; updateControls swaps them and the click
     * listener on buttonsView together.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    // Default Options
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Null whenever the matching service is unbound; most methods test these before use and fall
     * back to sending intents or doing nothing.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Created with the activity's thread, so runnables posted here (the delayed status restore
     * after a delete) run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Default ARGB tint for icons and texts, used until applyColors finds a theme colour or gets a
     * swatch colour.
     */
    private int tintColor = 0xdfffffff;
    /**
     * Single listener instances, reused wherever the buttons or the buttons area need a click
     * handler.
     */
    private Podcast19164_Episode.PlayClickListener playClickListener = new Podcast19164_Episode.PlayClickListener();
    private Podcast19164_Episode.PauseClickListener pauseClickListener = new Podcast19164_Episode.PauseClickListener();

    /**
     * Reconciles this screen's playlist with the playback service's playlist once the service
     * connects.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // When this screen already has a playlist, it either adopts the service's equal playlist
        // or hands its own to the service. When it has none, it adopts the service's playlist if
        // that playlist belongs to this screen.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service that can come back empty; in that case
            // nothing is marked bound and nothing else runs.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if(audioService != null) {
                audioBound = true;
                // Runs before the playlist reconciliation, so the seek bar is first drawn against
                // whatever the service holds at this moment.
                Podcast19164_Episode.this.refreshPlaybackUi();
                if(playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if(servicePlaylist != null && servicePlaylist.size() != 0) {
                        // An equal playlist is replaced by the service's own instance, so the
                        // current index and playback state read later come from the object the
                        // service updates. A different playlist is pushed only when the service is
                        // not preparing, playing or paused, so playback from another screen is not
                        // cut off.
                        if(playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                        } else if(servicePlaylist.playbackState != PlaybackState.Preparing && servicePlaylist.playbackState != PlaybackState.Playing && servicePlaylist.playbackState != PlaybackState.Paused) {
                            // Type 2 marks the playlist as owned by this screen; the broadcast
                            // receiver and the adoption branch below both test for that same
                            // value.
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    } else {
                        // A missing or empty service playlist is always replaced by this screen's
                        // playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Reconciliation can change which index the service treats as current, so the
                    // options menu is rebuilt to refresh the go-to-current-track item.
                    Podcast19164_Episode.this.supportInvalidateOptionsMenu();
                    // If the service is paused on the very item shown here, the time text stops
                    // blinking and stays visible.
                    if(audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if(currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                            Podcast19164_Episode.this.stopBlinking();
                        }
                    }
                } else {
                    // With no playlist of its own, as when the activity was started without the
                    // playlist manager's list, the screen shows the service's current track. It
                    // does this only for a player-type-2 playlist whose recorded activity class
                    // matches this one exactly or contains the stored class-name fragment.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if(servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                        String activityClass = Podcast19164_Episode.this.getClass().getName();
                        if(activityClass.equals(servicePlaylist.activityClassName) || activityClass.contains(servicePlaylist.classNameFragment)) {
                            playlist = servicePlaylist;
                            Podcast19164_Episode.this.loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }

        }

        // Only clears the reference and flag; the next onStart binds again.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioBound = false;
            audioService = null;
        }
    };
    /**
     * Each receiver is non-null only while registered: it is created and registered in onStart,
     * then unregistered and cleared in onStop.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Once the cache service connects, loads the cache file and brings the status line, saved
     * position and download items up to date for the shown track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // cacheBound is set before the null check, so onStop still unbinds when the reference is
        // empty.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            if (cacheService != null) {
                // Asks the service to load this podcast's cache file; the LOADED broadcast for
                // this file name later refreshes the download menu items.
                cacheService.requestFile("Podcast19164_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheState(item.uri);
                        boolean currentTrackActive;
                        if (audioService != null) {
                            // The track counts as active only when the service holds an equal
                            // playlist and its current index is the shown one.
                            currentTrackActive = playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
                        } else {
                            currentTrackActive = false;
                        }

                        // A track that is playing gets its position from the service, so the saved
                        // cache position is applied only to a track that is not.
                        if (!currentTrackActive) {
                            restoreCacheProgress(item.uri);
                        }
                    }

                    // Runs whenever a playlist exists, even if the shown index has no item; in
                    // that case the helper hides every download item.
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheService = null;
        }
    };
    /**
     * BlinkTimer runs this runnable repeatedly while started, toggling the current-time text: if
     * blinkVisible is true it shows the text, then flips the flag so the next tick hides it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Does nothing until currentTimeText has been found by setCurrentTimeText.
        @Override
        public final void run() {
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
     * Polls the service for the position once a second while playing. It reposts itself only while
     * isPlaying is true, so the loop ends by itself on pause or stop; refreshPlaybackUi starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Only a playing or paused service has a meaningful position.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean samePlaylist;
                if (playlist != null) {
                    samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                } else {
                    samePlaylist = false;
                }

                boolean currentTrack;
                // The bar is moved only for the shown track; if another track is playing, the loop
                // keeps running but leaves the bar alone.
                if (samePlaylist && audioService.currentIndex == trackIndex) {
                    currentTrack = true;
                } else {
                    currentTrack = false;
                }

                if (currentTrack) {
                    int position = audioService.getPosition();
                    // A position of 0 or less shows as "0:00"; for example, a fresh track that
                    // reports 0 resets the bar to its start.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                // seekBar.postDelayed queues the runnable on the bar's message queue 1000 ms
                // later.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }

        }
    };

    /**
     * Returns the cached bar, finding it the first time; it may still be null if the layout has no
     * seek bar.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Prefers the cache service's status for the URL and uses the fallback when it is NONE or the
     * service is unbound. For example, with no cache service and fallback PLAYING, the result is
     * PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheState(String url, CacheItem.CacheStatus fallback) {
        CacheItem.CacheStatus status;
        if (cacheService != null) {
            status = cacheService.getStatus(url);
        } else {
            status = CacheItem.CacheStatus.NONE;
        }

        if (status == CacheItem.CacheStatus.NONE) {
            status = fallback;
        }

        return status;
    }

    /**
     * A colour of -1 means no colour was given: the tint then comes from the toolbar_theme
     * attribute, and if that attribute resolves to 0 the current tintColor is kept. Any other
     * value becomes the tint directly.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                tintColor = ThemeUtils.toColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        } else {
            tintColor = color;
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            // SRC_IN keeps the icon's alpha shape and replaces its colours with the tint.
            icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // The same tint goes to all five text views of the controls area; a view absent from the
        // layout is skipped.
        TextView label = (TextView) findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(tintColor);
        }

        label = (TextView) findViewById(R.id.status_text);
        if (label != null) {
            label.setTextColor(tintColor);
        }

        label = (TextView) findViewById(R.id.time_total);
        if (label != null) {
            label.setTextColor(tintColor);
        }

        label = (TextView) findViewById(R.id.track_text);
        if (label != null) {
            label.setTextColor(tintColor);
        }

        label = (TextView) findViewById(R.id.date_text);
        if (label != null) {
            label.setTextColor(tintColor);
        }

    }

    /**
     * startService keeps the service running after this screen unbinds. It binds only when not yet
     * bound; otherwise it refreshes the UI at once, since no new connection callback will do it.
     */
    private void startPlaybackService(Intent intent) {
        this.startService(intent);
        if (!audioBound) {
            audioBinding = true;
            this.bindService(intent, audioConnection, BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }

    }

    /**
     * Adds the entry to group 0 with order 0 only if its id is not present yet, so an id never
     * appears twice in one menu.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleRes) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleRes);
        }

    }

    /**
     * STOPPED and READY clear the status line; every other status shows its label.
     */
    private void showCacheStatus(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if (status != CacheItem.CacheStatus.STOPPED && status != CacheItem.CacheStatus.READY) {
                statusText.setText(status.getLabel(this));
            } else {
                statusText.setText("");
            }
        }

    }

    /**
     * Decides how to start the shown track. A local file or a bundled asset plays directly. A
     * remote one plays from the cache if cached, streams in STREAM mode, and in any other mode
     * starts a download when canStartDownload allows. Nothing happens without a playlist or a
     * valid trackIndex.
     */
    private void startPlayback(PlayMode mode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The service receives the playlist before the PLAY intent, so the TRACK_INDEX sent
            // with the intent refers to this playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local files and assets go to the else branch below; everything else is checked
                // here first.
                if (!item.isLocalFile() && !item.isAsset()) {
                    // Live streams, and items that are neither remote nor local, skip all branches
                    // and nothing starts.
                    if (!item.isLiveStream() && item.isRemote()) {
                        if (cacheService != null) {
                            Intent playIntent;
                            // A cached file plays at once, whatever the mode.
                            if (cacheService.isCached(item.uri)) {
                                playIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                                playIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
                                // SEEK_TO takes the seek bar's position, and the same value is
                                // stored in the cache, so playback resumes where the bar shows.
                                playIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_TO", this.getSeekProgress());
                                cacheService.setPriority(item.uri, this.getSeekProgress());
                                // The label says STREAMING only if the service is already
                                // streaming this same URL; otherwise it says PLAYING.
                                if (audioService != null && this.isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                    showCacheStatus(CacheItem.CacheStatus.STREAMING);
                                } else {
                                    showCacheStatus(CacheItem.CacheStatus.PLAYING);
                                }

                                this.startPlaybackService(playIntent);
                            } else if (mode == PlayMode.STREAM) {
                                // Mirrors the cached case, but the label defaults to STREAMING
                                // unless the service already plays this URL from the cache.
                                playIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                                playIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
                                playIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_TO", this.getSeekProgress());
                                cacheService.setPriority(item.uri, this.getSeekProgress());
                                if (audioService != null && this.isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
                                    showCacheStatus(CacheItem.CacheStatus.PLAYING);
                                } else {
                                    showCacheStatus(CacheItem.CacheStatus.STREAMING);
                                }

                                this.startPlaybackService(playIntent);
                            } else if (this.canStartDownload(item.uri)) {
                                // In the remaining modes an uncached file is downloaded instead of
                                // played. canStartDownload refuses a URL that is already queued,
                                // downloading, downloaded or playing, and an empty URL is skipped
                                // silently.
                                String url = item.uri;
                                if (url != null && url.length() > 0) {
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        cacheService.setPriority(item.uri, this.getSeekProgress());
                                        // downloadAudio reporting false is the only failure signal
                                        // handled here; it shows a toast.
                                        if (!cacheService.downloadAudio(url, false, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        } else {
                            // A remote file without a bound cache service cannot be checked, so
                            // the user gets a toast instead of playback.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }

                    }
                } else {
                    // Local files and bundled assets need no cache check and go straight to the
                    // service. The cache only gets their position when it is bound.
                    Intent playIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                    // Same extras as the remote branches; the cache is updated only when it is
                    // bound.
                    playIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
                    playIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_TO", this.getSeekProgress());
                    if (cacheService != null) {
                        cacheService.setPriority(item.uri, this.getSeekProgress());
                    }
                    showCacheStatus(CacheItem.CacheStatus.PLAYING);
                    this.startPlaybackService(playIntent);
                }
            }

        }
    }

    /**
     * When playing, the pause button shows and a tap anywhere on the buttons area pauses; when not
     * playing, the play button shows and the same area starts playback.
     */
    private void updateControls(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            View.OnClickListener listener;
            if (playing) {
                listener = pauseClickListener;
            } else {
                listener = playClickListener;
            }

            buttonsView.setOnClickListener(listener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Returns false when the cache service is unbound. Otherwise it returns true for any status
     * other than QUEUED, DOWNLOADING, DOWNLOADED and PLAYING: NONE or CANCELLED allow a download,
     * DOWNLOADING does not.
     */
    private boolean canStartDownload(String url) {
        if (cacheService != null) {
            CacheItem.CacheStatus status = cacheService.getStatus(url);
            if (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING) {
                return true;
            }
        }

        return false;
    }

    /**
     * Does nothing unless index names an item, so trackIndex changes only to a valid index. It
     * fills every detail view, sets the seek bar range, restores the saved position, updates menu
     * items and mirrors the service state.
     */
    private void loadTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;
                String title = item.title;
                String description = item.description;
                String dateText;
                // A parseable date becomes an abbreviated relative span to now, at minute
                // resolution. An unparseable one is shown as the raw string, and a missing one
                // hides the date view.
                if (item.date != null && item.date.length() > 0) {
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();
                    if (date != null) {
                        dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateText = item.date;
                    }
                } else {
                    dateText = "";
                }

                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }

                TextView infoView = (TextView) findViewById(R.id.track_text);
                String trackText;
                if (trackIndex != -1 && playlist != null) {
                    // The index is 0-based, so trackIndex 0 in a 5-item playlist formats with 1
                    // and 5.
                    trackText = this.getString(R.string.x_of_y, new Object[]{trackIndex + 1, playlist.size()});
                    if (infoView != null) {
                        infoView.setText(trackText);
                        infoView.setVisibility(View.VISIBLE);
                    }
                } else if (infoView != null) {
                    infoView.setVisibility(View.GONE);
                }

                infoView = (TextView) findViewById(R.id.date_text);
                if (dateText != null && dateText.length() > 0) {
                    if (infoView != null) {
                        infoView.setText(dateText);
                        infoView.setVisibility(View.VISIBLE);
                    }
                } else if (infoView != null) {
                    infoView.setVisibility(View.GONE);
                }

                TextView descriptionView = (TextView) findViewById(R.id.description_text);
                if (descriptionView != null) {
                    // A null description shows the no_description string; an empty one is shown as
                    // it is.
                    if (description != null) {
                        descriptionView.setText(description);
                    } else {
                        descriptionView.setText(this.getString(R.string.no_description));
                    }
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistView = (TextView) findViewById(R.id.artist_text);
                // The heading, divider line and artist text show or hide together; a null artist
                // counts as empty.
                String artist = item.artist != null ? item.artist : "";
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistView != null) {
                        artistView.setText(artist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // The status is shown before the range is set, and the saved position is restored
                // after setMax, because a SeekBar clamps progress to its current max.
                this.updateCacheState(item.uri);
                // A duration of 0 or less leaves the previous total text and bar range in place.
                // Otherwise the range is duration × 1000, so 90 gives 0..90000.
                if (item.duration > 0) {
                    this.setTotalTimeText(TimeFormatter.formatDuration(item.duration));
                    if (this.getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                this.restoreCacheProgress(item.uri);

                // Both menu helpers invalidate the options menu only when a visibility actually
                // changed.
                this.updateGotoItemVisibility();
                this.updateDownloadMenuItems();
                // Applies the same per-state display rules as the STATE_CHANGED broadcast, so a
                // track loaded while the service is busy looks the same as one updated by a
                // broadcast.
                if (audioService != null) {
                    this.updateControls(audioService.isPlaying());
                    PlaybackState state = audioService.getState();
                    if (state == PlaybackState.Playing) {
                        this.refreshPlaybackUi();
                        this.startBlinking();
                        // Playing shows the cache status when it has one and falls back to PLAYING
                        // when it is NONE.
                        this.showCacheStatus(this.resolveCacheState(this.getCurrentUrl(), CacheItem.CacheStatus.PLAYING));
                    } else if (state == PlaybackState.Paused) {
                        this.stopBlinking();
                        this.showCacheStatus(CacheItem.CacheStatus.PAUSED);
                    } else if (state == PlaybackState.Stopped) {
                        // Stopped resets the bar to zero and keeps the time text blinking; paused
                        // stops the blink and shows PAUSED.
                        this.resetProgress();
                        this.startBlinking();
                        this.showCacheStatus(this.resolveCacheState(this.getCurrentUrl(), CacheItem.CacheStatus.STOPPED));
                    } else if (state == PlaybackState.Preparing) {
                        // While preparing, "buffering" is shown only for a remote item that is not
                        // cached, since a cached file needs no network wait.
                        this.startBlinking();
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null && currentItem.isRemote() && (cacheService == null || !cacheService.isCached(currentItem.uri))) {
                                this.setStatusText(this.getString(R.string.buffering));
                            }

                        }
                    }
                }

                this.getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(AppUtils.getAppName(this, podcastId)).append(")");
            }

        }
    }

    /**
     * True when the service holds a playlist equal to this one, whichever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * QUEUED counts as downloading as well as DOWNLOADING; the result is false when the cache
     * service is unbound.
     */
    private boolean isDownloading(String url) {
        if (cacheService != null) {
            CacheItem.CacheStatus status = cacheService.getStatus(url);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                return true;
            }
        }

        return false;
    }

    /**
     * Narrower than isPlaylistActive: the service must also be on the shown index.
     */
    private boolean isCurrentTrackActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
    }

    /**
     * A null or empty URL never matches, so broadcasts without a file name are ignored even when
     * getCurrentUrl returns "".
     */
    private boolean isCurrentFile(String url) {
        return url != null && url.length() > 0 && url.equals(this.getCurrentUrl());
    }

    /**
     * Pauses only when the service is on the shown track; a tap on pause while another track plays
     * does nothing. The cache entry is marked PAUSED before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean currentTrackActive = playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
            if (currentTrackActive) {
                if (cacheService != null) {
                    cacheService.setStatus(this.getCurrentUrl(), CacheItem.CacheStatus.PAUSED);
                }

                Intent pauseIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
                this.startService(pauseIntent);
            }
        }

    }

    /**
     * Writes free text to the status line; used for buffering, progress and error messages that
     * have no CacheStatus label.
     */
    private void setStatusText(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(text);
        }

    }

    /**
     * Returns 0 when the layout has no seek bar, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
        return this.getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Leaves the status line untouched while the cache service is unbound.
     */
    private void updateCacheState(String url) {
        if (cacheService != null) {
            this.showCacheStatus(cacheService.getStatus(url));
        }

    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex, so URL comparisons against it
     * fail for any real URL.
     */
    private String getCurrentUrl() {
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        return item != null ? item.uri : "";
    }

    /**
     * A saved position of 0 or less is ignored, so the bar keeps what it showed before.
     */
    private void restoreCacheProgress(String url) {
        if (cacheService != null) {
            int savedPosition = cacheService.getPriority(url);
            if (savedPosition > 0 && this.getSeekBar() != null) {
                seekBar.setProgress(savedPosition);
                setCurrentTimeText(TimeFormatter.formatTime(savedPosition));
            }
        }

    }

    /**
     * The go-to item shows only when the service plays this playlist but its current index differs
     * from the shown track, for example the service on track 3 while this screen shows track 1.
     */
    private void updateGotoItemVisibility() {
        if (gotoItem != null) {
            boolean visible = gotoItem.isVisible();
            boolean show = audioService != null && trackIndex != -1 && this.isPlaylistActive() && (playlist == null || playlist.getCurrentIndex() != trackIndex);
            if (visible != show) {
                gotoItem.setVisible(show);
                this.supportInvalidateOptionsMenu();
            }
        }

    }

    /**
     * Looked up lazily like the other text views; a missing view is skipped.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }

    }

    /**
     * Sets the download, cancel and delete items from the shown item's cache state and rebuilds
     * the menu at most once, only if any visibility changed.
     */
    private void updateDownloadMenuItems() {
        boolean changed = false;
        if (cacheService != null && playlist != null) {
            String url = this.getCurrentUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean remoteNotCached;
            // Download and cancel apply only to a remote item that is not yet cached; delete
            // applies only to a remote item that is cached.
            if (item != null && item.isRemote() && !cacheService.isCached(url)) {
                remoteNotCached = true;
            } else {
                remoteNotCached = false;
            }

            boolean visible;
            boolean show;
            if (downloadItem != null) {
                visible = downloadItem.isVisible();
                if (remoteNotCached && this.canStartDownload(url)) {
                    show = true;
                } else {
                    show = false;
                }

                if (visible != show) {
                    downloadItem.setVisible(show);
                    changed = true;
                }
            }

            if (cancelDownloadItem != null) {
                visible = cancelDownloadItem.isVisible();
                // Only the DOWNLOADING status shows the cancel item here; a QUEUED download does
                // not.
                if (remoteNotCached && cacheService != null && cacheService.getStatus(url) == CacheItem.CacheStatus.DOWNLOADING) {
                    show = true;
                } else {
                    show = false;
                }

                if (visible != show) {
                    cancelDownloadItem.setVisible(show);
                    changed = true;
                }
            }

            if (deleteItem != null) {
                visible = deleteItem.isVisible();
                if (item != null && item.isRemote() && cacheService.isCached(this.getCurrentUrl())) {
                    show = true;
                } else {
                    show = false;
                }

                if (visible != show) {
                    deleteItem.setVisible(show);
                    changed = true;
                }
            }
        } else {
            // Without a cache service or a playlist, all three items are hidden.
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    changed = true;
                }
            }

            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    changed = true;
                }
            }

            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    changed = true;
                }
            }
        }

        if (changed) {
            this.supportInvalidateOptionsMenu();
        }

    }

    /**
     * The view found here is also the one the blinker toggles and stopBlinking makes visible
     * again.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (this.currentTimeText != null) {
            this.currentTimeText.setText(text);
        }

    }

    /**
     * Puts the bar at 0 and the time text at "0:00" without touching the cache's saved position.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    /**
     * Always looks up the seek bar again. It uses the service's live duration and position when
     * the service is prepared on the shown track, and otherwise the cache's saved position. It
     * then installs the seek listener and sets the buttons.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean samePlaylist;
            if (playlist != null) {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            } else {
                samePlaylist = false;
            }

            boolean currentTrack;
            if (samePlaylist && audioService.currentIndex == trackIndex) {
                currentTrack = true;
            } else {
                currentTrack = false;
            }

            // For the shown, prepared track the range comes from the service's duration, replacing
            // the range set from the item in loadTrack.
            if (audioService.isPrepared() && currentTrack) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    this.setCurrentTimeText(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    this.setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();
                if (duration > 0) {
                    this.setTotalTimeText(TimeFormatter.formatTime(duration));
                } else {
                    this.setTotalTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // Starts the once-a-second progress loop; it is not started while paused, so
                    // the bar stays still.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                AudioItem item;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }

                // Without a cache service or an item the bar goes to 0 but the time text is left
                // as it was.
                if (cacheService == null || item == null) {
                    seekBar.setProgress(0);
                } else {
                    int savedPosition = cacheService.getPriority(item.uri);
                    if (savedPosition > 0) {
                        seekBar.setProgress(savedPosition);
                        this.setCurrentTimeText(TimeFormatter.formatTime(savedPosition));
                    } else {
                        seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                }
            }

            // A new listener replaces the previous one on each refresh.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Only user drags count, so the setProgress calls made by the updater and the
                    // broadcasts do not trigger a seek.
                    if (fromUser && audioService != null) {
                        boolean isCurrent;
                        if (playlist != null) {
                            isCurrent = playlist.isSameAs(audioService.getPlaylist());
                        } else {
                            isCurrent = false;
                        }

                        if (isCurrent && audioService.currentIndex == trackIndex) {
                            isCurrent = true;
                        } else {
                            isCurrent = false;
                        }

                        // The service seeks only when it is on the shown track.
                        if (isCurrent) {
                            audioService.seekTo(progress);
                        }

                        // The time text and the saved position change even when another track is
                        // playing, so a later play sends this position as SEEK_TO.
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                        if (cacheService != null) {
                            cacheService.setPriority(getCurrentUrl(), progress);
                        }
                    }

                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });
            // The pause button shows only if the service is playing this very track.
            this.updateControls(audioService.isPlaying() && currentTrack);
        }

    }

    /**
     * Leaves the time text visible after stopping, so it never stays hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
        if (this.currentTimeText != null) {
            this.currentTimeText.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Does nothing until currentTimeText has been found, because the blinker has no view to toggle
     * before then.
     */
    private void startBlinking() {
        if (blinker != null && this.currentTimeText != null) {
            blinker.start();
            this.currentTimeText.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Title string reported for analytics; several play paths call this method.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast19164_activity_title);
    }

    /**
     * Fixed type label for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Possible parent activities come from a resource string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Reachability is decided by the shared helper using the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Finishes the activity before passing the back press to the default handling.
     */
    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }

    /**
     * Ids 11 to 19 match the entries added in onCreateContextMenu; any other id goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        switch(menuItem.getItemId()) {

            // Download and play. Without a bound cache service the same request goes by intent
            // with AUTOPLAY true, and the DOWNLOADED broadcast then starts playback.
            case 11:
                if (cacheService != null) {
                    cacheService.downloadAudio(this.getCurrentUrl(), false, true);
                } else {
                    Intent intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", this.getCurrentUrl());
                    intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", true);
                    this.startService(intent);
                }

                this.getActivityTitleForAnalytics();
                return true;
            // Download only, so AUTOPLAY is false and the DOWNLOADED broadcast just updates the
            // status.
            case 12:
                if (cacheService != null) {
                    cacheService.downloadAudio(this.getCurrentUrl(), false, false);
                } else {
                    Intent intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", this.getCurrentUrl());
                    intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", false);
                    this.startService(intent);
                }

                return true;
            // Cancel needs the bound cache service; with none it does nothing but still reports
            // the item as handled.
            case 13:
                if (cacheService != null) {
                    cacheService.cancelDownload(this.getCurrentUrl());
                }

                return true;
            // Stream forces STREAM mode whatever the default preference is.
            case 14:
                this.startPlayback(PlayMode.STREAM);
                this.getActivityTitleForAnalytics();
                return true;
            // Play uses the mode from the preferences, read again in each onStart.
            case 15:
                this.startPlayback(playMode);
                this.getActivityTitleForAnalytics();
                return true;
            case 16:
                if (this.isCurrentTrackActive()) {
                    this.pausePlayback();
                }

                return true;
            // Stop is sent only when the service plays this playlist, on any track.
            case 17:
                if (this.isPlaylistActive()) {
                    Intent intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    this.startService(intent);
                }

                return true;
            // Rewind seeks the service to 0 and clears the saved position of the playlist's
            // current item, which may differ from the shown track. The bar resets only when the
            // shown track is the one playing.
            case 18:
                if (this.isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setPriority(currentItem.uri, 0);
                        }
                    }

                    if (this.getSeekBar() != null && this.isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                }

                return true;
            // Delete works by direct call when bound and by intent otherwise; the DELETED
            // broadcast then updates the screen.
            case 19:
                if (cacheService != null) {
                    cacheService.deleteAudio(this.getCurrentUrl());
                } else {
                    Intent intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", this.getCurrentUrl());
                    this.startService(intent);
                }

                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Sets up the buttons and long-press menus and resolves the podcast id. It picks the track
     * from the saved state or the intent, then loads the ad and colours. Services and receivers
     * are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Podcast19164_activity_title);
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing the play button, the pause button or the buttons area opens the
            // episode context menu.
            this.registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            this.registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            this.registerForContextMenu(buttonsView);
        }

        if (podcastId == -1) {
            podcastId = AppUtils.getPodcastId(this, "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19164");
        }

        if (savedInstanceState != null) {
            // The restored index is loaded here only if a playlist is already present; otherwise
            // onStart fetches the playlist and loads this index.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                this.loadTrack(trackIndex);
            }
        }

        // Reads TRACK_INDEX from the intent, -1 if absent, and loads it against the manager's
        // current playlist.
        if (playlist != null && trackIndex == -1) {
            Intent intent = this.getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast19164_PlaylistManager.getCurrentPlaylist();
                this.loadTrack(index);
            }
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 makes applyColors take the tint from the theme; onToolbarSwatchReady may recolour
        // later.
        this.applyColors(-1);
    }

    /**
     * Rebuilt on every long press from the current cache and playback state. Only the header is
     * set unless both the cache service and a playlist are present.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (cacheService != null && playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                // A remote item that is not cached can be downloaded, cancelled or streamed; other
                // items go to the plain play branches below.
                if (item != null && item.isRemote() && !cacheService.isCached(this.getCurrentUrl())) {
                    if (canDownload && this.canStartDownload(this.getCurrentUrl())) {
                        addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                    }

                    if (this.isDownloading(this.getCurrentUrl())) {
                        addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    // Stream is offered only when the URL is not already streaming, downloading,
                    // downloaded, playing or paused; for example NONE or QUEUED allow it.
                    String url = this.getCurrentUrl();
                    boolean canStream;
                    if (cacheService != null) {
                        CacheItem.CacheStatus status = cacheService.getStatus(url);
                        if (status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING && status != CacheItem.CacheStatus.PAUSED) {
                            canStream = true;
                        } else {
                            canStream = false;
                        }
                    } else {
                        canStream = false;
                    }

                    if (canStream) {
                        addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
                    }

                    // isCurrentTrackActive already checks audioService for null, so the isPlaying
                    // calls after it are reached only with a bound service.
                    if (this.isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (this.isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else if (audioService != null) {
                    // Play is offered unless this exact track is already playing, so a paused
                    // track offers both play and stop.
                    if (!this.isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                    }

                    if (this.isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (this.isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else if (!this.isCurrentTrackActive() || !audioService.isPlaying()) {
                    // Reached only with no audio service, so isCurrentTrackActive is false and the
                    // short-circuit adds play without calling isPlaying.
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }

                // Rewind appears only when the bar is past 0.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
                }

                // Delete appears for any cached URL, remote or not.
                if (cacheService.isCached(this.getCurrentUrl())) {
                    addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }

    }

    /**
     * Inflates the options menu and keeps references to the goto, download, cancel and delete
     * items so the helper methods can toggle them later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // With sharing on, the share item is pinned to the toolbar with its icon; with sharing off
        // it is removed from the menu.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reuses this activity for a new episode: the playlist is replaced only if the manager has
     * one, and a missing TRACK_INDEX (-1) keeps the current track.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            this.setIntent(intent);
            Playlist currentPlaylist = Podcast19164_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                this.loadTrack(index);
            }
        }

    }

    /**
     * Each handled id returns true; any other id goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch(menuItem.getItemId()) {
            // Cancel needs the bound cache service; otherwise nothing happens.
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(this.getCurrentUrl());
                }

                handled = true;
                return handled;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteAudio(this.getCurrentUrl());
                } else {
                    Intent deleteIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", this.getCurrentUrl());
                    this.startService(deleteIntent);
                }

                handled = true;
                return handled;
            // The toolbar download never autoplays, unlike the context menu's download-and-play.
            case R.id.download:
                if (cacheService != null) {
                    cacheService.downloadAudio(this.getCurrentUrl(), false, false);
                } else {
                    Intent downloadIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", this.getCurrentUrl());
                    downloadIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", false);
                    this.startService(downloadIntent);
                }

                handled = true;
                return handled;
            // Jumps the view to the playlist's current index, the one the service is on once the
            // playlists are shared; -1 shows a toast instead.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        this.loadTrack(currentIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                handled = true;
                return handled;
            // Opens the podcast preferences; a changed play mode takes effect at the next onStart.
            case R.id.preferences:
                this.startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                return handled;
            // Same rewind logic as context item 18.
            case R.id.rewind:
                if (this.isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setPriority(currentItem.uri, 0);
                        }
                    }

                    if (this.getSeekBar() != null && this.isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                }

                handled = true;
                return handled;
            // Builds "title (artist, album, date) uri", keeping only the non-empty parts; a date
            // that fails to parse is dropped. For example, title T, artist A, no album and a
            // parseable date give "T (A, <date>) <uri>". With no playlist the activity title is
            // used, and with a playlist but no item the text is "".
            case R.id.share: {
                String shareText = "";
                String activityTitle = this.getTitle().toString();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        String text = item.title;
                        String speaker = item.artist;
                        String place = item.album;
                        String dateString = item.date;
                        boolean hasSpeaker;
                        if (speaker != null && speaker.length() > 0) {
                            hasSpeaker = true;
                        } else {
                            hasSpeaker = false;
                        }

                        boolean hasPlace;
                        if (place != null && place.length() > 0) {
                            hasPlace = true;
                        } else {
                            hasPlace = false;
                        }

                        boolean hasDate;
                        if (dateString != null && dateString.length() > 0) {
                            hasDate = true;
                        } else {
                            hasDate = false;
                        }

                        // The parentheses are added only if at least one of the three parts
                        // exists; a title alone gives "T <uri>".
                        if (hasSpeaker || hasPlace || hasDate) {
                            text = text + " (";
                            if (hasSpeaker) {
                                text = text + speaker;
                                if (hasPlace) {
                                    text = text + ", " + place;
                                }

                                if (hasDate) {
                                    Date date = DateParser.parse(dateString);
                                    if (date != null) {
                                        text = text + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasPlace) {
                                text = text + place;
                                if (hasDate) {
                                    Date date = DateParser.parse(dateString);
                                    if (date != null) {
                                        text = text + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(dateString);
                                if (date != null) {
                                    text = text + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }

                            text = text + ")";
                        }

                        text = text + " ";
                        shareText = text + item.uri;
                    }
                } else {
                    shareText = activityTitle;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The assembled text goes through the listening_to format string before the
                // plain-text send intent is launched.
                shareIntent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.listening_to, new Object[]{shareText}));
                this.startActivity(shareIntent);
                handled = true;
                return handled;
            }
            // Stop is sent only when the service plays this playlist.
            case R.id.stop:
                if (this.isPlaylistActive()) {
                    Intent stopIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    this.startService(stopIntent);
                }

                handled = true;
                return handled;
            default:
                handled = super.onOptionsItemSelected(menuItem);
                return handled;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Recomputes the visibility of the goto and download items each time the menu is prepared, so
     * it fixes any state the incremental helpers missed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoItem != null) {
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                // The go-to item shows only when the service holds an equal playlist whose current
                // index is set and differs from the shown track.
                gotoItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                gotoItem.setVisible(false);
            }
        }

        // The canDownload gate hides all three items here, while updateDownloadMenuItems does not
        // consult it.
        if (canDownload && cacheService != null && playlist != null) {
            String url = this.getCurrentUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean remoteNotCached;
            if (item != null && item.isRemote() && !cacheService.isCached(url)) {
                remoteNotCached = true;
            } else {
                remoteNotCached = false;
            }

            if (downloadItem != null) {
                downloadItem.setVisible(remoteNotCached && this.canStartDownload(url));
            }

            if (cancelDownloadItem != null) {
                // Here cancel shows for QUEUED as well as DOWNLOADING, through isDownloading.
                cancelDownloadItem.setVisible(remoteNotCached && this.isDownloading(url));
            }

            if (deleteItem != null) {
                boolean showDelete;
                if (item != null && item.isRemote() && cacheService.isCached(this.getCurrentUrl())) {
                    showDelete = true;
                } else {
                    showDelete = false;
                }

                deleteItem.setVisible(showDelete);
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

    /**
     * Saves the shown index so onCreate can restore it after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    /**
     * Order matters: get the playlist and load the track, read the play mode, bind both services,
     * register the receivers, then draw the bar. The service connections arrive later and refine
     * what is drawn.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The playlist manager supplies the list when this screen has none yet.
        if (playlist == null) {
            playlist = Podcast19164_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast19164_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int index;
            // A known trackIndex, restored or kept from before, takes precedence over the intent's
            // TRACK_INDEX.
            if (trackIndex != -1) {
                index = trackIndex;
                this.loadTrack(index);
            } else {
                Intent intent = this.getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        this.loadTrack(index);
                    }
                }
            }
        }

        // Read on each start so a preference change made meanwhile applies to the next play.
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        // The flag is set before binding so a second onStart before the connection arrives does
        // not bind again.
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent audioIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            audioIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
            // Binding alone creates the service. PLAYER_TYPE 2 is
            // the same value this screen checks in broadcasts.
            this.bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // The connection callback loads the cache file and restores the shown track's state.
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent cacheIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // Covers state, now-playing text, position, track and error broadcasts from the playback
        // service.
        if (audioReceiver == null) {
            filter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.STATE_CHANGED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.POSITION_CHANGED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.TRACK_CHANGED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                this.registerReceiver(audioReceiver, filter);
            }
        }

        // Download progress, cancel and error broadcasts come from the file downloader.
        if (downloaderReceiver == null) {
            filter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.PROGRESS");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.CANCELLED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                this.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Cache lifecycle broadcasts: file loaded, download started or finished, already cached,
        // status change, deleted, cancelled and error.
        if (cacheReceiver == null) {
            filter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.LOADED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DELETED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.CANCELLED");
            filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                this.registerReceiver(cacheReceiver, filter);
            }
        }

        // Draws with what is known now; if the services are not connected yet, the bar falls back
        // to 0 until the connections refresh it.
        this.refreshPlaybackUi();
    }

    /**
     * Saves the cache file first, directly while bound or by intent otherwise, then unbinds,
     * unregisters and drops the cached views, undoing everything onStart set up.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (cacheService != null) {
            cacheService.saveCache("Podcast19164_cache.dat");
        } else {
            Intent saveIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.SAVE_CACHE", null, this.getApplicationContext(), AudioCacheService.class);
            saveIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILENAME", "Podcast19164_cache.dat");
            this.startService(saveIntent);
        }

        // Unbinding also when only binding is in progress releases a request whose connection has
        // not arrived yet; all flags and references are cleared so onStart starts fresh.
        if (audioBound || audioBinding) {
            this.unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
            audioService = null;
        }

        if (cacheBound || cacheBinding) {
            this.unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }

        // Receivers are set to null after unregistering so onStart creates and registers new ones.
        if (audioReceiver != null) {
            this.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null) {
            this.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null) {
            this.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The views are found again on next use, after a possible layout change.
        statusText = null;
        seekBar = null;
    }

    /**
     * A background of -1 leaves the controls bar and header colours unchanged, but the text colour
     * is still applied, and -1 there means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }

            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        this.applyColors(textColor);
    }

    /**
     * The episode layout holds all the view ids looked up in this class.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_episode_main);
    }

    /**
     * Tapping pause, or the buttons area while playing, pauses only if the shown track is the one
     * playing.
     */
    private final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {
        }

        @Override
        public final void onClick(View view) {
            Podcast19164_Episode.this.pausePlayback();
        }
    }

    /**
     * Starts the shown track in the mode read from the preferences in onStart.
     */
    private final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {
        }

        @Override
        public final void onClick(View view) {
            Podcast19164_Episode.this.startPlayback(playMode);
            Podcast19164_Episode.this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Handles cache events; every branch except LOADED acts only when the broadcast's URL equals
     * the shown track's URL.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // LOADED is filtered by file name, so cache files of other podcasts do not refresh
            // this menu.
            if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILENAME");
                if (filename != null && filename.equals("Podcast19164_cache.dat")) {
                    updateDownloadMenuItems();
                }
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // A download that starts only changes which download items are valid.
                String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    updateDownloadMenuItems();
                }

            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADED".equals(action) || "anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished or already cached download hides the progress bar and updates the
                // menu. With AUTOPLAY the PLAY intent is sent, otherwise the status shows
                // DOWNLOADED.
                String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
                    updateDownloadMenuItems();
                    boolean autoplay = intent.getBooleanExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", false);
                    if (autoplay) {
                        Intent playIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        showCacheStatus(CacheItem.CacheStatus.PLAYING);
                        // The service position is stored with the status when the service is
                        // bound; when unbound, -1 means only the status is stored.
                        if (fromUri != null && cacheService != null && playlist != null) {
                            int position;
                            if (audioService != null) {
                                position = audioService.getPosition();
                            } else {
                                position = -1;
                            }

                            if (position != -1) {
                                cacheService.setPriorityAndStatus(fromUri, position, CacheItem.CacheStatus.PLAYING);
                            } else {
                                cacheService.setStatus(fromUri, CacheItem.CacheStatus.PLAYING);
                            }
                        }

                        // No SEEK_TO extra is sent here, unlike in startPlayback.
                        playIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
                        startPlaybackService(playIntent);
                    } else {
                        showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);
                        if (fromUri != null && cacheService != null && playlist != null) {
                            int position;
                            if (audioService != null) {
                                position = audioService.getPosition();
                            } else {
                                position = -1;
                            }

                            if (position != -1) {
                                cacheService.setPriorityAndStatus(fromUri, position, CacheItem.CacheStatus.DOWNLOADED);
                            } else {
                                cacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }

                }

            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DELETED".equals(action)) {
                // Shows "deleted" at once, then after 4500 ms restores a status from the playback
                // state or the cache and refreshes the menu.
                String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    setStatusText(context.getString(R.string.status_deleted));
                    if (uiHandler != null) {
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                // Playing and paused states win over the cache status, which is
                                // used only when nothing plays or the service is unbound.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheStatus(CacheItem.CacheStatus.PAUSED);
                                    } else if (cacheService != null) {
                                        showCacheStatus(cacheService.getStatus(getCurrentUrl()));
                                    }
                                } else if (cacheService != null) {
                                    showCacheStatus(cacheService.getStatus(getCurrentUrl()));
                                }

                                updateDownloadMenuItems();
                            }
                        }, 4500L);
                    }

                    Toast.makeText(Podcast19164_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }

            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Cancelled downloads update the status and the menu.
                String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast19164_Episode.this.getCurrentUrl())) {
                    Podcast19164_Episode.this.showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                    Podcast19164_Episode.this.updateDownloadMenuItems();
                }

            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ERROR".equals(action)) {
                // A non-empty error message is shown formatted; otherwise the generic ERROR label
                // is used.
                String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast19164_Episode.this.getCurrentUrl())) {
                    String errorMessage = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Podcast19164_Episode.this.setStatusText(context.getString(R.string.error_message, new Object[]{errorMessage}));
                    } else {
                        Podcast19164_Episode.this.showCacheStatus(CacheItem.CacheStatus.ERROR);
                    }

                    Podcast19164_Episode.this.updateDownloadMenuItems();
                }

            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This broadcast names the URL in the FILE extra, not FROM_URI. The STATUS string
                // must be a CacheStatus constant name, since Enum.valueOf throws for any other.
                String file = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(Podcast19164_Episode.this.getCurrentUrl())) {
                    String statusName = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.STATUS");
                    if (statusName != null) {
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
                        Podcast19164_Episode.this.showCacheStatus(status);
                        Podcast19164_Episode.this.updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles playback service broadcasts and updates the controls only for this screen's playlist
     * and shown track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The STATE extra must be a PlaybackState constant name, since valueOf throws for any
            // other or for null.
            if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.STATE");
                int playerType = intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem)intent.getParcelableExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.CURRENT_ITEM");
                // Acts only on a type-2 player whose current item is the one at the shown index of
                // this screen's playlist.
                if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
                    PlaybackState state = PlaybackState.valueOf(stateName);
                    Podcast19164_Episode.this.updateControls(state == PlaybackState.Playing);
                    if (state == PlaybackState.Playing) {
                        Podcast19164_Episode.this.refreshPlaybackUi();
                        Podcast19164_Episode.this.startBlinking();
                        Podcast19164_Episode.this.showCacheStatus(resolveCacheState(Podcast19164_Episode.this.getCurrentUrl(), CacheItem.CacheStatus.PLAYING));
                    } else if (state == PlaybackState.Paused) {
                        Podcast19164_Episode.this.stopBlinking();
                        Podcast19164_Episode.this.showCacheStatus(CacheItem.CacheStatus.PAUSED);
                    } else if (state == PlaybackState.Stopped) {
                        Podcast19164_Episode.this.resetProgress();
                        Podcast19164_Episode.this.startBlinking();
                        Podcast19164_Episode.this.showCacheStatus(resolveCacheState(Podcast19164_Episode.this.getCurrentUrl(), CacheItem.CacheStatus.STOPPED));
                    } else if (state == PlaybackState.Preparing) {
                        Podcast19164_Episode.this.startBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote() && (cacheService == null || !cacheService.isCached(item.uri))) {
                                Podcast19164_Episode.this.setStatusText(Podcast19164_Episode.this.getString(R.string.buffering));
                            }
                        }
                    }

                    // The go-to item is refreshed only when playback starts.
                    if (PlaybackState.valueOf(stateName) == PlaybackState.Playing) {
                        Podcast19164_Episode.this.updateGotoItemVisibility();
                    }
                } else {
                    // Any other player, playlist or track resets the bar, shows play and keeps the
                    // time text blinking, so this screen never shows another track's progress.
                    Podcast19164_Episode.this.resetProgress();
                    Podcast19164_Episode.this.updateControls(false);
                    Podcast19164_Episode.this.startBlinking();
                }
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates for the shown URL move the bar and are saved in the cache as
                // the resume point.
                String file = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILE");
                if (Podcast19164_Episode.this.isCurrentFile(file)) {
                    int position = intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_POSITION", 0);
                    if (Podcast19164_Episode.this.getSeekBar() != null) {
                        seekBar.setProgress(position);
                        Podcast19164_Episode.this.setCurrentTimeText(TimeFormatter.formatTime(position));
                    }

                    if (cacheService != null) {
                        cacheService.setPriority(file, position);
                    }
                }
            } else if (!"anwar.zahid.ceramah.offline.majelis.ulama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Follows the service to another track, so the screen shows what is now playing.
                if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.TRACK_CHANGED".equals(action)) {
                    int index = intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", -1);
                    if (index != trackIndex) {
                        Podcast19164_Episode.this.loadTrack(index);
                    }
                } else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.ERROR".equals(action) && audioService != null) {
                    // Errors show only while the service is bound.
                    Podcast19164_Episode.this.showCacheStatus(CacheItem.CacheStatus.ERROR);
                }
            }

        }
    }

    /**
     * Shows progress for file downloads of the shown URL; broadcasts for other URLs are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast19164_Episode.this.getCurrentUrl())) {
                    long progressBytes = intent.getLongExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TOTAL_BYTES", 0L);
                    // With a known total, the text shows done-of-total and the bar uses scaled
                    // byte counts; the bar hides once progress reaches the max, for example 1000
                    // of 1000 bytes.
                    if (totalBytes > 0L) {
                        Podcast19164_Episode.this.setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progress = TimeFormatter.scaleBytes(progressBytes);
                        int max = TimeFormatter.scaleBytes(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) Podcast19164_Episode.this.findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        // With an unknown total, only the byte count is shown and the progress bar
                        // is left as it is.
                        Podcast19164_Episode.this.setStatusText(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }

                    Podcast19164_Episode.this.updateDownloadMenuItems();
                }

            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancelled download hides the progress bar and updates the status and the menu.
                String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast19164_Episode.this.getCurrentUrl())) {
                    Podcast19164_Episode.this.showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) Podcast19164_Episode.this.findViewById(R.id.download_progress);
                    }

                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }

                    Podcast19164_Episode.this.updateDownloadMenuItems();
                }

            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.ERROR".equals(action)) {
                // Like the cache error branch, but also hides the progress bar.
                String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast19164_Episode.this.getCurrentUrl())) {
                    String errorMessage = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Podcast19164_Episode.this.setStatusText(context.getString(R.string.error_message, new Object[]{errorMessage}));
                    } else {
                        Podcast19164_Episode.this.showCacheStatus(CacheItem.CacheStatus.ERROR);
                    }

                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) Podcast19164_Episode.this.findViewById(R.id.download_progress);
                    }

                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }

                    Podcast19164_Episode.this.updateDownloadMenuItems();
                }

            }
        }
    }
}
