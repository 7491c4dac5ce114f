/*
 * Failure path for a Podcast19158 track info request: it closes dialog 3 and shows a long toast
 * saying the track info could not be loaded.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import android.widget.Toast;

final class Podcast19158_TrackInfoErrorRunnable implements Runnable {
    final Podcast19158 outer;

    Podcast19158_TrackInfoErrorRunnable(Podcast19158 podcast) {
        outer = podcast;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
