package anwar.zahid.ceramah.offline.majelis.ulama;

/**
 * Forwards a fetched result for item to access$2600 together with the podcast.
 */
final class Podcast19163$15 implements MetadataFetchTask.DownloadCallback {
    @Override
    public final void onResult(TrackInfo2 result) {
        Podcast19163.access$2600(podcast, item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned html in lastHtml. All other codes are
        // ignored.
        switch (errorCode) {
            case -3:
            case -1: {
                podcast.lastHtml = html;
            } break;
            default:
                break;
        }
    }

    final Podcast19163 podcast;
    final AudioItem item;

    Podcast19163$15(Podcast19163 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        item = audioItem;
    }

}
