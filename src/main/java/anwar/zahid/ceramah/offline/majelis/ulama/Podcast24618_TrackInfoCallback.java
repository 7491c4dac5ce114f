/*
 * Applies a TrackInfo fetched for one AudioItem to Podcast24618 and opens dialog 2 in place of
 * dialog 3. The title and description come from the item, and the artist, album and year come from
 * the tags.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

final class Podcast24618_TrackInfoCallback
        implements InfoCallback {
    final Podcast24618 outer;
    final AudioItem item;

    Podcast24618_TrackInfoCallback(Podcast24618 podcast, AudioItem audioitem) {
        outer = podcast;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.pendingTrack = null;
        outer.trackInfoTitle = item.title;
        if (trackinfo != null) {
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
