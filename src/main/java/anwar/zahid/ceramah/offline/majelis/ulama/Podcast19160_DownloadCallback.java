/*
 * Receives the outcome of a MetadataFetchTask download for one AudioItem: a result goes to the
 * screen's loadTrackInfo with that item, while an error only records the returned text.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

final class Podcast19160_DownloadCallback implements MetadataFetchTask.DownloadCallback
{

    Podcast19160_DownloadCallback(Podcast19160 podcast, AudioItem audioItem)
    {
        outer = podcast;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo)
    {
        // The item comes from the constructor, not from the result.
        outer.loadTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        switch (errorCode)
        {
        case -3:
        case -1:
            // only these error codes keep the returned text
            outer.lastBadHtml = html;
            break;
        default:
            break;
        }
    }

    final Podcast19160 outer;
    final AudioItem item;
}
