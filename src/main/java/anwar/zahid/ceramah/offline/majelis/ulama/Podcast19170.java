/*
 * Runs a podcast list screen that builds or loads a playlist, shows it in a RecyclerView through
 * PodcastListAdapter, and drives playback, downloads and ringtone setting by sending intents to
 * AudioService, AudioCacheService, SetRingtoneService and Podcast19170_PlaylistManager. onStart
 * binds the playback and cache services and registers four broadcast receivers, and onStop saves
 * the playlist when it is expandable, then unbinds the services and unregisters the receivers. The
 * playlist field is the shared state: playlist manager broadcasts replace it, and it is handed to
 * the playback service whenever playback starts, so both sides work on the same object. Service
 * callbacks, the receivers and a background MetadataCacheSyncTask keep list rows in step with
 * cache and playback state through notifyDataSetChanged. Row actions come from a context menu in
 * which the group id picks the action and the item id carries the row index.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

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
 * An activity that plays audio podcasts
 */
public class Podcast19170 extends AndromoActivity implements
        View.OnClickListener,
        PodcastListAdapter.ItemClickListener,
        PodcastListAdapter.ContextMenuListener {
    /**
     * Static, so every instance of the screen shares it. When false, onCreateItemContextMenu adds
     * neither download entry, though cancel, stream and the playback entries are still offered.
     */
    private static boolean downloadEnabled = true;
    /**
     * Static checker queried by isParentReachable with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Filled in by playbackServiceConnection from the binder and set back to null only in
     * onDestroy. It is null until the first connection, so every method that reaches the player
     * checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound is set on connection and cleared on disconnection. cacheBindPending is set in
     * onStart just before bindService and stays true until onStop. Either flag being true stops
     * onStart from binding a second time and makes onStop unbind.
     */
    private boolean cacheBound;
    private boolean cacheBindPending;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Holds the most recent sync task so that onStop can cancel it. Each refreshCacheState call
     * stores a new task here.
     */
    private MetadataCacheSyncTask cacheStateTask;
    /**
     * Inflated once in onCreateDialog for dialog 2, then read by onPrepareDialog to fill in its
     * sections and by onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text. onSaveInstanceState saves it while the dialog is
     * showing, and onPrepareDialog restores it by posting a scrollTo.
     */
    int trackInfoScrollY;
    /**
     * These six strings are the contents of dialog 2. They are filled before showDialog(2) and
     * saved and restored through the instance state, so the dialog keeps its text across
     * recreation. An empty or null value hides the matching section in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched. It is set before showDialog(3) and cleared when the
     * fetch ends or is cancelled. It is saved as "GettingTrackInfo", and when it is restored
     * onCreate loads the playlist with a max age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * Running track info task. Cancelling the progress dialog and onDestroy both cancel it and
     * clear this reference.
     */
    TrackInfoTask trackInfoTaskRef;
    /**
     * Written by the MetadataFetchTask error callback and read when dialog 3 is prepared.
     * isNewErrorHtml compares an item URI against it, and when they match dialog 3 shows the item
     * with TrackInfo2.empty() instead of fetching.
     */
    volatile String lastBadHtml;
    /**
     * Worked out in onCreate from the track type and file arrays. When true, the playlist comes
     * from the playlist manager service, onRestart reloads or re-expands it, and onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or adapter update starts track 0 and then clears the
     * flag. onCreate starts it at false.
     */
    private boolean refreshPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, or null while the options menu is not built or the refresh action
     * was removed. startRefreshAnimation and stopRefreshAnimation work on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation that was asked for before refreshMenuItem existed.
     * onCreateOptionsMenu starts the animation once it finds the item. The flag is saved in the
     * instance state as "StartProgressWhenActionReady".
     */
    private boolean progressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept (true) or removed (false).
     * It is true whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should be on screen. The dialog's buttons and cancel listener clear it.
     * onSaveInstanceState keeps it, and onCreate uses it to force a fresh playlist load.
     */
    boolean showingTrackInfo;
    /**
     * The list's playlist. It is built from resources in onCreate, or replaced by the staged
     * playlist when the manager broadcasts a load or expansion. It may be null until then, which
     * is why most handlers check it.
     */
    private Playlist playlist;
    private AudioCacheStore cacheSource;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Looked up lazily by showStatusText. playTrackAt and onStop set it to null so that the next
     * lookup runs findViewById again.
     */
    private TextView trackTitleView;
    private int toolbarColor;
    private String statusText;
    /**
     * Passed to AppUtils.getAppName when share text falls back to the app name.
     */
    int fallbackColor = -1;
    /**
     * Together with pendingItemIndex, this carries a ringtone request across the permission
     * dialog, the system permission prompt and the write-settings screen. A value of -1 means
     * nothing is pending, and each completion, refusal and cancel path resets both fields to -1.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences each time the screen starts.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * A single reused Toast, so repeated repeat-mode changes replace the shown text instead of
     * queuing new toasts.
     */
    private Toast toast = null;
    private int windowColor = -536870913;
    private int toolbarTextColor = -536870913;
    /**
     * Guard against binding the playback service twice. onStop unbinds when a bind was made and
     * then clears both.
     */
    private boolean serviceConnected = false;
    /**
     * Set before each bindService call for the playback service. It lets startAudioService skip a
     * second bind while the first is still in flight, and lets onStop unbind a bind that has not
     * connected yet.
     */
    private boolean serviceBindPending = false;
    /**
     * The ringtone, notification and alarm switches gate context groups 1, 2 and 3. When a switch
     * is off, the group is still reported as handled, but no permission or ringtone request is
     * made.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    /**
     * Gates the Share entry in the row context menu and the handling of group 4.
     */
    private boolean shareContextEnabled = true;
    /**
     * When true, the toolbar share action is always shown with an icon. When false, it is removed
     * from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Flipped by blinkTask on each run to alternate the current time view.
     */
    private boolean titleVisible = false;
    /**
     * Created on the thread that builds the activity, the main thread, so posted runnables run
     * there. Task callbacks use it to update dialogs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read from the default display in onCreate. It stays -1 when no display is
     * returned.
     */
    private int displayRotationValue = -1;

    /**
     * Links the activity to AudioService. On connection it reconciles this screen's playlist with
     * the one the service already holds, then starts a pending play and refreshes cache state and
     * the menu.
     */
    private ServiceConnection playbackServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder whose serviceReference yields an AudioService, or
            // the cast throws. The result of get() is checked for null below before it is used.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceConnected = true;
            hasPlayerControls();

            if (playlist != null && audioService != null) {
                Playlist sp = audioService.getPlaylist();

                // When the service already has a non-empty playlist that isSameAs ours, the
                // service's object is adopted, so current index and state are shared with the
                // service. A different playlist in the service is left untouched.
                if (sp != null && sp.size() != 0) {
                    if (playlist.isSameAs(sp)) {
                        playlist = sp;
                        audioService.playerType = 2;
                        audioService.setActive(isCacheEnabled());
                        isCacheEnabled();

                        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(sp);
                        }
                    }
                } else {
                    // The service holds no playlist or an empty one, so ours becomes its playlist.
                    // playerType is set to the same value 2 used everywhere else this screen
                    // drives the service.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(isCacheEnabled());
                }

                isCacheEnabled();
                // Runs after the service reference exists, so the sync task can compare each row
                // against the item the service is playing.
                refreshCacheState();

                // Plays the first track now that a service is available, then clears the request
                // so it happens only once.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu can recheck the
            // go-to-current-track item now that audioService is set.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its last reference.
            serviceConnected = false;
        }
    };

    /**
     * Links the activity to AudioCacheService. On connection it asks for this screen's cache file,
     * reactivates the player when it is playing our playlist, and gives the adapter the cache
     * store.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Asks the cache for this screen's data file. When a LOADED broadcast names the same
            // file, AudioCacheServiceReceiver runs refreshCacheState and refreshes the rows.
            audioCacheService.requestFile("Podcast19170_cache.dat");
            isCacheEnabled();

            // Re-enables the player only when it is playing this screen's playlist, so a player
            // working on another playlist is left as it is.
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                // Lets rows show download and cache status from the live service.
                adapter.setCacheStore(audioCacheService);
            }

            refreshCacheState();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and the adapter's cache store, so rows stop reading from a
            // service that is gone.
            cacheBound = false;
            cacheSource = null;
            isCacheEnabled();

            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setCacheStore((AudioCacheStore) null);
            }
        }
    };

    /**
     * Each run alternates the current time view between visible and invisible. titleVisible starts
     * false, so the first run hides the view and the second shows it. Runs do nothing while the
     * view has not been looked up.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                titleVisible = !titleVisible;
            }
        }
    });

    // Updates the seek bar and the current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 means the service has no position. The seek bar still
                    // receives -1, and the time reads "0:00". Any other value is formatted, for
                    // example by TimeFormatter.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        showCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        showCurrentTime("0:00");
                    }

                    // Reposts itself only while the service reports playing, so updates stop when
                    // playback pauses or stops. Something else has to post the runnable again to
                    // restart them.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    hasPlayerControls();
                }
            }
        }
    };

    // Fixed feature switches of this screen
    private static boolean hasPlayerControls() {
        return false;
    }

    private static boolean showsNowPlayingText() {
        return false;
    }

    /**
     * Always true, so each setActive(isCacheEnabled()) call in this class passes true.
     */
    private static boolean isCacheEnabled() {
        return true;
    }

    private static boolean showsPlaylistInfo() {
        return false;
    }

    /**
     * Repeat mode applied to every playlist that the playlist manager loads or expands.
     */
    private static Playlist.RepeatMode defaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Lower-cases "Podcast" and appends the suffix, so the result is always "podcast_event".
     */
    private static String getPodcastEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Builds the share text from the item's title, artist, album,
     * date and URI.
     */
    private String buildNowPlayingText(AudioItem nowPlayingItem) {
        // Stays empty for a null item or for an item with neither title nor URI. getString then
        // formats listening_to with an empty argument, and the share handlers compare against that
        // exact string to substitute the app name.
        String content = "";

        if (nowPlayingItem != null) {
            String t = nowPlayingItem.title;

            // With no title, the URI alone becomes the content and no artist, album or date is
            // added.
            if (t == null || t.length() <= 0) {
                String uri = nowPlayingItem.uri;

                if (uri != null && uri.length() > 0) {
                    content = nowPlayingItem.uri;
                }
            } else {
                String artist = nowPlayingItem.artist;
                String album = nowPlayingItem.album;
                String date = nowPlayingItem.date;
                boolean includeArtist = false;
                boolean includeAlbum = false;
                boolean includeYear = false;

                if (artist != null && artist.length() > 0) {
                    includeArtist = true;
                }

                if (album != null && album.length() > 0) {
                    includeAlbum = true;
                }

                if (date != null && date.length() > 0) {
                    includeYear = true;
                }

                // The parenthesis lists, in order, whichever of artist, album and date are
                // non-empty, separated by ", ". For title "Talk", artist "A" and a date, the text
                // becomes "Talk (A, <abbreviated date>)". With only an album "B", it becomes "Talk
                // (B)".
                if (includeArtist || includeAlbum || includeYear) {
                    t += " (";

                    if (includeArtist) {
                        t += artist;

                        if (includeAlbum) {
                            t += ", " + album;
                        }

                        // The date string goes through DateParser and is formatted by DateUtils as
                        // a date with abbreviated month and weekday names.
                        if (includeYear) {
                            t += ", "
                                    + DateUtils.formatDateTime(
                                    this,
                                    DateParser.parse(date).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (includeAlbum) {
                        t += album;

                        if (includeYear) {
                            t += ", "
                                    + DateUtils.formatDateTime(
                                    this,
                                    DateParser.parse(date).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (includeYear) {
                        t += DateUtils.formatDateTime(
                                this,
                                DateParser.parse(date).getTime(),
                                DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    t += ")";
                }

                // The title is non-empty on this path, so a space always separates it from the URI
                // that follows.
                if (t.length() > 0) {
                    t += " ";
                }

                t += nowPlayingItem.uri;
                content = t;
            }
        }

        return getString(R.string.listening_to, content);
    }

    /**
     * Sets the item as ringtone, notification or alarm sound, asking
     * for the storage permission first when it is not granted.
     */
    private void requestStorageThenSetRingtone(int type, int itemIndex) {
        // Stored first because onRequestPermissionsResult and onActivityResult receive only a
        // request code. They read the row index back from these fields.
        pendingRequestType = type;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // True once the user has refused before without choosing not to be asked again. An
            // explanation dialog is shown first, and the system prompt is only requested again if
            // the user agrees.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Rationale accepted. Attempt the request again.
                                        ActivityCompat.requestPermissions(
                                                Podcast19170.this,
                                                new String[] {
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Rationale rejected.
                                        pendingRequestType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Same as dialog being rejected.
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // No explanation is needed, so the system prompt is requested directly, again
                // using the type as the request code.
                ActivityCompat.requestPermissions(
                        this,
                        new String[] {
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        type);
            }
        } else {
            // It is granted.
            switch (type) {
                // Maps request type to ringtone kind: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION
                // and 3 to TYPE_ALARM. Any other type sets nothing.
                case 1:
                    setAsRingtoneOfItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtoneOfItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtoneOfItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // The request finished synchronously, so the pending values are cleared right away.
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks Podcast19170_PlaylistManager to load the saved JSON playlist, with maxAge passed as the
     * maximum age in milliseconds. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast. NOT_LOADED makes the receiver build the playlist again
     * through refreshPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19170.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast19170_PlaylistManager.class);

        intent.putExtra(
                "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME",
                "Podcast19170_playlist.json");
        intent.putExtra(
                "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Called from the live-stream metadata callback. The task and item references are cleared at
     * once, and the dialog work is posted to the main-thread handler. removeDialog(3) discards the
     * progress dialog so the next fetch gets a new one. showDialog(2) creates the info dialog the
     * first time and has onPrepareDialog fill it each time.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        this.trackInfoTaskRef = null;
        this.pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    populateTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    private void populateTrackInfo(AudioItem item, TrackInfo2 result) {
        // TrackInfo2.empty() is compared by identity, so only that exact object counts as "no
        // result".
        if (result != null && result != TrackInfo2.empty()) {
            // Builds the title from the item title, two line separators and the stream's song
            // title when that title is not empty. For example, "Episode" with song "Intro" becomes
            // "Episode", a blank line, then "Intro".
            String lineSeparator = System.getProperty("line.separator");

            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title
                        + lineSeparator
                        + lineSeparator
                        + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // The status line reads online for any non-zero status and offline for 0. It is
            // followed on separate lines by current/unique listeners, peak listeners, max
            // listeners and bitrate from the result.
            trackInfoShoutcast = ((result.status != 0) ?
                    getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                    + lineSeparator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                    + lineSeparator + getString(R.string.metadata_peak_listeners, result.peakListeners)
                    + lineSeparator + getString(R.string.metadata_max_listeners, result.maxListeners)
                    + lineSeparator + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // These three are always emptied here, so onPrepareDialog hides the artist, album and year
        // sections for live-stream info.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Applies the mode to the player and the playlist, then stores its enum name under
     * "REPEAT_MODE" with a synchronous commit. A toast appears only for non-empty text: the repeat
     * indicator passes text, while the options menu passes null and shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences settings = getSharedPreferences(
                "anwar.zahid.ceramah.offline.majelis.ulama.SoundBoardActivity",
                0);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(
                        "REPEAT_MODE",
                        mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // The same click listener handles yes and no and tells them apart by button id. The cancel
        // listener covers dismissal by back press or an outside touch, which calls neither button.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, clickListener)
                .setNegativeButton(android.R.string.no, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Returns true if the cached file for the given URI exists.
     */
    private boolean cachedFileExists(String uriStr) {
        // Returns false when the cache service is not bound or the URI is null or empty. Otherwise
        // it checks the path the cache service reports for that URI.
        return (audioCacheService != null
                && uriStr != null
                && uriStr.length() > 0
                && new File(audioCacheService.getFilePath(uriStr)).exists());
    }

    private boolean isNewErrorHtml(String html) {
        // True for any non-null value that differs from lastBadHtml. When lastBadHtml is null,
        // every non-null value counts as new.
        return (html != null && !html.equals(lastBadHtml));
    }

    private static String formatTime(int position) {
        return TimeFormatter.formatTime(position);
    }

    /**
     * WRITE_SETTINGS cannot be granted through a runtime permission request, so the user is sent
     * to the system's manage-write-settings screen for this package. The result returns to
     * onActivityResult with request code 50, which checks canWriteSettings again and continues
     * with the storage step.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        pendingRequestType = type;
        pendingItemIndex = itemIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Rationale accepted. Open the system settings screen.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:anwar.zahid.ceramah.offline.majelis.ulama"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Rationale rejected.
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Same as dialog being rejected.
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Hands the new playlist to the audio service, keeping the service's
     * current track when both playlists match.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();

            if (svcPlaylist != null) {
                Playlist.checkState();

                // When the service's playlist isEqualTo the current field, no index repair is
                // done. Otherwise the service must hold a playlist that isSameAs the new one, or
                // the method returns and the service keeps its own playlist.
                if (!svcPlaylist.isEqualTo(playlist)) {
                    if (!svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int svcIndex = svcPlaylist.getCurrentIndex();

                    // If our positions don't line up, try to fix them.
                    if (svcIndex == -1
                            || !AudioItem.areSame(
                            svcPlaylist.getItem(svcIndex),
                            audioService.getCurrentItem())) {
                        AudioItem svcCurrentItem = audioService.getCurrentItem();

                        if (svcCurrentItem != null) {
                            svcIndex = newPlaylist.indexOf(svcCurrentItem);

                            if (svcIndex == -1) {
                                svcIndex = newPlaylist.indexOfUri(svcCurrentItem.uri);
                            }
                        } else {
                            svcIndex = -1;
                        }
                    }

                    // An unresolved index of -1 leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(svcIndex)) {
                        newPlaylist.setCurrentIndex(svcIndex);
                    }
                }

                // Copies the player's state so that rows and context menus built from the playlist
                // show what the service is actually doing.
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached when the service has no playlist or when the playlists were reconciled
            // above. Both cases hand over the new playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private void showStatusText(String text) {
        // Stored so that onSaveInstanceState can keep the text and onCreate can show it again
        // after recreation.
        this.statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Plays the specified track ID.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            // The playlist's current index moves even when nothing can be played, for example when
            // the service is not bound.
            playlist.setCurrentIndex(trackIndex);
        }

        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter. A missing adapter or an index with no item means the
        // service is not touched.
        AudioItem item = ((adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra(
                    "anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX",
                    trackIndex);

            if (audioCacheService != null) {
                // The cache's priority value for the URI is sent as SEEK_TO when it is not
                // negative. The rewind action resets it to 0, and the context menu offers rewind
                // when it is above 0.
                int seekPos = audioCacheService.getPriority(item.uri);
                if (seekPos >= 0) {
                    intent.putExtra(
                            "anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_TO",
                            seekPos);
                }
            }

            // startService carries the play command. The bind that follows only happens when no
            // connection exists, so that onServiceConnected can capture the service.
            // serviceBindPending makes sure onStop releases that bind.
            startService(intent);
            // Forces showStatusText to look up the title view again on its next call.
            trackTitleView = null;

            if (!serviceConnected) {
                serviceBindPending = true;
                bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void setAsRingtoneOfItem(int itemIndex, int type) {
        String state = Environment.getExternalStorageState();

        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, then telephony for ringtones. Each failure shows its own toast, and success
        // hands the item to SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = ((playlist.isValidIndex(itemIndex)) ? playlist.getItem(itemIndex) : null);

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // Only a device that reports PHONE_TYPE_NONE counts as non-mobile. A
                        // missing TelephonyManager counts as mobile. Notification and alarm sounds
                        // skip this check.
                        boolean isMobile = !((telMgr != null) && (telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE));

                        if (isMobile || (type != RingtoneManager.TYPE_RINGTONE)) {
                            // SetRingtoneService receives the item, the playlist folder and the
                            // ringtone kind. It reports back through the RINGTONE_SET or ERROR
                            // broadcasts that SetRingtoneReceiver listens for.
                            Intent intent = new Intent(this, SetRingtoneService.class);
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
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeLabel(int type) {
        String label;

        // Only the three RingtoneManager kinds produce a label. Any other value throws
        // IllegalArgumentException, so callers must map request types before calling.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return label;
    }

    /**
     * Stages a playlist that carries only folder, source, modes and episode activity, then asks
     * the manager to expand it from the four resource arrays and save it afterwards. The staging
     * call comes before startService so the playlist is in place when the manager handles the
     * intent. The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent(
                "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19170.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast19170_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Podcast19170/podcast_playlist_574847_547916_19170";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19170_Episode";

        // Set as the "staged" playlist for the playlist manager to pick up
        Podcast19170_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(
                "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast19170_track_files);
        intent.putExtra(
                "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast19170_track_titles);
        intent.putExtra(
                "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast19170_track_descriptions);
        intent.putExtra(
                "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast19170_track_types);
        intent.putExtra(
                "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME",
                "Podcast19170_playlist.json");
        intent.putExtra(
                "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshAnimation();
    }

    private void updateListAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // The first call creates the adapter and passes this activity as context and as
                // both listeners. Later calls swap the playlist into the existing adapter and
                // attach the cache store when it is bound.
                recyclerView.setAdapter(new PodcastListAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        audioCacheService,
                        R.layout.podcast_list_row_podcast19170));
            } else {
                PodcastListAdapter podcastAdapter = (PodcastListAdapter) recyclerView.getAdapter();

                if (podcastAdapter != null) {
                    podcastAdapter.setPlaylist(playlist);

                    if (audioCacheService != null) {
                        podcastAdapter.setCacheStore(audioCacheService);
                    }
                }
            }

            // Restore the list position
            SharedPreferences settings = getPreferences(0);

            if (settings != null) {
                // The index is the one savePlaybackState stored in onPause, or 0 on first use.
                int listIndex = settings.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Because && binds tighter than ||, track 0 starts when the service is stopped, or
                // when it is paused on a different playlist. A service paused on this same
                // playlist is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(0);
                }

                refreshPending = false;
            }
        }
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        // Starts as SEQUENTIAL, which is not null, so the method returns SEQUENTIAL on every call.
        // onCreate, refreshPlaylist, the playlist receiver and the shuffle indicator all get that
        // value.
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is saved. When no row is fully visible the result is
            // NO_POSITION, which is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences settings = getPreferences(0);

            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // Also saves the playlist's state name and current index next to the list
                        // position, in the same activity-private preferences, with a synchronous
                        // commit.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void showCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service is bound, a playlist exists and the service holds a playlist
        // that isSameAs it. The prev/next buttons and AudioServiceReceiver rely on this check.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        boolean permitted = true;

        // Before Android M the WRITE_SETTINGS permission is granted at install, so true is
        // returned. From M on, the system setting decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permitted = Settings.System.canWrite(this);
        }

        return permitted;
    }

    private void startRefreshAnimation() {
        // When the menu is not built yet, only progressWhenReady is set, and onCreateOptionsMenu
        // starts the animation later. That flag survives recreation through the instance state.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        progressWhenReady = false;
    }

    /**
     * Stages the current playlist with the manager and asks it to save the playlist to the JSON
     * file. The PLAYLIST_SAVED broadcast needs no action here.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19170.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast19170_PlaylistManager.class);
        intent.putExtra(
                "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME",
                "Podcast19170_playlist.json");
        Podcast19170_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void refreshCacheState() {
        // Each call creates and starts a new MetadataCacheSyncTask. AsyncTask.execute must be
        // called on the main thread, and the sync runs in the background.
        cacheStateTask = new MetadataCacheSyncTask();

        if (cacheStateTask != null) {
            //noinspection unchecked
            cacheStateTask.execute(new Void[0]);
        }
    }

    private void startAudioService() {
        // Binds without calling startService, using the START action and PLAYER_TYPE 2.
        // BIND_AUTO_CREATE creates the service if it is not running. The two flags keep onStart
        // and the autoplay path from binding twice.
        if (!serviceConnected && !serviceBindPending) {
            serviceBindPending = true;

            Intent startAudioIntent = new Intent(
                    "anwar.zahid.ceramah.offline.majelis.ulama.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            startAudioIntent.putExtra(
                    "anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE",
                    2);
            bindService(startAudioIntent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Listener for podcast list clicks
     */
    @Override
    public final void onItemClick(int episodeIndex) {
        // Negative indexes are ignored. The playlist is staged with the manager so the episode
        // screen opens on the same object. The launch is handed to AdLoader.showInterstitial
        // through an ActivityStarter instead of being started directly.
        if (episodeIndex >= 0) {
            // Open the episode detail activity
            Intent intent = new Intent(
                    this,
                    Podcast19170_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", episodeIndex);
            Podcast19170_PlaylistManager.setCurrentPlaylist(playlist);
            AdLoader.showInterstitial(
                    this,
                    new ActivityStarter(this, intent));
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
        // Every entry added here uses the action as its group id and the row position as its item
        // id, and onContextItemSelected decodes both. Invalid positions get no menu.
        if (playlist != null && playlist.isValidIndex(itemPosition)) {
            AudioItem item = playlist.getItem(itemPosition);

            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                // Remote items that are neither local nor cached get download and stream entries
                // built from the cache status. Other items use the cached/local branch below.
                if (item != null && item.isRemote() && !item.isLocalFile()
                        && !audioCacheService.isCached(item.uri)) {
                    if (downloadEnabled) {
                        CacheItem.CacheStatus status;
                        // Download is offered unless the status is QUEUED, DOWNLOADING, DOWNLOADED
                        // or PLAYING. For a STREAMING item this is true, but the next check hides
                        // "download and play", so only plain Download appears.
                        boolean canDownload = audioCacheService != null
                                && (status = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;

                        if (canDownload) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, itemPosition, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, itemPosition, 0, R.string.audio_context_menu_download);
                        }
                    }

                    boolean isDownloading = audioCacheService != null
                            && audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;

                    if (isDownloading) {
                        menu.add(13, itemPosition, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheStatus streamStatus;
                    // Stream is offered unless the item is already STREAMING, DOWNLOADING,
                    // DOWNLOADED or PLAYING. A QUEUED item can therefore still be streamed.
                    boolean canStream = audioCacheService != null
                            && (streamStatus = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING;

                    if (canStream) {
                        menu.add(14, itemPosition, 0, R.string.audio_context_menu_stream);
                    }

                    // A row is the current track only when the service plays this playlist and the
                    // playlist's current index equals the row.
                    boolean isCurrentTrack = (audioService != null) && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemPosition);

                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, itemPosition, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop needs the current track to be playing or paused. Rewind also needs a
                    // position above 0. For other rows, rewind appears when the cache's saved
                    // priority is above 0.
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, itemPosition, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, itemPosition, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getPriority(item.uri) > 0) {
                        menu.add(18, itemPosition, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isCurrentTrack = (audioService != null) && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemPosition);
                    // Cached and local items read the playlist's stored playbackState instead of
                    // asking the service. syncServicePlaylist copies that state from the player.
                    AudioService.PlaybackState pbState = playlist.playbackState;

                    // Play is offered for any row except the current track while it is playing.
                    if (!isCurrentTrack || pbState != AudioService.PlaybackState.Playing) {
                        menu.add(15, itemPosition, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrack) {
                        if (pbState == AudioService.PlaybackState.Playing || pbState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, itemPosition, 0, R.string.audio_context_menu_pause);
                        }

                        if (pbState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, itemPosition, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, itemPosition, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getPriority(item.uri) > 0) {
                        menu.add(18, itemPosition, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only for items the cache reports as cached.
                    if (item != null && audioCacheService.isCached(item.uri)) {
                        menu.add(19, itemPosition, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareContextEnabled) {
                menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast19170_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a resource array and are used by the base class.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes from requestWriteSettingsPermission. With the permission now held, the
        // saved request goes on to the storage-permission step. Without it the request is dropped.
        // super is called in every case.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingItemIndex != -1) {
                    requestStorageThenSetRingtone(pendingRequestType, pendingItemIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // View.OnClickListener methods
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Plays the playlist's current index, or 0 with no playlist, after making this
                    // playlist the service's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int trackIndex = ((playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(
                            "anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX",
                            trackIndex);
                    intent.putExtra(
                            "anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE",
                            2);

                    startService(intent);
                    getPodcastEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, the service moves to the previous track.
                // Otherwise only the local playlist index moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Same split as previous: the service advances while it plays this playlist,
                // otherwise the local index advances with reason MANUAL.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Works out the opposite mode and its toast text from currentShuffleMode. That
                // method returns SEQUENTIAL, so SHUFFLE is the value picked here.
                String toastText = "";
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    toastText = getString(R.string.audio_shuffle_is_on);
                } else {
                    newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastText = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF when
                // there is no playlist, and shows a toast for the new mode.
                Playlist.RepeatMode role = (playlist != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (role) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles the entries of the list item context menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        final int actionIndex = item.getItemId();

        // An item id of -1 carries no row index, so super handles it.
        if (actionIndex != -1) {
            int groupId = item.getGroupId();

            if (groupId == 1) {
                // Each ringtone group checks write-settings access first and then the storage
                // permission. Without write-settings access the user is sent to the system screen,
                // and the request resumes in onActivityResult.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSetRingtone(1, actionIndex);
                    } else {
                        requestWriteSettingsPermission(1, actionIndex);
                    }
                }

                handled = true;
            } else if (groupId == 2) {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSetRingtone(2, actionIndex);
                    } else {
                        requestWriteSettingsPermission(2, actionIndex);
                    }
                }

                handled = true;
            } else if (groupId == 3) {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSetRingtone(3, actionIndex);
                    } else {
                        requestWriteSettingsPermission(3, actionIndex);
                    }
                }

                handled = true;
            } else if (groupId == 4) {
                if (shareContextEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(actionIndex);

                        if (item2 != null) {
                            // When the built text equals listening_to with an empty argument,
                            // because the item has neither title nor URI, the app name is used
                            // instead.
                            String content = buildNowPlayingText(item2);

                            if (content.equals(getString(R.string.listening_to, ""))) {
                                content = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, content);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                handled = true;
            } else if (groupId == 6) {
                // Track info
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(actionIndex);

                    // Stores the item and opens progress dialog 3. onPrepareDialog for id 3 starts
                    // the actual fetch.
                    if (item2 != null) {
                        item2.type.isLiveStream();
                        pendingTrackItem = item2;
                        showDialog(3);
                    }
                }

                handled = true;
            } else if (groupId == 11) {
                // Download and play now
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(actionIndex);

                    if (item2 != null) {
                        // Local items and live streams are skipped. Other items are downloaded
                        // through the bound cache service or, when it is not bound, through a
                        // DOWNLOAD intent. The last downloadAudio argument and the AUTOPLAY extra
                        // are true here, asking for playback once the file arrives.
                        if (!item2.isRemote() || item2.type.isLiveStream()) {
                            // no-op
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(item2.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI",
                                        item2.uri);
                                downloadIntent.putExtra(
                                        "anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY",
                                        true);
                                startService(downloadIntent);
                            }

                            getPodcastEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }

                handled = true;
            } else if (groupId == 12) {
                // Download
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(actionIndex);

                    if (item2 != null) {
                        // Same routing as download-and-play, but with autoplay false, so the file
                        // is only cached.
                        if (!item2.isRemote() || item2.type.isLiveStream()) {
                            // no-op
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(item2.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI",
                                        item2.uri);
                                downloadIntent.putExtra(
                                        "anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }

                handled = true;
            } else if (groupId == 13) {
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(actionIndex);

                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }

                handled = true;
            } else if (groupId == 14) {
                // Stream
                playTrackAt(actionIndex);
                getPodcastEventName();
                getActivityTitleForAnalytics();
                handled = true;
            } else if (groupId == 15) {
                // Play
                playTrackAt(actionIndex);
                getPodcastEventName();
                getActivityTitleForAnalytics();
                handled = true;
            } else if (groupId == 16) {
                // Pause
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service plays this playlist and the
                    // selected row is its current track. Any other row is consumed without effect.
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(actionIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                }

                handled = true;
            } else if (groupId == 17) {
                // Stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(actionIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        Intent stopIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                }

                handled = true;
            } else if (groupId == 18) {
                // Rewind
                boolean shouldRefresh = false;

                // For the current track, playback seeks to 0 and the saved cache priority is
                // reset. For other rows only the priority is reset, which hides the rewind entry
                // next time. The rows are redrawn when either happened.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(actionIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setPriority(playlist.getUri(actionIndex), 0);
                        }

                        shouldRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPriority(playlist.getUri(actionIndex), 0);
                        shouldRefresh = true;
                    }
                }

                if (shouldRefresh) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                handled = true;
            } else if (groupId == 19) {
                // Delete
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(actionIndex);

                    if (item2 != null) {
                        // Deletes through the bound cache service, or through a DELETE intent when
                        // it is not bound. A DELETED broadcast for a URI in this playlist then
                        // shows a toast.
                        if (audioCacheService != null) {
                            audioCacheService.deleteAudio(item2.uri);
                        } else {
                            Intent asyncIntent = new Intent(
                                    "anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            asyncIntent.putExtra(
                                    "anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI",
                                    item2.uri);
                            startService(asyncIntent);
                        }
                    }
                }

                handled = true;
            } else {
                handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Podcast19170_activity_title);

        // RecyclerView setup
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView, so it can skip re-measuring itself when the
        // adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean needsRestart = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch was running when the activity was destroyed, so the playlist is reloaded
            // with a max age of 0. onPrepareDialog then restarts the fetch when dialog 3 is
            // restored.
            if (pendingTrackItem != null) {
                needsRestart = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                showStatusText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        // When the manager is already loading, for example after a rotation, no second load is
        // started. Its broadcast will deliver the playlist.
        if (!Podcast19170_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Podcast19170_track_types,
                    R.array.Podcast19170_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 is passed while track info is open or pending. Otherwise 86400000
                // milliseconds, one day, is passed.
                loadPlaylist(
                        (showingTrackInfo || needsRestart) ? 0L : 86400000L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Podcast19170/podcast_playlist_574847_547916_19170";
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // so the list can be filled at once without waiting for a broadcast.
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
                        this,
                        R.array.Podcast19170_track_files,
                        R.array.Podcast19170_track_titles,
                        R.array.Podcast19170_track_descriptions,
                        R.array.Podcast19170_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = currentShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.activityClassName = "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19170_Episode";
                playlist = resourceBuilder.build();
                updateListAdapter();
            }
        } else {
            // On a fresh start the flags are worked out again. After recreation the restored
            // values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Podcast19170_track_types,
                        R.array.Podcast19170_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Podcast19170_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);

        Display displayValue = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (displayValue != null) {
            displayRotationValue = displayValue.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Managed dialog 2 is created once per activity until removed. onPrepareDialog
                // fills it each time it is shown.
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info,
                        null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                // Dialog 3 is always removed with removeDialog instead of being dismissed, so each
                // fetch gets a new progress dialog. Cancelling it stops a running task and forgets
                // the pending item.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (trackInfoTaskRef != null) {
                            trackInfoTaskRef.cancel(true);
                            trackInfoTaskRef = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(
                R.menu.podcast_list_options_menu,
                menu);

        // The share action is pinned to the toolbar with an icon when enabled, and removed from
        // the menu otherwise.
        if (showShareAction) {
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

        // The refresh item is kept only for expandable playlists. An animation requested before
        // the menu existed starts here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling the running info task keeps its callbacks from showing dialogs on a destroyed
        // activity.
        if (trackInfoTaskRef != null) {
            trackInfoTaskRef.cancel(true);
            trackInfoTaskRef = null;
        }

        pendingTrackItem = null;
        audioService = null;
    }

    // Menu option methods
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Opens the episode screen on the current track only when the service plays this
                // playlist and an index is set. onPrepareOptionsMenu uses the same test to show
                // the item.
                if (playlist != null && audioService != null) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();

                    if (isSamePlaylist && currentTrackIndex != -1) {
                        Intent sectionIntent = new Intent(
                                this,
                                Podcast19170_Episode.class);
                        sectionIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        sectionIntent.putExtra("TRACK_INDEX", currentTrackIndex);
                        Podcast19170_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(sectionIntent);
                    } else {
                        Toast.makeText(
                                this,
                                R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }

                handled = true;
                break;

            case R.id.preferences:
                Intent intent = new Intent(
                        this,
                        PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;

            case R.id.refresh:
                // Saves the list position first, so updateListAdapter can scroll back to it after
                // the expansion broadcast.
                savePlaybackState();
                refreshPlaylist();
                getPodcastEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;

            case R.id.share: {
                String content = "";

                // While the service is active, the share text is listening_to with the service's
                // now-playing text, unless that is empty or the no_track text, followed by a space
                // and the current item's URI. Otherwise it is built from the playlist's current
                // item.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    boolean includeTitle = (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track)));

                    if (includeTitle) {
                        content = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();

                    if (item2 != null) {
                        if (content.length() > 0) {
                            content += " ";
                        }

                        content += item2.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem nowPlayingItem = playlist.getCurrentItem();
                        content = buildNowPlayingText(nowPlayingItem);
                    }
                }

                // An empty result, or listening_to with nothing filled in, falls back to
                // listening_to with the app name.
                if (content.length() == 0 || content.equals(getString(R.string.listening_to, ""))) {
                    content = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, content);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                // Both shuffle cases leave handled false, so super.onOptionsItemSelected receives
                // the item.
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;

            default:
                break;
        }

        // Short-circuit evaluation means super is only consulted for items this method did not
        // handle.
        handled = handled || super.onOptionsItemSelected(item);
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves list position and playback state every time the screen leaves the foreground, so
        // updateListAdapter can restore the scroll later.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = ((TextView) trackInfoView.findViewById(R.id.title_text));

                if (titleView != null) {
                    // The title falls back to the track_has_no_title text. Each section below,
                    // made of heading, divider line and text, is hidden together when its string
                    // is empty or null.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        titleView.setText(
                                getString(R.string.track_has_no_title));
                    } else {
                        titleView.setText(trackInfoTitle);
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // The scroll is posted so that it runs after the dialog lays out the new
                        // description text.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackItem;

            if (item != null) {
                // Live streams are queried with MetadataFetchTask unless their URI matches the
                // last recorded error. In that case the dialog shows only playlist data through
                // TrackInfo2.empty().
                if (item.type.isLiveStream()) {
                    if (isNewErrorHtml(item.uri)) {
                        pendingTrackItem = item;
                        MetadataFetchTask.DownloadCallback callback = new MetadataFetchTask.DownloadCallback() {
                            @Override
                            public final void onResult(TrackInfo2 result) {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public final void onError(String html, int errorCode) {
                                trackInfoTaskRef = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                                // Recorded so that the next attempt for this item passes the
                                // isNewErrorHtml check only if the value differs.
                                lastBadHtml = html;
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        trackInfoTaskRef = task;
                        task.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackItem = item;

                    InfoCallback callback =
                            new InfoCallback() {
                                @Override
                                public final void onTrackInfo(TrackInfo info) {
                                    // Success and failure (no info) both clear the task, remove the
                                    // progress dialog and show dialog 2. On failure only the
                                    // playlist's own title and description are shown.
                                    trackInfoTaskRef = null;
                                    pendingTrackItem = null;
                                    removeDialog(3);

                                    if (info != null) {
                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = (info.album != null) ? info.album : "";
                                        trackInfoArtist = (info.artist != null) ? info.artist : "";
                                        trackInfoYear = (info.year != null) ? info.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    } else {
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                }
                            };

                    // Asset items are opened from the playlist folder when one is set, for example
                    // "folder/file.mp3", and from the asset root otherwise. Any other non-live
                    // item is read through UrlInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTaskRef = task;

                        try {
                            String assetFileName = item.uri;
                            String assetFolderName = playlist.folder;
                            String assetPath = (assetFolderName != null && !"".equals(assetFolderName))
                                    ? assetFolderName + "/" + assetFileName
                                    : assetFileName;

                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // Opening the asset failed, so the fetch ends at once. The dialog is
                            // posted to show only the playlist title and description.
                            e.printStackTrace();
                            trackInfoTaskRef = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        UrlInfoTask task = new UrlInfoTask(callback);
                        trackInfoTaskRef = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            } else {
                // No item is pending, for example when the dialog is restored without one, so only
                // an error toast is posted.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Toast.makeText(
                                    Podcast19170.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoTrack = menu.findItem(R.id.goto_current_track);

        if (gotoTrack != null) {
            // Visible only when the service plays this playlist and it has a current index, the
            // same test that the menu action uses.
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();

                gotoTrack.setVisible(isSamePlaylist && currentTrackIndex != -1);
            } else {
                gotoTrack.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        // Codes 1, 2 and 3 are the request types that requestStorageThenSetRingtone used. A grant
        // sets the saved row as the matching kind. Any other code goes to super.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOfItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOfItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOfItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Whether it was a success or failure, clear pending values
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. A stored EXPANDED status expands
        // again, SAVED reloads with a one-day max age, and any other status does nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast19170_PlaylistManager.getStoredStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Marks that a configuration change is retaining state. onPause resets the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        // Each key written here is read back by onCreate under the same name, so renaming one side
        // breaks the restore.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is saved only while dialog 2 is showing and its scroll view exists.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reads the default play mode on every start, so preference changes made elsewhere apply
        // when the user returns.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        startAudioService();

        // Start the cache service
        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
            bindService(
                    new Intent(
                            "anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.START",
                            null,
                            Podcast19170.this,
                            AudioCacheService.class),
                    cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and sets
        // the field back to null, so every start matches one stop.
        if (audioCacheReceiver == null) {
            // Prepare AudioCacheService receiver
            IntentFilter cacheIntentFilter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADED");
            cacheIntentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.STATUS_CHANGE");
            cacheIntentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheIntentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DELETED");
            cacheIntentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.LOADED");
            cacheIntentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.CANCELLED");
            cacheIntentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ERROR");
            cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();

            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, cacheIntentFilter);
            }
        }

        if (audioServiceReceiver == null) {
            // Prepare AudioService receiver
            IntentFilter receiverFilter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.STATE_CHANGED");
            receiverFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, receiverFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Prepare SetRingtoneService receiver
            IntentFilter receiverFilter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.RINGTONE_SET");
            receiverFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, receiverFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19170.PlaylistManager.broadcast.PLAYLIST_LOADED");
            receiverFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiverFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19170.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiverFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19170.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            receiverFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19170.PlaylistManager.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver =
                    new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, receiverFilter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving one.
        if (playlistExpandable && !Podcast19170_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Unbinds even when the bind has not connected yet, since bindService was called. Both
        // flags are cleared so onStart binds again.
        if (serviceConnected || serviceBindPending) {
            unbindService(playbackServiceConnection);
            serviceConnected = false;
            serviceBindPending = false;
        }

        // The adapter drops the cache store before the cache service is unbound, so rows stop
        // reading from it.
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            adapter.setCacheStore((AudioCacheStore) null);
        }

        if (cacheBound || cacheBindPending) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindPending = false;
        }

        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The view references and the refresh animation are cleared so that the next start looks
        // the views up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        // A color of -1 is ignored, so the previous toolbar color is kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the layout whose views the activity looks up, including recycler, track_title,
        // time_current and contentAdLayout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist manager broadcasts. A load or expansion replaces the playlist field with
     * the manager's staged playlist and pushes it to the player and the adapter.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist.RepeatMode repeatMode;
            String statusString;
            boolean syncPlayer;
            String action = intent.getAction();

            if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19170.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Evaluated before the playlist is replaced, so the service is synced when it has
                // no playlist or holds the old one. A service playing some other playlist is left
                // alone.
                syncPlayer = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));
                repeatMode = defaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist sp = Podcast19170_PlaylistManager.getCurrentPlaylist();

                if (sp != null) {
                    // The staged playlist gets the default repeat mode and the current shuffle
                    // mode, then goes to the service, the adapter and a save back to disk.
                    playlist = sp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateListAdapter();
                    savePlaylist();

                    if (syncPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    showsPlaylistInfo();
                    hasPlayerControls();
                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so a new one is expanded from resources.
                refreshPlaylist();
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19170.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same as a load, except for the save, since the expand request already asked for
                // saving. The refresh animation then stops.
                syncPlayer = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));
                repeatMode = defaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist sp = Podcast19170_PlaylistManager.getCurrentPlaylist();

                if (sp != null) {
                    playlist = sp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateListAdapter();

                    if (syncPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }

                stopRefreshAnimation();
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19170.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19170.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                statusString = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // The STATUS extra must be a PlaylistStatus constant name, because valueOf
                    // throws IllegalArgumentException otherwise. Only ERROR_EXPANDING has an
                    // effect: it stops the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the screen from cache service broadcasts: it redraws rows, autoplays finished
     * downloads, reports deletions and errors, and reruns the sync after the cache file loads.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean startService;
            int position;
            RecyclerView.Adapter adapter;
            String fromUri;
            String errorMessage;
            String loadedFilename;
            isCacheEnabled();
            String action = intent.getAction();

            if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    // The finished URI is looked up in this playlist. URIs that are not in it, or
                    // a missing playlist, are ignored.
                    position = ((playlist != null) ? playlist.indexOfUri(fromUri) : -1);

                    if (position != -1) {
                        startService = intent.getBooleanExtra(
                                "anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY",
                                false);

                        // With AUTOPLAY true, the playlist is handed to the bound service and a
                        // PLAY intent starts the downloaded track's index. startAudioService then
                        // binds if no binding exists yet.
                        if (startService) {
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setActive(isCacheEnabled());
                            }

                            Intent startIntent = new Intent(
                                    "anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PLAY",
                                    null,
                                    Podcast19170.this,
                                    AudioService.class);
                            startIntent.putExtra(
                                    "anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX",
                                    position);
                            startIntent.putExtra(
                                    "anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE",
                                    2);
                            startService(startIntent);
                            startAudioService();
                        }
                    }
                }
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DELETED".equals(action)) {
                fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && playlist != null
                        && playlist.indexOfUri(fromUri) != -1) {
                    Toast.makeText(
                            Podcast19170.this,
                            R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                }
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.LOADED".equals(action)) {
                loadedFilename = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILENAME");

                // Only the LOADED broadcast for this screen's cache file triggers a new sync and a
                // redraw.
                if (loadedFilename != null
                        && loadedFilename.equals("Podcast19170_cache.dat")) {
                    refreshCacheState();

                    adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ERROR".equals(action)) {
                errorMessage = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.ERROR_MESSAGE");

                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(
                            Podcast19170.this,
                            errorMessage,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reacts to player broadcasts only while the player plays this screen's playlist, so events
     * from other playlists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int position;
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.STATE");
                    intent.getIntExtra(
                            "anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE",
                            0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek bar and time follow the SEEK_POSITION extra, which defaults to 0
                    // when absent.
                    if (seekBar != null) {
                        position = intent.getIntExtra(
                                "anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_POSITION",
                                0);
                        seekBar.setProgress(position);
                        showCurrentTime(formatTime(position));
                    } else {
                        hasPlayerControls();
                    }
                } else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    showsNowPlayingText();
                } else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.ERROR".equals(action)) {
                    String tv = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.ERROR_MESSAGE");

                    if (tv != null) {
                        // The player's error message replaces the status text and is saved with
                        // the instance state.
                        showStatusText(tv);
                    }
                }
            }
        }
    }

    /**
     * Brings the cache entries of the playlist in line with the files on
     * disk and with the player state.
     */
    final class MetadataCacheSyncTask extends AsyncTask {
        public MetadataCacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Takes the playlist and service references at the start, so the loop keeps working on
            // the same objects if the UI thread replaces the fields.
            Playlist playlist = Podcast19170.this.playlist;
            AudioService audioService = Podcast19170.this.audioService;
            boolean modified;

            if (playlist != null && audioCacheService != null) {
                boolean preserveFiles = StorageUtils.isStorageAvailable();
                boolean automaticallyDownloadQueued = StorageUtils.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // For another playlist, AudioItem.empty() takes the place of the now-playing
                    // item, and rows are compared against that instead of the service's item.
                    AudioItem nowPlayingItem = ((isSamePlaylist) ? audioService.getCurrentItem() : AudioItem.empty());
                    int count = playlist.size();
                    modified = false;

                    // The loop checks isCancelled on each step, so onStop's cancel(true) ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlaying = item.isSameAs(nowPlayingItem);

                            if (audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);

                                // The cached flag is cleared when preserveFiles is on and the
                                // file is missing. With preserveFiles off, every cached entry is
                                // kept.
                                if (cacheItem.cached && preserveFiles && !cachedFileExists(uri)) {
                                    audioCacheService.setCached(uri, false);
                                    modified = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;

                                // With automatic download on, QUEUED remote non-live items start
                                // downloading. Otherwise, PLAYING or STREAMING rows that are not
                                // the service's current item are reset to STOPPED.
                                if (automaticallyDownloadQueued
                                        && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.downloadAudio(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING)
                                        && (!isSamePlaylist || !isPlaying)) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    modified = true;
                                }
                            }

                            // The service's current row takes the player's status: STREAMING or
                            // PLAYING while playing, PAUSED while paused. For example, a row left
                            // at STOPPED becomes PAUSED when the service is paused on it.
                            if (isSamePlaylist && isPlaying) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                        modified = true;
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                        modified = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the file-exists check runs, and play statuses
                    // are left as they are.
                    int count = playlist.size();
                    modified = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (audioCacheService.containsItem(uri)
                                    && audioCacheService.getItem(uri).cached
                                    && preserveFiles && !cachedFileExists(uri)) {
                                audioCacheService.setCached(uri, false);
                                modified = true;
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService cacheService = audioCacheService;
                }

                modified = false;
            }

            // The boxed result tells onPostExecute whether any cache entry changed.
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;

            // Runs on the main thread. Rows are redrawn only when the task was not cancelled and
            // something changed.
            if (!isCancelled() && modified && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
