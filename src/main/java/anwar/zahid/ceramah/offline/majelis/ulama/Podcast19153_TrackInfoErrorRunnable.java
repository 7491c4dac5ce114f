/*
 * Failure path for a Podcast19153 track info request: it closes dialog 3 and shows a long toast
 * instead of opening dialog 2.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import android.widget.Toast;

final class Podcast19153_TrackInfoErrorRunnable implements Runnable {
    final Podcast19153 outer;
    Podcast19153_TrackInfoErrorRunnable(Podcast19153 podcast) {
        outer = podcast;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
