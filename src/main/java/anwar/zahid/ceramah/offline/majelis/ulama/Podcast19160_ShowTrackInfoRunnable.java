/*
 * Opens dialog 2 on the Podcast19160 screen for one AudioItem with no fetched details: removes
 * dialog 3, clears the pending task and track, and fills title and description from the item with
 * the other fields empty.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

final class Podcast19160_ShowTrackInfoRunnable
    implements Runnable
{

    Podcast19160_ShowTrackInfoRunnable(Podcast19160 podcast, AudioItem audioItem)
    {
        outer = podcast;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrack = null;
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

    final Podcast19160 outer;
    final AudioItem item;
}
