package anwar.zahid.ceramah.offline.majelis.ulama;

/**
 * When an interstitial helper runs the caller's action (see InterstitialHelperBase.currentState).
 */
public final class PendingActionMode {
	public static final int BEFORE_SHOW = 0;
	public static final int AFTER_SHOW = 1;
	public static final int AFTER_DISMISS = 2;
	public static final int AFTER_DISMISS_OR_FAILURE = 3;

	private PendingActionMode() {
	}
}
