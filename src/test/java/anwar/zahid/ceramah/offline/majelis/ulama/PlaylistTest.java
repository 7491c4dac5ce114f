/*
 * Tests the playlist cursor on small playlists built from asset tracks. Each test sets the repeat
 * mode and current index directly, then checks what next, previous and the index lookups return.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The cursor rules of Playlist: moving on by repeat mode, index checks and sameness. */
public class PlaylistTest {

	/**
	 * Passes the file names as all three string arrays of addTracks and fills every track type
	 * with asset; the repeat mode is set on the public field after build.
	 */
	private static Playlist playlist(String id, Playlist.RepeatMode repeatMode, String... files) {
		String[] types = new String[files.length];
		java.util.Arrays.fill(types, "asset");
		Playlist playlist = new Playlist.PlaylistBuilder(id, "Title").addTracks(files, files, files, types).build();
		playlist.repeatMode = repeatMode;
		return playlist;
	}

	@Test
	public void nextStopsAtTheEndUnlessAllTracksRepeat() {
		Playlist playlist = playlist("P/list", Playlist.RepeatMode.OFF, "a", "b", "c");
		// On a new playlist a manual next lands on the first track, index 0.
		assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.setCurrentIndex(2);
		// At the last index with repeat off, the end of a track leaves the cursor where it is and
		// next returns false.
		assertFalse(playlist.next(Playlist.AdvanceReason.END_OF_TRACK));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(playlist.next(Playlist.AdvanceReason.END_OF_TRACK));
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void oneTrackRepeatsAtItsEndButMovesOnRequest() {
		Playlist playlist = playlist("P/list", Playlist.RepeatMode.ONE_TRACK, "a", "b", "c");
		playlist.setCurrentIndex(1);
		assertTrue(playlist.next(Playlist.AdvanceReason.END_OF_TRACK));
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void previousStopsAtTheStartUnlessAllTracksRepeat() {
		Playlist playlist = playlist("P/list", Playlist.RepeatMode.OFF, "a", "b", "c");
		playlist.setCurrentIndex(0);
		assertFalse(playlist.previous());
		assertEquals(0, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// With all tracks repeating, previous from index 0 wraps to the last index, 2 of three
		// tracks.
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void indexChecksRejectPositionsOutsideTheList() {
		Playlist playlist = playlist("P/list", Playlist.RepeatMode.OFF, "a", "b");
		assertFalse(playlist.isValidIndex(-1));
		assertFalse(playlist.isValidIndex(2));
		assertNull(playlist.getItem(2));
		assertNull(playlist.getUri(-1));
		assertFalse(playlist.isCurrentIndex(-1));
		assertEquals(1, playlist.indexOfUri("b"));
		// An empty item is in no playlist, so indexOf gives -1.
		assertEquals(-1, playlist.indexOf(AudioItem.empty()));
	}

	@Test
	public void aPlaylistIsTheSameByIdAndEqualOnlyToItself() {
		Playlist playlist = playlist("Podcast1/list", Playlist.RepeatMode.OFF, "a", "b");
		assertTrue(playlist.isEqualTo(playlist));
		// A second playlist with the same id and tracks still fails isEqualTo, while isSameAs
		// below needs only a matching id, even with one track fewer.
		assertFalse(playlist.isEqualTo(playlist("Podcast1/list", Playlist.RepeatMode.OFF, "a", "b")));
		Playlist shorter = playlist("Podcast1/list", Playlist.RepeatMode.OFF, "a");
		assertTrue(playlist.isSameAs(shorter));
		assertFalse(playlist.isEqualTo(shorter));
		assertFalse(playlist.isSameAs(playlist("Podcast2/list", Playlist.RepeatMode.OFF, "a", "b")));
		// The class name fragment is the id up to the slash: Podcast1 from Podcast1/list.
		assertEquals("Podcast1", playlist.classNameFragment);
	}
}
