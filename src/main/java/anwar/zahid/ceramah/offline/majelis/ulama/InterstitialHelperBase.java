/*
 * Runs a caller's action around an interstitial ad, at the point the subclass's currentState()
 * picks. show() stores the action and runs it before showing, right after showing, or immediately
 * if loadAndShow fails; onAdDismissed and onAdFailed cover the dismissal modes. runPendingAction
 * clears the action after one run, so it never repeats. A separate static receiver listens for
 * playback state broadcasts and captures the current audio item after a pause while awaitingItem
 * is set.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
	boolean enabled = true;

	/**
	 * Static, so these values are shared by every helper; the receiver sets currentItem.
	 */
	static AudioItem currentItem;
	static Context appContext;
	static boolean playing = false;
	static boolean awaitingItem = false;

	private static AudioServiceReceiver stateReceiver;
	private Runnable pendingAction;

	protected abstract boolean canShow(Activity activity);

	protected abstract int currentState();

	protected abstract boolean isReady();

	protected abstract boolean loadAndShow(Activity activity);

	protected abstract void reset();

	/**
	 * Registers only when no receiver is held, so repeated calls add no duplicates; the static
	 * reference lets unregisterStateReceiver find it.
	 */
	static void registerStateReceiver(Context context) {
		if (InterstitialHelperBase.stateReceiver == null) {
			IntentFilter stateFilter = new IntentFilter("anwar.zahid.ceramah.offline.majelis.ulama.broadcast.STATE_CHANGED");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			stateReceiver = new AudioServiceReceiver();
			context.registerReceiver(stateReceiver, stateFilter);
		}
	}

	/**
	 * The reference is cleared even when unregistering throws, so the next register call creates a
	 * fresh receiver.
	 */
	static void unregisterStateReceiver(Context context) {
		if (InterstitialHelperBase.stateReceiver != null) {
			try {
				context.unregisterReceiver(stateReceiver);
			} catch (IllegalArgumentException e) {
				// thrown if the receiver is not registered
				new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ")
						.append(e.getMessage());
				e.printStackTrace();
			}
			InterstitialHelperBase.stateReceiver = null;
		}
	}

	/**
	 * Clearing after the run makes the action one-shot: in AFTER_DISMISS_OR_FAILURE mode a
	 * dismissal runs it, and a later failure finds nothing to run.
	 */
	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}

	protected void onClosed() {
		// hook for subclasses; does nothing by default
	}

	protected final void onAdDismissed() {
		if (currentState() == PendingActionMode.AFTER_DISMISS || currentState() == PendingActionMode.AFTER_DISMISS_OR_FAILURE) {
			runPendingAction();
		}

		AdLoader.onInterstitialDone();
	}

	protected final void onAdFailed() {
		if (currentState() == PendingActionMode.AFTER_DISMISS_OR_FAILURE) {
			runPendingAction();
		}

		AdLoader.onInterstitialDone();
	}

	/**
	 * In BEFORE_SHOW mode the action runs before loadAndShow; if the ad then fails to show, the
	 * second check finds the action already cleared.
	 */
	public final boolean show(Activity activity, Runnable pendingAction) {
		// save pendingAction so it can run at the point chosen by currentState()
		this.pendingAction = pendingAction;

		// run the action before the ad is shown
		if (currentState() == PendingActionMode.BEFORE_SHOW) {
			runPendingAction();
			AdLoader.onInterstitialDone();
		}
		
		// show the ad
		boolean isShowing = loadAndShow(activity);
		
		// run the action now if the ad didn't show, or right after showing
		if (!isShowing || currentState() == PendingActionMode.AFTER_SHOW) {
			runPendingAction();

			AdLoader.onInterstitialDone();
		}

		return isShowing;
	}

	public static class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && "anwar.zahid.ceramah.offline.majelis.ulama.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				String stateValue = intent.getStringExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.STATE");
				// The state arrives as a string extra and is turned into the enum by name; only
				// Paused is acted on.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
				switch (state) {
					case Paused:
						// awaitingItem is cleared after one capture, so later pauses leave
						// currentItem as it is.
						if (InterstitialHelperBase.awaitingItem) {
							InterstitialHelperBase.currentItem = intent.getParcelableExtra("anwar.zahid.ceramah.offline.majelis.ulama.extra.CURRENT_ITEM");
							InterstitialHelperBase.awaitingItem = false;
						}
						break;

					default:
						break;
				}
			}
		}
	}

}
