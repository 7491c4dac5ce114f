/*
 * Opens dialog 2 on the Podcast19164 screen for one AudioItem with no fetched details: removes
 * dialog 3, clears metadataTask and pendingItem, resets infoScrollY and fills only title and
 * description from the item.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

	final class Podcast19164_ShowTrackInfoRunnable implements Runnable
	{
		final Podcast19164 outer;
		final AudioItem item;
		
		Podcast19164_ShowTrackInfoRunnable(Podcast19164 podcast, AudioItem audioItem)
		{
			outer = podcast;
			item = audioItem;
		}
		
		@Override
		public final void run()
		{
			outer.removeDialog(3);
			outer.metadataTask = null;
			outer.pendingItem = null;
			outer.infoScrollY = 0;
			outer.infoTitle = item.title;
			String s = "";
			outer.infoArtist = s;
			outer.infoAlbum = s;
			outer.infoYear = s;
			outer.infoShoutcast = s;
			outer.infoDescription = item.description;
			outer.showingTrackInfo = true;
			outer.showDialog(2);
		}
	}
