/*
 * Receives the outcome of a metadata fetch for one AudioItem of Podcast19153. A result goes to
 * showTrackInfo with that item, and an error may be kept in lastBadHtml.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

final class Podcast19153_DownloadCallback implements MetadataFetchTask.DownloadCallback {
    final Podcast19153 outer;
    final AudioItem item;
    Podcast19153_DownloadCallback(Podcast19153 podcast, AudioItem audioitem) {
        outer = podcast;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackInfo2 downloadresult) {
        // The item comes from the constructor, so each callback serves exactly one item.
        outer.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the message in lastBadHtml; all other codes are ignored.
        switch(i) {
        case -3:
        case -1:
            outer.lastBadHtml = s;
            break;

        default:
		    break;
        }
    }
}
