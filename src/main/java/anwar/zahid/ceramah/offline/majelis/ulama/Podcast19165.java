/*
 * Shows one podcast's episode list in a RecyclerView and drives playback, downloading and ringtone
 * setting for it by sending intents to AudioService, AudioCacheService, SetRingtoneService and
 * Podcast19165_PlaylistManager. The playlist comes straight from resource arrays, or, when
 * Playlist.isExpandable says so, from the manager, which loads a cached JSON copy or expands the
 * list and answers by broadcast; PlaylistManagerReceiver then swaps the new playlist in. onStart
 * binds both services and registers four receivers, and onStop undoes all of it, so service
 * references and receivers are live only between those calls. Before most playback commands the
 * activity hands the bound AudioService its playlist and sets playerType to 2. Context menu
 * entries carry the row position as item id and the action code as group id, and
 * onContextItemSelected dispatches on that pair.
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
import android.support.v7.app.AlertDialog;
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

public class Podcast19165
    extends AndromoActivity
    implements View.OnClickListener, PodcastListAdapter.ItemClickListener, PodcastListAdapter.ContextMenuListener
    {

    /**
     * Static, so its value is shared by every instance of this activity; when false, the download
     * and download-and-play entries are left out of a remote track's context menu.
     */
    private static boolean showDownloadOptions = true;

    /**
     * One checker shared by all instances; isParentReachable asks it whether the parent is
     * reachable for the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

// Service Handlers

    private AudioService audioService;
    /**
     * Set from the binder in cacheConnection and used for cache status, downloads, cancels and
     * deletes. When it is null, download and delete fall back to start intents sent to
     * AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * cacheBound and cacheBindPending together keep onStart from binding twice and tell onStop
     * whether unbindService must be called; the pending flag covers the time between bindService
     * and the connection callback.
     */
    private boolean cacheBound;
    private boolean cacheBindPending;
    /**
     * Newest cleanup task started; onStop cancels it. A new task is started on each connection of
     * either service and on each LOADED broadcast for this podcast's cache file, and this field
     * then points at the latest one.
     */
    private Podcast19165.CacheCleanupTask cacheCleanupTask;
    /**
     * Passed to AppUtils.getAppName when the shared text would otherwise be only the empty
     * listening-to phrase.
     */
    int shareSourceId = -1;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so a non-null field also means the receiver is
     * registered.
     */
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Scroll offset of the track info dialog's description. onSaveInstanceState reads it from the
     * live dialog, onPrepareDialog reapplies it with a posted scrollTo, and showTrackInfo resets
     * it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in track info dialog 2; setTrackInfo fills them, onPrepareDialog hides each
     * section whose text is null or empty, and all are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose information is being fetched behind progress dialog 3; non-null from the menu
     * request until the fetch ends or is cancelled. A value still set when the instance state is
     * saved makes onCreate request the cached playlist with an age of 0.
     */
    AudioItem pendingTrack;
    /**
     * Running fetch task, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri kept after a live-stream fetch failed with code -3 or -1; isDifferentFromLastHtml
     * compares against it so the same stream is not fetched again. Volatile, so a write made on
     * any thread, such as from the fetch callback, is visible to later reads on the main thread.
     */
    volatile String lastHtml;

    /**
     * True when the playlist comes through the manager (load or expand) rather than straight from
     * resources; it decides whether onStop saves the playlist and whether onRestart reloads it.
     * Saved across recreation.
     */
    private boolean playlistExpandable;

    /**
     * Set when playback should start at track 0 once both the service and the list are ready;
     * onServiceConnected and populateList consume it and reset it. onCreate clears it for each new
     * instance.
     */
    private boolean pendingPlayStart;

    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean configChanging;

// Main layout

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action taken from the options menu, or null before the menu exists or when the
     * refresh item was removed; showRefreshSpinner and hideRefreshSpinner change its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made while refreshMenuItem was still null, so
     * onCreateOptionsMenu can show the spinner once the item exists; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it only for an expandable
     * playlist.
     */
    private boolean needRefreshAction;

    /**
     * True from showTrackInfo until dialog 2 is dismissed by its button or cancelled. Saved across
     * recreation, and when true onCreate requests the cached playlist with an age of 0.
     */
    boolean showingTrackInfo;

    /**
     * The activity's current playlist. onServiceConnected may replace it with the service's own
     * instance when both describe the same list, and PlaylistManagerReceiver replaces it with the
     * manager's loaded or expanded playlist.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheStore cacheSnapshot;

// Views in audio_main.xml

    private SeekBar seekBar;
    /**
     * Looked up lazily from R.id.time_current by the position updaters, and shown or hidden by
     * titleBlinker.
     */
    private TextView currentTimeView;
    /**
     * Looked up lazily in setStatusText; nulled after each play request and in onStop, so the next
     * status update looks it up again.
     */
    private TextView trackTitleView;

// Views in audio_track_info.xml

    private View trackInfoView;

    /**
     * Set from onToolbarSwatchReady unless the swatch color passed in is -1.
     */
    private int toolbarColor;

// Status

    private String statusText;

