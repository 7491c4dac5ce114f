/*
 * A Runnable that, when run, takes dialog 3 off the Podcast19170 screen and shows the
 * unable_to_get_track_info string as a long toast.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import android.widget.Toast;

final class Podcast19170_TrackInfoErrorRunnable
        implements Runnable {
    final Podcast19170 podcast;

    Podcast19170_TrackInfoErrorRunnable(Podcast19170 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
