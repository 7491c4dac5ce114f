package anwar.zahid.ceramah.offline.majelis.ulama;

import android.content.Context;

import java.util.Arrays;

/**
 * Names of the app's screens, as the home screen lists them.
 */
public final class AppUtils {
	private AppUtils() {
	}

	/** The home entry of the screen class, or -1 when the home screen does not list it. */
	public static int getPodcastId(Context context, String className) {
		String simpleName = className.substring(className.lastIndexOf('.') + 1);
		return Arrays.asList(context.getResources().getStringArray(R.array.home_classes)).indexOf(simpleName);
	}

	/** The title of that home entry, or the app's name for -1. */
	public static String getAppName(Context context, int id) {
		String[] titles = context.getResources().getStringArray(R.array.home_titles);
		return id >= 0 && id < titles.length ? titles[id] : context.getString(R.string.app_name);
	}
}
