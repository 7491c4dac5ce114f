/*
 * Opens dialog 2 on the Podcast19161 screen for one AudioItem without fetched details: removes
 * dialog 3, clears pendingLoadTask and pendingItem, resets the scroll offset and fills title and
 * description from the item, leaving artist, album, year and shoutcast empty.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

final class Podcast19161_ShowTrackInfoRunnable implements Runnable {
    Podcast19161_ShowTrackInfoRunnable(Podcast19161 outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }
    final Podcast19161 outer;
    final AudioItem item;

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.pendingLoadTask = null;
        outer.pendingItem = null;
        outer.trackInfoScrollY = 0;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}
