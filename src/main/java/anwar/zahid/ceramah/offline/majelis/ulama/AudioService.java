/*
 * Keeps one MediaPlayer for the current track of a playlist that a screen passes in with
 * setPlaylist. onStartCommand maps play, pause, stop, next and previous actions onto play(),
 * stop() and the playlist's moves. play() either resumes the prepared track or builds a new player
 * and prepares it asynchronously; onPrepared then starts playback, and onCompletion advances by
 * the playlist's rules. Each state change goes through setState, which mirrors the state into the
 * playlist, broadcasts it, and runs the once-a-second position broadcast only while Playing. The
 * bound AudioCacheService supplies downloaded files for remote tracks.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist the screens hand it, with MediaPlayer: assets from the
 * playlist's folder, local files, and remote files from the download cache when it is told to use
 * it (setActive), else streamed from their URL. It broadcasts its state, the position, the track
 * and errors, and moves on through the playlist by its repeat mode, which the screens save and
 * which it restores on creation.
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String PACKAGE = "anwar.zahid.ceramah.offline.majelis.ulama";
	private static final String ACTION = PACKAGE + ".audio.action.";
	private static final String BROADCAST = PACKAGE + ".broadcast.";
	private static final String EXTRA = PACKAGE + ".extra.";

	public int playerType;
	PlaybackState state = PlaybackState.Stopped;
	/** Index of the current track in the playlist, -1 for none. */
	int currentIndex = -1;

	private Playlist playlist;
	private AudioItem currentItem = AudioItem.empty();
	private MediaPlayer player;
	/**
	 * True only from onPrepared until release(); getPosition, getDuration and seekTo touch the
	 * player only while it is true.
	 */
	private boolean prepared;
	private boolean streaming;
	private boolean playingFromCache;
	private boolean active;
	/**
	 * The ms to seek to once preparation finishes; onPrepared uses it only when it is above 0.
	 */
	private int seekOnPrepare;
	private Playlist.RepeatMode repeatMode;
	private AudioCacheService cache;
	private final Handler handler = new Handler();

	/**
	 * Reposts itself every second only while Playing; setState removes any pending run before
	 * posting, so a single chain of updates runs at a time.
	 */
	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (state == PlaybackState.Playing) {
				broadcastPosition();
				handler.postDelayed(this, 1000L);
			}
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// cache stays null until the binding connects, and play() then streams remote tracks
			// from their URL.
			cache = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cache = null;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// The mode is read from the SoundBoardActivity preferences file, with OFF as the default
		// when nothing is saved.
		repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences(PACKAGE + ".SoundBoardActivity", Context.MODE_PRIVATE)
				.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		bindService(new Intent(PACKAGE + ".AudioCache.action.START", null, this, AudioCacheService.class),
				cacheConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		// Position updates stop before the player is released so that no update asks a released
		// player for its position.
		handler.removeCallbacks(positionUpdater);
		release();
		unbindService(cacheConnection);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or unknown action matches no branch, and the service simply returns.
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
			// Without a TRACK_INDEX extra the playlist's current index is used, or -1, which
			// play() turns into the first track.
			play(intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : -1),
					intent.getIntExtra(EXTRA + "SEEK_TO", -1));
		} else if (getPauseAction().equals(action)) {
			// A pause while Preparing or Stopped does nothing.
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action)) {
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
				play(playlist.getCurrentIndex(), -1);
			}
		} else if (getPreviousAction().equals(action)) {
			if (playlist != null && playlist.previous()) {
				play(playlist.getCurrentIndex(), -1);
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * Plays the track at index (the first for -1) from seekTo ms (-1 for the start, or where a
	 * paused track is).
	 */
	private void play(int index, int seekTo) {
		if (index == -1) {
			index = 0;
		}
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null) {
			broadcastError(getString(R.string.no_track));
			return;
		}
		// Same prepared track: resume on the existing player, seeking only when a position is
		// given, instead of loading the file again.
		if (prepared && index == currentIndex && item.isSameAs(currentItem)) {
			if (seekTo >= 0) {
				player.seekTo(seekTo);
			}
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		// Any other track needs a new player, so the old one is released and the per-track flags
		// are reset.
		release();
		playlist.setCurrentIndex(index);
		currentIndex = index;
		currentItem = item;
		seekOnPrepare = seekTo;
		streaming = false;
		playingFromCache = false;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				// Assets live in the playlist's folder, so for example uri "a.mp3" in folder
				// "talks" opens "talks/a.mp3".
				AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else if (item.isLocalFile()) {
				player.setDataSource(item.uri);
			} else if (active && cache != null && cache.isCached(item.uri) && new File(cache.getFilePath(item.uri)).exists()) {
				player.setDataSource(cache.getFilePath(item.uri));
				playingFromCache = true;
			} else {
				player.setDataSource(item.uri);
				streaming = true;
			}
			// Preparation finishes later in onPrepared; meanwhile listeners get TRACK_CHANGED and
			// the Preparing state.
			player.prepareAsync();
		} catch (IOException e) {
			// A source that cannot be opened leaves the service stopped, with an error naming the
			// track.
			release();
			setState(PlaybackState.Stopped);
			broadcastError(getString(R.string.error_playing_track, item.title));
			return;
		}
		Intent changed = broadcast("TRACK_CHANGED");
		changed.putExtra(EXTRA + "TRACK_INDEX", index);
		sendBroadcast(changed);
		setState(PlaybackState.Preparing);
	}

	private void stop() {
		release();
		setState(PlaybackState.Stopped);
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		prepared = true;
		// Both -1 and 0 mean starting from the beginning.
		if (seekOnPrepare > 0) {
			mediaPlayer.seekTo(seekOnPrepare);
		}
		mediaPlayer.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (playlist != null && playlist.next(Playlist.AdvanceReason.END_OF_TRACK)) {
			// Seek 0 makes the next track start from its beginning.
			play(playlist.getCurrentIndex(), 0);
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		stop();
		broadcastError(getString(R.string.error_playing_track, currentItem.title));
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// The state is mirrored into the playlist so that screens holding it can read it
			// without a broadcast.
			playlist.playbackState = newState;
		}
		Intent intent = broadcast("STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", newState.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
		intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
		sendBroadcast(intent);
		handler.removeCallbacks(positionUpdater);
		if (newState == PlaybackState.Playing) {
			handler.post(positionUpdater);
		}
	}

	private void broadcastPosition() {
		Intent intent = broadcast("POSITION_CHANGED");
		intent.putExtra(EXTRA + "FILE", currentItem.uri);
		intent.putExtra(EXTRA + "SEEK_POSITION", getPosition());
		sendBroadcast(intent);
	}

	private void broadcastError(String message) {
		Intent intent = broadcast("ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}

	private static Intent broadcast(String name) {
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}

	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Takes the playlist to play, with the service's repeat mode. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/** Whether remote tracks play from the download cache when they are downloaded. */
	public void setActive(boolean active) {
		this.active = active;
	}

	/** The current track, or AudioItem.empty() before one is chosen. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** True once a track has been chosen. */
	public boolean isActive() {
		// Compares by identity with the shared empty item that currentItem holds until play() sets
		// a track.
		return currentItem != AudioItem.empty();
	}

	public String getNowPlayingText() {
		return isActive() ? currentItem.title : getString(R.string.no_track);
	}

	public int getPlayerType() {
		return playerType;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** The track is prepared, so its duration and position are known. */
	public boolean isPrepared() {
		return prepared;
	}

	/** The current track plays from its URL. */
	public boolean isStreaming() {
		return streaming;
	}

	/** The current track plays from its downloaded file. */
	public boolean isPlayingFromCache() {
		return playingFromCache;
	}

	/** Milliseconds into the track, -1 when not prepared. */
	public int getPosition() {
		// -1 also covers the time while preparing, when no player position exists yet.
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** Milliseconds, -1 when not prepared. */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(int millis) {
		if (prepared) {
			player.seekTo(millis);
		}
	}
}
