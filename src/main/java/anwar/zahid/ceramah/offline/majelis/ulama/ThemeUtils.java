package anwar.zahid.ceramah.offline.majelis.ulama;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Theme look-ups.
 */
public class ThemeUtils {
	/** The theme the manifest gives the screen, or -1 when it cannot be read. */
	public static int getThemeResId(Activity activity) {
		try {
			return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}
}
