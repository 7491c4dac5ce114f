/*
 * Receives the outcome of a metadata fetch for one AudioItem of Podcast19158. A result goes on to
 * showTrackInfo together with that item, while error text is kept in lastBadHtml only for some
 * codes.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

final class Podcast19158_DownloadCallback implements MetadataFetchTask.DownloadCallback {
    final Podcast19158 outer;
    final AudioItem item;

    Podcast19158_DownloadCallback(Podcast19158 podcast, AudioItem item) {
        outer = podcast;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 trackinfo2) {
        outer.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i) {
        // Codes -3 and -1 keep the message in lastBadHtml. Every other error code is dropped.
        switch (i) {
            case -3:
            case -1:
                outer.lastBadHtml = s;
                break;

            default:
                break;
        }
    }
}
