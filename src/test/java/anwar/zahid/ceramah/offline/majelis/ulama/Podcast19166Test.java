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

import java.util.List;

/** The Podcast19166 entry of the home screen, its episode screen and its playlist manager. */
@RunWith(RobolectricTestRunner.class)
public class Podcast19166Test {
	private AudioService audio;

	@Before
	public void setUp() throws Exception {
		PodcastTestSupport.setUp();
		audio = service(AudioService.class);
	}

	private static View row(Podcast19166 podcast, int row) {
		RecyclerView list = (RecyclerView) podcast.findViewById(R.id.recycler);
		await(() -> list.getChildCount() == 3);
		return list.getChildAt(row);
	}

	private Podcast19166_Episode openEpisode(int row) {
		Podcast19166 podcast = AppTestSupport.open(Podcast19166.class);
		row(podcast, row).performClick();
		return Robolectric.buildActivity(Podcast19166_Episode.class, shadowOf(podcast).getNextStartedActivity()).setup().get();
	}

	@Test
	public void listsItsEpisodesPlaysOneAndARowOpensTheEpisodeScreenThatPlaysItsAsset() {
		Podcast19166 podcast = AppTestSupport.open(Podcast19166.class);
		assertEquals("Ceramah 2", ((TextView) row(podcast, 1).findViewById(R.id.title_text)).getText().toString());
		assertTrue(contextMenu(podcast, row(podcast, 1), 15));
		await(() -> audio.isPlaying() && audio.getCurrentItem().uri.equals("episode2.wav"));
		assertTrue(contextMenu(podcast, row(podcast, 1), 17));
		await(audio::isStopped);

		Podcast19166_Episode episode = openEpisode(0);
		assertEquals("Ceramah 1", text(episode, R.id.title_text));
		episode.findViewById(R.id.play).performClick();
		await(() -> audio.isPlaying() && audio.getCurrentItem().uri.equals("episode1.wav"));
	}

	@Test
	public void theEpisodeScreenPlaysWithoutTheCacheService() {
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(PKG + ".AudioCache.action.START");
		Podcast19166_Episode episode = openEpisode(1);
		episode.findViewById(R.id.play).performClick();
		await(() -> audio.isPlaying() && audio.getCurrentItem().uri.equals("episode2.wav"));
	}

	@Test
	public void theManagerLoadsTheSavedPlaylist() {
		Podcast19166_PlaylistManager manager = Robolectric.buildService(Podcast19166_PlaylistManager.class).create().get();
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(manager);
		builder.folder = "Podcast19166/podcast_playlist_574847_547916_19166";
		Podcast19166_PlaylistManager.setCurrentPlaylist(builder.fromResources(manager, R.array.Podcast19166_track_files,
				R.array.Podcast19166_track_titles, R.array.Podcast19166_track_descriptions,
				R.array.Podcast19166_track_types).build());
		String action = PKG + ".Podcast19166.PlaylistManager.action.";
		Intent save = new Intent(action + "SAVE").putExtra(PKG + ".PlaylistManager.extra.FILENAME", "p.json");
		manager.onHandleIntent(save);
		Podcast19166_PlaylistManager.setCurrentPlaylist(null);
		manager.onHandleIntent(new Intent(save).setAction(action + "LOAD"));
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertTrue(sent.get(sent.size() - 1).getAction().endsWith("PLAYLIST_LOADED"));
		assertEquals(3, Podcast19166_PlaylistManager.getCurrentPlaylist().size());
	}
}
