package anwar.zahid.ceramah.offline.majelis.ulama;

// callback that fills in the track info of an item and shows it in a dialog
final class Podcast19159_TrackInfoCallback implements InfoCallback {
	
	final Podcast19159 owner; // callback's owner
	final AudioItem item; // item whose track info is shown

	Podcast19159_TrackInfoCallback(Podcast19159 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown; the scroll offset is reset only after the fields
		// are filled.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			// A null trackInfo still shows the dialog, with artist, album and year blank and the
			// item's own title and description.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.showingTrackInfo = true;
		owner.trackInfoScrollY = 0;
		owner.showDialog(2);
		return;
	}
}
