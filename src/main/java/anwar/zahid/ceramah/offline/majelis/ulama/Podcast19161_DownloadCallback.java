/*
 * Routes a MetadataFetchTask download for one AudioItem to the Podcast19161 screen: a result goes
 * to showTrackInfoDialog, and an error goes only to lastBadHtml.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

final class Podcast19161_DownloadCallback implements MetadataFetchTask.DownloadCallback {
    Podcast19161_DownloadCallback(Podcast19161 outer, AudioItem audioItem) {
        this.outer = outer;
        item = audioItem;
    }
    final Podcast19161 outer;
    final AudioItem item;

    @Override
    public final void onResult(TrackInfo2 trackInfo2) {
        outer.showTrackInfoDialog(item, trackInfo2);
    }

    @Override
    public final void onError(String html, int responseCode) {
        switch (responseCode) {
            case -3:
            // Only codes -3 and -1 keep the html; other codes leave lastBadHtml as it was.
            case -1:
                outer.lastBadHtml = html;
        }
    }

}
