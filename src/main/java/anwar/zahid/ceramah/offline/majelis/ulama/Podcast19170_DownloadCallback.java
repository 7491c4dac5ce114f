/*
 * Routes a MetadataFetchTask outcome for one AudioItem back to Podcast19170. A TrackInfo2 result
 * goes to showTrackInfo along with that item, and onError may record the returned HTML.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

final class Podcast19170_DownloadCallback
        implements MetadataFetchTask.DownloadCallback {
    final Podcast19170 podcast;
    /**
     * The item whose info was requested, kept so the result is shown against it.
     */
    final AudioItem item;

    Podcast19170_DownloadCallback(Podcast19170 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 info) {
        podcast.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 keep the returned HTML on the podcast. Any other code discards it.
        switch (errorCode) {
            default:
                break;
            case -3:
            case -1:
                podcast.lastBadHtml = html;
                break;
        }
    }
}
