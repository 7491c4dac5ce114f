/*
 * Removes the owner's dialog 3 and then shows a long toast reporting that track information could
 * not be obtained.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import android.widget.Toast;

// show error message about track information
final class Podcast19159_TrackInfoErrorRunnable implements Runnable {
	
	final Podcast19159 owner; // event's owner

	Podcast19159_TrackInfoErrorRunnable(Podcast19159 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		// The owner activity serves as the toast's Context.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
