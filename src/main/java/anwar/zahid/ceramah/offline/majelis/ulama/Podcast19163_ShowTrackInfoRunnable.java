/*
 * Opens dialog 2 on the Podcast19163 screen for one AudioItem with no fetched details: removes
 * dialog 3, clears pendingTask and pendingItem, resets the scroll offset, takes title and
 * description from the item and sets the other fields empty.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

final class Podcast19163_ShowTrackInfoRunnable implements Runnable {
    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.pendingTask = null;
        podcast.pendingItem = null;
        podcast.trackInfoScrollY = 0;
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

    final Podcast19163 podcast;
    final AudioItem item;

    Podcast19163_ShowTrackInfoRunnable(Podcast19163 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        item = audioItem;
    }
}
