/*
 * Shows a track-info lookup result for one AudioItem on the Podcast19160 screen: removes dialog 3,
 * clears trackInfoTask and pendingTrack, copies the item's title and description and the result's
 * artist, album and year, then opens dialog 2.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

final class Podcast19160_TrackInfoCallback
    implements InfoCallback
{

    Podcast19160_TrackInfoCallback(Podcast19160 podcast, AudioItem audioItem)
    {
        outer = podcast;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrack = null;
        outer.trackInfoTitle = item.title;
        // On a null result the dialog still opens, with those three fields set to empty strings.
        if (trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else
        {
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

    final Podcast19160 outer;
    final AudioItem item;
}
