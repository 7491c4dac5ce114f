/*
 * Hands a MetadataFetchTask download for one AudioItem back to the Podcast19164 screen: a result
 * goes to showTrackInfo with the item given at construction.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

	final class Podcast19164_DownloadCallback implements MetadataFetchTask
		.DownloadCallback
	{
		final Podcast19164 outer;
		final AudioItem item;
		
		Podcast19164_DownloadCallback(Podcast19164 podcast, AudioItem audioItem)
		{
			outer = podcast;
			item = audioItem;
		}
		
		/**
		 * Track info retrieved
		 *
		 * @param result
		 */
		@Override
		public final void onResult(TrackInfo2 result)
		{
			outer.showTrackInfo(this.item, result);
		}
		
		/**
		 * Track info download failed
		 *
		 * @param html
		 * @param errorCode
		 */
		@Override
		public final void onError(String html, int errorCode)
		{
			switch (errorCode)
			{
				// Codes -3 and -1 store the html in lastHtml, replacing any earlier value; other
				// codes are ignored.
				case -3:
				case -1:
				{
					outer.lastHtml = html;
					break;
				}
				default:
					break;
			}
		}
	}
