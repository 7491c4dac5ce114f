/*
 * Turns a TrackInfo result for one AudioItem into Podcast19153's track info dialog. It clears the
 * pending task and item, takes the title and description from the item and artist, album and year
 * from the result, then shows dialog 2.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

final class Podcast19153_TrackInfoCallback implements InfoCallback {
    final Podcast19153 outer;
    final AudioItem item;
    Podcast19153_TrackInfoCallback(Podcast19153 podcast, AudioItem audioitem) {
        outer = podcast;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown with the new details.
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackInfoItem = null;
        outer.trackInfoTitle = item.title;
        // A null result still opens dialog 2, with artist, album and year set to empty strings
        // instead of keeping another track's values.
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
        outer.showDialog(2);
    }
}
