/*
 * Exercises two Podcast19153 episode-screen cases through PodcastTestSupport. The first checks the
 * share text built from the current playlist item's title, artist, reformatted date and file. The
 * second checks the Delete option that appears once the remote episode is in the cache.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import static anwar.zahid.ceramah.offline.majelis.ulama.PodcastTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/**
 * Checks that the Podcast19153 episode screen shares the date once and offers Delete once the
 * episode is downloaded. The checks it shares with the other podcast screens are in
 * PodcastVariantsTest.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast19153Test {

	@Before
	public void setUp() throws Exception {
		PodcastTestSupport.setUp();
	}

	@Test
	public void sharesTheDateOnce() {
		Podcast19153_Episode episode = openEpisode(openList(Podcast19153.class), 0, Podcast19153_Episode.class);
		// The item is edited after the screen opened, so the share text must come from the
		// playlist item at the moment the option is chosen.
		AudioItem item = Podcast19153_PlaylistManager.getCurrentPlaylist().getItem(0);
		item.artist = "Anwar";
		item.date = "Mon, 02 Jan 2023 10:00:00 +0000";
		assertTrue(option(episode, R.id.share));
		assertEquals("Listening to Kajian 1 (Anwar, Jan 2, 2023) episode1.wav",
				shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void offersDeleteOnceTheEpisodeIsDownloaded() {
		Podcast19153_Episode episode = openEpisode(openList(Podcast19153.class), 2, Podcast19153_Episode.class);
		assertTrue(option(episode, R.id.download));
		// Row 2 is the remote episode; await keeps handing started intents to the cache service
		// until the download is recorded.
		await(() -> service(AudioCacheService.class).isCached(REMOTE));
		Menu menu = new RoboMenu(episode);
		// Runs create then prepare, as the framework does before showing a menu, so the check sees
		// the visibility both leave.
		episode.onCreateOptionsMenu(menu);
		episode.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.delete).isVisible());
	}
}
