/*
 * Shows one podcast episode from a playlist and drives its playback, seek bar, download and cache
 * controls. onStart binds two services and registers three broadcast receivers: AudioService
 * handles playback, and AudioCacheService handles cached files and saved positions. onStop saves
 * the cache file, unbinds both services and unregisters the receivers. Once connected, the
 * callbacks reconcile this screen's playlist with the service's, and broadcasts then keep buttons,
 * status text and menu items current. The shown track counts as loaded only when the service holds
 * the same playlist and its currentIndex equals trackIndex; saved positions pass through the cache
 * service's setPriority and getPriority.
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

public class Podcast19163_Episode extends AndromoActivity {
  /**
   * When false, the context menu leaves out the two download entries and onPrepareOptionsMenu
   * hides the download, cancel and delete items. Being static, the flag is shared by every
   * instance of this screen.
   */
  private static boolean downloadEnabled = true;
  private static ParentChecker parentChecker = new ParentChecker();
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private FileDownloaderReceiver fileDownloaderReceiver;
  /**
   * cacheBindRequested is set as soon as bindService is called, and cacheBound is set by the
   * connection callback. onStart therefore skips a second bind while the first still awaits its
   * callback, and onStop unbinds when either flag is set.
   */
  private boolean cacheBound;
  private boolean cacheBindRequested;
  private AudioCacheService audioCacheService;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  /**
   * Visibility that the next blink tick applies to the current time label; the tick flips it
   * afterwards, so the label alternates between shown and hidden.
   */
  private boolean blinkVisible;
  private int toolbarSwatchColor;
  private Playlist playlist;
  private MenuItem gotoCurrentItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  private ProgressBar downloadProgress;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView timeTotalView;
  private TextView statusTextView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View buttonsView;
  /**
   * serviceBound becomes true only once the connection yields a non-null service, while
   * serviceStartRequested marks a bind that has been asked for. onStart binds only if both are
   * false; onStop unbinds if either is true and then clears both.
   */
  private boolean serviceBound;
  private boolean serviceStartRequested;
  /**
   * Stays -1 until onCreate looks the id up from the package prefix joined with getPodcastName;
   * showTrack passes it to AppUtils.getAppName.
   */
  int podcastId = -1;
  /**
   * Index into playlist of the track on screen, or -1 when none is shown. showTrack changes it
   * only for an index that has an item. It survives recreation under the "Track" key and is
   * compared with the service's currentIndex to tell whether the shown track is the loaded one.
   */
  private int trackIndex = -1;
  private boolean showShareAction = true;
  /**
   * Mode used by the play button and the context Play entry; onStart replaces this STREAM default
   * with the user's preference on every start.
   */
  private PlayMode playerMode = PlayMode.STREAM;
  /**
   * Built with the activity, so runnables posted to it run on that thread's looper. It carries the
   * delayed status reset that follows a deletion.
   */
  private final Handler handler = new Handler();
  /**
   * Tint for the play and pause icons and the text labels. applyTintColor overwrites it, but keeps
   * this value when the theme lookup yields no resource.
   */
  private int toolbarTint = -536870913;
  /**
   * Single listener instances, so updateControlButtons can swap the container's click handler
   * between play and pause by reference.
   */
  private PlayClickListener playClickListener = new PlayClickListener();
  private PauseClickListener pauseClickListener = new PauseClickListener();
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder carries a reference to the service. If that reference yields null, nothing is
      // marked bound and the screen stays unconnected.
      Podcast19163_Episode.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
      if (Podcast19163_Episode.this.audioService != null) {
        Podcast19163_Episode.this.serviceBound = true;
        Podcast19163_Episode.this.syncWithService();
        // With a playlist of its own, the screen reconciles. A missing or empty service playlist
        // receives this one, with player type 2. A matching one replaces this screen's instance,
        // so both use the same object. A different one is replaced only while the service is not
        // preparing, playing or paused, so a track already in use elsewhere keeps going.
        if (Podcast19163_Episode.this.playlist != null) {
          Playlist playlist = Podcast19163_Episode.this.audioService.getPlaylist();
          if (playlist != null && playlist.size() != 0) {
            if (Podcast19163_Episode.this.playlist.isSameAs(playlist)) {
              Podcast19163_Episode.this.playlist = playlist;
            } else if (playlist.playbackState != AudioService.PlaybackState.Preparing && playlist.playbackState != AudioService.PlaybackState.Playing && playlist.playbackState != AudioService.PlaybackState.Paused) {
              Podcast19163_Episode.this.audioService.setPlaylist(Podcast19163_Episode.this.playlist);
              Podcast19163_Episode.this.audioService.playerType = 2;
            } 
          } else {
            Podcast19163_Episode.this.audioService.setPlaylist(Podcast19163_Episode.this.playlist);
            Podcast19163_Episode.this.audioService.playerType = 2;
          } 
          // Rebuilds the options menu now that audioService is set, so the go-to-current and
          // download items are recomputed.
          Podcast19163_Episode.this.supportInvalidateOptionsMenu();
          // After reconnecting to a service that is paused on this very track, the time label
          // resumes blinking.
          if (Podcast19163_Episode.this.audioService != null && Podcast19163_Episode.this.playlist.getCurrentIndex() == Podcast19163_Episode.this.trackIndex && Podcast19163_Episode.this.audioService.state == AudioService.PlaybackState.Paused) {
            AudioItem audioItem = Podcast19163_Episode.this.playlist.getCurrentItem();
            if (audioItem != null && audioItem.isSameAs(Podcast19163_Episode.this.audioService.getCurrentItem()))
              Podcast19163_Episode.this.startBlinking(); 
          } 
        } else {
          // Without a playlist of its own, the screen takes the service's playlist only if the
          // player type is 2 and the owner matches this class, by exact name or by containing
          // classNameFragment. It then shows that playlist's current track.
          Playlist playlist = Podcast19163_Episode.this.audioService.getPlaylist();
          if (playlist != null && playlist.size() > 0 && Podcast19163_Episode.this.audioService.getPlayerType() == 2) {
            String className = Podcast19163_Episode.this.getClass().getName();
            if (className.equals(playlist.activityClassName) || className.contains(playlist.classNameFragment)) {
              Podcast19163_Episode.this.playlist = playlist;
              Podcast19163_Episode.this.showTrack(Podcast19163_Episode.this.playlist.getCurrentIndex());
            } 
          } 
        } 
      } 
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // serviceStartRequested is left set, so onStop still unbinds and onStart does not bind a
      // second time.
      Podcast19163_Episode.this.serviceBound = false;
      Podcast19163_Episode.this.audioService = null;
    }
  };
  
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // cacheBound is set before the null check, so even a null reference counts as bound; onStart
      // will not request another bind until onStop clears the flag.
      Podcast19163_Episode.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
      Podcast19163_Episode.this.cacheBound = true;
      if (Podcast19163_Episode.this.audioCacheService != null) {
        // Loads this podcast's cache file. onStop saves to the same name, and the LOADED broadcast
        // is matched against it.
        Podcast19163_Episode.this.audioCacheService.requestFile(Podcast19163_Episode.this.getPodcastName() + "_cache.dat");
        if (Podcast19163_Episode.this.playlist != null) {
          AudioItem audioItem = Podcast19163_Episode.this.playlist.getItem(Podcast19163_Episode.this.trackIndex);
          if (audioItem != null) {
            Podcast19163_Episode.this.updateCacheStatus(audioItem.uri);
            if (Podcast19163_Episode.this.audioService != null) {
              // When the service already holds this track, syncWithService shows its live
              // position. The saved position is therefore restored only otherwise, or when no
              // audio service is bound yet.
              boolean loaded = false;
              if (Podcast19163_Episode.this.playlist.isSameAs(Podcast19163_Episode.this.audioService.getPlaylist()) && Podcast19163_Episode.this.audioService.currentIndex == Podcast19163_Episode.this.trackIndex)
                loaded = true; 
              if (!loaded)
                Podcast19163_Episode.this.restoreSavedProgress(audioItem.uri); 
            } else {
              Podcast19163_Episode.this.restoreSavedProgress(audioItem.uri);
            } 
          } 
          Podcast19163_Episode.this.updateMenuVisibility();
        } 
      } 
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name) {
      Podcast19163_Episode.this.cacheBound = false;
      Podcast19163_Episode.this.audioCacheService = null;
    }
  };
  
  // Toggles the current time label on each tick while playback is paused.
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
        // Applies blinkVisible, then flips it. With blinkVisible false, the label goes invisible
        // and the next tick shows it again. Nothing happens before the label has been looked up.
        boolean visible = false;
        if (Podcast19163_Episode.this.timeCurrentView != null) {
          if (Podcast19163_Episode.this.blinkVisible) {
            Podcast19163_Episode.this.timeCurrentView.setVisibility(View.VISIBLE);
          } else {
            Podcast19163_Episode.this.timeCurrentView.setVisibility(View.INVISIBLE);
          } 
          Podcast19163_Episode episode = Podcast19163_Episode.this;
          if (!episode.blinkVisible)
            visible = true; 
          episode.blinkVisible = visible;
        } 
      }
    });
  
  private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
        boolean loaded = false;
        // Runs only while the service is playing or paused. The seek bar moves only when the
        // service holds this screen's playlist at trackIndex, so another track's position never
        // lands on this bar.
        if (Podcast19163_Episode.this.seekBar != null && Podcast19163_Episode.this.audioService != null && (Podcast19163_Episode.this.audioService.isPlaying() || Podcast19163_Episode.this.audioService.isPaused())) {
          boolean active = false;
          if (Podcast19163_Episode.this.playlist != null && Podcast19163_Episode.this.playlist.isSameAs(Podcast19163_Episode.this.audioService.getPlaylist()))
            active = true; 
          if (active && Podcast19163_Episode.this.audioService.currentIndex == Podcast19163_Episode.this.trackIndex)
            loaded = true; 
          if (loaded) {
            int position = Podcast19163_Episode.this.audioService.getPosition();
            // A position of 0 or below shows 0:00, as happens just after a track starts.
            if (position > 0) {
              Podcast19163_Episode.this.seekBar.setProgress(position);
              Podcast19163_Episode.this.setCurrentTimeText(TimeFormatter.formatTime(position));
            } else {
              Podcast19163_Episode.this.seekBar.setProgress(0);
              Podcast19163_Episode.this.setCurrentTimeText("0:00");
            } 
          } 
          // Reposts itself once a second while playing. When playback pauses or stops, the chain
          // ends until syncWithService posts it again.
          if (Podcast19163_Episode.this.audioService.isPlaying())
            Podcast19163_Episode.this.seekBar.postDelayed(Podcast19163_Episode.this.progressUpdater, 1000L); 
        } 
      }
    };
  
  /**
   * Looked up lazily because onStop clears the field and the layout may lack the view. Callers
   * read this.seekBar directly after a non-null result.
   */
  private SeekBar getSeekBar() {
    if (this.seekBar == null)
      this.seekBar = (SeekBar)findViewById(R.id.seekbar); 
    return this.seekBar;
  }
  
  /**
   * Example: with no cache service bound, or with a uri whose status is NONE, the fallback (such
   * as PLAYING) is returned; a status of DOWNLOADED is returned unchanged.
   */
  private CacheItem.CacheStatus cacheStateOrDefault(String uri, CacheItem.CacheStatus fallback) {
    CacheItem.CacheStatus cacheStatus;
    if (this.audioCacheService != null) {
      cacheStatus = this.audioCacheService.getStatus(uri);
    } else {
      cacheStatus = CacheItem.CacheStatus.NONE;
    } 
    return cacheStatus == CacheItem.CacheStatus.NONE ? fallback : cacheStatus;
  }
  
  /**
   * A color of -1 means the tint is resolved from the toolbar_theme attribute; any other value is
   * used as is. Each view lookup tolerates a view missing from the layout.
   */
  private void applyTintColor(int color) {
    if (color == -1) {
      int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (themeResId != 0)
        this.toolbarTint = ThemeUtils.toColor(ThemeUtils.resolveTheme(this, themeResId)); 
    } else {
      this.toolbarTint = color;
    } 
    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null)
      imageView.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN); 
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null)
      imageView.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN); 
    TextView textView = (TextView)findViewById(R.id.time_current);
    if (textView != null)
      textView.setTextColor(this.toolbarTint); 
    textView = (TextView)findViewById(R.id.status_text);
    if (textView != null)
      textView.setTextColor(this.toolbarTint); 
    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null)
      textView.setTextColor(this.toolbarTint); 
    textView = (TextView)findViewById(R.id.track_text);
    if (textView != null)
      textView.setTextColor(this.toolbarTint); 
    textView = (TextView)findViewById(R.id.date_text);
    if (textView != null)
      textView.setTextColor(this.toolbarTint); 
  }
  
  /**
   * startService runs on every call, so the intent's action reaches the service even when it is
   * already bound. A bind is added only when none exists; in that case the sync happens later in
   * onServiceConnected rather than here.
   */
  private void startAndBindService(Intent intent) {
    startService(intent);
    if (!this.serviceBound) {
      this.serviceStartRequested = true;
      bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
    } else {
      syncWithService();
    } 
  }
  
  /**
   * Adds the item only if no item with that id is present yet, so no id appears twice.
   */
  private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleRes) {
    if (menu.findItem(itemId) == null)
      menu.add(0, itemId, 0, titleRes); 
  }
  
  /**
   * STOPPED and READY clear the status text; every other status shows its own label from getLabel.
   */
  private void setStatusState(CacheItem.CacheStatus cacheStatus) {
    if (this.statusTextView == null)
      this.statusTextView = (TextView)findViewById(R.id.status_text); 
    if (this.statusTextView != null)
      if (cacheStatus == CacheItem.CacheStatus.STOPPED || cacheStatus == CacheItem.CacheStatus.READY) {
        this.statusTextView.setText("");
      } else {
        this.statusTextView.setText(cacheStatus.getLabel(this));
      }  
  }
  
  /**
   * Chooses how to play the track at trackIndex. Local files and assets play directly. A remote,
   * non-live item plays from cache when cached; otherwise STREAM mode streams it, and other modes
   * start the download-and-play call if the status allows a download. Without a cache service, a
   * remote item only shows an error toast. Live streams, items of no known kind, a missing
   * playlist or an invalid index do nothing.
   */
  private void playCurrentTrack(PlayMode playMode) {
    if (this.playlist != null && this.playlist.isValidIndex(this.trackIndex)) {
      // The playlist is handed to the service before PLAY, so TRACK_INDEX in the intent indexes
      // this screen's playlist.
      if (this.audioService != null) {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 2;
        this.audioService.setActive(true);
      } 
      AudioItem audioItem = this.playlist.getItem(this.trackIndex);
      if (audioItem != null) {
        Intent intent;
        int position;
        if (audioItem.isLocalFile() || audioItem.isAsset()) {
          intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
          intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", this.trackIndex);
          intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
          // The seek bar holds either the restored saved position or the user's last drag, and
          // SEEK_TO carries that value. Storing it as the item's priority keeps the cache
          // service's saved position in step.
          position = getSeekPosition();
          intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_TO", position);
          if (this.audioCacheService != null)
            this.audioCacheService.setPriority(audioItem.uri, position); 
          setStatusState(CacheItem.CacheStatus.PLAYING);
          startAndBindService(intent);
        } else if (!audioItem.isLiveStream() && audioItem.isRemote()) {
          if (this.audioCacheService != null) {
            if (this.audioCacheService.isCached(audioItem.uri)) {
              intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
              intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", this.trackIndex);
              intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
              position = getSeekPosition();
              intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_TO", position);
              this.audioCacheService.setPriority(audioItem.uri, position);
              // While the service is still streaming this same file, the status says streaming
              // even though the cache now holds it.
              if (this.audioService != null && isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isStreaming()) {
                setStatusState(CacheItem.CacheStatus.STREAMING);
              } else {
                setStatusState(CacheItem.CacheStatus.PLAYING);
              } 
              startAndBindService(intent);
            } else if (playMode == PlayMode.STREAM) {
              intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
              intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", this.trackIndex);
              intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
              position = getSeekPosition();
              intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_TO", position);
              this.audioCacheService.setPriority(audioItem.uri, position);
              // Mirror of the cached case: a service already playing this file from cache shows
              // PLAYING instead of STREAMING.
              if (this.audioService != null && isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isPlayingFromCache()) {
                setStatusState(CacheItem.CacheStatus.PLAYING);
              } else {
                setStatusState(CacheItem.CacheStatus.STREAMING);
              } 
              startAndBindService(intent);
            } else if (isDownloadable(audioItem.uri)) {
              String uri = audioItem.uri;
              // An empty uri is skipped. Without external storage the download is refused with a
              // toast, and a download that fails to start also shows a toast.
              if (uri != null && uri.length() > 0)
                if (StorageUtils.isExternalStorageAvailable()) {
                  this.audioCacheService.setPriority(audioItem.uri, getSeekPosition());
                  if (!this.audioCacheService.downloadAudio(uri, false, true))
                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show(); 
                } else {
                  Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                }  
            } 
          } else {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
          } 
        } 
      } 
    } 
  }
  
  /**
   * The shared buttons container toggles as well: its click pauses while playing and plays
   * otherwise.
   */
  private void updateControlButtons(boolean playing) {
    if (this.playButton == null)
      this.playButton = (ImageButton)findViewById(R.id.play); 
    if (this.pauseButton == null)
      this.pauseButton = (ImageButton)findViewById(R.id.pause); 
    if (this.buttonsView == null)
      this.buttonsView = findViewById(R.id.buttons); 
    if (this.buttonsView != null)
      this.buttonsView.setOnClickListener(playing ? this.pauseClickListener : this.playClickListener); 
    // Exactly one of the two buttons shows.
    if (this.playButton != null)
      this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE); 
    if (this.pauseButton != null)
      this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE); 
  }
  
  /**
   * True only when a cache service is bound and the status is none of QUEUED, DOWNLOADING,
   * DOWNLOADED or PLAYING. For example, NONE, CANCELLED and ERROR all allow a new download.
   */
  private boolean isDownloadable(String uri) {
    boolean downloadable = false;
    if (this.audioCacheService != null) {
      CacheItem.CacheStatus cacheStatus = this.audioCacheService.getStatus(uri);
      if (cacheStatus != CacheItem.CacheStatus.QUEUED && cacheStatus != CacheItem.CacheStatus.DOWNLOADING && cacheStatus != CacheItem.CacheStatus.DOWNLOADED && cacheStatus != CacheItem.CacheStatus.PLAYING)
        downloadable = true; 
    } 
    return downloadable;
  }
  
  /**
   * Shows the item at index and makes it trackIndex; an index with no item leaves everything
   * unchanged. After filling in the texts, it restores the saved position and refreshes the menus.
   * It then mirrors the service's playback state the same way the STATE_CHANGED handler does.
   */
  private void showTrack(int index) {
    if (this.playlist != null) {
      AudioItem audioItem = this.playlist.getItem(index);
      if (audioItem != null) {
        this.trackIndex = index;
        String title = audioItem.title;
        String description = audioItem.description;
        String dateText;
        if (audioItem.date != null && audioItem.date.length() > 0) {
          Date date = DateParser.parse(audioItem.date);
          Date now = new Date();
          if (date != null) {
            // A parsed date shows relative to now at minute resolution. An unparseable date shows
            // its raw text, and a missing date hides the date row.
            dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), 60000L, 327680).toString();
          } else {
            dateText = audioItem.date;
          } 
        } else {
          dateText = "";
        } 
        TextView textView = (TextView)findViewById(R.id.title_text);
        if (textView != null)
          textView.setText(title); 
        textView = (TextView)findViewById(R.id.track_text);
        if (this.trackIndex != -1 && this.playlist != null) {
          // Example: trackIndex 2 in a playlist of 10 formats x_of_y with 3 and 10.
          String trackText = getString(R.string.x_of_y, Integer.valueOf(this.trackIndex + 1), Integer.valueOf(this.playlist.size()));
          if (textView != null) {
            textView.setText(trackText);
            textView.setVisibility(View.VISIBLE);
          } 
        } else if (textView != null) {
          textView.setVisibility(View.GONE);
        } 
        textView = (TextView)findViewById(R.id.date_text);
        if (dateText != null && dateText.length() > 0) {
          if (textView != null) {
            textView.setText(dateText);
            textView.setVisibility(View.VISIBLE);
          } 
        } else if (textView != null) {
          textView.setVisibility(View.GONE);
        } 
        textView = (TextView)findViewById(R.id.description_text);
        if (textView != null)
          if (description != null) {
            textView.setText(description);
          } else {
            textView.setText(getString(R.string.no_description));
          }  
        textView = (TextView)findViewById(R.id.artist_heading);
        View view = findViewById(R.id.artist_line);
        TextView artistView = (TextView)findViewById(R.id.artist_text);
        // Without an artist, the artist row stays hidden.
        String artist = audioItem.artist != null ? audioItem.artist : "";
        if (artist.length() > 0) {
          if (textView != null)
            textView.setVisibility(View.VISIBLE); 
          if (view != null)
            view.setVisibility(View.VISIBLE); 
          if (artistView != null) {
            artistView.setText(artist);
            artistView.setVisibility(View.VISIBLE);
          } 
        } else {
          if (textView != null)
            textView.setVisibility(View.GONE); 
          if (view != null)
            view.setVisibility(View.GONE); 
          if (artistView != null)
            artistView.setVisibility(View.GONE); 
        } 
        updateCacheStatus(audioItem.uri);
        // The duration is multiplied by 1000 to match the scale syncWithService uses when it sets
        // the bar's max from the service's getDuration; a duration of 300 gives a max of 300000. A
        // duration of 0 keeps the previous total text and max.
        if (audioItem.duration > 0) {
          setTotalTimeText(TimeFormatter.formatDuration(audioItem.duration));
          if (getSeekBar() != null)
            this.seekBar.setMax(audioItem.duration * 1000); 
        } 
        // The saved position is shown first. If the service is playing this track, syncWithService
        // below replaces it with the live position.
        restoreSavedProgress(audioItem.uri);
        updateGotoCurrentMenu();
        updateMenuVisibility();
        if (this.audioService != null) {
          updateControlButtons(this.audioService.isPlaying());
          AudioService.PlaybackState playbackState = this.audioService.getState();
          if (playbackState == AudioService.PlaybackState.Playing) {
            syncWithService();
            stopBlinking();
            setStatusState(cacheStateOrDefault(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
          } else if (playbackState == AudioService.PlaybackState.Paused) {
            startBlinking();
            setStatusState(CacheItem.CacheStatus.PAUSED);
          } else if (playbackState == AudioService.PlaybackState.Stopped) {
            resetProgress();
            stopBlinking();
            setStatusState(cacheStateOrDefault(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
          } else if (playbackState == AudioService.PlaybackState.Preparing) {
            stopBlinking();
            if (this.playlist != null) {
              AudioItem currentItem = this.playlist.getItem(this.trackIndex);
              if (currentItem != null && currentItem.isRemote() && (this.audioCacheService == null || !this.audioCacheService.isCached(currentItem.uri)))
                setStatusMessage(getString(R.string.buffering)); 
            } 
          } 
        } 
        getActivityTitleForAnalytics();
        // The label is built but not used any further.
        new StringBuilder("Podcast (").append(AppUtils.getAppName(this, this.podcastId)).append(")");
      } 
    } 
  }
  
  /**
   * True whenever the service holds a playlist that isSameAs this one, whatever track it is on.
   * isCurrentTrackLoaded also requires the service's currentIndex to equal trackIndex.
   */
  private boolean isPlaylistActive() {
    boolean active = false;
    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()))
      active = true; 
    return active;
  }
  
  /**
   * Treats both QUEUED and DOWNLOADING as cancellable; returns false when no cache service is
   * bound.
   */
  private boolean isDownloadQueued(String uri) {
    boolean queued = false;
    if (this.audioCacheService != null) {
      CacheItem.CacheStatus cacheStatus = this.audioCacheService.getStatus(uri);
      if (cacheStatus == CacheItem.CacheStatus.QUEUED || cacheStatus == CacheItem.CacheStatus.DOWNLOADING)
        queued = true; 
    } 
    return queued;
  }
  
  private boolean isCurrentTrackLoaded() {
    boolean loaded = false;
    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.audioService.currentIndex == this.trackIndex)
      loaded = true; 
    return loaded;
  }
  
  /**
   * Used to filter POSITION_CHANGED broadcasts and to check whether the service's current item is
   * the one on screen.
   */
  private boolean isCurrentFile(String uri) {
    boolean current;
    if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
      current = true;
    } else {
      current = false;
    } 
    return current;
  }
  
  /**
   * Sends PAUSE only when the service holds this exact track, so pausing from this screen never
   * pauses a different track. The cache status is set to PAUSED before the intent goes out.
   */
  private void pausePlayback() {
    if (this.audioService != null && this.playlist != null) {
      boolean loaded = false;
      if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.audioService.currentIndex == this.trackIndex)
        loaded = true; 
      if (loaded) {
        if (this.audioCacheService != null)
          this.audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED); 
        Intent intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
        startService(intent);
      } 
    } 
  }
  
  private void setStatusMessage(String message) {
    if (this.statusTextView == null)
      this.statusTextView = (TextView)findViewById(R.id.status_text); 
    if (this.statusTextView != null)
      this.statusTextView.setText(message); 
  }
  
  /**
   * Returns 0 when the layout has no seek bar.
   */
  private int getSeekPosition() {
    int position = 0;
    if (getSeekBar() != null)
      position = this.seekBar.getProgress(); 
    return position;
  }
  
  private void updateCacheStatus(String uri) {
    if (this.audioCacheService != null)
      setStatusState(this.audioCacheService.getStatus(uri)); 
  }
  
  /**
   * Empty when no playlist is set or no item is at trackIndex, which isCurrentFile treats as no
   * match.
   */
  private String getCurrentUri() {
    String uri = "";
    if (this.playlist != null) {
      AudioItem audioItem = this.playlist.getItem(this.trackIndex);
      if (audioItem != null)
        uri = audioItem.uri; 
    } 
    return uri;
  }
  
  /**
   * A saved position of 0 or below leaves the seek bar and time label as they are, rather than
   * resetting them.
   */
  private void restoreSavedProgress(String uri) {
    if (this.audioCacheService != null) {
      int position = this.audioCacheService.getPriority(uri);
      if (position > 0 && getSeekBar() != null) {
        this.seekBar.setProgress(position);
        setCurrentTimeText(TimeFormatter.formatTime(position));
      } 
    } 
  }
  
  /**
   * Shown only when a service is bound, a track is on screen, the service holds this playlist, and
   * the playlist's current index differs from trackIndex. The menu is rebuilt only when visibility
   * actually changes.
   */
  private void updateGotoCurrentMenu() {
    if (this.gotoCurrentItem != null) {
      boolean visible = this.gotoCurrentItem.isVisible();
      boolean show = true;
      if (this.audioService == null || this.trackIndex == -1 || !isPlaylistActive() || (this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex))
        show = false; 
      if (visible != show) {
        this.gotoCurrentItem.setVisible(show);
        supportInvalidateOptionsMenu();
      } 
    } 
  }
  
  private void setTotalTimeText(String text) {
    if (this.timeTotalView == null)
      this.timeTotalView = (TextView)findViewById(R.id.time_total); 
    if (this.timeTotalView != null)
      this.timeTotalView.setText(text); 
  }
  
  /**
   * Follows onPrepareOptionsMenu but skips the downloadEnabled check, and shows cancel only while
   * DOWNLOADING, whereas onPrepareOptionsMenu also shows it for QUEUED. It rebuilds the menu only
   * when some visibility changed. Example: a remote, uncached item with status NONE shows download
   * and hides cancel and delete.
   */
  private void updateMenuVisibility() {
    boolean changed = false;
    if (this.audioCacheService != null && this.playlist != null) {
      String uri = getCurrentUri();
      AudioItem audioItem = this.playlist.getItem(this.trackIndex);
      // Only remote items missing from the cache count, so local items and assets get no download
      // or cancel entries.
      boolean notCached = audioItem != null && audioItem.isRemote() && !this.audioCacheService.isCached(uri);
      if (this.downloadItem != null) {
        boolean visible = this.downloadItem.isVisible();
        boolean show = notCached && isDownloadable(uri);
        if (visible != show) {
          this.downloadItem.setVisible(show);
          changed = true;
        } 
      } 
      if (this.cancelDownloadItem != null) {
        boolean visible = this.cancelDownloadItem.isVisible();
        boolean show = notCached && this.audioCacheService != null && this.audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
        if (visible != show) {
          this.cancelDownloadItem.setVisible(show);
          changed = true;
        } 
      } 
      if (this.deleteItem != null) {
        boolean visible = this.deleteItem.isVisible();
        boolean show = audioItem != null && audioItem.isRemote() && this.audioCacheService.isCached(getCurrentUri());
        if (visible != show) {
          this.deleteItem.setVisible(show);
          changed = true;
        } 
      } 
    } else {
      if (this.downloadItem != null && this.downloadItem.isVisible()) {
        this.downloadItem.setVisible(false);
        changed = true;
      } 
      if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
        this.cancelDownloadItem.setVisible(false);
        changed = true;
      } 
      if (this.deleteItem != null && this.deleteItem.isVisible()) {
        this.deleteItem.setVisible(false);
        changed = true;
      } 
    } 
    if (changed)
      supportInvalidateOptionsMenu(); 
  }
  
  private void setCurrentTimeText(String text) {
    if (this.timeCurrentView == null)
      this.timeCurrentView = (TextView)findViewById(R.id.time_current); 
    if (this.timeCurrentView != null)
      this.timeCurrentView.setText(text); 
  }
  
  /**
   * Resets the time label even when the layout has no seek bar.
   */
  private void resetProgress() {
    if (this.seekBar == null)
      this.seekBar = (SeekBar)findViewById(R.id.seekbar); 
    if (this.seekBar != null)
      this.seekBar.setProgress(0); 
    setCurrentTimeText("0:00");
  }
  
  /**
   * Looks the seek bar up afresh. With a service bound, it takes the duration and live position
   * from the service when the service is prepared on this track, and otherwise takes the saved
   * position from the cache service. It also installs the drag listener and sets the buttons.
   * Without a seek bar or service, it does nothing.
   */
  private void syncWithService() {
    this.seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (this.seekBar != null && this.audioService != null) {
      boolean loaded;
      if (this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.audioService.currentIndex == this.trackIndex) {
        loaded = true;
      } else {
        loaded = false;
      } 
      if (this.audioService.isPrepared() && loaded) {
        this.seekBar.setMax(this.audioService.getDuration());
        int position = this.audioService.getPosition();
        if (position > 0) {
          this.seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.formatTime(position));
        } else {
          this.seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        } 
        int duration = this.audioService.getDuration();
        if (duration > 0) {
          setTotalTimeText(TimeFormatter.formatTime(duration));
        } else {
          setTotalTimeText("0:00");
        } 
        // Starts the progressUpdater chain, which keeps reposting itself while playing.
        if (this.audioService.isPlaying())
          this.seekBar.postDelayed(this.progressUpdater, 1000L); 
      } else {
        AudioItem audioItem;
        if (this.playlist != null) {
          audioItem = this.playlist.getItem(this.trackIndex);
        } else {
          audioItem = null;
        } 
        // Without a cache service or an item, only the bar resets; the time label keeps its text.
        if (this.audioCacheService == null || audioItem == null) {
          this.seekBar.setProgress(0);
        } else {
          int position = this.audioCacheService.getPriority(audioItem.uri);
          if (position > 0) {
            this.seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.formatTime(position));
          } else {
            this.seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          } 
        } 
      } 
      // Only drags by the user count. The service seeks only when it holds this track. Otherwise
      // the drag just moves the bar, and because the value is saved as the item's priority, the
      // next play sends it as SEEK_TO.
      this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
              boolean loaded = false;
              if (fromUser && Podcast19163_Episode.this.audioService != null) {
                boolean active = false;
                if (Podcast19163_Episode.this.playlist != null && Podcast19163_Episode.this.playlist.isSameAs(Podcast19163_Episode.this.audioService.getPlaylist()))
                  active = true; 
                if (active && Podcast19163_Episode.this.audioService.currentIndex == Podcast19163_Episode.this.trackIndex)
                  loaded = true; 
                if (loaded)
                  Podcast19163_Episode.this.audioService.seekTo(progress); 
                Podcast19163_Episode.this.setCurrentTimeText(TimeFormatter.formatTime(progress));
                if (Podcast19163_Episode.this.audioCacheService != null)
                  Podcast19163_Episode.this.audioCacheService.setPriority(Podcast19163_Episode.this.getCurrentUri(), progress); 
              } 
            }
            
            @Override
            public final void onStartTrackingTouch(SeekBar bar) {}
            
            @Override
            public final void onStopTrackingTouch(SeekBar bar) {}
          });
      // Pause shows only when the service is playing this very track.
      updateControlButtons(this.audioService.isPlaying() && loaded);
    } 
  }
  
  /**
   * stopBlinking acts only once the label has been looked up, and it leaves the label visible, so
   * a stopped blink cannot end on a hidden label.
   */
  private void startBlinking() {
    if (this.blinkTimer != null)
      this.blinkTimer.start(); 
  }
  
  private void stopBlinking() {
    if (this.blinkTimer != null && this.timeCurrentView != null) {
      this.blinkTimer.stop();
      this.timeCurrentView.setVisibility(View.VISIBLE);
    } 
  }
  
  /** The podcast whose playlist, title and cache file this screen shows; Podcast19152_Episode names its own. */
  protected String getPodcastName() {
    return "Podcast19163";
  }
  
  protected int getTitleResId() {
    return R.string.Podcast19163_activity_title;
  }
  
  /**
   * Fetched in onStart, in onNewIntent and for the intent's track. onServiceConnected may later
   * swap this instance for the service's matching playlist.
   */
  protected Playlist getCurrentPlaylist() {
    return Podcast19163_PlaylistManager.getCurrentPlaylist();
  }
  
  @Override
  protected String getActivityTitleForAnalytics() {
    // The analytics title is the same string resource as the toolbar title.
    return getString(getTitleResId());
  }
  
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast Episode";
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
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
  
  @Override
  public void onBackPressed() {
    finish();
    super.onBackPressed();
  }
  
  /**
   * Handles ids 11 to 19, which onCreateContextMenu adds. Delete and both download actions call
   * the cache service directly when bound, and otherwise send it an intent; cancel does nothing
   * while unbound. Stop and rewind act only when the service holds this playlist, and pause only
   * when it holds this track.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
      default:
        handled = super.onContextItemSelected(item);
        break;
      case 19: {
        if (this.audioCacheService != null) {
          this.audioCacheService.deleteAudio(getCurrentUri());
          break;
        } 
        Intent intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
        intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", getCurrentUri());
        startService(intent);
        break;
      }
      case 18:
        if (isPlaylistActive()) {
          // Rewinds the service's track and zeroes the saved position of the playlist's current
          // item. The seek bar resets only when the service's track is the one shown.
          this.audioService.seekTo(0);
          if (this.audioCacheService != null && this.playlist != null) {
            AudioItem currentItem = this.playlist.getCurrentItem();
            if (currentItem != null)
              this.audioCacheService.setPriority(currentItem.uri, 0); 
          } 
          if (getSeekBar() != null && isCurrentTrackLoaded()) {
            this.seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          } 
        } 
        break;
      case 17:
        if (isPlaylistActive()) {
          Intent intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(intent);
        } 
        break;
      case 16:
        if (isCurrentTrackLoaded())
          pausePlayback(); 
        break;
      // Play uses the preferred mode. The stream entry forces STREAM, so an uncached item streams
      // instead of downloading.
      case 15:
        playCurrentTrack(this.playerMode);
        getActivityTitleForAnalytics();
        break;
      case 14:
        playCurrentTrack(PlayMode.STREAM);
        getActivityTitleForAnalytics();
        break;
      case 13:
        if (this.audioCacheService != null)
          this.audioCacheService.cancelDownload(getCurrentUri()); 
        break;
      case 12: {
        if (this.audioCacheService != null) {
          // The third argument matches the intent fallback's AUTOPLAY extra: false for plain
          // download, true for download-and-play.
          this.audioCacheService.downloadAudio(getCurrentUri(), false, false);
          break;
        } 
        Intent intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", getCurrentUri());
        intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", false);
        startService(intent);
        break;
      }
      case 11:
        if (this.audioCacheService != null) {
          this.audioCacheService.downloadAudio(getCurrentUri(), false, true);
        } else {
          Intent intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", getCurrentUri());
          intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", true);
          startService(intent);
        } 
        getActivityTitleForAnalytics();
        break;
    } 
    return handled;
  }
  
  /**
   * Wires the buttons for clicks and long presses, resolves podcastId once and restores the track
   * index from saved state. It then loads the ad and applies the theme tint. When trackIndex is
   * set, onStart shows that track after fetching the playlist.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(getTitleResId());
    if (this.playButton == null)
      this.playButton = (ImageButton)findViewById(R.id.play); 
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this.playClickListener);
      // Registering each control for a context menu gives long-press access to the entries built
      // in onCreateContextMenu.
      registerForContextMenu(this.playButton);
    } 
    if (this.pauseButton == null)
      this.pauseButton = (ImageButton)findViewById(R.id.pause); 
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this.pauseClickListener);
      registerForContextMenu(this.pauseButton);
    } 
    if (this.buttonsView == null)
      this.buttonsView = findViewById(R.id.buttons); 
    if (this.buttonsView != null)
      registerForContextMenu(this.buttonsView); 
    if (this.podcastId == -1)
      this.podcastId = AppUtils.getPodcastId(this, "anwar.zahid.ceramah.offline.majelis.ulama." + getPodcastName()); 
    if (savedInstanceState != null) {
      // getInt returns 0 when "Track" is absent from the bundle.
      this.trackIndex = savedInstanceState.getInt("Track");
      if (this.playlist != null && this.trackIndex != -1)
        showTrack(this.trackIndex); 
    } 
    if (this.playlist != null && this.trackIndex == -1) {
      Intent intent = getIntent();
      if (intent != null) {
        int index = intent.getIntExtra("TRACK_INDEX", -1);
        this.playlist = getCurrentPlaylist();
        showTrack(index);
      } 
    } 
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    // The volume keys control playback volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    applyTintColor(-1);
  }
  
  /**
   * Builds entries case by case. A remote, uncached item gets download, cancel, stream, pause and
   * stop entries as their conditions allow. Otherwise a bound service offers play, pause and stop,
   * and with no service only play is offered. Rewind and delete are then considered in every case.
   * Nothing is added without both a cache service and a playlist.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, view, menuInfo);
    if (menu != null) {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
      if (this.audioCacheService != null && this.playlist != null) {
        AudioItem audioItem = this.playlist.getItem(this.trackIndex);
        if (audioItem != null && audioItem.isRemote() && !this.audioCacheService.isCached(getCurrentUri())) {
          boolean canStream;
          if (downloadEnabled && isDownloadable(getCurrentUri())) {
            addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
            addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
          } 
          if (isDownloadQueued(getCurrentUri()))
            addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download); 
          String uri = getCurrentUri();
          if (this.audioCacheService != null) {
            CacheItem.CacheStatus cacheStatus = this.audioCacheService.getStatus(uri);
            // Stream is offered only when the item is in none of these five states. For example,
            // QUEUED is not in the list, so a queued item shows both stream and cancel.
            if (cacheStatus == CacheItem.CacheStatus.STREAMING || cacheStatus == CacheItem.CacheStatus.DOWNLOADING || cacheStatus == CacheItem.CacheStatus.DOWNLOADED || cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.PAUSED) {
              canStream = false;
            } else {
              canStream = true;
            } 
          } else {
            canStream = false;
          } 
          if (canStream)
            addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream); 
          if (isCurrentTrackLoaded() && this.audioService.isPlaying())
            addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause); 
          if (isCurrentTrackLoaded() && (this.audioService.isPlaying() || this.audioService.isPaused()))
            addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop); 
        } else if (this.audioService != null) {
          if (!isCurrentTrackLoaded() || !this.audioService.isPlaying())
            addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play); 
          if (isCurrentTrackLoaded() && this.audioService.isPlaying())
            addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause); 
          if (isCurrentTrackLoaded() && (this.audioService.isPlaying() || this.audioService.isPaused()))
            addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop); 
        } else if (!isCurrentTrackLoaded() || !this.audioService.isPlaying()) {
          addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
        } 
        if (this.seekBar != null && this.seekBar.getProgress() > 0)
          addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind); 
        if (this.audioCacheService.isCached(getCurrentUri()))
          addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete); 
      } 
    } 
  }
  
  /**
   * Keeps references to the four toggled items so updateGotoCurrentMenu and updateMenuVisibility
   * can change them later. The share item is pinned to the toolbar when showShareAction is set and
   * removed otherwise.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
    this.gotoCurrentItem = menu.findItem(R.id.goto_current_track);
    this.downloadItem = menu.findItem(R.id.download);
    this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
    this.deleteItem = menu.findItem(R.id.delete);
    if (this.showShareAction) {
      MenuItem menuItem = menu.findItem(R.id.share);
      if (menuItem != null) {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (menuItem != null) {
          menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          menuItem.setIcon(R.drawable.ic_share_black_24dp);
        } 
      } 
    } else {
      menu.removeItem(R.id.share);
    } 
    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
  }
  
  /**
   * A null result from getCurrentPlaylist keeps the current playlist, and an intent without
   * TRACK_INDEX keeps the shown track.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    if (intent != null) {
      setIntent(intent);
      Playlist playlist = getCurrentPlaylist();
      if (playlist != null)
        this.playlist = playlist; 
      int index = intent.getIntExtra("TRACK_INDEX", -1);
      if (index != -1)
        showTrack(index); 
    } 
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
      default:
        handled = super.onOptionsItemSelected(item);
        break;
      // Builds the text "title (artist, album, date) uri" from whichever parts exist. Example:
      // title "Ep", artist "A", no album and a parsable date give "Ep (A, <date>) " followed by
      // the uri. A date that fails to parse is dropped, so an item whose only extra is such a date
      // shows empty parentheses. Without a playlist, the activity title is shared instead.
      case R.id.share: {
        String shareText = "";
        String activityTitle = getTitle().toString();
        if (this.playlist != null) {
          AudioItem audioItem = this.playlist.getItem(this.trackIndex);
          if (audioItem != null) {
            String text = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String date = audioItem.date;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasDate = date != null && date.length() > 0;
            if (hasArtist || hasAlbum || hasDate) {
              text = text + " (";
              if (hasArtist) {
                text = text + artist;
                if (hasAlbum)
                  text = text + ", " + album; 
                if (hasDate) {
                  Date parsed = DateParser.parse(date);
                  if (parsed != null)
                    text = text + ", " + DateUtils.formatDateTime(this, parsed.getTime(), 524304); 
                } 
              } else if (hasAlbum) {
                text = text + album;
                if (hasDate) {
                  Date parsed = DateParser.parse(date);
                  if (parsed != null)
                    text = text + ", " + DateUtils.formatDateTime(this, parsed.getTime(), 524304); 
                } 
              } else if (hasDate) {
                Date parsed = DateParser.parse(date);
                if (parsed != null)
                  text = text + DateUtils.formatDateTime(this, parsed.getTime(), 524304); 
              } 
              text = text + ")";
            } 
            text = text + " ";
            shareText = text + audioItem.uri;
          } 
        } else {
          shareText = activityTitle;
        } 
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        // The composed text goes into the listening_to string and is sent as plain text through
        // ACTION_SEND.
        intent.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, shareText));
        startActivity(intent);
        break;
      }
      case R.id.stop:
        if (isPlaylistActive()) {
          Intent intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(intent);
        } 
        break;
      case R.id.rewind:
        if (isPlaylistActive()) {
          this.audioService.seekTo(0);
          if (this.audioCacheService != null && this.playlist != null) {
            AudioItem currentItem = this.playlist.getCurrentItem();
            if (currentItem != null)
              this.audioCacheService.setPriority(currentItem.uri, 0); 
          } 
          if (getSeekBar() != null && isCurrentTrackLoaded()) {
            this.seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          } 
        } 
        break;
      case R.id.preferences:
        startActivity(new Intent(this, PodcastPreferences.class));
        break;
      case R.id.goto_current_track:
        if (this.playlist != null) {
          int currentIndex = this.playlist.getCurrentIndex();
          if (currentIndex != -1) {
            showTrack(currentIndex);
          } else {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          } 
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } 
        break;
      case R.id.delete:
        if (this.audioCacheService != null) {
          this.audioCacheService.deleteAudio(getCurrentUri());
        } else {
          Intent intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", getCurrentUri());
          startService(intent);
        } 
        break;
      case R.id.cancel_download:
        if (this.audioCacheService != null)
          this.audioCacheService.cancelDownload(getCurrentUri()); 
        break;
      case R.id.download:
        if (this.audioCacheService != null) {
          this.audioCacheService.downloadAudio(getCurrentUri(), false, false);
        } else {
          Intent intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", getCurrentUri());
          intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", false);
          startService(intent);
        } 
        break;
    } 
    return handled;
  }
  
  @Override
  protected void onPause() {
    super.onPause();
  }
  
  /**
   * Recomputes visibility every time the menu is prepared, whereas updateMenuVisibility edits it
   * only on change. The go-to-current item needs an active playlist whose current index is set and
   * differs from trackIndex.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    if (this.gotoCurrentItem != null)
      if (this.playlist != null && this.audioService != null) {
        boolean active = this.playlist.isSameAs(this.audioService.getPlaylist());
        int currentIndex = this.playlist.getCurrentIndex();
        this.gotoCurrentItem.setVisible(active && currentIndex != -1 && currentIndex != this.trackIndex);
      } else {
        this.gotoCurrentItem.setVisible(false);
      }  
    if (downloadEnabled && this.audioCacheService != null && this.playlist != null) {
      String uri = getCurrentUri();
      AudioItem audioItem = this.playlist.getItem(this.trackIndex);
      boolean notCached = audioItem != null && audioItem.isRemote() && !this.audioCacheService.isCached(uri);
      if (this.downloadItem != null)
        this.downloadItem.setVisible(notCached && isDownloadable(uri)); 
      if (this.cancelDownloadItem != null)
        this.cancelDownloadItem.setVisible(notCached && isDownloadQueued(uri)); 
      if (this.deleteItem != null)
        this.deleteItem.setVisible(audioItem != null && audioItem.isRemote() && this.audioCacheService.isCached(getCurrentUri())); 
    } else {
      if (this.downloadItem != null)
        this.downloadItem.setVisible(false); 
      if (this.cancelDownloadItem != null)
        this.cancelDownloadItem.setVisible(false); 
      if (this.deleteItem != null)
        this.deleteItem.setVisible(false); 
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
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Read back in onCreate, so recreation returns to the same track.
    outState.putInt("Track", this.trackIndex);
  }
  
  /**
   * The playlist is fetched and the track shown before the services are bound, so the connection
   * callbacks find a playlist to reconcile. The receivers are registered on every start because
   * onStop unregisters them.
   */
  @Override
  protected void onStart() {
    super.onStart();
    if (this.playlist == null) {
      this.playlist = getCurrentPlaylist();
      this.playlist = getCurrentPlaylist();
    } 
    if (this.playlist != null)
      if (this.trackIndex != -1) {
        showTrack(this.trackIndex);
      } else {
        // With no track restored, the intent's TRACK_INDEX picks one; -1 leaves nothing shown.
        Intent intent = getIntent();
        if (intent != null) {
          int index = intent.getIntExtra("TRACK_INDEX", -1);
          if (index != -1)
            showTrack(index); 
        } 
      }  
    this.playerMode = PodcastPreferences.getDefaultPlayMode(this);
    if (!this.serviceBound && !this.serviceStartRequested) {
      this.serviceStartRequested = true;
      // Binding creates the service if it is not running.
      Intent intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.START", null, getApplicationContext(), AudioService.class);
      intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
      bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
    } 
    // The cache bind uses its own pair of flags, independent of the audio service's.
    if (!this.cacheBound && !this.cacheBindRequested) {
      this.cacheBindRequested = true;
      Intent intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      bindService(intent, this.cacheServiceConnection, BIND_AUTO_CREATE);
    } 
    if (this.audioServiceReceiver == null) {
      // AudioServiceReceiver handles these five playback actions. Each of the three filters also
      // adds the DEFAULT category.
      IntentFilter intentFilter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.STATE_CHANGED");
      intentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.POSITION_CHANGED");
      intentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.TRACK_CHANGED");
      intentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null)
        registerReceiver(this.audioServiceReceiver, intentFilter); 
    } 
    if (this.fileDownloaderReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.DOWNLOADED");
      intentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.PROGRESS");
      intentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      this.fileDownloaderReceiver = new FileDownloaderReceiver();
      if (this.fileDownloaderReceiver != null)
        registerReceiver(this.fileDownloaderReceiver, intentFilter); 
    } 
    if (this.audioCacheServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADED");
      intentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.LOADED");
      intentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADING");
      intentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.STATUS_CHANGE");
      intentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ALREADY_IN_CACHE");
      intentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DELETED");
      intentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.CANCELLED");
      intentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      if (this.audioCacheServiceReceiver != null)
        registerReceiver(this.audioCacheServiceReceiver, intentFilter); 
    } 
    // Until the audio service connects, audioService is null here, so this only re-resolves the
    // seek bar; the full sync runs from onServiceConnected.
    syncWithService();
  }
  
  @Override
  protected void onStop() {
    super.onStop();
    // Saves the cache file named after getPodcastName, either directly or, when unbound, through a
    // SAVE_CACHE intent. This happens before unbinding, so the bound service can still be used.
    if (this.audioCacheService != null) {
      this.audioCacheService.saveCache(getPodcastName() + "_cache.dat");
    } else {
      Intent intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
      intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILENAME", getPodcastName() + "_cache.dat");
      startService(intent);
    } 
    // Clearing the references here means code running later in this stop sees no service until the
    // next onStart binds again.
    if (this.serviceBound || this.serviceStartRequested) {
      unbindService(this.audioServiceConnection);
      this.serviceBound = false;
      this.serviceStartRequested = false;
      this.audioService = null;
    } 
    if (this.cacheBound || this.cacheBindRequested) {
      unbindService(this.cacheServiceConnection);
      this.cacheBound = false;
      this.cacheBindRequested = false;
      this.audioCacheService = null;
    } 
    if (this.audioServiceReceiver != null) {
      unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    } 
    if (this.fileDownloaderReceiver != null) {
      unregisterReceiver(this.fileDownloaderReceiver);
      this.fileDownloaderReceiver = null;
    } 
    if (this.audioCacheServiceReceiver != null) {
      unregisterReceiver(this.audioCacheServiceReceiver);
      this.audioCacheServiceReceiver = null;
    } 
    // These views are looked up again lazily after the next start.
    this.statusTextView = null;
    this.seekBar = null;
  }
  
  /**
   * A swatch of -1 leaves the backgrounds unchanged. The tint is applied in any case, and a tint
   * of -1 falls back to the theme's color.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int tintColor) {
    if (swatchColor != -1) {
      this.toolbarSwatchColor = swatchColor;
      LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (linearLayout != null)
        linearLayout.setBackgroundColor(this.toolbarSwatchColor); 
      linearLayout = (LinearLayout)findViewById(R.id.episode_header);
      if (linearLayout != null)
        linearLayout.setBackgroundColor(this.toolbarSwatchColor); 
    } 
    applyTintColor(tintColor);
  }
  
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_episode_main);
  }
  
  private final class PauseClickListener implements View.OnClickListener {
    private PauseClickListener() {}
    
    @Override
    public final void onClick(View view) {
      Podcast19163_Episode.this.pausePlayback();
    }
  }
  
  private final class PlayClickListener implements View.OnClickListener {
    private PlayClickListener() {}
    
    @Override
    public final void onClick(View view) {
      Podcast19163_Episode.this.playCurrentTrack(Podcast19163_Episode.this.playerMode);
      Podcast19163_Episode.this.getActivityTitleForAnalytics();
    }
  }
  
  /**
   * STATE_CHANGED updates this screen only for player type 2, when the playlist's current index
   * equals trackIndex and the broadcast item matches the playlist's current item. Any other state
   * change resets progress, shows play and stops blinking, because the track it concerns is not
   * the one shown.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.STATE");
        int playerType = intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 0);
        AudioItem audioItem = (AudioItem)intent.getParcelableExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.CURRENT_ITEM");
        if (playerType == 2 && Podcast19163_Episode.this.playlist != null && audioItem != null && Podcast19163_Episode.this.playlist.getCurrentIndex() == Podcast19163_Episode.this.trackIndex && audioItem.isSameAs(Podcast19163_Episode.this.playlist.getCurrentItem())) {
          AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
          Podcast19163_Episode.this.updateControlButtons((playbackState == AudioService.PlaybackState.Playing));
          if (playbackState == AudioService.PlaybackState.Playing) {
            Podcast19163_Episode.this.syncWithService();
            Podcast19163_Episode.this.stopBlinking();
            Podcast19163_Episode.this.setStatusState(Podcast19163_Episode.this.cacheStateOrDefault(Podcast19163_Episode.this.getCurrentUri(), CacheItem.CacheStatus.PLAYING));
          } else if (playbackState == AudioService.PlaybackState.Paused) {
            Podcast19163_Episode.this.startBlinking();
            Podcast19163_Episode.this.setStatusState(CacheItem.CacheStatus.PAUSED);
          } else if (playbackState == AudioService.PlaybackState.Stopped) {
            Podcast19163_Episode.this.resetProgress();
            Podcast19163_Episode.this.stopBlinking();
            Podcast19163_Episode.this.setStatusState(Podcast19163_Episode.this.cacheStateOrDefault(Podcast19163_Episode.this.getCurrentUri(), CacheItem.CacheStatus.STOPPED));
          } else if (playbackState == AudioService.PlaybackState.Preparing) {
            Podcast19163_Episode.this.stopBlinking();
            if (Podcast19163_Episode.this.playlist != null) {
              AudioItem currentItem = Podcast19163_Episode.this.playlist.getItem(Podcast19163_Episode.this.trackIndex);
              if (currentItem != null && currentItem.isRemote() && (Podcast19163_Episode.this.audioCacheService == null || !Podcast19163_Episode.this.audioCacheService.isCached(currentItem.uri)))
                Podcast19163_Episode.this.setStatusMessage(Podcast19163_Episode.this.getString(R.string.buffering)); 
            } 
          } 
          // Once this track plays, the go-to-current item is hidden, since the current index now
          // equals trackIndex.
          if (playbackState == AudioService.PlaybackState.Playing)
            Podcast19163_Episode.this.updateGotoCurrentMenu(); 
        } else {
          Podcast19163_Episode.this.resetProgress();
          Podcast19163_Episode.this.updateControlButtons(false);
          Podcast19163_Episode.this.stopBlinking();
        } 
      } else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.POSITION_CHANGED".equals(action)) {
        // Matched by uri rather than index. The position is also saved as the item's priority, so
        // a later play resumes there.
        String uri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILE");
        if (Podcast19163_Episode.this.isCurrentFile(uri)) {
          int position = intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_POSITION", 0);
          if (Podcast19163_Episode.this.getSeekBar() != null) {
            Podcast19163_Episode.this.seekBar.setProgress(position);
            Podcast19163_Episode.this.setCurrentTimeText(TimeFormatter.formatTime(position));
          } 
          if (Podcast19163_Episode.this.audioCacheService != null)
            Podcast19163_Episode.this.audioCacheService.setPriority(uri, position); 
        } 
      } else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // The now-playing text is not shown on this screen.
      } else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.TRACK_CHANGED".equals(action)) {
        // Follows the service to its new track; a broadcast naming the shown index leaves the
        // screen alone.
        int index = intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", -1);
        if (index != Podcast19163_Episode.this.trackIndex)
          Podcast19163_Episode.this.showTrack(index); 
      } else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.ERROR".equals(action) && Podcast19163_Episode.this.audioService != null) {
        // Errors are acted on only while the audio service is bound.
        Podcast19163_Episode.this.setStatusState(CacheItem.CacheStatus.ERROR);
      } 
    }
  }
  
  /**
   * Reacts to cache broadcasts about the shown uri, or, for LOADED, about this podcast's cache
   * file. Each handled event updates the status text and the download menu items.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.LOADED".equals(action)) {
        String fileName = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILENAME");
        if (fileName != null && fileName.equals(Podcast19163_Episode.this.getPodcastName() + "_cache.dat"))
          Podcast19163_Episode.this.updateMenuVisibility(); 
      } else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        String uri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && uri.equals(Podcast19163_Episode.this.getCurrentUri()))
          Podcast19163_Episode.this.updateMenuVisibility(); 
      } else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADED".equals(action) || "anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String uri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && uri.equals(Podcast19163_Episode.this.getCurrentUri())) {
          if (Podcast19163_Episode.this.downloadProgress == null)
            Podcast19163_Episode.this.downloadProgress = (ProgressBar)Podcast19163_Episode.this.findViewById(R.id.download_progress); 
          if (Podcast19163_Episode.this.downloadProgress != null)
            Podcast19163_Episode.this.downloadProgress.setVisibility(View.GONE); 
          Podcast19163_Episode.this.updateMenuVisibility();
          // AUTOPLAY, as set by download-and-play, starts playback at once; otherwise the item is
          // marked DOWNLOADED. In both cases a bound service's position is stored together with
          // the status. Without a service, position stays -1 and only the status is set.
          boolean autoplay = intent.getBooleanExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", false);
          if (autoplay) {
            Intent playIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PLAY", null, Podcast19163_Episode.this.getApplicationContext(), AudioService.class);
            Podcast19163_Episode.this.setStatusState(CacheItem.CacheStatus.PLAYING);
            if (Podcast19163_Episode.this.audioCacheService != null && Podcast19163_Episode.this.playlist != null) {
              int position = -1;
              if (Podcast19163_Episode.this.audioService != null)
                position = Podcast19163_Episode.this.audioService.getPosition(); 
              if (position != -1) {
                Podcast19163_Episode.this.audioCacheService.setPriorityAndStatus(uri, position, CacheItem.CacheStatus.PLAYING);
              } else {
                Podcast19163_Episode.this.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
              } 
            } 
            playIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", Podcast19163_Episode.this.trackIndex);
            playIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
            Podcast19163_Episode.this.startAndBindService(playIntent);
          } else {
            Podcast19163_Episode.this.setStatusState(CacheItem.CacheStatus.DOWNLOADED);
            if (Podcast19163_Episode.this.audioCacheService != null && Podcast19163_Episode.this.playlist != null) {
              int position = -1;
              if (Podcast19163_Episode.this.audioService != null)
                position = Podcast19163_Episode.this.audioService.getPosition(); 
              if (position != -1) {
                Podcast19163_Episode.this.audioCacheService.setPriorityAndStatus(uri, position, CacheItem.CacheStatus.DOWNLOADED);
              } else {
                Podcast19163_Episode.this.audioCacheService.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
              } 
            } 
          } 
        } 
      } else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DELETED".equals(action)) {
        String uri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && uri.equals(Podcast19163_Episode.this.getCurrentUri())) {
          Podcast19163_Episode.this.setStatusMessage(context.getString(R.string.status_deleted));
          // The deleted message stays up for 4.5 seconds. Then the status returns to playing or
          // paused if the service says so, or else to the cache status, and the menus refresh.
          if (Podcast19163_Episode.this.handler != null)
            Podcast19163_Episode.this.handler.postDelayed(new Runnable() {
                  @Override
                  public final void run() {
                    if (Podcast19163_Episode.this.audioService != null) {
                      if (Podcast19163_Episode.this.audioService.isPlaying()) {
                        Podcast19163_Episode.this.setStatusState(CacheItem.CacheStatus.PLAYING);
                      } else if (Podcast19163_Episode.this.audioService.isPaused()) {
                        Podcast19163_Episode.this.setStatusState(CacheItem.CacheStatus.PAUSED);
                      } else if (Podcast19163_Episode.this.audioCacheService != null) {
                        Podcast19163_Episode.this.setStatusState(Podcast19163_Episode.this.audioCacheService.getStatus(Podcast19163_Episode.this.getCurrentUri()));
                      } 
                    } else if (Podcast19163_Episode.this.audioCacheService != null) {
                      Podcast19163_Episode.this.setStatusState(Podcast19163_Episode.this.audioCacheService.getStatus(Podcast19163_Episode.this.getCurrentUri()));
                    } 
                    Podcast19163_Episode.this.updateMenuVisibility();
                  }
                },  4500L); 
          Toast.makeText(Podcast19163_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
        } 
      } else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.CANCELLED".equals(action)) {
        String uri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && uri.equals(Podcast19163_Episode.this.getCurrentUri())) {
          // A cancelled download shows CANCELLED, and the menu can offer download again.
          Podcast19163_Episode.this.setStatusState(CacheItem.CacheStatus.CANCELLED);
          Podcast19163_Episode.this.updateMenuVisibility();
        } 
      } else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ERROR".equals(action)) {
        String uri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && uri.equals(Podcast19163_Episode.this.getCurrentUri())) {
          String errorMessage = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.ERROR_MESSAGE");
          if (errorMessage != null && errorMessage.length() > 0) {
            Podcast19163_Episode.this.setStatusMessage(context.getString(R.string.error_message, errorMessage));
          } else {
            Podcast19163_Episode.this.setStatusState(CacheItem.CacheStatus.ERROR);
          } 
          Podcast19163_Episode.this.updateMenuVisibility();
        } 
      } else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        String uri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILE");
        if (uri != null && uri.length() > 0 && uri.equals(Podcast19163_Episode.this.getCurrentUri())) {
          // The extra holds an enum name that maps directly to a CacheStatus; a missing extra is
          // ignored.
          String status = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.STATUS");
          if (status != null) {
            CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(status);
            Podcast19163_Episode.this.setStatusState(cacheStatus);
            Podcast19163_Episode.this.updateMenuVisibility();
          } 
        } 
      } 
    }
  }
  
  /**
   * Shows download progress and outcomes for the shown uri only; each handled event also refreshes
   * the menu items.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String uri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && uri.equals(Podcast19163_Episode.this.getCurrentUri())) {
          long progressBytes = intent.getLongExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PROGRESS_BYTES", 0L);
          long totalBytes = intent.getLongExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TOTAL_BYTES", 0L);
          // With a known total, the bar shows the scaled byte counts and hides once progress
          // reaches max. With an unknown total of 0, only the downloaded byte count is shown as
          // text.
          if (totalBytes > 0L) {
            Podcast19163_Episode.this.setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
            int progress = TimeFormatter.scaleBytes(progressBytes);
            int max = TimeFormatter.scaleBytes(totalBytes);
            if (Podcast19163_Episode.this.downloadProgress == null)
              Podcast19163_Episode.this.downloadProgress = (ProgressBar)Podcast19163_Episode.this.findViewById(R.id.download_progress); 
            if (Podcast19163_Episode.this.downloadProgress != null) {
              Podcast19163_Episode.this.downloadProgress.setMax(max);
              Podcast19163_Episode.this.downloadProgress.setProgress(progress);
              Podcast19163_Episode.this.downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
            } 
          } else {
            Podcast19163_Episode.this.setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
          } 
          Podcast19163_Episode.this.updateMenuVisibility();
        } 
      } else if ("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String uri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && uri.equals(Podcast19163_Episode.this.getCurrentUri())) {
          // A cancel hides the progress bar and shows the CANCELLED label.
          Podcast19163_Episode.this.setStatusState(CacheItem.CacheStatus.CANCELLED);
          if (Podcast19163_Episode.this.downloadProgress == null)
            Podcast19163_Episode.this.downloadProgress = (ProgressBar)Podcast19163_Episode.this.findViewById(R.id.download_progress); 
          if (Podcast19163_Episode.this.downloadProgress != null)
            Podcast19163_Episode.this.downloadProgress.setVisibility(View.GONE); 
          Podcast19163_Episode.this.updateMenuVisibility();
        } 
      } else if ("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.ERROR".equals(action)) {
        String uri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && uri.equals(Podcast19163_Episode.this.getCurrentUri())) {
          // An error message from the extra is preferred over the generic ERROR label; the
          // progress bar is hidden either way.
          String errorMessage = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.ERROR_MESSAGE");
          if (errorMessage != null && errorMessage.length() > 0) {
            Podcast19163_Episode.this.setStatusMessage(context.getString(R.string.error_message, errorMessage));
          } else {
            Podcast19163_Episode.this.setStatusState(CacheItem.CacheStatus.ERROR);
          } 
          if (Podcast19163_Episode.this.downloadProgress == null)
            Podcast19163_Episode.this.downloadProgress = (ProgressBar)Podcast19163_Episode.this.findViewById(R.id.download_progress); 
          if (Podcast19163_Episode.this.downloadProgress != null)
            Podcast19163_Episode.this.downloadProgress.setVisibility(View.GONE); 
          Podcast19163_Episode.this.updateMenuVisibility();
        } 
      } 
    }
  }
}
