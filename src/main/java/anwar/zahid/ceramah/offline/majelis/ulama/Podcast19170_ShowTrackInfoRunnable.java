/*
 * A Runnable that swaps dialog 3 for dialog 2 on Podcast19170. It fills the track-info fields from
 * the AudioItem alone, with no TrackInfo or TrackInfo2 involved.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

final class Podcast19170_ShowTrackInfoRunnable
        implements Runnable {
    final Podcast19170 podcast;
    final AudioItem item;

    Podcast19170_ShowTrackInfoRunnable(Podcast19170 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's title and description. Every other field is blanked,
        // as in the null-info case.
        this.podcast.removeDialog(3);
        // The task reference and the pending item are dropped, so the podcast no longer holds the
        // finished request.
        this.podcast.trackInfoTaskRef = null;
        this.podcast.pendingTrackItem = null;
        this.podcast.trackInfoScrollY = 0;
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
