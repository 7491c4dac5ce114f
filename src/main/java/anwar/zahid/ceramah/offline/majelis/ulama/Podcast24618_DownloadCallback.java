/*
 * Passes a metadata fetch's result for one episode to the Podcast24618 screen's showTrackInfo; an
 * error coded -1 or -3 stores its text in lastBadHtml, and other codes are ignored.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

final class Podcast24618_DownloadCallback
        implements MetadataFetchTask.DownloadCallback {
    final Podcast24618 outer;
    final AudioItem item;

    Podcast24618_DownloadCallback(Podcast24618 podcast, AudioItem audioitem) {
        outer = podcast;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackInfo2 downloadresult) {
        outer.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onError(String s, int i) {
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
