package anwar.zahid.ceramah.offline.majelis.ulama;

import static anwar.zahid.ceramah.offline.majelis.ulama.PodcastTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Checks that the Podcast19158 list clears the downloaded flag of a missing file and that its
 * episode screen goes to the paused track at the saved position. The checks it shares with the
 * other podcast screens are in PodcastVariantsTest.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast19158Test {

	@Before
	public void setUp() throws Exception {
		PodcastTestSupport.setUp();
	}

	@Test
	public void clearsTheDownloadedFlagOfAMissingFile() {
		openList(Podcast19158.class);
		await(() -> broadcasts().stream()
				.anyMatch(i -> (PKG + ".AudioCache.broadcast.LOADED").equals(i.getAction())));
		AudioCacheService cache = service(AudioCacheService.class);
		cache.setCached("episode1.wav", true);
		openList(Podcast19158.class);
		// The cache reporting this list's file loaded runs the sync, now that the playlist is there
		cache.sendBroadcast(new Intent(PKG + ".AudioCache.broadcast.LOADED").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(PKG + ".extra.FILENAME", "Podcast19158_cache.dat"));
		await(() -> !cache.isCached("episode1.wav"));
	}

	@Test
	public void episodeGoesToThePausedTrackAtItsSavedPosition() {
		AudioService audio = service(AudioService.class);
		Podcast19158 podcast = openList(Podcast19158.class);
		assertTrue(contextMenu(podcast, row(podcast, 2), 14));
		await(() -> audio.isPlaying() && REMOTE.equals(audio.getCurrentItem().uri));
		assertTrue(contextMenu(podcast, row(podcast, 2), 16));
		await(audio::isPaused);
		service(AudioCacheService.class).setPriority(REMOTE, 30000);
		Podcast19158_Episode episode = openEpisode(podcast, 0, Podcast19158_Episode.class);
		assertTrue(option(episode, R.id.goto_current_track));
		assertEquals(30000, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
	}
}
