/*
 * Receives a track-info lookup result for one AudioItem and shows it on the Podcast19158 screen:
 * removes dialog 3, clears the screen's lookup references, fills its trackInfo fields and opens
 * dialog 2.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

final class Podcast19158_TrackInfoCallback implements InfoCallback {
    final Podcast19158 outer;
    final AudioItem item;

    Podcast19158_TrackInfoCallback(Podcast19158 podcast, AudioItem item) {
        outer = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year instead of
        // nulls.
        if(trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.trackInfoScrollY = 0;
        outer.showDialog(2);  // track info dialog
    }
}
