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
 * IntentService that loads, expands and saves the current Playlist on its
 * worker thread.
 *
 * <p>Each operation is selected by the action of the Intent passed to it.
 * LOAD and SAVE use a PlaylistLoader object, EXPAND uses a PlaylistBuilder
 * object. CANCEL is handled in onStartCommand and stops the running operation.
 *
 * <p>The LOAD, SAVE and EXPAND actions complete by sending a broadcast Intent.
 */
public class Podcast24618_PlaylistManager extends IntentService {
    /**
     * The currently loaded playlist
     */
    private static Playlist currentPlaylist;

    /**
     * This field stores the status of the last loading, saving or expansion of
     * the current playlist.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Flag that indicates when the current operation has been cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Holds the PlaylistLoader object used to perform a load or save operation
     * on the current playlist.
     */
    private volatile Playlist.PlaylistLoader playlistFile;

    /**
     * Holds the PlaylistBuilder objected used to perform an expansion of the
     * current playlist.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Creates a new PlaylistManager with the given name for its worker thread.
     */
    public Podcast24618_PlaylistManager() {
        // The name only labels the worker thread. Intents are handled one at a time on it, in the
        // order they arrive.
        super("Podcast24618_PlaylistManager");
    }

    /**
     * Returns the current loaded playlist.
     */
    static Playlist getCurrentPlaylist() {
        // Static, so the playlist outlives each service instance and is shared across the process.
        // It is null until a load or expansion succeeds or a caller sets it.
        return currentPlaylist;
    }

