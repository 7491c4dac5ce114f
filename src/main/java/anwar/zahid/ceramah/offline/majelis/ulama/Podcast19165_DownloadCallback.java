/*
 * Passes a MetadataFetchTask download for one AudioItem back to the Podcast19165 screen: a result
 * goes to showTrackInfo with the stored item.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

final class Podcast19165_DownloadCallback
    implements MetadataFetchTask.DownloadCallback
{
    @Override
    public final void onResult(TrackInfo2 trackinfo2)
    {
        mainActivity.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch (i)
        {
        default:
            return;

        // Only codes -3 and -1 keep the returned text, in lastHtml; the default case returns
        // without change.
        case -3:
        case -1:
            mainActivity.lastHtml = s;
            return;
        }
    }

    final Podcast19165 mainActivity;
    final AudioItem item;

    Podcast19165_DownloadCallback(Podcast19165 Podcast19165, AudioItem audioitem)
    {
        mainActivity = Podcast19165;
        item = audioitem;
    }
}
