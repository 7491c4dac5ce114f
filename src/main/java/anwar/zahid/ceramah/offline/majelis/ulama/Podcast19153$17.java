package anwar.zahid.ceramah.offline.majelis.ulama;

final class Podcast19153$17 implements Runnable {
    final Podcast19153 outer;
    final AudioItem item;
    Podcast19153$17(Podcast19153 podcast, AudioItem audioitem) {
        outer = podcast;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Podcast19153.clearTrackInfoDialog(outer);
        Podcast19153.saveTrackInfoState(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Podcast19153.refreshTrackInfoDialog(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
