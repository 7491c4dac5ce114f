/*
 * Failure path for a Podcast19160 track info request: it removes dialog 3, then shows a long toast
 * instead of opening dialog 2.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import android.widget.Toast;

final class Podcast19160_TrackInfoErrorRunnable
    implements Runnable
{

    Podcast19160_TrackInfoErrorRunnable(Podcast19160 podcast)
    {
        outer = podcast;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Podcast19160 outer;
}
