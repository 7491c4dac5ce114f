/*
 * Bridges a MetadataFetchTask download for one AudioItem back to the Podcast19163 screen, keeping
 * the item fixed at construction and sending errors to the screen's lastHtml field.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

/**
 * Forwards a fetched result for item to the podcast's showTrackInfo.
 */
final class Podcast19163_DownloadCallback implements MetadataFetchTask.DownloadCallback {
    @Override
    public final void onResult(TrackInfo2 result) {
        podcast.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        switch (errorCode) {
            // Only codes -3 and -1 keep the returned html; any other code changes nothing.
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

    Podcast19163_DownloadCallback(Podcast19163 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        item = audioItem;
    }

}
