package anwar.zahid.ceramah.offline.majelis.ulama;

import static anwar.zahid.ceramah.offline.majelis.ulama.PodcastTestSupport.*;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Podcast19158 list's slip (its other jobs: PodcastVariantsTest). */
@RunWith(RobolectricTestRunner.class)
public class Podcast19158Test {

	@Before
	public void setUp() throws Exception {
		PodcastTestSupport.setUp();
	}

	@Test
	public void clearsTheDownloadedFlagOfAMissingFile() {
		openList(Podcast19158.class);
		await(() -> broadcasts().stream()
				.anyMatch(i -> (PKG + ".AudioCache.broadcast.LOADED").equals(i.getAction())));
		AudioCacheService cache = service(AudioCacheService.class);
		cache.setCached("episode1.wav", true);
		openList(Podcast19158.class);
		// The cache reporting this list's file loaded runs the sync, now that the playlist is there
		cache.sendBroadcast(new Intent(PKG + ".AudioCache.broadcast.LOADED").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(PKG + ".extra.FILENAME", "Podcast19158_cache.dat"));
		await(() -> !cache.isCached("episode1.wav"));
	}
}
