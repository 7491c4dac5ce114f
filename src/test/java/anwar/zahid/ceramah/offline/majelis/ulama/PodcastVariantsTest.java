/*
 * Runs the same scenarios over each name in PODCASTS, loading list and episode classes by name so
 * one loop covers them all. The scenarios are playing from the context menu and from the episode
 * screen, downloading and deleting the remote episode, the info dialog's tags and the repeat
 * indicator. Each assertion carries the podcast's name as its message.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import static anwar.zahid.ceramah.offline.majelis.ulama.PodcastTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** The podcasts other than Podcast19152, each as the home screen opens it. */
@RunWith(RobolectricTestRunner.class)
public class PodcastVariantsTest {
	/**
	 * Simple names under PKG; for these tests each needs a name_Episode class, a name_track_titles
	 * array and a name_cache.dat cache file.
	 */
	private static final String[] PODCASTS = {"Podcast19153", "Podcast19158", "Podcast19159", "Podcast19160",
			"Podcast19161", "Podcast19163", "Podcast19164", "Podcast19165", "Podcast19166", "Podcast19170", "Podcast24618"};

	@Before
	public void setUp() throws Exception {
		PodcastTestSupport.setUp();
	}

	private static Activity open(String name) throws ClassNotFoundException {
		return openList(Class.forName(PKG + "." + name).asSubclass(Activity.class));
	}

	@Test
	public void everyPodcastListsPlaysAndOpensItsEpisodeScreenWhichPlaysToo() throws Exception {
		// Held for the whole loop, so every podcast's playback is read from this one instance.
		AudioService audio = service(AudioService.class);
		for (String name : PODCASTS) {
			Activity podcast = open(name);
			assertTrue(name, contextMenu(podcast, row(podcast, 1), 15));
			await(() -> audio.isPlaying() && audio.getCurrentItem().uri.equals("episode2.wav"));
			assertTrue(name, contextMenu(podcast, row(podcast, 1), 17));
			await(audio::isStopped);

			Activity episode = openEpisode(podcast, 0, Class.forName(PKG + "." + name + "_Episode").asSubclass(Activity.class));
			// Found by name since each podcast has its own array; a missing one gives id 0, and
			// getStringArray then throws.
			int titles = podcast.getResources().getIdentifier(name + "_track_titles", "array", PKG);
			assertEquals(name, podcast.getResources().getStringArray(titles)[0], text(episode, R.id.title_text));
			episode.findViewById(R.id.play).performClick();
			await(() -> audio.isPlaying() && audio.getCurrentItem().uri.equals("episode1.wav"));
			episode.findViewById(R.id.pause).performClick();
			await(audio::isPaused);
		}
	}

	@Test
	public void everyPodcastDownloadsAndDeletesItsRemoteEpisode() throws Exception {
		AudioCacheService cache = service(AudioCacheService.class);
		for (String name : PODCASTS) {
			Activity podcast = open(name);
			// The podcast's own cache file loaded, so the download is kept in it
			await(() -> broadcasts().stream()
					.anyMatch(i -> (name + "_cache.dat").equals(i.getStringExtra(PKG + ".extra.FILENAME"))
							&& i.getAction().endsWith("AudioCache.broadcast.LOADED")));
			// Entry 12 of the third row must leave REMOTE cached, and entry 19 must remove it.
			assertTrue(name, contextMenu(podcast, row(podcast, 2), 12));
			await(() -> cache.isCached(REMOTE));
			assertTrue(name, contextMenu(podcast, row(podcast, 2), 19));
			await(() -> !cache.isCached(REMOTE));
		}
	}

	@Test
	public void everyPodcastShowsTheTagsOfAFileEpisodeInItsInfoDialog() throws Exception {
		// Tags are registered only for REMOTE, so Ali shows only if the dialog reads the remote
		// episode.
		ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ali");
		for (String name : PODCASTS) {
			Activity podcast = open(name);
			assertTrue(name, podcast.onContextItemSelected(new ContextMenuBuilder(podcast).add(6, 2, 0, "Info")));
			await(() -> {
				Dialog info = ShadowDialog.getLatestDialog();
				// The latest dialog may belong to the previous podcast, so only one owned by this
				// screen counts.
				TextView artist = info == null || info.getOwnerActivity() != podcast ? null : info.findViewById(R.id.artist_text);
				return artist != null && "Ali".contentEquals(artist.getText());
			});
		}
	}

	@Test
	public void theRepeatIndicatorCyclesThroughTheModes() throws Exception {
		for (String name : PODCASTS) {
			Activity podcast = open(name);
			// Three clicks come back to off, so the next podcast starts from the mode that the
			// first expected toast assumes.
			for (String mode : new String[] {"Repeating the current episode", "Repeating all episodes", "Repeat is off"}) {
				podcast.findViewById(R.id.indicator_repeat).performClick();
				assertEquals(name, mode, ShadowToast.getTextOfLatestToast());
			}
		}
	}
}
