/*
 * Shows one podcast episode from a playlist and controls its playback and offline download through
 * two bound services: an audio player service and an audio cache service. onStart binds both
 * services and registers three broadcast receivers. onStop saves the cache file, unbinds the
 * services and unregisters the receivers, so each start is paired with one teardown. Taps and menu
 * choices become direct service calls, or started-service intents when a service is not bound. The
 * receivers feed playback state, position, download progress and cache status back into the seek
 * bar, time texts, status line and menu visibility, always by comparing the service's playlist and
 * index against the shared playlist and trackIndex fields.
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

public class Podcast19158_Episode extends AndromoActivity
{
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable passes it
	 * this activity and the key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Static switch for the download entries in the context menu and the options menu; when false,
	 * onPrepareOptionsMenu hides the download, cancel and delete items whatever the cache says.
	 */
	private static boolean downloadsEnabled = true;
	private TextView statusText;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private ProgressBar downloadProgress;
	/**
	 * Index of the displayed episode in playlist, -1 while none is shown. showTrack sets it only
	 * after getItem returns an item, and onSaveInstanceState stores it under "Track". Most checks
	 * compare it with the audio service's currentIndex to decide whether the shown episode is the
	 * one the service is on.
	 */
	private int trackIndex = -1;
	/**
	 * Ids for the entries added in onCreateContextMenu and matched in onContextItemSelected; they
	 * must stay distinct from one another, because addMenuItemIfAbsent skips an id that is already
	 * present.
	 */
	private static final int menuItemPlay = 15;
	private static final int menuItemStream = 14;
	private static final int menuItemRewind = 18;
	private static final int menuItemPause = 16;
	private static final int menuItemStop = 17;
	private static final int menuDownload = 12;
	private static final int menuDownloadPlay = 11;
	private static final int menuCancelDownload = 13;
	private static final int menuDeleteDownload = 19;
	private Playlist playlist;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	/**
	 * Options menu items captured in onCreateOptionsMenu. They stay null until the menu exists, so
	 * every method that toggles their visibility checks them for null first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	// toggles the visibility of the current time text while blinking
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick shows the text when blinkVisible is true and hides it otherwise, then
			// flips the flag, so successive ticks alternate. Starting from false, the first tick
			// hides the text; stopBlink forces it visible again afterwards.
			if (timeCurrentText != null) {
				if (blinkVisible) {
					timeCurrentText.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentText.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Plays the shown track in playMode, which onStart reads from the user preferences. The same
	 * instance is attached to the play button and, while nothing plays, to the whole buttons area.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		public void onClick(View view) {
			playTrack(playMode);
			getActivityTitleForAnalytics();
		}
	}

	private final class PauseClickListener implements View.OnClickListener {
		public void onClick(View view) {
			// pausePlayback does nothing unless the shown track is the service's current track, so
			// a tap while another episode plays changes nothing.
			pausePlayback();
		}
	}

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	private int toolbarColor;
	private View buttonsView;
	/**
	 * Starting tint; applyTintColor replaces it once a theme colour or a toolbar accent can be
	 * resolved.
	 */
	private int tintColor = 0xdfffffff;
	/**
	 * Taken from the binders in the two ServiceConnections. They are null until connected and are
	 * set back to null in onStop or on disconnect, which is why every use checks them first.
	 */
	private AudioCacheService audioCache;
	private AudioService audioService;

	/**
	 * audioBindRequested is set as soon as bindService is called, and audioBound once the
	 * connection arrives. onStop unbinds when either is true, so a bind that is still pending at
	 * stop time is released too. The cache pair of flags works the same way.
	 */
	private boolean audioBound;
	private boolean audioBindRequested;
	private boolean cacheBound;
	private boolean cacheBindPending;
	/**
	 * Phase of the blink animation, flipped on every BlinkTimer tick.
	 */
	private boolean blinkVisible;

	/**
	 * Looked up once in onCreate and kept at -1 until then; showTrack passes it to getAppName.
	 */
	int analyticsId = -1;

	/**
	 * Each receiver is created and registered in onStart only while its field is null, and is
	 * unregistered and set to null in onStop, so none is ever registered twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * When true, the share item is shown as an always-visible action with its own icon; when
	 * false, onCreateOptionsMenu removes it.
	 */
	private boolean shareEnabled = true;

	/**
	 * STREAM until onStart loads the user's default play mode.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * Handler bound to the thread that creates the activity; it is used only for the delayed
	 * status restore after a delete.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Moves the seek bar along with playback. It updates the bar only when the service plays this
	 * playlist at trackIndex, but reschedules itself every 1000 ms for as long as the service
	 * reports playing, so it stops on its own after a pause or a stop. syncPlaybackUi starts it.
	 */
	private Runnable progressTicker = new Runnable() {
		public void run() {
			if ((seekBar != null) && (audioService != null)) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean isApplicablePlaylist = (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
					boolean isApplicableTrack = isApplicablePlaylist && (audioService.currentIndex == trackIndex);
					if (isApplicableTrack) {
						int progress = audioService.getPosition();
						// A position of zero or less resets the bar and shows 0:00 instead of
						// formatting the value.
						if (progress > 0) {
							seekBar.setProgress(progress);
							setCurrentTimeText(TimeFormatter.formatTime(progress));
						}
						else {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}

					// continue ticks if still playing
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressTicker, 1000);
					}
				}
			}
		}
	};

    @Override
    protected String getActivityTitleForAnalytics()
    {
  		// The analytics label is the activity title string resource, while the type below is a
  		// fixed label.
  		return getString(R.string.Podcast19158_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
	    finish();
        super.onBackPressed();
    }

	@Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Wires the play button, the pause button and the buttons area, restores trackIndex from saved
     * state, loads the ad into the content layout, sends hardware volume keys to the music stream
     * and applies the theme tint. The playlist and the services are attached later, in onStart and
     * the service connections.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

	    this.setToolbarTitle(R.string.Podcast19158_activity_title);

	    // Each view is looked up only while its field is null, so repeated calls keep the same
	    // view. The listeners set here are later swapped by updatePlayPauseButtons.
	    if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
	    if (playButton != null) {
		    playButton.setOnClickListener(playClickListener);

		    // A long press opens the menu built by onCreateContextMenu; the pause button and the
		    // buttons area are registered the same way.
		    registerForContextMenu(playButton);
	    }

	    if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
	    if (pauseButton != null) {
		    pauseButton.setOnClickListener(pauseClickListener);

			registerForContextMenu(pauseButton);
	    }

		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
	    if (buttonsView != null) {
			registerForContextMenu(buttonsView);
	    }

	    if (analyticsId == -1) {
		    analyticsId = AppUtils.getPodcastId(this,"anwar.zahid.ceramah.offline.majelis.ulama.Podcast19158");
	    }

	    //load any previous progress from instance state
	    if (savedInstanceState != null) {
		    // onSaveInstanceState always writes this key, so a restored bundle brings back the
		    // saved index, which may be -1.
		    trackIndex = savedInstanceState.getInt("Track");

		    if ((playlist != null) && (trackIndex != -1)) {
			    showTrack(trackIndex);
		    }
	    }

	    //check for a play intent if we're starting fresh
	    if ((playlist != null) && (trackIndex == -1)) {
		    Intent intent = getIntent();
		    if (intent != null) {
			    // TRACK_INDEX falls back to -1 when the intent has no such extra.
			    int intentTrack = intent.getIntExtra("TRACK_INDEX", -1);
			    playlist = Podcast19158_PlaylistManager.getCurrentPlaylist();

			    showTrack(intentTrack);
		    }
	    }

	    LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
	    AdLoader.loadAd(this, contentLayout);

	    // Hardware volume keys then adjust media volume while this screen is in front.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);

	    // Passing 0xffffffff makes applyTintColor resolve the tint from the toolbar theme instead
	    // of using the value itself.
	    applyTintColor(0xffffffff);
    }

	/**
	 * 0xffffffff works as a marker: the tint is then taken from the theme named by the
	 * toolbar_theme attribute, and the previous tint stays if that attribute does not resolve. Any
	 * other value is used as given. The result recolours the play and pause icons with SRC_IN,
	 * which keeps the icon shape and replaces its colour, and sets the text colour of the five
	 * header and control texts.
	 */
	private void applyTintColor(int tintColor)
	{
		if (tintColor == 0xffffffff) {
			int themeResourceId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeResourceId != 0) {
				tintColor = ThemeUtils.toColor(ThemeUtils.resolveTheme(this, themeResourceId));

				this.tintColor = tintColor;
			}
		}
		else {
			this.tintColor = tintColor;
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeCurrentText = (TextView)findViewById(R.id.time_current);
		if (timeCurrentText != null) timeCurrentText.setTextColor(this.tintColor);

		TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) statusText.setTextColor(this.tintColor);

		TextView timeTotalText = (TextView)findViewById(R.id.time_total);
		if (timeTotalText != null) timeTotalText.setTextColor(this.tintColor);

		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null) trackText.setTextColor(this.tintColor);

		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null) dateText.setTextColor(this.tintColor);
	}

	@Override
	protected void onToolbarSwatchReady(int primary, int accent)
	{
		// A primary of 0xffffffff leaves both backgrounds as they are. The accent is passed on in
		// every case, so an accent of 0xffffffff again means that the tint is resolved from the
		// theme.
		if (primary != 0xffffffff) {
			toolbarColor = primary;

			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null) ll.setBackgroundColor(toolbarColor);

			ll = (LinearLayout) findViewById(R.id.episode_header);
			if (ll != null) ll.setBackgroundColor(toolbarColor);
		}

		applyTintColor(accent);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Reachability is decided by the shared static checker for this activity and the
		// "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Rebuilds the context menu for the shown track from the current service and cache state. When
	 * the cache and a playlist are both present, a remote track that is not yet cached gets
	 * download, cancel, stream, pause and stop entries as they apply; otherwise play, pause and
	 * stop follow the audio service state. Rewind appears whenever the bar is past zero, and
	 * delete whenever the file is cached. Without the cache or the playlist, only the header title
	 * is set.
	 */
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

	        if ((audioCache != null) && (playlist != null)) {
                AudioItem item = playlist.getItem(trackIndex);

                // remote audio that is not in the cache yet
                if ((item != null) && item.isRemote() && !audioCache.isCached(getCurrentFile())) {

                    // Download entries need the static switch on and a cache status other than
                    // queued, downloading, downloaded or playing.
                    if (downloadsEnabled && canDownload(getCurrentFile())) {
                        addMenuItemIfAbsent(menu, menuDownloadPlay, R.string.audio_context_menu_download_and_play);
                        addMenuItemIfAbsent(menu, menuDownload, R.string.audio_context_menu_download);
                    }

	                // Cancel is offered only while the cache reports QUEUED or DOWNLOADING for
	                // this file.
	                if (isQueuedOrDownloading(getCurrentFile())) {
		                addMenuItemIfAbsent(menu, menuCancelDownload, R.string.audio_context_menu_cancel_download);
	                }

                    // stream file
                    String currentFile = getCurrentFile();
                    boolean canStream = false;
                    if (audioCache != null) {
                        CacheItem.CacheStatus status = audioCache.getStatus(currentFile);
                        // Streaming is offered only while the file is in none of the five listed
                        // states; for example, a QUEUED file can still be streamed while it waits
                        // for its download.
                        canStream = (status != CacheItem.CacheStatus.STREAMING) && (status != CacheItem.CacheStatus.DOWNLOADING) &&
                                (status != CacheItem.CacheStatus.DOWNLOADED) && (status != CacheItem.CacheStatus.PLAYING) &&
                                (status != CacheItem.CacheStatus.PAUSED);
                    }
                    if (canStream) {
                        addMenuItemIfAbsent(menu, menuItemStream, R.string.audio_context_menu_stream);
                    }

                    //pause
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, menuItemPause, R.string.audio_context_menu_pause);
                    }

                    //stop
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfAbsent(menu, menuItemStop, R.string.audio_context_menu_stop);
                    }
                }
                else if (audioService != null) {

                    //play
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        // For a local or already cached track, play is offered unless this very
                        // track is playing now. A paused current track therefore shows both play
                        // and stop, but no pause.
                        addMenuItemIfAbsent(menu, menuItemPlay, R.string.audio_context_menu_play);
                    }

                    //pause
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, menuItemPause, R.string.audio_context_menu_pause);
                    }

                    //stop
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfAbsent(menu, menuItemStop, R.string.audio_context_menu_stop);
                    }
                }
                else {
					//play
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, menuItemPlay, R.string.audio_context_menu_play);
                    }
                }

                // if progress bar is non-zero, add rewind

                if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                    // Rewind depends only on the bar position, which can come from a saved cache
                    // position even when nothing is playing.
                    addMenuItemIfAbsent(menu, menuItemRewind, R.string.audio_context_menu_rewind);
                }

                // Delete is offered whenever the cache holds the file, whatever its playback
                // state.
                if (audioCache.isCached(getCurrentFile())) {
                    addMenuItemIfAbsent(menu, menuDeleteDownload, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Handles the ids added in onCreateContextMenu and returns true for each of them. Any other id
     * goes to the superclass, and its answer is returned.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        boolean handled = true;
        switch (menuItem.getItemId()) {

            case menuDownloadPlay:
                // A bound cache service is called directly. Otherwise the same request is sent as
                // a DOWNLOAD intent, which starts the service to handle it. The third argument of
                // the call mirrors the AUTOPLAY extra of the intent, which is true here; the cache
                // receiver reads AUTOPLAY on DOWNLOADED to start playback.
                if (audioCache != null) {
                    audioCache.downloadAudio(getCurrentFile(), false, true);
                }
                else {
                    Intent serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", getCurrentFile());
                    serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", true);
                    startService(serviceIntent);
                }
                getActivityTitleForAnalytics();
                break;

            case menuDownload:
                if (audioCache != null) {
                    // Same request as above, but with autoplay false, so the cache receiver only
                    // marks the file DOWNLOADED once the download completes.
                    audioCache.downloadAudio(getCurrentFile(), false, false);
                }
                else {
                    Intent serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", getCurrentFile());
                    serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                break;

	        case  menuCancelDownload:
                if (audioCache != null) {
                    // Cancelling works only with a bound cache; there is no intent fallback, so
                    // the choice is silently ignored while unbound.
                    audioCache.cancelDownload(getCurrentFile());
                }
                break;

            case menuItemStream:
                // Streams whatever the user's default play mode is, unlike play, which uses
                // playMode.
                playTrack(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                break;

            case menuItemPlay:
                playTrack(playMode);
                getActivityTitleForAnalytics();
                break;

            case menuItemPause:
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                break;

            case menuItemStop:
                // STOP goes to the service as an intent, and only when the service holds this
                // playlist, whatever track it is on.
                if (isPlaylistActive()) {
                    Intent serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                break;

            case menuItemRewind:
                if (isPlaylistActive()) {
                    // The service seeks to 0, and the cache priority of the playlist's current
                    // item is set to 0, because this class keeps the last playback position in
                    // that priority. The bar is reset only when the shown track is the one
                    // playing.
                    audioService.seekTo(0);

                    //reset audio cache progress record
                    if (audioCache != null) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null) {
                                audioCache.setPriority(audioItem.uri, 0);
                            }
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                break;

            case menuDeleteDownload:
                if (audioCache != null) {
                    audioCache.deleteAudio(getCurrentFile());
                }
                else {
                    Intent serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", getCurrentFile());
                    startService(serviceIntent);
                }
                break;

            default:
                handled = super.onContextItemSelected(menuItem);
                break;
        }

        return handled;
    }

    private static void addMenuItemIfAbsent(ContextMenu menu, int menuItemId, int nameResourceId) {

        // findItem keeps each id in the menu at most once, even when several branches ask for the
        // same entry.
        if (menu.findItem(menuItemId) == null) {
            menu.add(Menu.NONE, menuItemId, Menu.NONE, nameResourceId);
        }
    }

	/**
	 * True when the service's playlist isSameAs this one, on any track and in any playback state;
	 * isPlayingCurrentTrack adds the index match.
	 */
	private boolean isPlaylistActive()
	{
		return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
	}

	private boolean isPlayingCurrentTrack()
	{
		return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (audioService.currentIndex == trackIndex));
	}

	/**
	 * playTrack uses this value as the start position, so a position restored from the cache
	 * resumes playback there. It is 0 when there is no seek bar.
	 */
	private int getSeekPosition()
	{
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}

		return 0;
	}

	/**
	 * Undoes what onStart set up. It saves the cache to this podcast's cache file, directly or
	 * through a SAVE_CACHE intent when unbound, unbinds both services, unregisters the three
	 * receivers, and drops the status text and seek bar references so that they are looked up
	 * again later.
	 */
	@Override
	protected void onStop()
	{
        super.onStop();

		if (audioCache != null) {
			audioCache.saveCache("Podcast19158_cache.dat");
		}
		else {
			Intent serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILENAME", "Podcast19158_cache.dat");
			startService(serviceIntent);
		}

		// The flags are reset after unbinding, so the next onStart binds again.
		if (audioBound || audioBindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
            audioService = null;
		}

        if (cacheBound || cacheBindPending) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
            audioCache = null;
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

		//clear UI refs
		statusText = null;
		seekBar = null;
	}

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

	/**
	 * Reattaches the playlist from the playlist manager when needed, shows the saved or
	 * intent-supplied track, reads the play mode preference, then binds both services and
	 * registers the receivers. The connections complete asynchronously, so after an onStop the
	 * final syncPlaybackUi finds audioService null and only looks up the seek bar. The full sync
	 * runs in onServiceConnected.
	 */
	@Override
    protected void onStart()
	{
        super.onStart();

        //re-hook the playlist if needed
		if (playlist == null) {
			playlist = Podcast19158_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast19158_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {

			//load any previous progress from instance state
			if (trackIndex != -1) {
				// A saved index takes priority over the intent, so rotating the screen keeps the
				// episode the user moved to.
				showTrack(trackIndex);
			}

			//check for a play intent if we're starting fresh
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int intentTrack = intent.getIntExtra("TRACK_INDEX", -1);

					// A missing extra leaves the screen without a shown track until a later
					// broadcast or a service connection sets one.
					if (intentTrack != -1) {
						showTrack(intentTrack);
					}
				}
			}
		}

		//get default play mode from user preferences
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		//bind to the services, if not already bound
		if (!audioBound && !audioBindRequested) {
			// The flag is set before bindService, so a second onStart before the connection
			// arrives does not bind twice.
			audioBindRequested = true;
			Intent serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.START", null, getApplicationContext(), AudioService.class);
			// Player type 2 is the same value this class sets on the service and checks in
			// broadcasts to recognise its own playback.
			serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
		}

        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
	        Intent serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
	        bindService(serviceIntent, cacheConnection, BIND_AUTO_CREATE);
        }

		IntentFilter filter;

		if (audioReceiver == null) {
			// These are the actions handled by AudioServiceReceiver; the filters below list the
			// actions that the other two receivers handle.
			filter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.STATE_CHANGED");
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
            filter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.DOWNLOADED");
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
            filter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADED");
	        filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.LOADED");
	        filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADING");
	        filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.STATUS_CHANGE");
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

		// Brings the seek bar and the play and pause buttons in line with the service, if it is
		// already connected.
		syncPlaybackUi();
    }

    @Override
    protected void onPause()
    {
	    super.onPause();
    }

	@Override
	protected void onResume()
	{
		super.onResume();
	}

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
	    // The index is read back from this key in onCreate.
	    savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Nothing extra is restored here, because onCreate already reads the track index from the
        // bundle.
        super.onRestoreInstanceState(savedInstanceState);
    }

	/**
	 * Runs when the activity receives a new intent. The new intent replaces getIntent() for later
	 * onStart calls, the manager's current playlist replaces the field only when it is not null,
	 * and a missing or -1 TRACK_INDEX keeps the current episode on screen.
	 */
	@Override
	protected void onNewIntent(Intent newIntent)
	{
		if (newIntent != null) {
			setIntent(newIntent);

			Playlist newPlaylist = Podcast19158_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}

			int intentTrack = newIntent.getIntExtra("TRACK_INDEX", -1);
			if (intentTrack != -1) {
				showTrack(intentTrack);
			}
		}
	}

	/**
	 * Inflates the episode options menu and keeps references to the four items whose visibility
	 * changes at runtime, then lets the superclass finish building the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// show native share action, if active

		if (shareEnabled) {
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
		
        return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Shows the go-to-track item only when the service holds this playlist and the playlist's
	 * current index differs from the shown one; for example, playing index 4 while showing index 2
	 * makes it visible. Download items follow the same rules as updateMenuItems, except that
	 * cancel here also covers a QUEUED file.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		//determine if the goto playlist menu option should be displayed
		if (gotoTrackItem != null) {
			if ((playlist != null) && (audioService != null)) {
				boolean isApplicablePlaylist = playlist.isSameAs(audioService.getPlaylist());
				int newTrackIndex = playlist.getCurrentIndex();
				boolean canGotoTrackFromPlaylist = (isApplicablePlaylist && (newTrackIndex != -1) && (newTrackIndex != trackIndex));
				gotoTrackItem.setVisible(canGotoTrackFromPlaylist);
			}
			else {
				gotoTrackItem.setVisible(false);
			}
		}

        if (downloadsEnabled && (audioCache != null) && (playlist != null)) {

			String currentFile = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			// A track needs a download when it is remote and not yet in the cache; local files
			// never show download or cancel.
			boolean audio_requires_download = (item != null) && item.isRemote() && !audioCache.isCached(currentFile);

	    	if (downloadItem != null) {
	    		downloadItem.setVisible(audio_requires_download && canDownload(currentFile));
		    }

		    if (cancelDownloadItem != null) {
			    cancelDownloadItem.setVisible(audio_requires_download && isQueuedOrDownloading(currentFile));
		    }

	        if (deleteItem != null) {
	    	    deleteItem.setVisible((item != null) && item.isRemote() && audioCache.isCached(getCurrentFile()));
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
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handles the options items; unknown ids go to the superclass. Stop and rewind behave
		// exactly like their context menu counterparts.
		int itemId = item.getItemId();
		boolean ret = true;

		switch (itemId) {

			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				break;

			case R.id.cancel_download:
				if (audioCache != null) {
					audioCache.cancelDownload(getCurrentFile());
				}
				break;

			case R.id.goto_current_track:
				if (playlist != null) {
					// Jumps the screen to the playlist's current index, or shows a toast when it
					// has none or when no playlist exists.
					int newTrackIndex = playlist.getCurrentIndex();

					if (newTrackIndex != -1) {
						showTrack(newTrackIndex);
					}
					else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.download:
				if (audioCache != null) {
					audioCache.downloadAudio(getCurrentFile(), false, false);
				}
				else {
					Intent serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", getCurrentFile());
					serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", false);
					startService(serviceIntent);
				}
				break;

			case R.id.share:

				// Builds "title (speaker, series, date) uri" from the parts that are present. For
				// example, a title "T" with speaker "S", no series and no date gives "T (S) "
				// followed by the uri. When the playlist has no item at trackIndex, the text stays
				// empty; with no playlist at all, it is the activity title.
				String shareText = "";

				String episodeDisplayName = getTitle().toString();

				if (playlist != null) {
					AudioItem episode = playlist.getItem(trackIndex);
					if (episode != null) {
						String episodeName = episode.title;
						String episodeSpeaker = episode.artist;
						String episodeSeries = episode.album;
						String episodeDate = episode.date;

						boolean hasSpeaker = ((episodeSpeaker != null) && (episodeSpeaker.length() > 0));
						boolean hasSeries = ((episodeSeries != null) && (episodeSeries.length() > 0));
						boolean hasDate = ((episodeDate != null) && (episodeDate.length() > 0));

						// Without speaker, series or date, the name is just the title followed by
						// a space and the uri.
						if (hasSpeaker || hasSeries || hasDate) {
							episodeDisplayName = episodeName + " (";
							if (hasSpeaker) {
								episodeDisplayName += episodeSpeaker;
								if (hasSeries) {
									episodeDisplayName += ", " + episodeSeries;
								}
								if (hasDate) {
									Date parsedDate = DateParser.parse(episodeDate);
									if (parsedDate != null) {
										// The date is shown abbreviated and only when DateParser
										// can read it; otherwise that part is omitted.
										episodeDisplayName += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),  DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasSeries) {
								episodeDisplayName += episodeSeries;
								if (hasDate) {
									Date parsedDate = DateParser.parse(episodeDate);
									if (parsedDate != null) {
										episodeDisplayName += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),  DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasDate) {
								Date parsedDate = DateParser.parse(episodeDate);
								if (parsedDate != null) {
									episodeDisplayName += DateUtils.formatDateTime(this, parsedDate.getTime(),  DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							// The closing parenthesis is added here once, after whichever branch
							// ran.
							episodeName = episodeDisplayName + ")";
						}

						episodeName = episodeName + " ";
						shareText = episodeName + episode.uri;
					}
				}
				else {
					shareText = episodeDisplayName;
				}

				// Sends the text through the system share sheet, wrapped in the listening_to
				// string.
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to,  shareText));
				startActivity(sharingIntent);
				break;

			case R.id.delete:

				// Like the context menu delete, it calls the bound cache directly or sends a
				// DELETE intent otherwise.
				if (audioCache != null) {
					audioCache.deleteAudio(getCurrentFile());
				}
				else {
					Intent serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", getCurrentFile());
					startService(serviceIntent);
				}
				break;

			case R.id.stop:

				if (isPlaylistActive()) {
					Intent serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(serviceIntent);
				}
				break;

			case R.id.rewind:

				if (isPlaylistActive()) {
					audioService.seekTo(0);

					//reset audio cache progress record
					if (audioCache != null) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getCurrentItem();
							if (audioItem != null) {
								audioCache.setPriority(audioItem.uri, 0);
							}
						}
					}

					if (getSeekBar() != null) {
						if (isPlayingCurrentTrack()) {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				break;

			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}

		return ret;
	}

	/**
	 * Uri of the item at trackIndex, or an empty string when there is no playlist or no such item;
	 * the many "is this the current file" checks compare broadcast uris against this value.
	 */
	private String getCurrentFile()
	{
		String file = "";
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				file = audioItem.uri;
			}
		}

		return file;
	}

	/**
	 * False when the cache is unbound, because no status can be read then.
	 */
	private boolean isQueuedOrDownloading(String download_uri)
	{
		boolean downloadInProgress = false;

		if (audioCache != null) {
			CacheItem.CacheStatus status = audioCache.getStatus(download_uri);
			if ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING)) {
				downloadInProgress = true;
			}
		}

		return downloadInProgress;
	}

	/**
	 * Any status outside queued, downloading, downloaded and playing allows a download; with the
	 * cache unbound, the answer is false.
	 */
	private boolean canDownload(String download_uri)
	{
		boolean downloadCanStart = false;

		if (audioCache != null) {
			CacheItem.CacheStatus status = audioCache.getStatus(download_uri);
			if ((status != CacheItem.CacheStatus.QUEUED) && (status != CacheItem.CacheStatus.DOWNLOADING) &&
					(status != CacheItem.CacheStatus.DOWNLOADED) && (status != CacheItem.CacheStatus.PLAYING)) {
				downloadCanStart = true;
			}
		}

		return downloadCanStart;
	}

	/**
	 * The cache priority holds the last recorded playback position for a file, so a value above
	 * zero moves the bar and the time text there. A value of 0 leaves the bar as it was.
	 */
	private void restoreProgress(String file)
	{
		//load any previous progress recorded in the cache
		if (audioCache != null) {
			int priority = audioCache.getPriority(file);

			if (priority > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(priority);
					setCurrentTimeText(TimeFormatter.formatTime(priority));
				}
			}
		}
	}

	/**
	 * STOPPED and READY clear the line; every other status shows its own label.
	 */
	private void setStatusText(CacheItem.CacheStatus newStatus)
	{
		if (statusText == null) statusText = (TextView)findViewById(R.id.status_text);

		if (statusText != null) {
			if ((newStatus == CacheItem.CacheStatus.STOPPED) || (newStatus == CacheItem.CacheStatus.READY)) {
				statusText.setText("");
			}
			else {
				statusText.setText(newStatus.getLabel(this));
			}
		}
	}

	private void setStatusMessage(String message)
	{
		if (statusText == null) statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) statusText.setText(message);
	}

	/**
	 * Looks the bar up again if onStop dropped the reference.
	 */
	private void resetProgress()
	{
		if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	/**
	 * Exactly one of play and pause is visible at a time, and the buttons area gets the matching
	 * listener, so tapping anywhere in it toggles playback.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Null or empty names never match, so a broadcast without a file cannot be taken for the shown
	 * track even when getCurrentFile returns an empty string.
	 */
	private boolean isCurrentFile(String filename)
	{
		boolean isCurrent = ((filename != null) && (filename.length() > 0) && (filename.equals(getCurrentFile())));
		return isCurrent;
	}

	private void setCurrentTimeText(String timestamp)
	{
		if (timeCurrentText == null) {
			timeCurrentText = (TextView)findViewById(R.id.time_current);
		}

		if (timeCurrentText != null) timeCurrentText.setText(timestamp);
	}

	private void setTotalTimeText(String timestamp)
	{
		if (timeTotalText == null) {
			timeTotalText = (TextView)findViewById(R.id.time_total);
		}

		if (timeTotalText != null) timeTotalText.setText(timestamp);
	}

	private void startBlink()
	{
		if (blinker != null) {
			blinker.start();
		}
    }

    //stops the blink animation, if it's active; this always leaves the current time visible
	private void stopBlink()
	{
		// Skipped while the text view has not been looked up yet; once stopped, the time text is
		// made visible again.
		if ((blinker != null) && (timeCurrentText != null)) {
			blinker.stop();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Marks the file PAUSED in the cache before sending the PAUSE intent, but only when the
	 * service is on this playlist and this index.
	 */
	private void pausePlayback()
	{
		if ((audioService != null) && (playlist != null)) {
			boolean isApplicablePlaylist = (playlist.isSameAs(audioService.getPlaylist()));
			boolean isApplicableTrack = isApplicablePlaylist && (audioService.currentIndex == trackIndex);

			if (isApplicableTrack) {
				if (audioCache != null) {
					audioCache.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
				}

				Intent serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(serviceIntent);
			}
		}
	}

	/**
	 * Re-reads the seek bar and, when the service is connected, sets its range and position. The
	 * values come from the player when the prepared track is the shown one, otherwise from the
	 * cache's saved position. It then installs the drag listener and sets the play and pause
	 * buttons. The ticker is posted only while the service is playing this track.
	 */
	private void syncPlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if ((seekBar != null) && (audioService != null)) {

			//determine if the currently playing track is the one displayed, and update the seekbar
			boolean isCurrentPlaylist = ((playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
			boolean isCurrentTrack = isCurrentPlaylist && (audioService.currentIndex == trackIndex);

			if (audioService.isPrepared() && isCurrentTrack) {
				// The bar range is taken from the player's duration, so progress and getPosition()
				// share one unit.
				seekBar.setMax(audioService.getDuration());

				int seekPos = audioService.getPosition();
				if (seekPos > 0) {
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.formatTime(seekPos));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int totalPos = audioService.getDuration();
				if (totalPos > 0) {
					setTotalTimeText(TimeFormatter.formatTime(totalPos));
				}
				else {
					setTotalTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressTicker, 1000);
				}
			}
			else {
				// For a track that is not playing, the bar shows the position saved in the cache
				// priority, or zero when none was saved.
				AudioItem audioItem = null;
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
				}

				if ((audioCache != null) && (audioItem != null)) {
					int priority = audioCache.getPriority(audioItem.uri);
					if (priority > 0) {
						seekBar.setProgress(priority);
						setCurrentTimeText(TimeFormatter.formatTime(priority));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				else {
					seekBar.setProgress(0);
				}
			}

			// Replaced on each sync. A drag by the user seeks the player only for the track now
			// playing, but always updates the time text and the saved cache position, so a later
			// play starts from the dragged point.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						if (audioService != null) {
							//seek the player only if the displayed track is the one playing
							boolean isCurrentPlaylist = ((playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
							boolean isCurrentTrack = isCurrentPlaylist && (audioService.currentIndex == trackIndex);

							if (isCurrentTrack) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.formatTime(progress));

							if (audioCache != null) {
								String currentFile = getCurrentFile();
								audioCache.setPriority(currentFile, progress);
							}
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// The pause button shows only when the service is playing this very track.
			updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
		}
	}

    private SeekBar getSeekBar() {
        // Looks the bar up lazily, because onStop sets the field to null.
        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        return seekBar;
    }

	// this will be called to retrieve updates from the AudioService
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Handles the audio service broadcasts registered in onStart. STATE_CHANGED updates
		 * buttons, blinking and the status line; POSITION_CHANGED moves the bar and stores the
		 * position in the cache; ERROR shows the error status; TRACK_CHANGED follows the service
		 * to its new track.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.STATE_CHANGED".equals(action)) {
				String audioStateName = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.STATE");
				int audioPlayerType = intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 0);
				AudioItem currentAudioItem = intent.getParcelableExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.CURRENT_ITEM");

				//ensure this is the currently visible track, not just any track
				boolean isCurrentAudio = (audioPlayerType == 2)
						&& (playlist != null)
						&& (currentAudioItem != null)
						&& (playlist.getCurrentIndex() == trackIndex)
						&& currentAudioItem.isSameAs(playlist.getCurrentItem());

				// A state change counts only when it comes from player type 2 and the playlist's
				// current index is the shown track whose item matches the broadcast one. Any other
				// state resets this screen to idle.
				if (isCurrentAudio) {

					// The STATE extra must name a PlaybackState constant, because valueOf throws
					// on any other name or on null.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(audioStateName);
					updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

					if (state == AudioService.PlaybackState.Playing) {
						syncPlaybackUi(); //updates the seekbar
						stopBlink();
						// The cache status wins over the default, so a cached file may show its
						// own cache label instead of PLAYING.
						setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
					}
					else if (state == AudioService.PlaybackState.Paused) {
						startBlink();
						setStatusText(CacheItem.CacheStatus.PAUSED);
					}
					else if (state == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlink();
						setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
					}
					else if (state == AudioService.PlaybackState.Preparing) {
						stopBlink();
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if ((audioItem != null) && audioItem.isRemote()) {
								// Buffering appears only for a remote track that is not in the
								// cache, since a cached file is played from local storage.
								if ((audioCache == null) || (!audioCache.isCached(audioItem.uri))) setStatusMessage(getString(R.string.buffering));
							}
						}
					}

					if (AudioService.PlaybackState.valueOf(audioStateName) == AudioService.PlaybackState.Playing) {
						// Playback may have moved to another index, so the go-to-track item is
						// rechecked.
						updateGotoItemVisibility();
					}
				}

				//we're on a different track than the one that is visible, reset the progress bar
				else {
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlink();
				}

			}
			else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions for other files are ignored, so a file played elsewhere never moves
                // this bar.
                String file = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILE");
                boolean isCurrentFile = isCurrentFile(file);
                if (isCurrentFile) {
                    int seekPosition = intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    }

                    if (audioCache != null) {
                        // Storing the position as cache priority lets restoreProgress and
                        // syncPlaybackUi show it again later.
                        audioCache.setPriority(file, seekPosition);
                    }
                }
			}
			else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// ignored
			}
			else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.ERROR".equals(action)) {
				// The error status is shown only while the audio service is bound.
				if (audioService != null) {
					setStatusText(CacheItem.CacheStatus.ERROR);
                }
			} else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.TRACK_CHANGED".equals(action)) {
				int newIndex = intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", -1);
				// Any new index is passed to showTrack, which updates the screen only when the
				// playlist has an item at that index.
				if (newIndex != trackIndex) {
					showTrack(newIndex);
				}
			}
		}
	}

	/**
	 * Shows download progress for the shown file and updates the menu. PROGRESS updates the status
	 * text and the progress bar, while CANCELLED and ERROR hide the bar and show a status;
	 * broadcasts about other files are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String from_uri;
			String errorMessage;

			if ("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.PROGRESS".equals(action)) {

				from_uri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");

				if ((from_uri != null) && (from_uri.length() > 0)) {
					boolean isCurrentFile = from_uri.equals(getCurrentFile());

					if (isCurrentFile) {
						long progressBytes = intent.getLongExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TOTAL_BYTES", 0);

						//if the total size is known show progress against it, otherwise just the bytes downloaded so far
						if (totalBytes > 0) {
							// With a known total, the text shows "x of y" and the bar gets both
							// values scaled the same way, so that the long byte counts fit the
							// bar's int range. The bar is hidden once the progress reaches the
							// maximum.
							setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

							int progress = TimeFormatter.scaleBytes(progressBytes);
							int maxProgress = TimeFormatter.scaleBytes(totalBytes);
							if (downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
							if (downloadProgress != null) {
								downloadProgress.setMax(maxProgress);
								downloadProgress.setProgress(progress);

								//hide it for fully downloaded files
								downloadProgress.setVisibility(((progress < maxProgress)) ? View.VISIBLE : View.GONE);
							}
						}
						else {
							// With an unknown total, only the bytes received so far are reported,
							// and the bar is left as it was.
							setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
						}
						updateMenuItems();
					}
				}
			} else if ("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.CANCELLED".equals(action)) {
				from_uri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
				if ((from_uri != null) && (from_uri.length() > 0)) {
					boolean isCurrentFile = from_uri.equals(getCurrentFile());

					if (isCurrentFile) {
						setStatusText(CacheItem.CacheStatus.CANCELLED);

						if (downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						if (downloadProgress != null) {
							downloadProgress.setVisibility(View.GONE);
						}

						updateMenuItems();
					}
				}
			} else if ("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.ERROR".equals(action)) {
				from_uri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
				if ((from_uri != null) && (from_uri.length() > 0)) {
					boolean isCurrentFile = from_uri.equals(getCurrentFile());
					if (isCurrentFile) {

						errorMessage = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.ERROR_MESSAGE");
						if ((errorMessage != null) && (errorMessage.length() > 0)) {
							// A non-empty message from the downloader is shown inside
							// error_message; otherwise the generic ERROR label is used.
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						}
						else {
							setStatusText(CacheItem.CacheStatus.ERROR);
						}

						if (downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						if (downloadProgress != null) {
							downloadProgress.setVisibility(View.GONE);
						}

						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Tracks the cache service for the shown file: it refreshes the menu on loading, downloading,
	 * status change, cancel and error, hides the progress bar when a file becomes available, and
	 * may start playback on that event. It also shows a temporary "deleted" notice and restores
	 * the real status afterwards.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String from_uri;

			if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.LOADED".equals(action)) {
				String recipient = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILENAME");
				// LOADED is acted on only for this podcast's cache file, the same name used by
				// requestFile and saveCache.
				if ((recipient != null) && (recipient.equals("Podcast19158_cache.dat"))) {
					updateMenuItems();
				}
			}
			else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				from_uri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
				if ((from_uri != null) && (from_uri.length() > 0)) {
					boolean isCurrentFile = from_uri.equals(getCurrentFile());

					if (isCurrentFile) {
						updateMenuItems();
					}
				}
			}
			else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADED".equals(action) || "anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				from_uri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
				if ((from_uri != null) && (from_uri.length() > 0)) {
					boolean isCurrentFile = from_uri.equals(getCurrentFile());
					if (isCurrentFile) {

						if (downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						if (downloadProgress != null) {
							downloadProgress.setVisibility(View.GONE);
						}

						updateMenuItems();

						// AUTOPLAY comes from the download request: true from download-and-play,
						// false from a plain download.
						boolean autoplay = intent.getBooleanExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", false);
						if (autoplay) {
							Intent serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

							setStatusText(CacheItem.CacheStatus.PLAYING);

							//record the download as playing, with the current position if known
							if ((from_uri != null) && (audioCache != null) && (playlist != null)) {
				                // -1 stands for "no service, position unknown", and only the
				                // status is updated then.
				                int seekPosition = -1;
				                if (audioService != null) {
					                seekPosition = audioService.getPosition();
				                }

				                if (seekPosition != -1) {
					                audioCache.setPriorityAndStatus(from_uri, seekPosition, CacheItem.CacheStatus.PLAYING);
				                }
				                else {
					                audioCache.setStatus(from_uri, CacheItem.CacheStatus.PLAYING);
				                }
							}

							// Playback is started for trackIndex as player type 2, the same as
							// playTrack does for cached files.
							serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", trackIndex);
							serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
							startAudioService(serviceIntent);
						} else {
							// Without autoplay, the file is just marked DOWNLOADED, again keeping
							// the service position when one is known.
							setStatusText(CacheItem.CacheStatus.DOWNLOADED);

                            if ((from_uri != null) && (audioCache != null) && (playlist != null)) {
                                int seekPosition = -1;
                                if (audioService != null) {
                                    seekPosition = audioService.getPosition();
                                }

                                if (seekPosition != -1) {
                                    audioCache.setPriorityAndStatus(from_uri, seekPosition, CacheItem.CacheStatus.DOWNLOADED);
                                } else {
                                    audioCache.setStatus(from_uri, CacheItem.CacheStatus.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            }
            else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DELETED".equals(action)) {
				from_uri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
				if ((from_uri != null) && (from_uri.length() > 0)) {
					boolean isCurrentFile = from_uri.equals(getCurrentFile());

					if (isCurrentFile) {

						setStatusMessage(context.getString(R.string.status_deleted));

						// The "deleted" message stays for 4500 ms. After that, the status line is
						// rebuilt from the player state if it is playing or paused, otherwise from
						// the cache status, and the menu is refreshed.
						if (uiHandler != null) {
							uiHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatusText(CacheItem.CacheStatus.PLAYING);
										}
										else if (audioService.isPaused()) {
											setStatusText(CacheItem.CacheStatus.PAUSED);
										}
										else if (audioCache != null) {
											setStatusText(audioCache.getStatus(getCurrentFile()));
										}
									}
									else if (audioCache != null) {
										setStatusText(audioCache.getStatus(getCurrentFile()));
									}

									updateMenuItems();
								}
							}, 4500);
						}

						Toast.makeText(Podcast19158_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.CANCELLED".equals(action)) {
				from_uri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
				if ((from_uri != null) && (from_uri.length() > 0)) {
					boolean isCurrentFile = from_uri.equals(getCurrentFile());

					if (isCurrentFile) {
						setStatusText(CacheItem.CacheStatus.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ERROR".equals(action)) {
				from_uri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
				if ((from_uri != null) && (from_uri.length() > 0)) {
					boolean isCurrentFile = from_uri.equals(getCurrentFile());
					if (isCurrentFile) {
						String errorMessage = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.ERROR_MESSAGE");
						if ((errorMessage != null) && (errorMessage.length() > 0)) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						}
						else {
							setStatusText(CacheItem.CacheStatus.ERROR);
						}
						updateMenuItems();
					}
				}
			}
			else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILE");
				if ((file != null) && (file.length() > 0)) {
					boolean isCurrentFile = file.equals(getCurrentFile());
					if (isCurrentFile) {
						String statusName = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.STATUS");
						if (statusName != null) {

							// The STATUS extra must name a CacheStatus constant, because valueOf
							// throws on any other name.
							CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);

							setStatusText(status);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the cache status of the file, or defaultStatus when the cache is unbound or reports
	 * NONE.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(String file, CacheItem.CacheStatus defaultStatus)
	{
		CacheItem.CacheStatus ret = CacheItem.CacheStatus.NONE;

		if (audioCache != null) ret = audioCache.getStatus(file);

		if (ret == CacheItem.CacheStatus.NONE) ret = defaultStatus;

		return ret;
	}

	/**
	 * Connects to the audio service and settles which playlist is used. If this activity already
	 * has a playlist, it adopts the service's list when it isSameAs this one, and otherwise
	 * replaces the service's list only when that list is not preparing, playing or paused. Without
	 * a playlist of its own, it takes the service's list when that list belongs to this activity.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder must be a ServiceBinder; its reference can yield null, in which case
			// nothing else happens here.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService != null) {
				audioBound = true;
				syncPlaybackUi();

				if (playlist != null) {
					Playlist activeList = audioService.getPlaylist();
					if ((activeList != null) && (activeList.size() != 0)) {
						boolean sameList = playlist.isSameAs(activeList);

						//same playlist is already loaded
						if (sameList) {
							//use it instead of the playlist asset
							playlist = activeList;
						}

						//different playlists
						else {
							//replace the playlist only if the active one is idle
							if ((activeList.playbackState != AudioService.PlaybackState.Preparing) &&
									(activeList.playbackState != AudioService.PlaybackState.Playing) &&
									(activeList.playbackState != AudioService.PlaybackState.Paused)) {
								// An idle foreign playlist is replaced, so this episode's list
								// becomes the service's list and player type 2 marks it as this
								// activity's playback.
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
							}
						}
					}
					//no active playlist, so set this one
					else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					//update menus
					supportInvalidateOptionsMenu();

					if (audioService != null) {
						// The time text starts blinking right away if the service is paused on the
						// shown episode.
						if ((playlist.getCurrentIndex() == trackIndex)) {
							if (audioService.state == AudioService.PlaybackState.Paused) {
								AudioItem playlistItem = playlist.getCurrentItem();
								if (playlistItem != null) {
									boolean isCurrentAudio = playlistItem.isSameAs(audioService.getCurrentItem());
									if (isCurrentAudio) startBlink();
								}
							}
						}
					}
				}

				//no playlist yet, so take the service's playlist if it belongs to this activity
				else {
					Playlist activeList = audioService.getPlaylist();
					if ((activeList != null) && (activeList.size() > 0)) {
						int audioPlayerType = audioService.getPlayerType();
						if (audioPlayerType == 2) {
							String activityName = Podcast19158_Episode.this.getClass().getName();
	                        // A list counts as this activity's when its activityClassName equals
	                        // this class name or its classNameFragment is part of that name.
	                        if (activityName.equals(activeList.activityClassName) || activityName.contains(activeList.classNameFragment)) {
								playlist = activeList;
								showTrack(playlist.getCurrentIndex());
	                        }
						}
					}
				}
			}
		}

		// Only the references are cleared; the receivers stay registered until onStop.
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			audioBound = false;
            audioService = null;
		}
	};

    /**
     * Connects to the cache, asks it to load this podcast's cache file, and, for the shown item,
     * shows its cache status and the saved position, unless the service is playing that track, in
     * which case the player's own position is kept.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
		{
            audioCache = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            if (audioCache != null) {
	            // The matching LOADED broadcast later refreshes the menu through
	            // AudioCacheServiceReceiver.
	            audioCache.requestFile("Podcast19158_cache.dat");
	            if (playlist != null) {
		            AudioItem item = playlist.getItem(trackIndex);
		            if (item != null) {
                        updateStatus(item.uri);
		                //restore recorded progress unless the service is playing this track
                        if (audioService != null) {
	                        boolean isCurrentPlaylist = ((playlist.isSameAs(audioService.getPlaylist())));
	                        boolean isCurrentTrack = isCurrentPlaylist && (audioService.currentIndex == trackIndex);

	                        if (!isCurrentTrack) restoreProgress(item.uri);
                        }
			            else {
	                        restoreProgress(item.uri);
                        }
		            }
		            updateMenuItems();
	            }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            audioCache = null;
        }
    };

	/**
	 * Starts playback of the shown track. Local files and assets are played directly; live streams
	 * get no action here. Other remote tracks play from the cache when cached, are streamed in
	 * STREAM mode, and otherwise are downloaded with autoplay, provided canDownload allows it and
	 * external storage is available. Every start passes the current seek position and also records
	 * it as the cache priority.
	 */
	private void playTrack(PlayMode playMode)
	{
		boolean streamNotDownload = (playMode == PlayMode.STREAM);

		if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {

            //hand this playlist to the player
            if (audioService != null) {
                // Handing the playlist over first makes TRACK_INDEX in the PLAY intent refer to
                // this list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local files and assets need no cache or network, so the final branch plays them
                // without consulting the cache.
                boolean audioAvailableLocally = item.isLocalFile() || item.isAsset();

                //file on remote server
                if (!audioAvailableLocally) {

                    if (!item.isLiveStream() && item.isRemote()) {

                        if (audioCache != null) {
                            if (audioCache.isCached(item.uri)) {

                                Intent serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", trackIndex);
                                serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);

                                //start playback from the current seekbar position
                                int seekPosition = getSeekPosition();
                                serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_TO", seekPosition);

                                audioCache.setPriority(item.uri, seekPosition);

                                // The status says STREAMING when the service is already streaming
                                // this file, otherwise PLAYING.
                                if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && (audioService.isStreaming())) {
                                    setStatusText(CacheItem.CacheStatus.STREAMING);
                                }
                                else {
                                    setStatusText(CacheItem.CacheStatus.PLAYING);
                                }
                                startAudioService(serviceIntent);
                            } else {
                                if (streamNotDownload) {
                                    Intent serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                    serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", trackIndex);
                                    serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);

                                    int seekPosition = getSeekPosition();
                                    serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_TO", seekPosition);

                                    audioCache.setPriority(item.uri, seekPosition);

                                    // In the streaming branch the labels are reversed: the status
                                    // says PLAYING only when the service already plays this file
                                    // from the cache.
                                    if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && (audioService.isPlayingFromCache())) {
                                        setStatusText(CacheItem.CacheStatus.PLAYING);
                                    }
                                    else {
                                        setStatusText(CacheItem.CacheStatus.STREAMING);
                                    }

                                    startAudioService(serviceIntent);
                                } else {
                                    if (canDownload(item.uri)) {
                                        String from_uri = item.uri;

                                        if ((from_uri != null) && (from_uri.length() > 0)) {
                                            if (StorageUtils.isExternalStorageAvailable()) {
                                                //record the start position, then download and play
                                                audioCache.setPriority(item.uri, getSeekPosition());
                                                if (!audioCache.downloadAudio(from_uri, false, true)) {
                                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                                }
                                            }
                                            else {
                                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                }
                            }
                        }
			            else {
			                // Remote playback needs the cache service, so this toast is shown
			                // while it is unbound.
			                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                //file is on local storage
                else {

                    //start audio playback using the service
                    Intent serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    // Local playback is requested by intent, and startAudioService binds if the
                    // service is not bound yet.
                    serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);

                    //start playback from the current seekbar position
                    int seekPosition = getSeekPosition();
                    serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_TO", seekPosition);

                    //store the initial playback position in the cache
                    if (audioCache != null) {
                        audioCache.setPriority(item.uri, seekPosition);
                    }

                    setStatusText(CacheItem.CacheStatus.PLAYING);
                    startAudioService(serviceIntent);
                }
            }
        }
	}

	/**
	 * Sets the download, cancel and delete items from the current cache state and invalidates the
	 * menu only when one of them actually changes, which avoids a rebuild on every progress
	 * broadcast. Without a cache or a playlist, all three are hidden.
	 */
	private void updateMenuItems()
	{
		boolean menuNeedsRefresh = false;

		if ((audioCache != null) && (playlist != null)) {

			String currentFile = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean audio_requires_download = (item != null) && item.isRemote() && !audioCache.isCached(currentFile);

			if (downloadItem != null) {
				boolean currentlyVisible = downloadItem.isVisible();
				boolean shouldBeVisible = (audio_requires_download && canDownload(currentFile));
				if (currentlyVisible != shouldBeVisible) {
					downloadItem.setVisible(shouldBeVisible);
					menuNeedsRefresh = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean currentlyVisible = cancelDownloadItem.isVisible();
				// Here, unlike onPrepareOptionsMenu, cancel is shown only for DOWNLOADING and not
				// for QUEUED.
				boolean shouldBeVisible = (audio_requires_download && (audioCache != null) && (audioCache.getStatus(currentFile) == CacheItem.CacheStatus.DOWNLOADING));
				if (currentlyVisible != shouldBeVisible) {
					cancelDownloadItem.setVisible(shouldBeVisible);
					menuNeedsRefresh = true;
				}
			}

			if (deleteItem != null) {
				boolean currentlyVisible = deleteItem.isVisible();
				boolean shouldBeVisible = ((item != null) && item.isRemote() && audioCache.isCached(getCurrentFile()));
				if (currentlyVisible != shouldBeVisible) {
					deleteItem.setVisible(shouldBeVisible);
					menuNeedsRefresh = true;
				}
			}
		}
		else {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					menuNeedsRefresh = true;
				}
			}

			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					menuNeedsRefresh = true;
				}
			}

			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					menuNeedsRefresh = true;
				}
			}
		}

		if (menuNeedsRefresh) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Shows go-to-track when the service holds this playlist and the playlist's current index is
	 * not the shown track, and rebuilds the menu only when the visibility changes.
	 */
	private void updateGotoItemVisibility()
	{
		if (gotoTrackItem != null) {
			boolean isVisible = gotoTrackItem.isVisible();
			boolean isApplicablePlaylist = isPlaylistActive();
			boolean shouldBeVisible = (audioService != null) && (trackIndex != -1) && isApplicablePlaylist && !((playlist != null) && playlist.getCurrentIndex() == trackIndex);

			if (isVisible != shouldBeVisible) {
				gotoTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Starts the service with the intent and binds with the same intent on first use, so the
	 * connection later syncs the screen. Once bound, the screen is synced immediately.
	 */
	private void startAudioService(Intent intent)
	{
		startService(intent);

		//if first initialization, bind to the service
		if (!audioBound) {
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		//already set up, just update the UI
		else {
			syncPlaybackUi();
		}
	}

	private void updateStatus(String file)
	{
        // Nothing is shown until the cache is bound; cacheConnection calls this again once it
        // connects.
        if (audioCache != null) {
            CacheItem.CacheStatus status = audioCache.getStatus(file);
            setStatusText(status);
        }
	}

	/**
	 * Makes index the shown track when the playlist has an item there, and fills title, position
	 * in the list, relative date, description and artist. It sets the duration range, restores the
	 * saved position and refreshes the menus, then matches buttons, blinking and status to the
	 * service state. An index with no item leaves everything, trackIndex included, unchanged.
	 */
	private void showTrack(int index)
	{
		AudioItem item = null;

		if (playlist != null) {
			item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;

				String title = item.title;
				String headline = item.description;

				String date = "";
				if ((item.date != null) && (item.date.length() > 0)) {
					Date sourceDate = DateParser.parse(item.date);
					Date currentDate = new Date();

					if (sourceDate != null) {
						// Readable dates become an abbreviated relative span measured from now, in
						// minute steps; an unreadable date is shown as raw text.
						date = DateUtils.getRelativeTimeSpanString(sourceDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else {
						date = item.date;
					}
				}

				String artists = (item.artist != null) ? item.artist : "";

				TextView textView = (TextView)findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(title);
				}

				textView = (TextView)findViewById(R.id.track_text);
				if ((trackIndex != -1) && (playlist != null)) {
					// The list position is 1-based for display: index 0 in a 12-item playlist
					// shows with the arguments 1 and 12.
					String track = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (textView != null) {
						textView.setText(track);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				textView = (TextView)findViewById(R.id.date_text);
				if ((date != null) && (date.length() > 0)) {
					if (textView != null) {
						textView.setText(date);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				textView = (TextView)findViewById(R.id.description_text);
				if (textView != null) {
					// A missing description falls back to the no_description string.
					if (headline != null) {
						textView.setText(headline);
					}
					else {
						textView.setText(getString(R.string.no_description));
					}
				}

				TextView artistHeaderTextView = (TextView)findViewById(R.id.artist_heading);
				View artistLineView = findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)findViewById(R.id.artist_text);

				// The artist heading, divider and text are shown or hidden together, depending on
				// whether the artist is empty.
				if (artists.length() > 0) {
					if (artistHeaderTextView != null) {
						artistHeaderTextView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(artists);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeaderTextView != null) {
						artistHeaderTextView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				String file = item.uri;

				updateStatus(file);

				if (item.duration > 0) {
					setTotalTimeText(TimeFormatter.formatDuration(item.duration));
					if (getSeekBar() != null) {
						// The bar range is the duration times 1000, so a duration of 90 gives a
						// maximum of 90000 and bar progress is counted in those finer units.
						// syncPlaybackUi later replaces it with the player's duration.
						seekBar.setMax(item.duration * 1000);
					}
				}

				// The saved position is applied after the range is set, so that it is not clipped
				// by an older, smaller maximum.
				restoreProgress(file);

				updateGotoItemVisibility();
				updateMenuItems();

				if (audioService != null) {
					boolean isPlaying = audioService.isPlaying();
					// The play and pause buttons follow whether the service is playing anything,
					// and the playing branch then narrows them to this track through
					// syncPlaybackUi.
					updatePlayPauseButtons(isPlaying);

					AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Playing) {
						syncPlaybackUi(); //updates the seekbar
						stopBlink();
						setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
					}
					else if (state == AudioService.PlaybackState.Paused) {
						startBlink();
						setStatusText(CacheItem.CacheStatus.PAUSED);
					}
					else if (state == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlink();
						setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
					}
					else if (state == AudioService.PlaybackState.Preparing) {
						stopBlink();
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if ((audioItem != null) && audioItem.isRemote()) {
								if ((audioCache == null) || (!audioCache.isCached(audioItem.uri))) setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}

				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(AppUtils.getAppName(this, analyticsId)).append(")");
			}
		}
	}
}
