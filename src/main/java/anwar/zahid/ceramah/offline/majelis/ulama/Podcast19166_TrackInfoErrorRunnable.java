/*
 * A Runnable bound to a Podcast19166 screen: when run, it takes dialog 3 down and shows the
 * unable_to_get_track_info string, leaving the track-info fields as they were.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import android.widget.Toast;

final class Podcast19166_TrackInfoErrorRunnable implements Runnable {
    final Podcast19166 outer;

    Podcast19166_TrackInfoErrorRunnable(Podcast19166 podcast19166) {    	
        super();
        outer = podcast19166;      
    }

    @Override
    public final void run() {
    	outer.removeDialog(3);
    	// Closes dialog 3 and shows a long toast.
    	Toast toast = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
    	toast.show();
    	
    }  
}
