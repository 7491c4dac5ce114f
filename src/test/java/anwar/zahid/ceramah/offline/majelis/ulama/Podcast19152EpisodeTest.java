/*
 * Drives the episode screen of Podcast19152 under Robolectric. Each test opens the podcast list,
 * then either taps a row or builds the episode activity from an intent, and acts through buttons,
 * options and context menus. It then waits on the shared audio service and on the screen's texts.
 * Setup comes from the shared podcast test support, which also supplies the held flag and the
 * remote episode address used here.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import static anwar.zahid.ceramah.offline.majelis.ulama.PodcastTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The episode screen, opened by a row tap on the Podcast19152 entry of the home screen. */
@RunWith(RobolectricTestRunner.class)
public class Podcast19152EpisodeTest {
	/**
	 * Set by openEpisode, so tests can still reach the podcast list behind the episode screen.
	 */
	private Podcast19152 podcast;
	private AudioService audio;

	@Before
	public void setUp() throws Exception {
		PodcastTestSupport.setUp();
		// Tests read playback state from this service instance.
		audio = service(AudioService.class);
	}

	private Podcast19152_Episode openEpisode(int row) {
		podcast = openPodcast();
		// The row click makes the podcast list start the episode screen; that started intent, with
		// the row's track index, is used to build the activity.
		row(podcast, row).performClick();
		Podcast19152_Episode episode = Robolectric.buildActivity(Podcast19152_Episode.class,
				shadowOf(podcast).getNextStartedActivity()).setup().get();
		await(() -> true);
		return episode;
	}

	@Test
	public void showsTheEpisodeAndPlaysSeeksPausesRewindsAndStopsIt() {
		Podcast19152_Episode episode = openEpisode(2);
		assertEquals("Ceramah 3", text(episode, R.id.title_text));
		// Row 2 is shown one-based, as the third of three tracks.
		assertEquals("3 of 3", text(episode, R.id.track_text));
		assertFalse(text(episode, R.id.date_text).isEmpty());
		assertEquals("The third talk", text(episode, R.id.description_text));
		// The third track lasts 65 seconds, shown as 1:05.
		assertEquals("1:05", text(episode, R.id.time_total));

		episode.findViewById(R.id.play).performClick();
		await(() -> audio.isPlaying() && episode.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
		assertTrue(audio.isStreaming());
		SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
		// The listener is called directly with fromUser true, as a drag would, asking for 1500 ms;
		// the current time keeps whole seconds, so it shows 0:01.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		await(() -> audio.getPosition() == 1500);
		assertEquals("0:01", text(episode, R.id.time_current));
		// The cache priority of the remote file follows the seek, so it becomes 1500.
		assertEquals(1500, service(AudioCacheService.class).getPriority(REMOTE));

		episode.findViewById(R.id.pause).performClick();
		await(() -> audio.isPaused() && text(episode, R.id.status_text).equals("Paused"));
		assertTrue(option(episode, R.id.rewind));
		await(() -> audio.getPosition() == 0);
		assertTrue(option(episode, R.id.stop));
		await(() -> audio.isStopped() && episode.findViewById(R.id.play).getVisibility() == View.VISIBLE);
	}

	@Test
	public void downloadsWithProgressCancelsDownloadsAgainAndDeletes() {
		Podcast19152_Episode episode = openEpisode(2);
		// With held set, the download stays in progress until releaseCancelledDownload, so the
		// Downloading state and its progress bar can be seen and cancelled.
		held = true;
		ProgressBar progress = (ProgressBar) episode.findViewById(R.id.download_progress);
		assertTrue(option(episode, R.id.download));
		await(() -> progress.getVisibility() == View.VISIBLE && text(episode, R.id.status_text).startsWith("Downloading"));
		assertTrue(option(episode, R.id.cancel_download));
		releaseCancelledDownload();
		await(() -> text(episode, R.id.status_text).equals("Download cancelled") && progress.getVisibility() == View.GONE);

		// After the cancel, a context-menu choice on the play button downloads the episode again,
		// this time to the end.
		assertTrue(contextMenu(episode, episode.findViewById(R.id.play), 12));
		await(() -> text(episode, R.id.status_text).equals("Downloaded"));
		// The button row's own context menu carries the delete choice; its toast confirms that the
		// file went.
		assertTrue(contextMenu(episode, episode.findViewById(R.id.buttons), 19));
		await(() -> text(episode, R.id.status_text).equals("Deleted"));
		assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void playInDownloadModeDownloadsThenPlaysTheDownload() {
		// The default play mode is written before the screen opens, so a plain play tap downloads
		// first and then plays from the cache.
		PreferenceManager.getDefaultSharedPreferences(audio).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		Podcast19152_Episode episode = openEpisode(2);
		episode.findViewById(R.id.play).performClick();
		await(audio::isPlaying);
		assertTrue(audio.isPlayingFromCache());
	}

	@Test
	public void goesToTheCurrentTrackSharesItPausesItFromTheButtonMenuAndOpensPreferences() {
		Podcast19152_Episode episode = openEpisode(1);
		// Playback is started from row 0 of the podcast list, not from this screen. This screen
		// shows track 2 of 3 until goto current track moves it to 1 of 3.
		assertTrue(contextMenu(podcast, row(podcast, 0), 15));
		await(audio::isPlaying);
		assertTrue(option(episode, R.id.goto_current_track));
		assertEquals("1 of 3", text(episode, R.id.track_text));

		assertTrue(option(episode, R.id.share));
		// The shared text for a playing track holds its title and its file name, with no date.
		assertEquals("Listening to Ceramah 1 episode1.wav",
				shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		// The pause button's context menu pauses playback as well.
		assertTrue(contextMenu(episode, episode.findViewById(R.id.pause), 16));
		await(audio::isPaused);
		assertTrue(option(episode, R.id.preferences));
		assertEquals(PodcastPreferences.class.getName(),
				shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Without a TRACK_INDEX extra the screen still starts, with an empty title.
	 */
	@Test
	public void opensWithoutATrackIndex() {
		podcast = openPodcast();
		Podcast19152_Episode episode = Robolectric.buildActivity(Podcast19152_Episode.class,
				new Intent(podcast, Podcast19152_Episode.class)).setup().get();
		await(() -> true);
		assertEquals("", text(episode, R.id.title_text));
	}

	@Test
	public void offersDeleteInTheToolbarOnceTheEpisodeIsDownloaded() {
		Podcast19152_Episode episode = openEpisode(2);
		assertTrue(option(episode, R.id.download));
		Toolbar toolbar = (Toolbar) episode.findViewById(R.id.toolbar);
		// The toolbar's delete item shows once the status reads Downloaded.
		await(() -> text(episode, R.id.status_text).equals("Downloaded") && toolbar.getMenu().findItem(R.id.delete).isVisible());
	}
}