    /**
     * Sets the current loaded playlist to the given playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the shared playlist without changing the stored status.
        currentPlaylist = playlist;
    }

    /**
     * Returns last recorded status for playlist operation, as saved in the
     * shared preferences.
     *
     * @param context the current app context
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Reads the status from the preferences file, not the instance field, so callers with no
        // reference to the service still see the last state after the service is gone.
        SharedPreferences preferences =
                context.getSharedPreferences("anwar.zahid.ceramah.offline.majelis.ulama.Podcast24618.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null &&
            preferences.contains("STATUS")) {
            // UNKNOWN is returned when nothing was stored. A stored string that names no
            // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
            result = PlaylistStatus.valueOf(preferences.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Returns true if the current playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (Podcast24618_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the current playlist is being loaded or expanded.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = Podcast24618_PlaylistManager.getStatus(context);
        // EXPANDING counts as loading because an expansion replaces the current playlist.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the current playlist is being saved or expanded.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = Podcast24618_PlaylistManager.getStatus(context);
        // EXPANDING counts as saving because an expansion with SAVE_AFTER_EXPANDING ends by
        // writing the file.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // This uses the in-memory status of this instance. When the last operation set SAVING, the
        // loader is a writer and is left to finish.
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isPending() || playlistFile.isRunning()) {
                // cancel loading but not saving
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is.
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handles actions sent in intents:
     * <pre>
     * action                   current playlist  extras
     * ------------             ----------------  ---------------------------
     * LOAD                     overwritten if    FILENAME
     *                          successful        (MAX_AGE_MILLISECS)
     *
     * EXPAND                   overwritten       FILES_RES_ID
     *                                            TITLES_RES_ID
     *                                            DESCRIPTIONS_RES_ID
     *                                            TRACK_TYPES_RES_ID
     *                                            (SAVE_AFTER_EXPANDING)
     *                                            (FILENAME)
     *
     * SAVE                                       FILENAME
     *
     * CANCEL
     * </pre>
     */
    @Override
    protected void onHandleIntent(Intent workIntent) {
        // A null intent is ignored and leaves the status untouched.
        if (workIntent == null) {
            return;
        }

        String action = workIntent.getAction();
        if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast24618.PlaylistManager.action.LOAD".equals(action)) {
            // Status is stored before any work, so isLoading reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);

            // Extra keys use a prefix without "Podcast24618", unlike the action names. Senders
            // must use exactly these strings.
            String filename = workIntent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME");
            // defaults to one day
            long maxAgeMillis = workIntent.getLongExtra(
                    "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);

            // The default of 86400000 is 24 × 60 × 60 × 1000 ms. Zero or a negative value skips
            // the age check in loadPlaylist.
            Playlist result = null;
            // A null or empty filename fails at once with ERROR_LOADING, and no load is attempted.
            if (filename != null && !"".equals(filename)) {
                result = loadPlaylist(filename, maxAgeMillis);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // the operation may have been cancelled while the file was loading
            if (cancelled
                 || (playlistFile != null && playlistFile.isCancelled())
                 || (playlistExpander != null && playlistExpander.isCancelled())) {
                // A CANCEL only sets flags from the main thread, so cancellation is checked after
                // the load returns. The cancelled flag is never reset in this instance.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);

            } else if (result != null) {
                if (result != null) {
                    Intent response = new Intent();
                    response.setAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast24618.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    response.addCategory(Intent.CATEGORY_DEFAULT);

                    // The current playlist is replaced only by a load that succeeded and was not
                    // cancelled.
                    currentPlaylist = result;

                    response.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(response);
                }
            } else {
                // Reached when loadPlaylist returned null. The STATUS extra carries what it set,
                // such as STALE or NOT_FOUND.
                Intent response = new Intent();
                response.setAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast24618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                response.addCategory(Intent.CATEGORY_DEFAULT);
                response.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.STATUS", status.name());
                response.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(response);
            }
        } else if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast24618.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // An expansion builds on the current playlist. With none loaded, it fails with
            // ERROR_EXPANDING and no playlist id.
            Playlist playlist = currentPlaylist;
            if (playlist != null) {
                String playlistId = playlist.id;

                // Missing resource extras default to 0. getStringArray throws
                // Resources.NotFoundException for an id that does not exist.
                int filesResId =
                        workIntent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId =
                        workIntent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId =
                        workIntent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId =
                        workIntent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                String filename =
                        workIntent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME");
                // A missing FILENAME still allows save to be true. savePlaylist then rejects the
                // null name and broadcasts ERROR_SAVING.
                boolean save = !("".equals(filename)) &&
                        workIntent.getBooleanExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);

                Playlist result;
                // Set by a CANCEL handled in onStartCommand. Once set, every later EXPAND to this
                // instance takes this branch.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // previous playlist is retained
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Kept in a field so onStartCommand and onDestroy can cancel the build
                        // from another thread.
                        playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            Playlist.PlaylistBuilder playlistBuilder = playlistExpander;
                            // The builder constructor takes only id and title. The remaining
                            // metadata is copied here so the expanded playlist keeps it.
                            playlistBuilder.author = playlist.author;
                            playlistBuilder.description = playlist.description;
                            playlistBuilder.subtitle = playlist.subtitle;
                            playlistBuilder.imageUrl = playlist.imageUrl;

                            result = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            result = null;
                        }
                    } else {
                        result = null;
                    }
                } else {
                    result = null;
                }

                // Cancellation is checked before the result, so a cancel during the build discards
                // even a finished result and keeps the previous playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                } else if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (result != null) {
                        Intent response = new Intent();
                        response.setAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast24618.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        response.addCategory(Intent.CATEGORY_DEFAULT);

                        // The current playlist is replaced before the broadcast is sent, so
                        // receivers already see the expanded playlist.
                        currentPlaylist = result;

                        response.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.PLAYLIST_ID", result.id);
                        sendBroadcast(response);
                    }

                    // Saving runs after the EXPANDED broadcast on the same thread. It moves the
                    // status on to SAVING and then SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(result, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast24618.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = workIntent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME");
            // Saves whatever playlist is current. With none, ERROR_SAVING is broadcast.
            savePlaylist(currentPlaylist, filename);

        } else if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast24618.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Handles the CANCEL action as soon as it arrives, before it is queued for
     * the worker thread, and stops the service.
     */
    @Override
    public int onStartCommand(Intent workIntent, int flags, int startId) {
        // onStartCommand runs on the main thread while the worker may be busy, so CANCEL acts on a
        // running operation instead of waiting in the queue. The fields it touches are volatile
        // for this cross-thread access.
        if (workIntent != null &&
                "anwar.zahid.ceramah.offline.majelis.ulama.Podcast24618.PlaylistManager.action.CANCEL".equals(workIntent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf() without a start id ends the service. Intents still queued are not handled
            // after it is destroyed.
            stopSelf();
        }
        // The CANCEL intent is still queued for the worker, where it does nothing.
        return super.onStartCommand(workIntent, flags, startId);
    }

    /**
     * Loads the playlist from the given filename unless it is older than
     * the given age.
     * @param filename the local filename of the playlist
     * @param maxAgeMillis the maximum age of the playlist file in milliseconds.
     * An older playlist is marked as stale and not returned.
     * @return the loaded Playlist object or null of the file is not found,
     * is stale or could not be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The start time is taken before reading, so time spent reading does not count
                // toward the age.
                long startTimestamp = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled read returns null and leaves the status as it was. A failed read
                // returns null with ERROR_LOADING.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // Age is read start minus file timestamp. For example, 90000000 − 3000000 =
                    // 87000000, which is above 86400000, so the result is STALE. A negative age
                    // from a future timestamp is also STALE.
                    long elapsedMillis = startTimestamp - playlistFile.timestamp;
                    if (maxAgeMillis > 0 && (elapsedMillis < 0 || elapsedMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (!playlistFile.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                // FileNotFoundException is an IOException, so it must be caught first to be told
                // apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves the given Playlist to the given filename.
     * @param playlist the playlist to save
     * @param filename the local file to save the playlist too
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename goes straight to ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Held in the field so onDestroy sees a writer while the status is SAVING and does not
            // cancel it.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent response = new Intent();
                    response.setAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast24618.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    response.addCategory(Intent.CATEGORY_DEFAULT);
                    response.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(response);
                    // Returns here so the error broadcast below is sent only on failure.
                    return;
                } catch (IOException io) {
                    io.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Saves the current state, updates shared preferences.
     */
    private void setStatus(PlaylistStatus status) {
        // The field serves broadcasts from this instance. The preferences copy serves the static
        // getters.
        this.status = status;

        SharedPreferences preferences =
                getSharedPreferences("anwar.zahid.ceramah.offline.majelis.ulama.Podcast24618.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferenceEditor = preferences.edit();
            if (preferenceEditor != null) {
                preferenceEditor.putString("STATUS", status.name());
                // commit() writes synchronously, so the status is stored before any broadcast that
                // follows.
                preferenceEditor.commit();
            }

        }
    }

    /**
     * Broadcasts the current status. It is up to the receiver of the broadcast
     * to present an appropriate message.
     * @param filename the current filename of the playlist undergoing the state
     * @param playlistId the id of the playlist undergoing the state
     */
    private void broadcastError(String filename, String playlistId) {
        // Every failure and cancellation uses this one ERROR action. Receivers tell them apart by
        // the STATUS extra, which is the status field at call time.
        Intent responseIntent = new Intent();
        responseIntent.setAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast24618.PlaylistManager.broadcast.ERROR");
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            responseIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            responseIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(responseIntent);
    }
}
