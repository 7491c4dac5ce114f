/*
 * Runs playlist jobs one queued intent at a time on the IntentService worker thread: LOAD reads a
 * saved playlist and checks its age, EXPAND rebuilds the current playlist with tracks from four
 * string-array resources, and SAVE writes the current playlist to a file. Results go into the
 * static currentPlaylist and out as broadcasts. Each step records a PlaylistStatus in a field and
 * in private shared preferences, which the static status queries read. A CANCEL intent acts at
 * once in onStartCommand on the main thread, marking the running loader or builder cancelled, and
 * the worker branches check those marks after their long step.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>An {@link IntentService} subclass for handling asynchronous task requests
 * in a service on a separate handler thread.
 */
public class Podcast19164_PlaylistManager extends IntentService {
    //always used when instantiating intent to send broadcasts
    public static final String PLAYLIST_MANAGER_PACKAGE = "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19164.PlaylistManager";
    /**
     * Broadcast actions sent by the worker, each with Intent.CATEGORY_DEFAULT; receivers read
     * EXTRA_FILENAME, EXTRA_PLAYLIST_ID or EXTRA_STATUS from them depending on the job.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_PACKAGE + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_PACKAGE + ".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_PACKAGE + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_PACKAGE + ".broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent for every failed or cancelled job; its EXTRA_STATUS tells which, such as ERROR_SAVING
     * or CANCELLED_EXPANDING, and a filename or playlist id is added only when known.
     */
    public static final String BROADCAST_ERROR = PLAYLIST_MANAGER_PACKAGE + ".broadcast.ERROR";

