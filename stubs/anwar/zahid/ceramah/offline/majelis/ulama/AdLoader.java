/*
 * Stand-in for the app's ad layer: the ad service is not rebuilt, so no ad is ever loaded, the
 * ad container stays empty and interstitials go through NoAdInterstitial, which never has one.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import android.app.Activity;
import android.view.ViewGroup;

public class AdLoader {
	private static final InterstitialHelperBase interstitial = new NoAdInterstitial();

	/** Loads a banner into the container: there is none, so the container stays empty. */
	public static void loadAd(Activity activity, ViewGroup container, AdConfig.AdPlacement placement) {
		container.removeAllViews();
	}

	/** Loads a banner in the default placement. */
	public static void loadAd(Activity activity, ViewGroup container) {
		loadAd(activity, container, AdConfig.AdPlacement.DEFAULT);
	}

	/** Shows an interstitial, then runs the action: there is no ad, so it runs at once. */
	public static void showInterstitial(Activity activity, Runnable action) {
		interstitial.show(activity, action);
	}

	/** Told that an interstitial's turn is over; no ad held anything up. */
	public static void onInterstitialDone() {
	}

	/** Readies the interstitial again when a screen comes back. */
	public static void reset() {
		interstitial.reset();
	}

	/** Frees a screen's ads: it holds none. */
	public static void release(Activity activity) {
	}
}
