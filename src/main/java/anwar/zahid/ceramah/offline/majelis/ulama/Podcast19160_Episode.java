/*
 * Shows one episode of a podcast playlist and drives its playback and offline copy through two
 * bound services: AudioService plays audio and AudioCacheService downloads files and keeps a
 * status and a saved position for each URI. onStart loads the playlist, shows the track and binds
 * both services; onStop saves the cache and releases everything. Until the connection callbacks
 * arrive, audioService and cacheService are null, so almost every method checks them and the
 * callbacks fill in what was skipped. showTrack renders the chosen track, and playTrack decides
 * whether to play a local, asset or cached file, stream it, or queue a download. Three broadcast
 * receivers keep the status line, seek bar, play/pause buttons and menus in step with the
 * services.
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
 * Detail screen for a single track. The base activity calls the setContentView() hook below for
 * the layout and onToolbarSwatchReady once toolbar colours are known.
 */
public class Podcast19160_Episode extends AndromoActivity {
	/********** Private fields *************/
	private AudioService audioService;
	/**
	 * Null until cacheConnection connects, and again after onStop or a disconnect.
	 */
	private AudioCacheService cacheService;
	/**
	 * Receivers exist only between onStart and onStop; a non-null field means the receiver is
	 * registered.
	 */
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Set before bindService so a second onStart does not bind again while a connection is still
	 * pending; onStop unbinds if either this or serviceBound is set.
	 */
	private boolean serviceBindRequested;
	private boolean cacheBindRequested;
	/**
	 * True only after onServiceConnected obtained a non-null service.
	 */
	private boolean serviceBound;
	private boolean cacheBound;
	/**
	 * Flipped on each blinker tick to alternate the visibility of the current-time text.
	 */
	private boolean blinkVisible;
	/**
	 * Static and not assigned anywhere in this class; when false, the download context entries and
	 * the download option items stay hidden.
	 */
	private static boolean downloadAllowed = true;

	/**
	 * Shared by every instance; isParentReachable consults it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/********** Internal fields ************/
	private static final String KEY_TRACK_INDEX = "Track";
	/**
	 * When the service already holds an equal playlist, this field is replaced by the service's
	 * own instance, so both sides see the same current index and playback state.
	 */
	private Playlist playlist;
	/**
	 * -1 until onCreate looks up the podcast id.
	 */
	int appId = -1;
	/**
	 * -1 means no track is shown; showTrack sets it only for an index whose item exists, and
	 * onSaveInstanceState keeps it across recreation.
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = true;
	/**
	 * Overwritten from preferences in each onStart; the play button and the PLAY context entry use
	 * it, while the STREAM entry always streams.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	// Widget caches
	private ProgressBar downloadProgress;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView statusText;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private SeekBar seekBar;
	// Container for play/pause buttons for context menus
	private View buttonsLayout;

	// Handler used for delayed status updates
	private final Handler uiHandler = new Handler();

	// Colors
	private int toolbarColor;
	/**
	 * Default text colour, used until applyToolbarColor resolves one from the theme or the toolbar
	 * swatch.
	 */
	private int textColor = 0xDFFFFFFF;

	/**
	 * Name of the cache file: requested when the cache service connects, saved in onStop, and
	 * matched against the LOADED broadcast.
	 */
	private final static String KEY_CACHE_FILE_NAME = "Podcast19160_cache.dat";

	public Podcast19160_Episode() {
		super();
	}

	/********** Private methods ************/

	private SeekBar getSeekBar() {
		// Looks the view up lazily because onStop clears the field; returns null when the layout
		// has no seek bar.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	/**
	 * A status of NONE, or no bound cache service, falls back to defaultStatus; any other stored
	 * status wins. For example, with default PLAYING and a stored DOWNLOADED, the label shows
	 * DOWNLOADED.
	 */
	private CacheItem.CacheStatus resolveStatus(String Uri, CacheItem.CacheStatus defaultStatus) {
		CacheItem.CacheStatus status;

		if (cacheService != null) {
			status = cacheService.getStatus(Uri);
		} else {
			status = CacheItem.CacheStatus.NONE;
		}

		if (status == CacheItem.CacheStatus.NONE) {
			status = defaultStatus;
		}

		return status;
	}

	private void applyToolbarColor(int swatchTextColor) {
		// -1 means no swatch colour: the text colour comes from the toolbar theme attribute, and
		// if that attribute resolves to 0 the previous textColor is kept.
		if (swatchTextColor == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0) {
				textColor = ThemeUtils.toColor(ThemeUtils.resolveTheme(this, toolbarTheme));
			}
		} else {
			textColor = swatchTextColor;
		}

		ImageView playView = (ImageView) findViewById(R.id.play);

		if (playView != null) {
			// SRC_IN keeps the icon's shape but replaces its pixels with the text colour.
			playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);

		if (pauseView != null) {
			pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);

		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(textColor);
		}

		TextView statusTextView = (TextView) findViewById(R.id.status_text);

		if (statusTextView != null) {
			statusTextView.setTextColor(textColor);
		}

		TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);

		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(textColor);
		}

		TextView trackTextView = (TextView) findViewById(R.id.track_text);

		if (trackTextView != null) {
			trackTextView.setTextColor(textColor);
		}

		TextView dateTextView = (TextView) findViewById(R.id.date_text);

		if (dateTextView != null) {
			dateTextView.setTextColor(textColor);
		}
	}

	/**
	 * Reads playMode at click time, so the preference loaded in onStart takes effect without
	 * rebuilding the listener.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			playTrack(playMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Pausing only acts when this screen's track is the one the service is playing.
	 */
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * startService keeps the service alive beyond the binding. When it is already bound,
	 * onServiceConnected will not fire again, so the UI is refreshed directly instead.
	 */
	private void startAndBindService(Intent startIntent) {
		startService(startIntent);

		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshPlayerState();
		}
	}

	/**
	 * One instance each; setPlayPauseVisible swaps them onto the buttons container so a tap
	 * anywhere on it toggles.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Only adds the entry if the menu lacks that id, so branches that offer the same command
	 * cannot duplicate it.
	 */
	private static void addMenuItemIfAbsent(ContextMenu menu, int id, int textId) {
		MenuItem existingItem = menu.findItem(id);

		if (existingItem == null) {
			menu.add(Menu.NONE, id, Menu.NONE, textId);
		}
	}

	// Context menu ID's
	private final static int CONTEXT_MENU_START_DOWNLOAD_AND_PLAY = 11;
	/**
	 * Ids for the context menu entries, dispatched in onContextItemSelected; each must be unique
	 * within the menu.
	 */
	private final static int CONTEXT_MENU_START_DOWNLOAD = 12;
	private final static int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private final static int CONTEXT_MENU_STREAM = 14;
	private final static int CONTEXT_MENU_PLAY = 15;
	private final static int CONTEXT_MENU_PAUSE = 16;
	private final static int CONTEXT_MENU_STOP = 17;
	private final static int CONTEXT_MENU_REWIND = 18;
	private final static int CONTEXT_MENU_DELETE = 19;

	// Option menu items
	private MenuItem goToTrackItem;
	/**
	 * Captured in onCreateOptionsMenu and null until the menu exists, which is why each updater
	 * checks them.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * STOPPED and READY blank the line; every other status shows its own label. The view is looked
	 * up again after onStop has cleared it.
	 */
	private void setStatusText(CacheItem.CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Does nothing unless a playlist is loaded and trackIndex is valid. Local files and assets
	 * always play directly; remote non-live items play the cached copy if one exists, otherwise
	 * stream in STREAM mode or queue a download in any other mode. Each playback path sends a PLAY
	 * intent carrying the track index, player type 2 and the seek bar position, and records that
	 * position in the cache service.
	 */
	private void playTrack(PlayMode playMode) {
		if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
			// Make the service use this playlist
			if (audioService != null) {
				// The playlist goes to the service before the PLAY intent, so the TRACK_INDEX
				// extra refers to this playlist's order.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			
			if (item != null) {
				// Files on the device need no cache service; the position is stored only if the
				// cache service happens to be bound.
				if (item.isLocalFile() || item.isAsset()) {
					Intent startIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PLAY", null,
												getApplicationContext(), AudioService.class);
				
					startIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", trackIndex);
					startIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
					int seekTo = getSeekPosition();
					startIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_TO", seekTo);
					if (cacheService != null) cacheService.setPriority(item.uri, seekTo);
					
					setStatusText(CacheItem.CacheStatus.PLAYING);
					startAndBindService(startIntent);
					
				} else {
					// Remote items that can't be streamed directly but can be downloaded
					if (!item.isLiveStream() && item.isRemote()) {
						if (cacheService != null) {
							// Cached remote copy: the label says STREAMING only if the service is
							// already streaming this same URI, otherwise PLAYING.
							if (cacheService.isCached(item.uri)) {
								Intent startIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PLAY", null,
														getApplicationContext(), AudioService.class);
				
								startIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", trackIndex);
								startIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
								int seekTo = getSeekPosition();
								startIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_TO", seekTo);
								
								cacheService.setPriority(item.uri, seekTo);
							
								if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri)
																&& audioService.isStreaming()) {
									setStatusText(CacheItem.CacheStatus.STREAMING);
								} else {
									setStatusText(CacheItem.CacheStatus.PLAYING);
								}
								
								startAndBindService(startIntent);

							} else {
								// Not cached and streaming chosen: the label says PLAYING only if
								// the service is already playing this same URI from cache,
								// otherwise STREAMING.
								if (playMode == PlayMode.STREAM) {
									Intent startIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PLAY", null,
																		getApplicationContext(), AudioService.class);
			
									startIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", trackIndex);
									startIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
									int seekTo = getSeekPosition();
									startIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_TO", seekTo);
									
									cacheService.setPriority(item.uri, seekTo);

									if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri)
																&& audioService.isPlayingFromCache()) {
										setStatusText(CacheItem.CacheStatus.PLAYING);
									} else {
										setStatusText(CacheItem.CacheStatus.STREAMING);
									}
									
									startAndBindService(startIntent);
									
								} else {
									// Download mode queues the file with the same arguments the
									// download-and-play context entry uses, and only when the
									// cache status permits a new download.
									if (canDownload(item.uri)) {
										String Uri = item.uri;
				
										if ((Uri != null) && (Uri.length() > 0)) {
											if (StorageUtils.isExternalStorageAvailable()) {
												cacheService.setPriority(item.uri, getSeekPosition());

												// A false return means the cache service did not
												// start the download; the user gets a long toast.
												if (!cacheService.downloadAudio(Uri, false, true)) {
													Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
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
							// Remote items cannot be played or downloaded without the cache
							// service, so the user is told instead.
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	/**
	 * Exactly one of play or pause is shown: pause while playing, play otherwise. The container's
	 * click listener follows the same state.
	 */
	private void setPlayPauseVisible(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (buttonsLayout == null) {
			buttonsLayout = findViewById(R.id.buttons);
		}

		if (buttonsLayout != null) {
			buttonsLayout.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	// Whether the item may be downloaded, not just whether it is missing from the cache
	private boolean canDownload(String Uri) {
		// False without a cache service. Statuses such as NONE, CANCELLED or ERROR allow a new
		// download; QUEUED, DOWNLOADING, DOWNLOADED and PLAYING do not.
		boolean returnValue = false;

		if (cacheService != null) {
			CacheItem.CacheStatus status = cacheService.getStatus(Uri);
			
			if (    status != CacheItem.CacheStatus.QUEUED
				&&	status != CacheItem.CacheStatus.DOWNLOADING
				&&	status != CacheItem.CacheStatus.DOWNLOADED
				&&	status != CacheItem.CacheStatus.PLAYING) {
			
				returnValue = true;
			}
		}

		return returnValue;
	}

	/**
	 * If the playlist has no item at this index, nothing changes, including trackIndex. Otherwise
	 * it fills the text views, then the cache status and saved position, then the menus, and
	 * finally lets the service's playback state override the status line.
	 */
	private void showTrack(int trackIndex) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			
			if (item != null) {
				this.trackIndex = trackIndex;

				String title = item.title;
				String description = item.description;
				String date = "";

				// A parsable date is shown relative to now at minute granularity with abbreviated
				// words; an unparsable one is shown as the raw string; an empty one hides the date
				// view.
				if ((item.date != null) && item.date.length() > 0) {
					Date theDate = DateParser.parse(item.date);
					Date now = new Date();

					if (theDate != null) {
						date = DateUtils.getRelativeTimeSpanString(theDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
																DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						date = item.date;
					}
				}

				TextView titleTextView = (TextView) findViewById(R.id.title_text);

				if (titleTextView != null) {
					titleTextView.setText(title);
				}

				TextView trackTextView = (TextView) findViewById(R.id.track_text);

				if ((this.trackIndex != -1) && (playlist != null)) {
					// The counter is one-based: index 0 in a 12-item playlist gives the values 1
					// and 12 to the x_of_y string.
					String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
					
					if (trackTextView != null) {
						trackTextView.setText(trackText);
						trackTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackTextView != null) {
						trackTextView.setVisibility(View.GONE);
					}
				}

				TextView dateTextView = (TextView) findViewById(R.id.date_text);

				if ((date != null) && (date.length() > 0)) {
					if (dateTextView != null) {
						dateTextView.setText(date);
						dateTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateTextView != null) {
						dateTextView.setVisibility(View.GONE);
					}
				}

				TextView descriptionTextView = (TextView) findViewById(R.id.description_text);

				if (descriptionTextView != null) {
					if (description != null) {
						descriptionTextView.setText(description);
					} else {
						descriptionTextView.setText(getString(R.string.no_description));
					}
				}

				// A null artist counts as empty, and then the heading, divider line and artist
				// text are all hidden together.
				String artist = (item.artist != null) ? item.artist : "";
				
				TextView topicTextView = (TextView) findViewById(R.id.artist_heading);
				View topicLineView = findViewById(R.id.artist_line);
				TextView topicTextView2 = (TextView) findViewById(R.id.artist_text);

				if (artist.length() > 0) {
					if (topicTextView != null) {
						topicTextView.setVisibility(View.VISIBLE);
					}

					if (topicLineView != null) {
						topicLineView.setVisibility(View.VISIBLE);
					}

					if (topicTextView2 != null) {
						topicTextView2.setText(artist);
						topicTextView2.setVisibility(View.VISIBLE);
					}
				} else {
					if (topicTextView != null) {
						topicTextView.setVisibility(View.GONE);
					}

					if (topicLineView != null) {
						topicLineView.setVisibility(View.GONE);
					}

					if (topicTextView2 != null) {
						topicTextView2.setVisibility(View.GONE);
					}
				}

				// Shows the cache status first; the playback-state block below overrides it when
				// the service is bound.
				updateCacheStatus(item.uri);

				if (item.duration > 0) {
					// The seek bar maximum is item.duration scaled by 1000, so a duration of 90
					// gives a maximum of 90000. Items without a positive duration keep the
					// previous maximum.
					setTotalTime(TimeFormatter.formatDuration(item.duration));

					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}
				// Runs after the maximum is set, because a SeekBar clamps progress to its current
				// maximum.
				restoreCachedProgress(item.uri);

				updateGoToTrackItem();
				updateMenuItems();
				
				if (audioService != null) {
					setPlayPauseVisible((audioService.isPlaying()));

					// Mirrors the STATE_CHANGED handling in AudioServiceReceiver, so a reopened
					// screen shows the same state a live broadcast would have produced.
					AudioService.PlaybackState playbackState = audioService.getState();

					if (playbackState == AudioService.PlaybackState.Playing) {
						refreshPlayerState();
						startBlinking();
						setStatusText(resolveStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
					} else if (playbackState == AudioService.PlaybackState.Paused) {
						stopBlinking();
						setStatusText(CacheItem.CacheStatus.PAUSED);
					} else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetProgress();
						startBlinking();
						setStatusText(resolveStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
					} else if (playbackState == AudioService.PlaybackState.Preparing) {
						// While preparing, a remote track with no cached copy shows the buffering
						// message instead of a cache status.
						startBlinking();

						if (playlist != null) {
							AudioItem _item = playlist.getItem(this.trackIndex);
							
							if (_item != null) {
								if (_item.isRemote()) {
									if ((cacheService == null) || !cacheService.isCached(_item.uri)) {
										setStatusMessage(getString(R.string.buffering));
									}
								}
							}
						}
					}
				}

				String screenName = getActivityTitleForAnalytics();
				String event;
				
				event = "Podcast (" + AppUtils.getAppName(this, appId) + ")";
			}
		}
	}

	/**
	 * True when the service holds an equal playlist, whichever track it is on.
	 */
	private boolean isPlaylistActive() {
		return ((audioService != null) && (playlist != null)
					&& playlist.isSameAs(audioService.getPlaylist()));
	}

	private boolean isDownloadPending(String Uri) {
		boolean returnValue = false;

		if (cacheService != null) {
			CacheItem.CacheStatus status = cacheService.getStatus(Uri);

			if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
				returnValue = true;
			}
		}

		return returnValue;
	}

	/**
	 * Stricter than isPlaylistActive: the service must also be on the shown track.
	 */
	private boolean isCurrentTrackActive() {
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist())
				&& (audioService.currentIndex == trackIndex);
	}

	private boolean isCurrentFile(String Uri) {
		// A null or empty URI never matches, so the empty string getCurrentUri returns when no
		// item is shown cannot match an empty broadcast extra.
		boolean returnValue = false;

		if (Uri != null) {
			if (Uri.length() > 0) {
				String currentUri = getCurrentUri();

				if (Uri.equals(currentUri)) {
					returnValue = true;
				}
			}
		}

		return returnValue;
	}

	/**
	 * Does nothing unless the shown track is the service's current one. The PAUSE action is sent
	 * with startService, so no binding is needed for it.
	 */
	private void pausePlayback() {
		if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist())
			&& (audioService.currentIndex == trackIndex)) {
			
			// Record that the user wants to pause, as opposed to stop or NONE
			if (cacheService != null) {
				cacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
			}
				
			Intent pauseIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PAUSE", null,
											getApplicationContext(), AudioService.class);
							
			startService(pauseIntent);
		}
	}


	/**
	 * Free text for the status line, unlike setStatusText, which maps a cache status to its label.
	 */
	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * Returns 0 when the layout has no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		} else {
			return 0;
		}
	}

	private void updateCacheStatus(String Uri) {
		if (cacheService != null) {
			setStatusText(cacheService.getStatus(Uri));
		}
	}

	/**
	 * Returns an empty string, never null, when there is no playlist or no item at trackIndex.
	 */
	private String getCurrentUri() {
		AudioItem item = ((playlist != null) ? playlist.getItem(trackIndex) : null);
		return ((item != null) ? item.uri : "");
	}

	/**
	 * The cache service keeps the last position per URI under its priority value; zero or negative
	 * values leave the seek bar untouched.
	 */
	private void restoreCachedProgress(String Uri) {
		if (cacheService != null) {
			int position = cacheService.getPriority(Uri);

			if ((position > 0) && (getSeekBar() != null)) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.formatTime(position));
			}
		}
	}

	/**
	 * Visible when the service is bound, a track is shown, the service holds this playlist and the
	 * playlist's current index differs from the shown track. The menu is invalidated only when
	 * visibility actually changes.
	 */
	private void updateGoToTrackItem() {
		if (goToTrackItem != null) {
			boolean existingVisible = goToTrackItem.isVisible();
			boolean newVisible = ((audioService != null) && (trackIndex != -1) && isPlaylistActive()
									&& ((playlist == null) || (playlist.getCurrentIndex() != trackIndex)));
			
			if (existingVisible != newVisible) {
				goToTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeText != null) {
			totalTimeText.setText(totalTime);
		}
	}

	/**
	 * Recomputes the download, cancel and delete items and invalidates the options menu once, only
	 * if any visibility changed. Without a cache service or playlist all three are hidden.
	 */
	private void updateMenuItems() {
		boolean invalidateOptionsMenu = false;

		if ((cacheService != null) && (playlist != null)) {
			String Uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			// Downloadable means remote and not yet in the cache.
			boolean isDownloadable = (item != null) && item.isRemote() && !cacheService.isCached(Uri);

			if (downloadItem != null) {
				boolean downloadItemVisible = downloadItem.isVisible();
				boolean newDownloadItemVisible = (isDownloadable && canDownload(Uri));

				if (downloadItemVisible != newDownloadItemVisible) {
					downloadItem.setVisible(newDownloadItemVisible);
					invalidateOptionsMenu = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean cancelDownloadItemVisible = cancelDownloadItem.isVisible();
				// Cancel is offered only while the cache reports DOWNLOADING for this URI.
				boolean newCancelDownloadItemVisible = ((isDownloadable) && (cacheService != null)
														&& (cacheService.getStatus(Uri) == CacheItem.CacheStatus.DOWNLOADING));
				
				if (cancelDownloadItemVisible != newCancelDownloadItemVisible) {
					cancelDownloadItem.setVisible(newCancelDownloadItemVisible);
					invalidateOptionsMenu = true;
				}
			}

			if (deleteItem != null) {
				boolean deleteItemVisible = deleteItem.isVisible();
				// Delete is offered only for remote items that have a cached copy.
				boolean newDeleteItemVisible = (item != null) && item.isRemote() && cacheService.isCached(getCurrentUri());
				
				if (deleteItemVisible != newDeleteItemVisible) {
					deleteItem.setVisible(newDeleteItemVisible);
					invalidateOptionsMenu = true;
				}
			}
		} else {
			if ((downloadItem != null) && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidateOptionsMenu = true;
			}

			if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidateOptionsMenu = true;
			}

			if ((deleteItem != null) && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidateOptionsMenu = true;
			}
		}

		if (invalidateOptionsMenu) {
			supportInvalidateOptionsMenu();
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeText != null) {
			currentTimeText.setText(currentTime);
		}
	}

	/**
	 * Used when playback stops or moves to another track; also looks the seek bar up again if
	 * onStop cleared it.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * Always looks the seek bar up again, since onStop clears the field. Without a bound service
	 * it does nothing more. If the service is prepared on this track, progress and total come from
	 * the service and a one-second updater starts while playing; otherwise the seek bar shows the
	 * position saved in the cache.
	 */
	private void refreshPlayerState() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if ((seekBar != null) && (audioService != null)) {
			boolean isTrackActive = ((playlist != null) && playlist.isSameAs(audioService.getPlaylist())
										&& (audioService.currentIndex == trackIndex));
			
			if (audioService.isPrepared() && isTrackActive) {
				seekBar.setMax(audioService.getDuration());

				int position = audioService.getPosition();
				
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int totalTime = audioService.getDuration();
				
				if (totalTime > 0) {
					setTotalTime(TimeFormatter.formatTime(totalTime));
				} else {
					setTotalTime("0:00");
				}

				if (audioService.isPlaying()) {
					// The updater reschedules itself while playback continues, so one post starts
					// a once-a-second refresh.
					seekBar.postDelayed(seekBarUpdater, 1000);
				}
			} else {
				AudioItem _item = ((playlist != null) ? playlist.getItem(trackIndex) : null);
				
				// Fall back to the last position saved in the cache
				if (cacheService != null && _item != null) {
					int position = cacheService.getPriority(_item.uri);

					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			// Handles user manually changing seek position
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && (audioService != null)) {
						boolean isTrackActive = (playlist != null) && playlist.isSameAs(audioService.getPlaylist())
												&& (audioService.currentIndex == trackIndex);
						
						if (isTrackActive) {
							audioService.seekTo(progress);
						}

						setCurrentTime(TimeFormatter.formatTime(progress));

						if (cacheService != null) {
							cacheService.setPriority(getCurrentUri(), progress);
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

			// The pause button shows only when the service is playing this exact track.
			boolean playPauseVisible = audioService.isPlaying() && isTrackActive;

			setPlayPauseVisible(playPauseVisible);
		}
	}

	/**
	 * Runs once a second while the service plays. When playback is paused it updates one last time
	 * and does not reschedule, which ends the chain; progress changes only when the service is on
	 * the shown track.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public void run() {
			if ((seekBar != null) && (audioService != null)
				&& (audioService.isPlaying() || audioService.isPaused())) {
				
				boolean isMatch = (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
				boolean isTrackActive = isMatch && (audioService.currentIndex == trackIndex);
				
				if (isTrackActive) {
					int position = audioService.getPosition();

					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				// Keep updating the position while playing
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Service binder callbacks. Playlists are reconciled on connect so this screen and the service
	 * end up with one playlist object.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder's reference can yield null, and then nothing is marked bound.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

			if (audioService != null) {
				serviceBound = true;
				refreshPlayerState();

				// An equal playlist is adopted from the service. A different one is replaced only
				// when it is not preparing, playing or paused, so another screen's active playback
				// is not taken over. An empty or missing service playlist is always replaced.
				if (playlist != null) {
					Playlist existingPlaylist = audioService.getPlaylist();

					if ((existingPlaylist != null) && (existingPlaylist.size() != 0)) {
						if (playlist.isSameAs(existingPlaylist)) {
							// If the existing playlist matches this playlist,
							// switch to using that from now on.
							playlist = existingPlaylist;
						} else {
							if ((existingPlaylist.playbackState != AudioService.PlaybackState.Preparing)
								&& (existingPlaylist.playbackState != AudioService.PlaybackState.Playing)
								&& (existingPlaylist.playbackState != AudioService.PlaybackState.Paused)) {
								
								// Replace the playlist if nothing is preparing, playing or paused
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
							}
						}
					} else {
						// Always set a playlist if the service doesn't
						// currently have one
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					// Lets onPrepareOptionsMenu recompute the go-to-track item now that the
					// service is known.
					supportInvalidateOptionsMenu();

					// Update the blinking status if it's Paused and we're showing
					// the current item
					if ((audioService != null)
							&& (playlist.getCurrentIndex() == trackIndex)
							&& (audioService.state == AudioService.PlaybackState.Paused)) {
							
						AudioItem item = playlist.getCurrentItem();
						
						if ((item != null) && item.isSameAs(audioService.getCurrentItem())) {
							stopBlinking();
						}
					}
				} else {
					// Adopt the service's playlist if it belongs to this activity
					Playlist existingPlaylist = audioService.getPlaylist();

					// Player type 2 marks playlists set by this kind of screen. Ownership matches
					// either the exact class name or a substring match on classNameFragment.
					if ((existingPlaylist != null) && existingPlaylist.size() > 0
						&& (audioService.getPlayerType() == 2)) {
							
						// This screen had no playlist of its own (for example onStart found none),
						// so it shows whatever track the service is on when the service's playlist
						// belongs to this class.
						String ownClassName = Podcast19160_Episode.this.getClass().getName();
	
						if (ownClassName.equals(existingPlaylist.activityClassName) || ownClassName.contains(existingPlaylist.classNameFragment)) {
							playlist = existingPlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// cacheBound is set even if the reference yields null, so onStop still unbinds.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			if (cacheService != null) {
				// Loads the saved cache file; the LOADED broadcast that follows triggers another
				// menu update.
				cacheService.requestFile(KEY_CACHE_FILE_NAME);

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);

					if (item != null) {
						updateCacheStatus(item.uri);

						boolean isActive = (audioService != null) && playlist.isSameAs(audioService.getPlaylist())
												&& (audioService.currentIndex == trackIndex);
						
						// Only restore the saved position if this track isn't
						// active in the service
						if (audioService == null || !isActive) {
							restoreCachedProgress(item.uri);
						}
					}

					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheService = null;
		}
	};

	/**
	 * Reacts to playback broadcasts from AudioService. State changes count only for player type 2
	 * when the broadcast item is the playlist's current item and that item is the shown track; any
	 * other state change shows this screen as stopped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.STATE");
				int playerType = intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.CURRENT_ITEM");
				
				if ((playerType == 2) && (playlist != null)
					&& (item != null) && (playlist.getCurrentIndex() == trackIndex)
					&& item.isSameAs(playlist.getCurrentItem())) {
					
					// The STATE extra must name a PlaybackState constant; Enum.valueOf throws for
					// null or unknown names.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					setPlayPauseVisible(playbackState == AudioService.PlaybackState.Playing);

					if (playbackState == AudioService.PlaybackState.Playing) {
						refreshPlayerState();
						startBlinking();
						setStatusText(resolveStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
					} else if (playbackState == AudioService.PlaybackState.Paused) {
						stopBlinking();
						setStatusText(CacheItem.CacheStatus.PAUSED);
					} else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetProgress();
						startBlinking();
						setStatusText(resolveStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
					} else if (playbackState == AudioService.PlaybackState.Preparing) {
						startBlinking();
						
						if (playlist != null) {
							AudioItem _item = playlist.getItem(trackIndex);
						
							if (_item != null) {
								if (_item.isRemote()
										&& (cacheService == null || !cacheService.isCached(_item.uri))) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}

					// Only the Playing state can make the go-to-track item appear, because the
					// service's current track may now differ from the shown one.
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGoToTrackItem();
					}
				} else {
					// Another track or another player is active, so this track is shown as
					// stopped.
					resetProgress();
					setPlayPauseVisible(false);
					startBlinking();
				}

			} else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions for other files are ignored; a matching position updates the seek bar
				// and is saved so playback can resume there.
				String file = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILE");

				if (isCurrentFile(file)) {
					int position = intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					
					if (cacheService != null) {
						cacheService.setPriority(file, position);
					}
				}
			} else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update
			} else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.TRACK_CHANGED".equals(action)) {
				// The service moved to another track; the screen follows it unless it already
				// shows that index.
				int newTrackIndex = intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", -1);

				if (newTrackIndex != trackIndex) {
					showTrack(newTrackIndex);
				}
			} else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.ERROR".equals(action)) {
				// The error label is shown only while bound to the service.
				if (audioService != null) {
					setStatusText(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Reacts to cache service broadcasts. Every branch except LOADED ignores URIs other than the
	 * shown track's; LOADED matches on this screen's cache file name instead.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILENAME");

				if ((fileName != null) && fileName.equals(KEY_CACHE_FILE_NAME)) {
					updateMenuItems();
				}
			} else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");

				if ((fromUri != null) && (fromUri.length() > 0) &&
					fromUri.equals(getCurrentUri())) {
				
					// This will mean that the cancel item is shown
					updateMenuItems();
				}
			} else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Downloaded and already cached files are handled the same way
				String file = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");

				if ((file != null) && (file.length() > 0)
					&& file.equals(getCurrentUri())) {
					
					// The download finished, so the byte progress bar is hidden.
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}

					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}

					updateMenuItems();

					// With AUTOPLAY the track starts right away. seekPosition stays -1 when the
					// service is not bound, and then only the status is stored, keeping the saved
					// position.
					boolean autoPlay = intent.getBooleanExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", false);

					if (autoPlay) {
						Intent startIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PLAY", null,
															getApplicationContext(), AudioService.class);
						
						setStatusText(CacheItem.CacheStatus.PLAYING);
						
						if (file != null && cacheService != null && playlist != null) {
							int seekPosition = -1;
							
							if (audioService != null) {
								seekPosition = audioService.getPosition();
							}
							
							if (seekPosition != -1) {
								cacheService.setPriorityAndStatus(file, seekPosition, CacheItem.CacheStatus.PLAYING);
							} else {	
								cacheService.setStatus(file, CacheItem.CacheStatus.PLAYING);
							}
						}

						startIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", trackIndex);
						startIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
						startAndBindService(startIntent);
					} else {
						// Without AUTOPLAY the track is only marked DOWNLOADED, with the service's
						// position stored if the service is bound.
						setStatusText(CacheItem.CacheStatus.DOWNLOADED);

						if (file != null && cacheService != null && playlist != null) {
							int seekPosition = -1;
							
							if (audioService != null) {
								seekPosition = audioService.getPosition();
							}
							
							if (seekPosition != -1) {
								cacheService.setPriorityAndStatus(file, seekPosition, CacheItem.CacheStatus.DOWNLOADED);
							} else {	
								cacheService.setStatus(file, CacheItem.CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			} else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DELETED".equals(action)) {
				String file = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");

				if ((file != null) && (file.length() > 0)
					&& file.equals(getCurrentUri())) {
				
					setStatusMessage(context.getString(R.string.status_deleted));
					
					if (uiHandler != null) {
						// Shows the deleted message for 4500 ms, then restores the label from the
						// playback state if the service is bound, otherwise from the cache status,
						// and refreshes the menus.
						uiHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheItem.CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusText(CacheItem.CacheStatus.PAUSED);
									} else if (cacheService != null) {
										setStatusText(cacheService.getStatus(getCurrentUri()));
									}
								} else {
									if (cacheService != null) {
										setStatusText(cacheService.getStatus(getCurrentUri()));
									}
								}
								
								updateMenuItems();
							}
						}, 4500);
					}

					Toast.makeText(Podcast19160_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");

				if ((fromUri != null) && (fromUri.length() > 0)
					&& fromUri.equals(getCurrentUri())) {
				
					// The cancelled status and menus update together, so the download item can
					// reappear.
					setStatusText(CacheItem.CacheStatus.CANCELLED);
					updateMenuItems();
				}
			} else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");

				if ((fromUri != null) && (fromUri.length() > 0)
					&& fromUri.equals(getCurrentUri())) {
				
					String message = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.ERROR_MESSAGE");
					
					// A non-empty message is shown inside the error_message string; otherwise the
					// generic ERROR label is used.
					if ((message != null) && (message.length() > 0)) {
						setStatusMessage(context.getString(R.string.error_message, message));
					} else {
						setStatusText(CacheItem.CacheStatus.ERROR);
					}
					
					updateMenuItems();
				}
			} else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Visual feedback
				String file = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILE");

				if ((file != null) && (file.length() > 0)) {
					if (file.equals(getCurrentUri())) {
						String statusString = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.STATUS");

						if (statusString != null) {
							// STATUS must name a CacheStatus constant; valueOf throws otherwise.
							CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
							setStatusText(status);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Reacts to byte-level downloader broadcasts for the shown track's URI; no branch here handles
	 * the DOWNLOADED action in its filter.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// Update status text
				String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");

				if ((fromUri != null) && (fromUri.length() > 0)
						&& fromUri.equals(getCurrentUri())) {
					
					long progress = intent.getLongExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TOTAL_BYTES", 0);

					// With a known total, the text shows bytes of total and scaleBytes maps both
					// long counts to ints for the ProgressBar. The bar hides once the scaled
					// progress reaches the scaled total, for example when progress equals total.
					if (total > 0) {
						setStatusMessage(TimeFormatter.formatProgress(context, progress, total,
														context.getString(R.string.downloading_x_of_y_bytesize)));

						int intProgress = TimeFormatter.scaleBytes(progress);
						int intTotal = TimeFormatter.scaleBytes(total);

						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(intTotal);
							downloadProgress.setProgress(intProgress);
							downloadProgress.setVisibility((intProgress < intTotal) ? View.VISIBLE : View.GONE);
						}
					} else {
						// Unknown total (zero or missing): only the downloaded byte count is shown
						// and the bar is left as it was.
						setStatusMessage(TimeFormatter.formatProgress(context, progress,
													context.getString(R.string.downloading_x_bytesize)));
					}

					updateMenuItems();
				}
			} else if ("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");

				if ((file != null) && (file.length() > 0)
						&& file.equals(getCurrentUri())) {

					setStatusText(CacheItem.CacheStatus.CANCELLED);
					
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}

					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}

					updateMenuItems();
				}
			} else if ("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");

				if ((file != null) && (file.length() > 0)
						&& file.equals(getCurrentUri())) {

					String message = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.ERROR_MESSAGE");

					if ((message != null) && (message.length() > 0)) {
						setStatusMessage(context.getString(R.string.error_message, message));
					} else {
						setStatusText(CacheItem.CacheStatus.ERROR);
					}

					if (downloadProgress == null) {
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
					}

					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}

					updateMenuItems();
				}
			}
		}
	}

	// Toggles the visibility of the current time text
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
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
	 * Leaves the time visible, so a paused track shows a steady position.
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
	 * No-op until the current-time view has been cached by setCurrentTime; the text starts visible
	 * and the first tick hides it.
	 */
	private void startBlinking() {
		if ((blinker != null) && (currentTimeText != null)) {
			blinker.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast19160_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	/**
	 * Parent activities come from a resource array rather than a fixed class.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	/**
	 * Reachability is checked through the shared static checker with the "material" argument.
	 */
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean returnValue = true;

		switch (item.getItemId()) {
			case CONTEXT_MENU_STREAM: {
				// STREAM always streams, whatever the play-mode preference says.
				playTrack(PlayMode.STREAM);
				getActivityTitleForAnalytics();
				break;
			}
			case CONTEXT_MENU_PLAY: {
				playTrack(playMode);
				getActivityTitleForAnalytics();
				break;
			}

			case CONTEXT_MENU_PAUSE: {
				if (isCurrentTrackActive()) {
					pausePlayback();
				}

				break;
			}

			case CONTEXT_MENU_STOP: {
				if (isPlaylistActive()) {
					Intent stopIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.STOP", null,
													getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}

				break;
			}

			case CONTEXT_MENU_START_DOWNLOAD_AND_PLAY: {
				if (cacheService != null) {
					cacheService.downloadAudio(getCurrentUri(), false, true);
				} else {
					Intent startIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DOWNLOAD", null,
													getApplicationContext(), AudioCacheService.class);
					
					startIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", getCurrentUri());
					startIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", true);
					startService(startIntent);
				}
				
				getActivityTitleForAnalytics();
				break;
			}

			case CONTEXT_MENU_START_DOWNLOAD: {
				if (cacheService != null) {
					cacheService.downloadAudio(getCurrentUri(), false, false);
				} else {
					Intent startIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DOWNLOAD", null,
													getApplicationContext(), AudioCacheService.class);
					startIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", getCurrentUri());
					startIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", false);
					startService(startIntent);
				}

				break;
			}

			case CONTEXT_MENU_CANCEL_DOWNLOAD: {
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUri());
				}

				break;
			}

			case CONTEXT_MENU_REWIND: {
				// Rewinds the service's current item and resets its saved position; that item may
				// differ from the shown track, so the seek bar resets only when the shown track is
				// the active one.
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					
					if (cacheService != null && playlist != null) {
						AudioItem _item = playlist.getCurrentItem();
						
						if (_item != null) {	
							cacheService.setPriority(_item.uri, 0);
						}
					}
					
					if ((getSeekBar() != null) && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				break;
			}

			case CONTEXT_MENU_DELETE: {
				if (cacheService != null) {
					cacheService.deleteAudio(getCurrentUri());
				} else {
					Intent startIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DELETE", null,
													getApplicationContext(), AudioCacheService.class);
					
					startIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", getCurrentUri());
					startService(startIntent);
				}

				break;
			}

			default: {
				returnValue = super.onContextItemSelected(item);
			}
		}

		return returnValue;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast19160_activity_title);
		
		// Setup play and pause buttons
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Long-pressing the play, pause or container views opens the audio context menu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsLayout == null) {
			buttonsLayout = findViewById(R.id.buttons);
		}

		if (buttonsLayout != null) {
			registerForContextMenu(buttonsLayout);
		}

		
		if (appId == -1) {
			appId = AppUtils.getPodcastId(this, "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19160");
		}
		
		if (savedInstanceState != null) {
			// A restored index lets onStart show the same track instead of the intent's
			// TRACK_INDEX.
			trackIndex = savedInstanceState.getInt(KEY_TRACK_INDEX);

			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		
		if ((playlist != null) && (trackIndex == -1)) {
			Intent intent = getIntent();

			if (intent != null) {
				int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
				
				playlist = Podcast19160_PlaylistManager.getCurrentPlaylist();
				showTrack(newIndex);
			}
		}

		// Ad above the content
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Ad placement goes into the layout's content ad container.
		AdLoader.loadAd(this, contentAdLayout);

		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 means no swatch colour yet, so the theme's toolbar text colour is used.
		applyToolbarColor(-1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			if (cacheService != null && playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				
				if (item != null && item.isRemote() && !cacheService.isCached(getCurrentUri())) {
					// Download entries need both the static downloadAllowed flag and a cache
					// status that permits a new download.
					if (downloadAllowed && canDownload(getCurrentUri())) {
						// Download commands
						addMenuItemIfAbsent(menu, CONTEXT_MENU_START_DOWNLOAD_AND_PLAY,
											R.string.audio_context_menu_download_and_play);
						
						// Download only
						addMenuItemIfAbsent(menu, CONTEXT_MENU_START_DOWNLOAD,
											R.string.audio_context_menu_download);
					}

					if (isDownloadPending(getCurrentUri())) {
						addMenuItemIfAbsent(menu, CONTEXT_MENU_CANCEL_DOWNLOAD,
											R.string.audio_context_menu_cancel_download);
					}

					boolean streamAllowed = false;
					String Uri = getCurrentUri();
					
					if (cacheService != null) {
						CacheItem.CacheStatus status = cacheService.getStatus(Uri);
						
						// Streaming is offered unless the URI is already streaming, downloading,
						// downloaded, playing or paused.
						if (status != CacheItem.CacheStatus.STREAMING
							&&	status != CacheItem.CacheStatus.DOWNLOADING
							&&	status != CacheItem.CacheStatus.DOWNLOADED
							&&	status != CacheItem.CacheStatus.PLAYING
							&&	status != CacheItem.CacheStatus.PAUSED) {
						
							streamAllowed = true;
						}
					}

					if (streamAllowed) {
						// Play streaming without downloading
						addMenuItemIfAbsent(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
					}

					if (isCurrentTrackActive() && audioService.isPlaying()) {
						// Pause current service / track
						addMenuItemIfAbsent(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
					}

					// Stop current service / track
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItemIfAbsent(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
					}
					
				} else {
					if (audioService != null) {
						if (!isCurrentTrackActive() || !audioService.isPlaying()) {
							addMenuItemIfAbsent(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
						}

						// Pause current service / track
						if (isCurrentTrackActive() && audioService.isPlaying()) {
							addMenuItemIfAbsent(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
						}

						// Stop current service / track
						if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
							addMenuItemIfAbsent(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
						}
					} else {
						// Without a bound service, isCurrentTrackActive is false, so the play
						// entry is always added here and the right-hand call is never reached.
						if (!isCurrentTrackActive() || !audioService.isPlaying()) {
							addMenuItemIfAbsent(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
						}
					}
				}

				// Uses the cached seek bar field, which is null after onStop until something looks
				// it up again.
				if ((seekBar != null) && (seekBar.getProgress() > 0)) {
					// Start from beginning
					addMenuItemIfAbsent(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
				}

				// The cache service is non-null here because of the enclosing check.
				if (cacheService.isCached(getCurrentUri())) {
					addMenuItemIfAbsent(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the menu and keeps references to the items that later updates toggle; share is
		// forced into the action bar or removed, depending on shareEnabled.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		goToTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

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

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist newPlaylist = Podcast19160_PlaylistManager.getCurrentPlaylist();

			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			
			if (newTrackIndex != -1) {
				showTrack(newTrackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;

		switch (item.getItemId()) {
			case R.id.download: {
				if (cacheService != null) {
					// The options-menu download never autoplays, unlike the download-and-play
					// context entry.
					cacheService.downloadAudio(getCurrentUri(), false, false);
				} else {
					Intent startIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
					startIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", getCurrentUri());
					startIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", false);

					startService(startIntent);
				}

				break;
			}

			case R.id.cancel_download: {
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUri());
				}

				break;
			}

			case R.id.delete: {
				if (cacheService != null) {
					cacheService.deleteAudio(getCurrentUri());
				} else {
					Intent startIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DELETE", null,
													getApplicationContext(), AudioCacheService.class);
					startIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", getCurrentUri());
					startService(startIntent);
				}

				break;
			}

			case R.id.rewind: {
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					
					if (cacheService != null && playlist != null) {
						AudioItem _item = playlist.getCurrentItem();
						
						if (_item != null) {
							cacheService.setPriority(_item.uri, 0);
						}
					}
					
					if ((getSeekBar() != null) && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				break;
			}

			case R.id.share: {
				// Builds "title (artist, album, date) uri", omitting missing parts: title "Ep"
				// with artist "A" and a parsable date gives "Ep (A, <date>) <uri>"; album "B"
				// alone gives "Ep (B) <uri>". A date that cannot be parsed is left out, so a lone
				// unparsable date gives "Ep () <uri>".
				String messageText = "";
				String activityTitle = getTitle().toString();
				
				if (playlist != null) {
					AudioItem shareItem = playlist.getItem(trackIndex);
					
					if (shareItem != null) {
						String title = shareItem.title;
						String artist = shareItem.artist;
						String album = shareItem.album;
						String date = shareItem.date;
	
						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasAlbum = (album != null && album.length() > 0);
						boolean hasDate = (date != null && date.length() > 0);
	
						if (hasArtist || hasAlbum || hasDate) {
							title += " (";
	
							if (hasArtist) {
								title += artist;
	
								if (hasAlbum) {
									title += ", ";
									title += album;
								}
	
								if (hasDate) {
									Date theDate = DateParser.parse(date);
	
									if (theDate != null) {
										title += ", ";
										title += DateUtils.formatDateTime(this, theDate.getTime(),
																	DateUtils.FORMAT_SHOW_DATE
																	| DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								title += album;
	
								if (hasDate) {
									Date theDate = DateParser.parse(date);
	
									if (theDate != null) {
										title += ", ";
										title += DateUtils.formatDateTime(this, theDate.getTime(),
																	DateUtils.FORMAT_SHOW_DATE
																	| DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								Date theDate = DateParser.parse(date);
								
								if (theDate != null) {
									title += DateUtils.formatDateTime(this, theDate.getTime(),
																DateUtils.FORMAT_SHOW_DATE
																| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
	
							title += ")";
						}
	
						title += " ";
						title += shareItem.uri;
						messageText = title;
					}
				} else {
					// Without a playlist only the activity title is shared.
					messageText = activityTitle;
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, messageText));

				startActivity(shareIntent);
				break;
			}

			case R.id.stop: {
				if (isPlaylistActive()) {
					Intent stopIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.STOP", null,
													getApplicationContext(), AudioService.class);
					
					startService(stopIntent);
				}

				break;
			}

			case R.id.goto_current_track: {
				// Jumps to the playlist's current track; -1 means nothing is playing and a toast
				// says so.
				if (playlist != null) {
					int newTrackIndex = playlist.getCurrentIndex();
					
					if (newTrackIndex != -1) {
						showTrack(newTrackIndex);
					} else { 
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				break;
			}
			
			case R.id.preferences: {
				Class<?> preferencesClass = PodcastPreferences.class;
				
				Intent intent = new Intent(this, preferencesClass);
				startActivity(intent);
				break;
			}

			default: {
				returnValue = super.onOptionsItemSelected(item);
			}
		}

		return returnValue;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (goToTrackItem != null) {
			if ((playlist != null) && (audioService != null)) {
				boolean isValidPlaylist = playlist.isSameAs(audioService.getPlaylist());
				int playlistTrackIndex = playlist.getCurrentIndex();
				
				goToTrackItem.setVisible(isValidPlaylist && (playlistTrackIndex != -1)
										&& (playlistTrackIndex != trackIndex));
			} else {
				goToTrackItem.setVisible(false);
			}
		}

		// Decide which download items are available
		if (downloadAllowed && (cacheService != null) && (playlist != null)) {
			String Uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			// Upgradable means the item is remote and not yet cached, so a local copy could still
			// be made.
			boolean isUpgradable = (item != null) && item.isRemote() && !cacheService.isCached(Uri);

			if (downloadItem != null) {
				downloadItem.setVisible(isUpgradable && canDownload(Uri));
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isUpgradable && isDownloadPending(Uri));
			}

			if (deleteItem != null) {
				boolean visible = (item != null) && item.isRemote() && cacheService.isCached(getCurrentUri());
				
				deleteItem.setVisible(visible);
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the track index survives recreation; the playlist is loaded again from the manager
		// in onStart.
		outState.putInt(KEY_TRACK_INDEX, trackIndex);
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast19160_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast19160_PlaylistManager.getCurrentPlaylist();
		}
		
		if (playlist != null) {	
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();

				if (intent != null) {
					int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					
					if (newTrackIndex != -1) {
						showTrack(newTrackIndex);
					}
				}
			}
		}

		// Read the preferred play mode
		playMode = PodcastPreferences.getDefaultPlayMode(this); 
		
		// Bind to the service's local interface
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;			
			Intent serviceIntent;
			
			serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.START", null,
					getApplicationContext(), AudioService.class);

			serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
			
			// BIND_AUTO_CREATE creates the service if needed, but it lives only while bound until
			// startAndBindService also starts it.
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the cache service's local interface
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.START", null,
										getApplicationContext(), AudioCacheService.class);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered once per start and removed in onStop, so no broadcasts reach a
		// stopped screen.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.STATE_CHANGED");
			intentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.POSITION_CHANGED");
			intentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.TRACK_CHANGED");
			intentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null) {
				registerReceiver(downloaderReceiver, intentFilter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.LOADED");
			intentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DELETED");
			intentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();

			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, intentFilter);
			}
		}

		// With no service bound yet this only finds the seek bar again; the full refresh happens
		// in onServiceConnected.
		refreshPlayerState();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save changes to cache, e.g. still downloading or played audio
		if (cacheService != null) {
			cacheService.saveCache(KEY_CACHE_FILE_NAME);
		} else {
			Intent intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.SAVE_CACHE", null,
										this.getApplicationContext(), AudioCacheService.class);
			intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILENAME", KEY_CACHE_FILE_NAME);
			startService(intent);
		}

		// Unbind from the service
		if (serviceBound || serviceBindRequested) {
			// Unbinds even when only a request is pending, since bindService was still called.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
			audioService = null;
		}

		// Unbind from the cache service
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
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

		// Release cached views
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(int lightColor, int darkColor) {
		if (lightColor != -1) {
			toolbarColor = lightColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}

			LinearLayout dateHeader = (LinearLayout) findViewById(R.id.episode_header);

			if (dateHeader != null) {
				dateHeader.setBackgroundColor(toolbarColor);
			}
		}	

		applyToolbarColor(darkColor);
	}

	@Override
	protected void setContentView() {
		// Layout shared by the audio episode screens; every findViewById above refers to it.
		setContentView(R.layout.audio_episode_main);
	}
}
