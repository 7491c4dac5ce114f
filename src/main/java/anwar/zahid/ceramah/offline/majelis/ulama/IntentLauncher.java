package anwar.zahid.ceramah.offline.majelis.ulama;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens links in other apps.
 */
public class IntentLauncher {
	/** This build is for Google Play: no Amazon store and no custom store. */
	private static final boolean AMAZON_STORE = false;
	private static final String CUSTOM_STORE_URL = null;
	/** The gallery offers to set its photos as the wallpaper. */
	private static final boolean WALLPAPER_UNSUPPORTED = false;

	public static boolean isAmazonStore() {
		return AMAZON_STORE;
	}

	/** True when the gallery's "set as wallpaper" is left out. */
	public static boolean isWallpaperUnsupported() {
		return WALLPAPER_UNSUPPORTED;
	}

	public static boolean usesCustomStore() {
		return CUSTOM_STORE_URL != null;
	}

	/** The Amazon path for a Play sublink ("details?id=pkg" gives "android?p=pkg"), else "". */
	public static String getAmazonId(String sublink) {
		String prefix = "details?id=";
		return sublink.startsWith(prefix) ? "android?p=" + sublink.substring(prefix.length()) : "";
	}

	public static String getCustomStoreUrl(Context context, String sublink) {
		return CUSTOM_STORE_URL == null ? null : CUSTOM_STORE_URL + sublink;
	}

	/** Views the primary URI, or the fallback one when no app handles the primary. */
	public static void openWithFallback(Context context, String primaryUri, String fallbackUri) {
		try {
			context.startActivity(viewIntent(context, primaryUri));
		} catch (ActivityNotFoundException e) {
			try {
				context.startActivity(viewIntent(context, fallbackUri));
			} catch (ActivityNotFoundException ignored) {
			}
		}
	}

	/**
	 * Opens a link to one of the app's screens, andromo://ScreenClass[/page], handing the page on
	 * as the screen's NAVIGATION_PAGE; false when the app has no such screen.
	 */
	public static boolean launch(Activity activity, Uri uri) {
		try {
			Intent intent = new Intent(activity, Class.forName(activity.getPackageName() + "." + uri.getHost()));
			String page = uri.getPath();
			if (page != null && page.length() > 1) {
				intent.putExtra("anwar.zahid.ceramah.offline.majelis.ulama.NAVIGATION_PAGE", page);
			}
			activity.startActivity(intent);
			return true;
		} catch (ClassNotFoundException | ActivityNotFoundException e) {
			return false;
		}
	}

	/** Opens a URL in another app, with a toast when none can. */
	public static void openUrl(Context context, String url) {
		try {
			context.startActivity(viewIntent(context, url));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
		}
	}

	private static Intent viewIntent(Context context, String uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}
}
