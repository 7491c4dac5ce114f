/*
 * Drives the Podcast19152 playlist manager by calling its intent handler directly, then reads the
 * last broadcast the application sent and the status the manager stored. setUp builds the manager
 * service and installs a current playlist with a fixed folder, which the expand and save actions
 * need. Tests clear that playlist to force a load from file or an error.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import static anwar.zahid.ceramah.offline.majelis.ulama.PodcastTestSupport.PKG;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.List;

/** The manager's load, expand and save states and broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class Podcast19152_PlaylistManagerTest {
	/**
	 * Prefix of every extra key the manager reads and writes, built from the package name.
	 */
	private static final String EXTRA = PKG + ".PlaylistManager.extra.";
	private Podcast19152_PlaylistManager manager;

	@Before
	public void setUp() throws Exception {
		PodcastTestSupport.setUp();
		manager = Robolectric.buildService(Podcast19152_PlaylistManager.class).create().get();
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(manager);
		builder.folder = "Podcast19152/podcast_playlist_574847_547916_19152";
		Podcast19152_PlaylistManager.setCurrentPlaylist(builder.build());
	}

	/** Handles the action and returns the last broadcast. */
	private Intent handle(String action, long maxAge) {
		// Every call carries the same file name, the four track arrays of Podcast19152 and the
		// save-after-expanding flag; only the action and the maximum age change.
		Intent intent = new Intent(PKG + ".Podcast19152.PlaylistManager.action." + action);
		intent.putExtra(EXTRA + "FILENAME", "playlist.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast19152_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast19152_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast19152_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast19152_track_types);
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		// The handler runs on the test thread, so its broadcasts can be read as soon as it
		// returns.
		manager.onHandleIntent(intent);
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	private static String name(Intent broadcast) {
		// The broadcast's kind is the text after the last dot of its action, such as
		// PLAYLIST_SAVED.
		return broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1);
	}

	@Test
	public void loadFindsNoFileThenExpandSavesAFileThatLoadsFresh() {
		// With no saved file yet, a load with a one-day maximum age, 86400000 ms, reports
		// NOT_FOUND.
		assertEquals("PLAYLIST_NOT_LOADED", name(handle("LOAD", 86400000L)));
		assertEquals(PlaylistStatus.NOT_FOUND, Podcast19152_PlaylistManager.readStatus(manager));

		assertEquals("PLAYLIST_SAVED", name(handle("EXPAND", 0)));
		assertEquals(PlaylistStatus.SAVED, Podcast19152_PlaylistManager.readStatus(manager));

		// Clearing the current playlist makes the next load read the file that the expand saved.
		Podcast19152_PlaylistManager.setCurrentPlaylist(null);
		assertEquals("PLAYLIST_LOADED", name(handle("LOAD", 86400000L)));
		assertEquals(PlaylistStatus.FRESH, Podcast19152_PlaylistManager.readStatus(manager));
		Playlist loaded = Podcast19152_PlaylistManager.getCurrentPlaylist();
		assertEquals(3, loaded.size());
		// The third track keeps its duration of 65 through save and load, and the folder comes
		// back as well.
		assertEquals(65, loaded.getItem(2).duration);
		assertEquals("Podcast19152/podcast_playlist_574847_547916_19152", loaded.folder);
	}

	@Test
	public void aSavedPlaylistOlderThanTheMaximumAgeIsStale() throws InterruptedException {
		assertEquals("PLAYLIST_SAVED", name(handle("SAVE", 0)));
		// Sleeping 5 ms makes the saved file older than the 1 ms maximum age of the load.
		Thread.sleep(5);
		Intent notLoaded = handle("LOAD", 1);
		assertEquals("PLAYLIST_NOT_LOADED", name(notLoaded));
		assertEquals("STALE", notLoaded.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void expandingOrSavingWithoutAPlaylistIsAnError() {
		Podcast19152_PlaylistManager.setCurrentPlaylist(null);
		Intent error = handle("EXPAND", 0);
		assertEquals("ERROR", name(error));
		assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
		// Saving without a playlist fails the same way, with its own status.
		assertEquals("ERROR_SAVING", handle("SAVE", 0).getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void aSavedFileThatDoesNotParseEndsTheLoadAsAnError() throws Exception {
		// Mode 0 writes a private file under the name the load reads, holding text that is not a
		// playlist.
		try (OutputStream out = manager.openFileOutput("playlist.json", 0)) {
			out.write("not a playlist".getBytes("UTF-8"));
		}
		Intent notLoaded = handle("LOAD", 86400000L);
		assertEquals("PLAYLIST_NOT_LOADED", name(notLoaded));
		assertEquals("ERROR_LOADING", notLoaded.getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_LOADING, Podcast19152_PlaylistManager.readStatus(manager));
	}

	@Test
	public void anExpandAfterACancelReportsOnlyTheCancel() {
		// The cancel goes through onStartCommand, as a started service receives it. The expand
		// handled afterwards reports CANCELLED_EXPANDING, which is also stored as the status.
		manager.onStartCommand(new Intent(PKG + ".Podcast19152.PlaylistManager.action.CANCEL"), 0, 1);
		Intent error = handle("EXPAND", 0);
		assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast19152_PlaylistManager.readStatus(manager));
	}
}
