/*
 * Shows a track-info lookup result for one AudioItem on the Podcast19165 screen: removes dialog 3,
 * clears trackInfoTask and pendingTrack, fills the trackInfo fields and opens dialog 2 with the
 * scroll offset reset to 0.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

final class Podcast19165_TrackInfoCallback
    implements InfoCallback
{
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        mainActivity.removeDialog(3);
        mainActivity.trackInfoTask = null;
        mainActivity.pendingTrack = null;
        mainActivity.trackInfoTitle = item.title;
        // Both branches set shoutcast to empty and the description from the item; they differ only
        // in whether artist, album and year come from the result or are empty strings.
        if (trackinfo != null)
        {
            mainActivity.trackInfoArtist = trackinfo.artist;
            mainActivity.trackInfoAlbum = trackinfo.album;
            mainActivity.trackInfoYear = trackinfo.year;
            mainActivity.trackInfoShoutcast = "";
            mainActivity.trackInfoDescription = item.description;
        } else
        {
            mainActivity.trackInfoArtist = "";
            mainActivity.trackInfoAlbum = "";
            mainActivity.trackInfoYear = "";
            mainActivity.trackInfoShoutcast = "";
            mainActivity.trackInfoDescription = item.description;
        }
        mainActivity.showingTrackInfo = true;
        mainActivity.trackInfoScrollY = 0;
        mainActivity.showDialog(2);
    }

    final Podcast19165 mainActivity;
    final AudioItem item;

    Podcast19165_TrackInfoCallback(Podcast19165 Podcast19165, AudioItem audioitem)
    {
        mainActivity = Podcast19165;
        item = audioitem;
    }
}
