/*
 * Shows Podcast19158's track info dialog for one item with no fetched details. After removing
 * dialog 3 and clearing infoTask and pendingItem, it keeps only the item's title and description
 * and blanks the other fields.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

final class Podcast19158_ShowTrackInfoRunnable implements Runnable {
    final Podcast19158 outer;
    final AudioItem item;

    Podcast19158_ShowTrackInfoRunnable(Podcast19158 podcast, AudioItem item) {
        outer = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.pendingItem = null;
        outer.trackInfoScrollY = 0;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);  // track info dialog
    }
}
