/*
 * Reports a failed track-info lookup on the Podcast19164 screen: removes dialog 3, then shows
 * unable_to_get_track_info as a long toast.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import android.widget.Toast;

	final class Podcast19164_TrackInfoErrorRunnable implements Runnable
	{
		final Podcast19164 outer;
		
		Podcast19164_TrackInfoErrorRunnable(Podcast19164 podcast)
		{
			outer = podcast;
		}
		
		@Override
		public final void run()
		{
			outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info,
						   Toast.LENGTH_LONG).show();
		}
	}
