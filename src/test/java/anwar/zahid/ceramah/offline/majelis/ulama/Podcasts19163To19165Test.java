package anwar.zahid.ceramah.offline.majelis.ulama;

import static anwar.zahid.ceramah.offline.majelis.ulama.PodcastTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Checks the behaviour particular to Podcast19164 and Podcast19165: waiting for the playlist
 * manager, keeping saved positions when the cache is replaced, downloading a remote episode before
 * playing it and showing the paused time. Their shared checks, and all of Podcast19163's, are in
 * PodcastVariantsTest.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcasts19163To19165Test {
	private AudioService audio;

	@Before
	public void setUp() throws Exception {
		PodcastTestSupport.setUp();
		audio = service(AudioService.class);
	}

	/** Only a manager that is loading or expanding keeps the list from being built. */
	@Test
	public void podcast19164WaitsForItsManagerOnlyWhileItLoadsOrExpands() {
		SharedPreferences manager = RuntimeEnvironment.getApplication().getSharedPreferences(
				PKG + ".Podcast19164.PlaylistManager", 0);
		manager.edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
		assertNull(((RecyclerView) AppTestSupport.open(Podcast19164.class).findViewById(R.id.recycler)).getAdapter());
		manager.edit().putString("STATUS", PlaylistStatus.SAVED.name()).commit();
		openList(Podcast19164.class);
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
		openList(Podcast19163.class);
		await(() -> loads.get("Podcast19163_cache.dat") != null);
		cache.setPriority("episode2.wav", 1234);
		openList(Podcast19164.class);
		await(() -> loads.get("Podcast19164_cache.dat") != null);
		assertEquals(-1, cache.getPriority("episode2.wav"));
		openList(Podcast19163.class);
		await(() -> loads.get("Podcast19163_cache.dat") == 2);
		assertEquals(1234, cache.getPriority("episode2.wav"));
	}

	/** In download mode the episode screen downloads a remote episode, then plays the download. */
	@Test
	public void podcast19165EpisodeDownloadsARemoteEpisodeBeforePlayingIt() {
		PreferenceManager.getDefaultSharedPreferences(audio).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		Podcast19165_Episode episode = openEpisode(openList(Podcast19165.class), 2, Podcast19165_Episode.class);
		episode.findViewById(R.id.play).performClick();
		await(audio::isPlaying);
		assertTrue(audio.isPlayingFromCache());
	}

	/** Paused, the episode screen shows the time it stopped at. */
	@Test
	public void podcast19165EpisodeShowsThePausedTime() {
		Podcast19165_Episode episode = openEpisode(openList(Podcast19165.class), 0, Podcast19165_Episode.class);
		View time = episode.findViewById(R.id.time_current);
		episode.findViewById(R.id.play).performClick();
		await(audio::isPlaying);
		await(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			return time.getVisibility() == View.INVISIBLE;
		});
		episode.findViewById(R.id.pause).performClick();
		await(audio::isPaused);
		assertEquals(View.VISIBLE, time.getVisibility());
	}
}
