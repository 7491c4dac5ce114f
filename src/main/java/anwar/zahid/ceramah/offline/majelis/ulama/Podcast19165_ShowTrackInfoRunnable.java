package anwar.zahid.ceramah.offline.majelis.ulama;

final class Podcast19165_ShowTrackInfoRunnable
    implements Runnable
    {
        @Override
        public final void run()
        {
            // Same result as a null track info in Podcast19165_TrackInfoCallback, except that the scroll offset is
            // reset before the fields are filled rather than after.
            mainActivity.removeDialog(3);
            mainActivity.trackInfoTask = null;
        mainActivity.pendingTrack = null;
            mainActivity.trackInfoScrollY = 0;
            // Only the item's own title and description are shown; the other fields are blanked.
            mainActivity.trackInfoTitle = item.title;
            mainActivity.trackInfoArtist = "";
            mainActivity.trackInfoAlbum = "";
            mainActivity.trackInfoYear = "";
            mainActivity.trackInfoShoutcast = "";
            mainActivity.trackInfoDescription = item.description;
            mainActivity.showingTrackInfo = true;
            mainActivity.showDialog(2);
        }

        final Podcast19165 mainActivity;
        final AudioItem item;

        Podcast19165_ShowTrackInfoRunnable(Podcast19165 Podcast19165, AudioItem audioitem)
        {
            mainActivity = Podcast19165;
            item = audioitem;
        }
    }
