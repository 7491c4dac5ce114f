package anwar.zahid.ceramah.offline.majelis.ulama;

// callback for downloading the details of a track; passes downloaded
// details to the owner and remembers the error message of some failures
final class Podcast19159_DownloadCallback implements MetadataFetchTask.DownloadCallback {
	
	final Podcast19159 owner; // callback's owner
	final AudioItem item; // item whose details are downloaded

	Podcast19159_DownloadCallback(Podcast19159 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 responseData) {
		owner.showTrackInfo(item, responseData);
		return;
	}
	
	// called when the download failed
	@Override
	public final void onError(final String errorDetails, final int retCode) {
		// keep the error message for these error codes
		switch (retCode) {
		// Return codes -3 and -1 keep the error text in owner.lastBadHtml. Any other code is
		// ignored and leaves the previous text in place.
		case -3:
			owner.lastBadHtml = errorDetails;
			break;

		case -1:
			owner.lastBadHtml = errorDetails;
			break;

		default:
			break;

		}
		return;
	}	
}
