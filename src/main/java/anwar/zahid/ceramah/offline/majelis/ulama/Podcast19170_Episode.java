/*
 * Shows one episode of a podcast playlist and controls its playback and offline caching through
 * two bound services: an audio playback service and an audio cache service. onStart binds both
 * services and registers three broadcast receivers. onStop saves the cache file, unbinds the
 * services and unregisters the receivers, so the service references are null outside the started
 * period and callers check them before use. The shown track is trackIndex within playlist;
 * showTrack sets it and refreshes the text, cache status, seek bar and menus, while getCurrentFile
 * derives the URI that broadcasts are matched against. Button, context-menu and options-menu
 * actions become direct service calls when a service is bound and startService intents otherwise,
 * and the services report back through the receivers, which update the status line, seek bar,
 * blinking time label and menu items.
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

@SuppressWarnings("deprecation")
public class Podcast19170_Episode extends AndromoActivity
{
	/**
	 * Shared by every instance of this screen and used only by isParentReachable, which passes it
	 * the "material" key.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Taken from Podcast19170_PlaylistManager in onStart or onNewIntent, or adopted from the audio
	 * service in onServiceConnected. When the service already holds an equal playlist, this field
	 * is replaced by the service's own instance, so later reads see the service's live current
	 * index and playback state.
	 */
	private Playlist playlist;
	/**
	 * Index of the track on screen, or -1 while none is shown. showTrack changes it only after the
	 * playlist returns an item for the new index. It is saved under the "Track" key and read back
	 * in onCreate so a recreated activity returns to the same episode.
	 */
	private int trackIndex = -1;
	/**
	 * Overwritten in onStart from PodcastPreferences. playTrack consults it only for remote items
	 * that are not cached: STREAM plays at once, and any other mode downloads first and lets the
	 * cache receiver start playback.
	 */
	private PlayMode playerMode = PlayMode.STREAM;
	private TextView currentTimeText, totalTimeText, statusText;
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	private ImageButton playButton, pauseButton;
	private View buttonsView;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * The Binding flag is raised when bindService is called, and the Connected flag once
	 * onServiceConnected has a usable reference. onStart binds only when both are false, which
	 * prevents a second bind. onStop unbinds when either is true, so a bind still pending at stop
	 * time is also undone.
	 */
	private boolean audioServiceBinding, audioServiceConnected;
	/**
	 * Same pairing for the cache service: onStart binds when both are false, and onStop unbinds
	 * and clears both. cacheServiceBound is set as soon as the connection callback arrives, even
	 * if the reference it yields is null.
	 */
	private boolean cacheServiceBinding, cacheServiceBound;
	/**
	 * The no-argument Handler attaches to the looper of the thread creating the activity. It is
	 * used only to post the delayed status refresh after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	private int swatchColor;
	/**
	 * These references are null until onCreateOptionsMenu has run, which is why every routine that
	 * toggles them checks for null first.
	 */
	private MenuItem gotoTrackItem, downloadItem, cancelDownloadItem, deleteItem;
	private int tintColor = 0xdfffffff;  // approx. Color.WHITE with a little transparency

	/**
	 * Static switch checked by the context menu and onPrepareOptionsMenu before offering download
	 * actions. While it is true, those actions depend only on the cache status.
	 */
	private static boolean downloadsEnabled = true;

	/**
	 * Receives playback broadcasts from the audio service while the activity is started. Only
	 * STATE_CHANGED and TRACK_CHANGED change which controls are shown. POSITION_CHANGED moves the
	 * seek bar and saves the position, and ERROR sets the status line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.STATE_CHANGED".equals(action))
			{
				final String state = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.STATE");
				final int playerType = intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 0);
				final AudioItem currentItem = (AudioItem)intent.getParcelableExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.CURRENT_ITEM");

				// Acts only when the broadcast comes from player type 2, the playlist's current
				// index is the track on screen, and the broadcast item matches the playlist's
				// current item. Any other state change means a different track or playlist is
				// sounding, so the else branch returns this screen to its idle look.
				if (playerType == 2 && playlist != null &&
					currentItem != null && playlist.getCurrentIndex() == trackIndex &&
					currentItem.isSameAs(playlist.getCurrentItem()))
				{
					// Enum.valueOf throws IllegalArgumentException for a name that is not a
					// PlaybackState constant and NullPointerException when the STATE extra is
					// absent, so the sender must always include a valid state name.
					PlaybackState playbackState = PlaybackState.valueOf(state);

					updatePlayPauseButtons(playbackState == PlaybackState.Playing);	

					if (playbackState == PlaybackState.Playing)
					{
						updateProgressUi();
						startBlinking();
						// resolveCacheState keeps a richer status from the cache service, such as
						// DOWNLOADED or STREAMING, and shows PLAYING only when the cache reports
						// NONE or is not bound.
						setCacheStatus(resolveCacheState(getCurrentFile(), CacheStatus.PLAYING));
					}
					else if (playbackState == PlaybackState.Paused)
					{
						// The time label blinks in every handled state except Paused. stopBlinking
						// also forces the label visible, so a paused position stays readable.
						stopBlinking();
						setCacheStatus(CacheStatus.PAUSED);
					}
					else if (playbackState == PlaybackState.Stopped)
					{
						resetSeekBar();
						startBlinking();
						setCacheStatus(resolveCacheState(getCurrentFile(), CacheStatus.STOPPED));
					}
					else if (playbackState == PlaybackState.Preparing)
					{
						startBlinking();

						if (playlist != null)
						{
							AudioItem item = playlist.getItem(trackIndex);

							if (item != null)
							{
								// The buffering message is shown only for a remote item that is
								// not in the cache. Local files and cached copies start without
								// it. An unbound cache service is treated as not cached.
								if (item.isRemote() &&
									(audioCacheService == null ||
									 !audioCacheService.isCached(item.uri)))
								{
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}

					// The go-to-current-track item is reconsidered on each Playing transition,
					// because this is when the service's current index may have moved away from
					// the shown track.
					if (PlaybackState.valueOf(state) == PlaybackState.Playing)
					{
						updateGotoMenuItem();
					}
				}
				else
				{
					// Reached for any other player type or any other item: the seek bar returns to
					// zero, the Play button shows and the time label blinks.
					resetSeekBar();
					updatePlayPauseButtons(false);
					startBlinking();
				}
			}
			else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.POSITION_CHANGED".equals(action))
			{
				String file = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILE");

				// Position updates for tracks other than the one shown are ignored. isCurrentFile
				// also rejects a null or empty FILE extra.
				if (isCurrentFile(file))
				{
					int position = intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}

					// The cache service's priority for a file holds its last playback position.
					// restoreCachedPosition and updateProgressUi later read it back as seek-bar
					// progress, so saving it here lets the episode resume where it left off.
					if (audioCacheService != null)
						audioCacheService.setPriority(file, position);
				}
			}
			else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.TRACK_CHANGED".equals(action))
			{
				// Moves the screen to the service's new track only when it differs from the one
				// shown. showTrack ignores an index for which the playlist returns no item.
				final int track = intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", -1);

				if (track != trackIndex)
					showTrack(track);
			}
			else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.ERROR".equals(action))
			{
				// The error status is shown only while the audio service is bound.
				if (audioService != null)
				{
					setCacheStatus(CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Receives cache-service broadcasts. Apart from LOADED, every branch first requires a
	 * non-empty FROM_URI or FILE extra that equals getCurrentFile, so events for other episodes do
	 * not change this screen.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILENAME");

				// LOADED is honoured only for this podcast's cache file, which cacheConnection
				// requests. Once it is loaded, the cached state of the shown file is known and the
				// download menu items can be recomputed.
				if (fileName != null && fileName.equals("Podcast19170_cache.dat"))
					updateDownloadMenuItems();
			}
			else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile()))
						updateDownloadMenuItems();
				}
			}
			else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					 "anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile()))
					{
						hideDownloadProgress();
						updateDownloadMenuItems();

						// AUTOPLAY is true when the download was requested with play afterwards.
						// The download-and-play context item and playTrack's download path both
						// ask for it through the last argument of downloadAudio or the AUTOPLAY
						// intent extra.
						boolean autoplay = intent.getBooleanExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", false);

						if (autoplay)
						{
							// Starts playback of the shown track now that its file is local.
							// startAudioService also binds when the service is not yet connected.
							Intent startAudioServiceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

							setCacheStatus(CacheStatus.PLAYING);
							
							if (fromUri != null && audioCacheService != null && playlist != null)
							{
								// The position stays -1 when the audio service is not bound, and
								// then only the status is written, keeping the stored position.
								// Otherwise the current service position is stored with the
								// status; a position of 42000 becomes setPriorityAndStatus(uri,
								// 42000, PLAYING).
								int position = -1;

								if (audioService != null)
									position = audioService.getPosition();

								if (position != -1)
									audioCacheService.setPriorityAndStatus(fromUri, position, CacheStatus.PLAYING);
								else
									audioCacheService.setStatus(fromUri, CacheStatus.PLAYING);
							}
							
							startAudioServiceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", trackIndex);
							startAudioServiceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
							startAudioService(startAudioServiceIntent);
						}
						else
						{
							// Without autoplay, the file is marked DOWNLOADED, and the current
							// service position is saved the same way as in the autoplay branch.
							setCacheStatus(CacheStatus.DOWNLOADED);

							if (fromUri != null && audioCacheService != null && playlist != null)
							{
								int position = -1;

								if (audioService != null)
									position = audioService.getPosition();

								if (position != -1)
									audioCacheService.setPriorityAndStatus(fromUri, position, CacheStatus.DOWNLOADED);
								else
									audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile()))
					{
						// The "deleted" message stays up for 4.5 seconds. The posted runnable then
						// replaces it with the real status.
						setStatusMessage(context.getString(R.string.status_deleted));

						if (handler != null)
						{
							// After the delay the runnable recomputes the status: Playing or
							// Paused from the audio service win, and otherwise the cache service's
							// status is used. Each reference is null-checked again because the
							// activity may have stopped and unbound during the wait.
							handler.postDelayed(new Runnable() {
								@Override
								public void run()
								{
									if (audioService != null)
									{
										if (audioService.isPlaying())
											setCacheStatus(CacheStatus.PLAYING);
										else if (audioService.isPaused())
											setCacheStatus(CacheStatus.PAUSED);
										else
										{
											if (audioCacheService != null)
												setCacheStatus(audioCacheService.getStatus(getCurrentFile()));
										}
									}
									else
									{
										if (audioCacheService != null)
											setCacheStatus(audioCacheService.getStatus(getCurrentFile()));
									}

									updateDownloadMenuItems();
								}
							}, 4500);
						}

						// Shown at once, while the status line changes only after the delay.
						Toast.makeText(Podcast19170_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile()))
					{
						setCacheStatus(CacheStatus.CANCELLED);
						updateDownloadMenuItems();
					}
				}
			}
			else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile()))
					{
						String errorMessage = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.ERROR_MESSAGE");

						// A non-empty ERROR_MESSAGE is shown through the error_message format
						// string. Without one, the generic ERROR label of CacheStatus is used.
						if (errorMessage != null && errorMessage.length() > 0)
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						else
							setCacheStatus(CacheStatus.ERROR);

						updateDownloadMenuItems();
					}
				}
			}
			else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String file = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILE");

				if (file != null && file.length() > 0)
				{
					if (file.equals(getCurrentFile()))
					{
						String statusName = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.STATUS");

						if (statusName != null)
						{
							// The STATUS extra must name a CacheStatus constant; Enum.valueOf
							// throws IllegalArgumentException for any other string.
							CacheStatus status = CacheStatus.valueOf(statusName);

							setCacheStatus(status);
							updateDownloadMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Receives byte-level progress from the file downloader for the shown episode. It drives the
	 * status text and the download progress bar, and hides the bar when the download is cancelled
	 * or fails.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile()))
					{
						long dataDownloaded = intent.getLongExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PROGRESS_BYTES", 0);
						long totalSize = intent.getLongExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TOTAL_BYTES", 0);

						// With a known total, the status reads "x of y" and the bar is filled.
						// With a zero or missing total, only the downloaded byte count is shown
						// and the bar is left alone.
						if (totalSize > 0)
						{
							setStatusMessage(TimeFormatter.formatProgress(
								context,
								dataDownloaded,
								totalSize,
								context.getString(R.string.downloading_x_of_y_bytesize)));

							// Both byte counts go through the same scaleBytes conversion because
							// ProgressBar takes int values, while the counts are longs.
							int progress = TimeFormatter.scaleBytes(dataDownloaded);
							int max = TimeFormatter.scaleBytes(totalSize);

							if (downloadProgress == null)
								downloadProgress = (ProgressBar)findViewById(R.id.download_progress);

							if (downloadProgress != null)
							{
								downloadProgress.setMax(max);
								downloadProgress.setProgress(progress);
								// The bar hides itself when progress reaches max. For example, max
								// 100 and progress 100 give GONE, and 60 of 100 keeps it visible.
								downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
							}
						}
						else
						{
							setStatusMessage(TimeFormatter.formatProgress(
								context,
								dataDownloaded,
								context.getString(R.string.downloading_x_bytesize)));
						}

						updateDownloadMenuItems();
					}
				}
			}
			else if ("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile()))
					{
						setCacheStatus(CacheStatus.CANCELLED);
						// Hiding the bar here matters because the progress branch only hides it
						// when the download completes.
						hideDownloadProgress();
						updateDownloadMenuItems();
					}
				}
			}
			else if ("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFile()))
					{
						String errorMessage = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.ERROR_MESSAGE");

						if (errorMessage != null && errorMessage.length() > 0)
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						else
							setCacheStatus(CacheStatus.ERROR);

						hideDownloadProgress();
						updateDownloadMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Each tick flips the time label between visible and invisible. The tick only toggles once
	 * setCurrentTime or startBlinking has a reference to the label, and the timing belongs to
	 * BlinkTimer.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run()
		{
			if (currentTimeText != null)
			{
				if (blinkOn)
					currentTimeText.setVisibility(View.VISIBLE);
				else
					currentTimeText.setVisibility(View.INVISIBLE);

				blinkOn = !blinkOn;
			}
		}
	});
	
	/**
	 * Starts false, so the first tick hides the label, the next shows it, and so on.
	 */
	private boolean blinkOn;  // For blinking the current time label

	/**
	 * Prefers the cache service's status for the URL and returns the fallback only when that
	 * status is NONE or the service is unbound. For example, DOWNLOADED is returned as is, while
	 * NONE with fallback STOPPED gives STOPPED.
	 */
	private CacheStatus resolveCacheState(String url, CacheStatus fallback)
	{
		CacheStatus status = (audioCacheService != null)
			? audioCacheService.getStatus(url)
			: CacheStatus.NONE;

		return status == CacheStatus.NONE ? fallback : status;
	}

	/**
	 * A color of -1 means none was extracted. The tint is then taken from the theme's
	 * toolbar_theme attribute, and when that attribute resolves to 0 the previous tintColor stays.
	 * The resulting tint is applied to the play and pause icons with SRC_IN and to the time,
	 * status, track and date texts.
	 */
	private void applyToolbarColor(int color)
	{
		if (color == -1)
		{
			// get theme default if color wasn't extracted
			color = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

			if (color != 0)
				this.tintColor = ThemeUtils.toColor(ThemeUtils.resolveTheme(this, color));
		}
		else
		{
			this.tintColor = color;
		}

		// The view is looked up again on every call, and this local variable shadows the
		// playButton field.
		ImageView playButton = (ImageView)findViewById(R.id.play);

		if (playButton != null)
			playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseButton = (ImageView)findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		TextView currentText = (TextView)findViewById(R.id.time_current);

		if (currentText != null)
		{
			currentText.setTextColor(tintColor);
		}

		TextView statusText = (TextView)findViewById(R.id.status_text);

		if (statusText != null)
		{
			statusText.setTextColor(tintColor);
		}

		TextView totalText = (TextView)findViewById(R.id.time_total);

		if (totalText != null)
		{
			totalText.setTextColor(tintColor);
		}

		TextView trackText = (TextView)findViewById(R.id.track_text);
		
		if (trackText != null)
			trackText.setTextColor(tintColor);

		TextView dateText = (TextView)findViewById(R.id.date_text);
		
		if (dateText != null)
			dateText.setTextColor(tintColor);
	}

	/**
	 * Connects this activity's playlist with the audio service's once the bind completes.
	 * Depending on what the service holds, it hands over its own playlist, adopts the service's
	 * equal instance, or leaves another active playlist alone.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder exposes the service through serviceReference. When get returns null,
			// nothing below runs and audioServiceConnected stays false.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();

			if (audioService != null)
			{
				audioServiceConnected = true;
				updateProgressUi();

				if (playlist != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();

					// An empty or absent service playlist is simply replaced with ours, tagged
					// with player type 2.
					if (servicePlaylist == null || servicePlaylist.size() == 0)
					{
						// .. restart the playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					else
					{
						// Adopting the service's instance keeps this activity and the service
						// reading the same current index and playback state.
						if (playlist.isSameAs(servicePlaylist))
						{
							// .. the service already holds our playlist
							playlist = servicePlaylist;
						}
						else
						{
							// A different playlist that is preparing, playing or paused is not
							// interrupted. Ours is installed only when the service is idle.
							if (servicePlaylist.playbackState == PlaybackState.Preparing ||
								servicePlaylist.playbackState == PlaybackState.Playing ||
								servicePlaylist.playbackState == PlaybackState.Paused)
							{
								// .. another playlist is active: leave it alone
							}
							else
							{
								// .. the service is idle: restart with our current playlist
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
							}
						}
					}

					// Asks for onPrepareOptionsMenu to run again, so the go-to, download, cancel
					// and delete items reflect the newly known service state.
					supportInvalidateOptionsMenu();

					// stop blinking?
					if (audioService != null)
					{
						// Blinking stops only when the service is paused on the very item shown
						// here. In every other state the label keeps blinking.
						if (playlist.getCurrentIndex() == trackIndex)
						{
							if (audioService.state == PlaybackState.Paused)
							{
								AudioItem item = playlist.getCurrentItem();

								// make sure the "current" track is the one we're viewing
								if (item != null && item.isSameAs(audioService.getCurrentItem()))
									stopBlinking();
							}
						}
					}
				}
				else
				{
					// take over the service's playlist if it belongs to this activity
					Playlist servicePlaylist = audioService.getPlaylist();

					// Without a playlist of its own, the activity takes over the service's
					// playlist if it is non-empty, uses player type 2, and was created by this
					// activity class. The class match is by full name, or by the name containing
					// classNameFragment. It then shows the service's current track.
					if (servicePlaylist != null)
					{
						if (servicePlaylist.size() > 0 && audioService.getPlayerType() == 2)
						{
							String activityClassName = Podcast19170_Episode.this.getClass().getName();

							if (activityClassName.equals(servicePlaylist.activityClassName) ||
								activityClassName.contains(servicePlaylist.classNameFragment))
							{
								playlist = servicePlaylist;
								showTrack(playlist.getCurrentIndex());
							}
						}
					}
				}
			}
		}

		// The references are dropped when the service connection is lost, so later calls fall back
		// to startService intents or do nothing.
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			audioServiceConnected = false;
			audioService = null;
		}
	};

	/**
	 * On connection it loads this podcast's cache file, shows the cache status of the shown track,
	 * and restores its saved position unless the audio service is already on that track.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheServiceBound = true;

			if (audioCacheService != null)
			{
				// load the cache
				audioCacheService.requestFile("Podcast19170_cache.dat");

				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);

					if (item != null)
					{
						updateCacheStatus(item.uri);

						if (audioService != null)
						{
							// When the service already holds this playlist at the shown index, the
							// live position set by updateProgressUi is kept. In every other case
							// the position saved in the cache is put back on the seek bar.
							boolean restorePosition =
								!(playlist.isSameAs(audioService.getPlaylist()) &&
								 audioService.currentIndex == trackIndex);

							if (restorePosition)
								restoreCachedPosition(item.uri);
						}
						else
						{
							restoreCachedPosition(item.uri);
						}				
					}

					// The cache state is now known, so the download, cancel and delete items can
					// be computed.
					updateDownloadMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Looked up once in onCreate and used in showTrack with AppUtils.getAppName.
	 */
	int podcastId = -1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast19170_activity_title);

		// Add onclick hooks to the various buttons to initiate actions
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// Long-pressing the play button, the pause button or the button area opens
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		
		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		if (podcastId == -1)
			podcastId = AppUtils.getPodcastId(this, "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19170");
		
		if (savedInstanceState != null)
		{
			// The index comes from the "Track" key written in onSaveInstanceState. onStart then
			// calls showTrack with it once a playlist is available.
			trackIndex = (int)savedInstanceState.getInt("Track");

			if (playlist != null)
			{
				if (trackIndex != -1)
					showTrack(trackIndex);
			}
		}

		if (playlist != null)
		{
			if (trackIndex == -1)
			{
				Intent intent = getIntent();

				if (intent != null)
				{
					int index = intent.getIntExtra("TRACK_INDEX", -1);

					playlist = Podcast19170_PlaylistManager.getCurrentPlaylist();
					showTrack(index);
				}
			}
		}

		// Places an ad in contentAdLayout.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Passing -1 applies the theme's default tint until onToolbarSwatchReady supplies an
		// extracted color.
		applyToolbarColor(-1);
	}

	@Override
	protected void setContentView()
	{
		// Supplies the audio_episode_main layout for the base activity to inflate.
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		// finish runs before the inherited back handling.
		finish();
		super.onBackPressed();
	}

	@Override
    protected void onNewIntent(Intent intent)
	{
    	if (intent != null)
    	{
            // Replacing the stored intent makes later getIntent calls, such as in onStart, read
            // the new TRACK_INDEX.
            setIntent(intent);

            // The manager's current playlist replaces ours only when non-null. A missing
            // TRACK_INDEX leaves the shown track unchanged.
            Playlist newPlaylist = Podcast19170_PlaylistManager.getCurrentPlaylist();

            if (newPlaylist != null)
            	playlist = newPlaylist;

			int index = intent.getIntExtra("TRACK_INDEX", -1);

			if (index != -1)
				showTrack(index);
    	}
    } 

	@Override
    public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// trackIndex is saved under "Track" and read back in onCreate.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	private View.OnClickListener playClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view)
		{
			// Plays with the player mode read from preferences in onStart.
			playTrack(playerMode);
			getActivityTitleForAnalytics();
		}
	};
	
	private View.OnClickListener pauseClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view)
		{
			// pausePlayback acts only when the shown track is the one the service is playing.
			pausePlayback();
		}
	};

	@Override
	protected void onStart()
	{
		super.onStart();

		// try to load the playlist from static storage
		if (playlist == null)
		{
			// Fetched only when no playlist was kept from an earlier start or received through
			// onNewIntent.
			playlist = Podcast19170_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast19170_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null)
		{
			// A track index kept from saved state or an earlier start takes precedence over the
			// TRACK_INDEX extra of the launching intent.
			if (trackIndex != -1)
			{
				showTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				
				if (intent != null)
				{
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					
					if (index != -1)
						showTrack(index);
				}
			}
		}

		// Read on every start, so a change made in the preferences screen applies when the user
		// returns here.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!audioServiceConnected && !audioServiceBinding)
		{
			audioServiceBinding = true;

			// Connect to the audio service. The service will be started if it's not running already
			Intent serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.START", null, getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound && !cacheServiceBinding)
		{
			cacheServiceBinding = true;

			Intent cacheServiceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(cacheServiceIntent, cacheConnection, BIND_AUTO_CREATE);
		}
		
		// register to receive playstate updates from AudioService
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.STATE_CHANGED");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.POSITION_CHANGED");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.TRACK_CHANGED");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}

		if (fileDownloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.PROGRESS");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.CANCELLED");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();

			if (fileDownloaderReceiver != null)
				registerReceiver(fileDownloaderReceiver, filter);
		}

		if (audioCacheServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.LOADED");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DELETED");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.CANCELLED");
			filter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();

			if (audioCacheServiceReceiver != null)
				registerReceiver(audioCacheServiceReceiver, filter);
		}

		// Before the audio service connects, this only refreshes the seek-bar reference.
		// onServiceConnected calls it again once the service is available.
		updateProgressUi();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();

		// save the cache file
		if (audioCacheService != null)
		{
			// Saves the cache file directly while bound. Otherwise a SAVE_CACHE intent asks the
			// service to do it, so saved positions and statuses reach storage in both cases.
			audioCacheService.saveCache("Podcast19170_cache.dat");
		}
		else
		{
			Intent intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILENAME", "Podcast19170_cache.dat");
			startService(intent);
		}

		// get rid of the service
		if (audioServiceConnected || audioServiceBinding)
		{
			unbindService(audioConnection);
			audioServiceConnected = false;
			audioServiceBinding = false;
			audioService = null;
		}

		if (cacheServiceBound || cacheServiceBinding)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			audioCacheService = null;
		}

		// unregister from service
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null)
		{
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheServiceReceiver != null)
		{
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// These two view references are cleared so the next start looks them up again. getSeekBar
		// and setStatusMessage fetch them lazily, and progressUpdater ends its loop while seekBar
		// is null.
		statusText = null;
		seekBar = null;	
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast19170_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared ParentChecker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The class names come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}
 
	/**
	 * Builds the long-press menu for the shown episode. Beyond the header title, nothing is added
	 * unless both the cache service and a playlist are available. The items offered depend on
	 * whether the file is remote and not yet cached, on its cache status, and on whether the
	 * service is playing this track.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, view, menuInfo);

		if (menu != null)  
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (audioCacheService != null && playlist != null)
			{
				AudioItem nowPlayingItem = playlist.getItem(trackIndex);

				// Download, cancel and stream choices exist only for a remote file that is not yet
				// cached. Local, asset and cached items fall through to the plain Play branch.
				if (nowPlayingItem != null &&
					nowPlayingItem.isRemote() &&  // remote and not cached?
					!audioCacheService.isCached(getCurrentFile()))
				{
					if (downloadsEnabled && canDownload(getCurrentFile()))
					{
						addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
					}

					if (isQueuedOrDownloading(getCurrentFile()))
						addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);

					CacheStatus status = audioCacheService.getStatus(getCurrentFile());

					// Stream is hidden while the file is already streaming, downloading,
					// downloaded, playing or paused. Statuses such as NONE, QUEUED, CANCELLED or
					// ERROR keep it.
					boolean streamEnabled =
						status != CacheStatus.STREAMING &&
						status != CacheStatus.DOWNLOADING &&
						status != CacheStatus.DOWNLOADED &&
						status != CacheStatus.PLAYING &&
						status != CacheStatus.PAUSED;

					if (streamEnabled)
						addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);

					// isCurrentTrackActive checks that audioService is non-null first, so the
					// audioService call after && runs only when the service is bound.
					if (isCurrentTrackActive() && audioService.isPlaying())
					{
						addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
					}

					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
					}
				}
				else if (audioService != null)
				{
					if (!isCurrentTrackActive() || !audioService.isPlaying())
						addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);

					if (isCurrentTrackActive() && audioService.isPlaying())
					{
						addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
					}

					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
					}
				}
				else
				{
					// Here audioService is null, so isCurrentTrackActive is false, and the
					// negation makes the condition true before audioService is touched. Play is
					// therefore always offered in this branch.
					if (!isCurrentTrackActive() || !audioService.isPlaying())
						addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
				}

				// Rewind is offered once the seek bar has moved past zero. For example, progress 0
				// hides it and progress 1500 shows it.
				boolean rewindEnabled = seekBar != null && seekBar.getProgress() > 0;

				if (rewindEnabled)
					addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);

				// Delete is offered whenever a cached copy exists, whatever the branch above.
				if (audioCacheService.isCached(getCurrentFile()))
					addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Adds an item only when no item with that id is already in the menu, so each action appears
	 * once even if the menu already holds it.
	 */
	private static void addMenuItemIfAbsent(ContextMenu menu, int itemCode, int titleResourceId)
	{
		if (menu.findItem(itemCode) == null)
			menu.add(0, itemCode, 0, titleResourceId);
	}

	/**
	 * Handles the item codes added in onCreateContextMenu. Any other id goes to the inherited
	 * handler.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = true;
		
		int id = item.getItemId();
		
		switch (id)
		{
			case 14:  // stream
				playTrack(PlayMode.STREAM);
				getActivityTitleForAnalytics();
				break;
				
			case 12:  // download only
				if (audioCacheService != null)
				{
					// When the service is not bound, the DOWNLOAD intent carries the file and an
					// AUTOPLAY flag equal to the last argument of the direct call.
					audioCacheService.downloadAudio(getCurrentFile(), false, false);
				}
				else
				{
					Intent intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", getCurrentFile());
					intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", false);
					startService(intent);
				}
				
				break;

			// Download and play: the cache receiver starts playback when DOWNLOADED or
			// ALREADY_IN_CACHE arrives carrying AUTOPLAY true.
			case 11:  // download and play
				if (audioCacheService != null)
				{
					audioCacheService.downloadAudio(getCurrentFile(), false, true);					
				}
				else
				{
					Intent intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", getCurrentFile());
					intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", true);
					startService(intent);
				}
				
				getActivityTitleForAnalytics();
				break;

			case 13:  // cancel download
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFile());

				break;

			case 15:  // play
				playTrack(playerMode);
				getActivityTitleForAnalytics();
				break;

			case 16:  // pause
				
				// A pause request is ignored unless the service is on this playlist at the shown
				// index.
				boolean activeTrack = isCurrentTrackActive();
				
				if (activeTrack)
				{
					pausePlayback();
				}

				break;

			case 17:  // stop

				// Stop is sent whenever the service holds this playlist, even when it is playing a
				// track of it other than the one shown.
				if (isPlaylistPlaying())
				{
					Intent serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(serviceIntent);
				}

				break;

			case 18:  // rewind

				// Rewinds the service to 0 and resets the saved position of the playlist's current
				// item. The seek bar and time label go to zero only when that item is the shown
				// track.
				if (isPlaylistPlaying())
				{
					audioService.seekTo(0);

					if (audioCacheService != null)
					{
						if (playlist != null)
						{
							AudioItem currentItem = playlist.getCurrentItem();

							if (currentItem != null)
								audioCacheService.setPriority(currentItem.uri, 0);
						}
					}

					if (getSeekBar() != null)
					{
						if (isCurrentTrackActive())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}

				break;

			case 19:  // delete
				
				if (audioCacheService != null)
				{
					audioCacheService.deleteAudio(getCurrentFile());
				}
				else
				{
					Intent intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				
				break;
				
			default:
				handled = super.onContextItemSelected(item);
				break;
		}
		
		return handled;
	}
	
	@Override 
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflates the menu and keeps references to the items that later updates toggle without
		// rebuilding the menu.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// When sharing is enabled, the share item is always shown on the toolbar with the share
		// icon. Otherwise it is removed from the menu.
		if (shareEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The go-to-current-track item shows when the service holds this playlist, its current
		// index is valid, and that index differs from the shown track. For example, the service on
		// track 3 while track 5 is shown makes it visible.
		if (gotoTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				// show the 'go to current track' menu item when the service's current track isn't the one shown
				boolean plItemPlaying = playlist.isSameAs(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();

				gotoTrackItem.setVisible(plItemPlaying &&
										 currentTrackIndex != -1 &&
										 currentTrackIndex != trackIndex);
			}
			else
			{
				gotoTrackItem.setVisible(false);
			}
		}

		// Download, cancel and delete are shown only when downloads are enabled and both the cache
		// service and a playlist are present. Otherwise all three are hidden.
		if (downloadsEnabled && audioCacheService != null && playlist != null)
		{
			String file = getCurrentFile();
			AudioItem nowPlayingItem = playlist.getItem(trackIndex);
			// A stream here means a remote item with no cached copy. Download and cancel apply
			// only to such items, and delete only to remote items that are cached.
			boolean isStream = nowPlayingItem != null && nowPlayingItem.isRemote() && !audioCacheService.isCached(file);

			// show/hide "Download" option on toolbar
			if (downloadItem != null)
				downloadItem.setVisible(isStream && canDownload(file));

			// show/hide "Cancel download" option on toolbar
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(isStream && isQueuedOrDownloading(file));

			if (deleteItem != null)
				deleteItem.setVisible(nowPlayingItem != null && nowPlayingItem.isRemote() && audioCacheService.isCached(file));
		}
		else
		{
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
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		
		int id = item.getItemId();

		// Each menu id is routed to the matching service call. When the cache service is not
		// bound, download and delete fall back to startService intents.
		if (id == R.id.preferences)
		{
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
		}
		else if (id == R.id.stop)
		{
			if (isPlaylistPlaying())
			{
				Intent serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(serviceIntent);
			}
		}
		else if (id == R.id.download)
		{
			if (audioCacheService != null)
			{
				audioCacheService.downloadAudio(getCurrentFile(), false, false);
			}
			else
			{
				Intent intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", getCurrentFile());
				intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", false);
				startService(intent);
			}
		}
		else if (id == R.id.cancel_download)
		{
			if (audioCacheService != null)
				audioCacheService.cancelDownload(getCurrentFile());
		}
		else if (id == R.id.delete)
		{
			if (audioCacheService != null)
			{
				audioCacheService.deleteAudio(getCurrentFile());
			}
			else
			{
				Intent intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", getCurrentFile());
				startService(intent);				
			}
		}
		else if (id == R.id.rewind)
		{
			if (isPlaylistPlaying())
			{
				audioService.seekTo(0);

				if (audioCacheService != null)
				{
					if (playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();

						if (currentItem != null)
							audioCacheService.setPriority(currentItem.uri, 0);
					}
				}

				if (getSeekBar() != null)
				{
					if (isCurrentTrackActive())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
		}
		else if (id == R.id.goto_current_track)
		{
			// Jumps to the playlist's current index, or shows a toast when there is none or when
			// no playlist is loaded.
			if (playlist != null)
			{
				int index = playlist.getCurrentIndex();

				if (index != -1)
				{
					showTrack(index);
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.share)
		{
			// Builds text as the title, an optional parenthesis of artist, album and an
			// abbreviated parsed date joined by ", ", then a space and the media URI. For example,
			// title "Ep", artist "A" and album "B" without a date give "Ep (A, B) uri". A date
			// that does not parse is left out.
			String subject = getTitle().toString();
			String message = "";

			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);

				if (audioItem != null)
				{
					message = audioItem.title;

					String artist = audioItem.artist;
					String album = audioItem.album;
					String date = audioItem.date;
					boolean hasArtist = artist != null && artist.length() > 0;
					boolean hasAlbum = album != null && album.length() > 0;
					boolean hasDate = date != null && date.length() > 0;

					if (hasArtist || hasAlbum || hasDate)
					{
						message += " (";

						if (hasArtist)
						{
							message += artist;

							if (hasAlbum)
								message += ", " + album;

							if (hasDate)
							{
								Date parsedDate = DateParser.parse(date);

								if (parsedDate != null)
									message += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
						else if (hasAlbum)
						{
							message += album;

							if (hasDate)
							{
								Date parsedDate = DateParser.parse(date);

								if (parsedDate != null)
									message += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
						else if (hasDate)
						{
							Date parsedDate = DateParser.parse(date);

							if (parsedDate != null)
								message += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}

						message += ")";
					}

					message += " ";

					// append media URL
					message += audioItem.uri;
				}
			}
			else
			{
				// Without a playlist, the activity title stands in as the shared text.
				message = subject;
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			// The message is wrapped in the listening_to format string and handed to any app that
			// accepts plain text.
			sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, message));
			startActivity(sendIntent);
		}
		else
		{
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	/**
	 * Looks up the seek bar only when the field is null. onStop clears it, so the first use after
	 * a restart finds it again.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		return seekBar;
	}

	/**
	 * Starts the service so the command is delivered, then binds when not connected so
	 * onServiceConnected refreshes the UI. When already connected, the UI is refreshed at once.
	 */
	private void startAudioService(Intent intent)
	{
		// start the audio playback service (this will initialize the audio player if necessary) 
		startService(intent);
		
		if (!audioServiceConnected)
		{
			// bind so that onServiceConnected() updates the service reference and the UI
			audioServiceBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateProgressUi();
		}
	}

	/**
	 * True only for a non-empty URI equal to the shown track's file. A null or empty extra never
	 * matches.
	 */
	private boolean isCurrentFile(String fromUri)
	{
		return fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile());
	}

	/**
	 * False while the cache service is unbound. Otherwise true for every status except QUEUED,
	 * DOWNLOADING, DOWNLOADED and PLAYING, so NONE, CANCELLED or ERROR allow a new download.
	 */
	private boolean canDownload(String fromUri)
	{
		boolean canDownload = false;

		if (audioCacheService != null)
		{
			CacheStatus status = audioCacheService.getStatus(fromUri);

			if (status != CacheStatus.QUEUED &&
				status != CacheStatus.DOWNLOADING &&
				status != CacheStatus.DOWNLOADED &&
				status != CacheStatus.PLAYING)
			{
				canDownload = true;
			}
		}

		return canDownload;
	}

	/**
	 * True only while the cache reports QUEUED or DOWNLOADING for the file, and false when the
	 * service is unbound.
	 */
	private boolean isQueuedOrDownloading(String fromUri)
	{
		boolean queuedOrDownloading = false;

		if (audioCacheService != null)
		{
			CacheStatus status = audioCacheService.getStatus(fromUri);

			if (status == CacheStatus.QUEUED ||
				status == CacheStatus.DOWNLOADING)
			{
				queuedOrDownloading = true;
			}
		}

		return queuedOrDownloading;
	}

	/**
	 * Stricter than isPlaylistPlaying: the service must hold this playlist and also sit at the
	 * shown index.
	 */
	private boolean isCurrentTrackActive()
	{
		return
			audioService != null &&
			playlist != null &&
			playlist.isSameAs(audioService.getPlaylist()) &&
			audioService.currentIndex == trackIndex;
	}

	private boolean isPlaylistPlaying()
	{
		return
			audioService != null &&
			playlist != null &&
			playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Returns an empty string when there is no playlist or no item at the shown index. The
	 * receivers require a non-empty URI before comparing, so no broadcast can match it.
	 */
	private String getCurrentFile()
	{
		AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
		return item != null ? item.uri : "";
	}

	/**
	 * Recomputes the visibility of download, cancel and delete, and calls
	 * supportInvalidateOptionsMenu only when at least one item actually changed. Unlike
	 * onPrepareOptionsMenu, the cancel item here is shown only while the status is DOWNLOADING.
	 */
	private void updateDownloadMenuItems()
	{
		boolean invalidate = false;

		boolean validSetup = audioCacheService != null && playlist != null;

		if (validSetup)
		{
			String file = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isRemoteFile = item != null && item.isRemote() && !audioCacheService.isCached(file);

			if (downloadItem != null)
			{
				boolean visible = downloadItem.isVisible();
				boolean enabled = isRemoteFile && canDownload(file);

				if (visible != enabled)
				{
					downloadItem.setVisible(enabled);
					invalidate = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				boolean visible = cancelDownloadItem.isVisible();
				boolean enabled =
					isRemoteFile &&
					audioCacheService != null &&
					audioCacheService.getStatus(file) == CacheStatus.DOWNLOADING;

				if (visible != enabled)
				{
					cancelDownloadItem.setVisible(enabled);
					invalidate = true;
				}
			}

			if (deleteItem != null)
			{
				boolean visible = deleteItem.isVisible();
				boolean enabled = item != null && item.isRemote() && audioCacheService.isCached(file);

				if (visible != enabled)
				{
					deleteItem.setVisible(enabled);
					invalidate = true;
				}
			}
		}
		else
		{
			// Without the cache service or a playlist, any visible download-related item is
			// hidden.
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				invalidate = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}

			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				invalidate = true;
			}
		}

		if (invalidate)
			supportInvalidateOptionsMenu();
	}

	/**
	 * Shows the go-to item while the service holds this playlist and its current index differs
	 * from the shown track. The menu is redrawn only when the visibility actually flips.
	 */
	private void updateGotoMenuItem()
	{
		if (gotoTrackItem != null)
		{
			boolean currentVisible = gotoTrackItem.isVisible();
			boolean newVisible = audioService != null &&
								 trackIndex != -1 &&
								 isPlaylistPlaying() &&
								 playlist != null &&
								 playlist.getCurrentIndex() != trackIndex;

			if (currentVisible != newVisible)
			{
				gotoTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Does nothing while the cache service is unbound, so the status line keeps its previous text.
	 */
	private void updateCacheStatus(String file)
	{
		if (audioCacheService != null)
		{
			CacheStatus status = audioCacheService.getStatus(file);
			setCacheStatus(status);
		}
	}

	private void updateProgressUi()
	{
		// The SeekBar range comes from the AudioService, so the UI is only
		// updated once the service is connected.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
			
		if (seekBar != null)
		{
			if (audioService != null)
			{
				boolean isCurrentItem =
					(playlist != null &&
					 playlist.isSameAs(audioService.getPlaylist()) &&
					 audioService.currentIndex == trackIndex);

				// For the active and prepared track, the seek bar range and position come from the
				// service, and a non-positive position or duration is shown as "0:00".
				if (audioService.isPrepared() && isCurrentItem)
				{
					seekBar.setMax(audioService.getDuration());
	
					int currentPosition = audioService.getPosition();
					
					if (currentPosition > 0)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.formatTime(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);		// explicitly set the progress to 0
						setCurrentTime("0:00");		// reset the current time as well
					}		
	
					int totalPosition = audioService.getDuration();
					
					if (totalPosition > 0)
					{
						setTotalTime(TimeFormatter.formatTime(totalPosition));
					}
					else
					{
						setTotalTime("0:00");
					}		
						
					if (audioService.isPlaying())
					{
						// Starts the one-second refresh loop. progressUpdater reschedules itself
						// for as long as the service keeps playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					// For any other track, the position saved in the cache is shown. With no cache
					// service or no item, the bar is just set to zero and the time text is left as
					// it was.
					AudioItem item = null;
					
					if (playlist != null)
						item = playlist.getItem(trackIndex);
					
					if (audioCacheService != null && item != null)
					{
						int priority = audioCacheService.getPriority(item.uri);
						
						if (priority > 0)
						{
							seekBar.setProgress(priority);
							setCurrentTime(TimeFormatter.formatTime(priority));
						}
						else
						{
							seekBar.setProgress(0);		// explicitly set the progress to 0
							setCurrentTime("0:00");		// reset the current time as well
						}
					}
					else
					{
						seekBar.setProgress(0);
					}
				}

				// The listener is set again on each call. A drag seeks the service only when this
				// track is the active one, but the dragged position is always saved to the cache.
				// A later play therefore starts from it, because playTrack reads the seek bar.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							boolean isCurrentItem =
								(playlist != null &&
								 playlist.isSameAs(audioService.getPlaylist()) &&
								 audioService.currentIndex == trackIndex);

							if (isCurrentItem)
								audioService.seekTo(progress);

							setCurrentTime(TimeFormatter.formatTime(progress));
							
							// and say so to the cache service
							if (audioCacheService != null)
								audioCacheService.setPriority(getCurrentFile(), progress);
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				// The Pause button shows only when the service is playing and the active item is
				// this track.
				updatePlayPauseButtons(audioService.isPlaying() && isCurrentItem);
			}
		}
	}

	/**
	 * Shows exactly one of Play or Pause and points clicks on the surrounding button area at the
	 * opposite action. While playing, a tap on that area pauses.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null)
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);

		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	/**
	 * Updates the seek bar and time label once a second from the service while the shown track is
	 * active. It keeps rescheduling while playing; pausing, stopping, unbinding or clearing
	 * seekBar in onStop ends the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run()
		{
			if (seekBar != null && audioService != null)
			{
				if (audioService.isPlaying() || audioService.isPaused())
				{
					boolean isCurrentItem =
						(playlist != null &&
						 playlist.isSameAs(audioService.getPlaylist()) &&
						 audioService.currentIndex == trackIndex);

					if (isCurrentItem)
					{
						int currentPosition = audioService.getPosition();
						
						if (currentPosition > 0)
						{
							seekBar.setProgress(currentPosition);
							setCurrentTime(TimeFormatter.formatTime(currentPosition));
						}
						else
						{
							seekBar.setProgress(0);		// explicitly set the progress to 0
							setCurrentTime("0:00");		// reset the current time as well
						}						
					}
					
					if (audioService.isPlaying())
					    seekBar.postDelayed(progressUpdater, 1000);  // run again
				}
			}
		}
	};

	/**
	 * Switches the screen to the given track. An index for which the playlist returns no item
	 * leaves everything, including trackIndex, unchanged.
	 */
	private void showTrack(int track)
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(track);

			if (item != null)
			{
				trackIndex = track;

				String title = item.title;
				String description = item.description;
				String date = "";

				if (item.date != null && item.date.length() > 0)
				{
					Date parsedDate = DateParser.parse(item.date);
					Date now = new Date();

					// A parsable date becomes relative text measured against now, at minute
					// resolution with abbreviated units and month. An unparsable date is shown as
					// its raw string.
					if (parsedDate != null)
						date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					else
						date = item.date;
				}

				TextView text = (TextView)findViewById(R.id.title_text);

				if (text != null)
					text.setText(title);

				text = (TextView)findViewById(R.id.track_text);

				if (trackIndex != -1 && playlist != null)
				{
					// Track numbers are shown 1-based: index 0 in a playlist of 12 gives x_of_y
					// filled with 1 and 12.
					String trackNumberText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					
					if (text != null)
					{
						text.setText(trackNumberText);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (text != null)
						text.setVisibility(View.GONE);
				}

				text = (TextView)findViewById(R.id.date_text);

				if (date != null && date.length() > 0)
				{
					if (text != null)
					{
						text.setText(date);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (text != null)
						text.setVisibility(View.GONE); 
				}

				text = (TextView)findViewById(R.id.description_text);

				if (text != null)
				{
					if (description != null)
						text.setText(description);
					else
						text.setText(getString(R.string.no_description));
				}
					
				String artistName = item.artist != null ? item.artist : "";

				TextView heading = (TextView)findViewById(R.id.artist_heading);
				View line = findViewById(R.id.artist_line);
				TextView artist = (TextView)findViewById(R.id.artist_text);

				// The artist heading, its separator line and the name are shown together, and all
				// are hidden when the artist is null or empty.
				if (artistName.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);

					if (line != null)
						line.setVisibility(View.VISIBLE);

					if (artist != null)
					{
						artist.setText(artistName);
						artist.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);

					if (line != null)
						line.setVisibility(View.GONE);

					if (artist != null)
						artist.setVisibility(View.GONE);
				}
				
				updateCacheStatus(item.uri);

				// The range is item.duration multiplied by 1000, so a duration of 90 gives a max
				// of 90000. updateProgressUi replaces it with the service's duration once this
				// track is prepared. A zero duration leaves the previous total time and range in
				// place.
				if (item.duration > 0)
				{
					setTotalTime(TimeFormatter.formatDuration(item.duration));
					
					if (getSeekBar() != null)
						seekBar.setMax(item.duration * 1000);
				}
				// Restores the saved position after the range is set, so the progress is not
				// clamped by an older, smaller max.
				restoreCachedPosition(item.uri);
				
				updateGotoMenuItem();
				updateDownloadMenuItems();

				// update state of Play/Pause buttons
				if (audioService != null)
				{
					updatePlayPauseButtons(audioService.isPlaying());

					PlaybackState state = audioService.getState();

					if (state == PlaybackState.Playing)
					{
						updateProgressUi();
						startBlinking();
						setCacheStatus(resolveCacheState(getCurrentFile(), CacheStatus.PLAYING));
					}
					else if (state == PlaybackState.Paused)
					{
						stopBlinking();
						setCacheStatus(CacheStatus.PAUSED);
					}
					else if (state == PlaybackState.Stopped)
					{
						resetSeekBar();
						startBlinking();
						setCacheStatus(resolveCacheState(getCurrentFile(), CacheStatus.STOPPED));
					}
					else if (state == PlaybackState.Preparing)
					{
						startBlinking();

						if (playlist != null)
						{
							AudioItem trackItem = playlist.getItem(trackIndex);

							if (trackItem != null)
							{
								if (trackItem.isRemote() &&
									(audioCacheService == null ||
									 !audioCacheService.isCached(trackItem.uri)))
								{
									setStatusMessage(getString(R.string.buffering));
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
	 * STOPPED and READY clear the status line. Every other status shows its label from
	 * CacheStatus.getLabel.
	 */
	private void setCacheStatus(CacheStatus status)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);

		if (statusText != null)
		{
			if (status != CacheStatus.STOPPED && status != CacheStatus.READY)
				statusText.setText(status.getLabel(this));
			else
				statusText.setText("");
		}
	}

	private boolean shareEnabled = true;

	/**
	 * Plays the shown track according to its kind. Assets and local files play at once from the
	 * seek-bar position. Remote files play from the cache when cached, otherwise they stream or
	 * download first depending on the mode. Live-stream items start nothing here.
	 */
	private void playTrack(PlayMode playerMode)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			// hand our playlist to the service
			if (audioService != null)
			{
				// The service gets this playlist before the PLAY intent arrives, so the
				// TRACK_INDEX in that intent refers to our items.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			AudioItem item = playlist.getItem(trackIndex);

			if (item != null)
			{
				if (item.isAsset())  // asset?
				{
					Intent startAudioServiceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					startAudioServiceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", trackIndex);
					startAudioServiceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);

					// don't reset playback position when resuming
					int seekPosition = getSeekPosition();
					startAudioServiceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_TO", seekPosition);

					if (audioCacheService != null)
						audioCacheService.setPriority(item.uri, seekPosition);

					setCacheStatus(CacheStatus.PLAYING);
					startAudioService(startAudioServiceIntent);
				}
				else if (item.isLocalFile())  // local file?
				{
					Intent startAudioServiceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					startAudioServiceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", trackIndex);
					startAudioServiceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);

					// don't reset playback position when resuming
					int seekPosition = getSeekPosition();
					startAudioServiceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_TO", seekPosition);

					if (audioCacheService != null)
						audioCacheService.setPriority(item.uri, seekPosition);

					setCacheStatus(CacheStatus.PLAYING);
					startAudioService(startAudioServiceIntent);
				}
				else if (item.isLiveStream())  // live stream?
				{
				}
				else if (item.isRemote())  // remote?
				{
					// Every remote path depends on the cache service. While it is unbound, the
					// user only sees an error toast.
					if (audioCacheService != null)
					{
						if (audioCacheService.isCached(item.uri))
						{
							Intent startAudioServiceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

							startAudioServiceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", trackIndex);
							startAudioServiceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);

							// don't reset playback position when resuming
							int seekPosition = getSeekPosition();

							startAudioServiceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_TO", seekPosition);
							
							audioCacheService.setPriority(item.uri, seekPosition);

							// If the service is already streaming this item, the status stays
							// STREAMING. Otherwise playback from the cached copy is labelled
							// PLAYING.
							boolean resumingDownloadPlayback =
								audioService != null &&
								isCurrentFile(audioService.getCurrentItem().uri) &&  // the service has our item
								audioService.isStreaming();
							
							if (resumingDownloadPlayback)
								setCacheStatus(CacheStatus.STREAMING);
							else
								setCacheStatus(CacheStatus.PLAYING);

							startAudioService(startAudioServiceIntent);
						}
						else
						{
							// In stream mode the item plays at once. The label is PLAYING when the
							// service already plays this item from the cache and STREAMING
							// otherwise.
							if (playerMode == PlayMode.STREAM)
							{
								Intent startAudioServiceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								startAudioServiceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", trackIndex);
								startAudioServiceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);

								// don't reset playback position when resuming
								int seekPosition = getSeekPosition();
								startAudioServiceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_TO", seekPosition);

								audioCacheService.setPriority(item.uri, seekPosition);

								boolean resumingStreamPlayback =
									audioService != null &&
									isCurrentFile(audioService.getCurrentItem().uri) &&  // the service has our item
									audioService.isPlayingFromCache();

								if (resumingStreamPlayback)
									setCacheStatus(CacheStatus.PLAYING);
								else
									setCacheStatus(CacheStatus.STREAMING);

								startAudioService(startAudioServiceIntent);
							}
							else if (canDownload(item.uri))
							{
								String file = item.uri;

								if (file != null && file.length() > 0)
								{
									// The position is saved before the download starts, so
									// playback started by the cache receiver can resume from it. A
									// failed start or missing external storage shows a toast
									// instead.
									if (StorageUtils.isExternalStorageAvailable())
									{
										// retain play position
										audioCacheService.setPriority(item.uri, getSeekPosition());

										// the cache receiver starts playback once the file is downloaded
										boolean started = audioCacheService.downloadAudio(file, false, true);

										if (!started)
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
									else
									{
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
	
	/**
	 * Looks up the label lazily, and the blink timer relies on this reference once it exists.
	 */
	private void setCurrentTime(String currentTime)
	{
		if (currentTimeText == null)
			currentTimeText = (TextView)findViewById(R.id.time_current);

		if (currentTimeText != null)
			currentTimeText.setText(currentTime);
	}

	private void setTotalTime(String totalTime)
	{
		if (totalTimeText == null)
			totalTimeText = (TextView)findViewById(R.id.time_total);

		if (totalTimeText != null)
			totalTimeText.setText(totalTime);
	}

	/**
	 * Shares the status TextView with setCacheStatus, so whichever runs last decides the text
	 * shown.
	 */
	private void setStatusMessage(String message)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);

		if (statusText != null)
			statusText.setText(message);
	}

	/**
	 * The progress-bar reference is shared with the downloader receiver, which also looks it up
	 * lazily.
	 */
	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);

		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * Marks the file PAUSED in the cache before sending the PAUSE intent, but only when the
	 * service is on this playlist at the shown index.
	 */
	private void pausePlayback()
	{
		if (audioService != null && playlist != null)
		{
			boolean currentTrackActive =
				(playlist.isSameAs(audioService.getPlaylist()) &&
				 audioService.currentIndex == trackIndex);

			if (currentTrackActive)
			{
				if (audioCacheService != null)
					audioCacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);

				Intent serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(serviceIntent);
			}
		}
	}

	/**
	 * Only a positive saved position moves the seek bar and time label. A zero or missing position
	 * leaves them as they are.
	 */
	private void restoreCachedPosition(String url)
	{
		if (audioCacheService != null)
		{
			int priority = audioCacheService.getPriority(url);

			if (priority > 0)
			{
				// update seekbar
				if (getSeekBar() != null)
				{
					seekBar.setProgress(priority);
					setCurrentTime(TimeFormatter.formatTime(priority));
				}
			}
		}
	}

	/**
	 * Returns 0 when the layout has no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekPosition()
	{
		int position = 0;

		if (getSeekBar() != null)
			position = seekBar.getProgress();

		return position;
	}

	/**
	 * Zeroes the seek bar if it can be found and always resets the time label to "0:00".
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
			seekBar.setProgress(0);

		setCurrentTime("0:00");
	}

	/**
	 * Forces the label visible after stopping, because the timer may have stopped during an
	 * invisible phase.
	 */
	private void stopBlinking()
	{
		if (blinkTimer != null)
			blinkTimer.stop();
		if (currentTimeText != null)
			currentTimeText.setVisibility(View.VISIBLE);
	}

	/**
	 * Blinking starts only once the time label has been looked up, and the label is made visible
	 * at the start.
	 */
	private void startBlinking()
	{
		if (blinkTimer != null)
		{
			if (currentTimeText != null)
			{
				blinkTimer.start();
				currentTimeText.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int rgbVibrant, int textColor)
	{
		// A value of -1 means no vibrant color was found, and the control and header backgrounds
		// keep their colors. The text color is applied in both cases, and applyToolbarColor turns
		// -1 into the theme default.
		if (rgbVibrant != -1)
		{
			swatchColor = rgbVibrant;

			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

			if (controls != null)
				controls.setBackgroundColor(swatchColor);

			LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);

			if (episodeHeader != null)
				episodeHeader.setBackgroundColor(swatchColor);
		}

		applyToolbarColor(textColor);
	}
}
