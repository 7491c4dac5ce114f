/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread and reports the
 * results of those three actions as broadcasts. LOAD reads a file through PlaylistLoader and
 * rejects it if its timestamp is too old. EXPAND builds a new playlist from string-array resources
 * on top of the static current playlist and can save it afterwards. SAVE writes the current
 * playlist to a file. Every step records a PlaylistStatus both in a field and in
 * SharedPreferences, so the static query helpers work from any component. CANCEL is acted on in
 * onStartCommand on the main thread by setting flags that the worker checks after each step.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import anwar.zahid.ceramah.offline.majelis.ulama.Playlist.PlaylistBuilder;
import anwar.zahid.ceramah.offline.majelis.ulama.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast19166_PlaylistManager extends IntentService {
    /**
     * Set to true by onStartCommand on the main thread and read on the worker thread, hence
     * volatile; nothing in this class sets it back to false, so it stays set for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    /**
     * Shared by all instances and callers through the static accessors; LOAD and EXPAND replace
     * it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the value last passed to setStatus; error and not-loaded broadcasts send its name, so
     * whatever a step recorded last is what receivers see.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Kept in a field, rather than a local, so that onStartCommand and onDestroy can cancel a
     * build that is still running.
     */
    private volatile PlaylistBuilder playlistExpander;
    /**
     * Replaced by each loadPlaylist and savePlaylist call, so it always refers to the most recent
     * load or save.
     */
    private volatile PlaylistLoader playlistFetcher;

    public Podcast19166_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Podcast19166_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return Podcast19166_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Podcast19166_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Status comes from SharedPreferences, not from a service instance, so callers need only a
     * context.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus _status = readStatus(context);
        return (_status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus _status = readStatus(context);
        return (_status == PlaylistStatus.LOADING || _status == PlaylistStatus.EXPANDING) ? true : false;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus _status = readStatus(context);
        return (_status == PlaylistStatus.SAVING || _status == PlaylistStatus.EXPANDING) ? true : false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, and only a load is cancelled, by setting the
        // loader state directly; the builder is cancelled regardless of status.
        if (this.status != PlaylistStatus.SAVING) {
            PlaylistLoader loader = this.playlistFetcher;
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                this.playlistFetcher.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        PlaylistBuilder builder = this.playlistExpander;
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents arrive here one at a time on the worker thread, after onStartCommand has already
        // seen them.
        if (intent != null) {
            final String action = intent.getAction();
            // Load a playlist from a file.
            if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19166.PlaylistManager.action.LOAD".equals(action)) {
                // Recorded before the file is read, so isLoadingOrExpanding reports true for the
                // whole load.
                this.setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                String filename = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME");
                // Default maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms.
                long maxAge = intent.getLongExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24 * 60 * 60 * 1000L);  // default = 24 hours
                if (filename != null && !"".equals(filename)) {
                    playlist = this.loadPlaylist(filename, maxAge);
                    // If loading was cancelled, broadcast an error.
                    if (this.cancelled || (this.playlistFetcher != null && this.playlistFetcher.isCancelled()) ||
                            (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        // Cancellation is tested before the result, so even a playlist that did
                        // load is dropped and the current playlist is left unchanged; a cancelled
                        // loader leaves the status at LOADING, which this overrides.
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19166.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast goes out, so
                                // receivers calling getCurrentPlaylist see it; the status stays
                                // FRESH from loadPlaylist.
                                Podcast19166_PlaylistManager.setCurrentPlaylist(playlist);
                                broadcast.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME", filename);
                                this.sendBroadcast(broadcast);
                            }
                        } else {
                            // The STATUS extra carries the reason loadPlaylist recorded: STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            final Intent broadcast = new Intent();
                            broadcast.setAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19166.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.STATUS", this.status.name());
                            broadcast.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    // A null or empty filename reaches here without touching the loader.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
                // Expand the current playlist from resource arrays.
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19166.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // The static field is copied to a local so a concurrent setCurrentPlaylist cannot
                // change the base playlist partway through.
                final Playlist currentPlaylist = Podcast19166_PlaylistManager.currentPlaylist;
                String playlistId = null;
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    // Resource ids missing from the intent come back as 0.
                    final int filesId = intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesId = intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsId = intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesId = intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME");
                    // A save needs the flag and a filename that is not empty; a null filename
                    // passes this test, but savePlaylist then rejects it and broadcasts
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (!("".equals(filename))) && intent.getBooleanExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // If expansion of the playlist was cancelled, broadcast an error.
                    if (this.cancelled) {
                        // Cancellation seen before building returns at once, so no builder is
                        // created and the current playlist is untouched.
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError((String) null, currentPlaylist.id);
                        return;
                    } else
                        // Prepare the PlaylistBuilder object and expand the playlist.
                        if (currentPlaylist != null) {
                            final Resources resources = this.getResources();
                            if (resources != null) {
                                // The new builder is stored in the field before tracks are added,
                                // so a CANCEL arriving during the build can reach it.
                                this.playlistExpander = new PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                                if (this.playlistExpander != null) {
                                    // Arrays with the resources for each track in the built playlist.
                                    final String[] entries = resources.getStringArray(filesId);
                                    final String[] titles = resources.getStringArray(titlesId);
                                    final String[] descriptions = resources.getStringArray(descriptionsId);
                                    final String[] trackTypeStrings = resources.getStringArray(trackTypesId);

                                    // Initialize the PlaylistBuilder attributes.
                                    this.playlistExpander.description = currentPlaylist.description;
                                    this.playlistExpander.subtitle = currentPlaylist.subtitle;
                                    this.playlistExpander.author = currentPlaylist.author;
                                    this.playlistExpander.category = currentPlaylist.category;

                                    // Expand the playlist.
                                    playlist = this.playlistExpander
                                            .addTracks(entries, titles, descriptions, trackTypeStrings)
                                            .build();
                                }
                            }
                        }
                    // If expansion of the playlist was cancelled, broadcast an error.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        // Checked before the result, so a cancelled build reports
                        // CANCELLED_EXPANDING even if build returned a playlist.
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError((String) null, playlistId);
                    } else if (playlist != null) {
                        // After the expanded broadcast, an optional save moves the status on to
                        // SAVING and then SAVED or ERROR_SAVING and sends its own broadcast.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19166.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Podcast19166_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcast.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            this.savePlaylist(playlist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError((String) null, playlistId);
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so the error carries
                    // neither a filename nor a playlist id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError((String) null, (String) null);
                }
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19166.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again itself; setting it here also covers the case
                // where savePlaylist rejects its arguments at once.
                this.setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME");
                this.savePlaylist(Podcast19166_PlaylistManager.currentPlaylist, filename);
            } else if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19166.PlaylistManager.action.CANCEL".equals(action)) {
                // The PlaylistLoader and PlaylistBuilder objects are handled in
                // onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
        // worker may still be busy with an earlier intent.
        final String action = (intent != null ? intent.getAction() : null);
        // Cancel loading on the main thread.
        if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19166.PlaylistManager.action.CANCEL".equals(action)) {
            // All three steps mark work as cancelled; the worker sees them when it next checks the
            // flag, the loader or the builder.
            this.cancelled = true;
            if (this.playlistFetcher != null) {
                this.playlistFetcher.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // Asks the service to stop; onDestroy then repeats the loader and builder cancellation
            // checks.
            this.stopSelf();
        }
        // Handing the intent to super queues it for onHandleIntent, where CANCEL does nothing
        // further.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        // A fresh loader per call, published in the field so onStartCommand can mark it cancelled
        // mid-load.
        this.playlistFetcher = new PlaylistLoader();
        if (this.playlistFetcher != null) {
            try {
                // The time is taken before load, so the age is measured against the moment loading
                // began.
                final long now = System.currentTimeMillis();
                this.playlistFetcher.load(this, filename);
                final boolean cancelled = this.playlistFetcher.isCancelled();
                // Only read the playlist if loading was not cancelled.
                if (!cancelled && !this.playlistFetcher.hasFailed()) {
                    final long age = now - this.playlistFetcher.timestamp;
                    // A maxAge of zero or less turns off the check; otherwise the age must lie
                    // between 0 and maxAge. With maxAge 86,400,000 and a timestamp 90,000,000 ms
                    // earlier, age exceeds maxAge and the result is STALE; a timestamp 1,000 ms in
                    // the future gives age −1,000, also STALE.
                    if (maxAge <= 0L || (!(age < 0L || age > maxAge))) {
                        playlist = this.playlistFetcher.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                } else if (!cancelled) {
                    // A cancelled load falls through with its status unchanged, leaving the caller
                    // to record CANCELLED_LOADING.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must precede the IOException one because FileNotFoundException is its
                // subclass.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Any failed guard, or a failed save, drops to the ERROR_SAVING broadcast at the end.
        if (playlist != null && filename != null && (!"".equals(filename))) {
            this.setStatus(PlaylistStatus.SAVING);
            // The saving loader replaces the field; onDestroy skips cancelling it while the status
            // is SAVING.
            this.playlistFetcher = new PlaylistLoader(playlist);
            if (this.playlistFetcher != null) {
                try {
                    this.playlistFetcher.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    final Intent broadcast = new Intent();
                    broadcast.setAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19166.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME", filename);
                    this.sendBroadcast(broadcast);
                    // Returning here keeps a successful save from reaching the error path below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * The field is updated for this instance's broadcasts, and the preference is written with
     * commit, which is synchronous, so readStatus elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus s) {
        this.status = s;
        final SharedPreferences prefs = this.getSharedPreferences("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19166.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", s.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored; setStatus stores the constant's name, which
     * valueOf maps back to it.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19166.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The current status goes with every error, so receivers can tell which stage failed; filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19166.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcast.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(broadcast);
    }
}
