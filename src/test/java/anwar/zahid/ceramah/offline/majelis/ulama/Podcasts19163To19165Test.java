package anwar.zahid.ceramah.offline.majelis.ulama;

import static anwar.zahid.ceramah.offline.majelis.ulama.PodcastTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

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
		Podcast19163 podcast = open(Podcast19163.class, 3);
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

	@Test
	public void podcast19164ListsPlaysAndOpensItsEpisodeScreen() {
		Podcast19164 podcast = open(Podcast19164.class, 3);
		assertTrue(contextMenu(podcast, row(podcast, 0), 15));
		await(() -> audio.isPlaying() && audio.currentIndex == 0);

		Podcast19164_Episode episode = tapRow(podcast, 1, Podcast19164_Episode.class);
		assertEquals("Tausiyah 2", text(episode, R.id.title_text));
		episode.findViewById(R.id.play).performClick();
		await(() -> audio.isPlaying() && audio.currentIndex == 1);
		episode.findViewById(R.id.pause).performClick();
		await(audio::isPaused);
	}

	/** Only a manager that is loading or expanding keeps the list from being built. */
	@Test
	public void podcast19164WaitsForItsManagerOnlyWhileItLoadsOrExpands() {
		SharedPreferences manager = RuntimeEnvironment.getApplication().getSharedPreferences(
				PKG + ".Podcast19164.PlaylistManager", 0);
		manager.edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
		assertNull(((RecyclerView) AppTestSupport.open(Podcast19164.class).findViewById(R.id.recycler)).getAdapter());
		manager.edit().putString("STATUS", PlaylistStatus.SAVED.name()).commit();
		open(Podcast19164.class, 3);
	}

	/** Podcast19164 switches the cache to its own file without losing the other podcast's positions. */
	@Test
	public void podcast19164KeepsTheSavedPositionsOfTheCacheItReplaces() {
		AudioCacheService cache = service(AudioCacheService.class);
		Map<String, Integer> loads = new HashMap<>();
		IntentFilter loaded = new IntentFilter(PKG + ".AudioCache.broadcast.LOADED");
		loaded.addCategory(Intent.CATEGORY_DEFAULT);
		cache.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				loads.merge(intent.getStringExtra(PKG + ".extra.FILENAME"), 1, Integer::sum);
			}
		}, loaded, Context.RECEIVER_NOT_EXPORTED);
		open(Podcast19163.class, 3);
		await(() -> loads.get("Podcast19163_cache.dat") != null);
		cache.setPriority("episode2.wav", 1234);
		open(Podcast19164.class, 3);
		await(() -> loads.get("Podcast19164_cache.dat") != null);
		assertEquals(-1, cache.getPriority("episode2.wav"));
		open(Podcast19163.class, 3);
		await(() -> loads.get("Podcast19163_cache.dat") == 2);
		assertEquals(1234, cache.getPriority("episode2.wav"));
	}

	@Test
	public void podcast19165ListsPlaysAndOpensItsEpisodeScreen() {
		Podcast19165 podcast = open(Podcast19165.class, 3);
		assertTrue(contextMenu(podcast, row(podcast, 2), 14));
		await(() -> audio.isPlaying() && audio.isStreaming());

		Podcast19165_Episode episode = tapRow(podcast, 0, Podcast19165_Episode.class);
		assertEquals("Kuliah 1", text(episode, R.id.title_text));
		episode.findViewById(R.id.play).performClick();
		await(() -> audio.isPlaying() && audio.currentIndex == 0);
		assertTrue(option(episode, R.id.stop));
		await(audio::isStopped);
	}

	/** In download mode the episode screen downloads a remote episode, then plays the download. */
	@Test
	public void podcast19165EpisodeDownloadsARemoteEpisodeBeforePlayingIt() {
		PreferenceManager.getDefaultSharedPreferences(audio).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		Podcast19165_Episode episode = tapRow(open(Podcast19165.class, 3), 2, Podcast19165_Episode.class);
		episode.findViewById(R.id.play).performClick();
		await(audio::isPlaying);
		assertTrue(audio.isPlayingFromCache());
	}
}
