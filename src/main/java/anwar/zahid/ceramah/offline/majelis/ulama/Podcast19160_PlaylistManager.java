/*
 * Loads a playlist from a file, expands the current playlist with tracks taken from resource
 * string arrays, and saves it, reporting each outcome by broadcast. LOAD, EXPAND and SAVE intents
 * are handled one at a time on the IntentService worker thread. CANCEL is acted on at once in
 * onStartCommand on the main thread: it sets a flag and cancels the active loader or builder,
 * which is why those fields are volatile. Each step records a PlaylistStatus both in a field and
 * in SharedPreferences, so the static query methods can report progress to other components. The
 * loaded or expanded playlist is kept in a static field that EXPAND and SAVE read, so without a
 * prior LOAD or setCurrentPlaylist those actions report an error.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast19160_PlaylistManager
        extends IntentService {
    /**
     * Shared by all instances and the static accessors. It is set only after a successful LOAD or
     * EXPAND, or through setCurrentPlaylist, so a failed or cancelled job keeps the previous
     * playlist.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by CANCEL on the main thread and read on the worker thread. No method in this class
     * resets it, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Loader of the latest load or save; it is replaced on each LOAD and each save, and kept here
     * so CANCEL and onDestroy can mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder of the latest EXPAND, kept so CANCEL and onDestroy can call cancel() on it while
     * build() runs.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * In-memory copy of the last status written by writeStatus; the broadcasts read it, so
     * writeStatus must run before broadcastError or a PLAYLIST_NOT_LOADED broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast19160_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Podcast19160_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread as each intent arrives, before the intent is queued for the worker,
     * which is what lets CANCEL reach a job already running in onHandleIntent. Every intent,
     * CANCEL included, is still passed to super and so queued as well.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19160.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Cancels a loader or builder still running or pending when the service is destroyed. The
     * loader is left alone while status is SAVING, because during a save this.loader holds the
     * loader set by savePlaylist, so a write in progress is not cut short.
     */
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING) {
            if ((this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending()))) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19160.PlaylistManager.action.LOAD".equals(action)) {
                writeStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86,400,000 ms, that is 24 × 60 × 60 × 1000, one day.
                long maxAgeMillis = intent.getLongExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename skips loading and is reported as ERROR_LOADING;
                // broadcastError leaves out the FILENAME extra when it is null.
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A LOAD counts as successful only if no CANCEL arrived, the loader is not
                    // cancelled, and no expander was cancelled. Anything else is reported as
                    // CANCELLED_LOADING.
                    if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled()))) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19160.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory("android.intent.category.DEFAULT");
                                // Stored before the broadcast is sent, so receivers reacting to
                                // PLAYLIST_LOADED can read it through getCurrentPlaylist.
                                currentPlaylist = playlist;
                                broadcast.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcast.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.STATUS", this.status.name());
                            broadcast.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // Overwrites whatever status loadPlaylist wrote, FRESH included, so a
                        // playlist read just before a CANCEL is dropped and currentPlaylist is not
                        // updated.
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19160.PlaylistManager.action.EXPAND".equals(action)) {
                writeStatus(PlaylistStatus.EXPANDING);
                // Works on the playlist left by a previous LOAD or EXPAND or by
                // setCurrentPlaylist; with none, the job fails as ERROR_EXPANDING and the error
                // carries no ids.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // Captured up front so the error broadcasts below can name the playlist.
                    String playlistId = playlist.id;
                    int filesResId = intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding;
                    // The flag is true when SAVE_AFTER_EXPANDING is set and the filename is not
                    // empty. A null filename with the flag set still gives true, and savePlaylist
                    // then rejects it as ERROR_SAVING.
                    if (("".equals(filename))
                            || (!intent.getBooleanExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
                        saveAfterExpanding = false;
                    } else {
                        saveAfterExpanding = true;
                    }
                    Playlist playlistExpanded = null;
                    // A CANCEL received before this point ends the job without building anything.
                    if (this.cancelled) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in a field before build() runs, so CANCEL can interrupt the
                            // build.
                            this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (this.expander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded playlist gets the current playlist's id and title
                                // through the constructor and its description, subtitle, author
                                // and category here, plus tracks from the four resource arrays.
                                Playlist.PlaylistBuilder builder = this.expander;
                                builder.description = playlist.description;
                                builder.subtitle = playlist.subtitle;
                                builder.author = playlist.author;
                                builder.category = playlist.category;
                                playlistExpanded = builder.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a builder cancelled mid-build
                    // reports CANCELLED_EXPANDING even if build() returned a playlist.
                    if ((this.expander == null) || (!this.expander.isCancelled())) {
                        if (playlistExpanded != null) {
                            writeStatus(PlaylistStatus.EXPANDED);
                            if (playlistExpanded != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19160.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory("android.intent.category.DEFAULT");
                                currentPlaylist = playlistExpanded;
                                broadcast.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.PLAYLIST_ID", playlistExpanded.id);
                                sendBroadcast(broadcast);
                            }
                            // Saving runs after PLAYLIST_EXPANDED is sent, so receivers see that
                            // first and then a SAVED or ERROR broadcast; the status moves from
                            // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlistExpanded, filename);
                            }
                        } else {
                            // Reached when getResources() returned null or build() returned null.
                            writeStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19160.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is written before savePlaylist checks its inputs, so a null playlist or
                // filename moves the status from SAVING to ERROR_SAVING.
                writeStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME"));
            } else {
                "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19160.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // The loader is assigned before load() so a CANCEL arriving during the read can mark it.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Sampled before load(), so the time spent reading does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // If load() leaves the loader cancelled, the method returns null and the status
                // stays LOADING. If it leaves the loader failed, ERROR_LOADING is written.
                if (!this.loader.isCancelled()) {
                    if (!this.loader.hasFailed()) {
                        // A file older than maxAgeMillis (or dated in the future) is stale; maxAgeMillis <= 0 disables the check
                        long lastModified = now - this.loader.timestamp;
                        // For example, with the default 86,400,000 ms and a timestamp two hours
                        // old, lastModified is 7,200,000, so the playlist is returned and marked
                        // FRESH; at 25 hours (90,000,000 ms) it is STALE and null is returned.
                        if ((maxAgeMillis <= 0L) || ((lastModified >= 0L) && (lastModified <= maxAgeMillis))) {
                            playlist = this.loader.getPlaylist(this);
                            writeStatus(PlaylistStatus.FRESH);
                        } else {
                            writeStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        writeStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ie) {
                ie.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * These queries read the persisted status, so they describe the last status written, even when
     * no service instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        if ((!status.equals(PlaylistStatus.LOADING)) && (!status.equals(PlaylistStatus.EXPANDING))) {
            return false;
        }
        return true;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        if ((!status.equals(PlaylistStatus.SAVING)) && (!status.equals(PlaylistStatus.EXPANDING))) {
            return false;
        }
        return true;
    }

    /**
     * Returns UNKNOWN when the key has never been written. Stored values come only from
     * writeStatus via name(), so valueOf maps them back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This file name must match the one used in writeStatus.
        SharedPreferences settings = context.getSharedPreferences("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19160.PlaylistManager", MODE_PRIVATE);
        if ((settings != null) && (settings.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Updates the field and the stored preference. commit() writes synchronously, so the status is
     * stored before the caller goes on to broadcast, and a receiver calling readStatus afterwards
     * sees it.
     */
    private void writeStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19160.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the generic ERROR broadcast carrying the current status name, which is how receivers
     * tell a cancellation from a failure; FILENAME and PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19160.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcast.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }

    /**
     * A new loader wrapping the playlist replaces the load loader in this.loader. Together with
     * status SAVING, this keeps onDestroy from cancelling the write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            writeStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                writeStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19160.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
                saved = true;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or an IOException from save();
        // each is reported as ERROR_SAVING with an ERROR broadcast.
        if (!saved) {
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Static accessors over the shared playlist; setCurrentPlaylist lets callers supply a playlist
     * for EXPAND or SAVE without a LOAD.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
