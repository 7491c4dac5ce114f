/*
 * Completes a Podcast19164 track info request for one AudioItem. It clears metadataTask and
 * pendingItem, fills the info fields from the item and the fetched TrackInfo, then shows dialog 2.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

	final class Podcast19164_TrackInfoCallback implements InfoCallback
	{
		final Podcast19164 outer;
		final AudioItem item;
		
		Podcast19164_TrackInfoCallback(Podcast19164 podcast, AudioItem audioItem)
		{
			outer = podcast;
			item = audioItem;
		}
		
		@Override
		public final void onTrackInfo(TrackInfo info)
		{
			// Dialog 3 is removed before dialog 2 is shown.
			outer.removeDialog(3);
			outer.metadataTask = null;
			outer.pendingItem = null;
			outer.infoTitle = item.title;
			// With null info, artist, album and year all get the same empty string.
			if (info != null)
			{
				outer.infoArtist = info.artist;
				outer.infoAlbum = info.album;
				outer.infoYear = info.year;
			}
			else
			{
				String s = "";
				outer.infoAlbum = s;
				outer.infoArtist = s;
				outer.infoYear = s;
			}
			outer.infoShoutcast = "";
			outer.infoDescription = item.description;
			outer.showingTrackInfo = true;
			outer.infoScrollY = 0;
			outer.showDialog(2);
		}
	}
