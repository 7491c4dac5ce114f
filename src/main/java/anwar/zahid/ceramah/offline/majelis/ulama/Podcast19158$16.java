package anwar.zahid.ceramah.offline.majelis.ulama;

final class Podcast19158$16 implements InfoCallback {
    final Podcast19158 outer;
    final AudioItem item;

    Podcast19158$16(Podcast19158 podcast, AudioItem item) {
        outer = podcast;
        this.item = item;
    }

    @Override
    public final void onItemInfoLoaded(TrackInfo trackinfo) {
        // The fields are filled before showDialog(2) so the dialog shows them.
        outer.removeDialog(3);
        Podcast19158.access$4600(outer);
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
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
        Podcast19158.access$4400(outer);
        outer.showingTrackInfo = true;
        Podcast19158.access$4800(outer);
        outer.showDialog(2);  // track info dialog
    }
}
