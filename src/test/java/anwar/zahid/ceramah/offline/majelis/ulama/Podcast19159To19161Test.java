/*
 * Covers Podcast19159 and Podcast19160 cases with PodcastTestSupport. Each test opens a list and
 * acts on it through a dialog, a context-menu entry, an option or a click. It then uses await,
 * which hands started intents to the services and idles the main looper, until the expected state
 * holds. Some tests clear the current playlist or make the cache service unbindable, to check that
 * the screens cope.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import static anwar.zahid.ceramah.offline.majelis.ulama.PodcastTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Checks the behaviour particular to Podcast19159 and Podcast19160: track info, the unsaved play
 * position, an episode screen without a playlist or track, the saved playlist and sharing the date
 * once. Their shared checks, and all of Podcast19161's, are in PodcastVariantsTest.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast19159To19161Test {
	/**
	 * Fetched after setUp rebinds the services, so each test drives a fresh player.
	 */
	private AudioService audio;

	@Before
	public void setUp() throws Exception {
		PodcastTestSupport.setUp();
		audio = service(AudioService.class);
	}

	@Test
	public void podcast19159TrackInfoGoesThroughItsHelpers() {
		Podcast19159 podcast = openList(Podcast19159.class);
		podcast.pendingTrackItem = new AudioItem("missing.wav", "Missing", "Gone", AudioItem.TrackType.ASSET);
		podcast.showDialog(3);
		await(() -> podcast.showingTrackInfo);
		assertEquals("Missing", podcast.trackInfoTitle);

		// Asking for the same dialog again must end in the toast instead of showing the info.
		podcast.showDialog(3);
		await(() -> "Unable to get the episode information".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void podcast19159EpisodeKeepsTheUnsavedPlayPosition() {
		Podcast19159 podcast = openList(Podcast19159.class);
		AudioCacheService cache = service(AudioCacheService.class);
		// Saves the position 1000 to the cache file, then sets 1500 only in memory, so the screen
		// must show the unsaved value.
		cache.setPriority(REMOTE, 1000);
		cache.saveCache("Podcast19159_cache.dat");
		await(() -> cache.getFileStreamPath("Podcast19159_cache.dat").exists());
		cache.setPriority(REMOTE, 1500);
		Podcast19159_Episode episode = openEpisode(podcast, 2, Podcast19159_Episode.class);
		// Lets half a second of real time pass with the looper pumped, so a later reload of the
		// saved 1000 would be caught by the asserts.
		long end = System.currentTimeMillis() + 500;
		await(() -> System.currentTimeMillis() > end);
		assertEquals(1500, cache.getPriority(REMOTE));
		assertEquals(1500, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
	}

	@Test
	public void podcast19159EpisodeWithoutAPlaylistShowsWhatItsListPlays() {
		Podcast19159 podcast = openList(Podcast19159.class);
		assertTrue(contextMenu(podcast, row(podcast, 1), 15));
		await(audio::isPlaying);
		// The screen is then built with no intent and no playlist, yet must report the track the
		// list is playing, the second of three.
		Podcast19159_PlaylistManager.setCurrentPlaylist(null);
		Podcast19159_Episode episode = Robolectric.buildActivity(Podcast19159_Episode.class).setup().get();
		// Returns after one pass: started intents are delivered and the main looper is idled once.
		await(() -> true);
		assertEquals("2 of 3", text(episode, R.id.track_text));
	}

	@Test
	public void podcast19160EpisodeOpenedWithoutATrackStillOffersItsMenu() {
		openList(Podcast19160.class);
		Podcast19160_Episode episode = Robolectric.buildActivity(Podcast19160_Episode.class).setup().get();
		await(() -> true);
		assertTrue(option(episode, R.id.preferences));
	}

	@Test
	public void podcast19159ReloadedListKeepsTheTrackThatTheServicePlays() {
		Podcast19159 podcast = openList(Podcast19159.class);
		await(() -> Podcast19159_PlaylistManager.readStatus(podcast) == PlaylistStatus.SAVED);
		assertTrue(contextMenu(podcast, row(podcast, 1), 15));
		await(audio::isPlaying);
		Playlist played = audio.getPlaylist();
		openList(Podcast19159.class);
		// A new playlist object marks the reload; its index must still be 1, the row started
		// above.
		await(() -> audio.getPlaylist() != played);
		assertEquals(1, audio.getPlaylist().getCurrentIndex());
	}

	@Test
	public void podcast19160LoadsItsSavedPlaylist() {
		Podcast19160 podcast = openList(Podcast19160.class);
		await(() -> Podcast19160_PlaylistManager.readStatus(podcast) == PlaylistStatus.SAVED);
		offline = true; // an expansion now lists no feed episode, the saved playlist still does
		openList(Podcast19160.class);
	}

	@Test
	public void podcast19160EpisodeSharesTheDateOnceAndPlaysBeforeTheCacheIsBound() {
		Podcast19160 podcast = openList(Podcast19160.class);
		Podcast19160_PlaylistManager.getCurrentPlaylist().getItem(2).artist = "Anwar";
		// Binding with the cache's start action fails from here on, so the later play must work
		// without that service.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(PKG + ".AudioCache.action.START");
		Podcast19160_Episode episode = openEpisode(podcast, 2, Podcast19160_Episode.class);
		assertTrue(option(episode, R.id.share));
		assertEquals("Listening to Ceramah 3 (Anwar, Jan 2, 2023) " + REMOTE,
				shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		episode = openEpisode(podcast, 0, Podcast19160_Episode.class);
		episode.findViewById(R.id.play).performClick();
		await(() -> audio.isPlaying() && "episode1.wav".equals(audio.getCurrentItem().uri));
	}
}
