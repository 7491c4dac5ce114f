/*
 * Opens Podcast19153's track info dialog 2 for one item without fetched details, after removing
 * dialog 3. It clears the pending task and item, blanks artist, album, year and shoutcast, and
 * keeps the item's title and description.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

final class Podcast19153_ShowTrackInfoRunnable implements Runnable {
    final Podcast19153 outer;
    final AudioItem item;
    Podcast19153_ShowTrackInfoRunnable(Podcast19153 podcast, AudioItem audioitem) {
        outer = podcast;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackInfoItem = null;
        outer.trackInfoScrollY = 0;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        // Every field is set before this call, so dialog 2 shows this item's values.
        outer.showDialog(2);
    }
}
