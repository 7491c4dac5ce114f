/*
 * Failure path for a Podcast19165 track info request: dialog 3 goes away and a long toast reports
 * the failure. Neither the trackInfo fields nor dialog 2 are touched.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import android.widget.Toast;

final class Podcast19165_TrackInfoErrorRunnable
    implements Runnable
    {

        @Override
        public final void run()
        {
            mainActivity.removeDialog(3);
            // Closes dialog 3 before showing the message.
            Toast.makeText(mainActivity, anwar.zahid.ceramah.offline.majelis.ulama.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Podcast19165 mainActivity;

        Podcast19165_TrackInfoErrorRunnable(Podcast19165 Podcast19165)
        {
            mainActivity = Podcast19165;
        }
    }
