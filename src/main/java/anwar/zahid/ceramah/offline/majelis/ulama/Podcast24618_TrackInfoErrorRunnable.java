/*
 * A Runnable that drops dialog 3 from Podcast24618 and shows unable_to_get_track_info as a long
 * toast. The info fields are not touched.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import android.widget.Toast;

final class Podcast24618_TrackInfoErrorRunnable
        implements Runnable {

    final Podcast24618 outer;

    Podcast24618_TrackInfoErrorRunnable(Podcast24618 podcast) {
        outer = podcast;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
