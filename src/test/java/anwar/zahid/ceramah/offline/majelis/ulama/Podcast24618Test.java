package anwar.zahid.ceramah.offline.majelis.ulama;

import static anwar.zahid.ceramah.offline.majelis.ulama.PodcastTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** The Podcast24618 entry of the home screen, and its episode screen. */
@RunWith(RobolectricTestRunner.class)
public class Podcast24618Test {
	private AudioService audio;

	@Before
	public void setUp() throws Exception {
		PodcastTestSupport.setUp();
		audio = service(AudioService.class);
	}

	private static View row(Podcast24618 podcast, int row) {
		RecyclerView list = (RecyclerView) podcast.findViewById(R.id.recycler);
		await(() -> list.getChildCount() == 3);
		return list.getChildAt(row);
	}

	private Podcast24618_Episode openEpisode(int row) {
		Podcast24618 podcast = AppTestSupport.open(Podcast24618.class);
		row(podcast, row).performClick();
		return Robolectric.buildActivity(Podcast24618_Episode.class, shadowOf(podcast).getNextStartedActivity()).setup().get();
	}

	@Test
	public void listsItsEpisodesPlaysOneAndARowOpensTheEpisodeScreenThatPlaysItsAsset() {
		Podcast24618 podcast = AppTestSupport.open(Podcast24618.class);
		assertEquals("Ceramah 2", ((TextView) row(podcast, 1).findViewById(R.id.title_text)).getText().toString());
		assertTrue(contextMenu(podcast, row(podcast, 1), 15));
		await(() -> audio.isPlaying() && audio.getCurrentItem().uri.equals("episode2.wav"));
		assertTrue(contextMenu(podcast, row(podcast, 1), 17));
		await(audio::isStopped);

		Podcast24618_Episode episode = openEpisode(0);
		assertEquals("Ceramah 1", text(episode, R.id.title_text));
		episode.findViewById(R.id.play).performClick();
		await(() -> audio.isPlaying() && audio.getCurrentItem().uri.equals("episode1.wav"));
	}

	@Test
	public void theEpisodeScreenPlaysWithoutTheCacheService() {
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(PKG + ".AudioCache.action.START");
		Podcast24618_Episode episode = openEpisode(1);
		episode.findViewById(R.id.play).performClick();
		await(() -> audio.isPlaying() && audio.getCurrentItem().uri.equals("episode2.wav"));
	}

	@Test
	public void theEpisodeScreenSharesTheSpeakerAndTheDateOnce() {
		Podcast24618 podcast = AppTestSupport.open(Podcast24618.class);
		row(podcast, 0).performClick();
		AudioItem item = Podcast24618_PlaylistManager.getCurrentPlaylist().getItem(0);
		item.artist = "Ustaz";
		item.date = "Mon, 02 Jan 2023 10:00:00 +0000";
		Podcast24618_Episode episode = Robolectric.buildActivity(Podcast24618_Episode.class,
				shadowOf(podcast).getNextStartedActivity()).setup().get();
		assertTrue(option(episode, R.id.share));
		assertEquals("Listening to Ceramah 1 (Ustaz, Jan 2, 2023) episode1.wav",
				shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}
}
