/*
 * Lists the episodes of one podcast in a RecyclerView and drives their playback through a bound
 * AudioService and their downloads through a bound AudioCacheService. The episode list is built
 * straight from resource arrays, or, when it can be expanded, is loaded, expanded and saved as
 * JSON by Podcast19159_PlaylistManager. That manager passes the result through its static
 * current-playlist slot and reports by broadcast. onStart binds both services and registers the
 * four receivers, and onStop saves, unbinds and unregisters them, so callbacks arrive only while
 * the activity is started. The playlist field is shared with the service, the adapter and the
 * manager, and receivers, menus and CacheSyncTask compare it with the service's list before
 * acting. Ringtone saving runs a write-settings and storage-permission chain that carries its
 * request in pendingGroup and pendingItem.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import android.Manifest;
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
import android.content.res.Resources;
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
import java.util.Date;

public class Podcast19159 extends AndromoActivity
        implements View.OnClickListener, PodcastListAdapter.ItemClickListener, PodcastListAdapter.ContextMenuListener
{
    /**
     * Static, so it is shared by every instance of this activity; onCreateItemContextMenu offers
     * the download entries only while it is true.
     */
    private static boolean offlineCacheEnabled = true;
    /**
     * Static helper that isParentReachable asks, passing this activity and the "material" tag.
     */
    private static ParentChecker navigationHelper = new ParentChecker();

    public Podcast19159()
    {
        super();
    }

    // ### FUNCTION SetRingtoneReceiver ###
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // ### FUNCTION PlaylistManagerReceiver ###
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
            super();
        }

        /**
         * Handles the playlist manager's results: LOADED and EXPANDED adopt the manager's current
         * playlist, NOT_LOADED falls back to a fresh expansion, and ERROR may stop the refresh
         * spinner. SAVED is registered in onStart but takes no branch here.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19159.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean serviceHasSamePlaylist = true;

                // The test runs before playlist is replaced, so it compares the service with the
                // list shown until now. Because && binds tighter than ||, a bound service whose
                // playlist is null still counts as holding the same list, while a missing service
                // always counts as different.
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist))
                {
                    serviceHasSamePlaylist = false;
                }
                // Repeat is forced to OFF and the shuffle order is taken from getPlaybackOrder, so
                // any modes stored in the saved file are replaced before the list is shown or
                // written back.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                // The manager hands the loaded list over through a static slot; null leaves the
                // current list and adapter untouched.
                Playlist playlistFromFile = Podcast19159_PlaylistManager.getCurrentPlaylist();
                if (playlistFromFile != null)
                {
                    playlist = playlistFromFile;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing first copies the service's current track and playback state into the
                    // new list, so the adapter rebuilt next highlights the right row and
                    // savePlaylist stores the synced state.
                    syncPlaylistWithService(playlist);
                    refreshTrackList();
                    savePlaylist();
                    if (serviceHasSamePlaylist)
                    {
                        // serviceHasSamePlaylist can only be true when audioService is non-null,
                        // so this dereference is covered by the test above.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Re-runs onPrepareOptionsMenu, which shows goto_current_track only when the
                    // service plays this list with a current index.
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the list is rebuilt from the resource arrays;
                // refreshPlaylist also starts the refresh spinner.
                refreshPlaylist();
            }
            else if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19159.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption steps as LOADED, minus the save, because refreshPlaylist asked the
                // manager to save after expanding; the spinner started by refreshPlaylist is
                // stopped at the end.
                boolean serviceHasSamePlaylist = true;

                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist))
                {
                    serviceHasSamePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                Playlist playlistFromFile = Podcast19159_PlaylistManager.getCurrentPlaylist();
                if (playlistFromFile != null)
                {
                    playlist = playlistFromFile;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshTrackList();
                    if (serviceHasSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            }
            else if (!"anwar.zahid.ceramah.offline.majelis.ulama.Podcast19159.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19159.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra holds a PlaylistStatus constant name; valueOf throws
                // IllegalArgumentException for any other name. Only ERROR_EXPANDING stops the
                // spinner, since only an expansion starts it.
                String statusName = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    // ### FUNCTION AudioCacheServiceReceiver ###
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
            super();
        }

        /**
         * Reacts to AudioCacheService broadcasts; most branches only redraw rows, while DOWNLOADED
         * and ALREADY_IN_CACHE may start playback of the downloaded track.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Redraws every row so each track's cache status display follows the new state.
            if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // The broadcast's source URI must belong to a track in this playlist; -1 from
                // indexOfUri, an empty URI or a null playlist ends the branch.
                String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    int index = -1;
                    if (playlist != null)
                    {
                        index = playlist.indexOfUri(fromUri);
                    }
                    if (index != -1)
                    {
                        // The download-and-play entry sends AUTOPLAY true when it has to start the
                        // cache service by intent; a missing extra reads as false and the file is
                        // only kept.
                        boolean autoPlay = intent.getBooleanExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", false);
                        if (autoPlay)
                        {
                            // The service is given this playlist and marked active before PLAY, so
                            // the TRACK_INDEX in the intent refers to this list.
                            if (audioService != null)
                            {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setActive(true);
                            }

                            Intent playIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PLAY", null,
                                    Podcast19159.this, AudioService.class);
                            playIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", index);
                            playIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
                            // PLAY goes out via startService first; startAudioService then binds
                            // only if no bind is done or underway.
                            startService(playIntent);
                            startAudioService();
                        }
                    }
                }
            }
            else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DELETED".equals(action))
            {
                // Shows the deleted-file toast only when the removed file belongs to a track of
                // this playlist.
                String fromUri = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (playlist != null)
                    {
                        int index = playlist.indexOfUri(fromUri);
                        if (index != -1)
                        {
                            Toast.makeText(Podcast19159.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.LOADED".equals(action))
            {
                // Only the cache file this activity asks for in cacheConnection
                // ("Podcast19159_cache.dat") triggers a resync; loads for other screens are
                // ignored.
                String filename = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILENAME");
                if (filename != null && filename.equals("Podcast19159_cache.dat"))
                {
                    // A new task replaces the field, and onStop cancels whichever task the field
                    // holds at that moment.
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null)
                    {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ERROR".equals(action))
            {
                // An empty or missing message shows nothing.
                String errorMessage = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                {
                    Toast.makeText(Podcast19159.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // ### FUNCTION AudioServiceReceiver ###
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
            super();
        }

        /**
         * Service broadcasts matter only while the service plays this same playlist, so playback
         * of another list never touches this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingThisPlaylist())
            {
                if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.STATE");
                    int playerType = intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 0);

                    // Redraws the rows so each row's playback state follows the service.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Position updates apply only while progressBar is set; onStop clears it. The
                    // seek position also drives the elapsed-time label through TimeFormatter.
                    if (progressBar != null)
                    {
                        int seekPosition = intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_POSITION", 0);

                        progressBar.setProgress(seekPosition);
                        // The label is looked up once and cached in the field, and the same lazy
                        // lookup is shared with progressRunnable.
                        if (currentTimeView == null)
                        {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null)
                        {
                            currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
                        }
                    }
                }
                else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                }
                else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.ERROR".equals(action))
                {
                    // setStatusText also keeps the text in statusText, so the error survives
                    // recreation through onSaveInstanceState.
                    String errorMessage = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

// ### FUNCTION onItemClick ###

    @Override
    public final void onItemClick(int index)
    {
        // Negative indexes are ignored. The detail screen reads the list from the manager's static
        // slot, so it is published before the screen starts, and FLAG_ACTIVITY_CLEAR_TOP brings
        // back an existing detail screen instead of stacking a new one.
        if (index >= 0)
        {
            Intent detailIntent = new Intent(this, Podcast19159_Episode.class);
            detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            detailIntent.putExtra("TRACK_INDEX", index);
            Podcast19159_PlaylistManager.setCurrentPlaylist(playlist);
            // The intent is wrapped in an ActivityStarter and handed to AdLoader together with an
            // interstitial request.
            AdLoader.showInterstitial(this, new ActivityStarter(this, detailIntent));
        }
    }

// ### FUNCTION onCreateItemContextMenu ###

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Builds the per-track menu. Each entry's group id names the action that
        // onContextItemSelected switches on (11 download and play, 12 download, 13 cancel, 14
        // stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share), and its item id
        // carries the track position.
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                AudioItem item = playlist.getItem(position);
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Playback and download entries need the bound cache service; without it only the
                // header and, when enabled, Share appear.
                if (audioCacheService != null)
                {
                    // This branch covers remote tracks that are neither local files nor cached,
                    // which can be downloaded or streamed; local, cached and null items take the
                    // else branch.
                    if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.uri))
                    {
                        if (offlineCacheEnabled)
                        {
                            if (canDownloadAudio(item.uri))
                            {
                                // Download-and-play is hidden while the track is already
                                // streaming, but a plain download is still offered.
                                if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
                                {
                                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                                }
                                menu.add(12, position, 0, R.string.audio_context_menu_download);
                            }
                        }
                        // Cancel appears only for an active DOWNLOADING status, not for QUEUED.
                        if (isDownloading(item.uri))
                        {
                            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                        }

                        // canStreamAudio excludes tracks that are streaming, downloading,
                        // downloaded or playing.
                        if (canStreamAudio(item.uri))
                        {
                            menu.add(14, position, 0, R.string.audio_context_menu_stream);
                        }

                        // A track is current only when the service holds this same list and the
                        // position is that list's current index. isCurrentTrack being true proves
                        // audioService is non-null below.
                        boolean isSameAs = (audioService != null && playlist.isSameAs(audioService.getPlaylist()));
                        boolean isCurrentTrack = isSameAs && playlist.isCurrentIndex(position);
                        if (isCurrentTrack && audioService.isPlaying())
                        {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        // Stop is offered while the current track is playing or paused; a stopped
                        // current track falls to the else branch.
                        if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
                        {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                            if (audioService != null)
                            {
                                // Rewind makes sense only once playback has moved past position 0.
                                if (audioService.getPosition() > 0)
                                {
                                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                                }
                            }
                        }
                        else
                        {
                            // For tracks that are not current, the cache priority holds the stored
                            // resume position that playTrack sends as SEEK_TO, so a positive value
                            // means there is a place to rewind from.
                            if (audioCacheService.getPriority(item.uri) > 0)
                            {
                                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    }
                    else
                    {
                        // Here the state comes from the playlist's own playbackState, which
                        // syncPlaylistWithService copies from the service.
                        boolean isSameAs = (audioService != null && playlist.isSameAs(audioService.getPlaylist()));
                        AudioService.PlaybackState playbackState = playlist.playbackState;

                        // Play is offered unless this exact track of this list is already Playing,
                        // so a paused or preparing current track can be resumed.
                        if (!isSameAs || !playlist.isCurrentIndex(position) || playbackState != AudioService.PlaybackState.Playing)
                        {
                            menu.add(15, position, 0, R.string.audio_context_menu_play);
                        }
                        // Pause covers Preparing as well as Playing, and Stop appears for every
                        // state except Stopped.
                        if (isSameAs && playlist.isCurrentIndex(position))
                        {
                            if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing)
                            {
                                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                            }
                            if (playbackState != AudioService.PlaybackState.Stopped)
                            {
                                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                            }
                            if (audioService != null)
                            {
                                if (audioService.getPosition() > 0)
                                {
                                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                                }
                            }
                        }
                        else
                        {
                            if (audioCacheService.getPriority(item.uri) > 0)
                            {
                                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                            }
                        }

                        // Delete appears only for tracks that have a cached file.
                        if (item != null)
                        {
                            if (audioCacheService.isCached(item.uri))
                            {
                                menu.add(19, position, 0, R.string.audio_context_menu_delete);
                            }
                        }
                    }
                }
                // Share is added for every valid position, whichever branch ran above.
                if (shareEnabled)
                {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

// ### FUNCTION getActivityTitleForAnalytics ###

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast19159_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

// ### FUNCTION getHandleCustomWindowColor ###

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

// ### FUNCTION getParentClassNamesArray ###

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a string array resource.
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

// ### FUNCTION isDetailActivity ###

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

// ### FUNCTION isParentReachable ###

    @Override
    protected boolean isParentReachable()
    {
        // Reachability is decided by the shared static ParentChecker for the "material" tag.
        return navigationHelper.isReachable(this, "material");
    }

// ### FUNCTION isToolbarEnabled ###

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

// ### FUNCTION onActivityResult ###

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the one requestWriteSettingsPermission uses to open the system
        // write-settings screen. The result code is not consulted; canWriteSettings is asked
        // directly.
        if (requestCode == 50)
        {
            // If the permission was granted there and a ringtone action is still pending, it
            // resumes at the storage-permission step; otherwise the pending action is dropped.
            if (canWriteSettings())
            {
                // If the requested action is still pending, go ahead and execute it now
                if (pendingGroup != -1 && pendingItem != -1)
                {
                    requestSavePermission(pendingGroup, pendingItem);
                }
            }
            else
            {
                pendingGroup = -1;
                pendingItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

// ### FUNCTION onBackPressed ###

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

// ### FUNCTION onClick ###

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            // Hands the service this playlist before PLAY so the TRACK_INDEX matches; with no
            // playlist the index defaults to 0.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service plays this list, PREVIOUS goes to it; otherwise only the local
                // cursor moves and the rows are redrawn, without starting playback.
                if (isPlayingThisPlaylist())
                {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                String message;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Each tap steps OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast; with no
                // playlist the cycle starts from OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

// ### FUNCTION onContextItemSelected ###

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        boolean handled = false;
        // The item id carries the playlist position set in onCreateItemContextMenu. The value -1
        // goes straight to super.
        int playlistIndex = menuItem.getItemId();

        if (playlistIndex != -1)
        {
            // The group id set in onCreateItemContextMenu selects the action, and the item id is
            // the track position.
            int group = menuItem.getGroupId();

            switch (group)
            {
                // Groups 1 to 3 need their allow flag; all three flags start false in this class.
                // With write-settings access the flow goes straight to the storage-permission
                // step; otherwise it first asks for write settings. Both paths record the group
                // and position as pending.
                case 1:
                {
                    if (allowRingtone)
                    {
                        if (canWriteSettings())
                        {
                            requestSavePermission(1, playlistIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, playlistIndex);
                        }
                    }
                    handled = true;
                    break;
                }
                case 2:
                {
                    if (allowNotification)
                    {
                        if (canWriteSettings())
                        {
                            requestSavePermission(2, playlistIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, playlistIndex);
                        }
                    }
                    handled = true;
                    break;
                }
                case 3:
                {
                    if (allowAlarm)
                    {
                        if (canWriteSettings())
                        {
                            requestSavePermission(3, playlistIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, playlistIndex);
                        }
                    }
                    handled = true;
                    break;
                }
                case 4:
                {
                    if (shareEnabled)
                    {
                        Intent sendIntent = null;
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(playlistIndex);
                            if (item != null)
                            {
                                String itemText = describeItem(item);
                                // describeItem returns the bare listening_to text when the item
                                // has neither title nor URI; the app name from shareSourceId then
                                // fills the slot instead.
                                if (itemText.equals(getString(R.string.listening_to, "")))
                                {
                                    String appName = AppUtils.getAppName(this, shareSourceId);
                                    itemText = getString(R.string.listening_to, appName);
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, itemText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                        }
                    }
                    handled = true;
                    break;
                }
                // Keeps the item as pendingTrackItem and shows dialog 3; onPrepareDialog for that
                // id starts the metadata fetch for the kept item.
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(playlistIndex);
                        if (item != null)
                        {
                            boolean isStream = item.type.isLiveStream();
                            pendingTrackItem = item;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                }
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(playlistIndex);
                        // Only remote, non-live items can be downloaded; live streams and local
                        // items do nothing.
                        if (item != null && item.isRemote() && !item.type.isLiveStream())
                        {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true is sent, and the DOWNLOADED or
                            // ALREADY_IN_CACHE broadcast then starts playback in
                            // AudioCacheServiceReceiver.
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadAudio(item.uri, false, true);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;
                }
                // Same as download-and-play, but autoplay is false, so the file is only stored.
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(playlistIndex);
                        if (item != null && item.isRemote() && !item.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadAudio(item.uri, false, false);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Cancelling needs the bound cache service; unlike download and delete, there is
                // no intent fallback.
                case 13:
                {
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem item = playlist.getItem(playlistIndex);
                        if (item != null)
                        {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    handled = true;
                    break;
                }
                // Once the cache service removes the file, its DELETED broadcast produces the
                // toast in AudioCacheServiceReceiver.
                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(playlistIndex);
                        if (item != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteAudio(item.uri);
                            }
                            else
                            {
                                Intent deleteIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Play and Stream (group 14) both go through playTrack, which resumes from the
                // stored cache position.
                case 15:
                {
                    playTrack(playlistIndex);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
                // Pause acts only on the service's current track of this same list; other
                // positions are consumed without effect.
                case 16:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean isSameAs = playlist.isSameAs(audioService.getPlaylist());
                        if (isSameAs && playlist.isCurrentIndex(playlistIndex))
                        {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    handled = true;
                    break;
                }
                case 17:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean isSameAs = playlist.isSameAs(audioService.getPlaylist());
                        if (isSameAs && playlist.isCurrentIndex(playlistIndex))
                        {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    handled = true;
                    break;
                }
                // Rewind clears the stored resume position. For the playing track it also seeks
                // the service to 0. For any other track, playTrack then reads priority 0 and sends
                // SEEK_TO 0, so a stored position of 90000 no longer applies.
                case 18:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean needRefresh = false;
                        boolean isSameAs = playlist.isSameAs(audioService.getPlaylist());
                        if (isSameAs && playlist.isCurrentIndex(playlistIndex))
                        {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setPriority(playlist.getUri(playlistIndex), 0);
                            }
                            needRefresh = true;
                        }
                        else
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.setPriority(playlist.getUri(playlistIndex), 0);
                                needRefresh = true;
                            }
                        }
                        if (needRefresh)
                        {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 14:
                {
                    playTrack(playlistIndex);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
                // Groups this class does not handle, and the -1 item id, go to the base class.
                default:
                {
                    handled = super.onContextItemSelected(menuItem);
                    break;
                }
            }
        }
        else
        {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

// ### FUNCTION onCreate ###

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast19159_activity_title);

        // The list view and its LinearLayoutManager are kept in fields; savePlaybackPosition and
        // refreshTrackList read and restore the scroll position through them.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        // Use this setting to improve performance if you know that changes in content do not change
        // the layout size of the RecyclerView
        trackList.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;

        // Restores the track-info dialog contents, status text and refresh flags written by
        // onSaveInstanceState.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);

            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);

            // A saved pending item means a metadata fetch was underway; it forces a fresh playlist
            // load below by setting maxAge to 0.
            pendingTrackItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingTrackItem != null)
            {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null)
            {
                setStatusText(statusText);
            }

            refreshPending = savedInstanceState.getBoolean(STATE_REFRESH_PENDING);
            refreshNeeded = savedInstanceState.getBoolean(STATE_REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        // Starts cleared on every creation; refreshTrackList and the audio connection consume it
        // when it is set.
        autoPlayPending = false;

        // If the manager is not already loading, the list is either loaded from the saved JSON or
        // built right away; if it is loading, its broadcast will deliver the list.
        if (!Podcast19159_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast19159_track_types,
                    R.array.Podcast19159_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // 86400000 ms is 24 hours, so a saved list up to a day old is used; while the
                // track-info dialog is involved, 0 is passed instead.
                long maxAge = 86400000L;
                if (showingTrackInfo || gettingTrackInfo)
                {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            }
            else
            {
                // A non-expandable list is built synchronously from four parallel resource arrays,
                // with the detail activity class stored in the list, and is shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Podcast19159/podcast_playlist_574847_547916_19159";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Podcast19159_track_files,
                        R.array.Podcast19159_track_titles,
                        R.array.Podcast19159_track_descriptions,
                        R.array.Podcast19159_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getPlaybackOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.activityClassName = "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19159_Episode";
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        }
        else
        {
            // After recreation the restored flags are kept; on a fresh start they are recomputed.
            // An expansion already running restarts the spinner, which waits in refreshPending
            // until the menu exists.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast19159_track_types,
                        R.array.Podcast19159_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Podcast19159_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        // Volume controls should change media volume only, even when we aren't playing yet
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current display rotation is kept in the rotation field, which starts at -1 until a
        // display is found.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }
    }

// ### FUNCTION onCreateDialog ###

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                // Dismissing by button or by cancel clears showingTrackInfo, so a
                                // closed dialog is not restored as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling aborts the running fetch and removes dialog 3, so the next
                        // showDialog(3) builds and prepares it again. Without a task nothing is
                        // removed.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

// ### FUNCTION onCreateOptionsMenu ###

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The share entry is pinned to the toolbar with its icon when visible, and removed
        // otherwise.
        if (shareActionVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh entry exists only for lists that can be refreshed. Its reference lets start
        // and stopRefreshAnimation swap in a progress view, and a refresh begun before the menu
        // existed starts its spinner here.
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

// ### FUNCTION onDestroy ###

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Cancels any metadata fetch and drops the pending item and the service reference.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

// ### FUNCTION onOptionsItemSelected ###

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int id = item.getItemId();

        // The detail screen opens only when the service plays this playlist. Unlike
        // onItemClick, it opens directly.
        if (id == R.id.goto_current_track)
        {
            // Same visibility test that onPrepareOptionsMenu uses to show this entry.
            if (playlist != null && audioService != null)
            {
                boolean isSameAs = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (isSameAs && currentIndex != -1)
                {
                    Intent detailIntent = new Intent(this, Podcast19159_Episode.class);
                    detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    detailIntent.putExtra("TRACK_INDEX", currentIndex);
                    Podcast19159_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(detailIntent);
                }
                else
                {
                    Toast.makeText(Podcast19159.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Podcast19159.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
        }
        else if (id == R.id.preferences)
        {
            startActivity(new Intent(this, PodcastPreferences.class));
            handled = true;
        }
        else if (id == R.id.refresh)
        {
            // Saves the scroll position and playback state before the list is rebuilt; the later
            // refreshTrackList scrolls back to the saved row.
            savePlaybackPosition();
            refreshPlaylist();
            buildEventName();
            getActivityTitleForAnalytics();
            handled = true;
        }
        else if (id == R.id.repeat_mode_off)
        {
            // Repeat entries count as handled only when a playlist exists; otherwise they fall
            // through to the base class.
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (id == R.id.shuffle_mode_on)
        {
            Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
            handled = false;
        }
        else if (id == R.id.shuffle_mode_off)
        {
            Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
            handled = false;
        }
        else if (id == R.id.share)
        {
            // Builds share text from the service when it is active: "listening to" plus the
            // now-playing text (skipped when it equals the no_track string), then a space and the
            // playing item's URI. With an inactive service it describes this list's current item
            // instead.
            String result = "";
            if (audioService != null && audioService.isActive())
            {
                String streamTitle = audioService.getNowPlayingText();
                if (streamTitle != null && streamTitle.length() > 0)
                {
                    String noTrack = getString(R.string.no_track);
                    if (streamTitle != null && !streamTitle.equals(noTrack))
                    {
                        result = getString(R.string.listening_to, streamTitle);
                    }
                }
                AudioItem playingItem = audioService.getCurrentItem();
                if (playingItem != null)
                {
                    if (result.length() > 0)
                    {
                        result += " ";
                    }
                    result += playingItem.uri;
                }
            }
            else if (playlist != null)
            {
                if (playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    String currentText = describeItem(currentItem);
                    result = currentText;
                }
            }

            String shareText = result;
            // Empty text, or the bare listening_to text, is replaced by a version naming the app.
            if (shareText.length() == 0 || shareText.equals(getString(R.string.listening_to, "")))
            {
                String appName = AppUtils.getAppName(this, shareSourceId);
                shareText = getString(R.string.listening_to, appName);
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(sendIntent);
            handled = true;
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
        }
        // Any id not handled above, including a repeat entry with no playlist, goes to the base
        // class.
        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

// ### FUNCTION onPause ###

    @Override
    protected void onPause()
    {
        super.onPause();

        // Keeps the scroll row, playback state and current index in activity preferences on every
        // pause; onRetainCustomNonConfigurationInstance sets configChangePending again when a
        // configuration change follows.
        savePlaybackPosition();

        configChangePending = false;
    }

// ### FUNCTION onPrepareDialog ###

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // Fills the track-info view from the trackInfo fields. Each optional section hides its
            // heading, divider line and text together when its value is null or empty.
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            titleText.setText(trackInfoTitle);
                        }
                        else
                        {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll offset is applied in a posted Runnable, after the new
                            // text has been laid out and the scroll view has its content height.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null)
                            {
                                scroll.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Starts the metadata fetch for the kept item. Live streams use MetadataFetchTask,
            // assets use AssetInfoTask on an asset file descriptor, and other items use
            // UrlInfoTask. Each result comes back through a callback built with this activity and
            // the item.
            AudioItem item = pendingTrackItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    String url = item.uri;
                    // A URI equal to lastBadHtml is not fetched again; an empty TrackInfo2 is
                    // shown at once instead.
                    if (differsFromLastHtml(url))
                    {
                        pendingTrackItem = item;
                        Podcast19159_DownloadCallback callback = new Podcast19159_DownloadCallback(this, item);
                        MetadataFetchTask t = new MetadataFetchTask(callback);
                        trackInfoTask = t;
                        t.execute(url);
                    }
                    else
                    {
                        TrackInfo2 trackInfo = TrackInfo2.empty();
                        showTrackInfo(item, trackInfo);
                    }
                }
                else
                {
                    pendingTrackItem = item;
                    InfoCallback callback = new Podcast19159_TrackInfoCallback(this, item);
                    if (item.isAsset())
                    {
                        AssetInfoTask t = new AssetInfoTask(callback);
                        trackInfoTask = t;
                        try
                        {
                            String url = item.uri;
                            String folder = playlist.folder;
                            String filePath = url;
                            // Asset paths are prefixed with the playlist folder: a URI "ep1.mp3"
                            // opens "<folder>/ep1.mp3", and with an empty folder the URI is used
                            // alone.
                            if (folder != null && !"".equals(folder))
                            {
                                filePath = folder + "/" + url;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filePath);
                            t.execute(afd);
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the task and item are cleared and the
                            // info runnable is posted, so the dialog still leads to a result.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null)
                            {
                                handler.post(new Podcast19159_ShowTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        UrlInfoTask t = new UrlInfoTask(callback);
                        trackInfoTask = t;
                        t.execute(item.uri);
                    }
                }
            }
            else
            {
                // With no pending item, an error runnable is posted instead of starting a fetch.
                if (handler != null)
                {
                    handler.post(new Podcast19159_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

// ### FUNCTION onPrepareOptionsMenu ###

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null)
        {
            // The current-track entry is shown only when the service holds this same list and the
            // list has a current index.
            if (playlist != null && audioService != null)
            {
                boolean isSameAs = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (isSameAs && currentIndex != -1)
                {
                    item.setVisible(true);
                }
                else
                {
                    item.setVisible(false);
                }
            }
            else
            {
                item.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

// ### FUNCTION onRequestPermissionsResult ###

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults)
    {
        // The request code is the group (1 ringtone, 2 notification, 3 alarm) that
        // requestSavePermission passed; a granted first result saves pendingItem as that sound
        // type.
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    saveToRingtone(pendingItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    saveToRingtone(pendingItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    saveToRingtone(pendingItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending action is cleared for every request code, whether the grant succeeded or
        // not.
        pendingGroup = -1;
        pendingItem = -1;
    }

// ### FUNCTION onRestart ###

    @Override
    protected void onRestart()
    {
        super.onRestart();

		// Only expandable lists react to a restart: an EXPANDED status re-expands, a SAVED status
		// reloads with the one-day limit, and other statuses change nothing.
		if (playlistExpandable)
		{
	        AdLoader.reset();

            PlaylistStatus status = Podcast19159_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
                refreshPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long maxAgeMillis = 86400000L;
				loadPlaylist(maxAgeMillis);
			}
		}
    }

// ### FUNCTION onRestoreInstanceState ###

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

// ### FUNCTION onResume ###

    @Override
    protected void onResume()
    {
        super.onResume();
    }

// ### FUNCTION onRetainCustomNonConfigurationInstance ###

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is under way; onPause clears the flag.
        configChangePending = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

// ### FUNCTION onSaveInstanceState ###

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is written only when present, so its absence tells onCreate that no
        // fetch was underway.
        if (pendingTrackItem != null)
        {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read live from the dialog's scroll view only while the dialog is
        // showing; onPrepareDialog applies it after recreation.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scroll = trackInfoView.findViewById(R.id.scrollview);
                if (scroll != null)
                {
                    trackInfoScrollY = scroll.getScrollY();
                    outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }

        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_REFRESH_PENDING, refreshPending);
        outState.putBoolean(STATE_REFRESH_NEEDED, refreshNeeded);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

// ### FUNCTION onStart ###

    @Override
    protected void onStart()
    {
        super.onStart();

        // The play mode comes from preferences on each start.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binding is guarded by the bound and binding flags, so repeated starts do not bind the
        // audio or cache service twice.
        startAudioService();

        if (!cacheBound && !cacheBinding)
        {
            cacheBinding = true;

            Intent bindIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            bindService(bindIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered only when null; onStop unregisters and nulls them, so each
        // start registers exactly one of each.
        if (audioCacheReceiver == null)
        {
            IntentFilter audioCacheFilter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DELETED");
            audioCacheFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.LOADED");
            audioCacheFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.CANCELLED");
            audioCacheFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ERROR");
            // Every filter also carries CATEGORY_DEFAULT, as each of the four does.
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
            {
                registerReceiver(audioCacheReceiver, audioCacheFilter);
            }
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter audioServiceFilter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19159.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19159.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19159.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19159.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

// ### FUNCTION onStop ###

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable list is written out on each stop unless the manager is already saving.
        if (playlistExpandable)
        {
            if (!Podcast19159_PlaylistManager.isSaving(this))
            {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still in progress counts as well, since bindService was already called; unbinding
        // then clears both flags.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The adapter drops its cache store before the cache service is unbound.
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null)
        {
            ((PodcastListAdapter) adapter).setCacheStore(null);
        }
        if (cacheBound || cacheBinding)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }
        // Unregistering and nulling each receiver lets the next onStart register a fresh one.
        if (audioCacheReceiver != null)
        {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached view lookups are dropped; setStatusText and the position handler look them up
        // again when needed.
        trackTitleView = null;
        progressBar = null;

        stopRefreshAnimation();
    }

// ### FUNCTION onToolbarSwatchReady ###

    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor)
    {
        // A color of -1 leaves the previous toolbar color in place.
        if (color != -1)
        {
            toolbarColor = color;
        }
    }

// ### FUNCTION onUserLeaveHint ###

    @Override
    protected void onUserLeaveHint()
    {
    }

// ### FUNCTION setContentView ###

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private static String buildEventName()
    {
        // Yields the lower-cased type followed by "_event", that is "podcast_event".
        StringBuilder sb = new StringBuilder();
        sb.append("Podcast".toLowerCase());
        sb.append("_event");
        return sb.toString();
    }

// ### FUNCTION refreshPlaylist ###

    private void refreshPlaylist()
    {
        // Asks the manager to rebuild the list from the four resource arrays and save it
        // afterwards to "Podcast19159_playlist.json". The result arrives as EXPANDED or as ERROR
        // with ERROR_EXPANDING, and either one stops the spinner started here.
        Intent expandIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19159.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast19159_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Podcast19159/podcast_playlist_574847_547916_19159";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19159_Episode";
        // Before the service starts, a list carrying only the folder, source, modes and detail
        // class is published through the manager's static slot.
        Podcast19159_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast19159_track_files);
        expandIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast19159_track_titles);
        expandIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast19159_track_descriptions);
        expandIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast19159_track_types);

        expandIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME",
                "Podcast19159_playlist.json");
        expandIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        startRefreshAnimation();
    }

// ### FUNCTION refreshTrackList ###

    private void refreshTrackList()
    {
        // The first call creates the adapter, with this activity as its click and context-menu
        // listener. Later calls swap in the current playlist and attach the cache store once the
        // cache service is bound.
        if (trackList != null)
        {
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter == null)
            {
                PodcastListAdapter newAdapter = new PodcastListAdapter(this,
                        this,
                        this,
                        playlist,
                        audioCacheService,
                        R.layout.podcast_list_row_podcast19159);
                trackList.setAdapter(newAdapter);
            }
            else
            {
                PodcastListAdapter listAdapter = (PodcastListAdapter) adapter;
                if (listAdapter != null)
                {
                    listAdapter.setPlaylist(playlist);
					if (audioCacheService != null)
					{
						listAdapter.setCacheStore(audioCacheService);
					}
                }
            }

            // Scrolls back to the row stored by savePlaybackPosition; a missing key gives row 0.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending autoplay starts track 0 when the service is stopped, or paused on a
            // different list; either way the flag is cleared after one check.
            if (autoPlayPending && playlist != null && audioService != null)
            {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean isSameAs = playlist.isSameAs(audioPlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !isSameAs))
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

// ### FUNCTION getPlaybackOrder ###

    private Playlist.ShuffleMode getPlaybackOrder()
    {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

// ### FUNCTION savePlaybackPosition ###

    private void savePlaybackPosition()
    {
        // Stores the first fully visible row, using 0 when none is fully visible (for example an
        // empty list), together with the playback state name and current index.
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

// ### FUNCTION isPlayingThisPlaylist ###

    private boolean isPlayingThisPlaylist()
    {
        // True only when the service and playlist both exist and the service holds this same list.
        boolean sameAs = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
        return sameAs;
    }

// ### FUNCTION canWriteSettings ###

    private boolean canWriteSettings()
    {
        boolean result = true;

		// Before Android M there is no runtime write-settings grant, so the check passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
        	result = Settings.System.canWrite(this);
		}
        return result;
    }

// ### FUNCTION startRefreshAnimation ###

    private void startRefreshAnimation()
    {
        // Without a menu item yet, refreshPending remembers the request; onCreateOptionsMenu
        // starts the spinner once the item exists, and the flag survives recreation.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshPending = false;
        }
        else
        {
            refreshPending = true;
        }
    }

// ### FUNCTION stopRefreshAnimation ###

    private void stopRefreshAnimation()
    {
        // Clears refreshPending even without a menu item, so a later menu build does not start a
        // stale spinner.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshPending = false;
    }

// ### FUNCTION savePlaylist ###

    private void savePlaylist()
    {
        // The manager reads the list from its static slot, so the current playlist instance is
        // published there before SAVE is sent.
        Intent saveIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19159.PlaylistManager.action.SAVE", null,
                this, Podcast19159_PlaylistManager.class);
        saveIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME",
                "Podcast19159_playlist.json");
        Playlist copy = playlist;

        Podcast19159_PlaylistManager.setCurrentPlaylist(copy);

        startService(saveIntent);
    }

// ### FUNCTION loadPlaylist ###

    private void loadPlaylist(long maxAgeMillis)
    {
        // The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
        Intent loadIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19159.PlaylistManager.action.LOAD", null,
                this, Podcast19159_PlaylistManager.class);
        loadIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME",
                "Podcast19159_playlist.json");
        loadIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

// ### FUNCTION syncPlaylistWithService ###

    // Carries the service's current track and playback state over to a newly loaded playlist
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        // Without a bound service or a new list nothing happens; otherwise the service ends up
        // holding newPlaylist unless the early return below is taken.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                // Index work runs only when the service's list is not equal to the shown one; if
                // it is not even the same list as newPlaylist, the method returns before
                // setPlaylist.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The service's own index is trusted when its item matches the playing item;
                    // otherwise the playing item is searched in the new list, first as an item and
                    // then by URI. For example, index -1 with playing URI U found at position 2
                    // gives 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the new list (such as -1) leaves its current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service has a list, so the context
                // menu can read it from the playlist.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

// ### FUNCTION setRepeatMode ###

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // Updates the service, the playlist and the stored REPEAT_MODE preference.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("anwar.zahid.ceramah.offline.majelis.ulama.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            if (message != null && message.length() > 0)
            {
                // One Toast is reused and only its text is changed, so quick taps replace the
                // message instead of queueing toasts.
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

// ### FUNCTION playTrack ###

    private void playTrack(int index)
    {
        // Sets the current index, then reads the item through the adapter; playback starts only
        // when the adapter returns an item and the service is bound.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        RecyclerView.Adapter adapter = trackList.getAdapter();

        AudioItem item = null;
        if (adapter != null)
        {
            item = (AudioItem) ((PodcastListAdapter) adapter).getItem(index);
        }

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", index);
            // The cache priority serves as a resume position: 0 or more is sent as SEEK_TO, so 0
            // restarts the track, and a negative value sends no seek.
            if (audioCacheService != null)
            {
                int streamingSeekIntPosition = audioCacheService.getPriority(item.uri);
                if (streamingSeekIntPosition >= 0)
                {
                    playIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_TO", streamingSeekIntPosition);
                }
            }
            startService(playIntent);
            trackTitleView = null;
            // When the service is not bound yet, the play intent doubles as the bind intent and
            // serviceBinding blocks a second bind.
            if (!serviceBound)
            {
                serviceBinding = true;

                bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

// ### FUNCTION showTrackInfo ###

    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        // Clears the fetch state, then does all UI work in a Runnable posted to the handler that
        // was created with the activity.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(3);

                    String newline = System.getProperty("line.separator");
                    // Only a non-null result other than the TrackInfo2.empty() instance (compared
                    // by identity) adds the song title and the status lines; otherwise the item
                    // title alone is shown.
                    if (info != null && info != TrackInfo2.empty())
                    {
	                    // A song title is placed two line separators below the item title.
	                    if (info.getSongTitle().length() > 0)
	                    {
							trackInfoTitle = item.title + newline + newline + info.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

                        // A non-zero status reads as online. The text is five lines: status,
                        // current and unique listeners, peak, maximum and bitrate.
                        String statusText = (info.status != 0 ?
                              getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                            ;
                        statusText += newline;

                        statusText += getString(R.string.metadata_current_listeners,
                             info.currentListeners, info.uniqueListeners);
                        statusText += newline;

                        statusText += getString(R.string.metadata_peak_listeners,
                             info.peakListeners);
                        statusText += newline;

                        statusText += getString(R.string.metadata_max_listeners,
                             info.maxListeners);
                        statusText += newline;

                        statusText += getString(R.string.metadata_bitrate,
                             info.bitrate);
                        trackInfoShoutcast = statusText;
                    }
                    else
                    {
                        String statusText = item.title;
                        trackInfoTitle = statusText;

                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    String description = item.description;
                    trackInfoDescription = description;

                    // The scroll offset starts at 0 for new info, and showingTrackInfo marks the
                    // dialog as open for onSaveInstanceState.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    String url = item.uri;
                    differsFromLastHtml(url);
                }
            });
        }
    }

// ### FUNCTION differsFromLastHtml ###

    private boolean differsFromLastHtml(String html)
    {
        // False when the URI is null or equals lastBadHtml; true otherwise, including when
        // lastBadHtml is null.
        boolean differsFromLastHtml = true;

        if (html != null)
        {
            if (html.equals(lastBadHtml))
            {
                differsFromLastHtml = false;
            }
        }
        else
        {
            differsFromLastHtml = false;
        }
        return differsFromLastHtml;
    }

// ### FUNCTION requestWriteSettingsPermission ###

    private void requestWriteSettingsPermission(final int group, final int position)
    {
        // The pending group and position are kept so onActivityResult can resume the action after
        // the settings screen.
        pendingGroup = group;
        pendingItem = position;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new Dialog.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Opens the system write-settings page for this package; request code 50
                        // routes the return to onActivityResult.
                        Intent modifySettings = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        modifySettings.setData(Uri.parse("package:anwar.zahid.ceramah.offline.majelis.ulama"));
                        startActivityForResult(modifySettings, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        // Declining or cancelling drops the pending action.
                        pendingGroup = -1;
                        pendingItem = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingGroup = -1;
                pendingItem = -1;
            }
        });
    }

// ### FUNCTION requestSavePermission ###

    private void requestSavePermission(final int group, final int position)
    {
        // The group doubles as the permission request code, which onRequestPermissionsResult maps
        // back to a ringtone type.
        pendingGroup = group;
        pendingItem = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog comes first when the platform asks for one; otherwise the
            // permission is requested at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new Dialog.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Podcast19159.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingGroup);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingGroup = -1;
                                pendingItem = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingGroup = -1;
                        pendingItem = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        group);
            }
        }
        else
        {
            // With storage access already granted, the sound is saved right away and the pending
            // action is cleared, because no callback will follow.
            switch (group)
            {
                case 1:
                {
                    saveToRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    saveToRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    saveToRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                {
                    break;
                }
            }
            pendingGroup = -1;
            pendingItem = -1;
        }
    }

// ### FUNCTION describeItem ###

    private String describeItem(AudioItem item)
    {
        // Builds "title (artist, album, date) uri": each part appears only when non-empty, and the
        // commas follow whichever parts exist. For example, title "Ep 1", artist "A" and a year
        // give "Ep 1 (A, <formatted date>) <uri>".
        String itemText = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                itemText = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear)
                {
                    itemText += " (";

                    if (haveArtist)
                    {
                        itemText += artist;
                        if (haveAlbum)
                        {
                            itemText += ", " + album;
                        }
                        if (haveYear)
                        {
                            // The year string is parsed by DateParser and shown as an abbreviated
                            // date.
                            Date date = DateParser.parse(year);
                            long converted = date.getTime();
                            String dateString = DateUtils.formatDateTime(this, converted, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            itemText += ", " + dateString;
                        }
                    }
                    else if (haveAlbum)
                    {
                        itemText += album;
                        if (haveYear)
                        {
                            Date date = DateParser.parse(year);
                            long converted = date.getTime();
                            String dateString = DateUtils.formatDateTime(this, converted, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            itemText += ", " + dateString;
                        }
                    }
                    else if (haveYear)
                    {
                        Date date = DateParser.parse(year);
                        long converted = date.getTime();
                        String dateString = DateUtils.formatDateTime(this, converted, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        itemText += dateString;
                    }
                    itemText += ")";
                }

                if (itemText.length() > 0)
                {
                    itemText += " ";
                }
                itemText += item.uri;
            }
            else
            {
                // Without a title only the URI is used; with neither, the inner text stays empty,
                // which the share paths detect.
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    itemText = item.uri;
                }
            }
        }
        String text = getString(R.string.listening_to, itemText);
        return text;
    }

// ### FUNCTION setStatusText ###

    private void setStatusText(String message)
    {
        // Kept in statusText so onSaveInstanceState can restore the message.
        statusText = message;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(message);
        }
    }

// ### FUNCTION showPermissionDialog ###

    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener clickHandler,
            DialogInterface.OnCancelListener cancelHandler)
    {
        // One handler serves both buttons and switches on which.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, clickHandler)
                .setNegativeButton(android.R.string.no, clickHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

// ### FUNCTION saveToRingtone ###

    private void saveToRingtone(int playlistIndex, int type)
    {
        // Saving needs mounted external storage, a playlist and an item at a valid index; each
        // failure shows its own toast.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(playlistIndex))
                {
                    item = playlist.getItem(playlistIndex);
                }
                if (item != null)
                {
                    boolean isStream = item.type.isLiveStream();
                    if (isStream)
                    {
                        String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
						// A phone type of PHONE_TYPE_NONE (no telephony radio) blocks only the
						// ringtone type; notification and alarm sounds still go ahead.
						boolean isWifi = false;
						TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						if (phone != null)
						{
							isWifi = (phone.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
						}
						if (isWifi && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // SetRingtoneService receives the item, the playlist folder and the
                            // RingtoneManager type.
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            ringtoneIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

// ### FUNCTION getRingtoneTypeName ###

    private String getRingtoneTypeName(int type)
    {
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException.
        String typeName;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

// ### FUNCTION canDownloadAudio ###

    private boolean canDownloadAudio(String url)
    {
        // Unbound cache means no download; QUEUED, DOWNLOADING, DOWNLOADED and PLAYING block it,
        // while STREAMING still allows it.
        if (audioCacheService == null)
        {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(url);
        return status != CacheItem.CacheStatus.QUEUED
                && status != CacheItem.CacheStatus.DOWNLOADING
                && status != CacheItem.CacheStatus.DOWNLOADED
                && status != CacheItem.CacheStatus.PLAYING;
    }

// ### FUNCTION isDownloading ###

    private boolean isDownloading(String url)
    {
        return audioCacheService != null && audioCacheService.getStatus(url) == CacheItem.CacheStatus.DOWNLOADING;
    }

// ### FUNCTION canStreamAudio ###

    private boolean canStreamAudio(String url)
    {
        // Same shape as canDownloadAudio, but STREAMING blocks instead of QUEUED, so a queued
        // track can still be streamed.
        if (audioCacheService == null)
        {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(url);
        return status != CacheItem.CacheStatus.STREAMING
                && status != CacheItem.CacheStatus.DOWNLOADING
                && status != CacheItem.CacheStatus.DOWNLOADED
                && status != CacheItem.CacheStatus.PLAYING;
    }

// ### FUNCTION cachedFileExists ###

    private boolean cachedFileExists(String url)
    {
        // The cached path from the cache service must exist on disk; a missing service or empty
        // URL gives false.
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }

// ### FUNCTION startAudioService ###

    private void startAudioService()
    {
        // Binds, which with BIND_AUTO_CREATE also creates the service, and passes player type 2;
        // serviceBinding stays set until onStop or a later connection.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent startServiceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.START", null, this,
                    AudioService.class);
            startServiceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
            Intent bindIntent = startServiceIntent;
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Replaced on each onStart with the default play mode from PodcastPreferences.
     */
    private PlayMode playbackMode = PlayMode.STREAM;

    /**
     * Reused by setRepeatMode.
     */
    private Toast toast = null;
    private int toolbarColor;
    private String statusText;

    /**
     * serviceBound is set when the connection arrives, and serviceBinding covers the window
     * between bindService and that callback; the cache pair works the same way.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound = false;
    private boolean cacheBinding = false;
    /**
     * Gate the ringtone, notification and alarm context actions.
     */
    private boolean allowRingtone = false;
    private boolean allowNotification = false;
    private boolean allowAlarm = false;
    private boolean shareEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * Flipped on each BlinkTimer tick to show or hide the elapsed-time label.
     */
    private boolean timeBlinkVisible = false;

    private View trackInfoView;
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;

    private AudioCacheStore cacheSource;

    private CacheSyncTask cacheSyncTask;

    /**
     * -1 is passed to AppUtils.getAppName when share text needs the app name.
     */
    int shareSourceId = -1;
    /**
     * -1 in both means no ringtone action is waiting for a permission.
     */
    private int pendingGroup = -1;
    private int pendingItem = -1;

    private int lastTrackIndex = -536870913;
    private int lastSeekPosition = -536870913;

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    /**
     * Set when a refresh starts before the refresh menu item exists.
     */
    private boolean refreshPending;
    /**
     * True when the list can be expanded, which keeps the refresh entry in the options menu.
     */
    private boolean refreshNeeded;
    private MenuItem refreshMenuItem;
    /**
     * Decides whether the list comes from the manager (load, expand, save) or straight from
     * resources.
     */
    private boolean playlistExpandable;

    /**
     * When set, the first track is started once the list and service are both ready.
     */
    private boolean autoPlayPending;

    /**
     * Created with the activity, and used to post dialog and track-info work.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick shows the elapsed-time label if the flag is set and hides it otherwise, then flips
     * the flag.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (timeBlinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms while the service is playing, and stops rescheduling as soon as
     * playback stops.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (progressBar != null)
                {
                    int seekPosition = audioService.getPosition();
                    // -1 from getPosition means no position, and the label then reads "0:00".
                    if (seekPosition != -1)
                    {
                        progressBar.setProgress(seekPosition);
                        if (currentTimeView == null)
                        {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null)
                        {
                            currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
                        }
                    }
                    else
                    {
                        progressBar.setProgress(seekPosition);
                        if (currentTimeView == null)
                        {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null)
                        {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying())
                    {
                        progressBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    private int rotation = -1;
    private boolean configChangePending;

    /**
     * Contents of the track-info dialog, filled by showTrackInfo and saved across recreation under
     * the STATE_ keys.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate.
     */
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_REFRESH_NEEDED = "NeedRefreshAction";
    private static final String STATE_REFRESH_PENDING = "StartProgressWhenActionReady";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * True while dialog 2 is open.
     */
    boolean showingTrackInfo;
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * The item whose metadata is being fetched, saved across recreation.
     */
    AudioItem pendingTrackItem;
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * The running metadata fetch; cancelled by dialog cancel and by onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * URI that differsFromLastHtml compares against to skip a repeat metadata fetch.
     */
    volatile String lastBadHtml;
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";

    /**
     * The list shown here; the service, the adapter and the manager's static slot may hold the
     * same instance.
     */
    private Playlist playlist;

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder exposes the service through serviceReference.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null)
            {
                Playlist audioPlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty copy of this same list, the activity
                // adopts the service's instance so both share one state. An empty or null service
                // list receives this playlist instead, and a different non-empty list is left
                // alone.
                if (audioPlaylist != null && audioPlaylist.size() != 0)
                {
                    if (playlist.isSameAs(audioPlaylist))
                    {
                        playlist = audioPlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                        {
                            ((PodcastListAdapter) adapter).setPlaylist(audioPlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // A resync and any pending autoplay run only after a list exists.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null)
                {
                    cacheSyncTask.execute();
                }
                if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The menu is invalidated even without a playlist, so goto_current_track reflects the
            // new binding.
            supportInvalidateOptionsMenu();
        }

        @Override
		public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
		public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The LOADED broadcast for this file name triggers a further CacheSyncTask in
            // AudioCacheServiceReceiver.
            audioCacheService.requestFile("Podcast19159_cache.dat");
            // The service is marked active when it holds this same list.
            if (audioService != null)
            {
                if (playlist != null)
                {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    boolean isSameAs = playlist.isSameAs(audioPlaylist);
                    if (isSameAs)
                    {
                        audioService.setActive(true);
                    }
                }
            }

            // Once the adapter has the cache store, rows can show download state.
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null)
            {
                ((PodcastListAdapter) adapter).setCacheStore(audioCacheService);
            }

            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
            {
                cacheSyncTask.execute();
            }
        }

        @Override
		public final void onServiceDisconnected(ComponentName name)
        {
            // Clears the bound flag and cacheSource, and detaches the store from the adapter.
            cacheBound = false;
            cacheSource = null;
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null)
            {
                ((PodcastListAdapter) adapter).setCacheStore((AudioCacheStore) null);
            }
        }
    };

    /**
     * Reconciles cache entries with the files on disk and with what the service is playing, off
     * the UI thread, then redraws if anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        public CacheSyncTask()
        {
            super();
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] unused)
        {
            // The boolean result reports whether any cache status changed.
            return new Boolean(syncCacheCursorAndService());
        }

        private boolean syncCacheCursorAndService()
        {
            // The playlist and service are read into locals once, so a field change during the
            // loop cannot mix two lists.
            final Playlist playlist = Podcast19159.this.playlist;
            final AudioService audioService = Podcast19159.this.audioService;
            boolean needRefresh = false;

            if (playlist != null && audioCacheService != null)
            {
                // Only when autoDelete is true is each cached file checked on disk; otherwise
                // cached entries are trusted as they are.
                boolean autoDelete = StorageUtils.isStorageAvailable();
                boolean autoDownload = StorageUtils.isAutoDownloadEnabled();

                if (audioService != null)
                {
                    boolean isSameAs = playlist.isSameAs(audioService.getPlaylist());

                    AudioItem currentItem = (isSameAs) ? audioService.getCurrentItem() : AudioItem.empty();

                    int size = playlist.size();
                    // isCancelled is checked on every item, so onStop's cancel ends the loop
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String itemUrl = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (audioCacheService.containsItem(itemUrl))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(itemUrl);
                                // A cached entry whose file is gone is marked uncached.
                                if (cacheItem.cached)
                                {
                                    boolean fileExists = !autoDelete || cachedFileExists(itemUrl);

                                    if (!fileExists)
                                    {
                                        audioCacheService.setCached(itemUrl, false);
                                        needRefresh = true;
                                    }
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // With auto-download on, queued remote non-live tracks start
                                // downloading here.
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED)
                                {
                                    if (item.isRemote() && !item.type.isLiveStream())
                                    {
                                        audioCacheService.downloadAudio(item.uri, false, false);
                                    }
                                }
                                else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                {
                                    // PLAYING or STREAMING left on a track that is not the current
                                    // one is reset to STOPPED. For example, if track 3 was PLAYING
                                    // and track 5 now plays in the same list, track 3 becomes
                                    // STOPPED and track 5 PLAYING.
                                    if (!isSameAs || !isCurrent)
                                    {
                                        audioCacheService.setStatus(itemUrl, CacheItem.CacheStatus.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }

                            // The current track takes STREAMING or PLAYING from the service, or
                            // PAUSED; when the service plays another list, AudioItem.empty()
                            // matches no track.
                            if (isSameAs && isCurrent)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        audioCacheService.setStatus(itemUrl, CacheItem.CacheStatus.STREAMING);
                                        needRefresh = true;
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(itemUrl, CacheItem.CacheStatus.PLAYING);
                                        needRefresh = true;
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    audioCacheService.setStatus(itemUrl, CacheItem.CacheStatus.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // The audio service is not yet bound
                    int size = playlist.size();
                    // Without a service only the missing-file check runs.
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String selectedUrl = item.uri;
                            if (audioCacheService.containsItem(selectedUrl))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(selectedUrl);
                                if (cacheItem.cached)
                                {
                                    boolean fileExists = !autoDelete || cachedFileExists(selectedUrl);

                                    if (!fileExists)
                                    {
                                        audioCacheService.setCached(selectedUrl, false);
                                        needRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return needRefresh;
        }

        /**
         * Runs on the UI thread; a cancelled task or an unchanged cache leaves the list as it is.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean refreshNeeded = (Boolean) result;
            if (!isCancelled())
            {
                if (refreshNeeded && trackList != null)
                {
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
