/*
 * Exercises the Podcast19152 list screen under Robolectric. Each test opens it through the shared
 * support and drives it by row clicks, context menus, toolbar options and control buttons. It then
 * waits on the audio service, the cache service and the saved playlist status. Some tests set the
 * support's offline or held flags just before the step they affect.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import static anwar.zahid.ceramah.offline.majelis.ulama.PodcastTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

/** The jobs of the Podcast19152 entry of the home screen. */
@RunWith(RobolectricTestRunner.class)
public class Podcast19152Test {

	@Before
	public void setUp() throws Exception {
		PodcastTestSupport.setUp();
	}

	@Test
	public void listsTheExpandedPlaylistThenLoadsItSavedAndRefreshExpandsItAgain() {
		Podcast19152 podcast = openPodcast();
		assertEquals("Ceramah 3", ((android.widget.TextView) row(podcast, 2).findViewById(R.id.title_text)).getText());
		// Opening the list also expands the playlist and saves it, which the manager's stored
		// status reports as SAVED.
		await(() -> Podcast19152_PlaylistManager.readStatus(podcast) == PlaylistStatus.SAVED);

		offline = true; // an expansion now lists no feed episode, a saved playlist still does
		Podcast19152 again = openPodcast();
		// Refresh expands anew instead of keeping the saved three-track list, so the offline
		// expansion leaves two rows.
		assertTrue(option(again, R.id.refresh));
		RecyclerView list = (RecyclerView) again.findViewById(R.id.recycler);
		await(() -> list.getAdapter().getItemCount() == 2);
	}

	@Test
	public void rowTapOpensTheEpisodeScreenThroughTheInterstitial() {
		Podcast19152 podcast = openPodcast();
		row(podcast, 2).performClick();
		Intent started = shadowOf(podcast).getNextStartedActivity();
		assertEquals(Podcast19152_Episode.class.getName(), started.getComponent().getClassName());
		assertEquals(2, started.getIntExtra("TRACK_INDEX", -1));
	}

	@Test
	public void rowMenuPlaysPausesRewindsAndStops() {
		Podcast19152 podcast = openPodcast();
		AudioService audio = service(AudioService.class);
		assertTrue(contextMenu(podcast, row(podcast, 1), 15));
		await(audio::isPlaying);
		// Row positions count from 0, so row 1 plays the second file.
		assertEquals("episode2.wav", audio.getCurrentItem().uri);
		assertEquals("Playing", rowStatus(podcast, 1));

		// One second of main-looper time passes while playing, before the pause is chosen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(contextMenu(podcast, row(podcast, 1), 16));
		await(audio::isPaused);
		assertEquals("Paused", rowStatus(podcast, 1));
		assertTrue(contextMenu(podcast, row(podcast, 1), 18));
		await(() -> audio.getPosition() == 0);
		assertTrue(contextMenu(podcast, row(podcast, 1), 17));
		await(audio::isStopped);
		// Once stopped, the row's status text is empty.
		assertEquals("", rowStatus(podcast, 1));
	}

	@Test
	public void streamsTheRemoteEpisodeAndMovesOnByTheSavedRepeatMode() {
		Podcast19152 podcast = openPodcast();
		AudioService audio = service(AudioService.class);
		// Repeat all is picked from the options before the last row, the remote episode, is
		// streamed.
		assertTrue(option(podcast, R.id.repeat_mode_all));
		assertTrue(contextMenu(podcast, row(podcast, 2), 14));
		await(audio::isPlaying);
		assertTrue(audio.isStreaming());

		// Four seconds of looper time are expected to carry playback past the last track; with
		// repeat all it wraps to index 0 and keeps playing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		await(() -> audio.isPlaying() && audio.getPlaylist().getCurrentIndex() == 0);

		Playlist playlist = audio.getPlaylist();
		// The mode is turned off on the playlist object and a fresh service is then given that
		// playlist. The service puts back the saved ALL_TRACKS, so the chosen mode outlives the
		// playlist's own field.
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		Robolectric.buildService(AudioService.class).create().get().setPlaylist(playlist);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
	}

