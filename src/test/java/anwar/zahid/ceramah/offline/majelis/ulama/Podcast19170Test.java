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


/** The Podcast19170 entry of the home screen, and its episode screen. */
@RunWith(RobolectricTestRunner.class)
public class Podcast19170Test {
	private AudioService audio;

	@Before
	public void setUp() throws Exception {
		PodcastTestSupport.setUp();
		audio = service(AudioService.class);
	}

	private static View row(Podcast19170 podcast, int row) {
		RecyclerView list = (RecyclerView) podcast.findViewById(R.id.recycler);
		await(() -> list.getChildCount() == 3);
		return list.getChildAt(row);
	}

	private Podcast19170_Episode openEpisode(int row) {
		Podcast19170 podcast = AppTestSupport.open(Podcast19170.class);
		row(podcast, row).performClick();
		return Robolectric.buildActivity(Podcast19170_Episode.class, shadowOf(podcast).getNextStartedActivity()).setup().get();
	}

	@Test
	public void listsItsEpisodesPlaysOneAndARowOpensTheEpisodeScreenThatPlaysItsAsset() {
		Podcast19170 podcast = AppTestSupport.open(Podcast19170.class);
		assertEquals("Ceramah 2", ((TextView) row(podcast, 1).findViewById(R.id.title_text)).getText().toString());
		assertTrue(contextMenu(podcast, row(podcast, 1), 15));
		await(() -> audio.isPlaying() && audio.getCurrentItem().uri.equals("episode2.wav"));
		assertTrue(contextMenu(podcast, row(podcast, 1), 17));
		await(audio::isStopped);

		Podcast19170_Episode episode = openEpisode(0);
		assertEquals("Ceramah 1", text(episode, R.id.title_text));
		episode.findViewById(R.id.play).performClick();
		await(() -> audio.isPlaying() && audio.getCurrentItem().uri.equals("episode1.wav"));
	}

	@Test
	public void theEpisodeScreenPlaysALocalFile() {
		Podcast19170 podcast = AppTestSupport.open(Podcast19170.class);
		row(podcast, 0).performClick();
		Intent intent = shadowOf(podcast).getNextStartedActivity();
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(podcast);
		builder.folder = "Podcast19170/local";
		Podcast19170_PlaylistManager.setCurrentPlaylist(builder.addTracks(new String[] {"/sdcard/talk.wav"},
				new String[] {"Talk"}, new String[] {""}, new String[] {"file"}).build());
		Podcast19170_Episode episode = Robolectric.buildActivity(Podcast19170_Episode.class, intent).setup().get();
		episode.findViewById(R.id.play).performClick();
		await(() -> audio.isPlaying() && audio.getCurrentItem().uri.equals("/sdcard/talk.wav"));
	}
}
