/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast with the DEFAULT category. A CANCEL request is caught
 * earlier in onStartCommand on the calling thread, where it flags the service and the running
 * loader or builder. Every step records its status under the STATUS key of a private preferences
 * file, so the static query helpers can read progress from any ContextWrapper. A successful LOAD
 * or EXPAND replaces the static current playlist, which EXPAND and SAVE then read, so EXPAND needs
 * a playlist first set by LOAD or setCurrentPlaylist.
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
 * An {@link IntentService} that loads, expands and saves playlists on a separate
 * handler thread and reports the results through broadcasts.
 */
public class Podcast19170_PlaylistManager extends IntentService {

    public static final String EXTRA_DESCRIPTIONS_RES_ID = "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILES_RES_ID";
    /**
     * LOAD reads this as a long and uses 24 hours (86,400,000 ms) when it is absent; zero or a
     * negative value accepts a saved file of any age.
     */
    public static final String EXTRA_MAX_AGE_MILLISEC = "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.STATUS";
    /**
     * Only honoured by EXPAND, and only when EXTRA_FILENAME is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_TITLES_RES_ID = "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Static, so it outlives one service instance; LOAD and EXPAND replace it only on success, and
     * EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;
    // fields
    private volatile boolean cancelled;
    /**
     * Kept in a field so onStartCommand and onDestroy can cancel the running expansion from
     * another thread; it also persists across later intents handled by this instance.
     */
    private volatile Playlist.PlaylistBuilder expandTask;
    /**
     * Shared by loading and saving: each call builds a new loader and stores it here, so a cancel
     * always targets the latest file operation.
     */
    private volatile Playlist.PlaylistLoader fileTask;
    /**
     * The in-memory copy of the persisted status; broadcastError and the LOAD failure broadcast
     * send its name.
     */
    private volatile PlaylistStatus status;

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     */
    public Podcast19170_PlaylistManager() {
        super("Podcast19170_PlaylistManager");
        // UNKNOWN is held only in memory; nothing is written to preferences until the first
        // setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the file only if its saved timestamp is within maxAge ms of now. Example: the file was
     * saved 25h ago and maxAge is 86,400,000 (24h), so duration is 90,000,000 > maxAge, giving STALE and
     * null. A timestamp in the future also counts as stale unless maxAge <= 0. If the loader is
     * cancelled, this returns null and leaves the status unchanged; if it fails without an
     * exception, the status is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist loadedPlaylist = null;
        fileTask = new Playlist.PlaylistLoader();
        if (fileTask != null) {
            try {
                // The clock is read before loading, so time spent reading the file does not count
                // towards the playlist's age.
                long now = System.currentTimeMillis();
                fileTask.load(Podcast19170_PlaylistManager.this, fileName);
                // A cancelled loader falls through both branches, so the status stays LOADING and
                // onHandleIntent reports the cancellation.
                if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
                    long duration = now - fileTask.timestamp;
                    // a non-positive max age accepts a saved playlist of any age
                    if (maxAge <= 0L || duration >= 0L && duration <= maxAge) {
                        loadedPlaylist = fileTask.getPlaylist(Podcast19170_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } else if (!fileTask.isCancelled())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException e) {
                // A missing file is kept apart from other read errors, so a PLAYLIST_NOT_LOADED
                // broadcast carries NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Reads the persisted status, so it works even while no service instance exists; with no
     * stored key it returns UNKNOWN, and a stored string that is not a constant name makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19170.PlaylistManager", MODE_PRIVATE);
        if (sharedpreferences != null && sharedpreferences.contains("STATUS"))
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playliststatus;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * On success the status ends as SAVED and a PLAYLIST_SAVED broadcast carries the file name; a
     * null playlist, a null or empty name, or an IOException all end as ERROR_SAVING with an ERROR
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in fileTask while the status is SAVING, which makes onDestroy leave this
            // write alone.
            fileTask = new Playlist.PlaylistLoader(playlist);
            if (fileTask == null)
                return;
            try {
                fileTask.save(Podcast19170_PlaylistManager.this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19170.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra(EXTRA_FILENAME, fileName);
                sendBroadcast(intent);
                // Returning here skips the error reporting below, which is reached only by failed
                // validation or a thrown IOException.
                return;
            } catch (IOException ioex) {
                ioex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Uses commit rather than apply so the status is on disk before the next step, letting the
     * static helpers in other components see it at once; the worker thread blocks on the write.
     */
    private void setStatus(PlaylistStatus playliststatus) {
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19170.PlaylistManager", MODE_PRIVATE);
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playliststatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is always sent, while the file name and playlist id are added only when
     * non-null, so receivers must handle their absence.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19170.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextwrapper) {
        return getStoredStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = getStoredStatus(contextwrapper);
        // EXPANDING counts as loading too, so callers treat an expansion as part of getting the
        // playlist ready.
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = getStoredStatus(contextwrapper);
        // EXPANDING also counts as saving, because an expansion may end by saving the result to a
        // file.
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A load is cancelled by setting the loader's state directly, but a save in progress is
        // left to finish so the file is not cut off mid-write.
        if (status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isPending() || fileTask.isRunning()))
            fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning()))
            expandTask.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19170.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fname = intent.getStringExtra(EXTRA_FILENAME);
                long ttl = intent.getLongExtra(EXTRA_MAX_AGE_MILLISEC, 24L * 60L * 60L * 1000L);
                if (fname == null || "".equals(fname)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fname, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(fname, ttl);
                    // Cancellation is checked before the result, so a cancel that arrives during
                    // loading reports CANCELLED_LOADING and leaves the current playlist unchanged
                    // even when a file was read; a cancelled builder left over from an earlier
                    // EXPAND also counts.
                    if (cancelled || fileTask != null && fileTask.isCancelled() || expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fname, null);
                    } else if (loadedPlaylist == null) {
                        Intent intent2 = new Intent();
                        intent2.setAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent2.addCategory("android.intent.category.DEFAULT");
                        intent2.putExtra(EXTRA_STATUS, status.name());
                        intent2.putExtra(EXTRA_FILENAME, fname);
                        sendBroadcast(intent2);
                    } else if (loadedPlaylist != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19170.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intent2.addCategory("android.intent.category.DEFAULT");
                        // Set before broadcasting, so a receiver that calls getCurrentPlaylist
                        // sees the new playlist.
                        currentPlaylist = loadedPlaylist;
                        intent2.putExtra(EXTRA_FILENAME, fname);
                        sendBroadcast(intent2);
                    }
                }
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19170.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String fname = null;
                boolean storeAfterExpansion = false;

                // Copied to a local so the whole expansion works on one playlist even if the
                // static field is replaced meanwhile.
                Playlist intermediatePlaylist = currentPlaylist;
                if (intermediatePlaylist != null) {
                    final String playlistId = intermediatePlaylist.id;
                    // Each resource id defaults to 0, which is not a valid resource, so
                    // getStringArray needs all four ids supplied by the caller.
                    int fileResId = intent
                            .getIntExtra(EXTRA_FILES_RES_ID, 0),
                            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                            descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                            trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    fname = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty name turns saving off here, but a missing name yields null, passes
                    // this check, and then ends as ERROR_SAVING inside savePlaylist.
                    storeAfterExpansion = (!"".equals(fname)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel received before expansion starts skips the build entirely and is
                    // reported once, here.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, intermediatePlaylist.id);
                    } else {
                        Resources r = (intermediatePlaylist != null) ? getResources() : null;
                        if (r != null) {
                            // The builder receives only the id and title; the rest of the metadata
                            // is copied onto it just below.
                            expandTask = new Playlist.PlaylistBuilder(intermediatePlaylist.id, intermediatePlaylist.title);
                            if (expandTask != null) {
                                String fileInfo[] = r.getStringArray(fileResId),
                                        titles[] = r.getStringArray(titlesResId),
                                        descriptions[] = r.getStringArray(descriptionsResId),
                                        trackTypes[] = r.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder expandtask = expandTask;
                                expandtask.description = intermediatePlaylist.description;
                                expandtask.author = intermediatePlaylist.author;
                                expandtask.link = intermediatePlaylist.link;
                                expandtask.imageUrl = intermediatePlaylist.imageUrl;
                                // The four arrays are handed to addTracks together; a null result
                                // from build is reported as ERROR_EXPANDING below.
                                expandedPlaylist = expandtask.
                                        addTracks(fileInfo, titles, descriptions, trackTypes).
                                        build();
                            }
                        }
                    }
                    // The checks run in order: cancellation already reported, builder cancelled
                    // during the build, no result, then success.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // already reported by the cancelled check above
                        ;
                    } else if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19170.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent2.addCategory("android.intent.category.DEFAULT");
                            // Replaced before the broadcast so receivers read the expanded
                            // playlist, and before saving so SAVE requests already queued also use
                            // it.
                            currentPlaylist = expandedPlaylist;
                            intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(intent2);
                        }
                        // Saving happens after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and finally to SAVED or ERROR_SAVING.
                        if (storeAfterExpansion)
                            savePlaylist(expandedPlaylist, fname);
                    }
                } else {
                    // Without a current playlist nothing is expanded, and the error broadcast
                    // carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19170.PlaylistManager.action.SAVE".equals(action)) {
                // Set before savePlaylist validates its arguments, so a SAVE with no current
                // playlist still passes through SAVING before ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19170.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
                ;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19170.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (fileTask != null)
                    fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expandTask != null)
                    expandTask.cancel();
                // Stopping the service also leads to onDestroy, which repeats the cancellation
                // checks on both tasks.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed to the superclass for queuing;
        // onHandleIntent later does nothing for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
