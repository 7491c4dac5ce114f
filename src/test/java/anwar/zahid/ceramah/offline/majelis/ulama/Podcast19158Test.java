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
import org.robolectric.RuntimeEnvironment;

/** The Podcast19158 entry of the home screen and its episode screen. */
@RunWith(RobolectricTestRunner.class)
public class Podcast19158Test {
	private AudioService audio;

	@Before
	public void setUp() throws Exception {
		PodcastTestSupport.setUp();
		audio = service(AudioService.class);
	}

	private static RecyclerView openList() {
		RecyclerView list = (RecyclerView) AppTestSupport.open(Podcast19158.class).findViewById(R.id.recycler);
		await(() -> list.getChildCount() == 3);
		return list;
	}

	@Test
	public void listsPlaysAndOpensTheEpisodeScreenWhichPlaysToo() {
		RecyclerView list = openList();
		Podcast19158 podcast = (Podcast19158) list.getContext();
		assertEquals("Tausiyah 2", ((TextView) list.getChildAt(1).findViewById(R.id.title_text)).getText());
		assertTrue(contextMenu(podcast, list.getChildAt(1), 15));
		await(() -> audio.isPlaying() && audio.currentIndex == 1);
		assertTrue(contextMenu(podcast, list.getChildAt(1), 17));
		await(audio::isStopped);

		list.getChildAt(0).performClick();
		Podcast19158_Episode episode = Robolectric.buildActivity(Podcast19158_Episode.class,
				shadowOf(podcast).getNextStartedActivity()).setup().get();
		await(() -> true);
		assertEquals("Tausiyah 1", text(episode, R.id.title_text));
		episode.findViewById(R.id.play).performClick();
		await(() -> audio.isPlaying() && audio.currentIndex == 0);
		episode.findViewById(R.id.pause).performClick();
		await(audio::isPaused);
	}

	@Test
	public void clearsTheDownloadedFlagOfAMissingFile() {
		openList();
		await(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> (PKG + ".AudioCache.broadcast.LOADED").equals(i.getAction())));
		AudioCacheService cache = service(AudioCacheService.class);
		cache.setCached("episode1.wav", true);
		openList();
		// The cache reporting this list's file loaded runs the sync, now that the playlist is there
		cache.sendBroadcast(new Intent(PKG + ".AudioCache.broadcast.LOADED").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(PKG + ".extra.FILENAME", "Podcast19158_cache.dat"));
		await(() -> !cache.isCached("episode1.wav"));
	}
}
