/*
 * Stand-in for the ad service's interstitial: ads are not rebuilt, so there is never an ad to
 * show and InterstitialHelperBase runs the caller's action at once.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import android.app.Activity;

public class NoAdInterstitial extends InterstitialHelperBase {

	@Override
	protected boolean canShow(Activity activity) {
		return false;
	}

	@Override
	protected int currentState() {
		return PendingActionMode.AFTER_DISMISS_OR_FAILURE;
	}

	@Override
	protected boolean isReady() {
		return false;
	}

	/** There is no ad, so none shows. */
	@Override
	protected boolean loadAndShow(Activity activity) {
		return false;
	}

	@Override
	protected void reset() {
	}
}
