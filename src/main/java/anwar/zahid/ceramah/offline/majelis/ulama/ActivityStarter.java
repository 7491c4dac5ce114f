package anwar.zahid.ceramah.offline.majelis.ulama;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts a screen when run: the action deferred until an interstitial is done.
 */
public class ActivityStarter implements Runnable {
	private final Activity activity;
	private final Intent intent;

	public ActivityStarter(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run() {
		activity.startActivity(intent);
	}
}
