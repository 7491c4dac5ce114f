/*
 * Applies a TrackInfo read for one AudioItem to Podcast19170. It clears the fetch's task and
 * pending item, fills the trackInfo fields from the item and the tags, resets the scroll to the
 * top and opens dialog 2.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

final class Podcast19170_TrackInfoCallback
        implements InfoCallback {
    final Podcast19170 podcast;
    final AudioItem item;

    Podcast19170_TrackInfoCallback(Podcast19170 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown. A null info still shows the item's title
        // and description, with blank artist, album and year.
        this.podcast.removeDialog(3);
        this.podcast.trackInfoTaskRef = null;
        this.podcast.pendingTrackItem = null;
        this.podcast.trackInfoTitle = this.item.title;
        if (info != null) {
            this.podcast.trackInfoArtist = info.artist;
            this.podcast.trackInfoAlbum = info.album;
            this.podcast.trackInfoYear = info.year;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        // trackInfoShoutcast is blanked on both branches, so a value left from an earlier stream
        // never shows here.
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.showingTrackInfo = true;
        this.podcast.trackInfoScrollY = 0;
        this.podcast.showDialog(2);
    }
}
