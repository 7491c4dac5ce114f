/*
 * Completes a Podcast19163 track info request for one AudioItem. It drops the pending task and
 * item, fills the trackInfo fields from the item and the fetched TrackInfo, and opens dialog 2
 * after closing dialog 3.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

/**
 * Fills the track info fields for item and shows dialog 2 in place of dialog 3.
 */
final class Podcast19163_TrackInfoCallback implements InfoCallback {
    @Override
    public final void onTrackInfo(TrackInfo info) {
        podcast.removeDialog(3);
        podcast.pendingTask = null;
        podcast.pendingItem = null;
        podcast.trackInfoTitle = item.title;
        // A null info blanks artist, album and year rather than leaving another track's values,
        // and dialog 2 still opens.
        if (info != null) {
            podcast.trackInfoArtist = info.artist;
            podcast.trackInfoAlbum = info.album;
            podcast.trackInfoYear = info.year;
        }
        else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.showingTrackInfo = true;
        podcast.trackInfoScrollY = 0;
        podcast.showDialog(2);
    }

    final Podcast19163 podcast;
    final AudioItem item;

    Podcast19163_TrackInfoCallback(Podcast19163 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        item = audioItem;
    }
}
