/*
 * Stand-in for the ad service's configuration: ads are not rebuilt (see AdLoader).
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

public class AdConfig {
	/** Where a banner goes. */
	public enum AdPlacement {
		CONTENT, BANNER, DEFAULT, BOTTOM_BANNER
	}
}
