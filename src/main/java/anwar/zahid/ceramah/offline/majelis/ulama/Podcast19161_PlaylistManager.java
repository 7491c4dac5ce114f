/*
 * Runs playlist loading, expanding and saving as queued background jobs and reports each outcome
 * through broadcasts. A load reads a stored playlist, rejects it as stale past a maximum age, and
 * publishes it in the static current playlist. An expand rebuilds that current playlist with
 * tracks from four string-array resources and can chain a save, and a save writes the current
 * playlist to a named file. Each step stores a status in shared preferences so other components
 * can poll it through the static readers, while a cancel intent flags and stops the loader or
 * builder in flight.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, onHandleIntent runs on a single worker thread and handles intents strictly
 * in arrival order, while onStartCommand and onDestroy run on the main thread; fields shared
 * between the two sides are volatile for that reason.
 */
public class Podcast19161_PlaylistManager extends IntentService {

    public Podcast19161_PlaylistManager() {
        super("Podcast19161_PlaylistManager");
    }
    /**
     * Static, so it outlives each service instance and carries a loaded playlist into later expand
     * and save intents and to broadcast receivers that call getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static final String ACTION_LOAD_PLAYLIST =
            "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19161.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST =
            "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19161.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST =
            "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19161.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
            "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19161.PlaylistManager.action.CANCEL";

    public static final String INTENT_EXTRA_FILENAME =
            "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME";
    public static final String INTENT_EXTRA_FILES_RES_ID =
            "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILES_RES_ID";
    public static final String INTENT_EXTRA_TITLES_RES_ID =
            "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.TITLES_RES_ID";
    public static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID =
            "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String INTENT_EXTRA_TRACK_TYPES_RES_ID =
            "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING =
            "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String INTENT_EXTRA_PLAYLIST_ID =
            "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.PLAYLIST_ID";
    public static final String INTENT_EXTRA_MAX_AGE_MILLISECS =
            "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String INTENT_EXTRA_STATUS =
            "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.STATUS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; used when a load intent carries no max-age
     * extra.
     */
    public static final int DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    /**
     * Both are replaced on each load, save or expand, and are read from the main thread by
     * onStartCommand and onDestroy to cancel the job in flight.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * In-memory copy of the last status; setStatus keeps it and the stored copy in step, and the
     * broadcasts read it for their status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel intent, and checked by the worker after a load finishes
     * or before an expand starts building.
     */
    private volatile boolean cancelRequested;

