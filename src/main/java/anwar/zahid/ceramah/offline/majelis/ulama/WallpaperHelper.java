package anwar.zahid.ceramah.offline.majelis.ulama;

import android.app.Activity;
import android.content.Intent;

/**
 * The gallery's other ways to a wallpaper, besides handing the photo to a "set as" app.
 */
public class WallpaperHelper {

	/** Whether releases before 2.3 also hand the photo to a "set as" app: no, they set it directly. */
	public static boolean requiresExport() {
		return false;
	}

	/** Whether the system's wallpaper picker can be opened. */
	public static boolean hasFallbackHandler() {
		return new Intent(Intent.ACTION_SET_WALLPAPER)
				.resolveActivity(AndromoApplication.getInstance().getPackageManager()) != null;
	}

	/** Opens the system's wallpaper picker. */
	public static void launchFallbackHandler(Activity activity) {
		activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER),
				activity.getString(R.string.set_as_chooser_title)));
	}
}
