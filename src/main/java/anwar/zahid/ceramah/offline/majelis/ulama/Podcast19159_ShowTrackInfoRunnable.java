package anwar.zahid.ceramah.offline.majelis.ulama;

// show the track information dialog with only the item's own title and description
final class Podcast19159_ShowTrackInfoRunnable implements Runnable {
	
	final Podcast19159 owner; // event's owner
	final AudioItem item; // current item whose track info should be shown
	
	Podcast19159_ShowTrackInfoRunnable(Podcast19159 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Same steps as the track info callback, except that artist, album, year and shoutcast are
		// always blank; only the title and description come from the item.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoScrollY = 0;
		owner.trackInfoTitle = this.item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
