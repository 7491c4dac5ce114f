/*
 * Carries one episode's metadata fetch back to its Podcast19166 screen, and a result goes to
 * onTrackInfoReceived along with the item that the fetch was for.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

final class Podcast19166_DownloadCallback implements MetadataFetchTask.DownloadCallback {
    final Podcast19166 outer;
    
final AudioItem item;     

    Podcast19166_DownloadCallback(Podcast19166 podcast19166, final AudioItem item) {    	
        super();
        outer = podcast19166;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackInfo2 trackInfo) {
    	outer.onTrackInfoReceived(item, trackInfo);
    }
    
    @Override
    public final void onError(final String string, int n) {
    	// Only codes -1 and -3 store the text in lastBadHtml; any other code leaves it as it was.
    	switch (n) {
    	case -3:
    	case -1:
    		outer.lastBadHtml = string;
    		break;
    	default:
    		break;
    	}    	
    }
}
