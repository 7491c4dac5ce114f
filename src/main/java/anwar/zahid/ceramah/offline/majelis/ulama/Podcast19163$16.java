package anwar.zahid.ceramah.offline.majelis.ulama;

/**
 * Fills the track info fields for item and shows dialog 2 in place of dialog 3.
 */
final class Podcast19163$16 implements InfoCallback {
    @Override
    public final void onTrackInfo(TrackInfo info) {
        podcast.removeDialog(3);
        Podcast19163.access$4600(podcast);
        podcast.trackInfoTitle = item.trackName;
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
        Podcast19163.access$4400(podcast);
        podcast.showingTrackInfo = true;
        Podcast19163.access$4800(podcast);
        podcast.showDialog(2);
    }

    final Podcast19163 podcast;
    final AudioItem item;

    Podcast19163$16(Podcast19163 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        item = audioItem;
    }
}
