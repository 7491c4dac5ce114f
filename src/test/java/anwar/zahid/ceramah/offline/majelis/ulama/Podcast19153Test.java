package anwar.zahid.ceramah.offline.majelis.ulama;

import static anwar.zahid.ceramah.offline.majelis.ulama.PodcastTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Podcast19153 entry of the home screen and its episode screen. */
@RunWith(RobolectricTestRunner.class)
public class Podcast19153Test {
	private AudioService audio;

	@Before
	public void setUp() throws Exception {
		PodcastTestSupport.setUp();
		audio = service(AudioService.class);
	}

	private static Podcast19153 openList() {
		Podcast19153 podcast = AppTestSupport.open(Podcast19153.class);
		RecyclerView list = (RecyclerView) podcast.findViewById(R.id.recycler);
		await(() -> list.getChildCount() == 3);
		return podcast;
	}

	private static Podcast19153_Episode openEpisode(Podcast19153 podcast, int row) {
		((RecyclerView) podcast.findViewById(R.id.recycler)).getChildAt(row).performClick();
		Intent started = shadowOf(podcast).getNextStartedActivity();
		Podcast19153_Episode episode = Robolectric.buildActivity(Podcast19153_Episode.class, started).setup().get();
		await(() -> true);
		return episode;
	}

	@Test
	public void listsPlaysAndOpensTheEpisodeScreenWhichPlaysToo() {
		Podcast19153 podcast = openList();
		RecyclerView list = (RecyclerView) podcast.findViewById(R.id.recycler);
		assertEquals("Kajian 2", ((TextView) list.getChildAt(1).findViewById(R.id.title_text)).getText());
		assertTrue(contextMenu(podcast, list.getChildAt(1), 15));
		await(() -> audio.isPlaying() && audio.currentIndex == 1);
		assertTrue(contextMenu(podcast, list.getChildAt(1), 17));
		await(audio::isStopped);

		Podcast19153_Episode episode = openEpisode(podcast, 0);
		assertEquals("Kajian 1", text(episode, R.id.title_text));
		episode.findViewById(R.id.play).performClick();
		await(() -> audio.isPlaying() && audio.currentIndex == 0);
		episode.findViewById(R.id.pause).performClick();
		await(audio::isPaused);
	}

	@Test
	public void sharesTheDateOnce() {
		Podcast19153_Episode episode = openEpisode(openList(), 0);
		AudioItem item = Podcast19153_PlaylistManager.getCurrentPlaylist().getItem(0);
		item.artist = "Anwar";
		item.date = "Mon, 02 Jan 2023 10:00:00 +0000";
		assertTrue(option(episode, R.id.share));
		assertEquals("Listening to Kajian 1 (Anwar, Jan 2, 2023) episode1.wav",
				shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}
}
