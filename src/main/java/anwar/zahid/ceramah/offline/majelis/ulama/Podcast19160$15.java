package anwar.zahid.ceramah.offline.majelis.ulama;

/**
 * Callback bound to one AudioItem. On success the item and its fetched info go back to the outer
 * Podcast19160.
 */
final class Podcast19160$15 implements MetadataFetchTask.DownloadCallback
{

    Podcast19160$15(Podcast19160 podcast, AudioItem audioItem)
    {
        outer = podcast;
        item = audioItem;
    }

    @Override
    public final void onDownloaded(TrackInfo2 trackInfo)
    {
        Podcast19160.access$2600(outer, item, trackInfo);
    }

    @Override
    public final void onFailure(String html, int errorCode)
    {
        // Other codes leave lastBadHtml holding whatever an earlier failure stored.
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
