/*
 * Each test starts from PodcastTestSupport.setUp and the service it returns. The test then drives
 * the service and polls with await until it reaches the wanted state, checking the cache
 * broadcasts that sent() collects.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import static anwar.zahid.ceramah.offline.majelis.ulama.PodcastTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The download states of AudioCacheService and the cache file it saves and loads. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		PodcastTestSupport.setUp();
		cache = service(AudioCacheService.class);
	}

	/** The cache broadcasts sent so far, each as its name and its status, URI or file name. */
	private static List<String> sent() {
		// Each entry is the action's last segment plus the first non-null of STATUS, FROM_URI and
		// FILENAME, e.g. "STATUS_CHANGE QUEUED".
		List<String> names = new ArrayList<>();
		for (Intent intent : broadcasts()) {
			String action = intent.getAction();
			// Other broadcasts are skipped, so the list holds only the cache's own.
			if (action.startsWith(PKG + ".AudioCache.broadcast.")) {
				String value = intent.getStringExtra(PKG + ".extra.STATUS");
				value = value != null ? value : intent.getStringExtra(PKG + ".extra.FROM_URI");
				value = value != null ? value : intent.getStringExtra(PKG + ".extra.FILENAME");
				names.add(action.substring(action.lastIndexOf('.') + 1) + " " + value);
			}
		}
		return names;
	}

	@Test
	public void aDownloadIsQueuedRunsEndsCachedAndIsThenAlreadyInTheCache() {
		assertTrue(cache.downloadAudio(REMOTE, false, false));
		await(() -> cache.isCached(REMOTE));
		// The whole sequence is compared, so an added, missing or reordered broadcast fails the
		// test.
		assertEquals(List.of("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING " + REMOTE,
				"STATUS_CHANGE DOWNLOADED", "DOWNLOADED " + REMOTE), sent());
		// A second request with the third argument true reports ALREADY_IN_CACHE and leaves the
		// status READY.
		assertTrue(cache.downloadAudio(REMOTE, false, true));
		assertEquals(CacheItem.CacheStatus.READY, cache.getStatus(REMOTE));
		assertEquals("ALREADY_IN_CACHE " + REMOTE, sent().get(sent().size() - 1));
	}

	@Test
	public void aCancelledDownloadIsBroadcastWithItsUriAndReportsNoError() {
		held = true;
		cache.downloadAudio(REMOTE, false, false);
		await(() -> cache.getStatus(REMOTE) == CacheItem.CacheStatus.DOWNLOADING);
		cache.cancelDownload(REMOTE);
		releaseCancelledDownload();
		// Waits a fixed 1.5 s so that a late ERROR broadcast would have arrived before the checks.
		long end = System.currentTimeMillis() + 1500;
		await(() -> System.currentTimeMillis() > end);
		assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getStatus(REMOTE));
		assertTrue(sent().contains("CANCELLED " + REMOTE));
		assertFalse(sent().contains("ERROR " + REMOTE));
	}

	@Test
	public void theCacheIsSavedAndLoadedAgainWhenAnotherFileIsRequested() {
		cache.requestFile("A_cache.dat");
		await(() -> sent().contains("LOADED A_cache.dat"));
		cache.setPriority(REMOTE, 1200);
		cache.requestFile("B_cache.dat");
		await(() -> sent().contains("LOADED B_cache.dat"));
		// B's cache has no entry for REMOTE, so the priority reads -1. Loading A again brings back
		// 1200, which shows the value was saved with A.
		assertEquals(-1, cache.getPriority(REMOTE));
		cache.requestFile("A_cache.dat");
		await(() -> cache.getPriority(REMOTE) == 1200);
	}
}