// Permission dialogs

    private int pendingPermissionType = -1;

    /**
     * Together with pendingPermissionType this holds the ringtone request that waits on a
     * permission answer; -1 in either means nothing is pending. Both are reset after an answer, on
     * refusal and when a permission dialog is cancelled.
     */
    private int pendingTrackIndex = -1;

    /**
     * Ringtone kinds used as context menu group ids and also as permission request codes, so
     * onRequestPermissionsResult can tell which kind was asked for; setAsRingtone receives the
     * matching RingtoneManager type instead.
     */
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 3;

    /**
     * Default play mode, read again from PodcastPreferences in each onStart.
     */
    private PlayMode playbackSource = PlayMode.STREAM;

    /**
     * One toast reused by setRepeatMode, so quick repeated changes replace its text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    private int defaultFlags = -536870913;
    private int fallbackFlags = -536870913;

    /**
     * audioBound is true from onServiceConnected until disconnect or onStop; audioBindPending is
     * set when a bind is requested. bindAudioService checks both, and onStop resets both after
     * unbinding.
     */
    private boolean audioBound = false;
    private boolean audioBindPending = false;
    /**
     * Gates for context menu groups 1 to 3 (ringtone, notification, alarm); with them false those
     * groups do nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareEnabled adds the share entry to every row's context menu and lets group 4 run;
     * showShareAction keeps the toolbar share button pinned, or removes it when false.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

// Current time blink

    private boolean titleVisible = false;

// Main thread Handler

    private final Handler handler = new Handler();

// Device screen rotation

    private int screenRotation = -1;

// Service connection for AudioService

    private ServiceConnection audioConnection = new ServiceConnection()
        {
        // Runs when AudioService connects: the service is taken from the binder's reference, then
        // the two playlists are reconciled, a cache cleanup pass starts, and a deferred play start
        // is carried out.
        public void onServiceConnected(ComponentName component, IBinder binder)
            {
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            audioBound = true;

            // Both must be non-null for the reconciliation; without an activity playlist only the
            // menu is rebuilt.
            if (playlist != null && audioService != null)
                {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service already holding a non-empty playlist keeps it. The activity adopts
                // that instance only when isSameAs says both describe the same list, so both sides
                // then share one object and its current index; a different non-empty list on the
                // service is left untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                    if (playlist.isSameAs(servicePlaylist))
                        {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();

                        if (adapter != null)
                            {
                            adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                else
                    {
                    // An empty or missing service playlist is replaced by this activity's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    }

                // With the service known, the cleanup pass can also mark the service's current
                // track as playing, streaming or paused.
                cacheCleanupTask = new CacheCleanupTask();

                if (cacheCleanupTask != null)
                    {
                    cacheCleanupTask.execute(new Void[0]);
                    }

                // A play start requested before the service was bound is carried out now, from
                // track 0.
                if (pendingPlayStart)
                    {
                    playTrack(0);
                    pendingPlayStart = false;
                    }
                }

            // Items such as go to current track depend on the service, so onPrepareOptionsMenu is
            // made to run again.
            supportInvalidateOptionsMenu();
            }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy sets it
        // to null.
        public void onServiceDisconnected(ComponentName name)
            {
            audioBound = false;
            }
        };

    /**
     * Builds share text for a track: the title, then album, artist and date in parentheses, then
     * the uri, all passed into R.string.listening_to. With title "Talk", album "A", no artist or
     * year and uri "ep.mp3", the argument is "Talk (A) ep.mp3". An untitled item gives just its
     * uri, and a null item or empty uri gives an empty argument, which callers detect by comparing
     * with listening_to of "".
     */
    private String buildTrackLabel(AudioItem audioItem)
        {
        String trackText;
        String title;

        if (audioItem != null)
            {
            title = audioItem.title;

            if (title != null && title.length() > 0)
                {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses are added only when at least one of album, artist and date is
                // present, and commas go only between present parts.
                if (hasAlbum || hasArtist || hasYear)
                    {
                    title += " (";

                    if (hasAlbum)
                        {
                        title += album;

                        if (hasArtist)
                            {
                            title += ", " + artist;
                            }

                        if (hasYear)
                            {
                            // The date string is parsed by DateParser and shown as an abbreviated
                            // date in the device's date format.
                            title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    else if (hasArtist)
                        {
                        title += artist;

                        if (hasYear)
                            {
                            title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    else if (hasYear)
                        {
                        title += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }

                    title += ")";
                    }

                if (title.length() > 0)
                    {
                    title += " ";
                    }

                // The uri always follows the titled label, separated from it by one space.
                title += audioItem.uri;
                }
            else
                {
                String fileName = audioItem.uri;

                if (fileName != null && fileName.length() > 0)
                    {
                    title = audioItem.uri;
                    }
                else
                    {
                    title = "";
                    }
                }
            }
        else
            {
            title = "";
            }

        trackText = getString(R.string.listening_to, title);

        return(trackText);
        }

    /**
     * Opens the episode screen for the tapped row. FLAG_ACTIVITY_CLEAR_TOP brings back an episode
     * screen already on the back stack instead of stacking another, and TRACK_INDEX tells it which
     * track to show.
     */
    @Override
    public void onItemClick(int index)
        {
        if (index >= 0)
            {
            Intent detailIntent = new Intent(this, Podcast19165_Episode.class);
            detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            detailIntent.putExtra("TRACK_INDEX", index);

            // The playlist travels through the manager's static current playlist, not through the
            // intent, so it must be set before the episode screen starts.
            Podcast19165_PlaylistManager.setCurrentPlaylist(playlist);

            // The start of the episode screen is handed to AdLoader wrapped in an ActivityStarter,
            // so an interstitial can be shown first.
            AdLoader.showInterstitial(this, new ActivityStarter(this, detailIntent));
            }
        }

    /**
     * Builds a row's context menu. Every entry gets its action code as group id and the row
     * position as item id, which onContextItemSelected reads back. Remote, non-live, uncached
     * tracks get download, stream and transport entries; all other tracks get play, transport and
     * delete entries; every valid row gets share when enabled.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position)
        {
        boolean isCurrentItem = true;

        // With no playlist or an invalid position the menu gets no entries.
        if (playlist != null && playlist.isValidIndex(position))
            {
            AudioItem audioItem;

            audioItem = playlist.getItem(position);

            if (audioItem != null)
                {
                contextMenu.setHeaderTitle(audioItem.title);
                }
            else
                {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

            // Without the cache service no action entries are added, only share.
            if (audioCacheService != null)
                {
                // This branch is for tracks that still need the network: remote, not a live
                // stream, and not yet cached.
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLiveStream() && !audioCacheService.isCached(audioItem.uri))
                    {
                    if (showDownloadOptions)
                        {
                        String fileName = audioItem.uri;
                        CacheItem.CacheStatus audioStatus;
                        boolean shoutcastMenu;

                        // Download entries appear only while the track's cache status is none of
                        // queued, downloading, downloaded or playing.
                        if (audioCacheService != null &&
                            (audioStatus = audioCacheService.getStatus(fileName)) != CacheItem.CacheStatus.QUEUED &&
                            audioStatus != CacheItem.CacheStatus.DOWNLOADING &&
                            audioStatus != CacheItem.CacheStatus.DOWNLOADED &&
                            audioStatus != CacheItem.CacheStatus.PLAYING)
                            {
                            shoutcastMenu = true;
                            }
                        else
                            {
                            shoutcastMenu = false;
                            }

                        if (shoutcastMenu)
                            {
                            // Download-and-play is hidden while the track is streaming, but plain
                            // download still shows.
                            if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING)
                                {
                                contextMenu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                                }

                            contextMenu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                            }
                        }

                    // Cancel appears only while the cache service reports an active download for
                    // the uri.
                    String fileName = audioItem.uri;
                    boolean cancelDownload = audioCacheService != null && audioCacheService.getStatus(fileName) == CacheItem.CacheStatus.DOWNLOADING;

                    if (cancelDownload)
                        {
                        contextMenu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                        }

                    String fileName2 = audioItem.uri;
                    CacheItem.CacheStatus audioStatus;
                    boolean streamingMenu;

                    // Stream is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    if (audioCacheService != null &&
                        (audioStatus = audioCacheService.getStatus(fileName2)) != CacheItem.CacheStatus.STREAMING &&
                        audioStatus != CacheItem.CacheStatus.DOWNLOADING &&
                        audioStatus != CacheItem.CacheStatus.DOWNLOADED &&
                        audioStatus != CacheItem.CacheStatus.PLAYING)
                        {
                        streamingMenu = true;
                        }
                    else
                        {
                        streamingMenu = false;
                        }

                    if (streamingMenu)
                        {
                        contextMenu.add(14, position, Menu.NONE, R.string.audio_context_menu_stream);
                        }

                    // isCurrentItem stays true only when the service is bound, holds a list
                    // matching this one, and that list's current index is this row; the unguarded
                    // audioService calls below rely on the null check folded into this test.
                    if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist())) || !playlist.isCurrentIndex(position))
                        {
                        isCurrentItem = false;
                        }

                    if (isCurrentItem && audioService.isPlaying())
                        {
                        contextMenu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                        }

                    // Stop needs the current track playing or paused; rewind also needs a service
                    // position above 0.
                    if (isCurrentItem && (audioService.isPlaying() || audioService.isPaused()))
                        {
                        contextMenu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0)
                            {
                            contextMenu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                            }
                        }
                    else if (audioCacheService.getPriority(audioItem.uri) > 0)
                        {
                        // For rows that are not current, rewind is offered when the cache
                        // service's priority for the uri is above 0; playTrack sends that value as
                        // SEEK_TO, and group 18 resets it to 0.
                        contextMenu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                else
                    {
                    // For cached or local tracks the playlist's own playbackState, not the
                    // service, decides which transport entries show.
                    if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist())) || !playlist.isCurrentIndex(position))
                        {
                        isCurrentItem = false;
                        }

                    AudioService.PlaybackState audioState = playlist.playbackState;

                    // Play is offered unless this row is the current one and already playing.
                    if (!isCurrentItem || audioState != AudioService.PlaybackState.Playing)
                        {
                        contextMenu.add(15, position, Menu.NONE, R.string.audio_context_menu_play);
                        }

                    if (isCurrentItem)
                        {
                        // Pause shows while the current row is playing or preparing; stop shows
                        // for any state but Stopped.
                        if (audioState == AudioService.PlaybackState.Playing || audioState == AudioService.PlaybackState.Preparing)
                            {
                            contextMenu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                            }

                        if (audioState != AudioService.PlaybackState.Stopped)
                            {
                            contextMenu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                            }

                        if (audioService != null && audioService.getPosition() > 0)
                            {
                            contextMenu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                            }
                        }
                    else if (audioCacheService.getPriority(audioItem.uri) > 0)
                        {
                        contextMenu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }

                    // Delete is offered only for tracks the cache service holds.
                    if (audioItem != null && audioCacheService.isCached(audioItem.uri))
                        {
                        contextMenu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
                        }
                    }
                }

            if (shareEnabled)
                {
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }

    protected String getActivityTitleForAnalytics()
        {
        return(getString(R.string.Podcast19165_activity_title));
        }

    protected String getActivityTypeForAnalytics()
        {
        return("Podcast");
        }

    protected boolean getHandleCustomWindowColor()
        {
        return(false);
        }

    public String[] getParentClassNamesArray()
        {
        return(getResources().getStringArray(R.array.activity_000_classes));
        }

    protected boolean isDetailActivity()
        {
        return(false);
        }

    /**
     * Delegates to the shared ParentChecker with the "material" key.
     */
    protected boolean isParentReachable()
        {
        return(Podcast19165.parentChecker.isReachable(this, "material"));
        }

    protected boolean isToolbarEnabled()
        {
        return(true);
        }

    /**
     * Handles the return from the system write-settings screen opened with request code 50. If the
     * permission is now granted, the ringtone request stored by requestWriteSettingsPermission
     * continues into requestSavePermission; otherwise the pending request is dropped. Every
     * request code is also passed to the superclass.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
        {
// This is the result of the invitation to grant WRITE_SETTINGS permission.

        if (requestCode == 50)
            {
            boolean granted = canWriteSettings();

            if (granted)
                {
// Execute the delayed command which involved requesting WRITE_SETTINGS permission.

                if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                    {
                    requestSavePermission(pendingPermissionType, pendingTrackIndex);
                    }
                }
            else
                {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
                }
            }

        super.onActivityResult(requestCode, resultCode, data);
        }

    public void onBackPressed()
        {
        super.onBackPressed();
        }

    /**
     * Dispatches taps on the transport and indicator views. Play, pause and stop are sent to the
     * bound service as intents and do nothing without it; previous and next go to the service only
     * while it plays this playlist, otherwise they move the local current index and redraw the
     * list.
     */
    public void onClick(View view)
        {
        if (view != null)
            {
            int id = view.getId();

            if (id == R.id.play)
                {
                if (audioService != null)
                    {
                    // The service gets this playlist before the play intent so TRACK_INDEX refers
                    // to it; with no playlist the index sent is 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
                    startService(serviceIntent);

                    String event = getAnalyticsEventName();
                    String eventTitle = this.getActivityTitleForAnalytics();
                    }
                }
            else if (id == R.id.pause)
                {
                if (audioService != null)
                    {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                    }
                }
            else if (id == R.id.stop)
                {
                if (audioService != null)
                    {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                    }
                }
            else if (id == R.id.prev)
                {
                if (isPlayingCurrentPlaylist())
                    {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                    }
                else
                    {
                    if (playlist != null)
                        {
                        // Only the local cursor moves here; nothing starts playing.
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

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
                }
            else if (id == R.id.next)
                {
                if (isPlayingCurrentPlaylist())
                    {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                    }
                else
                    {
                    if (playlist != null)
                        {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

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
                }
            else if (id == R.id.indicator_shuffle)
                {
                Playlist.ShuffleMode order = getPlaybackOrder();
                String message;

                if (order == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                    order = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                    }
                else
                    {
                    order = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                    }
                }
            else if (id == R.id.indicator_repeat)
                {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step stored and
                // announced by setRepeatMode; with no playlist the cycle starts from OFF.
                Playlist.RepeatMode rpt = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                String message;

                switch (rpt)
                    {
                    case OFF:
                        {
                        message = getString(R.string.repeating_current_song);
                        rpt = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(rpt, message);
                        break;
                        }

                    case ONE_TRACK:
                        {
                        message = getString(R.string.repeating_all_songs);
                        rpt = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(rpt, message);
                        break;
                        }

                    case ALL_TRACKS:
                        {
                        message = getString(R.string.repeat_is_off);
                        rpt = Playlist.RepeatMode.OFF;
                        setRepeatMode(rpt, message);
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

    /**
     * Runs the action chosen from a row's context menu: the group id set in
     * onCreateItemContextMenu selects the action and the item id is the track index. A handled
     * group returns true; an unknown group, or an item id of -1, is passed to the superclass.
     */
    public boolean onContextItemSelected(MenuItem menuItem)
        {
        boolean allow;
        int trackIndex = menuItem.getItemId();

        if (trackIndex != -1)
            {
            int type = menuItem.getGroupId();

            switch (type)
                {
// Set as ringtone

                case 1:
                    {
                    // Setting a sound needs write-settings access first (checked only on API 23
                    // and up) and then storage permission; the two request methods chain through
                    // onActivityResult and onRequestPermissionsResult before setAsRingtone runs.
                    if (ringtoneEnabled)
                        {
                        if (canWriteSettings())
                            {
                            requestSavePermission(TYPE_RINGTONE, trackIndex);
                            }
                        else
                            {
                            requestWriteSettingsPermission(TYPE_RINGTONE, trackIndex);
                            }
                        }

                    break;
                    }

// Set as notification

                case 2:
                    {
                    if (notificationEnabled)
                        {
                        if (canWriteSettings())
                            {
                            requestSavePermission(TYPE_NOTIFICATION, trackIndex);
                            }
                        else
                            {
                            requestWriteSettingsPermission(TYPE_NOTIFICATION, trackIndex);
                            }
                        }

                    break;
                    }

// Set as alarm

                case 3:
                    {
                    if (alarmEnabled)
                        {
                        if (canWriteSettings())
                            {
                            requestSavePermission(TYPE_ALARM, trackIndex);
                            }
                        else
                            {
                            requestWriteSettingsPermission(TYPE_ALARM, trackIndex);
                            }
                        }

                    break;
                    }

                case 4:
                    {
                    if (shareEnabled)
                        {
                        Intent shareIntent = null;

                        if (playlist != null)
                            {
                            AudioItem audioItem = playlist.getItem(trackIndex);

                            if (audioItem != null)
                                {
                                String trackInfo = buildTrackLabel(audioItem);

                                // A label equal to the empty listening-to text means nothing was
                                // known about the track, so the app name is shared instead.
                                if (trackInfo.equals(getString(R.string.listening_to, "")))
                                    {
                                    trackInfo = getString(R.string.listening_to, AppUtils.getAppName(this, shareSourceId));
                                    }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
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

                        if (shareIntent != null)
                            {
                            startActivity(shareIntent);
                            }
                        }

                    break;
                    }

                case 6:
                    {
                    if (playlist != null)
                        {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null)
                            {
                            audioItem.type.isLiveStream();

                            // Group 6 stores the track and opens progress dialog 3;
                            // onPrepareDialog then starts the info fetch for pendingTrack.
                            pendingTrack = audioItem;
                            showDialog(3);
                            }
                        }

                    break;
                    }

// Download and play

                case 11:
                    {
                    if (playlist != null)
                        {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                            {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent starts the service with AUTOPLAY true.
                            // AudioCacheServiceReceiver starts playback when a finished-download
                            // broadcast carries AUTOPLAY true.
                            if (audioCacheService != null)
                                {
                                audioCacheService.downloadAudio(audioItem.uri, false, true);
                                }
                            else
                                {
                                Intent serviceIntent;

                                serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", true);
                                startService(serviceIntent);
                                }

                            String event = getAnalyticsEventName();
                            String eventTitle = this.getActivityTitleForAnalytics();
                            }
                        }

                    break;
                    }

// Download

                case 12:
                    {
                    if (playlist != null)
                        {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                            {
                            if (audioCacheService != null)
                                {
                                // Same as group 11 but asks for no autoplay.
                                audioCacheService.downloadAudio(audioItem.uri, false, false);
                                }
                            else
                                {
                                Intent serviceIntent;

                                serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                                }
                            }
                        }

                    break;
                    }

                case 13:
                    {
                    if (playlist != null && audioCacheService != null)
                        {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null)
                            {
                            audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }

                    break;
                    }

                // Stream (14) and play (15) both start the track through playTrack.
                case 14:
                    {
                    playTrack(trackIndex);

                    String event = getAnalyticsEventName();
                    String eventTitle = this.getActivityTitleForAnalytics();
                    break;
                    }

                case 15:
                    {
                    playTrack(trackIndex);

                    String event = getAnalyticsEventName();
                    String eventTitle = this.getActivityTitleForAnalytics();
                    break;
                    }

                case 16:
                    {
                    // Pause and stop act only on the service's current track of this same
                    // playlist; for any other row they do nothing.
                    boolean isCurrentItem = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());

                    if (isCurrentItem)
                        {
                        isCurrentItem = playlist.isCurrentIndex(trackIndex);
                        }

                    if (isCurrentItem)
                        {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                        }

                    break;
                    }

                case 17:
                    {
                    boolean isCurrentItem = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());

                    if (isCurrentItem)
                        {
                        isCurrentItem = playlist.isCurrentIndex(trackIndex);
                        }

                    if (isCurrentItem)
                        {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                        }

                    break;
                    }

                // Rewind: for the current track the service seeks to 0; for the current track and
                // for any other row, the cache priority is reset to 0, so a later playTrack sends
                // SEEK_TO 0 and the rewind entry no longer appears.
                case 18:
                    {
                    boolean isCurrentItem = false;
                    boolean updateUI = false;

                    if (audioService != null && playlist != null)
                        {
                        isCurrentItem = playlist.isSameAs(audioService.getPlaylist());

                        if (isCurrentItem)
                            {
                            isCurrentItem = playlist.isCurrentIndex(trackIndex);
                            }

                        if (isCurrentItem)
                            {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                                {
                                audioCacheService.setPriority(playlist.getUri(trackIndex), 0);
                                }

                            updateUI = true;
                            }
                        else if (audioCacheService != null)
                            {
                            audioCacheService.setPriority(playlist.getUri(trackIndex), 0);
                            updateUI = true;
                            }

                        if (updateUI)
                            {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                                {
                                adapter.notifyDataSetChanged();
                                }
                            }
                        }

                    break;
                    }

                // Delete goes to the bound cache service or, without it, to a DELETE intent; a
                // DELETED broadcast for a track of this playlist later shows a toast.
                case 19:
                    {
                    if (playlist != null)
                        {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null)
                            {
                            if (audioCacheService != null)
                                {
                                audioCacheService.deleteAudio(audioItem.uri);
                                }
                            else
                                {
                                Intent serviceIntent;

                                serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                                }
                            }
                        }

                    break;
                    }

                // The returned value of the superclass is used only for unknown groups; handled
                // groups fall through to true.
                default:
                    {
                    return(super.onContextItemSelected(menuItem));
                    }
                }

            allow = true;
            }
        else
            {
            allow = super.onContextItemSelected(menuItem);
            }

        return(allow);
        }

    /**
     * Sets up the list, restores saved dialog and menu state, then picks the playlist source. If
     * the manager is not busy, an expandable playlist is requested from the manager's cache and
     * arrives later by broadcast, while a plain one is built at once from resource arrays. If the
     * manager is still busy, this instance only waits for its broadcast and shows the spinner
     * during an expansion.
     */
    public void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);

        this.setToolbarTitle(R.string.Podcast19165_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean lostTrackInfo = false;

        if (savedInstanceState != null)
            {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            // A saved parcel here means a track info fetch was running when the old instance went
            // away.
            pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrack != null)
                {
                lostTrackInfo = true;
                }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                {
                setStatusText(statusText);
                }

// After the options menu is re-inflated in onCreateOptionsMenu(), the refresh spinner is
// shown again if this is set.

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            }

        // A deferred play start never carries over into a new instance.
        pendingPlayStart = false;

        // The load request is sent only when the manager is idle, so recreation during a load does
        // not start a second one.
        if (!Podcast19165_PlaylistManager.isLoading(this))
            {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast19165_track_types, R.array.Podcast19165_track_files);

            if (playlistExpandable == true)
                {
                needRefreshAction = true;

                // Normal cache age is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                long maxAge = 86400000L;

                // When track info was showing or being fetched, an age of 0 is passed instead of
                // one day.
                if (showingTrackInfo == true || lostTrackInfo == true)
                    {
                    maxAge = 0L;
                    }

                loadPlaylistFromCache(maxAge);
                }
            else
                {
                // A fixed playlist is built from four parallel resource arrays plus the asset
                // folder used to locate local files.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Podcast19165/podcast_playlist_574847_547916_19165";

                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Podcast19165_track_files, R.array.Podcast19165_track_titles, R.array.Podcast19165_track_descriptions, R.array.Podcast19165_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getPlaybackOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.activityClassName = "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19165_Episode";
                playlist = resourceBuilder.build();

                populateList();
                }
            }
        else
            {
            if (savedInstanceState == null)
                {
                // Only a fresh start recomputes these flags; after recreation the saved values are
                // kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast19165_track_types, R.array.Podcast19165_track_files);
                }

            if (Podcast19165_PlaylistManager.isExpanding(this))
                {
                showRefreshSpinner();
                }
            }

// Volume control applies to the music stream

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

// Ad banner

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

// Keep track of device rotation

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null)
            {
            // The rotation is read once, at creation.
            screenRotation = display.getRotation();
            }
        }

    /**
     * Creates the two managed dialogs: 3 is an indeterminate progress dialog shown while track
     * info is fetched, and 2 shows the fetched info in the audio_track_info layout. Dialog 2 keeps
     * its inflated view in trackInfoView so onPrepareDialog can fill it each time it is shown.
     */
    protected Dialog onCreateDialog(int id)
        {
        Dialog dialog = null;

        switch (id)
            {
// Progress while track information is fetched

            case 3:
                {
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                    public void onCancel(DialogInterface dialog)
                        {
                        // Cancelling the progress dialog stops the fetch and forgets the track;
                        // removeDialog makes the next request build a fresh dialog.
                        if (trackInfoTask != null)
                            {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                            }
                        }
                    });
                break;
                }

// Track information dialog

            case 2:
                {
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // Closing the info dialog either way clears showingTrackInfo, so the saved state
                // no longer marks it as open.
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                    {
                    public void onClick(DialogInterface dialog, int which)
                        {
                        showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                    public void onCancel(DialogInterface dialog)
                        {
                        showingTrackInfo = false;
                        }
                    });

                dialog = builder.create();
                break;
                }

            default:
                {
                dialog = super.onCreateDialog(id);
                }
            }

        return(dialog);
        }

    /**
     * Inflates the list menu, pins or removes the share item, and keeps the refresh item only when
     * needRefreshAction is set. A spinner requested before the menu existed is shown here through
     * startProgressWhenReady.
     */
    public boolean onCreateOptionsMenu(Menu optionsMenu)
        {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, optionsMenu);
        MenuItem shareButton;

        if (showShareAction)
            {
            shareButton = optionsMenu.findItem(R.id.share);

            if (shareButton != null)
                {
                shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareButton != null)
                    {
                    shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareButton.setIcon(R.drawable.ic_share_black_24dp);
                    }
                }
            }
        else
            {
            optionsMenu.removeItem(R.id.share);
            }

        if (needRefreshAction)
            {
            refreshMenuItem = optionsMenu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                {
                showRefreshSpinner();
                }
            }
        else
            {
            refreshMenuItem = null;
            optionsMenu.removeItem(R.id.refresh);
            }

        return(super.onCreateOptionsMenu(inflater, optionsMenu, true));
        }

    /**
     * Cancels a running info fetch and drops the service reference; unbinding has already happened
     * in onStop.
     */
    protected void onDestroy()
        {
        super.onDestroy();

        if (trackInfoTask != null)
            {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            }

        pendingTrack = null;

// Clear the AudioService reference

        audioService = null;
        }

    /**
     * Handles toolbar items; an item left with result false, including both shuffle items, an
     * unhandled id, or a repeat item with no playlist, is passed to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item)
        {
        boolean result = true;
        int itemID = item.getItemId();

        switch (itemID)
            {
            case R.id.preferences:
                {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
                }

            case R.id.goto_current_track:
                {
                int position;
                boolean playing;

                // Go to current track opens the episode screen only when the service plays this
                // playlist and it has a current index; otherwise a no-current-track toast shows.
                if (playlist != null && audioService != null)
                    {
                    playing = playlist.isSameAs(audioService.getPlaylist());
                    position = playlist.getCurrentIndex();

                    if (playing && position != -1)
                        {
                        Intent detailIntent = new Intent(this, Podcast19165_Episode.class);
                        detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        detailIntent.putExtra("TRACK_INDEX", position);

                        Podcast19165_PlaylistManager.setCurrentPlaylist(playlist);
                        this.startActivity(detailIntent);
                        }
                    else
                        {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        }
                    }
                else
                    {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }

                break;
                }

            case R.id.share:
                {
                String shareText = "";

                // An active service supplies its now-playing text and current uri; otherwise the
                // label is built from this playlist's current item. An empty result falls back to
                // the app name.
                if (audioService != null && audioService.isActive())
                    {
                    String nowPlaying = audioService.getNowPlayingText();

                    // The now-playing text is skipped when empty or equal to the no-track string,
                    // leaving only the uri.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        {
                        shareText = getString(R.string.listening_to, nowPlaying);
                        }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null)
                        {
                        if (shareText.length() > 0)
                            {
                            shareText += " ";
                            }

                        shareText += audioItem.uri;
                        }
                    }
                else
                    {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        {
                        AudioItem audioItem = playlist.getCurrentItem();

                        shareText = buildTrackLabel(audioItem);
                        }
                    }

                if (shareText.length() == 0 || shareText.equals(getString(R.string.listening_to, "")))
                    {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, shareSourceId));
                    }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(shareIntent);
                break;
                }

            case R.id.shuffle_mode_on:
                {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                result = false;
                break;
                }

            case R.id.shuffle_mode_off:
                {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                result = false;
                break;
                }

            case R.id.repeat_mode_off:
                {
                if (playlist != null)
                    {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    }
                else
                    {
                    result = false;
                    }

                break;
                }

            case R.id.repeat_mode_single:
                {
                if (playlist != null)
                    {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    }
                else
                    {
                    result = false;
                    }

                break;
                }

            case R.id.repeat_mode_all:
                {
                if (playlist != null)
                    {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    }
                else
                    {
                    result = false;
                    }

                break;
                }

            case R.id.stop:
                {
                if (audioService != null)
                    {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                    }

                break;
                }

// Re-expand the playlist; PlaylistManager saves the new playlist afterwards

            case R.id.refresh:
                {
                // The list position and playback state are saved before the manager rebuilds the
                // list.
                savePlaybackState();
                expandPlaylist();

                String event = getAnalyticsEventName();
                String eventTitle = this.getActivityTitleForAnalytics();

                break;
                }

            default:
                {
                result = false;
                break;
                }
            }

        return(result || super.onOptionsItemSelected(item));
        }

    /**
     * Stores the scroll position and playback state in preferences each time the activity leaves
     * the foreground.
     */
    protected void onPause()
        {
        super.onPause();

        savePlaybackState();

        configChanging = false;
        }

    /**
     * Fills dialog 2 from the trackInfo fields, and starts the fetch behind dialog 3. For dialog
     * 3, live streams use MetadataFetchTask, asset tracks an AssetInfoTask on an opened file
     * descriptor, and other tracks a UrlInfoTask; each path ends in showTrackInfo or in removal of
     * the progress dialog.
     */
    protected void onPrepareDialog(int id, Dialog dialog)
        {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
            {
            if (showingTrackInfo && trackInfoView != null)
                {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (textView != null)
                    {
                    // An empty title shows the no-title text; the other four sections below
                    // instead hide their heading, divider line and text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                        textView.setText(trackInfoTitle);
                        }
                    else
                        {
                        textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                View artistDivider1 = trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider2 = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                    if (artistDivider1 != null)
                        {
                        artistDivider1.setVisibility(View.VISIBLE);
                        }

                    if (artistDivider2 != null)
                        {
                        artistDivider2.setVisibility(View.VISIBLE);
                        }

                    if (artistText != null)
                        {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                        }
                    }
                else
                    {
                    if (artistDivider1 != null)
                        {
                        artistDivider1.setVisibility(View.GONE);
                        }

                    if (artistDivider2 != null)
                        {
                        artistDivider2.setVisibility(View.GONE);
                        }

                    if (artistText != null)
                        {
                        artistText.setVisibility(View.GONE);
                        }
                    }

                View albumDivider1 = trackInfoView.findViewById(R.id.album_heading);
                View albumDivider2 = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                    if (albumDivider1 != null)
                        {
                        albumDivider1.setVisibility(View.VISIBLE);
                        }

                    if (albumDivider2 != null)
                        {
                        albumDivider2.setVisibility(View.VISIBLE);
                        }

                    if (albumText != null)
                        {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                        }
                    }
                else
                    {
                    if (albumDivider1 != null)
                        {
                        albumDivider1.setVisibility(View.GONE);
                        }

                    if (albumDivider2 != null)
                        {
                        albumDivider2.setVisibility(View.GONE);
                        }

                    if (albumText != null)
                        {
                        albumText.setVisibility(View.GONE);
                        }
                    }

                View yearDivider1 = trackInfoView.findViewById(R.id.year_heading);
                View yearDivider2 = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                    if (yearDivider1 != null)
                        {
                        yearDivider1.setVisibility(View.VISIBLE);
                        }

                    if (yearDivider2 != null)
                        {
                        yearDivider2.setVisibility(View.VISIBLE);
                        }

                    if (yearText != null)
                        {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                        }
                    }
                else
                    {
                    if (yearDivider1 != null)
                        {
                        yearDivider1.setVisibility(View.GONE);
                        }

                    if (yearDivider2 != null)
                        {
                        yearDivider2.setVisibility(View.GONE);
                        }

                    if (yearText != null)
                        {
                        yearText.setVisibility(View.GONE);
                        }
                    }

                View shoutcastDivider1 = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider2 = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastInfoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                    if (shoutcastDivider1 != null)
                        {
                        shoutcastDivider1.setVisibility(View.VISIBLE);
                        }

                    if (shoutcastDivider2 != null)
                        {
                        shoutcastDivider2.setVisibility(View.VISIBLE);
                        }

                    if (shoutcastInfoText != null)
                        {
                        shoutcastInfoText.setText(trackInfoShoutcast);
                        shoutcastInfoText.setVisibility(View.VISIBLE);
                        }
                    }
                else
                    {
                    if (shoutcastDivider1 != null)
                        {
                        shoutcastDivider1.setVisibility(View.GONE);
                        }

                    if (shoutcastDivider2 != null)
                        {
                        shoutcastDivider2.setVisibility(View.GONE);
                        }

                    if (shoutcastInfoText != null)
                        {
                        shoutcastInfoText.setVisibility(View.GONE);
                        }
                    }

                View descriptionDivider1 = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider2 = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                    if (descriptionDivider1 != null)
                        {
                        descriptionDivider1.setVisibility(View.VISIBLE);
                        }

                    if (descriptionDivider2 != null)
                        {
                        descriptionDivider2.setVisibility(View.VISIBLE);
                        }

                    if (descriptionText != null)
                        {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                            {
                            // The scroll is posted so it runs after the new description text is
                            // laid out.
                            scrollView.post(new Runnable()
                                {
                                public void run()
                                    {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                else
                    {
                    if (descriptionDivider1 != null)
                        {
                        descriptionDivider1.setVisibility(View.GONE);
                        }

                    if (descriptionDivider2 != null)
                        {
                        descriptionDivider2.setVisibility(View.GONE);
                        }

                    if (descriptionText != null)
                        {
                        descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        else if (id == 3)
            {
            AudioItem audioItem = pendingTrack;

            if (audioItem != null)
                {
                if (audioItem.type.isLiveStream())
                    {
                    // A live stream is fetched online only when its uri differs from lastHtml.
                    // When it is the same, the dialog opens with TrackInfo2.empty(), which
                    // setTrackInfo treats as having no server data.
                    boolean checkOnline = isDifferentFromLastHtml(audioItem.uri);

                    if (checkOnline)
                        {
                        pendingTrack = audioItem;

                        MetadataFetchTask.DownloadCallback callback = new MetadataFetchTask.DownloadCallback()
                            {
                            public void onResult(TrackInfo2 result)
                                {
                                showTrackInfo(audioItem, result);
                                }

                            // Only codes -3 and -1 keep the returned html in lastHtml. The dialog
                            // then opens with no server data.
                            public void onError(String html, int errorCode)
                                {
                                if (errorCode == -3 || errorCode == -1)
                                    {
                                    lastHtml = html;
                                    }
                                showTrackInfo(audioItem, TrackInfo2.empty());
                                }
                            };

                        MetadataFetchTask remoteTask = new MetadataFetchTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { audioItem.uri });
                        }
                    else
                        {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    }
                else
                    {
                    pendingTrack = audioItem;

                    InfoCallback callback = new InfoCallback()
                        {
                        // Tags that were read fill the artist, album and year; none read is a
                        // failure.
                        public void onTrackInfo(TrackInfo info)
                            {
                            if (info != null)
                                {
                                new Podcast19165_TrackInfoCallback(Podcast19165.this, audioItem).onTrackInfo(info);
                                }
                            else
                                {
                                onTrackInfoFailed(audioItem);
                                }
                            }

                        // Failure clears the fetch state and removes the progress dialog through
                        // the handler, so the removal runs on the main thread whichever thread
                        // calls back.
                        public void onTrackInfoFailed(AudioItem item)
                            {
                            trackInfoTask = null;
                            pendingTrack = null;

                            if (handler != null)
                                {
                                handler.post(new Runnable()
                                    {
                                    public void run()
                                        {
                                        removeDialog(3);
                                        }
                                    });
                                }
                            }
                        };

                    if (audioItem.isAsset())
                        {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;

                        try
                            {
                            String fileName = audioItem.uri;
                            // Asset tracks live under the playlist folder: folder "x" turns uri
                            // "a.mp3" into "x/a.mp3"; a null or empty folder leaves the uri
                            // unchanged.
                            String folderName = playlist.folder;

                            if (folderName != null && !("".equals(folderName)))
                                {
                                fileName = folderName + "/" + fileName;
                                }

                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            assetTask.execute(new AssetFileDescriptor[] { afd });
                            }
                        catch (IOException ioe)
                            {
                            // If the asset cannot be opened, the fetch ends as a failure and the
                            // progress dialog is removed.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;

                            if (handler != null)
                                {
                                handler.post(new Runnable()
                                    {
                                    public void run()
                                        {
                                        removeDialog(3);
                                        }
                                    });
                                }
                            }
                        }
                    else
                        {
                        UrlInfoTask remoteTask = new UrlInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { audioItem.uri });
                        }
                    }
                }
            else
                {
                // With no pending track there is nothing to fetch, so the progress dialog is
                // removed on a later turn of the main loop.
                if (handler != null)
                    {
                    handler.post(new Runnable()
                        {
                        public void run()
                            {
                            removeDialog(3);
                            }
                        });
                    }
                }
            }
        }

    /**
     * Shows go to current track only when the service plays this playlist and the playlist has a
     * current index; callers use supportInvalidateOptionsMenu after service or playlist changes to
     * rerun this check.
     */
    public boolean onPrepareOptionsMenu(Menu menu)
        {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);

        if (gotoItem != null)
            {
            boolean playing = false;
            int position = -1;

            if (playlist != null && audioService != null)
                {
                playing = playlist.isSameAs(audioService.getPlaylist());
                position = playlist.getCurrentIndex();

                if (playing && position != -1)
                    {
                    gotoItem.setVisible(true);
                    }
                else
                    {
                    gotoItem.setVisible(false);
                    }
                }
            else
                {
                gotoItem.setVisible(false);
                }
            }

        return(super.onPrepareOptionsMenu(menu));
        }

    /**
     * Receives the storage permission answer; the request code is the ringtone kind passed by
     * requestSavePermission. On a grant the stored track index is set as the matching sound; an
     * empty result array, as for a cancelled request, does nothing.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
        {
        switch (requestCode)
            {
            case TYPE_RINGTONE:
                {
// If request is cancelled, the result arrays are empty.

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }

                break;
                }

            case TYPE_NOTIFICATION:
                {
// If request is cancelled, the result arrays are empty.

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }

                break;
                }

            case TYPE_ALARM:
                {
// If request is cancelled, the result arrays are empty.

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }

                break;
                }

            default:
                {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
                }
            }

        // Cleared for every request code, including those passed to the superclass.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
        }

    /**
     * On return from the stopped state, an expandable playlist is refreshed from the manager's
     * status: EXPANDED expands again, SAVED reloads the file with a one-day age, and other
     * statuses do nothing. Ads are reset in both cases.
     */
    protected void onRestart()
        {
        super.onRestart();

        if (playlistExpandable == true)
            {
            AdLoader.reset();

            PlaylistStatus currentStatus = Podcast19165_PlaylistManager.getStatus(this);

            if (currentStatus == PlaylistStatus.EXPANDED)
                {
                expandPlaylist();
                }
            else if (currentStatus == PlaylistStatus.SAVED)
                {
                loadPlaylistFromCache(86400000L);
                }
            }
        }

    protected void onRestoreInstanceState(Bundle savedInstanceState)
        {
        super.onRestoreInstanceState(savedInstanceState);
        }

    protected void onResume()
        {
        super.onResume();
        }

    public Object onRetainCustomNonConfigurationInstance()
        {
        configChanging = true;

        return(super.onRetainCustomNonConfigurationInstance());
        }

    /**
     * Saves what onCreate reads back: track info texts and scroll, dialog and fetch state, menu
     * flags and status text. The scroll offset is read from the live dialog only while it shows;
     * otherwise the last stored offset is saved.
     */
    public void onSaveInstanceState(Bundle savedInstanceState)
        {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrack != null)
            {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
            }

        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
            {
            View shoutCastScrollView = trackInfoView.findViewById(R.id.scrollview);

            if (shoutCastScrollView != null)
                {
                trackInfoScrollY = shoutCastScrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
        }

    /**
     * Binds AudioService and AudioCacheService and registers the four receivers; each step is
     * skipped when already done, so repeated onStart calls neither bind nor register twice.
     */
    protected void onStart()
        {
        super.onStart();

        playbackSource = PodcastPreferences.getDefaultPlayMode(this);

// Bind to audio service

        bindAudioService();

// Bind to AudioCacheService

        if (cacheBound == false && cacheBindPending == false)
            {
            Intent intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.action.START", null, this, AudioCacheService.class);

            // The pending flag is set before bindService so a second onStart before the callback
            // does not bind again.
            cacheBindPending = true;
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
            }

// Register AudioCacheReceiver

        if (audioCacheReceiver == null)
            {
            IntentFilter intentFilter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADED");

            intentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DELETED");
            intentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.LOADED");
            intentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();

            if (audioCacheReceiver != null)
                {
                registerReceiver(audioCacheReceiver, intentFilter);
                }
            }

// Register AudioServiceReceiver

        if (audioServiceReceiver == null)
            {
            IntentFilter intentFilter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.STATE_CHANGED");

            intentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.POSITION_CHANGED");
            intentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.TRACK_CHANGED");
            intentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                {
                registerReceiver(audioServiceReceiver, intentFilter);
                }
            }

// Register SetRingtoneReceiver

        if (ringtoneReceiver == null)
            {
            IntentFilter intentFilter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                {
                registerReceiver(ringtoneReceiver, intentFilter);
                }
            }

// Register PlaylistManagerReceiver

        if (playlistReceiver == null)
            {
            IntentFilter intentFilter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19165.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19165.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19165.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19165.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                {
                registerReceiver(playlistReceiver, intentFilter);
                }
            }
        }

    /**
     * Reverses onStart: saves an expandable playlist unless the manager is already saving, cancels
     * cleanup, unbinds both services and unregisters the receivers. The adapter loses its cache
     * store before the cache service is unbound, so rows stop reading from it.
     */
    protected void onStop()
        {
        super.onStop();

// Save playlist if necessary

        if (playlistExpandable == true && Podcast19165_PlaylistManager.isSaving(this) == false)
            {
            // The SAVE request goes out before the services are unbound.
            savePlaylist();
            }

        if (cacheCleanupTask != null)
            {
            cacheCleanupTask.cancel(true);
            cacheCleanupTask = null;
            }

// Unbind from audio service

        if (audioBound == true || audioBindPending == true)
            {
            unbindService(audioConnection);

            audioBound = false;
            audioBindPending = false;
            }

// Unbind from AudioCacheService

        PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();

        if (adapter != null)
            {
            adapter.setCacheStore((AudioCacheStore)null);
            }

        if (cacheBound == true || cacheBindPending == true)
            {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
            }

// Unregister broadcast receivers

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

        // Cached view lookups are dropped here and looked up again on next use.
        trackTitleView = null;
        seekBar = null;

        // Hides the refresh spinner and drops any pending spinner request.
        hideRefreshSpinner();
        }

    protected void onToolbarSwatchReady(int swatchColor, int vibrantColor)
        {
        if (swatchColor != -1)
            {
            toolbarColor = swatchColor;
            }
        }

    protected void onUserLeaveHint()
        {
        }

    protected void setContentView()
        {
        setContentView(R.layout.audio_main);
        }

// BroadcastReceiver for SetRingtoneService

    public class SetRingtoneReceiver
        extends BroadcastReceiver
        {
        public void onReceive(Context context, Intent intent)
            {
            String action = intent.getAction();

            if ("anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.RINGTONE_SET".equals(action) == true)
                {
                }
            else if ("anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.ERROR".equals(action) == true)
                {
                }
            }
        }

// BroadcastReceiver for PlaylistManager

    public class PlaylistManagerReceiver
        extends BroadcastReceiver
        {
        /**
         * Reacts to the manager's broadcasts. LOADED and EXPANDED both take the manager's current
         * playlist, reset repeat and shuffle, carry over the service's track and state, and rebind
         * the list; LOADED also saves it, while EXPANDED relies on SAVE_AFTER_EXPANDING sent by
         * expandPlaylist. NOT_LOADED falls back to expanding, and an ERROR with status
         * ERROR_EXPANDING stops the spinner.
         */
        public void onReceive(Context context, Intent intent)
            {
            String action = intent.getAction();

            if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19165.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) == true)
                {
                // Computed against the old playlist before it is replaced: true when the service
                // has no playlist or holds the same list, and then the service is given the new
                // one below.
                boolean playlistMatches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                Playlist newPlaylist = Podcast19165_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                    {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs after the new list is stored in playlist, which restorePlaylistState
                    // compares against.
                    restorePlaylistState(playlist);

                    populateList();

                    // The loaded list is written back at once through the SAVE action.
                    savePlaylist();

                    if (playlistMatches == true)
                        {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        }

                    supportInvalidateOptionsMenu();
                    }
                }
            else if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) == true)
                {
                // A load that produced nothing falls back to a full expansion.
                expandPlaylist();
                }
            else if ("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19165.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) == true)
                {
                boolean playlistMatches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                Playlist newPlaylist = Podcast19165_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                    {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    restorePlaylistState(playlist);

                    populateList();

                    if (playlistMatches == true)
                        {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        }

                    supportInvalidateOptionsMenu();
                    }

                // The spinner stops when the expansion ends, even if the manager had no playlist
                // to give.
                hideRefreshSpinner();
                }
            else if (!"anwar.zahid.ceramah.offline.majelis.ulama.Podcast19165.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                     "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19165.PlaylistManager.broadcast.ERROR".equals(action) == true)
                {
                String statusValue = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.STATUS");

                if (statusValue != null)
                    {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);

                    if (status == PlaylistStatus.ERROR_EXPANDING)
                        {
                        hideRefreshSpinner();
                        }
                    }
                }
            }
        }

// BroadcastReceiver for AudioCacheService

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
        {
        /**
         * Keeps the list in step with cache events: status changes and a load of this podcast's
         * cache file redraw rows, a finished or already-cached download may start playback,
         * deletion of a file in this playlist shows a toast, and errors show their message.
         */
        public void onReceive(Context context, Intent intent)
            {
            String action = intent.getAction();

            if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.STATUS_CHANGE".equals(action) == true)
                {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    {
                    adapter.notifyDataSetChanged();
                    }
                }
            else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DOWNLOADED".equals(action) == true ||
                     "anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action) == true)
                {
                String fName = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");

                if (fName != null && fName.length() > 0)
                    {
                    int trackNumber = -1;

                    if (playlist != null)
                        {
                        // The broadcast's uri is matched to a track index in this playlist; uris
                        // not in it are ignored.
                        trackNumber = playlist.indexOfUri(fName);
                        }

                    if (trackNumber != -1)
                        {
                        // Only a broadcast whose AUTOPLAY extra is true starts playback; it
                        // defaults to false.
                        boolean autoplay = intent.getBooleanExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.AUTOPLAY", false);

                        if (autoplay)
                            {
                            if (audioService != null)
                                {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                }

                            // The play intent uses the fixed PLAY action with the index found
                            // above, and binding afterwards lets the activity follow the service.
                            Intent serviceIntent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.PLAY", null, Podcast19165.this, AudioService.class);
                            serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", trackNumber);
                            serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);
                            startService(serviceIntent);

                            bindAudioService();
                            }
                        }
                    }
                }
            else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.DELETED".equals(action) == true)
                {
                String fName = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FROM_URI");

                if (fName != null && fName.length() > 0)
                    {
                    boolean broadcastMessage = false;
                    int trackNumber = -1;

                    if (playlist != null)
                        {
                        trackNumber = playlist.indexOfUri(fName);
                        broadcastMessage = trackNumber != -1;
                        }

                    if (broadcastMessage == true)
                        {
                        Toast.makeText(Podcast19165.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.LOADED".equals(action) == true)
                {
                String fName = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.FILENAME");

                // Only the load of this podcast's own cache file starts a cleanup pass and a
                // redraw.
                if (fName != null && fName.equals("Podcast19165_cache.dat") == true)
                    {
                    cacheCleanupTask = new CacheCleanupTask();

                    if (cacheCleanupTask != null)
                        {
                        cacheCleanupTask.execute(new Void[0]);
                        }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        {
                        adapter.notifyDataSetChanged();
                        }
                    }
                }
            else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.CANCELLED".equals(action) == true)
                {
                }
            else if ("anwar.zahid.ceramah.offline.majelis.ulama.AudioCache.broadcast.ERROR".equals(action) == true)
                {
                String errorMessage = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    {
                    if (errorMessage.length() > 0)
                        {
                        Toast.makeText(Podcast19165.this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }

// BroadcastReceiver for AudioService

    public class AudioServiceReceiver
        extends BroadcastReceiver
        {
        /**
         * Updates the list and position display from AudioService broadcasts, but only while that
         * service plays this activity's playlist.
         */
        public void onReceive(Context context, Intent intent)
            {
            String action = intent.getAction();

// Only react while the service is playing this activity's playlist

            if (isPlayingCurrentPlaylist() == false)
                {
                return;
                }

            if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.STATE_CHANGED".equals(action) == true)
                {
                intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.STATE");
                intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    {
                    adapter.notifyDataSetChanged();
                    }
                }
            else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.POSITION_CHANGED".equals(action) == true)
                {
                if (seekBar != null)
                    {
                    // A missing position extra gives 0.
                    int position = intent.getIntExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    if (currentTimeView == null)
                        {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                        }

                    if (currentTimeView != null)
                        {
                        currentTimeView.setText(TimeFormatter.formatTime(position));
                        }
                    }
                }
            else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) == true)
                {
                }
            else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.TRACK_CHANGED".equals(action) == true)
                {
                }
            else if ("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.ERROR".equals(action) == true)
                {
                String errorMessage = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    {
                    // Errors are shown in the track title view and kept in statusText so they
                    // survive recreation.
                    setStatusText(errorMessage);
                    }
                }
            }
        }

// Service connection for AudioCacheService

    private ServiceConnection cacheConnection = new ServiceConnection()
        {
        // On connection the cache service reference is taken, the podcast's cache file is
        // requested, and the adapter starts reading cache status from it; a cleanup pass then
        // brings stale entries in line.
        public void onServiceConnected(ComponentName component, IBinder binder)
            {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();

            cacheBound = true;
            audioCacheService.requestFile("Podcast19165_cache.dat");

            // If the audio service holds the same list as this playlist, it is marked active
            // again.
            boolean setupAudioCacheMenu = audioService != null && playlist != null;
            Playlist oldPlaylist = null;

            if (setupAudioCacheMenu == true)
                {
                oldPlaylist = audioService.getPlaylist();
                setupAudioCacheMenu = playlist.isSameAs(oldPlaylist);
                }

            if (setupAudioCacheMenu == true)
                {
                audioService.setActive(true);
                }

            PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();

            if (adapter != null)
                {
                adapter.setCacheStore(audioCacheService);
                }

            cacheCleanupTask = new CacheCleanupTask();

            if (cacheCleanupTask != null)
                {
                cacheCleanupTask.execute(new Void[0]);
                }
            }

        // Disconnection detaches the adapter from the cache so rows no longer query it.
        public void onServiceDisconnected(ComponentName name)
            {
            cacheBound = false;
            cacheSnapshot = null;

            PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();

            if (adapter != null)
                {
                adapter.setCacheStore((AudioCacheStore)null);
                }
            }
        };

// Blinker for the current time display

    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
        {
        // Each run flips the current time view between visible and invisible, so repeated runs
        // make it blink. The first run hides it, since titleVisible starts false.
        public void run()
            {
            if (currentTimeView != null)
                {
                if (titleVisible == true)
                    {
                    currentTimeView.setVisibility(View.VISIBLE);
                    }
                else
                    {
                    currentTimeView.setVisibility(View.INVISIBLE);
                    }

                titleVisible = !titleVisible;
                }
            }
        });

// Updates the seek bar and the current track position while playing

    private Runnable progressUpdater = new Runnable()
        {
        // Copies the service position to the seek bar and time text, then reschedules itself one
        // second later while the service is playing; once playback is not playing, no new run is
        // scheduled.
        public void run()
            {
            if (audioService != null)
                {
                if (seekBar != null)
                    {
                    int position = audioService.getPosition();

                    if (position != -1)
                        {
                        seekBar.setProgress(position);

                        if (currentTimeView == null)
                            {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                            }

                        if (currentTimeView != null)
                            {
                            currentTimeView.setText(TimeFormatter.formatTime(position));
                            }
                        }
                    else
                        {
                        // A position of -1 is passed to the seek bar unchanged, while the time
                        // text shows 0:00.
                        seekBar.setProgress(position);

                        if (currentTimeView == null)
                            {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                            }

                        if (currentTimeView != null)
                            {
                            currentTimeView.setText("0:00");
                            }
                        }

                    if (audioService.isPlaying())
                        {
                        seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };

    /**
     * Yields "podcast_event".
     */
    private static String getAnalyticsEventName()
        {
        return("Podcast".toLowerCase() + "_event");
        }

    /**
     * Binds AudioService with player type 2 unless it is already bound or a bind is waiting;
     * onStop resets both flags after unbinding.
     */
    private void bindAudioService()
        {
        if (audioBound == false && audioBindPending == false)
            {
            audioBindPending = true;

            Intent intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.audio.action.START", null, this, AudioService.class);

            intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.PLAYER_TYPE", 2);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

    /**
     * True only when the service is bound and its playlist is the same list as this one by
     * isSameAs.
     */
    private boolean isPlayingCurrentPlaylist()
        {
        boolean isCurrentPlaylist = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());

        return(isCurrentPlaylist);
        }

    /**
     * Before API 23 writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings()
        {
        boolean can = false;

        if (Build.VERSION.SDK_INT >= 23)
            {
            can = Settings.System.canWrite(this);
            }
        else
            {
            can = true;
            }

        return(can);
        }

    /**
     * True when the cache service's path for the uri names an existing file; false with no cache
     * service or a null or empty name.
     */
    private boolean isCachedFileOnDisk(String fileName)
        {
        return(audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists());
        }

    /**
     * Asks the manager to load Podcast19165_playlist.json, passing the maximum age in
     * milliseconds; PlaylistManagerReceiver handles the answer, and NOT_LOADED there leads to
     * expandPlaylist.
     */
    private void loadPlaylistFromCache(long maxCacheAgeMillisecs)
        {
        Intent intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19165.PlaylistManager.action.LOAD", null, this, Podcast19165_PlaylistManager.class);

        intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME", "Podcast19165_playlist.json");
        intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeMillisecs);
        startService(intent);
        }

    /**
     * Ends a fetch and shows its result. The work is posted to the main handler, so it runs on the
     * main thread whichever thread called; there it closes progress dialog 3, fills the fields,
     * resets the scroll and opens dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 result)
        {
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null)
            {
            handler.post(new Runnable()
                {
                public void run()
                    {
                    removeDialog(3);
                    setTrackInfo(audioItem, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(audioItem.uri);
                    }
                });
            }
        }

    /**
     * Turns a fetch result into dialog text. With real server data the title gains the stream's
     * song title after a blank line, and the stream section lists status, listener counts and
     * bitrate one per line; otherwise only the item title is used and the stream section is empty.
     * Artist, album and year are always cleared, and the description comes from the item.
     */
    private void setTrackInfo(AudioItem audioItem, TrackInfo2 result)
        {
        // The check is by reference: a result counts as empty only when it is the very object
        // TrackInfo2.empty() returns.
        if (result != null && result != TrackInfo2.empty())
            {
            String lineSeparator = System.getProperty("line.separator");

            // Example: title "Radio" and song "Song X" give "Radio", two line separators, then
            // "Song X"; an empty song title keeps just "Radio".
            if (result.getSongTitle().length() > 0)
                {
                trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + result.getSongTitle();
                }
            else
                {
                trackInfoTitle = audioItem.title;
                }

            // The status line reads online for any nonzero status and offline for 0.
            trackInfoShoutcast = new StringBuilder()
                .append(result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                .append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
                .append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)))
                .append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)))
                .append(lineSeparator)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
                .toString();
            }
        else
            {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
            }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
        }

    /**
     * True when the uri is non-null and differs from lastHtml; a null uri counts as not different.
     */
    private boolean isDifferentFromLastHtml(String bad7Url)
        {
        boolean different = bad7Url != null && !bad7Url.equals(lastHtml);

        return(different);
        }

// Carries the service's current track and state over to a newly loaded playlist

    private void restorePlaylistState(Playlist newPlaylist)
        {
        // Hands a newly loaded playlist to the service while keeping the service's current track.
        // If the service's list differs from both the current and the new playlist, the method
        // returns and the service keeps its own list. Otherwise the current index is taken from
        // the old list or, when that no longer matches the service's current item, found in the
        // new list by identity and then by uri.
        if (audioService != null && newPlaylist != null)
            {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null)
                {
                Playlist.checkState();

                // Both callers assign playlist = newPlaylist before calling, so this compares the
                // service's list with the new one.
                if (!oldPlaylist.isEqualTo((Object)playlist))
                    {
                    if (!oldPlaylist.isSameAs(newPlaylist))
                        {
                        return;
                        }

                    int oldIndex = oldPlaylist.getCurrentIndex();

                    // The old index is trusted only when the old list's item there is the
                    // service's current item.
                    if (oldIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldIndex), audioService.getCurrentItem()))
                        {
                        AudioItem currentAudioItem = audioService.getCurrentItem();

                        if (currentAudioItem != null)
                            {
                            // Example: the service plays an item with uri u3; the new list holds
                            // u3 at index 5 as a different object, so indexOf gives -1 and
                            // indexOfUri gives 5.
                            oldIndex = newPlaylist.indexOf(currentAudioItem);

                            if (oldIndex == -1)
                                {
                                oldIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
                                }
                            }
                        else
                            {
                            oldIndex = -1;
                            }
                        }

                    // An index of -1 or out of range is ignored, so the new list keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(oldIndex))
                        {
                        newPlaylist.setCurrentIndex(oldIndex);
                        }
                    }

                // The new list takes the service's playback state, which later drives the context
                // menu's transport entries.
                newPlaylist.playbackState = audioService.getState();
                }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
            }
        }

    /**
     * Second step of setting a sound: storage permission. When it is already granted the track is
     * set at once and the pending request cleared; otherwise the system request is made with the
     * ringtone kind as request code, after a rationale dialog when Android asks for one. The
     * answer arrives in onRequestPermissionsResult.
     */
    private void requestSavePermission(int ringtoneType, int trackIndex)
        {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                    {
                    public void onClick(DialogInterface dialog, int which)
                        {
                        switch (which)
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                                {
                                // Uses the stored kind, since this listener runs after the method
                                // has returned.
                                ActivityCompat.requestPermissions(Podcast19165.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                break;
                                }

                            case DialogInterface.BUTTON_NEGATIVE:
                                {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                                }

                            default:
                                {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                                }
                            }
                        }
                    }, new DialogInterface.OnCancelListener()
                    {
                    public void onCancel(DialogInterface dialog)
                        {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        }
                    });
                }
            else
                {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
                }
            }
        else
            {
            switch (ringtoneType)
                {
                case TYPE_RINGTONE:
                    {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                    }

                case TYPE_NOTIFICATION:
                    {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                    }

                case TYPE_ALARM:
                    {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                    }
                }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
            }
        }

    /**
     * First step on API 23 and up: explains the need and, on yes, opens the system write-settings
     * screen for this package with request code 50, after which onActivityResult continues. No or
     * cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex)
        {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
            {
            public void onClick(DialogInterface dialog, int which)
                {
                switch (which)
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                        {
// 50 is the request code checked in onActivityResult().

                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri packageUri = Uri.parse("package:anwar.zahid.ceramah.offline.majelis.ulama");
                        permissionIntent.setData(packageUri);

                        startActivityForResult(permissionIntent, 50);
                        break;
                        }

                    case DialogInterface.BUTTON_NEGATIVE:
                        {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                        }

                    default:
                        {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                        }
                    }
                }
            }, new DialogInterface.OnCancelListener()
            {
            public void onCancel(DialogInterface dialog)
                {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
                }
            });
        }

    /**
     * Stores in the activity's private preferences the first fully visible row (0 when none), plus
     * the playlist's playback state name and current index; populateList reads listIndex back to
     * restore the scroll.
     */
    private void savePlaybackState()
        {
        int index = 0;

        if (layoutManager != null)
            {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION)
                {
                index = 0;
                }

            SharedPreferences settings = getPreferences(0);

            if (settings != null)
                {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null)
                    {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                        {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                        }

                    // commit writes synchronously, so the values are stored before the method
                    // returns.
                    editor.commit();
                    }
                }
            }
        }

    /**
     * Shows the current playlist: creates the adapter on first use, otherwise swaps its playlist
     * and, when bound, its cache store, then scrolls to the saved row. A deferred play start
     * begins track 0 only if the service is stopped, or paused on another playlist.
     */
    private void populateList()
        {
        if (recyclerView != null)
            {
            if (recyclerView.getAdapter() == null)
                {
                PodcastListAdapter adapter = new PodcastListAdapter(this, (PodcastListAdapter.ItemClickListener)(this), (PodcastListAdapter.ContextMenuListener)(this), playlist, audioCacheService, R.layout.podcast_list_row_podcast19165);
                recyclerView.setAdapter(adapter);
                }
            else
                {
                PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();

                if (adapter != null)
                    {
                    adapter.setPlaylist(playlist);

                    if (audioCacheService != null)
                        {
                        adapter.setCacheStore(audioCacheService);
                        }
                    }
                }

            SharedPreferences settings = getPreferences(0);

            if (settings != null)
                {
                int index = settings.getInt("listIndex", 0);

                if (layoutManager != null)
                    {
                    layoutManager.scrollToPosition(index);
                    }
                }

            if (pendingPlayStart == true && playlist != null && audioService != null)
                {
                boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist());

                // Example: service paused on this same list, so nothing starts and the deferred
                // start is simply dropped.
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent))
                    {
                    playTrack(0);
                    }

                pendingPlayStart = false;
                }
            }
        }

    private Playlist.ShuffleMode getPlaybackOrder()
        {
        // The local starts as SEQUENTIAL, and that is the order returned to builders and to loaded
        // playlists.
        Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;

        if (order == null)
            {
            if (playlist != null)
                {
                order = playlist.shuffleMode;
                }
            else
                {
                if (audioService != null)
                    {
                    order = audioService.getShuffleMode();
                    }
                else
                    {
                    order = Playlist.ShuffleMode.SEQUENTIAL;
                    }
                }
            }

        return(order);
        }

    /**
     * Stores the text for recreation and shows it in the track title view when that view exists.
     */
    private void setStatusText(String trackText)
        {
        statusText = trackText;

        if (trackTitleView == null)
            {
            trackTitleView = (TextView)findViewById(R.id.track_title);
            }

        if (trackTitleView != null)
            {
            trackTitleView.setText(trackText);
            }
        }

    /**
     * Applies a repeat mode to the service and the playlist, stores its name under REPEAT_MODE in
     * the named preferences file, and shows the message if one is given; the menu items pass null
     * and show nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage)
        {
        if (audioService != null)
            {
            audioService.setRepeatMode(repeatMode);
            }

        if (playlist != null)
            {
            playlist.repeatMode = repeatMode;
            }

        SharedPreferences sharedPreferences = getSharedPreferences("anwar.zahid.ceramah.offline.majelis.ulama.SoundBoardActivity", Context.MODE_PRIVATE);

        if (sharedPreferences != null)
            {
            SharedPreferences.Editor prefs = sharedPreferences.edit();

            if (prefs != null)
                {
                prefs.putString("REPEAT_MODE", repeatMode.name());
                prefs.commit();
                }
            }

        if (statusMessage != null && statusMessage.length() > 0)
            {
            if (statusMessage != null && statusMessage.length() > 0)
                {
                // The single toast is created on first use and reused afterwards.
                if (toast == null)
                    {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                    }

                if (toast != null)
                    {
                    toast.setText(statusMessage);
                    toast.show();
                    }
                }
            }
        }

    /**
     * The same listener serves yes and no; it tells them apart by the which argument.
     */
    private void showPermissionDialog(String permissionRationale, DialogInterface.OnClickListener requestListener, DialogInterface.OnCancelListener cancelListener)
        {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(permissionRationale).setPositiveButton(android.R.string.yes, requestListener).setNegativeButton(android.R.string.no, requestListener).setOnCancelListener(cancelListener);

        builder.create().show();
        }

    /**
     * The playlist is handed over through the manager's static field before the SAVE intent starts
     * the service.
     */
    private void savePlaylist()
        {
        Intent intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19165.PlaylistManager.action.SAVE", null, this, Podcast19165_PlaylistManager.class);

        intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME", "Podcast19165_playlist.json");
        Podcast19165_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
        }

    /**
     * Replaces the refresh item with a progress layout. Before the menu exists the request is kept
     * in startProgressWhenReady and carried out by onCreateOptionsMenu.
     */
    private void showRefreshSpinner()
        {
// Show the refresh action item as an indeterminate progress indicator

        if (refreshMenuItem != null)
            {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);

            startProgressWhenReady = false;
            }
        else
            {
            startProgressWhenReady = true;
            }
        }

    private void hideRefreshSpinner()
        {
        if (refreshMenuItem != null)
            {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
            }

        startProgressWhenReady = false;
        }

    /**
     * Starts a rebuild of the playlist by the manager. An empty playlist built with this screen's
     * folder, order and episode class goes through the manager's static field, and the intent
     * carries the resource ids of the four track arrays; SAVE_AFTER_EXPANDING asks it to save the
     * result. The spinner shows until an EXPANDED or expansion ERROR broadcast.
     */
    private void expandPlaylist()
        {
        Intent intent = new Intent("anwar.zahid.ceramah.offline.majelis.ulama.Podcast19165.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast19165_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Podcast19165/podcast_playlist_574847_547916_19165";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "anwar.zahid.ceramah.offline.majelis.ulama.Podcast19165_Episode";

        Podcast19165_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast19165_track_files);
        intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast19165_track_titles);
        intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast19165_track_descriptions);
        intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast19165_track_types);
        intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.FILENAME", "Podcast19165_playlist.json");
        intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshSpinner();
        }

    /**
     * Plays a track by index: moves the playlist cursor, takes the row item from the adapter and,
     * with the service bound, gives it this playlist and a play intent. Without an adapter, an
     * item at that index or a bound service, only the cursor moves.
     */
    private void playTrack(int trackIndex)
        {
        if (playlist != null)
            {
            playlist.setCurrentIndex(trackIndex);
            }

        AudioItem audioItem;

        PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();

        if (adapter != null)
            {
            audioItem = (AudioItem)adapter.getItem(trackIndex);
            }
        else
            {
            audioItem = null;
            }

        if (audioItem != null)
            {
            if (audioService != null)
                {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.TRACK_INDEX", trackIndex);

                if (audioCacheService != null)
                    {
                    int position = audioCacheService.getPriority(audioItem.uri);

                    // A cache priority of 0 or more is sent as SEEK_TO; rewind sets it to 0.
                    if (position >= 0)
                        {
                        serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.SEEK_TO", position);
                        }
                    }

                startService(serviceIntent);

                // The title view is looked up again on the next status update.
                trackTitleView = null;

                if (audioBound == false)
                    {
                    audioBindPending = true;
                    bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
                    }
                }
            }
        }

    /**
     * Final step of the sound flow: checks external storage, a valid index and that the track is
     * not a live stream, then starts SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type. Each failed check shows its own toast.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType)
        {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            {
            if (playlist != null)
                {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(trackIndex) == true)
                    {
                    audioItem = playlist.getItem(trackIndex);
                    }

                if (audioItem != null)
                    {
                    if (!audioItem.type.isLiveStream())
                        {
                        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

// A device without telephony cannot have a ringtone set.

                        boolean wifi = false;

                        if (telephonyManager != null)
                            {
                            int phoneType = telephonyManager.getPhoneType();

                            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
                                {
                                wifi = true;
                                }
                            }

                        boolean setSound = true;

                        // Only the phone ringtone is refused on a device without telephony;
                        // notification and alarm sounds still go ahead.
                        if (wifi && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                            {
                            setSound = false;

                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            }

                        if (setSound)
                            {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.AUDIO_ITEM", audioItem);
                            serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(serviceIntent);
                            }
                        }
                    else
                        {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            }
        }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
        {
        String typeName = null;

        switch (ringtoneType)
            {
            case RingtoneManager.TYPE_RINGTONE:
                {
                typeName = getString(R.string.ringtone);
                break;
                }

            case RingtoneManager.TYPE_NOTIFICATION:
                {
                typeName = getString(R.string.notification_sound);
                break;
                }

            case RingtoneManager.TYPE_ALARM:
                {
                typeName = getString(R.string.alarm_sound);
                break;
                }

            default:
                {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
                }
            }

        return(typeName);
        }

    /**
     * Background pass that brings cache entries for this playlist in line with the disk and the
     * player. doInBackground reads the activity's fields once and returns whether anything
     * changed; onPostExecute then redraws the list unless the task was cancelled.
     */
    final class CacheCleanupTask
        extends AsyncTask
        {
        public CacheCleanupTask()
            {
            }

        protected Object doInBackground(Object[] params)
            {
            // Fields are copied to locals once, so the pass works on one service and playlist even
            // if the activity replaces them meanwhile.
            final AudioService audioService = Podcast19165.this.audioService;
            final Playlist playlist = Podcast19165.this.playlist;
            boolean updateUI = false;

            if (playlist != null && audioCacheService != null)
                {
                // cleanBroken gates the missing-file check, and downloadCached gates starting
                // downloads for queued tracks.
                boolean cleanBroken = StorageUtils.isStorageAvailable();
                boolean downloadCached = StorageUtils.isAutoDownloadEnabled();
                AudioItem servicePlayingItem;

                if (audioService != null)
                    {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                    if (isCurrentPlaylist)
                        {
                        servicePlayingItem = audioService.getCurrentItem();
                        }
                    else
                        {
                        // With the service on another list, AudioItem.empty() is compared against,
                        // so no track here matches as current.
                        servicePlayingItem = AudioItem.empty();
                        }

                    int trackCount = playlist.size();

                    // Cancellation is checked before each track, so cancel from onStop ends the
                    // loop early.
                    for (int trackIndex = 0; trackIndex < trackCount && !(isCancelled()); trackIndex++)
                        {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        boolean isCurrentTrack = false;

                        if (audioItem != null)
                            {
                            String fileName = audioItem.uri;
                            isCurrentTrack = audioItem.isSameAs(servicePlayingItem);
                            CacheItem cacheItem;

                            if (audioCacheService.containsItem(fileName))
                                {
                                cacheItem = audioCacheService.getItem(fileName);

                                // An entry marked cached whose file is missing from disk is marked
                                // uncached.
                                if (cacheItem.cached)
                                    {
                                    boolean broken = false;

                                    if (cleanBroken)
                                        {
                                        if (!isCachedFileOnDisk(fileName))
                                            {
                                            broken = true;
                                            }
                                        }

                                    if (broken)
                                        {
                                        audioCacheService.setCached(fileName, false);
                                        updateUI = true;
                                        }
                                    }

                                CacheItem.CacheStatus cacheStatus = cacheItem.status;

                                if ((downloadCached == true) && (cacheStatus == CacheItem.CacheStatus.QUEUED))
                                    {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream())
                                        {
                                        audioCacheService.downloadAudio(audioItem.uri, false, false);
                                        }
                                    }
                                else if (cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING)
                                    {
                                    // A track still marked playing or streaming that is not the
                                    // service's current one is set to STOPPED.
                                    if (!isCurrentPlaylist || !isCurrentTrack)
                                        {
                                        audioCacheService.setStatus(fileName, CacheItem.CacheStatus.STOPPED);
                                        updateUI = true;
                                        }
                                    }
                                }

                            // The service's current track gets STREAMING, PLAYING or PAUSED to
                            // match the player; a stopped player changes nothing here.
                            if (isCurrentPlaylist == true && isCurrentTrack == true)
                                {
                                if (audioService.isPlaying() == true)
                                    {
                                    if (audioService.isStreaming() == true)
                                        {
                                        audioCacheService.setStatus(fileName, CacheItem.CacheStatus.STREAMING);
                                        updateUI = true;
                                        }
                                    else
                                        {
                                        audioCacheService.setStatus(fileName, CacheItem.CacheStatus.PLAYING);
                                        updateUI = true;
                                        }
                                    }
                                else if (audioService.isPaused() == true)
                                    {
                                    audioCacheService.setStatus(fileName, CacheItem.CacheStatus.PAUSED);
                                    updateUI = true;
                                    }
                                }
                            }
                        }
                    }
                else
                    {
                    // Without the audio service only the missing-file check runs.
                    int trackCount = playlist.size();

                    for (int trackIndex = 0; trackIndex < trackCount && !(isCancelled()); trackIndex++)
                        {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem == null)
                            {
                            continue;
                            }

                        String fileName = audioItem.uri;

                        if (audioCacheService.containsItem(fileName))
                            {
                            CacheItem cacheItem = audioCacheService.getItem(fileName);

                            if (cacheItem.cached)
                                {
                                boolean broken = false;

                                if (cleanBroken == true)
                                    {
                                    if (isCachedFileOnDisk(fileName) == false)
                                        {
                                        broken = true;
                                        }
                                    }

                                if (broken == true)
                                    {
                                    audioCacheService.setCached(fileName, false);
                                    updateUI = true;
                                    }
                                }
                            }
                        }
                    }
                }
            else
                {
                if (playlist != null)
                    {
                    AudioCacheService audioCacheService = Podcast19165.this.audioCacheService;
                    }

                updateUI = false;
                }

            // The flag is boxed because the untyped AsyncTask passes results as Object.
            return(new Boolean(updateUI));
            }

        protected void onCancelled()
            {
            }

        protected void onPostExecute(Object result)
            {
            Boolean updateUI = (Boolean)result;

            // A cancelled task or a pass with no changes leaves the list as it is.
            if (!(isCancelled()) && updateUI == true)
                {
                if (recyclerView != null)
                    {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        {
                        adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
