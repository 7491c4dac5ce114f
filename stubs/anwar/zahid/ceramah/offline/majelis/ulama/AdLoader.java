/*
 * Stand-in for the app's ad layer: the ad service is not rebuilt, so no ad is ever loaded and the
 * ad container stays empty.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import android.app.Activity;
import android.view.ViewGroup;

public class AdLoader {

	/** Loads a banner into the container: there is none, so the container stays empty. */
	public static void loadAd(Activity activity, ViewGroup container, AdConfig.AdPlacement placement) {
		container.removeAllViews();
	}

	/** Shows an interstitial, then runs the action: there is no ad, so it runs at once. */
	public static void showInterstitial(Activity activity, Runnable action) {
		action.run();
	}
}