	@Test
	public void controlButtonsPlayMoveOnPauseAndStop() {
		Podcast19152 podcast = openPodcast();
		AudioService audio = service(AudioService.class);
		podcast.findViewById(R.id.play).performClick();
		// The play button starts at index 0; next and previous then move one track each way while
		// playback goes on.
		await(() -> audio.isPlaying() && audio.currentIndex == 0);
		podcast.findViewById(R.id.next).performClick();
		await(() -> audio.isPlaying() && audio.currentIndex == 1);
		podcast.findViewById(R.id.prev).performClick();
		await(() -> audio.isPlaying() && audio.currentIndex == 0);
		podcast.findViewById(R.id.pause).performClick();
		await(audio::isPaused);
		podcast.findViewById(R.id.stop).performClick();
		await(audio::isStopped);
		// After a stop the repeat indicator still cycles: one tap from the starting mode gives
		// ONE_TRACK and its toast.
		podcast.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
		assertEquals("Repeating the current episode", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void repeatIndicatorCyclesOnFromTheCurrentMode() {
		Podcast19152 podcast = openPodcast();
		// Two taps from the starting mode reach ALL_TRACKS, the step after ONE_TRACK.
		podcast.findViewById(R.id.indicator_repeat).performClick();
		podcast.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service(AudioService.class).getPlaylist().repeatMode);
		assertEquals("Repeating all episodes", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void keepsTheDownloadRecordsWhileStorageIsUnmounted() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		openPodcast();
		long settled = System.currentTimeMillis() + 500; // the syncs of the start are over
		await(() -> System.currentTimeMillis() > settled);
		AudioCacheService cache = service(AudioCacheService.class);
		// Episode1 is marked cached and episode2 playing, then the LOADED broadcast naming the
		// podcast's cache file starts a sync of these records.
		cache.setCached("episode1.wav", true);
		cache.setStatus("episode2.wav", CacheItem.CacheStatus.PLAYING);
		cache.sendBroadcast(new Intent(PKG + ".AudioCache.broadcast.LOADED").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(PKG + ".extra.FILENAME", "Podcast19152_cache.dat"));
		// The sync has passed episode1 once it stops the episode after it
		await(() -> cache.getItem("episode2.wav").status == CacheItem.CacheStatus.STOPPED);
		// The cached mark of episode1 survives the sync, although storage is unmounted.
		assertTrue(cache.isCached("episode1.wav"));
	}

	@Test
	public void downloadsTheRemoteEpisodeThenDeletesIt() {
		Podcast19152 podcast = openPodcast();
		AudioCacheService cache = service(AudioCacheService.class);
		assertTrue(contextMenu(podcast, row(podcast, 2), 12));
		await(() -> "Downloaded".equals(rowStatus(podcast, 2)));
		// The file path comes from the cache service, and the full download is 2444 bytes.
		File file = new File(cache.getFilePath(REMOTE));
		assertEquals(2444, file.length());

		assertTrue(contextMenu(podcast, row(podcast, 2), 19));
		await(() -> "Downloaded file deleted".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(file.exists());
		// Delete removes both the file and the cache record.
		assertFalse(cache.isCached(REMOTE));
	}

	@Test
	public void downloadAndPlayPlaysTheDownloadedFile() {
		Podcast19152 podcast = openPodcast();
		AudioService audio = service(AudioService.class);
		// This context-menu choice downloads and then plays, so playback comes from the cache and
		// not from a stream.
		assertTrue(contextMenu(podcast, row(podcast, 2), 11));
		await(audio::isPlaying);
		assertTrue(audio.isPlayingFromCache());
	}

	@Test
	public void cancelsADownloadAndShowsAFailedOne() {
		Podcast19152 podcast = openPodcast();
		// The held flag keeps the download in progress until releaseCancelledDownload, so the
		// Downloading status can be seen and cancelled.
		held = true;
		assertTrue(contextMenu(podcast, row(podcast, 2), 12));
		await(() -> "Downloading…".equals(rowStatus(podcast, 2)));
		assertTrue(contextMenu(podcast, row(podcast, 2), 13));
		releaseCancelledDownload();
		await(() -> "Download cancelled".equals(rowStatus(podcast, 2)));

		// Offline, the next download of the remote episode fails: the row shows Error and the
		// toast begins with HTTP 404.
		offline = true;
		assertTrue(contextMenu(podcast, row(podcast, 2), 12));
		await(() -> "Error".equals(rowStatus(podcast, 2)));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("HTTP 404"));
	}

	@Test
	public void sharesARowAndWhatIsPlaying() {
		Podcast19152 podcast = openPodcast();
		assertTrue(contextMenu(podcast, row(podcast, 2), 4));
		String text = shadowOf(podcast).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
		// Sharing a row puts its title, its date and the remote address in the text; the text
		// itself is the failure message if the check fails.
		assertTrue(text, text.startsWith("Listening to Ceramah 3 (Jan 2, 2023) " + REMOTE));

		assertTrue(contextMenu(podcast, row(podcast, 0), 15));
		await(service(AudioService.class)::isPlaying);
		assertTrue(option(podcast, R.id.share));
		Intent share = shadowOf(podcast).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// Sharing from the options while row 0 plays uses the playing track's title and file name,
		// without a date.
		assertEquals("Listening to Ceramah 1 episode1.wav", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void goesToTheCurrentTrackAndShowsPlaybackErrors() throws IOException {
		Podcast19152 podcast = openPodcast();
		assertTrue(option(podcast, R.id.goto_current_track));
		// With nothing playing, goto current track shows this toast.
		assertEquals("No episode is playing", ShadowToast.getTextOfLatestToast());
		assertTrue(contextMenu(podcast, row(podcast, 1), 15));
		await(service(AudioService.class)::isPlaying);
		assertTrue(option(podcast, R.id.goto_current_track));
		assertEquals(1, shadowOf(podcast).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));

		// ShadowMediaPlayer throws the given IOException when this data source is used, so
		// streaming row 2 fails and the track title reports it.
		ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("gone"));
		assertTrue(contextMenu(podcast, row(podcast, 2), 14));
		await(() -> text(podcast, R.id.track_title).equals("Unable to play Ceramah 3"));
	}

	@Test
	public void preferencesSetTheDefaultPlayMode() {
		Podcast19152 podcast = openPodcast();
		assertTrue(option(podcast, R.id.preferences));
		PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class,
				shadowOf(podcast).getNextStartedActivity()).setup().get();
		assertEquals("Preferences", preferences.getSupportActionBar().getTitle());
		PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) preferences.getSupportFragmentManager()
				.findFragmentById(R.id.podcast_pref_content);
		ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
		// The summary shows the label of the chosen entry and changes with the value; the static
		// getter then reads the same stored mode.
		assertEquals("Streaming", mode.getSummary());
		mode.setValue("DOWNLOAD");
		assertEquals("Downloading, then playing", mode.getSummary());
		assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(preferences));
	}
}
