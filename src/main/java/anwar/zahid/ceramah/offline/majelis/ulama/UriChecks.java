package anwar.zahid.ceramah.offline.majelis.ulama;

import android.net.Uri;

/**
 * What the web screens decide about a link, and how they show it.
 */
public class UriChecks {
	/** The scheme of links to the app's own screens: andromo://ScreenClass[/page]. */
	public static final String APP_SCHEME = "andromo";

	/** True for a link to one of the app's own screens. */
	public static boolean isAppLink(Uri uri) {
		return APP_SCHEME.equals(uri.getScheme());
	}

	/** True when the link is loaded in the WebView itself: web pages, files and blank pages. */
	public static boolean isInternal(Uri uri) {
		String scheme = uri.getScheme();
		return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme) || "about".equals(scheme);
	}

	/** The link as a reader sees it, with its escapes decoded. */
	public static String toDisplayString(Uri uri) {
		return Uri.decode(uri.toString());
	}

	/** The text of a link without its "scheme://" prefix and trailing slash. */
	public static String formatForDisplay(String text) {
		int start = text.indexOf("://");
		String shown = start < 0 ? text : text.substring(start + 3);
		return shown.endsWith("/") ? shown.substring(0, shown.length() - 1) : shown;
	}
}
