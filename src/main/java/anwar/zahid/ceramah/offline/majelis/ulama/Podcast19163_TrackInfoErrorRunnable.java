/*
 * Closes out a failed track-info lookup on the Podcast19163 screen by removing dialog 3 and
 * showing the unable_to_get_track_info string as a long toast.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import android.widget.Toast;

final class Podcast19163_TrackInfoErrorRunnable implements Runnable {
    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG)
                .show();
    }

    final Podcast19163 podcast;

    Podcast19163_TrackInfoErrorRunnable(Podcast19163 podcast) {
        this.podcast = podcast;
    }
}
