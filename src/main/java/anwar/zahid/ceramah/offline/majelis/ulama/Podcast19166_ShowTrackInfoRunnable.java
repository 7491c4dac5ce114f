/*
 * Shows the track-information dialog for an episode from the item's own title and description
 * alone, with the artist, album, year and shoutcast fields set to empty strings.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

final class Podcast19166_ShowTrackInfoRunnable implements Runnable {
    final Podcast19166 outer;
  
final AudioItem item;     

    Podcast19166_ShowTrackInfoRunnable(Podcast19166 podcast19166, final AudioItem item) {    	
        super();
        outer = podcast19166;
        this.item = item;
    }

    @Override
    public final void run() {
    	// Closes dialog 3 and clears metadataTask and pendingItem, so no fetch is left pending
    	// once dialog 2 opens.
    	outer.removeDialog(3);
    	outer.metadataTask = null;
    	outer.pendingItem = null;
    	outer.trackInfoScrollY = 0;
    	
    	outer.trackInfoTitle =  item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
