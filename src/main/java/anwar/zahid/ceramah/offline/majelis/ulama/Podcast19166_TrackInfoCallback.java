/*
 * Takes the tags read for an episode into the Podcast19166 screen. It closes dialog 3, clears the
 * pending fetch, fills the track-information fields and opens dialog 2.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

final class Podcast19166_TrackInfoCallback implements InfoCallback {
    final Podcast19166 outer;
    
final AudioItem item;     

    Podcast19166_TrackInfoCallback(Podcast19166 podcast19166, final AudioItem item) {    	
        super();
        outer = podcast19166;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
    	outer.removeDialog(3);
    	outer.metadataTask = null;
    	outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        
		// A null trackInfo sets the three tag fields to empty strings, while a non-null one is
		// copied as it is, nulls included.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
    	outer.showingTrackInfo = true;
    	outer.trackInfoScrollY = 0;
    	outer.showDialog(2);
    }
}
