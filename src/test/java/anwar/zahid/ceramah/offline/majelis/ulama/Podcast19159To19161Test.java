package anwar.zahid.ceramah.offline.majelis.ulama;

import static anwar.zahid.ceramah.offline.majelis.ulama.PodcastTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The entries Podcast19159, Podcast19160 and Podcast19161 of the home screen and their episode screens. */
@RunWith(RobolectricTestRunner.class)
public class Podcast19159To19161Test {
	private AudioService audio;

	@Before
	public void setUp() throws Exception {
		PodcastTestSupport.setUp();
		audio = service(AudioService.class);
	}

	/** The list screen opened from the home screen, once its two bundled and one feed episode are listed. */
	private static <T extends Activity> T openList(Class<T> type) {
		T podcast = AppTestSupport.open(type);
		RecyclerView list = (RecyclerView) podcast.findViewById(R.id.recycler);
		await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3 && list.getChildCount() == 3);
		return podcast;
	}

	private static RecyclerView list(Activity podcast) {
		return (RecyclerView) podcast.findViewById(R.id.recycler);
	}

	/** Plays and stops a bundled episode from the row menu, then opens the feed episode by a row tap and streams it. */
	private void listPlayAndOpen(Class<? extends Activity> listType, Class<? extends Activity> episodeType) {
		Activity podcast = openList(listType);
		assertTrue(contextMenu(podcast, list(podcast).getChildAt(1), 15));
		await(audio::isPlaying);
		assertEquals("episode2.wav", audio.getCurrentItem().uri);
		assertTrue(contextMenu(podcast, list(podcast).getChildAt(1), 17));
		await(audio::isStopped);

		list(podcast).getChildAt(2).performClick();
		Activity episode = Robolectric.buildActivity(episodeType, shadowOf(podcast).getNextStartedActivity()).setup().get();
		await(() -> true);
		assertEquals("Ceramah 3", text(episode, R.id.title_text));
		assertEquals("3 of 3", text(episode, R.id.track_text));
		episode.findViewById(R.id.play).performClick();
		await(() -> audio.isPlaying() && audio.isStreaming());
	}

	@Test
	public void podcast19159ListsPlaysAndOpensItsEpisodes() {
		listPlayAndOpen(Podcast19159.class, Podcast19159_Episode.class);
	}

	@Test
	public void podcast19159TrackInfoGoesThroughItsHelpers() {
		Podcast19159 podcast = openList(Podcast19159.class);
		podcast.pendingTrackItem = new AudioItem("missing.wav", "Missing", "Gone", AudioItem.TrackType.ASSET);
		podcast.showDialog(3);
		await(() -> podcast.showingTrackInfo);
		assertEquals("Missing", podcast.trackInfoTitle);

		podcast.showDialog(3);
		await(() -> "Unable to get the episode information".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void podcast19159EpisodeKeepsTheUnsavedPlayPosition() {
		Podcast19159 podcast = openList(Podcast19159.class);
		AudioCacheService cache = service(AudioCacheService.class);
		cache.setPriority(REMOTE, 1000);
		cache.saveCache("Podcast19159_cache.dat");
		await(() -> cache.getFileStreamPath("Podcast19159_cache.dat").exists());
		cache.setPriority(REMOTE, 1500);
		list(podcast).getChildAt(2).performClick();
		Podcast19159_Episode episode = Robolectric.buildActivity(Podcast19159_Episode.class,
				shadowOf(podcast).getNextStartedActivity()).setup().get();
		long end = System.currentTimeMillis() + 500;
		await(() -> System.currentTimeMillis() > end);
		assertEquals(1500, cache.getPriority(REMOTE));
		assertEquals(1500, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
	}

	@Test
	public void podcast19159EpisodeWithoutAPlaylistShowsWhatItsListPlays() {
		Podcast19159 podcast = openList(Podcast19159.class);
		assertTrue(contextMenu(podcast, list(podcast).getChildAt(1), 15));
		await(audio::isPlaying);
		Podcast19159_PlaylistManager.setCurrentPlaylist(null);
		Podcast19159_Episode episode = Robolectric.buildActivity(Podcast19159_Episode.class).setup().get();
		await(() -> true);
		assertEquals("2 of 3", text(episode, R.id.track_text));
	}

	@Test
	public void podcast19160ListsPlaysAndOpensItsEpisodes() {
		listPlayAndOpen(Podcast19160.class, Podcast19160_Episode.class);
	}

	@Test
	public void podcast19160LoadsItsSavedPlaylist() {
		Podcast19160 podcast = openList(Podcast19160.class);
		await(() -> Podcast19160_PlaylistManager.readStatus(podcast) == PlaylistStatus.SAVED);
		offline = true; // an expansion now lists no feed episode, the saved playlist still does
		openList(Podcast19160.class);
	}

	@Test
	public void podcast19160DeletesADownloadedEpisode() {
		Podcast19160 podcast = openList(Podcast19160.class);
		AudioCacheService cache = service(AudioCacheService.class);
		assertTrue(contextMenu(podcast, list(podcast).getChildAt(2), 12));
		await(() -> cache.isCached(REMOTE));
		File file = new File(cache.getFilePath(REMOTE));
		assertTrue(contextMenu(podcast, list(podcast).getChildAt(2), 19));
		await(() -> !file.exists() && !cache.isCached(REMOTE));
	}

	@Test
	public void podcast19160EpisodeSharesTheDateOnceAndPlaysBeforeTheCacheIsBound() {
		Podcast19160 podcast = openList(Podcast19160.class);
		Podcast19160_PlaylistManager.getCurrentPlaylist().getItem(2).artist = "Anwar";
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(PKG + ".AudioCache.action.START");
		list(podcast).getChildAt(2).performClick();
		Podcast19160_Episode episode = Robolectric.buildActivity(Podcast19160_Episode.class,
				shadowOf(podcast).getNextStartedActivity()).setup().get();
		assertTrue(option(episode, R.id.share));
		assertEquals("Listening to Ceramah 3 (Anwar, Jan 2, 2023) " + REMOTE,
				shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		list(podcast).getChildAt(0).performClick();
		episode = Robolectric.buildActivity(Podcast19160_Episode.class, shadowOf(podcast).getNextStartedActivity()).setup().get();
		episode.findViewById(R.id.play).performClick();
		await(() -> audio.isPlaying() && "episode1.wav".equals(audio.getCurrentItem().uri));
	}

	@Test
	public void podcast19161ListsPlaysAndOpensItsEpisodes() {
		listPlayAndOpen(Podcast19161.class, Podcast19161_Episode.class);
	}
}
