package anwar.zahid.ceramah.offline.majelis.ulama;

import static anwar.zahid.ceramah.offline.majelis.ulama.PodcastTestSupport.*;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Every podcast lists its remote episode, then downloads and deletes the feed's remote episode from its row. */
@RunWith(RobolectricTestRunner.class)
public class PodcastVariantsTest {

	@Before
	public void setUp() throws Exception {
		PodcastTestSupport.setUp();
	}

	@Test
	public void everyPodcastDownloadsAndDeletesItsRemoteEpisode() throws Exception {
		HomeActivity home = AppTestSupport.launchHome();
		AudioCacheService cache = service(AudioCacheService.class);
		for (String name : new String[] {"Podcast19153", "Podcast19158", "Podcast19159", "Podcast19160", "Podcast19161",
				"Podcast19163", "Podcast19164", "Podcast19165", "Podcast19166", "Podcast19170", "Podcast24618"}) {
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(
					Class.forName(PKG + "." + name).asSubclass(Activity.class), AppTestSupport.tapEntry(home, name)).setup();
			Activity podcast = screen.get();
			RecyclerView list = (RecyclerView) podcast.findViewById(R.id.recycler);
			// Listed, and the podcast's own cache file loaded, so the download is kept in it
			await(() -> list.getChildCount() == 3 && shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()
					.stream().anyMatch(i -> (name + "_cache.dat").equals(i.getStringExtra(PKG + ".extra.FILENAME"))
							&& i.getAction().endsWith("AudioCache.broadcast.LOADED")));
			assertTrue(name, contextMenu(podcast, list.getChildAt(2), 12));
			await(() -> cache.isCached(REMOTE));
			assertTrue(name, contextMenu(podcast, list.getChildAt(2), 19));
			await(() -> !cache.isCached(REMOTE));
			screen.pause().stop().destroy();
		}
	}
}
