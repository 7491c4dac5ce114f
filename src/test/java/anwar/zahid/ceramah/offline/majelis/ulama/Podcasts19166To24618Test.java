/*
 * Covers cases of Podcast19166, Podcast19170 and Podcast24618 beyond PodcastVariantsTest. The
 * 19166 and 24618 episode screens must play while the cache service cannot be bound. The 19166
 * playlist manager saves and reloads its playlist through direct onHandleIntent calls. A 19170
 * episode screen plays a file path from a playlist swapped in after the row click, and the 24618
 * episode screen shows and shares the item's artist.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import static anwar.zahid.ceramah.offline.majelis.ulama.PodcastTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Checks the behaviour particular to Podcast19166, Podcast19170 and Podcast24618: playing without
 * the cache service, loading the saved playlist, playing a local file and showing and sharing the
 * speaker and date. The checks they share with the other podcast screens are in
 * PodcastVariantsTest.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcasts19166To24618Test {
	private AudioService audio;

	@Before
	public void setUp() throws Exception {
		PodcastTestSupport.setUp();
		audio = service(AudioService.class);
	}

	@Test
	public void theEpisodeScreensOf19166And24618PlayWithoutTheCacheService() {
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(PKG + ".AudioCache.action.START");
		// The array is built first, so both lists and episode screens are open before either
		// plays.
		for (Activity episode : new Activity[] {openEpisode(openList(Podcast19166.class), 1, Podcast19166_Episode.class),
				openEpisode(openList(Podcast24618.class), 0, Podcast24618_Episode.class)}) {
			episode.findViewById(R.id.play).performClick();
			// Matching the playing item's title to the screen's title text avoids naming each
			// podcast's file.
			await(() -> audio.isPlaying() && audio.getCurrentItem().title.equals(text(episode, R.id.title_text)));
		}
	}

	@Test
	public void podcast19166ManagerLoadsTheSavedPlaylist() {
		// Only created, never bound or started, so each intent is run by calling onHandleIntent on
		// this thread.
		Podcast19166_PlaylistManager manager = Robolectric.buildService(Podcast19166_PlaylistManager.class).create().get();
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(manager);
		builder.folder = "Podcast19166/podcast_playlist_574847_547916_19166";
		Podcast19166_PlaylistManager.setCurrentPlaylist(builder.fromResources(manager, R.array.Podcast19166_track_files,
				R.array.Podcast19166_track_titles, R.array.Podcast19166_track_descriptions,
				R.array.Podcast19166_track_types).build());
		String action = PKG + ".Podcast19166.PlaylistManager.action.";
		Intent save = new Intent(action + "SAVE").putExtra(PKG + ".PlaylistManager.extra.FILENAME", "p.json");
		manager.onHandleIntent(save);
		// With the current playlist cleared, a size of 3 afterwards can only come from the file
		// that SAVE wrote.
		Podcast19166_PlaylistManager.setCurrentPlaylist(null);
		// LOAD reuses the SAVE intent with only the action changed, so both name p.json.
		manager.onHandleIntent(new Intent(save).setAction(action + "LOAD"));
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The load notice must be the last broadcast sent.
		assertTrue(sent.get(sent.size() - 1).getAction().endsWith("PLAYLIST_LOADED"));
		assertEquals(3, Podcast19166_PlaylistManager.getCurrentPlaylist().size());
	}

	@Test
	public void podcast19170EpisodeScreenPlaysALocalFile() {
		Podcast19170 podcast = openList(Podcast19170.class);
		row(podcast, 0).performClick();
		// Keeps the intent the row click started, then swaps the playlist before the screen is
		// built from that intent.
		Intent intent = shadowOf(podcast).getNextStartedActivity();
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(podcast);
		builder.folder = "Podcast19170/local";
		Podcast19170_PlaylistManager.setCurrentPlaylist(builder.addTracks(new String[] {"/sdcard/talk.wav"},
				new String[] {"Talk"}, new String[] {""}, new String[] {"file"}).build());
		Podcast19170_Episode episode = Robolectric.buildActivity(Podcast19170_Episode.class, intent).setup().get();
		episode.findViewById(R.id.play).performClick();
		await(() -> audio.isPlaying() && audio.getCurrentItem().uri.equals("/sdcard/talk.wav"));
	}

	@Test
	public void podcast24618EpisodeSharesTheSpeakerAndTheDateOnce() {
		Podcast24618_Episode episode = openEpisode(openList(Podcast24618.class), 0, Podcast24618_Episode.class);
		AudioItem item = Podcast24618_PlaylistManager.getCurrentPlaylist().getItem(0);
		// Set after the screen opened, so the share text must take artist and date from the item
		// when shared.
		item.artist = "Ustaz";
		item.date = "Mon, 02 Jan 2023 10:00:00 +0000";
		assertTrue(option(episode, R.id.share));
		assertEquals("Listening to Ceramah 1 (Ustaz, Jan 2, 2023) episode1.wav",
				shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void podcast24618EpisodeShowsTheSpeaker() {
		Podcast24618 podcast = openList(Podcast24618.class);
		Podcast24618_PlaylistManager.getCurrentPlaylist().getItem(0).artist = "Ustaz";
		Podcast24618_Episode episode = openEpisode(podcast, 0, Podcast24618_Episode.class);
		// Visibility is checked as well as text, since a hidden view could still hold the name.
		assertEquals(View.VISIBLE, episode.findViewById(R.id.artist_text).getVisibility());
		assertEquals("Ustaz", text(episode, R.id.artist_text));
	}
}