    private static final String SHARED_PREFS_FILE =
            "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19161.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * commit writes synchronously, so by the time the following broadcast goes out, readStatus in
     * any component sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet, for example before any intent has been
     * handled.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                ctx.getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(STATUS_KEY))) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * A stored status stays until the next setStatus call, so these helpers answer from the last
     * recorded step.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader running while status is SAVING is writing a file, so it is spared; any other
        // running or pending loader is marked cancelled. The builder is cancelled whatever the
        // status.
        if ((status != PlaylistStatus.SAVING) && (playlistStore != null)) {
            if (playlistStore.isRunning() || playlistStore.isPending()) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is caught here rather than in onHandleIntent because the worker takes intents
            // one at a time, so a queued cancel would only be seen after the job it is meant to
            // stop. The intent still reaches the queue through super, where onHandleIntent matches
            // no action and does nothing.
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Set before the extras are read so pollers see LOADING for the whole job,
                // including the empty-filename case that ends in ERROR_LOADING below.
                setStatus(PlaylistStatus.LOADING);
                final String fileName =
                        intent.getStringExtra(INTENT_EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(
                        INTENT_EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                if ((fileName != null) && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(
                            fileName, maxAge);
                    // Checked after loadPlaylist returns: a cancel that arrived during the load
                    // turns any result into CANCELLED_LOADING plus an error broadcast, and the
                    // loaded playlist is dropped.
                    if (cancelRequested
                            || ((playlistStore != null)
                            && playlistStore.isCancelled())
                            || ((playlistExpander != null)
                            && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent bcastIntent = new Intent();
                            bcastIntent.setAction(
                                    "anwar.zahid.ceramah.offline.majelis.ulama" +
                                    ".Podcast19161" +
                                    ".PlaylistManager" +
                                    ".broadcast" +
                                    ".PLAYLIST_LOADED");
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast so a receiver calling
                            // getCurrentPlaylist gets this playlist; the status stays FRESH as set
                            // inside loadPlaylist.
                            currentPlaylist = playlist;
                            bcastIntent.putExtra(INTENT_EXTRA_FILENAME, fileName);
                            sendBroadcast(bcastIntent);
                        }
                    } else {
                        // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // or ERROR_LOADING.
                        final Intent bcastIntent = new Intent();
                        bcastIntent.setAction(
                                "anwar.zahid.ceramah.offline.majelis.ulama" +
                                ".Podcast19161" +
                                ".PlaylistManager" +
                                ".broadcast" +
                                ".PLAYLIST_NOT_LOADED");
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        bcastIntent.putExtra(
                                INTENT_EXTRA_STATUS,
                                status.name());
                        bcastIntent.putExtra(
                                INTENT_EXTRA_FILENAME,
                                fileName);
                        sendBroadcast(bcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so the whole expand works on one playlist even if the
                // static field is replaced meanwhile.
                final Playlist currPlaylist = currentPlaylist;
                if (currPlaylist != null) {
                    final String playlistId = currPlaylist.id;
                    // A missing resource id defaults to 0, and Resources.getStringArray throws
                    // Resources.NotFoundException for an id that names no array, so all four
                    // extras are required.
                    final int filesResId =
                            intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName =
                            intent.getStringExtra(INTENT_EXTRA_FILENAME);
                    // A null filename passes the empty-string test and can still request a save;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(fileName)
                            && intent.getBooleanExtra(
                            INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    // A cancel seen here skips building; the status set now is what the check
                    // after the build uses to avoid a second report.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currPlaylist.id);
                    } else if (currPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander =
                                    new Playlist.PlaylistBuilder(
                                            currPlaylist.id,
                                            currPlaylist.title);
                            if (playlistExpander != null) {
                                String[] tracks =
                                        resources.getStringArray(filesResId);
                                String[] titles =
                                        resources.getStringArray(titlesResId);
                                String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);
                                // Copies the current playlist's metadata into the builder, so the
                                // result keeps its id, title, description, image, author and
                                // category while its tracks come only from the resources.
                                Playlist.PlaylistBuilder builder = playlistExpander;
                                builder.description = currPlaylist.description;
                                builder.imageUrl = currPlaylist.imageUrl;
                                builder.author = currPlaylist.author;
                                builder.category = currPlaylist.category;
                                playlist = builder
                                        .addTracks(tracks, titles, descriptions,
                                                trackTypes)
                                        .build();
                            }
                        }
                    }
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported when the cancel was seen before building.
                    } else if ((playlistExpander != null)
                            && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            final Intent bcastIntent = new Intent();
                            bcastIntent.setAction(
                                    "anwar.zahid.ceramah.offline.majelis.ulama" +
                                    ".Podcast19161" +
                                    ".PlaylistManager" +
                                    ".broadcast" +
                                    ".PLAYLIST_EXPANDED");
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the current playlist before broadcasting, as the load path
                            // does, so receivers read the expanded version.
                            currentPlaylist = playlist;
                            bcastIntent.putExtra(
                                    INTENT_EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            sendBroadcast(bcastIntent);
                        }
                        // The save runs in this same worker call after the EXPANDED broadcast, so
                        // receivers get PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves whatever playlist is current when this intent reaches the worker; a null
                // playlist or a missing filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist currPlaylist = currentPlaylist;
                final String fileName =
                        intent.getStringExtra(INTENT_EXTRA_FILENAME);
                savePlaylist(currPlaylist, fileName);
            }
        }
    }

    /**
     * Returns the playlist only when the stored copy is read without failure or cancel and is
     * fresh enough; otherwise returns null and leaves the reason in status, or leaves LOADING when
     * the loader was cancelled.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist result = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The clock is read before load, so time spent reading the file does not count
                // toward the age.
                long currentTime = System.currentTimeMillis();
                playlistStore.load(this, fileName);
                if (!playlistStore.isCancelled()
                        && !playlistStore.hasFailed()) {
                    // Example with the default max age of 86,400,000 ms: a file stamped
                    // 100,000,000 read at 190,000,000 has age 90,000,000 and is STALE, while read
                    // at 150,000,000 it is FRESH. A timestamp later than now gives a negative age,
                    // also STALE.
                    long age = currentTime - playlistStore.timestamp;
                    // a non-positive max age accepts a stored playlist of any age
                    if ((maxAge > 0)
                            && ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // NOT_FOUND is kept apart from ERROR_LOADING so receivers can tell an absent file
                // from a read that failed.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(
            Playlist playlist, String fileName) {
        // Null and empty filenames are rejected before any file work; the error broadcast then
        // carries the filename only if it is non-null.
        if ((playlist == null)
                || (fileName == null) || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            // Set again because this is reached from EXPANDED as well as from SAVING, and
            // onDestroy looks for SAVING to leave a write running.
            setStatus(PlaylistStatus.SAVING);
            if (playlist != null) {
                // A new loader wraps the playlist for writing and replaces any loader left from an
                // earlier load, so cancel handling and onDestroy now see this one.
                playlistStore = new Playlist.PlaylistLoader(playlist);
                if (playlistStore != null) {
                    try {
                        playlistStore.save(this, fileName);
                        setStatus(PlaylistStatus.SAVED);
                        final Intent bcastIntent = new Intent();
                        bcastIntent.setAction(
                                "anwar.zahid.ceramah.offline.majelis.ulama" +
                                ".Podcast19161" +
                                ".PlaylistManager" +
                                ".broadcast" +
                                ".PLAYLIST_SAVED");
                        bcastIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);
                        bcastIntent.putExtra(
                                INTENT_EXTRA_FILENAME,
                                fileName);
                        sendBroadcast(bcastIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                        setStatus(PlaylistStatus.ERROR_SAVING);
                        broadcastError(fileName, null);
                    }
                }
            }
        }
    }

    /**
     * Every failure and cancel path ends here; receivers tell the cases apart by the status extra,
     * and the filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent bcastIntent = new Intent();
        bcastIntent.setAction(
                "anwar.zahid.ceramah.offline.majelis.ulama" +
                ".Podcast19161" +
                ".PlaylistManager" +
                ".broadcast" +
                ".ERROR");
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(
                INTENT_EXTRA_STATUS,
                status.name());
        if (fileName != null) {
            bcastIntent.putExtra(
                    INTENT_EXTRA_FILENAME,
                    fileName);
        }
        if (playlistId != null) {
            bcastIntent.putExtra(
                    INTENT_EXTRA_PLAYLIST_ID,
                    playlistId);
        }
        sendBroadcast(bcastIntent);
    }
}
