package anwar.zahid.ceramah.offline.majelis.ulama;

import static anwar.zahid.ceramah.offline.majelis.ulama.PodcastTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The home entries Podcast19163, Podcast19164 and Podcast19165 with their episode screens. */
@RunWith(RobolectricTestRunner.class)
public class Podcasts19163To19165Test {
	private AudioService audio;

	@Before
	public void setUp() throws Exception {
		PodcastTestSupport.setUp();
		audio = service(AudioService.class);
	}

	/** The podcast as the home screen opens it, once its rows are laid out. */
	private static <T extends Activity> T open(Class<T> screen, int rows) {
		T podcast = AppTestSupport.open(screen);
		RecyclerView list = (RecyclerView) podcast.findViewById(R.id.recycler);
		await(() -> list.getAdapter() != null && list.getChildCount() == rows);
		return podcast;
	}

	private static View row(Activity podcast, int row) {
		return ((RecyclerView) podcast.findViewById(R.id.recycler)).getChildAt(row);
	}

	/** Taps the row and opens the episode screen it starts. */
	private static <T extends Activity> T tapRow(Activity podcast, int row, Class<T> episode) {
		row(podcast, row).performClick();
		return Robolectric.buildActivity(episode, shadowOf(podcast).getNextStartedActivity()).setup().get();
	}


	@Test
	public void podcast19163ListsPlaysAndOpensItsEpisodeScreen() {
		Podcast19163 podcast = open(Podcast19163.class, 2);
		assertTrue(contextMenu(podcast, row(podcast, 1), 15));
		await(audio::isPlaying);
		assertEquals("episode2.wav", audio.getCurrentItem().uri);
		assertTrue(contextMenu(podcast, row(podcast, 1), 16));
		await(audio::isPaused);

		Podcast19163_Episode episode = tapRow(podcast, 0, Podcast19163_Episode.class);
		assertEquals("Kajian 1", text(episode, R.id.title_text));
		episode.findViewById(R.id.play).performClick();
		await(() -> audio.isPlaying() && audio.currentIndex == 0);
		assertTrue(option(episode, R.id.stop));
		await(audio::isStopped);
	}
}
