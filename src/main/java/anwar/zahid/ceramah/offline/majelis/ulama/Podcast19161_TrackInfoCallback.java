/*
 * Shows the track-info lookup result for one AudioItem on the Podcast19161 screen: removes dialog
 * 3, clears pendingLoadTask and pendingItem, fills the trackInfo fields from the item and the
 * result, and opens dialog 2.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

final class Podcast19161_TrackInfoCallback implements InfoCallback {
    Podcast19161_TrackInfoCallback(Podcast19161 outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }
    final Podcast19161 outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo2) {
        outer.removeDialog(3);
        outer.pendingLoadTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        // A null result gives empty artist, album and year but still opens the dialog.
        if(trackInfo2 != null) {
            outer.trackInfoArtist = trackInfo2.artist;
            outer.trackInfoAlbum = trackInfo2.album;
            outer.trackInfoYear = trackInfo2.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.trackInfoScrollY = 0;
        outer.showDialog(2);
    }
}
