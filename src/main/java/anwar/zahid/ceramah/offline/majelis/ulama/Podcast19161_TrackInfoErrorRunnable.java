/*
 * Ends a failed track-info lookup on the Podcast19161 screen: removes dialog 3 and shows the
 * unable_to_get_track_info message as a long toast.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import android.widget.Toast;

final class Podcast19161_TrackInfoErrorRunnable implements Runnable {
    Podcast19161_TrackInfoErrorRunnable(Podcast19161 outer) {
        this.outer = outer;
    }
    final Podcast19161 outer;

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