    //used to get to shared preferences and retrieve the current status of playlist manager
    private static final String PLAYLIST_MANAGER_PREFS = PLAYLIST_MANAGER_PACKAGE;
    /**
     * EXTRA_FILENAME names the file both in LOAD, EXPAND and SAVE requests and in result
     * broadcasts, while EXTRA_STATUS and EXTRA_PLAYLIST_ID appear only in broadcasts.
     */
    public static final String EXTRA_FILENAME = "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Request extras for LOAD and EXPAND. A missing resource id defaults to 0, which names no
     * resource, so getStringArray throws Resources.NotFoundException.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string; defaults to false.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty; the worker replaces it only when a load or expand succeeds.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by a CANCEL intent on the main thread and read on the worker thread, hence volatile;
     * LOAD checks it after reading, EXPAND before building.
     */
    private volatile boolean cancelled;
    /**
     * Kept in a field so onStartCommand and onDestroy can cancel the job in progress; savePlaylist
     * reuses it, so during a save it holds the writing loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * In-memory copy of the last status written by setStatus; sendErrorBroadcast and the
     * NOT_LOADED broadcast read it, so the status must be set before those are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast19164_PlaylistManager() {
        super("Podcast19164_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is missing, stale, unreadable, cancelled or failed. A cancelled
     * read leaves the status at LOADING, as set by the caller; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMSecs) {
        Playlist pl = null;
        // Stored in the field before reading so a CANCEL arriving mid-read can mark this loader
        // cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from just before the read starts.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileAge = now - loader.timestamp;
                    // A non-positive maxAgeMSecs turns the age check off. With the one-day default
                    // of 86,400,000 ms, a file stamped two days earlier has fileAge 172,800,000
                    // and is STALE; a timestamp in the future gives a negative age, also STALE.
                    if ((maxAgeMSecs > 0) && (fileAge < 0 || fileAge > maxAgeMSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        pl = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Reads the status persisted by setStatus, so it works from any context without a service
     * instance; with nothing stored it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                // valueOf throws IllegalArgumentException if the stored string is not a
                // PlaylistStatus name.
                savedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return savedStatus;
    }

    /**
     * EXPAND and SAVE both work on whatever is stored here, so a playlist set here is what they
     * expand or write.
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Writes pl to filename through a new PlaylistLoader and reports SAVED with a PLAYLIST_SAVED
     * broadcast, or ERROR_SAVING with an error broadcast for a null playlist, a null or empty
     * filename, or an IOException during the write.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // onDestroy does not mark the loader cancelled while the status is SAVING, which is
            // set just above.
            loader = new Playlist.PlaylistLoader(pl);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                    // Returning here skips the shared failure path below, which is reached only
                    // when save throws.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Updates the field and persists the name under the key STATUS; commit writes synchronously,
     * so a readStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences pref = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the current status field, so callers set the failure status first; a
     * null filename or playlistId is left out.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }

    /**
     * These static queries read the persisted status, so they reflect the last recorded step even
     * when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));

    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left unmarked so the write in progress is not cancelled;
        // otherwise a pending or running read is marked CANCELLED directly through its state
        // field.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // A pending or running build is cancelled whatever the current status.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (Podcast19164_PlaylistManager.ACTION_LOAD.equals(action)) {
            // LOADING is recorded before the filename is checked, so even a bad request passes
            // through LOADING before ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            // LOAD PLAYLIST
            final String filename = intent.getStringExtra(Podcast19164_PlaylistManager.EXTRA_FILENAME);
            // Defaults to one day, 86,400,000 ms, when the extra is absent.
            final long maxAgeMSecs = intent.getLongExtra(Podcast19164_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Podcast19164_PlaylistManager.MILLISECS_PER_DAY);
            if (filename != null && !"".equals(filename)) {
                Playlist pl = loadPlaylist(filename, maxAgeMSecs);
                // Cancellation wins over the result: a CANCEL during the read yields
                // CANCELLED_LOADING even if loadPlaylist returned a playlist, and an expander left
                // by an earlier EXPAND in this instance is checked too.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    // The playlist becomes shared only here, after the cancellation check, and
                    // only then is PLAYLIST_LOADED sent.
                    if (pl != null) {
                        if (pl != null) {
                            // broadcast that this has taken place
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = pl;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                }
            } else {
                // A null or empty filename ends the request as ERROR_LOADING with no file read.
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
            }
        } else if (Podcast19164_PlaylistManager.ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // One snapshot of the shared playlist, so the id, title and fields copied below all
            // come from the same object even if setCurrentPlaylist runs meanwhile.
            Playlist currPlaylist = currentPlaylist;
            if (currPlaylist != null) {
                Playlist pl = null;
                String playlistId = currPlaylist.id;
                final int filesResId = intent.getIntExtra(Podcast19164_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(Podcast19164_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                final int descrsResId = intent.getIntExtra(Podcast19164_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = intent.getIntExtra(Podcast19164_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(Podcast19164_PlaylistManager.EXTRA_FILENAME);
                // A null filename passes the empty-string test, since "".equals(null) is false, so
                // with the flag set savePlaylist is still called and reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename) &&
                        intent.getBooleanExtra(Podcast19164_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
                // Checked before the resource arrays are read; a CANCEL that arrives later is
                // caught through expander.isCancelled below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, currPlaylist.id);
                    return;
                } else {
                    if (currPlaylist != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            // The new playlist keeps the current id and title and copies
                            // description, link, author and image URL, then takes its tracks from
                            // the four arrays.
                            expander = new Playlist.PlaylistBuilder(currPlaylist.id, currPlaylist.title);
                            if (expander != null) {
                                String[] fileNames = res.getStringArray(filesResId);
                                String[] trackTitles = res.getStringArray(titlesResId);
                                String[] trackDescriptions = res.getStringArray(descrsResId);
                                String[] trackTypes = res.getStringArray(typesResId);
                                expander.description = (currPlaylist.description);
                                expander.link = (currPlaylist.link);
                                expander.author = (currPlaylist.author);
                                expander.imageUrl = (currPlaylist.imageUrl);
                                pl = expander.addTracks(fileNames, trackTitles, trackDescriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // potentially long processor from here to the end; check for cancel
                }

                // Cancellation during the build takes priority: any built playlist is dropped and
                // the shared one is left as it was.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                } else if (pl != null) {
                    // The built playlist replaces the shared one before the broadcast is sent, so
                    // a receiver of PLAYLIST_EXPANDED can read it at once.
                    setStatus(PlaylistStatus.EXPANDED);
                    if (pl != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = pl;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        sendBroadcast(broadcast);
                    }
                    // Saving runs after the EXPANDED broadcast and moves the status on to SAVING,
                    // ending with a PLAYLIST_SAVED or error broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(pl, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            } else {
                // No playlist has been loaded or set, so there is nothing to expand and no id to
                // report.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
            }
            // SAVE PLAYLIST
        } else if (Podcast19164_PlaylistManager.ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again on its valid path, or ERROR_SAVING when there is no
            // current playlist or filename.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(Podcast19164_PlaylistManager.EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (Podcast19164_PlaylistManager.ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread as the intent arrives, before it is queued, so cancellation
            // reaches a job already running on the worker; super still queues the CANCEL intent,
            // which does nothing in onHandleIntent.
            if (Podcast19164_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Unlike onDestroy, this marks the loader cancelled even while a save holds
                    // it.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Request actions dispatched in onHandleIntent; CANCEL is acted on in onStartCommand instead.
     */
    public static final String ACTION_LOAD =
            PLAYLIST_MANAGER_PACKAGE + ".action.LOAD";
    public static final String ACTION_EXPAND =
            PLAYLIST_MANAGER_PACKAGE + ".action.EXPAND";
    public static final String ACTION_SAVE =
            PLAYLIST_MANAGER_PACKAGE + ".action.SAVE";
    public static final String ACTION_CANCEL =
            PLAYLIST_MANAGER_PACKAGE + ".action.CANCEL";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 fits in an int, so the int product does not overflow before
     * widening to long.
     */
    private static final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;
}
